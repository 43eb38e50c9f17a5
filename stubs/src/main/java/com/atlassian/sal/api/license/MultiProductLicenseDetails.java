// Stand-in for the host's API: only the members this project calls.
package com.atlassian.sal.api.license;

import java.util.Set;

public interface MultiProductLicenseDetails {
    String getServerId();

    boolean isDataCenter();

    Set<ProductLicense> getProductLicenses();
}
