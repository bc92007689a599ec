/*
 * Reads one FastCGI request, maps its CGI-style parameters onto the base handler's request
 * properties, headers and query map, and exposes the FastCGI request's body and output streams as
 * the servlet's stream. Response headers go out in CGI form with a Status line, and
 * finishTransmission ends the request's output.
 */
package eu.elsavel.web.server.lightning.protocol;

import com.fastcgi.FCGIOutputStream;
import com.fastcgi.FCGIRequest;

import eu.elsavel.collection.map.SmallMap;
import eu.elsavel.io.IOStream;
import eu.elsavel.io.fd.IOStreamFactory;
import eu.elsavel.regex.RegexTools;
import eu.elsavel.text.StringTools;
import eu.elsavel.url.UrlTools;
import eu.elsavel.web.HttpTools;
import eu.elsavel.web.server.commons.AbstractHttpProtocolHandler;
import eu.elsavel.web.server.commons.LightningConnectionClosed;
import eu.elsavel.web.server.commons.LightningOutput;
import eu.elsavel.web.server.http.WellKnownSocketHttpProtocol;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;
import java.util.Properties;

public class FcgiProtocolHandler extends AbstractHttpProtocolHandler
{
	/**
	 * Set by initSocketRequest; finishTransmission relies on it, so a request must have been read
	 * first.
	 */
	protected FCGIRequest fcgi;
	
	public FcgiProtocolHandler(IOStream socket)
	{
		super(socket, WellKnownSocketHttpProtocol.FASTCGI);
	}

	@Override
	protected IOStream initSocketRequest() throws IOException
	{
		fcgi = FCGIRequest.readFromIOStream(ioStream);
		// A null request is treated as a closed connection rather than a parse error.
		if(null == fcgi)
		{
			throw new LightningConnectionClosed("Connection closed");
		}
		
		Properties p = fcgi.getParameters();
		
		// FastCGI sends no separate path: the URL is REQUEST_URI up to its query string.
		String reqURL = RegexTools.QUESTION_MARK.split(p.getProperty("REQUEST_URI"), 2)[0];
		
		Map<String, String> headers = new SmallMap<>();
		Map<String, String[]> query = new SmallMap<>();
		
		String reqQuery = p.getProperty("QUERY_STRING");
		if(null != reqQuery)
		{
			UrlTools.processArgsRequest(reqQuery, query);
		}
		
		for(Map.Entry<Object, Object> kv: p.entrySet())
		{
			String k = kv.getKey().toString();
			// The body's type and length come as CONTENT_TYPE and CONTENT_LENGTH, empty without a body.
			if(("CONTENT_TYPE".equals(k) || "CONTENT_LENGTH".equals(k)) && !kv.getValue().toString().isEmpty())
			{
				k = "HTTP_"+k;
			}
			// Only HTTP_ parameters become headers, plus non-empty CONTENT_TYPE and
			// CONTENT_LENGTH; for example HTTP_USER_AGENT keeps USER_AGENT for headerFriendly,
			// while SERVER_NAME is skipped.
			if(!k.startsWith("HTTP_"))
			{
				continue;
			}
			
			k = HttpTools.headerFriendly(StringTools.getSubstringAfterFirstString(k, "HTTP_"));
			
			String v = kv.getValue().toString();
			
			headers.put(k, v);
		}
		
		// Without the keep-connection flag the front server waits for the connection to close.
		if(!fcgi.isKeepConnection())
		{
			headers.put("Connection", "close");
		}
		
		// REQUEST_SCHEME fills the protocol slot, and the full REQUEST_URI is passed as URI while
		// reqURL lacks the query string.
		setParsedRequestProperties(p.getProperty("REQUEST_SCHEME"), p.getProperty("REQUEST_METHOD"), p.getProperty("SERVER_NAME"), p.getProperty("SERVER_PORT"), p.getProperty("REQUEST_URI"), reqURL, p.getProperty("QUERY_STRING"), headers, query);
		
		// Body reads and response writes go through the FastCGI request streams, not the raw
		// socket.
		return IOStreamFactory.fromInAndOutputStream(fcgi.getInputStream(), fcgi.getOutputStream());
	}

	@Override
	public void sendResponseHeaders(LightningOutput os, int httpResponseStatus, String responseHead, Map<String, String> send) throws IOException
	{
		String lineEnd = "\r\n";
		
		StringBuilder sb = new StringBuilder();
		
		// CGI form uses a Status header, so responseHead is not sent.
		sb.append("Status: ");
		sb.append(String.valueOf(httpResponseStatus));
		sb.append(lineEnd);
		
		appendHeaders(sb, send, lineEnd);
		
		sb.append(lineEnd);
		
		OutputStream out = os.getBackendOutput();
		out.write(sb.toString().getBytes());
		out.flush();
	}
	
	@Override
	public void finishTransmission(LightningOutput os) throws IOException
	{
		// Declares a single writer, then calls empty(true) on the FastCGI output stream.
		fcgi.setNumWriters(1);
		FCGIOutputStream out = fcgi.getOutputStream();
		
		out.empty(true);	
	}
}
