/*
 * Scheduled job that deletes audit log entries beyond 10000, using the service and the
 * MoAuditService placed in the job data map.
 */
package com.lanvirio.sso.saml.jira.schedulers;

import com.atlassian.sal.api.scheduling.PluginJob;
import com.lanvirio.sso.saml.jira.MoAuditService;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MoAuditLogRefreshTask implements PluginJob {

    private static Log LOGGER = LogFactory.getLog(MoAuditLogRefreshTask.class);

    public void execute(Map<String, Object> jobDataMap) {
        MoAuditLogRefreshService service = (MoAuditLogRefreshService) jobDataMap
                .get(MoAuditLogRefreshService.KEY);
        MoAuditService moAuditService = (MoAuditService) jobDataMap
                .get(MoAuditLogRefreshService.AUDIT_SERVICE_KEY);

        // Both map entries must be present; otherwise the run does nothing.
        if (service != null && moAuditService != null) {
            // The count is read once and then reduced locally after each deleteExcessLogs call,
            // not queried again. E.g. with 40,000 entries it deletes 15,000 (25,000 left), then
            // 15,000 (10,000 left), and the loop ends; with 12,000 entries one call deletes 2,000.
            int entryCount = moAuditService.all().size();
            while (entryCount > 10000) { // keep at most 10000 log entries
                int entryDifference = entryCount - 10000; // entries above the limit
                if (entryDifference >= 15000) { // delete the excess in batches of at most 15000
                    moAuditService.deleteExcessLogs(15000);
                    entryCount -= 15000;
                } else {
                    moAuditService.deleteExcessLogs(entryDifference);
                    entryCount -= entryDifference;
                }
            }
        }
    }
}
