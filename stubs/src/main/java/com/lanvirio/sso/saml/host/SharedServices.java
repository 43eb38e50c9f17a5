// Host runner (stand-in for the host products): the host services that several products share (settings, scheduling,
// users, login and web sudo, licences, plug-ins, templates, entities, events, the embedded user directory), in memory
// over the runner's HostState.
package com.lanvirio.sso.saml.host;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.crowd.embedded.api.CrowdDirectoryService;
import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.DefaultPluginArtifactFactory;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.PluginArtifact;
import com.atlassian.plugin.PluginController;
import com.atlassian.plugin.PluginInformation;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.component.ComponentLocator;
import com.atlassian.sal.api.license.LicenseHandler;
import com.atlassian.sal.api.license.MultiProductLicenseDetails;
import com.atlassian.sal.api.license.ProductLicense;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.sal.api.scheduling.PluginScheduler;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserRole;
import com.atlassian.sal.api.websudo.WebSudoManager;
import com.atlassian.sal.api.websudo.WebSudoSessionException;
import com.atlassian.sal.api.xsrf.XsrfTokenAccessor;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.atlassian.templaterenderer.velocity.one.six.VelocityTemplateRenderer;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * registerShared builds each service over the runner's HostState, descriptor and product name and
 * passes it to offer, which registers it with the runner under every type given and then puts the
 * runner's bean for each of those types behind ComponentLocator.
 */
public final class SharedServices {
    /** The host's version and build number, as its application properties give them. */
    public static final String VERSION = "6.0.0";
    public static final String BUILD_NUMBER = "1";
    /** The session attribute holding the XSRF token. */
    public static final String XSRF_TOKEN = "host.xsrf.token";

    private SharedServices() {
    }

    /** The session attribute that marks a web sudo (admin) session; the host page that signs an admin in sets it. */
    public static String webSudoAttribute(String product) {
        return product + ".websudo.timestamp";
    }

    /** Offers the shared host services to the plug-in and behind ComponentLocator. */
    public static void registerShared(HostRunner runner) {
        HostState state = runner.state;
        offer(runner, (PluginSettingsFactory) () -> settings(state.settings("")), PluginSettingsFactory.class);
        offer(runner, new HostScheduler(state.scheduler), PluginScheduler.class, SchedulerService.class);
        offer(runner, "crowd".equals(runner.product) ? new CrowdHost.Users(state) : new HostUserManager(state), UserManager.class);
        offer(runner, new Login(runner), LoginUriProvider.class, WebSudoManager.class);
        offer(runner, new ApplicationProperties() {
            @Override
            public String getVersion() {
                return VERSION;
            }

            @Override
            public String getBuildNumber() {
                return BUILD_NUMBER;
            }

            @Override
            public String getBaseUrl() {
                return runner.baseUrl();
            }
        }, ApplicationProperties.class);
        offer(runner, new I18nResolver() {
        }, I18nResolver.class);
        offer(runner, licenseHandler(), LicenseHandler.class);
        offer(runner, (XsrfTokenAccessor) (request, response, create) -> {
            jakarta.servlet.http.HttpSession session = request.getSession(create);
            if (session != null && create && session.getAttribute(XSRF_TOKEN) == null) {
                session.setAttribute(XSRF_TOKEN, UUID.randomUUID().toString());
            }
            return session == null ? null : (String) session.getAttribute(XSRF_TOKEN);
        }, XsrfTokenAccessor.class);
        offer(runner, new PluginLicenseManager() {
            @Override
            public Option<PluginLicense> getLicense() {
                // Always none in this stub, so the plug-in never sees a licence of its own, unlike
                // UPM, which gives the installed licence when the plug-in has one.
                return Option.none();
            }

            @Override
            public String getPluginKey() {
                return runner.descriptor.key;
            }
        }, PluginLicenseManager.class);
        offer(runner, new Plugins(runner.descriptor), PluginAccessor.class, PluginController.class);
        offer(runner, new DefaultPluginArtifactFactory(), DefaultPluginArtifactFactory.class);
        offer(runner, new VelocityTemplateRenderer(), TemplateRenderer.class, VelocityTemplateRenderer.class);
        offer(runner, new HostActiveObjects(), ActiveObjects.class);
        offer(runner, (EventPublisher) event -> runner.spring.publishEvent(event), EventPublisher.class);
        HostDirectoryManager directories = new HostDirectoryManager(state);
        offer(runner, directories, DirectoryManager.class);
        offer(runner, new HostCrowdService(state, directories), CrowdService.class, CrowdDirectoryService.class);
    }

    @SuppressWarnings("unchecked")
    static void offer(HostRunner runner, Object instance, Class<?>... types) {
        runner.service(instance, types);
        for (Class<?> type : types) {
            ComponentLocator.register((Class<Object>) type, runner.bean(type));
        }
    }

    /** Plug-in settings over one store of HostState; lists and maps go in and come out as copies, as from a store. */
    static PluginSettings settings(Map<String, Object> store) {
        return new PluginSettings() {
            @Override
            public Object get(String key) {
                synchronized (store) {
                    return copy(store.get(key));
                }
            }

            @Override
            public Object put(String key, Object value) {
                synchronized (store) {
                    return store.put(key, copy(value));
                }
            }

            @Override
            public Object remove(String key) {
                synchronized (store) {
                    return store.remove(key);
                }
            }
        };
    }

    private static Object copy(Object value) {
        return value instanceof List ? new ArrayList<>((List<?>) value)
                : value instanceof Map ? new LinkedHashMap<>((Map<?, ?>) value) : value;
    }

    /** The host's own licence: one evaluation licence of a server (not data center) install, without a user limit. */
    private static LicenseHandler licenseHandler() {
        // A fresh random id on each call, grouped in fours, e.g. ABCD1234EF567890 becomes
        // ABCD-1234-EF56-7890; a host's server id instead stays the same for its install.
        String hex = UUID.randomUUID().toString().replace("-", "").substring(0, 16).toUpperCase(Locale.ROOT);
        String serverId = hex.replaceAll("(.{4})(?!$)", "$1-");
        MultiProductLicenseDetails evaluation = new MultiProductLicenseDetails() {
            @Override
            public String getServerId() {
                return serverId;
            }

            @Override
            public boolean isDataCenter() {
                return false;
            }

            @Override
            public Set<ProductLicense> getProductLicenses() {
                return Set.of(() -> -1);
            }
        };
        return new LicenseHandler() {
            @Override
            public String getServerId() {
                return serverId;
            }

            @Override
            public Collection<MultiProductLicenseDetails> getAllProductLicenses() {
                return List.of(evaluation);
            }
        };
    }

    /** The host's login page, and web sudo: an admin session is a session attribute set when an admin signs in. */
    static final class Login implements LoginUriProvider, WebSudoManager {
        private final HostRunner runner;

        Login(HostRunner runner) {
            this.runner = runner;
        }

        private String loginUrl(String destination) {
            return runner.baseUrl() + ("bitbucket".equals(runner.product) ? "/login?next="
                    : "crowd".equals(runner.product) ? "/console/login.action?next="
                    : "confluence".equals(runner.product) ? "/login.action?os_destination=" : "/login.jsp?os_destination=")
                    + URLEncoder.encode(destination, StandardCharsets.UTF_8);
        }

        @Override
        public URI getLoginUri(URI returnUri) {
            return URI.create(loginUrl(returnUri.toString()));
        }

        @Override
        public URI getLoginUriForRole(URI returnUri, UserRole role) {
            return getLoginUri(returnUri);
        }

        @Override
        public void willExecuteWebSudoRequest(HttpServletRequest request) throws WebSudoSessionException {
            HttpSession session = request.getSession(false);
            // Only the attribute's presence counts here, so the web sudo session never lapses; a
            // host's web sudo session ends after its timeout.
            if (session == null || session.getAttribute(webSudoAttribute(runner.product)) == null) {
                throw new WebSudoSessionException();
            }
        }

        @Override
        public void enforceWebSudoProtection(HttpServletRequest request, HttpServletResponse response) {
            String query = request.getQueryString();
            try {
                // Sends to the ordinary login page with the current URL as destination, where a
                // host sends to its own page that asks for the password again.
                response.sendRedirect(loginUrl(request.getRequestURL() + (query == null ? "" : "?" + query)));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    /** The host's plug-ins: only this plug-in is installed; an artifact handed in is recorded, not installed. */
    public static final class Plugins implements PluginAccessor, PluginController {
        public final List<PluginArtifact> received = new CopyOnWriteArrayList<>();
        private final PluginDescriptor descriptor;

        Plugins(PluginDescriptor descriptor) {
            this.descriptor = descriptor;
        }

        @Override
        public Plugin getPlugin(String key) {
            return !isPluginEnabled(key) ? null : new Plugin() {
                @Override
                public String getName() {
                    return descriptor.name;
                }

                @Override
                public PluginInformation getPluginInformation() {
                    return new PluginInformation(descriptor.version);
                }
            };
        }

        @Override
        public boolean isPluginEnabled(String key) {
            return descriptor.key.equals(key);
        }

        @Override
        public void installPlugins(PluginArtifact... artifacts) {
            received.addAll(List.of(artifacts));
        }
    }
}
