/*
 * Checks the SP public certificate's expiry once a day and stores the result in the settings. The
 * constructor registers this object as the runner for its key. onStart puts the first run at the
 * moment of start, with a one-day interval after it. Each runJob call parses the stored
 * certificate, saves its end date as text and sets the expired flag by comparing that date with
 * now.
 */
package com.lanvirio.sso.saml.bitbucket.schedulers;

import com.atlassian.sal.api.lifecycle.LifecycleAware;
import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.SchedulerServiceException;
import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.config.JobRunnerKey;
import com.atlassian.scheduler.config.Schedule;
import com.lanvirio.sso.saml.bitbucket.MoSAMLSettings;
import com.lanvirio.sso.saml.utils.MoSAMLUtils;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The daily SP certificate expiry check, scheduled when the plug-in starts: each run stores the days to the stored
 * SP public certificate's end date and whether it has expired.
 */
public class CertificateExpiryJobRunner implements JobRunner, CertificateExpiryCheck, LifecycleAware {

    private static Log LOGGER = LogFactory.getLog(CertificateExpiryJobRunner.class);
    private static final JobRunnerKey JOB_RUNNER_KEY = JobRunnerKey.of(CertificateExpiryJobRunner.class.getName());
    /**
     * A single fixed job id, so each call of reschedule replaces the one job rather than adding a
     * second one.
     */
    public static final JobId JOB_ID = JobId.of(JOB_RUNNER_KEY.toString());
    private final SchedulerService schedulerService;
    private final MoSAMLSettings settings;

    public CertificateExpiryJobRunner(SchedulerService schedulerService, MoSAMLSettings settings) {
        this.schedulerService = schedulerService;
        this.settings = settings;
        schedulerService.registerJobRunner(JOB_RUNNER_KEY, this);
    }

    @Override
    public void onStart() {
        // Divided by 1000 because reschedule takes seconds and multiplies back, so a start of 90
        // seconds becomes new Date(90000).
        reschedule(System.currentTimeMillis() / 1000);
    }

    @Override
    public void onStop() {
    }

    /** Replaces the job by one that runs first at start, in seconds since the epoch, then every day. */
    @Override
    public void reschedule(Long start) {
        try {
            schedulerService.scheduleJob(JOB_ID, JobConfig.forJobRunnerKey(JOB_RUNNER_KEY)
                    .withSchedule(Schedule.forInterval(TimeUnit.DAYS.toMillis(1), new Date(start * 1000))));
        } catch (SchedulerServiceException e) {
            LOGGER.error("Could not schedule the certificate expiry check", e);
        }
    }

    @Override
    public JobRunnerResponse runJob(JobRunnerRequest request) {
        // The certificate is read again on every run, so a certificate replaced in the settings is
        // checked from the next run on.
        Date validTo = MoSAMLUtils.parseCertificate(settings.getPublicSPCertificate()).getNotAfter();
        settings.setSPCertExpireOn(validTo.toString());
        // The flag turns true only once now is strictly after the end date; at the exact end
        // instant it stays false.
        settings.setIsCertificateExpired(new Date().after(validTo));
        return null;
    }
}
