// Stand-in for the host's API (wiki): only the members this project calls.
package com.atlassian.confluence.user;

import com.atlassian.user.Group;
import com.atlassian.user.User;
import com.atlassian.user.search.SearchResult;

import java.util.List;

public interface UserAccessor {
    ConfluenceUser getUserByName(String name);

    boolean exists(String name);

    SearchResult getUsersByEmail(String email);

    boolean isDeactivated(String username);

    boolean isDeactivated(User user);

    boolean isReadOnly(User user);

    void reactivateUser(ConfluenceUser user);

    int countLicenseConsumingUsers();

    Group getGroup(String name);

    Group createGroup(String name);

    List<Group> getGroupsAsList();

    List<String> getGroupNames(User user);

    List<String> getGroupNamesForUserName(String username);

    List<String> getMemberNamesAsList(Group group);

    boolean hasMembership(String groupName, String username);

    void addMembership(String groupName, String username);

    void removeMembership(String groupName, String username);
}
