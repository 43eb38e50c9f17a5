// Stand-in for the host's API (wiki): only the members this project calls.
package com.atlassian.user;

/** Injected by the plug-in; it calls no member of it. */
public interface UserManager {
}
