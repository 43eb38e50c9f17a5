// Stand-in for the host's API (wiki): only the members this project calls.
package com.atlassian.user;

import java.security.Principal;

public interface User extends Principal {
    String getEmail();

    String getFullName();
}
