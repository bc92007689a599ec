package eu.elsavel.web.server.http;

import eu.elsavel.io.IOStream;
import eu.elsavel.web.server.commons.LightningOutput;

import java.io.IOException;
import java.util.Map;

/**
 * Protocol-specific part of serving one request: parses the incoming head and frames the outgoing
 * one.
 */
public interface HttpSocketProtocolHandler
{
	public HttpSocketProtocol getProtocolInfo();
	
	//when returns non-null then it signs the Lightning-Server-Implementation does not control via callbacks.
	//when the handled socket contains more than one connection returns null
	@Deprecated
	public IOStream getRawStream();
	
	/**
	 * Parses the request head; the property, header and query accessors rely on it having run.
	 */
	public void initRequest() throws IOException;
	
	//Cannot be null, unless it was destriyed
	public IOStream getWrappedStream();
	
	/**
	 * Value for one request-line or Host derived property, such as METHOD or PORT.
	 */
	public String getHttpRequestProperty(HttpRequestProperty prop);
	public Map<String, String> getRequestHeaders();
	public Map<String, String[]> getQueryParams();
	
	/**
	 * Reads the request body into the request's parameters.
	 */
	public void handlePosts(HttpRequest request) throws IOException;
	
	/*
	 * lightning utils
	 * ************************************************
	 */
	
	public void sendResponseHeaders(LightningOutput os, int status, String responseHead, Map<String, String> send) throws IOException;
	
	/**
	 * Ends the response on the wire; plain HTTP needs nothing here, FastCGI must close its stream.
	 */
	public void finishTransmission(LightningOutput os) throws IOException;
	
	//TODO implements 100, 101 and transfer time statistics measurement
}
