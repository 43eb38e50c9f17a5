/*
 * Decides, for an anonymous visitor to a login page, whether to send the browser straight to the
 * SSO login servlet or let local login go on. It passes the request on when the user is already
 * logged in or the POST comes from a page whose query has moskipsso=true. It also passes it on
 * when zero or several IdPs exist alongside Jira rules, or when no default IdP applies. A
 * remember-my-IdP cookie can send the visitor to the remembered IdP first. A service desk signup
 * URL can be sent back to the service desk login page. Otherwise the redirect carries a sanitized,
 * URL-encoded return_to and the chosen idp.
 */
package com.lanvirio.sso.saml.jira.servlet;

import com.atlassian.annotations.security.UnrestrictedAccess;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.lanvirio.sso.saml.jira.MoPluginConstants;
import com.lanvirio.sso.saml.jira.MoSAMLSettings;
import com.lanvirio.sso.saml.utils.MoHttpUtils;
import com.lanvirio.sso.saml.utils.MoSAMLUtils;

import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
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

@UnrestrictedAccess
public class MoSAMLLoginFilter implements Filter {
    private static final Log LOGGER = LogFactory.getLog(MoSAMLLoginFilter.class);
    private final MoSAMLSettings settings;

    public MoSAMLLoginFilter(MoSAMLSettings settings) {
        this.settings = settings;
    }

    /**
     * Precedence is os_destination, then destination, then selectPageId, else the default passed
     * in. For example destination=portal/1 yields "/servicedesk/customer/portal/1", and
     * selectPageId=5 yields the full request URL plus "?selectPageId=5".
     */
    static String getOsDestination(HttpServletRequest req, String redirectTo) {
        if (req.getParameter("os_destination") != null) {
            redirectTo = req.getParameter("os_destination");
        } else if (req.getParameter("destination") != null) {
            redirectTo = "/servicedesk/customer/" + req.getParameter("destination");
        } else if (req.getParameter("selectPageId") != null) {
            redirectTo = req.getRequestURL() + "?selectPageId=" + req.getParameter("selectPageId");
        }
        return redirectTo;
    }

    public void init(FilterConfig filterConfig) {
    }

    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) {
        // Set once the request is passed on, so an error from further down does not pass it on again.
        boolean passedOn = false;
        try {
            HttpServletRequest req = (HttpServletRequest) request;
            HttpServletResponse resp = (HttpServletResponse) response;
            JiraAuthenticationContext jiraAuthenticationContext = ComponentAccessor.getJiraAuthenticationContext();

            LOGGER.debug("Inside Login Filter:" + req.getParameter("return_to"));
            if (jiraAuthenticationContext.getLoggedInUser() != null) {
                LOGGER.debug("Already Logged in");
                passedOn = true;
                chain.doFilter(request, response);
                return;
            }

            if (StringUtils.isNotBlank(req.getHeader("Referer"))) {
                // A relative or malformed Referer makes new URL throw. The catch block then passes
                // the request on. A referer with no query gives null, which containsIgnoreCase
                // treats as no match.
                URL url = new URL(req.getHeader("Referer"));
                if (req.getMethod().equalsIgnoreCase("post") && StringUtils.containsIgnoreCase(url.getQuery(), "moskipsso=true")) {
                    passedOn = true;
                    chain.doFilter(request, response);
                    return;
                }
            }

            Boolean redirect = false;
            Boolean backdoor = false;
            String idp = "";

            Boolean backdoorEnabled = this.settings.getBackdoorEnabled();
            Boolean enableAutoRedirectDelay = this.settings.getEnableAutoRedirectDelay();
            String backdoorKey = this.settings.getBackdoorKey();
            String backdoorValue = this.settings.getBackdoorValue();
            this.settings.getEnableAutoRedirect();
            // An absent logout parameter defaults to "false".
            boolean isLogout = Boolean.parseBoolean(StringUtils.defaultString(req.getParameter("logout"), "false"));

            if (req.getParameter(backdoorKey) != null) {
                // The backdoor counts only when the parameter exactly equals the configured value;
                // any other value leaves it false.
                backdoor = req.getParameter(backdoorKey).equals(backdoorValue) ? true : false;
            }

            // The cookie is ignored on a matched, enabled backdoor and on logout.
            if (this.settings.getRememberMyIdpCookieEnabled() && (!backdoorEnabled || !backdoor) && !isLogout) {
                Cookie idpIdCookie = MoHttpUtils.getCookie(MoPluginConstants.REMEMBERIDPCOOKIE.getKey(), req);

                if (idpIdCookie != null) {
                    String idpId = idpIdCookie.getValue();
                    HashMap<String, String> idpMap = this.settings.getIdpMap();
                    // Applies only with more than one IdP and a cookie naming a known one. For
                    // example os_destination=/browse/ABC-1 and cookie "x" give
                    // "...?return_to=%2Fbrowse%2FABC-1&idp=x", assuming sanitizeText leaves the
                    // path unchanged. Unlike getOsDestination, destination is not prefixed here.
                    if (idpMap.size() > 1 && idpMap.containsKey(idpId)) {
                        StringBuilder stringBuilder = new StringBuilder(this.settings.getLoginServletUrl());
                        String redirectTo = "";
                        if (req.getParameter("os_destination") != null) {
                            redirectTo = request.getParameter("os_destination");
                        } else if (request.getParameter("destination") != null) {
                            redirectTo = request.getParameter("destination");
                        }

                        stringBuilder.append("?");
                        if (StringUtils.isNotBlank(redirectTo)) {
                            LOGGER.debug("Sanitizing the redirectTo value");
                            redirectTo = MoSAMLUtils.sanitizeText(redirectTo);
                            redirectTo = URLEncoder.encode(redirectTo, StandardCharsets.UTF_8.toString());
                            LOGGER.debug("Redirect value: " + redirectTo);
                            stringBuilder.append("return_to=").append(redirectTo).append("&");
                        }

                        if (StringUtils.isNotEmpty(idpId)) {
                            stringBuilder.append("idp=").append(idpId);
                        }

                        LOGGER.debug("Remember My Idp Cookie found, Redirecting to Idp.");
                        resp.sendRedirect(stringBuilder.toString());
                        return;
                    }
                }
            }

            // With exactly one IdP, or with no Jira rules, the filter goes on to the checks below.
            if (this.settings.getIdPList().size() != 1 && this.settings.getJiraRedirectionRulesMap().size() > 0) {
                LOGGER.debug("Zero or multiple idp configured");
                passedOn = true;
                chain.doFilter(request, response);
                return;
            }

            // This signup redirect runs before the backdoor and logout checks, so neither exempts
            // a matching signup URL.
            if (StringUtils.contains(req.getRequestURL(), "servicedesk") && StringUtils.contains(req.getRequestURL(), "signup") && this.settings.getRestrictUserSignupJSD()) {
                LOGGER.debug("SignUp link detected. Redirecting to JSD login page!");
                String jsdLoginPage = this.settings.getJSDLoginPageUrl();
                resp.sendRedirect(jsdLoginPage);
                return;
            }

            // A default IdP is chosen only when that product has no redirection rules, its default
            // is neither "loginPage" nor "redirectUrl", it is enabled and the license is valid.
            if (StringUtils.contains(req.getRequestURL(), "servicedesk") && this.settings.getJSDRedirectionRulesMap().size() == 0 && !this.settings.getDefaultJsdIDP().equals("loginPage") && !this.settings.getDefaultJsdIDP().equals("redirectUrl") && this.settings.getEnableForServiceDesk() && this.settings.isLicenseDefinedAndValid()) {
                redirect = true;
                idp = this.settings.getDefaultJsdIDP();
            } else if (!StringUtils.contains(req.getRequestURL(), "servicedesk") && this.settings.getJiraRedirectionRulesMap().size() == 0 && !this.settings.getDefaultJiraIDP().equals("loginPage") && !this.settings.getDefaultJiraIDP().equals("redirectUrl") && this.settings.getEnableForSoftware() && this.settings.isLicenseDefinedAndValid()) {
                redirect = true;
                idp = this.settings.getDefaultJiraIDP();
            }

            // With moskipsso=true, a session noSSO of true turns redirection off. A missing or
            // false noSSO forces it on, even when no idp was chosen. getSession creates a session
            // if none exists.
            if (req.getParameter("moskipsso") != null && StringUtils.equals(req.getParameter("moskipsso"), "true")) {
                HttpSession session = req.getSession();
                Boolean noSSO = false;
                noSSO = (Boolean) session.getAttribute("noSSO");
                if (BooleanUtils.isTrue(noSSO)) {
                    LOGGER.debug("Switching off redirection.");
                    redirect = false;
                } else {
                    redirect = true;
                }
            }

            // The && binds tighter, so the backdoor exempts only when both enabled and matched.
            // Auto-redirect delay or logout alone also stops the redirect.
            if (!redirect || enableAutoRedirectDelay || backdoorEnabled && backdoor || isLogout) {
                LOGGER.debug("No redirection through filter");
                passedOn = true;
                chain.doFilter(request, response);
                return;
            }

            // With no destination and no idp, the redirect is the bare login servlet URL; with an
            // idp only, it is "?idp=<idp>".
            StringBuffer buffer = new StringBuffer(this.settings.getLoginServletUrl());
            String redirectTo = "";
            redirectTo = getOsDestination(req, redirectTo);
            LOGGER.debug("redirectTo: " + redirectTo);

            if (StringUtils.isNotBlank(redirectTo)) {
                LOGGER.debug("Sanitizing the redirectTo value");
                redirectTo = MoSAMLUtils.sanitizeText(redirectTo);
                redirectTo = URLEncoder.encode(redirectTo, StandardCharsets.UTF_8.toString());
                LOGGER.debug("RedirectTo after sanitization and URL encoding " + redirectTo);
                buffer.append("?return_to=").append(redirectTo);
                if (StringUtils.isNotEmpty(idp)) {
                    buffer.append("&idp=").append(idp);
                }
            } else if (StringUtils.isNotEmpty(idp)) {
                buffer.append("?idp=").append(idp);
            }

            LOGGER.debug("Redirecting to Idp.");
            LOGGER.debug("Buffer value: " + buffer);
            resp.sendRedirect(buffer.toString());

        } catch (Exception e) {
            LOGGER.error("Error occured while redirecting to IDP.", e);
            // A request already passed on is not forwarded a second time, and a committed
            // response, such as one after sendRedirect, is left as it is. A second failure is only
            // logged, so doFilter never throws.
            if (!passedOn && !response.isCommitted()) {
                try {
                    chain.doFilter(request, response);
                } catch (Exception ex) {
                    LOGGER.error("Error occured while continuing the filter chain.", ex);
                }
            }
        }
    }

    public void destroy() {
    }
}
