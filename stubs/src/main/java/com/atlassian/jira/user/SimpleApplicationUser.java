// Stand-in for the host's API (issue tracker): only the members this project calls.
package com.atlassian.jira.user;

import com.atlassian.crowd.embedded.api.User;

/** A plain application user over a directory user, holding its own copy of the editable fields. */
public class SimpleApplicationUser implements ApplicationUser {

    private final User directoryUser;
    private final String username;
    private final String displayName;
    private final String emailAddress;
    private final boolean active;
    private final long directoryId;

    public SimpleApplicationUser(User user) {
        this(user, user.getName(), user.getDisplayName(), user.getEmailAddress(), user.isActive(), user.getDirectoryId());
    }

    public SimpleApplicationUser(User directoryUser, String username, String displayName, String emailAddress,
            boolean active, long directoryId) {
        this.directoryUser = directoryUser;
        this.username = username;
        this.displayName = displayName;
        this.emailAddress = emailAddress;
        this.active = active;
        this.directoryId = directoryId;
    }

    @Override
    public String getName() {
        return username;
    }

    @Override
    public String getUsername() {
        return username;
    }

    @Override
    public String getEmailAddress() {
        return emailAddress;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public long getDirectoryId() {
        return directoryId;
    }

    @Override
    public User getDirectoryUser() {
        return directoryUser;
    }

    @Override
    public boolean isActive() {
        return active;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ApplicationUser && username.equals(((ApplicationUser) other).getUsername())
                && directoryId == ((ApplicationUser) other).getDirectoryId();
    }

    @Override
    public int hashCode() {
        return username.hashCode();
    }

    @Override
    public String toString() {
        return username + "(" + directoryId + ")";
    }
}
