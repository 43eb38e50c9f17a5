// Stand-in for the host's API: only the members this project calls.
package com.atlassian.plugin;

import java.io.File;
import java.net.URI;

public class DefaultPluginArtifactFactory {
    public PluginArtifact create(URI artifactUri) {
        File file = new File(artifactUri);
        return () -> file;
    }
}
