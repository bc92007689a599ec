/*
 * Servlet-backed HTTP server. Each accepted stream reaches execute, which can cap concurrent
 * connections per IPv4 host by parking extra ones in a queue for that host. execute borrows a
 * buffer from a shared pool and serves requests on the connection while keep-alive conditions
 * hold, each through LightningTools.handleRequest and then the servlet. It then closes the
 * connection and goes on with the next queued connection from the same host, if there is one.
 */
package eu.elsavel.web.server.commons;

import eu.elsavel.asserts.AssertArgument;
import eu.elsavel.collection.map.KeyVal;
import eu.elsavel.interfaces.simple.SimpleGet;
import eu.elsavel.interfaces.simple.publish.SimplePublish1;
import eu.elsavel.io.IOStream;
import eu.elsavel.io.IOStreamServer;
import eu.elsavel.io.IOTools;
import eu.elsavel.io.IpAddressTools;
import eu.elsavel.io.fd.IOStreamFactory;
import eu.elsavel.reflect.Mirror;
import eu.elsavel.resource.pool.ResourcePool;
import eu.elsavel.resource.pool.SimplifiedResourcePool;
import eu.elsavel.server.AbstractServer;
import eu.elsavel.web.server.example.ExampleServlet;
import eu.elsavel.web.server.http.HttpSocketProtocol;
import eu.elsavel.web.server.http.WellKnownSocketHttpProtocol;
import eu.elsavel.web.server.lightningImpl.LightningHttpQueryContext;

import java.net.ServerSocket;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.http.HttpServlet;

public class Lightning <T extends IOStream> extends AbstractServer<T>
{
	protected final HttpServlet servlet;
	protected final HttpSocketProtocol protocol;
	
	public Lightning(IOStreamServer<T> srv, int initialWorkerCount, HttpServlet servlet)
	{
		this(srv, WellKnownSocketHttpProtocol.RAW_HTTP, initialWorkerCount, servlet);
	}
	
	public Lightning(IOStreamServer<T> srv, HttpSocketProtocol protocol, int initialWorkerCount, HttpServlet servlet)
	{
		super(srv, initialWorkerCount);
		this.protocol = protocol;
		AssertArgument.assertNotNull(protocol, "protocol");
		this.servlet = servlet;
		AssertArgument.assertNotNull(servlet, "servlet");
	}
	
	/**
	 * The pool creates 300 KiB byte arrays; execute takes one for the whole time it handles a
	 * connection and its queued followers, then gives it back.
	 */
	protected static final ResourcePool<byte[]> BUFFER_POOL = new SimplifiedResourcePool<byte[]>
		(
			new SimpleGet<byte[]>()
			{
				@Override
				public byte[] get()
				{
					return new byte[300*1024];
				}
			}
		);
	
	/**
	 * Maps each host's address, as an int, to a counter of its connections plus a queue of
	 * connections waiting for that host.
	 */
	protected ConcurrentMap<Integer, Map.Entry<AtomicInteger, ConcurrentLinkedQueue<T>>> connectionPerIp = new ConcurrentHashMap<>();
	
	/**
	 * Counts the connection for the host and queues it if the host exceeds the limit.
	 * @return true if the connection was queued
	 */
	protected static synchronized <T extends IOStream> boolean tryPushConnection(ConcurrentMap<Integer, Map.Entry<AtomicInteger, ConcurrentLinkedQueue<T>>> connPerIp, T socket, int ip, int maxConnectionPerIp)
	{
		
		Map.Entry<AtomicInteger, ConcurrentLinkedQueue<T>> o = connPerIp.get(ip);
		if(null == o)
		{
			Map.Entry<AtomicInteger, ConcurrentLinkedQueue<T>> val = new KeyVal<>(new AtomicInteger(), new ConcurrentLinkedQueue<T>());
			// putIfAbsent covers the case where another caller inserted an entry after the get
			// above; the entry already in the map is the one used.
			o = connPerIp.putIfAbsent(ip, val);
			if(null == o)
			{
				o = val;
			}
		}
		
		o.getKey().incrementAndGet();
		if(isTooManyConnectionOfHost(connPerIp, ip, maxConnectionPerIp))
		{
			o.getValue().add(socket);
			
			return true;
		}
		
		return false;
	}
	
	protected static <T extends IOStream> boolean isTooManyConnectionOfHost(ConcurrentMap<Integer, Map.Entry<AtomicInteger, ConcurrentLinkedQueue<T>>> connPerIp, int ip, int maxConnectionPerIp)
	{
		return isTooManyConnectionOfHost(connPerIp.get(ip), maxConnectionPerIp);
	}
	
	protected static <T extends IOStream> boolean isTooManyConnectionOfHost(Map.Entry<AtomicInteger, ConcurrentLinkedQueue<T>> kv, int maxConnectionPerIp)
	{
		if(null == kv)
			return false;
		
		return kv.getKey().get() > maxConnectionPerIp;
	}
	
	/**
	 * Lowers the host's count by one for the finished connection and returns its oldest queued
	 * connection, or null. In the example above, when one of the first two connections ends, the
	 * count drops from 3 to 2 and the queued third one is handed to this thread.
	 */
	protected static synchronized <T> T tryPopConnection(ConcurrentMap<Integer, Map.Entry<AtomicInteger, ConcurrentLinkedQueue<T>>> connPerIp, int ip)
	{
		Map.Entry<AtomicInteger, ConcurrentLinkedQueue<T>> kv = connPerIp.get(ip);
		if(null != kv)
		{
			kv.getKey().decrementAndGet();
			return kv.getValue().poll();
		}
		
		return null;
	}
	
	protected boolean enableKeepAlive = true;
	
	/**
	 * Both -1 and 0 turn the limit off, because execute applies it only when this is positive.
	 */
	protected int maxConnectionPerIp = -1;
	
	public void setKeepAlive(boolean keepAlive)
	{
		enableKeepAlive = keepAlive;
	}
	
	public void setMaxConnectionPerIp(int conn)
	{
		// Negative values are stored as 0, which also turns the limit off.
		if(conn < 0)
			conn = 0;
		
		maxConnectionPerIp = conn;
	}
	
	public static void main(String[] args) throws Throwable
	{
		IOStreamServer<IOStream>srv = IOStreamFactory.fromServerSocket(new ServerSocket(8888));
		int initialWorkerCount = 5;
		HttpServlet servlet = new ExampleServlet();
		
		Lightning<IOStream> l = new Lightning<>(srv, initialWorkerCount, servlet);
		l.start();
	}
	
	protected final SimplePublish1<LightningHttpQueryContext> requestHandler = new SimplePublish1<LightningHttpQueryContext>()
	{
			@Override
			public void publish(LightningHttpQueryContext context)
			{
				try
				{
					// Checked exceptions from the servlet are passed to Mirror.propagateAnyway so
					// they can leave publish, which declares none.
					servlet.service(context.request, context.response);
				}
				catch(Exception e)
				{
					Mirror.propagateAnyway(e);
				}
			}
		};
		
		protected void execute(T subject)
		{
			int ip = 0;
			// When no limit is set, ip stays 0 and connections are neither counted nor queued.
			if(maxConnectionPerIp > 0)
			{
				ip = IpAddressTools.parseIPv4AsInt(subject.remoteAddress());
				if(tryPushConnection(connectionPerIp, subject, ip, maxConnectionPerIp))
				{
					System.out.println("pushed:"+IpAddressTools.getIpAddress(ip));
					// A queued connection stays open here; the thread that finishes the host's
					// current connection pops it and serves it later.
					return;
				}
			}
			
			byte[] buffer;
			try
			{
				buffer = BUFFER_POOL.acquireResource();
			}
			catch (InterruptedException e1)
			{
				e1.printStackTrace();
				return;
			}
			
			while(true)
			{
			
				LightningHttpQueryContext context = null;
				try
				{
					do
					{
						context = LightningTools.handleRequest(protocol, subject, requestHandler);
						// Each request's context is destroyed before the loop decides whether to
						// read another request on the same connection.
						context.destroy();
					}
					// The connection is reused only if keep-alive is enabled, the client did not
					// send "Connection: close", the response length was in the headers, and the
					// host is not above its limit. The last condition makes a busy host's open
					// connections close after their current request, so its queued ones get
					// served.
					while
					(
							enableKeepAlive 
							&&
							!"close".equalsIgnoreCase(context.request.getHeader("Connection"))
							&&
							context.isLengthGivenAtHeaderSend()
							&&
							!isTooManyConnectionOfHost(connectionPerIp, ip, maxConnectionPerIp)
					);
				}
				catch(LightningConnectionClosed closed)
				{
					//donothing
				}
				catch (Throwable e)
				{
					e.printStackTrace();
				}
				finally
				{
					if(null != context)
					{
						IOTools.silentFlush(context);
						IOTools.silentClose(context);
					}
	
					IOTools.silentFlush(subject);
					IOTools.silentClose(subject);
				}
				
				//continue with a connection queued for the same host, if any
				subject = tryPopConnection(connectionPerIp, ip);
				if(null == subject)
					break;
	
				
				// The popped connection's address is parsed again, so the next round's count and
				// pop apply to its own host.
				ip = IpAddressTools.parseIPv4AsInt(subject.remoteAddress());
				System.out.println("pop:"+IpAddressTools.getIpAddress(ip));
			}
			
			if(null != buffer)
				BUFFER_POOL.releaseResource(buffer);
		}
}
