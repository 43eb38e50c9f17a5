/*
 * Drives each scheduled service through run. onStart schedules the job on the HostScheduler, and
 * runNow executes it at once. Its result also proves the job was scheduled under the service class
 * name plus ":job" plus any suffix. Each test prepares the stored state the job acts on and checks
 * it afterwards: the assertion id list, audit rows, an IdP's entity id, the mail queue, and the
 * certificate-expiry status with the notices VendorStandIn recorded.
 */
package com.lanvirio.sso.saml.jira;

import com.atlassian.jira.util.json.JSONObject;
import com.atlassian.mail.queue.MailQueue;
import com.atlassian.sal.api.scheduling.PluginScheduler;
import com.lanvirio.sso.saml.TestKeys;
import com.lanvirio.sso.saml.host.HostScheduler;
import com.lanvirio.sso.saml.host.JiraServices;
import com.lanvirio.sso.saml.host.TestBrowser;
import com.lanvirio.sso.saml.host.VendorStandIn;
import com.lanvirio.sso.saml.jira.entity.MoLogEntity;
import com.lanvirio.sso.saml.jira.schedulers.CertificateExpiryCheckService;
import com.lanvirio.sso.saml.jira.schedulers.MoAssertionIDResetService;
import com.lanvirio.sso.saml.jira.schedulers.MoAuditLogRefreshService;
import com.lanvirio.sso.saml.jira.schedulers.MoMetadataRefreshService;
import com.lanvirio.sso.saml.jira.schedulers.OfflineLicenseExpiryCheckService;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The scheduled jobs: each service scheduled its job when the runner started it; the job works when the scheduler runs it. */
@ExtendWith(RunnerTest.KeepSettings.class)
class ScheduledJobsTest extends RunnerTest {
    /**
     * Cast so tests can call runNow, which runs a named job immediately and returns whether it was
     * scheduled.
     */
    static final HostScheduler scheduler = (HostScheduler) runner.bean(PluginScheduler.class);
    static final MoSAMLSettings settings = runner.bean(MoSAMLSettings.class);

    /** Starts the service as the host does (another test may have reset the settings and stopped the schedulers), then
     *  runs its job now, as the scheduler would on its interval; the job must be scheduled. */
    static void run(Class<?> service, String suffix) {
        ((com.atlassian.sal.api.lifecycle.LifecycleAware) runner.bean(service)).onStart();
        // Example: MoAssertionIDResetService with suffix "" gives
        // com.lanvirio.sso.saml.jira.schedulers.MoAssertionIDResetService:job. The metadata job
        // adds ":" and the IdP id.
        String job = service.getName() + ":job" + suffix;
        assertTrue(scheduler.runNow(job), job + " is scheduled");
    }

    @Test
    void assertionIdResetClearsTheStoredList() {
        settings.setAssertionIDList(new ArrayList<>(List.of("id-1", "id-2")));
        run(MoAssertionIDResetService.class, "");
        assertTrue(settings.getAssertionIDList().isEmpty());
    }

    @Test
    void auditLogRefreshKeepsTheNewestTenThousandRows() {
        MoAuditService audit = runner.bean(MoAuditService.class);
        // Starts from an empty table so the count is exact. With 10002 rows, the refresh removes
        // the two oldest, row 0 and row 1, leaving 10000 rows. all() must list them oldest first,
        // so row 2 heads the list.
        audit.delete();
        for (int i = 0; i < 10002; i++) {
            audit.add("alice", "127.0.0.1", "now", "SSO", "Login", "row " + i, "", "", "");
        }
        run(MoAuditLogRefreshService.class, "");
        List<MoLogEntity> rows = audit.all();
        assertEquals(10000, rows.size());
        assertEquals("row 2", rows.get(0).getMessage());
        audit.delete();
    }

    @Test
    void metadataRefreshRestoresTheIdpFromItsMetadataUrl() throws Exception {
        String idp = configureStandInIdp("refreshing");
        // Saves an hourly metadata refresh from the IdP's metadata URL. The job is then
        // unscheduled and onStart is called, so the job that runs is the one onStart schedules
        // from the saved settings.
        admin().post(base + "/secure/admin/samlsso.advancedsso.jspa", Map.of("advancedSsoSubmitted", "true", "idpID", idp,
                "refreshMetadata", "true", "inputUrl", runner.rootUrl() + "/idp/metadata", "refreshInterval", "hourly", "timeDelay", "0",
                "defaultUserDirectory", "Internal directory"));
        String job = MoMetadataRefreshService.class.getName() + ":job:" + idp;
        scheduler.unscheduleJob(job);
        runner.bean(MoMetadataRefreshService.class).onStart();

        String key = MoPluginConstants.IDP_ENTITY_ID.getKey();
        JSONObject config = settings.getIdpConfig(idp);
        String entityId = config.getString(key);
        // Overwrites the stored entity id with "changed"; the job must restore the value read from
        // the metadata.
        settings.setIdpConfig(config.put(key, "changed"), idp);
        run(MoMetadataRefreshService.class, ":" + idp);
        assertEquals(entityId, settings.getIdpConfig(idp).getString(key));
    }

    @Test
    void offlineLicenceExpiryCheckSendsNoMailWithoutAnOfflineLicence() {
        // Only the queue's size before and after is compared, so mails queued by earlier tests
        // don't matter.
        List<?> queue = ((JiraServices.Mail) runner.bean(MailQueue.class)).queue;
        int queued = queue.size();
        run(OfflineLicenseExpiryCheckService.class, "");
        assertEquals(queued, queue.size());
    }

    @Test
    void certificateExpiryCheckFollowsTheSavedCertificateAndMailsThirtyDaysAhead() throws Exception {
        String job = CertificateExpiryCheckService.class.getName() + ":job";
        TestBrowser admin = admin();
        int received = VendorStandIn.RECEIVED.size();
        // Two passes. days -1 gives an expiry of now minus 24 hours plus one hour, 23 hours ago.
        // days 30 gives 30 days and one hour ahead.
        for (int days : new int[]{-1, 30}) {
            String[] pair = TestKeys.pair(new Date(System.currentTimeMillis() + 86400000L * days + 3600000L));
            // Unscheduling first means runNow succeeds only if posting the certificate scheduled
            // the job again.
            scheduler.unscheduleJob(job);
            admin.post(ActionCertificatesTest.CERTIFICATES, Map.of("certificateSubmitted", "true", "publicSPCertificate", pair[0],
                    "privateSPCertificate", pair[1], "atl_token", field(admin.get(ActionCertificatesTest.CERTIFICATES), "atl_token")));
            assertTrue(scheduler.runNow(job), "saving the certificate schedules the check");
            // The certificateexpiry servlet answers true for the past certificate and false for
            // the 30-day one.
            assertEquals("{\"isCertificateExpired\":" + (days < 0) + "}", admin.get(base + "/plugins/servlet/saml/certificateexpiry").body);
        }
        // Searches only notices recorded during this test; one posted to /api/notify/send must say
        // the certificate expires in 30 days.
        assertTrue(VendorStandIn.RECEIVED.subList(received, VendorStandIn.RECEIVED.size()).stream()
                .anyMatch(mail -> mail.startsWith("/api/notify/send") && mail.contains("due to expire in <strong>30 days")));
    }
}
