/*
 * Handles both legs of SAML single sign-on for Confluence. A GET either shows a regex test window
 * or builds an authentication request and sends the browser to the chosen identity provider. A
 * POST receives the identity provider's response, validates it and logs the user in. The IdP id
 * chosen in doGet reaches doPost through a session attribute, a cookie and an instance field,
 * which getIdpId reads back in that order after the request parameter. After validation,
 * authoriseAndRedirect finds the Confluence user by username, email or a Crowd attribute, creates
 * or updates the user and its groups, may fall back to a guest cookie, and opens a Seraph session
 * by reflection into DefaultAuthenticator. Failures end in redirectToLoginWithSAMLError, which
 * renders the configured error template or redirects to the login page with a samlerror code.
 */
package com.lanvirio.sso.saml.confluence.servlet;

import com.atlassian.annotations.security.UnrestrictedAccess;
import com.atlassian.confluence.event.events.security.LoginEvent;
import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.security.SpacePermissionManager;
import com.atlassian.confluence.security.login.LoginManager;
import com.atlassian.confluence.security.persistence.dao.hibernate.UserLoginInfo;
import com.atlassian.confluence.security.websudo.DefaultWebSudoManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.user.UserDetailsManager;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.crowd.directory.ssl.LdapHostnameVerificationSSLSocketFactory;
import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.crowd.exception.DirectoryNotFoundException;
import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.crowd.search.EntityDescriptor;
import com.atlassian.crowd.search.builder.Combine;
import com.atlassian.crowd.search.builder.QueryBuilder;
import com.atlassian.crowd.search.builder.Restriction;
import com.atlassian.crowd.search.query.entity.EntityQuery;
import com.atlassian.crowd.search.query.entity.restriction.PropertyUtils;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.imports.ConfluenceImport;
import com.atlassian.seraph.auth.Authenticator;
import com.atlassian.seraph.auth.DefaultAuthenticator;
import com.atlassian.seraph.config.SecurityConfigFactory;
import com.atlassian.seraph.service.rememberme.DefaultRememberMeConfiguration;
import com.atlassian.seraph.service.rememberme.RememberMeService;
import com.atlassian.spring.container.ContainerManager;
import com.atlassian.user.Group;
import com.atlassian.user.UserManager;
import com.lanvirio.sso.saml.MoSAMLException;
import com.lanvirio.sso.saml.MoSAMLResponse;
import com.lanvirio.sso.saml.confluence.MoConstants;
import com.lanvirio.sso.saml.confluence.MoPluginHandler;
import com.lanvirio.sso.saml.confluence.MoSAMLManager;
import com.lanvirio.sso.saml.confluence.MoSAMLSettings;
import com.lanvirio.sso.saml.confluence.MoSAMLTemplateManager;
import com.lanvirio.sso.saml.confluence.MoSAMLUserManager;
import com.lanvirio.sso.saml.dto.MoIDPConfig;
import com.lanvirio.sso.saml.utils.MoEncryptionUtils;
import com.lanvirio.sso.saml.utils.MoHttpUtils;
import com.lanvirio.sso.saml.utils.MoSAMLUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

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
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.ApplicationEventPublisherAware;

/**
 * Marks the servlet as reachable without authentication, which both legs need because the browser
 * has no Confluence session when it starts SSO and when it posts the SAML response back.
 */
@UnrestrictedAccess
public class MoSAMLLoginServlet extends HttpServlet implements ApplicationEventPublisherAware {

    private static Log LOGGER = LogFactory.getLog(MoSAMLLoginServlet.class);
    private MoSAMLSettings settings;
    @ConfluenceImport
    private UserAccessor userAccessor;
    @ConfluenceImport
    private UserManager userManager;
    private DefaultWebSudoManager defaultWebSudoSessionManager;
    private MoSAMLManager samlManager;
    @ConfluenceImport
    private PermissionManager permissionManager;
    /**
     * Base URL recomputed by getCurrentBaseURL at the start of every doGet and doPost;
     * redirectToLoginWithSAMLError later puts it into the error template's Velocity context as
     * baseUrl.
     */
    private String currentBaseURL;
    @ConfluenceImport
    private UserDetailsManager userDetailsManager;
    private MoSAMLUserManager moSAMLUserManager;
    private MoSAMLTemplateManager samlTemplateManager;
    /**
     * IdP id chosen by the most recent doGet on this servlet instance; getIdpId uses it as the
     * last fallback when parameter, session, cookie and issuer lookups give nothing.
     */
    private String finalCheckIdpID;
    /**
     * Value of the setup request parameter from the most recent doGet; doPost hands it to
     * showTestConfigurationResult when it renders the test configuration result page.
     */
    private String setup;
    /**
     * Injected IdP configuration; doGet and doPost declare a local idpConfig, and the helper
     * methods take one as a parameter, so inside those methods the name refers to the local value.
     */
    private MoIDPConfig idpConfig;
    /**
     * Supplies the remember-me cookie lifetime that the logout cookie reuses when remember-me
     * cookies are enabled in the plugin settings.
     */
    private DefaultRememberMeConfiguration rememberMeConfiguration;
    private ApplicationEventPublisher publisher;
    /**
     * Crowd service used to look users up by name, to run the login attribute search and to store
     * the login attribute on a user.
     */
    private CrowdService crowdService;
    /**
     * Directory manager used by triggerRemoteDirectorySync to report a user as authenticated on a
     * user directory; the qualifier selects the bean named directoryManager.
     */
    private DirectoryManager directoryManager;

    /**
     * Spring supplies every collaborator through this constructor; the constructor only stores
     * them, and no request state is set up until doGet or doPost runs.
     */
    @Autowired
    public MoSAMLLoginServlet(MoSAMLSettings settings, UserManager userManager,
                              DefaultWebSudoManager defaultWebSudoManager, MoSAMLManager samlManager,
                              PermissionManager permissionManager, UserDetailsManager userDetailsManager,
                              MoSAMLUserManager samlUserManager, UserAccessor userAccessor,
                              MoSAMLTemplateManager samlTemplateManager, MoIDPConfig idpConfig, DefaultRememberMeConfiguration defaultRememberMeConfiguration,
                              CrowdService crowdService, @Qualifier("directoryManager") DirectoryManager directoryManager) {
        this.settings = settings;
        this.userManager = userManager;
        this.samlManager = samlManager;
        this.defaultWebSudoSessionManager = defaultWebSudoManager;
        this.permissionManager = permissionManager;
        this.userDetailsManager = userDetailsManager;
        this.moSAMLUserManager = samlUserManager;
        this.userAccessor = userAccessor;
        this.samlTemplateManager = samlTemplateManager;
        this.idpConfig = idpConfig;
        this.rememberMeConfiguration = defaultRememberMeConfiguration;
        this.crowdService =  crowdService;
        this.directoryManager = directoryManager;

    }

    /*
     * doGet handles the plugin's test windows or builds a SAML Authentication
     * Request and redirects the user to the Identity Provider.
     *
     * @see
     * javax.servlet.http.HttpServlet#doGet(javax.servlet.http.HttpServletRequest,
     * javax.servlet.http.HttpServletResponse)
     */
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        LOGGER.debug("SAML Authentication Servlet doGet() called...");
        try {
            // Recomputed per request so the relative URL check below compares against the host
            // setting that matches this request, either the proxy URL or the SP base URL.
            currentBaseURL = getCurrentBaseURL(request);
            String returnTo = request.getParameter("return_to");
            // return_to names the page to come back to after login and is sanitized before any
            // other use, including the substring checks that pick the test windows.
            returnTo = MoSAMLUtils.sanitizeText(returnTo);
            if (StringUtils.isEmpty(returnTo)) {
                LOGGER.debug("Relay state is blank. Looks like SAML SSO is initated from custom Login form");
                // With no return_to parameter, the return_to cookie is tried next and then the
                // configured SP base URL; this covers SSO started from a custom login form that
                // sends no parameter.
                Cookie return_To = MoHttpUtils.getCookie(request, "return_to");

                LOGGER.debug("returnTo : " + return_To);

                if (return_To != null) {
                    returnTo = return_To.getValue();
                } else {
                    returnTo = settings.getSpBaseUrl();
                }
            }

            LOGGER.debug("Relay State URL to be sent in SAML Authentication Request = " + returnTo);

            LOGGER.debug("Base URL of Confluence = " + currentBaseURL);

            // getting relative relaystate URL
            if (StringUtils.contains(returnTo, currentBaseURL)) {
                // getRelativeURL strips one leading slash and every occurrence of the SP base URL;
                // with SP base B, the value B/pages/1 becomes /pages/1.
                returnTo = getRelativeURL(returnTo);
                LOGGER.debug("Relative Relay State URL = " + returnTo);
            }
            // The test windows are chosen by substring, so order matters:
            // testgroupregexpatternresult also contains testgroupregex and must be tested before
            // it. Each branch returns, so no SAML request is sent.
            if (StringUtils.contains(returnTo, "testregex")) {
                // With a userName parameter the username regex result is rendered; without one,
                // the group regex window is shown instead.
                if (request.getParameter("userName") != null)
                    samlTemplateManager.showTestRegexUserNameResult(request, response);
                else
                    samlTemplateManager.showTestGroupRegexWindow(request, response);
                return;
            } else if (StringUtils.contains(returnTo, "testgroupregexpatternresult")) {
                LOGGER.debug("test group regex call...");
                samlTemplateManager.showTestRegexGroupResult(request, response);
                return;
            } else if (StringUtils.contains(returnTo, "testgroupregex")) {
                samlTemplateManager.showTestGroupRegexWindow(request, response);
                return;
            }

            // Stored on the servlet instance so the later doPost can pass it to the test
            // configuration result page.
            this.setup = request.getParameter("setup");

            // The idp parameter selects the identity provider; when it is blank, the first
            // configured IdP is used, and with none configured idpID stays blank and fails at the
            // check below.
            String idpID = request.getParameter("idp");
            if (StringUtils.isBlank(idpID) && !settings.getIdPList().isEmpty()) {
                idpID = settings.getIdPList().get(0);
            }
            MoIDPConfig idpConfig = null;
            if (StringUtils.isNotBlank(idpID)) {
                idpConfig = MoPluginHandler.constructIdpConfigObject(idpID);
            }
            // The id is saved both as a session attribute and as a cookie; getIdpId in doPost
            // reads the session first and the cookie second when the response comes back.
            HttpSession session = request.getSession();
            session.setAttribute("idpId", idpID);
            Cookie idpIdCookie = MoHttpUtils.createCookie(request.getRequestURL().toString(),
                    MoConstants.MoPluginConstants.IDP_ID_COOKIE.getKey(), idpID, true, settings.getRememberMeCookieEnabled());
            MoHttpUtils.addCookie(response, idpIdCookie);
            LOGGER.debug(" SETTING SESSION : session variable set : " + session.getAttribute("idpId"));
            this.finalCheckIdpID = idpID;

            // Three gates in order: a resolvable IdP, SSO enabled for Confluence, and SSO enabled
            // for this IdP. The last two are skipped when returnTo is testidpconfiguration, so the
            // test flow works before SSO is switched on.
            if (idpConfig == null || StringUtils.isBlank(idpConfig.getId())) {
                LOGGER.error("Error occurred while generating SAML Request. Error_CODE: IDP_ID_INVALID");
                redirectToLoginWithSAMLError(response, null, "cant_send_request");
            } else if (!settings.getEnableSAMLSSO() && !returnTo.equals("testidpconfiguration")) {
                LOGGER.debug("Confluence SSO is Disabled" + idpConfig.getId());
                redirectToLoginWithSAMLError(response, null, "sso_not_enabled_for_confluence");
            } else {
                ArrayList<String> enabledIdps = settings.getSsoEnabledForIdPList();

                if (!enabledIdps.contains(idpConfig.getId()) && !returnTo.equals("testidpconfiguration")) {
                    LOGGER.debug("SSO is not enabled for this IDP: " + idpConfig.getId());
                    redirectToLoginWithSAMLError(response, null, "sso_not_enabled_for_idp");
                    return;
                }

                // An IdP counts as configured only when it has an SSO URL, since that is where the
                // authentication request is sent.
                Boolean isConfigured = StringUtils.isNotBlank(idpConfig.getSsoUrl());
                if (isConfigured) {
                    // A blank relay state or a login page as relay state is replaced by the SP
                    // base URL, so the user does not come back to a login page after SSO.
                    if (StringUtils.isBlank(returnTo) || StringUtils.contains(returnTo, "/login.action")
                            || StringUtils.contains(returnTo, "/dologin.action")) {
                        // default landing page as base URL
                        LOGGER.debug("Relay state url is empty. Sending Base URL as Relay state in SAML Request");
                        returnTo = settings.getSpBaseUrl();

                    }
                    // isAdmin marks a request for an admin (web sudo) session; it is stored in the
                    // session and read back by isAdminSessionRequested when the response is
                    // posted.
                    Boolean isAdmin = BooleanUtils.toBoolean(request.getParameter("isAdmin"));
                    session.setAttribute("isAdmin", isAdmin);

                    // With a fixed relay state in forceRedirect mode, the configured URL replaces
                    // returnTo except for admin requests and the test flow. Example: configured
                    // /dashboard and returnTo /pages/1 gives /dashboard unless isAdmin is true.
                    if (!StringUtils.isBlank(idpConfig.getRelayState()) && StringUtils.equals(idpConfig.getRelayStateRedirectionType(), "forceRedirect")
                            && !isAdmin) {
                        LOGGER.debug("Fixed Relay State URL : " + returnTo);
                        if (!returnTo.equals("testidpconfiguration")) {
                            returnTo = idpConfig.getRelayState();
                        }
                    }
                    LOGGER.debug("Redirecting user to IDP with SAML Authentication Request.");
                    // The SAML manager builds the authentication request with returnTo as relay
                    // state for this IdP and redirects the browser to it.
                    samlManager.createAuthnRequestAndRedirect(request, response, returnTo, idpConfig);
                } else {
                    // IDP not configured
                    LOGGER.error("IDP not configured, Redirecting to the Confluence login page");
                    redirectToLoginWithSAMLError(response, null, "cant_send_request");
                }
            }
        } catch (MoSAMLException mse) {
            LOGGER.error("An error occurred while generating SAML Request", mse);
            // A random error id is both logged and stored with the error event, so a log entry can
            // be matched to the plugin's error record for this failure.
            String errorId = UUID.randomUUID().toString();
            MoPluginHandler.addErrorEvent(request, "Anonymous", "SSO",
                    mse.getErrorCode().getMessage(), mse.getErrorCode().getResolution(), errorId);
            LOGGER.error("Error ID is:" + errorId);
            // Every catch in doGet ends the same way: the user goes to the login page, or the
            // error template, with the code cant_send_request.
            redirectToLoginWithSAMLError(response, null, "cant_send_request");
        } catch (MalformedURLException mul) {
            LOGGER.error("Malformed Relay State URL ", mul);
            redirectToLoginWithSAMLError(response, null, "cant_send_request");
        } catch (NullPointerException ne) {
            LOGGER.error("Null pointer exception occurred while generating SAML Request ", ne);
            redirectToLoginWithSAMLError(response, null, "cant_send_request");
        } catch (Exception e) {
            LOGGER.error("Unknown error occurred while generating SAML Request. Please check logs for more details",
                    e);
            redirectToLoginWithSAMLError(response, null, "cant_send_request");
        }
    }

    /*
     * doPost method is called when the SAML Response is received from
     * Identity Provider
     *
     * @see
     * javax.servlet.http.HttpServlet#doPost(javax.servlet.http.HttpServletRequest,
     * javax.servlet.http.HttpServletResponse)
     */
    public void doPost(HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException {
        LOGGER.debug("SAML Authentication Servlet doPost() called...");

        // The relay state comes back from the IdP as posted; it is sanitized and then URL-decoded
        // once, and becomes the empty string when absent so later string checks and redirects get
        // a non-null value.
        String relayState = request.getParameter("RelayState");

        if (StringUtils.isNotBlank(relayState)) {
            relayState = MoSAMLUtils.sanitizeText(relayState);
            relayState = URLDecoder.decode(relayState, StandardCharsets.UTF_8.toString());
            LOGGER.debug("Relay State in HTTPS Request = " + relayState);
        } else {
            relayState = "";
            LOGGER.debug("No Relaystate received in request");
        }

        // Recomputed for this request so an error template rendered during this POST uses the
        // matching base URL.
        currentBaseURL = getCurrentBaseURL(request);

        ArrayList<String> idpList = settings.getIdPList();
        ArrayList<String> enabledIdps = settings.getSsoEnabledForIdPList();
        MoIDPConfig idpConfig = null;

        // Retrieve idpID
        String idpId = getIdpId(request, response);

        try {
            // A blank id is raised and caught right here, which records an error event with a
            // fresh error id and sends the user to the login page with cant_signin_check_license.
            if (StringUtils.isBlank(idpId)) {
                throw new MoSAMLException(MoSAMLException.SAMLErrorCode.IDP_NOT_FOUND);
            }
        } catch (MoSAMLException moSAMLException) {
            LOGGER.error("An error occurred while verifying the SAML Response.", moSAMLException);
            String errorId = UUID.randomUUID().toString();
            MoPluginHandler.addErrorEvent(request, "Anonymous", "SSO",
                    moSAMLException.getErrorCode().getMessage(), moSAMLException.getErrorCode().getResolution(), errorId);
            LOGGER.error("Error ID is:" + errorId);
            redirectToLoginWithSAMLError(response, null, "cant_signin_check_license");
            return;
        }


        // Bypass for test configuration
        if (!StringUtils.contains(relayState, "testidpconfiguration")) {
            // Check if user is already logged in
            LOGGER.info("Checking if any user is already logged in");
            // Outside the test flow, a user who already has a Confluence session is sent to the
            // relay state, unless an admin session was requested in doGet; then the response is
            // processed again so a web sudo session can be started.
            ConfluenceUser user = AuthenticatedUserThreadLocal.get();
            if (user != null && !isAdminSessionRequested(request)) {
                LOGGER.info((user.getName() + " is already logged in. Redirecting to Relaystate"));
                redirectToSuccessfulAuthLandingPage(request, response, relayState, idpConfig);
                return;
            }
        }

        // To check if the idp received from the request is valid or not
        if (idpConfig == null || StringUtils.isBlank(idpConfig.getId())) {
            LOGGER.debug("idpid in parameter " + idpId);
            if (StringUtils.isBlank(idpId) && idpList.size() == 1) {
                // Only 1 IDP is configured
                idpId = idpList.get(0);
                LOGGER.debug("first idp " + idpId);
            } else if (StringUtils.isBlank(idpId) && idpList.size() != 1) {
                // No single IDP to fall back on
                redirectToLoginWithSAMLError(response, null, "sso_not_enabled_for_idp");
                return;
            }

            enabledIdps = settings.getSsoEnabledForIdPList();

            // The IdP must appear in the SSO-enabled list; the test flow skips this check so an
            // IdP can be tested before it is enabled.
            if (!enabledIdps.contains(idpId) && !StringUtils.contains(relayState, "testidpconfiguration")) {
                LOGGER.debug("SSO is not enabled for this IDP: " + idpId);
                redirectToLoginWithSAMLError(response, null, "sso_not_enabled_for_idp");
                return;
            }
            // The configuration is built from the stored settings for the resolved id and is used
            // for reading the response and for the login that follows.
            idpConfig = MoPluginHandler.constructIdpConfigObject(idpId);
            LOGGER.debug("Constructed idpConfig " + idpConfig);
        }

        // Validate response received from Identity Provider
        try {
            // Reads the posted response for this IdP; a MoSAMLException raised while reading is
            // handled in the first catch below, anything else in the second.
            MoSAMLResponse MoSAMLResponse = samlManager.readSAMLResponse(request, response, idpConfig);
            LOGGER.debug("SAML Response: " + MoSAMLResponse);

            // The response is read before these checks, so the test flow can show its result even
            // when SSO is disabled. Branch order: SSO disabled, test flow, license check, then
            // login.
            if (!settings.getEnableSAMLSSO() && !StringUtils.contains(relayState, "testidpconfiguration")) {
                LOGGER.debug("Confluence SSO is Disabled");
                // redirect with warning message to login page.
                redirectToLoginWithSAMLError(response, null, "sso_not_enabled_for_confluence");
            } else if (StringUtils.contains(relayState, "testidpconfiguration")) {
                // show test configuration result page.
                LOGGER.debug("Showing Test Configuration Result");
                samlTemplateManager.showTestConfigurationResult(MoSAMLResponse, request, response, idpConfig, null, this.setup);
            } else if (settings.getMaxUsers() == 0
                    || (settings.isLicenseExpired() && settings.isEvaluationLicense())) {
                // A maximum user count of zero, or an expired license that is an evaluation
                // license, blocks login; an expired license that is not an evaluation license does
                // not stop it here.
                LOGGER.error("Empty or Expired Evaluation License");
                redirectToLoginWithSAMLError(response, null, "cant_signin_check_license");
            } else {

                // Only this branch creates a session; authoriseAndRedirect finds or provisions the
                // user and ends with a redirect either to the landing page or to the login page.
                LOGGER.debug("SAML Response is validated successfully ");
                // authenticate user, create user if not present in system if
                // JIT provisioning is on.
                authoriseAndRedirect(MoSAMLResponse, request, response, relayState, idpConfig);
            }
        } catch (MoSAMLException mse) {
            // Bypass for Test Configuration
            if (StringUtils.contains(relayState, "testidpconfiguration")) {
                // In the test flow a failed response is shown on the test result page together
                // with the exception, instead of redirecting to the login page.
                idpConfig = MoPluginHandler.constructIdpConfigObject(idpId);
                samlTemplateManager.showTestConfigurationResult(null, request, response, idpConfig, mse, this.setup);
                return;
            } else {
                LOGGER.error("An error occurred while verifying the SAML Response. Please check log for more details.", mse);
                String errorId = UUID.randomUUID().toString();
                MoPluginHandler.addErrorEvent(request, "Anonymous", "SSO",
                        mse.getErrorCode().getMessage(), mse.getErrorCode().getResolution(), errorId);
                LOGGER.error("Error ID is:" + errorId);
                // Here the samlerror code is the error code's enum name rather than one of the
                // fixed strings used elsewhere.
                redirectToLoginWithSAMLError(response, null, mse.getErrorCode().name());
                return;
            }

        } catch (Exception e) {
            // Any other exception while reading or processing the response gives the code
            // cant_signin_check_configuration.
            LOGGER.error("An error occurred while verifying the SAML Response. Please check log for more details.", e);
            redirectToLoginWithSAMLError(response, null, "cant_signin_check_configuration");
        }
    }

    /**
     * Resolves the IdP for a posted response: idp query parameter, then session attribute idpId,
     * then the IdP id cookie, then the response issuer matched against the issuer map, then
     * finalCheckIdpID. Returns null when nothing is found or the issuer matches more than one IdP.
     */
    private String getIdpId(HttpServletRequest request, HttpServletResponse response) {
        String idpId = null;

        // First we will check for idpID in url as query parameter
        if (StringUtils.isNotBlank(request.getParameter("idp")) && StringUtils.isBlank(idpId)) {
            LOGGER.debug("idpID found in the URL as a query parameter");
            idpId = request.getParameter("idp");
            return idpId;
        }

        // checking session for idpID
        HttpSession session = request.getSession();
        // The session attribute is removed once read, so it serves only one response; a second
        // POST in the same session has to find the id another way.
        idpId = (String) session.getAttribute("idpId");
        if (StringUtils.isNotBlank(idpId)) {
            LOGGER.debug("idpID found in the Session");
            session.removeAttribute("idpId");
            return idpId;
        }

        // checking cookie for idpID
        Cookie idpIdCookie = MoHttpUtils.getCookie(request, MoConstants.MoPluginConstants.IDP_ID_COOKIE.getKey());

        // A cookie with a blank value is cleared from the browser and the search goes on to the
        // issuer lookup.
        if (idpIdCookie != null) {
            idpId = idpIdCookie.getValue();
            if (!StringUtils.isNotBlank(idpId)) {
                MoHttpUtils.clearCookie(request, response, MoConstants.MoPluginConstants.IDP_ID_COOKIE.getKey());
            } else {
                LOGGER.debug("idpID found in the Cookie");
                return idpId;
            }
        }

        // getting issuer from response for idpID
        String issuer = MoSAMLManager.getIssuerFromResponse(request);
        // Every issuer map entry whose value equals the response issuer records its key and bumps
        // the count, so the last match wins when the count is one.
        int issuerCount = 0;
        // We will retrieve idpID from issuerMap
        for (Map.Entry<String, String> issuerEntry : settings.getIssuerMap().entrySet()) {
            LOGGER.debug("Issuer " + issuerEntry.getValue());
            LOGGER.debug("Issuer in Response " + issuer);
            if (StringUtils.equals(issuer, issuerEntry.getValue())) {
                LOGGER.debug("idpID extracted from the Issuer in response");
                idpId = issuerEntry.getKey();
                issuerCount++;
            }
        }

        // An issuer shared by several IdPs is ambiguous and returns null without trying the
        // instance fallback. Example: two IdPs both configured with issuer X give issuerCount 2,
        // and doPost then rejects the response.
        if (issuerCount > 1) {
            return null;
        }

        // Reached only when no issuer matched; takes the id left by the most recent doGet on this
        // servlet instance.
        if (idpId == null && StringUtils.isNotEmpty(finalCheckIdpID)) {
            LOGGER.debug(
                    "idpID not picked up on session, cookie or issuerMap. Retrieving finally from locally stored variable.");
            idpId = this.finalCheckIdpID;
        }
        return idpId;

    }

    /***
     * This method has logic to verify and add Confluence user
     *
     * @param samlResponse
     * @param request
     * @param response
     * @throws IOException
     */
    private void authoriseAndRedirect(MoSAMLResponse samlResponse, HttpServletRequest request,
                                      HttpServletResponse response, String relayState, MoIDPConfig idpConfig) throws IOException, PatternSyntaxException {
        // Finds or creates the Confluence user from the validated response, applies guest,
        // deactivation and license rules, then opens the session, sets cookies and records the
        // login. Every exit is a redirect or the rendered error template.
        LOGGER.debug("Authorising user");
        try {
            String username = "";
            String email = "";
            ConfluenceUser confluenceUser = null;

            // extract attribute values from samlresponse
            username = samlManager.getSAMLResponseAttribute(samlResponse, idpConfig.getUsernameAttr());
            // Username and email come from the SAML attributes that this IdP's configuration names
            // for them.
            email = samlManager.getSAMLResponseAttribute(samlResponse, idpConfig.getEmailAttr());

            LOGGER.debug("Username received: " + username + "email received = " + email);

            // With regex enabled and a pattern set, MoPluginHandler rewrites the username; an
            // invalid pattern raises PatternSyntaxException, caught at the end of this method.
            if (idpConfig.getRegexPatternEnabled() && StringUtils.isNotEmpty(idpConfig.getRegexPattern())) {
                // Use regex to modify username and keep changes in
                // SAMLResponse
                username = MoPluginHandler.getUsernameFromRegexMethod(idpConfig.getRegexPattern(), idpConfig.getRegexUserProfile(),
                        username);
            }


            // Login goes on when a username arrived, or when users are matched by email and an
            // email arrived. Example: blank username, login attribute email and a present email
            // passes; a blank username with login by username fails.
            if (!(StringUtils.isNotBlank(username)
                    || StringUtils.equalsIgnoreCase(idpConfig.getLoginUserAttribute(), "email") && StringUtils.isNotBlank(email))) {
                LOGGER.error("Username not received in the SAML Response. Please check your configuration.");
                redirectToLoginWithSAMLError(response, null, "cant_signin_check_configuration");
                return;
            }

            // A session can only be created when Seraph's configured authenticator is a
            // DefaultAuthenticator, because authoriseUserAndEstablishSession calls into that class
            // by reflection; other authenticators end in the else branch below.
            Authenticator authenticator = SecurityConfigFactory.getInstance().getAuthenticator();
            String crowdUserLoginAttributeKey = "";
            String idpUserAttributeValue = "";

            if (authenticator instanceof DefaultAuthenticator) {

                LOGGER.debug("login user by  = " + idpConfig.getLoginUserAttribute());
                // With remote directory sync on, the user is refreshed from its directory before
                // lookup. The thread is joined at once, so the request waits for the sync to
                // finish; an interruption reaches the catch at the end.
                if (idpConfig.getRemoteDirectorySync()) {
                    LOGGER.debug("Directory Sync is enabled. Start synchronization for user : " + username);
                    final String userId = username;

                    Thread t = new Thread(new Runnable() {
                        @Override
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
                // Three ways to find the user: by email through moSAMLUserManager, by a Crowd
                // attribute, or by username. With email, the username is replaced by the one
                // found, and the user stays null when none is found.
                if (StringUtils.equalsIgnoreCase(idpConfig.getLoginUserAttribute(), "email")) {
                    // first find the username by the email
                    String usernameFromEmail = moSAMLUserManager.searchUserByEmail(email);
                    if (StringUtils.isNotEmpty(usernameFromEmail)) {
                        username = usernameFromEmail;
                        confluenceUser = userAccessor.getUserByName(username);
                    }
                } else if (StringUtils.equalsIgnoreCase(idpConfig.getLoginUserAttribute(), "crowdattributemapping")) {
                    LOGGER.debug("Custom attribute is seleted for login/creating user in Jira");
                    // The first key of the login attribute mapping is the Crowd attribute name and
                    // its value is the IdP attribute name. The mapping needs at least one entry,
                    // since get() on an empty stream result throws NoSuchElementException.
                    crowdUserLoginAttributeKey = idpConfig.getLoginUserCrowdAttributeMapping().keySet().stream().findFirst().get();
                    HashMap<String, String> customAttributeMapping = idpConfig.getCustomAttributeMapping();

                    String idpUserAttributeKey = idpConfig.getLoginUserCrowdAttributeMapping().get(crowdUserLoginAttributeKey);

                    // A missing attribute, or one with no values, throws inside this try; the
                    // exception is swallowed and the search runs with the empty string.
                    try {
                        idpUserAttributeValue = samlResponse.getAttributes().get(idpUserAttributeKey)[0];
                    } catch (Exception e) {
                        idpUserAttributeValue = "";
                    }

                    // searchUserNameByAttribute returns null on ambiguity, on errors, or when a
                    // user of this name exists without the attribute and no fallback is set. With
                    // user creation allowed, null ends the login here.
                    username = searchUserNameByAttribute(crowdUserLoginAttributeKey, idpUserAttributeValue, username, idpConfig, request);
                    if (username == null && idpConfig.getAllowUserCreation()) {
                        redirectToLoginWithSAMLError(response, null, "cant_signin_check_configuration");
                        return;
                    }

                    confluenceUser = userAccessor.getUserByName(username);
                } else {
                    LOGGER.debug("searching confluence user by username");
                    confluenceUser = userAccessor.getUserByName(username);
                }

                // Unknown user with creation disabled: guest login is used when guest login and
                // Confluence's global anonymous access are on and the plugin's own anonymous
                // access is off; otherwise USER_CREATION_DISABLED is recorded and the login fails.
                if (confluenceUser == null && !idpConfig.getAllowUserCreation()) {
                    if (settings.getAllowGuestLogin() && MoPluginHandler.isGlobalAnonymousAccessEnabled()
                            && !settings.getAllowAnonymousAccess()) {
                        // The guest cookie holds a fixed marker encrypted with the customer token
                        // key. Its lifetime is the guest timeout in minutes times 60, so 30 gives
                        // 1800 seconds, and its path is the context path, or / when there is none.
                        Cookie guestCookie = MoHttpUtils.createCookie(request.getRequestURL().toString(),
                                MoConstants.MoPluginConstants.GUEST_COOKIE.getKey(),
                                MoEncryptionUtils.encrypt(settings.getCustomerTokenKey(), "GUEST_COOKIE"), true, settings.getRememberMeCookieEnabled());
                        guestCookie.setMaxAge((settings.getGuestSessionTimeout().intValue()) * 60);
                        if (StringUtils.isBlank(MoPluginHandler.getContextPath())) {
                            guestCookie.setPath("/");
                        } else {
                            guestCookie.setPath(MoPluginHandler.getContextPath());
                        }
                        response.addCookie(guestCookie);
                        redirectToSuccessfulAuthLandingPage(request, response, relayState, idpConfig);
                        return;
                    } else {
                        LOGGER.debug("Confluence user not found and user new creating is disabled. Redirecting to the login page.");
                        MoSAMLException.SAMLErrorCode e = MoSAMLException.SAMLErrorCode.USER_CREATION_DISABLED;
                        String errorID = UUID.randomUUID().toString();
                        LOGGER.debug("Error ID is: " + errorID);
                        LOGGER.debug("User creation is disabled for all the user.");
                        MoPluginHandler.addErrorEvent(request, username, "SSO", e.getMessage(),
                                e.getResolution(), errorID);
                        redirectToLoginWithSAMLError(response, null, "cant_signin_check_configuration");
                        return;
                    }
                }

                // A deactivated user may come in as guest when guest login and inactive-user guest
                // login are on and auto-activation is off. If those settings do not all hold, the
                // user falls through to the reactivation check below.
                if ((confluenceUser != null)
                        && BooleanUtils.toBoolean(userAccessor.isDeactivated(username))) {
                    // User is deactivated
                    if (settings.getAllowGuestLogin() && settings.getAllowInactiveUserGuestLogin()
                            && !settings.getAutoActivateUser()) {
                        LOGGER.debug("Guest login for Inactive Users ");
                        if (BooleanUtils.toBoolean((userAccessor.isDeactivated(username)))) {
                            Cookie guestCookieForInactiveUser = MoHttpUtils.getCookie(request, MoConstants.MoPluginConstants.GUEST_COOKIE.getKey());
                            LOGGER.debug("Cookie create for inactive users " + guestCookieForInactiveUser);
                            // A guest cookie already in the request is cleared and the user is
                            // refused with cant_signin_user_inactive; only a request without one
                            // receives a new guest cookie and is sent to the landing page.
                            if (guestCookieForInactiveUser != null) {
                                MoHttpUtils.clearCookie(request, response, MoConstants.MoPluginConstants.GUEST_COOKIE.getKey());
                                redirectToLoginWithSAMLError(response, null, "cant_signin_user_inactive");
                                return;
                            }
                            Cookie guestCookie = MoHttpUtils.createCookie(request.getRequestURL().toString(),
                                    MoConstants.MoPluginConstants.GUEST_COOKIE.getKey(),
                                    MoEncryptionUtils.encrypt(settings.getCustomerTokenKey(), "GUEST_COOKIE"), true, settings.getRememberMeCookieEnabled());
                            guestCookie.setMaxAge((settings.getGuestSessionTimeout().intValue()) * 60);
                            if (StringUtils.isBlank(MoPluginHandler.getContextPath())) {
                                guestCookie.setPath("/");
                            } else {
                                guestCookie.setPath(MoPluginHandler.getContextPath());
                            }
                            response.addCookie(guestCookie);
                            redirectToSuccessfulAuthLandingPage(request, response, relayState, idpConfig);
                            return;
                        }
                    }
                }

                // An existing user is reactivated only with auto-activation on, otherwise refused;
                // updateUser then syncs profile and groups. A new user goes through createNewUser,
                // which returns null when manual mapping requires mapped groups and none match.
                if (confluenceUser != null) {
                    // User already exists. Check if deactivated and reactivate
                    // if needed

                    Boolean isDeactivated = BooleanUtils.toBoolean(userAccessor.isDeactivated(username));
                    // isDeactivated may return null; BooleanUtils.toBoolean treats null as false,
                    // so such a user is handled as active.
                    LOGGER.debug("is User deactivated:" + isDeactivated);
                    if (isDeactivated) {
                        // Reactivate user
                        if (settings.getAutoActivateUser()) {
                            LOGGER.debug("User was deactivated. Reactivating user");
                            moSAMLUserManager.reactivateUser(confluenceUser);
                        } else {
                            LOGGER.debug(
                                    "User is deactivated. Can't create user session, redirecting to the login page");
                            String errorId = UUID.randomUUID().toString();
                            MoPluginHandler.addErrorEvent(request, username, "SSO", "User is Deactivated",
                                    "Please check if user is authorized to access", errorId);
                            LOGGER.error("Error ID is:" + errorId);
                            LOGGER.error("[authoriseAndRedirect] User " + username + "User is deactivated");
                            redirectToLoginWithSAMLError(response, null, "cant_signin_user_inactive");
                            return;
                        }
                    }
                    LOGGER.debug("Confluence user with username : " + username + " found. Updating user.");
                    // Update existing user with new values in SAMLResponse if
                    // AttributeMapping is enabled
                    updateUser(request, username, email, samlResponse, idpConfig);
                } else {
                    // createNewUser also assigns groups and default groups and stores the Crowd
                    // login attribute before the session is created below.
                    LOGGER.debug("Confluence user with username : " + username + " not found. Creating new user.");
                    // create new user and update profile attributes if
                    // AttributeMapping is enabled
                    confluenceUser = createNewUser(request, username, email, samlResponse, idpConfig);

                }

                // A null user here means creation produced no user; the code skips to the error
                // redirect after this block.
                if (confluenceUser != null) {
                    LOGGER.debug("here");
                    PermissionManager permissionManager = (PermissionManager) ContainerManager.getComponent("permissionManager");
                    boolean userHasPermission = permissionManager.hasPermission(confluenceUser, Permission.VIEW, PermissionManager.TARGET_APPLICATION);
                    // A user without VIEW permission on the application gets the guest cookie
                    // instead of a session when guest login for unlicensed users and the guest
                    // conditions hold; otherwise the user still goes on to session creation.
                    if (!userHasPermission && (settings.getGuestLoginForUnlicensedUser())) {
                        if (settings.getAllowGuestLogin() && MoPluginHandler.isGlobalAnonymousAccessEnabled()
                                && !settings.getAllowAnonymousAccess()) {
                            Cookie guestCookie = MoHttpUtils.createCookie(request.getRequestURL().toString(),
                                    MoConstants.MoPluginConstants.GUEST_COOKIE.getKey(),
                                    MoEncryptionUtils.encrypt(settings.getCustomerTokenKey(), "GUEST_COOKIE"), true, settings.getRememberMeCookieEnabled());
                            guestCookie.setMaxAge((settings.getGuestSessionTimeout().intValue()) * 60);
                            if (StringUtils.isBlank(MoPluginHandler.getContextPath())) {
                                guestCookie.setPath("/");
                            } else {
                                guestCookie.setPath(MoPluginHandler.getContextPath());
                            }
                            response.addCookie(guestCookie);
                            redirectToSuccessfulAuthLandingPage(request, response, relayState, idpConfig);
                            return;
                        }
                    }
                    LOGGER.debug("Establishing session for: " + confluenceUser.getName());
                    // Decides whether web sudo is started along with the login. The cast of the
                    // authenticator in the next call holds because this branch only runs for a
                    // DefaultAuthenticator.
                    Boolean shouldCreateAdminSession = shouldCreateAdminSession(confluenceUser, samlResponse, request);
                    // call method to login user and redirect
                    Boolean result = authoriseUserAndEstablishSession((DefaultAuthenticator) authenticator,
                            confluenceUser, request, response, shouldCreateAdminSession);

                    LoginManager loginManager = (LoginManager) ContainerManager
                            .getComponent("loginManager");
                    // The login info record is updated with success or failure below, after the
                    // session attempt's outcome is known.
                    UserLoginInfo userLoginInfo = new UserLoginInfo(confluenceUser);

                    if (result) {
                        LOGGER.debug("Session created. Redirecting user to " + relayState);

                        // Creating AdditionalCookie
                        String cookieValue = samlResponse.getNameId() + "::" + samlResponse.getSessionIndex();
                        // The SAML cookie stores nameId::sessionIndex encrypted with the customer
                        // token key; NameID n1 with session index s1 gives the plaintext n1::s1.
                        Cookie samlCookie = MoHttpUtils.createCookie(request.getRequestURL().toString(), MoConstants.MoPluginConstants.SAMLCOOKIE.getKey(),
                                MoEncryptionUtils.encrypt(settings.getCustomerTokenKey(), cookieValue), true, settings.getRememberMeCookieEnabled());
                        response.addCookie(samlCookie);

                        // Creating LogoutCookie
                        LOGGER.debug("[authoriseUserAndEstablishSession] idpID for logout cookie: " + idpConfig.getId());

                        // The logout cookie holds the IdP id unencrypted; it lives as long as the
                        // remember-me cookie when remember-me is enabled, otherwise a max age of
                        // -1 makes it a browser-session cookie.
                        Cookie logoutCookie = MoHttpUtils.createCookie(request.getRequestURL().toString(), MoConstants.MoPluginConstants.LOGOUTCOOKIE.getKey(), idpConfig.getId(), false, settings.getRememberMeCookieEnabled());
                        if (settings.getRememberMeCookieEnabled()) {
                            int timeout = rememberMeConfiguration.getCookieMaxAgeInSeconds();
                            logoutCookie.setMaxAge(timeout);
                        } else {
                            // session cookie
                            logoutCookie.setMaxAge(-1);
                        }
                        logoutCookie.setPath("/");
                        response.addCookie(logoutCookie);

                        // Creating RememberMyIDPCookie

                        Cookie userCheckCookie = MoHttpUtils.getCookie(request, "UserCheckCookie");

                        // UserCheckCookie carries the user's consent as true or false text; a
                        // missing cookie counts as false, and any text other than true also parses
                        // to false.
                        Boolean userCheckToRememberIDP = false;
                        if (userCheckCookie != null) {
                            userCheckToRememberIDP = Boolean.parseBoolean(userCheckCookie.getValue());
                        }

                        // The remember-IdP cookie is set when the feature is on and either the
                        // user consented or consent is not required.
                        if (settings.getRememberMyIdpCookieEnabled() && (userCheckToRememberIDP || !settings.getUserConsent())) {
                            LOGGER.debug("Creating Cookie to remember User's IDP.");

                            Cookie rememberIDPCookie = MoHttpUtils.createCookie(request.getRequestURL().toString(),
                                    MoConstants.MoPluginConstants.REMEMBERIDPCOOKIE.getKey(), idpConfig.getId(), false, settings.getRememberMeCookieEnabled());

                            // Lifetime is the configured number of days times 86400 seconds, so 30
                            // gives 2592000. A non-numeric setting makes parseInt throw, which
                            // reaches the catch at the end after the session already exists.
                            int life = (86400) * Integer.parseInt(settings.getConfiguredLifeForIdpCookie());
                            rememberIDPCookie.setMaxAge(life);
                            rememberIDPCookie.setPath("/");
                            response.addCookie(rememberIDPCookie);
                        }

                        // Records the successful login in the user's login info and with the login
                        // manager, then publishes a LoginEvent carrying the session id and the
                        // sanitized remote host and address.
                        userLoginInfo.successfulLogin(new Date());
                        loginManager.onSuccessfulLoginAttempt(confluenceUser.getName(), request);
                        // publish Login event
                        EventPublisher eventPublisher = (EventPublisher) ContainerManager
                                .getComponent("eventPublisher");
                        eventPublisher.publish(new LoginEvent(this, confluenceUser.getName(),
                                request.getSession().getId(), MoSAMLUtils.sanitizeText(request.getRemoteHost()), MoSAMLUtils.sanitizeText(request.getRemoteAddr()), "direct"));
                        if (settings.getEnableSuccessLogs()) {
                            MoPluginHandler.addSuccessEvent(request, username, "SSO", "Login Successful");
                        }
                        // Login successful, Redirect to landing page
                        redirectToSuccessfulAuthLandingPage(request, response, relayState, idpConfig);
                        // The landing page redirect above is the only successful exit; every other
                        // path through this block ends at the error redirect after it.
                        return;
                    } else {
                        // A failed session attempt is recorded as a failed login, and control
                        // falls through to the error redirect after this block.
                        userLoginInfo.failedLogin(new Date());
                        loginManager.onFailedLoginAttempt(confluenceUser.getName(), request);
                        LOGGER.debug("Session could not be created. Redirecting user to login page.");
                    }
                }

                // Redirect user to the login page with an error
                redirectToLoginWithSAMLError(response, null, "cant_signin_check_configuration");
            } else {
                // Reached when the configured authenticator is not a DefaultAuthenticator; no
                // session is created and the user is sent to the login page.
                LOGGER.error("Username not received in the SAML Response. Please check your configuration.");
                redirectToLoginWithSAMLError(response, null, "cant_signin_check_configuration");
            }
        } catch (PatternSyntaxException pse) {
            // Regex errors and MoSAMLException hand the exception to the error redirect; only
            // MoSAMLException also records an error event with a fresh error id.
            LOGGER.error("An error occured while applying regex on username. Please check logs for more details", pse);
            redirectToLoginWithSAMLError(response, pse, "cant_signin_check_configuration");

        } catch (MoSAMLException mse) {
            LOGGER.error("An error occurred while signing in the user.", mse);
            String errorId = UUID.randomUUID().toString();
            MoPluginHandler.addErrorEvent(request, "Anonymous", "SSO",
                    mse.getErrorCode().getMessage(), mse.getErrorCode().getResolution(), errorId);
            redirectToLoginWithSAMLError(response, mse, "cant_signin_check_configuration");
        } catch (Exception e) {
            LOGGER.error("An error occurred while signing in the user.", e);
            redirectToLoginWithSAMLError(response, e, "cant_signin_check_configuration");
        }
    }

    /***
     * This method will simulate the behaviour of DefaultAuthenticator
     * authoriseUserAndEstablishSession method but will allow us to login user by
     * email and username.
     *
     * @param authenticator
     * @param userObject
     * @param request
     * @param response
     * @throws NoSuchMethodException, NullPointerException
     * @throws IllegalAccessException
     * @throws InvocationTargetException
     */
    protected Boolean authoriseUserAndEstablishSession(DefaultAuthenticator authenticator, ConfluenceUser userObject,
                                                       HttpServletRequest request, HttpServletResponse response, Boolean shouldCreateAdminSession)
            throws NoSuchMethodException, InvocationTargetException, IllegalAccessException {
        // Opens the Seraph session for a user that this class has already chosen, then optionally
        // adds a remember-me cookie and starts web sudo.
        LOGGER.debug("Authorising user and establishing session");
        ConfluenceUser user = userObject;

        // DefaultAuthenticator's authoriseUserAndEstablishSession is not callable from here, so it
        // is looked up by name and opened with setAccessible. If Seraph has no method with this
        // signature, NoSuchMethodException propagates to authoriseAndRedirect's catch.
        Method authUserMethod = DefaultAuthenticator.class.getDeclaredMethod(
                "authoriseUserAndEstablishSession",
                HttpServletRequest.class, HttpServletResponse.class, Principal.class);
        authUserMethod.setAccessible(true);

        // The ConfluenceUser is passed as the Principal; the returned Boolean tells whether a
        // session was established and gates every step below.
        Boolean result = (Boolean) authUserMethod.invoke(authenticator, request, response, user);
        LOGGER.debug("Authentication Result: " + result + " Is cookie Enabled?: " + settings.getRememberMeCookieEnabled());

        // Duplicated from DefaultAuthenticator, can't be called directly. Required
        // for creating Remember Me Cookie.
        if (result && settings.getRememberMeCookieEnabled()) {
            // Remember-me is added only after a successful login and when the plugin enables it;
            // the service comes from the authenticator's own getRememberMeService, again through
            // reflection.
            RememberMeService rememberMeService = null;

            Method remembermeMethod = DefaultAuthenticator.class.getDeclaredMethod("getRememberMeService");
            remembermeMethod.setAccessible(true);
            Object returnValue = remembermeMethod.invoke(authenticator);

            // A return value that is not a RememberMeService makes the cast below throw
            // ClassCastException, which reaches the caller's catch and produces an error redirect.
            if (!(returnValue instanceof RememberMeService)) {
                LOGGER.debug("Authenticator method {} did not return a RememberMeService, but a ");
            }
            rememberMeService = (RememberMeService) returnValue;

            String addCookieMethodName = "addRememberMeCookie";
            Class[] parameterTypes = {HttpServletRequest.class, HttpServletResponse.class, String.class};
            Object[] parameters = {request, response, ((Principal) user).getName()};
            Class rememberMeServiceClass = rememberMeService.getClass();
            LOGGER.debug("Scanning methods for " + rememberMeServiceClass.getCanonicalName());

            // getMethod finds only public methods, so addRememberMeCookie(request, response,
            // username) must be public on the service's runtime class or one of its supertypes.
            Method methodToInvoke = rememberMeServiceClass.getMethod(addCookieMethodName, parameterTypes);
            methodToInvoke.setAccessible(true);
            methodToInvoke.invoke(rememberMeService, parameters);
            LOGGER.debug("Calling {} succeeded." + addCookieMethodName);

        }

        // Web sudo is started only after a successful login and only when shouldCreateAdminSession
        // returned true.
        if (result) {
            UserAccessor userAccessor = (UserAccessor) ContainerManager.getComponent("userAccessor");
            LOGGER.debug("user name: " + ((Principal) user).getName());

            if (shouldCreateAdminSession) {
                LOGGER.debug("Creating Admin Session");
                defaultWebSudoSessionManager.startSession(request, response);
            } else {
                LOGGER.debug("Admin session is not created");
            }
        }
        return result;
    }

    /**
     * Checks whether the request is first attempt to login for admin user or not
     *
     * @param request
     * @return
     */
    private Boolean checkIfFirstLogin(HttpServletRequest request) {
        // A login counts as first when neither the SAML cookie nor the logout cookie from an
        // earlier successful SSO is in the request; names are compared ignoring case.
        try {
            Cookie[] cookies = request.getCookies();
            for (Cookie cookieSet : cookies) {
                if (cookieSet.getName().equalsIgnoreCase(MoConstants.MoPluginConstants.SAMLCOOKIE.getKey())
                        || cookieSet.getName().equalsIgnoreCase(MoConstants.MoPluginConstants.LOGOUTCOOKIE.getKey())) {
                    LOGGER.debug("Not first login for Admin user");
                    return false;
                }
            }
            LOGGER.debug("First login for Admin user");
            return true;
        } catch (NullPointerException ne) {
            // getCookies returns null when the request carries no cookies; the resulting
            // NullPointerException is treated as a first login.
            LOGGER.debug("Exception : " + ne.toString());
            return true;
        }
    }

    // check user should be administrator or not
    private Boolean shouldCreateAdminSession(ConfluenceUser confluenceUser, MoSAMLResponse samlResponse,
                                             HttpServletRequest request) throws UnsupportedEncodingException {
        LOGGER.info("Checking if admin session should be created");
        // The relay state is decoded here and decoded again before parsing, so a doubly encoded
        // value ends up plain: %253D becomes %3D and then =.
        String relayStateUrl = URLDecoder.decode(StringUtils.trimToEmpty(samlResponse.getRelayStateURL()),
                StandardCharsets.UTF_8.toString());
        PermissionManager permissionManager = (PermissionManager) ContainerManager
                .getComponent("permissionManager");
        // No web sudo is granted unless admin SSO is enabled and the permission manager component
        // is found.
        if (permissionManager != null && settings.getEnableAdminSSO()) {
            LOGGER.debug("request data : " + request.getRequestURL());


            // A Confluence administrator gets web sudo only when this is not a first login and
            // isAdmin was requested in doGet.
            if (permissionManager.isConfluenceAdministrator(confluenceUser)
                    && !checkIfFirstLogin(request) && isAdminSessionRequested(request)) {
                LOGGER.debug("User " + confluenceUser.getName()
                        + " is Confluence Administrator and Admin Session is Requested");
                return true;
            } else if (!checkIfFirstLogin(request)) {
                // checking for space admin permissions
                LOGGER.debug("Checking for space administration");
                // Otherwise, on a non-first login, a relay state naming a space by key grants web
                // sudo to users holding SETSPACEPERMISSIONS there. Example: ?key=DEV in the relay
                // state checks space DEV.
                try {
                    Map<String, String> queryMap = getQueryMap(
                            URLDecoder.decode(StringUtils.trimToEmpty(relayStateUrl), StandardCharsets.UTF_8.toString()));
                    LOGGER.debug("Query map : " + queryMap);
                    if (queryMap.containsKey("key")) {
                        String spaceKey = queryMap.get("key");
                        LOGGER.debug("Spacekey: " + spaceKey + " | Username: " + confluenceUser.getName());
                        SpaceManager spaceManager = (SpaceManager) ContainerManager
                                .getComponent("spaceManager");
                        Space accessedSpace = spaceManager.getSpace(spaceKey);

                        // An unknown space key, or a relay state without key, falls through to
                        // false.
                        if (accessedSpace != null) {
                            LOGGER.debug("Space Info: " + accessedSpace.getName());
                            LOGGER.debug("Checking space permission");
                            SpacePermissionManager spacePermissionManager = (SpacePermissionManager) ContainerManager
                                    .getComponent("spacePermissionManager");
                            LOGGER.debug("Has Space Administer Permission: " + spacePermissionManager.hasPermission(
                                    "SETSPACEPERMISSIONS", accessedSpace, confluenceUser));
                            return spacePermissionManager.hasPermission("SETSPACEPERMISSIONS", accessedSpace,
                                    confluenceUser);
                        }
                    }
                } catch (UnsupportedEncodingException ue) {
                    LOGGER.debug("Unsupported exception for relaystate URL");
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * Creates the user from the response and assigns groups in one of two modes, on-the-fly or
     * manual mapping, then default groups and the Crowd login attribute. Returns null when manual
     * mapping requires mapped groups and none match.
     */
    private ConfluenceUser createNewUser(HttpServletRequest request, String username, String email,
                                         MoSAMLResponse samlResponse, MoIDPConfig idpConfig) throws Exception {
        LOGGER.debug("SSO user not found. Creating new user.");
        String fullName = "";
        String firstName = "";
        String lastName = "";
        ConfluenceUser confluenceUser = null;

        UserAccessor userAccessor = (UserAccessor) ContainerManager.getComponent("userAccessor");

        // With separate name attributes, the full name is first name, a space and last name, so
        // Ada and Lee give Ada Lee.
        if (idpConfig.getUseSeparateNameAttribute()) {
            // creating fullname from first and last name
            firstName = samlManager.getSAMLResponseAttribute(samlResponse, idpConfig.getFirstNameAttribute());
            lastName = samlManager.getSAMLResponseAttribute(samlResponse, idpConfig.getLastNameAttribute());

            fullName = firstName + " " + lastName;
        } else {
            // reading fullname attribute value from SAMLResponse
            fullName = samlManager.getSAMLResponseAttribute(samlResponse, idpConfig.getFullNameAttr());
        }

        // Get a list of user roles for user
        ArrayList<String> roleValues = new ArrayList<>();
        // The role attribute setting may name several SAML attributes separated by ;, such as
        // groups;memberOf; the values of each present attribute are collected in order.
        for (String groupAttribute : idpConfig.getRoleAttribute().split(";")) {
            if (groupAttribute != null && !groupAttribute.equals("")
                    && samlResponse.getAttributes().get(groupAttribute.trim()) != null) {
                LOGGER.debug("Groups have been received against : " + groupAttribute);
                roleValues.addAll(Arrays.asList(samlResponse.getAttributes().get(groupAttribute.trim())));
            }
        }
        LOGGER.debug("Role Values from saml response update user : " + roleValues);

        // Measured on the raw values, before splitting and filtering; it drives the default group
        // choice at the end of this method.
        boolean userWithNOIDPGroups = roleValues.size() == 0;
        LOGGER.debug("\n\n userWithNOIDPGroups = " + userWithNOIDPGroups + "\n\n");


        // serializeGroups splits ;-joined values, filters and trims them, and rearranges the list
        // it is given in place; on-the-fly mode therefore clears and refills roleValues before
        // serializing again.
        ArrayList<String> roleValuesList = this.serializeGroups(roleValues, idpConfig);
        LOGGER.debug("Groups from the SAML Response " + roleValuesList);

        // Groups found through the role mapping, used by manual mode; on-the-fly mode replaces
        // this list with the result of createAndAssignGroups.
        List<Group> groupsToAssign = getListOfMappedGroupsToAssign(roleValuesList, idpConfig);
        LOGGER.debug("Groups will be assigned to the user: " + Arrays.toString(groupsToAssign.toArray()));

        HashMap<String, String> customAttributeMapping = idpConfig.getCustomAttributeMapping();

        // On-the-fly mode always creates the user, then finds or creates a Confluence group for
        // each IdP group and, unless only new groups are to be assigned, removes current groups
        // that the IdP did not send.
        if (idpConfig.getOnTheFlyGroupMapping()) {
            // create new user with provided username, email, fullname

            LOGGER.debug("On-The-Fly Group Mapping is enabled");

            confluenceUser = moSAMLUserManager.creatNewUser(username, email, fullName, firstName, lastName, idpConfig);

            // update user with configured attributes in IDP profile if AM is
            // enabled
            moSAMLUserManager.updateAdditionUserProfileAttributes(username, customAttributeMapping, samlResponse);

            // Refills roleValues from the response so the second serializeGroups call works on
            // fresh values.
            roleValues.clear();

            // fill new group values
            for (String groupAttribute : idpConfig.getRoleAttribute().split(";")) {
                if (groupAttribute != null && !groupAttribute.equals("")
                        && samlResponse.getAttributes().get(groupAttribute.trim()) != null) {
                    LOGGER.debug("Groups have been received against : " + groupAttribute);
                    roleValues.addAll(Arrays.asList(samlResponse.getAttributes().get(groupAttribute.trim())));
                }
            }

            // With no group values in the response, on-the-fly mode leaves the new user's groups
            // untouched.
            if (roleValues.size() > 0) {
                // create new groups and assign to the user
                LOGGER.debug("Assiging mapped groups to user");

                roleValuesList = this.serializeGroups(roleValues, idpConfig);
                groupsToAssign = createAndAssignGroups(roleValuesList, idpConfig);
                // Remove the groups from user if exists and not mapped on IDP
                // side

                if (!(BooleanUtils.toBoolean(idpConfig.getOnTheFlyAssignNewGroupsOnly()))) {
                    // Must run before assignGroups so the removal list is computed against the
                    // groups the user had before this login.
                    List<Group> groupsToRemove = getGroupsToBeRemove(username, idpConfig, groupsToAssign);
                    moSAMLUserManager.removeGroups(username, groupsToRemove);
                }

                moSAMLUserManager.assignGroups(confluenceUser.getName(), groupsToAssign);
            }

        } else {
            LOGGER.debug("Manual Group Mapping is enabled");

            // Manual mode creates the user unless mapped groups are required and none matched;
            // required mapping with IdP groups that map to nothing leaves confluenceUser null and
            // skips group assignment.
            if ((idpConfig.getCreateUsersIfRoleMapped() && groupsToAssign.size() > 0)
                    || !idpConfig.getCreateUsersIfRoleMapped()) {
                LOGGER.debug("Mapped Groups found.");
                // create new user with provided username, email, fullname

                confluenceUser = moSAMLUserManager.creatNewUser(username, email, fullName, firstName, lastName, idpConfig);
                // Custom attribute mapping is applied right after creation, under the same
                // condition as the creation itself.
                LOGGER.debug("New user : " + confluenceUser.getName() + " created successfully");
                // update user with configured attributes
                moSAMLUserManager.updateAdditionUserProfileAttributes(username, customAttributeMapping, samlResponse);
            }

            // Groups are assigned only when a user was created and at least one mapped group was
            // found.
            if (confluenceUser != null) {
                if (groupsToAssign.size() > 0) {
                    moSAMLUserManager.assignGroups(confluenceUser.getName(), groupsToAssign);
                }
            }
        }


        // Default groups for a new user: never with do-not-assign; otherwise when the option is
        // new users or all users, or no-IdP-groups with a response that carried no group values.
        if ((!(StringUtils.equalsIgnoreCase(idpConfig.getEnableDefaultGroupsFor(), MoConstants.MoPluginConstants.ENABLE_DEFAULT_GROUPS_FOR_DO_NOT_ASSIGN_DEFAULT_GROUPS.getKey())))) {
            if ((StringUtils.equals(idpConfig.getEnableDefaultGroupsFor(), MoConstants.MoPluginConstants.ENABLE_DEFAULT_GROUPS_FOR_USERS_WITH_NO_IDP_GROUPS.getKey()) && userWithNOIDPGroups)
                    || StringUtils.equals(idpConfig.getEnableDefaultGroupsFor(), MoConstants.MoPluginConstants.ENABLE_DEFAULT_GROUPS_FOR_NEW_USERS.getKey())
                    || StringUtils.equals(idpConfig.getEnableDefaultGroupsFor(), MoConstants.MoPluginConstants.ENABLE_DEFAULT_GROUPS_FOR_ALL_USERS.getKey())) {
                List<Group> defaultGroups = getDefaultGroupsToBeAssigned(username, idpConfig);
                moSAMLUserManager.assignGroups(username, defaultGroups);
            }
        }

        // The first entry of the login attribute mapping names the Crowd attribute stored on the
        // new user; an empty mapping makes get() throw NoSuchElementException.
        String crowdUserLoginAttributeKey = idpConfig.getLoginUserCrowdAttributeMapping().keySet().stream().findFirst().get();

        String idpUserAttributeValue = "";

        String idpUserAttributeKey = idpConfig.getLoginUserCrowdAttributeMapping().get(crowdUserLoginAttributeKey);

        // A missing IdP attribute leaves the value empty, and setCrowdUserAttribute then changes
        // nothing.
        try {
            idpUserAttributeValue = samlResponse.getAttributes().get(idpUserAttributeKey)[0];
        } catch (Exception e) {
            idpUserAttributeValue = "";
        }

        setCrowdUserAttribute(username, crowdUserLoginAttributeKey, idpUserAttributeValue);
        return confluenceUser;
    }

    /**
     * Syncs an existing user from the response: profile and custom attributes when
     * getKeepExistingUserAttributes is true, groups when getKeepExistingUserRoles is true and a
     * role attribute is set, and then default groups.
     */
    private void updateUser(HttpServletRequest request, String username, String email,
                            MoSAMLResponse samlResponse, MoIDPConfig idpConfig) throws Exception {
        LOGGER.debug("Updating existing user : " + userAccessor.getUserByName(username));

        String fullName = "";
        String firstName = "";
        String lastName = "";

        // The full name is built the same way as in createNewUser, from separate first and last
        // names or from one attribute.
        if (idpConfig.getUseSeparateNameAttribute()) {
            // creating fullname from first and last name
            firstName = samlManager.getSAMLResponseAttribute(samlResponse, idpConfig.getFirstNameAttribute());
            lastName = samlManager.getSAMLResponseAttribute(samlResponse, idpConfig.getLastNameAttribute());

            fullName = firstName + " " + lastName;
        } else {
            // reading fullname attribute value from SAMLResponse
            fullName = samlManager.getSAMLResponseAttribute(samlResponse, idpConfig.getFullNameAttr());
        }

        ArrayList<String> roleValues = new ArrayList<>();
        for (String groupAttribute : idpConfig.getRoleAttribute().split(";")) {
            if (groupAttribute != null && !groupAttribute.equals("")
                    && samlResponse.getAttributes().get(groupAttribute.trim()) != null) {
                LOGGER.debug("Groups have been received against : " + groupAttribute);
                roleValues.addAll(Arrays.asList(samlResponse.getAttributes().get(groupAttribute.trim())));
            }
        }
        LOGGER.debug("Role Values from saml response update user : " + roleValues);

        // Measured before splitting and filtering, as in createNewUser; it feeds the no-IdP-groups
        // default group rule at the end.
        boolean userWithNOIDPGroups = roleValues.size() == 0;
        LOGGER.debug("userWithNOIDPGroups = " + userWithNOIDPGroups);

        // Generate Groups List to assign to user
        ArrayList<String> roleValuesList = this.serializeGroups(roleValues, idpConfig);
        LOGGER.debug("Groups from the SAML Response " + roleValuesList.toString());

        List<Group> groupsToAssign = getListOfMappedGroupsToAssign(roleValuesList, idpConfig);

        // When true, email and full name are overwritten with the response values and mapped
        // custom attributes are updated.
        if (idpConfig.getKeepExistingUserAttributes()) {
            // reading user attributes from samlresponse
            LOGGER.debug(" Updating Profile of user: " + username);
            moSAMLUserManager.updateUser(username, email, fullName);

            HashMap<String, String> customAttributeMapping = idpConfig.getCustomAttributeMapping();
            // update user with configured attribute from profile if CA is
            // enabled
            moSAMLUserManager.updateAdditionUserProfileAttributes(username, customAttributeMapping, samlResponse);

        } else {
            LOGGER.debug("User Profile Configuration is disabled for existing users.");
        }


        // On-the-fly: groups from the response are created as allowed and assigned; unless
        // new-only assignment is set, current groups not sent are removed, with exclusions as in
        // getGroupsToBeRemove.
        if (idpConfig.getOnTheFlyGroupMapping()) {
            LOGGER.debug("On-The-Fly Group Mapping is enabled");

            if (idpConfig.getKeepExistingUserRoles()
                    && StringUtils.isNotBlank(idpConfig.getRoleAttribute())) {

                LOGGER.debug("User Groups of the user : " + username);

                // roleValues was already split in place by the first serializeGroups call, so this
                // second pass yields the same names as before.
                roleValuesList = this.serializeGroups(roleValues, idpConfig);
                groupsToAssign = createAndAssignGroups(roleValuesList, idpConfig);

                if (!(BooleanUtils.toBoolean(idpConfig.getOnTheFlyAssignNewGroupsOnly()))) {
                    List<Group> groupsToRemove = getGroupsToBeRemove(username, idpConfig, groupsToAssign);
                    // Remove the groups from user if exists and not mapped
                    // on IDP side
                    moSAMLUserManager.removeGroups(username, groupsToRemove);
                }

                // Assign the updated groups list to user
                moSAMLUserManager.assignGroups(username, groupsToAssign);
            }
        } else {
            // Manual mapping: only groups that appear in the role mapping are removed when not
            // sent; local groups the mapping does not name stay.
            if (idpConfig.getKeepExistingUserRoles()
                    && StringUtils.isNotBlank(idpConfig.getRoleAttribute())) {

                LOGGER.debug("User Groups of the user : " + username);

                // 1. Get a list of existing groups of user, mapped on IDP side
                // 2. Remove the ones not mapped from the SAMLResponse groups

                List<Group> groupToBeRemoved = getGroupsToBeRemove(username, idpConfig, groupsToAssign);
                // Removal happens before assignment so groups in both lists end up assigned;
                // getGroupsToBeRemove already keeps every group that is about to be assigned.
                LOGGER.debug("List of Group to be removed : " + groupToBeRemoved.toString());
                moSAMLUserManager.removeGroups(username, groupToBeRemoved);
                // 3. Assign the mapped groups from SAMLResponse to user
                moSAMLUserManager.assignGroups(username, groupsToAssign);
            }
        }


        LOGGER.debug("GetEnableDefaultGroupsFor : " + idpConfig.getEnableDefaultGroupsFor());
        // Because && binds tighter than ||, this reads: all users, or no IdP groups with a
        // response that carried none. The new-users option assigns nothing here, since this user
        // already exists.
        if ((StringUtils.equals(idpConfig.getEnableDefaultGroupsFor(), MoConstants.MoPluginConstants.ENABLE_DEFAULT_GROUPS_FOR_ALL_USERS.getKey()))
                || (StringUtils.equals(idpConfig.getEnableDefaultGroupsFor(), MoConstants.MoPluginConstants.ENABLE_DEFAULT_GROUPS_FOR_USERS_WITH_NO_IDP_GROUPS.getKey()))
                && userWithNOIDPGroups) {
            List<Group> defaultGroups = getDefaultGroupsToBeAssigned(username, idpConfig);
            moSAMLUserManager.assignGroups(username, defaultGroups);
        }
    }

    /**
     * Turns each configured default group name into a Group through the user accessor, keeping the
     * configured order.
     */
    private List<Group> getDefaultGroupsToBeAssigned(String username, MoIDPConfig idpConfig) {
        List<String> defaultGroups = idpConfig.getDefaultGroups();
        List<Group> defaultGroupsToAssign = new ArrayList<>();
        for (String group : defaultGroups) {
            defaultGroupsToAssign.add(userAccessor.getGroup(group));
        }

        LOGGER.debug("List of default groups to be assigned to user : " + defaultGroups.toString());
        return defaultGroupsToAssign;
    }

    /**
     * Works out which of the user's current groups to drop; every group about to be assigned is
     * kept.
     */
    private List<Group> getGroupsToBeRemove(String username, MoIDPConfig idpConfig, List<Group> groupsToAssign) {
        List<String> currentUserGroups = userAccessor.getGroupNamesForUserName(username);
        LOGGER.debug("Existing Group of user : " + currentUserGroups);
        HashMap<String, String> roleMapping = idpConfig.getRoleMapping();

        // Get a list of groups that should not be removed as it will be
        // assigned back soon later
        List<String> groupsToBeKeep = new ArrayList<>();
        for (Group group : groupsToAssign) {
            groupsToBeKeep.add(group.getName());
        }
        LOGGER.debug("Group to be keep unaffected : " + groupsToBeKeep.toString());

        List<Group> groupsToBeRemove = new ArrayList<>();

        // On-the-fly: every other current group is removed unless it is on the do-not-remove list
        // or, when enabled, matches the exclude regex. Example: current a, b, c, assigning a,
        // do-not-remove b: only c is removed.
        if (idpConfig.getOnTheFlyGroupMapping()) {
            List<String> excludedGroups = idpConfig.getOnTheFlyDoNotRemoveGroups();
            LOGGER.debug("Excluded Group from On-The-Fly Group Mapping : " + excludedGroups);
            groupsToBeKeep.addAll(excludedGroups);

            for (String userGroup : currentUserGroups) {
                if (!groupsToBeKeep.contains(userGroup)) {
                    if (idpConfig.getExcludeGroupsRegexPattern()) {
                        if (checkExcludeGroupRegex(idpConfig, userGroup)) {
                            continue;
                        }
                    }
                    LOGGER.debug("Group to remove=" + userGroup);
                    groupsToBeRemove.add(userAccessor.getGroup(userGroup));
                }
            }
        } else {
            for (String userGroup : currentUserGroups) {
                // Manual: a current group is removed only if it is a key in the role mapping with
                // a non-empty value and is not being assigned, so groups the mapping does not
                // manage are left alone.
                if (StringUtils.isNotEmpty(roleMapping.get(userGroup)) && !groupsToBeKeep.contains(userGroup)) {
                    groupsToBeRemove.add(userAccessor.getGroup(userGroup));
                }
            }
        }
        return groupsToBeRemove;
    }

    /**
     * True when the exclude pattern is found anywhere in the group name, ignoring case; the
     * pattern is compiled on every call, and an invalid pattern throws PatternSyntaxException.
     */
    private boolean checkExcludeGroupRegex(MoIDPConfig idpConfig, String groupName) {
        Pattern pattern = Pattern.compile(idpConfig.getRegexPatternForExcludeGroups(), Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(groupName);
        return matcher.find();
    }

    /**
     * Turns raw IdP group values into mapping names: splits ;-joined values, applies the IdP group
     * filter unless it is set to no filter, rewrites names with the group regex in on-the-fly
     * mode, and trims. Null or empty input gives an empty list.
     */
    private ArrayList<String> serializeGroups(ArrayList<String> roleValues, MoIDPConfig idpConfig) {

        ArrayList<String> trimmedList = new ArrayList<>();
        LOGGER.debug("inside serializegrousp");
        if (roleValues == null || roleValues.size() == 0) {
            return trimmedList;
        }

        // A value containing ; is removed and its parts appended at the end; i-- makes the loop
        // test the element that shifted into index i. Example: [a;b, c] becomes [c, a, b], changed
        // in the caller's list.
        for (int i = 0; i < roleValues.size(); i++) {
            if (StringUtils.contains(roleValues.get(i), ";")) {
                String roleValue = roleValues.remove(i);
                ArrayList<String> separatedValues = new ArrayList<>(
                        Arrays.asList(StringUtils.split(roleValue, ";")));
                roleValues.addAll(separatedValues);
                // the next value has moved into this index
                i--;
            }
        }

        if (!(StringUtils.equals(idpConfig.getOnTheFlyFilterIDPGroupsOption(),
                MoConstants.MoPluginConstants.ON_THE_FLY_NO_GROUP_FILTER.getKey()))) {
            roleValues = onTheFlyFilterIDPGroups(roleValues, idpConfig);
        }

        for (String roleValue : roleValues) {
            LOGGER.debug("Group Regex Pattern Enabled " + idpConfig.getGroupRegexPatternEnabled());
            // Group regex rewriting applies only in on-the-fly mode with group regex enabled;
            // manual mapping compares the names as sent.
            if (idpConfig.getOnTheFlyGroupMapping() && idpConfig.getGroupRegexPatternEnabled()) {
                LOGGER.debug("Transforming the rolevalue");
                roleValue = getGroupnameFromRegexMethod(idpConfig.getRegexPatternForGroup(),
                        idpConfig.getRegexGroups(), roleValue);
            }
            // Trimming here is why mapping comparisons ignore surrounding spaces in group values.
            trimmedList.add(roleValue.trim());
        }
        return trimmedList;
    }

    /**
     * Keeps groups that match the configured key. Starts-with and contains ignore case; with key
     * eng, starts-with keeps Eng-Team and drops Team-Eng, while contains keeps both.
     */
    private ArrayList<String> onTheFlyFilterIDPGroups(List<String> groupList, MoIDPConfig idpConfig) {

        ArrayList<String> filteredGroups = new ArrayList<>();
        LOGGER.debug("getOnTheFlyFilterIDPGroupsOption " + idpConfig.getOnTheFlyFilterIDPGroupsOption());
        LOGGER.debug("getOnTheFlyFilterIDPGroupsKey " + idpConfig.getOnTheFlyFilterIDPGroupsKey());

        if (StringUtils.equals(idpConfig.getOnTheFlyFilterIDPGroupsOption(),
                MoConstants.MoPluginConstants.ON_THE_FLY_FILTER_GROUPS_STARTS_WITH.getKey())) {
            // Filtering groups using 'starts-with' attribute
            LOGGER.debug("filtering groups with Start-with filter :" + idpConfig.getOnTheFlyFilterIDPGroupsKey());
            for (String groupName : groupList) {
                if (StringUtils.startsWithIgnoreCase(groupName, idpConfig.getOnTheFlyFilterIDPGroupsKey())) {
                    filteredGroups.add(groupName);
                }
            }
        } else if (StringUtils.equals(idpConfig.getOnTheFlyFilterIDPGroupsOption(),
                MoConstants.MoPluginConstants.ON_THE_FLY_FILTER_GROUPS_CONTAINS.getKey())) {
            // Filtering groups using 'contains' attribute
            LOGGER.debug("filtering groups with Contains filter :" + idpConfig.getOnTheFlyFilterIDPGroupsKey());
            for (String groupName : groupList) {
                if (StringUtils.containsIgnoreCase(groupName, idpConfig.getOnTheFlyFilterIDPGroupsKey())) {
                    filteredGroups.add(groupName);
                }
            }
        } else if (StringUtils.equals(idpConfig.getOnTheFlyFilterIDPGroupsOption(),
                MoConstants.MoPluginConstants.ON_THE_FLY_FILTER_GROUPS_WITH_REGEX.getKey())) {
            // Filtering groups using 'regex pattern' attribute
            LOGGER.debug("filtering groups with Regex pattern :" + idpConfig.getOnTheFlyFilterIDPGroupsKey());
            // The regex option compiles the trimmed key with find; an invalid pattern throws here,
            // outside the per-group try.
            Pattern pattern = Pattern
                    .compile(StringUtils.trimToEmpty(idpConfig.getOnTheFlyFilterIDPGroupsKey()));
            for (String groupName : groupList) {
                Matcher matcher = pattern.matcher(groupName);
                try {
                    if (matcher.find()) {
                        filteredGroups.add(groupName);
                    }
                } catch (Exception e) {
                    LOGGER.error("Error occurred while applying regex on IDP groups", e);
                }
            }
        } else {
            LOGGER.debug("No group filter chosen");
            // An unrecognised option returns the input list itself rather than a copy, so the
            // input must be an ArrayList for this cast to hold.
            return (ArrayList<String>) groupList;
        }

        return filteredGroups;
    }

    /****
     * This method will return a list of Groups objects that has been configured in
     * IDP-Group Role Mapping tab
     *
     * @param roleValuesList
     * @return Groups
     */
    private List<Group> getListOfMappedGroupsToAssign(ArrayList<String> roleValuesList, MoIDPConfig idpConfig) {
        // Builds the manual mapping result by checking every configured local group against the
        // group names the IdP sent.
        LOGGER.debug("Getting List of Mapped Groups ");
        List<Group> groupsToAssign = new ArrayList<>();

        UserAccessor userAccessor = (UserAccessor) ContainerManager.getComponent("userAccessor");

        // With no IdP groups, nothing is mapped and an empty list is returned.
        if (roleValuesList != null && roleValuesList.size() > 0) {
            // get configured group mapping
            HashMap<String, String> roleMapping = idpConfig.getRoleMapping();

            //roleMapping = key = confluence group name, value = idp grp name

            for (Iterator it = roleMapping.keySet().iterator(); it.hasNext(); ) {
                // Each mapping entry is local group to IdP names joined by ;. The local group is
                // added once per matching IdP name, so it can appear more than once. Example:
                // confluence-users mapped to Staff;Eng, with Eng sent, is added once.
                String key = (String) it.next();
                String value = roleMapping.get(key);
                String[] groupNamesConfigured = StringUtils.split(value, ";");

                LOGGER.debug("Local Confluence Group :"+key+" groupNamesConfigured : "+groupNamesConfigured.toString());

                for ( int i = 0 ; i<groupNamesConfigured.length; i++) {
                    String groupValue = groupNamesConfigured[i];

                    LOGGER.debug("MappedGroupKey : " + key);
                    LOGGER.debug("MappedGroupValue : " + groupValue);

                        // If IdP sends the group that has been configured by
                        // Admin then add the group to the list
                        if (roleValuesList.contains(groupValue)) {
                            // The key is trimmed before lookup; local groups that do not exist in
                            // Confluence are skipped.
                            Group confluenceUsersGroup = userAccessor.getGroup(StringUtils.trimToEmpty(key));
                            LOGGER.debug("confluenceGroup : " + confluenceUsersGroup);
                            if (confluenceUsersGroup != null) {
                                groupsToAssign.add(confluenceUsersGroup);
                            }
                        }
                    }
            }
        }

        return groupsToAssign;
    }

    /**
     * Splits on ? and &, keeping each piece that contains = as key and value split at the first =.
     * Example: /x?key=DEV&a=b=c gives key=DEV and a=b=c. A repeated key keeps its last value.
     */
    private Map<String, String> getQueryMap(String relayStateUrl) {

        LOGGER.debug("relaystate URL : " + relayStateUrl);
        Map<String, String> queryMap = new HashMap<String, String>();
        String[] splitStrings = relayStateUrl.split("\\?|\\&");
        for (String splitString : splitStrings) {
            if (StringUtils.contains(splitString, "=")) {
                String[] keyValue = splitString.split("=", 2);
                queryMap.put(keyValue[0], keyValue[1]);
            }
        }
        return queryMap;
    }

    /**
     * Resolves each IdP group name to a Confluence group, creating missing ones when group
     * creation is on; names that still have no group are skipped. The caller does the assignment.
     */
    private List<Group> createAndAssignGroups(List<String> roleValuesList, MoIDPConfig idpConfig) {
        // This method will create the new groups and assign to user

        List<Group> groupsToAssign = new ArrayList<>();
        Boolean canCreateNewGroups = idpConfig.getCreateNewGroups();
        Boolean lowercaseRequired = idpConfig.getlowercaseGroupName();

        // For the loop, the thread's context class loader becomes the one that loaded Crowd's LDAP
        // SSL socket factory and the current user becomes a Confluence administrator; finally
        // restores both, even when an exception is rethrown.
        Thread currentThread = Thread.currentThread();
        ClassLoader originalContextClassLoader = currentThread.getContextClassLoader();
        ConfluenceUser originalUser = AuthenticatedUserThreadLocal.get();
        try {
            currentThread.setContextClassLoader(LdapHostnameVerificationSSLSocketFactory.class.getClassLoader());
            AuthenticatedUserThreadLocal.set(moSAMLUserManager.getConfluenceAdministrator());

            for (String groupsName : roleValuesList) {
                // If group not found in confluence create a new group with same name
                if (userAccessor.getGroup(groupsName.trim()) == null && BooleanUtils.toBoolean(canCreateNewGroups)) {
                    // Existence was checked on the original name, but a lowercased name is created
                    // when lowercasing is on; IdP group Eng with no Eng group creates eng, and eng
                    // is then looked up.
                    LOGGER.debug("Creating New Group : " + groupsName.trim());
                    if (lowercaseRequired) {
                        groupsName = groupsName.toLowerCase();
                    }
                    userAccessor.createGroup(groupsName.trim());
                }
                Group confluenceGroup = userAccessor.getGroup(groupsName.trim());

                if (confluenceGroup != null) {
                    LOGGER.debug("Assigning Confluence Group to user with name : " + confluenceGroup.getName().trim());
                    groupsToAssign.add(confluenceGroup);
                } else {
                    LOGGER.debug("Group not present in Confluence with name : " + groupsName.trim());
                }
            }
        } catch (Exception e) {
            LOGGER.error("An Error occurred while creating a list of group for assigning the user", e);
            // Any failure aborts the login: it is wrapped unchecked and reaches
            // authoriseAndRedirect's catch, which redirects with an error.
            throw new RuntimeException(e);
        } finally {
            currentThread.setContextClassLoader(originalContextClassLoader);
            AuthenticatedUserThreadLocal.set(originalUser);
        }

        return groupsToAssign;
    }

    /***
     * This method redirects user to relayState using httpredirect
     *
     * @param request
     * @param response
     * @param relayState
     * @throws IOException
     */
    private void redirectToSuccessfulAuthLandingPage(HttpServletRequest request, HttpServletResponse response,
                                                     String relayState, MoIDPConfig idpConfig) throws IOException {
        // Chooses the landing URL: the forced fixed relay state unless an admin session was
        // requested, else the fixed relay state when the incoming one is empty, /, the base URL,
        // /index.action or the text null; the result is then checked.
        String redirectUrl = "";
        relayState = MoSAMLUtils.sanitizeText(relayState);
        // Condition to check whether a forced Fixed Relay State applies;
        // it is skipped when an admin session is requested
        if (idpConfig != null && StringUtils.isNotBlank(idpConfig.getRelayState())
                && StringUtils.equals(idpConfig.getRelayStateRedirectionType(),
                "forceRedirect") && !isAdminSessionRequested(request)) {
            relayState = idpConfig.getRelayState();
        } else if (idpConfig != null && StringUtils.isNotBlank(idpConfig.getRelayState())
                && (StringUtils.isBlank(relayState) || StringUtils.equals(relayState, "/")
                || StringUtils.equals(relayState, settings.getBaseUrl())
                || StringUtils.equals(relayState, "/index.action") || StringUtils.equals(relayState, "null"))) {
            // To redirect user to fixed relay state path which has been
            // configured by admin when SSO is initiated from IDP
            relayState = idpConfig.getRelayState();
        }
        if (StringUtils.isNotBlank(relayState)) {
            if (StringUtils.contains(relayState, "://")) {
                // Url is absolute
                if (idpConfig != null && settings.isRelayStateDomainValid(idpConfig.getRelayState(), relayState)) {
                    // An absolute URL is used only when settings.isRelayStateDomainValid accepts
                    // it against the configured relay state; otherwise the configured relay state
                    // or the SP base URL is used. With a null idpConfig an absolute URL leaves
                    // redirectUrl empty.
                    redirectUrl = relayState;
                } else {
                    if (idpConfig != null) {
                        redirectUrl = (StringUtils.isNotBlank(idpConfig.getRelayState())) ? idpConfig.getRelayState()
                                : settings.getSpBaseUrl();
                    }
                }
            } else {
                // A relative path is appended to the SP base URL only when it starts with /;
                // /pages/1 gives B/pages/1, while pages/1 gives just B.
                redirectUrl = settings.getSpBaseUrl() + (relayState.startsWith("/") ? relayState : "");
            }
        } else {
            // Default case
            redirectUrl = settings.getSpBaseUrl();
        }

        // Any target containing login or logout anywhere in the URL is replaced by the base URL,
        // so a fresh session does not land on a login or logout page.
        if (StringUtils.contains(redirectUrl, "logout") || StringUtils.contains(redirectUrl, "login")) {
            redirectUrl = settings.getBaseUrl();
        }
        LOGGER.debug("Redirecting user to " + redirectUrl + " after successful authentication");
        MoSAMLManager.httpRedirect(response, redirectUrl);
    }

    /**
     * This method redirects user to Confluence Login page with error message
     * or renders the error message template
     *
     * @param response
     * @param exception
     * @param errorMsg
     * @throws IOException
     */
    private void redirectToLoginWithSAMLError(HttpServletResponse response, Exception exception, String errorMsg)
            throws IOException {
        LOGGER.debug("Authentication failed.");
        // The fallback target is the login page with the code as a query parameter, for example
        // ?samlerror=cant_send_request.
        String redirectUrl = settings.getLoginPageUrl() + "?samlerror=" + errorMsg;
        try {

            // The error template is rendered in place when it is enabled, or when the default IdP
            // setting is not loginPage and no redirection rules exist; otherwise the browser is
            // redirected.
            if (settings.getEnableErrorMsgTemplate() || (!settings.getDefaultConfluenceIDP().equalsIgnoreCase("loginPage") && settings.getConfluenceRedirectionRulesMap().isEmpty())) {
                LOGGER.debug("Redirecting user to Error Message Template");
                Map context = MacroUtils.defaultVelocityContext();
                context.put("baseUrl", currentBaseURL);
                // Velocity renders the template with baseUrl set to the currentBaseURL computed at
                // the start of this request.
                String result = VelocityUtils.getRenderedContent((CharSequence) settings.getErrorMsgTemplate(), context);
                LOGGER.debug("result = " + result);
                response.setContentType("text/html;charset=utf-8");
                response.getWriter().write(result);
            } else {
                MoSAMLManager.httpRedirect(response, redirectUrl);
            }
        } catch (Exception e) {
            // Any failure while rendering or writing the template falls back to the plain redirect
            // to the login page.
            LOGGER.error("Exception occured while overwritting file.");
            MoSAMLManager.httpRedirect(response, redirectUrl);
        }
    }

    /**
     * Applies the trimmed pattern with find. With capture groups, all groups are joined in order,
     * so (\w+)\.(\w+) on ab.cd gives abcd; without groups the whole match is used. No match or an
     * empty result keeps the username.
     */
    private String getUsernameFromRegex(String username, String regexpattern) throws PatternSyntaxException {

        LOGGER.debug("Applying regex pattern: " + regexpattern + " on username ; " + username);
        Pattern pattern = Pattern.compile(StringUtils.trimToEmpty(regexpattern));
        Matcher matcher = pattern.matcher(username);
        String searchResult = "";
        LOGGER.debug(matcher);
        if (matcher.find()) {
            if (matcher.groupCount() > 0) {
                for (int i = 1; i <= matcher.groupCount(); i++) {
                    searchResult += matcher.group(i);
                }
            } else {
                searchResult = matcher.group();
            }
            LOGGER.debug("Username after appling regex: " + searchResult);
        }
        if (StringUtils.isNotEmpty(searchResult)) {
            username = searchResult;
        }
        return username;
    }

    /**
     * Uses the proxy base URL when one is set and contains the request's server name, otherwise
     * the SP base URL; the test is a substring match, so server name wiki matches any proxy URL
     * containing wiki.
     */
    private String getCurrentBaseURL(HttpServletRequest request) {
        String serverName = request.getServerName();

        LOGGER.debug("server Name = " + serverName);

        if (StringUtils.isNotBlank(settings.getProxyBaseUrl())
                && StringUtils.contains(settings.getProxyBaseUrl(), serverName)) {
            return settings.getProxyBaseUrl();
        } else {
            return settings.getSpBaseUrl();
        }
    }

    /**
     * On a match, a pattern with capture groups builds the name through
     * MoPluginHandler.formStringAccordingToGroupname with the regexGroups setting, and one without
     * groups uses the whole match; with no match the name is returned unchanged.
     */
    public static String getGroupnameFromRegexMethod(String groupRegexPattern, String regexGroups, String groupName) {

        LOGGER.debug("Applying regex pattern on Groupname : " + groupName);
        Pattern pattern = Pattern.compile(StringUtils.trimToEmpty(groupRegexPattern));
        Matcher matcher = pattern.matcher(groupName);
        if (matcher.find()) {
            groupName = "";
            LOGGER.debug("Matched Groups " + matcher.groupCount());
            if (matcher.groupCount() > 0) {
                groupName = MoPluginHandler.formStringAccordingToGroupname(matcher, StringUtils.trimToEmpty(regexGroups));
            } else {
                // No changes for now
                groupName = matcher.group();
            }
        }
        return groupName;
    }

    /**
     * Drops one leading / and then removes every occurrence of the SP base URL; with base B, the
     * value B/pages/1 gives /pages/1.
     */
    private String getRelativeURL(String URLString) throws MalformedURLException {
        LOGGER.debug("Generating Relative URL Of URL : " + URLString);
        if (URLString.startsWith("/")) {
            URLString = URLString.substring(1);
        }
        URLString = StringUtils.remove(URLString, settings.getSpBaseUrl());
        return URLString;
    }

    /**
     * Reports the user as authenticated to Crowd's directory manager. For a user Crowd does not
     * know, each active directory is tried in order until one call succeeds; for a known user,
     * only its own directory, if active. Exceptions are logged, not thrown.
     */
    public void triggerRemoteDirectorySync(String userName) throws DirectoryNotFoundException {
        LOGGER.debug("Initiating Remote Sync for username : " + userName);
        try {
            User user = crowdService.getUser(userName);
            LOGGER.debug("user in triggerRemoteDirectorySync " + user);
            if (user == null) {
                final List<Directory> directories = directoryManager.findAllDirectories();

                for (Directory dir : directories) {
                    LOGGER.debug("Directory:" + dir.getType());
                    if (dir.isActive()) {
                        try {
                            // The return after the first success means later directories are not
                            // contacted; a failure only logs and moves on to the next active
                            // directory.
                            directoryManager.userAuthenticated(dir.getId(), userName);
                            LOGGER.debug("User Authenticated");
                            return;
                        } catch (Exception e) {
                            LOGGER.debug("Error authenticating user in remote directory" + e);
                        }
                    }
                }
            } else {
                final long directoryId = user.getDirectoryId();
                final Directory directory = directoryManager.findDirectoryById(directoryId);
                if (directory.isActive()) {
                    try {
                        LOGGER.debug("Trigger directory sync");
                        directoryManager.userAuthenticated(directoryId, userName);
                    } catch (Exception e) {
                        LOGGER.debug("Error authenticating user in remote directory" + e);
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.error("Error " + e);
        }
    }

    /**
     * Maps a Crowd attribute value to a username for login by attribute; the query asks for an
     * exact match on the attribute and returns at most 50 users.
     */
    public String searchUserNameByAttribute(String loginUserAttributeKey, String idpUserAttributeValue,
                                            String username, MoIDPConfig idpConfig, HttpServletRequest request) {
        try {
            LOGGER.debug("inside searchUserNameByAttribute()");
            Boolean fallBackOption = idpConfig.getFallbackOptionEnabled();

            final EntityQuery<User> query =
                    QueryBuilder.queryFor(User.class, EntityDescriptor.user())
                            .with(Combine.anyOf(
                                    Restriction.on(PropertyUtils.ofTypeString(loginUserAttributeKey))
                                            .exactlyMatching(idpUserAttributeValue)
                            ))
                            .returningAtMost(50);

            List<User> users = (List<User>) crowdService.search(query);
            LOGGER.debug("users found" + users);
            // More than one match is ambiguous: an error event is recorded and null returned,
            // which blocks the login when user creation is allowed.
            if (users.size() > 1) {
                LOGGER.debug("users = " + users.toString());
                String errorId = UUID.randomUUID().toString();
                LOGGER.error("Error ID is:" + errorId);

                LOGGER.debug("more than one user found with same attribute value");
                MoSAMLException.SAMLErrorCode e = MoSAMLException.SAMLErrorCode.MULTIPLE_USERS_SAME_LOGIN_ATTRIBUTE;

                MoPluginHandler.addErrorEvent(request, username, "SSO", e.getMessage(),
                        e.getResolution(), errorId);
                return null;

            } else if (users.size() == 0) {
                // No match with fallback on: the attribute is written onto the user named
                // username, if that user exists, and that username is used, so the next login can
                // find the user by attribute.
                if (fallBackOption) {
                    LOGGER.debug("fallback option is enabled");
                    setCrowdUserAttribute(username, loginUserAttributeKey, idpUserAttributeValue);
                    return username;
                }

                // No match without fallback: an existing user of that name lacks the attribute and
                // is refused with null, with an error event when user creation is allowed; if no
                // such user exists, the username is returned so the caller can create it.
                if (userAccessor.getUserByName(username) != null) {
                    LOGGER.debug("User sxists with username: " + username);
                    if (idpConfig.getAllowUserCreation()) {
                        String errorId = UUID.randomUUID().toString();
                        LOGGER.error("Error ID is:" + errorId);
                        LOGGER.debug("Unable to Login because Login Attribute is not found in User's Profile in Confluence");
                        MoSAMLException.SAMLErrorCode e = MoSAMLException.SAMLErrorCode.INVALID_SAML_LOGIN;
                        MoPluginHandler.addErrorEvent(request, username, "SSO", e.getMessage(),
                                e.getResolution(), errorId);
                    }
                    return null;
                }
                return username;
            } else {
                // Exactly one match: the matched user's name replaces the username the IdP
                // asserted.
                return users.get(0).getName();
            }

        } catch (Exception e) {
            // Any error during the search is logged and gives null, the same result as an
            // ambiguous match.
            LOGGER.error("Error occurred while searching user in crowd " + e);
        }
        return null;
    }

    /**
     * Stores the IdP value under the Crowd attribute on the user. Nothing changes when the
     * attribute name, username or value is blank or the user does not exist; failures are logged,
     * not thrown.
     */
    public void setCrowdUserAttribute(String userName, String crowdAttribute, String idpAttributeValue) {
        try {
            if (StringUtils.isBlank(crowdAttribute) || StringUtils.isBlank(userName)) {
                return;
            }
            LOGGER.debug("inside setCrowdUserAttribute() ");
            User user = crowdService.getUser(userName);
            if (user != null && StringUtils.isNotBlank(idpAttributeValue)) {
                LOGGER.debug("setting crowd attribute");

                crowdService.setUserAttribute(user, crowdAttribute, idpAttributeValue);
            }
        } catch (Exception e) {
            LOGGER.error("Error occurred while saving user attribute in crowd " + e);
        }

    }

    /**
     * Reads the isAdmin flag that doGet stored in the session; a missing flag means false.
     * getSession creates a session when the request has none.
     */
    private Boolean isAdminSessionRequested(HttpServletRequest request) {
        LOGGER.debug("Checking for Admin Session");
        HttpSession session = request.getSession();
        Boolean isAdmin = false;
        LOGGER.debug("isAdmin " + session.getAttribute("isAdmin"));
        if (session.getAttribute("isAdmin") != null) {
            isAdmin = (Boolean) session.getAttribute("isAdmin");
        }
        return isAdmin;
    }


    public MoSAMLSettings getSettings() {
        return settings;
    }

    public void setSettings(MoSAMLSettings settings) {
        this.settings = settings;
    }

    public UserAccessor getUserAccessor() {
        return userAccessor;
    }

    public void setUserAccessor(UserAccessor userAccessor) {
        this.userAccessor = userAccessor;
    }

    public UserManager getUserManager() {
        return userManager;
    }

    public void setUserManager(UserManager userManager) {
        this.userManager = userManager;
    }

    public DefaultWebSudoManager getDefaultWebSudoSessionManager() {
        return defaultWebSudoSessionManager;
    }

    public void setDefaultWebSudoSessionManager(DefaultWebSudoManager defaultWebSudoSessionManager) {
        this.defaultWebSudoSessionManager = defaultWebSudoSessionManager;
    }

    public MoSAMLManager getSamlManager() {
        return samlManager;
    }

    public void setSamlManager(MoSAMLManager samlManager) {
        this.samlManager = samlManager;
    }

    public PermissionManager getPermissionManager() {
        return permissionManager;
    }

    public void setPermissionManager(PermissionManager permissionManager) {
        this.permissionManager = permissionManager;
    }

    public UserDetailsManager getUserDetailsManager() {
        return userDetailsManager;
    }

    public void setUserDetailsManager(UserDetailsManager userDetailsManager) {
        this.userDetailsManager = userDetailsManager;
    }

    public MoSAMLUserManager getMoSAMLUserManager() {
        return moSAMLUserManager;
    }

    public void setMoSAMLUserManager(MoSAMLUserManager moSAMLUserManager) {
        this.moSAMLUserManager = moSAMLUserManager;
    }

    public MoSAMLTemplateManager getSamlTemplateManager() {
        return samlTemplateManager;
    }

    public void setSamlTemplateManager(MoSAMLTemplateManager samlTemplateManager) {
        this.samlTemplateManager = samlTemplateManager;
    }

    /**
     * Returns the setup value stored by the most recent doGet on this instance.
     */
    public String getSetup() {
        return setup;
    }

    public void setSetup(String setup) {
        this.setup = setup;
    }

    /**
     * Called by Spring because the class implements ApplicationEventPublisherAware; the login
     * event in authoriseAndRedirect is published through the container's EventPublisher instead.
     */
    public void setApplicationEventPublisher(ApplicationEventPublisher applicationEventPublisher) {
        this.publisher = applicationEventPublisher;

    }

}
