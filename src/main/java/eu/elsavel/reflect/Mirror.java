package eu.elsavel.reflect;

public class Mirror
{
	public static final String[] emptyStringArray = new String[0];
	
	/**
	 * Rethrows the throwable unchanged, even a checked one that the caller does not declare.
	 */
	public static void propagateAnyway(Throwable t)
	{
		Mirror.<RuntimeException>throwAs(t);
	}
	
	@SuppressWarnings("unchecked")
	protected static <E extends Throwable> void throwAs(Throwable t) throws E
	{
		throw (E) t;
	}
}
