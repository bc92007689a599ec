/*
 * Adapts an Iterable to an Enumeration; the iterator is taken once in the constructor, so it
 * passes over the source only once.
 */
package eu.elsavel.collection.enumerations;

import java.util.Enumeration;
import java.util.Iterator;

public class EnumerationFromIterator<T> implements Enumeration<T>
{
	protected final Iterator<T> it;
	
	public EnumerationFromIterator(Iterable<T> source)
	{
		it = source.iterator();
	}

	@Override
	public boolean hasMoreElements()
	{
		return it.hasNext();
	}

	@Override
	public T nextElement()
	{
		return it.next();
	}
}
