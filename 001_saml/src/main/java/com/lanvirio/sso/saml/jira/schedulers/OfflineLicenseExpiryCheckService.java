/*
 * Schedules a daily check of how close an offline license is to expiring. On plugin start, non
 * Data Center instances call reschedule. It registers OfflineLicenseExpiryCheckTask under a fixed
 * job name, first run now and then every interval. This service, the settings and the alert sender
 * are passed to the task through the job data map.
 */
package com.lanvirio.sso.saml.jira.schedulers;

import com.atlassian.sal.api.lifecycle.LifecycleAware;
import com.atlassian.sal.api.scheduling.PluginScheduler;
import com.lanvirio.sso.saml.jira.MoSAMLSettings;
import com.lanvirio.sso.saml.utils.MoSendAlert;

import java.util.Date;
import java.util.HashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class OfflineLicenseExpiryCheckService implements LifecycleAware {

    private MoSAMLSettings moSAMLSettings;
    private MoSendAlert moSendAlert;
    private PluginScheduler pluginScheduler;
    private final Log LOGGER = LogFactory.getLog(OfflineLicenseExpiryCheckService.class);
    public static final String KEY = OfflineLicenseExpiryCheckService.class.getName() + ":instance";
    private static final String JOB_NAME = OfflineLicenseExpiryCheckService.class.getName() + ":job";
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, so the job repeats once a day.
     */
    private final Long interval =  86400000L;

    public OfflineLicenseExpiryCheckService(PluginScheduler pluginScheduler, MoSAMLSettings moSAMLSettings, MoSendAlert moSendAlert) {
        this.pluginScheduler = pluginScheduler;
        this.moSAMLSettings = moSAMLSettings;
        this.moSendAlert = moSendAlert;
    }

    public void onStart() {
        if(!moSAMLSettings.getIsDataCenter()) {
            reschedule();
        }
    }

    public void reschedule() {
        LOGGER.debug("Rescheduling the Offline License Expiry check");
        // Reusing JOB_NAME means a repeated call registers the job under the same name rather than
        // a new one.
        pluginScheduler.scheduleJob(JOB_NAME,
                OfflineLicenseExpiryCheckTask.class,
                new HashMap<String, Object>() {{
                    put(KEY, OfflineLicenseExpiryCheckService.this);
                    put("moSAMLSettings", moSAMLSettings);
                    put("moSendAlert", moSendAlert);
                }},
                    new Date(),
                    interval);
    }

    /**
     * Does nothing; the job is not unscheduled here.
     */
    public void onStop() {

    }
}
