/*
 * Trims excess audit log entries by scheduling MoAuditUpdateTask through the SAL PluginScheduler.
 * On startup, onStart turns off success logs in the settings and calls reschedule. Reschedule
 * registers the task to start five seconds later and repeat daily. It hands the task this service,
 * the audit service and the settings in the job data map. The task calls unschedule once it
 * finishes, so the job repeats only when a run fails before that point. When settings are null,
 * onStart unschedules the job instead.
 */
package com.lanvirio.sso.saml.confluence.scheduler;

import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.lifecycle.LifecycleAware;
import com.atlassian.sal.api.scheduling.PluginScheduler;
import com.lanvirio.sso.saml.confluence.MoAuditService;
import com.lanvirio.sso.saml.confluence.MoSAMLSettings;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * The class holds the scheduler action called by spring scanner.
 */
@Component
@ExportAsService
public class MoAuditUpdateService implements LifecycleAware, Serializable {

    private static Logger LOGGER = LoggerFactory.getLogger(MoAuditUpdateService.class);
    /**
     * Job data map keys; MoAuditUpdateTask reads each entry back by these exact strings, so both
     * sides must use the same constants.
     */
    public static final String KEY = MoAuditUpdateTask.class.getName() + ":instance";
    /**
     * The same name is used by reschedule and unschedule, so both act on one job.
     */
    public static final String JOB_NAME = MoAuditUpdateService.class.getName() + ":job";
    public static final String AUDIT_SERVICE_KEY = MoAuditUpdateService.class.getName() + ":auditservice";
    public static final String MO_SAML_SETTINGS = MoAuditUpdateService.class.getName() + ":samlsettings";

    private final MoSAMLSettings settings;
    @ComponentImport
    private PluginScheduler pluginScheduler;
    private final MoAuditService moAuditService;

    @Autowired
    public MoAuditUpdateService(MoSAMLSettings settings, PluginScheduler pluginScheduler, MoAuditService moAuditService) {
        this.settings = settings;
        this.pluginScheduler = pluginScheduler;
        this.moAuditService = moAuditService;
    }

    /**
     * Function to reschedule the job.
     */
    public void reschedule() {

        LOGGER.debug("scheduling excess audit log deletion");
        String jobName = JOB_NAME;
        // The first run time is the current time plus 5 seconds.
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        cal.add(Calendar.SECOND, 5);
        // 86400000 ms is 24 × 60 × 60 × 1000, so the job repeats once a day.
        Long refreshIntervalInMilliseconds = Integer.toUnsignedLong(86400000);

        pluginScheduler.scheduleJob(
                jobName,
                MoAuditUpdateTask.class,
                new HashMap<String, Object>() {{
                    // The task needs this instance so it can unschedule its own job after
                    // trimming.
                    put(KEY, MoAuditUpdateService.this);
                    put(AUDIT_SERVICE_KEY, MoAuditUpdateService.this.moAuditService);
                    put(MO_SAML_SETTINGS, MoAuditUpdateService.this.settings);
                }},
                cal.getTime(),                          //start in 5 seconds
                refreshIntervalInMilliseconds      //repeat interval
        );
    }

    /**
     * Function to unschedule the job.
     */
    public void unschedule() {
        LOGGER.debug("job name in unscheduler lanviRio plugin SAML plugin's Audit Log Update Service :" + JOB_NAME);
        // The scheduler reports a missing job as an IllegalArgumentException, which is only
        // logged. Any other throwable is printed and swallowed, so callers such as the task and
        // onStart see no failure from unscheduleJob.
        try {
            pluginScheduler.unscheduleJob(JOB_NAME);
        } catch (IllegalArgumentException t) {
            LOGGER.error("No JOB exist. Can't unschedule.");
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    @Override
    public void onStart() {
        LOGGER.debug("MoAuditLogUpdateService scheduler onStart Called");
        try {
            if (settings != null){
                // Success logs are switched off on every start, before the cleanup job is queued.
                settings.setEnableSuccessLogs(Boolean.FALSE);
                reschedule();
            } else {
                unschedule();
            }
        } catch (NullPointerException e) {
            // A NullPointerException raised while starting is logged and does not stop plugin
            // startup.
            LOGGER.error("An error occurred while calling onstart method for MoAuditLogUpdateService. " + e.getMessage());
        }
    }

    /**
     * Stopping does not unschedule the job; it is removed only by unschedule.
     */
    @Override
    public void onStop() {

    }

}
