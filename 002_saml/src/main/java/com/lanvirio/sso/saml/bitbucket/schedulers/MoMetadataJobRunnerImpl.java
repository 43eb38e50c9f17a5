/*
 * Keeps each IdP's metadata current by fetching its metadata URL on a timer. schedule adds a job
 * per IdP and deleteSchedule removes it, each under a job id built from the runner key and the IdP
 * id. schedule also passes the IdP id as a job parameter. When a job fires, runJob reads that
 * parameter back, loads the IdP's configuration and hands the fetched metadata to the plug-in
 * handler.
 */
package com.lanvirio.sso.saml.bitbucket.schedulers;

import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.SchedulerServiceException;
import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.config.JobRunnerKey;
import com.atlassian.scheduler.config.RunMode;
import com.atlassian.scheduler.config.Schedule;
import com.lanvirio.sso.saml.bitbucket.MoPluginHandler;
import com.lanvirio.sso.saml.dto.MoIDPConfig;
import com.lanvirio.sso.saml.utils.MoHttpUtils;

import java.io.Serializable;
import java.util.Collections;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The metadata refresh job: one scheduled job per IdP (job id = runner key + ":" + IdP id), all run by this
 * runner, which fetches the IdP's metadata URL again and updates its entity id and certificates.
 */
public class MoMetadataJobRunnerImpl implements JobRunner {

    private static Log LOGGER = LogFactory.getLog(MoMetadataJobRunnerImpl.class);
    private static final JobRunnerKey JOB_RUNNER_KEY = JobRunnerKey.of(MoMetadataJobRunnerImpl.class.getName());
    /**
     * Parameter key written by schedule and read by runJob; both must use the same key, or runJob
     * gets a null id.
     */
    private static final String IDP_ID = "idpID";
    private final SchedulerService schedulerService;

    public MoMetadataJobRunnerImpl(SchedulerService schedulerService) {
        this.schedulerService = schedulerService;
        schedulerService.registerJobRunner(JOB_RUNNER_KEY, this);
    }

    /** Replaces the IdP's job by one that runs every intervalInMinutes, first one interval from now. */
    public void schedule(String idpID, int intervalInMinutes) {
        // For example, 15 minutes gives 900000 ms, used both as the period and as the delay before
        // the first run.
        long interval = TimeUnit.MINUTES.toMillis(intervalInMinutes);
        try {
            // RUN_LOCALLY makes this a job of the current node only rather than a cluster-wide
            // persisted job.
            schedulerService.scheduleJob(jobId(idpID), JobConfig.forJobRunnerKey(JOB_RUNNER_KEY)
                    .withRunMode(RunMode.RUN_LOCALLY)
                    .withSchedule(Schedule.forInterval(interval, new Date(System.currentTimeMillis() + interval)))
                    .withParameters(Collections.<String, Serializable>singletonMap(IDP_ID, idpID)));
        } catch (SchedulerServiceException e) {
            LOGGER.error("Could not schedule the metadata refresh of IdP " + idpID, e);
        }
    }

    /** Removes the IdP's job; an IdP without one is left as it is. */
    public void deleteSchedule(String idpID) {
        try {
            schedulerService.unscheduleJob(jobId(idpID));
        } catch (IllegalArgumentException e) {
            LOGGER.debug("No metadata refresh job for IdP " + idpID);
        }
    }

    @Override
    public JobRunnerResponse runJob(JobRunnerRequest request) {
        String idpID = (String) request.getJobConfig().getParameters().get(IDP_ID);
        try {
            MoIDPConfig idpConfig = MoPluginHandler.constructIdpConfigObject(idpID);
            // When no configuration is found for the id, nothing is fetched and the run ends
            // without logging.
            if (idpConfig != null) {
                String metadata = MoHttpUtils.sendGetRequest(idpConfig.getIdpMetadataUrl());
                MoPluginHandler.configureFromMetadata(idpID, idpConfig.getIdpName(), metadata, true);
            }
        } catch (RuntimeException e) {
            // Any runtime failure of the fetch or the update is logged here instead of reaching
            // the scheduler, and the schedule itself is left in place.
            LOGGER.error("The metadata refresh of IdP " + idpID + " failed", e);
        }
        return null;
    }

    private static JobId jobId(String idpID) {
        // With an IdP id of idp2 this gives the runner key, a colon and idp2, so each IdP gets its
        // own job.
        return JobId.of(JOB_RUNNER_KEY + ":" + idpID);
    }
}
