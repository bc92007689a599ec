/*
 * Bundles the server, the site facility and the owning TemplateWebsiteServer so request code can
 * reach all three from one object; TemplateWebsiteServer stores it in each request's environment
 * during initRequest.
 */
package eu.elsavel.web;

import eu.elsavel.io.IOStream;
import eu.elsavel.web.facility.SiteFacility;
import eu.elsavel.web.server.commons.Lightning;

public class TemplateWebsiteContext
{
	protected final Lightning<IOStream> SERVER;
	protected final SiteFacility WEB_CONTEXT;
	protected final TemplateWebsiteServer TEMPLATE;
	
	public TemplateWebsiteContext(Lightning<IOStream> server, SiteFacility web, TemplateWebsiteServer tws)
	{
		SERVER = server;
		WEB_CONTEXT = web;
		TEMPLATE = tws;
	}

	public Lightning<IOStream> getWebserver()
	{
		return SERVER;
	}

	public SiteFacility getWebContext()
	{
		return WEB_CONTEXT;
	}
	
	public TemplateWebsiteServer getTemplateWebsite()
	{
		return TEMPLATE;
	}
}
