/*
 * Serves the SAML sign-in endpoint in both directions: GET turns the chosen IdP's settings into an
 * authentication request through MoSAMLManager, and POST consumes the IdP's answer. service checks
 * the SSO switch before either runs. A POST goes through these steps in order: resolve the IdP,
 * read the response, derive the username (optionally through the IdP's regex), find or create the
 * user, run MoUncheckedOperation on the result, store the session attribute and cookies, and
 * redirect. A RuntimeException at any of these steps is logged and rendered by showError, which
 * uses the error template when it is on.
 */
package com.lanvirio.sso.saml.bitbucket.servlet;

import com.atlassian.bitbucket.permission.Permission;
import com.atlassian.bitbucket.user.SecurityService;
import com.atlassian.bitbucket.user.UserAdminService;
import com.atlassian.bitbucket.user.UserService;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.lanvirio.sso.saml.MoSAMLException;
import com.lanvirio.sso.saml.MoSAMLResponse;
import com.lanvirio.sso.saml.bitbucket.MoPluginHandler;
import com.lanvirio.sso.saml.bitbucket.MoSAMLManager;
import com.lanvirio.sso.saml.bitbucket.MoSAMLSettings;
import com.lanvirio.sso.saml.dto.MoIDPConfig;
import com.lanvirio.sso.saml.utils.MoEncryptionUtils;
import com.lanvirio.sso.saml.utils.MoHttpUtils;
import com.lanvirio.sso.saml.utils.MoUncheckedOperation;

import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * /plugins/servlet/saml/auth?idp=ID. GET sends the user to the IdP (the first configured one when no idp is
 * given); POST is the assertion consumer: it reads the IdP's response, finds or creates the user, syncs
 * profile and groups, and leaves the session attribute and cookies that MoBitbucketSAMLHandler logs the user
 * in with and MoSAMLLogoutServlet logs out with.
 */
public class MoSAMLLoginServlet extends HttpServlet {

    private static Log LOGGER = LogFactory.getLog(MoSAMLLoginServlet.class);
    private final MoSAMLSettings settings;
    private final MoSAMLManager samlManager;
    private final UserService userService;
    private final UserAdminService userAdminService;
    private final SecurityService securityService;
    private final UserManager userManager;
    private final TemplateRenderer renderer;

    public MoSAMLLoginServlet(MoSAMLSettings settings, MoSAMLManager samlManager, UserService userService,
            UserAdminService userAdminService, SecurityService securityService, UserManager userManager,
            TemplateRenderer renderer) {
        this.settings = settings;
        this.samlManager = samlManager;
        this.userService = userService;
        this.userAdminService = userAdminService;
        this.securityService = securityService;
        this.userManager = userManager;
        this.renderer = renderer;
    }

    /** With SSO off the servlet neither sends users to the IdP nor accepts its response. */
    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // This check comes before HttpServlet dispatch, so GET, POST and any other method all get
        // showError while SSO is off. With SSO on, super.service routes to doGet or doPost, and
        // other methods get HttpServlet's default reply.
        if (!settings.getEnableSAMLSSO()) {
            showError(response, "Single sign-on is disabled.");
            return;
        }
        super.service(request, response);
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // A null config sends the browser back to the login page rather than to an IdP.
        MoIDPConfig idpConfig = getIdpConfig(request);
        if (idpConfig == null) {
            response.sendRedirect(settings.getLoginPageUrl());
            return;
        }
        // The IdP's relay state wins when it is forced or when no return_to is given.
        String relayState = request.getParameter("return_to");
        // For example, if return_to is /projects and the IdP's relay state is /dashboard,
        // /projects is kept unless the redirection type is forceRedirect. With a blank return_to,
        // /dashboard is used either way. With no IdP relay state, return_to stays as given, even
        // when it is null.
        if (StringUtils.isNotBlank(idpConfig.getRelayState()) && (StringUtils.isBlank(relayState)
                || StringUtils.equals(idpConfig.getRelayStateRedirectionType(), "forceRedirect"))) {
            relayState = idpConfig.getRelayState();
        }
        samlManager.createAuthnRequestAndRedirect(request, response, relayState, idpConfig);
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        try {
            // This is the same lookup doGet uses, so the idp parameter on the consumer URL picks
            // which IdP's settings read the response. Here, though, a missing IdP becomes an
            // IDP_NOT_FOUND error page instead of a redirect.
            MoIDPConfig idpConfig = getIdpConfig(request);
            if (idpConfig == null) {
                throw new MoSAMLException(MoSAMLException.SAMLErrorCode.IDP_NOT_FOUND);
            }
            MoSAMLResponse samlResponse = samlManager.readSAMLResponse(request, response, idpConfig);
            // The username is the first value of the IdP's username attribute, passed through the
            // regex when that is on. A missing attribute gives null, and null or blank ends in
            // INVALID_SAML_LOGIN.
            String username = getUsername(value(samlResponse, idpConfig.getUsernameAttr()), idpConfig);
            if (StringUtils.isBlank(username)) {
                throw new MoSAMLException(MoSAMLException.SAMLErrorCode.INVALID_SAML_LOGIN);
            }
            // The lookup or creation runs under a SYS_ADMIN permission for this call. It returns
            // "existing" or "created", and MoUncheckedOperation receives that status, so it must
            // run after this call and not before.
            String status = securityService.withPermission(Permission.SYS_ADMIN, "SAML login")
                    .call(() -> findOrCreateUser(username, samlResponse, idpConfig));
            // The second elevated call runs only once findOrCreateUser has returned, so by then
            // the user exists under this username.
            securityService.withPermission(Permission.SYS_ADMIN, "SAML login").call(new MoUncheckedOperation<String>(
                    status, samlResponse, idpConfig, userService, userAdminService, userManager, username, settings));

            // The customer token key encrypts three of the cookies below: the username, the IdP
            // id, and the NameID with session index.
            String key = settings.getCustomerTokenKey();
            // The session attribute is set only after both user steps have returned. An exception
            // before this line leaves the session without it.
            request.getSession().setAttribute("username", username);
            addCookie(request, response, "mo.bitbucket-sso.SSOTYPE", "saml");
            addCookie(request, response, "mo.bitbucket-sso.samlauth", MoEncryptionUtils.encrypt(key, username));
            addCookie(request, response, "mo.bitbucket-sso.logoutcookie", MoEncryptionUtils.encrypt(key, idpConfig.getId()));
            // For example, NameID gina with session index _s1 is encrypted as the single string
            // "gina::_s1".
            addCookie(request, response, "mo.bitbucket-sso.samlcookie",
                    MoEncryptionUtils.encrypt(key, samlResponse.getNameId() + "::" + samlResponse.getSessionIndex()));

            // The relay state from the response comes first, then the IdP's configured one. If the
            // result is blank, or its domain fails isRelayStateDomainValid, the user lands on the
            // dashboard instead.
            String relayState = StringUtils.defaultIfBlank(samlResponse.getRelayStateURL(), idpConfig.getRelayState());
            response.sendRedirect(StringUtils.isNotBlank(relayState) && settings.isRelayStateDomainValid(relayState)
                    ? relayState : settings.getDashboardUrl());
        } catch (RuntimeException e) {
            // Only RuntimeException is caught, so an IOException from sendRedirect leaves doPost.
            // MoSAMLException is unchecked and shows its own message. Any other failure, including
            // a bad regex pattern, shows only the UNKNOWN message, so its exception text does not
            // reach the page.
            LOGGER.error("SAML login failed", e);
            showError(response, e instanceof MoSAMLException ? e.getMessage()
                    : MoSAMLException.SAMLErrorCode.UNKNOWN.getMessage());
        }
    }

    /** The IdP in the idp parameter, else the first configured one; null when there is none. */
    private MoIDPConfig getIdpConfig(HttpServletRequest request) {
        // If idp is absent or blank and the configured list is [a, b], a is used. If the list is
        // empty, "" is passed on.
        List<String> idpList = settings.getIdPList();
        return MoPluginHandler.constructIdpConfigObject(
                StringUtils.defaultIfBlank(request.getParameter("idp"), idpList.isEmpty() ? "" : idpList.get(0)));
    }

    /** With the regex pattern on, the username is its match (the groups joined, if it has any). */
    private String getUsername(String username, MoIDPConfig idpConfig) {
        // The username comes back unchanged when it is null, when the regex switch is off or null
        // (BooleanUtils treats null as false), or when the pattern is blank.
        if (username == null || !BooleanUtils.isTrue(idpConfig.getRegexPatternEnabled())
                || StringUtils.isBlank(idpConfig.getRegexPattern())) {
            return username;
        }
        // The pattern is trimmed and compiled on every call. An invalid pattern throws
        // PatternSyntaxException, which doPost turns into the unknown-error page.
        Matcher matcher = Pattern.compile(idpConfig.getRegexPattern().trim()).matcher(username);
        // When nothing matches, the full attribute value is kept rather than failing the login.
        if (!matcher.find()) {
            return username;
        }
        StringBuilder match = new StringBuilder(matcher.groupCount() == 0 ? matcher.group() : "");
        for (int i = 1; i <= matcher.groupCount(); i++) {
            match.append(StringUtils.defaultString(matcher.group(i)));
        }
        return match.toString();
    }

    /** Creates a missing user with its name, email and default groups, unless the IdP forbids it. */
    private String findOrCreateUser(String username, MoSAMLResponse samlResponse, MoIDPConfig idpConfig) {
        // An existing user returns at once. This method does not touch that user's name, email or
        // groups.
        if (userService.getUserByName(username) != null) {
            return "existing";
        }
        // roles is null when the response lacks the role attribute.
        String[] roles = samlResponse.getAttributes().get(idpConfig.getRoleAttribute());
        // Creation is refused in two cases: the IdP restricts creation outright, or it creates
        // users only when a role maps and none of the given roles maps to a group.
        if (BooleanUtils.isTrue(idpConfig.getRestrictUserCreation()) || (BooleanUtils.isTrue(idpConfig.getCreateUsersIfRoleMapped())
                && MoUncheckedOperation.getListOfMappedGroupsToAssign(roles, idpConfig, userService).isEmpty())) {
            throw new MoSAMLException(MoSAMLException.SAMLErrorCode.USER_CREATION_DISABLED);
        }
        // With separate names, first Judy and last Example give "Judy Example". If only Judy is
        // present, the result is "Judy " and the trim makes it "Judy". If both are missing, " "
        // trims to "" and the display name falls back to the username.
        String fullName = BooleanUtils.isTrue(idpConfig.getUseSeparateNameAttribute())
                ? StringUtils.defaultString(value(samlResponse, idpConfig.getFirstNameAttribute())) + " "
                        + StringUtils.defaultString(value(samlResponse, idpConfig.getLastNameAttribute()))
                : value(samlResponse, idpConfig.getFullNameAttr());
        // A missing email attribute is stored as "".
        userAdminService.createUser(username, StringUtils.defaultIfBlank(StringUtils.trim(fullName), username),
                StringUtils.defaultString(value(samlResponse, idpConfig.getEmailAttr())));
        // Default groups are trimmed and collected in a set, so duplicates collapse and blanks are
        // dropped. A null list adds no groups, though addUserToGroups is still called with the
        // empty set.
        Set<String> groups = new HashSet<>();
        for (String group : idpConfig.getDefaultGroups() != null ? idpConfig.getDefaultGroups() : Collections.<String>emptyList()) {
            if (StringUtils.isNotBlank(group)) {
                groups.add(group.trim());
            }
        }
        userAdminService.addUserToGroups(username, groups);
        return "created";
    }

    /** First value of the attribute, or null. */
    private static String value(MoSAMLResponse samlResponse, String attribute) {
        // Returns null for a missing attribute or an empty array. Any values after the first are
        // ignored.
        String[] values = samlResponse.getAttributes().get(attribute);
        return values != null && values.length > 0 ? values[0] : null;
    }

    private static void addCookie(HttpServletRequest request, HttpServletResponse response, String name, String value) {
        response.addCookie(MoHttpUtils.createCookie(request.getRequestURL().toString(), name, value, true, true));
    }

    /** The error template when it is on (context: baseUrl), else a 403 with the message. */
    private void showError(HttpServletResponse response, String message) throws IOException {
        // A null template switch counts as off. On the template path, no status is set here and
        // the message is not passed to the template. It gets only baseUrl.
        if (BooleanUtils.isTrue(settings.getEnableErrorMsgTemplate())) {
            response.setContentType("text/html;charset=utf-8");
            response.getWriter().write(renderer.renderFragment(settings.getErrorMsgTemplate(),
                    Collections.<String, Object>singletonMap("baseUrl", settings.getBaseUrl())));
        } else {
            response.sendError(HttpServletResponse.SC_FORBIDDEN, message);
        }
    }
}
