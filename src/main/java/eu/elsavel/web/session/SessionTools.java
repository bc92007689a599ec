package eu.elsavel.web.session;

import eu.elsavel.web.Context;
import eu.elsavel.web.Session;
import eu.elsavel.web.SessionManager;
import eu.elsavel.web.server.http.HttpRequest;

import javax.servlet.http.Cookie;

public class SessionTools
{
	/**
	 * Goes on with the session named by the request's cookie, or starts a new one and sets the
	 * cookie; either way request.getSession() returns it from then on.
	 */
	public static Session sessionStart(SessionManager manager, String cookieName, Context ctx)
	{
		Session session = null;
		for(Cookie c:ctx.getRequest().getCookies())
		{
			if(cookieName.equals(c.getName()) && null != (session = manager.getSession(c.getValue())))
			{
				break;
			}
		}
		
		if(null != session)
		{
			session.refreshLastUse();
			ctx.getHooks().onSessionRefreshLastUse().publish(session, ctx);
		}
		else
		{
			session = manager.newSession();
			Cookie c = new Cookie(cookieName, session.getId());
			c.setPath("/");
			ctx.getResponse().addCookie(c);
		}
		
		((HttpRequest) ctx.getRequest()).getQuery().setSession(session);
		return session;
	}
}
