// Stand-in for the host's API (issue tracker): only the members this project calls.
package com.atlassian.jira.config.util;

import java.io.File;

public interface JiraHome {

    File getDataDirectory();

    File getLogDirectory();
}
