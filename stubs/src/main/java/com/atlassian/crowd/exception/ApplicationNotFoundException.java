// Stand-in for the host's API (identity server): only the members this project calls.
package com.atlassian.crowd.exception;

public class ApplicationNotFoundException extends Exception {
    public ApplicationNotFoundException(String message) {
        super(message);
    }
}
