package eu.elsavel.collection.map;

import java.util.AbstractMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * An ordered map that gathers entries to be passed on together, such as the response headers.
 * Every entry put is passed on in order, a key put twice as well (one Set-Cookie per cookie);
 * the same key with the same value again stays one entry.
 */
public class BulkTransitMap<K, V> extends AbstractMap<K, V>
{
	protected final Set<Map.Entry<K, V>> entries = new LinkedHashSet<>();
	
	@Override
	public V put(K key, V value)
	{
		entries.add(new KeyVal<>(key, value));
		return null;
	}
	
	@Override
	public Set<Map.Entry<K, V>> entrySet()
	{
		return entries;
	}
}
