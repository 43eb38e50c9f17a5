/*
 * Sets up git authentication on the plug-in's gitauth page for each provider, then plays a git
 * client that fetches info/refs with basic credentials and no session. The shared check adds a
 * user with a known password and expects 200 with the repository's answer for that password and
 * 401 for a wrong one.
 */
package com.lanvirio.sso.saml.bitbucket;

import com.lanvirio.sso.saml.host.TestBrowser;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import java.net.URI;
import java.net.http.HttpRequest;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Git over HTTP: the auth handler checks the git client's password at the provider chosen on the git-authentication
 * page (each provider's stand-in under /gitauth checks the host directory's password).
 */
@ExtendWith(RunnerTest.KeepSettings.class)
class GitOverHttpTest extends RunnerTest {
    /** A git client's request, with basic authentication and no cookies. */
    static TestBrowser.Page git(String user, String password) throws Exception {
        // The credentials are user:password encoded in UTF-8 and Base64, and a fresh TestBrowser
        // carries no cookie from any earlier request.
        String basic = Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
        return new TestBrowser().send(HttpRequest.newBuilder(URI.create(base + "/scm/project/repo.git/info/refs"))
                .header("Authorization", "Basic " + basic));
    }

    static TestBrowser.Page configure(String provider, String... fields) throws Exception {
        // The submit flag, the enable flag and the provider choice are always sent; fields adds
        // the provider's own settings as name, value pairs.
        Map<String, String> form = new HashMap<>(Map.of("gitauthconfiguration", "true", "enableOktaGitAuth", "true",
                "gitAuthIdP", provider));
        for (int i = 0; i < fields.length; i += 2) {
            form.put(fields[i], fields[i + 1]);
        }
        return admin().post(base + SAML + "gitauth", form);
    }

    static void passwordIsCheckedAtTheProvider() throws Exception {
        runner.state.addUser("nina", "git-secret", "Nina", "nina@example.com", "stash-users");
        TestBrowser.Page page = git("nina", "git-secret");
        assertEquals(200, page.status, page.body);
        assertTrue(page.body.contains("served to nina"), page.body);
        assertEquals(401, git("nina", "wrong").status);
    }

    @Test
    void okta() throws Exception {
        // Before any configuration the handler accepts no git credentials, not even the admin's.
        assertEquals(401, git("admin", "admin").status, "without git authentication the handler signs nobody in");
        assertTrue(configure("Okta", "oktaDomainUrl", runner.rootUrl() + "/gitauth/okta").body.contains("SAML Settings Updated."));
        passwordIsCheckedAtTheProvider();
    }

    @Test
    void keycloak() throws Exception {
        configure("Keycloak", "keyCloakDomainUrl", runner.rootUrl() + "/gitauth/keycloak", "keyCloakRealmsName", "git",
                "clientID", "bitbucket", "clientSecret", "secret");
        passwordIsCheckedAtTheProvider();
    }

    @Test
    void oneLogin() throws Exception {
        configure("OneLogin", "subDomain", "example", "region", "us", "clientID", "bitbucket", "clientSecret", "secret");
        passwordIsCheckedAtTheProvider();
    }

    @Test
    void azureAd() throws Exception {
        configure("Azure AD", "azureTenantId", "bitbucket");
        passwordIsCheckedAtTheProvider();
    }

    @Test
    void aMissingProviderSettingIsRefused() throws Exception {
        // A blank required provider address is refused, and the stored provider stays empty, so
        // nothing from the refused form was kept.
        TestBrowser.Page page = configure("Okta", "oktaDomainUrl", "");
        assertTrue(page.body.contains("Okta Domain URL can not be left blank."), page.body);
        assertEquals("", settings().getGitAuthIdP());
    }
}
