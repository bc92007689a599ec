/*
 * Equal when key and value are equal, so BulkTransitMap's set keeps one.
 */
package eu.elsavel.collection.map;

import java.util.AbstractMap;

public class KeyVal<K, V> extends AbstractMap.SimpleEntry<K, V>
{
	private static final long serialVersionUID = 1L;

	public KeyVal(K key, V value)
	{
		super(key, value);
	}
}
