/*
 * Pairs each listed HTTP status number with its reason phrase. HttpTools.httpResponseByNumber
 * scans values() in declaration order and throws IllegalArgumentException for a number not listed
 * here, such as 418, so a code must be added here before it can be looked up by number.
 */
package eu.elsavel.web;

/**
 * The standard HTTP response status codes.
 */
public enum HttpResponseStatusCode
{
	_100_CONTINUE(100, "Continue"),
	_101_SWITCHING_PROTOCOLS(101, "Switching Protocols"),
	_200_OK(200, "OK"),
	_201_CREATED(201, "Created"),
	_202_ACCEPTED(202, "Accepted"),
	_204_NO_CONTENT(204, "No Content"),
	_206_PARTIAL_CONTENT(206, "Partial Content"),
	_301_MOVED_PERMANENTLY(301, "Moved Permanently"),
	_302_FOUND(302, "Found"),
	_303_SEE_OTHER(303, "See Other"),
	_304_NOT_MODIFIED(304, "Not Modified"),
	_307_TEMPORARY_REDIRECT(307, "Temporary Redirect"),
	_308_PERMANENT_REDIRECT(308, "Permanent Redirect"),
	_400_BAD_REQUEST(400, "Bad Request"),
	_401_UNAUTHORIZED(401, "Unauthorized"),
	_403_FORBIDDEN(403, "Forbidden"),
	_404_NOT_FOUND(404, "Not Found"),
	_405_METHOD_NOT_ALLOWED(405, "Method Not Allowed"),
	_406_NOT_ACCEPTABLE(406, "Not Acceptable"),
	_408_REQUEST_TIMEOUT(408, "Request Timeout"),
	_409_CONFLICT(409, "Conflict"),
	_410_GONE(410, "Gone"),
	_411_LENGTH_REQUIRED(411, "Length Required"),
	_413_PAYLOAD_TOO_LARGE(413, "Payload Too Large"),
	_415_UNSUPPORTED_MEDIA_TYPE(415, "Unsupported Media Type"),
	_429_TOO_MANY_REQUESTS(429, "Too Many Requests"),
	_500_INTERNAL_SERVER_ERROR(500, "Internal Server Error"),
	_501_NOT_IMPLEMENTED(501, "Not Implemented"),
	_502_BAD_GATEWAY(502, "Bad Gateway"),
	_503_SERVICE_UNAVAILABLE(503, "Service Unavailable"),
	_504_GATEWAY_TIMEOUT(504, "Gateway Timeout");
	
	/**
	 * Unique among the constants, so a lookup by number finds at most one match.
	 */
	protected final int status;
	protected final String description;
	
	HttpResponseStatusCode(int status, String description)
	{
		this.status = status;
		this.description = description;
	}
	
	public int getStatus()
	{
		return status;
	}
	
	public String getDescription()
	{
		return description;
	}
	
	/**
	 * The status line, such as "HTTP/1.1 200 OK", without its line end.
	 */
	public String toHeaderLineWhitoutLF()
	{
		// The version is always HTTP/1.1 and nothing is appended after the phrase: _404_NOT_FOUND
		// gives "HTTP/1.1 404 Not Found".
		return "HTTP/1.1 "+status+" "+description;
	}
}
