/*
 * Builds and runs a template-driven website. The constructor creates a SiteFacility from
 * generateConfiguration, registers the dispatcher, and then wraps both in a Lightning server and a
 * TemplateWebsiteContext. For each request, initRequest stores that context under
 * TEMPLATE_WEBSITE_FRAMEWORK_KEY and prepares an empty VIEW map. The static HOOKS object later
 * reaches the owning instance through the context and forwards each callback to the matching
 * overridable hook_ method. Subclasses supply the template manager and may override hooks, the
 * socket, the protocol and session handling.
 */
package eu.elsavel.web;

import eu.elsavel.collection.map.SmallMap;
import eu.elsavel.dispatch.Dispatcher;
import eu.elsavel.interfaces.simple.SimpleGet;
import eu.elsavel.interfaces.simple.getBy.GetBy1;
import eu.elsavel.interfaces.simple.getBy.GetBy2;
import eu.elsavel.interfaces.simple.publish.SimplePublish1;
import eu.elsavel.interfaces.simple.publish.SimplePublish2;
import eu.elsavel.io.IOStream;
import eu.elsavel.io.IOStreamServer;
import eu.elsavel.io.fd.IOStreamFactory;
import eu.elsavel.reflect.Mirror;
import eu.elsavel.web.facility.SiteFacility;
import eu.elsavel.web.fw.TemplateWebsite;
import eu.elsavel.web.server.http.HttpSocketProtocol;
import eu.elsavel.web.server.http.WellKnownSocketHttpProtocol;
import eu.elsavel.web.server.commons.Lightning;
import eu.elsavel.web.service.hooks.ServiceProcessHooks;
import eu.elsavel.web.session.InMemorySessionManager;
import eu.elsavel.web.session.SessionTools;
import eu.elsavel.web.template.Template;
import eu.elsavel.web.template.TemplateManager;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.Map;

public abstract class TemplateWebsiteServer
{
	/**
	 * Optional transform applied to the shared HOOKS in generateConfiguration; that runs inside
	 * this constructor, so a value assigned by a subclass field initializer is set too late to be
	 * seen.
	 */
	protected GetBy1<ServiceProcessHooks, ServiceProcessHooks> hookModifier;
	
	/**
	 * The empty hook methods are reached per request through HOOKS; subclasses override only the
	 * ones they need.
	 */
	protected void hook_rightBeforeFinishOperation(Context ctx){}
	
	protected void hook_onSessionRefreshLastUse(Session session, Context ctx){}
	
	protected void hook_beforeRequestDispatchStart(Context ctx){}
	
	protected void hook_beforeHeaderSent(Context ctx){}
	
	/**
	 * Renders the view named by VIEW.root in the request environment: a Template is used as is,
	 * while a String is resolved as a view name through the site facility; for example root
	 * "index" becomes getView("index"). Returns TRUE once a template was found and rendered to the
	 * response writer, and FALSE when there is no environment, no VIEW map, or no usable root.
	 */
	protected Boolean hook_applyView(Context ctx)
	{
		Map<String, Object> env = ctx.getEnv();
		
		if(null != env)
		{
			// The cast relies on VIEW being a map, which initRequest guarantees by storing a fresh
			// SmallMap.
			Map<String, Object> VIEW = (Map<String, Object>) env.get("VIEW");
			if(null != VIEW)
			{
				Object root = VIEW.get("root");
				Template t = null;
				if(root instanceof Template)
				{
					t = (Template) root;
				}
				else if(root instanceof String)
				{
					t = TemplateWebsiteTools.getContextTemplateFw(ctx).WEB_CONTEXT.getView((String) root);
				}
				
				if(null != t)
				{
					try
					{
						t.render(ctx, ctx.getResponse().getWriter());
					}
					catch(IOException e)
					{
						Mirror.propagateAnyway(e);
					}
					
					return Boolean.TRUE;
				}
			}
		}
		return Boolean.FALSE;
	}
	
	protected void unservedRequest(Context ctx){}
	
	protected void hook_afterRequestEnd(Context ctx){}
	
	protected Map<String, Object> hook_wrapContextForRender(Context ctx, Map<String, Object> env)
	{
		return env;
	}
	
	/**
	 * Exposes any processing exception to templates under the "exception" key; when there is none
	 * the environment is left unchanged, and the environment must be non-null.
	 */
	protected void hook_exceptionProcess(Context ctx)
	{
		Throwable t = ctx.getProcessException();
		if(null != t)
		{
			ctx.getEnv().put("exception", t);
		}
	}
	
	/**
	 * Called from the constructor before WEB_CTX and SERVER are assigned, so overrides must not
	 * use them. Each callback set here only delegates to an overridable instance method, and the
	 * cookie name defaults to "jvx-session".
	 */
	protected SiteFacility.SiteObjectSettings generateConfiguration()
	{
		SiteFacility.SiteObjectSettings ret = new SiteFacility.SiteObjectSettings();
		ret.sessionCookieName = "jvx-session";
		ret.sessionManager = createSessionManager();
		ret.templateManager = createDefaultTemplateManager();
		
		ServiceProcessHooks hooks = HOOKS;
		if(null != hookModifier)
		{
			hooks = hookModifier.getBy(hooks);
		}
		
		ret.createContext = TemplateWebsiteTools.generateContextCreatorWithHooks(hooks);
		
		ret.beforeRequestProcess = new SimplePublish1<Context>()
		{
			@Override
			public void publish(Context ctx)
			{
				initRequest(ctx);
			}
		};
		
		ret.beforeViewApply = TemplateWebsite.beforeViewApplyLightningLogTemplateCompilationStartTime;
		
		// Request-end logging goes to standard output.
		ret.afterRequestEnd = TemplateWebsite.logAfterRequestEnd(new SimpleGet<Appendable>()
		{
			@Override
			public Appendable get()
			{
				return System.out;
			}
		});
		
		ret.exceptionHandler = new SimplePublish1<Context>()
		{
			@Override
			public void publish(Context ctx)
			{
				hook_exceptionProcess(ctx);
			}
		};
		
		ret.unserved = new SimplePublish1<Context>()
		{
			@Override
			public void publish(Context ctx)
			{
				unservedRequest(ctx);
			}
		};
		
		return ret;
	}

	/**
	 * Sessions are kept in memory by default; override to store them elsewhere.
	 */
	protected SessionManager createSessionManager()
	{
		return new InMemorySessionManager();
	}
	
	// Shared hooks that forward each call to the TemplateWebsiteServer stored in the request context
	protected static final ServiceProcessHooks HOOKS = new ServiceProcessHooks()
	{
		// Each forwarder is created once and shared by every server instance because HOOKS is
		// static; the target instance is picked per request via the context's TEMPLATE field.
		SimplePublish1<Context> rightBeforeFinishOperation = new SimplePublish1<Context>()
		{
			@Override
			public void publish(Context ctx)
			{
				TemplateWebsiteTools.getContextTemplateFw(ctx).TEMPLATE.hook_rightBeforeFinishOperation(ctx);
			}
		};
		
		@Override
		public SimplePublish1<Context> rightBeforeFinishOperation()
		{
			return rightBeforeFinishOperation;
		}
		
		SimplePublish2<Session, Context> onSessionRefreshLastUse = new SimplePublish2<Session, Context>()
		{
			@Override
			public void publish(Session session, Context ctx)
			{
				TemplateWebsiteTools.getContextTemplateFw(ctx).TEMPLATE.hook_onSessionRefreshLastUse(session, ctx);
			}
		};
		
		public SimplePublish2<Session, Context> onSessionRefreshLastUse()
		{
			return onSessionRefreshLastUse;
		}
		
		SimplePublish1<Context> beforeRequestDispatchStart = new SimplePublish1<Context>()
		{
			@Override
			public void publish(Context ctx)
			{
				TemplateWebsiteTools.getContextTemplateFw(ctx).TEMPLATE.hook_beforeRequestDispatchStart(ctx);
			}
		};
		
		@Override
		public SimplePublish1<Context> beforeRequestDispatchStart()
		{
			return beforeRequestDispatchStart;
		}
		
		SimplePublish1<Context> beforeHeaderSent = new SimplePublish1<Context>()
		{
			@Override
			public void publish(Context ctx)
			{
				TemplateWebsiteTools.getContextTemplateFw(ctx).TEMPLATE.hook_beforeHeaderSent(ctx);
			}
		};
		
		@Override
		public SimplePublish1<Context> beforeHeaderSent()
		{
			return beforeHeaderSent;
		}
		
		protected GetBy1<Boolean, Context> apply = new GetBy1<Boolean, Context>()
		{
			@Override
			public Boolean getBy(Context ctx)
			{
				return TemplateWebsiteTools.getContextTemplateFw(ctx).TEMPLATE.hook_applyView(ctx);
			}
		};
		
		public GetBy1<Boolean, Context> applyView()
		{
			return apply;
		}
		
		SimplePublish1<Context> afterRequestEnd = new SimplePublish1<Context>()
		{
			@Override
			public void publish(Context ctx)
			{
				TemplateWebsiteTools.getContextTemplateFw(ctx).TEMPLATE.hook_afterRequestEnd(ctx);
			}
		};
		
		public SimplePublish1<Context> afterRequestEnd()
		{
			return afterRequestEnd;
		}
		
		GetBy2<Map<String, Object>, Context, Map<String, Object>> wrapContextForRender =
			new GetBy2<Map<String, Object>, Context, Map<String, Object>>()
		{
			@Override
			public Map<String, Object> getBy(Context ctx,Map<String, Object> env)
			{
				return TemplateWebsiteTools.getContextTemplateFw(ctx).TEMPLATE.hook_wrapContextForRender(ctx,env);
			}
		};
		
		public GetBy2<Map<String, Object>, Context, Map<String, Object>> wrapContextForRender()
		{
			return wrapContextForRender;
		}
	};
	
	public final TemplateWebsiteContext WEB_CTX;
	public final Lightning<IOStream> SERVER;
	protected final Dispatcher<Context> dispatcher;
	
	public static final String TEMPLATE_WEBSITE_FRAMEWORK_KEY = "SYS_TWFW";
	
	public abstract TemplateManager createDefaultTemplateManager();
	
	/**
	 * Binds port 5555 by default; the ServerSocket constructor throws IOException if the port
	 * cannot be bound, which aborts construction.
	 */
	protected IOStreamServer getWebServerSocket() throws IOException
	{
		return IOStreamFactory.fromServerSocket(new ServerSocket(5555));
	}
	
	protected void addDispatchers(SiteFacility webContext, Dispatcher<Context> dispatch)
	{
		webContext.addRootDispatcher(dispatch);
	}
	
	public Dispatcher<Context> getDispatcher()
	{
		return dispatcher;
	}
	
	/**
	 * Order matters: the facility must exist before dispatchers are added to it and before
	 * Lightning wraps it, and WEB_CTX is built last so that it can hold the finished SERVER and
	 * this instance.
	 */
	public TemplateWebsiteServer(Dispatcher<Context> dispatcher) throws IOException
	{
		SiteFacility WEB_CONTEXT = new SiteFacility(generateConfiguration());
		
		this.dispatcher = dispatcher;
				
		addDispatchers(WEB_CONTEXT, dispatcher);
		
		this.SERVER = new Lightning<IOStream>(getWebServerSocket(), getHttpProtocol(), 10, WEB_CONTEXT);
		
		SERVER.setKeepAlive(false);
		SERVER.setMaxConnectionPerIp(0);
		
		this.WEB_CTX = new TemplateWebsiteContext(SERVER, WEB_CONTEXT, this);
	}
	
	
	public HttpSocketProtocol getHttpProtocol()
	{
		return WellKnownSocketHttpProtocol.RAW_HTTP;
	}

	/**
	 * Valid only after construction, since WEB_CTX is assigned last in the constructor.
	 */
	public String getSessionCookieName()
	{
		return WEB_CTX.getWebContext().getSessionCookieName();
	}

	/**
	 * Returns true for every request; override it to skip starting a session for selected
	 * requests.
	 */
	public boolean needSessionStart(Context ctx)
	{
		return true;
	}
	
	/**
	 * The framework key is stored first so the hooks can find this server for the rest of the
	 * request. A session starts only when needSessionStart agrees and a session manager exists.
	 * VIEW is then reset to an empty map for hook_applyView to read.
	 */
	public void initRequest(Context ctx)
	{
		Map<String, Object> ENV = ctx.getEnv();
		
		ENV.put(TEMPLATE_WEBSITE_FRAMEWORK_KEY, WEB_CTX);
		
		if(needSessionStart(ctx))
		{
			SessionManager sm = WEB_CTX.getWebContext().getSessionManager();
			if(null != sm)
			{
				SessionTools.sessionStart(sm, getSessionCookieName(), ctx);
			}
		}
		
		ENV.put("VIEW", new SmallMap<>());
	}
	
	/**
	 * Call only after construction has completed, since this starts the Lightning server held in
	 * WEB_CTX.
	 */
	public void start()
	{
		WEB_CTX.getWebserver().start();
	}
}
