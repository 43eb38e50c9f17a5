package com.lanvirio.sso.saml.bitbucket;

import com.atlassian.json.jsonorg.JSONObject;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.config.JobId;
import com.lanvirio.sso.saml.bitbucket.schedulers.MoMetadataJobRunnerImpl;
import com.lanvirio.sso.saml.host.HostScheduler;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import java.util.Map;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The metadata refresh: an IdP fetched from a URL with refresh on gets a job that reads the metadata again. */
@ExtendWith(RunnerTest.KeepSettings.class)
class ScheduledJobsTest extends RunnerTest {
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
        settings().setIdpConfig(config.put("lanvirio.saml.IDP_ENTITY_ID", "changed"), id);

        HostScheduler scheduler = (HostScheduler) runner.bean(SchedulerService.class);
        JobId job = JobId.of(MoMetadataJobRunnerImpl.class.getName() + ":" + id);
        assertTrue(scheduler.runNow(job), "the refresh job is scheduled");
        assertEquals(entityId, settings().getIdpConfig(id).getString("lanvirio.saml.IDP_ENTITY_ID"));

        admin().post(base + SAML + "addidp", fetch(id, false));
        assertFalse(scheduler.runNow(job), "refresh off removes the job");
    }
}
