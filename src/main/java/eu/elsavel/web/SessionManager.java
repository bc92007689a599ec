package eu.elsavel.web;

public interface SessionManager
{
	/**
	 * The session of that id, null when there is none.
	 */
	public Session getSession(String id);
	
	public Session newSession();
}
