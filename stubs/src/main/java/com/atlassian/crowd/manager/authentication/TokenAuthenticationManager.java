// Stand-in for the host's API (identity server): only the members this project calls.
package com.atlassian.crowd.manager.authentication;

import com.atlassian.crowd.exception.ApplicationNotFoundException;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.exception.UserNotFoundException;
import com.atlassian.crowd.model.application.Application;
import com.atlassian.crowd.model.authentication.UserAuthenticationContext;
import com.atlassian.crowd.model.token.Token;

public interface TokenAuthenticationManager {
    Token authenticateUserWithoutValidatingPassword(Application application, UserAuthenticationContext context)
            throws ApplicationNotFoundException, UserNotFoundException, OperationFailedException;
}
