/*
 * Tests of sign-in through the assertion consumer and of logout in both directions. Each test adds
 * an IdP with configureStandInIdp, whose mapping takes the user name from NameID and creates
 * groups from "groups" on the fly. signIn is given the attributes the IdP sends, and the tests
 * then check the page reached and the user record in runner.state. Some tests first change the
 * attribute mapping or sign-in settings, or remove the licence, before signing in.
 */
package com.lanvirio.sso.saml;

import com.lanvirio.sso.saml.host.HostState;
import com.lanvirio.sso.saml.host.TestBrowser;
import org.junit.jupiter.api.Test;

import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Single sign-on through the assertion consumer, and logout started by the plug-in or by the IdP. */
class SingleSignOnTest extends RunnerTest {
    @Test
    void signInCreatesThenUpdatesTheUserAndItsGroups() throws Exception {
        String idp = configureStandInIdp("Stand-in");
        TestBrowser.Page page = signIn(new TestBrowser(), idp, Map.of("username", "alice", "email", "alice@example.com",
                "firstName", "Alice", "lastName", "Smith", "groups", "developers,operators"));
        assertTrue(page.body.contains("Logged in as alice"), page.body);
        // The same User object is read again after the second sign-in, so the test expects the
        // record to be updated in place.
        HostState.User alice = runner.state.user("alice");
        assertEquals("alice@example.com", alice.email);
        // The display name is first name and last name joined by a space: "Alice" and "Smith" give
        // "Alice Smith".
        assertEquals("Alice Smith", alice.displayName);
        assertTrue(alice.groups.containsAll(java.util.List.of("developers", "operators")), alice.groups.toString());

        page = signIn(new TestBrowser(), idp, Map.of("username", "alice", "email", "alice@example.com",
                "firstName", "Alicia", "lastName", "Smith", "groups", "developers"));
        assertTrue(page.body.contains("Logged in as alice"), page.body);
        assertEquals("Alicia Smith", alice.displayName);
        // Groups are replaced by those in the latest response, so operators is removed. The group
        // mapping leaves onTheFlyDoNotRemoveGroups empty.
        assertEquals(java.util.Set.of("developers"), java.util.Set.copyOf(alice.groups));
    }

    @Test
    void signInWithoutGroupsSucceeds() throws Exception {
        // Only a user name and e-mail are sent; the missing groups attribute must not stop the
        // sign-in.
        TestBrowser.Page page = signIn(new TestBrowser(), configureStandInIdp("Stand-in"), Map.of("username", "gina", "email", "gina@example.com"));
        assertTrue(page.body.contains("Logged in as gina"), page.body);
    }

    @Test
    void signInReturnsToTheGivenAddressOnlyOnThisServer() throws Exception {
        String idp = configureStandInIdp("Stand-in");
        // %2Fconsole%2Fuser decodes to /console/user, which is on this server, so the browser
        // lands there.
        TestBrowser.Page page = signIn(new TestBrowser(), idp + "&return_to=%2Fconsole%2Fuser", Map.of("username", "hank"));
        assertTrue(page.url.equals(base + "/console/user") && page.body.contains("Logged in as hank"), page.url);
        // An address on another host is not followed; the browser stays under base.
        page = signIn(new TestBrowser(), idp + "&return_to=https%3A%2F%2Felsewhere.example%2F", Map.of("username", "hank"));
        assertTrue(page.url.startsWith(base) && page.body.contains("Logged in as hank"), page.url);
    }

    @Test
    void signInAppliesTheUserNameRegexAndAFailureShowsTheErrorTemplate() throws Exception {
        String idp = configureStandInIdp("Stand-in");
        TestBrowser admin = admin();
        Map<String, String> mapping = new java.util.HashMap<>(Map.of("idpID", idp, "attributeMappingSubmitted", "true",
                "usernameAttribute", "NameID", "emailAttribute", "email", "loginUserAttribute", "username",
                "totalCustomattributes", "0", "regexPatternEnabled", "true", "regexPattern", "^([^@]+)@"));
        admin.post(config + "/attribute-mapping", mapping);
        TestBrowser.Page page = signIn(new TestBrowser(), idp, Map.of("username", "erin@example.com", "email", "erin@example.com", "groups", "developers"));
        assertTrue(page.body.contains("Logged in as erin."), page.body);

        // An attribute the response does not contain makes the sign-in fail, so the error template
        // is shown with $baseUrl replaced by the server's base URL.
        mapping.put("usernameAttribute", "missing");
        admin.post(config + "/attribute-mapping", mapping);
        LoginFilterTest.signInSettings(admin, Map.of("enableErrorMsgTemplate", "true", "errorMsgTemplate", "<p>No sign-in at $baseUrl</p>"));
        page = signIn(new TestBrowser(), idp, Map.of("username", "frank", "email", "frank@example.com"));
        assertTrue(page.body.contains("<p>No sign-in at " + base + "</p>"), page.body);
    }

    @Test
    void logoutStartedHereEndsTheSessionAtTheIdp() throws Exception {
        String idp = configureStandInIdp("Stand-in");
        TestBrowser bob = new TestBrowser();
        signIn(bob, idp, Map.of("username", "bob", "email", "bob@example.com", "groups", "developers"));
        // The host session is ended first, and the plug-in's logout servlet then sends a logout
        // request to the IdP.
        bob.get(base + "/console/logout.action");
        TestBrowser.Page page = bob.follow(bob.get(base + "/plugins/servlet/saml/logout"));
        assertTrue(bob.visited.stream().anyMatch(url -> url.startsWith(runner.rootUrl() + "/idp/slo?SAMLRequest=")), bob.visited.toString());
        assertTrue(page.url.startsWith(base + "/console/login.action"), page.url);
        // Asking the IdP to log bob out again answers 400, as the logout above already ended his
        // IdP session.
        assertEquals(400, new TestBrowser().get(runner.rootUrl() + "/idp/slo?username=bob").status);
    }

    @Test
    void logoutStartedByTheIdpIsAnswered() throws Exception {
        String idp = configureStandInIdp("Stand-in");
        TestBrowser carol = new TestBrowser();
        signIn(carol, idp, Map.of("username", "carol", "email", "carol@example.com", "groups", "developers"));
        // A logout started at the IdP is followed through the redirects to the plug-in's logout
        // servlet and back to the IdP's signed-out page.
        TestBrowser.Page page = carol.follow(carol.get(runner.rootUrl() + "/idp/slo?username=carol"));
        assertTrue(page.body.contains("You are signed out of the identity provider"), page.body);
        assertTrue(carol.visited.contains(base + "/plugins/servlet/saml/logout"), carol.visited.toString());
    }

    @Test
    void withoutLicenceSignInStaysAtTheHostLogin() throws Exception {
        String idp = configureStandInIdp("Stand-in");
        // The licence is removed after the IdP is configured, so the auth servlet sends the
        // browser to the host login and no request reaches the IdP.
        licence(false);
        TestBrowser dave = new TestBrowser();
        TestBrowser.Page page = dave.follow(dave.get(base + "/plugins/servlet/saml/auth?idp=" + idp));
        assertEquals(base + "/console/login.action", page.url);
        assertTrue(dave.visited.stream().noneMatch(url -> url.contains("/idp/")), dave.visited.toString());
    }
}
