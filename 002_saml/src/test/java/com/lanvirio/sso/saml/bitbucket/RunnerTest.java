package com.lanvirio.sso.saml.bitbucket;

import com.lanvirio.sso.saml.host.HostRunner;
import com.lanvirio.sso.saml.host.Licensed;
import com.lanvirio.sso.saml.host.TestBrowser;
import org.junit.jupiter.api.extension.AfterEachCallback;
import org.junit.jupiter.api.extension.BeforeEachCallback;
import org.junit.jupiter.api.extension.ExtensionContext;

import java.net.URI;
import java.net.http.HttpRequest;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** Base of the git-server part's tests: one licensed host runner for the whole test run, and signed-in browsers. */
abstract class RunnerTest {
    static final HostRunner runner;
    static final String base;
    static final String SAML = "/plugins/servlet/saml/";

    static {
        try {
            runner = HostRunner.start("bitbucket", 0, Licensed.replacements());
            base = runner.baseUrl();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static MoSAMLSettings settings() {
        return runner.bean(MoSAMLSettings.class);
    }

    /** A browser signed in to the host as the administrator. */
    static TestBrowser admin() throws Exception {
        TestBrowser admin = new TestBrowser();
        admin.post(base + "/login", Map.of("j_username", "admin", "j_password", "admin"));
        return admin;
    }

    /** Adds an IdP from the stand-in's metadata URL through the plug-in's own page; returns its id. */
    static String configureStandInIdp(String name) throws Exception {
        String id = UUID.randomUUID().toString();
        admin().post(base + SAML + "addidp", Map.of("uploadByUrl", "true", "idpid", id, "idpName", name, "metadataOption",
                "fromUrl", "metadataUrl", runner.rootUrl() + "/idp/metadata", "refreshInterval", "hourly", "customRefreshInterval", "60"));
        assertTrue(settings().getIdPList().contains(id), "IdP " + name + " configured");
        return id;
    }

    /** Signs a user in through the IdP stand-in; the browser ends on the page the plug-in sends them to. */
    static TestBrowser.Page signIn(TestBrowser user, String idp, Map<String, String> idpForm) throws Exception {
        TestBrowser.Page login = user.follow(user.get(base + SAML + "auth?idp=" + idp));
        return user.follow(user.submit(login, idpForm));
    }

    /** Posts a form body as given (for repeated field names). */
    static TestBrowser.Page postForm(TestBrowser browser, String url, String body) throws Exception {
        return browser.send(HttpRequest.newBuilder(URI.create(url)).header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(body)));
    }

    /** The IdP stand-in's metadata. */
    static String metadata() throws Exception {
        return new TestBrowser().get(runner.rootUrl() + "/idp/metadata").body;
    }

    static boolean signedInAs(TestBrowser browser, String user) throws Exception {
        return browser.get(base + "/").body.contains("Logged in as " + user + ".");
    }

    /** For test classes that change the plug-in's settings (@ExtendWith): puts them back as they were after each test. */
    static class KeepSettings implements BeforeEachCallback, AfterEachCallback {
        private Map<String, Object> saved;

        @Override
        public void beforeEach(ExtensionContext context) {
            saved = new HashMap<>(runner.state.settings(""));
        }

        @Override
        public void afterEach(ExtensionContext context) {
            Map<String, Object> settings = runner.state.settings("");
            synchronized (settings) {
                settings.clear();
                settings.putAll(saved);
            }
        }
    }

    /** The IdPs configured, in order. */
    static List<String> idps() {
        return settings().getIdPList();
    }
}
