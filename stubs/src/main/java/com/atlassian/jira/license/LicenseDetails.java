// Stand-in for the host's API (issue tracker): only the members this project calls.
package com.atlassian.jira.license;

public interface LicenseDetails {

    boolean isExpired();

    LicensedApplications getLicensedApplications();
}
