package eu.elsavel.regex;

import java.util.regex.Pattern;

public class RegexTools
{
	public static final Pattern SPACES = Pattern.compile("\\s+");
	
	/**
	 * The colon after a header name and the blanks after it.
	 */
	public static final Pattern HEADER_LINES = Pattern.compile(":\\s*");
	
	public static final Pattern QUESTION_MARK = Pattern.compile("\\?");
}
