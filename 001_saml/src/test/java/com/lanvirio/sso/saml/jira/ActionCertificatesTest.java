package com.lanvirio.sso.saml.jira;

import com.lanvirio.sso.saml.host.TestBrowser;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.Test;

import javax.security.auth.x500.X500Principal;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.Date;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The SP certificate page (a new certificate pair, the expiry e-mail recipients) and the certificate download. */
class ActionCertificatesTest extends RunnerTest {
    static final String CERTIFICATES = base + "/secure/admin/samlsso.certificates.jspa";

    @Test
    void newSpCertificatePairIsSavedShownAndDownloaded() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keys = generator.generateKeyPair();
        X500Principal name = new X500Principal("CN=New SP");
        byte[] certificate = new JcaX509v3CertificateBuilder(name, BigInteger.TEN, new Date(), new Date(System.currentTimeMillis()
                + 86400000L * 30), name, keys.getPublic()).build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())).getEncoded();
        String body = Base64.getEncoder().encodeToString(certificate);
        MoSAMLSettings settings = runner.bean(MoSAMLSettings.class);
        String oldPublic = settings.getPublicSPCertificate(), oldPrivate = settings.getPrivateSPCertificate();
        TestBrowser admin = admin();
        String token = field(admin.get(CERTIFICATES), "atl_token");
        assertTrue(admin.post(CERTIFICATES, Map.of("certificateSubmitted", "true", "publicSPCertificate", "MIIBnotacertificate",
                "atl_token", token)).body
                .contains("The SP public certificate is not a valid X.509 certificate."));
        try {
            TestBrowser.Page saved = admin.post(CERTIFICATES, Map.of("certificateSubmitted", "true",
                    "publicSPCertificate", "-----BEGIN CERTIFICATE-----\n" + body + "\n-----END CERTIFICATE-----",
                    "privateSPCertificate", "-----BEGIN PRIVATE KEY-----\n" + Base64.getEncoder().encodeToString(keys.getPrivate().getEncoded())
                            + "\n-----END PRIVATE KEY-----", "atl_token", token));
            assertTrue(saved.body.contains("Your settings have been saved."), saved.body);

            assertTrue(admin.get(CERTIFICATES).body.replace("\n", "").contains(body));
            TestBrowser.Page download = admin.get(base + "/secure/admin/samlsso.downloadcertificate.jspa");
            assertEquals("attachment; filename=\"sp-certificate.crt\"", download.response.headers().firstValue("Content-Disposition").orElse(null));
            assertEquals(body, download.body.replaceAll("-----[^-]+-----|\\s", ""));
        } finally { // the other tests sign with the shipped pair
            settings.setPublicSPCertificate(oldPublic);
            settings.setPrivateSPCertificate(oldPrivate);
        }
    }

    @Test
    void expiryMailRecipientsAreSavedAndAnInvalidAddressIsRefused() throws Exception {
        TestBrowser admin = admin();
        String token = field(admin.get(CERTIFICATES), "atl_token");
        admin.post(CERTIFICATES, Map.of("emailSettingSubmitted", "true", "notifyMultipleAdmins", "true",
                "recipientsList", "ops@example.com,sec@example.com", "atl_token", token));
        TestBrowser.Page page = admin.get(CERTIFICATES);
        assertTrue(page.body.contains("name=\"recipientsList\" value=\"ops@example.com,sec@example.com\""), page.body);
        assertTrue(page.body.contains("name=\"notifyMultipleAdmins\" value=\"true\" checked"), page.body);

        TestBrowser.Page refused = admin.post(CERTIFICATES, Map.of("emailSettingSubmitted", "true", "recipientsList", "ops@example.com,nobody",
                "atl_token", token));
        assertTrue(refused.body.contains("nobody is not a valid e-mail address."), refused.body);
        assertTrue(refused.body.contains("value=\"ops@example.com,sec@example.com\""), refused.body);
    }
}
