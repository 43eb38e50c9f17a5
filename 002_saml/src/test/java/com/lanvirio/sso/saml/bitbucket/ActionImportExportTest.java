/*
 * Uploads configuration files to the import page. A valid file replaces every existing IdP, so
 * "before" is gone afterwards. Its IdP settings and attribute mapping are read back through
 * MoPluginHandler. A file that is not JSON, or JSON with groupMapping given as a plain string, is
 * refused and leaves the imported IdP as the only one.
 */
package com.lanvirio.sso.saml.bitbucket;

import com.lanvirio.sso.saml.host.TestBrowser;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The import page: an uploaded configuration file replaces the IdPs; a file that is not one changes nothing. */
@ExtendWith(RunnerTest.KeepSettings.class)
class ActionImportExportTest extends RunnerTest {
    @Test
    void importReplacesTheIdpsAndRefusesAnInvalidFile() throws Exception {
        configureStandInIdp("before");
        // The file holds one IdP with id imported. Its settings and attribute mapping use the
        // settings keys as JSON keys.
        String file = "{\"identityProviders\":[{\"id\":\"imported\",\"idpConfig\":{\"lanvirio.saml.IDP_NAME\":\"Imported\","
                + "\"lanvirio.saml.IDP_ENTITY_ID\":\"urn:imported\",\"lanvirio.saml.SSO_URL\":\"https://idp.example/sso\"},"
                + "\"attributeMapping\":{\"lanvirio.saml.EMAIL_ATTRIBUTE\":\"mail\"}}]}";
        TestBrowser admin = admin();
        TestBrowser.Page page = admin.postMultipart(base + SAML + "importexport", Map.of(), Map.of("file", file));
        assertTrue(page.body.contains("SAML Settings Updated."), page.body);
        assertEquals(List.of("imported"), idps());
        assertEquals("urn:imported", MoPluginHandler.constructIdpConfigObject("imported").getIdpEntityId());
        assertEquals("mail", MoPluginHandler.constructIdpConfigObject("imported").getEmailAttr());

        page = admin.postMultipart(base + SAML + "importexport", Map.of(), Map.of("file", "not json"));
        assertTrue(page.body.contains("Invalid file uploaded"), page.body);
        // After a refused upload the IdP list must still be exactly [imported].
        assertEquals(List.of("imported"), idps());

        page = admin.postMultipart(base + SAML + "importexport", Map.of(), Map.of("file",
                "{\"identityProviders\":[{\"id\":\"other\",\"idpConfig\":{},\"groupMapping\":\"none\"}]}"));
        assertTrue(page.body.contains("Invalid file uploaded"), page.body);
        assertEquals(List.of("imported"), idps());
    }
}
