// Stand-in for the host's API (git server): only the members this project calls.
package com.atlassian.bitbucket.server;

import java.net.URI;

public interface ApplicationPropertiesService {
    URI getBaseUrl();
}
