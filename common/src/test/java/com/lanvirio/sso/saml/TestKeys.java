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

/** A generated RSA key pair with a self-signed certificate, as bare Base64 (DER). */
public final class TestKeys {

    public static final String CERTIFICATE;
    public static final String PRIVATE_KEY;
    public static final Date NOT_AFTER = new Date((System.currentTimeMillis() / 1000 + 86400L * 365) * 1000);

    static {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            KeyPair keys = generator.generateKeyPair();
            X500Principal name = new X500Principal("CN=Test IdP");
            JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, BigInteger.ONE,
                    new Date(System.currentTimeMillis() - 60000), NOT_AFTER, name, keys.getPublic());
            CERTIFICATE = Base64.getEncoder().encodeToString(new JcaX509CertificateConverter()
                    .getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate()))).getEncoded());
            PRIVATE_KEY = Base64.getEncoder().encodeToString(keys.getPrivate().getEncoded());
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private TestKeys() {
    }
}
