/*
 * Schedules and cancels periodic jobs that fetch each identity provider's SAML metadata and store
 * it. On plugin start it checks the default provider's settings and every entry of the IDP map.
 * For each one with a metadata URL and refresh turned on, it schedules a MoMetadataRefreshTask
 * whose data map carries this service and the provider config, and onStop cancels those jobs. The
 * task calls back into getMetadataURL and saveSettings. The default provider's job is named
 * JOB_NAME and every other provider's is JOB_NAME plus ":" and its ID, so scheduling and
 * cancelling must build the same name.
 */
package com.lanvirio.sso.saml.crowd.scheduler;

import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.lifecycle.LifecycleAware;
import com.atlassian.sal.api.scheduling.PluginScheduler;
import com.lanvirio.sso.saml.crowd.MoPluginHandler;
import com.lanvirio.sso.saml.crowd.MoSAMLSettings;
import com.lanvirio.sso.saml.dto.MoIDPConfig;
import com.lanvirio.sso.saml.utils.MoSAMLUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import javax.inject.Named;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * It's a scheduler wrapper service using which scheduler can be started from
 * anywhere in the module
 */

@Scanned
@Named
public class MoMetadataRefreshService implements LifecycleAware {
	private static Log LOGGER = LogFactory.getLog(MoMetadataRefreshService.class);

	/**
	 * KEY and IDP_KEY are the data-map keys MoMetadataRefreshTask uses to find this service and
	 * the provider config; the task reads them through these same constants.
	 */
	public static final String KEY = MoMetadataRefreshTask.class.getName() + ":" + "instance";

	private static final String JOB_NAME = MoMetadataRefreshService.class.getName() + ":" + "job";

	public static final String IDP_KEY = MoMetadataRefreshService.class.getName() + ":" + "idp";

	// settings to hold all metadata related details
	private final MoSAMLSettings settings;

	// pluginscheduler for the scheduling functionality
	@ComponentImport
	private final PluginScheduler pluginScheduler;

	// refresh interval

	private long refreshIntervalInMinutes = 60l;

	@Autowired
	public MoMetadataRefreshService(MoSAMLSettings settings, PluginScheduler pluginScheduler) {
		this.settings = settings;
		this.pluginScheduler = pluginScheduler;
	}

	// function to save the retrieved metadata in database settings
	public void saveSettings(String idpID, String idpName, String metadata) {
		LOGGER.debug("Metadata refresh saveSettings called");
		// Hands parsing and storing of the downloaded metadata to MoPluginHandler for the given
		// provider ID and name.
		MoPluginHandler.configureFromMetadata(idpID, idpName, metadata, true);
	
	}

	// function to reschedule the old job
	public void reschedule(int refreshIntervalInMinutes, MoIDPConfig idpConfig) {
		LOGGER.info("Rescheduling the refresh metadada");

		String jobName = JOB_NAME;
		// The exact default ID keeps the bare JOB_NAME; any other ID, e.g. "abc", gives JOB_NAME +
		// ":abc".
		if (!idpConfig.getId().equals("lanvirio.saml.DEFAULT_IDP_ID")) {
			jobName += ":" + idpConfig.getId();
		}
		this.refreshIntervalInMinutes = refreshIntervalInMinutes;
		final Calendar cal = Calendar.getInstance();
		cal.setTime(new Date());
		// The first run is one minute from now, and later runs repeat at the given interval.
		cal.add(Calendar.MINUTE, 1);

		// The product is computed in long, so it stays exact for any int minute count.
		// Example: 60 minutes gives 3,600,000 ms.
		long refreshIntervalInMiliseconds = refreshIntervalInMinutes * 60L * 1000L;

		pluginScheduler
				.scheduleJob(jobName, MoMetadataRefreshTask.class, new HashMap<String, Object>() {
					{
						// The task casts these two entries back, so they must stay a
						// MoMetadataRefreshService and a MoIDPConfig.
						put(KEY, MoMetadataRefreshService.this);
						put(IDP_KEY,idpConfig);
					}
				}, cal.getTime(), refreshIntervalInMiliseconds);
	}

	// function to unschedule the previous scheduled job
	public void unschedule(String idpID) {
		LOGGER.info("Unscheduling the refresh metadada");
		String jobName = JOB_NAME;
		
		// Here the default ID is matched ignoring case, while reschedule uses exact equals.
		if (!StringUtils.equalsIgnoreCase(idpID,"lanvirio.saml.DEFAULT_IDP_ID")) {
			jobName += ":" + idpID;
		}

		// Cancelling resets the reported interval to the 60-minute default.
		refreshIntervalInMinutes = 60l;

		try {
			pluginScheduler.unscheduleJob(jobName);
		} catch (IllegalArgumentException t) {
			LOGGER.error("No JOB exist. Can't unschedule.");

		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	// get metadata url from the IDP config, or from settings when no IDP is given
	public String getMetadataURL(MoIDPConfig idpConfig) {
		// A null config falls back to the single metadata URL held in settings.
		if(idpConfig==null ) {
			LOGGER.debug("IDP is null");
			return settings.getInputMetadataUrl();
		}
		LOGGER.debug("IDP not null");
		return idpConfig.getMetadataUrl();
	}

	/**
	 * Schedules the default job name with both data entries null, so the task skips its work on
	 * every run. The first run is 60 minutes ahead and the repeat is 3,600,000 ms, which is also
	 * 60 minutes.
	 */
	private void createARescheduler() {
		LOGGER.info("create Rescheduler the refresh metadada");

		String jobName = JOB_NAME;

		final Calendar cal = Calendar.getInstance();
		cal.setTime(new Date());
		cal.add(Calendar.MINUTE, 60);// default refresh interval is 60

		long refreshIntervalInMiliseconds = Integer.toUnsignedLong(3600000);

		pluginScheduler
				.scheduleJob(jobName, MoMetadataRefreshTask.class, new HashMap<String, Object>() {
					{
						put(KEY, null);
						put(IDP_KEY,null);
					}
				}, cal.getTime(), refreshIntervalInMiliseconds);
	}

	@Override
	public void onStart() {
		LOGGER.info("MoMetadataRefreshService onStart Called");

		try {
			int interval;
			MoIDPConfig idpConfig = null;
			if (settings != null && StringUtils.isNotBlank(settings.getInputMetadataUrl())
					&& BooleanUtils.toBoolean(settings.getRefreshMetadata())) {

				interval = MoSAMLUtils.getMetadataRefreshInterval(settings.getRefreshInterval(),
						settings.getCustomRefreshInterval(),
						settings.getCustomRefreshIntervalUnit());
				idpConfig = MoPluginHandler.constructIdpConfigObject("lanvirio.saml.DEFAULT_IDP_ID");
				reschedule(interval,idpConfig);
			}
			else {
				LOGGER.debug("onStart-scheduling and unscheduling Refresh Metadata Task");
				// Scheduling the default job and then cancelling it by the same name leaves no
				// default job running.
				createARescheduler();
				unschedule("lanvirio.saml.DEFAULT_IDP_ID");
			}

			// Providers in the IDP map are handled after the default one, each under its own job
			// name. A provider is skipped when its config is null, its URL is blank or refresh is
			// off.
			HashMap<String, String> idpMap = settings.getIdpMap();

			for (String idpID : idpMap.keySet()) {
				idpConfig = MoPluginHandler.constructIdpConfigObject(idpID);
				if (idpConfig != null && StringUtils.isNotBlank(idpConfig.getMetadataUrl())
						&& BooleanUtils.toBoolean(idpConfig.getRefreshMetadata())) {
					interval = MoSAMLUtils.getMetadataRefreshInterval(
							idpConfig.getRefreshInterval(), idpConfig.getCustomRefreshInterval(),
							idpConfig.getCustomRefreshIntervalUnit());
					reschedule(interval,idpConfig);
				}
			}
		} 
		catch (NullPointerException e) {
			// Only NullPointerException is caught, for example when settings is null and getIdpMap
			// is called; any other exception escapes onStart.
			LOGGER.error("An error occurred while rescheduling Refresh From Metadata Cycle: ", e);
		}
	}

	@Override
	public void onStop() {

		LOGGER.info("MoMetadataRefreshService onStop Called");

		try {
			MoIDPConfig idpConfig = null;
			if (settings != null && StringUtils.isNotBlank(settings.getInputMetadataUrl())
					&& BooleanUtils.toBoolean(settings.getRefreshMetadata())) {
				// A job is cancelled only if its settings still have a URL and refresh turned on,
				// using the same test as onStart.
				unschedule("lanvirio.saml.DEFAULT_IDP_ID");
			} 
		

			// For Multi IDP
			HashMap<String, String> idpMap = settings.getIdpMap();
			

			for (String idpID : idpMap.keySet()) {
				idpConfig = MoPluginHandler.constructIdpConfigObject(idpID);
				if (idpConfig != null && StringUtils.isNotBlank(idpConfig.getMetadataUrl())
						&& BooleanUtils.toBoolean(idpConfig.getRefreshMetadata())) {
					unschedule(idpID);
				}

			}

		} catch (NullPointerException e) {
			LOGGER.error("An error occurred while rescheduling Refresh From Metadata Cycle: ", e);
		}
	}

	public long getRefreshIntervalInMinutes() {
		return refreshIntervalInMinutes;
	}

}
