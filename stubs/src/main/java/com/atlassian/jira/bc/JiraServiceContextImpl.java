// Stand-in for the host's API (issue tracker): only the members this project calls.
package com.atlassian.jira.bc;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;

public class JiraServiceContextImpl implements JiraServiceContext {

    private final ApplicationUser user;
    private final ErrorCollection errorCollection = new ErrorCollection();

    public JiraServiceContextImpl(ApplicationUser user) {
        this.user = user;
    }

    @Override
    public ApplicationUser getLoggedInApplicationUser() {
        return user;
    }

    @Override
    public ErrorCollection getErrorCollection() {
        return errorCollection;
    }
}
