/*
 * Content types as header values; only TEXT_HTML and TEXT_PLAIN carry charset=utf-8, the others
 * name no charset.
 */
package eu.elsavel.web;

public enum MIME
{
	TEXT_HTML("text/html; charset=utf-8"),
	TEXT_PLAIN("text/plain; charset=utf-8"),
	TEXT_CSS("text/css"),
	APPLICATION_JAVASCRIPT("application/javascript"),
	APPLICATION_JSON("application/json"),
	APPLICATION_OCTET_STREAM("application/octet-stream"),
	IMAGE_PNG("image/png"),
	IMAGE_JPEG("image/jpeg");
	
	public final String mime;
	
	MIME(String mime)
	{
		this.mime = mime;
	}
}
