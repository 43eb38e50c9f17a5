// Stand-in for the host's API (issue tracker, wiki): only the members this project calls.
package com.atlassian.seraph.config;

/** Holds the host's security configuration; the host runner sets it. */
public final class SecurityConfigFactory {
    private static volatile SecurityConfig instance;

    private SecurityConfigFactory() {
    }

    public static SecurityConfig getInstance() {
        return instance;
    }

    public static void setInstance(SecurityConfig securityConfig) {
        instance = securityConfig;
    }
}
