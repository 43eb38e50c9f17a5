// Stand-in for the host's API (identity server): only the members this project calls.
package com.atlassian.crowd.manager.application;

import com.atlassian.crowd.exception.UserNotFoundException;
import com.atlassian.crowd.model.application.Application;
import com.atlassian.crowd.model.user.User;

public interface ApplicationService {
    boolean isUserAuthorised(Application application, String username);

    User findUserByName(Application application, String name) throws UserNotFoundException;
}
