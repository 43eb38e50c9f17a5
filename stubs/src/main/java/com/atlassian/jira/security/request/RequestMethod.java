// Stand-in for the host's API (issue tracker): only the members this project calls.
package com.atlassian.jira.security.request;

public enum RequestMethod {
    GET, POST
}
