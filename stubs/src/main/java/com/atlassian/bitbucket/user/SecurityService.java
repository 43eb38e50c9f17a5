// Stand-in for the host's API (git server): only the members this project calls.
package com.atlassian.bitbucket.user;

import com.atlassian.bitbucket.permission.Permission;

public interface SecurityService {
    EscalatedSecurityContext withPermission(Permission permission, String reason);
}
