/*
 * Tests header login as a filter on anonymous requests, using the enableHeaderLogin and getAs
 * helpers of ServletHeaderAuthenticationTest. The same browser sends the header once while the
 * feature is off and once after it is turned on.
 */
package com.lanvirio.sso.saml.jira;

import com.lanvirio.sso.saml.host.TestBrowser;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The header filter signs in an anonymous request that names its user in the configured header. */
@ExtendWith(RunnerTest.KeepSettings.class)
class FilterHeaderAuthenticationTest extends RunnerTest {
    @Test
    void anonymousRequestWithTheHeaderIsSignedInAndSentOn() throws Exception {
        TestBrowser browser = new TestBrowser();
        // Sent before header login is enabled, so the header alone must not sign the browser in,
        // as the next assertion checks.
        ServletHeaderAuthenticationTest.getAs(browser, base + "/secure/Dashboard.jspa", "hdr-early");
        assertTrue(browser.get(base + "/secure/Dashboard.jspa").body.contains("not logged in"), "header login is off");

        ServletHeaderAuthenticationTest.enableHeaderLogin();
        // Expected result: a redirect to os_destination resolved against getSpBaseUrl, and a new
        // user hdr-filter holding jira-software-users, the default group that enableHeaderLogin
        // saved.
        TestBrowser.Page page = ServletHeaderAuthenticationTest.getAs(browser, base + "/secure/Dashboard.jspa?os_destination="
                + "/secure/Dashboard.jspa", "hdr-filter");
        assertEquals(runner.bean(MoSAMLSettings.class).getSpBaseUrl() + "/secure/Dashboard.jspa", page.location());
        assertTrue(browser.get(page.location()).body.contains("Logged in as hdr-filter"));
        assertTrue(runner.state.user("hdr-filter").groups.contains("jira-software-users"));
    }
}
