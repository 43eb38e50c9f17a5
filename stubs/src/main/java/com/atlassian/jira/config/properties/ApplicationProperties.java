// Stand-in for the host's API (issue tracker): only the members this project calls.
package com.atlassian.jira.config.properties;

public interface ApplicationProperties {

    String getString(String key);
}
