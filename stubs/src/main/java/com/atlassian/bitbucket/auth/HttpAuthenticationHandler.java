// Stand-in for the host's API (git server): only the members this project calls.
package com.atlassian.bitbucket.auth;

import com.atlassian.bitbucket.user.ApplicationUser;

/** Module type http-auth-handler. Declares both authentication methods the plug-in overrides. */
public interface HttpAuthenticationHandler {
    AuthenticationResult performAuthentication(HttpAuthenticationContext context);
    ApplicationUser authenticate(HttpAuthenticationContext context);
    void validateAuthentication(HttpAuthenticationContext context);
}
