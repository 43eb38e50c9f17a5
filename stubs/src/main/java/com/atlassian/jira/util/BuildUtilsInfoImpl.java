// Stand-in for the host's API (issue tracker): only the members this project calls.
package com.atlassian.jira.util;

import java.util.Arrays;

/** The stand-in host's version. */
public class BuildUtilsInfoImpl implements BuildUtilsInfo {

    private static final String VERSION = "9.12.2";

    @Override
    public String getVersion() {
        return VERSION;
    }

    @Override
    public int[] getVersionNumbers() {
        return Arrays.stream(VERSION.split("\\.")).mapToInt(Integer::parseInt).toArray();
    }

    @Override
    public String getCurrentBuildNumber() {
        return "912002";
    }
}
