/*
 * Schedules and cancels periodic SAML metadata refresh jobs, one per identity provider, through
 * the platform SchedulerService. onStart registers MetadataRefreshTask as the runner for
 * JOB_RUNNER_KEY. It then schedules the default IdP's job when the settings have a metadata URL
 * and refresh enabled, and unschedules that job otherwise. It also schedules a job for each IdP in
 * the settings map that passes the same test. onStop unschedules those jobs and unregisters the
 * runner, and each job carries its IDPConfig as a parameter under IDP_ID for the task to read
 * back.
 */
package com.lanvirio.sso.saml.scheduler;

import com.atlassian.sal.api.lifecycle.LifecycleAware;
import com.atlassian.scheduler.SchedulerRuntimeException;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.SchedulerServiceException;
import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.config.JobRunnerKey;
import com.atlassian.scheduler.config.RunMode;
import com.atlassian.scheduler.config.Schedule;
import com.lanvirio.sso.saml.model.IDPConfig;
import com.lanvirio.sso.saml.service.PluginConfigService;
import com.lanvirio.sso.saml.service.PluginSettingsService;
import com.lanvirio.sso.saml.utils.SAMLUtils;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import lombok.AllArgsConstructor;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@AllArgsConstructor
public class MetadataRefreshScheduler implements LifecycleAware {

    private final static Logger log = LoggerFactory.getLogger(MetadataRefreshScheduler.class);

    /**
     * One runner key serves every IdP job; jobs differ only in their job id and parameters.
     */
    public static final JobRunnerKey JOB_RUNNER_KEY = JobRunnerKey
            .of(MetadataRefreshTask.class.getName().concat(":instance"));
    /**
     * Key of the IDPConfig in the job parameters, which MetadataRefreshTask reads with the same
     * constant; its text equals the default IdP's job name, but here it serves only as a map key.
     */
    public static final String IDP_ID = MetadataRefreshTask.class.getName() + ":idp";

    private final SchedulerService schedulerService;
    private final PluginConfigService pluginConfigService;
    private final PluginSettingsService pluginSettingsService;

    // Schedule the refresh metadata service
    public void rescheduleJob(int refreshTimeInterval, IDPConfig idpConfig) {
        log.info("Scheduling Crowd SAML Metadata Refresh Job for IDP: {}", idpConfig.getIdpId());
        try {
            String jobName = buildJobName(idpConfig.getIdpId());
            // The interval is taken as minutes, so 60 becomes 3,600,000 ms.
            long timeInterval = TimeUnit.MINUTES.toMillis(refreshTimeInterval);

            JobId jobId = JobId.of(jobName);

            Map<String, Serializable> jobData = createJobData(idpConfig);

            // RUN_LOCALLY means each node runs its own copy of the job. The first run is one
            // interval from now: a refresh saves the IdP, and that save schedules the job again.
            JobConfig jobConfig = JobConfig
                    .forJobRunnerKey(JOB_RUNNER_KEY)
                    .withRunMode(RunMode.RUN_LOCALLY)
                    .withSchedule(Schedule.forInterval(timeInterval, new Date(System.currentTimeMillis() + timeInterval)))
                    .withParameters(jobData);

            // The job id is derived from the IdP id, so scheduling the same IdP again targets the
            // same job; a scheduling failure is only logged and the caller is not told.
            schedulerService.scheduleJob(jobId, jobConfig);
        } catch (SchedulerServiceException e) {
            log.error("Error scheduling Crowd SAML Metadata Refresh Job for IDP: {}", idpConfig.getIdpId(), e);
        }

    }

    // Unschedule The Service
    public void unscheduleJob(String idpId) {
        log.info("Unscheduling Crowd SAML Metadata Refresh Job for IDP: {}", idpId);

        String jobName = buildJobName(idpId);
        JobId jobId = JobId.of(jobName);

        try {
            // An id with no job raises IllegalArgumentException, which is logged as a warning
            // below.
            schedulerService.unscheduleJob(jobId);
        } catch (IllegalArgumentException e) {
            log.warn("No job exists with ID: {}. Cannot unschedule Job.", jobId);
        } catch (Exception e) {
            // Catch any other unexpected exceptions
            log.error("Error unscheduling job with ID: {} for IDP: {}", jobId, idpId, e);
        }
    }

    /**
     * The default IdP id maps to the bare name ending in ":idp"; any other id is appended, so
     * "abc" gives "...MetadataRefreshTask:idp:abc", and a null id throws NullPointerException.
     */
    private String buildJobName(String idpId) {
        if (idpId.equals("lanvirio.saml.DEFAULT_IDP_ID")) {
            return MetadataRefreshTask.class.getName() + ":idp";
        } else {
            return MetadataRefreshTask.class.getName() + ":idp:" + idpId;
        }
    }

    private Map<String, Serializable> createJobData(IDPConfig idpConfig) {
        Map<String, Serializable> jobData = new HashMap<>();
        // Key is the one read by MetadataRefreshTask. Value is config
        jobData.put(IDP_ID, (Serializable) idpConfig);

        return jobData;
    }

    // called when onStart of PLugin
    public void onStart() {
        log.info("MoMetadataRefreshService onStart Called");

        try {
            // The runner is registered before any job with its key is scheduled below.
            schedulerService.registerJobRunner(JOB_RUNNER_KEY,
                    new MetadataRefreshTask(pluginConfigService, pluginSettingsService));

            IDPConfig idpConfig = null;
            // The null check guards only this branch; getIdpMap below would still throw
            // NullPointerException, which is caught and logged.
            if (pluginSettingsService != null
                    && StringUtils.isNotBlank(pluginSettingsService.getInputMetadataUrl())
                    && BooleanUtils.toBoolean(pluginSettingsService.getRefreshMetadata())) {

                // The resulting value goes to rescheduleJob, which treats it as minutes.
                int interval = SAMLUtils.getMetadataRefreshInterval(
                        pluginSettingsService.getRefreshInterval(),
                        pluginSettingsService.getCustomRefreshInterval(),
                        pluginSettingsService.getCustomRefreshIntervalUnit());

                idpConfig = pluginConfigService.buildIdpConfigForIdpId("lanvirio.saml.DEFAULT_IDP_ID");
                rescheduleJob(interval, idpConfig);
            } else {
                log.debug("onStart-scheduling and unscheduling Refresh Metadata Task");
                // Removes any default-IdP job when its refresh is off or its metadata URL is
                // blank.
                unscheduleJob("lanvirio.saml.DEFAULT_IDP_ID");
            }
            HashMap<String, String> idpMap = pluginSettingsService.getIdpMap();
            // IdPs in the map are only scheduled here; an IdP that fails the test gets no
            // unschedule call at startup.
            for (String idpID : idpMap.keySet()) {
                idpConfig = pluginConfigService.buildIdpConfigForIdpId(idpID);
                if (idpConfig != null && StringUtils.isNotBlank(idpConfig.getMetadataUrl()) && BooleanUtils.toBoolean(idpConfig.getRefreshMetadata())) {
                    int interval = SAMLUtils.getMetadataRefreshInterval(idpConfig.getRefreshInterval(), idpConfig.getCustomRefreshInterval(), idpConfig.getCustomRefreshIntervalUnit());
                    rescheduleJob(interval, idpConfig);
                }
            }
        } catch (NullPointerException e) {
            // Only these three exception types are handled, and one of them thrown mid-loop skips
            // the remaining IdPs.
            log.error("An error occurred while rescheduling Refresh From Metadata Cycle: ", e);
        } catch (IllegalArgumentException e) {
            log.error("An illegal argument was passed during the scheduling process: ", e);
        } catch (SchedulerRuntimeException schedulerRuntimeException) {
            log.error("A scheduling error occurred: ", schedulerRuntimeException);
        }
    }

    public void onStop() {
        log.info("MoMetadataRefreshService onStop Called");
        try {
            IDPConfig idpConfig = null;
            // The default job is removed only when the settings currently pass the same test that
            // onStart uses for scheduling it.
            if (pluginSettingsService != null && StringUtils.isNotBlank(pluginSettingsService.getInputMetadataUrl()) && BooleanUtils.toBoolean(pluginSettingsService.getRefreshMetadata())) {
                unscheduleJob("lanvirio.saml.DEFAULT_IDP_ID");
            }
            HashMap<String, String> idpMap = pluginSettingsService.getIdpMap();
            for (String idpID : idpMap.keySet()) {
                idpConfig = pluginConfigService.buildIdpConfigForIdpId(idpID);
                if (idpConfig != null && StringUtils.isNotBlank(idpConfig.getMetadataUrl()) && BooleanUtils.toBoolean(idpConfig.getRefreshMetadata())) {
                    unscheduleJob(idpID);
                }
            }

            // The runner is unregistered last, after the jobs that use it have been unscheduled.
            schedulerService.unregisterJobRunner(JOB_RUNNER_KEY);
        } catch (NullPointerException e) {
            log.error("An error occurred while rescheduling Refresh From Metadata Cycle: ", e);
        } catch (IllegalArgumentException e) {
            log.error("An illegal argument was passed during the scheduling process: ", e);
        } catch (SchedulerRuntimeException schedulerRuntimeException) {
            log.error("A scheduling error occurred: ", schedulerRuntimeException);
        }
    }

}
