/*
 * Calls the plug-in's servlets under /plugins/servlet/saml/ directly, through a test browser or
 * raw HttpRequest builders, after setting options on the shared settings bean. It covers the
 * login-page configuration JSON and its referer restriction, header-based login on the servlet and
 * on the login page, and the settings reset. It also covers the troubleshooting log download and
 * the setup guides linked from two admin pages. Status codes such as 403, 404 and 405 show how a
 * servlet refuses a caller, a request method or an unknown value.
 */
package com.lanvirio.sso.saml.confluence;

import com.lanvirio.sso.saml.host.ConfluenceServices;
import com.lanvirio.sso.saml.host.TestBrowser;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import java.net.URI;
import java.net.http.HttpRequest;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The configuration, header-login, reset, troubleshooting and guide servlets. */
@ExtendWith(RunnerTest.KeepSettings.class)
class ServletsTest extends RunnerTest {
    static final MoSAMLSettings settings = runner.bean(MoSAMLSettings.class);
    static final String SERVLET = base + "/plugins/servlet/saml/";

    @Test
    void getConfigAnswersTheLoginPageSettingsOnlyToTheWikiWhenRestricted() throws Exception {
        settings.setLoginButtonText("Use SSO");
        settings.setDefaultLoginDisabled(true);
        // A fresh browser with no session can read the configuration while no restriction is set.
        JSONObject config = new JSONObject(new TestBrowser().get(SERVLET + "getconfig").body);
        assertEquals("Use SSO", config.getString("loginButtonText"));
        assertTrue(config.getBoolean("disableDefaultLogin"));

        // With the restriction on, the same request gets 403 unless it carries a Referer from the
        // wiki's login page.
        settings.setPluginApiAccessRestriction(true);
        TestBrowser browser = new TestBrowser();
        assertEquals(403, browser.get(SERVLET + "getconfig").status);
        assertEquals(200, browser.send(HttpRequest.newBuilder(URI.create(SERVLET + "getconfig"))
                .header("Referer", base + "/login.action")).status);
    }

    @Test
    void headerLoginCreatesTheUserThroughTheServletAndSignsInOnTheLoginPage() throws Exception {
        settings.setHeaderAuthenticationSettings(true);
        settings.setHeaderAuthenticationAttribute("X-Remote-User");
        settings.setHeaderMailAttribute("X-Remote-Mail");
        settings.setHeaderUserCreation(true);
        settings.setHeaderDefaultGroups(List.of(ConfluenceServices.USERS_GROUP));
        TestBrowser user = new TestBrowser();
        TestBrowser.Page page = user.send(HttpRequest.newBuilder(URI.create(SERVLET + "headerauth"))
                .header("X-Remote-User", "erin").header("X-Remote-Mail", "erin@example.com")
                .header("RELAY_STATE_URL", base + "/dashboard.action"));
        assertEquals(base + "/dashboard.action", page.location());
        assertTrue(ServletLoginTest.signedIn(user, "erin"));
        assertEquals("erin@example.com", runner.state.user("erin").email);
        assertTrue(runner.state.user("erin").groups.contains(ConfluenceServices.USERS_GROUP));

        // A second browser that sends only the user header to the login page is signed in as the
        // user who now exists and is sent to os_destination.
        TestBrowser other = new TestBrowser();
        page = other.send(HttpRequest.newBuilder(URI.create(base + "/login.action?os_destination=/index.action"))
                .header("X-Remote-User", "erin"));
        assertEquals(base + "/index.action", page.location());
        assertTrue(ServletLoginTest.signedIn(other, "erin"));
    }

    @Test
    void headerLoginWithoutNameHeadersKeepsTheFullNameOfAnExistingUser() throws Exception {
        settings.setHeaderAuthenticationSettings(true);
        settings.setHeaderAuthenticationAttribute("X-Remote-User");
        // Updating is on but no name headers are sent, so the existing full name must stay as it
        // was.
        settings.setHeaderUserUpdating(true);
        runner.state.addUser("frank", "frank", "Frank Miller", "frank@example.com");
        new TestBrowser().send(HttpRequest.newBuilder(URI.create(SERVLET + "headerauth")).header("X-Remote-User", "frank"));
        assertEquals("Frank Miller", runner.state.user("frank").displayName);
    }

    @Test
    void resetSettingsClearsTheSettingsForAnAdministratorOnly() throws Exception {
        String idp = configureStandInIdp("reset");
        post(admin(), "redirectionrules.action", Map.of("addRedirectionRuleSubmitted", "true", "ruleName", "resetrule",
                "decisionFactor", "group", "conditionOperation", "equals", "conditionValue", "staff", "idp", idp));
        runner.state.addUser("rita", "rita", "Rita", "rita@example.com", ConfluenceServices.USERS_GROUP);
        // A reset posted by a non-administrator is redirected to the configure page, and the IdP
        // survives.
        assertEquals(settings.getConfigureActionUrl(), login("rita", "rita").post(SERVLET + "resetsettings", Map.of()).location());
        assertTrue(settings.getIdPList().contains(idp));
        TestBrowser browser = admin();
        // A GET is refused with 405, and a bare administrator POST, unlike the form submitted
        // below, leaves the IdP in place.
        assertEquals(405, browser.get(SERVLET + "resetsettings").status);
        browser.post(SERVLET + "resetsettings", Map.of());
        assertTrue(settings.getIdPList().contains(idp));

        // Submitting the first form of the IdP list page, which carries its token, performs the
        // reset and empties the IdP list.
        assertEquals(settings.getConfigureActionUrl(), browser.submit(browser.get(admin + "listidp.action"), Map.of()).location());
        assertTrue(settings.getIdPList().isEmpty());
        // No stored key may remain that ends in IDP_CONFIG or MAPPING_CONFIG followed by the IdP
        // id, or in the rule's name.
        assertTrue(runner.state.settings("").keySet().stream().noneMatch(key -> key.matches(".*(IDP|MAPPING)_CONFIG" + idp)
                || key.endsWith("resetrule")));
        assertTrue(settings.getResetSettings());
    }

    @Test
    void troubleshootSendsTheHostLogToAnAdministrator() throws Exception {
        TestBrowser admin = admin();
        TestBrowser.Page log = admin.get(SERVLET + "troubleshoot?action=downloadConfluenceLogs");
        // The body must equal the host's log text, and Content-Disposition names the log file for
        // download.
        assertEquals("Wiki host started\n", log.body);
        assertTrue(log.response.headers().firstValue("Content-Disposition").orElse("").contains("atlassian-confluence.log"));
        // Any other action answers 405, and a caller that is not signed in gets 403.
        assertEquals(405, admin.get(SERVLET + "troubleshoot?action=other").status);
        assertEquals(403, new TestBrowser().get(SERVLET + "troubleshoot?action=downloadConfluenceLogs").status);
    }

    @Test
    void everyGuideLinkOfTheSetupPagesAnswersAPdf() throws Exception {
        TestBrowser browser = admin();
        for (String action : List.of("spconfig.action", "configureidp.action")) {
            // The pattern collects each href containing /downloadguide, and each one is appended
            // to the root URL and fetched.
            Matcher link = Pattern.compile("href=\"([^\"]*/downloadguide[^\"]*)\"").matcher(browser.get(admin + action).body);
            int links = 0;
            for (; link.find(); links++) {
                TestBrowser.Page guide = browser.get(runner.rootUrl() + link.group(1));
                assertEquals("application/pdf", guide.response.headers().firstValue("Content-Type").orElse(""), link.group(1));
                // A PDF body starts with %PDF; this is checked alongside the Content-Type.
                assertTrue(guide.body.startsWith("%PDF"));
            }
            // Each of the two setup pages must carry exactly 14 guide links.
            assertEquals(14, links);
        }
        // An unknown guide name answers 404.
        assertEquals(404, browser.get(SERVLET + "downloadguide?idpGuides=Unknown").status);
    }
}
