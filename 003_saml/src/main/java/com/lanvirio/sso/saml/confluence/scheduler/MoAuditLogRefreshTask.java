/*
 * Scheduled job that trims the audit log to at most 10000 entries, using the MoAuditService taken
 * from its job data map.
 */
package com.lanvirio.sso.saml.confluence.scheduler;

import com.atlassian.sal.api.scheduling.PluginJob;
import com.lanvirio.sso.saml.confluence.MoAuditService;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MoAuditLogRefreshTask implements PluginJob{

    private static Logger LOGGER = LoggerFactory.getLogger(MoAuditLogRefreshTask.class);
    @Override
    public void execute(Map<String, Object> jobDataMap) {


        MoAuditLogRefreshService service = (MoAuditLogRefreshService) jobDataMap.get(MoAuditLogRefreshService.KEY);
        MoAuditService moAuditService = (MoAuditService) jobDataMap.get(MoAuditLogRefreshService.AUDIT_SERVICE_KEY);
        // Returns quietly when either key is missing from the job data map.
        if (service == null || moAuditService == null) {
            return;
        }
        // all() is loaded only to count entries; at 10000 or fewer, the loop below never runs.
        int entryCount = moAuditService.all().size();

        // Trim the audit log down to 10000 entries, deleting at most 15000 per pass
        while (entryCount > 10000) {
            // For example, 32000 entries give a difference of 22000, so 15000 are deleted and the
            // count becomes 17000. The next pass deletes the remaining 7000 and stops at 10000.
            // The count is tracked locally rather than re-read, so each deleteExcessLogs call is
            // expected to remove exactly the number it is given.
            int entryDifference = entryCount - 10000;
            if (entryDifference >= 15000) {
                moAuditService.deleteExcessLogs(15000);
                entryCount -= 15000;
            } else {
                moAuditService.deleteExcessLogs(entryDifference);
                entryCount -= entryDifference;
            }
        }
    }

}
