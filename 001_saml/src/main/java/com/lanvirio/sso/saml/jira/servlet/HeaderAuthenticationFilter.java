/*
 * Servlet filter that tries to log an anonymous request in from request headers before Jira
 * handles it. If the Jira authentication context already has a user, or header authentication is
 * off in the settings, the request just continues down the chain. Otherwise
 * MoHeaderAuthenticationServlet does the work. On success the browser is redirected to the
 * service-provider base URL plus the destination from MoSAMLLoginFilter.getOsDestination, and the
 * chain stops there.
 */
package com.lanvirio.sso.saml.jira.servlet;

import com.atlassian.annotations.security.UnrestrictedAccess;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.lanvirio.sso.saml.jira.MoSAMLSettings;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@UnrestrictedAccess
public class HeaderAuthenticationFilter implements Filter {
    private static final Log LOGGER = LogFactory.getLog(HeaderAuthenticationFilter.class);
    private final MoSAMLSettings settings;
    private final MoHeaderAuthenticationServlet moHeaderAuthenticationServlet;

    public HeaderAuthenticationFilter(MoSAMLSettings settings,MoHeaderAuthenticationServlet moHeaderAuthenticationServlet) {
        this.settings = settings;
        this.moHeaderAuthenticationServlet = moHeaderAuthenticationServlet;
    }

    public void init(FilterConfig filterConfig) throws ServletException {

    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        LOGGER.debug(" Header based authentication invoked");
        HttpServletRequest req = (HttpServletRequest) request;
        HttpServletResponse resp = (HttpServletResponse) response;

        JiraAuthenticationContext jiraAuthenticationContext = ComponentAccessor.getJiraAuthenticationContext();
        // An existing session wins, so header processing never replaces an established login.
        if(jiraAuthenticationContext.getLoggedInUser() != null){
            LOGGER.debug("User already Logged in");
            chain.doFilter(request, response);
             return;
        }

        if(settings.getHeaderAuthenticationSettings()) {
            LOGGER.debug("Header authentication enabled ");
            // headerBasedAuthentication gets both request and response. A false result means no
            // login, and the request falls through to the chain call at the end.
            boolean userLoggedIn = moHeaderAuthenticationServlet.headerBasedAuthentication(req, resp);
            if(userLoggedIn){
                String returnTo = "";
                // returnTo starts empty and is passed to getOsDestination. Whatever it returns is
                // appended straight to the SP base URL with nothing in between, so any slash must
                // come from one of the two values: base B and destination /browse/X-1 give
                // B/browse/X-1.
                returnTo = MoSAMLLoginFilter.getOsDestination(req, returnTo);
                String returnToURL = settings.getSpBaseUrl() + returnTo;
                LOGGER.debug(" Redirecting back to " + returnToURL);
                resp.sendRedirect(returnToURL);
                // Returning here keeps the chain from running on a response that the redirect has
                // already committed.
                return;
            }
        }
        chain.doFilter(request, response);
    }

    public void destroy() {

    }
}
