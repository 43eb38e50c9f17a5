/*
 * These tests call the plug-in's REST endpoints and two admin servlets over HTTP, using
 * TestBrowser sessions: anonymous visitors, an admin session from admin(), or raw Basic-auth
 * requests from the two helpers at the end. Each test sets up state with helpers inherited from
 * RunnerTest, such as configureStandInIdp, licence and newIdpId. It then checks status codes,
 * bodies or redirect locations, and reads stored settings back through setting(). Several tests
 * end by turning the licence off to check how each endpoint behaves without it.
 */
package com.lanvirio.sso.saml;

import com.lanvirio.sso.saml.host.TestBrowser;
import org.junit.jupiter.api.Test;

import java.net.URI;
import java.net.http.HttpRequest;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.Base64;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The plug-in's APIs and its servlets for IdP removal and metadata import; the REST resource. */
class ApiTest extends RunnerTest {
    /**
     * Every REST call below is API plus an action path.
     */
    private static final String API = base + "/plugins/servlet/crowd-saml/rest";

    @Test
    void configurationApisDescribeTheSignIn() throws Exception {
        String id = configureStandInIdp("Stand-in");
        TestBrowser visitor = new TestBrowser();
        String login = visitor.get(API + "/getconfig").body;
        assertTrue(login.contains("\"configured\":true") && login.contains("\"idpList\":[\"" + id + "\"]")
                && login.contains("\"sloConfigured\":false"), login);
        assertEquals("{\"configuredIdps\":{\"" + id + "\":\"Stand-in\"},\"configuredDomains\":{}}", visitor.get(API + "/ssoconfig").body);
        licence(false);
        assertEquals("", visitor.get(API + "/getconfig").body);
    }

    @Test
    void certificateApiGeneratesRevertsAndHandsOutTheSpCertificate() throws Exception {
        TestBrowser admin = admin();
        String shipped = admin.get(API + "/certificate?action=downloadCertificate").body;
        assertTrue(shipped.startsWith("-----BEGIN CERTIFICATE-----"), shipped);
        String generate = API + "/certificate?action=generateNewCert&companyName=Example&locationName=Town&countryCode=DE"
                + "&orgUnit=IT&emailAddress=it%40example.com&validityDays=";
        assertEquals(400, admin.get(generate + "0").status);
        assertEquals(200, admin.get(generate + "400").status);
        String generated = admin.get(API + "/certificate?action=downloadCertificate").body;
        assertNotEquals(shipped, generated);
        String expiry = admin.get(API + "/certificate?action=getCertificateExpiry").body;
        assertTrue(expiry.contains(String.valueOf(LocalDate.now().plusDays(400).getYear())), expiry);
        assertEquals(200, admin.get(API + "/certificate?action=revertToOldConfiguredCert").status);
        assertEquals(shipped, admin.get(API + "/certificate?action=downloadCertificate").body);
        // Each revert is preceded by a new generation so that there is something to revert. All
        // three revert actions bring back the shipped certificate.
        admin.get(generate + "400");
        assertEquals(200, admin.get(API + "/certificate?action=revertToNewCert").status);
        assertEquals(shipped, admin.get(API + "/certificate?action=downloadCertificate").body);
        admin.get(generate + "400");
        assertEquals(200, admin.get(API + "/certificate?action=revertToOldCert").status);
        assertEquals(shipped, admin.get(API + "/certificate?action=downloadCertificate").body);
        // A certificate request without an action gets 400.
        assertEquals(400, admin.get(API + "/certificate").status);
    }

    @Test
    void publicApiListsIdpsAndGroupsAndChecksBackdoorUsers() throws Exception {
        String id = configureStandInIdp("Stand-in");
        TestBrowser visitor = new TestBrowser();
        assertEquals("{\"idpList\":[\"" + id + "\"]}", visitor.get(API + "/public?action=getIdpList").body);
        assertEquals("{\"results\":[{\"id\":\"crowd-administrators\",\"text\":\"crowd-administrators\"}]}",
                visitor.get(API + "/public?action=fetchGroups&search=crowd").body);
        LoginFilterTest.signInSettings(admin(), Map.of("backdoorGroups", "crowd-administrators"));
        assertEquals("{\"isUserAllowedBackdoorAccess\":true}", visitor.get(API + "/public?action=checkBackdoorAccess&username=admin").body);
        assertEquals("true", setting("USER_PRESENT"));
        assertEquals("{\"isUserAllowedBackdoorAccess\":false}", visitor.get(API + "/public?action=checkBackdoorAccess&username=nobody").body);
        licence(false);
        assertEquals(403, visitor.get(API + "/public?action=getIdpList").status);
    }

    @Test
    void metadataApisGiveTheSpMetadata() throws Exception {
        TestBrowser visitor = new TestBrowser();
        String metadata = visitor.get(API + "/downloadmetadata").body;
        assertTrue(metadata.contains("entityID=\"" + base + "\"") && metadata.contains(base + "/plugins/servlet/saml/auth"), metadata);
        assertEquals(metadata, visitor.get(API + "/metadata").body);
        // Without a licence, downloadmetadata answers 401 but /metadata still serves the same
        // document.
        licence(false);
        assertEquals(401, visitor.get(API + "/downloadmetadata").status);
        assertEquals(metadata, visitor.get(API + "/metadata").body);
    }

    @Test
    void resetAndBackupApisAdmitSystemAdministratorsOnly() throws Exception {
        runner.state.addUser("henry", "secret", "Henry", "henry@example.com");
        for (String api : new String[]{"/reset", "/backup"}) {
            String method = api.equals("/reset") ? "POST" : "GET";
            assertEquals(401, basic(api, method, null).status, api);
            assertEquals(401, basic(api, method, "henry:secret").status, api);
        }
        assertEquals(200, basic("/backup", "GET", "admin:admin").status);
        assertEquals(200, admin().get(API + "/backup").status);
        // A POST to backup with no body is refused with 400 even for an admin.
        assertEquals(400, basic("/backup", "POST", "admin:admin").status);
        licence(false);
        // Without a licence, reset refuses even valid admin credentials.
        assertEquals(401, basic("/reset", "POST", "admin:admin").status);
    }

    @Test
    void resetApiClearsTheConfigurationButNotTheLicenceOnlyOnAPostWithTheFormToken() throws Exception {
        String id = configureStandInIdp("Stand-in");
        TestBrowser admin = admin();
        // Reset accepts only POST (GET gets 405) and only with the atl_token read from the
        // sp-config page.
        assertEquals(405, admin.get(API + "/reset").status);
        assertEquals(403, admin.post(API + "/reset", Map.of("atl_token", "wrong")).status);
        assertEquals("[" + id + "]", setting("IDP_LIST"));
        assertEquals(200, admin.post(API + "/reset", Map.of("atl_token", field(admin.get(config + "/sp-config"), "atl_token"))).status);
        assertTrue(setting("IDP_LIST") == null && setting("IDP_CONFIG_" + id) == null && setting("ATTRIBUTE_MAPPING_CONFIG_" + id) == null);
        // The customer ID survives the reset, so the account stays linked.
        assertEquals("100001", setting("CUSTOMER_ID"));
    }

    @Test
    void backupApiExportsAndImportsTheConfiguration() throws Exception {
        String id = configureStandInIdp("Kept");
        TestBrowser admin = admin();
        String backup = admin.get(API + "/backup").body;
        assertEquals(admin.get(base + "/plugins/servlet/crowd-saml/downloadconfig").body, backup);
        String other = configureStandInIdp("Dropped");
        // Import takes the backup as Base64 inside a JSON Content field. It replaces the IdP list
        // wholesale, so the IdP added after the export is dropped.
        String content = Base64.getEncoder().encodeToString(backup.getBytes(StandardCharsets.UTF_8));
        assertEquals(200, postJson(admin, API + "/backup", "{\"Content\":\"" + content + "\"}").status);
        assertEquals("[" + id + "]", setting("IDP_LIST"));
        assertNull(setting("IDP_CONFIG_" + other));
        // An empty Content is refused with 400 and a readable message.
        TestBrowser.Page refused = postJson(admin, API + "/backup", "{\"Content\":\"\"}");
        assertEquals(400, refused.status);
        assertTrue(refused.body.contains("Invalid upload payload"), refused.body);
    }

    @Test
    void backdoorResourceIsEnabledByAnAdministrator() throws Exception {
        runner.state.addUser("ivan", "secret", "Ivan", "ivan@example.com");
        String url = base + "/rest/samlsso/1.0/enablebackdoorurl";
        TestBrowser visitor = new TestBrowser();
        assertEquals(401, visitor.get(url).status);
        assertEquals(401, visitor.send(HttpRequest.newBuilder(URI.create(url)).POST(HttpRequest.BodyPublishers.noBody())).status);
        assertEquals(401, visitor.send(post(url, "ivan:secret")).status);
        assertNull(setting("ENABLE_BACKDOOR"));
        TestBrowser.Page page = visitor.send(post(url, "admin:admin"));
        assertEquals(200, page.status);
        assertTrue(page.body.contains("\"Crowd Backdoor-URL\":\"" + base + "/console/login.action?saml_sso=false\""), page.body);
        assertEquals("true", setting("ENABLE_BACKDOOR"));
    }

    @Test
    void deletingAnIdpRemovesIt() throws Exception {
        String id = configureStandInIdp("Stand-in");
        TestBrowser admin = admin();
        assertEquals(config + "/listidp?operation=delete&status=success",
                admin.get(base + "/plugins/servlet/crowd-saml/deleteidp?idpID=" + id).location());
        assertTrue(setting("IDP_LIST").equals("[]") && setting("IDP_CONFIG_" + id) == null);
        assertEquals(config + "/listidp?operation=delete&status=missing",
                admin.get(base + "/plugins/servlet/crowd-saml/deleteidp?idpID=" + id).location());
    }

    @Test
    void metadataIsImportedFromAFileAndRefusedWhenInvalid() throws Exception {
        String upload = base + "/plugins/servlet/crowd-saml/uploadmetadata";
        TestBrowser admin = admin();
        String id = newIdpId(admin);
        String metadata = admin.get(runner.rootUrl() + "/idp/metadata").body;
        assertEquals(403, postJson(new TestBrowser(), upload, "{}").status);
        postJson(admin, upload, "{\"idpID\":\"" + id + "\",\"idpName\":\"From file\",\"isMetadataFileUploaded\":true,\"metadataContent\":"
                + org.json.JSONObject.quote(metadata) + "}");
        assertEquals("Success.", setting("METADATA_UPLOAD_STATUS"));
        assertTrue(setting("IDP_CONFIG_" + id).contains(runner.rootUrl() + "/idp/sso"));
        postJson(admin, upload, "{\"idpID\":\"" + id + "\",\"idpName\":\"Broken\",\"isMetadataFileUploaded\":true,\"metadataContent\":\"<x/>\"}");
        assertTrue(setting("METADATA_UPLOAD_STATUS").startsWith("Invalid SAML Metadata"));
        postJson(admin, upload, "{\"idpID\":\"" + id + "\",\"idpName\":\"Gone\",\"isMetadataFileUploaded\":false,\"metadataUrl\":\""
                + runner.rootUrl() + "/idp/none\"}");
        assertTrue(setting("IDP_CONFIG_" + id).contains("From file"));
    }

    /**
     * With null credentials no Authorization header is sent. Every call uses an empty body, and
     * the builder's method decides GET or POST.
     */
    private static TestBrowser.Page basic(String api, String method, String credentials) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(API + api)).method(method, HttpRequest.BodyPublishers.noBody());
        if (credentials != null) {
            request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
        }
        return new TestBrowser().send(request);
    }

    /**
     * Builds a POST with no body and Basic credentials given as "user:password".
     */
    private static HttpRequest.Builder post(String url, String credentials) {
        return HttpRequest.newBuilder(URI.create(url)).POST(HttpRequest.BodyPublishers.noBody()).header("Authorization",
                "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
    }
}
