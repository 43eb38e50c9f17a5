// Stand-in for the host's API (issue tracker, wiki): only the members this project calls.
package com.atlassian.seraph.service.rememberme;

public class DefaultRememberMeConfiguration {
    /** Remember-me cookies last two weeks. */
    public int getCookieMaxAgeInSeconds() {
        return 14 * 24 * 60 * 60;
    }
}
