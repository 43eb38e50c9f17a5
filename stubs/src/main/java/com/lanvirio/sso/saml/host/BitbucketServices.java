// Host runner, git server: a stand-in for the host product. Its own services (users and groups, permissions, the
// escalated security context, its licence, base URL and remember-me cookie) in memory, over the runner's HostState.
package com.lanvirio.sso.saml.host;

import com.atlassian.bitbucket.auth.RememberMeService;
import com.atlassian.bitbucket.license.LicenseService;
import com.atlassian.bitbucket.permission.Permission;
import com.atlassian.bitbucket.permission.PermissionService;
import com.atlassian.bitbucket.server.ApplicationPropertiesService;
import com.atlassian.bitbucket.user.ApplicationUser;
import com.atlassian.bitbucket.user.EscalatedSecurityContext;
import com.atlassian.bitbucket.user.SecurityService;
import com.atlassian.bitbucket.user.UserAdminService;
import com.atlassian.bitbucket.user.UserService;
import com.atlassian.bitbucket.util.Page;
import com.atlassian.bitbucket.util.PageRequest;
import com.atlassian.bitbucket.util.PageRequestImpl;
import org.apache.commons.lang3.StringUtils;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class BitbucketServices {
    /** The group whose members may use the host (its licensed users). */
    public static final String USERS_GROUP = "stash-users";

    private BitbucketServices() {
    }

    /** Offers the git server's own services to the plug-in (and, through the host, behind ComponentLocator). */
    public static void register(HostRunner runner) {
        HostState state = runner.state;
        runner.service(new Users(state), UserService.class, UserAdminService.class);
        runner.service((SecurityService) (permission, reason) -> new EscalatedSecurityContext() {
            @Override
            public <T> T call(com.atlassian.bitbucket.util.UncheckedOperation<T> operation) {
                return operation.perform();
            }
        }, SecurityService.class);
        runner.service((PermissionService) (permission, request) -> page(permission == Permission.SYS_ADMIN
                ? List.copyOf(state.adminGroups) : List.of(USERS_GROUP), request), PermissionService.class);
        runner.service(new LicenseService() {
        }, LicenseService.class);
        runner.service((ApplicationPropertiesService) () -> URI.create(runner.baseUrl()), ApplicationPropertiesService.class);
        runner.service(new RememberMe(), RememberMeService.class);
    }

    /** One page of the values, as the request asks for it. */
    static <T> Page<T> page(List<T> values, PageRequest request) {
        int end = Math.min(values.size(), request.getStart() + request.getLimit());
        List<T> slice = request.getStart() >= values.size() ? List.of() : values.subList(request.getStart(), end);
        return new Page<>() {
            @Override
            public Iterable<T> getValues() {
                return slice;
            }

            @Override
            public PageRequest getNextPageRequest() {
                return new PageRequestImpl(end, request.getLimit());
            }

            @Override
            public boolean getIsLastPage() {
                return end >= values.size();
            }
        };
    }

    /** A user of the runner's directory as the git server's API sees it; the host also keeps it as the session's Principal. */
    record User(HostState.User user) implements ApplicationUser, java.security.Principal {
        @Override
        public String getName() {
            return user.name;
        }

        @Override
        public String getDisplayName() {
            return user.displayName;
        }

        @Override
        public String getEmailAddress() {
            return user.email;
        }
    }

    /** Users and groups of the runner's directory. */
    public static class Users implements UserService, UserAdminService {
        private final HostState state;

        Users(HostState state) {
            this.state = state;
        }

        @Override
        public ApplicationUser getUserByName(String username) {
            HostState.User user = state.user(username);
            return user == null ? null : new User(user);
        }

        @Override
        public Page<String> findGroups(PageRequest pageRequest) {
            return page(new ArrayList<>(state.groups), pageRequest);
        }

        @Override
        public Page<String> findGroupsByPrefix(String prefix, PageRequest pageRequest) {
            return page(state.groups.stream().filter(g -> StringUtils.startsWithIgnoreCase(g, StringUtils.defaultString(prefix)))
                    .toList(), pageRequest);
        }

        @Override
        public Page<String> findGroupsByUser(String username, PageRequest pageRequest) {
            HostState.User user = state.user(username);
            return page(user == null ? List.of() : new ArrayList<>(user.groups), pageRequest);
        }

        @Override
        public boolean existsGroup(String groupName) {
            return state.groups.contains(groupName);
        }

        /** The host keeps the authentication in the session: this request's session ends. */
        @Override
        public void unauthenticate() {
            HttpSession session = Host.REQUEST.get() == null ? null : Host.REQUEST.get().getSession(false);
            if (session != null) {
                session.invalidate();
            }
        }

        @Override
        public void updateUser(String username, String displayName, String emailAddress) {
            HostState.User user = state.user(username);
            user.displayName = displayName;
            user.email = emailAddress;
        }

        @Override
        public void addUserToGroups(String username, Set<String> groupNames) {
            state.groups.addAll(groupNames);
            state.user(username).groups.addAll(groupNames);
        }

        @Override
        public void removeUserFromGroup(String groupName, String username) {
            state.user(username).groups.remove(groupName);
        }

        @Override
        public void createGroup(String groupName) {
            state.groups.add(groupName);
        }

        @Override
        public void createUser(String username, String displayName, String emailAddress) {
            if (state.user(username) != null) {
                throw new IllegalArgumentException("A user with the name " + username + " already exists.");
            }
            state.addUser(username, null, displayName, emailAddress);
        }
    }

    /** The remember-me cookie: a token for the user signed in to this request, which {@link #user} reads back. */
    public static class RememberMe implements RememberMeService {
        public static final String COOKIE = "_atl_bitbucket_remember_me";
        private final Map<String, String> remembered = new ConcurrentHashMap<>();

        @Override
        public void createCookie(HttpServletRequest request, HttpServletResponse response) {
            String token = UUID.randomUUID().toString();
            remembered.put(token, Host.currentUserName());
            response.addCookie(Host.cookie(request, COOKIE, token, 30 * 24 * 3600));
        }

        /** The user the request's remember-me cookie names, or null. */
        String user(HttpServletRequest request) {
            String token = Host.cookie(request, COOKIE);
            return token == null ? null : remembered.get(token);
        }

        /** On logout: the request's token no longer signs anyone in. */
        void forget(HttpServletRequest request) {
            String token = Host.cookie(request, COOKIE);
            if (token != null) {
                remembered.remove(token);
            }
        }
    }
}
