package eu.elsavel.web;

import java.io.IOException;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.List;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

public class HttpTools
{
	public static final Cookie[] emptyCookieArray = new Cookie[0];
	
	/**
	 * "USER_AGENT" gives "User-Agent".
	 */
	public static String headerFriendly(String name)
	{
		StringBuilder sb = new StringBuilder();
		for(String part:name.split("_"))
		{
			if(sb.length() > 0)
			{
				sb.append('-');
			}
			if(part.length() > 0)
			{
				sb.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1).toLowerCase());
			}
		}
		return sb.toString();
	}
	
	/**
	 * Adds a Cookie per name=value pair when the header is a Cookie header; other headers are
	 * ignored, and so are pairs that make no valid cookie.
	 */
	public static void tryRecogniseCookieHeader(List<Cookie> dst, String name, String value)
	{
		if(!Headers.Cookie.getHeaderName().equalsIgnoreCase(name))
		{
			return;
		}
		
		for(String pair:value.split(";"))
		{
			String[] kv = pair.trim().split("=", 2);
			if(2 == kv.length)
			{
				try
				{
					dst.add(new Cookie(kv[0], kv[1]));
				}
				catch(IllegalArgumentException e){}
			}
		}
	}
	
	/**
	 * The Set-Cookie value with the attributes that are set; the comment only when withComment.
	 */
	public static String renderCookie(Cookie c, boolean withComment)
	{
		StringBuilder sb = new StringBuilder();
		sb.append(c.getName()).append('=').append(c.getValue());
		if(c.getMaxAge() >= 0)
		{
			sb.append("; Max-Age=").append(c.getMaxAge());
		}
		if(null != c.getDomain())
		{
			sb.append("; Domain=").append(c.getDomain());
		}
		if(null != c.getPath())
		{
			sb.append("; Path=").append(c.getPath());
		}
		if(c.getSecure())
		{
			sb.append("; Secure");
		}
		if(c.isHttpOnly())
		{
			sb.append("; HttpOnly");
		}
		if(withComment && null != c.getComment())
		{
			sb.append("; Comment=").append(c.getComment());
		}
		return sb.toString();
	}
	
	/**
	 * The time as an RFC 1123 date in GMT.
	 */
	public static String toHeaderDate(long millis)
	{
		return DateTimeFormatter.RFC_1123_DATE_TIME.format(Instant.ofEpochMilli(millis).atOffset(ZoneOffset.UTC));
	}
	
	public static HttpResponseStatusCode httpResponseByNumber(int status)
	{
		for(HttpResponseStatusCode c:HttpResponseStatusCode.values())
		{
			if(c.getStatus() == status)
			{
				return c;
			}
		}
		throw new IllegalArgumentException("Unknown HTTP status code: "+status);
	}
	
	/**
	 * Redirects with 302 Found, or with 301 Moved Permanently when permanent.
	 */
	public static void httpRedirect(HttpServletResponse resp, String location, boolean permanent) throws IOException
	{
		resp.setStatus(permanent ? HttpServletResponse.SC_MOVED_PERMANENTLY : HttpServletResponse.SC_FOUND);
		resp.setHeader(Headers.Location.getHeaderName(), location);
	}
}
