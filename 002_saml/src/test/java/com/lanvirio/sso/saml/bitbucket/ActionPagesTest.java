/*
 * Signs in a non-admin user, lee, through the host's password form. Each of the nine admin pages
 * must redirect that user to /login with the page's full URL in next. The administrator gets
 * contactus itself with status 200.
 */
package com.lanvirio.sso.saml.bitbucket;

import com.lanvirio.sso.saml.host.TestBrowser;
import org.junit.jupiter.api.Test;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Every admin page sends others to the host's login page ; the administrator gets it (contact us shown). */
class ActionPagesTest extends RunnerTest {
    @Test
    void adminPagesAreForAdministratorsOnly() throws Exception {
        runner.state.addUser("lee", "lee", "Lee", "lee@example.com", "stash-users");
        TestBrowser user = new TestBrowser();
        user.post(base + "/login", Map.of("j_username", "lee", "j_password", "lee"));
        for (String page : List.of("listidp", "addidp", "attributemapping", "groupmapping", "signinsettings", "certificates",
                "gitauth", "importexport", "contactus")) {
            String url = base + SAML + page;
            assertEquals(base + "/login?next=" + URLEncoder.encode(url, StandardCharsets.UTF_8), user.get(url).location(), page);
        }
        TestBrowser admin = admin();
        TestBrowser.Page contact = admin.get(base + SAML + "contactus");
        assertEquals(200, contact.status);
        assertTrue(contact.body.contains("Contact us"), contact.body);
    }
}
