package com.lanvirio.sso.saml.utils;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.Jsoup;
import org.jsoup.safety.Safelist;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Certificate, text and interval helpers shared by the plug-ins. */
public class MoSAMLUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(MoSAMLUtils.class);

    public MoSAMLUtils() {
    }

    // ---- certificates (PEM text or bare Base64) ----

    public static boolean isValidCertificate(String certificate) {
        return isValidPublicCertificate(certificate);
    }

    public static boolean isValidPublicCertificate(String certificate) {
        return parseCertificate(certificate) != null;
    }

    public static boolean isValidPrivateCertificate(String privateKey) {
        try {
            parsePrivateKey(privateKey);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** The PKCS#8 RSA private key. */
    public static PrivateKey parsePrivateKey(String privateKey) throws GeneralSecurityException {
        return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(decodePem(privateKey)));
    }

    /** Re-wraps the certificate as PEM with 64-character lines; null and blank come back unchanged. */
    public static String serializePublicCertificate(String certificate) {
        return toPem(certificate, "CERTIFICATE");
    }

    public static String serializePrivateCertificate(String privateKey) {
        return toPem(privateKey, "PRIVATE KEY");
    }

    /** Subject, issuer, validity and serial of the certificate, in display order; null if it cannot be read. */
    public static Map<String, String> getCertificateInfo(String certificate) {
        X509Certificate x509 = parseCertificate(certificate);
        if (x509 == null) {
            return null;
        }
        Map<String, String> info = new LinkedHashMap<>();
        info.put("Subject", x509.getSubjectX500Principal().getName());
        info.put("Issuer", x509.getIssuerX500Principal().getName());
        info.put("Valid From", x509.getNotBefore().toString());
        info.put("Valid To", x509.getNotAfter().toString());
        info.put("Serial Number", x509.getSerialNumber().toString(16));
        info.put("Signature Algorithm", x509.getSigAlgName());
        return info;
    }

    /** The certificate's expiry date as Date.toString() writes it; a PEM text that is no certificate throws. */
    public static String getCertificateExpiry(String certificate) throws CertificateException {
        return ((X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
                new ByteArrayInputStream(certificate.getBytes(StandardCharsets.UTF_8)))).getNotAfter().toString();
    }

    /** The X.509 certificate; null if it cannot be read. */
    public static X509Certificate parseCertificate(String certificate) {
        try {
            return (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(toPem(certificate, "CERTIFICATE").getBytes(StandardCharsets.US_ASCII)));
        } catch (Exception e) {
            LOGGER.debug("Not a valid X.509 certificate: {}", e.getMessage());
            return null;
        }
    }

    private static byte[] decodePem(String pem) {
        return Base64.getDecoder().decode(pem.replaceAll("-----[^-]+-----", "").replaceAll("\\s", ""));
    }

    private static String toPem(String text, String label) {
        if (StringUtils.isBlank(text)) {
            return text;
        }
        String body = text.replaceAll("-----[^-]+-----", "").replaceAll("\\s", "");
        StringBuilder pem = new StringBuilder("-----BEGIN ").append(label).append("-----\n");
        for (int i = 0; i < body.length(); i += 64) {
            pem.append(body, i, Math.min(body.length(), i + 64)).append('\n');
        }
        return pem.append("-----END ").append(label).append("-----").toString();
    }

    // ---- text ----

    /** Cleans user input with jsoup's basic safelist, keeping a literal "&"; blank input is returned unchanged. */
    public static String sanitizeText(String text) {
        if (StringUtils.isBlank(text)) {
            return text;
        }
        return Jsoup.clean(text, Safelist.basic()).replace("&amp;", "&");
    }

    /** Escapes the HTML special characters; null becomes "". */
    public static String htmlEncode(String value) {
        if (value == null) {
            return "";
        }
        return value.replace("&", "&amp;").replace("'", "&#39;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
    }

    // ---- scheduler intervals ----

    /** Metadata refresh interval in minutes: a named interval, or for "custom" the custom value in its unit. */
    public static int getMetadataRefreshInterval(String interval, Integer customInterval, String customIntervalUnit) {
        switch (StringUtils.defaultString(interval)) {
            case "twicedaily":
                return 12 * 60;
            case "daily":
                return 24 * 60;
            case "weekly":
                return 7 * 24 * 60;
            case "monthly":
                return 30 * 24 * 60;
            case "custom":
                int value = customInterval == null || customInterval <= 0 ? 60 : customInterval;
                if ("hours".equalsIgnoreCase(customIntervalUnit)) {
                    return value * 60;
                }
                return "days".equalsIgnoreCase(customIntervalUnit) ? value * 24 * 60 : value;
            default:
                return 60;
        }
    }

    /** Interval in hours after which the list of used assertion IDs is cleared. */
    public static int getAssertionIDResetInterval(String interval, Integer customInterval) {
        switch (StringUtils.defaultString(interval)) {
            case "hourly":
                return 1;
            case "weekly":
                return 7 * 24;
            case "monthly":
                return 30 * 24;
            case "custom":
                return customInterval == null || customInterval <= 0 ? 24 : customInterval;
            default:
                return 24;
        }
    }

    // ---- test configuration (attribute name -> values, as stored after a test login) ----

    public static Map<String, List<String>> toMap(com.atlassian.jira.util.json.JSONObject json)
            throws com.atlassian.jira.util.json.JSONException {
        return toMap(new com.atlassian.json.jsonorg.JSONObject(json.toString()));
    }

    public static Map<String, List<String>> toMap(com.atlassian.json.jsonorg.JSONObject json) {
        Map<String, List<String>> map = new LinkedHashMap<>();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = json.get(key);
            List<String> values = new ArrayList<>();
            if (value instanceof com.atlassian.json.jsonorg.JSONArray) {
                com.atlassian.json.jsonorg.JSONArray array = (com.atlassian.json.jsonorg.JSONArray) value;
                for (int i = 0; i < array.length(); i++) {
                    values.add(array.getString(i));
                }
            } else {
                values.add(String.valueOf(value));
            }
            map.put(key, values);
        }
        return map;
    }

    /** The attribute names of a test configuration. */
    public static List<String> parseIdpTestConfigObject(Map<String, List<String>> testConfig) {
        return new ArrayList<>(testConfig.keySet());
    }
}
