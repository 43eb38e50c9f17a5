// Stand-in for the plug-in maker's web services (customer account, one-time code, contact and feedback mail, licence
// fetch), served by the host runner under /vendor. Messages are kept and answered as received; every licence and
// trial call is refused.
package com.lanvirio.sso.saml.host;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VendorStandIn extends HttpServlet {
    /** Every message received, as "path body", for a person or a test to read. */
    public static final List<String> RECEIVED = new CopyOnWriteArrayList<>();

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String path = String.valueOf(request.getPathInfo()).toLowerCase(java.util.Locale.ROOT);
        RECEIVED.add(path + " " + new String(request.getInputStream().readAllBytes(), java.nio.charset.StandardCharsets.UTF_8));
        response.setContentType("application/json");
        if (path.contains("licen") || path.contains("trial")) {
            response.setStatus(HttpServletResponse.SC_FORBIDDEN);
            response.getWriter().write("{\"status\":\"ERROR\",\"message\":\"The licence service refuses this request.\"}");
        } else {
            response.getWriter().write("{\"status\":\"SUCCESS\"}");
        }
    }
}
