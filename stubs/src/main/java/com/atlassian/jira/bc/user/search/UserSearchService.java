// Stand-in for the host's API (issue tracker): only the members this project calls.
package com.atlassian.jira.bc.user.search;

import com.atlassian.jira.user.ApplicationUser;

public interface UserSearchService {

    Iterable<ApplicationUser> findUsersByEmail(String email);
}
