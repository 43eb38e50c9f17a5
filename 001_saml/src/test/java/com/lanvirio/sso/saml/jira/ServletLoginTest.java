/*
 * Uses the login servlet at AUTH in two ways. It posts a SAML response signed by a second
 * IdpStandIn, which must sign no one in. It also uses the test pages chosen by return_to.
 * testidpconfiguration makes a real round trip to the IdP and stores the request, the response and
 * the parsed attributes in the IdP's config without creating a user. testregex and testgroupregex
 * apply a regexp and its regexGroups replacement to a name from the query.
 */
package com.lanvirio.sso.saml.jira;

import com.atlassian.jira.util.json.JSONObject;
import com.lanvirio.sso.saml.host.IdpStandIn;
import com.lanvirio.sso.saml.host.TestBrowser;
import org.junit.jupiter.api.Test;
import org.opensaml.saml2.core.Response;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The login servlet's refusal of a response signed with another key, and its test pages: an IdP's test configuration,
 * and the username and group regex tests.
 */
class ServletLoginTest extends RunnerTest {
    private static final String AUTH = "/plugins/servlet/saml/auth";

    @Test
    void responseSignedWithAnotherKeyIsRefused() throws Exception {
        configureStandInIdp("refusing");
        MoSAMLSettings settings = runner.bean(MoSAMLSettings.class);
        IdpStandIn other = new IdpStandIn();
        // The response is addressed to this SP's entity id and login servlet under the IdP's URL.
        // The only difference from a valid response is the signing key, which belongs to a new
        // IdpStandIn.
        Response response = other.response(runner.rootUrl() + "/idp", settings.getLoginServletUrl(), settings.getSpEntityId(),
                null, "forger", "session-forger", Map.of("email", new String[]{"forger@example.com"}));
        String xml = other.marshallSigned(response, response.getAssertions().get(0));
        TestBrowser user = new TestBrowser();
        // Posted unsolicited and Base64-encoded; follow takes the servlet's redirects before the
        // session is checked.
        user.follow(user.post(base + AUTH, Map.of("SAMLResponse",
                Base64.getEncoder().encodeToString(xml.getBytes(StandardCharsets.UTF_8)))));
        assertFalse(user.get(base + "/secure/Dashboard.jspa").body.contains("Logged in as"));
        assertNull(runner.state.user("forger"), "no user is created");
    }

    @Test
    void testConfigurationShowsTheIdpsAnswerAndStoresItWithoutSigningIn() throws Exception {
        String idp = configureStandInIdp("tested");
        TestBrowser admin = admin();
        TestBrowser.Page form = admin.follow(admin.get(base + AUTH + "?idp=" + idp + "&return_to=testidpconfiguration"));
        // Submitting the IdP's form completes the test. The result page lists the attributes, and
        // the admin is not signed in as tester.
        TestBrowser.Page result = admin.follow(admin.submit(form, Map.of("username", "tester", "email", "tester@example.com")));
        assertTrue(result.body.contains("Test successful") && result.body.contains("tester@example.com"), result.body);

        JSONObject stored = runner.bean(MoSAMLSettings.class).getIdpConfig(idp);
        // The stored config holds testConfig with the attributes, samlRequest with the
        // AuthnRequest sent, and samlResponse with the reply.
        assertTrue(String.valueOf(stored.optJSONObject("testConfig")).contains("tester@example.com"), stored.toString());
        assertTrue(stored.getString("samlRequest").contains("AuthnRequest"), stored.toString());
        assertTrue(stored.getString("samlResponse").contains("tester"), stored.toString());
        assertNull(runner.state.user("tester"), "a test creates no user");
    }

    @Test
    void usernameRegexPageAsksForANameAndShowsWhatThePatternMakesOfIt() throws Exception {
        String pattern = "?return_to=testregex&regexp=" + encode("(\\w+)@example") + "&regexGroups=" + encode("$1");
        TestBrowser browser = new TestBrowser();
        assertTrue(browser.get(base + AUTH + pattern).body.contains("name=\"userName\""));
        assertTrue(browser.get(base + AUTH + pattern + "&userName=bob@example.com").body.contains("Result: bob<"));
    }

    @Test
    void groupRegexPageShowsWhatThePatternMakesOfAGroup() throws Exception {
        // ^idp-(\w+)$ with $1 turns idp-developers into developers; the "<" after it checks that
        // nothing follows the result.
        TestBrowser.Page page = new TestBrowser().get(base + AUTH + "?return_to=testgroupregex&regexp="
                + encode("^idp-(\\w+)$") + "&regexGroups=" + encode("$1") + "&groupName=idp-developers");
        assertTrue(page.body.contains("Result: developers<"), page.body);
    }

    /**
     * URL-encodes in UTF-8, so backslashes, parentheses, $ and ^ reach the servlet as written.
     */
    private static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
