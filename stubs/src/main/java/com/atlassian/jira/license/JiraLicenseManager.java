// Stand-in for the host's API (issue tracker): only the members this project calls.
package com.atlassian.jira.license;

import java.util.Collection;

public interface JiraLicenseManager {

    Collection<LicenseDetails> getLicenses();
}
