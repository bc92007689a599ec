/*
 * Wraps a value so wrappers compare and hash by that value; origin must be non-null because both
 * methods dereference it.
 */
package eu.elsavel.collection;

public class HijackEquals<E>
{
	protected final E equalsSouce;
	
	public HijackEquals(E origin)
	{
		equalsSouce = origin;
	}
	
	@Override
	public int hashCode()
	{
		return equalsSouce.hashCode(); 
	}
	
	@Override
	public boolean equals(Object obj)
	{
		if(!(obj instanceof HijackEquals))
		{
			return false;
		}
		
		return equalsSouce.equals(((HijackEquals<?>)obj).equalsSouce);
	}
}
