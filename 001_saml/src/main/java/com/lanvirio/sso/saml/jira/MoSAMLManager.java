package com.lanvirio.sso.saml.jira;

import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserUtil;
import com.atlassian.jira.util.json.JSONArray;
import com.atlassian.jira.util.json.JSONObject;
import com.atlassian.sal.api.websudo.WebSudoManager;
import com.atlassian.sal.api.websudo.WebSudoSessionException;
import com.lanvirio.sso.saml.MoSAMLProtocol;
import com.lanvirio.sso.saml.dto.MoIDPConfig;
import com.lanvirio.sso.saml.dto.MoSAMLResponse;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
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
    /** Session attribute holding the last AuthnRequest sent for a configuration test (read by MoSAMLTemplateManager). */
    static final String TEST_REQUEST_ATTRIBUTE = MoSAMLManager.class.getName() + ".testRequest";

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
        return new MoSAMLProtocol.SP(StringUtils.defaultIfBlank(idpConfig.getCustomSPEntityID(), settings.getSpEntityId()),
                settings.getLoginServletUrl(), settings.getLogoutServletUrl(), settings.getPublicSPCertificate(),
                settings.getPrivateSPCertificate(), NumberUtils.toInt(settings.getTimeDelay(), 1));
    }

    public void createAuthnRequestAndRedirect(HttpServletRequest request, HttpServletResponse response, String relayState,
            MoIDPConfig idpConfig) throws IOException {
        String binding = idpConfig.getSsoBindingType();
        String context = StringUtils.equals(idpConfig.getAuthnContextClass(), "Others")
                ? idpConfig.getOtherAuthnContextClass() : idpConfig.getAuthnContextClass();
        String message = MoSAMLProtocol.authnRequest(sp(idpConfig), idpConfig.getSsoUrl(), binding,
                Boolean.TRUE.equals(idpConfig.getSignedRequest()), idpConfig.getNameIdFormat(),
                idpConfig.getForceAuthentication(), idpConfig.getPassiveSSO(), context, relayState);
        if (StringUtils.contains(relayState, "testidpconfiguration")) {
            // Kept for the test result page, which stores it with the IdP's test details.
            String value = MoSAMLProtocol.isPost(binding)
                    ? StringUtils.substringBetween(message, "name=\"SAMLRequest\" value=\"", "\"")
                    : URLDecoder.decode(StringUtils.substringBetween(message + "&", "SAMLRequest=", "&"), StandardCharsets.UTF_8);
            request.getSession().setAttribute(TEST_REQUEST_ATTRIBUTE, MoSAMLProtocol.decode(value));
        }
        MoSAMLProtocol.send(response, binding, message);
    }

    /** Validates the posted SAMLResponse; with duplicate assertions restricted, a seen assertion ID is refused. */
    public MoSAMLResponse readSAMLResponse(HttpServletRequest request, HttpServletResponse response, MoIDPConfig idpConfig) {
        com.lanvirio.sso.saml.MoSAMLResponse read = MoSAMLProtocol.readResponse(request, sp(idpConfig), idpConfig,
                settings.getRestrictDuplicateAssertion() ? this::isReplayed : null);
        return new MoSAMLResponse(read.getNameId(), read.getSessionIndex(), read.getRelayStateURL(), read.getAttributes());
    }

    private synchronized boolean isReplayed(String assertionId) {
        ArrayList<String> assertionIds = settings.getAssertionIDList();
        if (assertionIds.contains(assertionId)) {
            return true;
        }
        assertionIds.add(assertionId);
        settings.setAssertionIDList(assertionIds);
        return false;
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
            JSONArray rules = settings.getRedirectionRules(application);
            for (int i = 0; i < rules.length(); i++) {
                JSONObject rule = rules.optJSONObject(i);
                JSONObject condition = rule != null ? rule.optJSONObject("condition") : null;
                if (condition == null) {
                    continue;
                }
                String factor = condition.optString("decisionFactor");
                JSONObject value = condition.optJSONObject(factor);
                String operation = value != null ? value.optString("conditionOperation") : "";
                String expected = value != null ? value.optString(operation) : "";
                List<String> actual = new ArrayList<>();
                switch (factor) {
                    case "email":
                        actual.add(email);
                        break;
                    case "domain":
                        actual.add(StringUtils.substringAfterLast(email, "@"));
                        break;
                    case "group":
                        if (user != null) {
                            actual.addAll(userUtil.getGroupNamesForUser(user.getUsername()));
                        }
                        break;
                    case "directory":
                        if (user != null) {
                            actual.add(StringUtils.equals(operation, "regex")
                                    ? directoryManager.findDirectoryById(user.getDirectoryId()).getName()
                                    : String.valueOf(user.getDirectoryId()));
                        }
                        break;
                    default:
                        continue;
                }
                for (String candidate : actual) {
                    if (StringUtils.isNotEmpty(candidate) && (StringUtils.equals(operation, "regex")
                            ? Pattern.compile(expected).matcher(candidate).find()
                            : StringUtils.equalsIgnoreCase(candidate, expected))) {
                        LOGGER.debug("Redirection rule " + rule.optString("name") + " matched for " + username);
                        return rule.optString("idp");
                    }
                }
            }
            return StringUtils.equalsIgnoreCase(application, "jira") ? settings.getDefaultJiraIDP() : settings.getDefaultJsdIDP();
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
