/*
 * Acquiring may throw InterruptedException; SimplifiedResourcePool implements it without waiting.
 */
package eu.elsavel.resource.pool;

public interface ResourcePool<T>
{
	public T acquireResource() throws InterruptedException;
	
	public void releaseResource(T resource);
}
