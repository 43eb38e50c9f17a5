// Stand-in for the host's API: only the members this project calls.
package com.atlassian.sal.api.user;

public interface UserManager {
    UserProfile getRemoteUser();

    String getRemoteUsername();

    UserProfile getUserProfile(String username);

    boolean authenticate(String username, String password);

    boolean isAdmin(UserKey userKey);

    boolean isSystemAdmin(UserKey userKey);

    boolean isUserInGroup(UserKey userKey, String group);

    boolean isUserInGroup(String username, String group);
}
