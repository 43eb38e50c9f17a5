package com.lanvirio.sso.saml.jira;

import com.lanvirio.sso.saml.host.TestBrowser;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import java.net.URI;
import java.net.http.HttpRequest;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The header login servlet. Anonymous requests meet the header filter first (see FilterHeaderAuthenticationTest), so
 * the servlet's own work shows when a browser that is already signed in calls it with another user's header.
 */
@ExtendWith(RunnerTest.KeepSettings.class)
class ServletHeaderAuthenticationTest extends RunnerTest {
    /** Turns header login on through the plug-in's page: user in X-Remote-User, created with X-Remote-Mail. */
    static void enableHeaderLogin() throws Exception {
        TestBrowser admin = admin();
        admin.post(base + "/secure/admin/samlsso.headerauth.jspa", Map.of("headerbasedauthSubmitted", "true",
                "headerAuthentication", "true", "headerAuthenticationAttribute", "X-Remote-User", "headerUserCreation", "true",
                "headerMailAttribute", "X-Remote-Mail", "headerFullNameAttribute", "X-Remote-Name",
                "headerDefaultGroups", "jira-software-users", "atl_token",
                field(admin.get(base + "/secure/admin/samlsso.headerauth.jspa"), "atl_token")));
    }

    /** A GET with the header login's headers for this user. */
    static TestBrowser.Page getAs(TestBrowser browser, String url, String user) throws Exception {
        return browser.send(HttpRequest.newBuilder(URI.create(url)).header("X-Remote-User", user)
                .header("X-Remote-Mail", user + "@example.com").header("X-Remote-Name", "Header User"));
    }

    @Test
    void headerLoginServletSignsInAndCreatesTheUserNamedInTheHeader() throws Exception {
        enableHeaderLogin();
        runner.state.addUser("hdr-local", "secret", "Local", "hdr-local@example.com", "jira-software-users");
        TestBrowser browser = new TestBrowser();
        browser.post(base + "/login.jsp", Map.of("os_username", "hdr-local", "os_password", "secret"));

        TestBrowser.Page page = getAs(browser, base + "/plugins/servlet/saml/headerauth", "hdr-servlet");
        assertEquals(runner.bean(MoSAMLSettings.class).getSpBaseUrl(), page.location());
        assertTrue(browser.get(base + "/secure/Dashboard.jspa").body.contains("Logged in as hdr-servlet"));
        assertEquals("hdr-servlet@example.com", runner.state.user("hdr-servlet").email);
    }
}
