package com.lanvirio.sso.saml.jira;

import com.lanvirio.sso.saml.MoSAMLException.SAMLErrorCode;
import com.lanvirio.sso.saml.host.IdpStandIn;
import com.lanvirio.sso.saml.host.TestBrowser;
import com.lanvirio.sso.saml.jira.entity.MoLogEntity;
import org.joda.time.DateTime;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.opensaml.Configuration;
import org.opensaml.saml2.core.Assertion;
import org.opensaml.saml2.core.Response;
import org.opensaml.xml.util.XMLHelper;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** What the consumer refuses: an unsigned response, one signed with another key, an expired one, a replayed assertion. */
@ExtendWith(RunnerTest.KeepSettings.class)
class ResponseRulesTest extends RunnerTest {
    private static final String ISSUER = "urn:test:rules-idp";
    private static final IdpStandIn idp = stand(), other = stand();

    /** An IdP of the test's own, configured by hand with the certificate of {@link #idp}. */
    @BeforeAll
    static void configureOwnIdp() throws Exception {
        TestBrowser admin = admin();
        String pem = "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder().encodeToString(idp.getCertificate().getEncoded())
                + "\n-----END CERTIFICATE-----";
        TestBrowser.Page page = admin.post(base + "/secure/admin/samlsso.configureidp.jspa", Map.of("manualConfiguration", "true",
                "idpName", "rules", "idpEntityId", ISSUER, "ssoUrl", runner.rootUrl() + "/idp/sso", "x509Certificate", pem));
        admin.post(base + "/secure/admin/samlsso.configureidp.jspa", Map.of("attributeMapping", "true",
                "idpID", field(page, "idpID"), "usernameAttribute", "NameID", "emailAttribute", "email"));
    }

    @Test
    void unsignedResponseIsRefused() throws Exception {
        Response response = response("rules-unsigned");
        String xml = XMLHelper.nodeToString(Configuration.getMarshallerFactory().getMarshaller(response).marshall(response));
        assertRefused("rules-unsigned", SAMLErrorCode.INVALID_SIGNATURE, xml);
    }

    @Test
    void responseSignedWithAnotherKeyIsRefused() throws Exception {
        Response response = response("rules-other-key");
        String xml = other.marshallSigned(response, response.getAssertions().get(0));
        assertRefused("rules-other-key", SAMLErrorCode.INVALID_SIGNATURE, xml);
    }

    @Test
    void expiredResponseIsRefused() throws Exception {
        Response response = response("rules-expired");
        Assertion assertion = response.getAssertions().get(0);
        DateTime past = new DateTime().minusHours(1);
        assertion.getConditions().setNotBefore(past.minusMinutes(5));
        assertion.getConditions().setNotOnOrAfter(past);
        assertion.getSubject().getSubjectConfirmations().get(0).getSubjectConfirmationData().setNotOnOrAfter(past);
        assertRefused("rules-expired", SAMLErrorCode.INVALID_CONDITIONS, idp.marshallSigned(response, assertion));
    }

    @Test
    void replayedAssertionIsRefused() throws Exception {
        runner.bean(MoSAMLSettings.class).setRestrictDuplicateAssertion(true);
        Response response = response("rules-replayed");
        String xml = idp.marshallSigned(response, response.getAssertions().get(0));
        assertTrue(signedIn(post(xml)), "the first use signs in");
        assertRefused(null, SAMLErrorCode.ASSERTION_REPLAYED, xml);
    }

    private static Response response(String user) {
        MoSAMLSettings settings = runner.bean(MoSAMLSettings.class);
        return idp.response(ISSUER, settings.getLoginServletUrl(), settings.getSpEntityId(), null, user, "session-" + user,
                Map.of("email", new String[]{user + "@example.com"}));
    }

    /** Refused for the given reason, which the audit log records; nobody is signed in or created. */
    private static void assertRefused(String user, SAMLErrorCode reason, String xml) throws Exception {
        TestBrowser browser = post(xml);
        List<MoLogEntity> audit = runner.bean(MoAuditService.class).all();
        assertEquals(reason.getMessage(), audit.get(audit.size() - 1).getDetails());
        assertFalse(signedIn(browser));
        assertTrue(user == null || runner.state.user(user) == null, "no user is created");
    }

    /** Posts the response to the consumer from a new browser, as the IdP's page would. */
    private static TestBrowser post(String xml) throws Exception {
        TestBrowser browser = new TestBrowser();
        browser.follow(browser.post(base + "/plugins/servlet/saml/auth",
                Map.of("SAMLResponse", Base64.getEncoder().encodeToString(xml.getBytes(StandardCharsets.UTF_8)))));
        return browser;
    }

    private static boolean signedIn(TestBrowser browser) throws Exception {
        return browser.get(base + "/secure/Dashboard.jspa").body.contains("Logged in as");
    }

    private static IdpStandIn stand() {
        try {
            return new IdpStandIn();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
