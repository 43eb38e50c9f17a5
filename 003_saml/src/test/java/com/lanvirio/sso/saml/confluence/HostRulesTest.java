package com.lanvirio.sso.saml.confluence;

import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;
import com.lanvirio.sso.saml.host.ConfluenceServices;
import com.lanvirio.sso.saml.host.TestBrowser;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The rules the jobs rest on: the host's login and its admin pages, and the plug-in's licence checks. */
@ExtendWith(RunnerTest.KeepSettings.class)
class HostRulesTest extends RunnerTest {
    static final MoSAMLSettings settings = runner.bean(MoSAMLSettings.class);

    @Test
    void hostLoginChecksThePasswordAndAdminPagesNeedAnAdministrator() throws Exception {
        TestBrowser anonymous = new TestBrowser();
        assertEquals(base + "/login.action?os_destination=%2Fadmin%2Fplugins%2Fconfluence-sso%2Flistidp.action",
                anonymous.get(admin + "listidp.action").location());
        assertTrue(anonymous.post(base + "/dologin.action", Map.of("os_username", "admin", "os_password", "wrong"))
                .body.contains("Wrong user name or password."));
        assertFalse(ServletLoginTest.signedIn(anonymous, "admin"));

        runner.state.addUser("walt", "walt", "Walt", "walt@example.com", ConfluenceServices.USERS_GROUP);
        TestBrowser walt = login("walt", "walt");
        assertTrue(ServletLoginTest.signedIn(walt, "walt"));
        assertEquals(403, walt.get(admin + "listidp.action").status);
        assertEquals(404, admin().get(admin + "nosuchpage.action").status);
    }

    @Test
    void withoutALicenceNoOneIsSignedIn() throws Exception {
        String idp = configureStandInIdp("unlicensed");
        withLicence(null, () -> {
            TestBrowser user = new TestBrowser();
            signIn(user, idp, Map.of("username", "dave", "email", "dave@example.com"));
            assertFalse(ServletLoginTest.signedIn(user, "dave"));
            assertNull(runner.state.user("dave"));
        });
    }

    @Test
    void anInvalidLicenceShowsTheLicencePageInsteadOfTheSettings() throws Exception {
        PluginLicense invalid = (PluginLicense) Proxy.newProxyInstance(PluginLicense.class.getClassLoader(),
                new Class<?>[]{PluginLicense.class}, (proxy, method, args) -> switch (method.getName()) {
                    case "getError" -> Option.some("EXPIRED");
                    case "getEdition", "getExpiryZonedDate" -> Option.none();
                    case "getContacts" -> List.of();
                    case "getLicenseType" -> "COMMERCIAL";
                    default -> false;
                });
        TestBrowser browser = admin();
        withLicence(invalid, () -> {
            for (String page : List.of("listidp", "addidp", "signinsettings", "troubleshooting")) {
                assertTrue(browser.get(admin + page + ".action").body.contains("The app has no valid licence"), page);
            }
        });
        assertTrue(browser.get(base + "/plugins/servlet/upm").body.contains("licensed"));
    }

    interface Check {
        void run() throws Exception;
    }

    /** Runs the check with the plug-in reading this licence (none when null), then puts the licensed one back. */
    static void withLicence(PluginLicense licence, Check check) throws Exception {
        PluginLicenseManager licensed = settings.getPluginLicenseManager();
        settings.setPluginLicenseManager(new PluginLicenseManager() {
            @Override
            public Option<PluginLicense> getLicense() {
                return licence == null ? Option.none() : Option.some(licence);
            }

            @Override
            public String getPluginKey() {
                return "";
            }
        });
        try {
            check.run();
        } finally {
            settings.setPluginLicenseManager(licensed);
        }
    }
}
