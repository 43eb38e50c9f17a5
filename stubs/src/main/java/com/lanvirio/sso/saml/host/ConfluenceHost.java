// Host runner, wiki: part of the host runner, a stand-in for the wiki host. It offers the host's services, the
// plug-in's modules, its Struts actions at <namespace>/<name>.action, and the host's own pages: login form and login
// step, logout, dashboard and the apps (licence) page.
package com.lanvirio.sso.saml.host;

import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.security.login.LoginManager;
import com.atlassian.confluence.security.websudo.DefaultWebSudoManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.core.filters.ServletContextThreadLocal;
import com.opensymphony.xwork2.LocaleProvider;
import com.opensymphony.xwork2.TextProvider;
import com.opensymphony.xwork2.TextProviderFactory;
import com.opensymphony.xwork2.inject.Container;
import org.apache.commons.lang3.StringUtils;
import org.apache.struts2.Validateable;
import org.apache.struts2.action.Action;
import org.apache.struts2.dispatcher.multipart.JakartaMultiPartRequest;
import org.apache.struts2.dispatcher.multipart.MultiPartRequestWrapper;
import org.apache.struts2.interceptor.ValidationAware;
import org.eclipse.jetty.ee8.servlet.FilterHolder;
import org.eclipse.jetty.ee8.servlet.ServletContextHandler;
import org.eclipse.jetty.ee8.servlet.ServletHolder;
import org.eclipse.jetty.server.Handler;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.EnumSet;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

class ConfluenceHost extends Host {
    ConfluenceHost(HostRunner runner) {
        super(runner);
    }

    @Override
    void registerServices() {
        runner.state.adminGroups.add(ConfluenceServices.ADMIN_GROUP);
        runner.state.addUser("admin", "admin", "Administrator", "admin@localhost", ConfluenceServices.ADMIN_GROUP,
                ConfluenceServices.USERS_GROUP);
        SharedServices.registerShared(runner);
        ConfluenceServices.register(runner);
    }

    @Override
    String scanPackage() {
        return "com.lanvirio.sso.saml";
    }

    @Override
    Handler context() throws Exception {
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.setContextPath("/confluence");
        context.getSessionHandler().setMaxInactiveInterval(60 * 60); // the host's default session timeout
        Filter current = (request, response, chain) -> {
            // as the host's security filter does, the request names the signed-in user
            HttpServletRequest httpRequest = new HttpServletRequestWrapper((HttpServletRequest) request) {
                @Override
                public String getRemoteUser() {
                    return Host.currentUserName();
                }
            };
            Host.REQUEST.set(httpRequest);
            ServletContextThreadLocal.setRequest(httpRequest);
            ServletContextThreadLocal.setResponse((HttpServletResponse) response);
            SessionAuthenticator.installed().restore(httpRequest, (HttpServletResponse) response);
            AuthenticatedUserThreadLocal.set(users().getUserByName(Host.currentUserName()));
            try {
                chain.doFilter(httpRequest, response);
            } finally {
                Host.REQUEST.remove();
                ServletContextThreadLocal.setRequest(null);
                ServletContextThreadLocal.setResponse(null);
                AuthenticatedUserThreadLocal.set(null);
            }
        };
        context.addFilter(new FilterHolder(current), "/*", EnumSet.of(DispatcherType.REQUEST));
        runner.addPluginModules(context, Map.of("before-decoration", (request, response, chain) -> {
            login((HttpServletRequest) request, (HttpServletResponse) response);
            chain.doFilter(request, response);
        }));
        for (String page : new String[]{"/login.action", "/dologin.action", "/logout.action", "/dashboard.action",
                "/index.action", "/plugins/servlet/upm/*", "/"}) {
            context.addServlet(new ServletHolder(new Pages()), page);
        }
        context.addServlet(new ServletHolder(new Actions()), "*.action");
        return context.get();
    }

    private UserAccessor users() {
        return runner.bean(UserAccessor.class);
    }

    /** The host's login step, after the before-login filters: a login form post signs the user in to the session. */
    private void login(HttpServletRequest request, HttpServletResponse response) {
        String username = request.getParameter("os_username");
        if (!request.getServletPath().equals("/dologin.action") || !"POST".equals(request.getMethod()) || username == null) {
            return;
        }
        if (SessionAuthenticator.installed().login(request, response, username, request.getParameter("os_password"))) {
            AuthenticatedUserThreadLocal.set(users().getUserByName(username));
            if (runner.bean(PermissionManager.class).isConfluenceAdministrator(AuthenticatedUserThreadLocal.get())) {
                runner.bean(DefaultWebSudoManager.class).startSession(request, response);
            }
            runner.bean(LoginManager.class).onSuccessfulLoginAttempt(username, request);
        } else {
            runner.bean(LoginManager.class).onFailedLoginAttempt(username, request);
        }
    }

    /** The host's own pages: login form, logout, dashboard, and the apps page that shows the plug-in's licence. */
    private class Pages extends HttpServlet {
        @Override
        protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
            String path = request.getServletPath() + StringUtils.defaultString(request.getPathInfo());
            String base = request.getContextPath();
            String user = Host.currentUserName();
            if (path.equals("/login.action") || path.equals("/dologin.action")) {
                String destination = StringUtils.defaultIfBlank(request.getParameter("os_destination"), "/dashboard.action");
                if (path.equals("/dologin.action") && user != null) {
                    response.sendRedirect(destination.startsWith("/") ? base + destination : destination);
                    return;
                }
                page(response, "Log in", loginForm(path.equals("/dologin.action"), base + "/dologin.action", "os_destination",
                        destination, "os_username", "os_password") + runner.scripts(base, "login"));
            } else if (path.equals("/logout.action")) {
                SessionAuthenticator.installed().endSession(request, response);
                response.sendRedirect(base + "/login.action?logout=true");
            } else if (path.startsWith("/plugins/servlet/upm")) {
                page(response, "Manage apps", licence());
            } else {
                page(response, "Dashboard", dashboard(user, base + "/login.action", base + "/logout.action"));
            }
        }
    }

    /**
     * The host's Struts dispatch: finds the action by namespace and name, lets in signed-in users (administrators
     * only under /admin), creates the action with its beans, binds the parameters, runs the method, renders the view.
     */
    private class Actions extends HttpServlet {
        private final Container texts = texts(runner.texts());

        @Override
        protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
            String path = request.getServletPath();
            String namespace = StringUtils.substringBeforeLast(path, "/");
            String name = StringUtils.removeEnd(StringUtils.substringAfterLast(path, "/"), ".action");
            // A path whose name is not among the plug-in's actions for that namespace gets 404
            // here, whereas Struts would then look for an action of that name in the default
            // namespace.
            PluginDescriptor.Module module = runner.descriptor.actions.stream()
                    .filter(a -> namespace.equals(a.get("namespace")) && name.equals(a.get("name"))).findFirst().orElse(null);
            if (module == null) {
                response.sendError(404);
                return;
            }
            // Every action here sends an anonymous visitor to the login form, whereas the host
            // leaves that to each action's own permission check.
            if (AuthenticatedUserThreadLocal.get() == null) {
                String destination = path + (request.getQueryString() == null ? "" : "?" + request.getQueryString());
                response.sendRedirect(request.getContextPath() + "/login.action?os_destination="
                        + URLEncoder.encode(destination, StandardCharsets.UTF_8));
                return;
            }
            if (namespace.startsWith("/admin")
                    && !runner.bean(PermissionManager.class).isConfluenceAdministrator(AuthenticatedUserThreadLocal.get())) {
                response.sendError(403);
                return;
            }
            MultiPartRequestWrapper multipart = null;
            try {
                HttpServletRequest actionRequest = request;
                if (StringUtils.startsWithIgnoreCase(request.getContentType(), "multipart/form-data")) {
                    actionRequest = multipart = multipart(request);
                    ServletContextThreadLocal.setRequest(actionRequest);
                }
                Object action = runner.create(module.get("class"));
                runner.spring.getAutowireCapableBeanFactory().autowireBeanProperties(action,
                        AutowireCapableBeanFactory.AUTOWIRE_BY_TYPE, false);
                if (action instanceof org.apache.struts2.ActionSupport) {
                    ((org.apache.struts2.ActionSupport) action).setContainer(texts);
                }
                bind(action, actionRequest);
                // as the host's default interceptors do: validation first, and "input" when it finds errors
                if (action instanceof Validateable) {
                    ((Validateable) action).validate();
                }
                // Neither @PermittedMethods nor the atl_token is checked before the method runs,
                // whereas the host's interceptors enforce both on the actions that ask for them.
                String method = StringUtils.defaultIfEmpty(module.get("method"), "execute");
                Object result = action instanceof ValidationAware && ((ValidationAware) action).hasErrors() ? Action.INPUT
                        : action.getClass().getMethod(method).invoke(action);
                renderResult(action, result == null ? null : module.views.get(result.toString()), runner.texts(),
                        actionRequest, response);
            } catch (InvocationTargetException e) {
                throw new IOException(e.getCause());
            } catch (Exception e) {
                throw new IOException(e);
            } finally {
                if (multipart != null) {
                    multipart.cleanUp();
                }
            }
        }

        /** A multipart request as Struts wraps it, its files saved in the temporary directory. */
        private MultiPartRequestWrapper multipart(HttpServletRequest request) {
            JakartaMultiPartRequest parts = new JakartaMultiPartRequest();
            parts.setDefaultEncoding(StandardCharsets.UTF_8.name());
            return new MultiPartRequestWrapper(parts, request, System.getProperty("java.io.tmpdir"), new LocaleProvider() {
                @Override
                public Locale getLocale() {
                    return request.getLocale();
                }

                @Override
                public boolean isValidLocaleString(String locale) {
                    return true;
                }

                @Override
                public boolean isValidLocale(Locale locale) {
                    return true;
                }
            });
        }
    }

    /** Struts' container as the actions' getText reaches it: its text provider answers from the plug-in's i18n texts. */
    private static Container texts(Map<String, String> texts) {
        TextProvider provider = (TextProvider) Proxy.newProxyInstance(TextProvider.class.getClassLoader(),
                new Class<?>[]{TextProvider.class}, (proxy, method, args) -> switch (method.getName()) {
                    // Message arguments are never formatted into the text. A getText call with
                    // arguments gets the stored text as it is, or the key when it is missing,
                    // whereas Struts substitutes the arguments into the text.
                    case "getText" -> texts.getOrDefault((String) args[0],
                            args.length > 1 && args[1] instanceof String ? (String) args[1] : (String) args[0]);
                    case "hasKey" -> texts.containsKey((String) args[0]);
                    // Every other TextProvider method, such as getTexts, answers null here.
                    default -> null;
                });
        TextProviderFactory factory = new TextProviderFactory() {
            @Override
            public TextProvider createInstance(Class clazz) {
                return provider;
            }

            @Override
            public TextProvider createInstance(ResourceBundle bundle) {
                return provider;
            }
        };
        // Only the TextProviderFactory lookup is answered. Any other instance or injection the
        // container is asked for yields null, unlike Struts' own container.
        return (Container) Proxy.newProxyInstance(Container.class.getClassLoader(), new Class<?>[]{Container.class},
                (proxy, method, args) -> method.getName().equals("getInstance") && args[0] == TextProviderFactory.class
                        ? factory : null);
    }
}
