// Stand-in for the host's API (issue tracker): only the members this project calls.
package com.atlassian.jira.bc.security.login;

public interface LoginInfo {

    Long getLoginCount();
}
