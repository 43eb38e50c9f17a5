// Stand-in for the host's API (identity server): only the members this project calls.
package com.atlassian.crowd.model.application;

import com.atlassian.crowd.embedded.api.Directory;

import java.util.ArrayList;
import java.util.List;

public final class Applications {
    private Applications() {
    }

    public static List<Directory> getActiveDirectories(Application application) {
        List<Directory> active = new ArrayList<>();
        for (Directory directory : application.getDirectories()) {
            if (directory.isActive()) {
                active.add(directory);
            }
        }
        return active;
    }
}
