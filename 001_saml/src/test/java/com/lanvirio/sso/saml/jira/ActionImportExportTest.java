package com.lanvirio.sso.saml.jira;

import com.lanvirio.sso.saml.host.TestBrowser;
import org.junit.jupiter.api.Test;

import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The configuration download and its import, which restores the settings the file holds. */
class ActionImportExportTest extends RunnerTest {
    static final String IMPORT = base + "/secure/admin/samlsso.importexport.jspa";

    static void recipients(TestBrowser admin, String list) throws Exception {
        admin.post(ActionCertificatesTest.CERTIFICATES, Map.of("emailSettingSubmitted", "true", "recipientsList", list,
                "atl_token", field(admin.get(ActionCertificatesTest.CERTIFICATES), "atl_token")));
    }

    @Test
    void exportedConfigurationImportedRestoresAValue() throws Exception {
        TestBrowser admin = admin();
        recipients(admin, "before@example.com");
        TestBrowser.Page export = admin.get(base + "/secure/admin/samlsso.downloadconfigurations.jspa");
        assertEquals("attachment; filename=\"app_configurations.json\"", export.response.headers().firstValue("Content-Disposition").orElse(null));
        assertTrue(export.body.contains("before@example.com"), export.body);

        recipients(admin, "after@example.com");
        TestBrowser.Page imported = admin.postMultipart(IMPORT, Map.of("importFileSubmitted", "true",
                "atl_token", field(admin.get(IMPORT), "atl_token")), Map.of("configFile", export.body));
        assertTrue(imported.body.contains("Configurations Imported Successfully"), imported.body);
        assertTrue(admin.get(ActionCertificatesTest.CERTIFICATES).body.contains("value=\"before@example.com\""));
    }

    @Test
    void importWithoutAFileOrOfAnotherFileIsRefused() throws Exception {
        TestBrowser admin = admin();
        String token = field(admin.get(IMPORT), "atl_token");
        assertTrue(admin.postMultipart(IMPORT, Map.of("importFileSubmitted", "true", "atl_token", token)).body.contains("File is Empty"));
        TestBrowser.Page other = admin.postMultipart(IMPORT, Map.of("importFileSubmitted", "true", "atl_token", token),
                Map.of("configFile", "not json"));
        assertTrue(other.body.contains("The file is not a configurations file of this app."), other.body);
    }
}
