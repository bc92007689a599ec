package eu.elsavel.web.server.http;

import javax.servlet.http.HttpServletRequest;

/**
 * Servlet request that also leads back to the query context it belongs to.
 */
public interface HttpRequest extends HttpServletRequest
{
	public HttpQueryContext getQuery();
}
