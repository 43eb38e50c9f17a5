/*
 * Serves a GET request that returns the SSO login settings as JSON for client-side code. doGet
 * first refuses the request when API restriction is on and the referer does not start with the SP
 * base URL, and it returns early for one license state. It then reads most values straight from
 * MoSAMLSettings and works out a few from the request: SLO from the logout cookie, session and
 * remember-me timeouts, agent status, and the IdP matched to the username's domain. All of these
 * feed one positional MoConfigAjaxAttributes constructor, whose JSON is written as UTF-8. The
 * injected settings, handler and user manager are shared by all helpers, and the two setters can
 * swap the first two.
 */
package com.lanvirio.sso.saml.jira.servlet;

import com.atlassian.annotations.security.UnrestrictedAccess;
import com.atlassian.seraph.service.rememberme.DefaultRememberMeConfiguration;
import com.lanvirio.sso.saml.dto.MoConfigAjaxAttributes;
import com.lanvirio.sso.saml.dto.MoIDPConfig;
import com.lanvirio.sso.saml.jira.MoPluginConstants;
import com.lanvirio.sso.saml.jira.MoPluginHandler;
import com.lanvirio.sso.saml.jira.MoSAMLSettings;
import com.lanvirio.sso.saml.jira.MoUserManager;
import com.lanvirio.sso.saml.utils.MoHttpUtils;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This servlet returns the plugin's configuration as JSON.
 */
@UnrestrictedAccess
public class MoGetConfigurationServlet extends HttpServlet {

    private final Log LOGGER = LogFactory.getLog(MoGetConfigurationServlet.class);
    /**
     * Source of nearly every value in the response, and of the referer, license, domain-mapping
     * and agent-group checks; setSettings replaces it for later requests.
     */
    private MoSAMLSettings settings;
    private MoPluginHandler pluginHandler;
    private MoUserManager moUserManager;


    /**
     * All three collaborators come from the caller; moUserManager is set only here, since it has
     * no setter.
     */
    public MoGetConfigurationServlet(MoSAMLSettings settings, MoPluginHandler pluginHandler,
                                     MoUserManager moUserManager) {
        this.settings = settings;
        this.pluginHandler = pluginHandler;
        this.moUserManager = moUserManager;
    }

    /**
     * Every exception after the referer check is caught below and turns into a 500 status with no
     * JSON body. request.getSession() further down creates a session if the caller has none, so
     * each call leaves a session in place.
     */
    public void doGet(HttpServletRequest request, HttpServletResponse response) {

        LOGGER.debug("MoGetConfigurationServlet doGet called.");
        String referer = request.getHeader("referer");
        LOGGER.debug("Referer Header:" + referer);
        LOGGER.debug("sp base url: " + settings.getSpBaseUrl());
        try {
            // Restrict access if Plugin API Restriction is enabled
            if (settings.getPluginApiAccessRestriction() &&
                    !StringUtils.startsWith(referer, settings.getSpBaseUrl())) {
                // Reached when restriction is on and the referer does not begin with the SP base
                // URL. A missing referer also lands here, because StringUtils.startsWith returns
                // false for a null string, so such requests get 403 before any setting is read.
                LOGGER.error("Access Denied. API Restriction is enabled and request is not originated from the Jira.");
                response.sendError(HttpServletResponse.SC_FORBIDDEN, "Access Denied. You are not allowed to access this page.");
                return;
            }
            // When this is true, the method returns without a body or content type, leaving the
            // container's default status.
            if (settings.isEvaluationOrSubscriptionLicense()) {
                return;
            }

            MoConfigAjaxAttributes attrs;

            // check if IDP Settings configured or not
            Boolean isConfigured = false;
            // At least one entry in the IdP map, or a non-blank single SSO service URL, is enough
            // to count as configured.
            if (settings.getIdpMap().size() > 0 || StringUtils.isNotBlank(settings.getSsoServiceUrl())) {
                isConfigured = true;
            }

            // check if setting for SLO URL configured or not
            Boolean sloConfigured = isSloConfigured(request);

            // check if default login disabled
            Boolean defaultLoginDisabled = settings.getDefaultLoginDisabled();

            // check if enable backdoor login
            Boolean enableBackdoor = settings.getBackdoorEnabled();

            // check if custom logout URL is configured
            Boolean customLogoutUrlConfigured = StringUtils.isNotBlank(settings.getJiraCustomLogoutURL());
            // check if enabled to redirect to below custom logout JIRA template
            Boolean customLogoutJiraTemplateEnabled = BooleanUtils.toBoolean(settings.getEnableJiraLogoutTemplate());
            // BooleanUtils.toBoolean is null-safe, so each of these flags comes out false when the
            // stored value is unset.
            Boolean enableJiraJSDSameLogoutConfig = BooleanUtils.toBoolean(settings.getEnableJiraJSDSameLogoutConfig());
            Boolean enableJSDLogoutTemplate = BooleanUtils.toBoolean(settings.getEnableJSDLogoutTemplate());
            Boolean customLogoutJSDUrlConfigured = StringUtils.isNotBlank(settings.getJsdCustomLogoutURL());
            Boolean enableErrorMsgTemplate = BooleanUtils.toBoolean(settings.getEnableErrorMsgTemplate());

            // check if enable session timeout warning
            Boolean enableSessionTimeoutWarning = BooleanUtils.toBoolean(settings.getEnableSessionTimeoutWarning());
            // get session timeout warning
            String sessionTimeoutWarning = settings.getSessionTimeoutWarning();
            // get default session timeout warning
            long defaultSessionTimeoutWarning = request.getSession().getMaxInactiveInterval();
            // Stays -1 when the request has no Seraph remember-me cookie, which marks the value as
            // not applicable in the JSON.
            long rememberMeTimeout = -1;
            // get remember me cookie
            String rememberMeCookie = "seraph.rememberme.cookie";
            if (MoHttpUtils.getCookie(rememberMeCookie, request) != null) {
                // get default remember me timeout
                DefaultRememberMeConfiguration defaultRememberMeConfiguration = new DefaultRememberMeConfiguration();
                // Seconds are turned into whole minutes by integer division, so 90 seconds gives 1
                // and 1209600 seconds gives 20160.
                rememberMeTimeout = defaultRememberMeConfiguration.getCookieMaxAgeInSeconds() / 60;

            }

            Boolean enableAutoRedirectDelay = settings.getEnableAutoRedirectDelay();
            String adminSessionOption = settings.getAdminSessionOption();
            HashMap<String, String> idpMap = settings.getIdpMap();
            List<String> idpList = settings.getIdPList();
            List<String> ssoEnabledForSoftwareIdpList = settings.getSsoEnabledForSoftwareIdPList();
            // These lists go out as stored. The domain-mapping flag worked out next is true only
            // when the setting is on and more than one IdP exists, so a single IdP never turns it
            // on.
            List<String> ssoEnabledForServiceDeskIdpList = settings.getSsoEnabledForServiceDeskIdPList();
            // check if domain mapping enabled or not
            Boolean useDomainMapping = settings.getUseDomainMapping() && idpList.size() > 1;
            // The optional username query parameter drives two lookups. When agents are enabled,
            // getUserType tests agent-group membership. The trimmed username is then mapped to an
            // IdP id, and a blank or absent username gives an empty idp.
            String username = request.getParameter("username");
            LOGGER.debug("Username: " + username);

            // check if its a agent
            Boolean userType = settings.getEnableForAgents() ? getUserType(request) : false;
            // get IDP from username
            String idp = StringUtils.isNotBlank(username) ? getIdPFromUsername(username.trim(), userType) : "";
            Boolean enableForServiceDesk = settings.getEnableForServiceDesk();
            Boolean enableForSoftware = settings.getEnableForSoftware();
            Boolean enableForAgents = settings.getEnableForAgents();
            Boolean allowAnonymousAccess = settings.getAllowAnonymousAccess();
            String backdoorKey = settings.getBackdoorKey();
            String backdoorValue = settings.getBackdoorValue();
            Boolean restrictBackdoor = settings.getRestrictBackdoor();
            Boolean enableLoginTemplate = settings.getEnableLoginTemplate();
            String loginTemplate = settings.getLoginTemplate();
            Boolean enableLoginTemplateForServiceDesk = settings.getEnableLoginTemplateForServiceDesk();
            String loginTemplateForServiceDesk = settings.getLoginTemplateForServiceDesk();
            Boolean enablePasswordChange = settings.getEnablePasswordChange();
            Boolean headerAuthentication = BooleanUtils.toBoolean(settings.getHeaderAuthenticationSettings());
            String resetAssertionIDListInterval = settings.getResetAssertionIDListInterval();
            int customResetInterval = settings.getCustomResetInterval();
            String defaultJiraIDP = settings.getDefaultJiraIDP();
            String defaultJSDIDP = settings.getDefaultJsdIDP();
            String jiraDefaultRedirectUrl = settings.getJiraDefaultRedirectURL();
            String jsdDefaultRedirectUrl = settings.getJsdDefaultRedirectURL();
            Boolean showLoginButtons = settings.getShowLoginButtons();
            Boolean isAdminSSOEnabled = settings.getEnableAdminSSO();
            Boolean isAdminRedirectEnabled = settings.getEnableAdminSSORedirect();
            Boolean pluginApiAccessRestriction = settings.getPluginApiAccessRestriction();
            Boolean restrictUserSignupJSD = settings.getRestrictUserSignupJSD();
            String autoRedirectDelay = settings.getAutoRedirectDelay();
            Boolean enableAutoRedirect = settings.getEnableAutoRedirect();
            Boolean hideDefaultLogin = settings.getHideDefaultLogin();
            Boolean disablePasswordAutoComplete = settings.getDisablePasswordAutoComplete();
            boolean hideRedirectionForm = settings.getHideRedirectionForm();
            Boolean licenseDefinedAndValid = settings.isLicenseDefinedAndValid();

            // Arguments are matched purely by position to the MoConfigAjaxAttributes constructor.
            // Many neighbours share the Boolean or String type, so swapping two of them still
            // compiles but sends the values under the wrong keys.
            attrs = new MoConfigAjaxAttributes(isConfigured, defaultLoginDisabled, enableBackdoor,
                    settings.getLoginButtonText(), sloConfigured, settings.getRememberMeCookieEnabled(),
                    enableAutoRedirectDelay, customLogoutUrlConfigured, adminSessionOption,
                    customLogoutJiraTemplateEnabled, idpMap, idpList, ssoEnabledForSoftwareIdpList,
                    ssoEnabledForServiceDeskIdpList, useDomainMapping, idp, enableForServiceDesk, enableForSoftware,
                    enableForAgents, userType, allowAnonymousAccess, backdoorKey, backdoorValue, restrictBackdoor,
                    enableLoginTemplate, loginTemplate, enableLoginTemplateForServiceDesk,
                    loginTemplateForServiceDesk, enablePasswordChange, headerAuthentication,
                    resetAssertionIDListInterval, customResetInterval, defaultJiraIDP, showLoginButtons,
                    isAdminSSOEnabled, isAdminRedirectEnabled, pluginApiAccessRestriction, defaultJSDIDP,
                    enableJiraJSDSameLogoutConfig, enableJSDLogoutTemplate, customLogoutJSDUrlConfigured,
                    enableErrorMsgTemplate, jiraDefaultRedirectUrl, jsdDefaultRedirectUrl, restrictUserSignupJSD,
                    autoRedirectDelay, enableAutoRedirect, hideDefaultLogin, hideRedirectionForm,
                    enableSessionTimeoutWarning, sessionTimeoutWarning, defaultSessionTimeoutWarning, rememberMeTimeout,
                    licenseDefinedAndValid, disablePasswordAutoComplete);

            String attrsJSON = attrs.getJSON();
            response.setContentType("application/json");
            // Encoding explicitly as UTF-8 keeps non-ASCII setting values, such as button text,
            // independent of the platform default charset.
            response.getOutputStream().write(attrsJSON.getBytes(StandardCharsets.UTF_8));
            response.getOutputStream().close();
        } catch (Exception e) {
            // The status is set only after logging. By then nothing has been written, because
            // every earlier call that can throw comes before the output stream is used.
            LOGGER.error("An error occurred while getting the plugin's configuration.", e);
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * If domain mapping is enabled, this method returns the IDP id based on the
     * user's email domain.
     */
    private String getIdPFromUsername(final String username, Boolean userType) {
        if (settings.getUseDomainMapping()) {
            String usr = username;
            if (usr.indexOf("@") <= 0 && userType) {
                usr = pluginHandler.getEmailByUsername(usr);
            }
            // Guards against a blank email from the handler lookup. When it fails, or the domain
            // has no mapping, the method falls through to the empty string.
            if (StringUtils.isNotBlank(usr)) {
                String domain = usr.substring(usr.indexOf("@") + 1);
                HashMap<String, String> domainMapping = settings.getDomainMapping();
                if (domainMapping.containsKey(domain)) {
                    return domainMapping.get(domain);
                }
            }
        }
        return "";
    }

    /**
     * The logout cookie's value is read as an IdP name. SLO counts as configured only when that
     * IdP's config exists and has a non-blank SLO URL.
     */
    private Boolean isSloConfigured(HttpServletRequest request) {
        LOGGER.debug("isSloConfigured Called");
        try {
            // No cookie, a missing config or a NullPointerException all end in FALSE below, so
            // this never throws to doGet.
            Cookie logoutCookie = MoHttpUtils.getCookie(MoPluginConstants.LOGOUT_COOKIE.getKey(), request);
            if (logoutCookie != null) {
                String idpName = logoutCookie.getValue();
                LOGGER.debug("[isSloConfigured] idpName: " + idpName);
                MoIDPConfig idpConfig = MoPluginHandler.constructIdpConfigObject(idpName);
                LOGGER.debug("IDP Config " + idpConfig);
                if (idpConfig == null) {
                    return Boolean.FALSE;
                }
                return StringUtils.isNotBlank(idpConfig.getSloUrl());
            }
        } catch (NullPointerException ne) {
            LOGGER.error("Error Occurred while getting configurations", ne);
        }
        return Boolean.FALSE;
    }

    /**
     * Returns true only for an explicit agent-validation call: calledFor must equal
     * "agentValidation" and the username must be non-blank. Membership is then checked against the
     * configured agent groups.
     */
    public Boolean getUserType(HttpServletRequest request) {
        LOGGER.debug("Called For " + request.getParameter("calledFor"));
        LOGGER.debug("Username " + request.getParameter("username"));
        // The isNotBlank check runs first, so equals is never called on a null calledFor
        // parameter.
        if (StringUtils.isNotBlank(request.getParameter("calledFor")) && request.getParameter("calledFor").equals("agentValidation")
                && StringUtils.isNotBlank(request.getParameter("username"))) {

            Boolean isUserInAgentGroups = moUserManager.isUserPresentInGroups(request.getParameter("username"),
                    settings.getAgentGroups());
            LOGGER.debug("isUserPresentInGroups "+isUserInAgentGroups);
            return isUserInAgentGroups;
        }
        return false;
    }

    public void setSettings(MoSAMLSettings settings) {
        this.settings = settings;
    }

    /**
     * Replaces the handler used for the username-to-email lookup in getIdPFromUsername. The static
     * constructIdpConfigObject call in isSloConfigured does not use this instance.
     */
    public void setPluginHandler(MoPluginHandler pluginHandler) {
        this.pluginHandler = pluginHandler;
    }
}
