/*
 * Active Objects entity for one log record stored as a table row: who acted, from which IP
 * address, when, the action and its type, a message, an error code, details and a resolution.
 * Every column is a string, including the date and time.
 */
package com.lanvirio.sso.saml.confluence.entity;

import com.atlassian.activeobjects.tx.Transactional;

import net.java.ao.Entity;

@Transactional
public interface MoLogEntityAo extends Entity {

    String getUser();
    void  setUser(String user);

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
