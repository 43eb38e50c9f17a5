// Stand-in for the host's API (wiki): only the members this project calls.
package com.atlassian.core.filters;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** Request and response of the current thread; the host runner sets them per request. */
public final class ServletContextThreadLocal {
    private static final ThreadLocal<HttpServletRequest> REQUEST = new ThreadLocal<>();
    private static final ThreadLocal<HttpServletResponse> RESPONSE = new ThreadLocal<>();

    private ServletContextThreadLocal() {
    }

    public static HttpServletRequest getRequest() {
        return REQUEST.get();
    }

    public static HttpServletResponse getResponse() {
        return RESPONSE.get();
    }

    public static void setRequest(HttpServletRequest request) {
        REQUEST.set(request);
    }

    public static void setResponse(HttpServletResponse response) {
        RESPONSE.set(response);
    }
}
