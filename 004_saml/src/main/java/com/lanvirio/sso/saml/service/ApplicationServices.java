/*
 * Answers whether the current remote user is a system administrator, using SAL's UserManager.
 */
package com.lanvirio.sso.saml.service;

import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;

/** The logged-in user's rights. */
public class ApplicationServices {

    private final UserManager userManager;

    public ApplicationServices(UserManager userManager) {
        this.userManager = userManager;
    }

    public boolean isSystemAdmin() {
        UserProfile user = userManager.getRemoteUser();
        // An anonymous request gives a null profile, which returns false before any key lookup.
        return user != null && userManager.isSystemAdmin(user.getUserKey());
    }
}
