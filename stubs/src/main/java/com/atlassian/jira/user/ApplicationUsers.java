// Stand-in for the host's API (issue tracker): only the members this project calls.
package com.atlassian.jira.user;

import com.atlassian.crowd.embedded.api.User;

public final class ApplicationUsers {

    private ApplicationUsers() {
    }

    public static ApplicationUser from(User user) {
        return user == null ? null : new SimpleApplicationUser(user);
    }
}
