/*
 * Carries out one scheduled metadata refresh. It reads the service and the IdP config that
 * MoMetadataRefreshService placed in the job data map. It fetches metadata with an HTTP GET from
 * the URL the service resolves, then passes any non-blank result to service.saveSettings for
 * parsing. Jobs whose map holds null entries, such as the hourly default job, do nothing. Every
 * throwable is caught, logged and printed, so no failure leaves execute.
 */
package com.lanvirio.sso.saml.confluence.scheduler;

import com.atlassian.sal.api.scheduling.PluginJob;
import com.lanvirio.sso.saml.confluence.MoConstants;
import com.lanvirio.sso.saml.dto.MoIDPConfig;
import com.lanvirio.sso.saml.utils.MoHttpUtils;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MoMetadataRefreshTask implements PluginJob {
    private static Logger LOGGER = LoggerFactory.getLogger(MoMetadataRefreshTask.class);

    /**
     * This function runs periodically, based on the custom intervals set by the user,
     * to perform the metadata refresh operation, i.e. sends a request to the IdP,
     * for the metadata set by the user.
     *
     * @param jobDataMap includes {@link MoMetadataRefreshService#KEY}
     */
    @Override
    public void execute(Map<String, Object> jobDataMap) {
        LOGGER.info("IdP Metadata Refresh Task called.");
        try {
            MoMetadataRefreshService service = (MoMetadataRefreshService) jobDataMap.get(MoMetadataRefreshService.KEY);
            MoIDPConfig idpConfig = (MoIDPConfig) jobDataMap.get(MoMetadataRefreshService.IDP_KEY);
            // The default job from createARescheduler stores null under both keys, so it stops
            // here.
            if (service != null && idpConfig != null) {

                // With a non-null config, getMetadataURL returns the config's input URL rather
                // than the URL in the global settings.
                String metadataUrl = service.getMetadataURL(idpConfig);
                LOGGER.debug("Metadata URL received " + metadataUrl);
                String metadata = MoHttpUtils.sendGetRequest(metadataUrl);
                LOGGER.debug("Metadata URL = " + metadataUrl + " Metadata from URL " + metadata);
                // A blank or empty response leaves the saved IdP settings unchanged.
                if (StringUtils.isNotBlank(metadata)) {
                    if(idpConfig != null){
                        LOGGER.debug("IDP config not null ID" +idpConfig.getId() +" name "+idpConfig.getIdpName() );
                        // saveSettings passes the IdP's own id and name to
                        // MoPluginHandler.configureFromMetadata, so the metadata updates only that
                        // IdP.
                        service.saveSettings(idpConfig.getId(),idpConfig.getIdpName(), metadata);
                    }else{
                        LOGGER.debug("IDP config null");
                        service.saveSettings(MoConstants.MoPluginConstants.DEFAULT_IDP_ID.getKey(),"IDP", metadata);
                    }                    
                }
            }
        } catch (Throwable t) {
            LOGGER.error("An error occurred while updating metadata " + t);
            t.printStackTrace();
        }
    }


}
