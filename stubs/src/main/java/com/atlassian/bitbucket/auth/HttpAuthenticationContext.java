// Stand-in for the host's API (git server): only the members this project calls.
package com.atlassian.bitbucket.auth;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface HttpAuthenticationContext {
    HttpServletRequest getRequest();
    HttpServletResponse getResponse();
    String getUsername();
    Object getCredentials();
}
