/*
 * An HttpSession held in memory: the id is given at construction, times come from
 * System.currentTimeMillis, and attributes sit in a concurrent map. refreshLastUse advances the
 * last-access time and clears the new flag. getServletContext and getSessionContext always return
 * null, and each deprecated value method delegates to its attribute counterpart.
 */
package eu.elsavel.web;

import eu.elsavel.collection.enumerations.EnumerationFromIterator;

import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionContext;

/**
 * A session of the template website framework: its id, when it was made and last used, and its
 * attributes.
 */
@SuppressWarnings("deprecation")
public class Session implements HttpSession
{
	protected final String id;
	protected final long creationTime = System.currentTimeMillis();
	/**
	 * Starts equal to the creation time until refreshLastUse is called.
	 */
	protected long lastAccessedTime = creationTime;
	protected boolean isNew = true;
	/**
	 * Defaults to -1; it is only stored and returned, and nothing in this class acts on it.
	 */
	protected int maxInactiveInterval = -1;
	/**
	 * ConcurrentHashMap takes no null keys or values, which is why setAttribute turns a null value
	 * into a removal; a null name throws NullPointerException.
	 */
	protected final Map<String, Object> attributes = new ConcurrentHashMap<>();
	
	public Session(String id)
	{
		this.id = id;
	}
	
	/**
	 * Marks the session used now by a request that brought it.
	 */
	public void refreshLastUse()
	{
		lastAccessedTime = System.currentTimeMillis();
		isNew = false;
	}

	@Override
	public long getCreationTime()
	{
		return creationTime;
	}

	@Override
	public String getId()
	{
		return id;
	}

	@Override
	public long getLastAccessedTime()
	{
		return lastAccessedTime;
	}

	@Override
	public ServletContext getServletContext()
	{
		return null;
	}

	@Override
	public void setMaxInactiveInterval(int interval)
	{
		maxInactiveInterval = interval;
	}

	@Override
	public int getMaxInactiveInterval()
	{
		return maxInactiveInterval;
	}

	@Override
	public HttpSessionContext getSessionContext()
	{
		return null;
	}

	@Override
	public Object getAttribute(String name)
	{
		return attributes.get(name);
	}

	@Override
	public Object getValue(String name)
	{
		return getAttribute(name);
	}

	@Override
	public Enumeration<String> getAttributeNames()
	{
		// Iterates the live key set, whose iterator never throws ConcurrentModificationException
		// while attributes change.
		return new EnumerationFromIterator<>(attributes.keySet());
	}

	@Override
	public String[] getValueNames()
	{
		return attributes.keySet().toArray(new String[0]);
	}

	@Override
	public void setAttribute(String name, Object value)
	{
		if(null == value)
		{
			removeAttribute(name);
		}
		else
		{
			attributes.put(name, value);
		}
	}

	@Override
	public void putValue(String name, Object value)
	{
		setAttribute(name, value);
	}

	@Override
	public void removeAttribute(String name)
	{
		attributes.remove(name);
	}

	@Override
	public void removeValue(String name)
	{
		removeAttribute(name);
	}

	@Override
	public void invalidate()
	{
		// Only empties the attributes; the id and times stay, and later setAttribute calls still
		// store values.
		attributes.clear();
	}

	@Override
	public boolean isNew()
	{
		return isNew;
	}
}
