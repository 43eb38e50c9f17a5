/*
 * The GET and POST handlers share one gate: both resolve the IdP through getIdpConfig and check
 * the licence, and on failure they redirect to the host login before any SAML work. GET only works
 * out a relay state and hands it with the IdP to SAMLService, which builds and sends the request.
 * POST runs one chain inside a single try block. It reads the response, then derives a username
 * from the mapped attributes, optionally reshaping it by regex or replacing it through an email
 * lookup. It then finds, creates or updates the user, sets two cookies, and opens the session
 * through SAMLAuthenticationService before the final redirect. Any exception in that chain,
 * including a thrown MoSAMLException, ends in the catch block's error page or login redirect.
 */
package com.lanvirio.sso.saml.servlet;

import com.atlassian.annotations.security.UnrestrictedAccess;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.lanvirio.sso.saml.MoSAMLException;
import com.lanvirio.sso.saml.model.IDPConfig;
import com.lanvirio.sso.saml.MoSAMLResponse;
import com.lanvirio.sso.saml.service.PluginConfigService;
import com.lanvirio.sso.saml.service.PluginLicenseService;
import com.lanvirio.sso.saml.service.PluginSettingsService;
import com.lanvirio.sso.saml.service.PluginUserService;
import com.lanvirio.sso.saml.service.SAMLAuthenticationService;
import com.lanvirio.sso.saml.service.SAMLService;
import com.lanvirio.sso.saml.utils.EncryptionUtils;

import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.AllArgsConstructor;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Single sign-on at /plugins/servlet/saml/auth?idp=...&return_to=...: GET sends the AuthnRequest to the IdP,
 * POST (the assertion consumer) reads the IdP's response, finds, creates or updates the user and signs them
 * in. Without an idp parameter the first configured IdP is used, else the default one. A failed sign-in shows the
 * error-message template when it is enabled, else the host's login form.
 */
@AllArgsConstructor
@UnrestrictedAccess
public class SAMLLoginServlet extends HttpServlet {
    private static final Logger log = LoggerFactory.getLogger(SAMLLoginServlet.class);

    private final PluginSettingsService pluginSettingsService;
    private final PluginLicenseService pluginLicenseService;
    private final PluginConfigService pluginConfigService;
    private final SAMLService samlService;
    private final PluginUserService pluginUserService;
    private final SAMLAuthenticationService samlAuthenticationService;
    private final TemplateRenderer templateRenderer;

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        IDPConfig idpConfig = getIdpConfig(request);
        // A missing IdP and an IdP whose SSO URL is blank both arrive here as null.
        if (idpConfig == null || !pluginLicenseService.isValidLicense()) {
            response.sendRedirect(pluginSettingsService.getLoginPageUrl());
            return;
        }
        // The first non-blank value wins: the return_to parameter, then the saved relay state,
        // then the SP base URL. With no return_to and a blank saved relay state, the request
        // carries the SP base URL.
        String relayState = StringUtils.defaultIfBlank(request.getParameter("return_to"),
                StringUtils.defaultIfBlank(pluginSettingsService.getRelayState(), pluginSettingsService.getSpBaseUrl()));
        samlService.createAuthnRequestAndRedirect(request, response, relayState, idpConfig);
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        IDPConfig idpConfig = getIdpConfig(request);
        if (idpConfig == null || !pluginLicenseService.isValidLicense()) {
            response.sendRedirect(pluginSettingsService.getLoginPageUrl());
            return;
        }
        try {
            MoSAMLResponse samlResponse = samlService.readSAMLResponse(request, idpConfig);
            // The relay state is made non-blank here because the redirect at the end calls
            // startsWith on it, and the user lookup receives it.
            if (StringUtils.isBlank(samlResponse.getRelayStateURL())) {
                samlResponse.setRelayStateURL(pluginSettingsService.getSpBaseUrl());
            }
            // Each value is the trimmed first value of its attribute, or null when the response
            // lacks the attribute or it has no values.
            String username = first(samlResponse, idpConfig.getUsernameAttribute());
            String email = first(samlResponse, idpConfig.getEmailAttribute());
            if (BooleanUtils.isTrue(idpConfig.getRegexPatternEnabled()) && username != null) {
                username = usernameFromRegex(idpConfig.getRegexPattern(), username);
            }
            if (StringUtils.equalsIgnoreCase(idpConfig.getLoginUserAttribute(), "email")) {
                // The email lookup overrides the asserted name only when it returns a non-blank
                // name; otherwise the attribute value stays.
                username = StringUtils.defaultIfBlank(pluginUserService.findUserByEmail(email), username);
            }
            // A blank username skips the lookup, and the check below then throws, so no user is
            // created with an empty name.
            User user = StringUtils.isBlank(username) ? null
                    : pluginUserService.findApplicationSpecificUser(username, samlResponse.getRelayStateURL());
            if (user == null) {
                if (StringUtils.isBlank(username) || BooleanUtils.isTrue(idpConfig.getRestrictUserCreation())) {
                    throw new MoSAMLException(MoSAMLException.SAMLErrorCode.USER_CREATION_DISABLED);
                }
                pluginUserService.createUser(username, email, samlResponse, idpConfig);
            } else {
                // Reactivation happens only for an inactive user with auto-activation on. The
                // update below runs for every found user, active or not.
                if (!user.isActive() && BooleanUtils.isTrue(pluginSettingsService.getAutoActivateUser())) {
                    pluginUserService.reactivateUser(user);
                }
                pluginUserService.updateUser(user, email, samlResponse, idpConfig);
                // The session is opened under the stored user's name rather than the name derived
                // from the response.
                username = user.getName();
            }
            addCookie(response, "samlsso_idp.key", idpConfig.getIdpId());
            // The value is the NameID and session index joined by "::" and encrypted with the
            // customer token key. The shown encryptString returns null when encryption throws a
            // RuntimeException.
            addCookie(response, "SAMLCOOKIE", EncryptionUtils.encryptString(samlResponse.getNameId() + "::"
                    + samlResponse.getSessionIndex(), pluginSettingsService.getCustomerTokenKey()));
            samlAuthenticationService.createUserSessionAndRedirect(username, request, response, samlResponse,
                    BooleanUtils.isTrue(idpConfig.getApplicationGroupEnrollment()));
            String relayState = samlResponse.getRelayStateURL();
            String spBaseUrl = pluginSettingsService.getSpBaseUrl();
            if (!response.isCommitted()) {
                // An address is followed only on this server or when it is the relay state the admin saved.
                response.sendRedirect(!relayState.startsWith("http") ? spBaseUrl + StringUtils.prependIfMissing(relayState, "/")
                        : relayState.equals(spBaseUrl) || relayState.startsWith(spBaseUrl + "/")
                        || relayState.equals(pluginSettingsService.getRelayState()) ? relayState : spBaseUrl);
            }
        } catch (Exception e) {
            log.error("Single sign-on with IdP {} failed", idpConfig.getIdpId(), e);
            // When the template is enabled, it is written as the response body with only baseUrl
            // in its model, and the return skips the login redirect.
            if (BooleanUtils.isTrue(pluginSettingsService.getEnableErrorMsgTemplate())) {
                response.setContentType("text/html;charset=utf-8");
                response.getWriter().write(templateRenderer.renderFragment(pluginSettingsService.getErrorMsgTemplate(),
                        Map.of("baseUrl", pluginSettingsService.getBaseUrl())));
                return;
            }
            response.sendRedirect(pluginSettingsService.getLoginPageUrl() + "?error=true");
        }
    }

    /** The IdP named by the idp parameter, else the first configured one, else the default IdP; null if none. */
    private IDPConfig getIdpConfig(HttpServletRequest request) {
        List<String> idpList = pluginSettingsService.getIdPList();
        String idpId = StringUtils.defaultIfBlank(request.getParameter("idp"),
                idpList.isEmpty() ? PluginSettingsService.DEFAULT_IDP_ID : idpList.get(0));
        IDPConfig idpConfig = pluginConfigService.buildIdpConfigForIdpId(idpId);
        // A configuration without an SSO URL counts as absent, so both handlers treat it like an
        // unknown IdP.
        return idpConfig == null || StringUtils.isBlank(idpConfig.getSsoUrl()) ? null : idpConfig;
    }

    /** The joined capture groups of the regex's first match in the user name (the whole match without groups); unchanged without a match. */
    private static String usernameFromRegex(String regexPattern, String username) {
        // A null or blank pattern becomes "", which matches the empty string at the start with no
        // groups. The result is then empty, and the original name comes back from the last line.
        Matcher matcher = Pattern.compile(StringUtils.trimToEmpty(regexPattern)).matcher(username);
        if (!matcher.find()) {
            return username;
        }
        StringBuilder result = new StringBuilder(matcher.groupCount() == 0 ? matcher.group() : "");
        for (int group = 1; group <= matcher.groupCount(); group++) {
            // A group that took no part in the match yields null, and null is appended as "".
            result.append(StringUtils.defaultString(matcher.group(group)));
        }
        return StringUtils.defaultIfEmpty(result.toString(), username);
    }

    private static String first(MoSAMLResponse samlResponse, String attribute) {
        String[] values = samlResponse.getAttributes().get(attribute);
        return values != null && values.length > 0 ? StringUtils.trim(values[0]) : null;
    }

    /**
     * The cookie has no max age set, so it is a browser-session cookie. It is visible to every
     * path on the host and hidden from scripts.
     */
    private static void addCookie(HttpServletResponse response, String name, String value) {
        Cookie cookie = new Cookie(name, value);
        cookie.setPath("/");
        cookie.setHttpOnly(true);
        response.addCookie(cookie);
    }
}
