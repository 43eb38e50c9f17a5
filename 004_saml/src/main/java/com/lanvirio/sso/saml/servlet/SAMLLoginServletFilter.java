/*
 * Replaces the login page with a SAML login template held in settings. A request passes down the
 * chain untouched when a user is already authenticated, when no SSO service URL is set, or when
 * show_login_form or error equals "true" in any case. Otherwise the filter writes the template as
 * UTF-8 HTML and never calls the chain. Both collaborators can be swapped through setters.
 */
package com.lanvirio.sso.saml.servlet;

import com.atlassian.crowd.service.UserService;
import com.lanvirio.sso.saml.crowd.SAMLSettings;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SAMLLoginServletFilter implements Filter{
	
	private static Log LOGGER = LogFactory.getLog(SAMLLoginServletFilter.class);
	
	private UserService userService;

    private SAMLSettings settings;
	
	public SAMLLoginServletFilter(UserService userService, SAMLSettings settings){
		this.userService = userService;
		this.settings = settings;
	}
	
	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		LOGGER.debug("lanviRio SAML Login Filter");
		
		HttpServletRequest req = (HttpServletRequest) request;
		HttpServletResponse res = (HttpServletResponse)response;
    	req.getRequestURL().toString();
    	
    	//Check if already logged in
    	String loggedInUserStr = this.userService.getAuthenticatedUsername(req);
    	
    	if(loggedInUserStr != null){
			LOGGER.debug("SAML Login Filter: user is already logged in...");
			chain.doFilter(request, response);
			return;
		}
		
		// isEmpty rather than isBlank: a URL made only of spaces counts as configured here,
		// whereas ConfigurationServlet treats it as unconfigured.
		if(StringUtils.isEmpty(settings.getSsoServiceUrl())){
			LOGGER.debug("Plugin is not configured");
			chain.doFilter(request, response);
			return;
		}
		//Check for the option in query parameter
		//Bypass login page
		if(StringUtils.equalsIgnoreCase(req.getParameter("show_login_form"), "true")
    			|| StringUtils.equalsIgnoreCase(req.getParameter("error"), "true")){
			// With either parameter set to true in any case, such as ?error=TRUE, the default form
			// stays reachable without SSO.
			LOGGER.debug("SAML Filter: Showing default loging form");
			chain.doFilter(request, response);
			return;
    	}
		
		LOGGER.debug("Showing custom login page");
		response.setCharacterEncoding("UTF-8");
		response.setContentType("text/html");
		// The chain is not called, so the requested page is never rendered. The bytes are UTF-8,
		// matching the encoding set just above.
		response.getOutputStream().write(settings.getLoginTemplate().getBytes(StandardCharsets.UTF_8));
		
		return;
	}

	@Override
	public void destroy() {
	}

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		
	}

	public UserService getUserService() {
		return userService;
	}

	public void setUserService(UserService userService) {
		this.userService = userService;
	}

	public SAMLSettings getSettings() {
		return settings;
	}

	public void setSettings(SAMLSettings settings) {
		this.settings = settings;
	}

}
