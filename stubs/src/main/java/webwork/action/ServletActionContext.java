// Stand-in for the host's API (issue tracker): only the members this project calls.
package webwork.action;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import webwork.multipart.MultiPartRequestWrapper;

/** The request being served by an action; the host sets it for the current thread. */
public class ServletActionContext {

    private static final ThreadLocal<HttpServletRequest> REQUEST = new ThreadLocal<>();
    private static final ThreadLocal<HttpServletResponse> RESPONSE = new ThreadLocal<>();

    public static HttpServletRequest getRequest() {
        return REQUEST.get();
    }

    public static HttpServletResponse getResponse() {
        return RESPONSE.get();
    }

    /** The current request when it is a multipart one, else null. */
    public static MultiPartRequestWrapper getMultiPartRequest() {
        HttpServletRequest request = REQUEST.get();
        return request instanceof MultiPartRequestWrapper ? (MultiPartRequestWrapper) request : null;
    }

    public static void setRequest(HttpServletRequest request) {
        REQUEST.set(request);
    }

    public static void setResponse(HttpServletResponse response) {
        RESPONSE.set(response);
    }
}
