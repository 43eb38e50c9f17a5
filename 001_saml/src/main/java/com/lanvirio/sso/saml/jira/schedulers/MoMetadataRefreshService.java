/*
 * Runs recurring SAL jobs that fetch IDP metadata again: one for the default IDP, driven by the
 * top-level settings, and one for each extra IDP in the settings' IDP map, driven by that IDP's
 * config. Each job name is JOB_NAME, with ':' and the IDP ID appended for non-default IDPs, so
 * each IDP's job is scheduled and removed on its own. The job data map carries this service and
 * the MoIDPConfig to MoMetadataRefreshTask, which calls back getMetadataURL and saveSettings.
 * onStart schedules jobs for IDPs that have a metadata URL and refresh enabled; onStop unschedules
 * the same set.
 */
package com.lanvirio.sso.saml.jira.schedulers;

import com.atlassian.sal.api.lifecycle.LifecycleAware;
import com.atlassian.sal.api.scheduling.PluginScheduler;
import com.lanvirio.sso.saml.dto.MoIDPConfig;
import com.lanvirio.sso.saml.jira.MoPluginConstants;
import com.lanvirio.sso.saml.jira.MoPluginHandler;
import com.lanvirio.sso.saml.jira.MoSAMLSettings;
import com.lanvirio.sso.saml.utils.MoSAMLUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MoMetadataRefreshService implements LifecycleAware {

    private static Log LOGGER = LogFactory.getLog(MoMetadataRefreshService.class);

    /**
     * Job data keys read by MoMetadataRefreshTask; KEY uses the task's class name and IDP_KEY this
     * class's name.
     */
    public static final String KEY = MoMetadataRefreshTask.class.getName() + ":instance";
    private static final String JOB_NAME = MoMetadataRefreshService.class.getName() + ":job";
    public static final String IDP_KEY = MoMetadataRefreshService.class.getName() + ":idp";
    private final MoSAMLSettings settings;
    private final PluginScheduler pluginScheduler;
    /**
     * Interval most recently given to reschedule, reset to 60 by unschedule and exposed by
     * getRefreshIntervalInMinutes.
     */
    private long refreshIntervalInMinutes = 60;

    public MoMetadataRefreshService(MoSAMLSettings settings, PluginScheduler pluginScheduler) {
        this.settings = settings;
        this.pluginScheduler = pluginScheduler;
    }

    /**
     * Called by the task with freshly fetched metadata; it passes the metadata on to
     * MoPluginHandler.configureFromMetadata with the flag set to true.
     */
    public void saveSettings (String idpID, String idpName,String metadata) {
        LOGGER.debug("saveSettings called");

        MoPluginHandler.configureFromMetadata(idpID, idpName, metadata,true);
    }

    public void reschedule(int refreshIntervalInMinutes, MoIDPConfig idpConfig) {
        LOGGER.info("Rescheduling the refresh metadada");
        String jobName = JOB_NAME;

        // This is an exact, case-sensitive match against the default ID; e.g. the ID "idp2" yields
        // JOB_NAME + ":idp2".
        if (!idpConfig.getId().equals(MoPluginConstants.DEFAULT_IDP_ID.getKey())) {
            jobName = jobName + ":" + idpConfig.getId();
        }

        this.refreshIntervalInMinutes = refreshIntervalInMinutes;
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        // The first fetch is one minute from now.
        cal.add(Calendar.MINUTE, 1);

        // Converts minutes to milliseconds, e.g. 60 * 60 * 1000 = 3,600,000.
        long refreshIntervalInMiliseconds = Integer.toUnsignedLong(refreshIntervalInMinutes * 60 * 1000);

        pluginScheduler.scheduleJob(jobName, MoMetadataRefreshTask.class,
                new HashMap<String, Object>() {
                    {
                        put(KEY, MoMetadataRefreshService.this);
                        put(IDP_KEY, idpConfig);
                    }
                }, cal.getTime(), refreshIntervalInMiliseconds);
    }

    public void unschedule(String idpID) {
        LOGGER.info("Unscheduling the refresh metadada");
        String jobName = JOB_NAME;

        // Here the match against the default ID ignores case, and a null idpID also gets the
        // suffix.
        if(!StringUtils.equalsIgnoreCase(idpID, MoPluginConstants.DEFAULT_IDP_ID.getKey())){
            jobName = jobName + ":" + idpID;
        }

        refreshIntervalInMinutes = 60;

        try {
            pluginScheduler.unscheduleJob(jobName);
        } catch (IllegalArgumentException t) {
            LOGGER.error("No JOB exist. Can't unschedule.");
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * A null config falls back to the top-level metadata URL from settings; otherwise the config's
     * input URL is used.
     */
    public String getMetadataURL (MoIDPConfig idpConfig){

        if(idpConfig == null ){
            LOGGER.debug("IDP is null");
            return settings.getIdpMetadataURL();
        }else{
            LOGGER.debug("IDP not null");
            return idpConfig.getInputUrl();
        }
    }
    /**
     * Registers the default-named job with null job data, a first run in 60 minutes and hourly
     * runs after that; the task skips any run whose entries are null.
     */
    private void createARescheduler() {

        LOGGER.info("Rescheduling the refresh metadada");
        String jobName = JOB_NAME;

        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        cal.add(Calendar.MINUTE, 60);

        long refreshIntervalInMiliseconds = Integer.toUnsignedLong(1 * 60 * 60 * 1000);

        pluginScheduler.scheduleJob(jobName, MoMetadataRefreshTask.class,
                new HashMap<String, Object>() {
                    {
                        put(KEY, null);
                        put(IDP_KEY, null);
                    }
                }, cal.getTime(), refreshIntervalInMiliseconds);
    }

    @Override
    public void onStart() {
        LOGGER.info("MoMetadataRefreshService onStart Called");

        try {
            MoIDPConfig idpConfig = null;

            if(settings!=null && StringUtils.isNotBlank(settings.getIdpMetadataUrl()) && BooleanUtils.toBoolean(settings.getRefreshMetadata())){

                int interval = MoSAMLUtils.getMetadataRefreshInterval(settings.getRefreshInterval(),
                        settings.getCustomRefreshInterval(),
                        settings.getCustomRefreshIntervalUnit());

                idpConfig = MoPluginHandler.constructIdpConfigObject(MoPluginConstants.DEFAULT_IDP_ID.getKey());
                reschedule(interval, idpConfig);

            }else{
                LOGGER.debug("[onStart] scheduling and unscheduling Refresh Metadata Task");
            	// Creating the default job first means the unschedule below finds a job to remove
            	// instead of taking the missing-job branch; the default job ends up unscheduled
            	// either way.
            	createARescheduler();
                unschedule(MoPluginConstants.DEFAULT_IDP_ID.getKey());
            }

            // This runs whether or not the default IDP was scheduled; null settings or a null map
            // throw NullPointerException here, which the catch logs, so no per-IDP job is
            // scheduled.
            HashMap<String, String> idpMap = settings.getIdpMap();
            for (String idpID : idpMap.keySet()) {
                idpConfig = MoPluginHandler.constructIdpConfigObject(idpID);
                // Same conditions as for the default IDP: a config, a non-blank metadata URL and
                // refresh turned on.
                if (idpConfig != null && StringUtils.isNotBlank(idpConfig.getIdpMetadataUrl()) &&
                        BooleanUtils.toBoolean(idpConfig.getRefreshMetadata())) {
                    int interval = MoSAMLUtils.getMetadataRefreshInterval(
                            idpConfig.getRefreshInterval(),
                            idpConfig.getCustomRefreshInterval(), idpConfig.getCustomRefreshIntervalUnit());
                    reschedule(interval, idpConfig);
                }

            }

        } catch (NullPointerException e) {
            LOGGER.error("An error occurred while rescheduling Refresh From Metadata Cycle: ", e);
        }
    }

    @Override
    public void onStop() {
        LOGGER.info("MoMetadataRefreshService onStop Called");
        try {
            MoIDPConfig idpConfig = null;
            if(settings!= null && StringUtils.isNotBlank(settings.getIdpMetadataUrl()) && BooleanUtils.toBoolean(settings.getRefreshMetadata()) ){
                unschedule(MoPluginConstants.DEFAULT_IDP_ID.getKey());
            }

            // Only IDPs that meet the onStart conditions now are unscheduled, since the conditions
            // are read again from the current config.
            HashMap<String, String> idpMap = settings.getIdpMap();
            for (String idpID : idpMap.keySet()) {
                idpConfig = MoPluginHandler.constructIdpConfigObject(idpID);

                if (idpConfig != null && StringUtils.isNotBlank(idpConfig.getIdpMetadataUrl()) && BooleanUtils.toBoolean(idpConfig.getRefreshMetadata())) {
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
