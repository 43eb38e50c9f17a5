package com.lanvirio.sso.saml.jira;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import java.util.List;

/** An IdP configured from the stand-in's metadata signs a user in, creating them, and out again through the IdP. */
@ExtendWith(RunnerTest.KeepSettings.class)
class SingleSignOnTest extends RunnerTest {
    @Test
    void userSignsInThroughTheIdentityProviderAndOut() throws Exception {
        signsInAndOut(configureStandInIdp("standin"), base + "/secure/Dashboard.jspa", base + "/plugins/servlet/saml/logout");
    }

    /** The login page's script reads getconfig for a button per IdP with the saved text; a button's link signs in. */
    @Test
    void loginPageScriptOffersEachIdpWhoseButtonSignsIn() throws Exception {
        List<String> idps = List.of(configureStandInIdp("button-first"), configureStandInIdp("button-second"));
        runner.bean(MoSAMLSettings.class).setLoginButtonText("Sign in with SSO");
        loginPageOffersButtons("/login.jsp", "ssoEnabledForSoftwareIdpList", "Sign in with SSO", idps, "/secure/Dashboard.jspa");
    }
}
