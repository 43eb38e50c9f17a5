// Stand-in for the host's API (identity server): only the members this project calls.
package com.atlassian.crowd.service.authentication;

import com.atlassian.crowd.exception.ApplicationNotFoundException;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.exception.UserNotFoundException;
import com.atlassian.crowd.model.application.Application;
import com.atlassian.crowd.model.authentication.ValidationFactor;
import com.atlassian.crowd.model.token.AuthenticationToken;

import java.util.List;

public interface ApplicationAuthenticationService {
    /** Opens a session for the user in the application without a password. */
    AuthenticationToken authenticate(Application application, String username, List<ValidationFactor> validationFactors)
            throws ApplicationNotFoundException, UserNotFoundException, OperationFailedException;
}
