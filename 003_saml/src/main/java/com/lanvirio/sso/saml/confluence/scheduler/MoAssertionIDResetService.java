/*
 * Plugin service that uses the SAL PluginScheduler to run MoAssertionIDResetTask on a repeating
 * interval, clearing the stored assertion ID list. On start it gets the interval in hours from the
 * settings through MoSAMLUtils and schedules the job; on stop it removes the job. Each scheduling
 * puts the settings and this service into the job data map under SETTINGS_KEY and KEY, and the
 * task reads them back from there. Every schedule and unschedule call uses the same fixed job
 * name.
 */
package com.lanvirio.sso.saml.confluence.scheduler;

import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ConfluenceImport;
import com.atlassian.sal.api.lifecycle.LifecycleAware;
import com.atlassian.sal.api.scheduling.PluginScheduler;
import com.lanvirio.sso.saml.confluence.MoSAMLSettings;
import com.lanvirio.sso.saml.utils.MoSAMLUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@ExportAsService
public class MoAssertionIDResetService implements LifecycleAware {

    private static Logger LOGGER = LoggerFactory.getLogger(MoAssertionIDResetService.class);
    public static final String SETTINGS_KEY = MoAssertionIDResetService.class.getName() + ":settings";

    /**
     * Built from the task's class name, unlike the other two keys; the task reads it only through
     * this constant, so the exact text does not matter.
     */
    public static final String KEY = MoAssertionIDResetTask.class.getName() + ":instance";
    private static final String JOB_NAME = MoAssertionIDResetService.class.getName() + ":job";
    @ConfluenceImport
    private final PluginScheduler pluginScheduler;
    public MoSAMLSettings settings;

    /**
     * Holds 24 until a reschedule call overwrites it with the interval passed in.
     */
    private long resetIntervalInHours=24;

    @Autowired
    public MoAssertionIDResetService(MoSAMLSettings settings, PluginScheduler pluginScheduler) {
        this.settings = settings;
        this.pluginScheduler = pluginScheduler;
    }

    public void reschedule(MoSAMLSettings settings, int resetIntervalInHours) {
        LOGGER.debug("Rescheduling the  AssertionID Reset Service");
        this.resetIntervalInHours=resetIntervalInHours;
        String jobName = MoAssertionIDResetService.JOB_NAME;
        LOGGER.debug("job name in rescheduler in AssertionID reset Service :" +jobName);
        // The first run is set one minute from now.
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        cal.add(Calendar.MINUTE, 1);
        // The hours are widened to long before multiplying; e.g. 24 hours gives 86,400,000 ms.
        long resetIntervalInMiliseconds = Integer.toUnsignedLong(resetIntervalInHours) * 60 * 60 * 1000;
        LOGGER.debug("Reset Interval In Hours:"+resetIntervalInHours+"Reset Interval In MilliSeconds:"+resetIntervalInMiliseconds);
        // The anonymous HashMap subclass captures the settings argument and this service, and
        // MoAssertionIDResetTask casts both back from these keys.
        pluginScheduler.scheduleJob(jobName, MoAssertionIDResetTask.class, new HashMap<String, Object>() {{
            put(SETTINGS_KEY, settings);
            put(KEY, MoAssertionIDResetService.this);
        }}, cal.getTime(), resetIntervalInMiliseconds);
    }
    public void unschedule() {
        LOGGER.info("Unscheduling the AssertionIDList Reset Service");
        String jobName = MoAssertionIDResetService.JOB_NAME;
        LOGGER.debug("job name in unscheduler of Assertion ID Reset Service:" +jobName);
        try {
            pluginScheduler.unscheduleJob(jobName);
        } catch (IllegalArgumentException t) {
            LOGGER.error("No JOB exist. Can't unschedule.");
        } catch (Throwable t) {
            LOGGER.error("An Error Occured",t);
        }
    }
    @Override
    public void onStart() {
        LOGGER.debug("MoAssertionIDResetService onStart Called");
        try {

            if (settings != null) {
                // MoSAMLUtils maps the stored reset option and the custom value to the hour count
                // passed to reschedule.
                int interval=MoSAMLUtils.getAssertionIDResetInterval(settings.getResetAssertionIDListInterval(),settings.getCustomResetInterval());
                this.reschedule(settings,interval);
            } else {
                this.unschedule();
            }
        } catch (NullPointerException e) {
            LOGGER.error("An error occurred while calling onstart method for AssertionID reset service. "+ e.getMessage());
        }
    }

    @Override
    public void onStop() {
        LOGGER.info("MoAssertionIDResetService onStop Called");
        try {
            // When settings is null, nothing is unscheduled.
            if (settings != null)
                this.unschedule();
        } catch (NullPointerException e) {
            LOGGER.error("An error occurred while unscheduling AssertionID reset Cycle: "+ e.getMessage());
        }

    }
}
