// Stand-in for the host's API (issue tracker): only the members this project calls.
package com.atlassian.jira.user;

/** What a new user is created with. */
public class UserDetails {

    private final String username;
    private final String displayName;
    private String emailAddress;
    private Long directoryId;

    public UserDetails(String username, String displayName) {
        this.username = username;
        this.displayName = displayName;
    }

    public UserDetails withEmail(String emailAddress) {
        this.emailAddress = emailAddress;
        return this;
    }

    public UserDetails withDirectory(Long directoryId) {
        this.directoryId = directoryId;
        return this;
    }

    public String getUsername() {
        return username;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public Long getDirectoryId() {
        return directoryId;
    }
}
