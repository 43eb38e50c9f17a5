/*
 * Runs as the scheduled job that downloads one provider's SAML metadata again. execute reads the
 * service and provider config that MoMetadataRefreshService put in the job data map. It fetches
 * the metadata URL with an HTTP GET and passes any non-blank text back to the service to store.
 */
package com.lanvirio.sso.saml.crowd.scheduler;

import com.atlassian.sal.api.scheduling.PluginJob;
import com.lanvirio.sso.saml.dto.MoIDPConfig;
import com.lanvirio.sso.saml.utils.MoHttpUtils;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MoMetadataRefreshTask implements PluginJob {

	private static Log LOGGER = LogFactory.getLog(MoMetadataRefreshTask.class);

	public MoMetadataRefreshTask() {

	}

	@Override
	public void execute(Map<String, Object> jobDataMap) {
		LOGGER.info("Refreshing Metadata.");

		try {
			MoMetadataRefreshService service = (MoMetadataRefreshService) jobDataMap
					.get(MoMetadataRefreshService.KEY);
			MoIDPConfig idpConfig = (MoIDPConfig) jobDataMap
					.get(MoMetadataRefreshService.IDP_KEY);

			// When either entry is null, as in the job built with empty data, the run does
			// nothing.
			if (service != null && idpConfig != null) {

				String metadataUrl = service.getMetadataURL(idpConfig);
				String metadata = MoHttpUtils.sendGetRequest(metadataUrl);
				if (StringUtils.isNotBlank(metadata)) {
					if (idpConfig != null) {
						LOGGER.debug("IDP config not null ID"+idpConfig.getId()+" name "+idpConfig.getIdpName());
						service.saveSettings(idpConfig.getId(), idpConfig.getIdpName(), metadata);
					} else {
						LOGGER.debug("IDP config null");
						service.saveSettings("lanvirio.saml.DEFAULT_IDP_ID", "IDP", metadata);
					}
				}
			}

		} catch (Throwable t) {
			t.printStackTrace();
			// Any failure, including a failed fetch, is logged, and the next scheduled run tries
			// again.
			LOGGER.error("An error occurred while updating the metadata.", t);
		}

	}
}
