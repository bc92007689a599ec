/*
 * Builds the state of one FastCGI request from a connected stream and holds it in plain fields
 * with getters and setters. readFromIOStream wraps the socket in an FCGIInputStream and fills it,
 * and it stops unless the begin flag is true by then. It then reads parameter records into a
 * Properties object, switches the input to stdin records, and opens output and error streams on
 * the same socket. Each of these streams is handed this request as an argument.
 */
package com.fastcgi;

import eu.elsavel.io.IOStream;

import java.io.IOException;
import java.util.Properties;

public class FCGIRequest
{
	/**
	 * Alias of getRequestID.
	 */
	public int getId()
		{
			return	getRequestID();
		}
	
	private IOStream	socket;
	
		public IOStream getSocket()
			{
				return	socket;
			}
		
		public void setSocket( IOStream value )
			{
				this.socket	=	value;
			}
	
	/**
	 * Code here only ever sets this to false; readFromIOStream checks it right after the first
	 * fill of the input stream, which was handed this request.
	 */
	private	boolean		isBeginProcessed;

		public boolean isBeginProcessed()
			{
				return	isBeginProcessed;
			}

		public void setBeginProcessed( boolean value )
			{
				this.isBeginProcessed	=	value;
			}
	
	private	int		requestID;
		
		public int getRequestID()
			{
				return	requestID;
			}
		
		public void setRequestID( int value )
			{
				this.requestID	=	value;
			}
	
	private	boolean		keepConnection;

		public boolean isKeepConnection()
			{
				return	keepConnection;
			}
		
		public void setKeepConnection( boolean value )
			{
				this.keepConnection	=	value;
			}
	
	private	int			appStatus;
	
		public int getAppStatus()
			{
				return	appStatus;
			}
		
		public void setAppStatus( int value )
			{
				this.appStatus	=	value;
			}
	
	/**
	 * readFromIOStream sets this to 2, matching the output and error streams it creates.
	 */
	private	int		numWriters;
		
		public int getNumWriters()
			{
				return	numWriters;
			}
		
		public void setNumWriters( int value )
			{
				this.numWriters	= value;
			}
	
	private	FCGIInputStream		inputStream;

		public FCGIInputStream getInputStream()
			{
				return	inputStream;
			}

		public void setInputStream( FCGIInputStream value )
			{
				this.inputStream	= value;
			}
	
	private	FCGIOutputStream	outputStream;

		public FCGIOutputStream getOutputStream()
			{
				return	outputStream;
			}

		public void setOutputStream( FCGIOutputStream value )
			{
				this.outputStream	= value;
			}
	
	private FCGIOutputStream		errorStream;
		
		public FCGIOutputStream getErrorStream()
			{
				return	errorStream;
			}
		
		public void setErrorStream( FCGIOutputStream value )
			{
				this.errorStream	=	value;
			}
	
	private	Properties	parameters;
	
		public Properties getParameters()
			{
				return	parameters;
			}
		
		public void setParameters( Properties value )
			{
				this.parameters	=	value;
			}
	
	public static FCGIRequest readFromIOStream( IOStream is )
			throws IOException
	{
		FCGIRequest	result	=	new FCGIRequest();
		result.setSocket( is );
		result.setBeginProcessed( false );
		// The input stream gets the request itself as its last argument, and it must exist before
		// fill is called.
		result.setInputStream( new FCGIInputStream( result.getSocket().getInputStream(), 8192, 0, result ) );
		result.getInputStream().fill();
		
		// When no begin has been seen, the socket is closed and detached, and the caller gets null
		// instead of a request.
		if( !result.isBeginProcessed() )
		{
			result.getSocket().close();
			result.setSocket( null );
			return	null;
		}
		
		result.setParameters( new Properties() );
		//FastCGI record type: PARAMS
		result.getInputStream().setReaderType( 4 );
		
		FCGIMessage	msg	= new FCGIMessage( result.getInputStream() );
		// A false result from reading the parameters also gives the caller null.
		if( !msg.readParams( result.getParameters() ) )
			return	null;
		
		//FastCGI record type: STDIN
		result.getInputStream().setReaderType( 5 );
		
		//FastCGI record types: STDOUT and STDERR
		result.setOutputStream(	new FCGIOutputStream( result.getSocket().getOutputStream(), 8192, 6, result ) );
		// The error stream shares the socket's output stream with the main output but has its own
		// 512-byte buffer and record type, so both kinds of record go over one connection.
		result.setErrorStream( new FCGIOutputStream( result.getSocket().getOutputStream(), 512, 7, result ) );
		
		result.setNumWriters( 2 );
		
		return	result;
	}
}
