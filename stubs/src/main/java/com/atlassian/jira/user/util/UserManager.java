// Stand-in for the host's API (issue tracker): only the members this project calls.
package com.atlassian.jira.user.util;

import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.jira.exception.CreateException;
import com.atlassian.jira.exception.PermissionException;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.UserDetails;

import java.util.List;
import java.util.Optional;

public interface UserManager {

    ApplicationUser getUserByName(String userName);

    ApplicationUser createUser(UserDetails userDetails) throws CreateException, PermissionException;

    void updateUser(ApplicationUser user);

    boolean canUpdateUser(ApplicationUser user);

    Optional<Directory> getDefaultCreateDirectory();

    List<Directory> getWritableDirectories();
}
