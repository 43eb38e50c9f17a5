// Stand-in for the host's API (issue tracker): only the members this project calls.
package com.atlassian.jira.bc.user;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.SimpleApplicationUser;

/** Starts from an existing user; build() returns a new user with the changed fields. */
public class ApplicationUserBuilderImpl implements ApplicationUserBuilder {

    private final ApplicationUser user;
    private String emailAddress;
    private String displayName;
    private boolean active;

    public ApplicationUserBuilderImpl(ApplicationUser user) {
        this.user = user;
        this.emailAddress = user.getEmailAddress();
        this.displayName = user.getDisplayName();
        this.active = user.isActive();
    }

    @Override
    public ApplicationUserBuilder emailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
        return this;
    }

    @Override
    public ApplicationUserBuilder displayName(String displayName) {
        this.displayName = displayName;
        return this;
    }

    @Override
    public ApplicationUserBuilder active(boolean active) {
        this.active = active;
        return this;
    }

    @Override
    public ApplicationUser build() {
        return new SimpleApplicationUser(user.getDirectoryUser(), user.getUsername(), displayName, emailAddress, active,
                user.getDirectoryId());
    }
}
