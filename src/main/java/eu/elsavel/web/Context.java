package eu.elsavel.web;

import eu.elsavel.web.service.hooks.ServiceProcessHooks;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * One request served by a SiteFacility: the request, the response, an env that lives as long as
 * the request, and the hooks it was made with.
 */
public class Context
{
	protected final HttpServletRequest request;
	protected final HttpServletResponse response;
	protected final ServiceProcessHooks hooks;
	protected Map<String, Object> env = new HashMap<>();
	protected Throwable processException;
	
	public Context(HttpServletRequest request, HttpServletResponse response, ServiceProcessHooks hooks)
	{
		this.request = request;
		this.response = response;
		this.hooks = hooks;
	}
	
	public HttpServletRequest getRequest()
	{
		return request;
	}
	
	public HttpServletResponse getResponse()
	{
		return response;
	}
	
	public ServiceProcessHooks getHooks()
	{
		return hooks;
	}
	
	public Map<String, Object> getEnv()
	{
		return env;
	}
	
	public void setEnv(Map<String, Object> env)
	{
		this.env = env;
	}
	
	public Throwable getProcessException()
	{
		return processException;
	}
	
	public void setProcessException(Throwable processException)
	{
		this.processException = processException;
	}
}
