// Stand-in for the host's API (git server): only the members this project calls.
package com.atlassian.bitbucket.user;

import java.util.Set;

public interface UserAdminService {
    void updateUser(String username, String displayName, String emailAddress);
    void addUserToGroups(String username, Set<String> groupNames);
    void removeUserFromGroup(String groupName, String username);
    void createGroup(String groupName);
    void createUser(String username, String displayName, String emailAddress);
}
