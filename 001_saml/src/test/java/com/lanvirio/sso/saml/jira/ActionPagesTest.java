/*
 * Exercises several admin pages of the plug-in over HTTP with an admin browser. Each test posts or
 * fetches a page, then reads the returned HTML for the expected value, message or redirect
 * Location. Most forms send back the atl_token read from the same page beforehand. Some tests
 * first register an IdP through configureStandInIdp, and one runs a test sign-in against it so
 * that troubleshooting data exists before the page is read. The last test scans the HTML of four
 * pages for the forms that target the plug-in's servlets and checks how they are submitted.
 */
package com.lanvirio.sso.saml.jira;

import com.lanvirio.sso.saml.host.TestBrowser;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Header-based authentication, audit logs, troubleshooting, IdP deletion and the read-only pages. */
class ActionPagesTest extends RunnerTest {
    /**
     * Prefix for admin action URLs; tests append names such as samlsso.headerauth.jspa.
     */
    static final String ADMIN = base + "/secure/admin/";

    @Test
    void headerAuthenticationSettingsAreSavedAndABlankHeaderIsRefused() throws Exception {
        TestBrowser admin = admin();
        // The token comes from the page's hidden atl_token field and is reused for both posts
        // below.
        String token = field(admin.get(ADMIN + "samlsso.headerauth.jspa"), "atl_token");
        TestBrowser.Page saved = admin.post(ADMIN + "samlsso.headerauth.jspa", Map.of("headerbasedauthSubmitted", "true",
                "headerAuthentication", "false", "headerAuthenticationAttribute", "X-Remote-User", "headerUserCreation", "true",
                "headerMailAttribute", "X-Remote-Mail", "headerDefaultGroups", "jira-software-users,staff", "atl_token", token));
        assertTrue(saved.body.contains("The header-based authentication settings have been saved."), saved.body);
        String page = admin.get(ADMIN + "samlsso.headerauth.jspa").body;
        assertTrue(page.contains("name=\"headerAuthenticationAttribute\" value=\"X-Remote-User\""), page);
        assertTrue(page.contains("name=\"headerMailAttribute\" value=\"X-Remote-Mail\""), page);
        assertTrue(page.contains("name=\"headerDefaultGroups\" value=\"jira-software-users,staff\""), page);

        // Enabling header authentication with an empty header name must be refused, and the
        // refused page must still show the earlier saved X-Remote-User, so the failed post did not
        // overwrite it.
        String refused = admin.post(ADMIN + "samlsso.headerauth.jspa", Map.of("headerbasedauthSubmitted", "true",
                "headerAuthentication", "true", "headerAuthenticationAttribute", "", "atl_token", token)).body;
        assertTrue(refused.contains("Please enter the header that holds the username."), refused);
        assertTrue(refused.contains("value=\"X-Remote-User\""), refused);
    }

    @Test
    void auditLogSettingsAreSavedAndAnAuditedChangeIsListed() throws Exception {
        TestBrowser admin = admin();
        admin.post(ADMIN + "samlsso.auditlogs.jspa", Map.of("auditLogSettingsSubmitted", "true", "refreshCycleDays", "9",
                "enableSuccessLogs", "true", "atl_token", field(admin.get(ADMIN + "samlsso.auditlogs.jspa"), "atl_token")));
        // Downloading the configuration is the audited action, so the audit log page is then
        // expected to list it with the admin user and its message.
        admin.get(ADMIN + "samlsso.downloadconfigurations.jspa");
        String page = admin.get(ADMIN + "samlsso.auditlogs.jspa").body;
        assertTrue(page.contains("name=\"refreshCycleDays\" value=\"9\""), page);
        assertTrue(page.contains("name=\"enableSuccessLogs\" value=\"true\" checked"), page);
        assertTrue(page.contains("<td>admin</td>") && page.contains("<td>Plugin configurations downloaded successfully</td>"), page);
    }

    @Test
    void troubleshootingShowsTheLastTestConfiguration() throws Exception {
        String idp = configureStandInIdp("troubleshot");
        TestBrowser admin = admin();
        // return_to=testidpconfiguration starts a test sign-in; following the redirect gives the
        // IdP's login form, which is submitted with a username and an email.
        TestBrowser.Page login = admin.follow(admin.get(base + "/plugins/servlet/saml/auth?idp=" + idp + "&return_to=testidpconfiguration"));
        assertTrue(admin.follow(admin.submit(login, Map.of("username", "tess", "email", "tess@example.com"))).body.contains("Test successful"));

        // The troubleshooting page for that IdP lists the attributes received in the test and
        // shows the SAML request and assertion. An unknown IdP id shows the no-test message
        // instead.
        String page = admin.get(ADMIN + "samlsso.troubleshooting.jspa?idpID=" + idp).body;
        assertTrue(page.contains("<li>email: [tess@example.com]</li>"), page);
        assertTrue(page.contains("AuthnRequest") && page.contains("Assertion"), page);
        assertTrue(admin.get(ADMIN + "samlsso.troubleshooting.jspa?idpID=none").body.contains("No test has been run"));
    }

    @Test
    void deletingAnIdpRedirectsToTheListWithoutIt() throws Exception {
        String idp = configureStandInIdp("deleted");
        TestBrowser admin = admin();
        // The delete action answers with a redirect rather than a page. Its Location carries
        // status=success the first time, and deleting the same id again gives status=missing.
        TestBrowser.Page deleted = admin.get(ADMIN + "samlsso.deleteidp.jspa?idpid=" + idp);
        assertEquals(ADMIN + "samlsso.listidp.jspa?operation=delete&status=success", deleted.location());
        assertFalse(admin.follow(deleted).body.contains(idp));
        assertEquals(ADMIN + "samlsso.listidp.jspa?operation=delete&status=missing",
                admin.get(ADMIN + "samlsso.deleteidp.jspa?idpid=" + idp).location());
    }

    @Test
    void supportedIdpsContactAndScimPagesShowTheirValues() throws Exception {
        TestBrowser admin = admin();
        String idps = admin.get(ADMIN + "samlsso.supportedidps.jspa").body;
        assertTrue(idps.contains("idp=ADFS") && idps.contains("idp=AzureAD") && !idps.contains("idp=lanviRio"), idps);
        assertTrue(admin.post(ADMIN + "samlsso.contactus.jspa", Map.of("submitSupportQuery", "true")).body
                .contains("name=\"feedback_content\""));
        assertTrue(admin.get(ADMIN + "samlsso.scim.jspa").body.contains("SCIM plug-in installed: false"));
    }

    @Test
    void formsToThePlugInsServletsAreSentAsAjaxCalls() throws Exception {
        TestBrowser admin = admin();
        configureStandInIdp("ajax forms");
        for (String page : List.of("contactus", "certificates", "signinsettings", "listidp")) {
            String body = admin.get(ADMIN + "samlsso." + page + ".jspa").body;
            // Matches each opening form tag whose attributes mention a /plugins/servlet/saml/
            // path; forms aimed elsewhere are not checked.
            Matcher form = Pattern.compile("<form[^>]*/plugins/servlet/saml/[^>]*>").matcher(body);
            // The first find must succeed, so each listed page has at least one such form, and the
            // page must contain the fetch call that posts a form to its action attribute.
            assertTrue(form.find() && body.contains("fetch(form.getAttribute(\"action\")"), page + ": " + body);
            // The do-while checks the form already found before searching for the next, so every
            // matching form on the page must submit through send(this).
            do {
                assertTrue(form.group().contains("onsubmit=\"return send(this)\""), form.group());
            } while (form.find());
        }
    }
}
