// Stand-in for the host's API (identity server): only the members this project calls.
package com.atlassian.crowd.manager.directory;

public enum SynchronisationMode {
    INCREMENTAL
}
