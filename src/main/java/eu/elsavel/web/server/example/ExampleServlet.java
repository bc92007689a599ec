/*
 * Servlet that answers every request, whatever its method or path, by printing one greeting line
 * to the response writer.
 */
package eu.elsavel.web.server.example;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ExampleServlet extends HttpServlet
{
	private static final long serialVersionUID = 1L;

	protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException
	{
		resp.getWriter().println("Hello World!");
	}
}
