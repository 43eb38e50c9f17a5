// Host runner (stand-in for the host products): the state every host keeps for the plug-in, in memory: its user
// directory (with an admin/admin system administrator), the plug-in settings store and the job scheduler.
package com.lanvirio.sso.saml.host;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public class HostState {
    public static class User {
        public final String name;
        public String password;
        public String displayName;
        public String email;
        public boolean active = true;
        public final Set<String> groups = new ConcurrentSkipListSet<>(String.CASE_INSENSITIVE_ORDER);
        public final Map<String, String> attributes = new ConcurrentHashMap<>();

        User(String name) {
            this.name = name;
        }
    }

    public final Map<String, User> users = new ConcurrentSkipListMap<>(String.CASE_INSENSITIVE_ORDER);
    public final Set<String> groups = new ConcurrentSkipListSet<>(String.CASE_INSENSITIVE_ORDER);
    /** The host's plug-in settings: global ones under "", others under their key. */
    public final Map<String, Map<String, Object>> settings = new ConcurrentHashMap<>();
    public final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(2, runnable -> {
        Thread thread = new Thread(runnable, "host-scheduler");
        thread.setDaemon(true);
        return thread;
    });

    /** The groups whose members are the host's administrators; the first is the system administrators' group. */
    public final java.util.List<String> adminGroups = new java.util.ArrayList<>();

    public boolean isAdmin(User user) {
        return user != null && adminGroups.stream().anyMatch(user.groups::contains);
    }

    public boolean isSystemAdmin(User user) {
        return user != null && !adminGroups.isEmpty() && user.groups.contains(adminGroups.get(0));
    }

    public User addUser(String name, String password, String displayName, String email, String... groupNames) {
        User user = new User(name);
        user.password = password;
        user.displayName = displayName;
        user.email = email;
        users.put(name, user);
        for (String group : groupNames) {
            groups.add(group);
            user.groups.add(group);
        }
        return user;
    }

    public User user(String name) {
        return name == null ? null : users.get(name);
    }

    public User authenticate(String name, String password) {
        User user = user(name);
        return user != null && user.active && user.password != null && user.password.equals(password) ? user : null;
    }

    public Map<String, Object> settings(String key) {
        return settings.computeIfAbsent(key == null ? "" : key, k -> new LinkedHashMap<>());
    }

    void shutdown() {
        scheduler.shutdownNow();
    }
}
