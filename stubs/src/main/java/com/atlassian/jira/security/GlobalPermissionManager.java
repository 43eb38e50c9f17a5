// Stand-in for the host's API (issue tracker): only the members this project calls.
package com.atlassian.jira.security;

import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Collection;

public interface GlobalPermissionManager {

    boolean hasPermission(GlobalPermissionKey key, ApplicationUser user);

    Collection<String> getGroupNamesWithPermission(GlobalPermissionKey key);
}
