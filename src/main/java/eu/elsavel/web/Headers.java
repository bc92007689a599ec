/*
 * Cookie is matched ignoring case when reading headers; Location is set on redirects.
 */
package eu.elsavel.web;

public enum Headers
{
	ContentLength("Content-Length"),
	ContentType("Content-Type"),
	Cookie("Cookie"),
	Location("Location");
	
	protected final String headerName;
	
	Headers(String headerName)
	{
		this.headerName = headerName;
	}
	
	public String getHeaderName()
	{
		return headerName;
	}
}
