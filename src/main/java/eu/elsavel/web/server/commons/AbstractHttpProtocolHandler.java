/*
 * Base class for HTTP protocol handlers that run over an IOStream. It keeps the raw stream and
 * protocol, and initRequest stores whatever stream the subclass's initSocketRequest returns.
 * Subclasses pass the parsed request line, headers and query parameters to
 * setParsedRequestProperties, and the interface getters read them back. handlePosts adds the
 * request body to those parameters. The static helpers write a status line and header lines into
 * any Appendable.
 */
package eu.elsavel.web.server.commons;

import eu.elsavel.collection.map.SmallMap;
import eu.elsavel.io.IOStream;
import eu.elsavel.io.IOTools;
import eu.elsavel.io.file.FileTools;
import eu.elsavel.url.UrlTools;
import eu.elsavel.web.server.http.HttpRequest;
import eu.elsavel.web.server.http.HttpRequestProperty;
import eu.elsavel.web.server.http.HttpSocketProtocol;
import eu.elsavel.web.server.http.HttpSocketProtocolHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.EnumMap;
import java.util.Map;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.fileupload.util.Streams;

public abstract class AbstractHttpProtocolHandler implements HttpSocketProtocolHandler
{
	protected final IOStream ioStream;
	protected final HttpSocketProtocol protocol;

	protected IOStream wrappedSocket;

	public AbstractHttpProtocolHandler(IOStream stream, HttpSocketProtocol code)
	{
		ioStream = stream;
		protocol = code;
	}

	@Override
	public void initRequest() throws IOException
	{
		// initRequest must run before getWrappedStream, which otherwise returns null.
		wrappedSocket = initSocketRequest();
	}

	protected abstract IOStream initSocketRequest() throws IOException;

	@Override
	public IOStream getWrappedStream()
	{
		return wrappedSocket;
	}

	@Override
	public IOStream getRawStream()
	{
		return ioStream;
	}

	@Override
	public HttpSocketProtocol getProtocolInfo()
	{
		return protocol;
	}

	/**
	 * Filled only by setParsedRequestProperties, so getHttpRequestProperty returns null for every
	 * property until a subclass calls it.
	 */
	protected EnumMap<HttpRequestProperty, String> requestProperties = new EnumMap<HttpRequestProperty, String>(HttpRequestProperty.class);
	protected Map<String, String> requestHeaders;
	protected Map<String, String[]> reqParams;
	protected void setParsedRequestProperties(String reqProtocol, String reqMethod, String reqDomain, String reqPort, String reqURI, String reqURL, String reqQuery,
		Map<String, String> reqHeaders, Map<String, String[]> reqQueryParams)
	{
		requestProperties.put(HttpRequestProperty.PROTOCOL, reqProtocol);
		requestProperties.put(HttpRequestProperty.METHOD, reqMethod);
		requestProperties.put(HttpRequestProperty.PORT, reqPort);
		requestProperties.put(HttpRequestProperty.DOMAIN, reqDomain);
		requestProperties.put(HttpRequestProperty.URI, reqURI);
		requestProperties.put(HttpRequestProperty.URL, reqURL);
		requestProperties.put(HttpRequestProperty.QUERY, reqQuery);

		// The header and parameter maps are stored as given, not copied, so later changes by the
		// caller show through the getters.
		requestHeaders = reqHeaders;
		reqParams = reqQueryParams;
	}

	@Override
	public String getHttpRequestProperty(HttpRequestProperty prop)
	{
		return requestProperties.get(prop);
	}

	@Override
	public Map<String, String> getRequestHeaders()
	{
		return requestHeaders;
	}

	@Override
	public Map<String, String[]> getQueryParams()
	{
		return reqParams;
	}

	private String getUploadTmpDir()
	{
		return "/tmp/";
	}

	/**
	 * Multipart bodies are read item by item: form fields are added to reqParams, and each file
	 * part is copied to a new temp file in uploadDir. The files are then exposed as the "files"
	 * request attribute, keyed by field name. Any other body is read as bytes, parsed as
	 * URL-encoded arguments into reqParams, and stored as the "data" attribute.
	 */
	public static void handlePosts(HttpServletRequest request,Map<String, String[]> reqParams, String uploadDir) throws IOException
	{
		ServletInputStream inputStream = request.getInputStream();

		if(ServletFileUpload.isMultipartContent(request))
		{
			ServletFileUpload upload = new ServletFileUpload();
			Map<String, UploadedFile> files = new SmallMap<String, UploadedFile>();
			
			try
			{
				FileItemIterator it = upload.getItemIterator(request);
				while(it.hasNext())
				{
					FileItemStream fis = it.next();
					String name = fis.getFieldName();
					// With the streaming upload API, each item's stream has to be read in full
					// before it.next() is called, which is why the file copy finishes inside this
					// loop.
					InputStream stream = fis.openStream();
					if(fis.isFormField())
					{
						UrlTools.putParam(reqParams, name, Streams.asString(stream));
					}
					else
					{
						File file = FileTools.generateTempFilename(uploadDir, 30, ".tmp");
						FileOutputStream fos = new FileOutputStream(file);
						try
						{
							IOTools.copyStream(stream, fos);
							fos.flush();
						}
						finally
						{
							// Closing in finally releases the file handle even when the copy fails
							// partway.
							fos.close();
						}
						
						UploadedFile fi = new UploadedFile(file, fis.getName());
						files.put(name, fi);
					}
				}
			}
			catch(Exception e)
			{
				// Any failure, including an IOException, leaves this method wrapped in an
				// unchecked RuntimeException.
				throw new RuntimeException(e);
			}
			
			request.setAttribute("files", files);
		}
		else
		{
			// getContentLength gives -1 when the length is unknown; in that case, or when it is 0,
			// the number of bytes already available is used as the length.
			int n = request.getContentLength();
			
			int ava = inputStream.available();
			if(n<=0 && ava > 0)
			{
				n = inputStream.available();
			}

			byte[] data = null;
			if(n > 0)
			{
				// For example, a length of 10000 is read as 8192 bytes and then 1808 bytes.
				data = readBody(inputStream, n);
			}
			else
			{
				// Without a length, only the bytes currently available are taken.
				data = IOTools.loadAllAvailableFromInputStream(inputStream);
			}

			try
			{
				// new String uses the platform default charset. A parse error is swallowed, so the
				// raw bytes are still stored below.
				UrlTools.processArgsRequest(new String(data), reqParams);
			}
			catch(Exception e){}

			request.setAttribute("data", data);
		}
	}
	
	/**
	 * Reads up to length bytes and stops early at end of stream, so the array can be shorter than
	 * length.
	 */
	private static byte[] readBody(InputStream in, int length) throws IOException
	{
		// The initial capacity is capped at 8192, so a large declared length does not allocate its
		// full size up front.
		ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, 8192));
		byte[] buf = new byte[8192];
		int remaining = length;
		while(remaining > 0)
		{
			int r = in.read(buf, 0, Math.min(buf.length, remaining));
			if(r < 0)
			{
				break;
			}
			out.write(buf, 0, r);
			remaining -= r;
		}
		return out.toByteArray();
	}
	
	@Override
	public void handlePosts(HttpRequest request) throws IOException
	{
		// Uses this handler's stored query parameters, so body parameters are merged into the same
		// map that getQueryParams returns.
		handlePosts(request, reqParams, getUploadTmpDir());
	}

	/**
	 * For example, status 200, message "OK" and "\r\n" give "HTTP/1.1 200 OK\r\n".
	 */
	public static void appendHttpStatus(Appendable sb,int status, String msg, String lineEnd) throws IOException
	{
		sb.append("HTTP/1.1 ").append(String.valueOf(status)).append(" ").append(msg).append(lineEnd);
	}

	/**
	 * Writes one "Key: Value" line for each entry, in the map's iteration order, and does not add
	 * the blank line that ends a header block.
	 */
	public static void appendHeaders(Appendable sb,Map<String, String> send, String lineEnd) throws IOException
	{
		for(Map.Entry<String, String> kv:send.entrySet())
		{
			sb.append(kv.getKey()).append(": ").append(kv.getValue()).append(lineEnd);
		}
	}
}
