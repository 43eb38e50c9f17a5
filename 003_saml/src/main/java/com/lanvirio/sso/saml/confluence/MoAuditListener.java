/*
 * Turns plugin application events into audit rows. onApplicationEvent filters events by class
 * name, parses the event source's toString() as JSON, and hands the fields to MoAuditService.add
 * together with the handling time. A payload that fails to parse is logged and dropped, so no row
 * is written for it.
 */
package com.lanvirio.sso.saml.confluence;

import com.atlassian.json.jsonorg.JSONException;
import com.atlassian.json.jsonorg.JSONObject;
import com.lanvirio.sso.saml.confluence.entity.MoLogEntityAo;

import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.stereotype.Component;

/**
 * Registered as a listener for every Spring application event. Only events whose class name
 * contains "com.lanvirio" are turned into audit rows.
 */
@Component
public class MoAuditListener  implements ApplicationListener {

    private static final Logger LOGGER = LoggerFactory.getLogger(MoAuditListener.class);
    private MoSAMLSettings settings;
    private MoAuditService moAuditService;
    private List<MoLogEntityAo> moLogEntityList;

    @Autowired
    MoAuditListener(MoSAMLSettings settings, MoAuditService moAuditService) {
        this.settings = settings;
        this.moAuditService = moAuditService;
    }

    @Override
    public void onApplicationEvent(ApplicationEvent applicationEvent) {
        // Class.toString() yields "class " plus the fully qualified name, so any event class whose
        // package or name contains com.lanvirio passes this check.
        if(!StringUtils.contains(applicationEvent.getClass().toString(), "com.lanvirio")){
            return;
        }
        Object obj = applicationEvent.getSource();
        // The source's toString() must be a JSON object text; a null source throws
        // NullPointerException here, outside the try.
        String auditDataString = obj.toString();
        // The timestamp is taken when the event is handled and stored as Date.toString() text in
        // the server's default time zone.
        Date date = new Date();
        String details = "";
        String resolution = "";
        String errorCode = "";

        try {
            // getString throws JSONException for a missing key. A payload lacking any of the five
            // common keys, or an Error payload lacking details, resolution or errorCode, therefore
            // writes no row.
            JSONObject auditData = new JSONObject(auditDataString);
            String user = auditData.getString("user");
            String ipAddress = auditData.getString("ipAddress");
            String message = auditData.getString("message");
            String type = auditData.getString("type");
            String action = auditData.getString("action");
            // Only the exact, case-sensitive type "Error" reads the three extra keys; every other
            // type stores empty strings for them.
            if(StringUtils.equals(type, "Error")) {
                details = auditData.getString("details");
                resolution = auditData.getString("resolution");
                errorCode = auditData.getString("errorCode");
            }
            moAuditService.add(user, ipAddress, date.toString(), action, type, message, errorCode, details, resolution);
        } catch (JSONException e) {
            LOGGER.error("Error occurred while listening to audit event");
        }
    }
}
