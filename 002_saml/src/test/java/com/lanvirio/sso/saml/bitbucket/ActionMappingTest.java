/*
 * Saves attribute and group mappings through their admin pages, then checks what a later sign-in
 * does to the user in runner state. The checks cover the user's email, display name and groups.
 * Refused saves must leave the first IdP's stored values unchanged. One test shows a save goes to
 * the IdP chosen in that admin's form, even after another admin opens the page in between.
 */
package com.lanvirio.sso.saml.bitbucket;

import com.lanvirio.sso.saml.host.TestBrowser;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The attribute- and group-mapping pages: what they save for the (first) IdP shapes the users it signs in. */
@ExtendWith(RunnerTest.KeepSettings.class)
class ActionMappingTest extends RunnerTest {
    @Test
    void attributeMappingSetsTheUsersEmailAndName() throws Exception {
        String idp = configureStandInIdp("attributes");
        TestBrowser admin = admin();
        admin.get(base + SAML + "attributemapping");
        TestBrowser.Page page = admin.post(base + SAML + "attributemapping", Map.of("attributeMappingSubmitted", "true", "idpID", idp,
                "usernameAttribute", "NameID", "emailAttribute", "email", "useSeparateNameAttributes", "true",
                "firstNameAttribute", "firstName", "lastNameAttribute", "lastName"));
        assertTrue(page.body.contains("SAML Settings Updated."), page.body);

        // Separate first and last names are joined with one space, so Judy and Example give the
        // display name "Judy Example".
        signIn(new TestBrowser(), idp, Map.of("username", "judy", "email", "judy@example.com", "firstName", "Judy", "lastName", "Example"));
        assertEquals("judy@example.com", runner.state.user("judy").email);
        assertEquals("Judy Example", runner.state.user("judy").displayName);
    }

    @Test
    void attributeMappingWithoutAUsernameAttributeIsRefused() throws Exception {
        configureStandInIdp("attributes");
        TestBrowser admin = admin();
        admin.get(base + SAML + "attributemapping");
        TestBrowser.Page page = admin.post(base + SAML + "attributemapping", Map.of("attributeMappingSubmitted", "true",
                "usernameAttribute", "", "emailAttribute", "email"));
        assertTrue(page.body.contains("Username Attribute can"), page.body);
        // NameID is the email attribute the IdP already had. The refused save must not replace it.
        assertEquals("NameID", MoPluginHandler.constructIdpConfigObject(idps().get(0)).getEmailAttr());
    }

    @Test
    void groupMappingPutsTheUserInTheMappedAndDefaultGroups() throws Exception {
        String idp = configureStandInIdp("groups");
        // The group developers is added to runner state first, so the mapping below targets a
        // group that exists.
        runner.state.groups.add("developers");
        TestBrowser admin = admin();
        admin.get(base + SAML + "groupmapping");
        TestBrowser.Page page = admin.post(base + SAML + "groupmapping", Map.of("roleMappingSubmitted", "true", "idpID", idp,
                "roleAttribute", "groups", "defaultGroups", "stash-users", "enableDefaultGroupsFor", "newUsers",
                "totalNumberOfRoles", "1", "userGroupKey_0", "developers", "userGroupValue_0", "dev"));
        assertTrue(page.body.contains("SAML Settings Updated."), page.body);

        // The groups attribute "dev, other" yields developers through the mapping and stash-users
        // as a default. The unmapped value "other" joins nothing.
        signIn(new TestBrowser(), idp, Map.of("username", "kim", "groups", "dev, other"));
        assertTrue(runner.state.user("kim").groups.containsAll(java.util.List.of("developers", "stash-users")));
        assertFalse(runner.state.user("kim").groups.contains("other"));
    }

    @Test
    void mappingsAreSavedForTheIdpTheirFormShowsWhileAnotherAdminOpensThePage() throws Exception {
        String first = configureStandInIdp("first");
        String second = configureStandInIdp("second");
        TestBrowser admin = admin();
        // The amIdpChanged and gmIdpChanged posts switch this admin's form to the second IdP
        // before anything is saved.
        admin.post(base + SAML + "attributemapping", Map.of("amIdpChanged", "true", "idpID", second));
        // A separate admin session opens the page in between. The first session's save must still
        // land on second, not on the IdP that page shows.
        admin().get(base + SAML + "attributemapping");
        assertTrue(admin.post(base + SAML + "attributemapping", Map.of("attributeMappingSubmitted", "true", "idpID", second,
                "usernameAttribute", "NameID", "emailAttribute", "email")).body.contains("SAML Settings Updated."));
        admin.post(base + SAML + "groupmapping", Map.of("gmIdpChanged", "true", "idpID", second));
        admin().get(base + SAML + "groupmapping");
        assertTrue(admin.post(base + SAML + "groupmapping", Map.of("roleMappingSubmitted", "true", "idpID", second,
                "roleAttribute", "groups", "defaultGroups", "stash-users", "totalNumberOfRoles", "0")).body
                .contains("SAML Settings Updated."));
        assertEquals("email", MoPluginHandler.constructIdpConfigObject(second).getEmailAttr());
        // The first IdP keeps NameID as its email attribute and "" as its role attribute, proving
        // neither save touched it.
        assertEquals("NameID", MoPluginHandler.constructIdpConfigObject(first).getEmailAttr());
        assertEquals("groups", MoPluginHandler.constructIdpConfigObject(second).getRoleAttribute());
        assertEquals("", MoPluginHandler.constructIdpConfigObject(first).getRoleAttribute());
    }

    @Test
    void groupMappingWithoutDefaultGroupsIsRefused() throws Exception {
        configureStandInIdp("groups");
        TestBrowser admin = admin();
        admin.get(base + SAML + "groupmapping");
        TestBrowser.Page page = admin.post(base + SAML + "groupmapping", Map.of("roleMappingSubmitted", "true",
                "roleAttribute", "groups", "defaultGroups", "", "totalNumberOfRoles", "0"));
        assertTrue(page.body.contains("Default Group cannot be left blank."), page.body);
        // The role attribute stays "" because a blank default group refuses the whole form.
        assertEquals("", MoPluginHandler.constructIdpConfigObject(idps().get(0)).getRoleAttribute());
    }
}
