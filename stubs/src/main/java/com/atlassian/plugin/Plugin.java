// Stand-in for the host's API: only the members this project calls.
package com.atlassian.plugin;

public interface Plugin {
    String getName();

    PluginInformation getPluginInformation();
}
