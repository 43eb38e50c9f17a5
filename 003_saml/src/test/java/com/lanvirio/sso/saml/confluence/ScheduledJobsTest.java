/*
 * Exercises the plug-in's scheduled services against the host's scheduler. Each service is started
 * through LifecycleAware.onStart, its job is looked up by name and run at once, and then the
 * settings or audit store are checked. The scheduler bean is cast to the test host's
 * HostScheduler, which provides runNow and unscheduleJob. The audit jobs are given more than 10000
 * rows so that trimming is visible. The metadata-refresh and certificate-expiry tests first save
 * configuration through the admin pages, so their jobs have something to act on.
 */
package com.lanvirio.sso.saml.confluence;

import com.atlassian.json.jsonorg.JSONObject;
import com.atlassian.sal.api.lifecycle.LifecycleAware;
import com.atlassian.sal.api.scheduling.PluginScheduler;
import com.lanvirio.sso.saml.TestKeys;
import com.lanvirio.sso.saml.confluence.entity.MoLogEntityAo;
import com.lanvirio.sso.saml.confluence.scheduler.CertificateExpiryCheckService;
import com.lanvirio.sso.saml.confluence.scheduler.MoAssertionIDResetService;
import com.lanvirio.sso.saml.confluence.scheduler.MoAuditLogRefreshService;
import com.lanvirio.sso.saml.confluence.scheduler.MoAuditUpdateService;
import com.lanvirio.sso.saml.confluence.scheduler.MoMetadataRefreshService;
import com.lanvirio.sso.saml.host.HostScheduler;
import com.lanvirio.sso.saml.host.TestBrowser;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The scheduled jobs: each service schedules its job as the host starts it; the job works when the scheduler runs it. */
@ExtendWith(RunnerTest.KeepSettings.class)
class ScheduledJobsTest extends RunnerTest {
    static final HostScheduler scheduler = (HostScheduler) runner.bean(PluginScheduler.class);
    static final MoSAMLSettings settings = runner.bean(MoSAMLSettings.class);

    /** Starts the service as the host does, then runs its job now, as the scheduler would; the job must be scheduled. */
    static void run(Class<?> service, String suffix) {
        ((LifecycleAware) runner.bean(service)).onStart();
        // A job name is the service class name plus ":job" and a suffix: an empty suffix for
        // single jobs, and ":" plus the IdP id for the per-IdP metadata refresh.
        String job = service.getName() + ":job" + suffix;
        // A false result from runNow means no job by that name is scheduled, so this fails when
        // onStart did not schedule the job.
        assertTrue(scheduler.runNow(job), job + " is scheduled");
    }

    static void fillAuditLog(MoAuditService audit, int rows) {
        audit.delete();
        for (int i = 0; i < rows; i++) {
            // Rows are added in order with the messages "row 0", "row 1" and so on, so the rows
            // left after trimming show which end was removed.
            audit.add("alice", "127.0.0.1", "now", "SSO", "Success", "row " + i, "", "", "");
        }
    }

    @Test
    void assertionIdResetClearsTheStoredList() {
        settings.setRestrictDuplicateAssertion(true);
        // Two ids are stored so that the reset has a non-empty list to clear.
        settings.setAssertionIDList(new ArrayList<>(List.of("id-1", "id-2")));
        run(MoAssertionIDResetService.class, "");
        assertTrue(settings.getAssertionIDList().isEmpty());
    }

    @Test
    void auditLogRefreshKeepsTheNewestTenThousandRows() {
        MoAuditService audit = runner.bean(MoAuditService.class);
        // With 10002 rows and a limit of 10000, the two oldest rows (row 0 and row 1) go, so row 2
        // comes first.
        fillAuditLog(audit, 10002);
        run(MoAuditLogRefreshService.class, "");
        List<MoLogEntityAo> rows = audit.all();
        assertEquals(10000, rows.size());
        assertEquals("row 2", rows.get(0).getMessage());
        audit.delete();
    }

    @Test
    void auditUpdateTrimsOnceAndUnschedulesItself() {
        MoAuditService audit = runner.bean(MoAuditService.class);
        // The store starts with 10003 rows and the flag is false, so the job does its one-off trim
        // to 10000 and then sets the flag.
        fillAuditLog(audit, 10003);
        settings.setExtraAuditsDeleted(false);
        run(MoAuditUpdateService.class, "");
        assertEquals(10000, audit.all().size());
        assertTrue(settings.getExtraAuditsDeleted());
        // Once the trim is done, runNow finds no job under this name.
        assertFalse(scheduler.runNow(MoAuditUpdateService.JOB_NAME), "the job removed itself");
        audit.delete();
    }

    @Test
    void metadataRefreshRestoresTheIdpFromItsMetadataUrl() throws Exception {
        String idp = configureStandInIdp("refreshing");
        save(admin(), "advancedsso.action?idpid=" + idp, Map.of("refreshMetadata", "true", "inputUrl",
                runner.rootUrl() + "/idp/metadata", "refreshInterval", "hourly", "timeDelay", "1"));
        // The stored entity id is overwritten with "changed", so only a refresh from the metadata
        // URL can bring the original value back.
        String key = MoConstants.MoPluginConstants.IDP_ENTITY_ID.getKey();
        JSONObject config = settings.getIdpConfig(idp);
        String entityId = config.getString(key);
        settings.setIdpConfig(config.put(key, "changed"), idp);
        run(MoMetadataRefreshService.class, ":" + idp);
        assertEquals(entityId, settings.getIdpConfig(idp).getString(key));
    }

    @Test
    void certificateExpiryCheckFollowsTheSavedCertificate() throws Exception {
        TestBrowser browser = admin();
        // 86400000 ms is one day and 3600000 ms one hour, so -1 gives an expiry 23 hours in the
        // past and 30 gives one 30 days and an hour ahead.
        for (int days : new int[]{-1, 30}) {
            String[] pair = TestKeys.pair(new Date(System.currentTimeMillis() + 86400000L * days + 3600000L));
            // Unscheduling first lets the runNow below prove that saving the certificate scheduled
            // the check again.
            scheduler.unscheduleJob(CertificateExpiryCheckService.JOB_NAME);
            save(browser, "certificates.action", Map.of("publicSPCertificate", pair[0], "privateSPCertificate", pair[1]));
            assertTrue(scheduler.runNow(CertificateExpiryCheckService.JOB_NAME), "saving the certificate schedules the check");
            // The configuration servlet's isCertificateExpired must be true for the past date and
            // false for the future one.
            assertEquals(days < 0, new JSONObject(browser.get(base + "/plugins/servlet/saml/getconfig").body)
                    .getBoolean("isCertificateExpired"));
        }
    }
}
