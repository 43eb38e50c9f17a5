// Stand-in for the host's API (issue tracker): only the members this project calls.
package com.atlassian.jira.bc;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;

public interface JiraServiceContext {

    ApplicationUser getLoggedInApplicationUser();

    ErrorCollection getErrorCollection();
}
