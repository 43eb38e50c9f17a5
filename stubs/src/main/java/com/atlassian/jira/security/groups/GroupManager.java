// Stand-in for the host's API (issue tracker): only the members this project calls.
package com.atlassian.jira.security.groups;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.user.ApplicationUser;

public interface GroupManager {

    Group getGroup(String groupName);

    Group createGroup(String groupName);

    boolean isUserInGroup(ApplicationUser user, Group group);

    /** The older form, which the plug-in looks up by reflection. */
    boolean isUserInGroup(User user, Group group);
}
