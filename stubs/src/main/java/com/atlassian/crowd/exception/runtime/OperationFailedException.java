// Stand-in for the host's API (identity server): only the members this project calls.
package com.atlassian.crowd.exception.runtime;

public class OperationFailedException extends RuntimeException {
    public OperationFailedException(String message) {
        super(message);
    }
}
