// Stand-in for the host's API (issue tracker, wiki): only the members this project calls.
package com.atlassian.seraph.service.rememberme;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface RememberMeService {
    /** Called by the plug-ins by reflection (getMethod), so implementations keep it public. */
    void addRememberMeCookie(HttpServletRequest request, HttpServletResponse response, String username);
}
