/*
 * Ends a user's SAML session on logout, for both GET and POST requests. Each entry point picks an
 * IdP configuration: the value of the logout cookie builds one through MoPluginHandler, and
 * otherwise the injected idpConfig is used. It stores that configuration as a request attribute,
 * then either calls handleSAMLLogout or clears the plugin cookies and shows the configured logout
 * template, custom URL or a settings page. handleSAMLLogout reads the attribute back, so it must
 * be set before the call. The method then answers an IdP logout response, answers an IdP logout
 * request, or starts an SP logout request from the SAML cookie. Redirect targets taken from
 * request parameters pass through isAllowedRedirect first.
 */
package com.lanvirio.sso.saml.confluence.servlet;

import com.atlassian.annotations.security.UnrestrictedAccess;
import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;
import com.atlassian.confluence.security.websudo.DefaultWebSudoManager;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.seraph.auth.Authenticator;
import com.atlassian.seraph.auth.AuthenticatorException;
import com.atlassian.seraph.config.SecurityConfigFactory;
import com.lanvirio.sso.saml.confluence.MoConstants;
import com.lanvirio.sso.saml.confluence.MoPluginHandler;
import com.lanvirio.sso.saml.confluence.MoSAMLManager;
import com.lanvirio.sso.saml.confluence.MoSAMLSettings;
import com.lanvirio.sso.saml.dto.MoIDPConfig;
import com.lanvirio.sso.saml.utils.MoEncryptionUtils;

import java.io.IOException;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class MoSAMLLogoutServlet extends HttpServlet {

    private MoSAMLSettings settings;
    private MoSAMLManager samlManager;
    private DefaultWebSudoManager  defaultWebSudoSessionManager;
    /**
     * Default IdP configuration for requests whose logout cookie is absent or blank in doGet, and
     * the fallback in handleSAMLLogout when no request attribute was set.
     */
    private MoIDPConfig idpConfig;
    private static Log LOGGER = LogFactory.getLog(MoSAMLLogoutServlet.class);
    /**
     * Request attribute key that carries the IdP chosen for this request into handleSAMLLogout.
     * This leaves the shared idpConfig field untouched, since one servlet instance serves all
     * requests.
     */
    private static final String IDP_CONFIG_ATTRIBUTE = MoSAMLLogoutServlet.class.getName() + ".idpConfig";
    @Autowired
    public MoSAMLLogoutServlet(final MoSAMLSettings settings,
                               final MoSAMLManager samlManager,
                               final DefaultWebSudoManager defaultWebSudoSessionManager,final MoIDPConfig idpConfig) {
        this.settings = settings;
        this.samlManager = samlManager;
        this.defaultWebSudoSessionManager = defaultWebSudoSessionManager;
        this.idpConfig=idpConfig;
    }

    @UnrestrictedAccess
    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        LOGGER.debug("SAML logout Setvlet : doGet called!");
        // The logout cookie carries the IdP identifier. When it is present and not blank, it
        // selects the IdP for this request. Otherwise the idpConfig field is used.
        Cookie logoutCookie=getCookie(request, MoConstants.MoPluginConstants.LOGOUTCOOKIE.getKey());
        String idp="";
        if(logoutCookie!=null)
        {
            idp= logoutCookie.getValue();
        }
        // Local copy, so choosing a per-request IdP never changes the field.
        MoIDPConfig idpConfig = this.idpConfig;
        if(StringUtils.isNotBlank(idp)) { idpConfig = MoPluginHandler.constructIdpConfigObject(idp);
            }
        request.setAttribute(IDP_CONFIG_ATTRIBUTE, idpConfig);

        // return_to is only used below after it passes isAllowedRedirect; a rejected or blank
        // value is replaced by the login page URL as the relay state.
        String returnTo = request.getParameter("return_to");
        // Based on the the slo url we are redirecting
        if (StringUtils.isNotBlank(idpConfig.getSloUrl())) {
            LOGGER.debug("SLO is not blank. Return_to: " + returnTo);
            if (StringUtils.isNotBlank(returnTo) && isAllowedRedirect(returnTo)) {
                handleSAMLLogout(request, response, returnTo);
            } else {
                handleSAMLLogout(request, response, settings.getLoginPageUrl());
            }
        } else {
            // Since SLO is not defined redirecting to custom logout template if SLO not
            // defined
            if (settings.getEnablelogoutTemplate()) {
                LOGGER.debug("Logout Servlet: Redirecting to the Custom Logout Template");
                clearCookie(request, response, MoConstants.MoPluginConstants.SAMLCOOKIE.getKey());
                clearCookie(request, response, MoConstants.MoPluginConstants.LOGOUTCOOKIE.getKey());
                redirectToCustomLogoutTemplate(response, request);
            } else {
                // Redirecting to the Custom Logout URL if it is there.
                if (StringUtils.isNotBlank(settings.getCustomLogoutURL())) {
                    LOGGER.debug("Logout Servlet: Redirecting to the Custom Logout URL");
                    clearCookie(request, response, MoConstants.MoPluginConstants.SAMLCOOKIE.getKey());
                    clearCookie(request, response, MoConstants.MoPluginConstants.LOGOUTCOOKIE.getKey());
                    MoSAMLManager.httpRedirect(response, settings.getCustomLogoutURL());
                } else if (getCookie(request, MoConstants.MoPluginConstants.SAMLCOOKIE.getKey()) != null && getCookie(request,MoConstants.MoPluginConstants.LOGOUTCOOKIE.getKey())!=null) {
                    clearCookie(request, response, MoConstants.MoPluginConstants.SAMLCOOKIE.getKey());
                    clearCookie(request, response, MoConstants.MoPluginConstants.LOGOUTCOOKIE.getKey());
                    MoSAMLManager.httpRedirect(response, settings.getLogoutPageUrl());
                } else {
                    MoSAMLManager.httpRedirect(response, settings.getLoginPageUrl());
                }
            }
        }
    }
    // This method handles the POST logout request.
    @UnrestrictedAccess
    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {

        LOGGER.debug("SAML logout Setvlet : doPost called!");
        // A RelayState that fails isAllowedRedirect is set to null, so the flows below fall back
        // to the logout page or the template.
        String relayState = request.getParameter("RelayState");
        if (StringUtils.isNotBlank(relayState) && !isAllowedRedirect(relayState)) {
            LOGGER.debug("RelayState does not point to this application and is ignored");
            relayState = null;
        }
        // When logout redirect is off and the backdoor is on, "?saml_sso=false" is appended to the
        // logout page URL used below.
        String disableAutoRedirect = "";
        if (!settings.getEnableLogoutRedirect() && settings.getBackdoorEnabled()) {
            disableAutoRedirect = "?saml_sso=false";
        }

        Cookie logoutCookie = getCookie(request, MoConstants.MoPluginConstants.LOGOUTCOOKIE.getKey());
        // Unlike doGet, any logout cookie, blank value included, selects the SAML path here;
        // without one, the cookies are cleared and no IdP call is made.
        if(logoutCookie!=null)
        { MoIDPConfig idpConfig = MoPluginHandler.constructIdpConfigObject(logoutCookie.getValue()); // the user's IdP, as in doGet
          request.setAttribute(IDP_CONFIG_ATTRIBUTE, idpConfig);
          if (StringUtils.isNotBlank(relayState)) {
                handleSAMLLogout(request, response, relayState);
            } else {
                handleSAMLLogout(request, response, settings.getLogoutPageUrl() + disableAutoRedirect);
            }
        }
        else {
            // This branch needs both the enable flag and a non-empty template, whereas doGet
            // checks only the flag.
            if (settings.getEnablelogoutTemplate() && StringUtils.isNotEmpty(settings.getLogoutTemplate())) {
                LOGGER.debug("Logout Servlet: Redirecting to the Custom Logout Template");
                clearCookie(request, response, MoConstants.MoPluginConstants.SAMLCOOKIE.getKey());
                clearCookie(request, response, MoConstants.MoPluginConstants.LOGOUTCOOKIE.getKey());
                redirectToCustomLogoutTemplate(response, request);
            } else if (StringUtils.isNotBlank(settings.getCustomLogoutURL())) {
                LOGGER.debug("Logout Servlet: Redirecting to the Custom Logout URL");
                clearCookie(request, response, MoConstants.MoPluginConstants.SAMLCOOKIE.getKey());
                clearCookie(request, response, MoConstants.MoPluginConstants.LOGOUTCOOKIE.getKey());
                MoSAMLManager.httpRedirect(response, settings.getCustomLogoutURL());
            } else if (StringUtils.isNotBlank(relayState)) {
                MoSAMLManager.httpRedirect(response, relayState);
            } else {
                MoSAMLManager.httpRedirect(response, settings.getLogoutPageUrl() + disableAutoRedirect);
            }
        }
    }

    /**
     * Finishes logout for the IdP in the request attribute, using relayState as the target passed
     * in by the caller. It returns early from the SAMLResponse, SAMLRequest and SAML-cookie flows
     * once a redirect or reply is sent. Any case that does not return reaches the template or
     * login-page redirect at the end.
     */
    private void handleSAMLLogout(HttpServletRequest request, HttpServletResponse response, String relayState)
            throws IOException {
        MoIDPConfig idpConfig = (MoIDPConfig) request.getAttribute(IDP_CONFIG_ATTRIBUTE);
        if (idpConfig == null) {
            idpConfig = this.idpConfig;
        }

        // The web sudo session is ended only when the feature is enabled and the current session
        // holds a valid one.
        if (defaultWebSudoSessionManager.isEnabled() && defaultWebSudoSessionManager.hasValidSession(request.getSession())) {
            LOGGER.debug("Valid Websudo Session");
            defaultWebSudoSessionManager.invalidateSession(request, response);
            LOGGER.debug("After invalidating session " + defaultWebSudoSessionManager.hasValidSession(request.getSession()));
        }
        // The logout cookie is cleared before branching, so every flow below drops it.
        clearCookie(request, response, MoConstants.MoPluginConstants.LOGOUTCOOKIE.getKey());
        // To handle the flow when the idp redirect to default logout
        if (StringUtils.isNotBlank(request.getParameter("SAMLResponse"))) {

            // && binds tighter than ||, so this reads: custom URL non-empty, or (template enabled
            // and template non-blank).
            if (!StringUtils.isEmpty(settings.getCustomLogoutURL())
                    || BooleanUtils.toBoolean(settings.getEnablelogoutTemplate())
                    && !StringUtils.isBlank(settings.getLogoutTemplate())) {
                // When both a template and a custom URL are configured, the template wins.
                if (BooleanUtils.toBoolean(settings.getEnablelogoutTemplate())
                        && StringUtils.isNotBlank(settings.getLogoutTemplate())) {
                    LOGGER.debug("Redirect to logout template");
                    if (StringUtils.isNotEmpty(request.getParameter("RelayState"))) {
                        redirectToCustomLogoutTemplate(response, request);
                    } else {
                        redirectToCustomLogoutTemplate(response, request);
                    }
                } else {
                        LOGGER.debug("Redirect to custom logout url: " + settings.getCustomLogoutURL());
                        MoSAMLManager.httpRedirect(response, settings.getCustomLogoutURL());

                }
                return;
            } else if (StringUtils.isNotEmpty(request.getParameter("RelayState"))
                    && isAllowedRedirect(request.getParameter("RelayState"))) {
                LOGGER.debug("RelayState parameter found: " + request.getParameter("RelayState"));
                samlManager.httpRedirect(response, request.getParameter("RelayState"));
                return;
            } else if (StringUtils.isNotEmpty(relayState)) {
                LOGGER.debug("Relaystate is return_to: " + relayState);
                samlManager.httpRedirect(response, relayState);
                return;
            }
        } else if (StringUtils.isNotBlank(request.getParameter("SAMLRequest"))) {
            try {
                LOGGER.debug("SAML Request found!");
                Authenticator authenticator = SecurityConfigFactory.getInstance().getAuthenticator();
                // Log the user out locally before answering the IDP
                authenticator.logout(request, response);
                // Redirecting to IDP for logging out the user
                if (idpConfig.getSignedRequest()) {
                    samlManager.createSignedLogoutResponseAndRedirect(request, response,idpConfig);
                } else {
                    samlManager.createUnSignedLogoutResponseAndRedirect(request, response,idpConfig);
                }
                return;
            } catch (AuthenticatorException e) {
                LOGGER.error("Authenticator Exception occurred", e);
            }

        } else {
        	//Auto Redirect to IDP flow
            Cookie cookie = getCookie(request, MoConstants.MoPluginConstants.SAMLCOOKIE.getKey());
            if (cookie != null) {
                // The decrypted cookie has the form "nameId::sessionIndex".
                // StringUtils.splitByWholeSeparator splits on the whole "::" string, so
                // "alice::42" gives ["alice", "42"]. With fewer than two tokens, the cookie is
                // kept and the flow falls through.
                String decryptedCookie = MoEncryptionUtils.decrypt(settings.getCustomerTokenKey(),cookie.getValue());
                String[] samlValues = StringUtils.splitByWholeSeparator(decryptedCookie, "::");
                String nameId = null;
                String sessionIndex = null;
                if (samlValues.length >= 2) {
                    nameId = samlValues[0];
                    sessionIndex = samlValues[1];
                    clearCookie(request, response, MoConstants.MoPluginConstants.SAMLCOOKIE.getKey());
                    // A configured custom logout URL replaces the caller's relayState as the
                    // target carried in the logout request.
                    relayState = StringUtils.isNotBlank(settings.getCustomLogoutURL())
                            ? settings.getCustomLogoutURL()
                            : relayState;
                    // Redirecting to IDP
                    if (idpConfig.getSignedRequest()) {
                        samlManager.createSignedLogoutRequestAndRedirect(request, response, nameId, sessionIndex,relayState,idpConfig);
                    } else {
                        samlManager.createUnSignedLogoutRequestAndRedirect(request, response, nameId,sessionIndex,relayState,idpConfig);
                    }
                    return;
                }
            }
        }

        // Reached when a flow did not return, for example a SAMLResponse with no usable target, a
        // failed authenticator logout, or a missing or malformed SAML cookie.
        if (settings.getEnablelogoutTemplate()) {
            LOGGER.debug("redirecting to the custom logout page");
            redirectToCustomLogoutTemplate(response, request);
        } else {
            LOGGER.debug("redirecting to the login page");
            response.sendRedirect(settings.getLoginPageUrl());
        }
    }

    /**
     * Accepts a redirect target only if it is non-blank and holds no whitespace, control
     * characters or backslashes. It must also be a single-slash relative path or fall under one of
     * the four configured URLs. For example "/pages/x" passes, while "//host/x" fails the relative
     * check and must match a base URL.
     */
    private boolean isAllowedRedirect(String url) {
        if (StringUtils.isBlank(url)) {
            return false;
        }
        for (int i = 0; i < url.length(); i++) {
            char c = url.charAt(i);
            if (Character.isWhitespace(c) || Character.isISOControl(c) || c == '\\') {
                return false;
            }
        }
        if (url.startsWith("/") && !url.startsWith("//")) {
            return true;
        }
        return isUnderBaseUrl(url, settings.getSpBaseUrl())
                || isUnderBaseUrl(url, settings.getProxyBaseUrl())
                || isUnderBaseUrl(url, settings.getLoginPageUrl())
                || isUnderBaseUrl(url, settings.getLogoutPageUrl());
    }

    /**
     * Case-insensitive prefix test ending on a path boundary. A base of "X/wiki/" is trimmed to
     * "X/wiki": "X/wiki/page" passes with rest "/page", and "X/wiki?a=1" passes too. "X/wikis"
     * fails, because its rest is "s".
     */
    private boolean isUnderBaseUrl(String url, String baseUrl) {
        if (StringUtils.isBlank(baseUrl)) {
            return false;
        }
        String base = StringUtils.removeEnd(baseUrl.trim(), "/");
        if (StringUtils.isBlank(base) || !StringUtils.startsWithIgnoreCase(url, base)) {
            return false;
        }
        String rest = url.substring(base.length());
        return rest.isEmpty() || rest.startsWith("/") || rest.startsWith("?") || rest.startsWith("#");
    }

    /**
     * Returns the first cookie whose name matches exactly, or null when the request has no cookies
     * or no match.
     */
    private Cookie getCookie(HttpServletRequest request, String cookieName) {
        Cookie[] cookies = request.getCookies();
        if (cookies != null) {
            for (Cookie cookie : cookies) {
                if (cookie.getName().equals(cookieName)) {
                    return cookie;
                }
            }
        }
        return null;
    }

    // This function render custom logout template from ApacheVelocity
    public void redirectToCustomLogoutTemplate(HttpServletResponse response, HttpServletRequest request) {
        try {
            LOGGER.debug("Logout template enabled.");
            Map context = MacroUtils.defaultVelocityContext();
            context.put("baseUrl", getCurrentBaseURL(request));
            String result = VelocityUtils.getRenderedContent((CharSequence) settings.getLogoutTemplate(), context);
            LOGGER.debug("result = " + result);
            response.setContentType("text/html;charset=utf-8");
            response.getWriter().write(result);
        } catch (IOException e) {
            LOGGER.error("An error occurred while redirecting custom logout template ", e);
        }
    }

    /**
     * The proxy base URL is returned when it contains the request's server name as a substring;
     * otherwise the SP base URL is returned. For a server name "h", a proxy URL containing "h"
     * anywhere matches.
     */
    public String getCurrentBaseURL(HttpServletRequest request) {

        String serverName = request.getServerName();
        LOGGER.debug("server Name = " + serverName);
        if (StringUtils.isNotBlank(settings.getProxyBaseUrl())) {
            if (StringUtils.contains(settings.getProxyBaseUrl(), serverName)) {
                return settings.getProxyBaseUrl();
            }
        }
        return settings.getSpBaseUrl();
    }

    /**
     * Expires the cookie by sending it back with path "/" and max age 0. Nothing is sent if the
     * request did not carry a cookie by that name.
     */
    public void clearCookie(HttpServletRequest request,HttpServletResponse response, String cookieName )
    {
        Cookie cookie = getCookie(request,cookieName);
        if (cookie != null) {
            cookie.setPath("/");
            cookie.setMaxAge(0);
            response.addCookie(cookie);
        }
    }

    /**
     * Replaces the settings read by every later request on this instance.
     */
    public void setSettings(MoSAMLSettings settings) {
        this.settings = settings;
    }

    public MoIDPConfig getIdpConfig() {
        return idpConfig;
    }

    /**
     * Changes the default IdP used by doGet and by the handleSAMLLogout fallback for all later
     * requests.
     */
    public void setIdpConfig(MoIDPConfig idpConfig) {
        this.idpConfig = idpConfig;
    }
}
