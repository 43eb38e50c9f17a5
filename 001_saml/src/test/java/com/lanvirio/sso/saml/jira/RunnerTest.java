package com.lanvirio.sso.saml.jira;

import com.lanvirio.sso.saml.host.HostRunner;
import com.lanvirio.sso.saml.host.Licensed;
import com.lanvirio.sso.saml.host.TestBrowser;
import org.junit.jupiter.api.extension.AfterEachCallback;
import org.junit.jupiter.api.extension.BeforeEachCallback;
import org.junit.jupiter.api.extension.ExtensionContext;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** Base of the issue-tracker part's tests: one licensed host runner for the whole test run, and signed-in browsers. */
abstract class RunnerTest {
    static final HostRunner runner;
    static final String base;

    static {
        try {
            runner = HostRunner.start("jira", 0, Licensed.replacements());
            base = runner.baseUrl();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A browser signed in to the host as the administrator. */
    static TestBrowser admin() throws Exception {
        TestBrowser admin = new TestBrowser();
        admin.post(base + "/login.jsp", Map.of("os_username", "admin", "os_password", "admin"));
        return admin;
    }

    /** Adds an IdP from the stand-in's metadata through the plug-in's own page, e-mail from the "email" attribute. */
    static String configureStandInIdp(String name) throws Exception {
        TestBrowser admin = admin();
        TestBrowser.Page page = admin.postMultipart(base + "/secure/admin/samlsso.configureidp.jspa", Map.of("importFromMetadataDiv",
                "true", "idpName", name, "metadataOption", "fromUrl", "inputUrl", runner.rootUrl() + "/idp/metadata"));
        Matcher id = Pattern.compile("name=\"idpID\" value=\"([^\"]+)\"").matcher(page.body);
        assertTrue(id.find(), page.body);
        admin.post(base + "/secure/admin/samlsso.configureidp.jspa", Map.of("attributeMapping", "true", "idpID", id.group(1),
                "usernameAttribute", "NameID", "emailAttribute", "email"));
        return id.group(1);
    }

    /** Signs a user in through the IdP stand-in; the browser ends on the page the plug-in sends them to. */
    static TestBrowser.Page signIn(TestBrowser user, String idp, Map<String, String> idpForm) throws Exception {
        TestBrowser.Page login = user.follow(user.get(base + "/plugins/servlet/saml/auth?idp=" + idp));
        return user.follow(user.submit(login, idpForm));
    }

    /** The value of the page's input field with this name (the first one). */
    static String field(TestBrowser.Page page, String name) {
        Matcher value = Pattern.compile("name=\"" + name + "\" value=\"([^\"]*)\"").matcher(page.body);
        assertTrue(value.find(), name + " in " + page.body);
        return value.group(1);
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
}
