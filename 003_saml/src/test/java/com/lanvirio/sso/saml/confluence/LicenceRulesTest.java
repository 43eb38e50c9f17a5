package com.lanvirio.sso.saml.confluence;

import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;
import com.lanvirio.sso.saml.host.TestBrowser;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The plug-in's licence checks: without a licence no one signs in, and an invalid one shows the licence page. */
@ExtendWith(RunnerTest.KeepSettings.class)
class LicenceRulesTest extends RunnerTest {
    static final MoSAMLSettings settings = runner.bean(MoSAMLSettings.class);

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
        // A dynamic proxy answers each PluginLicense method by name: an error of EXPIRED, empty
        // options for edition and expiry, no contacts, a COMMERCIAL type, and false for anything
        // else.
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
            // Four admin pages are checked, and each assertion names its page so that a failure
            // shows which one lacked the notice.
            for (String page : List.of("listidp", "addidp", "signinsettings", "troubleshooting")) {
                assertTrue(browser.get(admin + page + ".action").body.contains("The app has no valid licence"), page);
            }
        });
        // This runs after withLicence has restored the original manager, so it sees the licensed
        // state.
        assertTrue(browser.get(base + "/plugins/servlet/upm").body.contains("licensed"));
    }

    /**
     * Unlike Runnable, this lets a check throw checked exceptions from browser calls.
     */
    interface Check {
        void run() throws Exception;
    }

    /** Runs the check with the plug-in reading this licence (none when null), then puts the licensed one back. */
    static void withLicence(PluginLicense licence, Check check) throws Exception {
        // The current manager is kept so that finally can restore it even when the check fails,
        // which keeps later tests from running unlicensed.
        PluginLicenseManager licensed = settings.getPluginLicenseManager();
        settings.setPluginLicenseManager(new PluginLicenseManager() {
            @Override
            public Option<PluginLicense> getLicense() {
                // A null licence maps to Option.none(), the no-licence case.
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
