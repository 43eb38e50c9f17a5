// Stand-in for the host's API (git server): only the members this project calls.
package com.atlassian.bitbucket.auth;

import com.atlassian.bitbucket.user.ApplicationUser;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface HttpLogoutHandler {
    void logout(ApplicationUser user, HttpServletRequest request, HttpServletResponse response);
}
