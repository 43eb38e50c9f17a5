// Stand-in for the host's API (wiki): only the members this project calls.
package com.atlassian.confluence.setup.settings;

public interface Settings {
    String getBaseUrl();

    String getDefaultUsersGroup();
}
