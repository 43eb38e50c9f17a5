// Host runner, identity server: part of the host runner, a stand-in for the identity-server host. It offers the host's
// services (applications, application and console sign-in, properties, i18n), serves the plug-in's jakarta modules in
// an ee10 context and its REST resources under /rest, and the host's own pages: the console login form (a sign-in is
// kept in the session and in the host's single-sign-on cookie), logout, a dashboard that names the signed-in user and
// the apps (licence) page.
package com.lanvirio.sso.saml.host;

import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.exception.ApplicationNotFoundException;
import com.atlassian.crowd.exception.UserNotFoundException;
import com.atlassian.crowd.manager.application.ApplicationManager;
import com.atlassian.crowd.manager.application.ApplicationService;
import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.crowd.manager.property.PropertyManager;
import com.atlassian.crowd.model.application.Application;
import com.atlassian.crowd.model.application.RemoteAddress;
import com.atlassian.crowd.model.authentication.CookieConfiguration;
import com.atlassian.crowd.model.token.Token;
import com.atlassian.crowd.model.user.User;
import com.atlassian.crowd.model.user.UserTemplate;
import com.atlassian.crowd.service.authentication.ApplicationAuthenticationService;
import com.atlassian.crowd.service.authentication.CrowdApplicationAuthenticationService;
import com.atlassian.crowd.util.I18nHelper;
import com.atlassian.plugins.osgi.javaconfig.OsgiServices;
import com.atlassian.sal.api.lifecycle.LifecycleAware;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.sal.api.user.UserProfile;
import jakarta.servlet.DispatcherType;
import jakarta.servlet.Filter;
import jakarta.servlet.Servlet;
import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.RuntimeDelegate;
import org.apache.commons.lang3.StringUtils;
import org.eclipse.jetty.ee10.servlet.FilterHolder;
import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.server.Handler;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.cglib.proxy.Enhancer;
import org.springframework.cglib.proxy.MethodInterceptor;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.type.filter.AnnotationTypeFilter;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

class CrowdHost extends Host {
    /** The jakarta request being served on this thread (the part is jakarta servlet code), set by the first filter. */
    static final ThreadLocal<HttpServletRequest> JAKARTA_REQUEST = new ThreadLocal<>();
    /** The session attribute holding the name of the user signed in to the console. */
    static final String USER = "crowd.console.user";
    private static final String LOGIN = "/console/login.action";
    /** The host's single-sign-on cookie: a console sign-in outlives the HTTP session through it. */
    private static final String COOKIE = "crowd.token_key";
    private final Map<String, String> tokens = new ConcurrentHashMap<>();

    CrowdHost(HostRunner runner) {
        super(runner);
    }

    /** The user signed in to the console in this request's session, or null. */
    static String consoleUser() {
        HttpServletRequest request = JAKARTA_REQUEST.get();
        HttpSession session = request == null ? null : request.getSession(false);
        return session == null ? null : (String) session.getAttribute(USER);
    }

    /** The host's user API: the current user is the one signed in to the console. */
    static final class Users extends HostUserManager {
        Users(HostState state) {
            super(state);
        }

        @Override
        public UserProfile getRemoteUser() {
            return getUserProfile(consoleUser());
        }

        @Override
        public String getRemoteUsername() {
            return consoleUser();
        }
    }

    @Override
    void registerServices() {
        HostState state = runner.state;
        state.adminGroups.add("crowd-administrators");
        state.addUser("admin", "admin", "Administrator", "admin@localhost", "crowd-administrators");
        SharedServices.registerShared(runner);
        offer(runner.bean(PluginSettingsFactory.class).createGlobalSettings(), PluginSettings.class);
        offer(new PropertyManager() {
            @Override
            public CookieConfiguration getCookieConfiguration() {
                // The cookie settings are fixed in this stub: an empty domain, the secure flag off
                // and the name held in COOKIE, whereas Crowd takes them from its stored
                // configuration.
                return new CookieConfiguration("", false, COOKIE);
            }

            @Override
            public int getCurrentLicenseResourceTotal() {
                return state.users.size();
            }
        }, PropertyManager.class);
        offer(new Applications(), ApplicationManager.class, ApplicationService.class);
        offer((ApplicationAuthenticationService) (application, username, factors) -> {
            activeUser(username);
            return new Token(HostUser.DIRECTORY_ID, UUID.randomUUID().toString());
        }, ApplicationAuthenticationService.class);
        offer((CrowdApplicationAuthenticationService) (request, response, username) ->
                signIn(request, response, activeUser(username).name), CrowdApplicationAuthenticationService.class);
        offer((I18nHelper) key -> runner.texts().getOrDefault(key, key), I18nHelper.class);
    }

    private void offer(Object instance, Class<?>... types) {
        SharedServices.offer(runner, instance, types);
    }

    /** The OSGi service registry holds every host service. */
    @Override
    @SuppressWarnings("unchecked")
    void published(Class<?> type, Object instance) {
        OsgiServices.register((Class<Object>) type, instance);
    }

    /** Signs the user in to the console: in the session, and in the single-sign-on cookie. */
    private void signIn(HttpServletRequest request, HttpServletResponse response, String username) {
        request.getSession().setAttribute(USER, username);
        String token = UUID.randomUUID().toString();
        tokens.put(token, username);
        Cookie cookie = new Cookie(COOKIE, token);
        cookie.setPath("/");
        cookie.setHttpOnly(true);
        response.addCookie(cookie);
    }

    private String token(HttpServletRequest request) {
        return Arrays.stream(Optional.ofNullable(request.getCookies()).orElse(new Cookie[0]))
                .filter(cookie -> COOKIE.equals(cookie.getName())).map(Cookie::getValue).findFirst().orElse("");
    }

    private HostState.User activeUser(String username) throws UserNotFoundException {
        HostState.User user = runner.state.user(username);
        if (user == null || !user.active) {
            throw new UserNotFoundException("User <" + username + "> does not exist or is inactive");
        }
        return user;
    }

    /** The configuration class is found by scanning; its host services come from the OSGi registry. */
    @Override
    String scanPackage() {
        return "com.lanvirio.sso.saml.config";
    }

    /** The host drives the services the part exported as LifecycleAware. */
    @Override
    void started() {
        OsgiServices.getServices(LifecycleAware.class).forEach(LifecycleAware::onStart);
    }

    /** The host's applications: only the console itself ("crowd"), over the internal directory. */
    private class Applications implements ApplicationManager, ApplicationService {
        private final Application console = new Application() {
            @Override
            public String getName() {
                return "crowd";
            }

            @Override
            public Map<String, String> getAttributes() {
                return Map.of("applicationURL", runner.baseUrl());
            }

            @Override
            public Set<RemoteAddress> getRemoteAddresses() {
                return Set.of(new RemoteAddress("localhost"));
            }

            @Override
            public boolean isAuthenticationWithoutPasswordEnabled() {
                // Fixed at true in this stub, where Crowd reads this setting for each application
                // from its configuration.
                return true;
            }

            @Override
            public List<Directory> getDirectories() {
                return runner.bean(DirectoryManager.class).findAllDirectories();
            }
        };

        @Override
        public List<Application> findAll() {
            // Only the console application exists in this stub, whereas a Crowd server lists every
            // application configured in it.
            return List.of(console);
        }

        @Override
        public Application findByName(String name) throws ApplicationNotFoundException {
            if (!console.getName().equalsIgnoreCase(name)) {
                throw new ApplicationNotFoundException("Application <" + name + "> does not exist");
            }
            return console;
        }

        @Override
        public boolean isUserAuthorised(Application application, String username) {
            HostState.User user = runner.state.user(username);
            return user != null && user.active;
        }

        @Override
        public User findUserByName(Application application, String name) throws UserNotFoundException {
            HostState.User user = runner.state.user(name);
            if (user == null) {
                throw new UserNotFoundException("User <" + name + "> does not exist");
            }
            return new UserTemplate(HostUser.of(user));
        }
    }

    @Override
    Handler context() throws Exception {
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.setContextPath("/crowd");
        Filter current = (request, response, chain) -> {
            JAKARTA_REQUEST.set((HttpServletRequest) request);
            String user = tokens.get(token((HttpServletRequest) request));
            if (consoleUser() == null && user != null) {
                ((HttpServletRequest) request).getSession().setAttribute(USER, user);
            }
            try {
                chain.doFilter(request, response);
            } finally {
                JAKARTA_REQUEST.remove();
            }
        };
        context.addFilter(new FilterHolder(current), "/*", EnumSet.of(DispatcherType.REQUEST));
        addPluginModules(context);
        for (String path : new String[]{LOGIN, "/console/logout.action", "/plugins/servlet/upm/*", "/"}) {
            context.addServlet(new ServletHolder(new Pages()), path);
        }
        context.addServlet(new ServletHolder(new Rest()), "/rest/*");
        return context;
    }

    /** Registers the plug-in's servlets under /plugins/servlet and its filters by location, then weight (ee10). */
    private void addPluginModules(ServletContextHandler context) throws Exception {
        for (PluginDescriptor.Module servlet : runner.descriptor.servlets) {
            ServletHolder holder = new ServletHolder((Servlet) create(servlet.get("class")));
            for (String pattern : servlet.urlPatterns) {
                context.addServlet(holder, "/plugins/servlet" + pattern);
            }
        }
        for (PluginDescriptor.Module filter : runner.filters()) {
            FilterHolder holder = new FilterHolder((Filter) create(filter.get("class")));
            for (String pattern : filter.urlPatterns) {
                context.addFilter(holder, pattern, EnumSet.of(DispatcherType.REQUEST));
            }
        }
    }

    /** A plug-in class the host instantiates: the component itself when it is one, else built with its greediest constructor. */
    private Object create(String className) throws ClassNotFoundException {
        Class<?> type = Class.forName(className);
        Object bean = runner.spring.getBeanProvider(type).getIfAvailable();
        return bean != null ? bean : runner.spring.getAutowireCapableBeanFactory()
                .createBean(type, AutowireCapableBeanFactory.AUTOWIRE_CONSTRUCTOR, false);
    }

    private static void page(HttpServletResponse response, String title, String body) throws IOException {
        response.setContentType("text/html;charset=UTF-8");
        response.getWriter().write(html(title, body));
    }

    /** The host's own pages: console login form, logout, dashboard, and the apps page that shows the plug-in's licence. */
    private class Pages extends HttpServlet {
        @Override
        protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
            String path = request.getServletPath() + StringUtils.defaultString(request.getPathInfo());
            String base = request.getContextPath();
            if (path.equals(LOGIN)) {
                String next = StringUtils.defaultIfBlank(request.getParameter("next"), base + "/console/");
                HostState.User user = "POST".equals(request.getMethod())
                        ? runner.state.authenticate(request.getParameter("username"), request.getParameter("password")) : null;
                if (user != null) {
                    signIn(request, response, user.name);
                    response.sendRedirect(next);
                    return;
                }
                String query = request.getQueryString() == null ? "" : "?" + request.getQueryString();
                page(response, "Log in", loginForm("POST".equals(request.getMethod()), request.getRequestURI() + query, "next",
                        next, "username", "password"));
            } else if (path.equals("/console/logout.action")) {
                tokens.remove(token(request));
                if (request.getSession(false) != null) {
                    request.getSession(false).invalidate();
                }
                page(response, "Logged out", loggedOut(base + LOGIN));
            } else if (path.startsWith("/plugins/servlet/upm")) {
                page(response, "Manage apps", licence());
            } else {
                String user = consoleUser();
                page(response, "Dashboard", dashboard(user, base + LOGIN, base + "/console/logout.action") + (user == null ? ""
                        : "<p><a href='" + base + "/plugins/servlet/crowd-saml/config/listidp'>SAML single sign-on</a></p>"));
            }
        }
    }

    /** The host's REST runtime for the plug-in's resources: /rest/{path}/{version}/{resource} calls its GET or POST method. */
    private class Rest extends HttpServlet {
        private final Map<String, Object> resources = new HashMap<>();

        Rest() throws ClassNotFoundException {
            RuntimeDelegate.setInstance((RuntimeDelegate) restObject(RuntimeDelegate.class, new HashMap<>()));
            ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false);
            scanner.addIncludeFilter(new AnnotationTypeFilter(Path.class));
            for (PluginDescriptor.Module module : runner.descriptor.modules) {
                if ("rest".equals(module.kind)) {
                    for (BeanDefinition found : scanner.findCandidateComponents(module.get("package"))) {
                        Object resource = create(found.getBeanClassName());
                        resources.put(module.get("path") + "/" + module.get("version") + "/"
                                + StringUtils.strip(resource.getClass().getAnnotation(Path.class).value(), "/"), resource);
                    }
                }
            }
        }

        @Override
        protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
            // Resources are looked up by the exact path info alone, so a sub-path below a
            // resource's @Path gives 404, unlike JAX-RS, which also matches method-level @Path
            // values.
            Object resource = resources.get(StringUtils.defaultString(request.getPathInfo()));
            Class<? extends java.lang.annotation.Annotation> verb = "POST".equals(request.getMethod()) ? POST.class : GET.class;
            // The first public method carrying the verb annotation is taken, with method-level
            // @Path and media types not read, where JAX-RS chooses among several such methods by
            // path and content negotiation.
            Method method = resource == null ? null : Arrays.stream(resource.getClass().getMethods())
                    .filter(m -> m.isAnnotationPresent(verb)).findFirst().orElse(null);
            if (method == null) {
                response.sendError(HttpServletResponse.SC_NOT_FOUND);
                return;
            }
            HttpHeaders headers = (HttpHeaders) Proxy.newProxyInstance(HttpHeaders.class.getClassLoader(), new Class<?>[]{HttpHeaders.class},
                    (proxy, m, args) -> "getHeaderString".equals(m.getName()) ? request.getHeader((String) args[0]) : null);
            // Only an HttpHeaders parameter is filled; every other parameter, such as one marked
            // @QueryParam or an entity body, receives null, unlike JAX-RS, which injects them from
            // the request.
            Object[] args = Arrays.stream(method.getParameterTypes()).map(type -> type == HttpHeaders.class ? headers : null).toArray();
            try {
                Response answer = (Response) method.invoke(resource, args);
                Produces produces = resource.getClass().getAnnotation(Produces.class);
                response.setStatus(answer.getStatus());
                // The content type comes only from the first value of the class-level @Produces,
                // and the entity is written with String.valueOf, not through a JAX-RS message body
                // writer as the real runtime does.
                response.setContentType(produces == null ? "text/plain" : produces.value()[0]);
                response.getWriter().write(String.valueOf(answer.getEntity()));
            } catch (IllegalAccessException | InvocationTargetException e) {
                throw new IOException(e);
            }
        }
    }

    /** The JAX-RS runtime's objects (the runtime, a response builder, a response), keeping a response's status and entity. */
    private static Object restObject(Class<?> type, Map<String, Object> response) {
        Enhancer enhancer = new Enhancer();
        enhancer.setSuperclass(type);
        enhancer.setCallback((MethodInterceptor) (self, method, args, proxy) -> switch (method.getName()) {
            case "createResponseBuilder" -> restObject(Response.ResponseBuilder.class, new HashMap<>());
            case "status" -> {
                response.put("status", args[0] instanceof Response.StatusType status ? status.getStatusCode() : args[0]);
                yield self;
            }
            case "entity" -> {
                response.put("entity", args[0]);
                yield self;
            }
            case "build" -> restObject(Response.class, response);
            case "getStatus" -> response.get("status");
            case "getEntity" -> response.get("entity");
            // Builder methods other than status, entity and build are abstract and return null in
            // this stub, unlike JAX-RS, where methods such as header or type return the builder
            // for chaining; concrete methods run as inherited.
            default -> Modifier.isAbstract(method.getModifiers()) ? null : proxy.invokeSuper(self, args);
        });
        return enhancer.create();
    }
}
