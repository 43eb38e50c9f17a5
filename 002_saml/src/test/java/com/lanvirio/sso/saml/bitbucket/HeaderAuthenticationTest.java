/*
 * Sends a request carrying a user name in a header to the plug-in's header servlet, follows its
 * redirect, and reads the signed-in state from the page reached. One test turns header login on
 * with a custom header name; the other checks that nobody is signed in while the feature is off or
 * when the name matches no user.
 */
package com.lanvirio.sso.saml.bitbucket;

import com.lanvirio.sso.saml.host.TestBrowser;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import java.net.URI;
import java.net.http.HttpRequest;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Header-based login: the header servlet names the user, the auth handler signs them in on the next request. */
@ExtendWith(RunnerTest.KeepSettings.class)
class HeaderAuthenticationTest extends RunnerTest {
    static TestBrowser.Page headerLogin(TestBrowser browser, String header, String user) throws Exception {
        // follow() completes the redirect, so the sign-in done by the auth handler on the next
        // request shows in the returned page.
        return browser.follow(browser.send(HttpRequest.newBuilder(URI.create(base + SAML + "headerauth")).header(header, user)));
    }

    @Test
    void theHeaderSignsTheUserIn() throws Exception {
        settings().setHeaderAuthenticationSettings(true);
        settings().setHeaderAuthenticationAttribute("x-remote-user");
        TestBrowser browser = new TestBrowser();
        assertTrue(headerLogin(browser, "x-remote-user", "admin").body.contains("Logged in as admin."));
    }

    @Test
    void withHeaderLoginOffOrAnUnknownUserNobodyIsSignedIn() throws Exception {
        TestBrowser browser = new TestBrowser();
        // Header login is still off here, so the named user is not signed in.
        assertTrue(headerLogin(browser, "bitbucket-user", "admin").body.contains("not logged in"));
        settings().setHeaderAuthenticationSettings(true);
        // With header login on, a name that matches no user signs nobody in.
        assertFalse(headerLogin(browser, "bitbucket-user", "nobody").body.contains("Logged in"));
    }
}
