package eu.elsavel.collection.map;

import java.util.Arrays;
import java.util.Map;

public class MapTools
{
	/**
	 * The value stored under key when it is of the given class, else null.
	 */
	public static <T> T getIfType(Map<?, ?> map, Object key, Class<T> cls)
	{
		Object ret = map.get(key);
		if(cls.isInstance(ret))
		{
			return cls.cast(ret);
		}
		return null;
	}
	
	/**
	 * One "key: [values]" line per entry.
	 */
	public static String toStringMultiline(Map<String, String[]> map)
	{
		StringBuilder sb = new StringBuilder();
		for(Map.Entry<String, String[]> kv:map.entrySet())
		{
			sb.append(kv.getKey()).append(": ").append(Arrays.toString(kv.getValue())).append("\n");
		}
		return sb.toString();
	}
}
