/*
 * Checks that a help-center portal path listed in the no-SSO URLs goes to the local help-center
 * login with moskipsso set, while a plain visit to that login page goes to the login servlet.
 */
package com.lanvirio.sso.saml.jira;

import com.lanvirio.sso.saml.host.TestBrowser;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Help-center pages listed as "no SSO" lead to the local help-center login, which then does not redirect to the IdP. */
@ExtendWith(RunnerTest.KeepSettings.class)
class FilterJsdNoSsoTest extends RunnerTest {
    @Test
    void noSsoPortalLeadsToTheLocalLoginInsteadOfTheIdp() throws Exception {
        String idp = configureStandInIdp("help-center");
        MoSAMLSettings settings = runner.bean(MoSAMLSettings.class);
        // With the delay off the login page redirects at once, which the first assertion relies
        // on.
        settings.setEnableAutoRedirectDelay(false);
        settings.setDefaultJSDIDP(idp);
        settings.setNoSSOUrls(List.of("portal/2"));
        String login = settings.getJSDLoginPageUrlWithoutDestination();
        assertTrue(new TestBrowser().get(login).location().startsWith(settings.getLoginServletUrl()), "others go to the IdP");

        TestBrowser browser = new TestBrowser();
        TestBrowser.Page page = browser.get(base + "/servicedesk/customer/portal/2");
        // The destination portal/2 arrives form-encoded as portal%2F2, and moskipsso=true stops
        // the page from redirecting, so it answers 200.
        assertEquals(login + "?moskipsso=true&destination=portal%2F2", page.location());
        assertEquals(200, browser.get(page.location()).status);
    }
}
