package eu.elsavel.web.fw;

import eu.elsavel.interfaces.simple.SimpleGet;
import eu.elsavel.interfaces.simple.publish.SimplePublish1;
import eu.elsavel.reflect.Mirror;
import eu.elsavel.web.Context;
import eu.elsavel.web.server.http.HttpRequest;
import eu.elsavel.web.server.http.HttpServingTimeMetric;

import java.io.IOException;

/**
 * Ready made steps for the SiteFacility settings of a template website.
 */
public class TemplateWebsite
{
	/**
	 * Records when rendering starts, as the Render metric of the query.
	 */
	public static final SimplePublish1<Context> beforeViewApplyLightningLogTemplateCompilationStartTime = new SimplePublish1<Context>()
	{
		@Override
		public void publish(Context ctx)
		{
			((HttpRequest) ctx.getRequest()).getQuery().setTimeMetric(HttpServingTimeMetric.Render, System.currentTimeMillis());
		}
	};
	
	/**
	 * Writes a line per request to what out gives: method, path, status and the milliseconds since
	 * the request started.
	 */
	public static SimplePublish1<Context> logAfterRequestEnd(SimpleGet<Appendable> out)
	{
		return new SimplePublish1<Context>()
		{
			@Override
			public void publish(Context ctx)
			{
				HttpRequest req = (HttpRequest) ctx.getRequest();
				long ms = System.currentTimeMillis()-req.getQuery().getTimeMetric(HttpServingTimeMetric.RequestStart);
				try
				{
					out.get().append(req.getMethod()+" "+req.getRequestURI()+" "+ctx.getResponse().getStatus()+" "+ms+"ms\n");
				}
				catch(IOException e)
				{
					Mirror.propagateAnyway(e);
				}
			}
		};
	}
}
