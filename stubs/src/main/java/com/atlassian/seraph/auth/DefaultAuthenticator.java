// Stand-in for the host's API (issue tracker, wiki): only the members this project calls.
package com.atlassian.seraph.auth;

import com.atlassian.seraph.service.rememberme.RememberMeService;

import java.security.Principal;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Session login: the logged-in user is the session attribute LOGGED_IN_KEY. Subclasses (the host
 * runner's, the plug-in's) say how users are found and checked. The plug-ins call
 * authoriseUserAndEstablishSession and getRememberMeService by reflection.
 */
public abstract class DefaultAuthenticator implements Authenticator {
    public static final String LOGGED_IN_KEY = DefaultAuthenticator.class.getName() + ".user";
    public static final String LOGGED_OUT_KEY = DefaultAuthenticator.class.getName() + ".loggedOut";

    private RememberMeService rememberMeService;

    protected abstract boolean isAuthorised(HttpServletRequest request, Principal user);

    protected abstract Principal getUser(String username);

    protected abstract boolean authenticate(Principal user, String password) throws AuthenticatorException;

    protected boolean authoriseUserAndEstablishSession(HttpServletRequest request, HttpServletResponse response,
            Principal user) {
        if (!isAuthorised(request, user)) {
            return false;
        }
        HttpSession session = request.getSession();
        session.setAttribute(LOGGED_IN_KEY, user);
        session.removeAttribute(LOGGED_OUT_KEY);
        return true;
    }

    protected RememberMeService getRememberMeService() {
        return rememberMeService;
    }

    /** Set by the host runner. */
    public void setRememberMeService(RememberMeService rememberMeService) {
        this.rememberMeService = rememberMeService;
    }

    @Override
    public void logout(HttpServletRequest request, HttpServletResponse response) throws AuthenticatorException {
        HttpSession session = request.getSession(false);
        if (session != null) {
            session.removeAttribute(LOGGED_IN_KEY);
            session.setAttribute(LOGGED_OUT_KEY, Boolean.TRUE);
        }
    }
}
