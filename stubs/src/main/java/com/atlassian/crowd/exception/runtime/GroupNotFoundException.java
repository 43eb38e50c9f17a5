// Stand-in for the host's API (identity server): only the members this project calls.
package com.atlassian.crowd.exception.runtime;

public class GroupNotFoundException extends RuntimeException {
    public GroupNotFoundException(String message) {
        super(message);
    }
}
