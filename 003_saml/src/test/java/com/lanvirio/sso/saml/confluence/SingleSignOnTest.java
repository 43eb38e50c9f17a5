package com.lanvirio.sso.saml.confluence;

import com.lanvirio.sso.saml.host.TestBrowser;
import org.junit.jupiter.api.Test;

import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** An IdP configured from the stand-in's metadata signs a user in, creating them, and out again through the IdP. */
class SingleSignOnTest extends RunnerTest {
    @Test
    void userSignsInThroughTheIdentityProviderAndOut() throws Exception {
        String idp = configureStandInIdp("standin");
        TestBrowser user = new TestBrowser();
        signIn(user, idp, Map.of("username", "alice", "email", "alice@example.com"));
        assertTrue(user.get(base + "/dashboard.action").body.contains("Logged in as alice"));
        assertEquals("alice@example.com", runner.state.user("alice").email);

        user.follow(user.get(base + "/logout.action"));
        assertTrue(user.visited.stream().anyMatch(url -> url.contains("/idp/slo")), "logout goes through the IdP");
        assertTrue(user.get(base + "/dashboard.action").body.contains("not logged in"));
    }
}
