// Stand-in for the host's API (wiki): only the members this project calls.
package com.atlassian.confluence.user;

/** The stand-in host offers neither public sign-up nor sign-up tokens. */
public class DefaultSignupManager {
    public boolean isPublicSignupPermitted() {
        return false;
    }

    public boolean canSignUpWith(String token) {
        return false;
    }
}
