// Stand-in for the host's API (identity server): only the members this project calls.
package com.atlassian.crowd.model.user;

/** A user as a directory holds it. */
public interface User extends com.atlassian.crowd.embedded.api.User {
}
