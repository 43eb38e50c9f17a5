/*
 * Tests of the plug-in's scheduled jobs and its install-time trial request, each run on demand
 * through the host scheduler rather than waiting for a timer. An IdP is added by
 * configureStandInIdp, resaved by saveIdp with metadata refresh on or off, and its refresh job is
 * then fired by id. HostScheduler.runNow returns a boolean that the tests expect to be true for a
 * scheduled job and false once it has been removed. Results are read back through setting(), which
 * reads the host settings that RunnerTest clears before each test.
 */
package com.lanvirio.sso.saml;

import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.config.JobId;
import com.lanvirio.sso.saml.event.PluginInstallEvent;
import com.lanvirio.sso.saml.host.HostScheduler;
import com.lanvirio.sso.saml.host.TestBrowser;
import com.lanvirio.sso.saml.host.VendorStandIn;
import com.lanvirio.sso.saml.scheduler.MetadataRefreshScheduler;
import com.lanvirio.sso.saml.scheduler.MetadataRefreshTask;
import com.lanvirio.sso.saml.scheduler.UpdateLicenseService;
import com.lanvirio.sso.saml.scheduler.UpdateLicenseTask;
import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The jobs the host runs for the plug-in: metadata refresh, licence re-check, and the install-time trial request. */
class JobsTest extends RunnerTest {
    /**
     * The cast gives access to runNow, which the tests use to fire a job by its id on demand.
     */
    private static HostScheduler scheduler() {
        return (HostScheduler) runner.bean(SchedulerService.class);
    }

    /** Saves the IdP on its page with the SP's certificate in place of the IdP's and metadata refresh on or off. */
    private static void saveIdp(String id, String refreshMetadata) throws Exception {
        // This is the same IdP root that configureStandInIdp imports metadata from, so the refresh
        // job re-reads that IdP's metadata.
        String idp = runner.rootUrl() + "/idp";
        // Map.of takes at most ten pairs and the form needs fifteen, so two maps are merged into
        // one HashMap. The x509Certificate field is the SP's own certificate, downloaded
        // anonymously, so the stored certificate differs from the IdP's until a refresh restores
        // it.
        Map<String, String> form = new HashMap<>(Map.of("idpID", id, "idpName", "Refreshed", "idpEntityId", idp,
                "ssoBindingType", "HttpRedirect", "ssoUrl", idp + "/sso", "sloBindingType", "HttpRedirect", "sloUrl", idp + "/slo",
                "x509Certificate", new TestBrowser().get(base + "/plugins/servlet/crowd-saml/rest/certificate?action=downloadCertificate").body,
                "signedRequest", "true", "customRefreshInterval", ""));
        // inputUrl is the metadata address the refresh job fetches, and refreshMetadata "true" or
        // "false" decides whether a job is kept for this IdP.
        form.putAll(Map.of("inputUrl", idp + "/metadata", "refreshMetadata", refreshMetadata, "refreshInterval", "hourly",
                "customRefreshIntervalUnit", "minutes", "nameIdFormat", "urn:oasis:names:tc:SAML:1.1:nameid-format:emailAddress"));
        admin().post(config + "/idp-config", form);
    }

    @Test
    void savingAnIdpSchedulesOrRemovesItsMetadataRefresh() throws Exception {
        String id = configureStandInIdp("Refreshed");
        // A refresh job's id is the task class name plus ":idp:" plus the IdP id, one job per IdP.
        JobId job = JobId.of(MetadataRefreshTask.class.getName() + ":idp:" + id);
        saveIdp(id, "true");
        assertTrue(scheduler().runNow(job));
        saveIdp(id, "false");
        // Saving with refresh off must remove the job, so runNow now finds nothing to run.
        assertFalse(scheduler().runNow(job));
    }

    @Test
    void metadataRefreshTakesTheIdpsCurrentCertificate() throws Exception {
        String id = configureStandInIdp("Refreshed");
        // Captures the certificate the metadata import stored in the IdP's JSON setting, which is
        // later compared with the value after saveIdp and after a refresh.
        Matcher certificate = Pattern.compile("lanvirio.saml.X509_CERTIFICATE\":\"([^\"]+)\"").matcher(setting("IDP_CONFIG_" + id));
        assertTrue(certificate.find());
        saveIdp(id, "true");
        // saveIdp stored the SP certificate in its place, so the imported one is gone.
        assertFalse(setting("IDP_CONFIG_" + id).contains(certificate.group(1)));

        // onStart is called before the job is run, and the job is then expected to exist.
        runner.bean(MetadataRefreshScheduler.class).onStart();
        assertTrue(scheduler().runNow(JobId.of(MetadataRefreshTask.class.getName() + ":idp:" + id)));
        // Running the refresh puts the IdP's certificate from its metadata back.
        assertTrue(setting("IDP_CONFIG_" + id).contains(certificate.group(1)));
        // The name ID format set by saveIdp is expected to survive the refresh.
        assertTrue(setting("IDP_CONFIG_" + id).contains("nameid-format:emailAddress"));
        admin().get(base + "/plugins/servlet/crowd-saml/deleteidp?idpID=" + id);
        // Deleting the IdP through the deleteidp servlet must also drop its refresh job.
        assertFalse(scheduler().runNow(JobId.of(MetadataRefreshTask.class.getName() + ":idp:" + id)));
    }

    @Test
    void importingAConfigurationSchedulesTheMetadataRefreshOfItsIdps() throws Exception {
        String id = configureStandInIdp("Refreshed");
        saveIdp(id, "true");
        TestBrowser admin = admin();
        String exported = admin.get(base + "/plugins/servlet/crowd-saml/downloadconfig").body;
        // The import expects the exported file Base64-encoded under "Content". The export carries
        // refresh on from saveIdp, so importing must schedule the job again.
        postJson(admin, config + "/import-export", "{\"Content\":\""
                + Base64.getEncoder().encodeToString(exported.getBytes(StandardCharsets.UTF_8)) + "\"}");
        assertTrue(scheduler().runNow(JobId.of(MetadataRefreshTask.class.getName() + ":idp:" + id)));
    }

    @Test
    void licenceRecheckRemovesTheAccountTheMakerDoesNotConfirm() throws Exception {
        // RunnerTest has written a licensed customer; the re-check is expected to clear
        // CUSTOMER_ID, after which configuration pages redirect to the customer login.
        runner.bean(UpdateLicenseService.class).onStart();
        assertTrue(scheduler().runNow(JobId.of(UpdateLicenseTask.class.getName())));
        assertNull(setting("CUSTOMER_ID"));
        assertEquals(config + "/customer-login", admin().get(config + "/sp-config").location());
    }

    @Test
    void installAsksTheMakerForATrialThatIsRefused() throws Exception {
        licence(false);
        // Only the messages added after this count are checked, so earlier tests' entries cannot
        // satisfy the assertion.
        int received = VendorStandIn.RECEIVED.size();
        runner.spring.getBean(PluginInstallEvent.class).afterPropertiesSet();
        assertTrue(VendorStandIn.RECEIVED.subList(received, VendorStandIn.RECEIVED.size()).stream()
                .anyMatch(message -> message.startsWith("/license/trial")));
        // The trial is refused, so no TRIAL_ACTIVATED flag is stored and, with licence(false), the
        // IdP list still redirects to the customer login.
        assertNull(setting("TRIAL_ACTIVATED"));
        assertEquals(config + "/customer-login", admin().get(config + "/listidp").location());
    }
}
