package eu.elsavel.io;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.Flushable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class IOTools
{
	public static void silentFlush(Flushable f)
	{
		try
		{
			f.flush();
		}
		catch(Exception e){}
	}
	
	public static void silentClose(Closeable c)
	{
		try
		{
			c.close();
		}
		catch(Exception e){}
	}
	
	public static void copyStream(InputStream in, OutputStream out) throws IOException
	{
		byte[] buf = new byte[8192];
		int read;
		while((read = in.read(buf)) >= 0)
		{
			out.write(buf, 0, read);
		}
	}
	
	/**
	 * What can be read from the stream without blocking.
	 */
	public static byte[] loadAllAvailableFromInputStream(InputStream in) throws IOException
	{
		ByteArrayOutputStream ret = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int ava;
		while((ava = in.available()) > 0)
		{
			int read = in.read(buf, 0, Math.min(ava, buf.length));
			if(read < 0)
			{
				break;
			}
			ret.write(buf, 0, read);
		}
		return ret.toByteArray();
	}
	
	/**
	 * The first index of seq in data that starts at from or later and ends before to, else -1.
	 */
	public static int indexOfBytes(byte[] data, byte[] seq, int from, int to)
	{
		to = Math.min(to, data.length);
		outer:
		for(int i=from;i+seq.length<=to;i++)
		{
			for(int j=0;j<seq.length;j++)
			{
				if(data[i+j] != seq[j])
				{
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}
	
	/**
	 * Reads one line ending with CR LF and returns it without them: "" for the blank line, null at
	 * the end of the stream. A line longer than max bytes is an IOException.
	 */
	public static String readLine_rn(InputStream in, byte[] buf, int max) throws IOException
	{
		int len = 0;
		int b;
		while((b = in.read()) >= 0)
		{
			if(len > 0 && 10 == b && 13 == buf[len-1])
			{
				return new String(buf, 0, len-1);
			}
			
			if(len >= max || len >= buf.length)
			{
				throw new IOException("Line is longer than "+max+" bytes");
			}
			buf[len++] = (byte) b;
		}
		return null;
	}
}
