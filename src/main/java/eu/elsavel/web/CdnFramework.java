package eu.elsavel.web;

/**
 * A front-end framework served from a CDN, listed in TemplateWebsiteDefaultAsset.
 */
public class CdnFramework
{
}
