// Stand-in for the host's API (identity server): only the members this project calls.
package com.atlassian.crowd.model.application;

import com.atlassian.crowd.embedded.api.Directory;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface Application {
    String getName();

    /** Includes "applicationURL". */
    Map<String, String> getAttributes();

    Set<RemoteAddress> getRemoteAddresses();

    boolean isAuthenticationWithoutPasswordEnabled();

    /** The directories mapped to the application, in order. */
    List<Directory> getDirectories();
}
