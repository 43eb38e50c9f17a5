/*
 * Restricts local login and saves a redirection rule that sends the e-mail domain sso.example to a
 * configured IdP. It then tries two login paths, the form post to login.jsp and the help-center
 * JSON login. On both paths the user whose e-mail matches the rule is refused. The user outside
 * that domain is passed on to the host's password check.
 */
package com.lanvirio.sso.saml.jira;

import com.lanvirio.sso.saml.host.TestBrowser;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import java.net.URI;
import java.net.http.HttpRequest;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** With local login restricted, users whom a redirection rule sends to an IdP cannot log in with a password. */
@ExtendWith(RunnerTest.KeepSettings.class)
class FilterLoginInterceptorTest extends RunnerTest {
    /**
     * Runs before each test, so every test adds the IdP and the rule again and re-adds both users.
     */
    @BeforeEach
    void restrictLocalLoginForTheSsoDomain() throws Exception {
        String idp = configureStandInIdp("interceptor");
        MoSAMLSettings settings = runner.bean(MoSAMLSettings.class);
        settings.setRestrictLocalAuthentication(true);
        settings.setDefaultJiraIDP("loginPage");
        MoPluginHandler.saveRedirectionRules("jira", "sso-domain", "domain", "equals", "sso.example", idp);
        runner.state.addUser("ruled", "secret", "Ruled", "ruled@sso.example", "jira-software-users");
        runner.state.addUser("free", "secret", "Free", "free@local.example", "jira-software-users");
    }

    @Test
    void loginFormOfARuledUserIsSentBackBlocked() throws Exception {
        TestBrowser ruled = new TestBrowser();
        TestBrowser.Page page = ruled.post(base + "/login.jsp", Map.of("os_username", "ruled", "os_password", "secret"));
        // The refusal appears as UserRestriction=BLOCKED in the redirect's query, and the session
        // stays anonymous.
        assertTrue(page.location().contains("UserRestriction=BLOCKED"), page.location());
        assertTrue(ruled.get(base + "/secure/Dashboard.jspa").body.contains("not logged in"));

        TestBrowser free = new TestBrowser();
        free.post(base + "/login.jsp", Map.of("os_username", "free", "os_password", "secret"));
        assertTrue(free.get(base + "/secure/Dashboard.jspa").body.contains("Logged in as free"));
    }

    @Test
    void jsonLoginOfARuledUserIsStoppedBeforeTheHost() throws Exception {
        // The ruled user gets a 401 from the filter. The free user gets the host's HTML page back,
        // which shows the request went past the filter.
        assertEquals(401, jsonLogin("ruled").status);
        assertTrue(jsonLogin("free").body.contains("<html>"), "passed on to the host");
    }

    /**
     * Posts the username, password and targetUrl fields from a fresh browser, so no earlier
     * session is sent. The user name is put into the JSON unescaped, so it must not contain a
     * quote.
     */
    private static TestBrowser.Page jsonLogin(String user) throws Exception {
        return new TestBrowser().send(HttpRequest.newBuilder(URI.create(base + "/servicedesk/customer/user/login"))
                .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(
                        "{\"username\":\"" + user + "\",\"password\":\"secret\",\"targetUrl\":\"/secure/Dashboard.jspa\"}")));
    }
}
