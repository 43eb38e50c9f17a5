/*
 * Seraph authenticator that logs in a user already identified by SSO, without checking a password.
 * createUserSession is the entry point. It authorises any non-null Principal, rotates the HTTP
 * session when Seraph is configured to do so while carrying attributes over, and then marks the
 * session as logged in. It can also add a remember-me cookie by reaching Seraph's non-public
 * remember-me service through reflection.
 */
package com.lanvirio.sso.saml.jira;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.user.util.UserUtil;
import com.atlassian.seraph.auth.AuthenticatorException;
import com.atlassian.seraph.auth.DefaultAuthenticator;
import com.atlassian.seraph.config.SecurityConfig;
import com.atlassian.seraph.config.SecurityConfigFactory;
import com.atlassian.seraph.service.rememberme.RememberMeService;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.Principal;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 
 * Custom SSO Authenticator used to authorise user and create seraph session.
 * It is used to override the present seraph authenticator.
 *
 */
public class MoJiraSAMLSSOAuthenticator extends DefaultAuthenticator {
	private static Log LOGGER = LogFactory.getLog(MoJiraSAMLSSOAuthenticator.class);

	private MoSAMLSettings samlSettings;

	public MoJiraSAMLSSOAuthenticator(final MoSAMLSettings samlSettings) {
		this.samlSettings = samlSettings;
	}

	@Override
	protected boolean isAuthorised(final HttpServletRequest request, final Principal user) {
		// Authorisation here means only that a user was found; no group or permission check is
		// made.
		return null != user ? true : false;
	}

	@Override
	protected Principal getUser(String username) {
		// The name must match a Jira username, since lookup goes through Jira's user manager; the
		// result is what isAuthorised checks.
		return this.getUserManager().getUserByName(username);
	}

	@Override
	protected boolean authenticate(Principal user, String password) throws AuthenticatorException {
		// Returning false means Seraph's username and password path never succeeds through this
		// class; users get in only through createUserSession.
		return false;
	}

	public boolean createUserSession(HttpServletRequest request, HttpServletResponse response, Principal user,
			Boolean rememberMeCookieEnabled) {
		boolean authorised = false;
		LOGGER.debug("Creating user session.");

		// This call may invalidate and replace the session, so it must run first; the getSession()
		// calls below then return the new session.
		authorised = this.authoriseUserAndEstablishSession(request, response, user);

		if (authorised) {
			// LOGGED_IN_KEY marks the user as logged in for Seraph; clearing LOGGED_OUT_KEY stops
			// an earlier logout flag from overriding it.
			request.getSession().setAttribute(DefaultAuthenticator.LOGGED_IN_KEY, user);
			request.getSession().setAttribute(DefaultAuthenticator.LOGGED_OUT_KEY, null);

			LOGGER.debug("Max Inactive Interval " + request.getSession().getMaxInactiveInterval());

			// rememberMeCookieEnabled is unboxed, so callers must pass a non-null value.
			if (rememberMeCookieEnabled) {
				LOGGER.debug("remember me cookie is enabled");
				// The cookie result is ignored, so login still succeeds if adding the cookie
				// fails.
				this.addRememberMeCookie(request, response, user.getName());
			}
		}

		return authorised;
	}

	/**
	 * Override the seraph libraries to authorize user and override characteristics
	 * as configured in seraph-config.xml.
	 * 
	 * @param request
	 *            httpServletRequest.
	 * @param response
	 *            httpServletResponse.
	 * @param user
	 *            Principal of user.
	 * @return boolean
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	protected boolean authoriseUserAndEstablishSession(final HttpServletRequest request,
			final HttpServletResponse response, Principal user) {
		// Passing false creates no session here; when there is no session, rotation is skipped.
		HttpSession session = request.getSession(false);
		Map terracottaSessionData;
		boolean authorised = this.isAuthorised(request, user);

		if (authorised) {
			SecurityConfig securityConfig = SecurityConfigFactory.getInstance();
			// Rotation follows Seraph's config and applies only to an existing session that is not
			// new, so the pre-login session ID is not reused after login.
			if (securityConfig.isInvalidateSessionOnLogin()) {
				List<String> excludeList = securityConfig.getInvalidateSessionExcludeList();

				if (session != null && !session.isNew()) {
					terracottaSessionData = new HashMap<String, Object>();
					Enumeration attributes = session.getAttributeNames();

					while (attributes.hasMoreElements()) {
						String name = (String) attributes.nextElement();
						// Attributes named in the exclude list are dropped; all others are copied
						// first, because invalidate discards them.
						if (!excludeList.contains(name)) {
							terracottaSessionData.put(name, session.getAttribute(name));
						}
					}

					try {
						session.invalidate();
						// Passing true creates the replacement session, which has a new ID.
						session = request.getSession(true);
						Entry<String, Object> entry;
						// The copying happens in the update clause: after the body reads each
						// entry, that entry is set on the new session.
						for (Iterator iterator = terracottaSessionData.entrySet().iterator(); iterator.hasNext(); session
								.setAttribute(entry.getKey(), entry.getValue())) {
							entry = (Entry<String, Object>) iterator.next();
						}
					} catch (IllegalStateException ignored) {
						LOGGER.warn("Couldn't invalidate for request because ", ignored);
					}
				}
			}
		} else {
			LOGGER.debug("Username is Null. SSO Failed.");
			return false;
		}
		return true;
	}

	/**
	 * 
	 * @return user manager.
	 */
	private UserManager getUserManager() {
		return ComponentAccessor.getUserManager();
	}

	/**
	 * 
	 * @return UserUtil.
	 */
	@SuppressWarnings("unused")
	private UserUtil getUserUtil() {
		return ComponentAccessor.getUserUtil();
	}

	/**
	 * Method to add remember me cookie to response.
	 * 
	 * @param request
	 *            HttpServletRequest.
	 * @param response
	 *            HttpServletResponse.
	 * @param userid
	 *            USerId.
	 * @return boolean.
	 */
	protected boolean addRememberMeCookie(final HttpServletRequest request, final HttpServletResponse response,
			String userid) {
		LOGGER.debug("Setting rememberMeCookie for " + userid);

		// This uses the authenticator that Seraph has configured, not this instance; if that
		// authenticator is not a DefaultAuthenticator, the cast throws ClassCastException.
		DefaultAuthenticator authenticator = (DefaultAuthenticator) SecurityConfigFactory.getInstance()
				.getAuthenticator();

		Object returnValue = null;
		RememberMeService rememberMeService = null;
		Class<?> authenticatorClass = DefaultAuthenticator.class;

		// Invoke the getRememberMeService method.
		String methodName = "getRememberMeService";
		try {
			// getDeclaredMethod finds the method on DefaultAuthenticator even though it is not
			// public, and setAccessible allows the call.
			Method methodToInvoke = authenticatorClass.getDeclaredMethod(methodName);
			methodToInvoke.setAccessible(true);
			returnValue = methodToInvoke.invoke(authenticator);

			// Cast return value to class.
			if (returnValue instanceof RememberMeService) {
				rememberMeService = (RememberMeService) returnValue;
			} else {
				LOGGER.debug("Authenticator method {} did not return a RememberMeService.");
				return false;
			}
		} catch (NoSuchMethodException e) {
			LOGGER.error("Calling {} via reflection failed" + methodName + e);
			return false;
		} catch (SecurityException e) {
			LOGGER.error("Calling " + methodName + " via reflection failed" + e);
			return false;
		} catch (IllegalAccessException e) {
			LOGGER.error("Calling " + methodName + " via reflection failed" + e);
			return false;
		} catch (InvocationTargetException e) {
			LOGGER.error("Calling " + methodName + " via reflection failed" + e.getCause());
			return false;
		}

		// Remember Me service obtained from authenticator.

		String addCookieMethodName = "addRememberMeCookie";
		Class<?>[] parameterTypes = { HttpServletRequest.class, HttpServletResponse.class, String.class };
		Object[] parameters = { request, response, userid };

		try {
			Class<?> rememberMeServiceClass = rememberMeService.getClass();
			LOGGER.debug("Scanning methods for " + rememberMeServiceClass.getCanonicalName());

			// getMethod matches only public methods, inherited ones included, on the service's
			// runtime class, using these exact parameter types.
			Method methodToInvoke = rememberMeServiceClass.getMethod(addCookieMethodName, parameterTypes);
			methodToInvoke.setAccessible(true);
			// Any reflection failure below returns false and is logged.
			methodToInvoke.invoke(rememberMeService, parameters);
			LOGGER.debug("Calling {} succeeded." + addCookieMethodName);
			return true;
		} catch (NoSuchMethodException e) {
			LOGGER.error("Calling " + addCookieMethodName + " via reflection failed " + e);
			return false;
		} catch (SecurityException e) {
			LOGGER.error("Calling " + addCookieMethodName + " via reflection failed" + e);
			return false;
		} catch (IllegalAccessException e) {
			LOGGER.error("Calling " + addCookieMethodName + " via reflection failed" + e);
			return false;
		} catch (InvocationTargetException e) {
			LOGGER.error("Calling " + addCookieMethodName + " via reflection failed" + e.getCause());
			return false;
		}
	}
}
