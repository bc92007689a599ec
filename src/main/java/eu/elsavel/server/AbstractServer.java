package eu.elsavel.server;

import eu.elsavel.io.IOStream;
import eu.elsavel.io.IOStreamServer;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Accepts connections on its own thread and hands each to a pool of worker threads.
 */
public abstract class AbstractServer<T extends IOStream>
{
	protected final IOStreamServer<T> server;
	protected final ExecutorService workers;
	
	public AbstractServer(IOStreamServer<T> server, int initialWorkerCount)
	{
		this.server = server;
		this.workers = Executors.newFixedThreadPool(initialWorkerCount);
	}
	
	/**
	 * Serves one connection on a worker thread.
	 */
	protected abstract void execute(T connection);
	
	/**
	 * Starts accepting and returns at once.
	 */
	public void start()
	{
		new Thread(getClass().getSimpleName()+" acceptor")
		{
			@Override
			public void run()
			{
				while(true)
				{
					final T conn;
					try
					{
						conn = server.accept();
					}
					catch(IOException e)
					{
						e.printStackTrace();
						return;
					}
					
					workers.execute(new Runnable()
					{
						@Override
						public void run()
						{
							try
							{
								execute(conn);
							}
							catch(Throwable t)
							{
								t.printStackTrace();
							}
						}
					});
				}
			}
		}.start();
	}
}
