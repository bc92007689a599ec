package eu.elsavel.io;

/**
 * Told about the flushes of an output.
 */
public interface AutoFlushListener<T>
{
	public void beforeUserFlush(T output);
	
	public void afterUserFlush(T output);
	
	public void beforeBufferFlush(T output);
	
	public void afterBufferFlush(T output);
}
