/*
 * Each constant overrides createQuery, so the chosen constant decides which handler class wraps a
 * given socket stream; getName reports the constant itself.
 */
package eu.elsavel.web.server.http;

import eu.elsavel.io.IOStream;
import eu.elsavel.web.server.lightning.protocol.FcgiProtocolHandler;
import eu.elsavel.web.server.lightning.protocol.PlainHttpProtocolHandler;

/**
 * Built-in protocols; only RAW_HTTP and FASTCGI produce a handler, INTERNAL and AJP13 always
 * throw.
 */
public enum WellKnownSocketHttpProtocol implements HttpSocketProtocol
{
	INTERNAL
	{
		@Override
		public HttpSocketProtocolHandler createQuery(IOStream socket)
		{
			throw new RuntimeException("Internal HttpConnection only can be created by invoking new InternalHttpProtocol(...) (or you can use socketparis and RAW_HTTP protocol)");
		}
	},
	RAW_HTTP
	{
		@Override
		public HttpSocketProtocolHandler createQuery(IOStream socket)
		{
			// The plain handler parses the HTTP head directly from this socket stream.
			return new PlainHttpProtocolHandler(socket);
		}
	},
	FASTCGI
	{
		@Override
		public HttpSocketProtocolHandler createQuery(IOStream socket)
		{
			// The FastCGI handler takes request values from FastCGI parameters rather than an HTTP
			// head.
			return new FcgiProtocolHandler(socket);
		}
	},
	AJP13
	{
		@Override
		public HttpSocketProtocolHandler createQuery(IOStream socket)
		{
			throw new RuntimeException("AJP1.3: TODO implement me");
		}
	};
	
	/**
	 * Name is the enum constant itself, e.g. "FASTCGI".
	 */
	@Override
	public String getName()
	{
		// Renaming a constant changes what getName returns.
		return name();
	}
}
