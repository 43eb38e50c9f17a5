// Stand-in for the host's API: only the members this project calls.
package com.atlassian.sal.api;

public interface ApplicationProperties {
    String getVersion();

    String getBuildNumber();

    /** The host's base URL (identity server: used by its SAML plug-in); the host runner supplies it. */
    default String getBaseUrl() {
        throw new UnsupportedOperationException("The host did not supply its base URL");
    }
}
