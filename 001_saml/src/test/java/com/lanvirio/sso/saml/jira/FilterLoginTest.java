/*
 * Covers the filter on the host's login page. With auto-redirect on, anonymous visits go to the
 * login servlet with the first IdP, and os_destination becomes return_to. A remembered IdP cookie
 * picks the second IdP after logout. The backdoor key and value show the local form. A form post
 * whose Referer holds moskipsso=true is let through to local sign-in. Both IdPs are configured
 * once for the class, and each test changes settings through settings().
 */
package com.lanvirio.sso.saml.jira;

import com.lanvirio.sso.saml.host.TestBrowser;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import java.net.URI;
import java.net.http.HttpRequest;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The login filter on the host's login page: auto-redirect to the IdP, the remembered IdP, the backdoor, moskipsso. */
@ExtendWith(RunnerTest.KeepSettings.class)
class FilterLoginTest extends RunnerTest {
    /**
     * IdP ids returned by configureStandInIdp, set once in twoIdps and read by every test.
     */
    private static String first, second;

    @BeforeAll
    static void twoIdps() throws Exception {
        first = configureStandInIdp("filter-first");
        second = configureStandInIdp("filter-second");
    }

    private static MoSAMLSettings settings() {
        return runner.bean(MoSAMLSettings.class);
    }

    /** Auto-redirect on (no delay), to the first IdP. */
    private static void autoRedirect() {
        settings().setEnableAutoRedirectDelay(false);
        settings().setDefaultJiraIDP(first);
    }

    @Test
    void loginPageSendsAnonymousUsersToTheIdpWithTheirDestination() throws Exception {
        autoRedirect();
        TestBrowser.Page page = new TestBrowser().get(base + "/login.jsp?os_destination=%2Fsecure%2FDashboard.jspa");
        // os_destination arrives as %2Fsecure%2FDashboard.jspa and is passed on unchanged as
        // return_to, ahead of the idp parameter.
        assertEquals(settings().getLoginServletUrl() + "?return_to=%2Fsecure%2FDashboard.jspa&idp=" + first, page.location());
    }

    @Test
    void rememberedIdpIsUsedAgainAtTheNextLogin() throws Exception {
        settings().setRememberMyIdpCookieEnabled(true);
        TestBrowser user = new TestBrowser();
        signIn(user, second, Map.of("username", "remembered", "email", "remembered@example.com"));
        user.get(base + "/logout");
        // The redirect names second, not the default, because the IdP used at sign-in was kept by
        // the same browser across logout.
        assertEquals(settings().getLoginServletUrl() + "?idp=" + second, user.get(base + "/login.jsp").location());
    }

    @Test
    void backdoorShowsTheLocalLoginPage() throws Exception {
        autoRedirect();
        settings().setBackdoorEnabled(true);
        String backdoor = settings().getBackdoorKey() + "=" + settings().getBackdoorValue();
        TestBrowser.Page page = new TestBrowser().get(base + "/login.jsp?" + backdoor);
        assertTrue(page.status == 200 && page.body.contains("os_password"), page.body);
    }

    @Test
    void localLoginPostedFromAPageWithMoskipssoSignsIn() throws Exception {
        autoRedirect();
        Map<String, String> form = Map.of("os_username", "admin", "os_password", "admin");
        TestBrowser redirected = new TestBrowser();
        // Without a moskipsso Referer, even a correct admin password post is redirected to the
        // IdP.
        assertEquals(settings().getLoginServletUrl() + "?idp=" + first, redirected.post(base + "/login.jsp", form).location());

        TestBrowser browser = new TestBrowser();
        // The same credentials, posted with a Referer whose query holds moskipsso=true, reach the
        // host's local login and sign in.
        browser.send(HttpRequest.newBuilder(URI.create(base + "/login.jsp")).header("Referer", base + "/login.jsp?moskipsso=true")
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString("os_username=admin&os_password=admin")));
        assertTrue(browser.get(base + "/secure/Dashboard.jspa").body.contains("Logged in as admin"));
    }
}
