/*
 * Keeps one recurring SAL plugin job that periodically empties the stored SAML assertion ID list.
 * On plugin start, onStart reads the reset interval from settings and schedules the job through
 * reschedule; on stop, or when settings are absent, the job is removed by name. The job data map
 * hands the settings and this service to MoAssertionIDResetTask, which the scheduler creates from
 * its class and which clears the list only when both are present.
 */
package com.lanvirio.sso.saml.jira.schedulers;

import com.atlassian.sal.api.lifecycle.LifecycleAware;
import com.atlassian.sal.api.scheduling.PluginScheduler;
import com.lanvirio.sso.saml.jira.MoSAMLSettings;
import com.lanvirio.sso.saml.utils.MoSAMLUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MoAssertionIDResetService implements LifecycleAware {

    private static Log LOGGER = LogFactory.getLog(MoAssertionIDResetService.class);

    /**
     * Map keys shared with MoAssertionIDResetTask; KEY is built from the task's class name and
     * SETTINGS_KEY from this class's name.
     */
    public static final String SETTINGS_KEY = MoAssertionIDResetService.class.getName()+":settings";
    public static final String KEY = MoAssertionIDResetTask.class.getName() + ":instance";
    /**
     * reschedule and unschedule both address the job by this single name.
     */
    private static final String JOB_NAME = MoAssertionIDResetService.class.getName()+ ":job";
    private final PluginScheduler pluginScheduler;
    public MoSAMLSettings settings;
    /**
     * Holds the last interval passed to reschedule and starts at 24 hours.
     */
    private long resetIntervalInHours= 24;



    public MoAssertionIDResetService(MoSAMLSettings settings, PluginScheduler pluginScheduler) {
        this.settings = settings;
        this.pluginScheduler = pluginScheduler;
    }


    public void reschedule(MoSAMLSettings settings, int resetIntervalInHours) {
        LOGGER.debug("Rescheduling the  AssertionID Reset Service");
        this.resetIntervalInHours= resetIntervalInHours;
        String jobName = JOB_NAME;
        LOGGER.debug("job name in rescheduler in AssertionID reset Service :"+ jobName);
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        // The first run is one minute from now, then the job repeats at every interval.
        cal.add(Calendar.MINUTE,1);
        // Converts hours to milliseconds, e.g. 24 * 60 * 60 * 1000 = 86,400,000.
        long resetIntervalInMiliseconds= Integer.toUnsignedLong(resetIntervalInHours*60*60*1000);
        LOGGER.debug("Reset Interval In Hours:"+resetIntervalInHours +"Reset Interval In MilliSeconds:"+ resetIntervalInMiliseconds);
        pluginScheduler.scheduleJob(jobName, MoAssertionIDResetTask.class,
                new HashMap<String, Object>() {
                    {
                        put(SETTINGS_KEY, settings);
                        put(KEY, MoAssertionIDResetService.this);

                    }
                }, cal.getTime(), resetIntervalInMiliseconds);
    }
    public void unschedule() {
        LOGGER.info("Unscheduling the AssertionIDList Reset Service");
        String jobName = JOB_NAME;
        LOGGER.debug("job name in unscheduler of Assertion ID Reset Service:"+ jobName);
        try {
            pluginScheduler.unscheduleJob(jobName);
        } catch (IllegalArgumentException t) {
            // The scheduler signals a missing job with IllegalArgumentException, which is only
            // logged; any other failure is printed, so unschedule does not throw.
            LOGGER.error("No JOB exist. Can't unschedule.");
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    @Override
    public void onStart() {
        LOGGER.debug("MoAssertionIDResetService onStart Called");

        try {
            if (settings != null ) {
                // Interval in hours, derived from the preset and custom reset settings.
                int interval = MoSAMLUtils.getAssertionIDResetInterval(settings.getResetAssertionIDListInterval(), settings.getCustomResetInterval());
                reschedule(settings, interval);
            } else {
                unschedule();
            }

        } catch (NullPointerException e) {
            LOGGER.error(
                    "An error occurred while calling onstart method for AssertionID reset service. " + e.getMessage());
        }
    }
    @Override
    public void onStop() {
        LOGGER.info("MoAssertionIDResetService onStop Called");
        try {
            if (settings != null) {
                unschedule();
            }
        } catch (NullPointerException e) {
            LOGGER.error("An error occurred while unscheduling AssertionID reset Cycle: " + e.getMessage());
        }
    }
}
