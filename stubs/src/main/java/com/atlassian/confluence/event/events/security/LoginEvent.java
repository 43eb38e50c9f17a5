// Stand-in for the host's API (wiki): only the members this project calls.
package com.atlassian.confluence.event.events.security;

/** Published after a successful login. */
public class LoginEvent {
    private final Object source;
    private final String username;
    private final String sessionId;
    private final String remoteHost;
    private final String remoteIP;
    private final String loginSource;

    public LoginEvent(Object source, String username, String sessionId, String remoteHost, String remoteIP,
            String loginSource) {
        this.source = source;
        this.username = username;
        this.sessionId = sessionId;
        this.remoteHost = remoteHost;
        this.remoteIP = remoteIP;
        this.loginSource = loginSource;
    }
}
