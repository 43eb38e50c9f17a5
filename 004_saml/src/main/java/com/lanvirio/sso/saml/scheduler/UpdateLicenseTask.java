/*
 * Runs the periodic license check. It reads the UpdateLicenseService that was stored in the job
 * parameters and verifies the stored customer license key through PluginConfigHandler. If
 * verification fails, it deactivates and removes the customer account and unschedules the job. If
 * checkLicenseCondition fails, it also unschedules; exceptions are logged, and the run returns
 * null.
 */
package com.lanvirio.sso.saml.scheduler;

import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;
import com.atlassian.scheduler.config.JobConfig;
import com.lanvirio.sso.saml.handler.PluginConfigHandler;
import com.lanvirio.sso.saml.service.PluginLicenseService;
import com.lanvirio.sso.saml.service.PluginSettingsService;

import jakarta.annotation.Nullable;

import lombok.AllArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@AllArgsConstructor
public class UpdateLicenseTask implements JobRunner {

    private final static Logger log = LoggerFactory.getLogger(UpdateLicenseTask.class);

    private final PluginLicenseService pluginLicenseService;
    private final PluginConfigHandler pluginConfigHandler;
    private final PluginSettingsService pluginSettingsService;

    @Nullable
    @Override
    public JobRunnerResponse runJob(JobRunnerRequest jobRunnerRequest) {

        try {
            log.debug("Executing update License Task");
            JobConfig jobConfig = jobRunnerRequest.getJobConfig();
            // Without the service parameter, the run does nothing.
            UpdateLicenseService service = (UpdateLicenseService) jobConfig.getParameters().get(UpdateLicenseService.KEY);
            if (service != null) {

                Boolean verified = pluginConfigHandler.verifyLicense(pluginSettingsService, pluginSettingsService.getCustomerLicenseKey());
                // Unboxing a null result throws NullPointerException, which the catch below logs.
                if (!verified) {
                    log.error("License Verification Failed!!");
                    pluginConfigHandler.deactivateAndRemoveCustomerAccount();
                    service.unschedule();
                }
                // This check runs even after a failed verification, so one run can call unschedule
                // twice.
                if (!pluginLicenseService.checkLicenseCondition()) {
                    log.error("License condition failed-No. of user exceeded");
                    service.unschedule();
                }
                log.debug("Completed update License Task");
            }
        } catch (Exception e) {
            log.error("An error occurred while executing update license task" + e);
        }
        // Every path returns null, including after a caught exception.
        return null;
    }
}
