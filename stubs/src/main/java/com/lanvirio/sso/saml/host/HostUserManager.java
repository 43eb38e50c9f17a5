// Host runner (stand-in for the host products): the shared user API over the runner's in-memory directory; the
// current user is the one signed in to the host in this request's session.
package com.lanvirio.sso.saml.host;

import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;

/**
 * Looks every user up by name in HostState's directory, with user keys read as names; lookups and
 * group checks ignore case, since that directory's maps and sets use case-insensitive ordering.
 */
class HostUserManager implements UserManager {
    private final HostState state;

    HostUserManager(HostState state) {
        this.state = state;
    }

    @Override
    public UserProfile getRemoteUser() {
        return getUserProfile(Host.currentUserName());
    }

    @Override
    public String getRemoteUsername() {
        return Host.currentUserName();
    }

    @Override
    public UserProfile getUserProfile(String username) {
        HostState.User user = state.user(username);
        return user == null ? null : new Profile(user);
    }

    @Override
    public boolean authenticate(String username, String password) {
        return state.authenticate(username, password) != null;
    }

    @Override
    public boolean isAdmin(UserKey userKey) {
        return state.isAdmin(user(userKey));
    }

    @Override
    public boolean isSystemAdmin(UserKey userKey) {
        return state.isSystemAdmin(user(userKey));
    }

    @Override
    public boolean isUserInGroup(UserKey userKey, String group) {
        HostState.User user = user(userKey);
        return user != null && user.groups.contains(group);
    }

    @Override
    public boolean isUserInGroup(String username, String group) {
        HostState.User user = state.user(username);
        return user != null && user.groups.contains(group);
    }

    /** User keys are user names here. */
    private HostState.User user(UserKey userKey) {
        return userKey == null ? null : state.user(userKey.toString());
    }

    private record Profile(HostState.User user) implements UserProfile {
        @Override
        public UserKey getUserKey() {
            return new UserKey(user.name);
        }

        @Override
        public String getUsername() {
            return user.name;
        }

        @Override
        public String getEmail() {
            return user.email;
        }
    }
}
