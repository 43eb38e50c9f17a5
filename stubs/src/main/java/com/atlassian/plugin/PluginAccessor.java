// Stand-in for the host's API: only the members this project calls.
package com.atlassian.plugin;

public interface PluginAccessor {
    /** Null when no plug-in has this key. */
    Plugin getPlugin(String key);

    boolean isPluginEnabled(String key);
}
