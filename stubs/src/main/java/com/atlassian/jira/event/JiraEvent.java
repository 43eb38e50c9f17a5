// Stand-in for the host's API (issue tracker): only the members this project calls.
package com.atlassian.jira.event;

import java.util.Date;

public interface JiraEvent {

    Date getTime();
}
