// Stand-in for the host's API (identity server): only the members this project calls.
package com.atlassian.crowd.embedded.api;

public interface CrowdDirectoryService {
    Directory findDirectoryById(long directoryId);
}
