// Stand-in for the host's API (issue tracker): only the members this project calls.
package com.atlassian.jira.license;

import com.atlassian.application.api.ApplicationKey;

import java.util.Set;

public interface LicensedApplications {

    Set<ApplicationKey> getKeys();
}
