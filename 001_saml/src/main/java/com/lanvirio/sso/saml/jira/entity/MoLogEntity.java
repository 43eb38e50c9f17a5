/*
 * Active Objects entity for one audit log row: user, IP address, date-time, action, type, message,
 * error code, details and resolution, each held as a plain string.
 */
package com.lanvirio.sso.saml.jira.entity;

import net.java.ao.Entity;

public interface MoLogEntity extends Entity {

    String getUser();
    void setUser(String user);

    String getIpAddress();
    void setIpAddress(String ipAddress);

    String getDateTime();
    void setDateTime(String dateTime);

    String getAction();
    void setAction(String action);

    String getType();
    void setType(String type);

    String getMessage();
    void setMessage(String message);

    String getErrorCode();
    void setErrorCode(String errorCode);

    String getDetails();
    void setDetails(String details);

    String getResolution();
    void setResolution(String resolution);
}
