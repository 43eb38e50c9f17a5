/*
 * These tests cover the admin configuration pages. They share two gates: anonymous visitors are
 * sent to the host login, and admins without a licence are sent to customer-login. Each page's
 * POST is driven through a TestBrowser admin session, and the effect is checked in stored
 * settings, re-rendered pages, or a full sign-in through signIn, which reads the user back from
 * runner.state. The licence and registration tests read what the host received from
 * VendorStandIn.RECEIVED to get one-time codes and to confirm which calls were made.
 */
package com.lanvirio.sso.saml;

import com.lanvirio.sso.saml.host.HostState;
import com.lanvirio.sso.saml.host.TestBrowser;
import com.lanvirio.sso.saml.host.VendorStandIn;
import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The configuration pages, each with its POST, and the admin and licence rules they all follow. */
class ConfigurationPagesTest extends RunnerTest {
    /**
     * All eleven pages here share the same login and licence redirects.
     */
    private static final List<String> LICENSED_PAGES = List.of("listidp", "idp-config", "sp-config", "attribute-mapping",
            "group-mapping", "signin-settings", "advanced", "custom-certificate", "import-export", "account", "contact-us");

    @Test
    void pagesSendVisitorsToTheLoginAndUnlicensedAdminsToTheCustomerLogin() throws Exception {
        TestBrowser visitor = new TestBrowser();
        for (String page : LICENSED_PAGES) {
            assertTrue(visitor.get(config + "/" + page).location().startsWith(base + "/console/login.action?next="), page);
        }
        TestBrowser admin = admin();
        licence(false);
        for (String page : LICENSED_PAGES) {
            assertEquals(config + "/customer-login", admin.get(config + "/" + page).location(), page);
        }
    }

    @Test
    void pagesRenderForALicensedAdmin() throws Exception {
        // Two IdPs are configured because listidp redirects when there are none or one, as the
        // next test shows. With two it has to render.
        configureStandInIdp("First");
        configureStandInIdp("Second");
        TestBrowser admin = admin();
        for (String page : LICENSED_PAGES) {
            TestBrowser.Page shown = admin.get(config + "/" + page);
            assertEquals(200, shown.status, page + ": " + shown.body);
            assertTrue(shown.body.contains("SAML single sign-on"), page);
        }
    }

    @Test
    void idpListLeadsToTheOnlyIdp() throws Exception {
        TestBrowser admin = admin();
        // With no IdP the list sends the admin to an empty idp-config form; with one it opens that
        // IdP's form directly.
        assertEquals(config + "/idp-config", admin.get(config + "/listidp").location());
        String id = configureStandInIdp("Only");
        assertEquals(config + "/idp-config?idpid=" + id, admin.get(config + "/listidp").location());
    }

    @Test
    void anIdpEnteredByHandSignsUsersIn() throws Exception {
        TestBrowser admin = admin();
        String id = newIdpId(admin);
        String idp = runner.rootUrl() + "/idp";
        // The certificate is cut out of the IdP's metadata XML, as the text between
        // X509Certificate> and the next <.
        Matcher certificate = Pattern.compile("X509Certificate>([^<]+)<").matcher(admin.get(idp + "/metadata").body);
        assertTrue(certificate.find());
        // The form is built from two maps because Map.of takes at most ten pairs, and the first
        // map already holds ten.
        Map<String, String> form = new HashMap<>(Map.of("idpID", id, "idpName", "By hand", "idpEntityId", idp,
                "ssoBindingType", "HttpRedirect", "ssoUrl", idp + "/sso", "sloBindingType", "HttpRedirect", "sloUrl", idp + "/slo",
                "x509Certificate", certificate.group(1), "signedRequest", "true", "customRefreshInterval", ""));
        form.putAll(Map.of("nameIdFormat", "urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified", "inputUrl", "",
                "refreshInterval", "hourly", "customRefreshIntervalUnit", "minutes"));
        admin.post(config + "/idp-config", form);
        assertTrue(admin.get(config + "/idp-config?idpid=" + id).body.contains("value=\"" + idp + "/sso\""));

        // A sign-in through the hand-entered IdP has to reach the host as erin, which proves the
        // saved URLs and certificate work.
        TestBrowser.Page page = signIn(new TestBrowser(), id, Map.of("username", "erin"));
        assertTrue(page.body.contains("Logged in as erin"), page.body);
    }

    @Test
    void anIdpThatCannotBeSavedShowsAnError() throws Exception {
        TestBrowser admin = admin();
        String id = newIdpId(admin);
        // A form with only an ID and a name cannot be saved: the page shows an error and no
        // IDP_CONFIG setting is written.
        String page = admin.post(config + "/idp-config", Map.of("idpID", id, "idpName", "No interval")).body;
        assertTrue(page.contains("<b>Error:</b>"), page);
        assertNull(setting("IDP_CONFIG_" + id));
    }

    @Test
    void spPageSavesTheSpAndItsCertificateUse() throws Exception {
        TestBrowser admin = admin();
        // Each POST saves only the section named by its submitted flag. Leaving out the encryption
        // field leaves encryption unchecked, and the new entity ID appears in the REST metadata.
        admin.post(config + "/sp-config", Map.of("addIdpSubmitted", "true", "spBaseUrl", base, "spEntityId", "urn:example:sp"));
        admin.post(config + "/sp-config", Map.of("certificatesSubmitted", "true", "signing", "true"));
        String page = admin.get(config + "/sp-config").body;
        assertTrue(page.contains("value=\"urn:example:sp\""), page);
        assertTrue(page.contains("name=\"signing\" value=\"true\" checked") && !page.contains("name=\"encryption\" value=\"true\" checked"), page);
        assertTrue(page.contains("JCE unlimited strength: true"), page);
        assertTrue(admin.get(base + "/plugins/servlet/crowd-saml/rest/metadata").body.contains("entityID=\"urn:example:sp\""));
    }

    @Test
    void attributeMappingMapsCustomAttributes() throws Exception {
        String id = configureStandInIdp("Stand-in");
        TestBrowser admin = admin();
        admin.post(config + "/attribute-mapping", Map.of("idpID", id, "attributeMappingSubmitted", "true",
                "usernameAttribute", "NameID", "emailAttribute", "email", "loginUserAttribute", "username",
                "totalCustomattributes", "1", "attrMappingKey[0]", "surname", "attrMappingValue[0]", "lastName"));
        // A second POST with no custom attributes still leaves the surname mapping on the page.
        admin.post(config + "/attribute-mapping", Map.of("idpID", id, "attributeMappingSubmitted", "true", "usernameAttribute", ""));
        assertTrue(admin.get(config + "/attribute-mapping?idpID=" + id).body.contains("value=\"surname\""));
        // The IdP attribute lastName is stored in the user attribute surname.
        signIn(new TestBrowser(), id, Map.of("username", "frank", "lastName", "Miller", "groups", "developers"));
        assertEquals("Miller", runner.state.user("frank").attributes.get("surname"));
    }

    @Test
    void groupMappingAssignsMappedGroups() throws Exception {
        String id = configureStandInIdp("Stand-in");
        runner.state.groups.add("staff");
        TestBrowser admin = admin();
        TestBrowser.Page page = admin.get(config + "/group-mapping");
        // The page has to list the host group staff before it can be mapped.
        Matcher row = Pattern.compile("name=\"userGroupKey_(\\d+)\" value=\"staff\"").matcher(page.body);
        assertTrue(row.find(), page.body);
        admin.post(config + "/group-mapping", Map.of("idpID", id, "roleMappingSubmitted", "true", "roleAttribute", "groups",
                "totalNumberOfRoles", "1", "userGroupKey_0", "staff", "userGroupValue_0", "idp-staff", "defaultGroups", "",
                "defaultDirectory", "Internal directory", "enableDefaultGroupsFor", "newUsers", "onTheFlyDoNotRemoveGroups", ""));
        signIn(new TestBrowser(), id, Map.of("username", "grace", "groups", "idp-staff"));
        HostState.User grace = runner.state.user("grace");
        // grace must end up with exactly the mapped group, nothing more.
        assertEquals(List.of("staff"), List.copyOf(grace.groups));
    }

    @Test
    void signInSettingsAreSavedAndChecked() throws Exception {
        TestBrowser admin = admin();
        LoginFilterTest.signInSettings(admin, Map.of("loginButtonText", "Company login"));
        assertTrue(admin.get(config + "/signin-settings").body.contains("value=\"Company login\""));
        // A negative delay is refused with a message, and the stored TIME_DELAY does not become
        // "-1".
        String page = admin.post(config + "/signin-settings", Map.of("timeDelay", "-1", "backdoorGroups", "")).body;
        assertTrue(page.contains("The time delay must be a whole number of minutes"), page);
        assertNotEquals("-1", setting("TIME_DELAY"));
    }

    @Test
    void advancedPageMakesANewSecretKeyOnlyFromItsForm() throws Exception {
        // A GET with configSubmitted and a bare POST both leave SECRET_KEY unchanged. Only
        // submitting the form taken from the rendered page makes a new key, which is 16 characters
        // and shown on the page.
        TestBrowser admin = admin();
        TestBrowser.Page shown = admin.get(config + "/advanced");
        String before = setting("SECRET_KEY");
        admin.get(config + "/advanced?configSubmitted=true");
        admin.post(config + "/advanced", Map.of("configSubmitted", "true"));
        assertEquals(before, setting("SECRET_KEY"));
        String page = admin.submit(shown, Map.of()).body;
        assertNotEquals(before, setting("SECRET_KEY"));
        assertTrue(page.contains(setting("SECRET_KEY")) && setting("SECRET_KEY").length() == 16, page);
    }

    @Test
    void customCertificatesAreSavedOnlyWhenValid() throws Exception {
        TestBrowser admin = admin();
        // Text that is not a certificate is refused and nothing is stored. A matching pair from
        // the test resources is stored exactly as posted.
        String page = admin.post(config + "/custom-certificate", Map.of("certificateSubmitted", "true",
                "publicSPCertificate", "not a certificate", "privateSPCertificate", "not a key")).body;
        assertTrue(page.contains("Invalid"), page);
        assertNull(setting("PUBLIC_SP_CERTIFICATE"));
        String certificate = resource("/certificates/com/lanvirio/sso/saml/crowd/sp-certificate.crt");
        admin.post(config + "/custom-certificate", Map.of("certificateSubmitted", "true", "publicSPCertificate", certificate,
                "privateSPCertificate", resource("/certificates/com/lanvirio/sso/saml/crowd/sp-key.key")));
        assertEquals(certificate, setting("PUBLIC_SP_CERTIFICATE"));
    }

    @Test
    void anExportedConfigurationIsImportedAgain() throws Exception {
        String id = configureStandInIdp("Exported");
        TestBrowser admin = admin();
        // An anonymous download gets 403.
        assertEquals(403, new TestBrowser().get(base + "/plugins/servlet/crowd-saml/downloadconfig").status);
        String exported = admin.get(base + "/plugins/servlet/crowd-saml/downloadconfig").body;
        assertTrue(exported.contains("Exported"), exported);
        admin.get(base + "/plugins/servlet/crowd-saml/deleteidp?idpID=" + id);
        assertNull(setting("IDP_CONFIG_" + id));
        // A CSV payload is refused with the page's parse message. Importing the exported JSON then
        // brings back the deleted IdP.
        postJson(admin, config + "/import-export", "{\"Content\":\""
                + Base64.getEncoder().encodeToString("name,email\nuser,user@example.com".getBytes(StandardCharsets.UTF_8)) + "\"}");
        String page = admin.get(config + "/import-export").body;
        assertTrue(page.contains("Invalid file is  provided. Could not parse app configuration file."), page);
        postJson(admin, config + "/import-export", "{\"Content\":\""
                + Base64.getEncoder().encodeToString(exported.getBytes(StandardCharsets.UTF_8)) + "\"}");
        assertTrue(admin.get(config + "/import-export").body.contains("Import: success"));
        assertTrue(setting("IDP_CONFIG_" + id).contains("Exported"));
    }

    @Test
    void accountPageChecksTheLicenceAndRemovesTheAccount() throws Exception {
        TestBrowser admin = admin();
        assertEquals(config + "/customer-login", admin.post(config + "/account", Map.of("checklicense", "true")).location());
        assertNull(setting("CUSTOMER_ID"));
        licence(true);
        assertEquals(config + "/customer-login", admin.post(config + "/account", Map.of("reregister", "true")).location());
        assertNull(setting("CUSTOMER_ID"));
    }

    @Test
    void registrationConfirmsTheAddressAndTheLicenceKeyStaysRefused() throws Exception {
        licence(false);
        TestBrowser admin = admin();
        assertEquals(200, admin.get(config + "/customer-register").status);
        // The nanoTime suffix gives each run an address that has not been registered before.
        String email = "new-owner-" + System.nanoTime() + "@example.com";
        TestBrowser.Page page = admin.post(config + "/customer-register", Map.of("email", email, "password", "secret",
                "phone", "1", "firstName", "New", "lastName", "Owner"));
        assertEquals(config + "/validate-otp", page.location());
        String sent = VendorStandIn.RECEIVED.stream().filter(m -> m.contains("to " + email)).findFirst().orElseThrow();
        // Keeps only the digits after "one-time code ". For example, "... one-time code 482913 to
        // ..." becomes "482913".
        String code = sent.replaceAll(".*one-time code (\\d+).*", "$1");
        assertTrue(admin.post(config + "/validate-otp", Map.of("otp", "wrong")).body.contains("<b>Error:</b>"));
        assertEquals(config + "/license-config", admin.post(config + "/validate-otp", Map.of("otp", code)).location());
        assertEquals(email, setting("CUSTOMER_EMAIL"));

        // Any licence key is refused here, and the admin pages keep redirecting to customer-login.
        assertTrue(admin.post(config + "/license-config", Map.of("licenseKey", "ANY-KEY")).body.contains("Invalid License Key"));
        assertEquals(config + "/customer-login", admin.get(config + "/sp-config").location());

        // Logging in with the new account's password leads to license-config, and a wrong password
        // shows "Invalid".
        licence(false);
        assertTrue(admin.post(config + "/customer-login", Map.of("email", email, "password", "wrong")).body.contains("Invalid"));
        assertEquals(config + "/license-config", admin.post(config + "/customer-login", Map.of("email", email, "password", "secret")).location());
        assertEquals(email, setting("CUSTOMER_EMAIL"));
        licence(true);
        // With a licence, license-config sends the admin on to sp-config.
        assertEquals(config + "/sp-config", admin.get(config + "/license-config").location());
    }

    @Test
    void verifyLicensePageKeepsKeysTheMakerDoesNotConfirm() throws Exception {
        // Removes the verification flag directly from the host's global settings, so the verify
        // page has something to do.
        runner.state.settings("").remove("lanvirio.saml.LICENSE_VERIFIED");
        TestBrowser admin = admin();
        assertTrue(admin.get(config + "/verify-license").body.contains("Verify the licence"));
        // The key is sent to the vendor's backup-code endpoint, but LICENSE_VERIFIED stays unset
        // because the answer does not confirm it.
        TestBrowser.Page page = admin.post(config + "/verify-license", Map.of("submitted", "true", "key", "ANY-KEY"));
        assertEquals(200, page.status);
        assertNull(setting("LICENSE_VERIFIED"));
        assertTrue(VendorStandIn.RECEIVED.stream().anyMatch(m -> m.contains("/backupcode/verify") && m.contains("ANY-KEY")));
    }

    private static String resource(String path) throws Exception {
        // Reads a classpath resource as UTF-8. A missing path gives a null stream, and
        // readAllBytes then throws NullPointerException.
        try (java.io.InputStream in = ConfigurationPagesTest.class.getResourceAsStream(path)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
