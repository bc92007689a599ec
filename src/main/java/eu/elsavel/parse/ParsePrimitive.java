package eu.elsavel.parse;

public class ParsePrimitive
{
	/**
	 * The number in str, null when it is not one.
	 */
	public static Integer tryParseInt(String str)
	{
		try
		{
			return Integer.parseInt(str);
		}
		catch(NumberFormatException e)
		{
			return null;
		}
	}
}
