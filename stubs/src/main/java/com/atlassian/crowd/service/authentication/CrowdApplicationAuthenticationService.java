// Stand-in for the host's API (identity server): only the members this project calls.
package com.atlassian.crowd.service.authentication;

import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.exception.UserNotFoundException;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

public interface CrowdApplicationAuthenticationService {
    /** Logs the user into the identity server's own console, on this request and response. */
    void authenticate(HttpServletRequest request, HttpServletResponse response, String username)
            throws UserNotFoundException, OperationFailedException;
}
