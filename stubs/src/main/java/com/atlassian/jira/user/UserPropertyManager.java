// Stand-in for the host's API (issue tracker): only the members this project calls.
package com.atlassian.jira.user;

import com.opensymphony.module.propertyset.PropertySet;

public interface UserPropertyManager {

    PropertySet getPropertySet(ApplicationUser user);
}
