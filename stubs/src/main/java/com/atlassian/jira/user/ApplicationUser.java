// Stand-in for the host's API (issue tracker): only the members this project calls.
package com.atlassian.jira.user;

import com.atlassian.crowd.embedded.api.User;

import java.security.Principal;

public interface ApplicationUser extends Principal {

    String getUsername();

    String getEmailAddress();

    String getDisplayName();

    long getDirectoryId();

    User getDirectoryUser();

    boolean isActive();
}
