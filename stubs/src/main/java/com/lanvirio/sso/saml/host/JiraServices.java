// Host runner, issue tracker: a stand-in for the host product. Its own services (users and groups, permissions,
// applications, logins, mail, home directory, i18n, the session authenticator) in memory, over the runner's HostState.
package com.lanvirio.sso.saml.host;

import com.atlassian.application.api.ApplicationKey;
import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.crowd.embedded.api.OperationType;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.jira.application.ApplicationAuthorizationService;
import com.atlassian.jira.application.ApplicationKeys;
import com.atlassian.jira.application.ApplicationRoleManager;
import com.atlassian.jira.bc.JiraServiceContext;
import com.atlassian.jira.bc.group.GroupRemoveChildMapper;
import com.atlassian.jira.bc.group.GroupService;
import com.atlassian.jira.bc.security.login.LoginInfo;
import com.atlassian.jira.bc.user.search.UserSearchService;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.config.util.JiraHome;
import com.atlassian.jira.exception.CreateException;
import com.atlassian.jira.license.JiraLicenseManager;
import com.atlassian.jira.license.LicenseCountService;
import com.atlassian.jira.license.LicenseDetails;
import com.atlassian.jira.license.LicensedApplications;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.auth.rememberme.JiraRememberMeConfiguration;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.security.login.LoginStore;
import com.atlassian.jira.security.xsrf.XsrfTokenGenerator;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.SimpleApplicationUser;
import com.atlassian.jira.user.UserDetails;
import com.atlassian.jira.user.UserPropertyManager;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.user.util.UserUtil;
import com.atlassian.jira.util.BuildUtilsInfo;
import com.atlassian.jira.util.BuildUtilsInfoImpl;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.mail.queue.MailQueue;
import com.atlassian.mail.queue.SingleMailQueueItem;
import com.atlassian.mail.server.MailServerManager;
import com.atlassian.mail.server.SMTPMailServer;
import com.atlassian.seraph.service.rememberme.DefaultRememberMeConfiguration;
import com.atlassian.xwork.SimpleXsrfTokenGenerator;
import com.opensymphony.module.propertyset.PropertySet;

import javax.servlet.http.HttpServletRequest;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

/**
 * Registers in-memory implementations of the issue tracker's services with the runner, each class
 * answering for several service interfaces at once over the shared HostState. Users, groups,
 * applications and permissions all read and change the same user records, so a user created
 * through Users joins DEFAULT_GROUP and so counts as able to use the application and as billable
 * in Applications. The session authenticator is installed last; it resolves names through Users
 * and records each successful login in Logins.
 */
public final class JiraServices {
    /** The group of the host's one application, which new users join. */
    public static final String DEFAULT_GROUP = "jira-software-users";

    private JiraServices() {
    }

    /** Offers the issue tracker's own services to the plug-in and behind ComponentAccessor; sets the security config. */
    public static void register(HostRunner runner) {
        HostState state = runner.state;
        Users users = new Users(runner);
        runner.service(users, UserManager.class, UserUtil.class, UserSearchService.class, UserPropertyManager.class,
                JiraAuthenticationContext.class);
        runner.service(new Groups(state), GroupManager.class, GroupService.class, GlobalPermissionManager.class);
        Logins logins = new Logins();
        runner.service(logins, LoginStore.class);
        runner.service(new Applications(state), ApplicationRoleManager.class, ApplicationAuthorizationService.class,
                JiraLicenseManager.class, LicenseCountService.class);
        runner.service(new Mail(), MailServerManager.class, MailQueue.class);
        runner.service(new Home(), JiraHome.class);
        Map<String, String> texts = runner.texts();
        runner.service(new I18nHelper() {
            @Override
            public String getText(String key) {
                return texts.getOrDefault(key, key);
            }

            @Override
            public String getText(String key, String value1) {
                return MessageFormat.format(getText(key), value1);
            }
        }, I18nHelper.class);
        // Only jira.baseurl gets a value, the runner's base URL; every other key gives null,
        // whereas the host answers other keys from its stored or default settings.
        runner.service((ApplicationProperties) key -> "jira.baseurl".equals(key) ? runner.baseUrl() : null,
                ApplicationProperties.class);
        SimpleXsrfTokenGenerator sessionTokens = new SimpleXsrfTokenGenerator();
        runner.service(new XsrfTokenGenerator() {
            @Override
            public String generateToken(HttpServletRequest request) {
                return sessionTokens.generateToken(request);
            }

            @Override
            public boolean validateToken(HttpServletRequest request, String token) {
                return sessionTokens.validateToken(request, token);
            }
        }, XsrfTokenGenerator.class);
        runner.service((JiraRememberMeConfiguration) new DefaultRememberMeConfiguration()::getCookieMaxAgeInSeconds,
                JiraRememberMeConfiguration.class);
        runner.service(new BuildUtilsInfoImpl(), BuildUtilsInfo.class);
        Host.SessionAuthenticator.install(state, "seraph.rememberme.cookie", users::getUserByName,
                username -> logins.recordLoginAttempt(users.getUserByName(username), true));
    }

    static ApplicationUser applicationUser(HostState.User user) {
        return user == null ? null : new SimpleApplicationUser(new HostUser(user));
    }

    /** Users of the runner's directory, as the issue tracker's user services see them. */
    public static class Users implements UserManager, UserUtil, UserSearchService, UserPropertyManager,
            JiraAuthenticationContext {
        private final HostRunner runner;
        private final HostState state;

        Users(HostRunner runner) {
            this.runner = runner;
            this.state = runner.state;
        }

        private HostState.User create(String name, String password, String email, String displayName)
                throws CreateException {
            if (state.user(name) != null) {
                throw new CreateException("A user with the name " + name + " already exists.");
            }
            return state.addUser(name, password, displayName, email, DEFAULT_GROUP);
        }

        @Override
        public ApplicationUser getUserByName(String userName) {
            return applicationUser(state.user(userName));
        }

        @Override
        public ApplicationUser createUser(UserDetails userDetails) throws CreateException {
            // The password in the user details is not used and the user is stored with a null
            // password, unlike the host, which sets the given password.
            return applicationUser(create(userDetails.getUsername(), null, userDetails.getEmailAddress(),
                    userDetails.getDisplayName()));
        }

        @Override
        public void updateUser(ApplicationUser user) {
            HostState.User stored = state.user(user.getUsername());
            if (stored != null) {
                stored.displayName = user.getDisplayName();
                stored.email = user.getEmailAddress();
                stored.active = user.isActive();
            }
        }

        @Override
        public boolean canUpdateUser(ApplicationUser user) {
            return user != null && state.user(user.getUsername()) != null;
        }

        @Override
        public Optional<Directory> getDefaultCreateDirectory() {
            return getWritableDirectories().stream().findFirst();
        }

        @Override
        public List<Directory> getWritableDirectories() {
            return runner.bean(DirectoryManager.class).findAllDirectories().stream()
                    .filter(d -> d.isActive() && d.getAllowedOperations().contains(OperationType.CREATE_USER))
                    .collect(Collectors.toList());
        }

        @Override
        public boolean userExists(String userName) {
            return state.user(userName) != null;
        }

        @Override
        public SortedSet<String> getGroupNamesForUser(String userName) {
            HostState.User user = state.user(userName);
            return user == null ? new TreeSet<>() : new TreeSet<>(user.groups);
        }

        @Override
        public Collection<ApplicationUser> getJiraSystemAdministrators() {
            return state.users.values().stream().filter(state::isSystemAdmin).map(JiraServices::applicationUser)
                    .collect(Collectors.toList());
        }

        @Override
        public Collection<ApplicationUser> getAllApplicationUsers() {
            return state.users.values().stream().map(JiraServices::applicationUser).collect(Collectors.toList());
        }

        @Override
        public User createUserNoNotification(String userName, String password, String email, String fullName,
                                             Long directoryId) {
            try {
                // The directory id is ignored and the user always goes into the runner's single
                // in-memory user store, where the host would create the user in the directory with
                // that id.
                return new HostUser(create(userName, password, email, fullName));
            } catch (CreateException e) {
                throw new IllegalStateException(e.getMessage(), e);
            }
        }

        @Override
        public int getActiveUserCount() {
            return (int) state.users.values().stream().filter(u -> u.active).count();
        }

        @Override
        public Iterable<ApplicationUser> findUsersByEmail(String email) {
            return state.users.values().stream().filter(u -> u.email != null && u.email.equalsIgnoreCase(email))
                    .map(JiraServices::applicationUser).collect(Collectors.toList());
        }

        /** The user's properties, kept in the user's attributes. */
        @Override
        public PropertySet getPropertySet(ApplicationUser user) {
            HostState.User stored = state.user(user.getUsername());
            return (key, value) -> {
                if (value == null) {
                    stored.attributes.remove(key);
                } else {
                    stored.attributes.put(key, value);
                }
            };
        }

        @Override
        public ApplicationUser getLoggedInUser() {
            return getUserByName(Host.currentUserName());
        }
    }

    /** Groups, memberships and the global permissions, which follow HostState.adminGroups. */
    public static class Groups implements GroupManager, GroupService, GlobalPermissionManager {
        private final HostState state;

        Groups(HostState state) {
            this.state = state;
        }

        private boolean inGroup(String userName, Group group) {
            HostState.User user = state.user(userName);
            return user != null && group != null && user.groups.contains(group.getName());
        }

        @Override
        public Group getGroup(String groupName) {
            return HostUser.group(state.groups.stream().filter(g -> g.equalsIgnoreCase(groupName)).findFirst()
                    .orElse(null));
        }

        @Override
        public Group createGroup(String groupName) {
            state.groups.add(groupName);
            return getGroup(groupName);
        }

        @Override
        public boolean isUserInGroup(ApplicationUser user, Group group) {
            return user != null && inGroup(user.getUsername(), group);
        }

        @Override
        public boolean isUserInGroup(User user, Group group) {
            return user != null && inGroup(user.getName(), group);
        }

        @Override
        public boolean addUsersToGroups(JiraServiceContext context, Collection<String> groupNames,
                                        Collection<String> userNames) {
            for (String name : userNames) {
                if (state.user(name) == null) {
                    context.getErrorCollection().addErrorMessage("The user " + name + " does not exist.");
                }
            }
            for (String name : groupNames) {
                if (!state.groups.contains(name)) {
                    context.getErrorCollection().addErrorMessage("The group " + name + " does not exist.");
                }
            }
            if (!context.getErrorCollection().getErrorMessages().isEmpty()) {
                return false;
            }
            userNames.forEach(name -> state.user(name).groups.addAll(groupNames));
            return true;
        }

        @Override
        public boolean removeUsersFromGroups(JiraServiceContext context, GroupRemoveChildMapper mapper) {
            for (Map.Entry<String, Set<String>> entry : mapper.getGroupsByChild().entrySet()) {
                HostState.User user = state.user(entry.getKey());
                if (user == null) {
                    context.getErrorCollection().addErrorMessage("The user " + entry.getKey() + " does not exist.");
                    return false;
                }
                user.groups.removeAll(entry.getValue());
            }
            return true;
        }

        @Override
        public boolean hasPermission(GlobalPermissionKey key, ApplicationUser user) {
            HostState.User stored = user == null ? null : state.user(user.getUsername());
            // Only SYSTEM_ADMIN is told apart: every other key, even one the host grants to
            // ordinary users, is held only by members of the admin groups, so per-key group grants
            // are not modelled.
            return key == GlobalPermissionKey.SYSTEM_ADMIN ? state.isSystemAdmin(stored) : state.isAdmin(stored);
        }

        @Override
        public Collection<String> getGroupNamesWithPermission(GlobalPermissionKey key) {
            return key == GlobalPermissionKey.SYSTEM_ADMIN ? state.adminGroups.stream().limit(1).toList()
                    : List.copyOf(state.adminGroups);
        }
    }

    /** How many times each user has logged in. */
    public static class Logins implements LoginStore {
        private final Map<String, Long> counts = new ConcurrentSkipListMap<>(String.CASE_INSENSITIVE_ORDER);

        private LoginInfo record(String name, boolean authenticated) {
            Long count = authenticated ? counts.merge(name, 1L, Long::sum) : counts.get(name);
            return () -> count;
        }

        @Override
        public LoginInfo recordLoginAttempt(ApplicationUser user, boolean authenticated) {
            return record(user.getUsername(), authenticated);
        }

        @Override
        public LoginInfo recordLoginAttempt(User user, boolean authenticated) {
            return record(user.getName(), authenticated);
        }

        @Override
        public LoginInfo getLoginInfo(ApplicationUser user) {
            return record(user.getUsername(), false);
        }
    }

    /** The host's applications: one, whose users are the members of its default group; its own licence is valid. */
    public static class Applications implements ApplicationRoleManager, ApplicationAuthorizationService,
            JiraLicenseManager, LicenseCountService {
        private final HostState state;
        private final Map<ApplicationKey, String> defaultGroups = Map.of(ApplicationKeys.SOFTWARE, DEFAULT_GROUP);

        Applications(HostState state) {
            this.state = state;
        }

        private boolean canUse(HostState.User user, ApplicationKey key) {
            return user != null && user.active && defaultGroups.containsKey(key)
                    && user.groups.contains(defaultGroups.get(key));
        }

        @Override
        public Set<ApplicationKey> getDefaultApplicationKeys() {
            return defaultGroups.keySet();
        }

        @Override
        public Set<Group> getDefaultGroups(ApplicationKey key) {
            return defaultGroups.containsKey(key) ? Set.of(HostUser.group(defaultGroups.get(key))) : Set.of();
        }

        @Override
        public boolean isApplicationInstalledAndLicensed(ApplicationKey key) {
            return defaultGroups.containsKey(key);
        }

        @Override
        public boolean canUseApplication(ApplicationUser user, ApplicationKey key) {
            return user != null && canUse(state.user(user.getUsername()), key);
        }

        @Override
        public Collection<LicenseDetails> getLicenses() {
            return List.of(new LicenseDetails() {
                @Override
                public boolean isExpired() {
                    // The licence never expires here, while the host reports expiry from the
                    // licence's own dates.
                    return false;
                }

                @Override
                public LicensedApplications getLicensedApplications() {
                    return defaultGroups::keySet;
                }
            });
        }

        @Override
        public int totalBillableUsers() {
            return (int) state.users.values().stream()
                    .filter(u -> defaultGroups.keySet().stream().anyMatch(key -> canUse(u, key))).count();
        }
    }

    /** No SMTP server; queued mail stays in the queue, nothing is sent. */
    public static class Mail implements MailServerManager, MailQueue {
        public final List<SingleMailQueueItem> queue = new CopyOnWriteArrayList<>();

        @Override
        public SMTPMailServer getDefaultSMTPMailServer() {
            return null;
        }

        @Override
        public void addItem(SingleMailQueueItem item) {
            queue.add(item);
        }
    }

    /** A home directory made at start, with the log file and the data directory. */
    public static class Home implements JiraHome {
        private final File home;

        Home() {
            try {
                Path path = Files.createTempDirectory("host-home");
                Files.createDirectories(path.resolve("log"));
                Files.createDirectories(path.resolve("data"));
                Files.createFile(path.resolve("log").resolve("atlassian-jira.log"));
                home = path.toFile();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        @Override
        public File getDataDirectory() {
            return new File(home, "data");
        }

        @Override
        public File getLogDirectory() {
            return new File(home, "log");
        }
    }
}
