/*
 * Scheduled job that downloads IDP metadata with an HTTP GET and hands it back to
 * MoMetadataRefreshService for saving, using the service and IDP config from the job data map.
 */
package com.lanvirio.sso.saml.jira.schedulers;

import com.atlassian.sal.api.scheduling.PluginJob;
import com.lanvirio.sso.saml.dto.MoIDPConfig;
import com.lanvirio.sso.saml.jira.MoPluginConstants;
import com.lanvirio.sso.saml.utils.MoHttpUtils;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MoMetadataRefreshTask implements PluginJob {
    private static Log LOGGER = LogFactory.getLog(MoMetadataRefreshTask.class);

    @Override
    public void execute(Map<String, Object> jobDataMap) {
        LOGGER.info("Refreshing Metadata.");
        try {
            MoMetadataRefreshService service = (MoMetadataRefreshService) jobDataMap
                    .get(MoMetadataRefreshService.KEY);

            MoIDPConfig idpConfig = (MoIDPConfig) jobDataMap
                    .get(MoMetadataRefreshService.IDP_KEY);

            // Both entries must be present; the placeholder job from createARescheduler carries
            // nulls and so does nothing.
            if (service != null && idpConfig != null) {
                String metadataUrl = service.getMetadataURL(idpConfig);
                LOGGER.debug("Metadata URL received " + metadataUrl);
                // A blank or null response is skipped, leaving the stored configuration as it was.
                String metadata = MoHttpUtils.sendGetRequest(metadataUrl);
                if (StringUtils.isNotBlank(metadata)) {
                    if(idpConfig!=null) {
                        LOGGER.debug("IDP config not null ID" + idpConfig.getId() + " name " + idpConfig.getIdpName());
                        // The config's own ID and name select which IDP the metadata updates.
                        service.saveSettings(idpConfig.getId(),idpConfig.getIdpName(),metadata);
                    }else{
                        LOGGER.debug("IDP config null");
                        service.saveSettings(MoPluginConstants.DEFAULT_IDP_ID.getKey(),"IDP",metadata);
                    }
                }
            }
        } catch (Throwable t) {
            // Any failure, including one from the HTTP request, is printed and logged and is not
            // rethrown to the scheduler.
            t.printStackTrace();
            LOGGER.error("An error occurred while updating the metadata.", t);
        }
    }
}
