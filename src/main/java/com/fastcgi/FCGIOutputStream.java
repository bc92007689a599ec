package com.fastcgi;

import eu.elsavel.io.BufferedOutput;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes what it is given as FastCGI records of one stream type, such as 6 for STDOUT.
 */
public class FCGIOutputStream extends BufferedOutput
{
	protected final int type;
	protected final FCGIRequest request;
	protected boolean ended = false;
	
	public FCGIOutputStream(OutputStream out, int bufferSize, int type, FCGIRequest request)
	{
		super(out, Math.min(bufferSize, 65535));
		this.type = type;
		this.request = request;
	}
	
	protected void writeRecord(int recordType, byte[] content, int length) throws IOException
	{
		int id = request.getRequestID();
		out.write(new byte[]{1, (byte) recordType, (byte) (id >> 8), (byte) id, (byte) (length >> 8), (byte) length, 0, 0});
		out.write(content, 0, length);
	}
	
	/**
	 * Writes the buffered bytes as one record.
	 */
	@Override
	protected void flushBuffer() throws IOException
	{
		if(count > 0)
		{
			writeRecord(type, buffer, count);
			count = 0;
		}
	}
	
	/**
	 * Writes what is buffered; nothing once the stream has ended.
	 */
	@Override
	public void flush() throws IOException
	{
		if(!ended)
		{
			super.flush();
		}
	}
	
	/**
	 * Writes what is buffered and, when end, the stream's empty record; the last writer of the
	 * request to end also writes END_REQUEST.
	 */
	public void empty(boolean end) throws IOException
	{
		if(ended)
		{
			return;
		}
		
		flushBuffer();
		if(end)
		{
			ended = true;
			writeRecord(type, buffer, 0);
			request.setNumWriters(request.getNumWriters()-1);
			if(0 == request.getNumWriters())
			{
				int status = request.getAppStatus();
				//FastCGI record type: END_REQUEST, application status then protocol status 0, complete
				writeRecord(3, new byte[]{(byte) (status >> 24), (byte) (status >> 16), (byte) (status >> 8), (byte) status, 0, 0, 0, 0}, 8);
			}
		}
		out.flush();
	}
}
