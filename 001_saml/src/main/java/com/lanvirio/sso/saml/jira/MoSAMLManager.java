package com.lanvirio.sso.saml.jira;

import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserUtil;
import com.atlassian.sal.api.websudo.WebSudoManager;
import com.atlassian.sal.api.websudo.WebSudoSessionException;
import com.lanvirio.sso.saml.MoSAMLManagerSupport;
import com.lanvirio.sso.saml.MoSAMLProtocol;
import com.lanvirio.sso.saml.dto.MoIDPConfig;
import com.lanvirio.sso.saml.dto.MoSAMLResponse;

import java.io.IOException;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import webwork.action.ServletActionContext;

/**
 * The issue tracker's side of SAML single sign-on: sends and reads the SAML messages through the shared
 * MoSAMLProtocol with this part's SP settings, checks the administrator's WebSudo session, and applies the
 * redirection rules and the backdoor groups.
 */
public class MoSAMLManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(MoSAMLManager.class);

    private final MoSAMLSettings settings;
    private final MoUserManager moUserManager;
    private final UserUtil userUtil;
    private final DirectoryManager directoryManager;
    private final WebSudoManager webSudoManager;
    private final JiraAuthenticationContext authenticationContext;
    private final GlobalPermissionManager globalPermissionManager;

    public MoSAMLManager(MoSAMLSettings settings, MoUserManager moUserManager, UserUtil userUtil,
            DirectoryManager directoryManager, WebSudoManager webSudoManager,
            JiraAuthenticationContext authenticationContext, GlobalPermissionManager globalPermissionManager) {
        this.settings = settings;
        this.moUserManager = moUserManager;
        this.userUtil = userUtil;
        this.directoryManager = directoryManager;
        this.webSudoManager = webSudoManager;
        this.authenticationContext = authenticationContext;
        this.globalPermissionManager = globalPermissionManager;
    }

    private MoSAMLProtocol.SP sp(MoIDPConfig idpConfig) {
        return MoSAMLManagerSupport.sp(idpConfig, settings);
    }

    public void createAuthnRequestAndRedirect(HttpServletRequest request, HttpServletResponse response, String relayState,
            MoIDPConfig idpConfig) throws IOException {
        MoSAMLProtocol.sendAuthnRequest(request, response, sp(idpConfig), idpConfig, relayState);
    }

    /** Validates the posted SAMLResponse; with duplicate assertions restricted, a seen assertion ID is refused. */
    public MoSAMLResponse readSAMLResponse(HttpServletRequest request, HttpServletResponse response, MoIDPConfig idpConfig) {
        com.lanvirio.sso.saml.MoSAMLResponse read = MoSAMLProtocol.readResponse(request, sp(idpConfig), idpConfig,
                settings.getRestrictDuplicateAssertion()
                        ? MoSAMLManagerSupport.replayCheck(settings::getAssertionIDList, settings::setAssertionIDList) : null);
        return new MoSAMLResponse(read.getNameId(), read.getSessionIndex(), read.getRelayStateURL(), read.getAttributes());
    }

    public void createLogoutRequestAndRedirect(HttpServletRequest request, HttpServletResponse response, String nameId,
            String sessionIndex, String relayState, MoIDPConfig idpConfig) throws IOException {
        MoSAMLProtocol.sendLogoutRequest(response, sp(idpConfig), idpConfig, Boolean.TRUE.equals(idpConfig.getSignedRequest()),
                nameId, sessionIndex, relayState);
    }

    public void createLogoutResponseAndRedirect(HttpServletRequest request, HttpServletResponse response,
            MoIDPConfig idpConfig) throws IOException {
        MoSAMLProtocol.sendLogoutResponse(request, response, sp(idpConfig), idpConfig, null,
                Boolean.TRUE.equals(idpConfig.getSignedRequest()));
    }

    public static void httpRedirect(HttpServletResponse response, String url) throws IOException {
        LOGGER.debug("Redirecting user to " + url);
        response.sendRedirect(url);
    }

    /** Issuer of the request's SAMLResponse, without validating it; null when there is none. */
    public static String getIssuerFromResponse(HttpServletRequest request) {
        return MoSAMLProtocol.getIssuer(request.getParameter("SAMLResponse"));
    }

    /** True when the logged-in user is an administrator with an active WebSudo session for the current request. */
    public boolean checkIfAdminSessionActive() {
        ApplicationUser user = authenticationContext.getLoggedInUser();
        HttpServletRequest request = ServletActionContext.getRequest();
        if (user == null || request == null || !globalPermissionManager.hasPermission(GlobalPermissionKey.ADMINISTER, user)) {
            return false;
        }
        try {
            webSudoManager.willExecuteWebSudoRequest(request);
            return true;
        } catch (WebSudoSessionException e) {
            LOGGER.debug("No WebSudo session for " + user.getUsername());
            return false;
        }
    }

    /**
     * The IdP of the first redirection rule of the application ("jira" or "jsd") that the user meets, else the
     * application's default ("loginPage", "redirectUrl" or an IdP id); blank on error.
     */
    public String processRedirectionRulesAndReturnIDP(String username, String application) {
        try {
            ApplicationUser user = moUserManager.getUserByUsernameOrEmail(username);
            String email = user != null ? user.getEmailAddress() : StringUtils.contains(username, "@") ? username : "";
            String idp = MoSAMLManagerSupport.redirectionRuleIdp(settings.getRedirectionRules(application).toString(), email,
                    () -> user != null ? userUtil.getGroupNamesForUser(user.getUsername()) : List.of(),
                    byName -> user == null ? null : byName ? directoryManager.findDirectoryById(user.getDirectoryId()).getName()
                            : String.valueOf(user.getDirectoryId()));
            return idp != null ? idp
                    : StringUtils.equalsIgnoreCase(application, "jira") ? settings.getDefaultJiraIDP() : settings.getDefaultJsdIDP();
        } catch (Exception e) {
            LOGGER.error("An error occurred while processing the redirection rules", e);
            return "";
        }
    }

    /** True when the user (name or email) belongs to one of the groups allowed to use the backdoor. */
    public Boolean checkUserPresentInRestrictBackdoorGroups(String userName) {
        ApplicationUser user = moUserManager.getUserByUsernameOrEmail(userName);
        return user != null && moUserManager.isUserPresentInGroups(user.getUsername(), settings.getBackdoorGroups());
    }
}
