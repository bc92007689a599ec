package eu.elsavel.web.service.hooks;

import eu.elsavel.interfaces.simple.getBy.GetBy1;
import eu.elsavel.interfaces.simple.getBy.GetBy2;
import eu.elsavel.interfaces.simple.publish.SimplePublish1;
import eu.elsavel.interfaces.simple.publish.SimplePublish2;
import eu.elsavel.web.Context;
import eu.elsavel.web.Session;

import java.util.Map;

/**
 * The points of a request's service where a site takes part.
 */
public interface ServiceProcessHooks
{
	public SimplePublish1<Context> rightBeforeFinishOperation();
	
	public SimplePublish2<Session, Context> onSessionRefreshLastUse();
	
	public SimplePublish1<Context> beforeRequestDispatchStart();
	
	public SimplePublish1<Context> beforeHeaderSent();
	
	/**
	 * Renders the view; TRUE when something was rendered.
	 */
	public GetBy1<Boolean, Context> applyView();
	
	public SimplePublish1<Context> afterRequestEnd();
	
	/**
	 * The env that the view sees.
	 */
	public GetBy2<Map<String, Object>, Context, Map<String, Object>> wrapContextForRender();
}
