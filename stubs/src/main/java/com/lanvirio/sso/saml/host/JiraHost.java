// Host runner, issue tracker: a stand-in for the host product. It offers the host's services, the plug-in's modules,
// its webwork actions at *.jspa, and the host's own pages: login form, logout, dashboard and the apps (licence) page.
package com.lanvirio.sso.saml.host;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jetty.ee8.servlet.FilterHolder;
import org.eclipse.jetty.ee8.servlet.ServletContextHandler;
import org.eclipse.jetty.ee8.servlet.ServletHolder;
import org.eclipse.jetty.server.Handler;
import webwork.action.ServletActionContext;
import webwork.multipart.MultiPartRequestWrapper;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.MultipartConfigElement;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * Builds the host's servlet context under /jira and seeds the directory with an admin user and the
 * two admin groups before it registers the shared and issue-tracker services. Each request first
 * passes a filter that stores it in Host.REQUEST and the webwork action context and restores the
 * session login, then clears those holders once the chain returns. Requests for *.jspa go to
 * Actions, which finds a plug-in action by alias or by simple class name and calls execute, or do
 * plus the capitalized command; the host's own pages go to Pages.
 */
class JiraHost extends Host {
    JiraHost(HostRunner runner) {
        super(runner);
    }

    @Override
    void registerServices() {
        runner.state.adminGroups.add("jira-system-administrators");
        runner.state.adminGroups.add("jira-administrators");
        runner.state.addUser("admin", "admin", "Administrator", "admin@localhost", "jira-system-administrators",
                "jira-administrators", "jira-software-users");
        SharedServices.registerShared(runner);
        JiraServices.register(runner);
    }

    /** ComponentAccessor reaches every host service. */
    @Override
    @SuppressWarnings("unchecked")
    void published(Class<?> type, Object instance) {
        com.atlassian.jira.component.HostComponents.register((Class<Object>) type, instance);
    }

    @Override
    Handler context() throws Exception {
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.setContextPath("/jira");
        context.getSessionHandler().setMaxInactiveInterval(30 * 60); // the host's default session timeout
        Filter current = (request, response, chain) -> {
            Host.REQUEST.set((HttpServletRequest) request);
            ServletActionContext.setRequest((HttpServletRequest) request);
            ServletActionContext.setResponse((HttpServletResponse) response);
            SessionAuthenticator.installed().restore((HttpServletRequest) request, (HttpServletResponse) response);
            try {
                chain.doFilter(request, response);
            } finally {
                Host.REQUEST.remove();
                ServletActionContext.setRequest(null);
                ServletActionContext.setResponse(null);
            }
        };
        context.addFilter(new FilterHolder(current), "/*", EnumSet.of(DispatcherType.REQUEST));
        runner.addPluginModules(context);
        context.addServlet(new ServletHolder(new Pages()), "/login.jsp");
        context.addServlet(new ServletHolder(new Pages()), "/logout");
        context.addServlet(new ServletHolder(new Pages()), "/plugins/servlet/upm/*");
        context.addServlet(new ServletHolder(new Pages()), "/");
        ServletHolder actions = new ServletHolder(new Actions());
        actions.getRegistration().setMultipartConfig(new MultipartConfigElement(System.getProperty("java.io.tmpdir")));
        context.addServlet(actions, "*.jspa");
        return context.get();
    }

    /** The host's own pages: login form, logout, dashboard, and the apps page that shows the plug-in's licence. */
    private class Pages extends HttpServlet {
        @Override
        protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
            String path = request.getServletPath() + StringUtils.defaultString(request.getPathInfo());
            String base = request.getContextPath();
            if (path.equals("/login.jsp")) {
                String destination = StringUtils.defaultIfBlank(request.getParameter("os_destination"), "/secure/Dashboard.jspa");
                if ("POST".equals(request.getMethod()) && SessionAuthenticator.installed().login(request, response,
                        request.getParameter("os_username"), request.getParameter("os_password"))) {
                    if (runner.state.isAdmin(runner.state.user(request.getParameter("os_username")))) {
                        request.getSession().setAttribute(SharedServices.webSudoAttribute(runner.product), System.currentTimeMillis());
                    }
                    response.sendRedirect(destination.startsWith("/") ? base + destination : destination);
                    return;
                }
                page(response, "Log in", loginForm("POST".equals(request.getMethod()), base + "/login.jsp", "os_destination",
                        destination, "os_username", "os_password") + runner.scripts(base, "login"));
            } else if (path.equals("/logout")) {
                logout(request, response);
            } else if (path.startsWith("/plugins/servlet/upm")) {
                page(response, "Manage apps", licence());
            } else {
                dashboard(request, response);
            }
        }
    }

    private void dashboard(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String base = request.getContextPath();
        page(response, "Dashboard", dashboard(Host.currentUserName(), base + "/login.jsp", base + "/secure/Logout!default.jspa"));
    }

    private void logout(HttpServletRequest request, HttpServletResponse response) throws IOException {
        SessionAuthenticator.installed().endSession(request, response);
        page(response, "Logged out", loggedOut(request.getContextPath() + "/login.jsp"));
    }

    /** The host's action framework: finds the action by alias, binds the parameters, runs the command, renders the view. */
    private class Actions extends HttpServlet {
        @Override
        protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
            String name = StringUtils.removeEnd(StringUtils.substringAfterLast(request.getServletPath(), "/"), ".jspa");
            String alias = StringUtils.substringBefore(name, "!");
            String command = name.contains("!") ? StringUtils.substringAfter(name, "!") : null;
            if (alias.equals("Dashboard")) {
                dashboard(request, response);
                return;
            }
            if (alias.equals("Logout")) {
                logout(request, response);
                return;
            }
            PluginDescriptor.Module module = runner.descriptor.actions.stream()
                    .filter(a -> alias.equals(a.get("alias")) || alias.equals(StringUtils.substringAfterLast(a.get("name"), ".")))
                    .findFirst().orElse(null);
            if (module == null) {
                response.sendError(404);
                return;
            }
            // Every plug-in action here sends an anonymous caller to the login form, whereas the
            // host lets an action without roles-required run anonymously and leaves any check to
            // the action itself.
            if (Host.currentUserName() == null) {
                String destination = request.getServletPath() + (request.getQueryString() == null ? "" : "?" + request.getQueryString());
                response.sendRedirect(request.getContextPath() + "/login.jsp?os_destination="
                        + java.net.URLEncoder.encode(destination, "UTF-8"));
                return;
            }
            try {
                HttpServletRequest actionRequest = multipart(request);
                ServletActionContext.setRequest(actionRequest);
                Object action = runner.create(module.get("name"));
                bind(action, actionRequest);
                String method = command == null ? "execute" : "do" + StringUtils.capitalize(command);
                Object result = action.getClass().getMethod(method).invoke(action);
                renderResult(action, module.views.get(String.valueOf(result)), runner.texts(), actionRequest, response);
            } catch (InvocationTargetException e) {
                throw new IOException(e.getCause());
            } catch (Exception e) {
                throw new IOException(e);
            }
        }

        private HttpServletRequest multipart(HttpServletRequest request) throws Exception {
            if (!StringUtils.startsWithIgnoreCase(request.getContentType(), "multipart/form-data")) {
                return request;
            }
            Map<String, File> files = new HashMap<>();
            for (Part part : request.getParts()) {
                if (part.getSubmittedFileName() != null) {
                    File file = File.createTempFile("upload", "-" + new File(part.getSubmittedFileName()).getName());
                    Files.copy(part.getInputStream(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    files.put(part.getName(), file);
                }
            }
            return new MultiPartRequestWrapper(request, files);
        }
    }
}
