/*
 * Checks each IdP's own options end to end. Each test configures an IdP and, as admin, saves
 * options on its attribute mapping, group mapping or advanced SSO page. It then signs in through
 * that IdP with chosen attributes and inspects the users and groups held in runner.state.
 */
package com.lanvirio.sso.saml.confluence;

import com.lanvirio.sso.saml.host.ConfluenceServices;
import com.lanvirio.sso.saml.host.TestBrowser;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** An IdP's own options (user profile, groups, advanced), each saved on its page and then used by a sign-in. */
@ExtendWith(RunnerTest.KeepSettings.class)
class ActionIdpOptionsTest extends RunnerTest {
    /**
     * Text that every successful save page contains.
     */
    static final String SAVED = "Your settings have been saved.";

    @Test
    void userProfileMapsTheNameByRegexAndCustomAttributes() throws Exception {
        String idp = configureStandInIdp("profile");
        // The regex keeps the part before @, so a sign-in under a full email address creates the
        // user under that short name. The custom attribute row maps the lastName value to
        // Department, which is read back under the lower-case key.
        assertTrue(save(admin(), "attributemapping.action?idpid=" + idp, Map.of("emailAttribute", "email", "regexPatternEnabled",
                "true", "regexPattern", "^(\\w+)@", "regexUserProfile", "$1", "userAttrKey_0", "Department", "userAttrValue_0",
                "lastName")).body.contains(SAVED));
        signIn(new TestBrowser(), idp, Map.of("username", "pat@example.com", "email", "pat@example.com", "lastName", "Sales"));
        assertEquals("Sales", runner.state.user("pat").attributes.get("department"));
    }

    @Test
    void userProfileCanFindUsersByEmail() throws Exception {
        String idp = configureStandInIdp("byemail");
        // With email as the login attribute, the existing user is found by email; the IdP's
        // username is ignored and no user by that name is created.
        save(admin(), "attributemapping.action?idpid=" + idp, Map.of("emailAttribute", "email", "loginUserAttribute", "email"));
        runner.state.addUser("quinn", null, "Quinn", "quinn@example.com", ConfluenceServices.USERS_GROUP);
        TestBrowser user = new TestBrowser();
        signIn(user, idp, Map.of("username", "q-at-idp", "email", "quinn@example.com"));
        assertTrue(ServletLoginTest.signedIn(user, "quinn"));
        assertNull(runner.state.user("q-at-idp"));
    }

    @Test
    void groupsAreCreatedOnTheFlyFromTheIdpGroups() throws Exception {
        String idp = configureStandInIdp("onthefly");
        // The groups value is a single comma-separated string. With on-the-fly creation and new
        // groups allowed, both names become groups and the user becomes a member of each.
        assertTrue(save(admin(), "groupmapping.action?idpid=" + idp, Map.of("roleAttribute", "groups", "onTheFlyGroupCreation",
                "true", "createNewGroups", "true", "keepExistingUserRoles", "true")).body.contains(SAVED));
        signIn(new TestBrowser(), idp, Map.of("username", "olga", "email", "olga@example.com", "groups", "idp-new, idp-team"));
        assertTrue(runner.state.user("olga").groups.containsAll(java.util.List.of("idp-new", "idp-team")));
        assertTrue(runner.state.groups.contains("idp-new"));
    }

    @Test
    void advancedOptionsStopUserCreationAndSetTheLandingPage() throws Exception {
        String idp = configureStandInIdp("advanced");
        // With user creation off, an unknown user is refused, while an existing user lands on the
        // forced relay state URL.
        String page = save(admin(), "advancedsso.action?idpid=" + idp, Map.of("allowUserCreation", "false", "relayState",
                base + "/index.action?landed", "relayStateRedirectionType", "forceRedirect", "timeDelay", "1")).body;
        assertTrue(page.contains(SAVED), page);
        signIn(new TestBrowser(), idp, Map.of("username", "nobody", "email", "nobody@example.com"));
        assertNull(runner.state.user("nobody"));

        runner.state.addUser("uma", null, "Uma", "uma@example.com", ConfluenceServices.USERS_GROUP);
        TestBrowser user = new TestBrowser();
        TestBrowser.Page landed = signIn(user, idp, Map.of("username", "uma", "email", "uma@example.com"));
        assertEquals(base + "/index.action?landed", landed.url);
        assertTrue(landed.body.contains("Logged in as uma"));

        // A negative delay and a relay state that is not a URL are both refused on the same page.
        String refused = save(admin(), "advancedsso.action?idpid=" + idp, Map.of("timeDelay", "-1", "relayState", "nowhere")).body;
        assertTrue(refused.contains("The time delay must be a positive number.") && refused.contains("Invalid RelayState URL."), refused);
    }
}
