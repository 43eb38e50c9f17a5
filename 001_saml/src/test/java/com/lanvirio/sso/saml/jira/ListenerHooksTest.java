/*
 * Checks plug-in hooks around the login flow. The first is the migration run through
 * afterPropertiesSet. The others are an audited settings post that must show on the audit log
 * page, the events published to the runner's Spring context during SSO, and the admin session
 * granted only when sign-in starts with isAdmin=true. The tests share the settings bean, and the
 * migration test restores the raw settings map it changed.
 */
package com.lanvirio.sso.saml.jira;

import com.lanvirio.sso.saml.host.TestBrowser;
import com.lanvirio.sso.saml.jira.event.MoBeforeSessionCreateEvent;
import com.lanvirio.sso.saml.jira.event.MoUserProfileEvent;
import com.lanvirio.sso.saml.jira.schedulers.MoPluginMigrationEvent;
import org.junit.jupiter.api.Test;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.context.PayloadApplicationEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The plug-in's start-up migration, its audit listener, its published events and the admin session after SSO. */
class ListenerHooksTest extends RunnerTest {
    /**
     * Read when the class loads; the superclass's static block has already started the runner by
     * then.
     */
    static final MoSAMLSettings settings = runner.bean(MoSAMLSettings.class);

    @Test
    void migrationMovesSingleIdpSettingsToPerIdpSettings() throws Exception {
        // Copy of the global settings map under the empty key, taken before any setter runs, so
        // finally can undo every entry the migration writes.
        Map<String, Object> store = runner.state.settings("");
        Map<String, Object> saved = new HashMap<>(store);
        String idp = MoPluginConstants.DEFAULT_IDP_ID.getKey();
        try {
            // Sets up an unmigrated store with single-IdP values under the default IdP id, so
            // afterPropertiesSet has old-style settings to convert.
            settings.setisMigrated(false);
            settings.setIdPList(new ArrayList<>(List.of(idp)));
            settings.setIdpEntityId("https://old.example/idp");
            settings.setUseDomainMapping(true);
            settings.setDomainMapping(new HashMap<>(Map.of("example.com", idp)));
            settings.setAdminSessionOption("redirectOnAdminTimeout");
            runner.bean(MoPluginMigrationEvent.class).afterPropertiesSet();

            // After migration the old entity id is keyed by IdP id and the IdP is SSO-enabled.
            // Domain mapping has become the redirection rule domainMapping_jira_1, and
            // redirectOnAdminTimeout has turned on admin SSO redirect.
            assertEquals(Map.of(idp, "https://old.example/idp"), settings.getIssuerMap());
            assertEquals(List.of(idp), settings.getSsoEnabledForSoftwareIdPList());
            assertTrue(settings.getRedirectionRulesMap("jira").containsKey("domainMapping_jira_1"));
            assertTrue(settings.getEnableAdminSSORedirect());
            assertTrue(settings.getisMigrated());
        } finally {
            // Cleared and refilled while holding the map's monitor, so code that synchronizes on
            // the same map never sees it half restored.
            synchronized (store) {
                store.clear();
                store.putAll(saved);
            }
        }
    }

    @Test
    void anAuditedChangeIsStoredAndListed() throws Exception {
        TestBrowser admin = admin();
        admin.post(base + "/secure/admin/samlsso.globalsettings.jspa", Map.of("globalSettingsEdited", "true"));
        assertTrue(admin.get(base + "/secure/admin/samlsso.auditlogs.jspa").body.contains("Global settings updated successfully"));
    }

    @Test
    void signInPublishesTheUserEvents() throws Exception {
        List<Object> events = new CopyOnWriteArrayList<>();
        // Records payloads unwrapped from PayloadApplicationEvent, so events published as plain
        // objects can be matched by type. The copy-on-write list lets the listener add entries
        // while the assertions iterate.
        runner.spring.addApplicationListener((ApplicationListener<ApplicationEvent>) event ->
                events.add(event instanceof PayloadApplicationEvent ? ((PayloadApplicationEvent<?>) event).getPayload() : event));
        String idp = configureStandInIdp("events");
        signIn(new TestBrowser(), idp, Map.of("username", "carol", "email", "carol@example.com"));
        // Both events carry a params map whose userDetailedInfoResponse entry is matched as text:
        // the username for the session event and the e-mail for the profile event.
        assertTrue(events.stream().anyMatch(e -> e instanceof MoBeforeSessionCreateEvent
                && ((MoBeforeSessionCreateEvent) e).getParams().get("userDetailedInfoResponse").toString().contains("carol")));
        assertTrue(events.stream().anyMatch(e -> e instanceof MoUserProfileEvent
                && ((MoUserProfileEvent) e).getParams().get("userDetailedInfoResponse").toString().contains("carol@example.com")));
    }

    @Test
    void anAdminSignedInThroughSsoAsAdminGetsAnAdminSession() throws Exception {
        // Null password: this administrator can only sign in through SSO.
        runner.state.addUser("boss", null, "Boss", "boss@example.com", "jira-administrators");
        String idp = configureStandInIdp("admins");
        Map<String, String> boss = Map.of("username", "boss", "email", "boss@example.com");
        String adminPage = base + "/secure/admin/samlsso.globalsettings.jspa";

        TestBrowser plain = new TestBrowser();
        signIn(plain, idp, boss);
        // Plain SSO gives a session without admin rights, so the admin page answers 302 to ask for
        // the password.
        assertEquals(302, plain.get(adminPage).status, "no admin session: asked for the password");

        TestBrowser asAdmin = new TestBrowser();
        // Starting at the auth servlet with isAdmin=true, following to the IdP's form and
        // submitting the same attributes yields a session that opens the admin page.
        TestBrowser.Page login = asAdmin.follow(asAdmin.get(base + "/plugins/servlet/saml/auth?isAdmin=true&idp=" + idp));
        asAdmin.follow(asAdmin.submit(login, boss));
        assertEquals(200, asAdmin.get(adminPage).status);
    }
}
