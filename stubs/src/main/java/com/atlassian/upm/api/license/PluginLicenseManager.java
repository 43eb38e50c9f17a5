// Stand-in for the host's API: only the members this project calls.
package com.atlassian.upm.api.license;

import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

public interface PluginLicenseManager {
    /** The marketplace licence of this plug-in; none when it has no licence. */
    Option<PluginLicense> getLicense();

    String getPluginKey();
}
