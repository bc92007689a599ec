/*
 * Tests the Lightning HTTP server over real sockets, each test on a server bound to a free port.
 * exchange sends a request and reads until the server closes the connection, and readUntil reads
 * from a connection that stays open. The tests cover the request and response API of the servlet,
 * form and multipart posts, keep-alive with Content-Length, rejection of bad request heads, and
 * the limit on connections per host.
 */
package eu.elsavel.web.server.commons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import eu.elsavel.io.IOStream;
import eu.elsavel.io.fd.IOStreamFactory;
import eu.elsavel.web.server.example.ExampleServlet;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Test;

public class LightningTest
{
	/**
	 * Sends the request and reads the answer until the server ends the connection.
	 */
	public static String exchange(int port, String request) throws IOException
	{
		// The 5 second timeout makes a server that never answers or never closes fail the test
		// instead of hanging it.
		try(Socket s = new Socket("127.0.0.1", port))
		{
			s.setSoTimeout(5000);
			s.getOutputStream().write(request.getBytes(StandardCharsets.UTF_8));
			ByteArrayOutputStream ret = new ByteArrayOutputStream();
			try
			{
				// transferTo returns only when the server closes the connection. A reset is
				// caught, and whatever was read before it is kept, so an answer of "" means the
				// connection ended with no bytes.
				s.getInputStream().transferTo(ret);
			}
			catch(SocketException reset){}
			return ret.toString(StandardCharsets.UTF_8);
		}
	}
	
	/**
	 * Reads from a connection that stays open until the text ends with the suffix.
	 */
	protected static String readUntil(InputStream in, String suffix) throws IOException
	{
		StringBuilder sb = new StringBuilder();
		// Reads one byte at a time and casts it to char, which is right only for ASCII. It stops
		// as soon as the suffix has arrived, so it never waits for a close.
		while(!sb.toString().endsWith(suffix))
		{
			int b = in.read();
			if(b < 0)
			{
				// The server closed the connection before the suffix arrived, and the message
				// shows what had been read.
				fail("connection ended after: "+sb);
			}
			sb.append((char) b);
		}
		return sb.toString();
	}
	
	/**
	 * Set by create, so each test uses the port of the server it made last.
	 */
	protected int port;
	
	protected Lightning<IOStream> create(HttpServlet servlet) throws IOException
	{
		// Binding to port 0 gives a free port before the server is built.
		ServerSocket ss = new ServerSocket(0);
		port = ss.getLocalPort();
		return new Lightning<IOStream>(IOStreamFactory.fromServerSocket(ss), 5, servlet);
	}
	
	/**
	 * Answers "ok" with its length, so the connection may be kept.
	 */
	protected static final HttpServlet WITH_LENGTH = new HttpServlet()
	{
		@Override
		protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException
		{
			// The length 2 matches "ok", so the response has a known end and the connection can
			// stay open.
			resp.setContentLength(2);
			resp.getOutputStream().write("ok".getBytes());
		}
	};
	
	@Test
	public void exampleServletAnswersEveryMethodAndEndsTheConnection() throws IOException
	{
		create(new ExampleServlet()).start();
		for(String method:new String[]{"GET", "POST", "PUT"})
		{
			String answer = exchange(port, method+" / HTTP/1.1\r\nHost: localhost\r\n\r\n");
			assertTrue(answer, answer.startsWith("HTTP/1.1 200 OK\r\n"));
			// exchange returns only after the server closes, so this also shows the connection
			// ended after each method.
			assertTrue(answer, answer.endsWith("\r\n\r\nHello World!\n"));
		}
	}
	
	@Test
	public void servletSeesTheRequestAndShapesTheResponse() throws IOException
	{
		create(new HttpServlet()
		{
			@Override
			protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException
			{
				switch(req.getRequestURI())
				{
					case "/redirect": resp.sendRedirect("/elsewhere"); return;
					case "/error": resp.sendError(404); return;
					case "/stream": resp.getOutputStream().write("raw bytes".getBytes()); return;
				}
				resp.setStatus(201);
				resp.setHeader("X-Test", "yes");
				resp.addCookie(new Cookie("out", "1"));
				resp.addCookie(new Cookie("other", "2"));
				// The cookies arrive in header order, so index 1 is b=2.
				Cookie c = req.getCookies()[1];
				resp.getWriter().print(req.getMethod()+"|"+req.getRequestURI()+"|"+Arrays.toString(req.getParameterValues("x"))+"|"+req.getParameter("y")
					+"|"+req.getHeader("User-Agent")+"|"+c.getName()+"="+c.getValue()+"|"+resp.encodeURL("/a?b=c")+"|"+req.getRequestURL());
			}
		}).start();
		
		// x appears twice and both values are kept in order, giving [1, 2], while y=a%20b decodes
		// to "a b".
		String answer = exchange(port, "GET /p/q?x=1&y=a%20b&x=2 HTTP/1.1\r\nHost: localhost:81\r\nUser-Agent: t\r\nCookie: a=1; b=2\r\n\r\n");
		assertTrue(answer, answer.startsWith("HTTP/1.1 201 Created\r\n"));
		assertTrue(answer, answer.contains("\r\nX-Test: yes\r\n"));
		// Splitting on the header counts how often it occurs, so each cookie must appear exactly
		// once.
		assertEquals(answer, 1, answer.split("Set-Cookie: out=1").length-1);
		assertEquals(answer, 1, answer.split("Set-Cookie: other=2").length-1);
		// encodeURL leaves the URL as it is. getRequestURL is built from the Host header with its
		// port and the path, without the query.
		assertTrue(answer, answer.contains("\r\n\r\nGET|/p/q|[1, 2]|a b|t|b=2|/a?b=c|http://localhost:81/p/q"));
		
		answer = exchange(port, "GET /redirect HTTP/1.1\r\nHost: h\r\n\r\n");
		// sendRedirect gives a 302 with a Location header.
		assertTrue(answer, answer.startsWith("HTTP/1.1 302 Found\r\n") && answer.contains("\r\nLocation: /elsewhere\r\n"));
		answer = exchange(port, "GET /error HTTP/1.1\r\nHost: h\r\n\r\n");
		assertTrue(answer, answer.startsWith("HTTP/1.1 404 Not Found\r\n"));
		answer = exchange(port, "GET /stream HTTP/1.1\r\nHost: h\r\n\r\n");
		// Bytes written to the output stream arrive as the body unchanged.
		assertTrue(answer, answer.endsWith("\r\n\r\nraw bytes"));
	}
	
	@Test
	public void postFormFieldsAndUploadsBecomeParametersAndFiles() throws IOException
	{
		// A one-slot array lets the servlet pass the upload's file out to the test.
		File[] stored = new File[1];
		create(new HttpServlet()
		{
			@Override
			@SuppressWarnings("unchecked")
			protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException
			{
				Map<String, UploadedFile> files = (Map<String, UploadedFile>) req.getAttribute("files");
				// A form-urlencoded post sets no files attribute, so this branch echoes the
				// parameters, the raw body from the data attribute, and the charset taken from
				// Content-Type.
				if(null == files)
				{
					resp.getWriter().print(req.getParameter("a")+"|"+req.getParameter("b")+"|"+new String((byte[]) req.getAttribute("data"))+"|"+req.getCharacterEncoding());
					return;
				}
				UploadedFile f = files.get("f");
				stored[0] = f.getFile();
				resp.getWriter().print(req.getParameter("a")+"|"+f.getOriginalFilename()+"|"+new String(Files.readAllBytes(f.getFile().toPath())));
			}
		}).start();
		
		// Content-Length 11 is the length of "a=1&b=x%20y".
		String answer = exchange(port, "POST /form HTTP/1.1\r\nHost: h\r\nContent-Type: application/x-www-form-urlencoded; charset=ISO-8859-1\r\nContent-Length: 11\r\n\r\na=1&b=x%20y");
		assertTrue(answer, answer.endsWith("\r\n\r\n1|x y|a=1&b=x%20y|ISO-8859-1"));
		
		String body = "--XyZ\r\nContent-Disposition: form-data; name=\"a\"\r\n\r\n1\r\n"
			+"--XyZ\r\nContent-Disposition: form-data; name=\"f\"; filename=\"up.txt\"\r\nContent-Type: text/plain\r\n\r\nhello\r\n--XyZ--\r\n";
		answer = exchange(port, "POST /up HTTP/1.1\r\nHost: h\r\nContent-Type: multipart/form-data; boundary=XyZ\r\nContent-Length: "+body.length()+"\r\n\r\n"+body);
		assertTrue(answer, answer.endsWith("\r\n\r\n1|up.txt|hello"));
		// The file existed while the servlet ran, since its content was read there, and it is gone
		// once the response is done.
		assertFalse("the upload is deleted when the request ends", stored[0].exists());
	}
	
	@Test
	public void connectionIsKeptOnlyForResponsesWithLength() throws IOException
	{
		// Both requests go in one write. The second asks for close, so the server answers both and
		// then ends the connection.
		String twoRequests = "GET /1 HTTP/1.1\r\nHost: h\r\n\r\nGET /2 HTTP/1.1\r\nHost: h\r\nConnection: close\r\n\r\n";
		create(WITH_LENGTH).start();
		String answer = exchange(port, twoRequests);
		assertEquals(answer, 2, answer.split("HTTP/1.1 200 OK").length-1);
		// Counting "Content-Length: 2" lines shows that each response carries exactly one.
		assertEquals("one Content-Length line a response", 2, answer.split("Content-Length: 2\r\n").length-1);
		
		Lightning<IOStream> noKeepAlive = create(WITH_LENGTH);
		// With keep-alive off, the connection ends after the first response and the second request
		// is never answered.
		noKeepAlive.setKeepAlive(false);
		noKeepAlive.start();
		answer = exchange(port, twoRequests);
		assertEquals(answer, 1, answer.split("HTTP/1.1 200 OK").length-1);
	}
	
	@Test
	public void requestWithoutHostOrWithTooLargeHeadGetsNoAnswer() throws IOException
	{
		create(new ExampleServlet()).start();
		// A request without a Host header gets no bytes at all before the connection ends.
		assertEquals("", exchange(port, "GET / HTTP/1.1\r\nUser-Agent: t\r\n\r\n"));
		
		StringBuilder big = new StringBuilder("GET / HTTP/1.1\r\nHost: h\r\n");
		// 12 headers of about 1000 characters each make a head of over 12000 bytes.
		for(int i=0;i<12;i++)
		{
			big.append("X-Big-"+i+": ").append("a".repeat(1000)).append("\r\n");
		}
		assertEquals("", exchange(port, big.append("\r\n").toString()));
		
		// The same server still answers a good request after the two it rejected.
		assertTrue(exchange(port, "GET / HTTP/1.1\r\nHost: h\r\n\r\n").endsWith("Hello World!\n"));
	}
	
	@Test
	public void connectionsOverTheLimitOfAHostWaitAndAreServedAfter() throws IOException, InterruptedException
	{
		Lightning<IOStream> l = create(WITH_LENGTH);
		l.setMaxConnectionPerIp(1);
		l.start();
		String request = "GET / HTTP/1.1\r\nHost: h\r\n\r\n";
		
		Socket first = new Socket("127.0.0.1", port);
		first.setSoTimeout(5000);
		// Two requests on the first socket show that it is kept open and still holds the one slot.
		for(int i=0;i<2;i++)
		{
			first.getOutputStream().write(request.getBytes());
			readUntil(first.getInputStream(), "ok");
		}
		//the first connection's worker goes back to reading before the second host connection comes
		Thread.sleep(300);
		
		try(Socket second = new Socket("127.0.0.1", port))
		{
			second.getOutputStream().write(request.getBytes());
			// The short timeout turns "not served yet" into a SocketTimeoutException instead of a
			// long wait.
			second.setSoTimeout(500);
			try
			{
				second.getInputStream().read();
				fail("the second connection is served while the first is open");
			}
			catch(SocketTimeoutException waiting){}
			
			// Closing the first connection frees the slot, so the waiting second connection is
			// served next.
			first.close();
			second.setSoTimeout(5000);
			readUntil(second.getInputStream(), "ok");
		}
		
		// Once the second socket is closed by try-with-resources, a new connection from the same
		// host is served.
		assertTrue(exchange(port, "GET / HTTP/1.1\r\nHost: h\r\nConnection: close\r\n\r\n").endsWith("ok"));
	}
}
