package eu.elsavel.io.file;

import java.io.File;
import java.security.SecureRandom;

public class FileTools
{
	protected static final String NAME_CHARS = "abcdefghijklmnopqrstuvwxyz0123456789";
	protected static final SecureRandom RANDOM = new SecureRandom();
	
	/**
	 * A file in dir with a random name of length characters and the given ending, that does not
	 * exist yet.
	 */
	public static File generateTempFilename(String dir, int length, String ext)
	{
		File ret;
		do
		{
			StringBuilder sb = new StringBuilder();
			for(int i=0;i<length;i++)
			{
				sb.append(NAME_CHARS.charAt(RANDOM.nextInt(NAME_CHARS.length())));
			}
			ret = new File(dir, sb.append(ext).toString());
		}
		while(ret.exists());
		
		return ret;
	}
}
