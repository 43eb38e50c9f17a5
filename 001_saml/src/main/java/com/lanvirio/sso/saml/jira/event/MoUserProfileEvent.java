/*
 * Jira event that carries a parameter map for a user profile action; the map is stored as passed,
 * and getTime reports null.
 */
package com.lanvirio.sso.saml.jira.event;

import com.atlassian.jira.event.JiraEvent;

import java.util.Date;
import java.util.Map;

public class MoUserProfileEvent implements JiraEvent {

    Map<String, Object> params;

    public MoUserProfileEvent(Map<String, Object> source) {
        this.params = source;
    }

    @Override
    public Date getTime() {
        return null;
    }

    public Map<String, Object> getParams() {
        return params;
    }
}
