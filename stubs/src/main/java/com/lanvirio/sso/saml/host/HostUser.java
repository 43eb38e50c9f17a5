// Host runner (stand-in for the host products): a directory user of the host's embedded user API over a user of the
// runner's in-memory directory (HostState), reading its fields live; and a group by name.
package com.lanvirio.sso.saml.host;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.crowd.embedded.api.User;

public final class HostUser implements User {
    /** The id of the runner's one (internal) user directory. */
    public static final long DIRECTORY_ID = 1L;
    public final HostState.User user;

    public HostUser(HostState.User user) {
        this.user = user;
    }

    /** The directory user for a runner user, or null. */
    public static HostUser of(HostState.User user) {
        return user == null ? null : new HostUser(user);
    }

    public static Group group(String name) {
        return name == null ? null : new HostGroup(name);
    }

    @Override
    public String getName() {
        return user.name;
    }

    @Override
    public String getEmailAddress() {
        return user.email;
    }

    @Override
    public String getDisplayName() {
        return user.displayName;
    }

    @Override
    public long getDirectoryId() {
        return DIRECTORY_ID;
    }

    @Override
    public boolean isActive() {
        return user.active;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof User && user.name.equalsIgnoreCase(((User) other).getName());
    }

    @Override
    public int hashCode() {
        return user.name.toLowerCase(java.util.Locale.ROOT).hashCode();
    }

    @Override
    public String toString() {
        return user.name;
    }

    private record HostGroup(String name) implements Group {
        @Override
        public String getName() {
            return name;
        }
    }
}
