/*
 * Logs a Jira user in based on HTTP request headers: a configured header names the account, and
 * optional mail and name headers supply details for creating or updating that user before a
 * session is opened. GET and POST both go to handleHeaderBasedAuthentication, which checks the
 * enable flag and license, runs validateHeaderAndLogin, then redirects. validateHeaderAndLogin
 * creates the user with default groups, or updates it, as settings allow, then hands the account
 * to authoriseUserAndEstablishSession, which opens the session, records the login and starts web
 * sudo for administrators. headerBasedAuthentication runs the same license check and login without
 * the enable flag or the redirect. Jira 7 and later use direct API calls, while earlier versions
 * reach older method signatures by reflection.
 */
package com.lanvirio.sso.saml.jira.servlet;

import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.crowd.exception.DirectoryNotFoundException;
import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.jira.bc.security.login.LoginInfo;
import com.atlassian.jira.bc.user.ApplicationUserBuilder;
import com.atlassian.jira.bc.user.ApplicationUserBuilderImpl;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.exception.CreateException;
import com.atlassian.jira.exception.PermissionException;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.security.login.LoginStore;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.ApplicationUsers;
import com.atlassian.jira.user.UserDetails;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.user.util.UserUtil;
import com.lanvirio.sso.saml.jira.MoJiraSAMLSSOAuthenticator;
import com.lanvirio.sso.saml.jira.MoJiraSAMLSSOWebSudoSessionManager;
import com.lanvirio.sso.saml.jira.MoSAMLManager;
import com.lanvirio.sso.saml.jira.MoSAMLSettings;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.Principal;
import java.util.List;
import java.util.SortedSet;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 *  This class logs users into the Jira application using the user details read from request headers.
 *  Users can optionally be created or updated from the header values.
 */

public class MoHeaderAuthenticationServlet extends HttpServlet {

    /**
     * One logger is shared by every instance of the servlet.
     */
    private static final Log LOGGER = LogFactory.getLog(MoHeaderAuthenticationServlet.class);

    /**
     * All collaborators are final and set once in the constructor, so the servlet keeps no
     * per-request data in fields.
     */
    private final UserUtil userUtil;
    private final MoSAMLSettings settings;
    private final UserManager userManager;
    private final MoJiraSAMLSSOWebSudoSessionManager moJiraSAMLSSOWebSudoSessionManager;
    private final MoJiraSAMLSSOAuthenticator moJiraSAMLSSOAuthenticator;
    private final GlobalPermissionManager globalPermissionManager;
    private final DirectoryManager directoryManager;
    private final CrowdService crowdService;

    public MoHeaderAuthenticationServlet(UserUtil userUtil, MoSAMLSettings settings, UserManager userManager, MoJiraSAMLSSOWebSudoSessionManager moJiraSAMLSSOWebSudoSessionManager,
                                         MoJiraSAMLSSOAuthenticator moJiraSAMLSSOAuthenticator, GlobalPermissionManager globalPermissionManager, DirectoryManager directoryManager,
                                         CrowdService crowdService) {
        this.userUtil = userUtil;
        this.settings = settings;
        this.userManager = userManager;
        this.moJiraSAMLSSOWebSudoSessionManager = moJiraSAMLSSOWebSudoSessionManager;
        this.moJiraSAMLSSOAuthenticator = moJiraSAMLSSOAuthenticator;
        this.globalPermissionManager = globalPermissionManager;
        this.directoryManager = directoryManager;
        this.crowdService = crowdService;
    }

    /**
     * GET and POST run the same handler, so headers are processed whatever the request method.
     */
    public void doGet(final HttpServletRequest request, final HttpServletResponse response) throws IOException {
        LOGGER.info("MoHeaderAuthentication: doGet called");
        handleHeaderBasedAuthentication(request, response);
    }

    public void doPost(final HttpServletRequest request, final HttpServletResponse response) throws IOException {
        LOGGER.info("MoHeaderAuthentication: doPost called");
        handleHeaderBasedAuthentication(request, response);
    }

    /**
     * The main handler for header based authentication
     */
    public void handleHeaderBasedAuthentication(final HttpServletRequest request, final HttpServletResponse response) throws IOException {
        LOGGER.debug("redirect header point being used for authentication. Deprecated");
        // Starts false so that a disabled setting, a license failure or an exception all leave the
        // user unauthenticated and send them to the base URL.
        Boolean isAuthenticated = Boolean.FALSE;

        try {
            if (this.settings.getHeaderAuthenticationSettings()) {
                //Header based is Enabled
                if ((!this.settings.isEvaluationOrSubscriptionLicense()) && (this.settings.getMaxUsers() != 0)) {
                    // Reached only when isEvaluationOrSubscriptionLicense is false and getMaxUsers
                    // is not zero; otherwise the error below is logged and the flag stays false.
                    isAuthenticated = validateHeaderAndLogin(request, response);
                } else {
                    LOGGER.error("Invalid license");
                }
            } else {
                LOGGER.info("Header based authentication is disabled");
            }

        } catch (Exception e) {
            // Exceptions from settings or login are logged and swallowed, so the redirect below
            // still happens; if validateHeaderAndLogin threw, isAuthenticated was never reassigned
            // and stays false.
            LOGGER.error("An exception occurs in header based authentication. Redirecting to the login page.", e);
        }

        // The base URL is the default target. It is replaced only when login succeeded and the
        // relay-state header is non-blank, so a failed login that carries a relay state still
        // lands on the base URL.
        String redirectUrl = this.settings.getSpBaseUrl();
        if (isAuthenticated && !StringUtils.isBlank(request.getHeader(this.settings.getHeaderAuthenticationRelayStateAttribute()))) {
            redirectUrl = request.getHeader(this.settings.getHeaderAuthenticationRelayStateAttribute());
        }

        // The response is handed to MoSAMLManager.httpRedirect on success, failure and exception
        // alike.
        MoSAMLManager.httpRedirect(response, redirectUrl);
    }

    /**
     * Validates the headers and logs in the user without checking whether header based authentication is enabled
     */
    public Boolean headerBasedAuthentication(final HttpServletRequest request, final HttpServletResponse response) {
        // Unlike handleHeaderBasedAuthentication, this ignores the header-authentication enable
        // flag and sends no redirect; the caller only learns whether a session was created and
        // must decide what to send.
        Boolean isAuthenticated = Boolean.FALSE;

        try {
            if ((!this.settings.isEvaluationOrSubscriptionLicense()) && (this.settings.getMaxUsers() != 0)) {
                isAuthenticated = validateHeaderAndLogin(request, response);
            } else {
                LOGGER.error("Invalid license");
            }

        } catch (Exception e) {
            // Exceptions are logged and reported as FALSE, so callers never see them.
            LOGGER.error("An exception occurs in header based authentication. Redirecting to the login page.", e);
        }

        return isAuthenticated;
    }

    /**
     * This method validates attribute and try to login in user
     */
    private Boolean validateHeaderAndLogin(final HttpServletRequest request, final HttpServletResponse response) throws Exception {

        LOGGER.debug("Reading Headers to validate and login");
        // The header name comes from settings. A missing or blank value skips both create and
        // update and ends in the "Cannot find user" branch, which returns FALSE.
        String username = request.getHeader(this.settings.getHeaderAuthenticationAttribute());
        LOGGER.debug("Username from header " + this.settings.getHeaderAuthenticationAttribute() + " : " + username);

        // Creation is tried only for a non-blank name that does not exist yet, and only if header
        // user creation is on. The three caught failure types are logged, not rethrown, so the
        // existence check below decides the outcome; any other exception propagates to the caller.
        if (StringUtils.isNotBlank(username) && !this.userUtil.userExists(username)) {
            if (this.settings.getHeaderUserCreation()) {
                try {
                    LOGGER.debug("Creating User");
                    createUser(request, response, username);
                } catch (PermissionException | DirectoryNotFoundException | CreateException e) {
                    e.printStackTrace();
                    LOGGER.error("error creating user");
                }
            } else {
                LOGGER.debug("Header User Creation is toggled OFF.");
            }
        } else if (StringUtils.isNotBlank(username) && this.userUtil.userExists(username)) {
            if (this.settings.getHeaderUserUpdating()) {
                //command for updating user
                LOGGER.debug("Updating user");
                updateUser(request, response, username);
            }
        }

        // Existence is checked again because creation may have failed quietly or been switched
        // off; only a user who exists at this point is logged in.
        if (StringUtils.isNotBlank(username) && this.userUtil.userExists(username)) {
            ApplicationUser user = this.userManager.getUserByName(username);
            LOGGER.debug("Existing JIRA user: " + user.toString());
            return authoriseUserAndEstablishSession(user, request, response);
        } else {
            LOGGER.error("Cannot find user. Redirecting to the login page");
            return Boolean.FALSE;
        }
    }

    /**
     * This method will get the existing users email from JIRA and update it according to the values in the header
     */
    private void updateUser(HttpServletRequest request, HttpServletResponse response, String username) {
        ApplicationUser user = null;
        user = this.userManager.getUserByName(username);
        LOGGER.debug("user = " + user);

        // An absent header gives null, which keeps the stored email. A header that is present but
        // empty is not null, so it is passed to the builder unchanged.
        String email = request.getHeader(this.settings.getHeaderMailAttribute());
        String fullName = getFullNameFromHeaders(request);

        LOGGER.debug("email from headers = " + email);
        LOGGER.debug("fullName = " + fullName);

        ApplicationUserBuilder applicationUserBuilder = null;
        // If the lookup returns null, only an error is logged and nothing is written.
        if (user != null) {
            // The builder is seeded from the stored user, and only email and display name are set
            // on it before the result is saved through UserManager.
            applicationUserBuilder = new ApplicationUserBuilderImpl(user);
            applicationUserBuilder.emailAddress(email != null ? email : user.getEmailAddress());
            applicationUserBuilder.displayName(fullName != null ? fullName : user.getDisplayName());
            ApplicationUser updated_user = applicationUserBuilder.build();
            userManager.updateUser(updated_user);
        } else {
            LOGGER.error("Updating user failed");
        }
    }

    /**
     * This method will return full name separated with spaces if separate attributes for firstname and lastname are enabled
     */
    private String getFullNameFromHeaders(HttpServletRequest request) {
        String fullName;
        // Which headers are read depends on the separate-name setting.
        if (this.settings.getUseSeparateNameHeaderAttributes()) {
            String firstName = request.getHeader(this.settings.getHeaderFirstNameAttribute());
            String lastName = request.getHeader(this.settings.getHeaderLastNameAttribute());

            LOGGER.debug("firstName from header " + this.settings.getHeaderFirstNameAttribute() + " : " + firstName);
            LOGGER.debug("lastName from header " + this.settings.getHeaderLastNameAttribute() + " : " + lastName);

            // Missing parts become empty strings before joining. For example, first name "Ann"
            // with no last-name header gives "Ann " and trims to "Ann"; with both headers missing,
            // " " trims to null, so callers treat the name as absent. Without separate attributes,
            // the single full-name header is returned as it is, or null.
            fullName = StringUtils.trimToNull(StringUtils.defaultString(firstName) + " " + StringUtils.defaultString(lastName));

        } else {
            fullName = request.getHeader(this.settings.getHeaderFullNameAttribute());
            LOGGER.debug("fullName from header " + this.settings.getHeaderFullNameAttribute() + " : " + fullName);
        }
        return fullName;
    }

    /**
     * This method will call methods to create a new user on JIRA and assign him groups
     */
    private void createUser(HttpServletRequest request, HttpServletResponse response, String username) throws PermissionException, CreateException, DirectoryNotFoundException {
        ApplicationUser user = null;
        // getUser returns null when the pre-7 reflective call fails. That case becomes a
        // CreateException here, so the caller logs it and group assignment is skipped.
        user = getUser(request, username);
        if (user == null) {
            throw new CreateException("User could not be created");
        }
        LOGGER.debug("User Created successfully");
        // Groups are assigned by the created user's name and only after creation has succeeded.
        AssignDefaultGroups(request, response, user.getUsername());
        LOGGER.debug("Added user in default groups");
    }


    /**
     * This method will assign the user created by mo to the given groups
     */
    private void AssignDefaultGroups(HttpServletRequest request, HttpServletResponse response, String username) {
        List<String> defaultGroups = this.settings.getHeaderDefaultGroupsList();
        LOGGER.debug("Adding user to groups");
        try {
            User user = crowdService.getUser(username);
            for (String group : defaultGroups) {
                // Zero-length entries in the configured list are skipped.
                if (group.length() > 0) {
                    Group grp = crowdService.getGroup(group);
                    // Any exception stops the loop at that group, so the later groups are not
                    // added. It is logged and not rethrown, so user creation still counts as
                    // successful.
                    crowdService.addUserToGroup(user, grp);
                }
            }
        } catch (Exception e) {
            LOGGER.error("Error adding user to groups", e);
            e.printStackTrace();
        }
    }

    /**
     * This method will fetch the user details from headers and create a new user
     */
    private ApplicationUser getUser(HttpServletRequest request, String username) throws DirectoryNotFoundException, PermissionException, CreateException {
        ApplicationUser user = null;

        String email = request.getHeader(this.settings.getHeaderMailAttribute());
        LOGGER.debug("email from header " + this.settings.getHeaderMailAttribute() + " : " + email);
        String fullName = getFullNameFromHeaders(request);

        // The target directory is found by the configured default directory name. A failed lookup
        // surfaces as DirectoryNotFoundException, which validateHeaderAndLogin catches and logs.
        Long directoryID = directoryManager.findDirectoryByName(this.settings.getDefaultUserDirectory()).getId();

        // The first array element is the major Jira version; 7 and later build UserDetails and
        // call UserManager.createUser directly.
        if (this.settings.getJiraVersionNumber()[0] >= 7) {
            UserDetails userDetails = new UserDetails(username, fullName).withEmail(email).withDirectory(directoryID);
            user = this.userManager.createUser(userDetails);
        } else {
            //createUserNoNotification with a random password
            Class userUtilClass = this.userUtil.getClass();
            Method createUserMethod;
            try {
                createUserMethod = userUtilClass.getMethod("createUserNoNotification",
                        String.class, String.class, String.class, String.class, Long.class);
                User createdUser = (User) createUserMethod.invoke(userUtil, username,
                        MoSAMLSettings.generateRandomAlphaNumericKey(16), email, fullName, directoryID);
                user = ApplicationUsers.from(createdUser);
            } catch (NoSuchMethodException | SecurityException | IllegalAccessException | InvocationTargetException | IllegalArgumentException e) {
                LOGGER.error(e.getMessage());
            }
        }
        return user;
    }


    /**
     * This method will try to create a session for the user and checks if he is an admin
     */
    private Boolean authoriseUserAndEstablishSession(Principal principal, final HttpServletRequest request, final HttpServletResponse response) throws NoSuchMethodException, InvocationTargetException, IllegalAccessException {

        LOGGER.debug("Creating user session for: " + principal.getName());

        // Session creation is delegated to the authenticator along with the remember-me setting. A
        // false result skips login recording and web sudo and returns FALSE.
        Boolean result = this.moJiraSAMLSSOAuthenticator.createUserSession(request, response, principal, this.settings.getRememberMeCookieEnabled());

        if (result) {

            ApplicationUser user = this.userManager.getUserByName(principal.getName());

            LOGGER.debug("Groups of user(principal):" + this.userUtil.getGroupNamesForUser(principal.getName()));

            LoginStore loginStore = ComponentAccessor.getComponent(LoginStore.class);
            // Jira 7 and later record the attempt with the ApplicationUser. Older versions look up
            // recordLoginAttempt(User, boolean) by reflection and pass the directory user instead.
            if (this.settings.getJiraVersionNumber()[0] >= 7) {
                LoginInfo info = loginStore.recordLoginAttempt(user, true);
                LOGGER.debug("User login information: " + info);
            } else {
                Method recordAttemptMethod = loginStore.getClass().getMethod("recordLoginAttempt", User.class, boolean.class);
                LoginInfo loginInfo = (LoginInfo) recordAttemptMethod.invoke(loginStore, user.getDirectoryUser(), true);
                LOGGER.debug("User login information: " + loginInfo);
            }

            LOGGER.debug("ADMINISTER Permission: " + this.globalPermissionManager.hasPermission(GlobalPermissionKey.ADMINISTER, user));
            LOGGER.debug("SYSTEM ADMINISTER Permission: " + this.globalPermissionManager.hasPermission(GlobalPermissionKey.SYSTEM_ADMIN, user));
            // Either system-admin or administer permission counts as admin.
            Boolean isAdmin = this.globalPermissionManager.hasPermission(GlobalPermissionKey.SYSTEM_ADMIN, user) ||
                    this.globalPermissionManager.hasPermission(GlobalPermissionKey.ADMINISTER, user);

            // Non-admins are also matched against the groups that hold ADMINISTER; the first match
            // starts web sudo and returns TRUE at once.
            if (!isAdmin) {

                SortedSet<String> userGroups;
                // userGroups is assigned inside the log argument, so the group lookup runs even
                // when debug logging is off, and the loop below depends on it.
                LOGGER.debug("New User Groups " + (userGroups = this.userUtil.getGroupNamesForUser(principal.getName())));
                for (String adminGroupName : this.globalPermissionManager.getGroupNamesWithPermission(GlobalPermissionKey.ADMINISTER)) {
                    LOGGER.debug("Checking for admin group " + adminGroupName);
                    if (userGroups.contains(adminGroupName)) {
                        LOGGER.debug("New user " + principal.getName() + " belongs to " + adminGroupName + " which is admin group");
                        this.moJiraSAMLSSOWebSudoSessionManager.createWebSudoSession(request, response);
                        return Boolean.TRUE;
                    }
                }

            } else {
                LOGGER.debug("User has administrator privilege");
                // Users with either admin permission get a web sudo session immediately.
                this.moJiraSAMLSSOWebSudoSessionManager.createWebSudoSession(request, response);
            }

            // Reached by admins and by non-admins who match no admin group; in both cases the
            // session already exists, so login has succeeded.
            return Boolean.TRUE;
        } else {
            LOGGER.error("Unable to create session for the user");
            // A failed session leaves nothing recorded and nothing elevated.
            return Boolean.FALSE;
        }
    }


}
