/*
 * Tests a Lightning on the FASTCGI protocol by writing raw FastCGI records over a socket, as a
 * front web server would. startServer runs one servlet that echoes the method, the path, the x
 * values, the a parameter and the User-Agent. record and pair build the binary framing, and
 * request joins them into a full request. readResponse parses the records that come back. The
 * tests check the STDOUT text, the END_REQUEST status, and whether the connection stays open
 * according to the keep flag.
 */
package com.fastcgi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import eu.elsavel.io.IOStream;
import eu.elsavel.io.fd.IOStreamFactory;
import eu.elsavel.web.server.commons.Lightning;
import eu.elsavel.web.server.http.WellKnownSocketHttpProtocol;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Speaks the records of a front web server to a Lightning on FASTCGI.
 */
public class FastCgiTest
{
	/**
	 * Set once by startServer and read by every test to connect.
	 */
	protected static int port;
	
	@BeforeClass
	public static void startServer() throws IOException
	{
		// Port 0 makes the system pick a free port, which is then read back.
		ServerSocket ss = new ServerSocket(0);
		port = ss.getLocalPort();
		new Lightning<IOStream>(IOStreamFactory.fromServerSocket(ss), WellKnownSocketHttpProtocol.FASTCGI, 5, new HttpServlet()
		{
			@Override
			protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException
			{
				// The x values come from the query string and a comes from the form body sent on
				// STDIN, so the echo shows both sources are parsed.
				String body = req.getMethod()+"|"+req.getRequestURI()+"|"+Arrays.toString(req.getParameterValues("x"))+"|"+req.getParameter("a")+"|"+req.getHeader("User-Agent");
				// A request with len in its query gets a Content-Length. The kept-connection test
				// sends len=1 for both of its requests.
				if(null != req.getParameter("len"))
				{
					resp.setContentLength(body.length());
				}
				resp.getWriter().print(body);
			}
		}).start();
	}
	
	protected static void record(ByteArrayOutputStream out, int type, int id, byte[] content)
	{
		// The 8-byte FastCGI record header is version 1, the type, the request id as two bytes
		// with only the low byte set (so ids stay below 256), the content length as two bytes
		// (big-endian), no padding, and a reserved byte. For example, 3 bytes of type-5 content
		// for id 1 give the header 1,5,0,1,0,3,0,0.
		out.writeBytes(new byte[]{1, (byte) type, 0, (byte) id, (byte) (content.length >> 8), (byte) content.length, 0, 0});
		out.writeBytes(content);
	}
	
	protected static void pair(ByteArrayOutputStream out, String name, String value)
	{
		for(int len:new int[]{name.length(), value.length()})
		{
			// FastCGI name-value lengths under 128 take one byte; longer ones take four bytes with
			// the top bit set. The 156-character User-Agent value gives 0x80,0,0,156. Using
			// length() as the byte count holds only for ASCII text.
			out.writeBytes(len < 128 ? new byte[]{(byte) len} : new byte[]{(byte) (0x80 | len >> 24), (byte) (len >> 16), (byte) (len >> 8), (byte) len});
		}
		out.writeBytes((name+value).getBytes(StandardCharsets.UTF_8));
	}
	
	/**
	 * One request as the front server sends it: BEGIN_REQUEST, PARAMS and STDIN, each stream ended
	 * by its empty record.
	 */
	protected static byte[] request(int id, boolean keep, String uri, String query, String stdin)
	{
		ByteArrayOutputStream params = new ByteArrayOutputStream();
		pair(params, "REQUEST_METHOD", "POST");
		pair(params, "REQUEST_URI", uri+"?"+query);
		pair(params, "QUERY_STRING", query);
		// Making the value 156 characters long forces the four-byte length form that pair writes.
		pair(params, "HTTP_USER_AGENT", "agent-"+"x".repeat(150));
		pair(params, "CONTENT_TYPE", "application/x-www-form-urlencoded");
		pair(params, "CONTENT_LENGTH", String.valueOf(stdin.length()));
		
		ByteArrayOutputStream ret = new ByteArrayOutputStream();
		// The BEGIN_REQUEST body is role 1 as two bytes, followed by the flags byte, whose bit 1
		// asks the server to keep the connection open after this request.
		record(ret, 1, id, new byte[]{0, 1, (byte) (keep ? 1 : 0), 0, 0, 0, 0, 0});
		record(ret, 4, id, params.toByteArray());
		// A PARAMS record with no content ends the params stream; the empty STDIN record below
		// ends the body in the same way.
		record(ret, 4, id, new byte[0]);
		record(ret, 5, id, stdin.getBytes());
		record(ret, 5, id, new byte[0]);
		return ret.toByteArray();
	}
	
	/**
	 * Reads records up to END_REQUEST: the STDOUT content, checking that STDOUT ends before it.
	 */
	protected static String readResponse(DataInputStream in, int id) throws IOException
	{
		StringBuilder stdout = new StringBuilder();
		boolean stdoutEnded = false;
		while(true)
		{
			// Every record must carry version 1 and the request id that was sent; any other value
			// fails the test at once.
			assertEquals(1, in.readUnsignedByte());
			int type = in.readUnsignedByte();
			assertEquals(id, in.readUnsignedShort());
			byte[] content = new byte[in.readUnsignedShort()];
			int padding = in.readUnsignedByte();
			in.readUnsignedByte();
			in.readFully(content);
			// The padding is read and thrown away, so the next header starts at the right byte.
			in.skipNBytes(padding);
			if(3 == type)
			{
				assertTrue("STDOUT ends before END_REQUEST", stdoutEnded);
				// In the END_REQUEST body, bytes 0 to 3 are the app status, so byte 4 is the
				// protocol status, and 0 means the request is complete.
				assertEquals("protocol status complete", 0, content[4]);
				return stdout.toString();
			}
			assertEquals(6, type);
			// Only an empty STDOUT record marks the end of STDOUT. stdoutEnded is true at
			// END_REQUEST only if the last STDOUT record was empty.
			stdoutEnded = 0 == content.length;
			stdout.append(new String(content, StandardCharsets.UTF_8));
		}
	}
	
	@Test
	public void requestRecordsGetTheServletsAnswerAndTheEndOfRequest() throws IOException
	{
		try(Socket s = new Socket("127.0.0.1", port))
		{
			s.setSoTimeout(5000);
			s.getOutputStream().write(request(1, false, "/hello", "x=1&x=2", "a=5"));
			DataInputStream in = new DataInputStream(s.getInputStream());
			String answer = readResponse(in, 1);
			// Over FastCGI the status travels as a Status header line instead of an HTTP status
			// line.
			assertTrue(answer, answer.startsWith("Status: 200\r\n"));
			assertTrue(answer, answer.contains("\r\nContent-Type: text/html; charset=utf-8\r\n"));
			assertTrue(answer, answer.endsWith("\r\n\r\nPOST|/hello|[1, 2]|5|agent-"+"x".repeat(150)));
			// The request was sent without the keep flag, so the server closes the socket and the
			// read returns -1.
			assertEquals("nothing follows END_REQUEST", -1, in.read());
		}
	}
	
	@Test
	public void keptConnectionServesRequestsInARowAndOtherwiseEnds() throws IOException
	{
		try(Socket s = new Socket("127.0.0.1", port))
		{
			s.setSoTimeout(5000);
			DataInputStream in = new DataInputStream(s.getInputStream());
			// The keep flag is set on the first request only, so the second request on this socket
			// is served, and the connection then ends because that request has no keep flag.
			s.getOutputStream().write(request(1, true, "/one", "len=1", "a=1"));
			assertTrue(readResponse(in, 1).endsWith("|1|agent-"+"x".repeat(150)));
			s.getOutputStream().write(request(2, false, "/two", "len=1", "a=2"));
			assertTrue(readResponse(in, 2).endsWith("|2|agent-"+"x".repeat(150)));
			assertEquals("a request without the keep flag ends the connection", -1, in.read());
		}
	}
}
