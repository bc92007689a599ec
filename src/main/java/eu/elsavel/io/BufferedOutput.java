package eu.elsavel.io;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Buffers the writes to the stream it wraps; a full buffer and flush() go through flushBuffer.
 */
public class BufferedOutput extends OutputStream
{
	protected final OutputStream out;
	protected final byte[] buffer;
	protected int count = 0;
	
	public BufferedOutput(OutputStream out)
	{
		this(out, 8192);
	}
	
	public BufferedOutput(OutputStream out, int bufferSize)
	{
		this.out = out;
		this.buffer = new byte[bufferSize];
	}
	
	/**
	 * Writes the buffered bytes to the wrapped stream.
	 */
	protected void flushBuffer() throws IOException
	{
		if(count > 0)
		{
			out.write(buffer, 0, count);
			count = 0;
		}
	}

	@Override
	public void write(int b) throws IOException
	{
		if(count == buffer.length)
		{
			flushBuffer();
		}
		buffer[count++] = (byte) b;
	}
	
	@Override
	public void write(byte[] b, int off, int len) throws IOException
	{
		while(len > 0)
		{
			if(count == buffer.length)
			{
				flushBuffer();
			}
			int n = Math.min(len, buffer.length-count);
			System.arraycopy(b, off, buffer, count, n);
			count += n;
			off += n;
			len -= n;
		}
	}
	
	@Override
	public void flush() throws IOException
	{
		flushBuffer();
		out.flush();
	}
}
