// Stand-in for the host's API (issue tracker): only the members this project calls.
package com.atlassian.jira.exception;

public class CreateException extends Exception {

    public CreateException(String message) {
        super(message);
    }
}
