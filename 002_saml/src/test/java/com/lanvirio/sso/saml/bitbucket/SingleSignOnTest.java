package com.lanvirio.sso.saml.bitbucket;

import com.lanvirio.sso.saml.host.TestBrowser;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import java.net.HttpCookie;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Single sign-on: the login servlet takes the IdP's response and the auth handler signs the user in to the host on the
 * next request; logout started at the host (its logout handler) or at the IdP goes through the IdP and signs out.
 */
@ExtendWith(RunnerTest.KeepSettings.class)
class SingleSignOnTest extends RunnerTest {
    @Test
    void userSignsInThroughTheIdentityProviderAndOutThroughTheHostLogout() throws Exception {
        String idp = configureStandInIdp("standin");
        TestBrowser user = new TestBrowser();
        TestBrowser.Page dashboard = signIn(user, idp, Map.of("username", "alice", "email", "alice@example.com"));
        assertTrue(dashboard.body.contains("Logged in as alice."), dashboard.body);
        // A user created at first sign-in must be placed in stash-users.
        assertTrue(runner.state.user("alice").groups.contains("stash-users"), "default group of new users");

        // follow() walks every redirect, and visited records each address, so the pass through
        // /idp/slo can be checked afterwards.
        TestBrowser.Page end = user.follow(user.get(base + "/j_atl_security_logout"));
        assertTrue(user.visited.stream().anyMatch(url -> url.contains("/idp/slo")), "logout goes through the IdP");
        assertTrue(end.url.endsWith("/bitbucket/login"), end.url);
        assertFalse(signedInAs(user, "alice"));
    }

    @Test
    void logoutServletSignsTheUserOutThroughTheIdentityProvider() throws Exception {
        String idp = configureStandInIdp("servlet-logout");
        TestBrowser user = new TestBrowser();
        signIn(user, idp, Map.of("username", "bob"));
        user.follow(user.get(base + SAML + "logout"));
        assertTrue(user.visited.stream().anyMatch(url -> url.contains("/idp/slo")), "logout goes through the IdP");
        assertFalse(signedInAs(user, "bob"));
    }

    @Test
    void signInWithoutAnEmailKeepsTheStoredEmail() throws Exception {
        String idp = configureStandInIdp("keep-email");
        // The mapping is changed before any sign-in; the first sign-in then stores an email for
        // the user.
        MoPluginHandler.saveAttributeMapping(idp, "NameID", "email", "", false, "", "", false, "", false, "username");
        signIn(new TestBrowser(), idp, Map.of("username", "fay", "email", "fay@example.com"));
        // The second sign-in sends no email, and the email stored by the first must still be there
        // afterwards.
        signIn(new TestBrowser(), idp, Map.of("username", "fay"));
        assertEquals("fay@example.com", runner.state.user("fay").email);
    }

    @Test
    void identityProviderStartedLogoutSignsTheUserOut() throws Exception {
        String idp = configureStandInIdp("idp-logout");
        TestBrowser user = new TestBrowser();
        signIn(user, idp, Map.of("username", "carol"));
        assertTrue(signedInAs(user, "carol"));

        // Logout starts at the IdP's SLO page for this user and ends on the IdP's own confirmation
        // page.
        TestBrowser.Page end = user.follow(user.get(runner.rootUrl() + "/idp/slo?username=carol"));
        assertTrue(end.body.contains("You are signed out of the identity provider"), end.body);
        assertFalse(signedInAs(user, "carol"));
    }

    @Test
    void rememberMeCookieKeepsTheUserSignedInAfterTheSessionEnds() throws Exception {
        String idp = configureStandInIdp("remember");
        settings().setRememberMeCookieEnabled(true);
        TestBrowser user = new TestBrowser();
        signIn(user, idp, Map.of("username", "dave"));
        // a new browser session: only the host's remember-me cookie is kept
        for (HttpCookie cookie : List.copyOf(user.cookies.getCookieStore().getCookies())) {
            // The loop walks a copy of the cookie list because it removes cookies from the store
            // that list came from.
            if (!cookie.getName().contains("remember_me")) {
                user.cookies.getCookieStore().remove(null, cookie);
            }
        }
        assertTrue(signedInAs(user, "dave"));
    }

    @Test
    void withSingleSignOnOffTheLoginServletNeitherStartsNorAcceptsIt() throws Exception {
        String idp = configureStandInIdp("sso-off");
        TestBrowser user = new TestBrowser();
        // The IdP's form is fetched while SSO is still on, so its response can be submitted after
        // SSO is turned off.
        TestBrowser.Page idpForm = user.follow(user.get(base + SAML + "auth?idp=" + idp));
        settings().setEnableSAMLSSO(false);
        // With SSO off, both a new start at the auth servlet and the IdP's response are answered
        // 403.
        assertEquals(403, user.get(base + SAML + "auth?idp=" + idp).status);
        assertEquals(403, user.follow(user.submit(idpForm, Map.of("username", "erin"))).status);
        assertFalse(signedInAs(user, "erin"));
    }
}
