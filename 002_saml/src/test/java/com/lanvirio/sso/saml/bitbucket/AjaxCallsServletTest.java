/*
 * Calls the plug-in's ajax servlet with an admin session, building each request by hand so the
 * method, body and Referer can be chosen. Successful calls are checked through their JSON answers
 * and through the IdP configuration read back with MoPluginHandler. Failed saves answer 500 with a
 * JSON array of messages, a wrong method answers 405, and with the API restriction on a foreign
 * Referer answers 403.
 */
package com.lanvirio.sso.saml.bitbucket;

import com.lanvirio.sso.saml.host.TestBrowser;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The ajax servlet: each action value, the refusal of other values, and the API restriction by referer. */
@ExtendWith(RunnerTest.KeepSettings.class)
class AjaxCallsServletTest extends RunnerTest {
    /**
     * Every call goes to this one servlet; the action is chosen by the action parameter.
     */
    static final String AJAX = base + SAML + "ajax";

    /**
     * params must come in name, value pairs; an odd count makes params[i + 1] run past the end of
     * the array.
     */
    static TestBrowser.Page ajaxFrom(String referer, String method, String action, String... params) throws Exception {
        StringBuilder query = new StringBuilder("action=" + action);
        for (int i = 0; i < params.length; i += 2) {
            // Only values are URL-encoded: a value of a single space is sent as "+", e.g.
            // "action=checkBackdoorAccess&username=+".
            query.append('&').append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], StandardCharsets.UTF_8));
        }
        // POST sends the query as a form body to the bare address; any other method appends it to
        // the address and sends no body, while the form content type is set either way.
        boolean post = method.equals("POST");
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(AJAX + (post ? "" : "?" + query)))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .method(method, post ? HttpRequest.BodyPublishers.ofString(query.toString()) : HttpRequest.BodyPublishers.noBody());
        // A null referer sends no Referer header at all.
        if (referer != null) {
            request.header("Referer", referer);
        }
        // admin() supplies the browser, so every call runs with an administrator's session.
        return admin().send(request);
    }

    static TestBrowser.Page ajax(String method, String action, String... params) throws Exception {
        return ajaxFrom(null, method, action, params);
    }

    @Test
    void checkBackdoorAccessAnswersWhetherTheUserIsInTheBackdoorGroups() throws Exception {
        settings().setBackdoorGroups(List.of("stash-sys-admins"));
        runner.state.addUser("mia", "mia", "Mia", "mia@example.com", "stash-users");
        // isUserAllowedBackdoorAccess follows membership of stash-sys-admins: true for the admin,
        // false for a user only in stash-users.
        assertTrue(new JSONObject(ajax("GET", "checkBackdoorAccess", "username", "admin").body).getBoolean("isUserAllowedBackdoorAccess"));
        assertFalse(new JSONObject(ajax("GET", "checkBackdoorAccess", "username", "mia").body).getBoolean("isUserAllowedBackdoorAccess"));
        // A blank username is refused with 400 instead of being answered false.
        assertEquals(400, ajax("GET", "checkBackdoorAccess", "username", " ").status);
    }

    @Test
    void fetchGroupsFindsGroupsByPrefix() throws Exception {
        // The search is a prefix match, and "stash-sys" matches exactly one group, whose id is the
        // full group name.
        JSONArray results = new JSONObject(ajax("GET", "fetchGroups", "search", "stash-sys").body).getJSONArray("results");
        assertEquals(1, results.length());
        assertEquals("stash-sys-admins", results.getJSONObject(0).getString("id"));
    }

    @Test
    void addIdpSubmittedSavesTheIdpOrAnswersTheErrors() throws Exception {
        String id = UUID.randomUUID().toString();
        String certificate = ActionIdpSetupTest.fromMetadata("X509Certificate>([^<]+)<");
        // A fresh random id creates a new IdP; an empty sloUrl is accepted.
        TestBrowser.Page saved = ajax("POST", "addIdpSubmitted", "idpID", id, "idpName", "ajax", "idpEntityId", "urn:ajax",
                "ssoUrl", runner.rootUrl() + "/idp/sso", "sloUrl", "", "x509Certificate", certificate);
        assertEquals(200, saved.status, saved.body);
        assertEquals("urn:ajax", MoPluginHandler.constructIdpConfigObject(id).getIdpEntityId());

        // A blank entity id and an SSO address that is not a URL are both reported, in this order,
        // in one JSON array.
        TestBrowser.Page refused = ajax("POST", "addIdpSubmitted", "idpID", "other", "idpName", "x", "idpEntityId", "",
                "ssoUrl", "nowhere", "x509Certificate", certificate);
        assertEquals(500, refused.status);
        assertEquals(List.of("IdP Entity ID cannot be left blank.", "Invalid Single Sign-on URL."),
                new JSONArray(refused.body).toList());
    }

    @Test
    void saveAttributeMappingSavesTheIdpsMapping() throws Exception {
        String id = configureStandInIdp("ajax-attributes");
        assertEquals(200, ajax("POST", "saveAttributeMapping", "idpID", id, "usernameAttribute", "uid", "emailAttribute", "mail").status);
        assertEquals("mail", MoPluginHandler.constructIdpConfigObject(id).getEmailAttr());
        // A blank username attribute is refused with 500.
        assertEquals(500, ajax("POST", "saveAttributeMapping", "idpID", id, "usernameAttribute", "", "emailAttribute", "x").status);
    }

    @Test
    void importFromMetadataConfiguresTheIdpFromTextOrUrl() throws Exception {
        // Two fresh ids, so the text import and the URL import create separate IdPs.
        String fromText = UUID.randomUUID().toString(), fromUrl = UUID.randomUUID().toString();
        assertEquals(200, ajax("POST", "importFromMetadata", "metadataInputType", "text", "metadataText", metadata(),
                "idpID", fromText, "idpName", "text").status);
        assertEquals(200, ajax("POST", "importFromMetadata", "metadataInputType", "url", "metadataUrl",
                runner.rootUrl() + "/idp/metadata", "idpID", fromUrl, "idpName", "url").status);
        assertEquals(runner.rootUrl() + "/idp/sso", MoPluginHandler.constructIdpConfigObject(fromText).getSsoUrl());
        assertEquals(runner.rootUrl() + "/idp/sso", MoPluginHandler.constructIdpConfigObject(fromUrl).getSsoUrl());

        // XML that is not IdP metadata is refused with a single "Invalid Metadata." message.
        TestBrowser.Page refused = ajax("POST", "importFromMetadata", "metadataInputType", "text", "metadataText", "<nothing/>",
                "idpID", "bad", "idpName", "bad");
        assertEquals(500, refused.status);
        assertEquals(List.of("Invalid Metadata."), new JSONArray(refused.body).toList());
    }

    @Test
    void otherActionsAreRefusedAndTheApiRestrictionChecksTheReferer() throws Exception {
        // Each action answers one method: addIdpSubmitted only POST, fetchGroups only GET.
        assertEquals(405, ajax("GET", "addIdpSubmitted").status);
        assertEquals(405, ajax("POST", "fetchGroups").status);
        settings().setPluginApiAccessRestriction(true);
        // With the restriction on, a Referer from another site gets 403 while one from the
        // plug-in's own listidp page is served.
        assertEquals(403, ajaxFrom("https://elsewhere.example/", "GET", "fetchGroups", "search", "stash").status);
        assertEquals(200, ajaxFrom(base + SAML + "listidp", "GET", "fetchGroups", "search", "stash").status);
    }
}
