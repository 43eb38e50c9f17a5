// Host runner, git server: a stand-in for the host product. It offers the host's services and the plug-in's modules,
// runs the plug-in's authentication handlers on each request without a signed-in user (and its logout handlers on
// logout), and serves the host's own pages: login form, logout, dashboard, the apps (licence) page and git over HTTP
// at /scm. The stand-in for the identity providers that check git passwords is served beside it under /gitauth.
package com.lanvirio.sso.saml.host;

import com.atlassian.bitbucket.auth.HttpAuthenticationContext;
import com.atlassian.bitbucket.auth.HttpAuthenticationHandler;
import com.atlassian.bitbucket.auth.HttpAuthenticationSuccessContext;
import com.atlassian.bitbucket.auth.HttpAuthenticationSuccessHandler;
import com.atlassian.bitbucket.auth.HttpLogoutHandler;
import com.atlassian.bitbucket.auth.RememberMeService;
import com.atlassian.bitbucket.user.ApplicationUser;
import com.atlassian.bitbucket.user.UserService;
import com.atlassian.sal.api.component.ComponentLocator;
import com.atlassian.seraph.auth.DefaultAuthenticator;
import org.apache.commons.lang3.StringUtils;
import org.eclipse.jetty.ee8.servlet.FilterHolder;
import org.eclipse.jetty.ee8.servlet.ServletContextHandler;
import org.eclipse.jetty.ee8.servlet.ServletHolder;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.Principal;
import java.util.Base64;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;

class BitbucketHost extends Host {
    private List<HttpAuthenticationHandler> handlers;
    private List<HttpAuthenticationSuccessHandler> successHandlers;

    BitbucketHost(HostRunner runner) {
        super(runner);
    }

    @Override
    void registerServices() {
        // The runner starts with this one built-in administrator, in both the admin group and the
        // licensed-users group, rather than with users set up by an installation.
        runner.state.adminGroups.add("stash-sys-admins");
        runner.state.addUser("admin", "admin", "Administrator", "admin@localhost", "stash-sys-admins",
                BitbucketServices.USERS_GROUP);
        // the part's git-password check takes the OneLogin API address from this property: point it at the stand-in
        System.getProperties().putIfAbsent("lanvirio.onelogin.url", runner.rootUrl() + "/gitauth/onelogin");
        SharedServices.registerShared(runner);
        BitbucketServices.register(runner);
    }

    /** ComponentLocator reaches every host service. */
    @Override
    @SuppressWarnings("unchecked")
    void published(Class<?> type, Object instance) {
        ComponentLocator.register((Class<Object>) type, instance);
    }

    @Override
    Handler context() throws Exception {
        handlers = modules("http-auth-handler", HttpAuthenticationHandler.class);
        successHandlers = modules("http-auth-success-handler", HttpAuthenticationSuccessHandler.class);
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.setContextPath("/bitbucket");
        Filter current = (request, response, chain) -> {
            Host.REQUEST.set((HttpServletRequest) request);
            try {
                authenticate((HttpServletRequest) request, (HttpServletResponse) response);
                chain.doFilter(request, response);
            } finally {
                Host.REQUEST.remove();
            }
        };
        context.addFilter(new FilterHolder(current), "/*", EnumSet.of(DispatcherType.REQUEST));
        runner.addPluginModules(context);
        for (String path : new String[]{"/login", "/j_atl_security_logout", "/plugins/servlet/upm/*", "/scm/*", "/"}) {
            context.addServlet(new ServletHolder(new Pages()), path);
        }
        ServletContextHandler gitAuth = new ServletContextHandler();
        gitAuth.setContextPath("/gitauth");
        gitAuth.addServlet(new ServletHolder(new GitAuthStandIn(runner.state)), "/*");
        ContextHandlerCollection contexts = new ContextHandlerCollection();
        contexts.addHandler(context.get());
        contexts.addHandler(gitAuth.get());
        contexts.addHandler(GitAuthStandIn.azureAd(runner.state));
        return contexts;
    }

    /** The plug-in's modules of one kind, by weight. */
    private <T> List<T> modules(String kind, Class<T> type) {
        return runner.descriptor.modules.stream().filter(m -> kind.equals(m.kind))
                .sorted(Comparator.comparingInt(PluginDescriptor.Module::weight))
                .map(m -> {
                    try {
                        return type.cast(runner.create(m.get("class")));
                    } catch (ClassNotFoundException e) {
                        throw new IllegalStateException(e);
                    }
                }).toList();
    }

    /** What the handlers see of a request: its basic-authentication user name and password, if any. */
    private record Context(HttpServletRequest getRequest, HttpServletResponse getResponse, String getUsername,
                           Object getCredentials) implements HttpAuthenticationContext, HttpAuthenticationSuccessContext {
    }

    /**
     * A request without a signed-in user: its remember-me cookie, else the first handler that returns a user, signs
     * the user in to the session; after a handler, the success handlers run.
     */
    private void authenticate(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        if (Host.currentUserName() != null) {
            return;
        }
        String remembered = rememberMe().user(request);
        if (remembered != null && runner.state.user(remembered) != null) {
            signIn(request, remembered);
            return;
        }
        String authorization = StringUtils.defaultString(request.getHeader("Authorization"));
        String[] basic = StringUtils.startsWithIgnoreCase(authorization, "Basic ") ? StringUtils.split(new String(
                Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8), ":", 2) : null;
        Context context = new Context(request, response, basic == null ? null : basic[0],
                basic == null || basic.length < 2 ? null : basic[1]);
        for (HttpAuthenticationHandler handler : handlers) {
            ApplicationUser user = handler.authenticate(context);
            if (user != null) {
                signIn(request, user.getName());
                for (HttpAuthenticationSuccessHandler successHandler : successHandlers) {
                    successHandler.onAuthenticationSuccess(context);
                }
                return;
            }
        }
    }

    private void signIn(HttpServletRequest request, String username) {
        request.getSession().setAttribute(DefaultAuthenticator.LOGGED_IN_KEY,
                (Principal) runner.bean(UserService.class).getUserByName(username));
    }

    private BitbucketServices.RememberMe rememberMe() {
        return (BitbucketServices.RememberMe) runner.bean(RememberMeService.class);
    }

    /** The host's own pages: login form, logout, dashboard, the apps page with the plug-in's licence, git over HTTP. */
    private class Pages extends HttpServlet {
        @Override
        protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
            String path = request.getServletPath() + StringUtils.defaultString(request.getPathInfo());
            String base = request.getContextPath();
            String user = Host.currentUserName();
            if (path.equals("/login")) {
                String next = StringUtils.defaultIfBlank(request.getParameter("next"), base + "/");
                if ("POST".equals(request.getMethod())
                        && runner.state.authenticate(request.getParameter("j_username"), request.getParameter("j_password")) != null) {
                    signIn(request, request.getParameter("j_username"));
                    response.sendRedirect(next);
                    return;
                }
                page(response, "Log in", loginForm("POST".equals(request.getMethod()), base + "/login", "next", next,
                        "j_username", "j_password"));
            } else if (path.equals("/j_atl_security_logout")) {
                logout(request, response, user);
            } else if (path.startsWith("/plugins/servlet/upm")) {
                // Only the plug-in's licence is shown under the apps path, whereas the host's app
                // manager also lists, installs and configures apps.
                page(response, "Manage apps", licence());
            } else if (path.startsWith("/scm/")) {
                if (user == null) {
                    response.setHeader("WWW-Authenticate", "Basic realm=\"git server\"");
                    response.sendError(401);
                    return;
                }
                response.setContentType("text/plain;charset=UTF-8");
                // No repository is served here, unlike a real git server speaking the git HTTP
                // protocol: a signed-in request only gets one plain-text line. For example,
                // /scm/proj/repo.git gives servlet path /scm and path info /proj/repo.git, and the
                // answer is "repository proj/repo.git served to admin".
                response.getWriter().write("repository " + path.substring(5) + " served to " + user + "\n");
            } else {
                page(response, "Dashboard", dashboard(user, base + "/login", base + "/j_atl_security_logout"));
            }
        }

        /** Ends the session, then lets the plug-in's logout handlers act; they may send the browser on. */
        private void logout(HttpServletRequest request, HttpServletResponse response, String user) throws IOException {
            rememberMe().forget(request);
            HttpSession session = request.getSession(false);
            if (session != null) {
                session.invalidate();
            }
            ApplicationUser applicationUser = runner.bean(UserService.class).getUserByName(user);
            for (HttpAuthenticationHandler handler : handlers) {
                if (applicationUser != null && handler instanceof HttpLogoutHandler logoutHandler) {
                    logoutHandler.logout(applicationUser, request, response);
                }
            }
            if (!response.isCommitted()) {
                page(response, "Logged out", loggedOut(request.getContextPath() + "/login"));
            }
        }
    }
}
