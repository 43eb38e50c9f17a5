/*
 * Ends a user's session and runs SAML single logout for two applications, "jira" and "jsd". A GET
 * logs the user out of Seraph, reads the IdP id from the logout cookie or other sources, clears
 * the session and logout cookies, and picks the application from the request or an application
 * cookie; a POST does the same lookup but does not itself call the Seraph logout. The
 * per-application handlers choose between SAML logout, a rendered logout template, a custom logout
 * URL and a default page. The SAML handlers tell an IdP's LogoutResponse, an IdP-started
 * LogoutRequest and a user-started logout apart by request parameters. RelayState targets pass
 * through isApplicationUrl before they are followed.
 */
package com.lanvirio.sso.saml.jira.servlet;

import com.atlassian.annotations.security.UnrestrictedAccess;
import com.atlassian.seraph.auth.Authenticator;
import com.atlassian.seraph.auth.AuthenticatorException;
import com.atlassian.seraph.config.SecurityConfigFactory;
import com.atlassian.templaterenderer.velocity.one.six.VelocityTemplateRenderer;
import com.lanvirio.sso.saml.dto.MoIDPConfig;
import com.lanvirio.sso.saml.jira.MoPluginConstants;
import com.lanvirio.sso.saml.jira.MoPluginHandler;
import com.lanvirio.sso.saml.jira.MoSAMLManager;
import com.lanvirio.sso.saml.jira.MoSAMLSettings;
import com.lanvirio.sso.saml.utils.MoEncryptionUtils;
import com.lanvirio.sso.saml.utils.MoHttpUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The annotation lets requests reach this servlet without an authenticated session, which the
 * IdP's logout calls and browsers whose session has already ended need.
 */
@UnrestrictedAccess
public class MoSAMLLogoutServlet extends HttpServlet {

    private static Log LOGGER = LogFactory.getLog(MoSAMLLogoutServlet.class);
    /**
     * Its getters are called on each request rather than copied into fields, so every URL,
     * template and flag comes from the settings object at the time of the call.
     */
    private MoSAMLSettings settings;
    private MoSAMLManager moSAMLManager;
    private VelocityTemplateRenderer renderer;
    private MoPluginHandler pluginHandler;

    /**
     * All dependencies arrive through the constructor; the servlet keeps no per-request state in
     * fields, so one instance can serve concurrent requests.
     */
    public MoSAMLLogoutServlet(MoSAMLSettings settings, MoSAMLManager moSAMLManager,
            VelocityTemplateRenderer renderer, MoPluginHandler pluginHandler) {

        this.settings = settings;
        this.moSAMLManager = moSAMLManager;
        this.renderer = renderer;
        this.pluginHandler = pluginHandler;

    }

    /**
     * Every exception, including IOException from a redirect, is caught and only logged, so the
     * client receives whatever had been written before the failure.
     */
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        try {
            LOGGER.debug("Logout Servlet: doget called.......");
            Authenticator authenticator = SecurityConfigFactory.getInstance().getAuthenticator();
            // The local Seraph logout runs first, so the Jira session has ended before any
            // redirect to the IdP, whichever branch follows.
            authenticator.logout(request, response); // seraph logout
            // A missing logout cookie leaves idp as the empty string, and the blank check below
            // then takes the fallback lookup.
            Cookie logoutCookie = MoHttpUtils.getCookie(MoPluginConstants.LOGOUT_COOKIE.getKey(), request);
            String idp = "";
            if (logoutCookie != null) {
                idp = logoutCookie.getValue();
            }

            if (StringUtils.isBlank(idp)) {
                LOGGER.debug("Logoutcookie is deleted or unreachable. Reading the IDP ID from other sources");
                idp = MoPluginHandler.getIdpId(request, response);
            }
            // Both cookies are cleared on every GET path, whether or not an IdP id was found.
            MoHttpUtils.clearCookie(MoPluginConstants.SESSION_COOKIE.getKey(), request, response);
            MoHttpUtils.clearCookie(MoPluginConstants.LOGOUT_COOKIE.getKey(), request, response);

            MoIDPConfig idpConfig = null;
            // A blank idp leaves idpConfig null, and both handlers then skip SAML logout and go to
            // a template, a custom URL or the default page.
            if (StringUtils.isNotBlank(idp)) {
                idpConfig = MoPluginHandler.constructIdpConfigObject(idp);
            }
            // When present, return_to becomes the relay state sent to the IdP in place of the
            // configured default page.
            String returnTo = request.getParameter("return_to");
            String application = request.getParameter("application");

            // An explicit application parameter wins, and the application cookie is read and
            // cleared only when it is absent. Example: "?application=JSD" matches "jsd" ignoring
            // case and takes the JSD handler, while no parameter and no cookie leave application
            // null, which matches nothing and falls to the Jira handler.
            if (StringUtils.isBlank(application)) {
                Cookie applicationCookie = MoHttpUtils.getCookie(MoPluginConstants.APPLICATION_COOKIE.getKey(),
                        request);
                if (applicationCookie != null) {
                    application = applicationCookie.getValue();
                }
                MoHttpUtils.clearCookie(MoPluginConstants.APPLICATION_COOKIE.getKey(), request, response);
            }
            if (StringUtils.equalsIgnoreCase(application, "jsd")) {
                handleJSDLogout(idpConfig, returnTo, request, response);
            } else {
                handleJiraLogout(idpConfig, returnTo, request, response);
            }
        } catch (Exception e) {
            LOGGER.error("Error Occurred while generating logout request ", e);
        }
    }

    /**
     * Precedence is SAML logout when the IdP has an SLO URL, then an enabled non-blank Jira
     * template, then the Jira custom logout URL, then the configured logout page.
     */
    private void handleJiraLogout(MoIDPConfig idpConfig, String returnTo, HttpServletRequest request,
            HttpServletResponse response) throws IOException {
        if (idpConfig != null && StringUtils.isNotBlank(idpConfig.getSloUrl())) {
            if (StringUtils.isNotBlank(returnTo)) {
                handleSAMLLogout(request, response, returnTo, idpConfig);
            } else {
                // Without return_to, the IdP is told to send the user back to the configured
                // logout page.
                handleSAMLLogout(request, response, settings.getLogoutPageUrl(), idpConfig);
            }
        } else if (BooleanUtils.toBoolean(settings.getEnableJiraLogoutTemplate())
                && StringUtils.isNotBlank(settings.getJiraLogoutTemplate())) {
            LOGGER.debug("Logout Servlet: redirecting to the custom logout template");

            // The SAML cookie is cleared on the non-SAML paths, so the name id and session index
            // it holds cannot drive a later logout request.
            MoHttpUtils.clearCookie(MoPluginConstants.SAML_COOKIE.getKey(), request, response);
            redirectToLogoutTemplate(response, returnTo, "jira");
        } else if (StringUtils.isNotBlank(settings.getJiraCustomLogoutURL())) {
            LOGGER.debug("Logout Servlet: redirecting to the custom logout URL");

            MoHttpUtils.clearCookie(MoPluginConstants.SAML_COOKIE.getKey(), request, response);
            MoSAMLManager.httpRedirect(response, settings.getJiraCustomLogoutURL());
        } else {
            MoSAMLManager.httpRedirect(response, settings.getLogoutPageUrl());
        }
    }

    /**
     * Follows the same precedence as handleJiraLogout but with the JSD settings. The default
     * target appends "&logout=true" with '&', so it forms a valid query only when the configured
     * JSD login URL already contains a '?'.
     */
    private void handleJSDLogout(MoIDPConfig idpConfig, String returnTo, HttpServletRequest request,
            HttpServletResponse response) throws IOException {
        if (idpConfig != null && StringUtils.isNotBlank(idpConfig.getSloUrl())) {
            LOGGER.debug("JSD SLO configured");
            if (StringUtils.isNotBlank(returnTo)) {
                LOGGER.debug("JSD logout returnTo not blank");
                handleJSDSAMLLogout(request, response, returnTo, idpConfig);
            } else {
                LOGGER.debug("JSD logout returnTo is blank");
                handleJSDSAMLLogout(request, response, settings.getJSDLoginPageUrl(), idpConfig);
            }
        } else if (BooleanUtils.toBoolean(settings.getEnableJSDLogoutTemplate())
                && StringUtils.isNotBlank(settings.getJsdLogoutTemplate())) {
            LOGGER.debug("Logout Servlet: redirecting to the custom logout template");

            MoHttpUtils.clearCookie(MoPluginConstants.SAML_COOKIE.getKey(), request, response);
            redirectToLogoutTemplate(response, returnTo, "jsd");
        } else if (StringUtils.isNotBlank(settings.getJsdCustomLogoutURL())) {
            LOGGER.debug("Logout Servlet: redirecting to the custom logout URL");

            MoHttpUtils.clearCookie(MoPluginConstants.SAML_COOKIE.getKey(), request, response);
            MoSAMLManager.httpRedirect(response, settings.getJsdCustomLogoutURL());
        } else {
            MoSAMLManager.httpRedirect(response, settings.getJSDLoginPageUrl() + "&logout=true");
        }
    }

    /**
     * The IdP posts its LogoutRequest or LogoutResponse here. The return target is passed as null,
     * so the handlers use their configured defaults, and the application defaults to "jira" unless
     * the cookie says otherwise.
     */
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        LOGGER.debug("Logout Servlet: doPost called.");
        Cookie logoutCookie = MoHttpUtils.getCookie(MoPluginConstants.LOGOUT_COOKIE.getKey(), request);
        String idp = "";
        if (logoutCookie != null) {
            idp = logoutCookie.getValue();
        }

        MoIDPConfig idpConfig = null;
        if (StringUtils.isBlank(idp)) {
            LOGGER.debug("Logoutcookie is deleted or unreachable. Reading the IDP ID from other sources");
            idp = MoPluginHandler.getIdpId(request, response);
        }

        // With no id from the cookie or other sources, the first configured IdP id is used, so
        // idpConfig is always built here, unlike in doGet.
        if (StringUtils.isBlank(idp) || idp == null) {
            idp = settings.getIdPList().get(0);
        }
        MoHttpUtils.clearCookie(MoPluginConstants.SESSION_COOKIE.getKey(), request, response);
        MoHttpUtils.clearCookie(MoPluginConstants.LOGOUT_COOKIE.getKey(), request, response);

        idpConfig = MoPluginHandler.constructIdpConfigObject(idp);

        String application = "jira";
        Cookie applicationCookie = MoHttpUtils.getCookie(MoPluginConstants.APPLICATION_COOKIE.getKey(), request);
        if (applicationCookie != null) {
            LOGGER.debug(
                    "Application Cookie " + applicationCookie.getName() + " || Value: " + applicationCookie.getValue());
            application = applicationCookie.getValue();
        }
        LOGGER.debug("Application Cookie Value " + application);
        // The application cookie is cleared on every POST, after its value has been read.
        MoHttpUtils.clearCookie(MoPluginConstants.APPLICATION_COOKIE.getKey(), request, response);
        if (StringUtils.equalsIgnoreCase(application, "jsd")) {
            handleJSDLogout(idpConfig, null, request, response);
        } else {
            handleJiraLogout(idpConfig, null, request, response);
        }
    }

    /**
     * Three cases are told apart by parameter: a SAMLResponse finishes a logout this servlet
     * started, a SAMLRequest is an IdP-started logout, and otherwise a logout request to the IdP
     * is built from the SAML cookie.
     */
    private void handleSAMLLogout(HttpServletRequest request, HttpServletResponse response, String relayState,
            MoIDPConfig idpConfig) throws IOException {
        LOGGER.debug("Logout Servlet: handleSAMLLogout called");
        LOGGER.debug("Relay State in LogoutServlet..." + relayState);
        if (StringUtils.isNotBlank(request.getParameter("SAMLResponse"))) {
            // A custom logout URL or an enabled template overrides any RelayState, and when both
            // are configured the template wins.
            if (!StringUtils.isEmpty(settings.getJiraCustomLogoutURL())
                    || (BooleanUtils.toBoolean(settings.getEnableJiraLogoutTemplate())
                            && (!StringUtils.isBlank(settings.getJiraLogoutTemplate())))) {
                if (BooleanUtils.toBoolean(settings.getEnableJiraLogoutTemplate())
                        && StringUtils.isNotBlank(settings.getJiraLogoutTemplate())) {
                    LOGGER.debug("Redirect to logout template");
                    if (StringUtils.isNotEmpty(request.getParameter("RelayState"))) {
                        redirectToLogoutTemplate(response, request.getParameter("RelayState"), "jira");
                    } else {
                        redirectToLogoutTemplate(response, relayState, "jira");
                    }
                    return;
                } else {
                    LOGGER.debug("Redirecting to custom logout url: " + settings.getJiraCustomLogoutURL());
                    MoSAMLManager.httpRedirect(response, settings.getJiraCustomLogoutURL());
                    return;
                }
            }
            if (StringUtils.isNotEmpty(request.getParameter("RelayState"))) {
                LOGGER.debug("Logout Servlet: handleSAMLLogout: RelayState in SAMLResponse : "
                        + request.getParameter("RelayState"));
                // A RelayState equal to the logout page URL, ignoring case, sends the user to the
                // login page instead. Any other value is followed only if isApplicationUrl accepts
                // it; otherwise the user goes to the logout page.
                if (StringUtils.equalsIgnoreCase(request.getParameter("RelayState"), settings.getLogoutPageUrl())) {
                    MoSAMLManager.httpRedirect(response, settings.getLoginPageUrl());
                } else {
                    MoSAMLManager.httpRedirect(response,
                            getRedirectTarget(request.getParameter("RelayState"), settings.getLogoutPageUrl()));
                }
                return;
            } else if (StringUtils.isNotEmpty(relayState)) {
                MoSAMLManager.httpRedirect(response, getRedirectTarget(relayState, settings.getLogoutPageUrl()));
                return;
            }
            return;
        } else if (StringUtils.isNotBlank(request.getParameter("SAMLRequest"))) {
            try {
                Authenticator authenticator = SecurityConfigFactory.getInstance().getAuthenticator();
                authenticator.logout(request, response);
                moSAMLManager.createLogoutResponseAndRedirect(request, response, idpConfig);
                return;
            } catch (AuthenticatorException e) {
                LOGGER.error("AuthenticatorException occurred while creating logout response.", e);
            }
        } else {
            // The cookie is decrypted with the customer token key and split into a name id and a
            // session index. StringUtils.split treats "::" as a set of separator characters, so
            // each run of colons splits: "user::idx" and "user:idx" both give ["user", "idx"].
            Cookie cookie = MoHttpUtils.getCookie(MoPluginConstants.SAML_COOKIE.getKey(), request);
            if (cookie != null) {
                String decryptedCookie = MoEncryptionUtils.decrypt(settings.getCustomerTokenKey(), cookie.getValue());
                String[] samlValues = StringUtils.split(decryptedCookie, "::");
                String nameId = null;
                String sessionIndex = null;
                // With fewer than two parts, no logout request is sent and control falls to the
                // plain redirect at the end of the method.
                if (samlValues.length >= 2) {
                    nameId = samlValues[0];
                    sessionIndex = samlValues[1];
                    MoHttpUtils.clearCookie(MoPluginConstants.SAML_COOKIE.getKey(), request, response);
                    // A configured Jira custom logout URL replaces the relay state, so the IdP
                    // returns the user there once it finishes.
                    relayState = StringUtils.isNotBlank(settings.getJiraCustomLogoutURL())
                            ? settings.getJiraCustomLogoutURL()
                            : relayState;
                    // Storing "jira" in the application cookie lets doPost route the IdP's later
                    // LogoutResponse back to the Jira handler.
                    addApplicationCookie(request, response, "jira");
                    moSAMLManager.createLogoutRequestAndRedirect(request, response, nameId, sessionIndex, relayState,
                            idpConfig);
                    return;
                }
            }
            // Without a usable SAML cookie, only the local redirect happens: the relay state if
            // isApplicationUrl accepts it, else the logout page.
            MoSAMLManager.httpRedirect(response, getRedirectTarget(relayState, settings.getLogoutPageUrl()));
        }
    }

    /**
     * Returns url only when isApplicationUrl accepts it; a blank url always yields defaultUrl.
     */
    private String getRedirectTarget(String url, String defaultUrl) {
        return isApplicationUrl(url) ? url : defaultUrl;
    }

    /**
     * Accepts a URL in three ways. The first is a path starting with a single '/' and containing
     * no backslash, so "/secure/Dashboard.jspa" passes while "//host/x" and "/a\b" fail this test.
     * The second is an exact, case-insensitive match with a non-blank configured URL. The third is
     * the base URL itself, or a URL continuing it with '/' or '?'.
     */
    private boolean isApplicationUrl(String url) {
        if (StringUtils.isBlank(url)) {
            return false;
        }
        if (StringUtils.startsWith(url, "/") && !StringUtils.startsWith(url, "//")
                && !StringUtils.contains(url, "\\")) {
            return true;
        }
        // The JSD login URL appears both bare and with "&logout=true", so the JSD handlers'
        // default target counts as an application URL.
        String[] configuredUrls = { settings.getLogoutPageUrl(), settings.getLoginPageUrl(),
                settings.getJSDLoginPageUrl(), settings.getJSDLoginPageUrl() + "&logout=true",
                settings.getJiraCustomLogoutURL(), settings.getJsdCustomLogoutURL() };
        for (String configuredUrl : configuredUrls) {
            if (StringUtils.isNotBlank(configuredUrl) && StringUtils.equalsIgnoreCase(url, configuredUrl)) {
                return true;
            }
        }
        // A trailing slash is removed so that base URL B matches "B/browse/X" and "B?x=1", while
        // "B.other" fails because the next character must be '/' or '?'. A blank base URL makes
        // this step reject every URL.
        String baseUrl = StringUtils.removeEnd(settings.getBaseUrl(), "/");
        return StringUtils.isNotBlank(baseUrl) && (StringUtils.equalsIgnoreCase(url, baseUrl)
                || StringUtils.startsWithIgnoreCase(url, baseUrl + "/")
                || StringUtils.startsWithIgnoreCase(url, baseUrl + "?"));
    }

    /**
     * Sets the application cookie that doPost reads to choose the handler after the IdP's
     * response. The cookie is built for the current request URL, and the remember-me setting is
     * passed to createCookie.
     */
    private void addApplicationCookie(HttpServletRequest request, HttpServletResponse response,
            String applicationName) {
        Cookie applicationCookie = MoHttpUtils.createCookie(request.getRequestURL().toString(),
                MoPluginConstants.APPLICATION_COOKIE.getKey(), applicationName, true,
                settings.getRememberMeCookieEnabled());
        MoHttpUtils.addCookie(response, applicationCookie);
    }

    /**
     * Mirrors handleSAMLLogout using the JSD custom URL, template and "jsd" cookie value. Its
     * default target is the JSD login URL with "&logout=true".
     */
    private void handleJSDSAMLLogout(HttpServletRequest request, HttpServletResponse response, String relayState,
            MoIDPConfig idpConfig) throws IOException {
        LOGGER.debug("Logout Servlet: handleSAMLLogout called");
        LOGGER.debug("Relay State in LogoutServlet..." + relayState);
        LOGGER.debug("SAML Response " + request.getParameter("SAMLResponse"));
        if (StringUtils.isNotBlank(request.getParameter("SAMLResponse"))) {
            LOGGER.debug("LogoutResponse Found");
            if (!StringUtils.isEmpty(settings.getJsdCustomLogoutURL()) || (settings.getEnableJSDLogoutTemplate()
                    && (!StringUtils.isBlank(settings.getJsdLogoutTemplate())))) {
                if (BooleanUtils.toBoolean(settings.getEnableJSDLogoutTemplate())
                        && StringUtils.isNotBlank(settings.getJsdLogoutTemplate())) {

                    LOGGER.debug("Redirect to logout template");
                    if (StringUtils.isNotEmpty(request.getParameter("RelayState"))) {
                        redirectToLogoutTemplate(response, request.getParameter("RelayState"), "jsd");
                    } else {
                        redirectToLogoutTemplate(response, relayState, "jsd");
                    }
                    return;
                } else {
                    LOGGER.debug("Redirecting to custom logout url: " + settings.getJsdCustomLogoutURL());
                    MoSAMLManager.httpRedirect(response, settings.getJsdCustomLogoutURL());
                    return;
                }
            }

            if (StringUtils.isNotEmpty(request.getParameter("RelayState"))) {
                LOGGER.debug("Logout Servlet: handleSAMLLogout: RelayState in SAMLResponse : "
                        + request.getParameter("RelayState"));
                // A RelayState equal to the JSD logout target sends the user to the general login
                // page from settings, not to the JSD login page.
                if (StringUtils.equalsIgnoreCase(request.getParameter("RelayState"),
                        settings.getJSDLoginPageUrl() + "&logout=true")) {
                    MoSAMLManager.httpRedirect(response, settings.getLoginPageUrl());
                } else {
                    MoSAMLManager.httpRedirect(response, getRedirectTarget(request.getParameter("RelayState"),
                            settings.getJSDLoginPageUrl() + "&logout=true"));
                }
                return;
            } else if (StringUtils.isNotEmpty(relayState)) {
                MoSAMLManager.httpRedirect(response,
                        getRedirectTarget(relayState, settings.getJSDLoginPageUrl() + "&logout=true"));
                return;
            }
        } else if (StringUtils.isNotBlank(request.getParameter("SAMLRequest"))) {
            try {
                Authenticator authenticator = SecurityConfigFactory.getInstance().getAuthenticator();
                authenticator.logout(request, response);
                moSAMLManager.createLogoutResponseAndRedirect(request, response, idpConfig);
                return;
            } catch (AuthenticatorException e) {
                LOGGER.error("AuthenticatorException occurred while creating logout response.", e);
            }
        } else {
            Cookie cookie = MoHttpUtils.getCookie(MoPluginConstants.SAML_COOKIE.getKey(), request);
            if (cookie != null) {
                String decryptedCookie = MoEncryptionUtils.decrypt(settings.getCustomerTokenKey(), cookie.getValue());
                String[] samlValues = StringUtils.split(decryptedCookie, "::");
                String nameId = null;
                String sessionIndex = null;
                if (samlValues.length >= 2) {
                    nameId = samlValues[0];
                    sessionIndex = samlValues[1];
                    MoHttpUtils.clearCookie(MoPluginConstants.SAML_COOKIE.getKey(), request, response);
                    // A configured JSD custom logout URL replaces the relay state the IdP will
                    // return the user to.
                    relayState = StringUtils.isNotBlank(settings.getJsdCustomLogoutURL())
                            ? settings.getJsdCustomLogoutURL()
                            : relayState;
                    // Storing "jsd" in the application cookie makes doPost pick the JSD handler
                    // when the IdP's LogoutResponse arrives.
                    addApplicationCookie(request, response, "jsd");
                    moSAMLManager.createLogoutRequestAndRedirect(request, response, nameId, sessionIndex, relayState,
                            idpConfig);
                    return;

                }
            }
            MoSAMLManager.httpRedirect(response,
                    getRedirectTarget(relayState, settings.getJSDLoginPageUrl() + "&logout=true"));
        }

    }

    /**
     * Renders the JSD logout template with the JSD login URL as baseUrl and writes the HTML into
     * the response. Errors are logged without the exception.
     */
    private void redirectToJSDLogoutTemplate(HttpServletResponse response, String returnTo) {

        try {
            String baseURL = "";
            baseURL = settings.getJSDLoginPageUrl();
            Map<String, Object> context = new HashMap<>();
            context.put("baseUrl", baseURL);
            String result = renderer.renderFragment(settings.getJsdLogoutTemplate(), context);
            response.setContentType("text/html;charset=utf-8");
            response.getWriter().write(result);
        } catch (Exception e) {
            LOGGER.error("Error occurred while redirecting to logout template.");
        }
    }

    /**
     * Writes the rendered template as the HTML body of the response; no HTTP redirect is sent. The
     * template context carries only baseUrl, and errors are logged without the exception.
     */
    private void redirectToLogoutTemplate(HttpServletResponse response, String returnTo, String application) {
        try {
            // An application of "jira", ignoring case, takes the Jira base URL and template, and
            // any other value takes the JSD login URL and JSD template.
            String baseURL = StringUtils.equalsIgnoreCase(application, "jira") ? settings.getBaseUrl()
                    : settings.getJSDLoginPageUrl();
            Map<String, Object> context = new HashMap<>();
            context.put("baseUrl", baseURL);
            String logoutTemplate = StringUtils.equalsIgnoreCase(application, "jira") ? settings.getJiraLogoutTemplate()
                    : settings.getJsdLogoutTemplate();
            String result = renderer.renderFragment(logoutTemplate, context);
            response.setContentType("text/html;charset=utf-8");
            response.getWriter().write(result);
        } catch (Exception e) {
            LOGGER.error("Error occured while redirecting to logout template.");
        }
    }

    public void setSettings(MoSAMLSettings settings) {
        this.settings = settings;
    }

    public MoSAMLManager getMoSAMLManager() {
        return moSAMLManager;
    }

    public void setMoSAMLManager(MoSAMLManager moSAMLManager) {

    }

    public VelocityTemplateRenderer getRenderer() {
        return renderer;
    }

    public void setRenderer(VelocityTemplateRenderer renderer) {
        this.renderer = renderer;
    }

    public MoPluginHandler getPluginHandler() {
        return pluginHandler;
    }

    public void setPluginHandler(MoPluginHandler pluginHandler) {
        this.pluginHandler = pluginHandler;
    }
}
