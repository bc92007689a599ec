/*
 * Names a socket protocol and creates a protocol handler for a given socket stream.
 */
package eu.elsavel.web.server.http;

import eu.elsavel.io.IOStream;

public interface HttpSocketProtocol
{
	public String getName();
	
	public HttpSocketProtocolHandler createQuery(IOStream socket);
}
