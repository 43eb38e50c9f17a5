package com.lanvirio.sso.saml.jira;

import com.lanvirio.sso.saml.host.HostRunner;
import com.lanvirio.sso.saml.host.Licensed;
import com.lanvirio.sso.saml.host.TestBrowser;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The issue-tracker part in the host runner: an IdP configured from the stand-in's metadata signs a user in and out. */
class SingleSignOnTest {
    static HostRunner runner;
    static String base;

    @BeforeAll
    static void start() throws Exception {
        runner = HostRunner.start("jira", 0, Licensed.replacements());
        base = runner.baseUrl();
    }

    @AfterAll
    static void stop() throws Exception {
        runner.stop();
    }

    static String configureStandInIdp() throws Exception {
        TestBrowser admin = new TestBrowser();
        admin.post(base + "/login.jsp", Map.of("os_username", "admin", "os_password", "admin"));
        TestBrowser.Page page = admin.postMultipart(base + "/secure/admin/samlsso.configureidp.jspa", Map.of("importFromMetadataDiv", "true",
                "idpName", "standin", "metadataOption", "fromUrl", "inputUrl", runner.rootUrl() + "/idp/metadata"));
        Matcher id = Pattern.compile("name=\"idpID\" value=\"([^\"]+)\"").matcher(page.body);
        assertTrue(id.find(), page.body);
        admin.post(base + "/secure/admin/samlsso.configureidp.jspa", Map.of("attributeMapping", "true", "idpID", id.group(1),
                "usernameAttribute", "NameID", "emailAttribute", "email"));
        return id.group(1);
    }

    @Test
    void userSignsInThroughTheIdentityProviderAndOut() throws Exception {
        String idp = configureStandInIdp();
        TestBrowser user = new TestBrowser();
        TestBrowser.Page login = user.follow(user.get(base + "/plugins/servlet/saml/auth?idp=" + idp));
        user.follow(user.submit(login, Map.of("username", "alice", "email", "alice@example.com")));
        assertTrue(user.get(base + "/secure/Dashboard.jspa").body.contains("Logged in as alice"));
        assertEquals("alice@example.com", runner.state.user("alice").email);

        user.follow(user.get(base + "/plugins/servlet/saml/logout"));
        assertTrue(user.visited.stream().anyMatch(url -> url.contains("/idp/slo")), "logout goes through the IdP");
        assertTrue(user.get(base + "/secure/Dashboard.jspa").body.contains("not logged in"));
    }
}
