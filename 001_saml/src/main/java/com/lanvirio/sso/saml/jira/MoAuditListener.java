/*
 * Turns Spring events whose class name contains com.lanvirio into audit rows. The event source's
 * string form is parsed as JSON, its fields are read, and MoAuditService.add stores them with the
 * time of receipt as text. The error fields are read only when the type is "Error"; other types
 * store empty strings. A parse failure or a missing key is logged, and the event then leaves no
 * row.
 */
package com.lanvirio.sso.saml.jira;

import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;
import com.lanvirio.sso.saml.jira.entity.MoLogEntity;

import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationListener;

public class MoAuditListener implements ApplicationListener {

    private static final Logger LOGGER = LoggerFactory.getLogger(MoAuditListener.class);

    private MoSAMLSettings settings;
    private MoAuditService moAuditService;
    private List<MoLogEntity> moLogEntityList;

    MoAuditListener(MoSAMLSettings settings, MoAuditService moAuditService) {
        this.settings = settings;
        this.moAuditService = moAuditService;
    }

    public void onApplicationEvent(ApplicationEvent applicationEvent) {
        // Spring delivers all events to a raw ApplicationListener, so an event whose class name
        // lacks com.lanvirio is ignored.
        if (!StringUtils.contains(applicationEvent.getClass().toString(), "com.lanvirio"))
            return;

        Object obj = applicationEvent.getSource();
        // The source's toString must yield JSON object text; anything else throws JSONException
        // and is caught below.
        String auditDataString = obj.toString();
        // The time is taken when the event arrives, not from the event, and is stored in
        // Date.toString form.
        Date date = new Date();
        String details = "";
        String resolution = "";
        String errorCode = "";

        try {
            JSONObject auditData = new JSONObject(auditDataString);
            // getString throws when a key is absent, so all five keys are required.
            String user = auditData.getString("user");
            String ipAddress = auditData.getString("ipAddress");
            String message = auditData.getString("message");
            String type = auditData.getString("type");
            String action = auditData.getString("action");

            // This match is exact and case-sensitive, so "error" would store empty details,
            // resolution and error code.
            if (StringUtils.equals(type, "Error")) {
                details = auditData.getString("details");
                resolution = auditData.getString("resolution");
                errorCode = auditData.getString("errorCode");
            }

            moAuditService.add(user, ipAddress, date.toString(), action, type, message, errorCode, details,
                    resolution);
        } catch (JSONException e) {
            // add runs only after every read succeeds, so a failed event writes no partial row.
            LOGGER.error("Error occurred while listening to audit event");
        }
    }
}
