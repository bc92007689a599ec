package eu.elsavel.web.server.commons;

import java.io.IOException;

/**
 * Thrown when the peer closes the connection; execute catches it and ends that connection without
 * printing anything.
 */
public class LightningConnectionClosed extends IOException
{
	private static final long serialVersionUID = 1L;

	public LightningConnectionClosed(String string)
	{
		super(string);
	}
	
	public LightningConnectionClosed(Throwable e)
	{
		super(e);
	}
}
