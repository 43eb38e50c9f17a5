// Stand-in for the host's API (issue tracker): only the members this project calls.
package com.atlassian.jira.util;

public interface I18nHelper {

    String getText(String key);

    String getText(String key, String value1);
}
