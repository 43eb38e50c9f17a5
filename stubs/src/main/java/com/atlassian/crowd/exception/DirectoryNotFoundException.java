// Stand-in for the host's API (identity server): only the members this project calls.
package com.atlassian.crowd.exception;

public class DirectoryNotFoundException extends Exception {
    public DirectoryNotFoundException(String message) {
        super(message);
    }
}
