// Host runner, wiki: part of the host runner, a stand-in for the wiki host. Its own services (users and groups,
// permissions, logins, spaces, global settings, home directory, system information, the session authenticator) in
// memory over the runner's HostState, offered as beans and by name through ContainerManager.
package com.lanvirio.sso.saml.host;

import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.security.SpacePermissionManager;
import com.atlassian.confluence.security.login.LoginManager;
import com.atlassian.confluence.security.websudo.DefaultWebSudoManager;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.setup.settings.Settings;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.status.service.SystemInformationService;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.DefaultSignupManager;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.user.UserDetailsManager;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.seraph.service.rememberme.DefaultRememberMeConfiguration;
import com.atlassian.spring.container.ContainerManager;
import com.atlassian.user.Group;
import com.atlassian.user.User;
import com.atlassian.user.search.SearchResult;
import com.atlassian.user.search.page.Pager;

import javax.servlet.http.HttpServletRequest;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public final class ConfluenceServices {
    /** The group whose members may use the wiki, and the administrators' group. */
    public static final String USERS_GROUP = "confluence-users";
    public static final String ADMIN_GROUP = "confluence-administrators";
    /** The host's version: below 9.1, so its login form posts os_username and os_password. */
    public static final String VERSION = "8.5.0";

    private ConfluenceServices() {
    }

    /** Offers the wiki's own services to the plug-in and by name; sets the security config with its authenticator. */
    public static void register(HostRunner runner) {
        Users users = new Users(runner.state);
        runner.service(users, UserAccessor.class, UserDetailsManager.class, com.atlassian.user.UserManager.class,
                PermissionManager.class);
        runner.service(new Logins(), LoginManager.class);
        // Every space key gives null here, as if the wiki had no spaces; the host's SpaceManager
        // returns the space stored under that key.
        runner.service((SpaceManager) spaceKey -> null, SpaceManager.class);
        // Every space permission check answers false, whatever the permission, space or user,
        // whereas the host looks up what was granted on that space.
        runner.service((SpacePermissionManager) (permission, space, user) -> false, SpacePermissionManager.class);
        runner.service((SettingsManager) () -> new Settings() {
            @Override
            public String getBaseUrl() {
                return runner.baseUrl();
            }

            @Override
            public String getDefaultUsersGroup() {
                return USERS_GROUP;
            }
        }, SettingsManager.class);
        // The reported version is always the fixed VERSION, not that of a running build.
        runner.service((SystemInformationService) () -> () -> VERSION, SystemInformationService.class);
        runner.service(new Home(), BootstrapManager.class);
        runner.service(new DefaultSignupManager(), DefaultSignupManager.class);
        runner.service(new DefaultWebSudoManager(), DefaultWebSudoManager.class);
        runner.service(new DefaultRememberMeConfiguration(), DefaultRememberMeConfiguration.class);
        Map.of("userAccessor", UserAccessor.class, "settingsManager", SettingsManager.class, "permissionManager",
                PermissionManager.class, "loginManager", LoginManager.class, "eventPublisher", EventPublisher.class,
                "spaceManager", SpaceManager.class, "spacePermissionManager", SpacePermissionManager.class)
                .forEach((name, type) -> ContainerManager.registerComponent(name, runner.bean(type)));
        Host.SessionAuthenticator.install(runner.state, "seraph.confluence", users::getUserByName, username -> {
        });
    }

    /** A wiki user over a user of the runner's directory, reading its fields live. */
    record WikiUser(HostState.User user) implements ConfluenceUser {
        @Override
        public String getName() {
            return user.name;
        }

        @Override
        public String getEmail() {
            return user.email;
        }

        @Override
        public String getFullName() {
            return user.displayName;
        }
    }

    private record WikiGroup(String name) implements Group {
        @Override
        public String getName() {
            return name;
        }
    }

    /** Users, groups, memberships, user properties and the global permissions, which follow HostState.adminGroups. */
    public static class Users implements UserAccessor, UserDetailsManager, com.atlassian.user.UserManager,
            PermissionManager {
        private final HostState state;

        Users(HostState state) {
            this.state = state;
        }

        private HostState.User stored(User user) {
            return user == null ? null : state.user(user.getName());
        }

        private HostState.User requireUser(String name) {
            HostState.User user = state.user(name);
            if (user == null) {
                throw new IllegalArgumentException("User " + name + " does not exist");
            }
            return user;
        }

        @Override
        public ConfluenceUser getUserByName(String name) {
            HostState.User user = state.user(name);
            return user == null ? null : new WikiUser(user);
        }

        @Override
        public boolean exists(String name) {
            return state.user(name) != null;
        }

        @Override
        public SearchResult getUsersByEmail(String email) {
            List<User> found = state.users.values().stream().filter(u -> u.email != null && u.email.equalsIgnoreCase(email))
                    .map(WikiUser::new).collect(Collectors.toList());
            Pager<User> pager = found::iterator;
            return () -> pager;
        }

        @Override
        public boolean isDeactivated(String username) {
            return !requireUser(username).active;
        }

        @Override
        public boolean isDeactivated(User user) {
            return isDeactivated(user.getName());
        }

        @Override
        public boolean isReadOnly(User user) {
            // No user is ever read-only here; the host answers true for users of a directory it
            // cannot write to.
            return false;
        }

        @Override
        public void reactivateUser(ConfluenceUser user) {
            requireUser(user.getName()).active = true;
        }

        @Override
        public int countLicenseConsumingUsers() {
            return (int) state.users.values().stream().filter(u -> hasPermission(new WikiUser(u), Permission.VIEW,
                    TARGET_APPLICATION)).count();
        }

        @Override
        public Group getGroup(String name) {
            return state.groups.stream().filter(g -> g.equalsIgnoreCase(name)).findFirst().map(WikiGroup::new).orElse(null);
        }

        @Override
        public Group createGroup(String name) {
            state.groups.add(name);
            return getGroup(name);
        }

        @Override
        public List<Group> getGroupsAsList() {
            return state.groups.stream().map(WikiGroup::new).collect(Collectors.toList());
        }

        @Override
        public List<String> getGroupNames(User user) {
            return getGroupNamesForUserName(user.getName());
        }

        @Override
        public List<String> getGroupNamesForUserName(String username) {
            HostState.User user = state.user(username);
            return user == null ? new ArrayList<>() : new ArrayList<>(user.groups);
        }

        @Override
        public List<String> getMemberNamesAsList(Group group) {
            return group == null ? new ArrayList<>() : state.users.values().stream()
                    .filter(u -> u.groups.contains(group.getName())).map(u -> u.name).collect(Collectors.toList());
        }

        @Override
        public boolean hasMembership(String groupName, String username) {
            HostState.User user = state.user(username);
            return user != null && user.groups.contains(groupName);
        }

        @Override
        public void addMembership(String groupName, String username) {
            if (getGroup(groupName) == null) {
                throw new IllegalArgumentException("Group " + groupName + " does not exist");
            }
            requireUser(username).groups.add(groupName);
        }

        @Override
        public void removeMembership(String groupName, String username) {
            requireUser(username).groups.remove(groupName);
        }

        /** User properties are kept in the user's attributes. */
        @Override
        public void setStringProperty(User user, String key, String value) {
            requireUser(user.getName()).attributes.put(key, value == null ? "" : value);
        }

        /** Anonymous users may not use the wiki; a user may when active and in the users' or an administrators' group. */
        @Override
        public boolean hasPermission(User user, Permission permission, Object target) {
            // The permission and target are ignored: any permission on any target gets the same
            // answer, whereas the host checks each permission against its target.
            HostState.User stored = stored(user);
            return stored != null && stored.active && (stored.groups.contains(USERS_GROUP) || state.isAdmin(stored));
        }

        @Override
        public boolean isConfluenceAdministrator(User user) {
            return state.isAdmin(stored(user));
        }

        @Override
        public boolean isSystemAdministrator(User user) {
            return state.isSystemAdmin(stored(user));
        }
    }

    /** Login attempts: nothing here reads them back. */
    public static class Logins implements LoginManager {
        /**
         * Successful and failed attempts both go unrecorded, unlike the host, which counts failed
         * logins toward its login CAPTCHA.
         */
        @Override
        public void onSuccessfulLoginAttempt(String username, HttpServletRequest request) {
        }

        @Override
        public void onFailedLoginAttempt(String username, HttpServletRequest request) {
        }
    }

    /** A local home directory made at start, with the log file in logs/. */
    public static class Home implements BootstrapManager {
        private final File home;

        Home() {
            try {
                // Each start makes a new temporary directory, whereas the host's local home is a
                // configured directory that survives restarts.
                Path path = Files.createTempDirectory("wiki-home");
                Files.createDirectories(path.resolve("logs"));
                Files.writeString(path.resolve("logs").resolve("atlassian-confluence.log"), "Wiki host started\n");
                home = path.toFile();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        @Override
        public File getLocalHome() {
            return home;
        }
    }
}
