// Stand-in for the host's API (wiki): only the members this project calls.
package com.atlassian.confluence.spaces;

public interface Space {
    String getName();
}
