/*
 * Drives the admin licence pages with an admin browser session and checks what they render and
 * store. The account page must show the licence type and report no valid offline licence. An
 * uploaded offline key must produce an error page that still reports no valid offline licence, and
 * the stored offline key must stay empty afterwards.
 */
package com.lanvirio.sso.saml.jira;

import com.lanvirio.sso.saml.host.TestBrowser;
import com.lanvirio.sso.saml.host.VendorStandIn;
import org.junit.jupiter.api.Test;

import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The licence details page and the offline licence upload, which the maker's licence check refuses. */
class ActionLicenceTest extends RunnerTest {
    @Test
    void accountShowsTheMarketplaceLicenceAndNoOfflineLicence() throws Exception {
        String page = admin().get(base + "/secure/admin/samlsso.account.jspa").body;
        assertTrue(page.contains("Type: COMMERCIAL"), page);
        assertTrue(page.contains("Offline licence valid: false"), page);
    }

    @Test
    void uploadedOfflineLicenceIsRefusedAndNotStored() throws Exception {
        TestBrowser admin = admin();
        TestBrowser.Page page = admin.postMultipart(base + "/secure/admin/samlsso.licensing.jspa",
                Map.of("licenseFileSubmitted", "true"), Map.of("licenseFile", "OFFLINE-KEY-1"));
        assertTrue(page.body.contains("Error occurred while applying license"), page.body);
        assertTrue(page.body.contains("Offline licence valid: false"), page.body);
        // The upload is passed on to the licence service: some call recorded in
        // VendorStandIn.RECEIVED carries the uploaded key text.
        assertTrue(VendorStandIn.RECEIVED.stream().anyMatch(call -> call.contains("OFFLINE-KEY-1")), "asked the licence service");
        assertEquals("", runner.bean(MoSAMLSettings.class).getOfflineLicenseKey());
    }
}
