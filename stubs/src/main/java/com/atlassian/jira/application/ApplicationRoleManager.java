// Stand-in for the host's API (issue tracker): only the members this project calls.
package com.atlassian.jira.application;

import com.atlassian.application.api.ApplicationKey;
import com.atlassian.crowd.embedded.api.Group;

import java.util.Set;

public interface ApplicationRoleManager {

    Set<ApplicationKey> getDefaultApplicationKeys();

    Set<Group> getDefaultGroups(ApplicationKey key);
}
