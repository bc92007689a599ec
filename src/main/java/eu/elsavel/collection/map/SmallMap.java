package eu.elsavel.collection.map;

import java.util.LinkedHashMap;

/**
 * A map that keeps the insertion order of its keys.
 */
public class SmallMap<K, V> extends LinkedHashMap<K, V>
{
	private static final long serialVersionUID = 1L;
	
	@Override
	@SuppressWarnings("unchecked")
	public SmallMap<K, V> clone()
	{
		return (SmallMap<K, V>) super.clone();
	}
	
	public Iterable<K> getKeyIterator()
	{
		return keySet();
	}
}
