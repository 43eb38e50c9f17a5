// Stand-in for the host's API: only the members this project calls.
package com.atlassian.sal.api;

public interface ApplicationProperties {
    String getVersion();

    String getBuildNumber();
}
