/*
 * Connects the wiki to SAML single sign-on by turning each IdP configuration into SP settings and
 * handing them to MoSAMLProtocol, which builds, sends and validates the messages. Every send or
 * read call rebuilds the SP view from the injected MoSAMLSettings. The same settings also supply
 * the list of seen assertion IDs, the redirection rules, the default IdP and the backdoor groups.
 * Login redirection resolves a user from a name or an email, then lets MoSAMLManagerSupport test
 * the rules against group and directory data that it fetches through callbacks. The admin check
 * reads the current user and request from thread-locals, so it depends on being called where those
 * are set.
 */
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
import com.atlassian.plugin.spring.scanner.annotation.imports.ConfluenceImport;
import com.lanvirio.sso.saml.MoSAMLManagerSupport;
import com.lanvirio.sso.saml.MoSAMLProtocol;
import com.lanvirio.sso.saml.MoSAMLResponse;
import com.lanvirio.sso.saml.dto.MoIDPConfig;

import java.io.IOException;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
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

    /**
     * Static so that the static httpRedirect can log through it as well.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(MoSAMLManager.class);

    private final MoSAMLSettings settings;
    private final MoSAMLUserManager moSAMLUserManager;
    private final PermissionManager permissionManager;
    private final DefaultWebSudoManager webSudoManager;
    private final UserAccessor userAccessor;
    private final CrowdService crowdService;
    /**
     * Looked up by the bean name "directoryManager" through the constructor's qualifier, and used
     * only to turn a directory id into that directory's name.
     */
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

    /**
     * Rebuilt on every call from the IdP config and the stored settings, not cached.
     */
    private MoSAMLProtocol.SP sp(MoIDPConfig idpConfig) {
        return MoSAMLManagerSupport.sp(idpConfig, settings);
    }

    public void createAuthnRequestAndRedirect(HttpServletRequest request, HttpServletResponse response, String relayState,
            MoIDPConfig idpConfig) throws IOException {
        MoSAMLProtocol.sendAuthnRequest(request, response, sp(idpConfig), idpConfig, relayState);
    }

    /** Validates the posted SAMLResponse; with duplicate assertions restricted, a seen assertion ID is refused. */
    public MoSAMLResponse readSAMLResponse(HttpServletRequest request, HttpServletResponse response, MoIDPConfig idpConfig) {
        // Only an exact Boolean.TRUE turns the replay check on; a null or false setting passes
        // null in its place. The check reads and writes the seen assertion IDs through the
        // settings getter and setter.
        return MoSAMLProtocol.readResponse(request, sp(idpConfig), idpConfig,
                Boolean.TRUE.equals(settings.getRestrictDuplicateAssertion())
                        ? MoSAMLManagerSupport.replayCheck(settings::getAssertionIDList, settings::setAssertionIDList) : null);
    }

    /** The first value of the attribute in the response, trimmed; null when it is absent. */
    public String getSAMLResponseAttribute(MoSAMLResponse samlResponse, String attributeName) {
        // A null attribute map or a null name gives null instead of failing. Example: {"email": ["
        // a@x ", "b"]} with "email" gives "a@x"; an empty array gives null.
        String[] values = samlResponse.getAttributes() == null || attributeName == null ? null
                : samlResponse.getAttributes().get(attributeName);
        return values != null && values.length > 0 ? StringUtils.trim(values[0]) : null;
    }

    /**
     * The signed and unsigned logout requests differ only in the boolean passed to
     * sendLogoutRequest; nameId and sessionIndex identify the session to end at the IdP.
     */
    public void createSignedLogoutRequestAndRedirect(HttpServletRequest request, HttpServletResponse response,
            String nameId, String sessionIndex, String relayState, MoIDPConfig idpConfig) throws IOException {
        MoSAMLProtocol.sendLogoutRequest(response, sp(idpConfig), idpConfig, true, nameId, sessionIndex, relayState);
    }

    public void createUnSignedLogoutRequestAndRedirect(HttpServletRequest request, HttpServletResponse response,
            String nameId, String sessionIndex, String relayState, MoIDPConfig idpConfig) throws IOException {
        MoSAMLProtocol.sendLogoutRequest(response, sp(idpConfig), idpConfig, false, nameId, sessionIndex, relayState);
    }

    /**
     * As with the logout requests, the signed and unsigned responses differ only in the last flag.
     */
    public void createSignedLogoutResponseAndRedirect(HttpServletRequest request, HttpServletResponse response,
            MoIDPConfig idpConfig) throws IOException {
        MoSAMLProtocol.sendLogoutResponse(request, response, sp(idpConfig), idpConfig, null, true);
    }

    public void createUnSignedLogoutResponseAndRedirect(HttpServletRequest request, HttpServletResponse response,
            MoIDPConfig idpConfig) throws IOException {
        MoSAMLProtocol.sendLogoutResponse(request, response, sp(idpConfig), idpConfig, null, false);
    }

    /**
     * Static so it can be called without an instance; sendRedirect commits the response, so
     * nothing may be written to it afterwards.
     */
    public static void httpRedirect(HttpServletResponse response, String url) throws IOException {
        LOGGER.debug("Redirecting user to " + url);
        response.sendRedirect(url);
    }

    /** Issuer of the request's SAMLResponse, without validating it; null when there is none. */
    public static String getIssuerFromResponse(HttpServletRequest request) {
        // Reads the raw parameter so the IdP can be picked before any validation; an absent
        // parameter passes null on to getIssuer.
        return MoSAMLProtocol.getIssuer(request.getParameter("SAMLResponse"));
    }

    /** True when the logged-in user is a wiki administrator with an active web sudo session (when web sudo is on). */
    public boolean checkIfAdminSessionActive() {
        // Null when nobody is logged in on this thread, and that ends the check early.
        ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        if (user == null || !permissionManager.isConfluenceAdministrator(user)) {
            return false;
        }
        // May be null outside a servlet request thread.
        HttpServletRequest request = ServletContextThreadLocal.getRequest();
        // Because && binds tighter than ||, this is true whenever web sudo is off. Otherwise it
        // needs both a request and a valid sudo session. getSession(false) returns null instead of
        // creating a session when none exists.
        return !webSudoManager.isEnabled() || request != null && webSudoManager.hasValidSession(request.getSession(false));
    }

    /**
     * The IdP of the first redirection rule (by email, domain, group or directory) that the user meets, else the
     * default ("loginPage", "redirectUrl" or an IdP id); blank on error.
     */
    public String processRedirectionRulesAndReturnIDP(String username) {
        // Any failure in the user lookup, the rule evaluation or the directory access is logged
        // and turned into a blank result, which differs from the default-IdP fallback.
        try {
            ConfluenceUser user = moSAMLUserManager.getUserByUsernameOrEmail(username);
            String email = user != null ? StringUtils.defaultString(user.getEmail())
                    : StringUtils.contains(username, "@") ? username : "";
            // Groups and directory are passed as callbacks, so they are fetched inside the support
            // code only when it calls them; an unknown user has an empty group list.
            String idp = MoSAMLManagerSupport.redirectionRuleIdp(settings.getRedirectionRules().toString(), email,
                    () -> user != null ? userAccessor.getGroupNamesForUserName(user.getName()) : List.of(), byName -> {
                        // Gives null when there is no user or the crowd service has no such user.
                        // Otherwise it gives the directory's name when byName is true, or else its
                        // numeric id as text: 98305 becomes "98305".
                        User crowdUser = user != null ? crowdService.getUser(user.getName()) : null;
                        return crowdUser == null ? null : byName
                                ? directoryManager.findDirectoryById(crowdUser.getDirectoryId()).getName()
                                : String.valueOf(crowdUser.getDirectoryId());
                    });
            // A null from the rules means that no rule matched, so the stored default applies.
            return idp != null ? idp : settings.getDefaultConfluenceIDP();
        } catch (Exception e) {
            LOGGER.error("An error occurred while processing the redirection rules", e);
            return "";
        }
    }

    /** True when the user (name or email) belongs to one of the groups allowed to use the backdoor. */
    public Boolean checkUserPresentInRestrictBackdoorGroups(String userName) {
        // Accepts a name or an email; an unknown user gives false, so the Boolean result is never
        // null.
        ConfluenceUser user = moSAMLUserManager.getUserByUsernameOrEmail(userName);
        // Membership is tested with the resolved user name, so an email input works too.
        return user != null && MoSAMLUserManager.isUserPresentInGroups(user.getName(), settings.getBackdoorGroups());
    }
}
