/*
 * Scheduled job that empties the stored assertion ID list, reading the service and the settings
 * from the job data map filled by MoAssertionIDResetService.
 */
package com.lanvirio.sso.saml.jira.schedulers;

import com.atlassian.sal.api.scheduling.PluginJob;
import com.lanvirio.sso.saml.jira.MoSAMLSettings;

import java.util.ArrayList;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MoAssertionIDResetTask implements PluginJob {

    private static Log LOGGER = LogFactory.getLog(MoAssertionIDResetTask.class);

    @Override
    public void execute(Map<String, Object> jobDataMap) {
      LOGGER.debug("Resetting  AssertionID list.");

        try{
            MoAssertionIDResetService service= (MoAssertionIDResetService) jobDataMap.get(MoAssertionIDResetService.KEY);
            MoSAMLSettings settings = (MoSAMLSettings) jobDataMap.get(MoAssertionIDResetService.SETTINGS_KEY);
            // Clears the list only when the service entry exists and the list is non-null and
            // non-empty; an empty list is left alone.
            if(service !=null && settings.getAssertionIDList() !=null && !settings.getAssertionIDList().isEmpty()){
                settings.setAssertionIDList(new ArrayList<>());
                LOGGER.debug("AssertionID List is cleared.");
            }
        } catch (Throwable t) {
            // Any failure, including missing settings, is printed and logged rather than thrown to
            // the scheduler.
            t.printStackTrace();
            LOGGER.error("An error occurred while resetting AssertionID list.", t);
        }
    }
}
