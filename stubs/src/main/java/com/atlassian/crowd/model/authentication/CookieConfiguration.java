// Stand-in for the host's API (identity server): only the members this project calls.
package com.atlassian.crowd.model.authentication;

/** The single-sign-on cookie's domain (blank: host only), secure flag and name. */
public class CookieConfiguration {
    private final String domain;
    private final boolean secure;
    private final String name;

    public CookieConfiguration(String domain, boolean secure, String name) {
        this.domain = domain;
        this.secure = secure;
        this.name = name;
    }

    public String getDomain() {
        return domain;
    }

    public boolean isSecure() {
        return secure;
    }

    public String getName() {
        return name;
    }
}
