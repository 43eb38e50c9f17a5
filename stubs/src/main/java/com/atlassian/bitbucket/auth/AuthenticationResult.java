// Stand-in for the host's API (git server): only the members this project calls.
package com.atlassian.bitbucket.auth;

import com.atlassian.bitbucket.user.ApplicationUser;

public class AuthenticationResult {
    private final ApplicationUser user;

    private AuthenticationResult(ApplicationUser user) {
        this.user = user;
    }

    /** Read by the host runner. */
    public ApplicationUser getUser() {
        return user;
    }

    public static class Builder {
        private final ApplicationUser user;

        public Builder(ApplicationUser user) {
            this.user = user;
        }

        public AuthenticationResult build() {
            return new AuthenticationResult(user);
        }
    }
}
