package eu.elsavel.asserts;

public class AssertArgument
{
	/**
	 * Throws IllegalArgumentException naming the argument when it is null.
	 */
	public static void assertNotNull(Object arg, String name)
	{
		if(null == arg)
		{
			throw new IllegalArgumentException(name+" may not be null");
		}
	}
}
