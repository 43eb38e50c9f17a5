// Stand-in for the host's API (issue tracker): only the members this project calls.
package com.atlassian.jira.bc.user;

import com.atlassian.jira.user.ApplicationUser;

public interface ApplicationUserBuilder {

    ApplicationUserBuilder emailAddress(String emailAddress);

    ApplicationUserBuilder displayName(String displayName);

    ApplicationUserBuilder active(boolean active);

    ApplicationUser build();
}
