// Stand-in for the host's API (issue tracker): only the members this project calls.
package com.atlassian.jira.bc.group;

import com.atlassian.jira.bc.JiraServiceContext;

import java.util.Collection;

public interface GroupService {

    boolean addUsersToGroups(JiraServiceContext context, Collection<String> groupNames, Collection<String> userNames);

    boolean removeUsersFromGroups(JiraServiceContext context, GroupRemoveChildMapper mapper);
}
