// Stand-in for the host's API (identity server): only the members this project calls.
package com.atlassian.crowd.exception.runtime;

public class UserNotFoundException extends RuntimeException {
    public UserNotFoundException(String message) {
        super(message);
    }
}
