/*
 * An Enumeration over exactly one element, which may be null.
 */
package eu.elsavel.collection.enumerations;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * Gives its one element once.
 */
public class OneShotEnumeration<T> implements Enumeration<T>
{
	protected final T elem;
	/**
	 * Set by the first nextElement; afterwards hasMoreElements is false and any further call
	 * throws NoSuchElementException.
	 */
	protected boolean given = false;
	
	public OneShotEnumeration(T elem)
	{
		this.elem = elem;
	}

	@Override
	public boolean hasMoreElements()
	{
		return !given;
	}

	@Override
	public T nextElement()
	{
		if(given)
		{
			throw new NoSuchElementException();
		}
		given = true;
		return elem;
	}
}
