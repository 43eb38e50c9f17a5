// Stand-in for the host's API (issue tracker): only the members this project calls.
package com.atlassian.jira.exception;

public class PermissionException extends Exception {

    public PermissionException(String message) {
        super(message);
    }
}
