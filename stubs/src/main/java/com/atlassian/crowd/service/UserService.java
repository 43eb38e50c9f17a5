// Stand-in for the host's API (identity server): only the members this project calls.
package com.atlassian.crowd.service;

import javax.servlet.http.HttpServletRequest;

public interface UserService {
    /** The logged-in user's name, or null. */
    String getAuthenticatedUsername(HttpServletRequest request);

    boolean isAdmin(String username);

    boolean isUserInGroup(String username, String groupName);
}
