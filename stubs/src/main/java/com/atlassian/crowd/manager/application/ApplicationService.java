// Stand-in for the host's API (identity server): only the members this project calls.
package com.atlassian.crowd.manager.application;

import com.atlassian.crowd.model.application.Application;

public interface ApplicationService {
    boolean isUserAuthorised(Application application, String username);
}
