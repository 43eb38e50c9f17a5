// Stand-in for the host's API (issue tracker): only the members this project calls.
package com.atlassian.jira.security.login;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.bc.security.login.LoginInfo;
import com.atlassian.jira.user.ApplicationUser;

public interface LoginStore {

    LoginInfo recordLoginAttempt(ApplicationUser user, boolean authenticated);

    /** The older form, which the plug-in looks up by reflection. */
    LoginInfo recordLoginAttempt(User user, boolean authenticated);

    LoginInfo getLoginInfo(ApplicationUser user);
}
