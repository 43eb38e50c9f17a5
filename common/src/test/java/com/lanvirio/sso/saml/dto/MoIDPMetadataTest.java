/*
 * Tests that MoIDPMetadata, built from an XML metadata string, exposes the entity ID, the sign-on
 * and logout endpoints keyed by binding, and the signing certificates. It also tests that parse
 * failures raise MoPluginException with the METADATA_PARSE code. Besides the instance getters, the
 * tests read static fields of MoIDPMetadata (entityId, nameIdFormat, certificate,
 * signingCertificates). Those assertions check what the constructor just called left in those
 * fields, including after it throws.
 */
package com.lanvirio.sso.saml.dto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import com.lanvirio.sso.saml.MoPluginException;
import com.lanvirio.sso.saml.TestKeys;
import com.lanvirio.sso.saml.utils.MoSAMLUtils;

class MoIDPMetadataTest {

    private static final String REDIRECT = "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect";
    private static final String POST = "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST";

    /**
     * Builds a minimal IdP descriptor around the given entity ID and certificate body: one signing
     * key, one logout service with a separate response URL, an e-mail NameID format, and one
     * sign-on service for each of the two bindings.
     */
    private static String metadata(String entityId, String certificate) {
        return "<md:EntityDescriptor xmlns:md=\"urn:oasis:names:tc:SAML:2.0:metadata\" xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\""
                + " entityID=\"" + entityId + "\">"
                + "<md:IDPSSODescriptor protocolSupportEnumeration=\"urn:oasis:names:tc:SAML:2.0:protocol\">"
                + "<md:KeyDescriptor use=\"signing\"><ds:KeyInfo><ds:X509Data><ds:X509Certificate>" + certificate
                + "</ds:X509Certificate></ds:X509Data></ds:KeyInfo></md:KeyDescriptor>"
                + "<md:SingleLogoutService Binding=\"" + REDIRECT + "\" Location=\"https://idp.example/slo\""
                + " ResponseLocation=\"https://idp.example/slo/response\"/>"
                + "<md:NameIDFormat>urn:oasis:names:tc:SAML:1.1:nameid-format:emailAddress</md:NameIDFormat>"
                + "<md:SingleSignOnService Binding=\"" + REDIRECT + "\" Location=\"https://idp.example/sso/redirect\"/>"
                + "<md:SingleSignOnService Binding=\"" + POST + "\" Location=\"https://idp.example/sso/post\"/>"
                + "</md:IDPSSODescriptor></md:EntityDescriptor>";
    }

    @Test
    void readsEndpointsAndSigningCertificate() {
        MoIDPMetadata metadata = new MoIDPMetadata(metadata("https://idp.example/entity", TestKeys.CERTIFICATE));

        assertEquals("https://idp.example/entity", metadata.getEntityId());
        // Sign-on services come back as a binding-to-location map, so the two SingleSignOnService
        // elements give exactly two entries.
        assertEquals(Map.of(REDIRECT, "https://idp.example/sso/redirect", POST, "https://idp.example/sso/post"),
                metadata.getSingleSignOnServices());
        // Logout services map each binding to a nested map holding the keys location and
        // responseLocation.
        assertEquals(Map.of(REDIRECT, Map.of("location", "https://idp.example/slo", "responseLocation", "https://idp.example/slo/response")),
                metadata.getSingleLogoutServices());
        assertEquals(1, metadata.getSigningCertificates().size());
        // The expected value is MoSAMLUtils.serializePublicCertificate of the input, so the parser
        // keeps certificates in that serialized form rather than as the text placed in the XML.
        assertEquals(MoSAMLUtils.serializePublicCertificate(TestKeys.CERTIFICATE), metadata.getSigningCertificates().get(0));
        assertEquals("urn:oasis:names:tc:SAML:1.1:nameid-format:emailAddress", MoIDPMetadata.nameIdFormat);
        assertEquals("https://idp.example/entity", MoIDPMetadata.entityId);
    }

    @Test
    void brokenDocumentIsMetadataParseError() {
        // Truncated XML fails inside the constructor with METADATA_PARSE, and afterwards the
        // static entityId is expected to be null and signingCertificates empty.
        MoPluginException e = assertThrows(MoPluginException.class, () -> new MoIDPMetadata("<md:EntityDescriptor"));
        assertEquals(MoPluginException.PluginErrorCode.METADATA_PARSE, e.getErrorCode());
        assertNull(MoIDPMetadata.entityId);
        assertTrue(MoIDPMetadata.signingCertificates.isEmpty());
    }

    @Test
    void invalidCertificateIsReportedThroughStaticFields() {
        // Well-formed metadata whose certificate body is not a valid certificate also fails with
        // METADATA_PARSE.
        MoPluginException e = assertThrows(MoPluginException.class, () -> new MoIDPMetadata(metadata("https://idp.example/entity", "bm90IGEgY2VydA==")));
        assertEquals(MoPluginException.PluginErrorCode.METADATA_PARSE, e.getErrorCode());
        // The entity ID and the raw certificate text are still set in the static fields when the
        // failure happens, while no entry reaches signingCertificates.
        assertEquals("https://idp.example/entity", MoIDPMetadata.entityId);
        assertEquals("bm90IGEgY2VydA==", MoIDPMetadata.certificate);
        assertTrue(MoIDPMetadata.signingCertificates.isEmpty());
    }
}
