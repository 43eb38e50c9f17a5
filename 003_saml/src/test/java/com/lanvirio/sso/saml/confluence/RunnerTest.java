package com.lanvirio.sso.saml.confluence;

import com.lanvirio.sso.saml.host.HostTest;
import com.lanvirio.sso.saml.host.Licensed;
import com.lanvirio.sso.saml.host.TestBrowser;

import java.util.HashMap;
import java.util.Map;

/** Base of the wiki part's tests: one licensed host runner for the whole test run, and signed-in browsers. */
abstract class RunnerTest extends HostTest {
    static {
        start("confluence", Licensed.replacements());
    }

    static final String admin = base + "/admin/plugins/confluence-sso/";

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
}
