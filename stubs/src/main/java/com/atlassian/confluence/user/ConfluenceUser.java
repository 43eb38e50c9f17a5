// Stand-in for the host's API (wiki): only the members this project calls.
package com.atlassian.confluence.user;

import com.atlassian.user.User;

public interface ConfluenceUser extends User {
}
