// Stand-in for the host's API: only the members this project calls.
package com.atlassian.plugin;

public interface PluginController {
    void installPlugins(PluginArtifact... artifacts);
}
