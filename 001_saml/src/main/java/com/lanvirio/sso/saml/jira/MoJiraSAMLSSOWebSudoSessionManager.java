/*
 * Marks the request's session as recently WebSudo-authenticated for Jira. It creates a session if
 * needed, stamps the current time under Jira's WebSudo key and under this class's own key, flags
 * the request, and sets the WebSudo response header.
 */
package com.lanvirio.sso.saml.jira;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Class to generate websudo session.
 *
 */
public class MoJiraSAMLSSOWebSudoSessionManager {
	private static Log LOGGER = LogFactory.getLog(MoJiraSAMLSSOWebSudoSessionManager.class);

	/**
	 * Example key: com.lanvirio.sso.saml.jira.MoJiraSAMLSSOWebSudoSessionManager-session.
	 */
	private static final String WEBSUDO_SESSION_KEY = MoJiraSAMLSSOWebSudoSessionManager.class.getName() + "-session";

	/**
	 * Method to Generate Web Sudo Session.
	 * 
	 * @param request
	 *            Http Servlet Request.
	 * @param response
	 *            Http Servlet Response.
	 */
	public void createWebSudoSession(final HttpServletRequest request, final HttpServletResponse response) {
		LOGGER.debug("Creating Web Sudo Session.");
		final HttpSession session = request.getSession(true);
		// Any failure to obtain a session becomes a SecurityException instead of a later
		// NullPointerException.
		if (null == session) {
			LOGGER.error("Unable to create a WebSudo session.");
			throw new SecurityException("Unable to create a WebSudo session.");
		}

		// Both timestamps are epoch milliseconds from separate calls, so they may differ slightly.
		session.setAttribute("jira.websudo.timestamp", currentTimeMillis());
		request.setAttribute("jira.websudo.request", Boolean.TRUE);
		session.setAttribute(WEBSUDO_SESSION_KEY, currentTimeMillis());
		response.setHeader("X-Atlassian-WebSudo", "Has-Authentication");
	}

	private long currentTimeMillis() {
		return System.currentTimeMillis();
	}
}
