// Stand-in for the host's API (issue tracker): only the members this project calls.
package com.atlassian.jira.security.xsrf;

import javax.servlet.http.HttpServletRequest;

public interface XsrfTokenGenerator {

    String generateToken(HttpServletRequest request);

    boolean validateToken(HttpServletRequest request, String token);
}
