// Host runner (stand-in for the host products): what one host product does for the plug-in. Each product's part
// (its services, its own pages, how it serves actions) is a subclass; this class holds what they share.
package com.lanvirio.sso.saml.host;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.eclipse.jetty.server.Handler;
import org.springframework.beans.BeanWrapperImpl;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import java.io.IOException;
import java.io.Writer;
import java.util.Map;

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
        javax.servlet.http.HttpSession session = request == null ? null : request.getSession(false);
        Object user = session == null ? null : session.getAttribute(com.atlassian.seraph.auth.DefaultAuthenticator.LOGGED_IN_KEY);
        return user instanceof java.security.Principal ? ((java.security.Principal) user).getName() : null;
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

    /** After the plug-in's components are built: the host's start-up calls. */
    void started() throws Exception {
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
}
