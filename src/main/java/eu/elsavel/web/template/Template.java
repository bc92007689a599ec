/*
 * Writes a page's output for the given Context into the Writer.
 */
package eu.elsavel.web.template;

import eu.elsavel.web.Context;

import java.io.IOException;
import java.io.Writer;

public interface Template
{
	public void render(Context ctx, Writer out) throws IOException;
}
