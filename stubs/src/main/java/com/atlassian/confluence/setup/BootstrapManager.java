// Stand-in for the host's API (wiki): only the members this project calls.
package com.atlassian.confluence.setup;

import java.io.File;

public interface BootstrapManager {
    File getLocalHome();
}
