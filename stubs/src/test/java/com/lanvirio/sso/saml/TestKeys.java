package com.lanvirio.sso.saml;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/** For tests only: generated RSA key pairs with self-signed certificates. */
public final class TestKeys {

    public static final Date NOT_AFTER = new Date((System.currentTimeMillis() / 1000 + 86400L * 365) * 1000);
    private static final String[] PAIR = pair(NOT_AFTER);
    /** One pair as bare Base64 (DER). */
    public static final String CERTIFICATE = strip(PAIR[0]);
    public static final String PRIVATE_KEY = strip(PAIR[1]);

    private TestKeys() {
    }

    /** {certificate PEM, PKCS#8 key PEM}: a self-signed RSA-2048 pair valid until the given date. */
    public static String[] pair(Date notAfter) {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            KeyPair keys = generator.generateKeyPair();
            X500Principal name = new X500Principal("CN=Test IdP");
            JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, BigInteger.ONE,
                    new Date(System.currentTimeMillis() - 60000), notAfter, name, keys.getPublic());
            Base64.Encoder b64 = Base64.getMimeEncoder(64, "\n".getBytes());
            return new String[] {"-----BEGIN CERTIFICATE-----\n" + b64.encodeToString(new JcaX509CertificateConverter()
                    .getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())))
                    .getEncoded()) + "\n-----END CERTIFICATE-----",
                    "-----BEGIN PRIVATE KEY-----\n" + b64.encodeToString(keys.getPrivate().getEncoded()) + "\n-----END PRIVATE KEY-----"};
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static String strip(String pem) {
        return pem.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
    }
}
