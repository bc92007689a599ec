package eu.elsavel.web;

import eu.elsavel.interfaces.simple.getBy.GetBy2;
import eu.elsavel.web.service.hooks.ServiceProcessHooks;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class TemplateWebsiteTools
{
	/**
	 * The TemplateWebsiteContext that initRequest put into the env of the request.
	 */
	public static TemplateWebsiteContext getContextTemplateFw(Context ctx)
	{
		return (TemplateWebsiteContext) ctx.getEnv().get(TemplateWebsiteServer.TEMPLATE_WEBSITE_FRAMEWORK_KEY);
	}
	
	/**
	 * Makes a Context for each request and response, carrying the given hooks.
	 */
	public static GetBy2<Context, HttpServletRequest, HttpServletResponse> generateContextCreatorWithHooks(ServiceProcessHooks hooks)
	{
		return new GetBy2<Context, HttpServletRequest, HttpServletResponse>()
		{
			@Override
			public Context getBy(HttpServletRequest req, HttpServletResponse resp)
			{
				return new Context(req, resp, hooks);
			}
		};
	}
}
