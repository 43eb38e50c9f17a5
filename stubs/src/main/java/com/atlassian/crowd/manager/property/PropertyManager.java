// Stand-in for the host's API (identity server): only the members this project calls.
package com.atlassian.crowd.manager.property;

import com.atlassian.crowd.model.authentication.CookieConfiguration;

public interface PropertyManager {
    CookieConfiguration getCookieConfiguration();

    /** The number of users the host's licence allows. */
    int getCurrentLicenseResourceTotal();
}
