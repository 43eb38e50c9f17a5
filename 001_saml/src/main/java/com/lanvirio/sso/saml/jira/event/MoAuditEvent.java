/*
 * Spring application event for audit records; it carries only the source object given to the
 * constructor and no extra fields.
 */
package com.lanvirio.sso.saml.jira.event;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationEvent;

public class MoAuditEvent extends ApplicationEvent {

    private static final Logger LOGGER = LoggerFactory.getLogger(MoAuditEvent.class);
    public MoAuditEvent(Object source) {
        super(source);
    }
}
