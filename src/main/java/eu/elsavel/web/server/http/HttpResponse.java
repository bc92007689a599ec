/*
 * Servlet response that can also return the query context it belongs to.
 */
package eu.elsavel.web.server.http;

import javax.servlet.http.HttpServletResponse;

public interface HttpResponse extends HttpServletResponse
{
	public HttpQueryContext getQuery();
}
