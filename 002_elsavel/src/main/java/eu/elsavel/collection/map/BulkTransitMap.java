package eu.elsavel.collection.map;

import java.util.LinkedHashMap;

/**
 * An ordered map that gathers entries to be passed on together, such as the response headers.
 */
public class BulkTransitMap<K, V> extends LinkedHashMap<K, V>
{
	private static final long serialVersionUID = 1L;
}
