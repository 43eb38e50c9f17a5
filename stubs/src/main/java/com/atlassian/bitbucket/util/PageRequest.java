// Stand-in for the host's API (git server): only the members this project calls.
package com.atlassian.bitbucket.util;

/** Start and limit are read by the services that answer with a Page. */
public interface PageRequest {
    int getStart();
    int getLimit();
}
