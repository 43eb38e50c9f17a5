/*
 * Lets chosen pages or clients bypass SAML redirection. doFilter passes logged-in users straight
 * through. For others, when the license is neither evaluation nor subscription and the request has
 * not already been flagged to skip SSO, it runs filterNoSSO. filterNoSSO compares the
 * os_destination target against the configured No-SSO URL patterns and the User-Agent header
 * against the configured agents. On a match it stores noSSO=true in the session and redirects to
 * the login page with moskipsso=true. The next request then carries both flags and falls through
 * to the chain.
 */
package com.lanvirio.sso.saml.confluence.servlet;

import com.atlassian.annotations.security.UnrestrictedAccess;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.lanvirio.sso.saml.confluence.MoSAMLSettings;

import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.List;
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

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@UnrestrictedAccess
public class MoNoSSOFilter implements Filter {
    private MoSAMLSettings settings;
    private static Log LOGGER = LogFactory.getLog(MoNoSSOFilter.class);

    @Autowired
    public MoNoSSOFilter(MoSAMLSettings settings) {
        this.settings = settings;
    }


    public void init(FilterConfig filterConfig) throws ServletException {
    }

    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        LOGGER.debug("SAML NO SSO Filter initiated");
        ConfluenceUser confluenceUser = AuthenticatedUserThreadLocal.get();
        HttpServletRequest req = (HttpServletRequest) request;
        HttpServletResponse res = (HttpServletResponse) response;

        String moSkipSso = req.getParameter("moskipsso");

        // getSession creates a session when none exists, because filterNoSSO may need to store the
        // noSSO flag in it.
        HttpSession session = req.getSession();
        Boolean noSSO = false, skipSSO = false;
        // A missing attribute is null, which BooleanUtils.isTrue treats as false.
        noSSO = (Boolean) session.getAttribute("noSSO");
        if (BooleanUtils.isTrue(noSSO)) {
            LOGGER.debug("Switching off redirection");
            skipSSO = true;
        }
        if (confluenceUser != null) {
            LOGGER.debug("SAML Login Filter: user is already logged in...");
            chain.doFilter(request, response);
        } else if (!settings.isEvaluationOrSubscriptionLicense() && (moSkipSso == null || !moSkipSso.contains("true") || !skipSSO)) {
            filterNoSSO(request, response, chain);
        } else {
            LOGGER.debug("No Valid license found or No SSO URL/user-agent entered Redirecting to Login page");
            chain.doFilter(request, response);
        }
    }

    public void destroy() {
    }

    private void filterNoSSO(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        LOGGER.debug("Validating requested url for bypassing SSO ");
        HttpServletRequest req = (HttpServletRequest) request;
        HttpServletResponse res = (HttpServletResponse) response;
        HttpSession session = req.getSession();
        String confluenceNoSSOUrl = "";
        // Without os_destination the target stays empty, so it is compared as an empty string. A
        // malformed percent escape makes decode throw IllegalArgumentException, and the raw
        // parameter is used instead.
        if (req.getParameter("os_destination") != null) {
            try {
                confluenceNoSSOUrl = URLDecoder.decode(req.getParameter("os_destination"), "UTF-8");
            } catch (IllegalArgumentException e) {
                confluenceNoSSOUrl = req.getParameter("os_destination");
            }
        }
        try {
            LOGGER.debug("Checking for No SSO URLs");
            ListIterator<String> iterator = settings.getNoSSOUrls().listIterator();

            while (iterator.hasNext()) {

                // Each configured entry is used as a regular expression wrapped in ".*", so a
                // match anywhere in the target counts and characters such as '.' or '?' keep their
                // regex meaning. For example, "/display/PUBLIC" matches "/display/PUBLIC/Home".
                Pattern p = Pattern.compile(".*" + iterator.next() + ".*");
                Matcher m = p.matcher(confluenceNoSSOUrl);
                if (m.find()) {
                    LOGGER.debug("No SSO url is configured and detected! Skipping SSO");
                    session.setAttribute("noSSO", true);
                    // The destination is encoded again for the query string. For example,
                    // "/display/PUBLIC/Home" becomes "%2Fdisplay%2FPUBLIC%2FHome", so the login
                    // page can return the user there.
                    res.sendRedirect(settings.getLoginPageUrl().concat("?moskipsso=true&os_destination=").concat(URLEncoder.encode(confluenceNoSSOUrl, "UTF-8")));
                    return;
                }

            }

            LOGGER.debug("Checking for No SSO User-Agents");
            String userAgent = req.getHeader("User-Agent");
            List<String> noSSOAgents = settings.getNoSSOUserAgents();
            if (!noSSOAgents.isEmpty()) {
                Iterator agentIterator = noSSOAgents.iterator();
                while (agentIterator.hasNext()) {
                    String agent = (String) agentIterator.next();
                    // Agents match by plain substring, unlike the URL entries.
                    if (userAgent.contains(agent)) {
                        LOGGER.debug("No SSO url is configured and detected! Skipping SSO");
                        session.setAttribute("noSSO", true);
                        res.sendRedirect(settings.getLoginPageUrl().concat("?moskipsso=true&os_destination=").concat(URLEncoder.encode(confluenceNoSSOUrl, "UTF-8")));
                        return;
                    }

                }

            }
        } catch (Exception e) {
            // Any exception here, including an invalid pattern or a request without a User-Agent
            // header, lets the request continue without setting the flag.
            LOGGER.debug("Error encountered in Skip SSO filter");
            chain.doFilter(request, response);
            return;
        }


        chain.doFilter(request, response);

    }

}
