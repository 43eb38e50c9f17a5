/*
 * Tests the plug-in's admin settings pages by submitting each page's own form with some fields
 * changed, then fetching the page again to read the stored values back. save performs that round
 * trip and fails on any "Error:" text. backdoor posts the separate backdoor form on the sign-in
 * settings page. The global-settings test also takes the host scheduler from runner to see whether
 * the assertion-ID reset job exists after each save. The last test posts invalid values and checks
 * both the error messages and that the refused key was not stored.
 */
package com.lanvirio.sso.saml.jira;

import com.lanvirio.sso.saml.host.TestBrowser;
import com.lanvirio.sso.saml.jira.schedulers.MoAssertionIDResetService;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The plug-in's settings pages: each form is posted, then the page is read again for the saved value. */
@ExtendWith(RunnerTest.KeepSettings.class)
class ActionSettingsTest extends RunnerTest {
    /**
     * Ends with "samlsso." so that callers append the page name and ".jspa".
     */
    static final String ADMIN = base + "/secure/admin/samlsso.";
    static final String SAVED = "Your settings have been saved.";

    /** Posts the page's own form with these fields changed, then reads the page again. */
    static TestBrowser.Page save(TestBrowser admin, String page, Map<String, String> fields) throws Exception {
        // The page is fetched first so submit has its form to fill. The answer to the post is only
        // checked for errors, and the page is then read again fresh.
        TestBrowser.Page saved = admin.submit(admin.get(ADMIN + page + ".jspa"), fields);
        assertFalse(saved.body.contains("Error:"), saved.body);
        return admin.get(ADMIN + page + ".jspa");
    }

    /**
     * Posts only the backdoor fields with the backdoorSubmitted flag and returns the answer page,
     * so callers can check its message.
     */
    static TestBrowser.Page backdoor(TestBrowser admin, String key, String value) throws Exception {
        return admin.post(ADMIN + "signinsettings.jspa", Map.of("backdoorSubmitted", "true", "backdoorKey", key,
                "backdoorValue", value));
    }

    @Test
    void signInSettingsAndBackdoor() throws Exception {
        TestBrowser admin = admin();
        // Read before saving so the test can later show that saving the sign-in settings left the
        // look-and-feel page's button text as it was.
        String loginButtonText = field(admin.get(ADMIN + "looknfeel.jspa"), "loginButtonText");
        assertTrue(admin.submit(admin.get(ADMIN + "signinsettings.jspa"), Map.of("timeDelay", "7", "enableAutoRedirectDelay",
                "false", "relayState", "https://example.com/home", "customLogoutURL", "https://example.com/bye",
                "agentGroups", "jira-software-users", "backdoorGroups", "jira-administrators")).body.contains(SAVED));
        assertTrue(backdoor(admin, "door", "open").body.contains("The backdoor URL has been saved."));
        TestBrowser.Page page = admin.get(ADMIN + "signinsettings.jspa");
        assertEquals("7", field(page, "timeDelay"));
        // A false checkbox is shown by the missing checked attribute, so the saved false must not
        // come back checked.
        assertFalse(page.body.contains("name=\"enableAutoRedirectDelay\" value=\"true\" checked"), page.body);
        assertEquals("https://example.com/home", field(page, "relayState"));
        assertEquals("https://example.com/bye", field(page, "customLogoutURL"));
        assertEquals("jira-software-users", field(page, "agentGroups"));
        assertEquals("jira-administrators", field(page, "backdoorGroups"));
        assertEquals(loginButtonText, field(admin.get(ADMIN + "looknfeel.jspa"), "loginButtonText"), "other pages' settings stay");
        assertEquals("door", field(page, "backdoorKey"));
        assertEquals("open", field(page, "backdoorValue"));
        // The saved key and value also appear joined as key=value, here door=open, in the page
        // body.
        assertTrue(page.body.contains("door=open"), page.body);
    }

    @Test
    void globalSettings() throws Exception {
        // A custom interval of 12 is saved and read back from the same field.
        assertEquals("12", field(save(admin(), "globalsettings", Map.of("resetAssertionIDListInterval", "custom",
                "customResetInterval", "12")), "customResetInterval"));
        // a new reset interval, with duplicate assertions refused, schedules the reset job again
        Map<String, String> refused = Map.of("restrictDuplicateAssertion", "true", "resetAssertionIDListInterval", "custom",
                "customResetInterval", "6");
        save(admin(), "globalsettings", refused);
        com.lanvirio.sso.saml.host.HostScheduler scheduler =
                (com.lanvirio.sso.saml.host.HostScheduler) runner.bean(com.atlassian.sal.api.scheduling.PluginScheduler.class);
        // The assertions treat runNow's result as whether this job is registered. It is true after
        // duplicates are refused with a new interval, false once they are allowed, and true again
        // after refusing them once more with the same 6.
        String job = MoAssertionIDResetService.class.getName() + ":job";
        assertTrue(scheduler.runNow(job));
        // refusing them again after allowing them, with the same interval, brings the removed job back
        save(admin(), "globalsettings", Map.of("restrictDuplicateAssertion", "false"));
        assertFalse(scheduler.runNow(job));
        save(admin(), "globalsettings", refused);
        assertTrue(scheduler.runNow(job));
    }

    @Test
    void lookAndFeel() throws Exception {
        TestBrowser.Page page = save(admin(), "looknfeel", Map.of("loginButtonText", "  Sign in with SSO  "));
        // Leading and trailing spaces are trimmed before storing, so "  Sign in with SSO  " reads
        // back as "Sign in with SSO".
        assertEquals("Sign in with SSO", field(page, "loginButtonText"));
    }

    @Test
    void customTemplates() throws Exception {
        TestBrowser.Page page = save(admin(), "customtemplates", Map.of("errorMsgTemplate", "<p>Sign-in failed</p>",
                "logoutTemplate", "<p>Bye</p>"));
        // Templates are rendered inside textareas, so the saved HTML appears right before the
        // closing textarea tag.
        assertTrue(page.body.contains("<p>Sign-in failed</p></textarea>"), page.body);
        assertTrue(page.body.contains("<p>Bye</p></textarea>"), page.body);
    }

    @Test
    void postLogoutRules() throws Exception {
        TestBrowser.Page page = save(admin(), "postlogout", Map.of("jiraCustomLogoutURL", "https://example.com/bye",
                "enableJiraJSDSameLogoutConfig", "true"));
        assertEquals("https://example.com/bye", field(page, "jiraCustomLogoutURL"));
        // With enableJiraJSDSameLogoutConfig on, the Jira logout URL is also shown as the JSD
        // logout URL, though only the Jira one was sent.
        assertEquals("https://example.com/bye", field(page, "jsdCustomLogoutURL"));
    }

    @Test
    void sessionManagement() throws Exception {
        TestBrowser.Page page = save(admin(), "sessionmanagement", Map.of("configuredLifeForIdpCookie", "7",
                "enableSessionTimeoutWarning", "true", "sessionTimeoutWarning", "3"));
        assertEquals("7", field(page, "configuredLifeForIdpCookie"));
        assertEquals("3", field(page, "sessionTimeoutWarning"));
    }

    @Test
    void invalidSettingsAreRefused() throws Exception {
        TestBrowser admin = admin();
        // A key with a space is refused; the final check on the sign-in page shows it was not
        // stored.
        assertTrue(backdoor(admin, "two words", "x").body.contains("The backdoor key must be a single word."));
        // The relay state must be a valid URL; "not a url" yields the refusal message.
        assertTrue(admin.post(ADMIN + "signinsettings.jspa", Map.of("signinSettingsSubmitted", "true", "timeDelay", "0",
                "relayState", "not a url")).body.contains("The relay state is not a valid URL."));
        // 9999 is outside the allowed 0 to 30 minute range for the timeout warning, so the value
        // is refused.
        assertTrue(admin.post(ADMIN + "sessionmanagement.jspa", Map.of("rememberMeSubmitted", "true", "enableSessionTimeoutWarning",
                "true", "sessionTimeoutWarning", "9999")).body.contains("Please enter a value between 0 minutes and 30 minutes"));
        assertFalse(field(admin.get(ADMIN + "signinsettings.jspa"), "backdoorKey").contains("two"));
    }
}
