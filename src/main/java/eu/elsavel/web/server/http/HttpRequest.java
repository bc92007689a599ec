package eu.elsavel.web.server.http;

import javax.servlet.http.HttpServletRequest;

/**
 * Servlet request that also leads back to the query context it belongs to.
 */
public interface HttpRequest extends HttpServletRequest
{
	public HttpQueryContext getQuery();
	
	/**
	 * The protocol of the request line, such as HTTP/1.1.
	 */
	public String getRequestProtocol();
	
	public int getRequestPort();
	
	public String getRequestDomain();
	
	/**
	 * The path of the request line, query string included.
	 */
	public String getRequestPath();
}
