package com.lanvirio.sso.saml.confluence;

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

/** Base of the wiki part's tests: one licensed host runner for the whole test run, and signed-in browsers. */
abstract class RunnerTest {
    static final HostRunner runner;
    static final String base;
    static final String admin;

    static {
        try {
            runner = HostRunner.start("confluence", 0, Licensed.replacements());
            base = runner.baseUrl();
            admin = base + "/admin/plugins/confluence-sso/";
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A browser signed in to the host through its login form. */
    static TestBrowser login(String username, String password) throws Exception {
        TestBrowser browser = new TestBrowser();
        browser.post(base + "/dologin.action", Map.of("os_username", username, "os_password", password));
        return browser;
    }

    static TestBrowser admin() throws Exception {
        return login("admin", "admin");
    }

    /** Submits the first form of an admin page (with its XSRF token) with the given fields. */
    static TestBrowser.Page save(TestBrowser browser, String action, Map<String, String> fields) throws Exception {
        return browser.follow(browser.submit(browser.get(admin + action), fields));
    }

    /** Posts these fields to an admin page with the XSRF token of the page as just shown. */
    static TestBrowser.Page post(TestBrowser browser, String action, Map<String, String> fields) throws Exception {
        Map<String, String> form = new HashMap<>(fields);
        form.put("atl_token", field(browser.get(admin + action), "atl_token"));
        return browser.post(admin + action, form);
    }

    /** Adds an IdP from the stand-in's metadata through the plug-in's own page, e-mail from the "email" attribute. */
    static String configureStandInIdp(String name) throws Exception {
        TestBrowser browser = admin();
        TestBrowser.Page page = save(browser, "addidp.action", Map.of("idpName", name, "inputUrl",
                runner.rootUrl() + "/idp/metadata"));
        String id = field(page, "idpID");
        save(browser, "attributemapping.action?idpid=" + id, Map.of("emailAttribute", "email"));
        return id;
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
