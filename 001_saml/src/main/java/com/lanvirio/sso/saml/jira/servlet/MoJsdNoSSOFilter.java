package com.lanvirio.sso.saml.jira.servlet;

import com.atlassian.annotations.security.UnrestrictedAccess;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.lanvirio.sso.saml.jira.MoSAMLSettings;

import java.io.IOException;
import java.net.URLDecoder;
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
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@UnrestrictedAccess
/**
 *  This class filters request for bypassing SSO to a given list of urls and 
 *  redirects requests to the Jira Service Desk login page,
 *  appending the bypass parameter to the request url.
 *  Other requests are passed to the next filter in the chain
 */
public class MoJsdNoSSOFilter implements Filter {

    private static Log LOGGER = LogFactory.getLog(MoJsdNoSSOFilter.class);
    private MoSAMLSettings settings;

    public MoJsdNoSSOFilter(MoSAMLSettings settings) {
        this.settings = settings;
    }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {

    }

    /**
     * Passes on requests of logged in users, requests with moskipsso=true and requests without a valid license.
     * Otherwise checks whether the request should bypass SSO.
     */
    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        LOGGER.debug("SAML Login Filter for JSD initiated");

        HttpServletRequest req = (HttpServletRequest) request;

        JiraAuthenticationContext jiraauthenticationContext = ComponentAccessor.getJiraAuthenticationContext();
        ApplicationUser user = jiraauthenticationContext.getLoggedInUser();
        String moSkipSso = req.getParameter("moskipsso");
        if (user != null) {
            LOGGER.debug("SAML Login Filter: user is already logged in...");
            chain.doFilter(request, response);
            return;
        }

        if ((this.settings.isEvaluationOrSubscriptionLicense() || (moSkipSso != null && moSkipSso.contains("true")))) {
            LOGGER.debug("No Valid license found or No SSO URL Entered redirecting to Login page");
            chain.doFilter(request, response);
            return;
        }
        filterNoSSOUrl(request, response, chain);
    }

    @Override
    public void destroy() {

    }


    /**
     * Only used for regex matching
     * Check if requested url matches for an sso bypassed url
     *
     * @param request  this provides the context of the request for JIRA to filter against.
     * @param response the ServletResponse object that allows data to be returned to the client
     * @param chain    the chain of filters used for this web request
     * @throws IOException      if the execution of the filter throws an IOException
     * @throws ServletException if the execution of the filter throws a ServletException
     */
    private void filterNoSSOUrl(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        LOGGER.debug("Validating requested url for bypassing SSO for JSD ");

        HttpServletRequest req = (HttpServletRequest) request;
        HttpServletResponse res = (HttpServletResponse) response;
        HttpSession session = req.getSession();
        String jsdNoSsoUrl = "";
        if (req.getParameter("destination") != null) {
            try {
                jsdNoSsoUrl = URLDecoder.decode(req.getParameter("destination"), "UTF-8");
            } catch (IllegalArgumentException e) {
                jsdNoSsoUrl = req.getParameter("destination");
            }
        }
        String reqUrl = "";
        if (req.getRequestURL() != null) {
            reqUrl = URLDecoder.decode(req.getRequestURL().toString(), "UTF-8");
        }

        for (ListIterator<String> iterator = this.settings.getNoSSOUrls().listIterator(); iterator.hasNext(); ) {
            Pattern pattern;
            pattern = Pattern.compile(".*" + iterator.next() + ".*");
            Matcher reqUrlMatcher = pattern.matcher(reqUrl);
            if (jsdNoSsoUrl != null) {
                Matcher destinationMatcher = pattern.matcher(jsdNoSsoUrl);
                if (destinationMatcher.find()) {
                    session.setAttribute("noSSO", true);

                    int portalIndex = jsdNoSsoUrl.indexOf("portal");
                    if (portalIndex != -1) {
                        jsdNoSsoUrl = jsdNoSsoUrl.substring(portalIndex);
                    }
                    LOGGER.debug("New destination=" + jsdNoSsoUrl);
                    res.sendRedirect(this.settings.getJSDLoginPageUrlWithoutDestination().concat("?moskipsso=true&destination=").concat(URLEncoder.encode(jsdNoSsoUrl, "UTF-8")));
                    return;
                }
            }
            if (reqUrlMatcher.find()) {
                int portalIndex = reqUrl.indexOf("portal");
                if (portalIndex != -1) {
                    reqUrl = reqUrl.substring(portalIndex);
                }
                LOGGER.debug("New destination=" + reqUrl);
                session.setAttribute("noSSO", true);
                res.sendRedirect(this.settings.getJSDLoginPageUrlWithoutDestination().concat("?moskipsso=true&destination=").concat(URLEncoder.encode(reqUrl, "UTF-8")));
                return;
            }
        }
        chain.doFilter(request, response);
    }


    public MoSAMLSettings getSettings() {
        return this.settings;
    }

    public void setSettings(MoSAMLSettings settings) {
        this.settings = settings;
    }
}
