// Stand-in for the host's API (wiki): only the members this project calls.
package com.atlassian.spring.container;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Host components by name; the host runner registers them. */
public final class ContainerManager {
    private static final Map<String, Object> COMPONENTS = new ConcurrentHashMap<>();

    private ContainerManager() {
    }

    public static Object getComponent(String key) {
        return COMPONENTS.get(key);
    }

    public static void registerComponent(String key, Object component) {
        COMPONENTS.put(key, component);
    }
}
