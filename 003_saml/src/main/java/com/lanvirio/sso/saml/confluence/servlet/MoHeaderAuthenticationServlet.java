/*
 * Logs a user in from a trusted request header. The username is read from a configured header, the
 * local account is optionally created or updated from further name and email headers, and a Seraph
 * session is then established. doGet and doPost go through handleHeaderBasedAuthentication, which
 * also requires the header-authentication toggle and always ends in a redirect.
 * headerBasedAuthentication is the public entry for other callers; it returns a Boolean and writes
 * no redirect. Both reach validateHeaderAndLogin, which calls createUser or updateUser and then
 * authoriseUserAndEstablishSession, where private DefaultAuthenticator methods are invoked by
 * reflection.
 */
package com.lanvirio.sso.saml.confluence.servlet;

import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.security.websudo.DefaultWebSudoManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.user.UserDetailsManager;
import com.atlassian.crowd.directory.ssl.LdapHostnameVerificationSSLSocketFactory;
import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.crowd.embedded.api.PasswordCredential;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.crowd.model.user.UserTemplate;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.plugin.spring.scanner.annotation.imports.ConfluenceImport;
import com.atlassian.seraph.auth.Authenticator;
import com.atlassian.seraph.auth.DefaultAuthenticator;
import com.atlassian.seraph.config.SecurityConfigFactory;
import com.atlassian.seraph.service.rememberme.RememberMeService;
import com.atlassian.user.UserManager;
import com.lanvirio.sso.saml.confluence.MoConstants;
import com.lanvirio.sso.saml.confluence.MoSAMLManager;
import com.lanvirio.sso.saml.confluence.MoSAMLSettings;
import com.lanvirio.sso.saml.confluence.MoSAMLTemplateManager;
import com.lanvirio.sso.saml.confluence.MoSAMLUserManager;
import com.lanvirio.sso.saml.dto.MoIDPConfig;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.Principal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class MoHeaderAuthenticationServlet extends HttpServlet
{
    private static final Log LOGGER = LogFactory.getLog(MoHeaderAuthenticationServlet.class);
    /**
     * Used to resolve the configured default directory and to add newly created users to it.
     */
    @ComponentImport
    private final DirectoryManager directoryManager;
    /**
     * Used to look up a created user and each default group, and to add group memberships.
     */
    @ComponentImport
    private final CrowdService crowdService;
    private MoSAMLSettings settings;
    @ConfluenceImport
    private UserAccessor userAccessor;
    @ConfluenceImport
    private UserManager userManager;
    /**
     * Starts the admin (websudo) session after a successful login by a system administrator.
     */
    private DefaultWebSudoManager defaultWebSudoSessionManager;
    private MoSAMLManager samlManager;
    @ConfluenceImport
    private PermissionManager permissionManager;
    private String currentBaseURL;
    @ConfluenceImport
    private UserDetailsManager userDetailsManager;
    private MoSAMLUserManager moSAMLUserManager;
    private MoSAMLTemplateManager samlTemplateManager;
    private MoIDPConfig idpConfig;

    /**
     * All collaborators are constructor-injected; the DirectoryManager bean is selected by the
     * qualifier name "directoryManager".
     */
    @Autowired
    public MoHeaderAuthenticationServlet(final MoSAMLSettings settings, final UserManager userManager, final DefaultWebSudoManager defaultWebSudoSessionManager, final MoSAMLManager samlManager, final PermissionManager permissionManager, final MoIDPConfig idpConfig, final UserDetailsManager userDetailsManager, final MoSAMLUserManager moSAMLUserManager, final UserAccessor userAccessor, final MoSAMLTemplateManager samlTemplateManager, @Qualifier("directoryManager") final DirectoryManager directoryManager, final CrowdService crowdService) {
        this.settings = settings;
        this.userManager = userManager;
        this.samlManager = samlManager;
        this.defaultWebSudoSessionManager = defaultWebSudoSessionManager;
        this.permissionManager = permissionManager;
        this.idpConfig = idpConfig;
        this.userDetailsManager = userDetailsManager;
        this.moSAMLUserManager = moSAMLUserManager;
        this.userAccessor = userAccessor;
        this.samlTemplateManager = samlTemplateManager;
        this.directoryManager = directoryManager;
        this.crowdService = crowdService;
    }

    @Override
    public void doGet(final HttpServletRequest request, final HttpServletResponse response) throws IOException {
        LOGGER.debug("MoHeaderAuthentication: doGet called");
        this.handleHeaderBasedAuthentication(request, response);
    }

    @Override
    public void doPost(final HttpServletRequest request, final HttpServletResponse response) throws IOException {
        LOGGER.info("MoHeaderAuthentication: doPost called");
        this.handleHeaderBasedAuthentication(request, response);
    }

    /**
     * Always redirects, including after an exception. The relay state header replaces the SP base
     * URL only when login succeeded and the header is non-blank.
     */
    private void handleHeaderBasedAuthentication(final HttpServletRequest request, final HttpServletResponse response) throws IOException {
        LOGGER.error("WARNING: Redirect Endpoint being used for header authentication. This implementation is DEPRECATED.");
        Boolean isAuthenticated = Boolean.valueOf(false);
        try {
            // Login is attempted only when the license is not evaluation or subscription,
            // getMaxUsers is non-zero and header authentication is switched on.
            if (!this.settings.isEvaluationOrSubscriptionLicense() && this.settings.getMaxUsers() != 0 && this.settings.getHeaderAuthenticationSettings()) {
                isAuthenticated = this.validateHeaderAndLogin(request, response);
            } else {
                LOGGER.error("Invalid license");
            }
        }
        catch (Exception e) {
            LOGGER.error("An exception occurs in header based authentication. Redirecting to the login page.");
            e.printStackTrace();
        }
        String redirectUrl = this.settings.getSpBaseUrl();
        if (isAuthenticated && !StringUtils.isBlank(request.getHeader(MoConstants.MoPluginConstants.RELAY_STATE_URL.getKey()))) {
            redirectUrl = request.getHeader(MoConstants.MoPluginConstants.RELAY_STATE_URL.getKey());
        }
        MoSAMLManager.httpRedirect(response, redirectUrl);
    }

    /**
     * Unlike the servlet path, this does not check the header-authentication toggle and does not
     * send a response; the caller acts on the returned Boolean.
     */
    public Boolean headerBasedAuthentication(final HttpServletRequest request, final HttpServletResponse response) {
        try {
            if (!this.settings.isEvaluationOrSubscriptionLicense() && this.settings.getMaxUsers() != 0) {
                final Boolean isAuthenticated = this.validateHeaderAndLogin(request, response);
                return isAuthenticated;
            }
            LOGGER.error("Invalid license");
            return false;
        }
        catch (Exception e) {
            LOGGER.error("An exception occurs in header based authentication. Redirecting to the login page.", e);
            return false;
        }
    }

    /**
     * A blank username skips both creation and update and goes straight to the existence check,
     * which decides the result.
     */
    private Boolean validateHeaderAndLogin(final HttpServletRequest request, final HttpServletResponse response) throws Exception {
        final String username = request.getHeader(this.settings.getHeaderAuthenticationAttribute());
        LOGGER.debug("Username from header " + this.settings.getHeaderAuthenticationAttribute() + " : " + username);
        ConfluenceUser confluenceUser = null;
        // A creation failure is only logged; the second exists call below then reports false for
        // the missing user.
        if (StringUtils.isNotBlank(username) && !this.userAccessor.exists(username)) {
            if (this.settings.getHeaderUserCreation()) {
                try {
                    this.createUser(request, username);
                }
                catch (Exception e) {
                    e.printStackTrace();
                    LOGGER.error("error creating user");
                }
            } else {
                LOGGER.debug("Header User Creation is toggled OFF.");
            }
        } else if (StringUtils.isNotBlank(username) && this.userAccessor.exists(username)) {
            if (this.settings.getHeaderUserUpdating()) {
                LOGGER.debug("Updating user");
                this.updateUser(request, username);
            }
            else {
                LOGGER.debug("Header User Updation toggle off.");
            }
        }
        // Existence is checked again so that a user created just above can log in. The
        // authenticator is cast to DefaultAuthenticator, and a ClassCastException reaches the
        // callers' catch blocks.
        if (this.userAccessor.exists(username)) {
            final Authenticator authenticator = SecurityConfigFactory.getInstance().getAuthenticator();
            confluenceUser = this.userAccessor.getUserByName(username);
            return this.authoriseUserAndEstablishSession((DefaultAuthenticator)authenticator, confluenceUser, request, response, this.permissionManager.isSystemAdministrator(confluenceUser));
        }
        LOGGER.error("User does not exist. Redirecting to the login page");
        return false;
    }

    /**
     * A missing email or full-name header falls back to the stored value, so absent headers do not
     * clear those fields. The first and last names are read but not passed on.
     */
    private void updateUser(final HttpServletRequest request, final String username) {
        final Map<String, String> userDetails = this.getUserDetails(request);
        final String email = userDetails.get("email");
        final String firstName = userDetails.get("firstName");
        final String lastName = userDetails.get("lastName");
        final String fullName = userDetails.get("fullName");
        LOGGER.debug("Updating User : " + username);
        final ConfluenceUser confluenceUser = this.userAccessor.getUserByName(username);
        this.moSAMLUserManager.updateUser(username, (email != null) ? email : confluenceUser.getEmail(), (fullName != null) ? fullName : confluenceUser.getFullName());
    }

    /**
     * Builds a map of email, firstName, lastName and fullName whose values may be null. A missing
     * full name is joined from the parts: "Ada" and "Lovelace" give "Ada Lovelace". Missing parts
     * are split from the full name at the last space (char 32): "Mary Ann Smith" gives first "Mary
     * Ann" and last "Smith". "Cher" becomes the first name and leaves the last name as read.
     */
    private Map<String, String> getUserDetails(final HttpServletRequest request) {
        final Map<String, String> mp = new HashMap<String, String>();
        final String email = request.getHeader(this.settings.getHeaderMailAttribute());
        String firstName = request.getHeader(this.settings.getHeaderFirstNameAttribute());
        String lastName = request.getHeader(this.settings.getHeaderLastNameAttribute());
        String fullName = request.getHeader(this.settings.getHeaderFullNameAttribute());
        if ((fullName == null || fullName.equals("")) && (StringUtils.isNotBlank(firstName) || StringUtils.isNotBlank(lastName))) {
            // defaultString and trim handle a single present part: only "Ada" gives "Ada " and
            // then "Ada".
            fullName = StringUtils.trim(StringUtils.defaultString(firstName) + " " + StringUtils.defaultString(lastName));
        }
        if ((firstName == null || firstName.equals("")) && (lastName == null || lastName.equals("")) && StringUtils.isNotEmpty(fullName)) {
            final int idx = fullName.lastIndexOf(32);
            if (idx == -1) {
                firstName = fullName;
                LOGGER.debug("Only a single name: " + fullName);
            }
            else {
                firstName = fullName.substring(0, idx);
                lastName = fullName.substring(idx + 1);
            }
        }
        mp.put("email", email);
        mp.put("firstName", firstName);
        mp.put("lastName", lastName);
        mp.put("fullName", fullName);
        LOGGER.debug("email from header " + this.settings.getHeaderMailAttribute() + " : " + email);
        LOGGER.debug("firstName from header " + this.settings.getHeaderFirstNameAttribute() + " : " + firstName);
        LOGGER.debug("lastName from header " + this.settings.getHeaderLastNameAttribute() + " : " + lastName);
        LOGGER.debug("fullName from header " + this.settings.getHeaderFullNameAttribute() + " : " + fullName);
        return mp;
    }

    /**
     * When getUser fails it returns null, the getName call throws, and the catch in
     * validateHeaderAndLogin logs it, so no groups are assigned.
     */
    private void createUser(final HttpServletRequest request, final String username) {
        LOGGER.debug("Creating User");
        final ConfluenceUser confluenceUser = this.getUser(request, username);
        LOGGER.debug(" user created with name = " + username);
        LOGGER.debug("Assigning Default Groups");
        this.AssignDefaultGroups(confluenceUser.getName());
    }

    /**
     * Zero-length group names are skipped. Each group has its own try block, so one bad group does
     * not stop the rest. The outer catch covers a failed user lookup.
     */
    private void AssignDefaultGroups(final String username) {
        final List<String> defaultGroups = this.settings.getHeaderDefaultGroupsList();
        LOGGER.debug("Adding user to groups");
        try {
            final User user = this.crowdService.getUser(username);
            for (final String group : defaultGroups) {
                if (group.length() > 0) {
                    try {
                        final Group grp = this.crowdService.getGroup(group);
                        this.crowdService.addUserToGroup(user, grp);
                    }
                    catch (Exception e) {
                        LOGGER.error("Error adding user to group " + group, e);
                    }
                }
            }
        }
        catch (Exception e) {
            LOGGER.error("Error adding user to groups");
            e.printStackTrace();
        }
    }

    /**
     * Creates the user directly in the configured directory. It temporarily switches the thread's
     * context class loader to Crowd's loader and the thread's user to a Confluence administrator,
     * and restores both in finally even on failure. Returns null on any exception.
     */
    private ConfluenceUser getUser(final HttpServletRequest request, final String username) {
        final Thread currentThread = Thread.currentThread();
        final ClassLoader originalClassLoader = currentThread.getContextClassLoader();
        final ConfluenceUser originalUser = AuthenticatedUserThreadLocal.get();
        try {
            currentThread.setContextClassLoader(LdapHostnameVerificationSSLSocketFactory.class.getClassLoader());
            AuthenticatedUserThreadLocal.set(this.moSAMLUserManager.getConfluenceAdministrator());
            final Map<String, String> userDetails = this.getUserDetails(request);
            final String email = userDetails.get("email");
            final String firstName = userDetails.get("firstName");
            final String lastName = userDetails.get("lastName");
            final String fullName = userDetails.get("fullName");
            // The directory id found by the configured name is used both in the UserTemplate
            // constructor and in setDirectoryId.
            final Long directoryID = this.directoryManager.findDirectoryByName(this.settings.getDefaultDirectory()).getId();
            final UserTemplate user = new UserTemplate(username, directoryID.longValue());
            user.setActive(true);
            user.setEmailAddress(email);
            user.setDirectoryId(directoryID);
            user.setFirstName(firstName);
            user.setLastName(lastName);
            user.setDisplayName(fullName);
            user.setName(username);
            // The account receives a generated password from moSAMLUserManager, because login goes
            // through the header and not a password.
            final PasswordCredential passwordCredential = new PasswordCredential(this.moSAMLUserManager.getRandomPassword(), true);
            this.directoryManager.addUser(directoryID, user, passwordCredential);
            return this.userAccessor.getUserByName(username);
        }
        catch (Exception e) {
            LOGGER.error("An error occurred while creating new user.", e);
        }
        finally {
            currentThread.setContextClassLoader(originalClassLoader);
            AuthenticatedUserThreadLocal.set(originalUser);
        }
        return null;
    }

    /**
     * Calls DefaultAuthenticator's non-public authoriseUserAndEstablishSession by reflection and
     * returns its result. Only on success does it add the remember-me cookie (when enabled in
     * settings) and start a websudo session when shouldCreateAdminSession is true.
     */
    protected Boolean authoriseUserAndEstablishSession(final DefaultAuthenticator authenticator, final ConfluenceUser userObject, final HttpServletRequest request, final HttpServletResponse response, final Boolean shouldCreateAdminSession) throws NoSuchMethodException, InvocationTargetException, IllegalAccessException {
        LOGGER.debug("Authorising user and establishing session");
        final ConfluenceUser user = userObject;
        // getDeclaredMethod finds only methods declared on DefaultAuthenticator itself, and
        // setAccessible is needed because the method is not public.
        final Method authUserMethod = DefaultAuthenticator.class.getDeclaredMethod("authoriseUserAndEstablishSession", HttpServletRequest.class, HttpServletResponse.class, Principal.class);
        authUserMethod.setAccessible(true);
        final Boolean result = (Boolean)authUserMethod.invoke(authenticator, request, response, user);
        LOGGER.debug("Authentication Result: " + result + " Is cookie Enabled?: " + this.settings.getRememberMeCookieEnabled());
        if (result && this.settings.getRememberMeCookieEnabled()) {
            RememberMeService rememberMeService = null;
            final Method remembermeMethod = DefaultAuthenticator.class.getDeclaredMethod("getRememberMeService");
            remembermeMethod.setAccessible(true);
            final Object returnValue = remembermeMethod.invoke(authenticator);
            if (!(returnValue instanceof RememberMeService)) {
                LOGGER.debug("Authenticator method {} did not return a RememberMeService, but a ");
            }
            rememberMeService = (RememberMeService)returnValue;
            final String addCookieMethodName = "addRememberMeCookie";
            final Class<?>[] parameterTypes = { HttpServletRequest.class, HttpServletResponse.class, String.class };
            final Object[] parameters = { request, response, ((Principal)user).getName() };
            final Class<?> rememberMeServiceClass = rememberMeService.getClass();
            LOGGER.debug("Scanning methods for " + rememberMeServiceClass.getCanonicalName());
            // getMethod looks up the public addRememberMeCookie on the runtime class of the
            // returned service.
            final Method methodToInvoke = rememberMeServiceClass.getMethod(addCookieMethodName, parameterTypes);
            methodToInvoke.setAccessible(true);
            methodToInvoke.invoke(rememberMeService, parameters);
            LOGGER.debug("Calling {} succeeded." + addCookieMethodName);
        }
        if (result) {
            LOGGER.debug("user name: " + ((Principal)user).getName());
            if (shouldCreateAdminSession) {
                LOGGER.debug("Creating Admin Session");
                this.defaultWebSudoSessionManager.startSession(request, response);
            }
            else {
                LOGGER.debug("Admin session is not created");
            }
        }
        return result;
    }

    /**
     * Accessors for the injected collaborators. The setters replace a field after construction,
     * and the later calls that read it use the new value.
     */
    public MoSAMLSettings getSettings() {
        return this.settings;
    }

    public void setSettings(final MoSAMLSettings settings) {
        this.settings = settings;
    }

    public UserAccessor getUserAccessor() {
        return this.userAccessor;
    }

    public void setUserAccessor(final UserAccessor userAccessor) {
        this.userAccessor = userAccessor;
    }

    public UserManager getUserManager() {
        return this.userManager;
    }

    public void setUserManager(final UserManager userManager) {
        this.userManager = userManager;
    }

    public DefaultWebSudoManager getDefaultWebSudoSessionManager() {
        return this.defaultWebSudoSessionManager;
    }

    public void setDefaultWebSudoSessionManager(final DefaultWebSudoManager defaultWebSudoSessionManager) {
        this.defaultWebSudoSessionManager = defaultWebSudoSessionManager;
    }

    public MoSAMLManager getSamlManager() {
        return this.samlManager;
    }

    public void setSamlManager(final MoSAMLManager samlManager) {
        this.samlManager = samlManager;
    }

    public PermissionManager getPermissionManager() {
        return this.permissionManager;
    }

    public void setPermissionManager(final PermissionManager permissionManager) {
        this.permissionManager = permissionManager;
    }

    public UserDetailsManager getUserDetailsManager() {
        return this.userDetailsManager;
    }

    public void setUserDetailsManager(final UserDetailsManager userDetailsManager) {
        this.userDetailsManager = userDetailsManager;
    }

    public MoSAMLUserManager getMoSAMLUserManager() {
        return this.moSAMLUserManager;
    }

    public void setMoSAMLUserManager(final MoSAMLUserManager moSAMLUserManager) {
        this.moSAMLUserManager = moSAMLUserManager;
    }

    public MoSAMLTemplateManager getSamlTemplateManager() {
        return this.samlTemplateManager;
    }

    public void setSamlTemplateManager(final MoSAMLTemplateManager samlTemplateManager) {
        this.samlTemplateManager = samlTemplateManager;
    }

    public MoIDPConfig getIdpConfig() {
        return this.idpConfig;
    }

    public void setIdpConfig(final MoIDPConfig idpConfig) {
        this.idpConfig = idpConfig;
    }
}
