// Stand-in for the host's API (identity server): only the members this project calls.
package com.atlassian.crowd.embedded.api;

import java.util.Map;
import java.util.Set;

public interface Directory {
    Long getId();

    String getName();

    DirectoryType getType();

    boolean isActive();

    Map<String, String> getAttributes();

    Set<OperationType> getAllowedOperations();
}
