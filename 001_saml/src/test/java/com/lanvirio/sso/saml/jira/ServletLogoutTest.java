/*
 * Drives a browser through two SAML logouts on the host. In the first the IdP starts the logout,
 * and the user must be signed out, pass through the plug-in's logout servlet and reach the IdP
 * again with a LogoutResponse. In the second the user signed in with a password, and the logout
 * servlet must answer 302 while still ending the session.
 */
package com.lanvirio.sso.saml.jira;

import com.lanvirio.sso.saml.host.TestBrowser;
import org.junit.jupiter.api.Test;

import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Logout started at the IdP: its LogoutRequest signs the user out of the host and is answered. */
class ServletLogoutTest extends RunnerTest {
    @Test
    void identityProviderStartedLogoutSignsTheUserOutAndAnswers() throws Exception {
        String idp = configureStandInIdp("idp-logout");
        TestBrowser user = new TestBrowser();
        signIn(user, idp, Map.of("username", "carol", "email", "carol@example.com"));
        assertTrue(user.get(base + "/secure/Dashboard.jspa").body.contains("Logged in as carol"));

        // Following the redirects from the IdP's slo endpoint carries its LogoutRequest to the
        // host and the answer back, so the final page is the IdP's own.
        TestBrowser.Page end = user.follow(user.get(runner.rootUrl() + "/idp/slo?username=carol"));
        assertTrue(end.body.contains("You are signed out of the identity provider"), "the IdP got the LogoutResponse: " + end.body);
        assertTrue(user.visited.stream().anyMatch(url -> url.endsWith("/plugins/servlet/saml/logout")));
        assertTrue(user.get(base + "/secure/Dashboard.jspa").body.contains("not logged in"));
    }

    @Test
    void logoutOfAUserSignedInWithThePasswordEndsOnTheLogoutPage() throws Exception {
        configureStandInIdp("local-logout");
        TestBrowser user = login("admin", "admin");
        TestBrowser.Page end = user.get(base + "/plugins/servlet/saml/logout");
        assertEquals(302, end.status, "no SAML session: sent on, not left on a blank page");
        assertTrue(user.get(base + "/secure/Dashboard.jspa").body.contains("not logged in"));
    }
}
