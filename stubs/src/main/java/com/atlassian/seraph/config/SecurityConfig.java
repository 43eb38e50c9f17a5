// Stand-in for the host's API (issue tracker, wiki): only the members this project calls.
package com.atlassian.seraph.config;

import com.atlassian.seraph.auth.Authenticator;

import java.util.List;

public interface SecurityConfig {
    Authenticator getAuthenticator();

    boolean isInvalidateSessionOnLogin();

    List<String> getInvalidateSessionExcludeList();
}
