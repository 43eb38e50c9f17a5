/*
 * Runs SAML single logout for any caller, signed in or not. A GET can first store a
 * conn_redirect_url value in a redirectURL cookie. GET and POST then look up the IdP through the
 * samlsso_idp.key cookie and answer an IdP's SAMLRequest, start a logout request built from the
 * encrypted SAMLCOOKIE, or fall back to the login page. On POST, a redirectURL cookie that passes
 * isSafeRedirect wins over all of this. Cookies are removed by sending them back with path "/" and
 * max age 0.
 */
package com.lanvirio.sso.saml.servlet;

import com.atlassian.annotations.security.UnrestrictedAccess;
import com.atlassian.crowd.manager.property.PropertyManager;
import com.lanvirio.sso.saml.model.IDPConfig;
import com.lanvirio.sso.saml.service.PluginConfigService;
import com.lanvirio.sso.saml.service.PluginLicenseService;
import com.lanvirio.sso.saml.service.PluginSettingsService;
import com.lanvirio.sso.saml.service.SAMLService;
import com.lanvirio.sso.saml.utils.EncryptionUtils;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import lombok.AllArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@AllArgsConstructor
@UnrestrictedAccess
public class SAMLLogoutServlet extends HttpServlet {
    private static final Logger log = LoggerFactory.getLogger(SAMLLogoutServlet.class);

    private final PropertyManager propertyManager;
    private final PluginLicenseService pluginLicenseService;
    private final SAMLService samlService;
    private final PluginSettingsService pluginSettingsService;
    private final PluginConfigService pluginConfigService;

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        log.info("SAML Logout :doGet called");
        // The value is stored without a check here; doPost validates it with isSafeRedirect before
        // redirecting to it.
        String redirectURL = request.getParameter("conn_redirect_url");
        if(StringUtils.isNotBlank(redirectURL)) {
            Cookie cookie = new Cookie("redirectURL", redirectURL);
            // Path "/" lets later requests to this servlet see the cookie and matches the path
            // clearCookie uses to delete it.
            cookie.setPath("/");
            response.addCookie(cookie);
        }
        handleSAMLLogout(request, response, Boolean.FALSE);
    }


    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        log.info("SAML Logout :doPost called");
        // The cookie is cleared whether or not it passes the check, and an unsafe value falls
        // through to normal logout handling.
        Cookie redirectURL = getCookie(request,"redirectURL");
        if(redirectURL != null) {
            String sloRedirect = redirectURL.getValue();
            clearCookie(request, response, "redirectURL");
            if (isSafeRedirect(request, sloRedirect)) {
                log.debug("Redirecting to  : "+sloRedirect);
                response.sendRedirect(sloRedirect);
                return;
            }
        }
        handleSAMLLogout(request, response, Boolean.TRUE);
    }

    private void handleSAMLLogout(HttpServletRequest request, HttpServletResponse response, Boolean isPostRequest) throws IOException {
        log.info("SAML Logout : handleSAMLLogout called");
        IDPConfig idpConfig;
        // Without this cookie the config lookup gets an empty id, and a null config leads to the
        // login-page fallback below.
        Cookie logoutcookie = getCookie(request,"samlsso_idp.key");
        String idpId = StringUtils.EMPTY;
        if(logoutcookie != null) {
            idpId = logoutcookie.getValue();
        }
        log.debug("IDP ID= "+idpId);
        idpConfig = pluginConfigService.buildIdpConfigForIdpId(idpId);

        // Cleared before branching, so every path below removes the IdP key cookie.
        clearCookie(request, response, "samlsso_idp.key");
        // do SLO flow if SLO url is not empty
        if (idpConfig == null || !pluginLicenseService.isCustomerRegistered() || StringUtils.isBlank(idpConfig.getSloUrl())) {
            if(idpConfig != null && StringUtils.isBlank(idpConfig.getSloUrl())) {
                log.debug("SLO url is not configured for IDP");
            }
            clearCookie(request, response, "SAMLCOOKIE");
            response.sendRedirect(pluginSettingsService.getLoginPageUrl());
            return;
        }

        log.debug("SAML Logout :customer is registered and slo configured");
        // check if request is for logout
        if (StringUtils.isNotBlank(request.getParameter("SAMLRequest"))) {
            try {
                log.debug("SAML Logout :logout request");
                samlService.createLogoutResponseAndRedirect(request, response, isPostRequest, idpConfig);
                return;
            } catch (Exception e) {
                log.error("An error occurred while executing logout request and redirecting", e);
            }
        } else {
            Cookie cookie = getCookie(request,"SAMLCOOKIE");
            if (cookie != null) {
                log.debug("SAML Cookie found");
                // The decrypted value holds nameId and session index joined by "::", and split
                // treats each ':' as a separator, so "alice::idx42" gives ["alice", "idx42"].
                String decryptedCookie = EncryptionUtils.decrypt(this.pluginSettingsService.getCustomerTokenKey(), cookie.getValue());
                String[] samlValues = StringUtils.split(decryptedCookie, "::" );
                String nameId = samlValues[0];
                String sessionIndex = samlValues[1];
                clearCookie(request, response, "SAMLCOOKIE");
                samlService.createLogoutRequestAndRedirect(request, response, nameId, sessionIndex, idpConfig);
                return;
            }
        }
        clearCookie(request, response, "SAMLCOOKIE");
        response.sendRedirect(pluginSettingsService.getLoginPageUrl());
    }

    /**
     * Acts only when the browser sent the cookie; the path is set to "/" because incoming cookies
     * carry no path and deletion must match the path used when setting them.
     */
    public void clearCookie(HttpServletRequest request, HttpServletResponse response, String cookieName) {
        Cookie cookie = getCookie(request, cookieName);
        if (cookie != null) {
            cookie.setPath("/");
            cookie.setMaxAge(0);
            response.addCookie(cookie);
        }
    }
    private boolean isSafeRedirect(HttpServletRequest request, String url) {
        try {
            URI uri = new URI(url);
            if (uri.getScheme() == null && uri.getHost() == null) {
                return !url.startsWith("//") && !url.contains("\\");
            }
            // Connected applications share the SSO cookie domain, so their hosts are allowed too.
            String ssoDomain = StringUtils.removeStart(propertyManager.getCookieConfiguration().getDomain(), ".");
            return ("http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme()))
                    && (request.getServerName().equalsIgnoreCase(uri.getHost()) || StringUtils.isNotBlank(ssoDomain)
                    && (ssoDomain.equalsIgnoreCase(uri.getHost()) || StringUtils.endsWithIgnoreCase(uri.getHost(), "." + ssoDomain)));
        } catch (URISyntaxException e) {
            return false;
        }
    }

    /**
     * Returns the first cookie with that exact name, or null when the request has no cookies or no
     * match.
     */
    private Cookie getCookie(HttpServletRequest request, String name) {
        Cookie[] cookies = request.getCookies();
        if (cookies != null) {
            for (Cookie cookie : cookies) {
                if (name.equals(cookie.getName())) {
                    return cookie;
                }
            }
        }
        return null;
    }
}
