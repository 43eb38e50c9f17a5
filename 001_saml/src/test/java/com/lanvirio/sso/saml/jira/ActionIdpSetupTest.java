package com.lanvirio.sso.saml.jira;

import com.lanvirio.sso.saml.host.TestBrowser;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The IdP list, the IdP configuration page (manual, metadata URL, metadata file) and the quick-setup wizard. */
@ExtendWith(RunnerTest.KeepSettings.class)
class ActionIdpSetupTest extends RunnerTest {
    static final String CONFIGURE = base + "/secure/admin/samlsso.configureidp.jspa";
    static final String QUICK = base + "/secure/admin/samlsso.quicksetup.jspa";

    static String certificate() throws Exception {
        Matcher cert = Pattern.compile("X509Certificate>([^<]+)<").matcher(metadata());
        assertTrue(cert.find());
        return cert.group(1);
    }

    /** Posts the page's manual form; the certificate goes in the first row of the certificate list. */
    static TestBrowser.Page manual(TestBrowser admin, String name, String ssoUrl, String certificate) throws Exception {
        return admin.submit(admin.get(CONFIGURE), Map.of("idpName", name, "idpEntityId", "urn:" + name, "ssoUrl", ssoUrl,
                "x509AllCertificates", certificate));
    }

    @Test
    void idpListShowsTheIdentityProvidersAndOutcomes() throws Exception {
        String idp = configureStandInIdp("listed");
        TestBrowser admin = admin();
        String list = admin.get(base + "/secure/admin/samlsso.listidp.jspa?status=success").body;
        assertTrue(list.contains("<td>listed</td><td>" + idp + "</td>"), list);
        assertTrue(list.contains("Your settings have been saved."), list);
        assertTrue(list.contains("Valid To"), list);
        assertTrue(admin.get(base + "/secure/admin/samlsso.listidp.jspa?operation=delete&status=missing").body
                .contains("IDP does not exist"));
    }

    @Test
    void configureIdpManuallyThenMapAttributes() throws Exception {
        TestBrowser admin = admin();
        TestBrowser.Page saved = manual(admin, "manual", "https://idp.example.com/sso", certificate());
        assertTrue(saved.body.contains("Your settings have been saved."), saved.body);
        String idp = field(saved, "idpID");
        admin.post(CONFIGURE, Map.of("attributeMapping", "true", "idpID", idp, "usernameAttribute", "uid",
                "emailAttribute", "mail", "atl_token", field(saved, "atl_token")));

        TestBrowser.Page page = admin.get(CONFIGURE + "?idpid=" + idp);
        assertEquals("https://idp.example.com/sso", field(page, "ssoUrl"));
        assertEquals("urn:manual", field(page, "idpEntityId"));
        assertEquals("uid", field(page, "usernameAttribute"));
        assertEquals("mail", field(page, "emailAttribute"));
    }

    @Test
    void configureIdpFromMetadataUrlAndFile() throws Exception {
        TestBrowser admin = admin();
        String fromUrl = configureStandInIdp("fromurl");
        String ssoUrl = field(admin.get(CONFIGURE + "?idpid=" + fromUrl), "ssoUrl");
        assertTrue(ssoUrl.startsWith(runner.rootUrl() + "/idp/"), ssoUrl);

        TestBrowser.Page saved = admin.postMultipart(CONFIGURE, Map.of("importFromMetadataDiv", "true", "idpName", "fromfile",
                "metadataOption", "fromUrl", "atl_token", field(admin.get(CONFIGURE), "atl_token")), Map.of("xmlFile", metadata()));
        assertTrue(saved.body.contains("Your settings have been saved."), saved.body);
        TestBrowser.Page page = admin.get(CONFIGURE + "?idpid=" + field(saved, "idpID"));
        assertEquals("fromfile", field(page, "idpName"));
        assertEquals(ssoUrl, field(page, "ssoUrl"));
    }

    @Test
    void manualSetupRefusesAMissingUrlOrCertificateAndAnInvalidCertificate() throws Exception {
        TestBrowser admin = admin();
        assertTrue(manual(admin, "nourl", "", certificate()).body.contains("Please enter the single sign-on URL."));
        assertTrue(manual(admin, "nocert", "https://idp.example.com/sso", "").body
                .contains("Please enter the signing certificate of the identity provider."));
        assertTrue(manual(admin, "badcert", "https://idp.example.com/sso", "MIIBnotacertificate").body
                .contains("The certificate is not a valid X.509 certificate."));
        assertTrue(admin.post(QUICK, Map.of("configureIdpSubmitted", "true", "idp", "custom", "customIdpName", "yes",
                "newIdpname", "badwizard", "metadataOption", "manual", "idpEntityId", "urn:badwizard", "ssoUrl",
                "https://idp.example.com/sso", "x509AllCertificates", "MIIBnotacertificate", "atl_token",
                field(admin.get(QUICK + "?idp=custom"), "atl_token"))).body
                .contains("The certificate is not a valid X.509 certificate."));
        String list = admin.get(base + "/secure/admin/samlsso.listidp.jspa").body;
        assertFalse(list.contains("nourl") || list.contains("nocert") || list.contains("badcert"), list);
    }

    @Test
    void quickSetupWizardSavesEveryPage() throws Exception {
        TestBrowser admin = admin();
        TestBrowser.Page spPage = admin.submit(admin.get(QUICK + "?idp=custom"), Map.of());
        assertTrue(spPage.body.contains("(step 2)") && !spPage.body.contains("Error:"), spPage.body);

        String token = field(spPage, "atl_token");
        TestBrowser.Page idpPage = admin.postMultipart(QUICK, Map.of("configureIdpSubmitted", "true", "idp", "custom",
                "customIdpName", "yes", "newIdpname", "wizard", "metadataOption", "fromUrl",
                "inputUrl", runner.rootUrl() + "/idp/metadata", "atl_token", token));
        assertTrue(idpPage.body.contains("Your settings have been saved."), idpPage.body);
        String idp = field(idpPage, "idpID");
        assertEquals("wizard", field(idpPage, "newIdpname"));

        assertTrue(admin.post(QUICK, Map.of("configureIdpNextSubmitted", "true", "idpID", idp, "atl_token", token)).body
                .contains("(step 3)"));
        admin.post(QUICK, Map.of("userProfileSubmitted", "true", "idpID", idp, "userNameAttribute", "uid",
                "userEmailAttribute", "mail extra", "fullNameAttribute", "cn", "loginAttribute", "username", "atl_token", token));
        TestBrowser.Page groups = admin.post(QUICK, Map.of("userGroupsSubmitted", "true", "idpID", idp, "defaultGroups",
                "jira-software-users", "enableDefaultGroupsFor", "newUsers", "atl_token", token));
        assertTrue(groups.body.contains("(step 5)"), groups.body);
        assertEquals(200, admin.post(QUICK, Map.of("testConfigSubmitted", "true", "idpID", idp)).status);

        TestBrowser.Page page = admin.get(QUICK + "?idpid=" + idp);
        assertEquals("uid", field(page, "userNameAttribute"));
        assertEquals("mail", field(page, "userEmailAttribute"));
        assertEquals("cn", field(page, "fullNameAttribute"));
        assertEquals("jira-software-users", field(page, "defaultGroups"));
        assertEquals("newUsers", field(page, "enableDefaultGroupsFor"));
    }
}
