package com.lanvirio.sso.saml.confluence;

import com.lanvirio.sso.saml.host.ConfluenceServices;
import com.lanvirio.sso.saml.host.TestBrowser;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import java.net.HttpCookie;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The plug-in's filters on the host's login page, its login form post and every page. */
@ExtendWith(RunnerTest.KeepSettings.class)
class FiltersTest extends RunnerTest {
    static final MoSAMLSettings settings = runner.bean(MoSAMLSettings.class);

    /** One IdP, the default one, to which the login page redirects at once. */
    static String autoRedirectingIdp() throws Exception {
        // Clearing first removes IdPs and options left by earlier tests, so the new IdP is the
        // only one, which the redirect checks depend on.
        settings.clearPluginSettings();
        String idp = configureStandInIdp("auto");
        // With the delay off, the login page answers with a redirect straight away, so location()
        // can be compared at once.
        settings.setEnableAutoRedirectDelay(false);
        return idp;
    }

    @Test
    void loginPageRedirectsToTheIdpUnlessLoggingOutOrThroughTheBackdoor() throws Exception {
        String idp = autoRedirectingIdp();
        TestBrowser browser = new TestBrowser();
        // The destination is URL-encoded once into return_to, so /display/x becomes
        // %2Fdisplay%2Fx, and the IdP id follows as idp.
        assertEquals(base + "/plugins/servlet/saml/auth?return_to=" + URLEncoder.encode("/display/x", StandardCharsets.UTF_8)
                + "&idp=" + idp, browser.get(base + "/login.action?os_destination=/display/x").location());
        assertEquals(base + "/plugins/servlet/saml/logout", browser.get(base + "/login.action?logout=true").location());
        assertEquals(base + "/plugins/servlet/saml/auth", browser.get(base + "/signup.action").location()); // no public sign-up
        // The saml_sso=false parameter bypasses the redirect, and the login page itself is served
        // with status 200.
        assertEquals(200, browser.get(base + "/login.action?saml_sso=false").status);
    }

    @Test
    void noSsoUrlsAndUserAgentsKeepTheLoginPage() throws Exception {
        autoRedirectingIdp();
        settings.setNoSSOUrls(List.of("/display/public"));
        TestBrowser browser = new TestBrowser();
        TestBrowser.Page page = browser.get(base + "/login.action?os_destination=/display/public/page");
        // A destination under a no-SSO prefix is sent back to the login page with moskipsso=true
        // added, and following that shows the local username field.
        assertTrue(page.location().startsWith(base + "/login.action?moskipsso=true&os_destination="), page.location());
        assertTrue(browser.follow(page).body.contains("name='os_username'"));

        // The agent value matches the User-Agent that the test browser sends, so the login form
        // stays even for a destination outside the URL skip list.
        settings.setNoSSOUserAgents(List.of("Java-http-client"));
        TestBrowser agent = new TestBrowser();
        assertTrue(agent.follow(agent.get(base + "/login.action?os_destination=/x")).body.contains("name='os_username'"));
    }

    @Test
    void anonymousVisitorsAreSentToLoginUnlessTheyHaveAGuestCookie() throws Exception {
        autoRedirectingIdp();
        settings.setAllowAnonymousAccess(false);
        TestBrowser browser = new TestBrowser();
        // With anonymous access off, a page request becomes a login redirect that carries the page
        // as an encoded os_destination.
        assertEquals(base + "/login.action?os_destination=%2Fdashboard.action", browser.get(base + "/dashboard.action").location());
        // Only the cookie's presence at path / matters here; with it, the same page loads with
        // status 200.
        HttpCookie guest = new HttpCookie(MoConstants.MoPluginConstants.GUEST_COOKIE.getKey(), "guest");
        guest.setPath("/");
        browser.cookies.getCookieStore().add(URI.create(base), guest);
        assertEquals(200, browser.get(base + "/dashboard.action").status);
    }

    @Test
    void restrictedLocalLoginIsRefusedToUsersOfAnIdpOnly() throws Exception {
        String idp = autoRedirectingIdp();
        // Setting the default to loginPage keeps the local form instead of redirecting, so a
        // password post can be tried.
        settings.setDefaultConfluenceIDP("loginPage");
        post(admin(), "redirectionrules.action", Map.of("addRedirectionRuleSubmitted", "true", "ruleName", "example",
                "decisionFactor", "domain", "conditionOperation", "equals", "conditionValue", "example.com", "idp", idp));
        // Restricted local login refuses the password of a user whose e-mail domain matches the
        // rule (example.com), who is sent back with sign_in_error, while a user from other.org
        // still signs in.
        settings.setRestrictLocalAuthentication(true);
        runner.state.addUser("frank", "frank", "Frank", "frank@example.com", ConfluenceServices.USERS_GROUP);
        runner.state.addUser("gina", "gina", "Gina", "gina@other.org", ConfluenceServices.USERS_GROUP);

        TestBrowser frank = new TestBrowser();
        assertEquals(base + "/login.action?sign_in_error=true", frank.post(base + "/dologin.action",
                Map.of("os_username", "frank", "os_password", "frank")).location());
        assertFalse(ServletLoginTest.signedIn(frank, "frank"));
        assertTrue(login("gina", "gina").get(base + "/dashboard.action").body.contains("Logged in as gina"));
    }
}
