/*
 * Drives the IdP list page and the delete servlet as an administrator. Domain mapping saves one
 * domain per IdP and switches mapping on. The same domain for two IdPs is refused and leaves
 * mapping off. Deleting removes the IdP, and deleting it again reports that it no longer exists.
 */
package com.lanvirio.sso.saml.bitbucket;

import com.lanvirio.sso.saml.host.TestBrowser;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;


import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The IdP list page (domain mapping) and the delete servlet. */
@ExtendWith(RunnerTest.KeepSettings.class)
class ActionIdpListTest extends RunnerTest {
    @Test
    void domainMappingIsSavedPerIdp() throws Exception {
        String first = configureStandInIdp("one"), second = configureStandInIdp("two");
        // The domains values follow the order of idps(), so each value pairs with the IdP at the
        // same position. The IdP called second gets two.example.
        TestBrowser.Page page = postForm(admin(), base + SAML + "listidp", "domainsSubmitted=true&useDomainMapping=true&"
                + String.join("&", idps().stream().map(id -> "domains=" + (id.equals(second) ? "two.example" : "one.example")).toList()));
        assertTrue(page.body.contains("SAML settings updated."), page.body);
        assertTrue(settings().getUseDomainMapping());
        assertEquals(first, settings().getDomainMapping().get("one.example"));
        assertEquals(second, settings().getDomainMapping().get("two.example"));
    }

    @Test
    void aDomainOfTwoIdpsIsRefused() throws Exception {
        configureStandInIdp("one");
        configureStandInIdp("two");
        TestBrowser.Page page = postForm(admin(), base + SAML + "listidp", "domainsSubmitted=true&useDomainMapping=true&"
                + String.join("&", idps().stream().map(id -> "domains=same.example").toList()));
        assertTrue(page.body.contains("Domain names must be unique"), page.body);
        // The refused save stores nothing, so the mapping switch keeps its prior off state.
        assertFalse(settings().getUseDomainMapping());
    }

    @Test
    void deleteRemovesTheIdpAndTheListSaysSo() throws Exception {
        configureStandInIdp("one");
        configureStandInIdp("two");
        String gone = configureStandInIdp("three");
        TestBrowser admin = admin();
        TestBrowser.Page page = admin.follow(admin.get(base + SAML + "deleteidp?idpid=" + gone));
        assertTrue(page.body.contains("IDP Deleted Successfully"), page.body);
        assertFalse(idps().contains(gone));
        // A second delete of the same id must reach the servlet's missing-IdP message instead of
        // failing.
        assertTrue(admin.follow(admin.get(base + SAML + "deleteidp?idpid=" + gone)).body.contains("IDP does not exist"));
    }
}
