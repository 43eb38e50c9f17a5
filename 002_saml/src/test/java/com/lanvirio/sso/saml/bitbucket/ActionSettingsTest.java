/*
 * Drives the plug-in's sign-in settings and certificates pages with an admin browser against the
 * running host. Each test posts form fields by name to a servlet under SAML. It then checks the
 * page's message, the stored MoSAMLSettings bean, or how later visitor and admin requests to the
 * host's login and password pages are answered. The login-page test reuses one form map across
 * three posts, adding fields each time, so every stage keeps the settings of the stage before it.
 */
package com.lanvirio.sso.saml.bitbucket;

import com.lanvirio.sso.saml.host.TestBrowser;
import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The sign-in settings page (settings and backdoor; the password-change and login filters follow it) and the
 * certificates page.
 */
@ExtendWith(RunnerTest.KeepSettings.class)
class ActionSettingsTest extends RunnerTest {
    @Test
    void passwordChangeOffSendsThePasswordPagesToTheBaseUrl() throws Exception {
        TestBrowser admin = admin();
        // Before the form is posted the password page answers 200, so the redirect checked below
        // must follow from the post.
        assertEquals(200, admin.get(base + "/account/password").status);
        // The form sends signinSettingsSubmitted with no enablePasswordChange field, and the test
        // expects the password pages to be redirected after that.
        TestBrowser.Page page = admin.post(base + SAML + "signinsettings", Map.of("signinSettingsSubmitted", "true",
                "backdoorGroups", "stash-sys-admins", "enableRememberMeCookie", "true"));
        assertTrue(page.body.contains("SAML Settings Updated."), page.body);
        assertTrue(settings().getRememberMeCookieEnabled());
        TestBrowser.Page filtered = admin.get(base + "/account/password");
        // location() is the redirect target; both the password page and the reset page must point
        // at the bare base URL.
        assertEquals(base, filtered.location());
        assertEquals(base, admin.get(base + "/passwordreset").location());
    }

    @Test
    void backdoorKeyAndValueAreSavedAndAKeyWithSpacesIsRefused() throws Exception {
        TestBrowser admin = admin();
        // Only the backdoor form is submitted here (backdoorSubmitted), and the page echoes the
        // resulting login address, base + "/login?door=open".
        TestBrowser.Page page = admin.post(base + SAML + "signinsettings", Map.of("backdoorSubmitted", "true",
                "backdoorKey", "door", "backdoorValue", "open"));
        assertTrue(page.body.contains("Backdoor URL saved successfully."), page.body);
        assertTrue(page.body.contains(base + "/login?door=open"), page.body);

        // A key containing a space is refused with a message, and the stored key must still be the
        // one saved by the previous post.
        page = admin.post(base + SAML + "signinsettings", Map.of("backdoorSubmitted", "true", "backdoorKey", "a door",
                "backdoorValue", "open"));
        assertTrue(page.body.contains("Backdoor query parameter key is invalid."), page.body);
        assertEquals("door", settings().getBackdoorKey());
    }

    @Test
    void loginPageShowsTheTemplateRedirectsOrKeepsThePasswordFormPerTheSettings() throws Exception {
        String idp = configureStandInIdp("login-page");
        TestBrowser admin = admin();
        // The backdoor key and value are saved first so that the door=open query used in every
        // stage below is recognised.
        admin.post(base + SAML + "signinsettings", Map.of("backdoorSubmitted", "true", "backdoorKey", "door", "backdoorValue", "open"));
        // A mutable copy is needed because Map.of is immutable and the same form gets more fields
        // in two later steps.
        Map<String, String> form = new HashMap<>(Map.of("signinSettingsSubmitted", "true", "enableSAMLSSO", "true",
                "enableBackdoor", "true", "backdoorGroups", "stash-users", "enableLoginTemplate", "true", "loginButtonText", "Company login"));
        admin.post(base + SAML + "signinsettings", form);
        TestBrowser visitor = new TestBrowser();
        // With the login template on and default login still enabled, /login renders the template,
        // which must carry the IdP id in a hidden idp field and the configured button text.
        String template = visitor.get(base + "/login").body;
        assertTrue(template.contains("name=\"idp\" value=\"" + idp + "\"") && template.contains("Company login"), template);
        // The backdoor query keeps the password form (j_password) available in each stage of this
        // test.
        assertTrue(visitor.get(base + "/login?door=open").body.contains("j_password"));

        form.put("disableDefaultLogin", "true");
        admin.post(base + SAML + "signinsettings", form);
        // Once disableDefaultLogin is on, /login redirects straight to the plug-in's auth servlet.
        assertEquals(base + SAML + "auth", visitor.get(base + "/login").location());
        assertTrue(visitor.get(base + "/login?door=open").body.contains("j_password"));
        form.putAll(Map.of("enableAutoRedirectDelay", "true", "timeDelay", "3"));
        admin.post(base + SAML + "signinsettings", form);
        TestBrowser.Page delayed = visitor.get(base + "/login");
        // With the delay on, /login answers with a Refresh header of the form "3;url=<auth
        // address>" and still shows the template; orElse("") makes a missing header fail the
        // equality instead of throwing.
        assertEquals("3;url=" + base + SAML + "auth", delayed.response.headers().firstValue("Refresh").orElse(""));
        assertTrue(delayed.body.contains("Company login"), delayed.body);
    }

    @Test
    void restrictedBackdoorRefusesThePasswordFormToUsersOutsideTheBackdoorGroups() throws Exception {
        configureStandInIdp("restricted-backdoor");
        // The added user belongs only to stash-users, outside the backdoor group stash-sys-admins
        // that is configured next.
        runner.state.addUser("otto", "otto", "Otto", "otto@example.com", "stash-users");
        admin().post(base + SAML + "signinsettings", Map.of("signinSettingsSubmitted", "true", "enableSAMLSSO", "true",
                "disableDefaultLogin", "true", "enableBackdoor", "true", "restrictBackdoor", "true",
                "backdoorGroups", "stash-sys-admins"));
        TestBrowser outsider = new TestBrowser();
        // With default login disabled and the backdoor restricted, the correct password of a user
        // outside the groups is answered like a wrong one and the form is shown again.
        TestBrowser.Page refused = outsider.post(base + "/login", Map.of("j_username", "otto", "j_password", "otto"));
        assertTrue(refused.body.contains("Wrong user name or password.") && refused.body.contains("j_password"), refused.body);
        assertFalse(signedInAs(outsider, "otto"));
        // A browser from admin() is still reported as signed in while the restriction is on.
        assertTrue(signedInAs(admin(), "admin"));
    }

    @Test
    void certificatesPageReplacesTheSpCertificateAndRefusesAnInvalidOne() throws Exception {
        // The replacement certificate and key are read from test resources on the classpath as
        // UTF-8 text.
        String certificate = IOUtils.toString(getClass().getResourceAsStream(
                "/certificates/com/lanvirio/sso/saml/bitbucket/new-sp-certificate.crt"), StandardCharsets.UTF_8);
        String key = IOUtils.toString(getClass().getResourceAsStream(
                "/certificates/com/lanvirio/sso/saml/bitbucket/new-sp-key.key"), StandardCharsets.UTF_8);
        TestBrowser admin = admin();
        TestBrowser.Page page = admin.post(base + SAML + "certificates", Map.of("certificateSubmitted", "true",
                "publicSPCertificate", certificate, "privateSPCertificate", key));
        assertTrue(page.body.contains("SAML Settings Updated."), page.body);
        String saved = settings().getPublicSPCertificate();
        // The page reports the days to expiry that the save computed and stored.
        assertTrue(page.body.contains("Expires in " + settings().getSPCertExpireOn() + " days."), page.body);
        // The stored form may be reformatted, so whitespace is stripped on both sides and the PEM
        // BEGIN and END lines are removed from the source before the containment check.
        assertTrue(saved.replaceAll("\\s", "").contains(certificate.replaceAll("-----[A-Z ]+-----|\\s", "")), saved);

        // Posting only an unparsable public certificate is refused, and the stored certificate
        // must stay exactly as saved above.
        page = admin.post(base + SAML + "certificates", Map.of("certificateSubmitted", "true", "publicSPCertificate", "junk"));
        assertTrue(page.body.contains("Invalid public certificate."), page.body);
        assertEquals(saved, settings().getPublicSPCertificate());
    }
}
