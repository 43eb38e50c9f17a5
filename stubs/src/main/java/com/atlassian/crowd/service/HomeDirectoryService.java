// Stand-in for the host's API (identity server): only the members this project calls.
package com.atlassian.crowd.service;

public interface HomeDirectoryService {
    String getLocalHome();
}
