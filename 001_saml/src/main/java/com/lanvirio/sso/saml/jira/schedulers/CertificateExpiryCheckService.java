package com.lanvirio.sso.saml.jira.schedulers;

import com.atlassian.sal.api.lifecycle.LifecycleAware;
import com.atlassian.sal.api.scheduling.PluginJob;
import com.atlassian.sal.api.scheduling.PluginScheduler;
import com.lanvirio.sso.saml.jira.MoSAMLSettings;
import com.lanvirio.sso.saml.utils.MoSAMLUtils;
import com.lanvirio.sso.saml.utils.MoSendAlert;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Schedules the daily SP certificate expiry check on startup: each run stores the days to the stored SP public
 * certificate's end date and whether it has expired, and mails the admins at 60, 30, 15, 2 and 1 days left.
 */
public class CertificateExpiryCheckService implements CertificateExpiryCheck, LifecycleAware {

    private static Log LOGGER = LogFactory.getLog(CertificateExpiryCheckService.class);
    public static final String KEY = CertificateExpiryCheckService.class.getName() + ":instance";
    private static final String JOB_NAME = CertificateExpiryCheckService.class.getName() + ":job";
    private final Long interval = 86400000L;
    private final PluginScheduler pluginScheduler;
    private final MoSAMLSettings moSAMLSettings;
    private final MoSendAlert moSendAlert;

    public CertificateExpiryCheckService(PluginScheduler pluginScheduler, MoSAMLSettings moSAMLSettings, MoSendAlert moSendAlert) {
        this.pluginScheduler = pluginScheduler;
        this.moSAMLSettings = moSAMLSettings;
        this.moSendAlert = moSendAlert;
    }

    public void onStart() {
        reschedule(System.currentTimeMillis() / 1000);
    }

    /** The first run is at reminderTime, in seconds since the epoch; then one a day. */
    public void reschedule(Long reminderTime) {
        LOGGER.debug("Rescheduling the certificate expiry check");
        pluginScheduler.scheduleJob(JOB_NAME, Task.class, new HashMap<String, Object>() {{
            put(KEY, CertificateExpiryCheckService.this);
        }}, new Date(reminderTime * 1000), interval);
    }

    public void onStop() {

    }

    private void check() {
        Date validTo = MoSAMLUtils.parseCertificate(moSAMLSettings.getPublicSPCertificate()).getNotAfter();
        moSAMLSettings.setSPCertExpireOn(validTo.toString());
        moSAMLSettings.scheduleCertificateExpiredMessage(validTo);
        long daysLeft = moSAMLSettings.getSPCertExpireOn();
        if (!moSAMLSettings.getIsCertificateExpired()
                && (daysLeft == 60 || daysLeft == 30 || daysLeft == 15 || daysLeft == 2 || daysLeft == 1)) {
            moSendAlert.sendMail();
        }
    }

    public static class Task implements PluginJob {
        public void execute(Map<String, Object> jobDataMap) {
            ((CertificateExpiryCheckService) jobDataMap.get(KEY)).check();
        }
    }
}
