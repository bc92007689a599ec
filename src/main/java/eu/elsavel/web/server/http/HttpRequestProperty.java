/*
 * Keys for request-line values that a protocol handler reports through getHttpRequestProperty.
 */
package eu.elsavel.web.server.http;

public enum HttpRequestProperty
{
	PROTOCOL,
	METHOD,
	PORT,
	DOMAIN,
	URI,
	URL,
	QUERY
}
