// Stand-in for the host's API: only the members this project calls.
package com.atlassian.plugin;

import java.io.File;

public interface PluginArtifact {
    File toFile();
}
