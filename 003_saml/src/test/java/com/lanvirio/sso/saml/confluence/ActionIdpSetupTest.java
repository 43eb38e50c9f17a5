/*
 * Exercises the admin pages that create and remove IdPs, posting forms from an admin browser and
 * checking both the returned page and the stored MoSAMLSettings. IdPs are added in four ways: by
 * hand, from an uploaded metadata file, from a metadata URL during first-time setup, and through
 * the quick setup wizard. Invalid input and a missing XSRF token must be refused. The upload
 * helper is also used by ActionPagesTest.
 */
package com.lanvirio.sso.saml.confluence;

import com.lanvirio.sso.saml.dto.MoIDPConfig;
import com.lanvirio.sso.saml.host.TestBrowser;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The pages that add, list, show and delete IdPs: by hand, from a metadata file, the first-time and quick setups. */
@ExtendWith(RunnerTest.KeepSettings.class)
class ActionIdpSetupTest extends RunnerTest {
    /**
     * The same bean the pages write to, so stored values can be read back directly.
     */
    static final MoSAMLSettings settings = runner.bean(MoSAMLSettings.class);
    static final String SAVED = "Your settings have been saved.";

    /**
     * Finds an IdP id by its display name in the id-to-name map. It throws NoSuchElementException
     * when no IdP has that name, and with duplicate names it returns the first in map order.
     */
    static String idpNamed(String name) {
        return settings.getIdpMap().entrySet().stream().filter(e -> e.getValue().equals(name)).findFirst().orElseThrow().getKey();
    }

    /** Posts a multipart form to an admin page with the page's XSRF token and one file. */
    static TestBrowser.Page upload(TestBrowser browser, String action, Map<String, String> fields, Map<String, String> files)
            throws Exception {
        // Copied because Map.of gives an immutable map and the token still has to be added.
        Map<String, String> form = new HashMap<>(fields);
        // The page is fetched first to read its current atl_token; a post without one is refused,
        // as the stale post further down shows.
        form.put("atl_token", field(browser.get(admin + action), "atl_token"));
        // Follows the redirect that answers the post, so callers get the final page.
        return browser.follow(browser.postMultipart(admin + action, form, files));
    }

    @Test
    void idpAddedByHandIsListedShownAndDeleted() throws Exception {
        // Takes the text of the first X509Certificate element in the test IdP's metadata, up to
        // the next <.
        Matcher certificate = Pattern.compile("X509Certificate>([^<]+)<").matcher(metadata());
        assertTrue(certificate.find());
        TestBrowser browser = admin();
        TestBrowser.Page page = post(browser, "addidp.action", Map.of("addIdpSubmitted", "true", "idpName", "byhand",
                "idpEntityId", "https://idp.example.com", "ssoBindingType", "HttpPost", "ssoUrl", "https://idp.example.com/sso",
                "sloBindingType", "HttpRedirect", "x509AllCertificates", certificate.group(1), "nameIdFormat",
                "urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified", "authnContextClass", "None", "enableSsoForIdp", "true"));
        // Any error text would mean the form was refused.
        assertFalse(page.body.contains("Error:"), page.body);
        String idp = idpNamed("byhand");
        // The list row shows the name followed by the generated id.
        assertTrue(browser.get(admin + "listidp.action").body.contains("<td>byhand</td><td>" + idp + "</td>"));
        String overview = browser.get(admin + "overview.action?idpid=" + idp).body;
        // The overview shows the HttpPost binding as "Http-post".
        assertTrue(overview.contains("ssoUrl: https://idp.example.com/sso<br>") && overview.contains("ssoBindingType: Http-post"), overview);

        TestBrowser.Page deleted = browser.get(admin + "deleteidp.action?idpid=" + idp);
        // Deleting an IdP redirects with status=success; deleting the same id again gives
        // status=missing.
        assertEquals(admin + "listidp.action?operation=delete&status=success", deleted.location());
        assertTrue(browser.follow(deleted).body.contains("IDP Deleted Successfully"));
        assertFalse(settings.getIdPList().contains(idp));
        assertEquals(admin + "listidp.action?operation=delete&status=missing",
                browser.get(admin + "deleteidp.action?idpid=" + idp).location());
    }

    @Test
    void idpIsAddedFromAnUploadedMetadataFile() throws Exception {
        upload(admin(), "addidp.action", Map.of("metadataImported", "true", "fileSubmitted", "true", "idpName", "uploaded",
                "metadataOption", "fromFile"), Map.of("xmlFile", metadata()));
        MoIDPConfig config = MoPluginHandler.constructIdpConfigObject(idpNamed("uploaded"));
        // The SSO URL is read from the uploaded metadata.
        assertEquals(runner.rootUrl() + "/idp/sso", config.getSsoUrl());
    }

    @Test
    void failedMetadataUploadShowsItsErrorWhenSeveralIdpsAreStored() throws Exception {
        // Two stored IdPs put both pages into their several-IdP state before an upload that
        // carries no file.
        configureStandInIdp("stored1");
        configureStandInIdp("stored2");
        for (String action : java.util.List.of("configureidp.action", "addidp.action")) {
            String page = upload(admin(), action, Map.of("metadataImported", "true", "fileSubmitted", "true", "idpName",
                    "nofile", "metadataOption", "fromFile"), Map.of()).body;
            assertTrue(page.contains("Select a metadata file to upload.") && !page.contains(SAVED), page);
        }
    }

    @Test
    void invalidIdpIsRefusedWithItsReasons() throws Exception {
        // Three problems are posted at once; all three messages must appear, and no IdP named
        // broken may be stored.
        String page = post(admin(), "addidp.action", Map.of("addIdpSubmitted", "true", "idpName", "broken", "ssoUrl",
                "not a url", "x509AllCertificates", "not a certificate", "authnContextClass", "None",
                "ssoBindingType", "HttpRedirect", "sloBindingType", "HttpRedirect")).body;
        assertTrue(page.contains("The single sign-on URL is not a valid URL.") && page.contains("Enter the IdP entity ID (issuer).")
                && page.contains("The IdP signing certificate is not a valid X.509 certificate."), page);
        assertFalse(settings.getIdpMap().containsValue("broken"));
        // An empty certificate gets its own message.
        page = post(admin(), "configureidp.action", Map.of("addIdpSubmitted", "true", "idpName", "nocert", "idpEntityId",
                "https://idp.example.com", "ssoUrl", "https://idp.example.com/sso", "x509AllCertificates", "")).body;
        assertTrue(page.contains("Enter the IdP signing certificate."), page);
        // Posted directly, without loading the form first, so no atl_token is sent.
        String stale = admin().post(admin + "addidp.action", Map.of("addIdpSubmitted", "true", "idpName", "x")).body;
        assertTrue(stale.contains("Your session token is invalid or has expired."), stale);
    }

    @Test
    void firstTimeSetupImportsMetadataAndMapsTheAttributes() throws Exception {
        // Clearing all plug-in settings makes the configure page act as first-time setup.
        settings.clearPluginSettings();
        TestBrowser browser = admin();
        String page = save(browser, "configureidp.action", Map.of("idpName", "first", "inputUrl", runner.rootUrl() + "/idp/metadata")).body;
        assertTrue(page.contains(SAVED), page);
        String idp = idpNamed("first");
        // A second post on the same page maps the attributes for the new IdP.
        post(browser, "configureidp.action?idpid=" + idp, Map.of("idpID", idp, "attributeMapping", "true", "usernameAttribute",
                "NameID", "emailAttribute", "email"));
        assertEquals("email", MoPluginHandler.constructIdpConfigObject(idp).getEmailAttr());
    }

    @Test
    void quickSetupWalksThroughIdpUserProfileAndGroups() throws Exception {
        TestBrowser browser = admin();
        // Each quick setup step answers with the page for the next one. The steps are SP metadata,
        // the IdP from a metadata URL under a custom name, the user profile, and then groups,
        // which lead to step 5.
        assertTrue(post(browser, "quicksetup.action", Map.of("spMetaDataSubmitted", "true")).body.contains("step 2"));
        upload(browser, "quicksetup.action", Map.of("configureIdpSubmitted", "true", "idp", "Okta", "customIdpName", "yes",
                "newIdpname", "quick", "metadataOption", "fromUrl", "inputUrl", runner.rootUrl() + "/idp/metadata"), Map.of());
        String idp = idpNamed("quick");
        post(browser, "quicksetup.action", Map.of("userProfileSubmitted", "true", "idpID", idp, "userNameAttribute", "NameID",
                "userEmailAttribute", "email", "loginAttribute", "username"));
        String page = post(browser, "quicksetup.action", Map.of("userGroupsSubmitted", "true", "idpID", idp, "defaultGroups",
                "confluence-users,staff", "enableDefaultGroupsFor", "allUsers")).body;
        assertTrue(page.contains("step 5"), page);
        MoIDPConfig config = MoPluginHandler.constructIdpConfigObject(idp);
        assertEquals(runner.rootUrl() + "/idp/sso", config.getSsoUrl());
        assertEquals("email", config.getEmailAttr());
        // The comma-separated default groups are stored as a list, in order.
        assertEquals(java.util.List.of("confluence-users", "staff"), config.getDefaultGroups());
        assertEquals("allUsers", config.getEnableDefaultGroupsFor());
    }
}
