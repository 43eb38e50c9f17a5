package com.lanvirio.sso.saml.jira;

import com.lanvirio.sso.saml.host.HostTest;
import com.lanvirio.sso.saml.host.Licensed;
import com.lanvirio.sso.saml.host.TestBrowser;

import java.util.Map;

/** Base of the issue-tracker part's tests: one licensed host runner for the whole test run, and signed-in browsers. */
abstract class RunnerTest extends HostTest {
    static {
        start("jira", Licensed.replacements());
    }

    /** Adds an IdP from the stand-in's metadata through the plug-in's own page, e-mail from the "email" attribute. */
    static String configureStandInIdp(String name) throws Exception {
        TestBrowser admin = admin();
        String token = field(admin.get(base + "/secure/admin/samlsso.configureidp.jspa"), "atl_token");
        String id = field(admin.postMultipart(base + "/secure/admin/samlsso.configureidp.jspa", Map.of("importFromMetadataDiv",
                "true", "idpName", name, "metadataOption", "fromUrl", "inputUrl", runner.rootUrl() + "/idp/metadata",
                "atl_token", token)), "idpID");
        admin.post(base + "/secure/admin/samlsso.configureidp.jspa", Map.of("attributeMapping", "true", "idpID", id,
                "usernameAttribute", "NameID", "emailAttribute", "email", "atl_token", token));
        return id;
    }
}
