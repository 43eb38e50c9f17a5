// Stand-in for the host's API (identity server): only the members this project calls.
package com.atlassian.crowd.model.group;

import com.atlassian.crowd.embedded.api.Group;

public class GroupTemplate implements Group {
    private final String name;
    private final long directoryId;

    public GroupTemplate(String name, long directoryId) {
        this.name = name;
        this.directoryId = directoryId;
    }

    @Override
    public String getName() {
        return name;
    }

    public long getDirectoryId() {
        return directoryId;
    }
}
