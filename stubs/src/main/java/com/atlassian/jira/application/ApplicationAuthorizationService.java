// Stand-in for the host's API (issue tracker): only the members this project calls.
package com.atlassian.jira.application;

import com.atlassian.application.api.ApplicationKey;
import com.atlassian.jira.user.ApplicationUser;

public interface ApplicationAuthorizationService {

    boolean isApplicationInstalledAndLicensed(ApplicationKey key);

    boolean canUseApplication(ApplicationUser user, ApplicationKey key);
}
