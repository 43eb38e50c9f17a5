// Stand-in for the host's API (git server): only the members this project calls.
package com.atlassian.bitbucket.permission;

import com.atlassian.bitbucket.util.Page;
import com.atlassian.bitbucket.util.PageRequest;

public interface PermissionService {
    Page<String> getGrantedGroups(Permission permission, PageRequest pageRequest);
}
