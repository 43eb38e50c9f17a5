// Stand-in for the host's API (issue tracker, wiki): only the members this project calls.
package com.atlassian.seraph.auth;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface Authenticator {
    void logout(HttpServletRequest request, HttpServletResponse response) throws AuthenticatorException;
}
