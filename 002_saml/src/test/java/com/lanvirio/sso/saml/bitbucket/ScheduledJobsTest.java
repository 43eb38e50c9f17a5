package com.lanvirio.sso.saml.bitbucket;

import com.atlassian.json.jsonorg.JSONObject;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.config.JobId;
import com.lanvirio.sso.saml.TestKeys;
import com.lanvirio.sso.saml.bitbucket.schedulers.CertificateExpiryJobRunner;
import com.lanvirio.sso.saml.bitbucket.schedulers.MoMetadataJobRunnerImpl;
import com.lanvirio.sso.saml.host.HostScheduler;
import com.lanvirio.sso.saml.host.TestBrowser;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import java.util.Date;
import java.util.Map;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The metadata refresh: an IdP fetched from a URL with refresh on gets a job that reads the metadata again. The
 * certificate expiry check: saving an SP certificate runs it.
 */
@ExtendWith(RunnerTest.KeepSettings.class)
class ScheduledJobsTest extends RunnerTest {
    /**
     * The add-IdP form for an IdP read from the metadata URL with a custom five-minute refresh;
     * the refresh argument switches the refresh on or off.
     */
    static Map<String, String> fetch(String id, boolean refresh) {
        return Map.of("uploadByUrl", "true", "idpid", id, "idpName", "refreshing", "metadataOption", "fromUrl", "metadataUrl",
                runner.rootUrl() + "/idp/metadata", "refreshMetadata", String.valueOf(refresh), "refreshInterval", "custom",
                "customRefreshInterval", "5", "customRefreshIntervalUnit", "minutes");
    }

    @Test
    void metadataRefreshRestoresTheIdpFromItsMetadataUrl() throws Exception {
        String id = UUID.randomUUID().toString();
        admin().post(base + SAML + "addidp", fetch(id, true));
        JSONObject config = settings().getIdpConfig(id);
        String entityId = config.getString("lanvirio.saml.IDP_ENTITY_ID");
        // The stored entity id is overwritten so that only a run of the refresh job can bring the
        // metadata's value back.
        settings().setIdpConfig(config.put("lanvirio.saml.IDP_ENTITY_ID", "changed"), id);

        HostScheduler scheduler = (HostScheduler) runner.bean(SchedulerService.class);
        // The refresh job's id is the job runner's class name, a colon and the IdP id.
        JobId job = JobId.of(MoMetadataJobRunnerImpl.class.getName() + ":" + id);
        assertTrue(scheduler.runNow(job), "the refresh job is scheduled");
        assertEquals(entityId, settings().getIdpConfig(id).getString("lanvirio.saml.IDP_ENTITY_ID"));

        admin().post(base + SAML + "addidp", fetch(id, false));
        // After the save with refresh off, runNow finds no job for this id.
        assertFalse(scheduler.runNow(job), "refresh off removes the job");
    }

    @Test
    void certificateExpiryCheckFollowsTheSavedCertificate() throws Exception {
        HostScheduler scheduler = (HostScheduler) runner.bean(SchedulerService.class);
        TestBrowser admin = admin();
        for (int days : new int[]{-2, 30}) {
            // The certificate ends `days` whole days plus one hour from now, so -2 gives an end 47
            // hours ago and 30 gives 30 days and one hour ahead.
            String[] pair = TestKeys.pair(new Date(System.currentTimeMillis() + 86400000L * days + 3600000L));
            // The job is removed first, so the runNow check below shows that the save itself
            // scheduled it again.
            scheduler.unscheduleJob(CertificateExpiryJobRunner.JOB_ID);
            String page = admin.post(base + SAML + "certificates", Map.of("certificateSubmitted", "true",
                    "publicSPCertificate", pair[0], "privateSPCertificate", pair[1])).body;
            // The -2 case is reported as expired one day ago and the 30 case as expiring in 30
            // days.
            assertTrue(page.contains(days < 0 ? "Expired 1 days ago." : "Expires in 30 days."), page);
            assertTrue(scheduler.runNow(CertificateExpiryJobRunner.JOB_ID), "saving the certificate schedules the check");
            // After the run the expired flag is true only for the certificate that has ended.
            assertEquals(days < 0, settings().getIsCertificateExpired());
        }
    }
}
