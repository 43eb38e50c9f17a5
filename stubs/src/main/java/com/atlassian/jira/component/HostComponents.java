// Stand-in for the host's API (issue tracker): only the members this project calls.
package com.atlassian.jira.component;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The registry behind ComponentAccessor's static look-ups: the host runner registers its components here. */
public final class HostComponents {

    private static final Map<Class<?>, Object> COMPONENTS = new ConcurrentHashMap<>();

    private HostComponents() {
    }

    public static <T> void register(Class<T> type, T component) {
        COMPONENTS.put(type, component);
    }

    public static <T> T get(Class<T> type) {
        return type.cast(COMPONENTS.get(type));
    }

    public static void clear() {
        COMPONENTS.clear();
    }
}
