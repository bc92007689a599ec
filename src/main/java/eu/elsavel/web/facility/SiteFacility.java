/*
 * Runs each HTTP request of a template website as a servlet. service builds a Context through
 * settings.createContext, then runs the settings steps and the Context's ServiceProcessHooks in a
 * fixed order: before-process steps, the root dispatchers, the unserved fallback, header and view
 * preparation, rendering, and finally the end-of-request steps. Dispatchers are tried in the order
 * addRootDispatcher added them, and the getters expose the settings to site code.
 */
package eu.elsavel.web.facility;

import eu.elsavel.dispatch.Dispatcher;
import eu.elsavel.interfaces.simple.getBy.GetBy2;
import eu.elsavel.interfaces.simple.publish.SimplePublish1;
import eu.elsavel.web.Context;
import eu.elsavel.web.SessionManager;
import eu.elsavel.web.service.hooks.ServiceProcessHooks;
import eu.elsavel.web.template.Template;
import eu.elsavel.web.template.TemplateManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The servlet of a template website: runs each request through its settings, hooks and root
 * dispatchers.
 */
public class SiteFacility extends HttpServlet
{
	private static final long serialVersionUID = 1L;

	/**
	 * What a site is made of; TemplateWebsiteServer.generateConfiguration fills it.
	 */
	public static class SiteObjectSettings
	{
		public String sessionCookieName;
		public SessionManager sessionManager;
		public TemplateManager templateManager;
		public GetBy2<Context, HttpServletRequest, HttpServletResponse> createContext;
		public SimplePublish1<Context> beforeRequestProcess;
		public SimplePublish1<Context> beforeViewApply;
		public SimplePublish1<Context> afterRequestEnd;
		public SimplePublish1<Context> exceptionHandler;
		public SimplePublish1<Context> unserved;
	}
	
	protected final SiteObjectSettings settings;
	/**
	 * A copy-on-write list, so a dispatcher added while requests are being served does not disturb
	 * a loop that is already running, because each loop walks the list as it stood when the loop
	 * began.
	 */
	protected final List<Dispatcher<Context>> rootDispatchers = new CopyOnWriteArrayList<>();
	
	public SiteFacility(SiteObjectSettings settings)
	{
		this.settings = settings;
	}
	
	public void addRootDispatcher(Dispatcher<Context> dispatcher)
	{
		rootDispatchers.add(dispatcher);
	}
	
	public Template getView(String name)
	{
		return settings.templateManager.getTemplate(name);
	}
	
	public String getSessionCookieName()
	{
		return settings.sessionCookieName;
	}
	
	public SessionManager getSessionManager()
	{
		return settings.sessionManager;
	}
	
	/**
	 * Dispatches and renders one request; a Throwable on the way is stored on the Context and given
	 * to the exception handler, and the request's end is run either way.
	 */
	@Override
	protected void service(HttpServletRequest req, HttpServletResponse resp)
	{
		Context ctx = settings.createContext.getBy(req, resp);
		ServiceProcessHooks hooks = ctx.getHooks();
		try
		{
			settings.beforeRequestProcess.publish(ctx);
			hooks.beforeRequestDispatchStart().publish(ctx);
			
			boolean served = false;
			for(Dispatcher<Context> d:rootDispatchers)
			{
				// The assignment keeps the dispatcher's answer in served, so after the break
				// served is true. The first dispatcher that returns true ends the search, and the
				// ones after it never see the request.
				if(served = d.dispatch(ctx))
				{
					break;
				}
			}
			
			// This also covers the case of no root dispatchers at all, since served then stays
			// false.
			if(!served)
			{
				settings.unserved.publish(ctx);
			}
			
			hooks.beforeHeaderSent().publish(ctx);
			settings.beforeViewApply.publish(ctx);
			// The env is replaced before applyView, so the view sees the wrapped map. The
			// exception handler and the end steps also see it when they run after this line.
			ctx.setEnv(hooks.wrapContextForRender().getBy(ctx, ctx.getEnv()));
			hooks.applyView().getBy(ctx);
		}
		catch(Throwable t)
		{
			// The Throwable is stored first, so the exception handler can read it from the Context
			// it is given.
			ctx.setProcessException(t);
			settings.exceptionHandler.publish(ctx);
		}
		
		// These three steps sit outside the try, so they run after a normal pass and after a
		// caught Throwable alike.
		hooks.rightBeforeFinishOperation().publish(ctx);
		settings.afterRequestEnd.publish(ctx);
		hooks.afterRequestEnd().publish(ctx);
	}
}
