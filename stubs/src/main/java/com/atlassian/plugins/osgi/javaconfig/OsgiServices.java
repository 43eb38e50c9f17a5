// Stand-in for the host's API (identity server): only the members this project calls.
package com.atlassian.plugins.osgi.javaconfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.springframework.beans.factory.FactoryBean;

/**
 * The host's service registry, kept in memory: the runner registers the host services before the
 * plug-in's configuration is built, and the plug-in's exports land here too.
 */
public final class OsgiServices {
    private static final Map<Class<?>, List<Object>> SERVICES = new ConcurrentHashMap<>();

    private OsgiServices() {
    }

    /** Publishes a service under an interface. */
    public static <T> void register(Class<T> type, T service) {
        SERVICES.computeIfAbsent(type, k -> new CopyOnWriteArrayList<>()).add(service);
    }

    /** Every service published under the interface, in the order registered. */
    public static <T> List<T> getServices(Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Object service : SERVICES.getOrDefault(type, List.of())) {
            found.add(type.cast(service));
        }
        return found;
    }

    /** The first service published under the interface. */
    public static <T> T importOsgiService(Class<T> type) {
        List<T> found = getServices(type);
        if (found.isEmpty()) {
            throw new IllegalStateException("No service registered for " + type.getName());
        }
        return found.get(0);
    }

    /**
     * Publishes the service under the given interfaces. The returned factory stands for the
     * registration handle (the host's type is OSGi's ServiceRegistration); it yields no object.
     */
    @SuppressWarnings("unchecked")
    public static <R> FactoryBean<R> exportOsgiService(Object service, ExportOptions options) {
        for (Class<?> type : options.getInterfaces()) {
            register((Class<Object>) type, service);
        }
        return new FactoryBean<R>() {
            @Override
            public R getObject() {
                return null;
            }

            @Override
            public Class<?> getObjectType() {
                return null;
            }
        };
    }
}
