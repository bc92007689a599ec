/*
 * Helps run servlets on a Lightning server. createServer binds a ServerSocket on the port and
 * wraps it. handleRequest drives one request over a connection: it parses the request, reads a
 * POST body, runs the handler, then ends and sends the response. Along the way it records the
 * RequestStart, RequestParse, DispatchAndLogic and Finish time metrics on the query context.
 */
package eu.elsavel.web.server.commons;

import eu.elsavel.interfaces.simple.publish.SimplePublish1;
import eu.elsavel.io.IOStream;
import eu.elsavel.io.fd.IOStreamFactory;
import eu.elsavel.web.server.http.HttpServingTimeMetric;
import eu.elsavel.web.server.http.HttpSocketProtocol;
import eu.elsavel.web.server.http.HttpSocketProtocolHandler;
import eu.elsavel.web.server.lightningImpl.LightningHttpQueryContext;

import java.io.IOException;
import java.net.ServerSocket;

import javax.servlet.http.HttpServlet;

public class LightningTools
{
	/**
	 * A Lightning serving the servlet over the protocol on that port; start() it.
	 */
	public static Lightning<IOStream> createServer(int port, HttpSocketProtocol protocol, HttpServlet servlet) throws IOException
	{
		return new Lightning<IOStream>(IOStreamFactory.fromServerSocket(new ServerSocket(port)), protocol, 5, servlet);
	}
	
	/**
	 * Reads one request from the connection, hands it to the handler and ends the response.
	 */
	public static LightningHttpQueryContext handleRequest(HttpSocketProtocol protocol, IOStream connection, SimplePublish1<LightningHttpQueryContext> handler) throws IOException
	{
		// The time is taken before createQuery, so the RequestParse metric minus RequestStart
		// covers the parsing of the request.
		long start = System.currentTimeMillis();
		HttpSocketProtocolHandler query = protocol.createQuery(connection);
		query.initRequest();
		
		LightningHttpQueryContext ctx = new LightningHttpQueryContext(query);
		ctx.setTimeMetric(HttpServingTimeMetric.RequestStart, start);
		ctx.setTimeMetric(HttpServingTimeMetric.RequestParse, System.currentTimeMillis());
		
		// Only a POST has its body read here; every other method goes to the handler without
		// handlePosts.
		if("POST".equalsIgnoreCase(ctx.request.getMethod()))
		{
			query.handlePosts(ctx.request);
		}
		
		handler.publish(ctx);
		ctx.setTimeMetric(HttpServingTimeMetric.DispatchAndLogic, System.currentTimeMillis());
		
		ctx.operationEnded();
		ctx.flush();
		// The output is flushed before the protocol ends the transmission, and Finish is stamped
		// after that, so Finish covers the sending as well.
		query.finishTransmission(ctx.getLightningOutput());
		ctx.setTimeMetric(HttpServingTimeMetric.Finish, System.currentTimeMillis());
		return ctx;
	}
}
