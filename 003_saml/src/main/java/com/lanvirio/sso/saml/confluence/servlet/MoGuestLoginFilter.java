/*
 * Sends anonymous Confluence requests to the login page, carrying the original path and query as
 * os_destination, unless the request is exempt. For each request, doFilter passes the request down
 * the chain if any of these hold: a user is bound to the thread, the path matches a built-in
 * exemption in skipUrl or an admin-configured fragment in checkNoSSOUrl, the path is login.action
 * or index.action, a guest cookie is present, no IdP has SSO enabled, or anonymous access is
 * allowed. Only when every check fails does it build the login URL from the shared MoSAMLSettings
 * and redirect.
 */
package com.lanvirio.sso.saml.confluence.servlet;

import com.atlassian.annotations.security.UnrestrictedAccess;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.lanvirio.sso.saml.confluence.MoConstants;
import com.lanvirio.sso.saml.confluence.MoSAMLSettings;
import com.lanvirio.sso.saml.utils.MoHttpUtils;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ListIterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@UnrestrictedAccess
public class MoGuestLoginFilter implements Filter {
	/**
	 * Injected settings supply the list of IdPs with SSO enabled, the anonymous-access flag, the
	 * base URL and the admin-configured no-SSO URL list.
	 */
	private MoSAMLSettings settings;
	private static Log LOGGER = LogFactory.getLog(MoGuestLoginFilter.class);
	
	@Autowired
    public MoGuestLoginFilter(MoSAMLSettings settings){
		this.settings = settings;
    }
	
	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
	}
	
	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
			throws IOException, ServletException {
		LOGGER.debug("doFilter called...");
		HttpServletResponse res = (HttpServletResponse) response;
		HttpServletRequest req = (HttpServletRequest) request;
		
		//If the user is already logged in or
		//this url is to be skipped, pass the request on
		if(!StringUtils.isBlank(getCurrentLoggedInUser()) || skipUrl(req)) {
			chain.doFilter(request, response);
			return;
		}
		//If user is not logged in and the url is not to be skipped
		else {
			LOGGER.debug("User is not logged in and url is not to be skipped");
			// The path is rebuilt from servlet path plus path info, so it excludes both the
			// context path and the query string.
			String url = req.getServletPath() + (req.getPathInfo() != null ? req.getPathInfo() : "");
			// String.matches must match the whole path, so "/login.action" is passed through but
			// "/login.action/x" is not.
			if(url.matches("/login\\.action") || url.matches("/index\\.action")) {
				LOGGER.debug("Skipping url...either login.action or index.action");
				chain.doFilter(request, response);
				return;
			}
			else {
				//check if guest cookie is expired and if yes, redirect to the login page.
				if(!isGuestCookieExpired(req)) {
					chain.doFilter(request, response);
					return;
				}
				//follow the normal routine and redirect to the login page
				else {
					//if no IDP is enabled for SSO or if anonymous access is allowed
					if(settings.getSsoEnabledForIdPList().size() <= 0 || settings.getAllowAnonymousAccess()) {
						chain.doFilter(request, response);
						return;
					}
					
					String contextPath = req.getContextPath();
					String requestUri = null;
					if(settings.getBaseUrl().indexOf(contextPath) < 0) {
						requestUri = req.getRequestURI().toString();
					} else {
						requestUri = req.getRequestURI().substring(contextPath.length());
					}
					LOGGER.debug("Request URI: "+requestUri);

					// The path and query are encoded as one parameter value. For example,
					// "/display/X?a=1" becomes "%2Fdisplay%2FX%3Fa%3D1".
					url = settings.getBaseUrl() + "/login.action?os_destination=" + URLEncoder
							.encode(requestUri + (req.getQueryString() != null ? "?" + req.getQueryString() : ""), "UTF-8");
					res.sendRedirect(url);
					return;
				}
			}
		}
	}

	@Override
	public void destroy() {
	}
	
	private String getCurrentLoggedInUser() {
		ConfluenceUser confluenceUser = AuthenticatedUserThreadLocal.get();
		if(confluenceUser == null) {
			return "";
		}
		return confluenceUser.getName();
	}
	
	/**
	 * Each pattern is anchored by String.matches and tested against the context-relative path. The
	 * list covers the login and SAML endpoints, login-page static downloads, REST, password reset,
	 * signup, OAuth and captcha. Any single match exempts the request.
	 */
	private Boolean skipUrl(HttpServletRequest req) {
		String url = req.getServletPath() + (req.getPathInfo() != null ? req.getPathInfo() : "");
		if (url.matches("/plugins/servlet/login(.*)") ||
				url.matches("/plugins/servlet/saml/auth(.*)") || 
				url.matches("/plugins/servlet/saml/logout(.*)") ||
				url.matches("(/s/.*)?/download/.*batch\\.css") ||
				url.matches("(/s/.*)?/download/.*batch\\.js")	||
				url.matches("(/s/.*)?/download/.*login\\.js") ||
				url.matches("(/s/.*)?/download/.*adgs-icons\\.ttf") ||
				url.matches("/plugins/servlet/saml/getconfig(.*)") ||
				url.matches("/plugins/servlet/saml/moapi(.*)") ||
				url.matches("/plugins/servlet/saml/metadata(.*)") ||
				url.matches("/rest(/.*)?") || url.matches("/forgotuserpassword\\.action") ||
				url.matches("/doforgotuserpassword\\.action") || url.matches("/resetuserpassword\\.action") ||
				url.matches("/signup\\.action") || url.matches("/plugins/servlet/secureshare/accesslink(.*)") ||
				url.matches("/images/logo/(.*)") || 
				url.matches("(/plugins/servlet)?/oauth/consumer-info(.*)") ||
				url.matches("/plugins/servlet/capabilities(.*)") ||
				url.matches("/plugins/servlet/usersync(.*)") ||
				url.matches("(/plugins/servlet)?/oauth/access-token(.*)") ||
				url.matches("(/plugins/servlet)?/oauth/request-token(.*)") ||
				url.matches("(/s/.*)?/download/.*com\\.atlassian\\.auiplugin.*") ||
				url.matches("(/s/.*)?/download/.*entrypoint-login-page-ui\\.css") ||
				url.matches("(/s/.*)?/download/.*entrypoint-login-page-ui\\.js") ||
				url.matches("(/s/.*)?/download/.*data-collector-async\\.js") ||
				url.matches("/jcaptcha(.*)") ||
				url.matches("/aboutconfluence(.*)") ||
				url.matches("(/s/.*)?/download/.*/com\\.atlassian\\.plugins\\.authentication.*") ||
				url.matches("(/s/.*)?/download/.*com\\.atlassian\\.confluence\\.plugins.*") ||
				checkNoSSOUrl(req)
				) {
			return true;
		}
		return false;
	}
	
	/**
	 * Each configured entry is treated as a regular expression wrapped in ".*", so its
	 * metacharacters take effect. It is matched against the full request URI including the context
	 * path, unlike skipUrl. An empty list yields false.
	 */
	private Boolean checkNoSSOUrl(HttpServletRequest request) {
		ListIterator<String> itrator = settings.getNoSSOUrls().listIterator();
		while (itrator.hasNext()) {
			Pattern pattern = Pattern.compile(".*" + itrator.next() + ".*");	
			Matcher matcher = pattern.matcher(request.getRequestURI());
			if (matcher.find())	{
				LOGGER.debug("No SSO url is configured and detected! Skipping SSO");
				return true;
			}
		}
		return false;
	}
	
	private Boolean isGuestCookieExpired(HttpServletRequest request) {
		Cookie guestCookie = MoHttpUtils.getCookie(request, MoConstants.MoPluginConstants.GUEST_COOKIE.getKey());
		return guestCookie == null;
	}

}
