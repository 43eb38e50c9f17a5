/*
 * Runs one metadata refresh. It reads the IDPConfig that the scheduler stored under
 * MetadataRefreshScheduler.IDP_ID, fetches that provider's metadata URL over HTTP and passes
 * non-blank metadata to PluginConfigService.configureFromMetadata. With no config in the
 * parameters, it falls back to the default IdP id, the name "IDP" and the metadata URL from the
 * settings. Any Throwable is logged and reported to the scheduler as a failed run.
 */
package com.lanvirio.sso.saml.scheduler;

import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;
import com.atlassian.scheduler.config.JobConfig;
import com.lanvirio.sso.saml.model.IDPConfig;
import com.lanvirio.sso.saml.service.PluginConfigService;
import com.lanvirio.sso.saml.service.PluginSettingsService;
import com.lanvirio.sso.saml.utils.HttpUtils;

import lombok.AllArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Scanned
@AllArgsConstructor
public class MetadataRefreshTask implements JobRunner {

    private final static Logger log = LoggerFactory.getLogger(MetadataRefreshTask.class);

    private final PluginConfigService pluginConfigService;
    private final PluginSettingsService pluginSettingsService;

    @Override
    public JobRunnerResponse runJob(JobRunnerRequest jobRunnerRequest) {

        log.info("Running Metadata Refresh Task");
        try {
            JobConfig jobConfig = jobRunnerRequest.getJobConfig();
            // A parameter of another type throws ClassCastException, which the catch below reports
            // as a failed run.
            IDPConfig idpConfig = (IDPConfig) jobConfig.getParameters().get(MetadataRefreshScheduler.IDP_ID);
            String metadataUrl = "";
            String metadata = "";
            // These defaults are used only when no IDPConfig was stored.
            String idpId = "lanvirio.saml.DEFAULT_IDP_ID";
            String idpName = "IDP";

            if (idpConfig != null) {
                metadataUrl = idpConfig.getMetadataUrl();
                metadata = HttpUtils.sendGetRequest(metadataUrl);
                idpId = idpConfig.getIdpId();
                idpName = idpConfig.getIdpName();
            } else {
                metadataUrl = pluginSettingsService.getInputMetadataUrl();
                metadata = HttpUtils.sendGetRequest(metadataUrl);
            }

            // A blank or empty response leaves the existing configuration unchanged.
            if (StringUtils.isNotBlank(metadata)) {
                pluginConfigService.configureFromMetadata(idpId, idpName, metadata, Boolean.TRUE);
            }
        } catch (Throwable t) {
            t.printStackTrace();
            log.error("An error occurred while updating the metadata.", t);
            // Failures return a failed response, while a successful run returns null.
            return JobRunnerResponse.failed(t);
        }
        return null;
    }

}
