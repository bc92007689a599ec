/*
 * A PrintWriter whose text and byte writes both end in one BufferedOutput over a backend stream.
 * create lets an optional listener run before and after each real buffer flush, and asOutputStream
 * gives the same buffer as an OutputStream. The char write overrides pass IOExceptions on through
 * Mirror.propagateAnyway instead of setting the error flag PrintWriter normally uses.
 */
package eu.elsavel.web.server.commons;

import eu.elsavel.io.AutoFlushListener;
import eu.elsavel.io.BufferedOutput;
import eu.elsavel.reflect.Mirror;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;

public class LightningOutput extends PrintWriter
{
	protected BufferedOutput buffOutput;
	protected final OutputStream backend;
	
	protected LightningOutput(OutputStream backend, BufferedOutput out)
	{
		super(out);
		this.backend = backend;
		this.buffOutput = out;
	}
	
	public static LightningOutput create(OutputStream out, AutoFlushListener<LightningOutput> flush)
	{
		// The anonymous BufferedOutput has to exist before the LightningOutput that wraps it, so
		// it reaches the finished object through this one-element array, which is filled in just
		// below.
		LightningOutput[] ptr = new LightningOutput[1];
		LightningOutput ret = new LightningOutput(out,
				new BufferedOutput(out)
				{
					@Override
					protected void flushBuffer() throws IOException
					{
						if(null != flush)
							flush.beforeBufferFlush(ptr[0]);
						
						super.flushBuffer();
						
						if(null != flush)
							flush.afterBufferFlush(ptr[0]);
					}
				});
		
		ptr[0] = ret;
		
		return ret;
	}
	
	public OutputStream getBackendOutput()
	{
		return backend;
	}
	
	protected Object owner;
	public Object getOwner()
	{
		return owner;
	}
	
	public void setOwner(Object owner)
	{
		this.owner = owner;
	}
	
	public void write(byte[] b, int off, int len) throws IOException
	{
		buffOutput.write(b, off, len);
	}
	
	protected OutputStream os = new OutputStream()
	{
		@Override
		public void write(int b) throws IOException
		{
			buffOutput.write(b);
		}
		
		@Override
		public void write(byte[] b) throws IOException
		{
			buffOutput.write(b);
		}
		
		@Override
		public void write(byte[] b, int off, int len) throws IOException
		{
			buffOutput.write(b, off, len);
		}
		
		@Override
		public void flush()
		{
			// Flushing the byte view flushes the whole writer, so buffered text and bytes go out
			// together.
			LightningOutput.this.flush();
		}
	};
	
	public OutputStream asOutputStream()
	{
		return os;
	}
	
	public void flushBuffer() throws IOException
	{
		buffOutput.flush();
	}
	
	/**
	 * The shared buffer is flushed first, then PrintWriter's own flush runs.
	 */
	@Override
	public void flush()
	{
		try
		{
			flushBuffer();
			super.flush();
		}
		catch (IOException e)
		{
			Mirror.propagateAnyway(e);
		}
	}

	@Override
	public void write(char[] buf, int off, int len)
	{
		try
		{
			// Writes directly to the wrapped writer, bypassing PrintWriter's write, which would
			// catch the IOException and only set its error flag.
			out.write(buf, off, len);
		}
		catch(Exception x)
		{
			Mirror.propagateAnyway(x);
		}
	}
	
	@Override
	public void write(char[] buf)
	{
		this.write(buf, 0, buf.length);
	}
}
