package eu.elsavel.text;

public class StringTools
{
	/**
	 * The part of str after the first occurrence of sep, null when sep does not occur.
	 */
	public static String getSubstringAfterFirstString(String str, String sep)
	{
		int index = str.indexOf(sep);
		if(-1 == index)
		{
			return null;
		}
		return str.substring(index+sep.length());
	}
}
