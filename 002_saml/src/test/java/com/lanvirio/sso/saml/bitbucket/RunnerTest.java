package com.lanvirio.sso.saml.bitbucket;

import com.lanvirio.sso.saml.host.HostTest;
import com.lanvirio.sso.saml.host.Licensed;
import com.lanvirio.sso.saml.host.TestBrowser;

import java.net.URI;
import java.net.http.HttpRequest;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** Base of the git-server part's tests: one licensed host runner for the whole test run, and signed-in browsers. */
abstract class RunnerTest extends HostTest {
    static final String SAML = "/plugins/servlet/saml/";

    static {
        start("bitbucket", Licensed.replacements());
    }

    static MoSAMLSettings settings() {
        return runner.bean(MoSAMLSettings.class);
    }

    /** Adds an IdP from the stand-in's metadata URL through the plug-in's own page; returns its id. */
    static String configureStandInIdp(String name) throws Exception {
        String id = UUID.randomUUID().toString();
        admin().post(base + SAML + "addidp", Map.of("uploadByUrl", "true", "idpid", id, "idpName", name, "metadataOption",
                "fromUrl", "metadataUrl", runner.rootUrl() + "/idp/metadata", "refreshInterval", "hourly", "customRefreshInterval", "60"));
        assertTrue(settings().getIdPList().contains(id), "IdP " + name + " configured");
        return id;
    }

    /** Posts a form body as given (for repeated field names). */
    static TestBrowser.Page postForm(TestBrowser browser, String url, String body) throws Exception {
        return browser.send(HttpRequest.newBuilder(URI.create(url)).header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(body)));
    }

    static boolean signedInAs(TestBrowser browser, String user) throws Exception {
        return browser.get(base + "/").body.contains("Logged in as " + user + ".");
    }

    /** The IdPs configured, in order. */
    static List<String> idps() {
        return settings().getIdPList();
    }
}
