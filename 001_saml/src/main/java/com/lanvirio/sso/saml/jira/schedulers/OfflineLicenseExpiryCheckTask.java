/*
 * Run by the plugin scheduler on each interval, it takes the settings and alert sender out of the
 * job data map. It emails an expiry notice when a non Data Center instance's offline license has
 * exactly 60, 30, 15, 2 or 1 days left.
 */
package com.lanvirio.sso.saml.jira.schedulers;

import com.atlassian.sal.api.scheduling.PluginJob;
import com.lanvirio.sso.saml.jira.MoSAMLSettings;
import com.lanvirio.sso.saml.utils.MoSendAlert;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class OfflineLicenseExpiryCheckTask implements PluginJob {

    private static Log LOGGER = LogFactory.getLog(OfflineLicenseExpiryCheckTask.class);

    public void execute(Map<String, Object> jobDataMap) {
        try {
            LOGGER.info("Starting Offline License Validator Task.");
            OfflineLicenseExpiryCheckService instance = (OfflineLicenseExpiryCheckService) jobDataMap.get(OfflineLicenseExpiryCheckService.KEY);
            MoSAMLSettings moSAMLSettings = (MoSAMLSettings) jobDataMap.get("moSAMLSettings");
            MoSendAlert moSendAlert = (MoSendAlert) jobDataMap.get("moSendAlert");

            Integer offlineLicenseExpiryDaysLeft = moSAMLSettings.getOfflineLicenseExpiryDaysLeft();

            // A negative count means already expired; 0 counts as not expired but is not a listed
            // value, so no mail is sent.
            boolean isOfflineLicenseExpired = offlineLicenseExpiryDaysLeft < 0;

            // Checked again at run time because the setting may differ from its value when the job
            // was scheduled.
            boolean isDataCenter = moSAMLSettings.getIsDataCenter();

            // Only exact matches trigger mail: 30 sends one, 29 sends none. With a daily interval,
            // each threshold matches on a single run.
            if(!isDataCenter && !isOfflineLicenseExpired
                && (offlineLicenseExpiryDaysLeft == 60 || offlineLicenseExpiryDaysLeft == 30
                    || offlineLicenseExpiryDaysLeft == 15 || offlineLicenseExpiryDaysLeft == 1 || offlineLicenseExpiryDaysLeft == 2)) {
                moSendAlert.sendEmailForOfflineLicensingExpiry();
                LOGGER.info("Sending email to JIRA System admin to inform about current offline License expiry ");
            }
        } catch (Exception e) {
            LOGGER.error("Error in executing the OfflineLicenseExpiryCheck Task " + e);
        }
    }
}
