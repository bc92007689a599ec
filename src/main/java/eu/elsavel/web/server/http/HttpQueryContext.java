package eu.elsavel.web.server.http;

import eu.elsavel.io.IOStream;
import eu.elsavel.web.features.WebSocket;

import java.io.IOException;

import javax.servlet.http.HttpSession;

/**
 * Per-connection state of one HTTP exchange, whichever wire protocol carried it.
 */
public interface HttpQueryContext
{
	/**
	 * The raw connection the query was read from.
	 */
	public IOStream getSocket();
	
	/*
	 * Socket request/response operations
	 */
	
	// Until non-initialised if it is true, it also initialises socket request and fills all of cache properties in
	public HttpSocketProtocolHandler getProtocol();
	// Returns the http request if there is known error during request parsing it should throw IOException
	public HttpRequest getRequest();
	// Returns responseobject that writes directly to raw socket
	public HttpResponse getResponse();
	
	/*
	 * Info about query
	 */
	
	// From Java.System.currentTimeMillis()
	public long getTimeMetric(HttpServingTimeMetric thePoint);
	
	/**
	 * Records the time of one serving phase; read back with getTimeMetric.
	 */
	public void setTimeMetric(HttpServingTimeMetric thePoint, long time);
	
	// When returns true don't call getRequest(), getResponse() and getProtocol().
	public void operationEnded();
	
	/**
	 * Once true, the request, response and protocol accessors must not be called.
	 */
	public boolean isOperationEnded();
	
	//you should check isUpgreadable and if it is valid and you need/able to, than you should call this method.
	//only permitten to call once, when it does not throws any exception, when you call it all other methods forbidden
	//if you call it without constraints, exception will be throwned
	public WebSocket upgradeWebsocket() throws IOException;
		
	/**
	 * Holds the session bound to this query; it is kept per query, not per connection.
	 */
	public void setSession(HttpSession sess);
	public HttpSession getSession();
}
