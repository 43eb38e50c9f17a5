// Stand-in for the host's API (wiki): only the members this project calls.
package com.atlassian.confluence.security.websudo;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/** Administrator ("web sudo") session, kept as a session attribute. */
public class DefaultWebSudoManager {
    private static final String SESSION_KEY = DefaultWebSudoManager.class.getName() + ".started";

    public boolean isEnabled() {
        return true;
    }

    public boolean hasValidSession(HttpSession session) {
        return session != null && session.getAttribute(SESSION_KEY) != null;
    }

    public void startSession(HttpServletRequest request, HttpServletResponse response) {
        request.getSession().setAttribute(SESSION_KEY, System.currentTimeMillis());
    }

    public void invalidateSession(HttpServletRequest request, HttpServletResponse response) {
        HttpSession session = request.getSession(false);
        if (session != null) {
            session.removeAttribute(SESSION_KEY);
        }
    }
}
