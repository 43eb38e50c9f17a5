/*
 * Schedules a recurring SAL job that trims the audit log, with the period taken in days from the
 * settings' audit log refresh cycle. onStart schedules the job when settings are present and
 * otherwise unschedules it; onStop removes it. The job data map passes this service and the
 * MoAuditService to MoAuditLogRefreshTask, which does the trimming.
 */
package com.lanvirio.sso.saml.jira.schedulers;

import com.atlassian.sal.api.lifecycle.LifecycleAware;
import com.atlassian.sal.api.scheduling.PluginScheduler;
import com.lanvirio.sso.saml.jira.MoAuditService;
import com.lanvirio.sso.saml.jira.MoSAMLSettings;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MoAuditLogRefreshService implements LifecycleAware {

    private static Log LOGGER = LogFactory.getLog(MoAuditLogRefreshService.class);

    public static final String KEY = MoAuditLogRefreshService.class.getName() + ":instance";
    /**
     * Key built from the task's class name; the task reads the audit service back under it.
     */
    public static final String AUDIT_SERVICE_KEY = MoAuditLogRefreshTask.class.getName() + ":auditservice";
    private static final String JOB_NAME = MoAuditLogRefreshService.class.getName() + ":job";

    private final MoSAMLSettings settings;
    private final PluginScheduler pluginScheduler;
    private final MoAuditService moAuditService;

    /**
     * The constructor is package-private, so only code in this package can create the service.
     */
    MoAuditLogRefreshService(MoSAMLSettings settings, PluginScheduler pluginScheduler, MoAuditService moAuditService) {
        this.settings = settings;
        this.pluginScheduler = pluginScheduler;
        this.moAuditService = moAuditService;
    }

    public void reschedule() {
        LOGGER.info("Rescheduling the AuditLogRefreshCycle");
        String jobName = JOB_NAME;
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        // Cycle length in days; a null value fails on unboxing and ends in the
        // NullPointerException catch in onStart.
        Integer auditLogRefreshCycle = settings.getAuditLogRefreshCycle();

        // Unlike the metadata and assertion jobs, the first run comes one full cycle from now,
        // e.g. 7 days ahead for a 7-day cycle.
        cal.add(Calendar.DATE, auditLogRefreshCycle);
        // Converts days to milliseconds: a 1-day cycle gives 24 * 60 * 60 * 1000 = 86,400,000.
        Long refreshIntervalInMilliseconds = Integer.toUnsignedLong(auditLogRefreshCycle *24*60*60*1000);

        pluginScheduler.scheduleJob(jobName, MoAuditLogRefreshTask.class,
                new HashMap<String, Object>() {
                    {
                        put(KEY, MoAuditLogRefreshService.this);
                        put(AUDIT_SERVICE_KEY, MoAuditLogRefreshService.this.moAuditService);
                    }
                }, cal.getTime(), refreshIntervalInMilliseconds);
    }

    public void unschedule() {
        LOGGER.info("Unscheduling the AuditLog Refresh Service");
        String jobName = JOB_NAME;
        LOGGER.debug("job name in unscheduler of AuditLog Refresh Service :"+ jobName);
        try {
            pluginScheduler.unscheduleJob(jobName);
        } catch (IllegalArgumentException t) {
            // A missing job surfaces as IllegalArgumentException and is only logged; anything else
            // is printed.
            LOGGER.error("No JOB exist. Can't unschedule.");
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    @Override
    public void onStart() {
        LOGGER.debug("MoAuditLogRefreshService onStart Called");

        try {
            if (settings != null) {
                reschedule();
            } else {
                unschedule();
            }

        } catch (NullPointerException e) {
            LOGGER.error(
                    "An error occurred while calling onstart method for MoAuditLogRefreshService. " + e.getMessage());
        }
    }

    @Override
    public void onStop() {
        LOGGER.info("MoAuditLogRefreshService onStop Called");
        try {
            if (settings != null) {
                unschedule();
            }
        } catch (NullPointerException e) {
            LOGGER.error("An error occurred while unscheduling MoAuditLogRefreshService: " + e.getMessage());
        }
    }
}
