/*
 * Starts two servers that share one servlet instance: raw HTTP on port 8080 and FastCGI on port
 * 9090, both answering through the same service method.
 */
package eu.elsavel.web.server.example;

import eu.elsavel.web.server.commons.LightningTools;
import eu.elsavel.web.server.http.WellKnownSocketHttpProtocol;

import java.io.IOException;

public class LightningExample
{
	public static void main(String[] args) throws IOException
	{
		ExampleServlet ex = new ExampleServlet();
		
		LightningTools.createServer(8080, WellKnownSocketHttpProtocol.RAW_HTTP, ex).start();
		LightningTools.createServer(9090, WellKnownSocketHttpProtocol.FASTCGI, ex).start();
	}
}
