package eu.elsavel.dispatch;

public interface Dispatcher<T>
{
	/**
	 * Returns true when it served the subject.
	 */
	public boolean dispatch(T subject);
}
