/*
 * Starts the example site through TestSite on a free port, with one extra root dispatcher for
 * "/throw", "/none" and "/object". It also captures the exception env entry in the exception hook.
 * Each test speaks raw HTTP through LightningTest.exchange, sending a jvx-session cookie when one
 * is given. The tests check session continuity, the 404 and the log line for an unserved path,
 * exception handling, and a response with no view root.
 */
package eu.elsavel.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import eu.elsavel.dispatch.Dispatcher;
import eu.elsavel.io.IOStreamServer;
import eu.elsavel.io.fd.IOStreamFactory;
import eu.elsavel.web.facility.SiteFacility;
import eu.elsavel.web.server.commons.LightningTest;
import eu.elsavel.web.server.example.TemplateWebsiteExample;
import eu.elsavel.web.template.Template;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.Writer;
import java.net.ServerSocket;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The example site on a free port, with a dispatcher of its own for the other cases.
 */
public class TemplateWebsiteTest
{
	protected static int port;
	/**
	 * Written by the exception hook on the server thread, then read by the test after its request
	 * returns.
	 */
	protected static Object exceptionInEnv;
	
	public static class TestSite extends TemplateWebsiteExample
	{
		public TestSite() throws IOException
		{
			super();
		}
		
		@Override
		protected IOStreamServer getWebServerSocket() throws IOException
		{
			// Port 0 gives a free port, which is stored in the static port field used by get.
			ServerSocket ss = new ServerSocket(0);
			port = ss.getLocalPort();
			return IOStreamFactory.fromServerSocket(ss);
		}
		
		@Override
		protected void addDispatchers(SiteFacility site, Dispatcher<Context> dispatch)
		{
			super.addDispatchers(site, dispatch);
			site.addRootDispatcher(new Dispatcher<Context>()
			{
				@Override
				@SuppressWarnings("unchecked")
				public boolean dispatch(Context ctx)
				{
					switch(ctx.getRequest().getRequestURI())
					{
						// The throw leaves the dispatcher and is caught by SiteFacility.service,
						// which leads to hook_exceptionProcess below.
						case "/throw": throw new IllegalStateException("boom");
						// Marked as served but no view root is set, so
						// withoutRootNothingIsRendered expects an empty body.
						case "/none": return true;
						// Here the root is a Template object instead of a name, and it renders the
						// id of the request's session.
						case "/object":
							((Map<String, Object>) ctx.getEnv().get("VIEW")).put("root", new Template()
							{
								@Override
								public void render(Context ctx, Writer out) throws IOException
								{
									out.write("session "+ctx.getRequest().getSession().getId());
								}
							});
							return true;
					}
					return false;
				}
			});
		}
		
		@Override
		protected void hook_exceptionProcess(Context ctx)
		{
			super.hook_exceptionProcess(ctx);
			// Read after super has run, so it holds whatever that call left in the env under
			// "exception".
			exceptionInEnv = ctx.getEnv().get("exception");
		}
	}
	
	@BeforeClass
	public static void startSite() throws IOException
	{
		new TestSite().start();
	}
	
	protected static String get(String path, String cookie) throws IOException
	{
		// A null cookie sends no Cookie header, so the server starts a new session.
		return LightningTest.exchange(port, "GET "+path+" HTTP/1.1\r\nHost: localhost\r\n"+(null == cookie ? "" : "Cookie: jvx-session="+cookie+"\r\n")+"\r\n");
	}
	
	@Test
	public void sessionGoesOnByItsCookie() throws IOException
	{
		String first = get("/", null);
		// Captures the session id from the Set-Cookie header, up to the first ';' or '\r'.
		Matcher m = Pattern.compile("\r\nSet-Cookie: jvx-session=([^;\r]+)").matcher(first);
		assertTrue(first, m.find());
		assertTrue(first, first.contains("Requests in this session: 1<"));
		
		String second = get("/", m.group(1));
		// A cookie that names a known session gets no new cookie, and the count goes on to 2.
		assertFalse(second, second.contains("Set-Cookie"));
		assertTrue(second, second.contains("Requests in this session: 2<"));
		
		assertTrue("request.getSession() is the cookie's session", get("/object", m.group(1)).endsWith("\r\n\r\nsession "+m.group(1)));
	}
	
	@Test
	public void unservedPathAnswers404AndEveryRequestIsLogged() throws IOException
	{
		PrintStream stdout = System.out;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		// Requests are logged to System.out, so it is swapped for a buffer here and put back in
		// the finally block even if the assertion fails.
		System.setOut(new PrintStream(log, true));
		try
		{
			assertTrue(get("/nothing", null).startsWith("HTTP/1.1 404 Not Found\r\n"));
		}
		finally
		{
			System.setOut(stdout);
		}
		// The one log line matches what TemplateWebsite.logAfterRequestEnd writes: the method, the
		// path, the status and the elapsed milliseconds.
		assertTrue(log.toString(), log.toString().matches("GET /nothing 404 \\d+ms\n"));
	}
	
	@Test
	public void exceptionReachesTheHookAndServingGoesOn() throws IOException
	{
		get("/throw", null);
		assertTrue(exceptionInEnv instanceof IllegalStateException);
		assertEquals("boom", ((Throwable) exceptionInEnv).getMessage());
		// A request after the exception is still answered with 200, so the server keeps serving.
		assertTrue(get("/", null).startsWith("HTTP/1.1 200 OK\r\n"));
	}
	
	@Test
	public void withoutRootNothingIsRendered() throws IOException
	{
		String answer = get("/none", null);
		// The answer ends right after the head, so no body was written.
		assertTrue(answer, answer.startsWith("HTTP/1.1 200 OK\r\n") && answer.endsWith("\r\n\r\n"));
	}
}
