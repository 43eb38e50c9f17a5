/*
 * Runs once to cut stored audit entries down to at most 10000, using the data map built by
 * MoAuditUpdateService.reschedule. The extraAuditsDeleted flag in the settings records that
 * trimming is done. Once the flag is set, or was already set, the task asks the service to
 * unschedule its own job.
 */
package com.lanvirio.sso.saml.confluence.scheduler;

import com.atlassian.sal.api.scheduling.PluginJob;
import com.lanvirio.sso.saml.confluence.MoAuditService;
import com.lanvirio.sso.saml.confluence.MoSAMLSettings;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MoAuditUpdateTask implements PluginJob {

    private static Logger LOGGER = LoggerFactory.getLogger(MoAuditUpdateTask.class);

    /**
     * The following function is called by our scheduler. It's task
     * is to delete the excess Audit Logs.
     * @param jobDataMap job data map
     */
    @Override
    public void execute(Map<String, Object> jobDataMap) {
        MoAuditUpdateService service = (MoAuditUpdateService) jobDataMap.get(MoAuditUpdateService.KEY);
        MoAuditService moAuditService = (MoAuditService) jobDataMap.get(MoAuditUpdateService.AUDIT_SERVICE_KEY);
        MoSAMLSettings settings = (MoSAMLSettings) jobDataMap.get(MoAuditUpdateService.MO_SAML_SETTINGS);
        // If any map entry is missing, nothing runs and the job stays scheduled.
        if (service != null && moAuditService != null && settings != null) {
            try {
                if (!settings.getExtraAuditsDeleted()){
                    // The count is read once and then tracked locally instead of being queried
                    // again. For example, 32000 entries: the difference is 22000, so 15000 are
                    // deleted, leaving 17000. Then the difference is 7000, so 7000 are deleted,
                    // leaving 10000, and the loop stops.
                    int entryCount = moAuditService.all().size();

                    // Keep at most 10000 entries, deleting in batches of up to 15000
                    while (entryCount > 10000){
                        int entryDifference = entryCount - 10000;
                        if (entryDifference >= 15000){
                            moAuditService.deleteExcessLogs(15000);
                            entryCount -= 15000;
                        }
                        else {
                            moAuditService.deleteExcessLogs(entryDifference);
                            entryCount -= entryDifference;
                        }
                    }
                    // The flag is set only after the loop completes. An exception skips both the
                    // flag and the unschedule, so the next daily run tries again.
                    settings.setExtraAuditsDeleted(Boolean.TRUE);
                }
                service.unschedule();
            } catch (Exception e){
                LOGGER.error("Error occurred while deleting excess audit logs");
            }

        }
    }
}
