// Stand-in for the host's API (git server): only the members this project calls.
package com.atlassian.bitbucket.user;

public interface ApplicationUser {
    String getName();
    String getDisplayName();
    String getEmailAddress();
}
