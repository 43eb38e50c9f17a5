/*
 * Calls the plug-in's ajax servlet directly with java.net.http, reusing a TestBrowser's cookie
 * handler so that each call runs in that browser's session. Each test sets values through one
 * action and reads them back through another action, an admin page, the configuration download, or
 * host state on runner. Because the tests share one runner, keep snapshots the named settings
 * before a try-with-resources block and writes them back when it closes. store exposes the raw
 * settings map, which keep and several tests change directly. Access is checked as well: non-admin
 * sessions get 403, unknown actions 405, and a restricted API also needs a matching Referer.
 */
package com.lanvirio.sso.saml.jira;

import com.atlassian.plugin.PluginController;
import com.lanvirio.sso.saml.host.Licensed;
import com.lanvirio.sso.saml.host.SharedServices;
import com.lanvirio.sso.saml.host.TestBrowser;
import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import java.net.HttpCookie;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.ZonedDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.lanvirio.sso.saml.jira.MoPluginConstants.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The plug-in's ajax servlet: every action value, each read back through the plug-in's own answers and pages. */
class AjaxCallsServletTest extends RunnerTest {
    /**
     * The single endpoint for every action; the action query or form parameter selects what the
     * servlet does.
     */
    static final String AJAX = base + "/plugins/servlet/saml/ajax";

    /** Calls an action with the browser's cookies; the parameters go in the query, for POST in the form body. */
    static HttpResponse<String> ajaxFrom(String referer, TestBrowser browser, String method, String action, String... params)
            throws Exception {
        // params are read as name, value pairs, so an odd count fails on the missing value. Only
        // values are URL-encoded, so names must be plain. For example, ("value", "a b") appends
        // &value=a+b. A name may repeat, as ruleKey does for saveOrder.
        StringBuilder query = new StringBuilder("action=" + action);
        for (int i = 0; i < params.length; i += 2) {
            query.append('&').append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], StandardCharsets.UTF_8));
        }
        // GET and DELETE put the query in the URL with an empty body; only POST sends it as the
        // form body. The form Content-Type header is set either way.
        boolean post = method.equals("POST");
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(AJAX + (post ? "" : "?" + query)))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .method(method, post ? HttpRequest.BodyPublishers.ofString(query.toString())
                        : HttpRequest.BodyPublishers.noBody());
        // null leaves the Referer header off, which is how ajax calls this; the restricted-API
        // test passes a Referer to check both a foreign and the plug-in's own page.
        if (referer != null) {
            request.header("Referer", referer);
        }
        // A new client per call shares the browser's cookie handler. Cookies the browser holds are
        // sent, and Set-Cookie answers are stored back into that browser.
        return HttpClient.newBuilder().cookieHandler(browser.cookies).build()
                .send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    static HttpResponse<String> ajax(TestBrowser browser, String method, String action, String... params) throws Exception {
        return ajaxFrom(null, browser, method, action, params);
    }

    /**
     * Fails the test on any status other than 200, showing the body in the message, and otherwise
     * returns the body.
     */
    static String ok(HttpResponse<String> response) {
        assertEquals(200, response.statusCode(), response.body());
        return response.body();
    }

    /**
     * Parses a 200 answer as a JSON object; a body that is not a JSON object makes the constructor
     * throw and the test fail.
     */
    static JSONObject json(HttpResponse<String> response) {
        return new JSONObject(ok(response));
    }

    /**
     * The shared settings map from runner.state that keep restores and several tests write to
     * directly.
     */
    static Map<String, Object> store() {
        return runner.state.settings("");
    }

    /** Puts the given settings back as they were when the block ends: the tests share one runner. */
    static AutoCloseable keep(MoPluginConstants... keys) {
        // The snapshot is taken when keep is called; a key absent at that time maps to null.
        Map<String, Object> before = new HashMap<>();
        for (MoPluginConstants key : keys) {
            before.put(key.getKey(), store().get(key.getKey()));
        }
        // On close, a null snapshot removes the key rather than storing null, so a setting that
        // did not exist before the block is gone again afterwards.
        return () -> before.forEach((key, value) -> {
            if (value == null) {
                store().remove(key);
            } else {
                store().put(key, value);
            }
        });
    }

    /** The plug-in's settings as its configuration download gives them. */
    static JSONObject exported(TestBrowser admin) throws Exception {
        // The download answers with a JSON object of settings, which tests use to check values
        // that have no page of their own.
        return new JSONObject(admin.get(base + "/secure/admin/samlsso.downloadconfigurations.jspa").body);
    }

    /**
     * Creates a host user and signs in through login.jsp with a fresh browser, posting the name as
     * both username and password. The returned browser carries that user's session cookies for
     * ajax calls.
     */
    static TestBrowser signedIn(String name, String email, String... groups) throws Exception {
        runner.state.addUser(name, name, name, email, groups);
        TestBrowser browser = new TestBrowser();
        browser.post(base + "/login.jsp", Map.of("os_username", name, "os_password", name));
        return browser;
    }

    /**
     * Asks processRedirectionRules which IdP the Jira rules pick for a username and returns the
     * answer's idp field.
     */
    static String idpOf(TestBrowser admin, String username) throws Exception {
        return json(ajax(admin, "GET", "processRedirectionRules", "mo_username", username, "application", "jira"))
                .getString("idp");
    }

    @Test
    void writesNeedAnAdminSessionAndTheRefererWhenApiAccessIsRestricted() throws Exception {
        TestBrowser admin = admin(), user = signedIn("ajaxuser", "ajaxuser@example.com");
        // A signed-in non-admin is refused writes by POST, by DELETE, and even by GET to a setter
        // action.
        assertEquals(403, ajax(user, "POST", "enableDebugLogs").statusCode());
        assertEquals(403, ajax(user, "DELETE", "clearMigrationValue").statusCode());
        assertEquals(403, ajax(user, "GET", "setConfiguredLifeForIdpCookie", "value", "3").statusCode());
        // An action name the servlet does not know gives 405, even for an admin session.
        assertEquals(405, ajax(admin, "GET", "noSuchAction").statusCode());
        try (AutoCloseable kept = keep(PLUGIN_API_ACCESS_RESTRICTION)) {
            // With the restriction on, an admin call without a Referer is refused, a Referer from
            // another host is refused, and one from the plug-in's own list page is answered with
            // JSON.
            store().put(PLUGIN_API_ACCESS_RESTRICTION.getKey(), "true");
            assertEquals(403, ajax(admin, "GET", "getUserConsent").statusCode());
            assertEquals(403, ajaxFrom("http://elsewhere.example/", admin, "POST", "enableDebugLogs").statusCode());
            json(ajaxFrom(base + "/secure/admin/samlsso.listidp.jspa", admin, "GET", "getUserConsent"));
        }
    }

    @Test
    void rememberMyIdpCookieUserConsentAndCookieLifeAreSavedAndRead() throws Exception {
        TestBrowser admin = admin();
        try (AutoCloseable kept = keep(REMEMBERMYIDP_COOKIE, USER_CONSENT, CONFIGURED_LIFE_FOR_IDPCOOKIE)) {
            json(ajax(admin, "GET", "setRememberMyIdpCookie", "value", "true"));
            assertTrue(json(ajax(admin, "GET", "getRememberMyIdpCookie")).getBoolean("enableRememberMyIdpCookie"));
            json(ajax(admin, "GET", "setUserConsent", "value", "true"));
            assertTrue(json(ajax(admin, "GET", "getUserConsent")).getBoolean("userConsent"));
            json(ajax(admin, "GET", "setRememberMyIdpCookie", "value", "false"));
            // Turning the remember-my-IdP cookie off makes consent read back false although it was
            // just set true.
            assertFalse(json(ajax(admin, "GET", "getUserConsent")).getBoolean("userConsent"), "consent needs the cookie on");
            json(ajax(admin, "GET", "setConfiguredLifeForIdpCookie", "value", "30"));
            // The cookie life is read back as the string "30", not a number.
            assertEquals("30", json(ajax(admin, "GET", "getConfiguredLifeForIdpCookie")).getString("life"));
        }
    }

    @Test
    void rememberMeCookieIsSavedForTheSessionPage() throws Exception {
        TestBrowser admin = admin();
        String checked = "name=\"enableRememberMeCookie\" value=\"true\" checked";
        try (AutoCloseable kept = keep(REMEMBERME_COOKIE)) {
            // The answer's result text confirms the save. The session page then shows the checkbox
            // checked, and unchecked again after false is saved.
            assertEquals("Settings saved", json(ajax(admin, "GET", "setRememberMeCookie", "value", "true")).getString("result"));
            assertTrue(admin.get(base + "/secure/admin/samlsso.sessionmanagement.jspa").body.contains(checked));
            json(ajax(admin, "GET", "setRememberMeCookie", "value", "false"));
            assertFalse(admin.get(base + "/secure/admin/samlsso.sessionmanagement.jspa").body.contains(checked));
        }
    }

    @Test
    void debugLinesOfThePlugInAreLoggedOnlyWhileDebugLogsAreEnabled() throws Exception {
        TestBrowser admin = admin();
        List<String> debugLines = new CopyOnWriteArrayList<>();
        // Captures the rendered messages of DEBUG events from loggers under com.lanvirio.sso.saml
        // and ignores other levels and loggers. A CopyOnWriteArrayList is used because events can
        // be appended on the server's request threads while the test reads the list.
        AppenderSkeleton appender = new AppenderSkeleton() {
            @Override
            protected void append(LoggingEvent event) {
                if (event.getLevel() == Level.DEBUG && event.getLoggerName().startsWith("com.lanvirio.sso.saml")) {
                    debugLines.add(event.getRenderedMessage());
                }
            }

            @Override
            public void close() {
            }

            @Override
            public boolean requiresLayout() {
                return false;
            }
        };
        // Attached to the root logger so that events from every logger reach it; the finally block
        // detaches it even when an assertion fails.
        Logger.getRootLogger().addAppender(appender);
        try (AutoCloseable kept = keep(ENABLE_DEBUG_LOGS)) {
            ok(ajax(admin, "POST", "enableDebugLogs", "enableDebugLogs", "true"));
            assertEquals("true", exported(admin).getString(ENABLE_DEBUG_LOGS.getKey()));
            json(ajax(admin, "GET", "getUserConsent"));
            // While debug logs are on, the servlet logs the action name at DEBUG, so this exact
            // line must have been captured.
            assertTrue(debugLines.contains("action Header:getUserConsent"), debugLines.toString());

            ok(ajax(admin, "POST", "enableDebugLogs", "enableDebugLogs", "false"));
            // Cleared after debug logs are turned off, so any line captured from now on would come
            // from the call that follows.
            debugLines.clear();
            json(ajax(admin, "GET", "getUserConsent"));
            assertTrue(debugLines.isEmpty(), debugLines.toString());
        } finally {
            Logger.getRootLogger().removeAppender(appender);
        }
    }

    @Test
    void backdoorAccessFollowsTheBackdoorGroups() throws Exception {
        TestBrowser admin = admin();
        signedIn("ajaxoutsider", "ajaxoutsider@example.com", "outsiders");
        try (AutoCloseable kept = keep(ENABLE_BACKDOOR, BACKDOOR_GROUPS)) {
            store().put(ENABLE_BACKDOOR.getKey(), "true");
            // Backdoor groups are stored as a List; getGroups with type backdoor returns them as
            // results whose id is the group name.
            store().put(BACKDOOR_GROUPS.getKey(), List.of("jira-administrators"));
            assertEquals("jira-administrators", json(ajax(admin, "GET", "getGroups", "type", "backdoor"))
                    .getJSONArray("results").getJSONObject(0).getString("id"));
            assertTrue(json(ajax(admin, "GET", "checkBackdoorAccess", "mo_username", "admin"))
                    .getBoolean("isUserAllowedBackdoorAccess"));
            assertFalse(json(ajax(admin, "GET", "checkBackdoorAccess", "mo_username", "ajaxoutsider"))
                    .getBoolean("isUserAllowedBackdoorAccess"));
            store().put(ENABLE_BACKDOOR.getKey(), "false");
            // With the backdoor off, the access check answers 400 instead of a result.
            assertEquals(400, ajax(admin, "GET", "checkBackdoorAccess", "mo_username", "admin").statusCode());
        }
    }

    @Test
    void fetchGroupsSearchesTheHostsGroupsByPrefix() throws Exception {
        // jira-administrators shares the "jira-" start but not "jira-s", so it must be left out
        // while the two matching groups are found.
        String results = json(ajax(admin(), "GET", "fetchGroups", "search", "jira-s")).getJSONArray("results").toString();
        assertTrue(results.contains("jira-software-users") && results.contains("jira-system-administrators"), results);
        assertFalse(results.contains("jira-administrators"), results);
    }

    @Test
    void redirectionRulesAreListedReorderedAndDeleted() throws Exception {
        TestBrowser admin = admin();
        String first = configureStandInIdp("rules first"), second = configureStandInIdp("rules second");
        try (AutoCloseable kept = keep(JIRA_REDIRECTION_RULES)) {
            // Both rules match the same domain with different IdPs, so the answer depends on rule
            // order. The first rule saved wins until saveOrder puts ajaxRuleB first, and after
            // ajaxRuleB is deleted the first IdP wins again.
            MoPluginHandler.saveRedirectionRules("jira", "ajaxRuleA", "domain", "equals", "rules.example", first);
            MoPluginHandler.saveRedirectionRules("jira", "ajaxRuleB", "domain", "equals", "rules.example", second);
            JSONObject rules = json(ajax(admin, "GET", "getRedirectionRules", "application", "jira"));
            assertTrue(rules.has("ajaxRuleA") && rules.has("ajaxRuleB"), rules.toString());
            assertEquals(second, json(ajax(admin, "GET", "getRule", "key", "ajaxRuleB")).getString("idp"));
            assertEquals(first, idpOf(admin, "frank@rules.example"));

            // ruleKey is sent once per rule, in the new order.
            ok(ajax(admin, "POST", "saveOrder", "platform", "jira", "ruleKey", "ajaxRuleB", "ruleKey", "ajaxRuleA"));
            assertEquals(second, idpOf(admin, "frank@rules.example"));

            ok(ajax(admin, "DELETE", "deleteRule", "key", "ajaxRuleB", "application", "jira"));
            assertFalse(json(ajax(admin, "GET", "getRedirectionRules", "application", "jira")).has("ajaxRuleB"));
            assertEquals(first, idpOf(admin, "frank@rules.example"));
        }
    }

    @Test
    void defaultRuleAndDefaultRedirectUrlAnswerUsersNoRuleMatches() throws Exception {
        TestBrowser admin = admin();
        String idp = configureStandInIdp("default rule");
        try (AutoCloseable kept = keep(DEFAULT_JIRA_IDP, JIRA_DEFAULT_REDIRECT_URL)) {
            // The default rule answers usernames that no rule matches; here it names the new IdP,
            // and an unmatched address gets that IdP.
            ok(ajax(admin, "POST", "saveDefaultRule", "platform", "defaultJiraIDP", "defaultIDP", idp));
            assertEquals(idp, idpOf(admin, "nobody@nowhere.example"));

            // A redirect URL containing a space is refused with 400 before a valid one is saved.
            assertEquals(400, ajax(admin, "POST", "saveDefaultRedirectURL", "platform", "jira", "defaultRedirectURL", "no url")
                    .statusCode());
            ok(ajax(admin, "POST", "saveDefaultRedirectURL", "platform", "jira", "defaultRedirectURL", "https://help.example/"));
            JSONObject answer = json(ajax(admin, "GET", "processRedirectionRules", "mo_username", "nobody@nowhere.example",
                    "application", "jira"));
            // Once a default redirect URL is saved, an unmatched user gets the word redirectUrl as
            // idp, with the URL in a separate field.
            assertEquals("redirectUrl", answer.getString("idp"));
            assertEquals("https://help.example/", answer.getString("defaultRedirectUrl"));
        }
    }

    @Test
    void restrictedLocalAuthenticationSendsRuledUsersToTheirIdp() throws Exception {
        TestBrowser admin = admin();
        String idp = configureStandInIdp("restricted");
        runner.state.addUser("ajaxgrace", "ajaxgrace", "Grace", "grace@restricted.example");
        try (AutoCloseable kept = keep(RESTRICT_LOCAL_AUTHENTICATION, JIRA_REDIRECTION_RULES, DEFAULT_JIRA_IDP)) {
            MoPluginHandler.saveRedirectionRules("jira", "ajaxRestricted", "domain", "equals", "restricted.example", idp);
            ok(ajax(admin, "POST", "saveDefaultRule", "platform", "defaultJiraIDP", "defaultIDP", "loginPage"));
            // The response is not checked here. The dashboard text decides: with local
            // authentication restricted, a password login by a user whose email domain has a rule
            // does not sign in, and after turning it off the same login succeeds.
            ajax(admin, "POST", "restrictLocalAuthentication", "restrictLocalAuthentication", "true");
            TestBrowser grace = new TestBrowser();
            grace.post(base + "/login.jsp", Map.of("os_username", "ajaxgrace", "os_password", "ajaxgrace"));
            assertTrue(grace.get(base + "/secure/Dashboard.jspa").body.contains("not logged in"));

            ajax(admin, "POST", "restrictLocalAuthentication", "restrictLocalAuthentication", "false");
            grace.post(base + "/login.jsp", Map.of("os_username", "ajaxgrace", "os_password", "ajaxgrace"));
            assertTrue(grace.get(base + "/secure/Dashboard.jspa").body.contains("Logged in as ajaxgrace"));
        }
    }

    @Test
    void ssoConfigTurnsSignInThroughAnIdpOffAndOn() throws Exception {
        TestBrowser admin = admin();
        String idp = configureStandInIdp("sso config");
        try (AutoCloseable kept = keep(DEFAULT_JIRA_IDP)) {
            String signIn = base + "/plugins/servlet/saml/auth?return_to=/secure/Dashboard.jspa&idp=" + idp;
            TestBrowser user = new TestBrowser();
            // Unchecking Jira Software SSO for the IdP makes the sign-in with a return_to end away
            // from the IdP's /idp/ pages. Checking it again brings the redirect back.
            json(ajax(admin, "POST", "saveSsoConfig", "idpid", idp, "application", "jiraSoftware", "isJiraSoftwareSsoChecked", "false"));
            assertFalse(user.follow(user.get(signIn)).url.contains("/idp/"));
            // Without return_to, the same IdP's auth request still ends on a 200 page after
            // redirects.
            assertEquals(200, user.follow(user.get(base + "/plugins/servlet/saml/auth?idp=" + idp)).status); // no return_to
            json(ajax(admin, "POST", "saveSsoConfig", "idpid", idp, "application", "jiraSoftware", "isJiraSoftwareSsoChecked", "true"));
            assertTrue(user.follow(user.get(signIn)).url.contains("/idp/"));
        }
    }

    @Test
    void manualConfigurationAndAttributeMappingLetUsersSignIn() throws Exception {
        TestBrowser admin = admin();
        // The IdP metadata is fetched from the runner's root URL. Its entity id, sign-on URL and
        // certificate are copied into the manual form below, and a fresh UUID identifies the new
        // IdP.
        String metadata = admin.get(runner.rootUrl() + "/idp/metadata").body, idp = UUID.randomUUID().toString();
        // With only the id and no other IdP fields, the call fails with 500.
        assertEquals(500, ajax(admin, "POST", "manualConfiguration", "idpID", idp).statusCode());
        ok(ajax(admin, "POST", "manualConfiguration", "idpID", idp, "idpName", "manual",
                "idpEntityId", find(metadata, "entityID=\"([^\"]+)\""),
                "ssoUrl", find(metadata, "SingleSignOnService[^>]*Location=\"([^\"]+)\""),
                "x509Certificate", find(metadata, "<(?:ds:)?X509Certificate>([^<]+)<")));
        // Maps NameID to the username and the email attribute to email, so the user created at
        // sign-in gets the email that was sent.
        ok(ajax(admin, "POST", "saveAttributeMapping", "idpID", idp, "usernameAttribute", "NameID", "emailAttribute", "email"));

        signIn(new TestBrowser(), idp, Map.of("username", "ajaxhenry", "email", "henry@manual.example"));
        assertEquals("henry@manual.example", runner.state.user("ajaxhenry").email);
    }

    /**
     * Returns group 1 of the first match with all whitespace removed, so a certificate broken over
     * lines comes back as one string; no match fails the test.
     */
    static String find(String text, String regex) {
        Matcher matcher = Pattern.compile(regex).matcher(text);
        assertTrue(matcher.find(), regex);
        return matcher.group(1).replaceAll("\\s", "");
    }

    @Test
    void importFromMetadataConfiguresAnIdpUsersSignInThrough() throws Exception {
        TestBrowser admin = admin();
        String idp = UUID.randomUUID().toString();
        // Text metadata that is not valid SAML metadata gives 400. The URL import then reads the
        // same metadata endpoint the manual test parsed.
        assertEquals(400, ajax(admin, "POST", "importFromMetadata", "idpID", idp, "idpName", "bad metadata",
                "metadataInputType", "text", "metadataText", "<nothing/>").statusCode());
        ok(ajax(admin, "POST", "importFromMetadata", "idpID", idp, "idpName", "from metadata",
                "metadataInputType", "url", "metadataUrl", runner.rootUrl() + "/idp/metadata"));
        TestBrowser user = new TestBrowser();
        signIn(user, idp, Map.of("username", "ajaxivy"));
        assertTrue(user.get(base + "/secure/Dashboard.jspa").body.contains("Logged in as ajaxivy"));
    }

    @Test
    void attributesOfTheTestConfigurationAreSearched() throws Exception {
        TestBrowser admin = admin();
        String idp = configureStandInIdp("attributes");
        // The test sign-in records the attributes received, which getAttributes then searches. The
        // search "e" finds email but not firstName, even though firstName also contains an e, so
        // matching goes by the start of the name.
        TestBrowser.Page login = admin.follow(admin.get(base + "/plugins/servlet/saml/auth?return_to=testidpconfiguration&idp=" + idp));
        admin.follow(admin.submit(login, Map.of("username", "ajaxjack", "email", "jack@example.com", "firstName", "Jack")));
        String found = json(ajax(admin, "GET", "getAttributes", "idpname", idp, "search", "e")).get("results").toString();
        assertTrue(found.contains("email") && !found.contains("firstName"), found);
    }

    @Test
    void finishQuickSetupMarksTheIdpAndClearsTheQuickSetupCookie() throws Exception {
        TestBrowser admin = admin();
        String idp = configureStandInIdp("quick setup");
        // A quick-setup cookie for this IdP is put in the browser's store at path / so the ajax
        // call sends it.
        HttpCookie cookie = new HttpCookie(QUICK_SETUP_IDPID.getKey(), idp);
        cookie.setPath("/");
        admin.cookies.getCookieStore().add(URI.create(base), cookie);
        List<String> cookies = ajax(admin, "GET", "finishQuickSetup", "idp", idp).headers().allValues("Set-Cookie");
        // The answer must clear the cookie with an empty value and an expiry date in 1970, which
        // makes the client drop it.
        assertTrue(cookies.stream().anyMatch(c -> c.startsWith(QUICK_SETUP_IDPID.getKey() + "=;") && c.contains("1970")),
                cookies.toString());
        // The IdP's configuration is exported as a JSON string under IDP_CONFIG's key plus the IdP
        // id, so it is parsed again to read its finishQuickSetup flag.
        assertTrue(new JSONObject(exported(admin).getString(IDP_CONFIG.getKey() + idp)).getBoolean("finishQuickSetup"));
    }

    @Test
    void updateUrlsSavesTheServiceProvidersAddresses() throws Exception {
        TestBrowser admin = admin();
        try (AutoCloseable kept = keep(SP_BASE_URL, SP_ENTITY_ID)) {
            // An invalid base URL fails with 500. A valid one returns the login URL, base plus
            // /plugins/servlet/saml/auth, and the new entity id.
            assertEquals(500, ajax(admin, "POST", "updateUrls", "updatedspbaseurl", "no url").statusCode());
            JSONObject urls = json(ajax(admin, "POST", "updateUrls", "updatedspbaseurl", base, "updatedspentityid", "urn:sp"));
            assertEquals(base + "/plugins/servlet/saml/auth", urls.getString("loginurl"));
            assertEquals("urn:sp", urls.getString("newentityid"));
        }
    }

    @Test
    void createNewDirectoryAddsAnInternalDirectory() throws Exception {
        TestBrowser admin = admin();
        String idp = configureStandInIdp("directories");
        // A directory name of a single space counts as blank and is refused with 400.
        assertEquals(400, ajax(admin, "POST", "createNewDirectory", "directoryName", " ").statusCode());
        ok(ajax(admin, "POST", "createNewDirectory", "directoryName", "Ajax Directory"));
        // The created directory is listed on this IdP's advanced SSO page.
        assertTrue(admin.get(base + "/secure/admin/samlsso.advancedsso.jspa?idpid=" + idp).body.contains("Ajax Directory"));
    }

    @Test
    void pageFlagsAreSavedForThePagesThatReadThem() throws Exception {
        TestBrowser admin = admin();
        try (AutoCloseable kept = keep(HIDE_REDIRECTION_FORM, DONT_SHOW_SINGLE_IDP_POPUP, DONT_SHOW_MULTIPLE_IDP_POPUP)) {
            ajax(admin, "POST", "hideRedirectionForm", "hideRedirectionForm", "true");
            // The flag is read back as JSON from the getconfig servlet through the browser's raw
            // response.
            assertTrue(json(admin.get(base + "/plugins/servlet/saml/getconfig").response).getBoolean("hideRedirectionForm"));
            ok(ajax(admin, "GET", "disableRedirectionInfoPopup", "idpcase", "single"));
            ok(ajax(admin, "GET", "disableRedirectionInfoPopup", "idpcase", "multiple"));
            JSONObject exported = exported(admin);
            assertEquals("false", exported.getString(DONT_SHOW_SINGLE_IDP_POPUP.getKey()));
            assertEquals("false", exported.getString(DONT_SHOW_MULTIPLE_IDP_POPUP.getKey()));
        }
    }

    @Test
    void licenceWarningsFollowTheLicenceExpiryUntilDisabled() throws Exception {
        TestBrowser admin = admin();
        // Licensed.expiry is a static value shared by all tests. It is saved here and restored in
        // finally, so later tests see the original expiry even if an assertion fails.
        ZonedDateTime expiry = Licensed.expiry;
        try (AutoCloseable kept = keep(DISABLE_LICENSE_EXPIRING_WARNING, DISABLE_LICENSE_EXPIRED_WARNING)) {
            // An expiry 10 days ahead counts as expiring. After that warning is disabled, the call
            // answers with an empty body. An expiry one day past counts as expired and has its own
            // switch.
            Licensed.expiry = ZonedDateTime.now().plusDays(10);
            assertEquals("expiring", json(ajax(admin, "GET", "getLicenseValidity")).getString("validity"));
            ok(ajax(admin, "POST", "disableLicenseWarning", "licenseStatus", "expiring"));
            assertEquals("", ajax(admin, "GET", "getLicenseValidity").body());
            Licensed.expiry = ZonedDateTime.now().minusDays(1);
            assertEquals("expired", json(ajax(admin, "GET", "getLicenseValidity")).getString("validity"));
            ok(ajax(admin, "POST", "disableLicenseWarning", "licenseStatus", "expired"));
            assertEquals("", ajax(admin, "GET", "getLicenseValidity").body());
            // A year ahead is read once so the plug-in sees a renewed licence. Setting 10 days
            // ahead again then warns again, so the renewal reset the disabled warning.
            Licensed.expiry = ZonedDateTime.now().plusYears(1);
            ajax(admin, "GET", "getLicenseValidity");
            Licensed.expiry = ZonedDateTime.now().plusDays(10);
            assertEquals("expiring", json(ajax(admin, "GET", "getLicenseValidity")).getString("validity"), "renewal resets");
        } finally {
            Licensed.expiry = expiry;
        }
        assertEquals(500, ajax(admin, "GET", "checkDiscountValidity").statusCode(), "the discount offer has ended");
    }

    @Test
    void offlineLicenceDetailsAreReadAndTheLicenceRemoved() throws Exception {
        TestBrowser admin = admin();
        try (AutoCloseable kept = keep(OFFLINE_LICENSE_KEY, OFFLINE_LICENSE_EXPIRY_DATE,
                DISABLE_SERVER_LICENSE_EXPIRED_WARNING)) {
            store().put(OFFLINE_LICENSE_KEY.getKey(), "not a key");
            // The expiry is set 10 days plus one hour ahead in the yyyy-MM-dd HH:mm:ss.SSS format:
            // 10 × 86400000 ms is ten days and 3600000 ms is one hour. The extra hour keeps the
            // whole-day count at 10 rather than 9 while the call runs.
            store().put(OFFLINE_LICENSE_EXPIRY_DATE.getKey(), new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS")
                    .format(new java.util.Date(System.currentTimeMillis() + 10 * 86400000L + 3600000L)));
            JSONObject details = json(ajax(admin, "GET", "getOfflineLicenseDetails"));
            assertEquals(10, details.getInt("daysLeft"));
            assertFalse(details.getBoolean("isOfflineLicenseValid"), "the maker's licence server refuses every key");
            // After the offline licence is removed, daysLeft reads -1.
            ok(ajax(admin, "POST", "removeServerLicense"));
            assertEquals(-1, json(ajax(admin, "GET", "getOfflineLicenseDetails")).getInt("daysLeft"));

            ok(ajax(admin, "POST", "disableServerLicenseExpiryWarning"));
            assertEquals("true", exported(admin).getString(DISABLE_SERVER_LICENSE_EXPIRED_WARNING.getKey()));
        }
    }

    @Test
    void installScimPluginHandsTheDownloadedAppToTheHost() throws Exception {
        // The host's PluginController bean is a SharedServices.Plugins whose received list gets
        // one path per app handed over for install.
        SharedServices.Plugins plugins = (SharedServices.Plugins) runner.bean(PluginController.class);
        int before = plugins.received.size();
        // A non-admin gets 403. The admin call must add exactly one entry, whose file name is
        // app-1222000.jar.
        assertEquals(403, ajax(signedIn("ajaxkim", "kim@example.com"), "GET", "installSCIMPlugin").statusCode());
        assertEquals(200, ajax(admin(), "GET", "installSCIMPlugin").statusCode());
        assertEquals(before + 1, plugins.received.size());
        assertEquals("app-1222000.jar", plugins.received.get(before).toFile().getName());
    }

    @Test
    void clearMigrationValueResetsTheMigratedFlag() throws Exception {
        try (AutoCloseable kept = keep(IS_MIGRATED)) {
            // clearMigrationValue is sent as DELETE; afterwards the settings bean reports not
            // migrated.
            ok(ajax(admin(), "DELETE", "clearMigrationValue"));
            assertFalse(runner.bean(MoSAMLSettings.class).getisMigrated());
        }
    }
}
