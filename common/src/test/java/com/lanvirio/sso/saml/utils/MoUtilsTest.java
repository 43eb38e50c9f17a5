/*
 * Tests the certificate helpers in MoSAMLUtils, which check, serialize and describe certificates
 * and private keys, and MoEncryptionUtils, which encrypts and decrypts text with a string key,
 * using fixed key material from TestKeys.
 */
package com.lanvirio.sso.saml.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;

import com.lanvirio.sso.saml.TestKeys;

class MoUtilsTest {

    @Nested
    class Certificates {

        @Test
        void publicCertificateInPemOrBareBase64IsValid() {
            assertTrue(MoSAMLUtils.isValidPublicCertificate(TestKeys.CERTIFICATE));
            // Output of serializePublicCertificate is accepted by isValidCertificate and begins
            // with the PEM header followed by a newline.
            assertTrue(MoSAMLUtils.isValidCertificate(MoSAMLUtils.serializePublicCertificate(TestKeys.CERTIFICATE)));
            assertTrue(MoSAMLUtils.serializePublicCertificate(TestKeys.CERTIFICATE).startsWith("-----BEGIN CERTIFICATE-----\n"));
        }

        @Test
        void garbageIsNotACertificate() {
            // PEM armor alone is not enough: a body that does not parse as a certificate is
            // rejected, an empty string is invalid, and getCertificateInfo gives null rather than
            // throwing.
            assertFalse(MoSAMLUtils.isValidPublicCertificate("-----BEGIN CERTIFICATE-----\nbm90IGEgY2VydA==\n-----END CERTIFICATE-----"));
            assertFalse(MoSAMLUtils.isValidCertificate(""));
            assertNull(MoSAMLUtils.getCertificateInfo("nonsense"));
        }

        @Test
        void privateKeyIsCheckedAsPkcs8() {
            // A private key is valid once passed through serializePrivateCertificate, while a
            // certificate checked as a private key is rejected.
            assertTrue(MoSAMLUtils.isValidPrivateCertificate(MoSAMLUtils.serializePrivateCertificate(TestKeys.PRIVATE_KEY)));
            assertFalse(MoSAMLUtils.isValidPrivateCertificate(TestKeys.CERTIFICATE));
        }

        @Test
        void certificateInfoGivesValidToAsDateText() {
            // The Valid To entry is the toString text of the certificate's expiry date.
            assertEquals(TestKeys.NOT_AFTER.toString(), MoSAMLUtils.getCertificateInfo(TestKeys.CERTIFICATE).get("Valid To"));
        }
    }

    @Nested
    class Encryption {

        /**
         * Sixteen characters long; the wrong-key test uses a different sixteen-character key.
         */
        private static final String KEY = "0123456789abcdef";

        @Test
        void roundTripIsCookieSafe() {
            String encrypted = MoEncryptionUtils.encrypt(KEY, "user::session-1");
            // The pattern allows only letters, digits, underscore and hyphen, so the output
            // contains no plus, slash or equals padding.
            assertTrue(encrypted.matches("[A-Za-z0-9_-]+"));
            // Encrypting the same text twice gives different output, yet that output still
            // decrypts back to the original.
            assertNotEquals(encrypted, MoEncryptionUtils.encrypt(KEY, "user::session-1"));
            assertEquals("user::session-1", MoEncryptionUtils.decrypt(KEY, encrypted));
        }

        @Test
        void failedDecryptionGivesEmptyText() {
            String encrypted = MoEncryptionUtils.encrypt(KEY, "user::session-1");
            // Decrypting with another key, or decrypting text that was never encrypted, returns an
            // empty string instead of throwing.
            assertEquals("", MoEncryptionUtils.decrypt("fedcba9876543210", encrypted));
            assertEquals("", MoEncryptionUtils.decrypt(KEY, "not encrypted"));
        }
    }
}
