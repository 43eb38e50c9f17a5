// Stand-in for the host's API (issue tracker): only the members this project calls.
package com.atlassian.jira.util;

import java.util.ArrayList;
import java.util.Collection;

public class ErrorCollection {

    private final Collection<String> errorMessages = new ArrayList<>();

    public void addErrorMessage(String message) {
        errorMessages.add(message);
    }

    public Collection<String> getErrorMessages() {
        return errorMessages;
    }
}
