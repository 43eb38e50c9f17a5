/*
 * Decides, for each request, whether to let it continue down the filter chain, send the browser to
 * the SAML login servlet (optionally with a remembered IdP and a return address), send it to the
 * logout servlet, or render an inline error page. doFilter runs its checks in a fixed order:
 * license, current user and guest cookie first, then flags built from settings and request
 * parameters (backdoor, logout, moskipsso), a sign-up exemption, the remembered-IdP cookie,
 * logout, and finally the default redirect. The settings object is read on every request and can
 * be swapped through setSettings. Any exception is logged and rethrown wrapped in a
 * ServletException.
 */
package com.lanvirio.sso.saml.confluence.servlet;

import com.atlassian.annotations.security.UnrestrictedAccess;
import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.DefaultSignupManager;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.lanvirio.sso.saml.confluence.MoConstants;
import com.lanvirio.sso.saml.confluence.MoSAMLManager;
import com.lanvirio.sso.saml.confluence.MoSAMLSettings;
import com.lanvirio.sso.saml.utils.MoHttpUtils;
import com.lanvirio.sso.saml.utils.MoSAMLUtils;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@UnrestrictedAccess
public class MoSAMLLoginFilter  implements  Filter{

	private MoSAMLSettings settings;
	private MoSAMLManager samlManager;
	private DefaultSignupManager signupManager;

	private static Log LOGGER = LogFactory.getLog(MoSAMLLoginFilter.class);

	@Override
	public void init(FilterConfig filterConfig) throws ServletException  { }
	
	/**
	 * Spring supplies the collaborators; only settings, samlManager and signupManager are kept in
	 * fields.
	 */
	@Autowired
	public MoSAMLLoginFilter
		(
			MoSAMLSettings settings,
			PluginLicenseManager pluginLicenseManager,
			MoSAMLManager samlManager,
			DefaultSignupManager signupManager) {

		this.settings = settings;
		this.samlManager = samlManager;
		this.signupManager = signupManager;

	}
	
	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		
		LOGGER.debug("MoSAMLLoginFilter : doFilter called.");

		try {

			// With an invalid license the filter does nothing beyond this point, so the request
			// proceeds exactly as it would without the plugin.
			if(!settings.isLicenseValid()) {
				LOGGER.debug("Invalid license");
				chain.doFilter(request, response);
				return;
			}

			// A non-null thread-local user means an earlier stage of the platform has already
			// authenticated the request, so no SSO handling is applied to it.
			ConfluenceUser confluenceUser = AuthenticatedUserThreadLocal.get();
			
			HttpServletRequest req         = (HttpServletRequest)request;
			HttpServletResponse resp	   = (HttpServletResponse)response;
			Cookie guestCookie	 	       = MoHttpUtils.getCookie(req,MoConstants.MoPluginConstants.GUEST_COOKIE.getKey());
			
			if(confluenceUser != null) {
				LOGGER.debug("Already Logged in");
				chain.doFilter(request, response);
				return;
			}
			
			// The guest cookie counts only while guest login is enabled, and its mere presence is
			// enough; its value is never checked.
			if(settings.getAllowGuestLogin()) {

				if(guestCookie != null) {
					LOGGER.debug("Guest session is on and cookie is present");
					chain.doFilter(request, response);
					return;
				}
			}
				
			// redirect starts off and is switched by the blocks below; loginRedirectCheck stays
			// true unless the request carries logout=true.
			Boolean redirect = false;
			Boolean backdoor = false;
			Boolean loginRedirectCheck = true;
			String idp = "";

			Boolean backdoorEnabled = settings.getBackdoorEnabled();
			Boolean enableAutoRedirectDelay = settings.getEnableAutoRedirectDelay();
			String backdoorKey = settings.getBackdoorKey();
			String backdoorValue = settings.getBackdoorValue();
			request.getParameter("username");
			// parseBoolean ignores case, so logout=TRUE makes isLogout true while the exact "true"
			// comparison further down stays false; either way the request reaches the logout
			// branch.
			boolean isLogout = Boolean.parseBoolean(StringUtils.defaultString(req.getParameter("logout"),"false"));
			LOGGER.debug(" is logout =  "+ isLogout);

			// The backdoor is in effect only when the parameter named by the configured key is
			// present and equals the configured value exactly; a missing parameter leaves it
			// false.
			if(req.getParameter(backdoorKey) != null)
				backdoor = req.getParameter(backdoorKey).equals(backdoorValue);

            // Automatic redirection is armed only when no redirection rules exist, the default IdP
            // is neither of the sentinel values "loginPage" or "redirectUrl", SSO is enabled and
            // the license is defined and valid; idp then holds that default IdP for the redirect
            // URL.
            if(settings.getConfluenceRedirectionRulesMap().size() == 0 && !settings.getDefaultConfluenceIDP().equals("loginPage") &&
                    !settings.getDefaultConfluenceIDP().equals("redirectUrl") && settings.getEnableSAMLSSO() && settings.isLicenseDefinedAndValid()) {
                redirect = true;
                idp = settings.getDefaultConfluenceIDP();
            }

			// Clearing loginRedirectCheck is what later routes the request to the logout servlet,
			// unless the remembered-IdP branch takes it first for a logout.action path.
			if(req.getParameter("logout") != null &&  StringUtils.equals(req.getParameter("logout"), "true")){
				redirect = false;
				loginRedirectCheck = false;
			}

			// moskipsso=true forces redirect on even when the block above left it off, unless the
			// session carries noSSO=true. getSession creates a session if none exists.
			if(req.getParameter("moskipsso") != null && StringUtils.equals(req.getParameter("moskipsso"), "true")) {

                HttpSession session = req.getSession();

				Boolean noSSO = false;
				noSSO = (Boolean) session.getAttribute("noSSO");

				if(BooleanUtils.isTrue(noSSO)) {
					LOGGER.debug("Switching off redirection.");
					redirect = false;
				} else {
					redirect = true;
				}

			}

			// On the sign-up page, a valid token or permitted public sign-up lets the request
			// through; otherwise it is not blocked here but falls through to the normal SSO logic
			// below.
			if(StringUtils.containsIgnoreCase(((HttpServletRequest) request).getRequestURI(), "/signup.action")) {

				LOGGER.debug("User registration page is accessed...");

				// Check if there is a signup token in the request.
				if(StringUtils.isNotBlank(req.getParameter("token"))) {

					LOGGER.debug("Sign up token found in request.");

					if(signupManager.canSignUpWith(req.getParameter("token"))) {

						LOGGER.debug("Valid sign-up token found, user will be allowed to register.");
						chain.doFilter(request, response);
						return;
					}
				} else {

					// User registration is allowed without token.
					if(signupManager.isPublicSignupPermitted()) {

						LOGGER.debug("Public sign up is allowed.");
						chain.doFilter(request, response);
						return;

					}
				}

				LOGGER.debug("Invalid sign-up token or public sign-up is disabled, user will not be allowed to register");

			}

			// A remembered IdP is used only when the backdoor is not in effect, and either the
			// request is not a logout=true one or its path contains "logout.action". The cookie must
			// also name a key in an IdP map that holds more than one entry.
			if(settings.getRememberMyIdpCookieEnabled() && (loginRedirectCheck || StringUtils.contains(req.getRequestURI(),"logout.action")) && (!backdoorEnabled || !backdoor)) {

				// The cookie is honoured only when the IdP map holds more than one entry and
				// contains its value; with a single IdP the cookie is ignored and the default path
				// below decides.
				Cookie idpIdCookie = MoHttpUtils.getCookie(req,MoConstants.MoPluginConstants.REMEMBERIDPCOOKIE.getKey());

				if(idpIdCookie != null) {

					String idpId = idpIdCookie.getValue();
					HashMap<String,String> idpMap = settings.getIdpMap();

					if(idpMap.size() > 1 && idpMap.containsKey(idpId)) {

						// The URL is the login servlet plus "?", an optional
						// "return_to=<encoded>&" and "idp=<id>". For example, os_destination "/a"
						// (left unchanged by sanitizeText) and cookie "IDP1" give
						// "?return_to=%2Fa&idp=IDP1"; os_destination wins over destination when
						// both are present.
						StringBuffer stringBuffer = new StringBuffer(settings.getLoginServletUrl());
						String redirectTo = "";

						if(req.getParameter("os_destination") != null) {
							redirectTo = request.getParameter("os_destination");
						} else if(request.getParameter("destination") != null){
							redirectTo = request.getParameter("destination");
						}

						stringBuffer.append("?");

						if(StringUtils.isNotBlank(redirectTo)) {

							LOGGER.debug("Sanitizing the redirectTo value");
							redirectTo = MoSAMLUtils.sanitizeText(redirectTo);
							redirectTo = URLEncoder.encode(redirectTo, StandardCharsets.UTF_8.toString());
							LOGGER.debug("Redirect value: " + redirectTo);
							stringBuffer.append("return_to=").append(redirectTo).append("&");

						}

						if(StringUtils.isNotEmpty(idpId))
							stringBuffer.append("idp=").append(idpId);

						LOGGER.debug("Redirecting to Idp.");
						// When a sign_in_error parameter is present and auto redirect is on, an
						// error page is rendered in place of the redirect, and the method still
						// returns immediately.
						if(StringUtils.isNotEmpty(req.getParameter("sign_in_error")) && settings.getEnableAutoRedirect())
							this.redirectToLoginWithSignInError(resp, req, "You are not authorized to use your Confluence credentials to log in. Please log in using Single Sign-on.");
						else
							resp.sendRedirect(stringBuffer.toString());

						return;
					}
				}
			}

			// Reached for logout requests that the remembered-IdP branch did not redirect; they
			// are always sent to the logout servlet, never on down the chain.
			if(!loginRedirectCheck || isLogout) {
			
					LOGGER.debug("Redirecting to logout servlet");
					StringBuffer stringBuffer = new StringBuffer(settings.getLogoutServletUrl());
					LOGGER.debug("Redirect value: " + stringBuffer.toString());
					resp.sendRedirect(stringBuffer.toString());
					return;
			}
			
			// The default redirect applies when there is exactly one IdP or no redirection rules;
			// with several IdPs and rules the request is passed through untouched.
			if(settings.getIdPList().size() == 1 || settings.getConfluenceRedirectionRulesMap().size() <= 0) {

				// Pass-through happens when redirection was never armed, when the auto-redirect
				// delay is enabled, or when the backdoor is in effect.
				if(!redirect || enableAutoRedirectDelay || (backdoorEnabled && backdoor)) {
					LOGGER.debug("No redirection through filter");
					chain.doFilter(request, response);
					return;
				}
				
				// Unlike the remembered-IdP branch, idp is appended only together with return_to,
				// so a request without a destination is sent to the bare login servlet URL. For
				// example, destination "/x" (left unchanged by sanitizeText) and idp "IDP1" give
				// "?return_to=%2Fx&idp=IDP1".
				StringBuffer stringBuffer = new StringBuffer(settings.getLoginServletUrl());
				String redirectTo = "";
				
				if(req.getParameter("os_destination") != null) {
					redirectTo = request.getParameter("os_destination");
				} else if(request.getParameter("destination") != null){
					redirectTo = request.getParameter("destination");
				}
				
				if(StringUtils.isNotBlank(redirectTo)) {

					LOGGER.debug("Sanitizing the redirectTo value");
					redirectTo = MoSAMLUtils.sanitizeText(redirectTo);
					redirectTo = URLEncoder.encode(redirectTo, StandardCharsets.UTF_8.toString());
					LOGGER.debug("Redirect value: " + redirectTo);
					stringBuffer.append("?return_to=").append(redirectTo);
					if(StringUtils.isNotEmpty(idp)) {
						stringBuffer.append("&idp=").append(idp);
					}

				}

				LOGGER.debug("Redirecting to Idp via filter.");
				if(StringUtils.isNotEmpty(req.getParameter("sign_in_error")) && settings.getEnableAutoRedirect())
					this.redirectToLoginWithSignInError(resp, req, "You are not authorized to use your Confluence credentials to log in. Please log in using Single Sign-on.");
				else
					resp.sendRedirect(stringBuffer.toString());
					
			} else {
			
				LOGGER.debug("Multiple idp configured");
				chain.doFilter(request, response);
				
			}
		} catch (Exception e) {

			// Wrapping in ServletException lets checked and unchecked failures from settings,
			// cookies or redirects leave through the filter's declared exception types.
			LOGGER.error("An error occurred while login in user", e);
			throw new ServletException(e);

		}
		
	}

	@Override
	public void destroy() {}

	/**
	 * Chooses the proxy base URL only when it is non-blank and contains the request's server name
	 * as a plain substring; for example, server name "host1" matches any proxy URL containing
	 * "host1". Otherwise the SP base URL is returned.
	 */
	private String getCurrentBaseURL(HttpServletRequest request) {

		String serverName = request.getServerName();
		LOGGER.debug("server Name = " + serverName);

		if(StringUtils.isNotBlank(settings.getProxyBaseUrl()) && StringUtils.contains(settings.getProxyBaseUrl(), serverName)) {

			return settings.getProxyBaseUrl();

		}

		return settings.getSpBaseUrl();

	}

	/**
	 * Replaces the settings read by every later request handled by this filter instance.
	 */
	public void setSettings(MoSAMLSettings settings) {
		this.settings = settings;
	}

	private Cookie getCookie(HttpServletRequest request, String cookieName) {

		Cookie[] cookies = request.getCookies();

		if(cookies != null) {

			for (Cookie cookie : cookies) {

				if (cookie.getName().equals(cookieName))
					return cookie;
			}
		}

		return null;
	}

	/**
	 * This method is used to redirect user to Confluence login/error page.
	 *
	 * @param response HttpServletResponse object
	 * @param request HttpServletRequest object
	 * @param errorMsg error message for login page
	 * @throws IOException
	 */
	private void redirectToLoginWithSignInError(HttpServletResponse response, HttpServletRequest request, String errorMsg) throws IOException {

		// The fallback URL is built before rendering so it can be used if the template fails;
		// errorMsg appears only in that URL's samlerror parameter, while the rendered page shows
		// its own fixed text.
		LOGGER.debug("Authentication failed.");
		String redirectUrl = settings.getLoginPageUrl() + "?samlerror="+URLEncoder.encode(errorMsg, StandardCharsets.UTF_8.toString());

		try {

			LOGGER.debug("Redirecting user to Error Message Template");
			// The default macro context is extended with baseUrl, which the template uses as the
			// target of its login link.
			Map context = MacroUtils.defaultVelocityContext();
			context.put("baseUrl", getCurrentBaseURL(request));

			String result = VelocityUtils.getRenderedContent(
					"<html>\n"+
							" <head>\n"+
							"  \t $webResourceManager.requireResource(\"$pluginproperties.pluginkey:resources\")\n"+
							" \t <meta name=\"decorator\" content=\"atl.general\">\n"+
							"\t <style>\n"+
							"\t\t #main.aui-page-panel {\n"+
							"\t\t\t border: 1px solid #ccc;\n"+
							"\t\t\t border-radius: 5px;\n"+
							"\t\t\t margin: 50px auto 0 auto;\n"+
							"\t\t\t min-height: 200px;\n"+
							"\t\t\t overflow: auto;\n"+
							"\t\t\t max-width: 500px;\n"+
							"\t\t }\n"+
							"\t </style>\n"+
							" </head>\n"+
							"  <body id =\"com-atlassian-confluence\" class=\"theme-default login aui-layout aui-theme-default\" >\n"+
							"  <hr/>\n"+
							"  <div id = \"stp-licenseStatus-banner\" ></div>\n"+
							"\t\t<div id=\"page\">\n"+
							"\t\t\t<div id=\"full-height-container\">\n"+
							"\t\t\t\t<div id=\"login-container\">\n"+
							"\t\t\t\t\t<div class=\"login-section \">\n"+
							"\t\t\t\t\t\t<div class=\"aui-message aui-message-error\">\n"+
							"\t\t\t\t\t\t\t<p>You are not authorized to use your Confluence credentials to log in. Please log in using Single Sign-on.<p>\n"+
							"\t\t\t\t\t\t\t<p>Click <a href=\"$baseUrl\">here</a> to go to the login page.</p>\n"+
							"\t\t\t\t\t\t</div>\n"+
							"\t\t\t\t\t</div>\t\t\n"+
							"\t\t\t\t</div>\t\n"+
							"\t\t\t</div>\n"+
							"\t\t</div>\n"+
							"\t</div>\n"+
							" </body>\n"+
							"</html>"
					, context);

			LOGGER.debug("result = " + result);
			// The content type and charset are set before getWriter is called, because the
			// writer's encoding is fixed from the content type at the moment it is obtained.
			response.setContentType("text/html;charset=utf-8");
			response.getWriter().write(result);

		}catch(Exception e) {

			LOGGER.error("Exception occured while overwritting file.");
			// If the template cannot be rendered or written, the user is sent to the login page
			// carrying the URL-encoded error message instead.
			MoSAMLManager.httpRedirect(response, redirectUrl);

		}
	}

}
