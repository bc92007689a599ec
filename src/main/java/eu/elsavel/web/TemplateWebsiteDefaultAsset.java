/*
 * Fluent holder of page assets: CDN frameworks, stylesheet URLs, and script URLs split into pre
 * and post groups; each setter replaces the whole array rather than appending, and returns this
 * for chaining.
 */
package eu.elsavel.web;

import eu.elsavel.reflect.Mirror;

public class TemplateWebsiteDefaultAsset
{
	public CdnFramework[] cdnFrameworks = new CdnFramework[0];
	public String[] cssUrls = Mirror.emptyStringArray;
	public String[] preJsUrls = Mirror.emptyStringArray;
	public String[] postJsUrls = Mirror.emptyStringArray;
	
	public TemplateWebsiteDefaultAsset setCdnFrameworks(CdnFramework... fw)
	{
		cdnFrameworks = fw;
		return this;
	}
	
	public TemplateWebsiteDefaultAsset setCss(String... url)
	{
		cssUrls = url;
		return this;
	}
	
	public TemplateWebsiteDefaultAsset setPreJs(String... url)
	{
		preJsUrls = url;
		return this;
	}
	
	public TemplateWebsiteDefaultAsset setPostJs(String... url)
	{
		postJsUrls = url;
		return this;
	}
	
	
}
