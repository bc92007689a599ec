package eu.elsavel.url;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;

public class UrlTools
{
	/**
	 * Parses "a=1&b=x%20y&a=2" into dst, URL-decoded as UTF-8; a repeated name keeps every value in
	 * order.
	 */
	public static void processArgsRequest(String query, Map<String, String[]> dst)
	{
		for(String pair:query.split("&"))
		{
			if(0 == pair.length())
			{
				continue;
			}
			
			String[] kv = pair.split("=", 2);
			String value = kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "";
			putParam(dst, URLDecoder.decode(kv[0], StandardCharsets.UTF_8), value);
		}
	}
	
	/**
	 * Adds value after the values already stored under name.
	 */
	public static void putParam(Map<String, String[]> dst, String name, String value)
	{
		String[] old = dst.get(name);
		if(null == old)
		{
			dst.put(name, new String[]{value});
		}
		else
		{
			String[] arr = Arrays.copyOf(old, old.length+1);
			arr[old.length] = value;
			dst.put(name, arr);
		}
	}
}
