package com.lanvirio.sso.saml.confluence;

import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.security.websudo.DefaultWebSudoManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.core.filters.ServletContextThreadLocal;
import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.json.jsonorg.JSONArray;
import com.atlassian.json.jsonorg.JSONObject;
import com.atlassian.plugin.spring.scanner.annotation.imports.ConfluenceImport;
import com.lanvirio.sso.saml.MoSAMLProtocol;
import com.lanvirio.sso.saml.MoSAMLResponse;
import com.lanvirio.sso.saml.dto.MoIDPConfig;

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
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * The wiki's side of SAML single sign-on: sends and reads the SAML messages through the shared MoSAMLProtocol
 * with this part's SP settings, checks the administrator's web sudo session, and applies the redirection rules
 * and the backdoor groups.
 */
@Component
public class MoSAMLManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(MoSAMLManager.class);
    /** Session attribute holding the last AuthnRequest sent for a configuration test (read by MoSAMLTemplateManager). */
    static final String TEST_REQUEST_ATTRIBUTE = MoSAMLManager.class.getName() + ".testRequest";

    private final MoSAMLSettings settings;
    private final MoSAMLUserManager moSAMLUserManager;
    private final PermissionManager permissionManager;
    private final DefaultWebSudoManager webSudoManager;
    private final UserAccessor userAccessor;
    private final CrowdService crowdService;
    private final DirectoryManager directoryManager;

    @Autowired
    public MoSAMLManager(MoSAMLSettings settings, MoSAMLUserManager moSAMLUserManager,
            @ConfluenceImport PermissionManager permissionManager, DefaultWebSudoManager webSudoManager,
            @ConfluenceImport UserAccessor userAccessor, @ConfluenceImport CrowdService crowdService,
            @Qualifier("directoryManager") DirectoryManager directoryManager) {
        this.settings = settings;
        this.moSAMLUserManager = moSAMLUserManager;
        this.permissionManager = permissionManager;
        this.webSudoManager = webSudoManager;
        this.userAccessor = userAccessor;
        this.crowdService = crowdService;
        this.directoryManager = directoryManager;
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
        return MoSAMLProtocol.readResponse(request, sp(idpConfig), idpConfig,
                Boolean.TRUE.equals(settings.getRestrictDuplicateAssertion()) ? this::isReplayed : null);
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

    /** The first value of the attribute in the response, trimmed; null when it is absent. */
    public String getSAMLResponseAttribute(MoSAMLResponse samlResponse, String attributeName) {
        String[] values = samlResponse.getAttributes() == null || attributeName == null ? null
                : samlResponse.getAttributes().get(attributeName);
        return values != null && values.length > 0 ? StringUtils.trim(values[0]) : null;
    }

    public void createSignedLogoutRequestAndRedirect(HttpServletRequest request, HttpServletResponse response,
            String nameId, String sessionIndex, String relayState, MoIDPConfig idpConfig) throws IOException {
        MoSAMLProtocol.sendLogoutRequest(response, sp(idpConfig), idpConfig, true, nameId, sessionIndex, relayState);
    }

    public void createUnSignedLogoutRequestAndRedirect(HttpServletRequest request, HttpServletResponse response,
            String nameId, String sessionIndex, String relayState, MoIDPConfig idpConfig) throws IOException {
        MoSAMLProtocol.sendLogoutRequest(response, sp(idpConfig), idpConfig, false, nameId, sessionIndex, relayState);
    }

    public void createSignedLogoutResponseAndRedirect(HttpServletRequest request, HttpServletResponse response,
            MoIDPConfig idpConfig) throws IOException {
        MoSAMLProtocol.sendLogoutResponse(request, response, sp(idpConfig), idpConfig, null, true);
    }

    public void createUnSignedLogoutResponseAndRedirect(HttpServletRequest request, HttpServletResponse response,
            MoIDPConfig idpConfig) throws IOException {
        MoSAMLProtocol.sendLogoutResponse(request, response, sp(idpConfig), idpConfig, null, false);
    }

    public static void httpRedirect(HttpServletResponse response, String url) throws IOException {
        LOGGER.debug("Redirecting user to " + url);
        response.sendRedirect(url);
    }

    /** Issuer of the request's SAMLResponse, without validating it; null when there is none. */
    public static String getIssuerFromResponse(HttpServletRequest request) {
        return MoSAMLProtocol.getIssuer(request.getParameter("SAMLResponse"));
    }

    /** True when the logged-in user is a wiki administrator with an active web sudo session (when web sudo is on). */
    public boolean checkIfAdminSessionActive() {
        ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        if (user == null || !permissionManager.isConfluenceAdministrator(user)) {
            return false;
        }
        HttpServletRequest request = ServletContextThreadLocal.getRequest();
        return !webSudoManager.isEnabled() || request != null && webSudoManager.hasValidSession(request.getSession(false));
    }

    /**
     * The IdP of the first redirection rule (by email, domain, group or directory) that the user meets, else the
     * default ("loginPage", "redirectUrl" or an IdP id); blank on error.
     */
    public String processRedirectionRulesAndReturnIDP(String username) {
        try {
            ConfluenceUser user = moSAMLUserManager.getUserByUsernameOrEmail(username);
            String email = user != null ? StringUtils.defaultString(user.getEmail())
                    : StringUtils.contains(username, "@") ? username : "";
            JSONArray rules = settings.getRedirectionRules();
            for (int i = 0; i < rules.length(); i++) {
                JSONObject rule = rules.getJSONObject(i);
                JSONObject condition = rule.optJSONObject("condition");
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
                            actual.addAll(userAccessor.getGroupNamesForUserName(user.getName()));
                        }
                        break;
                    case "directory":
                        User crowdUser = user != null ? crowdService.getUser(user.getName()) : null;
                        if (crowdUser != null) {
                            actual.add(StringUtils.equals(operation, "regex")
                                    ? directoryManager.findDirectoryById(crowdUser.getDirectoryId()).getName()
                                    : String.valueOf(crowdUser.getDirectoryId()));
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
            return settings.getDefaultConfluenceIDP();
        } catch (Exception e) {
            LOGGER.error("An error occurred while processing the redirection rules", e);
            return "";
        }
    }

    /** True when the user (name or email) belongs to one of the groups allowed to use the backdoor. */
    public Boolean checkUserPresentInRestrictBackdoorGroups(String userName) {
        ConfluenceUser user = moSAMLUserManager.getUserByUsernameOrEmail(userName);
        return user != null && MoSAMLUserManager.isUserPresentInGroups(user.getName(), settings.getBackdoorGroups());
    }
}
