// Stand-in for the host's API (identity server): only the members this project calls.
package com.atlassian.crowd.event.user;

import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.model.application.Application;
import com.atlassian.crowd.model.user.User;

public class UserAuthenticatedEvent {
    private final Object source;
    private final Directory directory;
    private final Application application;
    private final User user;

    public UserAuthenticatedEvent(Object source, Directory directory, Application application, User user) {
        this.source = source;
        this.directory = directory;
        this.application = application;
        this.user = user;
    }

    public Object getSource() {
        return source;
    }

    public Directory getDirectory() {
        return directory;
    }

    public Application getApplication() {
        return application;
    }

    public User getUser() {
        return user;
    }
}
