// Stand-in for the host's API (git server): only the members this project calls.
package com.atlassian.bitbucket.user;

import com.atlassian.bitbucket.util.Page;
import com.atlassian.bitbucket.util.PageRequest;

public interface UserService {
    ApplicationUser getUserByName(String username);
    Page<String> findGroups(PageRequest pageRequest);
    Page<String> findGroupsByPrefix(String prefix, PageRequest pageRequest);
    Page<String> findGroupsByUser(String username, PageRequest pageRequest);
    boolean existsGroup(String groupName);
    /** Drops the authentication of the current request. */
    void unauthenticate();
}
