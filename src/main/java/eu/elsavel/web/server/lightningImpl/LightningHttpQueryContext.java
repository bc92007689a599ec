/*
 * Adapts one HTTP exchange, read by an HttpSocketProtocolHandler, to the servlet request and
 * response interfaces. Request headers, query parameters, cookies and request properties are read
 * from the protocol handler. Response status, headers and cookies are kept in fields until output
 * first leaves the buffer. Body bytes go through a LightningOutput whose shared flush listener
 * sends the headers just before the first buffer flush, and once operationEnded() has been called
 * it also pushes data out on each user flush. Headers go out at most once, and close() deletes
 * uploaded files listed under the "files" attribute before closing the socket.
 */
package eu.elsavel.web.server.lightningImpl;

import eu.elsavel.collection.enumerations.EnumerationFromIterator;
import eu.elsavel.collection.enumerations.OneShotEnumeration;
import eu.elsavel.collection.map.BulkTransitMap;
import eu.elsavel.collection.map.MapTools;
import eu.elsavel.collection.map.SmallMap;
import eu.elsavel.io.AutoFlushListener;
import eu.elsavel.io.IOStream;
import eu.elsavel.parse.ParsePrimitive;
import eu.elsavel.reflect.Mirror;
import eu.elsavel.web.Headers;
import eu.elsavel.web.HttpResponseStatusCode;
import eu.elsavel.web.HttpTools;
import eu.elsavel.web.MIME;
import eu.elsavel.web.features.WebSocket;
import eu.elsavel.web.server.http.HttpQueryContext;
import eu.elsavel.web.server.http.HttpRequest;
import eu.elsavel.web.server.http.HttpRequestProperty;
import eu.elsavel.web.server.http.HttpResponse;
import eu.elsavel.web.server.http.HttpServingTimeMetric;
import eu.elsavel.web.server.http.HttpSocketProtocolHandler;
import eu.elsavel.web.server.commons.LightningConnectionClosed;
import eu.elsavel.web.server.commons.LightningOutput;
import eu.elsavel.web.server.commons.UploadedFile;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.Flushable;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.AsyncContext;
import javax.servlet.DispatcherType;
import javax.servlet.ReadListener;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.WriteListener;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpUpgradeHandler;
import javax.servlet.http.Part;

/**
 * Holds the per-exchange state: one instance per request, owning the socket stream, the output
 * buffer, the response headers and the request attributes. The request and response fields are
 * inner views over this same state.
 */
public class LightningHttpQueryContext implements Closeable,AutoCloseable,Flushable,HttpQueryContext
{	
	protected final IOStream socket;

	/**
	 * Returned by response.getBufferSize(); response.setBufferSize throws instead of changing it.
	 */
	protected int bufferSize;

	/**
	 * Guards every header-building path; sendHeaders() reaches it through fillHeaders, so a second
	 * send fails here with IllegalStateException.
	 */
	public void assertHeaderNotSent()
	{
		if(isHeadersSent())
		{
			throw new IllegalStateException("Header alredy sent");
		}
	}
	
	/**
	 * Copies the collected response headers into the map about to be written, then adds a
	 * Set-Cookie entry for each outgoing cookie that addCookie has marked with the
	 * "putCookieForBrowser" comment.
	 */
	public void fillHeaders(Map<String,String> forHeaders)
	{
		assertHeaderNotSent();
		forHeaders.putAll(respHeader);
		for(Cookie c:outCookies)
		{
			if(c.getComment() == "putCookieForBrowser")
			{
				forHeaders.put("Set-Cookie", HttpTools.renderCookie(c, false));
			}
		}
	}
	
	/**
	 * Each context gets its own fresh map from defaultResponseHeaders(), so header changes on one
	 * response never reach another.
	 */
	protected final Map<String,String> respHeader = defaultResponseHeaders();
	
	/**
	 * Starting headers for every response: HTML in UTF-8 unless setContentType replaces
	 * Content-Type.
	 */
	public static Map<String,String> defaultResponseHeaders()
	{
		Map<String,String> ret = new SmallMap<>();
		ret.put("Content-Type","text/html; charset=utf-8");	
		ret.put("X-Powered-By", "Lightning");
		
		return ret;
	}
	
	/**
	 * outCookies is filled by response.addCookie and written in fillHeaders; inCookies is parsed
	 * from the request headers once, in the constructor.
	 */
	protected final List<Cookie> outCookies = new ArrayList<>();
	protected final List<Cookie> inCookies = new ArrayList<>();
	
	@Override
	public IOStream getSocket()
	{
		return socket;
	}
	
	protected final HttpSocketProtocolHandler protocolHandler;
	

	protected final LightningOutput out;
	protected final InputStream is;
	
	/**
	 * The order matters: cookies are parsed before any request code runs, and the output is
	 * created with the shared onAutoFlush listener and then given this context as owner, because
	 * that listener is static and finds its context only through getOwner().
	 */
	public LightningHttpQueryContext(HttpSocketProtocolHandler protoHandler) throws LightningConnectionClosed
	{
		this.protocolHandler = protoHandler;
		this.socket = protoHandler.getWrappedStream();
		for(Map.Entry<String,String> kv:protoHandler.getRequestHeaders().entrySet())
		{
			HttpTools.tryRecogniseCookieHeader(inCookies, kv.getKey(), kv.getValue());
		}
		is = socket.getInputStream();
		out = LightningOutput.create(socket.getOutputStream(), onAutoFlush);
		out.setOwner(this);
	}

	/**
	 * Set to true by sendHeaders(Map) before the protocol handler writes, so even a failed write
	 * counts as sent.
	 */
	private boolean headerSent = false;
	/**
	 * Stays 200 OK unless response.setStatus or sendError changes it before the headers go out.
	 */
	protected HttpResponseStatusCode statusResponse = HttpResponseStatusCode._200_OK;
	protected boolean isServiceEnded = false;
	protected boolean contentLengthSet = false;
	protected boolean finalLengthSent = false;
	
	/**
	 * True only when sendHeaders() ran after operationEnded() and a length of 0 or more had been
	 * set, so the header carried the final Content-Length.
	 */
	public boolean isLengthGivenAtHeaderSend()
	{
		return finalLengthSent;
	}
	
	@Override
	public WebSocket upgradeWebsocket() throws IOException
	{
		throw new RuntimeException("TODO reimplement");
	}

	/**
	 * Pushes the context's buffered output with flushBuffer, the same call that afterUserFlush
	 * makes once the operation has ended.
	 */
	protected static void flushAnyWay(LightningHttpQueryContext ctx) throws IOException
	{
		ctx.out.flushBuffer();
	}
	
	/**
	 * One listener shared by all contexts; it never holds state and always works on the context
	 * stored as the output's owner.
	 */
	protected static final AutoFlushListener<LightningOutput> onAutoFlush = new AutoFlushListener<LightningOutput>()
	{
		
		@Override
		public void beforeUserFlush(LightningOutput output)
		{
			
		}
		
		@Override
		public void afterUserFlush(LightningOutput output)
		{
			// While the operation is still running, a user flush leaves data in the buffer; after
			// operationEnded() it is written through, and an IOException here is only printed.
			LightningHttpQueryContext context = (LightningHttpQueryContext) output.getOwner();
			if(context.isOperationEnded())
			{
				try
				{
					output.flushBuffer();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		
		@Override
		public void beforeBufferFlush(LightningOutput output)
		{
            try
            {
                // Headers must precede the first body bytes, so they are sent just before the
                // buffer first reaches the stream; the listener cannot throw checked exceptions,
                // so any failure is handed to Mirror.propagateAnyway.
                LightningHttpQueryContext context = (LightningHttpQueryContext) output.getOwner();
                if(!context.isHeadersSent())
                {
                    context.sendHeaders();
                }
            }
            catch (Exception e)
            {
                Mirror.propagateAnyway(e);
            }
		}
		
		@Override
		public void afterBufferFlush(LightningOutput output)
		{
			
		}
	};
	
	public boolean isHeadersSent()
	{
		 return headerSent;
	}
	
	public void sendHeaders() throws IOException
	{
		// After the operation has ended no more body will come, so the final length can go into
		// the headers. If setContentLength(512) was called, Content-Length is "512" and the
		// connection may be kept; with the default -1 no length is added here.
		if(isOperationEnded())
		{
			// A value of -1 means no length was set through response.setContentLength.
			int len = getResponseContentLength();
			Map<String, String> send = new BulkTransitMap<>();
			
			//ha előre tudjuk milyen hosszú lesz a tartalom, akkor abba beirjuk
			fillHeaders(send);
			if(len>-1)
			{
				finalLengthSent = true;
				send.put(Headers.ContentLength.getHeaderName(), String.valueOf(len));
			}
			
			// Set on this path whether or not a length was added.
			contentLengthSet = true;
			sendHeaders(send);
		}
		else
		{
			// While the operation is still running the body length is not known yet, so only the
			// collected headers are sent; a Content-Length put in respHeader by setContentLength
			// still goes out through fillHeaders.
			Map<String, String> send = new BulkTransitMap<>();
			fillHeaders(send);
			sendHeaders(send);
		}
	}
	
	/**
	 * Sends the status line from statusResponse together with the given headers through the
	 * protocol handler into the output; a second call throws.
	 */
	public void sendHeaders(Map<String, String> send) throws IOException
	{
		if(headerSent)
		{
			throw new RuntimeException("Header already sent!");
		}
		else
		{
			headerSent = true;
		}
		protocolHandler.sendResponseHeaders(out, statusResponse.getStatus(), statusResponse.getDescription(), send);
	}
	
	@Override
	public void flush() throws IOException
	{
		// Makes sure the status and headers go out before any body bytes, then flushes the
		// buffered writer and the socket in that order.
		if(!isHeadersSent())
		{
			sendHeaders();
		}
		
		out.flush();
		socket.flush();
	}
	
	/**
	 * A servlet byte stream over the same LightningOutput as getWriter(), so bytes and text share
	 * one buffer and its header-sending listener.
	 */
	private ServletOutputStream initSos()
	{
		return new ServletOutputStream()
		{
			public void write(int b) throws IOException
			{
				out.write(b);
			}
			
			public void write(byte[] buf) throws IOException
			{
				out.write(buf,0,buf.length);
			}
			
			public void write(byte[] buf, int offset, int length) throws IOException
			{
				out.write(buf, offset, length);
			}

			public void flush() throws IOException
			{
				out.flush();
			}

			public void close() throws IOException
			{
				out.close();
			}

			public boolean isReady()
			{
				return true;
			}

			public void setWriteListener(WriteListener writeListener)
			{
				//TODO not implemented yet
			}
		};
	}
	
	protected ServletOutputStream sos = null;
	/**
	 * Created on first call and cached, so every caller gets the same stream.
	 */
	public ServletOutputStream getServletOutputStream() throws IOException
	{
		if(sos == null)
		{
			sos = initSos();
		}
		return sos;
		
	}

	@Override
	public void operationEnded()
	{
		// Marks that no more body will be written; sendHeaders() and afterUserFlush act
		// differently from here on.
		isServiceEnded = true;
	}
	
	@Override
	public boolean isOperationEnded()
	{
		return isServiceEnded;
	}

	/**
	 * The value stored by response.setContentLength, or -1 when none was set.
	 */
	public int getResponseContentLength()
	{
		return contentLength;
	}
	
	public String getResponseHead()
	{
		return statusResponse.toHeaderLineWhitoutLF();
	}

	/**
	 * Same effect as request.setAttribute: the value lands in the lazily created attribute map.
	 */
	public void putExtraAttribute(String name, Object data)
	{
		request.setAttribute(name, data);
	}
	
	protected ServletInputStream sin = null;
	protected HttpSession session;

	/**
	 * Reads go straight to the socket's input stream captured in the constructor.
	 */
	protected ServletInputStream initSin()
	{
		return new ServletInputStream()
		{
			@Override
			public int read() throws IOException
			{
				return is.read();
			}
			
			@Override
			public int read(byte[] buf, int offset, int length) throws IOException
			{
				return is.read(buf, offset, length);
			}
			
			@Override
			public int read(byte[] buf) throws IOException
			{
				return is.read(buf);
			}

			@Override
			public boolean isFinished()
			{
				return false;
			}

			@Override
			public boolean isReady()
			{
				return false;
			}

			@Override
			public void setReadListener(ReadListener readListener)
			{
				
			}
		};
	}
	
	@Override
	public void setSession(HttpSession session)
	{
		this.session = session;
	}
	
	
	/**
	 * attr is created on the first setAttribute and cleared by destroy(); contentLength holds -1
	 * until setContentLength stores a value.
	 */
	private Map<String,Object> attr = null;
	private int contentLength = -1;
	
	/**
	 * The servlet request view; it reads everything through the protocol handler and this
	 * context's fields.
	 */
	public final HttpRequest request = new HttpRequest()
	{	
		@Override
		public Object getAttribute(String name)
		{
			// The name "lightning" always yields this context, even before any attribute is set.
			if("lightning".equals(name))
			{
				return LightningHttpQueryContext.this;
			}
			
			if(LightningHttpQueryContext.this.attr == null)
			{
				return null;
			}
			
			return LightningHttpQueryContext.this.attr.get(name);
		}

		@Override
		public Enumeration<String> getAttributeNames()
		{
			// With no attributes yet, only "lightning" is listed; once the map exists only its
			// keys are listed.
			if(LightningHttpQueryContext.this.attr == null)
			{
				return new OneShotEnumeration<String>("lightning");
			}
			
			return new EnumerationFromIterator<String>(LightningHttpQueryContext.this.attr.keySet());
		}

		@Override
		public String getCharacterEncoding()
		{
			// The body's charset is the one that its Content-Type names, if any.
			String type = getContentType();
			if(null == type)
			{
				return null;
			}
			// Example: for "text/html; charset=UTF-8" the parts are "text/html" and "
			// charset=UTF-8"; the second splits into " charset" and "UTF-8", the trimmed name
			// matches, and "UTF-8" is returned.
			for(String param:type.split(";"))
			{
				String[] kv = param.split("=", 2);
				if(2 == kv.length && "charset".equalsIgnoreCase(kv[0].trim()))
				{
					return kv[1].trim();
				}
			}
			return null;
		}

		@Override
		public int getContentLength()
		{
			// The "http_content_length" header wins over "Content-Length"; a non-numeric value
			// makes Integer.parseInt throw NumberFormatException, and -1 means neither header is
			// present.
			String hcl = getHeader("http_content_length");
			String cl = getHeader("Content-Length");
			if(hcl != null)
			{
				return Integer.parseInt(hcl);
			}
			else if(cl != null)
			{
				return Integer.parseInt(cl);
			}
			else
			{
				return -1;
			}
			
		}

		@Override
		public String getContentType()
		{
			return getHeader("Content-Type");
		}

		@Override
		public String getParameter(String name)
		{
			// Returns only the first value; a missing name or an empty value array gives null.
			String[] re = protocolHandler.getQueryParams().get(name);
			if(re==null || re.length == 0)
			{
				return null;
			}
			return re[0];
		}

		@Override
		public Enumeration<String> getParameterNames()
		{
			return new EnumerationFromIterator<>(protocolHandler.getQueryParams().keySet());
		}

		@Override
		public String[] getParameterValues(String name)
		{
			return protocolHandler.getQueryParams().get(name);
		}

		@Override
		public Map<String, String[]> getParameterMap()
		{
			return protocolHandler.getQueryParams();
		}

		@Override
		public void setAttribute(String name, Object o)
		{
			if(LightningHttpQueryContext.this.attr == null)
			{
				LightningHttpQueryContext.this.attr = new SmallMap<>();
			}
			
			LightningHttpQueryContext.this.attr.put(name, o);
		}

		@Override
		public void removeAttribute(String name)
		{
			if(LightningHttpQueryContext.this.attr != null)
			{
				LightningHttpQueryContext.this.attr.remove(name);
			}
		}

		@Override
		public ServletInputStream getInputStream() throws IOException
		{
			// Created on first use and cached, so all callers read from one stream.
			if(LightningHttpQueryContext.this.sin == null)
			{
				LightningHttpQueryContext.this.sin = LightningHttpQueryContext.this.initSin();
			}
			
			return LightningHttpQueryContext.this.sin;
		}

		@Override
		public String getRequestProtocol()
		{
			return LightningHttpQueryContext.this.protocolHandler.getHttpRequestProperty(HttpRequestProperty.PROTOCOL);
		}

		@Override
		public int getRequestPort()
		{
			// Integer.parseInt throws if the PORT property is missing or not a number.
			return Integer.parseInt(LightningHttpQueryContext.this.protocolHandler.getHttpRequestProperty(HttpRequestProperty.PORT));
		}

		@Override
		public String getRequestDomain()
		{
			return LightningHttpQueryContext.this.protocolHandler.getHttpRequestProperty(HttpRequestProperty.DOMAIN);
		}

		@Override
		public String getRequestPath()
		{
			return LightningHttpQueryContext.this.protocolHandler.getHttpRequestProperty(HttpRequestProperty.URI);
		}

		@Override
		public AsyncContext startAsync(ServletRequest servletRequest, ServletResponse servletResponse) throws IllegalStateException
		{
			return null;
		}

		@Override
		public AsyncContext startAsync() throws IllegalStateException
		{
			return null;
		}

		@Override
		public void setCharacterEncoding(String encoding) throws UnsupportedEncodingException
		{
			
		}

		@Override
		public boolean isAsyncSupported()
		{
			return false;
		}

		@Override
		public boolean isAsyncStarted()
		{
			
			return false;
		}

		@Override
		public StringBuffer getRequestURL()
		{
			StringBuffer ret = new StringBuffer();
			ret.append("http://");
			ret.append(LightningHttpQueryContext.this.protocolHandler.getHttpRequestProperty(HttpRequestProperty.DOMAIN));
			
			String port = LightningHttpQueryContext.this.protocolHandler.getHttpRequestProperty(HttpRequestProperty.PORT);
			if(null != port)
			{
				Integer p = ParsePrimitive.tryParseInt(port);
				if(null != p)
				{
					if(80 != p)
					{
						ret.append(":");
						ret.append(port);
					}
				}
			}
			ret.append(LightningHttpQueryContext.this.protocolHandler.getHttpRequestProperty(HttpRequestProperty.URI));
			return ret;
		}

		@Override
		public ServletContext getServletContext()
		{
			return null;
		}

		@Override
		public RequestDispatcher getRequestDispatcher(String path)
		{
			return null;
		}

		@Override
		public String getRealPath(String path)
		{
			return null;
		}

		@Override
		public Enumeration<Locale> getLocales()
		{
			return null;
		}

		@Override
		public Locale getLocale()
		{
			return null;
		}

		@Override
		public DispatcherType getDispatcherType()
		{

			return null;
		}

		@Override
		public AsyncContext getAsyncContext()
		{
			return null;
		}

		@Override
		public void logout() throws ServletException
		{
			
		}

		@Override
		public void login(String user, String password) throws ServletException
		{
			
		}

		@Override
		public boolean isUserInRole(String role)
		{
			return false;
		}

		@Override
		public boolean isRequestedSessionIdValid()
		{
			return false;
		}

		@Override
		public boolean isRequestedSessionIdFromUrl()
		{
			return false;
		}

		@Override
		public boolean isRequestedSessionIdFromURL()
		{
			return false;
		}

		@Override
		public boolean isRequestedSessionIdFromCookie()
		{
			return false;
		}

		@Override
		public Principal getUserPrincipal()
		{
			return null;
		}

		@Override
		public HttpSession getSession(boolean create)
		{
			// The create flag has no effect: this returns whatever setSession stored, which may be
			// null.
			return session;
		}

		@Override
		public HttpSession getSession()
		{
			return session;
		}

		@Override
		public String getServletPath()
		{
			return null;
		}

		@Override
		public String getRequestedSessionId()
		{
			return null;
		}

		@Override
		public String getRequestURI()
		{
			// Returns the handler's URL property, while getRequestPath and getRequestURL use the
			// URI property.
			return LightningHttpQueryContext.this.protocolHandler.getHttpRequestProperty(HttpRequestProperty.URL);
		}

		@Override
		public String getRemoteUser()
		{
			return null;
		}

		@Override
		public String getQueryString()
		{
			return LightningHttpQueryContext.this.protocolHandler.getHttpRequestProperty(HttpRequestProperty.QUERY);
		}

		@Override
		public String getPathTranslated()
		{
			return null;
		}

		@Override
		public String getPathInfo()
		{
			return null;
		}

		@Override
		public Collection<Part> getParts() throws IOException, ServletException
		{
			return null;
		}

		@Override
		public Part getPart(String name) throws IOException, ServletException
		{
			return null;
		}

		@Override
		public String getMethod()
		{
			return LightningHttpQueryContext.this.protocolHandler.getHttpRequestProperty(HttpRequestProperty.METHOD);
		}

		@Override
		public int getIntHeader(String name)
		{
			return 0;
		}

		@Override
		public Enumeration<String> getHeaders(String name)
		{
			return null;
		}

		@Override
		public Enumeration<String> getHeaderNames()
		{
			return new EnumerationFromIterator<>(protocolHandler.getRequestHeaders().keySet());
		}

		@Override
		public String getHeader(String name)
		{
			return protocolHandler.getRequestHeaders().get(name);
		}

		@Override
		public long getDateHeader(String name)
		{
			return 0;
		}

		@Override
		public Cookie[] getCookies()
		{
			// Cookies were parsed from the request headers once, in the constructor.
			return inCookies.toArray(HttpTools.emptyCookieArray);
		}

		@Override
		public String getContextPath()
		{
			return null;
		}

		@Override
		public String getAuthType()
		{
			
			return null;
		}

		@Override
		public boolean authenticate(HttpServletResponse servletResponse) throws IOException, ServletException
		{
			return false;
		}

		@Override
		public String getProtocol()
		{
			return "http";
		}

		@Override
		public String getScheme()
		{
			
			return null;
		}

		@Override
		public String getServerName()
		{
			return LightningHttpQueryContext.this.protocolHandler.getHttpRequestProperty(HttpRequestProperty.DOMAIN);
		}

		@Override
		public int getServerPort()
		{
			// Same parsing as getRequestPort, with the same exception when PORT is missing or not
			// a number.
			return Integer.parseInt(LightningHttpQueryContext.this.protocolHandler.getHttpRequestProperty(HttpRequestProperty.PORT));
		}

		@Override
		public BufferedReader getReader() throws IOException
		{
			return null;
		}

		@Override
		public String getRemoteAddr()
		{
			return socket.remoteAddress();
		}

		@Override
		public String getRemoteHost()
		{
			return null;
		}

		@Override
		public boolean isSecure()
		{
			return false;
		}

		@Override
		public int getRemotePort()
		{
			return 0;
		}

		@Override
		public String getLocalName()
		{
			return null;
		}

		@Override
		public String getLocalAddr()
		{
			return socket.localAddress();
		}

		@Override
		public int getLocalPort()
		{
			return 0;
		}

		@Override
		public HttpQueryContext getQuery()
		{
			return LightningHttpQueryContext.this;
		}

		@Override
		public String changeSessionId()
		{
			return null;
		}

		@Override
		public <T extends HttpUpgradeHandler> T upgrade(Class<T> handlerClass) throws IOException, ServletException
		{
			return null;
		}

		@Override
		public long getContentLengthLong()
		{
			return 0;
		}
		
	};
	
	/**
	 * The servlet response view; header setters only change respHeader, so they have an effect
	 * only before the headers are sent.
	 */
	public final HttpResponse response = new HttpResponse()
	{	
		@Override
		public void setContentLength(int len)
		{
			// The length goes both into the headers and into contentLength, which sendHeaders()
			// reads once the operation has ended.
			respHeader.put(Headers.ContentLength.getHeaderName(), String.valueOf(len));
			contentLength = len;
		}

		@Override
		public void setContentType(String type)
		{
			respHeader.put(Headers.ContentType.getHeaderName(), type);
		}

		@Override
		public void setBufferSize(int size)
		{
			throw new IllegalAccessError("Buffer size is specified in ServletConfig");
		}

		@Override
		public int getBufferSize()
		{
			
			return bufferSize;
		}

		@Override
		public void flushBuffer() throws IOException
		{
			LightningHttpQueryContext.this.flush();
		}

		@Override
		public void addCookie(Cookie cookie)
		{
			// The comment is overwritten with the marker that fillHeaders looks for when it adds
			// Set-Cookie entries.
			cookie.setComment("putCookieForBrowser");
			LightningHttpQueryContext.this.outCookies.add(cookie);
		}

		@Override
		public boolean containsHeader(String name)
		{
			return respHeader.containsKey(name);
		}

		@Override
		public String encodeURL(String url)
		{
			// Sessions go by cookie, so the URL stays as it is.
			return url;
		}

		@Override
		public String encodeRedirectURL(String url)
		{
			// Sessions go by cookie, so the URL stays as it is.
			return url;
		}

		@Override
		public String encodeUrl(String url)
		{
			// Sessions go by cookie, so the URL stays as it is.
			return url;
		}

		@Override
		public String encodeRedirectUrl(String url)
		{
			// Sessions go by cookie, so the URL stays as it is.
			return url;
		}

		@Override
		public void setDateHeader(String name, long date)
		{
			respHeader.put(name, HttpTools.toHeaderDate(date));
		}

		@Override
		public void addDateHeader(String name, long date)
		{
			// Negative dates are ignored; otherwise the formatted date is appended to any existing
			// value after a comma.
			if(date < 0)
			{
				return;
			}
			
			String app = respHeader.get(name);
			
			if(app != null)
			{
				app = app + "," + HttpTools.toHeaderDate(date);
			}
			else
			{
				app = HttpTools.toHeaderDate(date);
			}
			respHeader.put(name, app);
		}

		@Override
		public void setHeader(String name, String value)
		{
			respHeader.put(name, value);
		}

		@Override
		public void addHeader(String name, String value)
		{
			// Repeated calls join values with commas: addHeader("Vary","Accept") then
			// addHeader("Vary","Origin") leaves "Accept,Origin".
			String app = respHeader.get(name);
			
			if(app != null)
			{
				app = app + "," + value;
			}
			else
			{
				app = value;
			}
			respHeader.put(name, app);
		}

		@Override
		public void setIntHeader(String name, int value)
		{
			respHeader.put(name, String.valueOf(value));
		}

		@Override
		public void addIntHeader(String name, int value)
		{
			String app = respHeader.get(name);
			
			if(app != null)
			{
				app = app + "," + String.valueOf(value);
			}
			else
			{
				app = String.valueOf(value);
			}
			
			respHeader.put(name, app);
		}

		@Override
		public void setStatus(int sc)
		{
			LightningHttpQueryContext.this.statusResponse = HttpTools.httpResponseByNumber(sc);
		}

		@Override
		public void setStatus(int sc, String sm)
		{
			// The message is not used; only the number picks the status through
			// HttpTools.httpResponseByNumber.
			LightningHttpQueryContext.this.statusResponse = HttpTools.httpResponseByNumber(sc);
		}

		@Override
		public void setLocale(Locale locale)
		{
			
		}

		@Override
		public void setCharacterEncoding(String encoding)
		{
			
		}

		@Override
		public void resetBuffer()
		{
			
		}

		@Override
		public void reset()
		{
			
		}

		@Override
		public boolean isCommitted()
		{
			// A response counts as committed exactly when the headers have been sent.
			return LightningHttpQueryContext.this.isHeadersSent();
		}

		@Override
		public Locale getLocale()
		{
			
			return null;
		}

		@Override
		public String getContentType()
		{
			return null;
		}

		@Override
		public String getCharacterEncoding()
		{
			return null;
		}

		@Override
		public PrintWriter getWriter() throws IOException
		{
			// The writer is the context's LightningOutput itself, the same buffer that
			// getOutputStream writes into.
			return LightningHttpQueryContext.this.out;
		}

		@Override
		public ServletOutputStream getOutputStream() throws IOException
		{
			return LightningHttpQueryContext.this.getServletOutputStream();
		}

		@Override
		public void sendRedirect(String location) throws IOException
		{
			HttpTools.httpRedirect(this, location, false);
		}

		@Override
		public void sendError(int code, String message) throws IOException
		{
			// Sets the status and sends the headers at once; if they were already sent,
			// fillHeaders throws IllegalStateException.
			setStatus(code, message);
			LightningHttpQueryContext.this.sendHeaders();
		}

		@Override
		public void sendError(int code) throws IOException
		{
			setStatus(code);
			LightningHttpQueryContext.this.sendHeaders();
		}

		@Override
		public Collection<String> getHeaders(String name)
		{
			return null;
		}

		@Override
		public Collection<String> getHeaderNames()
		{
			return null;
		}

		@Override
		public String getHeader(String name)
		{
			return null;
		}

		@Override
		public int getStatus()
		{
			return statusResponse.getStatus();
		}

		@Override
		public HttpQueryContext getQuery()
		{
			return LightningHttpQueryContext.this;
		}

		@Override
		public void setContentLengthLong(long len)
		{
			// The cast keeps only the low 32 bits: 3000000000L becomes -1294967296.
			setContentLength((int) len);
		}
		
	};
	
	/**
	 * Uses the MIME value's mime string as the Content-Type header.
	 */
	public void setContentType(MIME type)
	{
		respHeader.put(Headers.ContentType.getHeaderName(), type.mime);
	}
	
	public void destroy()
	{
		if(attr != null)
		{
			// Only an attribute named "files" that is a Map is handled; each listed upload's file
			// is deleted, and any failure is ignored so the remaining files are still tried.
			Map<String, UploadedFile> files = MapTools.getIfType(attr, "files", Map.class);
			if(files!=null)
			{
				for(Map.Entry<String, UploadedFile> kv : files.entrySet())
				{
					try
					{
						kv.getValue().getFile().delete();
					}
					catch(Throwable e){}
				}
			}
		}
		attr = null;
	}
	

	@Override
	public void close() throws IOException
	{
		// Attributes and uploaded files are cleaned up before the socket closes.
		destroy();
		socket.close();
	}

	@Override
	public HttpSocketProtocolHandler getProtocol()
	{
		return protocolHandler;
	}

	@Override
	public HttpRequest getRequest()
	{
		return request;
	}

	@Override
	public HttpResponse getResponse()
	{
		return response;
	}

	protected final EnumMap<HttpServingTimeMetric, Long> times = new EnumMap<>(HttpServingTimeMetric.class);
	@Override
	public long getTimeMetric(HttpServingTimeMetric met)
	{
		// A metric that was never set reads as 0.
		Long ret = times.get(met);
		if(null == ret)
		{
			return 0;
		}
		else
		{
			return ret;
		}
	}

	@Override
	public void setTimeMetric(HttpServingTimeMetric met, long t)
	{
		times.put(met, t);
	}

	@Override
	public HttpSession getSession()
	{
		return session;
	}

	public LightningOutput getLightningOutput()
	{
		return out;
	}
	
	protected void addProp(StringBuilder sb, String label, HttpRequestProperty prop)
	{
		sb.append(label);
		sb.append(": ");
		sb.append(protocolHandler.getHttpRequestProperty(prop));
		sb.append("\n");
	}
	
	@Override
	public String toString()
	{
		// Gives the default object text followed by the request URL, the query string and the
		// parameters, one per line, for logging.
		StringBuilder sb = new StringBuilder();
		sb.append(super.toString());
		sb.append(":{\n");
		addProp(sb, "request_url", HttpRequestProperty.URL);
		addProp(sb, "query", HttpRequestProperty.QUERY);
		sb.append("req_params: ");
		sb.append(MapTools.toStringMultiline(protocolHandler.getQueryParams()));
		return sb.toString();
	}
	
	
}
