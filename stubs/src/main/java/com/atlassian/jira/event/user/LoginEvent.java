// Stand-in for the host's API (issue tracker): only the members this project calls.
package com.atlassian.jira.event.user;

import com.atlassian.jira.event.JiraEvent;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Date;

/** Published when a user has logged in. */
public class LoginEvent implements JiraEvent {

    private final ApplicationUser user;
    private final Date time = new Date();

    public LoginEvent(ApplicationUser user) {
        this.user = user;
    }

    public ApplicationUser getUser() {
        return user;
    }

    @Override
    public Date getTime() {
        return time;
    }
}
