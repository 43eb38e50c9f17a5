// Stand-in for the host's API: only the members this project calls.
package com.atlassian.sal.api.user;

public interface UserProfile {
    UserKey getUserKey();

    String getUsername();

    String getEmail();
}
