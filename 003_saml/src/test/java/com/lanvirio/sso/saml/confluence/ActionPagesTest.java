/*
 * Covers admin pages outside IdP setup: configuration import with its audit log entry, the audit
 * log settings, and the troubleshooting view of the last configuration test. It also covers the
 * sample template download and the pages that only display values.
 */
package com.lanvirio.sso.saml.confluence;

import com.lanvirio.sso.saml.host.TestBrowser;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Import, audit logs, troubleshooting, the sample template download and the read-only pages. */
@ExtendWith(RunnerTest.KeepSettings.class)
class ActionPagesTest extends RunnerTest {
    static final MoSAMLSettings settings = runner.bean(MoSAMLSettings.class);

    @Test
    void importedConfigurationIsStoredAndAudited() throws Exception {
        TestBrowser browser = admin();
        // A JSON file with one known setting key is imported. The audit log then shows the admin
        // and a success message, and a file that is not JSON is refused.
        String page = ActionIdpSetupTest.upload(browser, "importexport.action", Map.of("importFileSubmitted", "true"),
                Map.of("configFile", "{\"lanvirio.saml.LOGIN_BUTTON_TEXT\": \"Imported button\"}")).body;
        assertTrue(page.contains("SAML settings updated."), page);
        assertEquals("Imported button", settings.getLoginButtonText());
        String logs = browser.get(admin + "auditlogs.action").body;
        assertTrue(logs.contains("<td>admin</td>") && logs.contains("Plugin configurations uploaded successfully"), logs);

        page = ActionIdpSetupTest.upload(browser, "importexport.action", Map.of("importFileSubmitted", "true"),
                Map.of("configFile", "not json")).body;
        assertTrue(page.contains("The file is not a configurations file of this app."), page);
    }

    @Test
    void auditLogSettingsAreSaved() throws Exception {
        // The saved cycle is echoed back in the form and stored as a number.
        String page = save(admin(), "auditlogs.action", Map.of("refreshCycleDays", "9", "enableSuccessLogs", "true")).body;
        assertTrue(page.contains("name=\"refreshCycleDays\" value=\"9\""), page);
        assertEquals(9, settings.getAuditLogRefreshCycle());
        assertTrue(settings.getEnableSuccessLogs());
    }

    @Test
    void troubleshootingShowsTheLastConfigurationTest() throws Exception {
        String idp = configureStandInIdp("troubleshot");
        TestBrowser browser = admin();
        // Starting sign-in with return_to=testidpconfiguration runs a configuration test.
        // Submitting the IdP's form finishes it and stores the test details, including the SAML
        // request and assertion, which the troubleshooting page then shows.
        TestBrowser.Page login = browser.follow(browser.get(base + "/plugins/servlet/saml/auth?idp=" + idp
                + "&return_to=testidpconfiguration"));
        browser.follow(browser.submit(login, Map.of("username", "tess", "email", "tess@example.com")));
        String page = browser.get(admin + "troubleshooting.action?idpid=" + idp).body;
        assertTrue(page.contains("test performed: true") && page.contains("tess@example.com"), page);
        assertTrue(page.contains("AuthnRequest") && page.contains("Assertion"), page);
    }

    @Test
    void sampleLoginTemplateIsDownloaded() throws Exception {
        TestBrowser.Page download = admin().get(admin + "downloadsampletemplate.action");
        // The download must match the stored default template exactly and be offered as
        // sampletemplate.vm.
        assertEquals(settings.getDefaultLoginTemplate(), download.body);
        assertTrue(download.response.headers().firstValue("Content-Disposition").orElse("").contains("sampletemplate.vm"));
    }

    @Test
    void readOnlyPagesShowTheirValues() throws Exception {
        // Display checks only; nothing is posted.
        TestBrowser browser = admin();
        assertTrue(browser.get(admin + "scim.action").body.contains("User sync app installed: false"));
        assertTrue(browser.get(admin + "contactus.action").body.contains("<h2>Contact us</h2>"));
        assertTrue(browser.get(admin + "userdirectoryinfo.action").body.contains("<h2>User directories</h2>"));
    }
}
