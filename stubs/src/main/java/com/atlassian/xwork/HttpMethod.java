// Stand-in for the host's API (wiki): only the members this project calls.
package com.atlassian.xwork;

public enum HttpMethod {
    GET, POST
}
