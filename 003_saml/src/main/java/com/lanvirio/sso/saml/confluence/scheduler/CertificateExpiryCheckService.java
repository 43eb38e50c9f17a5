/*
 * Keeps the stored SP certificate expiry up to date: on startup it schedules a SAL plugin job that
 * runs at once and then every 24 hours. The job data carries this service under KEY, so the static
 * Task, which the scheduler creates itself, can call check on it. Each check parses the stored
 * public SP certificate, saves the certificate's end date as text, and passes that date to the
 * settings to schedule the expiry message.
 */
package com.lanvirio.sso.saml.confluence.scheduler;

import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ConfluenceImport;
import com.atlassian.sal.api.lifecycle.LifecycleAware;
import com.atlassian.sal.api.scheduling.PluginJob;
import com.atlassian.sal.api.scheduling.PluginScheduler;
import com.lanvirio.sso.saml.confluence.MoSAMLSettings;
import com.lanvirio.sso.saml.utils.MoSAMLUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Schedules the daily SP certificate expiry check on startup: each run stores the days to the stored SP public
 * certificate's end date and whether it has expired.
 */
@Component
@ExportAsService
public class CertificateExpiryCheckService implements CertificateExpiryCheck, LifecycleAware {

    private static Logger LOGGER = LoggerFactory.getLogger(CertificateExpiryCheckService.class);
    /**
     * Job-data key under which reschedule stores this instance for Task to find.
     */
    public static final String KEY = CertificateExpiryCheckService.class.getName() + ":instance";
    public static final String JOB_NAME = CertificateExpiryCheckService.class.getName() + ":job";

    private final MoSAMLSettings settings;
    @ConfluenceImport
    private final PluginScheduler pluginScheduler;

    @Autowired
    CertificateExpiryCheckService(MoSAMLSettings settings, PluginScheduler pluginScheduler) {
        this.settings = settings;
        this.pluginScheduler = pluginScheduler;
    }

    /** The first run is at epochTimeInSeconds, then one a day. */
    public void reschedule(Long epochTimeInSeconds) {
        LOGGER.debug("Rescheduling the certificate expiry check");
        // The anonymous HashMap subclass puts this instance into the job data. Seconds are
        // multiplied by 1000 to build the Date, and 86400000 ms is the 24-hour repeat interval. A
        // null argument fails on unboxing.
        pluginScheduler.scheduleJob(JOB_NAME, Task.class, new HashMap<String, Object>(){{
            put(KEY, CertificateExpiryCheckService.this);
        }}, new Date(epochTimeInSeconds * 1000), 86400000L);
    }

    @Override
    public void onStart() {
        // Whole seconds of the current time, so the first run is due at once.
        reschedule(System.currentTimeMillis() / 1000);
    }

    @Override
    public void onStop() {
    }

    private void check() {
        // Takes the certificate's notAfter date; Date.toString formats it in the JVM's default
        // time zone.
        Date validTo = MoSAMLUtils.parseCertificate(settings.getPublicSPCertificate()).getNotAfter();
        settings.setSPCertExpireOn(validTo.toString());
        settings.scheduleCertificateExpiredMessage(validTo);
    }

    /**
     * Gets the service from the job data instead of by injection.
     */
    public static class Task implements PluginJob {
        @Override
        public void execute(Map<String, Object> jobDataMap) {
            ((CertificateExpiryCheckService) jobDataMap.get(KEY)).check();
        }
    }
}
