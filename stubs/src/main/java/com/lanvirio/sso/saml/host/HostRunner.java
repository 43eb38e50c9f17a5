// Host runner: a small stand-in for the host products, which cannot be had here. It starts an embedded Jetty on
// localhost, reads the plug-in's atlassian-plugin.xml and does for it what the host does: builds its components with
// Spring beside the host's stand-in services, serves its servlets, filters and actions, runs its jobs, and offers the
// host's own login, logout, dashboard and licence pages. The identity-provider stand-in is served under /idp and the
// maker's web services stand-in under /vendor; app downloads of the marketplace stand-in under /marketplace.
package com.lanvirio.sso.saml.host;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jetty.ee8.servlet.FilterHolder;
import org.eclipse.jetty.ee8.servlet.ServletContextHandler;
import org.eclipse.jetty.ee8.servlet.ServletHolder;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.springframework.context.annotation.AnnotationConfigUtils;
import org.springframework.context.annotation.ClassPathBeanDefinitionScanner;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.core.type.filter.AnnotationTypeFilter;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.Servlet;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class HostRunner {
    /** The order in which the host runs its filter locations. */
    static final List<String> LOCATIONS = List.of("after-encoding", "before-login", "before-decoration",
            "before-dispatch");
    /** Where the host serves the files of the plug-in's web-resources: then {@code <plugin key>:<module key>/<name>}. */
    static final String RESOURCES = "/download/resources/";

    public final String product;
    public final PluginDescriptor descriptor;
    public final GenericApplicationContext spring = new GenericApplicationContext();
    public final HostState state = new HostState();
    private final Map<Class<?>, Object> replacements;
    private final Map<Class<?>, Object> services = new java.util.concurrent.ConcurrentHashMap<>();
    private final Server server;
    private Host host;
    /** The port that runners started with port 0 share within this JVM, so that addresses read once stay right. */
    private static int sharedPort;
    private Map<String, String> texts;

    public static void main(String[] args) throws Exception {
        String product = args.length > 0 ? args[0] : "jira";
        HostRunner runner = start(product, Integer.getInteger("host.port", 2990), Map.of());
        System.out.println("Host stand-in for " + product + " runs at " + runner.baseUrl()
                + " (sign in as admin/admin); identity provider at " + runner.rootUrl() + "/idp/metadata");
        runner.server.join();
    }

    /** Starts the runner; {@code replacements} (given from Java only, e.g. by tests) take the place of stand-in beans. */
    public static HostRunner start(String product, int port, Map<Class<?>, Object> replacements) throws Exception {
        HostRunner runner = new HostRunner(product, port, replacements);
        runner.run();
        return runner;
    }

    private HostRunner(String product, int port, Map<Class<?>, Object> replacements) throws Exception {
        this.product = product.toLowerCase(Locale.ROOT);
        this.replacements = replacements;
        this.descriptor = PluginDescriptor.read(Thread.currentThread().getContextClassLoader());
        this.server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("localhost");
        connector.setPort(port != 0 ? port : sharedPort());
        // the plug-ins take the maker's service and the marketplace addresses from these properties: point them at this runner
        System.getProperties().putIfAbsent("lanvirio.vendor.url", "http://localhost:" + connector.getPort() + "/vendor");
        System.getProperties().putIfAbsent("lanvirio.marketplace.url", "http://localhost:" + connector.getPort() + "/marketplace");
        server.addConnector(connector);
    }

    private static synchronized int sharedPort() throws java.io.IOException {
        if (sharedPort == 0) {
            try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
                sharedPort = socket.getLocalPort();
            }
        }
        return sharedPort;
    }

    public String rootUrl() {
        ServerConnector connector = (ServerConnector) server.getConnectors()[0];
        return "http://localhost:" + (connector.getLocalPort() > 0 ? connector.getLocalPort() : connector.getPort());
    }

    public String baseUrl() {
        return rootUrl() + "/" + product;
    }

    public void stop() throws Exception {
        state.shutdown();
        spring.close();
        server.stop();
    }

    /** A host service or a plug-in component, by type. */
    public <T> T bean(Class<T> type) {
        Object service = services.get(type);
        return service != null ? type.cast(service) : spring.getBean(type);
    }

    /** Offers a host service to the plug-in under each of the given types, unless the caller replaced it. */
    public void service(Object instance, Class<?>... types) {
        for (Class<?> type : types) {
            Object chosen = replacements.getOrDefault(type, instance);
            services.put(type, chosen);
            spring.getBeanFactory().registerResolvableDependency(type, chosen);
            host.published(type, chosen);
        }
    }

    private void run() throws Exception {
        // the stand-ins run first, so that what the plug-in calls while it is installed reaches them
        ContextHandlerCollection contexts = new ContextHandlerCollection();
        ServletContextHandler idp = new ServletContextHandler();
        idp.setContextPath("/idp");
        idp.addServlet(new ServletHolder(new IdpStandIn()), "/*");
        ServletContextHandler vendor = new ServletContextHandler();
        vendor.setContextPath("/vendor");
        vendor.addServlet(new ServletHolder(new VendorStandIn()), "/*");
        contexts.addHandler(idp.get());
        ServletContextHandler marketplace = new ServletContextHandler();
        marketplace.setContextPath("/marketplace");
        marketplace.addServlet(new ServletHolder(new Marketplace()), "/download/apps/*");
        contexts.addHandler(vendor.get());
        contexts.addHandler(marketplace.get());
        server.setHandler(contexts);
        server.start();
        host = Host.create(product, this);
        AnnotationConfigUtils.registerAnnotationConfigProcessors(spring);
        host.registerServices();
        for (PluginDescriptor.Module component : descriptor.components) {
            spring.registerBean(component.get("key"), Class.forName(component.get("class")));
        }
        if (!host.scanPackage().isEmpty()) {
            ClassPathBeanDefinitionScanner scanner = new ClassPathBeanDefinitionScanner(spring, false);
            scanner.addIncludeFilter(new AnnotationTypeFilter(org.springframework.stereotype.Component.class));
            scanner.addIncludeFilter(new AnnotationTypeFilter(javax.inject.Named.class));
            scanner.addIncludeFilter(new AnnotationTypeFilter(jakarta.inject.Named.class));
            scanner.scan(host.scanPackage());
        }
        spring.refresh();
        host.started();
        org.eclipse.jetty.server.Handler context = host.context();
        contexts.addHandler(context);
        context.start();
    }

    /** The marketplace's app downloads: any app id answers an empty plug-in jar named after it. */
    static class Marketplace extends javax.servlet.http.HttpServlet {
        @Override
        protected void doGet(javax.servlet.http.HttpServletRequest request, javax.servlet.http.HttpServletResponse response)
                throws java.io.IOException {
            response.setContentType("application/java-archive");
            response.setHeader("Content-Disposition", "attachment; filename=\"app-" + request.getPathInfo().substring(1) + ".jar\"");
            new java.util.jar.JarOutputStream(response.getOutputStream(), new java.util.jar.Manifest()).close();
        }
    }

    /** Creates a plug-in class the host instantiates (servlet, filter, action): the component itself when it is one. */
    @SuppressWarnings("unchecked")
    public Object create(String className) throws ClassNotFoundException {
        Class<Object> type = (Class<Object>) Class.forName(className);
        return spring.getBeanProvider(type).getIfAvailable(() -> spring.getAutowireCapableBeanFactory().createBean(type));
    }

    /** Registers the plug-in's servlets under /plugins/servlet, its web-resources and its filters by location, then weight. */
    public void addPluginModules(ServletContextHandler context) throws Exception {
        addPluginModules(context, Map.of());
    }

    /** As above; the host's own filters, by location, run on every path before the plug-in's filters of that location. */
    public void addPluginModules(ServletContextHandler context, Map<String, Filter> hostFilters) throws Exception {
        for (PluginDescriptor.Module servlet : descriptor.servlets) {
            ServletHolder holder = new ServletHolder((Servlet) create(servlet.get("class")));
            for (String pattern : servlet.urlPatterns) {
                context.addServlet(holder, "/plugins/servlet" + pattern);
            }
        }
        context.addServlet(new ServletHolder(new WebResources()), RESOURCES + "*");
        int next = 0; // the next location whose host filter is still to be added
        for (PluginDescriptor.Module filter : filters()) {
            for (int at = LOCATIONS.indexOf(filter.get("location")); next <= at; next++) {
                addHostFilter(context, hostFilters.get(LOCATIONS.get(next)));
            }
            FilterHolder holder = new FilterHolder((Filter) create(filter.get("class")));
            for (String pattern : filter.urlPatterns) {
                context.addFilter(holder, pattern, EnumSet.of(DispatcherType.REQUEST));
            }
        }
        for (; next < LOCATIONS.size(); next++) {
            addHostFilter(context, hostFilters.get(LOCATIONS.get(next)));
        }
    }

    /** The script tags of the plug-in's web-resources of this context, as the host puts them on its pages. */
    public String scripts(String contextPath, String context) {
        StringBuilder tags = new StringBuilder();
        for (PluginDescriptor.Module module : descriptor.webResources) {
            if (context.equals(module.get("context"))) {
                module.resources.keySet().forEach(name -> tags.append("<script src='").append(contextPath).append(RESOURCES)
                        .append(descriptor.key).append(':').append(module.get("key")).append('/').append(name).append("'></script>"));
            }
        }
        return tags.toString();
    }

    /** Serves the files of the plug-in's web-resources from its classpath. */
    private class WebResources extends javax.servlet.http.HttpServlet {
        @Override
        protected void doGet(javax.servlet.http.HttpServletRequest request, javax.servlet.http.HttpServletResponse response)
                throws java.io.IOException {
            String path = request.getPathInfo().substring(1);
            String module = StringUtils.substringBetween(path, ":", "/"), name = StringUtils.substringAfter(path, "/");
            String location = descriptor.webResources.stream().filter(m -> m.get("key").equals(module))
                    .map(m -> m.resources.get(name)).filter(java.util.Objects::nonNull).findFirst().orElse("");
            java.io.InputStream in = location.isEmpty() ? null : getClass().getClassLoader().getResourceAsStream(location);
            if (in == null) {
                response.sendError(404);
                return;
            }
            response.setContentType(java.net.URLConnection.guessContentTypeFromName(name));
            try (in) {
                in.transferTo(response.getOutputStream());
            }
        }
    }

    /** The plug-in's filters in the order the host runs them: by location, then weight. */
    List<PluginDescriptor.Module> filters() {
        return descriptor.filters.stream().sorted(Comparator.comparingInt((PluginDescriptor.Module f) ->
                LOCATIONS.indexOf(f.get("location"))).thenComparingInt(PluginDescriptor.Module::weight)).toList();
    }

    private static void addHostFilter(ServletContextHandler context, Filter filter) {
        if (filter != null) {
            context.addFilter(new FilterHolder(filter), "/*", EnumSet.of(DispatcherType.REQUEST));
        }
    }

    /** The plug-in's i18n texts, from the descriptor's i18n resources, read once. */
    public synchronized Map<String, String> texts() {
        if (texts == null) {
            Map<String, String> read = new LinkedHashMap<>();
            for (String location : descriptor.i18n) {
                java.util.Properties properties = new java.util.Properties();
                try (java.io.InputStream in = getClass().getClassLoader().getResourceAsStream(location.replace('.', '/') + ".properties")) {
                    if (in != null) {
                        properties.load(new java.io.InputStreamReader(in, java.nio.charset.StandardCharsets.UTF_8));
                    }
                } catch (java.io.IOException e) {
                    throw new IllegalStateException(e);
                }
                properties.forEach((k, v) -> read.put((String) k, (String) v));
            }
            texts = java.util.Collections.unmodifiableMap(read);
        }
        return texts;
    }
}
