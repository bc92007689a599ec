package eu.elsavel.io;

import java.io.Closeable;
import java.io.Flushable;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * One connection: its two streams and its addresses.
 */
public interface IOStream extends Closeable, Flushable
{
	public InputStream getInputStream();
	
	public OutputStream getOutputStream();
	
	/**
	 * The address of the other side as text, such as 127.0.0.1; null when unknown.
	 */
	public String remoteAddress();
	
	public String localAddress();
}
