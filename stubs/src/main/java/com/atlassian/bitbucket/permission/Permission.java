// Stand-in for the host's API (git server): only the members this project calls.
package com.atlassian.bitbucket.permission;

public enum Permission {
    LICENSED_USER,
    SYS_ADMIN
}
