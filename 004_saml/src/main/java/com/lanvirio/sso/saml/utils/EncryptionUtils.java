package com.lanvirio.sso.saml.utils;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * The shared {@link MoEncryptionUtils} for keys of any length: the AES key is the first 32 hex digits of the
 * SHA-256 of the given key.
 */
public class EncryptionUtils extends MoEncryptionUtils {

    /** Null when the text cannot be encrypted. */
    public static String encryptString(String plainText, String key) {
        try {
            return encrypt(aesKey(key), plainText);
        } catch (RuntimeException e) {
            return null;
        }
    }

    public static String decrypt(String key, String encrypted) {
        return MoEncryptionUtils.decrypt(aesKey(key), encrypted);
    }

    private static String aesKey(String key) {
        return DigestUtils.sha256Hex(StringUtils.defaultString(key)).substring(0, 32);
    }
}
