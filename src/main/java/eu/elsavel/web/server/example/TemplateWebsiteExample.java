/*
 * Shows a small template website on port 5555. Its one dispatcher takes only the path "/": it
 * counts the requests of the session and sets the view root to "index".
 * createDefaultTemplateManager then maps that name to the INDEX template, which renders the count.
 * Any other path is left unserved and answered with 404.
 */
package eu.elsavel.web.server.example;

import eu.elsavel.dispatch.Dispatcher;
import eu.elsavel.reflect.Mirror;
import eu.elsavel.web.Context;
import eu.elsavel.web.TemplateWebsiteServer;
import eu.elsavel.web.elements.HElement;
import eu.elsavel.web.template.Template;
import eu.elsavel.web.template.TemplateManager;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * A short template website on port 5555: "/" shows how many requests this session has made, other
 * paths answer 404.
 */
public class TemplateWebsiteExample extends TemplateWebsiteServer
{
	/**
	 * Reads the "requests" attribute after the dispatcher has raised it, so the first request of a
	 * session shows 1.
	 */
	protected static final Template INDEX = new Template()
	{
		@Override
		public void render(Context ctx, Writer out) throws IOException
		{
			new HElement("html").addHElements
			(
				new HElement("head").addHElements(new HElement("title").setText("Lightning")),
				new HElement("body").addHElements
				(
					new HElement("h1").setText("Hello from Lightning!"),
					new HElement("p").addAttribute("id", "count").setText("Requests in this session: "+ctx.getRequest().getSession().getAttribute("requests"))
				)
			).append(out);
		}
	};
	
	public TemplateWebsiteExample() throws IOException
	{
		super(new Dispatcher<Context>()
		{
			@Override
			@SuppressWarnings("unchecked")
			public boolean dispatch(Context ctx)
			{
				// The path must equal "/" exactly; "/index" or "/x" return false and fall through
				// to unservedRequest.
				if(!"/".equals(ctx.getRequest().getRequestURI()))
				{
					return false;
				}
				
				HttpSession session = ctx.getRequest().getSession();
				Integer count = (Integer) session.getAttribute("requests");
				// A new session has no attribute yet, so null becomes 1. After that each request
				// adds 1: 1, then 2, then 3.
				session.setAttribute("requests", null == count ? 1 : count+1);
				((Map<String, Object>) ctx.getEnv().get("VIEW")).put("root", "index");
				return true;
			}
		});
	}

	@Override
	public TemplateManager createDefaultTemplateManager()
	{
		return new TemplateManager()
		{
			@Override
			public Template getTemplate(String name)
			{
				// Every name other than "index" gets null.
				return "index".equals(name) ? INDEX : null;
			}
		};
	}
	
	@Override
	protected void unservedRequest(Context ctx)
	{
		try
		{
			// Sets the 404 that TemplateWebsiteTest expects for "/nothing".
			ctx.getResponse().sendError(HttpServletResponse.SC_NOT_FOUND);
		}
		catch(IOException e)
		{
			Mirror.propagateAnyway(e);
		}
	}
	
	public static void main(String[] args) throws IOException
	{
		new TemplateWebsiteExample().start();
	}
}
