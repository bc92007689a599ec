/*
 * Declares one method that takes an Appendable and may throw IOException.
 */
package eu.elsavel.io;

import java.io.IOException;

public interface ToAppendable
{
	public void append(Appendable app) throws IOException;
}
