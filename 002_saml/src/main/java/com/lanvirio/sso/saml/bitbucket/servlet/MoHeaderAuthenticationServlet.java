/*
 * Authenticates a user named in a configurable request header when header-based authentication is
 * enabled and the license check passes. GET and POST share one handler, which ends in a redirect
 * unless an exception escapes it. After a successful login the redirect goes to the URL in the
 * relay-state header, and otherwise to the dashboard. Success means setting two cookies: a
 * 60-second token holding the encrypted username, and an SSO type marker.
 */
package com.lanvirio.sso.saml.bitbucket.servlet;

import com.atlassian.bitbucket.user.ApplicationUser;
import com.atlassian.bitbucket.user.UserAdminService;
import com.atlassian.bitbucket.user.UserService;
import com.atlassian.sal.api.user.UserManager;
import com.lanvirio.sso.saml.bitbucket.MoBitbucketSAMLHandler;
import com.lanvirio.sso.saml.bitbucket.MoSAMLSettings;
import com.lanvirio.sso.saml.utils.MoEncryptionUtils;
import com.lanvirio.sso.saml.utils.MoHttpUtils;

import java.io.IOException;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MoHeaderAuthenticationServlet extends HttpServlet {
	private static Log LOGGER = LogFactory.getLog(MoHeaderAuthenticationServlet.class);

	private MoSAMLSettings settings;
	private final UserService userService;
	private MoBitbucketSAMLHandler moBitbucketSAMLHandler;
	private UserAdminService userAdminService;
	private UserManager userManager;
	
	public MoHeaderAuthenticationServlet(MoSAMLSettings settings, UserService userService,
			UserManager userManager, UserAdminService userAdminService, MoBitbucketSAMLHandler moBitbucketSAMLHandler) {
		this.settings = settings;
		this.userService = userService;
		this.userManager = userManager;
		this.userAdminService = userAdminService;
		this.moBitbucketSAMLHandler = moBitbucketSAMLHandler;
		
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
		LOGGER.info("MoHeaderAuthentication: doGet called");
		handleHeaderBasedAuthentication(request, response);
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
		LOGGER.info("MoHeaderAuthentication: doPost called");
		handleHeaderBasedAuthentication(request, response);
	}

	private void handleHeaderBasedAuthentication(HttpServletRequest request, HttpServletResponse response) throws IOException {
		Boolean isAuthenticated = Boolean.FALSE;
		try {
			if (settings.getHeaderAuthenticationSettings()) {
				// Reduces to "evaluation or subscription license and not valid". Such a license
				// that is invalid stops the login, while any other license type proceeds without a
				// validity check.
				if (settings.isEvaluationOrSubscriptionLicense() && !(settings.isEvaluationOrSubscriptionLicense() && settings.isValidLicense())) {
					LOGGER.error("Invalid license");
				} else {
					isAuthenticated = validateHeaderAndLogin(request, response);
				}
			} else {
				LOGGER.info("Header based authentication is disabled");
			}
		} catch (Exception e) {
			// Exceptions leave isAuthenticated false, so the user is still redirected, to the
			// dashboard.
			LOGGER.error("An exception occurred in header based authentication. Redirecting to the login page.");
			LOGGER.error(ExceptionUtils.getStackTrace(e));
		}
		String redirectUrl = settings.getDashboardUrl();
		// The relay-state header is honoured only after a successful login and only when it is
		// non-blank; with no such header the user lands on the dashboard.
		if (isAuthenticated && !StringUtils.isBlank(request.getHeader(settings.getHeaderAuthenticationRelayStateAttribute()))) {
			redirectUrl = request.getHeader(settings.getHeaderAuthenticationRelayStateAttribute());
		}
		LOGGER.debug("Redirecting user to: " + redirectUrl);
		response.sendRedirect(redirectUrl);
	}

	/**
	 * Looks the user up twice, once to check existence and once to use the result. A blank or
	 * unknown header value returns false without setting any cookies.
	 */
	private Boolean validateHeaderAndLogin(HttpServletRequest request, HttpServletResponse response) {
		String username = request.getHeader(settings.getHeaderAuthenticationAttribute());
		if (!StringUtils.isBlank(username) && userService.getUserByName(username) != null) {ApplicationUser applicationUser = userService.getUserByName(username);
			LOGGER.debug("creating session for user: " + applicationUser.getName());
			// Cookies get the secure flag only when the request scheme is https.
			Boolean isSecure = StringUtils.equalsIgnoreCase("https", request.getScheme()) ? Boolean.TRUE : Boolean.FALSE;

			// The username is encrypted with the customer token key before it goes into the
			// cookie.
			Cookie samlAuthCookie = MoHttpUtils.createCookie(request.getRequestURI(), "mo.bitbucket-sso.samlauth",
					MoEncryptionUtils.encrypt(settings.getCustomerTokenKey(), applicationUser.getName()), true, isSecure);

			// Set cookie expiry duration in seconds
			samlAuthCookie.setMaxAge(60);
			response.addCookie(samlAuthCookie);
			// Marks the login as header-based by setting the value to header.
			response.addCookie(MoHttpUtils.createCookie(request.getRequestURI(), "mo.bitbucket-sso.SSOTYPE", "header", true, isSecure));
			LOGGER.debug("cookies set: " + samlAuthCookie);
			return true;
		} else {
			LOGGER.error("user not found");
			return false;
		}
	}

}
