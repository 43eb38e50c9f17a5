// Stand-in for the host's API (identity server): only the members this project calls.
package com.atlassian.crowd.util;

public interface I18nHelper {
    String getText(String key);
}
