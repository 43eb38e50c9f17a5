/*
 * Handles SAML single sign-on for Jira in both directions. A GET picks an identity provider, runs
 * the enable checks, builds the relay state and hands off to the SAML manager to send an
 * authentication request. A POST validates the returned SAML response, then finds, creates or
 * updates the Jira user and syncs its groups. It then checks application access, opens a session
 * (plus an admin web-sudo session when requested), writes cookies and redirects to the relay
 * state. The two legs share the session attributes "setup", "idpId" and "isAdmin", and failures
 * from either leg go through redirectToLoginWithSAMLError. Relay or return values containing
 * "testregex", "testgroupregex" or "testidpconfiguration" send the request to admin test templates
 * instead of a real login.
 */
package com.lanvirio.sso.saml.jira.servlet;

import com.atlassian.annotations.security.UnrestrictedAccess;
import com.atlassian.application.api.ApplicationKey;
import com.atlassian.crowd.embedded.api.CrowdDirectoryService;
import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.crowd.embedded.api.OperationType;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.crowd.exception.DirectoryNotFoundException;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.exception.OperationNotPermittedException;
import com.atlassian.crowd.exception.runtime.GroupNotFoundException;
import com.atlassian.crowd.exception.runtime.UserNotFoundException;
import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.crowd.manager.directory.SynchronisationMode;
import com.atlassian.crowd.search.EntityDescriptor;
import com.atlassian.crowd.search.builder.Combine;
import com.atlassian.crowd.search.builder.QueryBuilder;
import com.atlassian.crowd.search.builder.Restriction;
import com.atlassian.crowd.search.query.entity.EntityQuery;
import com.atlassian.crowd.search.query.entity.restriction.PropertyUtils;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.application.ApplicationAuthorizationService;
import com.atlassian.jira.application.ApplicationKeys;
import com.atlassian.jira.bc.JiraServiceContext;
import com.atlassian.jira.bc.JiraServiceContextImpl;
import com.atlassian.jira.bc.group.GroupRemoveChildMapper;
import com.atlassian.jira.bc.group.GroupService;
import com.atlassian.jira.bc.security.login.LoginInfo;
import com.atlassian.jira.bc.user.ApplicationUserBuilder;
import com.atlassian.jira.bc.user.ApplicationUserBuilderImpl;
import com.atlassian.jira.bc.user.search.UserSearchService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.event.user.BeforeUserAuthenticate;
import com.atlassian.jira.event.user.LoginEvent;
import com.atlassian.jira.exception.CreateException;
import com.atlassian.jira.exception.PermissionException;
import com.atlassian.jira.license.JiraLicenseManager;
import com.atlassian.jira.license.LicenseDetails;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.auth.rememberme.JiraRememberMeConfiguration;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.security.login.LoginStore;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.ApplicationUsers;
import com.atlassian.jira.user.UserDetails;
import com.atlassian.jira.user.UserPropertyManager;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.user.util.UserUtil;
import com.atlassian.jira.util.json.JSONObject;
import com.atlassian.seraph.auth.AuthenticatorException;
import com.atlassian.templaterenderer.velocity.one.six.VelocityTemplateRenderer;
import com.lanvirio.sso.saml.MoSAMLException;
import com.lanvirio.sso.saml.dto.MoIDPConfig;
import com.lanvirio.sso.saml.dto.MoSAMLResponse;
import com.lanvirio.sso.saml.jira.MoJiraSAMLSSOAuthenticator;
import com.lanvirio.sso.saml.jira.MoJiraSAMLSSOWebSudoSessionManager;
import com.lanvirio.sso.saml.jira.MoOfflineLicenseSettings;
import com.lanvirio.sso.saml.jira.MoPluginConstants;
import com.lanvirio.sso.saml.jira.MoPluginHandler;
import com.lanvirio.sso.saml.jira.MoSAMLManager;
import com.lanvirio.sso.saml.jira.MoSAMLSettings;
import com.lanvirio.sso.saml.jira.MoSAMLTemplateManager;
import com.lanvirio.sso.saml.jira.event.MoBeforeSessionCreateEvent;
import com.lanvirio.sso.saml.jira.event.MoUserProfileEvent;
import com.lanvirio.sso.saml.utils.MoEncryptionUtils;
import com.lanvirio.sso.saml.utils.MoHttpUtils;
import com.lanvirio.sso.saml.utils.MoSAMLUtils;
import com.opensymphony.module.propertyset.PropertySet;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Marks the servlet as reachable by anonymous callers, which this flow needs because users reach
 * both legs before any Jira session exists.
 */
@UnrestrictedAccess
public class MoSAMLLoginServlet extends HttpServlet {
    private static final Log LOGGER = LogFactory.getLog(MoSAMLLoginServlet.class);
    /**
     * Plugin settings read on almost every step: enabled IdP lists, product enable flags, license
     * state, cookie options, base and login URLs, and the Jira major version used to pick
     * version-specific API paths.
     */
    private final MoSAMLSettings settings;
    private final UserManager userManager;
    private final UserUtil userUtil;
    private final MoJiraSAMLSSOWebSudoSessionManager moJiraSAMLSSOWebSudoSessionManager;
    /**
     * Creates the actual Jira login session in authoriseUserAndEstablishSession; its boolean
     * result decides whether cookies are written and the user is redirected.
     */
    private final MoJiraSAMLSSOAuthenticator moJiraSAMLSSOAuthenticator;
    private final MoSAMLManager moSAMLManager;
    private final MoPluginHandler moPluginHandler;
    private final GlobalPermissionManager globalPermissionManager;
    private final VelocityTemplateRenderer renderer;
    private final JiraLicenseManager jiraLicenseManager;
    private final DirectoryManager directoryManager;
    private final MoSAMLTemplateManager samlTemplateManager;
    private final JiraRememberMeConfiguration jiraRememberMeConfiguration;
    private final EventPublisher eventPublisher;
    private final MoOfflineLicenseSettings licenseSettings;
    /**
     * Set by the constructor and also marked for field injection; used only by
     * searchUserNameByAttribute and setCrowdUserAttribute to query and write user attributes.
     */
    @Autowired
    private CrowdService crowdService;

    /**
     * All collaborators arrive through the constructor; no work is done here beyond storing them.
     */
    public MoSAMLLoginServlet(CrowdService crowdService, MoSAMLSettings settings, UserManager userManager, UserUtil userUtil,
                              MoJiraSAMLSSOWebSudoSessionManager moJiraSAMLSSOWebSudoSessionManager,
                              MoSAMLManager moSAMLManager,
                              MoJiraSAMLSSOAuthenticator moJiraSAMLSSOAuthenticator, MoPluginHandler moPluginHandler,
                              GlobalPermissionManager globalPermissionManager, VelocityTemplateRenderer renderer,
                              JiraLicenseManager jiraLicenseManager, DirectoryManager directoryManager,
                              MoSAMLTemplateManager samlTemplateManager,
                              JiraRememberMeConfiguration jiraRememberMeConfiguration, EventPublisher eventPublisher,
                              MoOfflineLicenseSettings licenseSettings) {
        super();
        this.settings = settings;
        this.userManager = userManager;
        this.userUtil = userUtil;
        this.moSAMLManager = moSAMLManager;
        this.moJiraSAMLSSOWebSudoSessionManager = moJiraSAMLSSOWebSudoSessionManager;
        this.moJiraSAMLSSOAuthenticator = moJiraSAMLSSOAuthenticator;
        this.moPluginHandler = moPluginHandler;
        this.globalPermissionManager = globalPermissionManager;
        this.renderer = renderer;
        this.jiraLicenseManager = jiraLicenseManager;
        this.directoryManager = directoryManager;
        this.samlTemplateManager = samlTemplateManager;
        this.jiraRememberMeConfiguration = jiraRememberMeConfiguration;
        this.eventPublisher = eventPublisher;
        this.licenseSettings = licenseSettings;
        this.crowdService = crowdService;
    }

    /**
     * Rewrites a group name with a regex. The pattern is trimmed and searched anywhere in the
     * name. With capture groups, MoPluginHandler builds the result from the match and the
     * regexGroups template; with none, the whole matched text is used; with no match, the name
     * comes back unchanged. Example: pattern "dev" on "team-dev" has no capture groups, so the
     * result is "dev". A blank pattern compiles to one that matches the empty string at index 0,
     * so every name becomes "".
     */
    public static String getGroupnameFromRegexMethod(String groupRegexPattern, String regexGroups, String groupName) {

        LOGGER.debug("Applying regex pattern on Groupname : " + groupName);
        groupRegexPattern = StringUtils.trimToEmpty(groupRegexPattern);
        Pattern pattern = Pattern.compile(groupRegexPattern);
        Matcher matcher = pattern.matcher(groupName);
        if (matcher.find()) {
            groupName = "";
            LOGGER.debug("Matched Groups " + matcher.groupCount());
            if (matcher.groupCount() > 0) {
                groupName = MoPluginHandler.formStringAccordingToGroupname(matcher,
                        StringUtils.trimToEmpty(regexGroups));
            } else {
                groupName = matcher.group();
            }
        }
        return groupName;
    }

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        LOGGER.debug("SAML Authentication Servlet doGet() called...");
        // return_to is sanitised before use; it both selects the test pages below and becomes the
        // relay state sent to the IdP.
        String returnTo = request.getParameter("return_to");
        returnTo = MoSAMLUtils.sanitizeText(returnTo);
        // Regex test page: with a userName parameter the username-regex result is shown, otherwise
        // the input form. The return keeps the request out of the SSO flow.
        if(StringUtils.contains(returnTo, "testregex")) {
            if(request.getParameter("userName") != null) {
                samlTemplateManager.showTestRegexUserNameResult(request, response);
            } else {
                samlTemplateManager.showTestRegexTemplate(request, response);
            }
            return;
        }
        if(StringUtils.contains(returnTo, "testgroupregex")) {
            samlTemplateManager.showTestRegexGroupResult(request, response);
            return;
        }

        // An explicit "idp" parameter wins; when it is blank, the first configured IdP is used. If
        // no IdPs are configured, idpID stays blank and the config check below rejects the
        // request.
        String idpID = request.getParameter("idp");
        // Saved for the POST leg, which passes it to the test-configuration result template.
        request.getSession().setAttribute("setup", request.getParameter("setup"));
        ArrayList<String> idpList = settings.getIdPList();
        if(StringUtils.isBlank(idpID) && !idpList.isEmpty()){
            idpID = idpList.get(0);
        }
        HttpSession session = request.getSession();
        session.setAttribute("idpId", idpID);
        // The chosen IdP id is kept both in the session and in a cookie so it is still available
        // on later requests to this servlet.
        Cookie idpIdCookie = MoHttpUtils.createCookie(request.getRequestURL().toString(), MoPluginConstants.IDP_ID_COOKIE.getKey(), idpID, true,
                settings.getRememberMeCookieEnabled());
        MoHttpUtils.addCookie(response, idpIdCookie);
        LOGGER.debug(" SETTING SESSION : session variable set : " + session.getAttribute("idpId"));
        MoIDPConfig idpConfig = null;

        // A NullPointerException while building the config is only logged; idpConfig then stays
        // null and the check below turns it into a cant_send_request redirect.
        if(StringUtils.isNotBlank(idpID)) {
            try {
                idpConfig = MoPluginHandler.constructIdpConfigObject(idpID);
            } catch(NullPointerException e) {
                LOGGER.error("doGet Error Occurred while generating saml request ", e);
            }
        }
        if(idpConfig == null || StringUtils.isBlank(idpConfig.getId())) {
            LOGGER.error("doGet Error Occurred while generating saml request. Error_CODE: IDP_ID_INVALID");
            redirectToLoginWithSAMLError(response, returnTo, null, "cant_send_request");
            return;
        } else {
            ArrayList<String> enabledIdps;

            // The customer portal and the rest of Jira have separate lists of enabled IdPs, chosen
            // by whether return_to points into "/servicedesk/customer". The test-configuration
            // flow skips this check so admins can test an IdP before enabling it.
            if(StringUtils.contains(returnTo, "/servicedesk/customer")) {
                enabledIdps = settings.getSsoEnabledForServiceDeskIdPList();
            } else {
                enabledIdps = settings.getSsoEnabledForSoftwareIdPList();
            }
            if(!enabledIdps.contains(idpID) && !StringUtils.equals(returnTo, "testidpconfiguration")) {
                LOGGER.debug("SSO is not enabled for this IDP: " + idpID);
                redirectToLoginWithSAMLError(response, returnTo, null, "sso_not_enabled_for_idp");
                return;
            }
            // An IdP counts as configured only when its SSO URL is set. Without it no request can
            // be built, and the user is sent back with cant_send_request.
            final boolean isConfigured = StringUtils.isNotBlank(idpConfig.getSsoUrl());
            if(isConfigured) {
                // A blank target, or one pointing at the login page, is replaced by the SP base
                // URL so a successful login does not land the user back on the login form.
                if(StringUtils.isBlank(returnTo) || StringUtils.contains(returnTo, "/login.jsp")) {
                	 returnTo = settings.getSpBaseUrl();
                }
                // BooleanUtils.toBoolean treats "true", "on" and "yes" (any case) as true, and a
                // missing parameter as false. The flag is stored in the session and also carried
                // in the relay state below.
                final Boolean isAdmin = BooleanUtils.toBoolean(request.getParameter("isAdmin"));
                session.setAttribute("isAdmin", isAdmin);

                // With forceRedirect, the IdP's configured relay state replaces the requested
                // target. This does not happen for admin requests or for the test flow, which must
                // keep their own targets.
                if (!StringUtils.isBlank(idpConfig.getRelayState())
                        && StringUtils.equals(idpConfig.getRelayStateRedirectionType(), "forceRedirect")
                        && !isAdmin) {
                    LOGGER.debug("relay state url : " + returnTo);
                    if(!returnTo.equals("testidpconfiguration")) {
                        returnTo = idpConfig.getRelayState();
                    }
                }
                if(StringUtils.contains(returnTo, settings.getSpBaseUrl())) {
                	returnTo = StringUtils.remove(returnTo, settings.getSpBaseUrl());
                }
                // Appends an isAdmin marker that survives the round trip through the IdP; doPost
                // strips it again and restores the session flag. Example: "/browse/X-1" becomes
                // "/browse/X-1?isAdmin=TRUE" and "/a?b=1" becomes "/a?b=1&isAdmin=TRUE".
                if(isAdmin) {
                    if(StringUtils.contains(returnTo, "?")) {
                        returnTo = returnTo.concat("&isAdmin=TRUE");
                    } else {
                        returnTo = returnTo.concat("?isAdmin=TRUE");
                    }
                }
            	
                LOGGER.debug("Relay State URL : " + returnTo);
                // The SAML manager builds the authentication request for this IdP, carries
                // returnTo as the relay state and writes the redirect to the response.
                moSAMLManager.createAuthnRequestAndRedirect(request, response, returnTo, idpConfig);
            } else {
                LOGGER.error("doGet Error Occurred while generating saml request. SSO URL is not configured for IDP: " + idpID);
                redirectToLoginWithSAMLError(response, returnTo, null, "cant_send_request");
            }
        }
    }

    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {

        LOGGER.debug("SAML Authentication Servlet doPost() called...");
        LOGGER.debug("Clearing logout cookie if it's present at");
        // The logout cookie is removed at the start of every POST.
        // authoriseUserAndEstablishSession writes it again with the IdP id once a session exists.
        MoHttpUtils.clearCookie(MoPluginConstants.LOGOUT_COOKIE.getKey(), request, response);
        String relayState = request.getParameter("RelayState");
        // RelayState is sanitised and then URL-decoded. When it is absent it becomes "", so every
        // later contains or equals check works on a non-null string.
        if(StringUtils.isNotEmpty(relayState) && relayState != null)
        {	relayState = MoSAMLUtils.sanitizeText(relayState);
            relayState = URLDecoder.decode(relayState, StandardCharsets.UTF_8.toString());

        }
        else
        {	relayState = "";
            LOGGER.debug("No Relaystate received in SAML request");
        }
        LOGGER.debug("Relay State in HTTPS Request = " +relayState);
        // Removes the marker added in doGet in either form ("?isAdmin=TRUE" or "&isAdmin=TRUE")
        // and sets the session flag that isAdminSessionRequested reads. The flag is set even if
        // the marker had another value, because only "isAdmin=" is checked.
        if(StringUtils.contains(relayState, "isAdmin=")) {
        	relayState = StringUtils.remove(relayState, "?isAdmin=TRUE");
        	relayState = StringUtils.remove(relayState, "&isAdmin=TRUE");
        	HttpSession session = request.getSession();
            session.setAttribute("isAdmin", true);
        	LOGGER.debug("Relay State in HTTPS Request = " +relayState);
        }
        // The same classification is used here, in isAutoRedirectEnabled and for error URLs: any
        // relay state containing "/servicedesk/customer" counts as the customer portal ("jsd"),
        // and everything else as "jira".
        String application = StringUtils.isNotBlank(relayState) && relayState.contains("/servicedesk/customer") ? "jsd" : "jira";
        LOGGER.debug("application: " + application);
        settings.getIdPList();
        ArrayList<String> enabledIdps;
        if(StringUtils.equals(application, "jsd")) {
            enabledIdps = settings.getSsoEnabledForServiceDeskIdPList();
        } else {
            enabledIdps = settings.getSsoEnabledForSoftwareIdPList();
        }
        LOGGER.debug("enabledIdps: " + enabledIdps);
        // The product-level enable flag is checked before the per-IdP list. Each check is skipped
        // when the relay state marks a configuration test.
        if(!StringUtils.equalsIgnoreCase(application, "jira")) {
            if(!settings.getEnableForServiceDesk() && !StringUtils.contains(relayState, "testidpconfiguration")) {
                LOGGER.info("SAML SSO is Disabled for Jira Servicedesk");
                redirectToLoginWithSAMLError(response, relayState, null, "sso_not_enabled_for_jsd");
                return;
            }
        } else if(!settings.getEnableForSoftware() && !StringUtils.contains(relayState, "testidpconfiguration")) {
            LOGGER.info("SAML SSO is Disabled for Jira Software");
            redirectToLoginWithSAMLError(response, relayState, null, "sso_not_enabled_for_jira");
            return;
        }
        // Recovers which IdP this response belongs to. A blank id is turned into IDP_NOT_FOUND,
        // whose enum name becomes the samlerror value in the login redirect.
        String idpId = MoPluginHandler.getIdpId(request, response);

        try {
            if(StringUtils.isBlank(idpId)) {
                throw new MoSAMLException(MoSAMLException.SAMLErrorCode.IDP_NOT_FOUND);
            }
        } catch (MoSAMLException e) {
            LOGGER.error("An error occurred while verifying the SAML Response.", e);
            redirectToLoginWithSAMLError(response, relayState, null, e.getErrorCode().name());
            return;
        }
        MoIDPConfig idpConfig = MoPluginHandler.constructIdpConfigObject(idpId);


        // Per-IdP enable check against the list chosen for the application above; the test flow is
        // exempt.
        if (!enabledIdps.contains(idpId) && !StringUtils.contains(relayState, "testidpconfiguration")) {
            LOGGER.debug("SSO is not enabled for this IDP: " + idpId);
            redirectToLoginWithSAMLError(response, relayState, null, "sso_not_enabled_for_idp");
            return;
        }
	 
             idpConfig = MoPluginHandler.constructIdpConfigObject(idpId);
             LOGGER.debug("Constructed idpConfig " + idpConfig);
                // Outside the test flow, an existing Jira session short-circuits processing and
                // the user goes straight to the landing page. When an admin session is requested,
                // the response is still processed so a web-sudo session can be created.
                if (!StringUtils.contains(relayState, "testidpconfiguration")) {
                    LOGGER.info("Checking if any user is already logged in");
		     JiraAuthenticationContext jiraauthenticationContext = ComponentAccessor.getJiraAuthenticationContext();
                     ApplicationUser user = jiraauthenticationContext.getLoggedInUser();
                    if(user != null && !isAdminSessionRequested(request)) {
                        LOGGER.info(user.getName() + " is already logged in. Redirecting to Relaystate");
                        redirectToSuccessfulAuthLandingPage(request, response, relayState, idpConfig);
                        return;
                    }
                }
        // Read from the session attribute written by doGet; it is null if this session never went
        // through doGet.
        String setup = (String) request.getSession().getAttribute("setup");
		try {
                // readSAMLResponse validates the response against this IdP's settings and signals
                // failure with MoSAMLException, which the first catch below handles.
                MoSAMLResponse samlResponse = moSAMLManager.readSAMLResponse(request, response, idpConfig);
                LOGGER.debug("SAML Response: " + samlResponse);

                // A configuration test ends here with the parsed response rendered, before any
                // license check or user handling.
                if(StringUtils.contains(relayState, "testidpconfiguration")) {
                    samlTemplateManager.showTestConfigurationResult(samlResponse, request, response, null, idpConfig, setup);
                    return;
                }
                LOGGER.debug("is offline license valid = " + licenseSettings.isOfflineLicenseValid());
                // Login is refused when the licensed user count is 0, or when the license is both
                // an evaluation and expired. A paid license that has expired still passes this
                // check.
                if(settings.getMaxUsers() == 0 || ((settings.isLicenseExpired() && settings.isEvaluationLicense()))) {
                    LOGGER.error("Empty or Expired Evaluation License");
                    redirectToLoginWithSAMLError(response, relayState, null, "cant_signin_check_license");
                    return;
                }
                LOGGER.debug("SAML Response is validated successfully ");
                authoriseAndRedirect(samlResponse, request, response, relayState, idpConfig);
            } catch (MoSAMLException e) {
                if(StringUtils.contains(relayState, "testidpconfiguration")) {
                    LOGGER.debug("here");
                    samlTemplateManager.showTestConfigurationResult(null, request, response, e, idpConfig, setup);
                } else {
                    String errorId = UUID.randomUUID().toString();
                    MoPluginHandler.addErrorEvent(request, "Anonymous", "SSO", e.getErrorCode().getMessage(), e.getErrorCode().getResolution(), errorId);
                    LOGGER.error("Error ID is:" + errorId);
                    LOGGER.error("An error occurred while verifying the SAML Response.", e);
                    redirectToLoginWithSAMLError(response, relayState, null, e.getErrorCode().name());
                }
            } catch (Exception e) {
                LOGGER.error("An error occurred while verifying the SAML Response.", e);
		redirectToLoginWithSAMLError(response, relayState, null, "cant_signin_check_configuration");
            }
    }

    /**
     * Turns a validated response into a Jira login. It reads the username and email, optionally
     * rewrites the username by regex and checks an identifier is present. It then creates or
     * updates the user, publishes profile events, checks application access, creates the session
     * and cookies, and redirects. Every failure path goes through redirectToLoginWithSAMLError.
     */
    private void authoriseAndRedirect(MoSAMLResponse samlResponse, HttpServletRequest request, HttpServletResponse response, String relayState,
                                      MoIDPConfig idpConfig) throws IOException {

        // Now that we have received and validated SAML response,
        // we have to read the attributes, and create user in JIRA if required.
        LOGGER.debug("Authorising user");
        try {
            String username = ""; // username attribute value
            String email = ""; // email attribute value

            // Only single-valued attributes are used. A missing attribute, or one with several
            // values such as ["a","b"], leaves the value as "".
            if(samlResponse.getAttributes().get(idpConfig.getUsernameAttr()) != null) {
                if(samlResponse.getAttributes().get(idpConfig.getUsernameAttr()).length == 1) {
                    username = samlResponse.getAttributes().get(idpConfig.getUsernameAttr())[0]; // reading username value from attributes recieved
                }
            }
            if(samlResponse.getAttributes().get(idpConfig.getEmailAttr()) != null) {
                if(samlResponse.getAttributes().get(idpConfig.getEmailAttr()).length == 1) {
                    email = samlResponse.getAttributes().get(idpConfig.getEmailAttr())[0]; // reading email value from attributes received
                }
            }
            LOGGER.debug("Username received: " +  username + " email received = " + email);

            // Regex rewriting of the username runs only when enabled. An exception from the
            // pattern stops the login with its own error code.
            if(idpConfig.getRegexPatternEnabled()) {
                try {
                    username = MoPluginHandler.getUsernameFromRegexMethod(idpConfig.getRegexPattern(), idpConfig.getRegexUserProfile(), username);
                } catch(Exception e) {
                    LOGGER.error("Can't sign-in regex pattern exception occurred", e);
                    redirectToLoginWithSAMLError(response, relayState, e, "cant_signin_regex_pattern_exception");
                    return;
                }
            }
            // Login continues when the username is non-blank, when login is by email and an email
            // arrived, or when the login attribute is neither "username" nor "email" (for example
            // "crowdattributemapping"). Example: attribute "username", username "" and email "x@y"
            // fails; attribute "email" with the same values passes.
            if (!(StringUtils.isNotBlank(username)
                    || StringUtils.equalsIgnoreCase(idpConfig.getLoginUserAttribute(), "email") && StringUtils.isNotBlank(email)
                    || !StringUtils.equalsIgnoreCase(idpConfig.getLoginUserAttribute(), "username")
                    && !StringUtils.equalsIgnoreCase(idpConfig.getLoginUserAttribute(), "email"))) {
                LOGGER.error("Username not received in the SAML Response. Please check your configuration.");
                redirectToLoginWithSAMLError(response, relayState, null, "cant_signin_check_configuration");
            } else {
                // Returns null when the user may not log in (creation disabled, duplicate email or
                // attribute match, or no mapped group when one is required). The else branch below
                // turns that into an error redirect.
                Principal principal = tryCreateOrUpdateUser(username, samlResponse, idpConfig,request);
                if (principal != null) {
                    ApplicationUser applicationUser = (ApplicationUser) principal;
                    try {
                        // A pre-session event carrying only the username is published for other
                        // components. Failures are logged and do not stop the login.
                        JSONObject userDetailedInfoResponse = new JSONObject();
                        Map<String, Object> event = new HashMap<>();
                        userDetailedInfoResponse.put("username", applicationUser.getUsername());
                        event.put("userDetailedInfoResponse", userDetailedInfoResponse);
                        LOGGER.debug("Sending userdetailinfo to User Management app = " +userDetailedInfoResponse);
                        MoBeforeSessionCreateEvent userProfileEvent = new MoBeforeSessionCreateEvent(event);
                        EventPublisher eventPublisher = ComponentAccessor.getComponent(EventPublisher.class);
                        eventPublisher.publish(userProfileEvent);
                    } catch (Exception e) {
                        LOGGER.error("Error: " + e);
                    }
                    // From Jira 7 onward, access is checked per licensed application before any
                    // session is created. Older versions skip this check entirely.
                    if(settings.getJiraVersionNumber()[0] >= 7) {
                        Boolean hasApplicationAccess = checkApplicationAccess((ApplicationUser) principal);
                        if(!hasApplicationAccess) {
                            String errorId = UUID.randomUUID().toString();
                            MoPluginHandler.addErrorEvent(request, username, "SSO", "User does not have access to Jira application",
                                    "Please check if the user is present in any default application access groups", errorId);
                            LOGGER.error("Error ID is:" + errorId);
                            LOGGER.error("[authoriseAndRedirect] User " + username + "  Doesn't have access to a valid licensed application");
                            redirectToLoginWithSAMLError(response, relayState, null, "cant_signin_no_access");
                            return;
                        }
                    }
                    LOGGER.debug("Establishing session for: " + principal.getName());
                    // Only a true result leads to cookies and the redirect; false sends the user
                    // back with the configuration error.
                    boolean result = authoriseUserAndEstablishSession(principal, request, response, idpConfig);
                    if(result) {
                        LOGGER.debug("Session created. Redirecting user to " + samlResponse.getRelayStateURL());
                        // Publish all attributes received in the response to the custom profile app
                        try {

                            // Publishes the first value of every received attribute, plus the
                            // configured username attribute name, in a profile event. An attribute
                            // with an empty value array throws here; the catch ends publishing but
                            // the login still completes.
                            Iterator<String> it = samlResponse.getAttributes().keySet().iterator();

                            JSONObject userDetailedInfoResponse = new JSONObject();
                            while(it.hasNext()) {
                                String key = it.next();
                                String[] values = samlResponse.getAttributes().get(key);
                                userDetailedInfoResponse.put(key, Arrays.stream(values).toArray()[0].toString());
                            }
                            LOGGER.debug("Sending userdetailinfo to custom profile app = " +userDetailedInfoResponse);
                            Map<String, Object> event = new HashMap<>();
                            event.put("userDetailedInfoResponse", userDetailedInfoResponse);
                            event.put("userNameAttribute", idpConfig.getUsernameAttr());
                            MoUserProfileEvent userProfileEvent = new MoUserProfileEvent(event);
                            EventPublisher eventPublisher = ComponentAccessor.getComponent(EventPublisher.class);
                            eventPublisher.publish(userProfileEvent);
                        } catch (Exception e) {
                            LOGGER.error("Error: " + e);
                        }

                        // The SAML cookie stores "nameId::sessionIndex" encrypted with the
                        // customer token key, so these two values are available on later requests
                        // without reading the SAML response again.
                        String cookieValue = samlResponse.getNameId() + "::" + samlResponse.getSessionIndex();
                        Cookie samlCookie = MoHttpUtils.createCookie(request.getRequestURL().toString(), MoPluginConstants.SAML_COOKIE.getKey(),
                                MoEncryptionUtils.encrypt(settings.getCustomerTokenKey(), cookieValue),
                                true, settings.getRememberMeCookieEnabled());
                        response.addCookie(samlCookie);
                        EventPublisher eventPublisher = ComponentAccessor.getComponent(EventPublisher.class);
                        // Publishes the standard Jira login event for the user, looked up again by
                        // name.
                        eventPublisher.publish(new LoginEvent(userManager.getUserByName(principal.getName())));
                        // The redirect is written before the success event is recorded, so a
                        // failure while recording cannot block the user's redirect.
                        redirectToSuccessfulAuthLandingPage(request, response, relayState, idpConfig);
                        MoPluginHandler.addSuccessEvent(request, username, "SSO", "Login Successful", "Login");
                    } else {
                        LOGGER.debug("Session could NOT be created. Redirecting user to login page.");
                        redirectToLoginWithSAMLError(response, relayState, null, "cant_signin_check_configuration");
                    }
                } else {
                    redirectToLoginWithSAMLError(response, relayState, null, "cant_signin_check_configuration");
                }
            }
        } catch (Exception e) {
            LOGGER.error("An error occurred while signing in the user.", e);
            redirectToLoginWithSAMLError(response, relayState, e, "cant_signin_check_configuration");
        }
    }

    /**
     * Decides whether the user may use any licensed application, in this order: active state,
     * admin permission, non-expired licenses, then the service desk fallback. The first positive
     * check ends the search.
     */
    private Boolean checkApplicationAccess(ApplicationUser applicationUser) {
        // Check if user is active, auto-activate if feature is enabled.
        if(applicationUser != null && !BooleanUtils.toBoolean(applicationUser.isActive())) {
            if(settings.getAutoActivateUser()) {
                ApplicationUserBuilder builder = new ApplicationUserBuilderImpl(applicationUser).active(true);
                ApplicationUser activatedUser = builder.build();
                userManager.updateUser(activatedUser);
            } else {
                LOGGER.debug("Don't have access to application because user is not active");
                return false;
            }
        }
        // Users with the ADMINISTER global permission are allowed regardless of application
        // licenses.
        if(globalPermissionManager.hasPermission(GlobalPermissionKey.ADMINISTER, applicationUser)) {
            return true;
        }
        // Get available running applications and license details.
        final ApplicationAuthorizationService applicationAuthorizationService =
                ComponentAccessor.getComponent(ApplicationAuthorizationService.class);
        // Each non-expired license contributes its application keys. The user passes as soon as
        // the authorization service allows any one of them.
        final Collection<LicenseDetails> licenseDetailsCollection = jiraLicenseManager.getLicenses();
        for (LicenseDetails licenseDetails : licenseDetailsCollection) {
            if(!licenseDetails.isExpired()) {
                LOGGER.debug("Application License is not expired.");
                // Get the installed keys for the current license.
                final Set<ApplicationKey> installedApplicationKeys = licenseDetails.getLicensedApplications().getKeys();
                for (ApplicationKey applicationKey : installedApplicationKeys) {
                    LOGGER.debug("Checking access for application " + applicationKey);
                    if(applicationAuthorizationService.canUseApplication(applicationUser, applicationKey)) {
                        return true;
                    }
                }
            }
        }
        // When service desk is installed and licensed, a user without an application license is
        // let in only while getEnableForAgents() is false. Example: setting true gives false, so
        // the login is refused.
        if (applicationAuthorizationService.isApplicationInstalledAndLicensed(ApplicationKeys.SERVICE_DESK)) {
                return !(settings.getEnableForAgents());
        }
        return false;
    }

    /**
     * Creates the Jira session and everything tied to it. It records the login attempt, creates a
     * web-sudo session for admin users who asked for one, and writes the session, logout and
     * optional remember-IdP cookies. The return value is the authenticator's result; if it is
     * false, none of these steps run.
     */
    private Boolean authoriseUserAndEstablishSession(Principal principal, HttpServletRequest request,

                                                     HttpServletResponse response, MoIDPConfig idpConfig)
            throws NoSuchMethodException, InvocationTargetException, IllegalAccessException, AuthenticatorException, OperationNotPermittedException, DirectoryNotFoundException, OperationFailedException {

        LOGGER.debug("authoriseUserAndEstablishSession Creating user session for: " + principal.getName());
        Boolean result = moJiraSAMLSSOAuthenticator.createUserSession(request, response, principal, settings.getRememberMeCookieEnabled());
        LOGGER.debug("Creating user session result: " + result);
        if(result) {
            ComponentAccessor.getGroupManager();
            ApplicationUser user = userManager.getUserByName(principal.getName());
            LOGGER.debug("Groups of user(principal):" + userUtil.getGroupNamesForUser(principal.getName()));
            final LoginStore loginStore = ComponentAccessor.getComponent(LoginStore.class);
            // Jira 7 and later take an ApplicationUser directly. Older versions are called by
            // reflection with the directory User signature, since the method takes a different
            // type there.
            if(settings.getJiraVersionNumber()[0] >= 7) {
                LoginInfo info = loginStore.recordLoginAttempt(user, true);
                LOGGER.debug("User login information: " + info);
            } else {
                final Method recordAttemptMethod = loginStore.getClass().getMethod("recordLoginAttempt", User.class, boolean.class);
                LoginInfo loginInfo = (LoginInfo) recordAttemptMethod.invoke(loginStore, user.getDirectoryUser(), true);
                LOGGER.debug("User login information: " + loginInfo);
            }
            LOGGER.debug("ADMINISTER Permission " + globalPermissionManager.hasPermission(GlobalPermissionKey.ADMINISTER, user));
            LOGGER.debug("SYSTEM ADMINISTER Permission " + globalPermissionManager.hasPermission(GlobalPermissionKey.SYSTEM_ADMIN, user));
            // Users without direct ADMINISTER permission are still checked for membership in any
            // group that holds it. The break after the first matching group means at most one
            // web-sudo session is created per login.
            if(!globalPermissionManager.hasPermission(GlobalPermissionKey.ADMINISTER, user)) {
                SortedSet<String> userGroups = userUtil.getGroupNamesForUser(principal.getName());
                LOGGER.debug("New User Groups " + userGroups);
                for (Object adminGroup : globalPermissionManager.getGroupNamesWithPermission(GlobalPermissionKey.ADMINISTER)) {
                    LOGGER.debug("Checking for admin group " + adminGroup);
                    if(userGroups.contains((String) adminGroup)) {
                        LOGGER.debug("New user " + principal.getName() + " belongs to " + adminGroup + " which is admin group");
                        // A web-sudo session needs both the admin SSO setting and the isAdmin flag
                        // that came from the request.
                        if (settings.getEnableAdminSSO() && isAdminSessionRequested(request)) {
                            moJiraSAMLSSOWebSudoSessionManager.createWebSudoSession(request, response);
                            MoPluginHandler.addSuccessEvent(request, user.getUsername(), "SSO", "Administrator access granted", "Login");
                        } else {
                            LOGGER.debug("Creation of admin session disabled");
                        }
                        break;
                    }
                }
            } else {
                LOGGER.debug("User has administrator privilege");
                if (settings.getEnableAdminSSO() && isAdminSessionRequested(request)) {
                    moJiraSAMLSSOWebSudoSessionManager.createWebSudoSession(request, response);
                    MoPluginHandler.addSuccessEvent(request, user.getUsername(), "SSO", "Administrator access granted", "Login");
                } else {
                    LOGGER.debug("Creation of admin session disabled");
                }
            }

            // The session cookie carries a fixed marker value; its lifetime comes from
            // setCookieTimeInterval based on the remember-me flag and the session timeout setting.
            Cookie cookieSession = MoHttpUtils.createCookie(request.getRequestURL().toString(), MoPluginConstants.SESSION_COOKIE.getKey(), "mo.jira-sso.SessionCookie",
                    false, settings.getRememberMeCookieEnabled());
            cookieSession = MoHttpUtils.setCookieTimeInterval(cookieSession, settings.getRememberMeCookieEnabled(), settings.getSessionTimeout());
            LOGGER.debug("Cookie:: " + cookieSession.getName() + " " + cookieSession.getMaxAge());
            response.addCookie(cookieSession);

            LOGGER.debug("[authoriseUserAndEstablishSession] idpID for logout cookie: " + idpConfig.getId());
            // The logout cookie stores the IdP id. With remember-me it lives as long as Jira's
            // remember-me cookie; otherwise its max age of -1 makes it a browser-session cookie
            // under the servlet cookie rules.
            Cookie logoutCookie = MoHttpUtils.createCookie(request.getRequestURL().toString(), MoPluginConstants.LOGOUT_COOKIE.getKey(), idpConfig.getId(),
                    false, settings.getRememberMeCookieEnabled());
            if(settings.getRememberMeCookieEnabled()) {
                int timeout = jiraRememberMeConfiguration.getCookieMaxAgeInSeconds();
                LOGGER.debug("Remember me timeout ="+ timeout);
                logoutCookie.setMaxAge(timeout);
            } else {
                logoutCookie.setMaxAge(-1);
            }
            response.addCookie(logoutCookie);
            // The user's consent to remembering the IdP comes from this cookie.
            // Boolean.parseBoolean treats anything other than "true" (any case), including a
            // missing cookie, as no consent.
            Cookie userCheckCookie = MoHttpUtils.getCookie("UserCheckCookie", request);
            boolean userCheckToRememberIDP = false;

            if(userCheckCookie!=null){
                userCheckToRememberIDP = Boolean.parseBoolean(userCheckCookie.getValue());
            }
            // The remember-IdP cookie is written only when the feature is on and either the user
            // consented or consent is not required by settings.
            if(settings.getRememberMyIdpCookieEnabled()) {
                if(userCheckToRememberIDP || !settings.getUserConsent()){

                    LOGGER.debug("Creating Cookie to remember User's IDP.");
                    Cookie rememberIDPCookie =  MoHttpUtils.createCookie(request.getRequestURL().toString(),
                            MoPluginConstants.REMEMBERIDPCOOKIE.getKey(), idpConfig.getId(), false,
                            settings.getRememberMeCookieEnabled());

                    // The configured life is in days, converted to seconds. Example: "30" gives 30
                    // × 86400 = 2592000. A non-numeric setting throws NumberFormatException, which
                    // ends in the catch of authoriseAndRedirect.
                    int life = (86400)*Integer.parseInt(settings.getConfiguredLifeForIdpCookie());
                    rememberIDPCookie.setMaxAge(life);
                    rememberIDPCookie.setPath("/");
                    response.addCookie(rememberIDPCookie);
                }
            }
        }
        return result;
    }

    /**
     * Reads the isAdmin flag set by doGet or by doPost when it stripped the relay-state marker. A
     * missing attribute gives false. getSession() creates a session if none exists.
     */
    private Boolean isAdminSessionRequested(HttpServletRequest request) {
        // Checking for admin session
        LOGGER.debug("Checking for Admin Session");
        HttpSession session = request.getSession();
        Boolean isAdmin = false;
        LOGGER.debug("isAdmin " + session.getAttribute("isAdmin"));
        if(session.getAttribute("isAdmin") != null)
            isAdmin = (Boolean) session.getAttribute("isAdmin");
        return isAdmin;
    }

    /**
     * Finds the first active system administrator, used as the acting user for every GroupService
     * call in this class. Before Jira 7 the lookup is made by reflection and the directory User is
     * converted; reflection failures are logged. Returns null when no active admin is found.
     */
    private ApplicationUser getJiraSystemAdmin() {
        ApplicationUser adminUser= null;
        if(settings.getJiraVersionNumber()[0] < 7) {
            final Class userUtilClass = userUtil.getClass();
            try {
                final Method getJiraSystemAdministrators = userUtilClass.getMethod("getJiraSystemAdministrators");
                Collection<User> jiraSysAdmins = (Collection<User>) getJiraSystemAdministrators.invoke(userUtil);
                if (jiraSysAdmins != null && !jiraSysAdmins.isEmpty()) {
                    for (User admin : jiraSysAdmins) {
                        if (admin.isActive()) {
                            adminUser = ApplicationUsers.from(admin);
                            return adminUser;
                        }
                    }
                }

            } catch (NoSuchMethodException e) {
                LOGGER.error("No Such Method Exception occurred while obtaining details", e);
            } catch (SecurityException e) {
                LOGGER.error("SecurityException occurred while obtaining details", e);
            } catch (IllegalAccessException e) {
                LOGGER.error("IllegalAccessException occurred while obtaining details", e);
            } catch (IllegalArgumentException e) {
                LOGGER.error("IllegalArgumentException occurred while obtaining details", e);
            } catch (InvocationTargetException e) {
                LOGGER.error("InvocationTargetException occurred while obtaining details", e);
            }
        } else {
            Collection<ApplicationUser> jiraSysAdmins = userUtil.getJiraSystemAdministrators();
            if(jiraSysAdmins != null && !jiraSysAdmins.isEmpty()) {
                for(ApplicationUser admin : jiraSysAdmins) {
                    if(admin.isActive()) {
                        adminUser = admin;
                        return adminUser;
                    }
                }
            }
        }

        LOGGER.debug("No active administrator found");
        return null;
    }

    /**
     * Syncs a user's groups through GroupService, acting as the system admin. In mapping mode with
     * a non-empty mapping, the user first leaves every mapped Jira group they belong to, then
     * joins groupsToAssign, then default groups. Example: mapping {jira-dev: "dev"}, user in
     * jira-dev and jira-users: jira-dev is left and rejoined only if in groupsToAssign.
     */
    private void addOrRemoveUserToGroups(ApplicationUser newUser, List<String> groupsToAssign, boolean addDefaultGroups, MoIDPConfig idpConfig) throws GroupNotFoundException, UserNotFoundException, OperationNotPermittedException, com.atlassian.crowd.exception.runtime.OperationFailedException {
        LOGGER.debug("Adding/Removing user to groups");

        ComponentAccessor.getGroupManager();
        GroupRemoveChildMapper groupRemoveChildMapper = new GroupRemoveChildMapper();
        ApplicationUser adminUser=getJiraSystemAdmin();
        JiraServiceContext context = new JiraServiceContextImpl(adminUser);
        GroupService groupService = ComponentAccessor.getOSGiComponentInstanceOfType(GroupService.class);

        // get mapped groups fromm settings
        HashMap<String,String> roleMapping = idpConfig.getRoleMapping();
        Set<String> mappedGroups =  roleMapping.keySet();
        // Works on copies so that retainAll below changes neither the configured mapping's key set
        // nor the set returned for the user's groups.
        Set<String> mutableMappedGroups = new HashSet<>(mappedGroups);
        if(!idpConfig.getOnTheFlyGroupMapping()) {
            if(roleMapping.size() > 0) {
                final SortedSet<String> existingGroups = userUtil.getGroupNamesForUser(newUser.getUsername());
                final Set<String> mutableExistingGroups = new HashSet<>(existingGroups);
                mutableExistingGroups.retainAll(mutableMappedGroups);
                if(mutableExistingGroups != null && mutableExistingGroups.size() > 0 ) {
                    try {
                        LOGGER.debug("Removing user " + newUser.getUsername() + " from the existing groups.");
                        for (String group : mutableExistingGroups) //Removing from JIRA groups
                        {	if(StringUtils.isNotBlank(idpConfig.getRoleAttribute()) && StringUtils.isNotEmpty(roleMapping.get(group))) {
                            LOGGER.debug("Removing user [" + newUser.getUsername() + "] from group [" + group + "]");
                            groupService.removeUsersFromGroups(context, groupRemoveChildMapper.register(newUser.getName(), group));}
                        }
                    } catch (Exception e) {
                        LOGGER.error("An error occurred while removing the user from existing groups.", e);
                    }
                }

            }
        }
        LOGGER.debug("Assigning user to the mapped groups ");
        LOGGER.debug("mapped groups " +groupsToAssign);
        LOGGER.debug("Assign to " + Collections.singleton(newUser.getUsername()));
        // Adds the user to all assigned groups in one call; an empty list adds nothing.
        groupService.addUsersToGroups(context, groupsToAssign, Collections.singleton(newUser.getUsername()));

        // Default groups are handled last, and only when the caller's flag is true.
        addDefaultGroups(newUser.getUsername(), addDefaultGroups, idpConfig);
    }

    /**
     * Adds the user to the IdP's default groups when the flag is true. Any error message left in
     * the service context is raised as OperationNotPermittedException, which tryCreateOrUpdateUser
     * catches and answers by returning the user without finishing group sync.
     */
    private void addDefaultGroups(String username, Boolean addDefaultGroups, MoIDPConfig idpConfig) throws OperationNotPermittedException{
        LOGGER.debug("Assign user to default groups " +addDefaultGroups);
        ApplicationUser adminUser=getJiraSystemAdmin();
        JiraServiceContext context = new JiraServiceContextImpl(adminUser);
        GroupService groupService = ComponentAccessor.getOSGiComponentInstanceOfType(GroupService.class);
        List<String> defaultGroups= idpConfig.getDefaultGroups();
        if(addDefaultGroups)
        { LOGGER.debug("Assigning user "+username+" to default group " +defaultGroups);
            boolean bool= groupService.addUsersToGroups(context,defaultGroups, Collections.singleton(username));
            LOGGER.debug("Default group assigned status " +bool);
            Collection<String> errorMessages=context.getErrorCollection().getErrorMessages();
            LOGGER.debug("JIRA Context error collection  " +errorMessages);
            if(!errorMessages.isEmpty())
            {
                throw new OperationNotPermittedException();
            }
        }
    }

    /**
     * Removes the user from each listed group with one service call per group. The error
     * collection in the context is not checked, so a failed removal does not stop the loop.
     */
    private void removeUserFromGroups(String username, List<String> groupsToRemove) {
        LOGGER.debug("Removing user from groups");
        ApplicationUser adminUser=getJiraSystemAdmin();
        JiraServiceContext context = new JiraServiceContextImpl(adminUser);
        GroupService groupService = ComponentAccessor.getOSGiComponentInstanceOfType(GroupService.class);
        GroupRemoveChildMapper groupRemoveChildMapper = new GroupRemoveChildMapper();
        for (String group : groupsToRemove) {
            LOGGER.debug("Removing user "+username+" from " +group);
            LOGGER.debug("Removing user [" + username + "] from group [" + group + "]");
            groupService.removeUsersFromGroups(context, groupRemoveChildMapper.register(username, group));
        }
    }

    /**
     * Adds directory-configured local groups only while the recorded login count is null or not
     * above 0, that is, before the first recorded login. Directory and permission errors are
     * logged, not thrown.
     */
    private void checkAndAddDefaultLocalGroups(ApplicationUser user) {
        LOGGER.debug("Checking and Adding Default Groups for Read Only with Local Groups Users");
        try {
            /* addDefaultGroups if login count is zero otherwise return.
             * Need to check loginCount as there is no event published from JIRA
             * on first time users.
             */
            final LoginStore loginStore = ComponentAccessor.getComponent(com.atlassian.jira.security.login.LoginStore.class);
            LoginInfo loginInfo = loginStore.getLoginInfo(user);

            // The login count is read before this login is recorded, since recordLoginAttempt runs
            // later in authoriseUserAndEstablishSession. A user logging in for the first time
            // therefore still counts 0 here.
            if(loginInfo.getLoginCount() == null || loginInfo.getLoginCount() <= 0) {
                Directory userDirectory = directoryManager.findDirectoryById(user.getDirectoryId());
                Map<String, String> directoryAttributes = new HashMap<>();
                directoryAttributes = userDirectory.getAttributes();
                List<String> localGroups = getLocalGroupsFromDirectoryAttributes(directoryAttributes);
                addUserToGroups(user.getUsername(), localGroups);
            } else {
                LOGGER.debug("Local Groups are enabled for first time login only. Returning without adding local groups to user " + user.getUsername());
            }
        } catch (DirectoryNotFoundException e) {
            LOGGER.error("Directory of user "+user.getUsername()+ " Doesn't exist", e);
        } catch (OperationNotPermittedException e) {
            LOGGER.debug("Adding user [" + user.getUsername() + "] to local groups not permitted ", e);
        }
    }

    /**
     * Reads the local-groups switch and the "|"-separated group list from the directory
     * attributes. Example: "a||b" gives [a, b], because StringUtils.split drops empty tokens. A
     * disabled switch or missing list gives an empty list.
     */
    private List<String> getLocalGroupsFromDirectoryAttributes(Map<String, String> directoryAttributes) {
        List<String> localGroups = new ArrayList<>();
        boolean isLocalGroupsEnabled = BooleanUtils.toBoolean(directoryAttributes.get(MoPluginConstants.LOCAL_GROUPS_ENABLED.getKey()));
        String autoAddGroups = directoryAttributes.get(MoPluginConstants.AUTO_ADD_GROUPS.getKey());
        LOGGER.debug("Local Groups Enabled: " + directoryAttributes.get(MoPluginConstants.LOCAL_GROUPS_ENABLED.getKey()));
        LOGGER.debug("Auto Add Groups: " + autoAddGroups);
        if(isLocalGroupsEnabled && autoAddGroups != null) {
            return Arrays.asList(StringUtils.split(autoAddGroups, '|'));
        } else {
            LOGGER.debug("Local Groups not Enabled or Default Group Membership is not configured. No Groups will be added");
        }
        return localGroups;
    }

    /**
     * Adds the user to the given groups as the system admin. Error messages in the service context
     * become OperationNotPermittedException.
     */
    private void addUserToGroups(String username, List<String> groups) throws OperationNotPermittedException {
        LOGGER.debug("Assigning user "+username+" to groups " +groups);
        ApplicationUser adminUser = getJiraSystemAdmin();
        JiraServiceContext context = new JiraServiceContextImpl(adminUser);
        GroupService groupService = ComponentAccessor.getOSGiComponentInstanceOfType(GroupService.class);
        boolean bool= groupService.addUsersToGroups(context,groups, Collections.singleton(username));
        LOGGER.debug("group assigned status " +bool);
        Collection<String> errorMessages=context.getErrorCollection().getErrorMessages();
        LOGGER.debug("JIRA Context error collection  " +errorMessages);
        if(!errorMessages.isEmpty()) {
            throw new OperationNotPermittedException();
        }
    }

    /**
     * Picks the post-login target. With forceRedirect, the IdP relay state always wins; otherwise
     * it is used only when the incoming relay state is blank, the base URL, "/" or "/default.jsp".
     * The result is then validated, and any URL containing "/login.jsp", "/login" or "/logout" is
     * replaced by the dashboard so the user does not go straight back into a login or logout page.
     */
    private void redirectToSuccessfulAuthLandingPage(HttpServletRequest request, HttpServletResponse response, String relayState,
                                                     MoIDPConfig idpConfig) throws IOException {

        LOGGER.debug("redirectToSuccessfulAuthLandingPage called");
        if(idpConfig != null && StringUtils.isNotBlank(idpConfig.getRelayState()) && StringUtils.equals(idpConfig.getRelayStateRedirectionType(), "forceRedirect")) {
            relayState = idpConfig.getRelayState();
        } else if(idpConfig != null && StringUtils.isNotBlank(idpConfig.getRelayState()) && (StringUtils.isBlank(relayState) || StringUtils.equals(relayState, settings.getBaseUrl())
                || StringUtils.equals(relayState, "/") || StringUtils.equals(relayState, "/default.jsp"))) {
            relayState = idpConfig.getRelayState();
        }
        String redirectUrl = validateRelayStateAndFormRedirectUrl(relayState, idpConfig);
        if(StringUtils.contains(redirectUrl, "/login.jsp") || StringUtils.contains(redirectUrl, "/login") || StringUtils.contains(redirectUrl, "/logout")) {
            redirectUrl = settings.getBaseUrl() + "/secure/Dashboard.jspa";
        }
        LOGGER.debug("Authentication successful, redirecting user to " + redirectUrl);
        MoSAMLManager.httpRedirect(response, redirectUrl);
    }

    /**
     * Builds the final URL. An absolute relay state is kept only if its domain is valid for the
     * IdP's relay state setting; otherwise the IdP relay state or SP base URL is used, and with no
     * config the result stays "". A relative path gets a leading "/" and the SP base URL. Example:
     * "browse/X-1" gives base + "/browse/X-1". A blank relay state gives the dashboard URL.
     */
    private String validateRelayStateAndFormRedirectUrl(String relayState, MoIDPConfig idpConfig) {
        String redirectUrl = "";
        if(StringUtils.isNotBlank(relayState)){
            if(!isRelativeUrl(relayState)) {
                if(idpConfig != null && settings.isRelayStateDomainValid(idpConfig.getRelayState(), relayState)) {
                    redirectUrl = relayState;
                } else if(idpConfig != null) {
                    redirectUrl = (StringUtils.isNotBlank(idpConfig.getRelayState())) ?
                            idpConfig.getRelayState() : settings.getSpBaseUrl();
                }
            } else {
                if(!relayState.startsWith("/")) {
                    relayState = "/" + relayState;
                }
                redirectUrl = (settings.getSpBaseUrl()).concat(relayState);
            }
        } else {
            if(!relayState.startsWith("/")) {
                relayState = "/".concat(relayState);
            }
            redirectUrl = settings.getDashboardUrl();
        }
        return redirectUrl;
    }

    /**
     * The error code is attached to the portal login URL with "&" or to the Jira login URL with
     * "?", depending on whether the relay state points into the customer portal. When a custom
     * error template or auto-redirect is enabled, the template is rendered with baseUrl instead.
     * If rendering fails, the plain redirect is used.
     */
    private void redirectToLoginWithSAMLError(HttpServletResponse response, String relayState, Exception exception, String errorCode) throws IOException {
        LOGGER.debug("redirectToLoginWithSAMLError called");
        String redirectUrl = relayState;
        if(StringUtils.contains(redirectUrl, "/servicedesk/customer")) {
            redirectUrl = settings.getJSDLoginPageUrl() + "&samlerror=" + errorCode;
        } else {
            redirectUrl = settings.getLoginPageUrl() + "?samlerror=" + errorCode;
        }
        LOGGER.debug("redirectToLoginWithSAMLError : redirect URL = " + redirectUrl);
        try {    
        if(BooleanUtils.toBoolean(settings.getEnableErrorMsgTemplate()) || isAutoRedirectEnabled(relayState)) {
            LOGGER.debug("redirectToLoginWithSAMLError : custom error message template OR Auto Redirect is enabled");
            final Map<String, Object> context = new HashMap<>();
            final String baseURL;
            // The template receives the portal login URL as baseUrl when the redirect URL contains
            // the portal path, and Jira's base URL otherwise.
            if(StringUtils.isNotBlank(redirectUrl) && redirectUrl.contains("/servicedesk/customer")) {
                baseURL = settings.getJSDLoginPageUrl();
            } else  {
                baseURL = settings.getBaseUrl();
            }
            context.put("baseUrl", baseURL);
            final String result = renderer.renderFragment(settings.getErrorMsgTemplate(), context);
            response.setContentType("text/html;charset=utf-8");
            response.getWriter().write(result);

        } else {
            MoSAMLManager.httpRedirect(response, redirectUrl);
        }
        } catch (Exception e) {
            LOGGER.error("Exception occured while overwritting file.");
            MoSAMLManager.httpRedirect(response, redirectUrl);
        }


    }

    /**
     * Auto-redirect counts as enabled when the relevant product has no redirection rules and its
     * default IdP is not "loginpage". In that case errors are rendered from the template rather
     * than redirected to the login page.
     */
    private boolean isAutoRedirectEnabled(String relayState) {
        String application = StringUtils.isNotBlank(relayState) && relayState.contains("/servicedesk/customer") ? "jsd" : "jira";
        if(StringUtils.equals(application, "jira")) {
            return settings.getJiraRedirectionRulesMap().isEmpty() && !StringUtils.equalsIgnoreCase(settings.getDefaultJiraIDP(), "loginpage");
        } else {
            return settings.getJSDRedirectionRulesMap().isEmpty() && !StringUtils.equalsIgnoreCase(settings.getDefaultJsdIDP(), "loginpage");
        }
    }
    /**
     * Copies mapped SAML attributes into user properties named "jira.meta." plus the mapping key,
     * using each attribute's first value. A missing or empty attribute gives "" and leaves the
     * existing property untouched. Example: mapping {dept: "department"} with department ["Sales"]
     * sets jira.meta.dept = "Sales".
     */
    public void addOrUpdateUserProperty(MoSAMLResponse samlResponse,ApplicationUser user, MoIDPConfig idpConfig)
            throws OperationNotPermittedException {
        UserPropertyManager userPropertyManager=ComponentAccessor.getUserPropertyManager();
        PropertySet propertySet= userPropertyManager.getPropertySet(user);
        HashMap<String,String> customAttributeMapping = idpConfig.getCustomAttributeMapping();
        String userProperty="";
        String userPropertyKey="";
        for(String userAttributes: customAttributeMapping.keySet()) {
            userPropertyKey="jira.meta."+userAttributes;
            try {
                userProperty=samlResponse.getAttributes().get(customAttributeMapping.get(userAttributes))[0];
            }catch(Exception e) {
                userProperty="";
            }
            if(StringUtils.isNotEmpty(userProperty)) {
                propertySet.setString(userPropertyKey, userProperty);
            }
        }
    }

    /**
     * Resolves the Jira username from the response, then updates an existing user or creates a new
     * one, with group sync in both cases. Returns null when the login must be refused and error
     * events have been recorded. Group and directory errors return whatever user was obtained so
     * far, so the login can continue.
     */
    private ApplicationUser tryCreateOrUpdateUser(String username, MoSAMLResponse samlResponse, MoIDPConfig idpConfig, HttpServletRequest request)
            throws CreateException, PermissionException {
        ApplicationUser user = null;
        try {
            LOGGER.debug("Creating/Updating user.");
            String email = "";
            String fullName = "";
            String firstName="";
            String lastName="";
            String crowdUserLoginAttributeKey = "";
            String idpUserAttributeValue="";
            // Email and name values follow the same single-value rule as in authoriseAndRedirect.
            if(samlResponse.getAttributes().get(idpConfig.getEmailAttr()) != null) {
                if(samlResponse.getAttributes().get(idpConfig.getEmailAttr()).length == 1) {
                    email = samlResponse.getAttributes().get(idpConfig.getEmailAttr())[0];
                }
            }
            //Creating full name out of first name and last name
            if(idpConfig.getUseSeparateNameAttribute())
            {
                if(samlResponse.getAttributes().get(idpConfig.getFirstNameAttribute()) != null)
                {
                    if(samlResponse.getAttributes().get(idpConfig.getFirstNameAttribute()).length == 1)
                    {
                        firstName=samlResponse.getAttributes().get(idpConfig.getFirstNameAttribute())[0];
                    }
                }
                if(samlResponse.getAttributes().get(idpConfig.getLastNameAttribute()) != null)
                {
                    if(samlResponse.getAttributes().get(idpConfig.getLastNameAttribute()).length == 1)
                    {
                        lastName=samlResponse.getAttributes().get(idpConfig.getLastNameAttribute())[0];
                    }
                }
                // The full name joins first and last name with a space. Example: first "Ann" and
                // no last name gives "Ann ". If neither arrives the result is " ", which counts as
                // blank, so existing display names are not overwritten.
                fullName = firstName+" "+lastName;
            } else if(samlResponse.getAttributes().get(idpConfig.getFullNameAttr()) != null) {
                if(samlResponse.getAttributes().get(idpConfig.getFullNameAttr()).length == 1) {
                    fullName = samlResponse.getAttributes().get(idpConfig.getFullNameAttr())[0];
                }
            }
            // Collect the group values received against each configured group attribute.
            ArrayList<String> roleValues = new ArrayList<>();
            //This list will contain all groups(JIRA) that are mapped with SAML groups(IdP groups/roles)
            List<String> groupsToAssign = null;
            // Several group attributes can be configured, separated by ";". Each one is trimmed,
            // and all values from every present attribute are merged into one list.
            String[] groupAttributes = idpConfig.getRoleAttribute().split(";");
            for(String groupAttribute : groupAttributes){
                if(groupAttribute != null && !groupAttribute.equals("") && samlResponse.getAttributes().get(groupAttribute.trim()) != null) {
                    LOGGER.debug("Groups have been received against : " + groupAttribute);
                    roleValues.addAll(Arrays.asList(samlResponse.getAttributes().get(groupAttribute.trim())));
                }
            }
            // Records whether the IdP sent no group values at all; the default-group rules for
            // both existing and new users depend on this.
            boolean userWithNOIDPGroups= roleValues.size() == 0 ? true:false;
            LOGGER.debug("userWithNOIDPGroups = " + userWithNOIDPGroups);
            // serializeGroups splits values containing ";" and applies the group regex. It also
            // rewrites roleValues in place, which is why later steps collect or serialize the list
            // again.
            ArrayList<String> roleValuesList = new ArrayList<>(serializeGroups(roleValues, idpConfig));
            LOGGER.debug("Filtered roles/groups "+roleValuesList);

            // In mapping mode only Jira groups configured in the role mapping are assigned. In
            // on-the-fly mode groupsToAssign stays null until createAndAssignNewGroupsUser fills
            // it.
            if(!idpConfig.getOnTheFlyGroupMapping()) { // fetch groups that are mapped only during login if group
                // create is disabled
                groupsToAssign= new ArrayList<>(getListOfMappedGroupsToAssign(roleValuesList, idpConfig));
                LOGGER.debug("Groups to Assign: " +groupsToAssign);
            }
            // With email login, a single user matching the email replaces the SAML username, and
            // more than one match refuses the login. No match keeps the SAML username. On Jira 7
            // and later, an Iterable that is not a Collection keeps size 0, so the username is
            // also kept.
            if(StringUtils.equalsIgnoreCase(idpConfig.getLoginUserAttribute(), "email")) {
                LOGGER.debug("Email attribute is seleted for login/creating user in Jira");
                if (settings.getJiraVersionNumber()[0] >= 7) {
                    throwBeforeAuthEvent(email);
                    final UserSearchService userSearchService = ComponentAccessor.getComponent(UserSearchService.class);
                    final Iterable<ApplicationUser> applicationUsers = userSearchService.findUsersByEmail(email);
                    LOGGER.debug("application users by email =  " + applicationUsers);
                    int size = 0;
                    if (applicationUsers != null) {
                        if (applicationUsers instanceof Collection) {
                            size = ((Collection) applicationUsers).size();
                        }
                        if (size == 1) {
                            for (ApplicationUser appUser : applicationUsers) {
                                username = appUser.getUsername();
                                LOGGER.debug("username by email = " + username);
                            }
                        } else if (size > 1) {
                            LOGGER.debug("email = " + email);
                            String errorId = UUID.randomUUID().toString();
                            LOGGER.error("Error ID is:" + errorId);
                            LOGGER.debug("more than one user found with this email address.");
                            MoSAMLException.SAMLErrorCode e = MoSAMLException.SAMLErrorCode.MULTIPLE_USERS_SAME_EMAIL;
                            MoPluginHandler.addErrorEvent(request, username, "SSO", e.getMessage(), e.getResolution(), errorId);
                            return null;
                        }
                    }
                } else {
                        // Before Jira 7, all users are loaded by reflection and scanned in memory.
                        // Reflection errors are logged and the SAML username is kept.
                        final Class userUtilClass = userUtil.getClass();
                        try {
                            final Method getAllApplicationUsersMethod = userUtilClass.getDeclaredMethod("getAllApplicationUsers");
                            Collection<ApplicationUser> usersList = (Collection<ApplicationUser>) getAllApplicationUsersMethod.invoke(userUtil);
                            List<ApplicationUser> matchingUsers = findAllUsersByEmail(usersList, email);
                            if (matchingUsers.size() > 1) {
                                LOGGER.debug("email = " + email);
                                LOGGER.debug("more than one user found with this email address.");
                                return null;
                            } else if (matchingUsers.size() == 1) {
                                username = matchingUsers.get(0).getUsername();
                                LOGGER.debug("username by email = " + username);
                            }
                        } catch (NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
                            LOGGER.error(e.getMessage(), e);
                        }
                    }
            } else if(StringUtils.equalsIgnoreCase(idpConfig.getLoginUserAttribute(), "crowdattributemapping"))
            {
                LOGGER.debug("Custom attribute is seleted for login/creating user in Jira");

                crowdUserLoginAttributeKey  = idpConfig.getLoginUserCrowdAttributeMapping().keySet().stream().findFirst().get(); //key is jira attribute & value is IDP attribute
                String idpUserAttributeKey  = idpConfig.getLoginUserCrowdAttributeMapping().get(crowdUserLoginAttributeKey);

                try{
                    idpUserAttributeValue=samlResponse.getAttributes().get(idpUserAttributeKey)[0];
                }catch(Exception e) {
                    idpUserAttributeValue="";
                }
                username = searchUserNameByAttribute(crowdUserLoginAttributeKey,idpUserAttributeValue,username,idpConfig,request);
            }
            // Published only on Jira 9 and later, and only when the resolved name is not blank.
            throwBeforeAuthEvent(username);
            // The directory sync runs on a separate thread but is joined at once, so user lookup
            // waits for it. An interrupt while waiting is rethrown as RuntimeException from the
            // last catch.
            if(idpConfig.getRemoteDirectorySync()) {
                LOGGER.debug("Directory Sync is enabled. Start synchronization for user : " + username);
                String userId = username;
                Thread t = new Thread(new Runnable() {
                    public void run() {
                        try {
                            triggerRemoteDirectorySync(userId);
                        } catch (DirectoryNotFoundException e) {
                            LOGGER.error("User Directory Not found",e);
                        }
                    }
                });
                t.start();
                t.join();
            }
            // Check if user exists or not
            if (userUtil.userExists(username)) {
                LOGGER.debug("User exists."+username);
                user = userManager.getUserByName(username);
                final ApplicationUserBuilder applicationUserBuilder = new ApplicationUserBuilderImpl(user);
                if (StringUtils.isNotBlank(email)) {
                    applicationUserBuilder.emailAddress(email);
                }
                if (StringUtils.isNotBlank(fullName)) {
                    applicationUserBuilder.displayName(fullName);
                }
                final ApplicationUser updated_user = applicationUserBuilder.build();
                // Email and display name are written only when the user can be updated and
                // getKeepExistingUserAttributes() is true. The same condition controls the user
                // properties.
                if (userManager.canUpdateUser(user)) {
                    if(idpConfig.getKeepExistingUserAttributes()) {
                        LOGGER.debug("Updating User with Username: " + updated_user.getUsername()
                                + " Email: " + updated_user.getEmailAddress() + " Full Name: " + updated_user.getDisplayName());
                        userManager.updateUser(updated_user);
                        addOrUpdateUserProperty(samlResponse,updated_user,idpConfig);
                    } else {
                        LOGGER.debug("Can't update user because KeepExistingAttributes: " + idpConfig.getKeepExistingUserAttributes()
                                + " OR CanUpdateUser: " + userManager.canUpdateUser(user));
                    }
                }
                //The default groups are assigned to existing users depending on the following scenarios:
                //1)  If this option is set to ENABLE_DEFAULT_GROUPS_FOR_NEW_USERS, assign groups only if the user is created on the fly(new user)
                //2)  If this option is set to ENABLE_DEFAULT_GROUPS_FOR_DO_NOT_ASSIGN_DEFAULT_GROUPS, don't assign any default groups.
                //3)  If this option is set to ENABLE_DEFAULT_GROUPS_FOR_ALL_USERS, then assign defaults groups to all the users in each login.
                //4)  If this option is set to ENABLE_DEFAULT_GROUPS_FOR_USERS_WITH_NO_IDP_GROUPS, assign groups if user does not have any IDP groups
                boolean addDefaultGroups= StringUtils.equals(idpConfig.getEnableDefaultGroupsFor(),MoPluginConstants.ENABLE_DEFAULT_GROUPS_FOR_ALL_USERS.getKey())
                        || (StringUtils.equals(idpConfig.getEnableDefaultGroupsFor(),MoPluginConstants.ENABLE_DEFAULT_GROUPS_FOR_USERS_WITH_NO_IDP_GROUPS.getKey()) && userWithNOIDPGroups);
                // For existing users the default-group flag computed above is true only for the
                // all-users option, or for the no-IdP-groups option when no group values arrived.
                // Group changes happen only if the user's directory allows UPDATE_GROUP; otherwise
                // local groups are also skipped.
                if(canGroupsBeUpdated(user))
                {
                    // When getKeepExistingUserRoles() is false, existing users only receive
                    // default groups; their other memberships are left alone.
                    if (idpConfig.getKeepExistingUserRoles()) {
                        LOGGER.debug("Updating user groups.");
                        if (idpConfig.getOnTheFlyGroupMapping()) { // Handle this case separately else existing groups
                            // will be removed if user's group updates are false
                            SortedSet<String> currentGroups = userUtil.getGroupNamesForUser(username);
                            LOGGER.debug("Current Groups of the user " +currentGroups.toString());
                            // Unless only new groups are to be added, each current group is
                            // removed when it is not in the keep list, not excluded by regex, and
                            // not in groupsToAssign. When default groups apply, groups that are
                            // also default groups are kept. Example: current {a, b, jira-users},
                            // IdP [a], defaults [jira-users] with the flag on gives removals {b}.
                            if (!idpConfig.getOnTheFlyAssignNewGroupsOnly()) {
                                List<String> groupsToRemove = new ArrayList<>();
                                List<String> groupsKeepAsItIs = idpConfig.getOnTheFlyDoNotRemoveGroups();
                                LOGGER.debug("Groups to Keep As It is: " +groupsKeepAsItIs.toString());
                                List<String> defaultGroups = idpConfig.getDefaultGroups();
                                // With no IdP groups, groupsToAssign stays null in on-the-fly
                                // mode, so the null check below removes nothing from a user whose
                                // IdP sent no groups.
                                if (roleValues.size() > 0) {
                                    groupsToAssign = createAndAssignNewGroupsUser(roleValuesList, idpConfig); //Assign Groups
                                }
                                LOGGER.debug("groupsToAssign: "+groupsToAssign);
                                for (String groupName : currentGroups) {
                                    if (!groupsKeepAsItIs.contains(groupName)) { //Check if the group is in the (groupsKeepAsItIs) list
                                        if (idpConfig.getExcludeGroupsRegexPattern() && checkExcludeGroupRegex(idpConfig, groupName)){
                                            //If exclude group is enabled and matches a pattern to a group do not remove/add the user to that group
                                        }
                                        else {
                                            if(groupsToAssign != null && !groupsToAssign.contains(groupName)) {
                                                //If IDP groups does not have a group that JIRA user is in then delete that group unless it is in defaultgroup and addDefaultGroup is set ()
                                                if((addDefaultGroups && !defaultGroups.contains(groupName)) || !addDefaultGroups){
                                                    LOGGER.debug("Group to remove : " + groupName);
                                                	groupsToRemove.add(groupName);
                                                }
                                            }
                                        }
                                    }
                                }
                                LOGGER.debug("Groups to Remove the user from " +groupsToRemove);
                                LOGGER.debug("Starting thread to remove groups. Number of groups to assign :");
                                String finalUsername = username;
                                // Removal runs on its own thread, which is joined immediately, so
                                // assignments below start only after all removals are done.
                                Thread removeGroupsThread = new Thread(new Runnable() {
                                    public void run() {
                                        LOGGER.debug("Inside run() of removing user groups");
                                        removeUserFromGroups(finalUsername, groupsToRemove);
                                        LOGGER.debug("Done with removing groups");
                                    }
                                });
                                removeGroupsThread.start();
                                removeGroupsThread.join();
                                LOGGER.debug("End of the thread removing groups");
                            }
                            // Groups are prepared again (creating missing ones if allowed) and
                            // added. In on-the-fly mode addOrRemoveUserToGroups skips its
                            // mapped-group removal and only adds these groups and the default
                            // groups.
                            if (roleValues.size() > 0) {
                                roleValuesList = serializeGroups(roleValues, idpConfig);
                                groupsToAssign = createAndAssignNewGroupsUser(roleValuesList, idpConfig);
                                addOrRemoveUserToGroups(user, groupsToAssign, addDefaultGroups, idpConfig);
                            } else {
                                addOrRemoveUserToGroups(user, new ArrayList<>(), addDefaultGroups, idpConfig);
                            }
                        } else {
                            // Mapping mode: the user leaves mapped groups and rejoins those
                            // matched by the response.
                            addOrRemoveUserToGroups(user, groupsToAssign, addDefaultGroups, idpConfig);
                        }
                    } else {
                        LOGGER.debug("Existing user group updating is set to FALSE. Checking and adding default groups");
                        addDefaultGroups(user.getUsername(), addDefaultGroups, idpConfig);
                    }
                    // Runs after group sync for every existing user in a group-updatable
                    // directory, but adds groups only before the first recorded login.
                    checkAndAddDefaultLocalGroups(user);
                }
                return user;
            } else {
                if (idpConfig.getAllowUserCreation()) {
                    LOGGER.debug("User does not exist. Creating new user.");
                    // New users get default groups for the new-users and all-users options, and
                    // for the no-IdP-groups option when no groups arrived. The do-not-assign
                    // option, or any other value, gives false.
                    boolean addDefaultGroups = !StringUtils.equals(idpConfig.getEnableDefaultGroupsFor(),MoPluginConstants.ENABLE_DEFAULT_GROUPS_FOR_DO_NOT_ASSIGN_DEFAULT_GROUPS.getKey()) && ((StringUtils.equals(idpConfig.getEnableDefaultGroupsFor(),MoPluginConstants.ENABLE_DEFAULT_GROUPS_FOR_USERS_WITH_NO_IDP_GROUPS.getKey()) && userWithNOIDPGroups) || StringUtils.equals(idpConfig.getEnableDefaultGroupsFor(),MoPluginConstants.ENABLE_DEFAULT_GROUPS_FOR_NEW_USERS.getKey()) || StringUtils.equals(idpConfig.getEnableDefaultGroupsFor(),MoPluginConstants.ENABLE_DEFAULT_GROUPS_FOR_ALL_USERS.getKey()));
                    if(idpConfig.getOnTheFlyGroupMapping())  //If group create is selected
                    {	LOGGER.debug("On the fly selected");
                        // A null directory id, meaning the configured directory was not found
                        // among writable ones, is passed through to user creation unchanged.
                        Long directoryID = getDefaultUserDirectoryID(idpConfig);
                        if (settings.getJiraVersionNumber()[0] >= 7) {
                            final UserDetails userDetails = new UserDetails(username, fullName).withEmail(email).withDirectory(directoryID);
                            user = userManager.createUser(userDetails);
                        } else {
                            final Class userUtilClass = userUtil.getClass();
                            try {
                                final Method createUserMethod = userUtilClass.getMethod("createUserNoNotification", String.class, String.class, String.class, String.class, Long.class);
                                // Before Jira 7 the user is created by reflection with a random
                                // 16-character password. A reflection failure leaves user null,
                                // and the calls that follow still run with it.
                                final User createdUser = (User) createUserMethod.invoke(userUtil, username, MoSAMLSettings.generateRandomAlphaNumericKey(16), email, fullName, directoryID);
                                user = ApplicationUsers.from(createdUser);
                            } catch (NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
                                LOGGER.error(e.getMessage(), e);
                            }
                        }
                        addOrUpdateUserProperty(samlResponse, user, idpConfig);
                        // The group values are collected from the response again because
                        // serializeGroups changed the list earlier in this method.
                        roleValues.clear();
                        groupAttributes = idpConfig.getRoleAttribute().split(";");
                        for (String groupAttribute : groupAttributes) {
                            if (groupAttribute != null && !groupAttribute.equals("") && samlResponse.getAttributes().get(groupAttribute.trim()) != null) {
                                LOGGER.debug("Groups have been received against : " + groupAttribute);
                                roleValues.addAll(Arrays.asList(samlResponse.getAttributes().get(groupAttribute.trim())));
                            }
                        }
                        if(roleValues.size() > 0) {
                            roleValuesList = serializeGroups(roleValues, idpConfig);
                            groupsToAssign = createAndAssignNewGroupsUser(roleValuesList,idpConfig);    //Assign the groups to user
                            addOrRemoveUserToGroups(user, groupsToAssign, addDefaultGroups,idpConfig);

                        } else {
                            addOrRemoveUserToGroups(user, new ArrayList<>(), addDefaultGroups,idpConfig);
                        }
                        // Stores the matched login attribute on the new user so later
                        // attribute-based lookups find it. This does nothing unless login is by
                        // attribute mapping.
                        setCrowdUserAttribute(username, crowdUserLoginAttributeKey, idpUserAttributeValue);
                        return user;
                    } else if (idpConfig.getCreateUsersIfRoleMapped()) { // User creation need to be disabled
                        if(groupsToAssign.size() <= 0) {
                            LOGGER.debug("User creation disabled for this user. Either create user is disabled or groups are not mapped for the username " + username + ", email "+ email);
                            return null;
                        }
                    }
                    LOGGER.debug("Creating user with Username "+username+", Email " + email + ", Name " + fullName);
                    Long directoryID = getDefaultUserDirectoryID(idpConfig); // returns null if the configured default directory is not found
                    if (settings.getJiraVersionNumber()[0] >= 7) {
                        final UserDetails userDetails = new UserDetails(username, fullName).withEmail(email).withDirectory(directoryID);
                        user = userManager.createUser(userDetails);
                    } else {
                        final Class userUtilClass = userUtil.getClass();
                        try {
                            final Method createUserMethod = userUtilClass.getMethod("createUserNoNotification", String.class, String.class, String.class, String.class, Long.class);
                            final User createdUser = (User) createUserMethod.invoke(userUtil, username, MoSAMLSettings.generateRandomAlphaNumericKey(16), email, fullName, directoryID);
                            user = ApplicationUsers.from(createdUser);
                        } catch (NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
                            LOGGER.error(e.getMessage(), e);
                        }
                    }
                    addOrUpdateUserProperty(samlResponse,user,idpConfig);
                    // A mapped group match assigns those groups plus defaults. Without matches,
                    // only default groups are applied, and only when creation does not require a
                    // mapped role; the other case already returned above.
                    if(groupsToAssign.size() > 0) {
                        addOrRemoveUserToGroups(user, groupsToAssign,addDefaultGroups,idpConfig); //Assign user to groups mapped with IDP groups and default groups of the settings.
                    } else if (!idpConfig.getCreateUsersIfRoleMapped()) { // Even if groups are not assigned, user should get created
                        addOrRemoveUserToGroups(user, groupsToAssign,addDefaultGroups,idpConfig); // or assign user to default groups based on settings
                    }
                    setCrowdUserAttribute(username, crowdUserLoginAttributeKey, idpUserAttributeValue);
                    return user;

                } else {
                    // User creation turned off for everyone: an error event with a fresh id is
                    // recorded and the login is refused.
                    MoSAMLException.SAMLErrorCode e = MoSAMLException.SAMLErrorCode.USER_CREATION_DISABLED;
                    String errorID = UUID.randomUUID().toString();
                    LOGGER.debug("Error ID is: " + errorID);
                    LOGGER.debug("User creation is disabled for all the user.");
                    MoPluginHandler.addErrorEvent(request, username, "SSO", e.getMessage(), e.getResolution(), errorID);
                    return null;
                }
            }
        } catch (GroupNotFoundException | UserNotFoundException | OperationNotPermittedException | com.atlassian.crowd.exception.runtime.OperationFailedException e){
            LOGGER.error("An error occurred while updating user " + e);
            return user;
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Publishes Jira's BeforeUserAuthenticate event. Failures are logged at debug level only, so
     * they never block the login.
     */
    private void throwBeforeAuthEvent(String username) {
        try {
            if(StringUtils.isNotBlank(username) && checkJiraVersionForBeforeAuth()) {
                LOGGER.debug("Publishing BeforeUserAuthenticate event for : " + username);
                eventPublisher.publish(new BeforeUserAuthenticate(username));
            } else {
                LOGGER.debug("Username not received to throw BeforeUserAuthenticate event or event itself not supported.");
            }
        } catch(Exception e) {
            LOGGER.debug("Error throwing BeforeUserAuthenticate event for : " + username );
        }
    }

    /**
     * Only the major version is compared; Jira 9 and later count as supporting the event.
     */
    private boolean checkJiraVersionForBeforeAuth() {
        if(settings.getJiraVersionNumber()[0] >= 9) {
            LOGGER.debug("Jira version supports BeforeAuthEvent");
            return true;
        } else {
            LOGGER.debug("Jira version does not support BeforeAuthEvent");
            return false;
        }
    }

    /**
     * Case-insensitive search anywhere in the name. Example: pattern "admin" matches
     * "Jira-Administrators".
     */
    private boolean checkExcludeGroupRegex(MoIDPConfig idpConfig, String groupName) {
         Pattern pattern = Pattern.compile(idpConfig.getRegexPatternForExcludeGroups(), Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(groupName);
        return matcher.find();
    }

    /**
     * Groups can be changed only when the user's directory exists and allows UPDATE_GROUP.
     */
    private boolean canGroupsBeUpdated(ApplicationUser user) {
        LOGGER.info("checking if groups of the user can be updated");
        CrowdDirectoryService crowdDirectoryService =
                ComponentAccessor.getComponent(CrowdDirectoryService.class);
        Directory directory = crowdDirectoryService.findDirectoryById(user.getDirectoryId());
        return (directory != null && directory.getAllowedOperations().contains(OperationType.UPDATE_GROUP));
    }


    /**
     * Maps IdP group names to Jira group names. Missing groups are created when allowed,
     * lowercased first if configured; existing groups are added under their stored name; missing
     * groups that may not be created are skipped. The existence check uses the name before
     * lowercasing. An exception ends the loop and returns the groups collected so far.
     */
    private List<String> createAndAssignNewGroupsUser(List<String> roleValuesList, MoIDPConfig idpConfig) {
        //Create a list of groups the user needs to assign of the user
        List<String>  groupsToAssign = new ArrayList<>();
        try {
            GroupManager groupManager = ComponentAccessor.getGroupManager();
            Boolean canCreateNewGroups =  idpConfig.getCreateNewGroups();
            Boolean lowercaseRequired = idpConfig.getlowercaseGroupName();
            for(String groupsName : roleValuesList) {
                if (groupManager.getGroup(groupsName.trim()) == null && BooleanUtils.toBoolean(canCreateNewGroups)) {
                    LOGGER.debug("Creating new Group with name : " + groupsName);
                    if(lowercaseRequired)
                    {
                        groupsName = groupsName.toLowerCase();
                    }
                    groupManager.createGroup(groupsName.trim());
                    Group jiraGroup = groupManager.getGroup(groupsName.trim());
                    LOGGER.debug("jiraGroup = " + jiraGroup.getName());
                    groupsToAssign.add(jiraGroup.getName());

                } else {
                    if (groupManager.getGroup(groupsName.trim()) != null) {
                        Group jiraGroup = groupManager.getGroup(groupsName.trim());
                        LOGGER.debug("jiraGroup = " + jiraGroup.getName());
                        groupsToAssign.add(jiraGroup.getName());
                    }
                }
            }
        }catch (Exception e) {
            LOGGER.error(e.getMessage());
        }
        return groupsToAssign;
    }

    /**
     * Exact, case-sensitive email comparison. The scan stops after a second match, because the
     * caller only tells apart zero, one and more than one.
     */
    private  List<ApplicationUser> findAllUsersByEmail(Collection<ApplicationUser> usersList, String email) {
        final ApplicationUser[] usersListArray = usersList.toArray(new ApplicationUser[usersList.size()]);
        List<ApplicationUser> searchResults = new ArrayList<>();
        for(ApplicationUser user : usersListArray) {
            if(user.getEmailAddress().equals(email)) {
                searchResults.add(user);
            }
            if(searchResults.size() > 1) {
                break;
            }
        }
        return searchResults;
    }

    /**
     * First splits every value containing ";" and appends the parts to the end of the same list;
     * the i-- makes the loop look again at the element that moved into slot i. Example: ["a;b",
     * "c"] becomes ["c", "a", "b"]. Then each value is regex-rewritten (only in on-the-fly mode
     * with the group regex enabled) and trimmed into a new list.
     */
    private ArrayList<String> serializeGroups(ArrayList<String> roleValues, MoIDPConfig idpConfig) {
        ArrayList<String> trimmedList = new ArrayList<>();

        if(roleValues!=null && roleValues.size()!=0){
            for(int i=0;i<roleValues.size();i++){
                if(StringUtils.contains(roleValues.get(i), ";")) {
                    String roleValue = roleValues.remove(i);
                    ArrayList<String> separatedValues =  new ArrayList<>(Arrays.asList(StringUtils.split(roleValue, ";")));//Split the string containing semicolon and append them in the list
                    roleValues.addAll(separatedValues);
                    i--;
                }
            }
            for(String roleValue : roleValues){
                LOGGER.debug("Group Regex Pattern Enabled " + idpConfig.getGroupRegexPatternEnabled());
                if (idpConfig.getOnTheFlyGroupMapping() && idpConfig.getGroupRegexPatternEnabled()) {
                    LOGGER.debug("Transforming the rolevalue");
                    roleValue = getGroupnameFromRegexMethod(idpConfig.getRegexPatternForGroup(), idpConfig.getRegexGroups(), roleValue);
                }
                trimmedList.add(roleValue.trim());
    	
                }
            }
            return trimmedList;
        }

    /**
     * Matches the configured default directory by name, ignoring case, among writable directories
     * only. Returns null when nothing matches.
     */
    private Long getDefaultUserDirectoryID(MoIDPConfig idpConfig) {
        final List<Directory> directories = userManager.getWritableDirectories();
        for (Directory directory: directories) {
            if(StringUtils.equalsIgnoreCase(idpConfig.getDefaultUserDirectory(), directory.getName())) {
                LOGGER.debug("Default user directory found : " + directory.getId() + " - " + directory.getName());
                return directory.getId();
            }
        }
        LOGGER.debug("Default user directory not found. User will be created in System's default Directory : " + settings.getSystemDefaultDirectory());
        return null;
    }


    /**
     * The role mapping is keyed by Jira group, with ";"-separated IdP group names as values. Each
     * trimmed IdP name found in the response adds the Jira group if it exists. Example: {jira-dev:
     * "dev; eng"} with roles [eng] gives [jira-dev]. An empty role list gives an empty result.
     */
    private List<String> getListOfMappedGroupsToAssign(ArrayList<String> roleValuesList, MoIDPConfig idpConfig) {

        List<String> groupsToAssign = new ArrayList<>();
        GroupManager groupManager=ComponentAccessor.getGroupManager();
        if(roleValuesList!=null && roleValuesList.size() > 0) {
            final HashMap<String,String> roleMapping = idpConfig.getRoleMapping(); // Jira to IDP mapping
            for (String key : roleMapping.keySet()) {// Iterating through Jira groups that are mapped
                LOGGER.debug("Checking IDP groups mapped for JIRA group: [" + key + "]");
                String value = roleMapping.get(key); // Getting idp groups mapped with jira groups
                String[] groupNamesConfigured = StringUtils.split(value, ";");
                for(String s : groupNamesConfigured){
                    String groupValue = StringUtils.trim(s);
                    LOGGER.debug("Checking IDP groups against mapped group [" + groupValue + "]");
                    if(roleValuesList.contains(groupValue)) {
                        LOGGER.debug("Match found for JIRA group: [" + key + "] and IDP group [0"+ groupValue+ "]");
                        Group jiraGroup = groupManager.getGroup(key);
                        if(jiraGroup!=null){
                            LOGGER.debug("Adding JIRA group [" + key + "] to the groups list");
                            groupsToAssign.add(jiraGroup.getName());
                        }
                    }
                }
            }
        }
        return groupsToAssign;
    }

    /**
     * Anything not starting with "http" is treated as relative; "https" is covered by the same
     * prefix.
     */
    private boolean isRelativeUrl(String url){
        return (!url.startsWith("https") && !url.startsWith("http")) ? Boolean.TRUE :  Boolean.FALSE;
    }

    /**
     * For a user not yet in Jira, each active directory is asked through userAuthenticated to take
     * the user, and the method stops at the first one that succeeds. For a known user, an
     * incremental cache sync of its own directory starts, but only if that directory can be
     * synchronised and is not already syncing. Errors in either path are logged, not thrown.
     */
    public void triggerRemoteDirectorySync(String userName) throws DirectoryNotFoundException {
        try {
            LOGGER.debug("Initiating Remote Sync for username : " + userName);
            ApplicationUser user = userManager.getUserByName(userName);
            if (user == null) {
                List<Directory> directories = directoryManager.findAllDirectories();
                for (Directory dir : directories) {
                    LOGGER.debug("Directory:" + dir.getType());
                    if (dir.isActive()) {
                        try {
                            directoryManager.userAuthenticated(dir.getId(), userName);
                            LOGGER.debug("User Authenticated");
                            return;
                        } catch (Exception e) {
                            LOGGER.debug("Error authenticating user in remote directory" + e);
                        }
                    }
                }
            } else {
                long directoryId = user.getDirectoryId();
                Directory directory = directoryManager.findDirectoryById(directoryId);
                if (directory.isActive()) {
                    try {
                        LOGGER.debug("Trigger directory sync");
                        if (directoryManager.isSynchronisable(directory.getId()) && !directoryManager.isSynchronising(directory.getId()))
                            directoryManager.synchroniseCache(directory.getId(), SynchronisationMode.INCREMENTAL);
                    } catch (Exception e) {
                        LOGGER.debug("Error authenticating user in remote directory" + e);
                    }
                }
            }
        } catch(DirectoryNotFoundException e) {
            LOGGER.error(e.getMessage(), e);
        }
    }
 //Method to search username from crowd in users profile of users.
    public String searchUserNameByAttribute(String loginUserAttributeKey, String idpUserAttributeValue,String username, MoIDPConfig idpConfig,HttpServletRequest request){
        try {
            LOGGER.debug("inside searchUserNameByAttribute()");
            Boolean fallBackOption = idpConfig.getFallbackOptionEnabled();
            EntityQuery<User> query =
                    QueryBuilder.queryFor(User.class, EntityDescriptor.user())
                            .with(Combine.anyOf(Restriction.on(PropertyUtils.ofTypeString(loginUserAttributeKey)).exactlyMatching(idpUserAttributeValue)))
                            .returningAtMost(50);
            List<User> users = (List<User>) crowdService.search(query);
            LOGGER.debug("users found" + users);
            if (users.size() > 1) {
                LOGGER.debug("users = " + users.toString());
                String errorId = UUID.randomUUID().toString();
                LOGGER.error("Error ID is:" + errorId);
                LOGGER.debug("more than one user found with same attribute value");
                MoSAMLException.SAMLErrorCode e = MoSAMLException.SAMLErrorCode.MULTIPLE_USERS_SAME_LOGIN_ATTRIBUTE;
                MoPluginHandler.addErrorEvent(request, username, "SSO", e.getMessage(), e.getResolution(), errorId);
                return null;

            } else if (users.size() == 0) {
                // Fallback links the attribute to the user named by the SAML username, so the next
                // login finds that user through the attribute search.
                if (fallBackOption) {
                    LOGGER.debug("fallback option is enabled");
                    setCrowdUserAttribute(username,loginUserAttributeKey,idpUserAttributeValue);
                    return username;
                } else if (userUtil.userExists(username)) {
                    LOGGER.debug("User sxists with username: " + username);
                    if (idpConfig.getAllowUserCreation()) {
                        String errorId = UUID.randomUUID().toString();
                        LOGGER.error("Error ID is:" + errorId);
                        LOGGER.debug("Unable to Login because Login Attribute is not found in User's Profile in Jira");
                        MoSAMLException.SAMLErrorCode e = MoSAMLException.SAMLErrorCode.INVALID_SAML_LOGIN;
                        MoPluginHandler.addErrorEvent(request, username, "SSO", e.getMessage(), e.getResolution(), errorId);
                    }
                    return null;
                } else
                    return username;

            } else
                return users.get(0).getName();
        } catch (Exception e) {
            LOGGER.error("Error occurred while searching user in crowd " + e);
            return username;
        }
    }

    /**
     * Writes one attribute on the user's directory record. A blank attribute key or username, a
     * missing user, or a blank value does nothing, and errors are only logged.
     */
    public void setCrowdUserAttribute(String userName,String crowdAttribute,String idpAttributeValue)
    {try {

        if (StringUtils.isBlank(crowdAttribute) || StringUtils.isBlank(userName)) {
            return;
        } else {
            LOGGER.debug("inside setCrowdUserAttribute() ");
            //save/update  user attributes to crowd from request payload
            User user = crowdService.getUser(userName);
            if(user!=null && StringUtils.isNotBlank(idpAttributeValue))
            { crowdService.setUserAttribute(user, crowdAttribute, idpAttributeValue);
            }
        }}
    catch (Exception e)
    {
        LOGGER.error("Error occurred while saving user attribute in crowd "+ e);
    }
    }

}
