package com.fastcgi;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads FastCGI records from the connection and delivers the content of one stream's records,
 * the one set by setReaderType, until that stream's empty record.
 */
public class FCGIInputStream extends InputStream
{
	protected final DataInputStream in;
	protected final FCGIRequest request;
	protected byte[] buffer;
	protected int pos = 0;
	protected int count = 0;
	protected int readerType;
	protected boolean streamEnded = false;
	
	public FCGIInputStream(InputStream in, int bufferSize, int type, FCGIRequest request)
	{
		this.in = new DataInputStream(in);
		this.buffer = new byte[bufferSize];
		this.readerType = type;
		this.request = request;
	}
	
	/**
	 * Selects the stream whose content read delivers, such as 4 for PARAMS or 5 for STDIN.
	 */
	public void setReaderType(int type)
	{
		readerType = type;
		streamEnded = false;
		pos = count = 0;
	}
	
	/**
	 * Reads records until one holds content of the selected stream, the stream ends, or a
	 * BEGIN_REQUEST is processed. At the end of the connection it returns with nothing begun.
	 */
	public void fill() throws IOException
	{
		while(true)
		{
			int type;
			int requestId;
			int contentLength;
			int paddingLength;
			try
			{
				in.readUnsignedByte();
				type = in.readUnsignedByte();
				requestId = in.readUnsignedShort();
				contentLength = in.readUnsignedShort();
				paddingLength = in.readUnsignedByte();
				in.readUnsignedByte();
			}
			catch(EOFException e)
			{
				streamEnded = true;
				return;
			}
			
			if(buffer.length < contentLength)
			{
				buffer = new byte[contentLength];
			}
			in.readFully(buffer, 0, contentLength);
			in.skipNBytes(paddingLength);
			
			//FastCGI record type: BEGIN_REQUEST, role (2 bytes) then flags, 1 keeps the connection
			if(1 == type)
			{
				request.setRequestID(requestId);
				request.setKeepConnection(0 != (buffer[2] & 1));
				request.setBeginProcessed(true);
				return;
			}
			
			//FastCGI record type: ABORT_REQUEST
			if(2 == type)
			{
				streamEnded = true;
				return;
			}
			
			if(type == readerType)
			{
				pos = 0;
				count = contentLength;
				streamEnded = 0 == contentLength;
				return;
			}
		}
	}
	
	/**
	 * Fills until content of the selected stream is buffered; false once that stream has ended.
	 */
	protected boolean hasContent() throws IOException
	{
		while(pos >= count)
		{
			if(streamEnded)
			{
				return false;
			}
			fill();
		}
		return true;
	}
	
	@Override
	public int read() throws IOException
	{
		return hasContent() ? buffer[pos++] & 0xff : -1;
	}
	
	@Override
	public int read(byte[] b, int off, int len) throws IOException
	{
		if(0 == len)
		{
			return 0;
		}
		
		if(!hasContent())
		{
			return -1;
		}
		
		int n = Math.min(len, count-pos);
		System.arraycopy(buffer, pos, b, off, n);
		pos += n;
		return n;
	}
	
	@Override
	public int available()
	{
		return count-pos;
	}
}
