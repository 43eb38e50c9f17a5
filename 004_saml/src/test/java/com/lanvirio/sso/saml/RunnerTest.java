package com.lanvirio.sso.saml;

import com.lanvirio.sso.saml.host.HostTest;
import com.lanvirio.sso.saml.host.TestBrowser;
import org.junit.jupiter.api.BeforeEach;

import java.net.URI;
import java.net.http.HttpRequest;
import java.time.LocalDate;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Base of the identity-server part's tests: one host runner for the whole test run; before each test the plug-in's
 * settings start empty and the licence state the plug-in keeps in them says "licensed" (set here, in tests only).
 */
abstract class RunnerTest extends HostTest {
    static {
        start("crowd", Map.of());
    }

    static final String config = base + "/plugins/servlet/crowd-saml/config";

    @BeforeEach
    void freshLicensedPlugin() {
        Map<String, Object> settings = runner.state.settings("");
        synchronized (settings) {
            settings.clear();
        }
        licence(true);
    }

    /** Writes (or removes) the customer and licence state the plug-in's licence service reads from its settings. */
    static void licence(boolean valid) {
        Map<String, Object> settings = runner.state.settings("");
        Map<String, String> licence = Map.of("CUSTOMER_ID", "100001", "CUSTOMER_EMAIL", "owner@example.com",
                "CUSTOMER_API_KEY", "api-key", "CUSTOMER_TOKEN_KEY", "token-key-0123456", "CUSTOMER_LICENSE_KEY", "KEY-1",
                "LICENSE_VERIFIED", "true", "LICENSE_TYPE", "COMMERCIAL", "LICENSE_EXPIRE_DATE",
                LocalDate.now().plusYears(1).toString(), "LICENCED_USERS", "1000");
        synchronized (settings) {
            licence.forEach((key, value) -> {
                if (valid) {
                    settings.put("lanvirio.saml." + key, value);
                } else {
                    settings.remove("lanvirio.saml." + key);
                }
            });
        }
    }

    static String setting(String key) {
        Object value = runner.state.settings("").get("lanvirio.saml." + key);
        return value == null ? null : value.toString();
    }

    static TestBrowser.Page postJson(TestBrowser browser, String url, String json) throws Exception {
        return browser.send(HttpRequest.newBuilder(URI.create(url)).header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(json)));
    }

    /** The IdP id the "add an identity provider" page offers. */
    static String newIdpId(TestBrowser admin) throws Exception {
        return field(admin.get(config + "/idp-config?operation=add"), "idpID");
    }

    /**
     * Adds an IdP from the stand-in's metadata URL through the plug-in's metadata import, with user name from NameID,
     * e-mail and names from the "email", "firstName" and "lastName" attributes and groups from "groups" made on the fly.
     */
    static String configureStandInIdp(String name) throws Exception {
        TestBrowser admin = admin();
        String id = newIdpId(admin);
        TestBrowser.Page page = postJson(admin, base + "/plugins/servlet/crowd-saml/uploadmetadata", "{\"idpID\":\"" + id
                + "\",\"idpName\":\"" + name + "\",\"isMetadataFileUploaded\":false,\"metadataUrl\":\"" + runner.rootUrl() + "/idp/metadata\"}");
        assertEquals(config + "/idp-config?idpid=" + id, page.location());
        admin.post(config + "/attribute-mapping", Map.of("idpID", id, "attributeMappingSubmitted", "true",
                "usernameAttribute", "NameID", "emailAttribute", "email", "firstNameAttribute", "firstName",
                "lastNameAttribute", "lastName", "loginUserAttribute", "username", "totalCustomattributes", "0"));
        admin.post(config + "/group-mapping", Map.ofEntries(Map.entry("idpID", id), Map.entry("roleMappingSubmitted", "true"),
                Map.entry("roleAttribute", "groups"), Map.entry("totalNumberOfRoles", "0"), Map.entry("defaultGroups", ""),
                Map.entry("defaultDirectory", "Internal directory"), Map.entry("enableDefaultGroupsFor", "newUsers"),
                Map.entry("onTheFlyGroupCreation", "true"), Map.entry("createNewGroups", "true"),
                Map.entry("onTheFlyDoNotRemoveGroups", ""), Map.entry("onTheFlyFilterIDPGroupsOption", "None")));
        return id;
    }
}
