// Stand-in for the host's API (wiki): only the members this project calls.
package com.atlassian.xwork;

import javax.servlet.http.HttpServletRequest;

public interface XsrfTokenGenerator {
    String generateToken(HttpServletRequest request);

    boolean validateToken(HttpServletRequest request, String token);

    String getXsrfTokenName();
}
