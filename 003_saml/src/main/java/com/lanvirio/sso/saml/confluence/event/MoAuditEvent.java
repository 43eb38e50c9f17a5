/*
 * Spring application event that carries only its source object and adds no fields or behavior to
 * ApplicationEvent.
 */
package com.lanvirio.sso.saml.confluence.event;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationEvent;

public class MoAuditEvent extends ApplicationEvent {

    private static final Logger LOGGER = LoggerFactory.getLogger(MoAuditEvent.class);


    public MoAuditEvent(Object source) {
        super(source);
    }
}
