/*
 * Tests of what the host's login page shows to an anonymous browser once IdPs and sign-in settings
 * are saved. Depending on the settings, the page contains a script redirect to the auth servlet,
 * one link per IdP, the plug-in's login page, or the host's user name form. signInSettings posts
 * the settings form and is also used by SingleSignOnTest.
 */
package com.lanvirio.sso.saml;

import com.lanvirio.sso.saml.host.TestBrowser;
import org.junit.jupiter.api.Test;

import java.util.HashMap;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** The login filter on the host's login page: one IdP, several IdPs, the plug-in's login page, the backdoor. */
class LoginFilterTest extends RunnerTest {
    private static final String LOGIN = base + "/console/login.action";

    /** Saves the sign-in settings through their page; SSO on, the rest off unless given. */
    static void signInSettings(TestBrowser admin, Map<String, String> fields) throws Exception {
        // Checkbox fields left out of the form count as off. The backdoor key saml_sso with value
        // false makes "?saml_sso=false" the backdoor query used below. The caller's fields
        // override these defaults through putAll.
        Map<String, String> form = new HashMap<>(Map.of("enableSAMLSSO", "true", "timeDelay", "1", "backdoorGroups", "",
                "backdoorKey", "saml_sso", "backdoorValue", "false", "loginButtonText", "Use IDP Login"));
        form.putAll(fields);
        admin.post(config + "/signin-settings", form);
    }

    @Test
    void withOneIdpTheLoginPageSendsToIt() throws Exception {
        configureStandInIdp("Stand-in");
        signInSettings(admin(), Map.of("disableDefaultLogin", "true"));
        String page = new TestBrowser().get(LOGIN + "?next=/console/user").body;
        // The next parameter becomes return_to, URL-encoded: "/console/user" turns into
        // "%2Fconsole%2Fuser".
        assertTrue(page.contains("window.location.href=\"" + base + "/plugins/servlet/saml/auth?return_to=%2Fconsole%2Fuser\""), page);
    }

    @Test
    void withSeveralIdpsTheLoginPageOffersEach() throws Exception {
        String first = configureStandInIdp("First"), second = configureStandInIdp("Second");
        signInSettings(admin(), Map.of("disableDefaultLogin", "true"));
        String page = new TestBrowser().get(LOGIN).body;
        // Each IdP shows as a link carrying its id and with its name as the link text.
        assertTrue(page.contains("/plugins/servlet/saml/auth?idp=" + first + "'>First<") && page.contains("?idp=" + second + "'>Second<"), page);
    }

    @Test
    void withTheHostLoginOnThePluginsLoginPageComesFirst() throws Exception {
        configureStandInIdp("Stand-in");
        TestBrowser visitor = new TestBrowser();
        String page = visitor.get(LOGIN).body;
        // No sign-in settings are saved here. The page still shows the login button and version
        // text, and show_login_form=true brings up the host's own form.
        assertTrue(page.contains("Use IDP Login") && page.contains("Version 6.0.0 (build 1)"), page);
        assertTrue(visitor.get(LOGIN + "?show_login_form=true").body.contains("User name <input name='username'>"));
    }

    @Test
    void theBackdoorShowsTheHostLogin() throws Exception {
        configureStandInIdp("Stand-in");
        TestBrowser admin = admin();
        signInSettings(admin, Map.of("disableDefaultLogin", "true", "enableBackdoor", "true"));
        // With the backdoor on and not restricted, the key and value alone open the host form.
        assertTrue(new TestBrowser().get(LOGIN + "?saml_sso=false").body.contains("User name <input name='username'>"));

        // Restricted to crowd-administrators, the backdoor first asks for a user name. The access
        // check for admin answers true, after which the same browser gets the host form.
        signInSettings(admin, Map.of("disableDefaultLogin", "true", "enableBackdoor", "true", "restrictBackdoor", "true",
                "backdoorGroups", "crowd-administrators"));
        TestBrowser visitor = new TestBrowser();
        assertTrue(visitor.get(LOGIN + "?saml_sso=false").body.contains("Please submit your username to access login form"));
        String answer = visitor.get(base + "/plugins/servlet/crowd-saml/rest/public?action=checkBackdoorAccess&username=admin").body;
        assertTrue(answer.contains("\"isUserAllowedBackdoorAccess\":true"), answer);
        assertTrue(visitor.get(LOGIN + "?saml_sso=false").body.contains("User name <input name='username'>"));
    }

    @Test
    void withoutACustomerAccountTheHostLoginStays() throws Exception {
        configureStandInIdp("Stand-in");
        signInSettings(admin(), Map.of("disableDefaultLogin", "true"));
        // Removing the licence after the settings are saved keeps the host form even though the
        // default login is disabled.
        licence(false);
        assertTrue(new TestBrowser().get(LOGIN).body.contains("User name <input name='username'>"));
    }
}
