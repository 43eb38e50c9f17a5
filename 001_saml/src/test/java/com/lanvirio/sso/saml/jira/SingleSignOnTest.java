package com.lanvirio.sso.saml.jira;

import org.junit.jupiter.api.Test;

/** An IdP configured from the stand-in's metadata signs a user in, creating them, and out again through the IdP. */
class SingleSignOnTest extends RunnerTest {
    @Test
    void userSignsInThroughTheIdentityProviderAndOut() throws Exception {
        signsInAndOut(configureStandInIdp("standin"), base + "/secure/Dashboard.jspa", base + "/plugins/servlet/saml/logout");
    }
}
