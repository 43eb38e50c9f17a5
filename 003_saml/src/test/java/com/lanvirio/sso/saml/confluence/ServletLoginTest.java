package com.lanvirio.sso.saml.confluence;

import com.lanvirio.sso.saml.host.ConfluenceServices;
import com.lanvirio.sso.saml.host.HostState;
import com.lanvirio.sso.saml.host.TestBrowser;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The sign-in and logout servlets beyond the round trip: updates, group mapping, tests, IdP-started logout. */
@ExtendWith(RunnerTest.KeepSettings.class)
class ServletLoginTest extends RunnerTest {
    /**
     * This is true only when the dashboard greets this name, and other test classes reuse it to
     * see whether a browser's session is signed in.
     */
    static boolean signedIn(TestBrowser user, String name) throws Exception {
        return user.get(base + "/dashboard.action").body.contains("Logged in as " + name);
    }

    @Test
    void existingUserIsUpdatedAndGetsTheMappedGroupsOnly() throws Exception {
        String idp = configureStandInIdp("mapping");
        TestBrowser admin = admin();
        // Separate first- and last-name attributes make the display name the two values joined by
        // a space.
        save(admin, "attributemapping.action?idpid=" + idp, Map.of("emailAttribute", "email", "keepExistingUserAttributes",
                "true", "useSeparateNameAttributes", "true", "firstNameAttribute", "firstName", "lastNameAttribute", "lastName"));
        runner.state.groups.add("staff");
        // The mapping turns the IdP value idp-staff into the host group staff, which is added to
        // host state first so that it exists.
        save(admin, "groupmapping.action?idpid=" + idp, Map.of("roleAttribute", "groups", "keepExistingUserRoles", "true",
                "userGroupKey_0", "staff", "userGroupValue_0", "idp-staff"));
        HostState.User bob = runner.state.addUser("bob", null, "Bob", "old@example.com", ConfluenceServices.USERS_GROUP);

        TestBrowser user = new TestBrowser();
        signIn(user, idp, Map.of("username", "bob", "email", "bob@example.com", "firstName", "Bob", "lastName", "Builder",
                "groups", "idp-staff, idp-other"));
        assertTrue(signedIn(user, "bob"));
        assertEquals("bob@example.com", bob.email);
        assertEquals("Bob Builder", bob.displayName);
        assertTrue(bob.groups.contains("staff") && !bob.groups.contains("idp-other"), bob.groups.toString());

        // A second sign-in without idp-staff removes the mapped group but leaves the host's
        // default users group in place.
        signIn(new TestBrowser(), idp, Map.of("username", "bob", "email", "bob@example.com", "groups", "idp-other"));
        assertFalse(bob.groups.contains("staff"), bob.groups.toString());
        assertTrue(bob.groups.contains(ConfluenceServices.USERS_GROUP));
    }

    @Test
    void configurationTestShowsTheAttributesAndSignsNoOneIn() throws Exception {
        String idp = configureStandInIdp("tested");
        TestBrowser admin = admin();
        // A return_to of testidpconfiguration turns the sign-in into a configuration test, whose
        // result page lists the received attributes and creates no user.
        TestBrowser.Page login = admin.follow(admin.get(base + "/plugins/servlet/saml/auth?idp=" + idp
                + "&return_to=testidpconfiguration"));
        String result = admin.follow(admin.submit(login, Map.of("username", "tess", "email", "tess@example.com"))).body;
        assertTrue(result.contains("Test successful") && result.contains("tess@example.com"), result);
        assertNull(runner.state.user("tess"));
    }

    @Test
    void regexTestPagesApplyThePatterns() throws Exception {
        TestBrowser admin = admin();
        String auth = base + "/plugins/servlet/saml/auth?regexGroups=" + encode("$1") + "&return_to=";
        assertTrue(admin.get(auth + "testregex&regexp=" + encode("^(\\w+)@") + "&userName=" + encode("jo@example.com"))
                .body.contains("Result: jo"));
        // Given a pattern but no group name, the group test page shows a form asking for one.
        assertTrue(admin.get(auth + "testgroupregex&regexp=x").body.contains("name=\"groupName\""));
        assertTrue(admin.get(auth + "testgroupregexpatternresult&regexp=" + encode("^idp-(.*)$") + "&groupName=idp-staff")
                .body.contains("Result: staff"));
        // An unbalanced "(" does not compile, and the page reports that the regex is not valid.
        assertTrue(admin.get(auth + "testgroupregexpatternresult&regexp=" + encode("(") + "&groupName=x")
                .body.contains("The regex is not valid."));
    }

    @Test
    void identityProviderStartedLogoutEndsTheSession() throws Exception {
        String idp = configureStandInIdp("idplogout");
        TestBrowser user = new TestBrowser();
        signIn(user, idp, Map.of("username", "carol", "email", "carol@example.com"));
        assertTrue(signedIn(user, "carol"));
        String answered = user.follow(user.get(runner.rootUrl() + "/idp/slo?username=carol")).body;
        assertTrue(answered.contains("You are signed out of the identity provider."), answered);
        assertFalse(signedIn(user, "carol"));
    }

    /**
     * Encodes query values as UTF-8, since the patterns contain $, ^, @, ( and backslashes.
     */
    static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
