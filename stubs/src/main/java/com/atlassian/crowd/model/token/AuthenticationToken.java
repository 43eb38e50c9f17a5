// Stand-in for the host's API (identity server): only the members this project calls.
package com.atlassian.crowd.model.token;

public interface AuthenticationToken {
    long getDirectoryId();

    /** The token's value, as the single-sign-on cookie carries it. */
    String getRandomHash();
}
