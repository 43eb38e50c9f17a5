// Stand-in for the host's API (issue tracker): only the members this project calls.
package com.atlassian.jira.application;

import com.atlassian.application.api.ApplicationKey;

public final class ApplicationKeys {

    public static final ApplicationKey CORE = ApplicationKey.valueOf("core");
    public static final ApplicationKey SOFTWARE = ApplicationKey.valueOf("software");
    public static final ApplicationKey SERVICE_DESK = ApplicationKey.valueOf("service-desk");

    private ApplicationKeys() {
    }
}
