/*
 * Registers and schedules a license check that runs every week, once per cluster. onStart
 * registers UpdateLicenseTask for JOB_RUNNER_KEY and schedules the job when the license is
 * verified and is not an expired trial; otherwise it unschedules the job. onStop unschedules it.
 * The job parameters carry this service instance under KEY so the task can call unschedule(), and
 * the class implements Serializable so it can be stored there.
 */
package com.lanvirio.sso.saml.scheduler;

import com.atlassian.sal.api.lifecycle.LifecycleAware;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.SchedulerServiceException;
import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.config.JobRunnerKey;
import com.atlassian.scheduler.config.RunMode;
import com.atlassian.scheduler.config.Schedule;
import com.lanvirio.sso.saml.handler.PluginConfigHandler;
import com.lanvirio.sso.saml.service.PluginLicenseService;
import com.lanvirio.sso.saml.service.PluginSettingsService;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import lombok.AllArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@AllArgsConstructor
public class UpdateLicenseService implements LifecycleAware, Serializable {

    private final static Logger log = LoggerFactory.getLogger(UpdateLicenseService.class);
    /**
     * Key of this service instance in the job parameters, read back by UpdateLicenseTask.
     */
    public static final String KEY = UpdateLicenseTask.class.getName() + ":instance";
    public static final String SETTINGS_KEY = UpdateLicenseTask.class.getName() + ":settings";
    public static final String PLUGIN_HANDLER_KEY = UpdateLicenseTask.class.getName() + ":pluginHandler";
    /**
     * The job id is fixed, so only one license job exists under this id.
     */
    private static final JobId JOB_ID = JobId.of(UpdateLicenseTask.class.getName());
    private static final JobRunnerKey JOB_RUNNER_KEY = JobRunnerKey.of(UpdateLicenseTask.class.getName());
    private final SchedulerService schedulerService;
    private final PluginLicenseService pluginLicenseService;
    private final PluginSettingsService pluginSettingsService;
    private final PluginConfigHandler pluginConfigHandler;
    /**
     * 168 hours is seven days.
     */
    private final int resetIntervalInHours = 168; // one week

    public void onStart() {

        log.debug("License Scheduler on start called");
        try {
            schedulerService.registerJobRunner(JOB_RUNNER_KEY, new UpdateLicenseTask(pluginLicenseService, pluginConfigHandler, pluginSettingsService));
            // This reduces to verified && !(trial && expired): a verified full license schedules,
            // while a verified expired trial or an unverified license unschedules.
            if (pluginSettingsService.getLicenseVerified() && !(pluginSettingsService.getLicenseVerified() && pluginLicenseService.isTrialLicense() && pluginLicenseService.isLicenseExpired())) {
                schedule();
            } else {
                unschedule();
            }
        } catch (Exception e) {
            // Any exception, including one from registerJobRunner, is caught and only logged.
            log.error("An error occurred while Starting the scheduler service");
        }
    }

    public void onStop() {

        log.info("Scheduler onStop Called");
        try {
            unschedule();
        } catch (Exception e) {
            log.error("An error occurred while unscheduling : " + e.getMessage());
        }
    }

    public void schedule() {
        try {
            log.debug("Scheduling License service");

            Calendar cal = Calendar.getInstance();
            cal.setTime(new Date());
            // The first run is one minute from now.
            cal.add(Calendar.MINUTE, 1);

            // 168 * 60 * 60 * 1000 = 604,800,000 ms, which fits in an int, so the conversion keeps
            // that value.
            long resetIntervalInMiliseconds = Integer.toUnsignedLong(resetIntervalInHours * 60 * 60 * 1000);

            JobConfig jobConfig = JobConfig.forJobRunnerKey(JOB_RUNNER_KEY)
                    .withRunMode(RunMode.RUN_ONCE_PER_CLUSTER)
                    .withSchedule(Schedule.forInterval(resetIntervalInMiliseconds, cal.getTime()))
                    .withParameters(Map.of(KEY, this));

            schedulerService.scheduleJob(JOB_ID, jobConfig);

        } catch (SchedulerServiceException e) {
            log.error("Error scheduling Crowd SAML Licensing  Scheduler: {}", e);
        }
    }

    public void unschedule() {
        log.debug("Unscheduling License service");

        try {
            JobId jobId = JOB_ID;
            // A missing job raises IllegalArgumentException, handled below; other Throwables are
            // only printed.
            schedulerService.unscheduleJob(jobId);
        } catch (IllegalArgumentException t) {
            log.error("No JOB exist. Can't unschedule.");
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }
}
