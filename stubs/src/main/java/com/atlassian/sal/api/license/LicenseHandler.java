// Stand-in for the host's API: only the members this project calls.
package com.atlassian.sal.api.license;

import java.util.Collection;

public interface LicenseHandler {
    String getServerId();

    Collection<MultiProductLicenseDetails> getAllProductLicenses();
}
