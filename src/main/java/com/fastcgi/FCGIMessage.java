package com.fastcgi;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * The name-value pairs of a FastCGI PARAMS stream.
 */
public class FCGIMessage
{
	protected final InputStream in;
	
	public FCGIMessage(FCGIInputStream in)
	{
		this.in = in;
	}
	
	/**
	 * Reads every pair of the stream into props; false when they are malformed.
	 */
	public boolean readParams(Properties props) throws IOException
	{
		int nameLength;
		while(-1 != (nameLength = readLength(in.read())))
		{
			int valueLength = readLength(in.read());
			if(valueLength < 0)
			{
				return false;
			}
			
			byte[] name = in.readNBytes(nameLength);
			byte[] value = in.readNBytes(valueLength);
			if(name.length != nameLength || value.length != valueLength)
			{
				return false;
			}
			props.setProperty(new String(name, StandardCharsets.UTF_8), new String(value, StandardCharsets.UTF_8));
		}
		return true;
	}
	
	/**
	 * A length under 128 is its first byte alone, else four bytes with the top bit set; -1 at the
	 * end of the stream.
	 */
	protected int readLength(int first) throws IOException
	{
		if(first < 128)
		{
			return first;
		}
		
		int ret = first & 0x7f;
		for(int i=0;i<3;i++)
		{
			int b = in.read();
			if(b < 0)
			{
				return -1;
			}
			ret = (ret << 8) | b;
		}
		return ret;
	}
}
