// Stand-in for the host's API (git server): only the members this project calls.
package com.atlassian.bitbucket.auth;

import java.io.IOException;
import javax.servlet.ServletException;

/** Module type http-auth-success-handler. */
public interface HttpAuthenticationSuccessHandler {
    boolean onAuthenticationSuccess(HttpAuthenticationSuccessContext context) throws ServletException, IOException;
}
