package eu.elsavel.web.session;

import eu.elsavel.web.Session;
import eu.elsavel.web.SessionManager;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the sessions in memory, for as long as the program runs.
 */
public class InMemorySessionManager implements SessionManager
{
	protected final Map<String, Session> sessions = new ConcurrentHashMap<>();
	
	@Override
	public Session getSession(String id)
	{
		return sessions.get(id);
	}

	@Override
	public Session newSession()
	{
		Session ret = new Session(UUID.randomUUID().toString());
		sessions.put(ret.getId(), ret);
		return ret;
	}
}
