/*
 * Exercises the plug-in's settings servlets over HTTP and checks what they store by reading the
 * MoSAMLSettings bean directly. The servlets covered are custom metadata saving, settings reset,
 * and the getconfig report read by the login page. Saving and reset are refused or ignored for
 * anonymous callers. Reset acts only on a POST that carries the atl_token taken from the IdP list
 * page.
 */
package com.lanvirio.sso.saml.jira;

import com.lanvirio.sso.saml.host.TestBrowser;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The servlets that save, reset and report the plug-in's settings. */
@ExtendWith(RunnerTest.KeepSettings.class)
class ServletSettingsTest extends RunnerTest {
    private static final String SERVLET = "/plugins/servlet/saml/";

    /**
     * Reads the live settings bean from the running host, so each call sees what the servlets have
     * just stored.
     */
    private static MoSAMLSettings settings() {
        return runner.bean(MoSAMLSettings.class);
    }

    @Test
    void customMetadataIsSavedForAnAdministratorOnly() throws Exception {
        // The organization name carries spaces the servlet must trim. The single attribute row is
        // indexed 1 but is stored under key "0", as a name, name-form, value triple.
        Map<String, String> form = Map.of("customOrganizationName", " Example Org ", "technicalContactEmail", "tech@example.com",
                "signing", "false", "encryption", "true", "totalNumberOfAttributes", "2", "attrName[1]", "department",
                "attrNameForm[1]", "basic", "attrValue[1]", "research");
        assertEquals(403, new TestBrowser().post(base + SERVLET + "custommetadata", form).status);
        // The anonymous post is refused and leaves the earlier organization name in place.
        assertEquals("exampleorg", settings().getOrganizationName());

        admin().post(base + SERVLET + "custommetadata", form);
        assertEquals("Example Org", settings().getOrganizationName());
        assertEquals("tech@example.com", settings().getTechnicalContactEmail());
        assertEquals(List.of(false, true), List.of(settings().getSigning(), settings().getEncryption()));
        assertEquals("[\"department\",\"basic\",\"research\"]", settings().getCustomAttributes().get("0").toString());
    }

    @Test
    void resetSettingsClearsTheConfigurationForAnAdministratorOnly() throws Exception {
        configureStandInIdp("to-reset");
        // Without a token an anonymous post must change nothing, so the IdP list stays non-empty.
        new TestBrowser().post(base + SERVLET + "resetsettings", Map.of());
        assertFalse(settings().getIdPList().isEmpty());

        TestBrowser admin = admin();
        // The token comes from the admin's IdP list page. A reset that succeeds redirects back to
        // that page and sets the reset flag.
        String token = field(admin.get(base + "/secure/admin/samlsso.listidp.jspa"), "atl_token");
        TestBrowser.Page page = admin.post(base + SERVLET + "resetsettings", Map.of("atl_token", token));
        assertEquals(settings().getListIDPUrl(), page.location());
        assertTrue(settings().getIdPList().isEmpty());
        assertTrue(settings().getResetSettings());
    }

    @Test
    void resetSettingsTakesThePostOfTheIdpListPageOnly() throws Exception {
        configureStandInIdp("kept");
        TestBrowser admin = admin();
        // Neither a GET nor a POST without the token may clear the configured IdP.
        admin.get(base + SERVLET + "resetsettings");
        admin.post(base + SERVLET + "resetsettings", Map.of());
        assertFalse(settings().getIdPList().isEmpty());
    }

    @Test
    void configurationForTheLoginPageFindsTheIdpOfAnAgentByTheDomainOfTheirEmail() throws Exception {
        String idp = configureStandInIdp("agents-idp");
        // Both users share the mapped domain, but only agent7 is in the agent group. The lookup by
        // domain must therefore depend on group membership.
        runner.state.addUser("agent7", "secret", "Agent Seven", "agent7@agents.example", "service-agents");
        runner.state.addUser("plain7", "secret", "Not an agent", "plain7@agents.example");
        settings().setEnableForAgents(true);
        settings().setAgentGroups(List.of("service-agents"));
        settings().setUseDomainMapping(true);
        settings().setDomainMapping(new HashMap<>(Map.of("agents.example", idp)));

        JSONObject config = configuration("");
        assertTrue(config.getBoolean("configured") && config.getJSONArray("idpList").toList().contains(idp), config.toString());
        JSONObject agent = configuration("?calledFor=agentValidation&username=agent7");
        assertEquals(List.of(true, idp), List.of(agent.getBoolean("isAgent"), agent.getString("idp")));
        // A user outside the agent groups gets isAgent false and an empty idp, even though their
        // email domain is mapped.
        JSONObject other = configuration("?calledFor=agentValidation&username=plain7");
        assertEquals(List.of(false, ""), List.of(other.getBoolean("isAgent"), other.getString("idp")));
    }

    /**
     * Fetches getconfig anonymously and parses the body as JSON. query is appended as given, so it
     * must be empty or start with "?".
     */
    private static JSONObject configuration(String query) throws Exception {
        return new JSONObject(new TestBrowser().get(base + SERVLET + "getconfig" + query).body);
    }
}
