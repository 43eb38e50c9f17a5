// Stand-in for the host's API (issue tracker): only the members this project calls.
package com.atlassian.jira.user.util;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Collection;
import java.util.SortedSet;

public interface UserUtil {

    boolean userExists(String userName);

    SortedSet<String> getGroupNamesForUser(String userName);

    Collection<ApplicationUser> getJiraSystemAdministrators();

    // The plug-in looks the members below up by reflection (older hosts).

    Collection<ApplicationUser> getAllApplicationUsers();

    User createUserNoNotification(String userName, String password, String email, String fullName, Long directoryId);

    int getActiveUserCount();
}
