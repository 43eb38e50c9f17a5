/*
 * Tests the plug-in's settings pages one form at a time. Each test posts a form as admin, reads
 * the value back from MoSAMLSettings, and checks that invalid input is refused with its message
 * while the earlier value stays stored. Some tests also sign a user in to watch a setting take
 * effect, or start a scheduled service after its settings change.
 */
package com.lanvirio.sso.saml.confluence;

import com.lanvirio.sso.saml.host.TestBrowser;
import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import java.net.HttpCookie;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The plug-in's settings pages: each form is posted, then the stored value is read back; bad input is refused. */
@ExtendWith(RunnerTest.KeepSettings.class)
class ActionSettingsTest extends RunnerTest {
    /**
     * Read directly to check what each form stored.
     */
    static final MoSAMLSettings settings = runner.bean(MoSAMLSettings.class);
    static final String SAVED = "Your settings have been saved.";

    /**
     * Fails the test if the page shows an error, and returns the body for further checks.
     */
    static String saved(TestBrowser.Page page) {
        assertFalse(page.body.contains("Error:"), page.body);
        return page.body;
    }

    @Test
    void serviceProviderSettingsAndSigning() throws Exception {
        TestBrowser browser = admin();
        assertTrue(saved(save(browser, "spconfig.action", Map.of("spEntityId", "https://wiki.example.com/sp"))).contains(SAVED));
        assertEquals("https://wiki.example.com/sp", settings.getSpEntityId());
        // The certificates part of the same page turns signing off.
        post(browser, "spconfig.action", Map.of("certificatesSubmitted", "true", "signing", "false", "encryption", "true"));
        assertFalse(settings.getSigning());
        // An invalid base URL is refused with its message.
        assertTrue(post(browser, "spconfig.action", Map.of("submitted", "true", "spBaseUrl", "not a url")).body
                .contains("The SP base URL is not a valid URL."));
    }

    @Test
    void ownSpCertificatesReplaceTheBundledOnes() throws Exception {
        String certificate = resource("sp-certificate.crt"), key = resource("sp-key.key"); // the default is the new pair
        // Strips the PEM header and footer lines and all whitespace, leaving only the base64 body.
        String body = certificate.replaceAll("-----[^-]+-----|\\s", "");
        // Characters 40 to 99 of that body serve as a fingerprint. They are compared with
        // whitespace removed, so line wrapping does not matter, and the stored certificate must
        // not contain them before the save.
        assertFalse(settings.getPublicSPCertificate().replaceAll("\\s", "").contains(body.substring(40, 100)));
        TestBrowser browser = admin();
        saved(save(browser, "certificates.action", Map.of("publicSPCertificate", certificate, "privateSPCertificate", key)));
        assertTrue(settings.getPublicSPCertificate().replaceAll("\\s", "").contains(body.substring(40, 100)));
        // A value that is not a certificate is refused.
        assertTrue(save(browser, "certificates.action", Map.of("publicSPCertificate", "nonsense")).body
                .contains("The SP public certificate is not valid."));
    }

    static String resource(String name) throws Exception {
        // Reads a bundled certificate or key file from the classpath as UTF-8 text.
        return IOUtils.toString(MoSAMLSettings.class.getResourceAsStream("/certificates/com/lanvirio/sso/saml/confluence/" + name),
                StandardCharsets.UTF_8);
    }

    @Test
    void redirectionRulesOrderSettingsAndBackdoor() throws Exception {
        String idp = configureStandInIdp("ruled");
        TestBrowser browser = admin();
        // Adds a rule that sends members of the group staff to the new IdP.
        post(browser, "redirectionrules.action", Map.of("addRedirectionRuleSubmitted", "true", "ruleName", "staff",
                "decisionFactor", "group", "conditionOperation", "equals", "conditionValue", "staff", "idp", idp));
        assertTrue(settings.getConfluenceRedirectionRulesMap().containsKey("staff"));
        // An empty save of the rules page must still succeed.
        assertTrue(save(browser, "redirectionrules.action", Map.of()).body.contains(SAVED));
        // totalNumberOfRoles gives the number of indexed userAttrValue fields that follow; the
        // single one posted becomes the only URL in the no-SSO list.
        String page = post(browser, "redirectionrules.action", Map.of("advancedSettingsSubmitted", "true", "enableAutoRedirect",
                "true", "allowAnonymousAccess", "false", "totalNumberOfRoles", "1", "userAttrValue[0]", "/display/public",
                "totalNumberOfUserAgents", "0", "guestSessionTimeout", "30")).body;
        assertTrue(page.contains("The redirection settings have been saved."), page);
        assertEquals(List.of("/display/public"), settings.getNoSSOUrls());
        assertFalse(settings.getAllowAnonymousAccess());
        post(browser, "redirectionrules.action", Map.of("backdoorSubmitted", "true", "backdoorKey", "door", "backdoorValue", "open"));
        assertEquals("door", settings.getBackdoorKey());
        // Reusing an existing rule name is refused with its own message.
        assertTrue(post(browser, "redirectionrules.action", Map.of("addRedirectionRuleSubmitted", "true", "ruleName", "staff",
                "decisionFactor", "group", "conditionValue", "", "idp", "")).body.contains("A rule with this name already exists."));
    }

    @Test
    void signInSettingsAndBackdoor() throws Exception {
        TestBrowser browser = admin();
        assertTrue(saved(save(browser, "signinsettings.action", Map.of("loginButtonText", "Sign in with SSO",
                "disableDefaultLogin", "true", "customLogoutURL", "https://example.com/bye"))).contains(SAVED));
        assertTrue(settings.getDefaultLoginDisabled());
        assertEquals("https://example.com/bye", settings.getCustomLogoutURL());
        String page = post(browser, "signinsettings.action", Map.of("backdoorSubmitted", "true", "loginButtonText", "x",
                "backdoorKey", "door", "backdoorValue", "open")).body;
        assertTrue(page.contains("The backdoor URL has been saved."), page);
        // A key containing a space is refused, and the earlier key stays stored.
        assertTrue(post(browser, "signinsettings.action", Map.of("backdoorSubmitted", "true", "loginButtonText", "x",
                "backdoorKey", "two words", "backdoorValue", "open")).body.contains("The backdoor key must be a single word."));
        assertEquals("door", settings.getBackdoorKey());
    }

    @Test
    void globalSettings() throws Exception {
        assertTrue(saved(save(admin(), "globalsettings.action", Map.of("restrictDuplicateAssertion", "true",
                "resetAssertionIDListInterval", "custom", "customResetInterval", "12"))).contains(SAVED));
        assertTrue(settings.getRestrictDuplicateAssertion());
        assertEquals(12, settings.getCustomResetInterval());
        // Starts the assertion ID reset service after the new interval is saved; the test only
        // requires that this does not throw.
        runner.bean(com.lanvirio.sso.saml.confluence.scheduler.MoAssertionIDResetService.class).onStart();
    }

    @Test
    void headerAuthenticationSettingsAreSavedAndABlankHeaderIsRefused() throws Exception {
        TestBrowser browser = admin();
        String page = saved(save(browser, "headerauth.action", Map.of("enableHeaderAuthentication", "true",
                "headerAuthenticationAttribute", "X-Remote-User", "headerMailAttribute", "X-Remote-Mail", "headerDefaultGroups",
                "confluence-users")));
        assertTrue(page.contains("The header-based authentication settings have been saved."), page);
        assertEquals("X-Remote-User", settings.getHeaderAuthenticationAttribute());
        // A blank header name is refused, and the saved header stays.
        page = save(browser, "headerauth.action", Map.of("headerAuthenticationAttribute", "")).body;
        assertTrue(page.contains("Enter the header that holds the user name."), page);
        assertEquals("X-Remote-User", settings.getHeaderAuthenticationAttribute());
    }

    @Test
    void lookAndFeelTemplatesAndLogoutPage() throws Exception {
        TestBrowser browser = admin();
        saved(save(browser, "looknfeel.action", Map.of("loginButtonText", "Use your company account")));
        assertEquals("Use your company account", settings.getLoginButtonText());
        saved(save(browser, "customtemplates.action", Map.of("errorMsgTemplate", "<p>Sign-in failed</p>", "logoutTemplate",
                "<p>Bye</p>", "enablelogoutTemplate", "true")));
        assertEquals("<p>Sign-in failed</p>", settings.getErrorMsgTemplate());
        assertTrue(settings.getEnablelogoutTemplate());
        // The form shows the stored true as the selected option.
        assertTrue(browser.get(admin + "customtemplates.action").body.contains("name=\"enablelogoutTemplate\"><option selected>true"));
        saved(save(browser, "postlogout.action", Map.of("customLogoutURL", "https://example.com/after")));
        assertEquals("https://example.com/after", settings.getCustomLogoutURL());
    }

    @Test
    void rememberMeKeepsASignedInUserAcrossSessions() throws Exception {
        TestBrowser browser = admin();
        saved(save(browser, "sessionmanagement.action", Map.of("enableRememberMeCookie", "true", "configuredLifeForIdpCookie", "7")));
        assertTrue(settings.getRememberMeCookieEnabled());
        // The cookie life is stored as text, not as a number.
        assertEquals("7", settings.getConfiguredLifeForIdpCookie());
        // A warning time of 9999 lies outside 0 to 60 minutes and is refused.
        assertTrue(save(browser, "sessionmanagement.action", Map.of("enableSessionTimeoutWarning", "true",
                "sessionTimeoutWarning", "9999")).body.contains("Please enter a value between 0 minutes and 60 minutes"));

        String idp = configureStandInIdp("remembering");
        TestBrowser user = new TestBrowser();
        signIn(user, idp, Map.of("username", "rene", "email", "rene@example.com"));
        // Drops the session cookie to act like a new browser session; toList copies the matches,
        // so the store is not changed while its cookies are being streamed.
        user.cookies.getCookieStore().getCookies().stream().filter(c -> c.getName().equals("JSESSIONID")).toList()
                .forEach(c -> user.cookies.getCookieStore().remove(null, c));
        // The user is still recognised without a session, and the seraph.confluence remember-me
        // cookie is present.
        assertTrue(ServletLoginTest.signedIn(user, "rene"));
        assertTrue(user.cookies.getCookieStore().getCookies().stream().map(HttpCookie::getName).anyMatch("seraph.confluence"::equals));
    }
}
