// Stand-in for the host's API: only the members this project calls.
package com.atlassian.upm.api.license.entity;

public interface Contact {
    String getEmail();
}
