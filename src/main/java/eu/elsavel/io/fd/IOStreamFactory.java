/*
 * Wraps a ServerSocket or a plain pair of streams as IOStream connections, all built by create.
 * The server returned by fromServerSocket blocks in accept and gives each socket's streams with
 * its remote and local addresses, while fromInAndOutputStream leaves both addresses null.
 */
package eu.elsavel.io.fd;

import eu.elsavel.io.IOStream;
import eu.elsavel.io.IOStreamServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

public class IOStreamFactory
{
	public static IOStreamServer<IOStream> fromServerSocket(ServerSocket srv)
	{
		return new IOStreamServer<IOStream>()
		{
			@Override
			public IOStream accept() throws IOException
			{
				Socket s = srv.accept();
				return create(s.getInputStream(), s.getOutputStream(), s.getInetAddress().getHostAddress(), s.getLocalAddress().getHostAddress());
			}
		};
	}
	
	/**
	 * A connection over the two streams; closing it closes both.
	 */
	public static IOStream fromInAndOutputStream(InputStream in, OutputStream out)
	{
		return create(in, out, null, null);
	}
	
	protected static IOStream create(InputStream in, OutputStream out, String remote, String local)
	{
		return new IOStream()
		{
			@Override
			public InputStream getInputStream()
			{
				return in;
			}

			@Override
			public OutputStream getOutputStream()
			{
				return out;
			}

			@Override
			public String remoteAddress()
			{
				return remote;
			}

			@Override
			public String localAddress()
			{
				return local;
			}

			@Override
			public void flush() throws IOException
			{
				out.flush();
			}

			@Override
			public void close() throws IOException
			{
				// The finally closes the output even when closing the input throws; that exception
				// still propagates.
				try
				{
					in.close();
				}
				finally
				{
					out.close();
				}
			}
		};
	}
}
