/*
 * Handles single logout for SAML sign-on on both GET and POST. An encrypted logout cookie names
 * the identity provider, and its configuration picks the path. An incoming logout response leads
 * straight to local logout. An incoming logout request is answered with a logout response to the
 * provider. Otherwise a logout request is built from the name ID and session index stored in
 * another encrypted cookie. Any path that does not hand off to the provider ends in local logout,
 * which clears the plugin cookies, shows a template or redirects, and invalidates the HTTP
 * session.
 */
package com.lanvirio.sso.saml.bitbucket.servlet;

import com.atlassian.bitbucket.user.UserService;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.lanvirio.sso.saml.bitbucket.MoPluginHandler;
import com.lanvirio.sso.saml.bitbucket.MoSAMLManager;
import com.lanvirio.sso.saml.bitbucket.MoSAMLSettings;
import com.lanvirio.sso.saml.dto.MoIDPConfig;
import com.lanvirio.sso.saml.utils.MoEncryptionUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.web.util.WebUtils;

public class MoSAMLLogoutServlet extends HttpServlet {

	/**
	 * Not final because setSettings can replace it. Each request reads the decryption key and
	 * every logout target from it when they are used.
	 */
	private MoSAMLSettings settings;
	private MoSAMLManager samlManager;
	private UserService userService;
	private final TemplateRenderer renderer;
	
	private static Log LOGGER = LogFactory.getLog(MoSAMLLogoutServlet.class);

	public MoSAMLLogoutServlet(MoSAMLSettings settings, MoSAMLManager samlManager, UserService userService,
			TemplateRenderer renderer) {
		this.settings = settings;
		this.samlManager = samlManager;
		this.userService = userService;
		this.renderer = renderer;
	}

	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
		LOGGER.debug("SAML Logout Servlet doGet() called...");
		// The flag reaches createLogoutResponseAndRedirect, so GET and POST differ only in how the
		// logout response is sent back.
		this.handleSAMLLogout(request, response, false);
	}

	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
		LOGGER.debug("SAML Logout Servlet doPost() called...");
		this.handleSAMLLogout(request, response, true);
	}

	private void handleSAMLLogout(HttpServletRequest request, HttpServletResponse response, Boolean isPostRequest)
			throws IOException {
		LOGGER.debug("handleSAMLLogout Called ");

		// Without the cookie the empty id is passed on unchanged. The null check further down
		// covers a configuration that cannot be built.
		Cookie c = WebUtils.getCookie(request, "mo.bitbucket-sso.logoutcookie");
		String idpId = "";
		if (c != null) {
			idpId = MoEncryptionUtils.decrypt(settings.getCustomerTokenKey(), c.getValue());
		}
		MoIDPConfig idpConfig = MoPluginHandler.constructIdpConfigObject(idpId);
		// The logout cookie is deleted as soon as it is read, so it is used at most once whichever
		// branch follows.
		this.clearCookie(request, response, "mo.bitbucket-sso.logoutcookie");

		// The SAML branches run only for a provider with a single logout URL. Every other case
		// goes directly to local logout.
		if (idpConfig != null && StringUtils.isNotBlank(idpConfig.getSloUrl())) {
			// SAMLResponse is checked before SAMLRequest, so a request that carries both is
			// treated as a response.
			if (StringUtils.isNotBlank(request.getParameter("SAMLResponse"))) {
				LOGGER.debug("Signed Logout Request in SAML Response");
				// The common local logout below clears the cookies, ends the session and answers
				// with the logout template, the custom logout URL or the login page.
			}

			else if (StringUtils.isNotBlank(request.getParameter("SAMLRequest"))) {
				try {
					// The host authentication (and the cookie the handler signs in with) is
					// dropped before the IdP is answered. If building the response throws, the error
					// is logged and the local logout below still runs.
					this.clearCookie(request, response, "mo.bitbucket-sso.samlauth");
					userService.unauthenticate();
					LOGGER.debug("Signed request = " + settings.getSignedRequest());
					samlManager.createLogoutResponseAndRedirect(request, response, isPostRequest, idpConfig);
					return;
				} catch (Exception e) {
					LOGGER.error("Exception occured while handling SAML logout" + ExceptionUtils.getMessage(e)
							+ ExceptionUtils.getStackTrace(e));
				}

			} else {
				// Service-initiated logout. The cookie decrypts to "nameId::sessionIndex", so
				// "alice::_s1" gives name ID "alice" and session index "_s1". If the cookie is
				// absent, local logout runs without contacting the provider.
				Cookie cookie = WebUtils.getCookie(request, "mo.bitbucket-sso.samlcookie");
				if (cookie != null) {
					String decryptedCookie = MoEncryptionUtils.decrypt(settings.getCustomerTokenKey(),
							cookie.getValue());
					String[] samlValues = StringUtils.splitByWholeSeparatorPreserveAllTokens(decryptedCookie, "::");
					String nameId = samlValues[0];
					String sessionIndex = samlValues[1];
					// The cookie is cleared before the redirect, so a repeated logout does not
					// send the same session index again.
					this.clearCookie(request, response, "mo.bitbucket-sso.samlcookie");
					this.samlManager.createLogoutRequestAndRedirect(request, response, nameId, sessionIndex, idpConfig);
					return;
				}
			}
		}

		// This runs on every path that reaches here, including SAML branches that fell through or
		// failed, before the answer is sent.
		this.clearCookie(request, response, "mo.bitbucket-sso.samlcookie");
		this.clearCookie(request, response, "mo.bitbucket-sso.samlauth");
		// The logout template takes priority, then a non-blank custom logout URL, then the login
		// page.
		if (settings.getEnablelogoutTemplate()) {
			this.redirectToLogoutTemplate(response);
		} else if (StringUtils.isNotBlank(settings.getCustomLogoutURL())) {
			this.samlManager.httpRedirect(response, settings.getCustomLogoutURL());
		} else {
			this.samlManager.httpRedirect(response, settings.getLoginPageUrl());
		}
		// getSession(false) returns null if no session exists, so only an existing session is
		// invalidated.
		HttpSession session = request.getSession(false);
		if (session != null) {
			session.invalidate();
		}

	}

	/**
	 * Renders the configured template with only baseUrl in its context and writes it as UTF-8
	 * HTML. Any exception, whether from rendering or from writing, is logged and replaced by a
	 * redirect to the login page.
	 */
	public void redirectToLogoutTemplate(HttpServletResponse response) throws IOException {
		String result;
		try {

			String baseURL = settings.getBaseUrl();
			Map<String, Object> context = new HashMap<String, Object>();
			context.put("baseUrl", baseURL);
			result = renderer.renderFragment(settings.getLogoutTemplate(), context);
			response.setContentType("text/html;charset=utf-8");
			response.getWriter().write(result);
		} catch (Exception e) {
			LOGGER.error("Exception occured while rendering logout Template" + ExceptionUtils.getStackTrace(e)
					+ ExceptionUtils.getMessage(e));
			this.samlManager.httpRedirect(response, settings.getLoginPageUrl());
		}

	}

	/**
	 * Scans the request cookies in order and returns the first one with exactly this name. Returns
	 * null when the request has no cookies.
	 */
	private Cookie getSAMLCookie(HttpServletRequest request) {
		Cookie[] cookies = request.getCookies();
		if (cookies != null) {
			for (Cookie c : cookies) {
				if (c.getName().equals("mo.bitbucket-sso.samlcookie")) {
					return c;
				}
			}
		}
		return null;
	}

	/**
	 * Same scan as getSAMLCookie, for the logout cookie.
	 */
	private Cookie getLogoutCookie(HttpServletRequest request) {
		Cookie[] cookies = request.getCookies();
		if (cookies != null) {
			for (Cookie c : cookies) {
				if (c.getName().equals("mo.bitbucket-sso.logoutcookie")) {
					return c;
				}
			}
		}
		return null;

	}

	/**
	 * Sends the request's own cookie back with max age 0 and path "/", which tells the browser to
	 * delete the cookie stored under that path. Nothing is sent if the request does not carry the
	 * cookie.
	 */
	public void clearCookie(HttpServletRequest request, HttpServletResponse response, String cookieName) {
		Cookie c = WebUtils.getCookie(request, cookieName);
		if (c != null) {
			c.setPath("/");
			c.setMaxAge(0);
			response.addCookie(c);
		}

	}

	public void setSettings(MoSAMLSettings settings) {
		this.settings = settings;
	}

}
