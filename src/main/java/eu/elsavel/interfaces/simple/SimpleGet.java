/*
 * Supplies a T; SimplifiedResourcePool calls it to create resources.
 */
package eu.elsavel.interfaces.simple;

public interface SimpleGet<T>
{
	public T get();
}
