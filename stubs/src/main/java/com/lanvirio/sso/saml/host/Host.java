// Host runner (stand-in for the host products): what one host product does for the plug-in. Each product's part
// (its services, its own pages, how it serves actions) is a subclass; this class holds what they share.
package com.lanvirio.sso.saml.host;

import com.atlassian.sal.api.lifecycle.LifecycleAware;
import com.atlassian.seraph.auth.AuthenticatorException;
import com.atlassian.seraph.auth.DefaultAuthenticator;
import com.atlassian.seraph.config.SecurityConfig;
import com.atlassian.seraph.config.SecurityConfigFactory;
import com.atlassian.seraph.service.rememberme.DefaultRememberMeConfiguration;
import com.atlassian.seraph.service.rememberme.RememberMeService;
import com.atlassian.upm.api.license.PluginLicenseManager;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.eclipse.jetty.server.Handler;
import org.springframework.beans.BeanWrapperImpl;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import java.io.IOException;
import java.io.Writer;
import java.security.Principal;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Function;

public abstract class Host {
    /** The request being served on this thread, set by the host's first filter for every request. */
    public static final ThreadLocal<HttpServletRequest> REQUEST = new ThreadLocal<>();
    protected final HostRunner runner;
    private static VelocityEngine velocity;

    protected Host(HostRunner runner) {
        this.runner = runner;
    }

    static Host create(String product, HostRunner runner) {
        switch (product) {
            case "jira": return new JiraHost(runner);
            case "confluence": return new ConfluenceHost(runner);
            case "bitbucket": return new BitbucketHost(runner);
            case "crowd": return new CrowdHost(runner);
            default: throw new IllegalArgumentException("unknown product " + product + ": jira | confluence | bitbucket | crowd");
        }
    }

    /** The user signed in to the host in this request's session (a Principal under the host's login key), or null. */
    public static String currentUserName() {
        HttpServletRequest request = REQUEST.get();
        HttpSession session = request == null ? null : request.getSession(false);
        Object user = session == null ? null : session.getAttribute(DefaultAuthenticator.LOGGED_IN_KEY);
        return user instanceof Principal ? ((Principal) user).getName() : null;
    }

    /** Offers the host's stand-in services through {@link HostRunner#service}. */
    abstract void registerServices() throws Exception;

    /** Called for each service offered, to make it reachable through the host's static accessors too. */
    void published(Class<?> type, Object instance) {
    }

    /** The package the host scans for annotated components, or "" when the descriptor lists them all. */
    String scanPackage() {
        return "";
    }

    /** After the plug-in's components are built: the host's start-up calls (the plug-in's LifecycleAware components). */
    void started() throws Exception {
        runner.spring.getBeansOfType(LifecycleAware.class).values().forEach(LifecycleAware::onStart);
    }

    /** The product's web context: the plug-in's modules and the host's own pages. */
    abstract Handler context() throws Exception;

    /** Renders a Velocity template from the classpath, as the host's template renderer does. */
    public static synchronized void render(String template, Map<String, ?> context, Writer writer) throws IOException {
        if (velocity == null) {
            velocity = new VelocityEngine();
            velocity.setProperty("resource.loader", "class");
            velocity.setProperty("class.resource.loader.class", "org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader");
            velocity.setProperty("runtime.log.logsystem.class", "org.apache.velocity.runtime.log.NullLogChute");
            try {
                velocity.init();
            } catch (Exception e) {
                throw new IOException(e);
            }
        }
        velocity.getTemplate(template.startsWith("/") ? template.substring(1) : template, "UTF-8")
                .merge(new VelocityContext(new java.util.HashMap<>(context)), writer);
        writer.flush();
    }

    /** Binds the request parameters to the action's setters, as the host's action framework does. */
    static void bind(Object action, HttpServletRequest request) {
        BeanWrapperImpl wrapper = new BeanWrapperImpl(action);
        for (Map.Entry<String, String[]> parameter : request.getParameterMap().entrySet()) {
            String name = parameter.getKey();
            if (!wrapper.isWritableProperty(name)) {
                continue;
            }
            Class<?> type = wrapper.getPropertyType(name);
            String[] values = parameter.getValue();
            try {
                wrapper.setPropertyValue(name, type != null && type.isArray() ? values : values[0]);
            } catch (RuntimeException e) {
                // a value the setter cannot take is left out, as the host's binding does
            }
        }
    }

    /** Renders an action's result view with the action as $action, or nothing when the action answered itself. */
    static void renderResult(Object action, String view, Map<String, String> texts, HttpServletRequest request,
                             HttpServletResponse response) throws IOException {
        if (response.isCommitted() || view == null || view.isEmpty()) {
            return;
        }
        response.setContentType("text/html;charset=UTF-8");
        render(view, Map.of("action", action, "req", request, "i18n", texts,
                "baseurl", request.getContextPath()), response.getWriter());
    }

    /** One of the host's own pages: the title as heading above the body. */
    static String html(String title, String body) {
        return "<!DOCTYPE html><html><head><title>" + title + "</title></head><body><h1>" + title + "</h1>" + body
                + "</body></html>";
    }

    static void page(HttpServletResponse response, String title, String body) throws IOException {
        response.setContentType("text/html;charset=UTF-8");
        response.getWriter().write(html(title, body));
    }

    static String escape(String text) {
        return StringEscapeUtils.escapeHtml4(StringUtils.defaultString(text));
    }

    /** The host's login form, with these field names; after a failed try it says so. */
    static String loginForm(boolean failed, String action, String nextField, String next, String userField,
                            String passwordField) {
        return (failed ? "<p>Wrong user name or password.</p>" : "") + "<form method='post' action='" + escape(action)
                + "'><input type='hidden' name='" + nextField + "' value='" + escape(next) + "'><p>User name <input name='"
                + userField + "'></p><p>Password <input type='password' name='" + passwordField + "'></p>"
                + "<p><button type='submit'>Log in</button></p></form>";
    }

    /** The dashboard's text: who is signed in, with a link to log in or out. */
    static String dashboard(String user, String login, String logout) {
        return user == null ? "<p>You are not logged in. <a href='" + login + "'>Log in</a></p>"
                : "<p>Logged in as " + escape(user) + ". <a href='" + logout + "'>Log out</a></p>";
    }

    static String loggedOut(String login) {
        return "<p>You are now logged out. <a href='" + login + "'>Log in again</a></p>";
    }

    /** The apps page's text: the plug-in, and whether the marketplace licence manager has a licence for it. */
    String licence() {
        return "<p>" + escape(runner.descriptor.name) + ": " + (runner.bean(PluginLicenseManager.class).getLicense()
                .isDefined() ? "licensed" : "no licence. Buy or try a licence to use this app.") + "</p>";
    }

    /** The value of the request's cookie of this name, or null. */
    static String cookie(HttpServletRequest request, String name) {
        for (Cookie cookie : request.getCookies() == null ? new Cookie[0] : request.getCookies()) {
            if (name.equals(cookie.getName())) {
                return cookie.getValue();
            }
        }
        return null;
    }

    /** An HTTP-only cookie for the request's context path. */
    static Cookie cookie(HttpServletRequest request, String name, String value, int maxAge) {
        Cookie cookie = new Cookie(name, value);
        cookie.setPath(request.getContextPath().isEmpty() ? "/" : request.getContextPath());
        cookie.setMaxAge(maxAge);
        cookie.setHttpOnly(true);
        return cookie;
    }

    /**
     * The session authenticator of the issue tracker and the wiki: checks passwords against the runner's directory and
     * keeps the user in the session. As its remember-me service it sets a cookie whose token {@link #restore} turns
     * back into a session.
     */
    public static class SessionAuthenticator extends DefaultAuthenticator implements RememberMeService {
        private final HostState state;
        private final String cookie;
        private final Function<String, ? extends Principal> users;
        private final Consumer<String> onLogin;
        private final Map<String, String> remembered = new ConcurrentHashMap<>();

        private SessionAuthenticator(HostState state, String cookie, Function<String, ? extends Principal> users,
                                     Consumer<String> onLogin) {
            this.state = state;
            this.cookie = cookie;
            this.users = users;
            this.onLogin = onLogin;
            setRememberMeService(this);
        }

        /** Makes the host's security config answer with this authenticator; {@code onLogin} hears of each form login. */
        static void install(HostState state, String cookie, Function<String, ? extends Principal> users,
                            Consumer<String> onLogin) {
            SessionAuthenticator authenticator = new SessionAuthenticator(state, cookie, users, onLogin);
            SecurityConfigFactory.setInstance(new SecurityConfig() {
                @Override
                public com.atlassian.seraph.auth.Authenticator getAuthenticator() {
                    return authenticator;
                }

                @Override
                public boolean isInvalidateSessionOnLogin() {
                    return false;
                }

                @Override
                public List<String> getInvalidateSessionExcludeList() {
                    return List.of();
                }
            });
        }

        static SessionAuthenticator installed() {
            return (SessionAuthenticator) SecurityConfigFactory.getInstance().getAuthenticator();
        }

        @Override
        protected boolean isAuthorised(HttpServletRequest request, Principal user) {
            HostState.User stored = user == null ? null : state.user(user.getName());
            return stored != null && stored.active;
        }

        @Override
        protected Principal getUser(String username) {
            return users.apply(username);
        }

        @Override
        protected boolean authenticate(Principal user, String password) {
            return user != null && state.authenticate(user.getName(), password) != null;
        }

        /** The host's login form: checks the password and keeps the user in the session. */
        public boolean login(HttpServletRequest request, HttpServletResponse response, String username, String password) {
            Principal user = getUser(username);
            if (!authenticate(user, password) || !authoriseUserAndEstablishSession(request, response, user)) {
                return false;
            }
            onLogin.accept(username);
            return true;
        }

        @Override
        public void addRememberMeCookie(HttpServletRequest request, HttpServletResponse response, String username) {
            String token = UUID.randomUUID().toString();
            remembered.put(token, username);
            response.addCookie(cookie(request, cookie, token, new DefaultRememberMeConfiguration().getCookieMaxAgeInSeconds()));
        }

        /** Signs the request's session in from its remember-me cookie, when it has no user yet. */
        public void restore(HttpServletRequest request, HttpServletResponse response) {
            HttpSession session = request.getSession(false);
            String token = cookie(request, cookie);
            if ((session == null || session.getAttribute(LOGGED_IN_KEY) == null) && token != null
                    && remembered.containsKey(token)) {
                authoriseUserAndEstablishSession(request, response, getUser(remembered.get(token)));
            }
        }

        @Override
        public void logout(HttpServletRequest request, HttpServletResponse response) throws AuthenticatorException {
            String token = cookie(request, cookie);
            if (token != null && remembered.remove(token) != null) {
                response.addCookie(cookie(request, cookie, "", 0));
            }
            super.logout(request, response);
        }

        /** The host's logout page: signs the user out and ends the session. */
        void endSession(HttpServletRequest request, HttpServletResponse response) throws IOException {
            try {
                logout(request, response);
            } catch (AuthenticatorException e) {
                throw new IOException(e);
            }
            if (request.getSession(false) != null) {
                request.getSession(false).invalidate();
            }
        }
    }
}
