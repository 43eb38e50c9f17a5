// Stand-in for the host's API (issue tracker JSON utilities); written from the plug-ins' calls.
package com.atlassian.jira.util.json;

/** Checked: the plug-in declares and catches it around the reading and writing calls. */
public class JSONException extends Exception {

    public JSONException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
