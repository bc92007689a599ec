package eu.elsavel.resource.pool;

import eu.elsavel.interfaces.simple.SimpleGet;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Hands out a released resource when there is one, else a new one from the creator.
 */
public class SimplifiedResourcePool<T> implements ResourcePool<T>
{
	protected final SimpleGet<T> creator;
	protected final ConcurrentLinkedQueue<T> released = new ConcurrentLinkedQueue<>();
	
	public SimplifiedResourcePool(SimpleGet<T> creator)
	{
		this.creator = creator;
	}

	@Override
	public T acquireResource()
	{
		T ret = released.poll();
		if(null == ret)
		{
			ret = creator.get();
		}
		return ret;
	}

	@Override
	public void releaseResource(T resource)
	{
		released.add(resource);
	}
}
