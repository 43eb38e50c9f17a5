/*
 * Turns Licensed.licensed off for one test and restores it in finally, so later tests keep a
 * licensed host even if an assertion fails.
 */
package com.lanvirio.sso.saml.jira;

import com.lanvirio.sso.saml.host.Licensed;
import com.lanvirio.sso.saml.host.TestBrowser;
import org.junit.jupiter.api.Test;

import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Without a marketplace licence single sign-on is refused, while the admin pages follow the plug-in's server rule. */
class LicenceRulesTest extends RunnerTest {
    @Test
    void withoutALicenceNoOneIsSignedInThroughTheIdp() throws Exception {
        String idp = configureStandInIdp("unlicensed");
        Licensed.licensed = false;
        try {
            TestBrowser user = new TestBrowser();
            signIn(user, idp, Map.of("username", "nolicence", "email", "nolicence@example.com"));
            // Sign-in through the IdP leaves the browser anonymous and creates no user, yet the
            // admin's IdP list page still renders.
            assertFalse(user.get(base + "/secure/Dashboard.jspa").body.contains("Logged in as nolicence"));
            assertNull(runner.state.user("nolicence"));
            assertTrue(admin().get(base + "/secure/admin/samlsso.listidp.jspa").body.contains("Identity providers"));
        } finally {
            Licensed.licensed = true;
        }
    }
}
