/*
 * Adds IdPs through the add-IdP page in three ways, then signs a new browser in through each one.
 * The ways are a hand-filled form, an uploaded metadata file and a metadata URL. The values for
 * the hand-filled form are taken from the test IdP's own metadata. Refusals are also checked: a
 * bad certificate adds no IdP, and an unreadable URL is reported. An empty custom refresh interval
 * still configures the IdP. A file upload without an id, made after opening another IdP for
 * editing, adds a new IdP rather than overwriting the edited one.
 */
package com.lanvirio.sso.saml.bitbucket;

import com.lanvirio.sso.saml.host.TestBrowser;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The add-IdP page: an IdP set up by hand, from a metadata file or from a metadata URL signs users in. */
@ExtendWith(RunnerTest.KeepSettings.class)
class ActionIdpSetupTest extends RunnerTest {
    /**
     * Returns the first capture group of the pattern found in metadata(). If the pattern does not
     * match, the test fails with the pattern as its message.
     */
    static String fromMetadata(String element) throws Exception {
        Matcher value = Pattern.compile(element).matcher(metadata());
        assertTrue(value.find(), element);
        return value.group(1);
    }

    /**
     * Map.of takes at most ten pairs and gives an immutable map. The ten fields are copied into a
     * HashMap so the eleventh field, and changes made by tests, can be put in.
     */
    static Map<String, String> manualForm(String id) throws Exception {
        Map<String, String> form = new HashMap<>(Map.of("addIdpSubmitted", "true", "idpid", id, "idpName", "manual",
                "idpEntityId", fromMetadata("entityID=\"([^\"]+)\""), "ssoBindingType", "HttpRedirect",
                "ssoUrl", runner.rootUrl() + "/idp/sso", "sloBindingType", "HttpRedirect", "sloUrl", runner.rootUrl() + "/idp/slo",
                "x509Certificate", fromMetadata("X509Certificate>([^<]+)<"), "signedRequest", "true"));
        form.put("relayStateRedirectionType", "forceRedirect");
        return form;
    }

    @Test
    void manualConfigurationSignsUsersIn() throws Exception {
        String id = UUID.randomUUID().toString();
        TestBrowser.Page saved = admin().post(base + SAML + "addidp", manualForm(id));
        // A successful save answers with a redirect to the list page carrying status=success, not
        // with a page body.
        assertTrue(saved.location().endsWith(SAML + "listidp?status=success"), saved.location());
        assertTrue(signIn(new TestBrowser(), id, Map.of("username", "gina")).body.contains("Logged in as gina."));
    }

    @Test
    void manualConfigurationWithAnInvalidCertificateIsRefused() throws Exception {
        Map<String, String> form = manualForm(UUID.randomUUID().toString());
        form.put("x509Certificate", "not a certificate");
        TestBrowser.Page page = admin().post(base + SAML + "addidp", form);
        assertTrue(page.body.contains("Invalid IdP Signing Certificate."), page.body);
        assertFalse(idps().contains(form.get("idpid")));
    }

    @Test
    void metadataFileConfigurationSignsUsersIn() throws Exception {
        String id = UUID.randomUUID().toString();
        admin().postMultipart(base + SAML + "addidp?idpid=" + id, Map.of("idpName", "from-file", "metadataOption", "fromFile"),
                Map.of("file", metadata()));
        assertTrue(settings().getIdpMap().containsValue("from-file"));
        assertTrue(signIn(new TestBrowser(), id, Map.of("username", "hank")).body.contains("Logged in as hank."));
    }

    @Test
    void metadataFileWithoutAnIdAfterEditingAnotherIdpAddsANewIdp() throws Exception {
        String edited = configureStandInIdp("edited");
        TestBrowser admin = admin();
        admin.get(base + SAML + "addidp?idpid=" + edited + "&operation=edit");
        // This post carries no idpid, so it must not inherit the IdP opened for editing in the
        // same browser session.
        admin.postMultipart(base + SAML + "addidp", Map.of("idpName", "added", "metadataOption", "fromFile"),
                Map.of("file", metadata()));
        assertEquals("edited", settings().getIdpMap().get(edited));
        assertTrue(settings().getIdpMap().containsValue("added"));
    }

    @Test
    void metadataUrlConfigurationSignsUsersInAndAnUnreadableUrlIsReported() throws Exception {
        String id = configureStandInIdp("from-url");
        assertTrue(signIn(new TestBrowser(), id, Map.of("username", "ivan")).body.contains("Logged in as ivan."));

        TestBrowser.Page page = admin().post(base + SAML + "addidp", Map.of("uploadByUrl", "true", "idpid",
                UUID.randomUUID().toString(), "idpName", "broken", "metadataOption", "fromUrl", "metadataUrl",
                runner.rootUrl() + "/idp/none", "refreshInterval", "hourly", "customRefreshInterval", "60"));
        assertTrue(page.body.contains("An error occured while parsing metadata."), page.body);
    }

    @Test
    void metadataUrlWithAnEmptyCustomRefreshIntervalConfiguresTheIdp() throws Exception {
        // An empty customRefreshInterval must not stop a fromUrl setup with an hourly interval.
        String id = UUID.randomUUID().toString();
        admin().post(base + SAML + "addidp", Map.of("uploadByUrl", "true", "idpid", id, "idpName", "no-interval",
                "metadataOption", "fromUrl", "metadataUrl", runner.rootUrl() + "/idp/metadata", "refreshInterval", "hourly",
                "customRefreshInterval", ""));
        assertTrue(idps().contains(id));
    }
}
