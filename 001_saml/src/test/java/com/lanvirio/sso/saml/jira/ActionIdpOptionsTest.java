package com.lanvirio.sso.saml.jira;

import com.lanvirio.sso.saml.host.TestBrowser;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** An IdP's own pages: advanced settings, group mapping and organization mapping, each saved and read back. */
@ExtendWith(RunnerTest.KeepSettings.class)
class ActionIdpOptionsTest extends RunnerTest {
    /** Posts the IdP's page form with these fields changed, then reads the page again. */
    static TestBrowser.Page save(String page, String idp, Map<String, String> fields) throws Exception {
        TestBrowser admin = admin();
        String url = base + "/secure/admin/samlsso." + page + ".jspa?idpid=" + idp;
        TestBrowser.Page saved = admin.submit(admin.get(url), fields);
        assertTrue(saved.body.contains("Your settings have been saved."), saved.body);
        return admin.get(url);
    }

    @Test
    void advancedSettings() throws Exception {
        TestBrowser.Page page = save("advancedsso", configureStandInIdp("advanced"), Map.of("relayState",
                "https://example.com/after", "customSpEntityId", "urn:custom-sp", "forceAuthentication", "true"));
        assertEquals("https://example.com/after", field(page, "relayState"));
        assertEquals("urn:custom-sp", field(page, "customSpEntityId"));
        assertTrue(page.body.contains("name=\"forceAuthentication\" value=\"true\" checked"), page.body);
    }

    @Test
    void groupMapping() throws Exception {
        TestBrowser.Page page = save("groupmapping", configureStandInIdp("groups"), Map.of("roleAttribute", "memberOf",
                "defaultGroups", "jira-software-users", "userGroupKey_0", "jira-administrators", "userGroupValue_0", "idp-admins"));
        assertEquals("memberOf", field(page, "roleAttribute"));
        assertEquals("jira-software-users", field(page, "defaultGroups"));
        assertEquals("jira-administrators", field(page, "userGroupKey_0"));
        assertEquals("idp-admins", field(page, "userGroupValue_0"));
    }

    @Test
    void organizationMapping() throws Exception {
        TestBrowser.Page page = save("orgmapping", configureStandInIdp("organizations"), Map.of("organizationAttribute", "company",
                "defaultProjectsForOrganization", "DESK"));
        assertEquals("company", field(page, "organizationAttribute"));
        assertEquals("DESK", field(page, "defaultProjectsForOrganization"));
    }
}
