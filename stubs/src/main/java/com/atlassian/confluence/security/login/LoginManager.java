// Stand-in for the host's API (wiki): only the members this project calls.
package com.atlassian.confluence.security.login;

import javax.servlet.http.HttpServletRequest;

public interface LoginManager {
    void onSuccessfulLoginAttempt(String username, HttpServletRequest request);

    void onFailedLoginAttempt(String username, HttpServletRequest request);
}
