package com.lanvirio.sso.saml.confluence.scheduler;

import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ConfluenceImport;
import com.atlassian.sal.api.lifecycle.LifecycleAware;
import com.atlassian.sal.api.scheduling.PluginScheduler;
import com.lanvirio.sso.saml.confluence.MoConstants;
import com.lanvirio.sso.saml.confluence.MoPluginHandler;
import com.lanvirio.sso.saml.confluence.MoSAMLSettings;
import com.lanvirio.sso.saml.dto.MoIDPConfig;
import com.lanvirio.sso.saml.utils.MoSAMLUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Schedules one metadata refresh job per IdP that has a metadata URL and refresh enabled. The
 * default IdP uses JOB_NAME, every other IdP JOB_NAME + ":" + its ID.
 */
@Component
@ExportAsService
public class MoMetadataRefreshService implements LifecycleAware {

    private static Logger LOGGER = LoggerFactory.getLogger(MoMetadataRefreshTask.class);

    public static final String KEY = MoMetadataRefreshTask.class.getName() + ":instance";

    public static final String JOB_NAME = MoMetadataRefreshService.class.getName() + ":job";
    public static final String IDP_KEY = MoMetadataRefreshService.class.getName() + ":idp";

    private final MoSAMLSettings settings;
    @ConfluenceImport
    private final PluginScheduler pluginScheduler;
    /**
     * Last interval passed to reschedule, shared by all IdPs; unschedule resets it to 60.
     */
    private int refreshIntervalInMinutes = 60;

    @Autowired
    public MoMetadataRefreshService(MoSAMLSettings settings, PluginScheduler pluginScheduler) {
        this.settings = settings;
        this.pluginScheduler = pluginScheduler;
    }

    /**
     * This function is called as soon as the plugin starts. It is responsible
     * for creating the scheduler based on the custom intervals set by the user.
     */
    @Override
    public void onStart() {
        LOGGER.debug("Metadata refresh scheduler started");
        try {
            MoIDPConfig idpConfig = null;
            if (settings != null
                    && StringUtils.isNotBlank(settings.getIdpMetadataURL())
                    && BooleanUtils.toBoolean(settings.getRefreshMetadata())) {
                int interval = MoSAMLUtils.getMetadataRefreshInterval(settings.getRefreshInterval(),
                        settings.getCustomRefreshInterval(), settings.getCustomRefreshIntervalUnit());
                idpConfig = MoPluginHandler.constructIdpConfigObject(MoConstants.MoPluginConstants.DEFAULT_IDP_ID.getKey());
                reschedule(interval, idpConfig);
            } else {
                LOGGER.debug("[onStart] scheduling and unscheduling Refresh Metadata Task");
                // The placeholder job is created and then removed by the default name, so no
                // default job stays scheduled when refresh is off.
                createARescheduler();
                unschedule(MoConstants.MoPluginConstants.DEFAULT_IDP_ID.getKey());
            }

            // A null settings object throws here and lands in the catch below, which also skips
            // the loop over the remaining IdPs.
            HashMap<String, String> idpMap = settings.getIdpMap();

            // Each additional IdP gets its own job; IdPs without a URL or with refresh disabled
            // are left as they are.
            for (String idpID : idpMap.keySet()) {
                idpConfig = MoPluginHandler.constructIdpConfigObject(idpID);
                if (idpConfig != null
                        && StringUtils.isNotBlank(idpConfig.getIdpMetadataUrl())
                        && BooleanUtils.toBoolean(idpConfig.getRefreshMetadata())) {
                    int interval = MoSAMLUtils.getMetadataRefreshInterval(idpConfig.getRefreshInterval(),
                            idpConfig.getCustomRefreshInterval(), idpConfig.getCustomRefreshIntervalUnit());
                    reschedule(interval, idpConfig);
                }
            }
        } catch (NullPointerException e) {
            LOGGER.error("An error occurred while rescheduling Refresh From Metadata Cycle: " + e.getMessage());
        }
    }

    /**
     * This function creates the default metadata refresh job with an hourly
     * interval and no service or IdP attached.
     */
    private void createARescheduler() {
        LOGGER.info("Rescheduling the refresh metadada");
        String jobName = JOB_NAME;
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        cal.add(Calendar.MINUTE, 60);
        // 3600000 ms is 60 minutes, matching the 60-minute start delay.
        long refreshIntervalInMiliseconds = Integer.toUnsignedLong(3600000);
        pluginScheduler.scheduleJob(
                jobName,
                MoMetadataRefreshTask.class,
                new HashMap<String, Object>() {{
                    // Both values are null, so MoMetadataRefreshTask skips every run of this job.
                    put(KEY, null);
                    put(IDP_KEY, null);
                }},

                cal.getTime(),                          //start in 60 minutes
                refreshIntervalInMiliseconds      //repeat interval
        );
    }

    /**
     * This function schedules the metadata refresh job for the given IdP.
     *
     * @param refreshIntervalInMinutes is the refresh interval in minutes.
     * @param idpConfig                is the idp object for which refresh scheduler is being created.
     */
    public void reschedule(int refreshIntervalInMinutes, MoIDPConfig idpConfig) {
        LOGGER.info("Rescheduling the refresh metadada");
        String jobName = JOB_NAME;
        // A case-sensitive ID match selects the default job name; unschedule compares ignoring
        // case.
        if (!idpConfig.getId().equals(MoConstants.MoPluginConstants.DEFAULT_IDP_ID.getKey())) {
            jobName = jobName + ":" + idpConfig.getId();
        }
        this.refreshIntervalInMinutes = refreshIntervalInMinutes;
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        // The first run is one full interval from now, not immediately.
        cal.add(Calendar.MINUTE, refreshIntervalInMinutes);
        // The minutes are widened to long before multiplying; e.g. 60 minutes gives 3600000 ms.
        long refreshIntervalInMiliseconds = Integer.toUnsignedLong(refreshIntervalInMinutes) * 60 * 1000;
        pluginScheduler.scheduleJob(
                jobName,
                MoMetadataRefreshTask.class,
                new HashMap<String, Object>() {{
                    put(KEY, MoMetadataRefreshService.this);
                    put(IDP_KEY, idpConfig);
                }},
                cal.getTime(),                          //start
                refreshIntervalInMiliseconds                 //repeat interval
        );
    }

    /**
     * This function unschedules the metadata refresh job of the given IdP.
     *
     * @param idpID is the ID of the IdP whose job is unscheduled.
     */
    public void unschedule(String idpID) {
        LOGGER.info("Unscheduling the refresh metadada");
        String jobName = JOB_NAME;
        if (!StringUtils.equalsIgnoreCase(idpID, MoConstants.MoPluginConstants.DEFAULT_IDP_ID.getKey()))
            jobName = jobName + ":" + idpID;
        refreshIntervalInMinutes = 60;
        try {
            // IllegalArgumentException means no job by this name exists; it is logged and the call
            // returns normally.
            pluginScheduler.unscheduleJob(jobName);

        } catch (IllegalArgumentException t) {
            LOGGER.error("Error occurred while unscheduling lanviRio metadata refresh scheduler. The scheduler does not exist.");
        } catch (Throwable t) {
            t.printStackTrace();
        }

    }

    /**
     * This function returns the current metadata url.
     *
     * @return is the current metadata URL saved by the user.
     */
    public String getMetadataUrl() {
        return settings.getIdPMetadataUrl();
    }

    /**
     * This function calls the parsing function, after the current saved metadata
     * has been refreshed.
     *
     * @param idpID is the idp id of for which parsing is to be done.
     * @param idpName is the idp name of for which parsing is to be done.
     * @param idpMetadata is the metadata fetched from the url.
     */
    //  Parse metadata and apply settings
    public void saveSettings(String idpID, String idpName, String idpMetadata) {
        MoPluginHandler.configureFromMetadata(idpID, idpName, idpMetadata, true);
    }

    /**
     * This function is getting called when plugin is stopped.
     * It unschedules the refresh jobs of every IdP that has metadata refresh enabled.
     */
    @Override
    public void onStop() {
        try {
            MoIDPConfig idpConfig = null;
            // Only IdPs that still have a URL and refresh enabled at stop time are unscheduled.
            if (settings != null
                    && StringUtils.isNotBlank(settings.getIdpMetadataURL())
                    && BooleanUtils.toBoolean(settings.getRefreshMetadata()))
                unschedule(MoConstants.MoPluginConstants.DEFAULT_IDP_ID.getKey());
            HashMap<String, String> idpMap = settings.getIdpMap();
            for (String idpID : idpMap.keySet()) {
                idpConfig = MoPluginHandler.constructIdpConfigObject(idpID);
                if (idpConfig != null
                        && StringUtils.isNotBlank(idpConfig.getIdpMetadataUrl())
                        && BooleanUtils.toBoolean(idpConfig.getRefreshMetadata())) {
                    unschedule(idpID);
                }
            }
        } catch (NullPointerException e) {
            LOGGER.error("An error occurred while rescheduling Refresh From Metadata Cycle: " + e.getMessage());
        }
    }

    /**
     * This function returns the value of refresh interval set by the user from the admin panel.
     *
     * @return is the value of refresh interval set by the user from the admin panel.
     */
    public int getRefreshIntervalInMinutes() {
        return refreshIntervalInMinutes;
    }

    /**
     * This function returns the value of metadata url.
     *
     * @param idpConfig is the IDP object saved by the user.
     * @return is the metadata saved by user.
     */
    public String getMetadataURL(MoIDPConfig idpConfig) {
        // A null IdP falls back to the global settings URL; otherwise the IdP's input URL is used,
        // not getIdpMetadataUrl.
        if (idpConfig == null) {
            LOGGER.debug("IDP is null");
            return settings.getIdpMetadataURL();
        }
        LOGGER.debug("IDP not null");
        return idpConfig.getInputUrl();
    }
}
