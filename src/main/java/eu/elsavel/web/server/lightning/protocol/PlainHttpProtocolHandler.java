/*
 * Reads a plain HTTP request header block from the raw socket, parses the request line and header
 * lines into method, URI, protocol, host, port, headers and query parameters, and passes them to
 * the base handler. The input stream, left after the blank line, becomes the body stream.
 * initSocketRequest uses the line-by-line reader old_handleInputRequest; handleInputRequest,
 * readRequestHeaders and parseHeaders form a buffered path that reads the whole block, splits it
 * into lines and feeds processHeaders. Responses are a status line, headers and a blank line.
 */
package eu.elsavel.web.server.lightning.protocol;

import eu.elsavel.collection.map.SmallMap;
import eu.elsavel.io.IOStream;
import eu.elsavel.io.IOTools;
import eu.elsavel.io.fd.IOStreamFactory;
import eu.elsavel.regex.RegexTools;
import eu.elsavel.url.UrlTools;
import eu.elsavel.web.server.commons.AbstractHttpProtocolHandler;
import eu.elsavel.web.server.commons.LightningConnectionClosed;
import eu.elsavel.web.server.commons.LightningOutput;
import eu.elsavel.web.server.http.WellKnownSocketHttpProtocol;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class PlainHttpProtocolHandler extends AbstractHttpProtocolHandler
{
	public PlainHttpProtocolHandler(IOStream socket)
	{
		super(socket, WellKnownSocketHttpProtocol.RAW_HTTP);
	}
	
	/**
	 * CRLF ends one header line; CRLF CRLF ends the whole header block.
	 */
	protected static final byte[] LINE_TERMINATE_SEQUENCE = new byte[]{13, 10};
	protected static final byte[] REQUEST_TERMINATE_SEQUENCE = new byte[]{13, 10, 13, 10};
	
	/**
	 * Adds the text before each CRLF within the first len bytes; bytes after the last CRLF are
	 * dropped. For example "GET / HTTP/1.1\r\nHost: a\r\n\r\n" gives "GET / HTTP/1.1", "Host: a"
	 * and one empty line. Bytes decode with the platform default charset.
	 */
	protected static void parseHeaders(Collection<String> dst, byte[] data, int len)
	{
		int prev = 0;
		int index = -1;
		do
		{
			index = IOTools.indexOfBytes(data, LINE_TERMINATE_SEQUENCE, prev, len);
			if(-1 != index)
			{
				dst.add(new String(data, prev, index-prev));
				prev = index+LINE_TERMINATE_SEQUENCE.length;
			}
		}
		while(-1 != index);
	}
	
	/**
	 * Expects the request line first; each later line is split once at the header separator into
	 * name and value, empty lines are skipped and lines without a separator are ignored. A missing
	 * Host header fails the request.
	 */
	protected void processHeaders(List<String> headers) throws IOException
	{
		String urlQuery = "";
			
		SmallMap<String, String> reqHeaders = new SmallMap<>();
		SmallMap<String, String[]> queryParams = new SmallMap<>();
		
		String reqURI = null;
		String reqDomain = null;
		String reqProtocol = null;
		String reqMethod = null;
		String reqPort = "0";
		{
			if(headers.isEmpty())
			{
				throw new IOException("Missing request line");
			}
			String[] fl = RegexTools.SPACES.split(headers.get(0));//TODO use efficient (and non-dependecy) method.
			if(fl.length < 3)
			{
				throw new IOException("Malformed request line");
			}
			// Fields beyond the third are ignored.
			reqMethod = fl[0];
			reqURI = fl[1];
			reqProtocol = fl[2];
			
			String host = null;

			for(int i=1;i<headers.size();i++)
			{
				String line = headers.get(i);
				if(0==line.length())
				{
					continue;
				}
			
				String[] splitted = RegexTools.HEADER_LINES.split(line,2);
				if(splitted.length == 2)
				{
					if("host".equalsIgnoreCase(splitted[0]))
					{
						host = splitted[1];
					}
					
					reqHeaders.put(splitted[0], splitted[1]);
				}
			}
			
			if(null == host)
			{
				throw new IOException("No host specified in the request header!");
			}
			
			// Host "example.org:8443" gives domain example.org and port 8443; without a colon the
			// port defaults to 80.
			String[] hds = host.split(":");
			
			if(hds.length == 1)
			{
				reqPort = "80"; 
			}
			else
			{
				reqPort = hds[1];
			}
			reqDomain = hds[0];
	
			// Only the first question mark splits path from query: "/a?x=1?y" gives URL /a and
			// query "x=1?y"; without one urlQuery stays empty.
			String[] urlsp = RegexTools.QUESTION_MARK.split(reqURI, 2);
			
			String reqURL = urlsp[0];
			
			if(urlsp.length > 1)
			{
				urlQuery = urlsp[1];
				
				UrlTools.processArgsRequest(urlsp[1], queryParams);
			}
		
			setParsedRequestProperties(reqProtocol, reqMethod, reqDomain, reqPort, reqURI, reqURL, urlQuery, reqHeaders, queryParams);
		}
	}
	
	/**
	 * Reads until CRLF CRLF is found, the buffer fills or the stream ends, and returns the header
	 * block length including the terminator. The stream is then rewound and skipped past the
	 * block, so body bytes stay unread in the stream.
	 */
	protected int readRequestHeaders(BufferedInputStream is, byte[] data) throws IOException
	{
		// marked so the stream can be rewound to just after the header block
		is.mark(data.length);
		
		int readSize = is.read(data);
		int index = IOTools.indexOfBytes(data, REQUEST_TERMINATE_SEQUENCE, 0, readSize);
	
		int read;
		while(readSize >= 0 && (-1==index) && (readSize!= data.length))
		{
			read = is.read(data, readSize, data.length-readSize);
			if(read < 0)
			{
				readSize = -1;
				break;
			}
			readSize+=read;
			
			index = IOTools.indexOfBytes(data, REQUEST_TERMINATE_SEQUENCE, Math.max(0, readSize-REQUEST_TERMINATE_SEQUENCE.length), data.length - readSize);
		}
		
		// The stream ended before the header block completed, so this is reported as a closed
		// connection.
		if(readSize <= 0)
		{
			throw new LightningConnectionClosed("Connection closed");
		}
		
		// A full buffer with no terminator means the header block is larger than the buffer.
		if(-1 == index)
		{
			throw new IOException("Request header size exceed "+data.length+" byte size limit");
		}
		
		is.reset();
		// The mark covers data.length bytes and no more were read, so reset stays valid; skipping
		// index plus 4 leaves the stream at the first body byte.
		is.skip(index+REQUEST_TERMINATE_SEQUENCE.length);
		
		return index+REQUEST_TERMINATE_SEQUENCE.length;
	}
	
	protected InputStream handleInputRequest() throws IOException
	{		
		// Upper bound for the whole header block, terminator included.
		int limit = 3072;
		
		// Buffering gives mark/reset; the returned stream may already hold body bytes read from
		// the socket, so the body must be read through it.
		BufferedInputStream is = new BufferedInputStream(getRawStream().getInputStream());
		
		ArrayList<String> headers = new ArrayList<>(5);
		
		byte[] data = new byte[limit];

		int readSize = readRequestHeaders(is, data);
		
		parseHeaders(headers, data, readSize);
		
		processHeaders(headers);
		
		return is;
	}
	
	/**
	 * Reads CRLF-terminated lines until an empty one, then parses them the way processHeaders
	 * does. hr counts characters of earlier lines and is checked before adding the next, so it
	 * fails only after those already passed 10240.
	 */
	protected InputStream old_handleInputRequest() throws IOException
	{		
		String urlQuery = "";
			
		SmallMap<String, String> reqHeaders = new SmallMap<>();
		SmallMap<String, String[]> queryParams = new SmallMap<>();
		
		String reqURI = null;
		String reqDomain = null;
		String reqProtocol = null;
		String reqMethod = null;
		String reqPort = "0";
		
		InputStream is = getRawStream().getInputStream();

		ArrayList<String> headers = new ArrayList<>(5);
		
		String line = null;
		
		int limit = 10*1024;
		
		int hr = 0;
		byte[] readBuffer = new byte[limit];
		while(!"".equals(line=IOTools.readLine_rn(is, readBuffer, readBuffer.length)))//ebben a bufferben kell benne legyen legalab a kovi response header mert kulonben a falnak megyunk...
		{
			if(hr > limit)
			{
				throw new IOException("Request header size exceed "+limit+" byte size limit");
			}
			
			// End of stream before the blank line counts as a closed connection, not a parse
			// error.
			if(line == null)
			{
				throw new LightningConnectionClosed("Connection closed");
			}
			
			headers.add(line);
			hr+=line.length();
		}
		
		{
			if(headers.isEmpty())
			{
				throw new IOException("Missing request line");
			}
			String[] fl = RegexTools.SPACES.split(headers.get(0));//TODO use efficient (and non-dependecy) method.
			if(fl.length < 3)
			{
				throw new IOException("Malformed request line");
			}
			reqMethod = fl[0];
			reqURI = fl[1];
			reqProtocol = fl[2];
		
			
			String host=null;

			for(int i=1;i<headers.size();i++)
			{
				String[] splitted = RegexTools.HEADER_LINES.split(headers.get(i),2);
				if(splitted.length == 2)
				{
					if("host".equalsIgnoreCase(splitted[0]))
					{
						host = splitted[1];
					}
					reqHeaders.put(splitted[0], splitted[1]);
				}
				
			}
			
			if(null == host)
			{
				throw new IOException("No host specified in the request header!");
			}
			
			String[] hds = host.split(":");
			
			if(hds.length == 1)
			{
				reqPort = "80"; 
			}
			else
			{
				reqPort = hds[1];
			}
			reqDomain = hds[0];
			
			String[] urlsp = RegexTools.QUESTION_MARK.split(reqURI,2);
			
			String reqURL = urlsp[0];
			
			if(urlsp.length>1)
			{
				urlQuery = urlsp[1];
				UrlTools.processArgsRequest(urlsp[1], queryParams);		
			}

			setParsedRequestProperties(reqProtocol, reqMethod, reqDomain, reqPort, reqURI, reqURL, urlQuery, reqHeaders, queryParams);
		}
		
		return is;
	}

	@Override
	protected IOStream initSocketRequest() throws IOException
	{
		// The body is then read from the same socket input the header lines came from.
		InputStream is = old_handleInputRequest();
		return IOStreamFactory.fromInAndOutputStream(is, getRawStream().getOutputStream());
	}
	

	@Override
	public void sendResponseHeaders(LightningOutput os, int status, String responseHead, Map<String, String> send) throws IOException
	{		
		StringBuilder sb = new StringBuilder();

		// Status line with the given reason text, then headers, then the blank line that ends the
		// header block.
		appendHttpStatus(sb, status, responseHead, "\r\n");
		appendHeaders(sb, send, "\r\n");
		
		sb.append("\r\n");
			
		// Written without a flush here, unlike the FastCGI handler; getBytes uses the platform
		// default charset.
		os.getBackendOutput().write(sb.toString().getBytes());
	}
	
	/**
	 * Writes nothing: plain HTTP has no end step for the output here.
	 */
	@Override
	public void finishTransmission(LightningOutput os) throws IOException {}
}
