// Stand-in for the host's API (wiki): only the members this project calls.
package com.atlassian.confluence.security;

import com.atlassian.user.User;

public interface PermissionManager {
    /** Target of an application-wide permission check. */
    Object TARGET_APPLICATION = "application";

    boolean hasPermission(User user, Permission permission, Object target);

    boolean isConfluenceAdministrator(User user);

    boolean isSystemAdministrator(User user);
}
