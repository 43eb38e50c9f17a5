// Stand-in for the host's API (issue tracker): only the members this project calls.
package com.atlassian.jira.util;

public interface BuildUtilsInfo {

    String getVersion();

    int[] getVersionNumbers();

    String getCurrentBuildNumber();
}
