package com.lanvirio.sso.saml.confluence;

import org.junit.jupiter.api.Test;

/** An IdP configured from the stand-in's metadata signs a user in, creating them, and out again through the IdP. */
class SingleSignOnTest extends RunnerTest {
    @Test
    void userSignsInThroughTheIdentityProviderAndOut() throws Exception {
        signsInAndOut(configureStandInIdp("standin"), base + "/dashboard.action", base + "/logout.action");
    }
}
