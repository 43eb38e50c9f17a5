/*
 * Scheduled job that empties the stored assertion ID list. It reads the service and settings that
 * MoAssertionIDResetService placed in the job data map. It does nothing when the service is
 * missing or the list is null or already empty, and otherwise writes a new empty list back to the
 * settings. Any throwable, including a missing settings entry, is caught and logged.
 */
package com.lanvirio.sso.saml.confluence.scheduler;

import com.atlassian.sal.api.scheduling.PluginJob;
import com.lanvirio.sso.saml.confluence.MoSAMLSettings;

import java.util.ArrayList;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MoAssertionIDResetTask implements PluginJob{

    private static Logger LOGGER = LoggerFactory.getLogger(MoAssertionIDResetTask.class);
    @Override
    public void execute(Map<String, Object> jobDataMap){

        LOGGER.debug("Resetting  AssertionID list.");

        try {
            MoAssertionIDResetService service = (MoAssertionIDResetService) jobDataMap.get(MoAssertionIDResetService.KEY);
            MoSAMLSettings settings = (MoSAMLSettings) jobDataMap.get(MoAssertionIDResetService.SETTINGS_KEY);
            // An empty list is left alone, so setAssertionIDList is called only when there are
            // entries to clear.
            if (service == null || settings.getAssertionIDList() == null || settings.getAssertionIDList().isEmpty()) {
                return;
            }
            else {
                settings.setAssertionIDList(new ArrayList<>());
                LOGGER.debug("AssertionID List is cleared.");
            }
        } catch (Throwable t) {
            LOGGER.error("An error occurred while resetting AssertionID list.",t);
        }
    }

}
