/*
 * Plugin service that schedules MoAuditLogRefreshTask through the SAL PluginScheduler, so the
 * audit log is trimmed on a cycle measured in days and read from MoSAMLSettings. onStart schedules
 * the job when settings exist and onStop removes it. The job data map carries this service under
 * KEY and the MoAuditService under AUDIT_SERVICE_KEY, and the task returns early if either is
 * missing. All scheduling uses one fixed job name.
 */
package com.lanvirio.sso.saml.confluence.scheduler;

import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ConfluenceImport;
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

@Component
@ExportAsService
public class MoAuditLogRefreshService implements LifecycleAware, Serializable{

    private static Logger LOGGER = LoggerFactory.getLogger(MoAuditLogRefreshService.class);
    public static final String KEY = MoAuditLogRefreshService.class.getName() + ":instance";
    public static final String AUDIT_SERVICE_KEY = MoAuditLogRefreshTask.class.getName()+":auditservice";
    private static final String JOB_NAME = MoAuditLogRefreshService.class.getName() + ":job";

    private final MoSAMLSettings settings;
    @ConfluenceImport
    private final PluginScheduler pluginScheduler;
    private final MoAuditService moAuditService;

    @Autowired
    MoAuditLogRefreshService(MoSAMLSettings settings,
                             PluginScheduler pluginScheduler,
                             MoAuditService moAuditService) {
        this.settings = settings;
        this.pluginScheduler = pluginScheduler;
        this.moAuditService = moAuditService;
    }

    public void reschedule() {
        LOGGER.info("Rescheduling the AuditLogRefreshCycle");
        String jobName = JOB_NAME;
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        // The first run is placed one full cycle from now; for example, a cycle of 7 starts in
        // seven days. A null cycle throws NullPointerException on unboxing, which onStart catches
        // and logs.
        Integer auditLogRefreshCycle = settings.getAuditLogRefreshCycle();
        cal.add(Calendar.DATE, auditLogRefreshCycle);
        // The product is computed in long. For example, 1 day gives
        // 86,400,000 ms, and 30 days gives 2,592,000,000 ms.
        Long refreshIntervalInMilliseconds = auditLogRefreshCycle * 24L * 60 * 60 * 1000;
        // The anonymous map captures this service and the audit service; the task looks both up by
        // these same keys.
        pluginScheduler.scheduleJob(jobName, MoAuditLogRefreshTask.class, new HashMap<String, Object>(){{
            put(KEY, MoAuditLogRefreshService.this);
            put(AUDIT_SERVICE_KEY, moAuditService);
        }},cal.getTime(), refreshIntervalInMilliseconds);
    }

    public void unschedule() {
        LOGGER.info("Unscheduled the lanviRio plugin SAML plugin's AuditLog Refresh Service");
        String jobName = JOB_NAME;
        LOGGER.debug("job name in unscheduler lanviRio plugin SAML plugin's Audit Log Refresh Service :" + jobName);
        try {
            pluginScheduler.unscheduleJob(jobName);
        } catch(IllegalArgumentException t) {
            LOGGER.error("No JOB exist. Can't unschedule.");
        } catch (Throwable t) {
            t.printStackTrace();
        }

    }

    @Override
    public void onStart() {
        LOGGER.debug("MoAuditLogRefreshService scheduler onStart Called");
        try {
            // The job is scheduled only when settings were injected; otherwise any job under the
            // name is removed.
            if (settings != null) {
                reschedule();
            } else {
                unschedule();
            }
        } catch (NullPointerException e) {
            LOGGER.error("An error occurred while calling onstart method for MoAuditLogRefreshService. " + e.getMessage());
        }
    }

    @Override
    public void onStop() {
        LOGGER.info("MoAuditLogRefreshService scheduler onStop Called");
        try {
            if (settings != null) {
                this.unschedule();
            }
        } catch (NullPointerException e) {
            LOGGER.error("An error occurred while unscheduling MoAuditLogRefreshService: " + e.getMessage());
        }
    }
}
