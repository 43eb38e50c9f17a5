package com.lanvirio.sso.saml.host;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;
import org.junit.jupiter.api.extension.AfterEachCallback;
import org.junit.jupiter.api.extension.BeforeEachCallback;
import org.junit.jupiter.api.extension.ExtensionContext;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * For tests only: what the parts' test bases share. A part's base starts its one host runner for the test run with
 * {@link #start}; the helpers below work on that runner.
 */
public abstract class HostTest {
    public static HostRunner runner;
    public static String base;

    protected static void start(String product, Map<Class<?>, Object> replacements) {
        try {
            runner = HostRunner.start(product, 0, replacements);
            base = runner.baseUrl();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A browser signed in to the host through its login form. */
    public static TestBrowser login(String username, String password) throws Exception {
        String[] form = switch (runner.product) {
            case "jira" -> new String[]{"/login.jsp", "os_username", "os_password"};
            case "confluence" -> new String[]{"/dologin.action", "os_username", "os_password"};
            case "bitbucket" -> new String[]{"/login", "j_username", "j_password"};
            default -> new String[]{"/console/login.action?show_login_form=true", "username", "password"};
        };
        TestBrowser browser = new TestBrowser();
        TestBrowser.Page page = browser.post(base + form[0], Map.of(form[1], username, form[2], password));
        assertEquals(302, page.status, page.body);
        return browser;
    }

    public static TestBrowser admin() throws Exception {
        return login("admin", "admin");
    }

    /** The IdP stand-in's metadata. */
    public static String metadata() throws Exception {
        return new TestBrowser().get(runner.rootUrl() + "/idp/metadata").body;
    }

    /** Signs a user in through the IdP stand-in; the browser ends on the page the plug-in sends them to. */
    public static TestBrowser.Page signIn(TestBrowser user, String idp, Map<String, String> idpForm) throws Exception {
        TestBrowser.Page login = user.follow(user.get(base + "/plugins/servlet/saml/auth?idp=" + idp));
        return user.follow(user.submit(login, idpForm));
    }

    /** The IdP signs a new user in, and the logout at this address signs them out through the IdP. */
    public static void signsInAndOut(String idp, String dashboard, String logout) throws Exception {
        TestBrowser user = new TestBrowser();
        signIn(user, idp, Map.of("username", "alice", "email", "alice@example.com"));
        assertTrue(user.get(dashboard).body.contains("Logged in as alice"));
        assertEquals("alice@example.com", runner.state.user("alice").email);

        user.follow(user.get(logout));
        assertTrue(user.visited.stream().anyMatch(url -> url.contains("/idp/slo")), "logout goes through the IdP");
        assertTrue(user.get(dashboard).body.contains("not logged in"));
    }

    /**
     * The login page carries the plug-in's script, getconfig lists these IdPs (under this key) with the saved button
     * text, and the button link of the last, with the destination as return_to, signs a new user in and goes there.
     */
    public static void loginPageOffersButtons(String loginPage, String idpListKey, String buttonText, List<String> idps,
                                              String destination) throws Exception {
        TestBrowser user = new TestBrowser();
        String script = StringUtils.substringBetween(user.get(base + loginPage).body, "<script src='", "'");
        assertTrue(user.get(runner.rootUrl() + script).body.contains("/plugins/servlet/saml/getconfig"), script);
        JSONObject config = new JSONObject(user.get(base + "/plugins/servlet/saml/getconfig").body);
        assertTrue(config.getString("loginButtonText").equals(buttonText)
                && config.getJSONArray(idpListKey).toList().containsAll(idps), config.toString());

        TestBrowser.Page page = signIn(user, idps.get(idps.size() - 1) + "&return_to="
                + URLEncoder.encode(destination, StandardCharsets.UTF_8), Map.of("username", "bruno", "email", "bruno@example.com"));
        assertTrue(page.url.endsWith(destination) && page.body.contains("Logged in as bruno"), page.body);
    }

    /** The value of the page's input field with this name (the first one). */
    public static String field(TestBrowser.Page page, String name) {
        Matcher value = Pattern.compile("name=\"" + name + "\" value=\"([^\"]*)\"").matcher(page.body);
        assertTrue(value.find(), name + " in " + page.body);
        return value.group(1);
    }

    /** For test classes that change the plug-in's settings (@ExtendWith): puts them back as they were after each test. */
    public static class KeepSettings implements BeforeEachCallback, AfterEachCallback {
        private Map<String, Object> saved;

        @Override
        public void beforeEach(ExtensionContext context) {
            saved = new HashMap<>(runner.state.settings(""));
        }

        @Override
        public void afterEach(ExtensionContext context) {
            Map<String, Object> settings = runner.state.settings("");
            synchronized (settings) {
                settings.clear();
                settings.putAll(saved);
            }
        }
    }
}
