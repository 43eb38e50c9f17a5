/*
 * Tests MoSAMLProtocol end to end with OpenSAML objects built and signed in memory. The response
 * helper builds an IdP Response whose Assertion can be altered, signed with the IdP key and
 * encrypted for the SP certificate, and returns it Base64-encoded. readResponse is then checked
 * for what it reads from a good response and for the error code each broken response raises. The
 * outgoing tests check the SP's redirect AuthnRequest signature and deflate encoding, and that a
 * POST LogoutResponse answers the ID of a LogoutRequest the SP built. All tests share fixed key
 * pairs and one SP configuration held in static fields.
 */
package com.lanvirio.sso.saml;

import static org.junit.jupiter.api.Assertions.*;

import com.lanvirio.sso.saml.MoSAMLException.SAMLErrorCode;

import java.io.ByteArrayInputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import javax.xml.namespace.QName;

import org.joda.time.DateTime;
import org.junit.jupiter.api.Test;
import org.opensaml.common.SAMLVersion;
import org.opensaml.common.impl.SAMLObjectContentReference;
import org.opensaml.saml2.core.*;
import org.opensaml.saml2.encryption.Encrypter;
import org.opensaml.xml.Configuration;
import org.opensaml.xml.encryption.EncryptionConstants;
import org.opensaml.xml.encryption.EncryptionParameters;
import org.opensaml.xml.encryption.KeyEncryptionParameters;
import org.opensaml.xml.schema.XSString;
import org.opensaml.xml.security.x509.BasicX509Credential;
import org.opensaml.xml.signature.Signature;
import org.opensaml.xml.signature.SignatureConstants;
import org.opensaml.xml.signature.Signer;
import org.opensaml.xml.util.XMLHelper;

class MoSAMLProtocolTest {

    /**
     * The IdP entity ID is the Issuer of every built response; ACS is both the Response
     * Destination and the SubjectConfirmationData Recipient.
     */
    static final String IDP = "https://idp.example/metadata", ACS = "https://sp.example/plugins/servlet/saml/auth";
    /**
     * Three separate pairs: index 0 is the certificate PEM and index 1 the private key PEM, as
     * cert and the signing code use them. OTHER_PAIR is never used for signing, so its certificate
     * stands as a wrong trusted certificate.
     */
    static final String[] IDP_PAIR = TestKeys.pair(TestKeys.NOT_AFTER), SP_PAIR = TestKeys.pair(TestKeys.NOT_AFTER),
            OTHER_PAIR = TestKeys.pair(TestKeys.NOT_AFTER);
    /**
     * The SP is built from SP_PAIR, so its private key can decrypt assertions encrypted for
     * SP_PAIR's certificate, and its entity ID is the audience put in each assertion.
     */
    static final MoSAMLProtocol.SP SP = new MoSAMLProtocol.SP("https://sp.example", ACS, "https://sp.example/logout",
            SP_PAIR[0], SP_PAIR[1], 1);

    // ---- response validation

    @Test
    void validResponseIsRead() {
        // An unchanged, signed, unencrypted assertion is the baseline every failure case differs
        // from in one respect.
        String b64 = response(a -> { }, true, false);
        MoSAMLResponse r = read(b64, null);
        assertEquals("alice@example.com", r.getNameId());
        assertEquals("_session1", r.getSessionIndex());
        assertEquals("/dashboard", r.getRelayStateURL());
        // The NameID value is also expected among the attributes under the key "NameID", next to
        // the groups attribute with its two values in order.
        assertArrayEquals(new String[] { "alice@example.com" }, r.getAttributes().get("NameID"));
        assertArrayEquals(new String[] { "dev", "ops" }, r.getAttributes().get("groups"));
        // getIssuer takes the Base64 text directly and returns the Response's Issuer.
        assertEquals(IDP, MoSAMLProtocol.getIssuer(b64));
    }

    @Test
    void encryptedAssertionDecrypts() {
        // Encrypted with the SP certificate in response, so this passes only if readResponse
        // decrypts with the SP's private key before reading the subject and attributes.
        MoSAMLResponse r = read(response(a -> { }, true, true), null);
        assertEquals("alice@example.com", r.getNameId());
        assertArrayEquals(new String[] { "dev", "ops" }, r.getAttributes().get("groups"));
    }

    @Test
    void invalidResponsesThrowTheirCode() {
        // Unsigned assertion.
        assertCode(SAMLErrorCode.INVALID_SIGNATURE, response(a -> { }, false, false), null);
        // Correctly signed, but the only trusted certificate is OTHER_PAIR's, so verification
        // against it fails with the same code.
        assertCode(SAMLErrorCode.INVALID_SIGNATURE, response(a -> { }, true, false), List.of(OTHER_PAIR[0]));
        // NotOnOrAfter five minutes in the past, set before signing so the signature still
        // verifies and only the time check fails.
        assertCode(SAMLErrorCode.INVALID_CONDITIONS,
                response(a -> a.getConditions().setNotOnOrAfter(new DateTime().minusMinutes(5)), true, false), null);
        // The audience is changed to a value other than SP.entityId, again before signing.
        assertCode(SAMLErrorCode.INVALID_AUDIENCE, response(a -> a.getConditions().getAudienceRestrictions().get(0)
                .getAudiences().get(0).setAudienceURI("https://other.example"), true, false), null);
        // The replay predicate reports an ID as seen when add returns false: the first call stores
        // the assertion ID and passes, the second call with the same Base64 finds it and must
        // throw ASSERTION_REPLAYED.
        Set<String> seen = new HashSet<>();
        String b64 = response(a -> { }, true, false);
        MoSAMLProtocol.readResponse(SP, b64, null, IDP, List.of(IDP_PAIR[0]), id -> !seen.add(id));
        MoSAMLException e = assertThrows(MoSAMLException.class,
                () -> MoSAMLProtocol.readResponse(SP, b64, null, IDP, List.of(IDP_PAIR[0]), id -> !seen.add(id)));
        assertEquals(SAMLErrorCode.ASSERTION_REPLAYED, e.getErrorCode());
    }

    // ---- outgoing messages

    @Test
    void signedRedirectAuthnRequestVerifiesAndInflates() throws Exception {
        // A signed HTTP-Redirect request whose relay state contains "?" and "=" to check that it
        // is encoded.
        String url = MoSAMLProtocol.authnRequest(SP, "https://idp.example/sso", "HttpRedirect", true,
                "urn:oasis:names:tc:SAML:1.1:nameid-format:emailAddress", true, false, "None", "/rs?a=b");
        String query = url.substring(url.indexOf('?') + 1);
        // In the redirect binding the signature covers the query exactly as sent up to
        // "&Signature=", still URL-encoded.
        String signed = query.substring(0, query.indexOf("&Signature="));
        java.security.Signature verifier = java.security.Signature.getInstance("SHA256withRSA");
        // Verified with the SP certificate's public key, so the request must have been signed with
        // SP_PAIR's private key.
        verifier.initVerify(cert(SP_PAIR[0]).getPublicKey());
        verifier.update(signed.getBytes(StandardCharsets.UTF_8));
        // Adding 11 skips the 11 characters of "&Signature="; the value is URL-decoded and then
        // Base64-decoded.
        String sig = URLDecoder.decode(query.substring(query.indexOf("&Signature=") + 11), StandardCharsets.UTF_8);
        assertTrue(verifier.verify(Base64.getDecoder().decode(sig)));
        // "/rs?a=b" URL-encoded gives "%2Frs%3Fa%3Db".
        assertTrue(query.contains("RelayState=%2Frs%3Fa%3Db"));

        // Offset 12 skips "SAMLRequest=", so this expects SAMLRequest as the first parameter and
        // reads up to the next '&'.
        String param = URLDecoder.decode(query.substring(12, query.indexOf('&')), StandardCharsets.UTF_8);
        // Raw DEFLATE with no zlib header (nowrap true) after Base64, which is how the redirect
        // binding packs the message.
        String xml = new String(new InflaterInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(param)),
                new Inflater(true)).readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(xml.contains("AssertionConsumerServiceURL=\"" + ACS + "\"") && xml.contains("ForceAuthn=\"true\""));
        // decode must give the same XML as this manual inflate, so it handles the deflated
        // redirect form.
        assertEquals(xml, MoSAMLProtocol.decode(param));
        // getIssuer also reads a deflated AuthnRequest, whose Issuer is the SP entity ID.
        assertEquals("https://sp.example", MoSAMLProtocol.getIssuer(param));
    }

    @Test
    void logoutResponseAnswersLogoutRequest() throws Exception {
        String url = MoSAMLProtocol.logoutRequest(SP, "https://idp.example/slo", "HttpRedirect", false, "alice", "_s1", null);
        String request = URLDecoder.decode(url.substring(url.indexOf("SAMLRequest=") + 12), StandardCharsets.UTF_8);
        // Picks out the request's ID attribute, a "_" followed by lowercase hex, to compare with
        // InResponseTo later.
        String id = MoSAMLProtocol.decode(request).replaceAll("(?s).*ID=\"(_[0-9a-f]+)\".*", "$1");
        // The answer uses HttpPost, so the result is an HTML form rather than a URL, and it is
        // built from the encoded request string.
        String html = MoSAMLProtocol.logoutResponse(SP, "https://idp.example/slo", "HttpPost", true, request, "rs");
        // Takes the hidden SAMLResponse field value out of the form.
        String value = html.replaceAll("(?s).*name=\"SAMLResponse\" value=\"([^\"]+)\".*", "$1");
        assertTrue(MoSAMLProtocol.decode(value).contains("InResponseTo=\"" + id + "\""));
        // The relay state is passed through as a hidden RelayState field.
        assertTrue(html.contains("name=\"RelayState\" value=\"rs\""));
    }

    // ---- helpers

    static MoSAMLResponse read(String b64, List<String> certs) {
        // Fixed relay state "/dashboard" and a null replay check; with no certificates given the
        // IdP certificate is trusted.
        return MoSAMLProtocol.readResponse(SP, b64, "/dashboard", IDP, certs != null ? certs : List.of(IDP_PAIR[0]), null);
    }

    static void assertCode(SAMLErrorCode code, String b64, List<String> certs) {
        assertEquals(code, assertThrows(MoSAMLException.class, () -> read(b64, certs)).getErrorCode());
    }

    /** A Response from the IdP; the Assertion is changed by tweak, then signed (if sign) and encrypted (if encrypt). */
    static String response(Consumer<Assertion> tweak, boolean sign, boolean encrypt) {
        try {
            DateTime now = new DateTime();
            Response response = build(Response.DEFAULT_ELEMENT_NAME);
            // nanoTime keeps response and assertion IDs distinct between calls, so separate
            // responses never look like replays of each other.
            response.setID("_r" + System.nanoTime());
            response.setVersion(SAMLVersion.VERSION_20);
            response.setIssueInstant(now);
            response.setDestination(ACS);
            response.setIssuer(issuer());
            Status status = build(Status.DEFAULT_ELEMENT_NAME);
            StatusCode code = build(StatusCode.DEFAULT_ELEMENT_NAME);
            code.setValue(StatusCode.SUCCESS_URI);
            status.setStatusCode(code);
            response.setStatus(status);

            Assertion a = build(Assertion.DEFAULT_ELEMENT_NAME);
            a.setID("_a" + System.nanoTime());
            a.setVersion(SAMLVersion.VERSION_20);
            a.setIssueInstant(now);
            a.setIssuer(issuer());
            Subject subject = build(Subject.DEFAULT_ELEMENT_NAME);
            NameID nameId = build(NameID.DEFAULT_ELEMENT_NAME);
            nameId.setValue("alice@example.com");
            subject.setNameID(nameId);
            SubjectConfirmation sc = build(SubjectConfirmation.DEFAULT_ELEMENT_NAME);
            sc.setMethod(SubjectConfirmation.METHOD_BEARER);
            SubjectConfirmationData scd = build(SubjectConfirmationData.DEFAULT_ELEMENT_NAME);
            scd.setRecipient(ACS);
            // Confirmation and conditions expire five minutes ahead, and NotBefore is one minute
            // back, so a fresh response is inside its window with some allowance for clock skew.
            scd.setNotOnOrAfter(now.plusMinutes(5));
            sc.setSubjectConfirmationData(scd);
            subject.getSubjectConfirmations().add(sc);
            a.setSubject(subject);
            Conditions conditions = build(Conditions.DEFAULT_ELEMENT_NAME);
            conditions.setNotBefore(now.minusMinutes(1));
            conditions.setNotOnOrAfter(now.plusMinutes(5));
            AudienceRestriction ar = build(AudienceRestriction.DEFAULT_ELEMENT_NAME);
            Audience audience = build(Audience.DEFAULT_ELEMENT_NAME);
            // Matches SP.entityId so the audience check passes unless a tweak changes it.
            audience.setAudienceURI(SP.entityId);
            ar.getAudiences().add(audience);
            conditions.getAudienceRestrictions().add(ar);
            a.setConditions(conditions);
            AuthnStatement as = build(AuthnStatement.DEFAULT_ELEMENT_NAME);
            as.setAuthnInstant(now);
            as.setSessionIndex("_session1");
            a.getAuthnStatements().add(as);
            AttributeStatement st = build(AttributeStatement.DEFAULT_ELEMENT_NAME);
            Attribute groups = build(Attribute.DEFAULT_ELEMENT_NAME);
            groups.setName("groups");
            for (String g : new String[] { "dev", "ops" }) {
                // A string-typed value inside an AttributeValue element; xsi:type xs:string is
                // what lets readResponse read it as text.
                XSString v = (XSString) Configuration.getBuilderFactory().getBuilder(XSString.TYPE_NAME)
                        .buildObject(AttributeValue.DEFAULT_ELEMENT_NAME, XSString.TYPE_NAME);
                v.setValue(g);
                groups.getAttributeValues().add(v);
            }
            st.getAttributes().add(groups);
            a.getAttributeStatements().add(st);
            // The tweak runs before signing and encryption, so a changed condition or audience is
            // covered by a valid signature and fails only on its own check.
            tweak.accept(a);

            Signature signature = null;
            if (sign) {
                BasicX509Credential credential = new BasicX509Credential();
                credential.setEntityCertificate(cert(IDP_PAIR[0]));
                credential.setPrivateKey(java.security.KeyFactory.getInstance("RSA").generatePrivate(
                        new java.security.spec.PKCS8EncodedKeySpec(Base64.getMimeDecoder().decode(TestKeys.strip(IDP_PAIR[1])))));
                signature = build(Signature.DEFAULT_ELEMENT_NAME);
                signature.setSigningCredential(credential);
                signature.setSignatureAlgorithm(SignatureConstants.ALGO_ID_SIGNATURE_RSA_SHA256);
                signature.setCanonicalizationAlgorithm(SignatureConstants.ALGO_ID_C14N_EXCL_OMIT_COMMENTS);
                // The signature must be attached before marshalling so the marshaller creates its
                // DOM element.
                a.setSignature(signature);
                ((SAMLObjectContentReference) signature.getContentReferences().get(0))
                        .setDigestAlgorithm(SignatureConstants.ALGO_ID_DIGEST_SHA256);
                // signObject works on the DOM, so the assertion has to be marshalled first or
                // there is nothing to sign.
                Configuration.getMarshallerFactory().getMarshaller(a).marshall(a);
                Signer.signObject(signature);
            }
            if (encrypt) {
                EncryptionParameters ep = new EncryptionParameters();
                // AES-128 encrypts the assertion; its key is wrapped with RSA-OAEP under the SP
                // certificate.
                ep.setAlgorithm(EncryptionConstants.ALGO_ID_BLOCKCIPHER_AES128);
                KeyEncryptionParameters kp = new KeyEncryptionParameters();
                BasicX509Credential spCredential = new BasicX509Credential();
                spCredential.setEntityCertificate(cert(SP_PAIR[0]));
                kp.setEncryptionCredential(spCredential);
                kp.setAlgorithm(EncryptionConstants.ALGO_ID_KEYTRANSPORT_RSAOAEP);
                Encrypter encrypter = new Encrypter(ep, kp);
                // INLINE puts the EncryptedKey inside the EncryptedData, so no separate key
                // reference is needed to decrypt.
                encrypter.setKeyPlacement(Encrypter.KeyPlacement.INLINE);
                // The signed assertion is what gets encrypted, so the signature is checked after
                // decryption.
                response.getEncryptedAssertions().add(encrypter.encrypt(a));
            } else {
                response.getAssertions().add(a);
            }
            String xml = XMLHelper.nodeToString(Configuration.getMarshallerFactory().getMarshaller(response).marshall(response));
            // Standard Base64 of the UTF-8 XML, the form a POST binding delivers.
            return Base64.getEncoder().encodeToString(xml.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            // Turns the checked OpenSAML and key exceptions into an unchecked one so the helper
            // fits inside lambdas.
            throw new IllegalStateException(e);
        }
    }

    static Issuer issuer() {
        Issuer issuer = build(Issuer.DEFAULT_ELEMENT_NAME);
        issuer.setValue(IDP);
        return issuer;
    }

    @SuppressWarnings("unchecked")
    static <T> T build(QName name) {
        // Runs before every build, so OpenSAML is ready whichever helper calls build first.
        MoSAMLProtocol.isPost(null); // bootstraps OpenSAML
        return (T) Configuration.getBuilderFactory().getBuilder(name).buildObject(name);
    }

    /**
     * The certificate PEM is stripped and MIME-decoded to DER before parsing.
     */
    static X509Certificate cert(String pem) throws Exception {
        return (X509Certificate) java.security.cert.CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(Base64.getMimeDecoder().decode(TestKeys.strip(pem))));
    }
}
