package eu.elsavel.io;

import java.io.IOException;

public interface IOStreamServer<T extends IOStream>
{
	/**
	 * Blocks until the next connection arrives.
	 */
	public T accept() throws IOException;
}
