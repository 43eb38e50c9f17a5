// Stand-in for the plug-in maker's web services, served by the host runner under /vendor: customer accounts (check,
// create, fetch), one-time codes (send, validate), and notification, contact and feedback mail, kept in memory.
// Every licence and trial call is refused; any other path is not found (404).
package com.lanvirio.sso.saml.host;

import org.json.JSONObject;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * service lower-cases the path, parses the body as JSON only when it starts with a brace, tests
 * the path against each branch in turn and always writes one JSON object back; customers are keyed
 * by lower-cased e-mail, and both maps are static, so they outlive any one servlet instance.
 */
public class VendorStandIn extends HttpServlet {
    /** Every message received, as "path body", for a person or a test to read; sent one-time codes are among them. */
    public static final List<String> RECEIVED = new CopyOnWriteArrayList<>();
    private static final Map<String, JSONObject> CUSTOMERS = new ConcurrentHashMap<>();
    /** Transaction id -> the one-time code sent for it. */
    private static final Map<String, String> CODES = new ConcurrentHashMap<>();
    private static final SecureRandom RANDOM = new SecureRandom();

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String path = String.valueOf(request.getPathInfo()).toLowerCase(Locale.ROOT);
        String body = new String(request.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        JSONObject in = body.trim().startsWith("{") ? new JSONObject(body) : new JSONObject();
        JSONObject out = new JSONObject();
        response.setContentType("application/json");
        if (path.contains("licen") || path.contains("trial") || path.contains("backupcode")) {
            RECEIVED.add(path + " " + body);
            response.setStatus(HttpServletResponse.SC_FORBIDDEN);
            out.put("status", "ERROR").put("message", "The licence service refuses this request.");
        } else if (path.endsWith("/customer/exists")) {
            out.put("exists", CUSTOMERS.containsKey(in.optString("email").toLowerCase(Locale.ROOT)));
        } else if (path.endsWith("/customer/create")) {
            String email = in.optString("email").toLowerCase(Locale.ROOT);
            if (email.isEmpty() || CUSTOMERS.containsKey(email)) {
                out.put("error", email.isEmpty() ? "An e-mail address is needed." : "This customer already exists.");
            } else {
                in.put("customerId", String.valueOf(100000 + CUSTOMERS.size())).put("apiKey", UUID.randomUUID().toString())
                        .put("tokenKey", UUID.randomUUID().toString().replace("-", "").substring(0, 16));
                CUSTOMERS.put(email, in);
                out = customer(in);
            }
        } else if (path.endsWith("/customer/fetch")) {
            JSONObject customer = CUSTOMERS.get(in.optString("email").toLowerCase(Locale.ROOT));
            if (customer == null || !customer.optString("password").equals(in.optString("password"))) {
                out.put("error", "Invalid user name or password.");
            } else {
                out = customer(customer);
            }
        } else if (path.endsWith("/otp/send")) {
            String txId = UUID.randomUUID().toString(), code = String.format("%06d", RANDOM.nextInt(1000000));
            CODES.put(txId, code);
            RECEIVED.add(path + " to " + in.optString("email") + ": one-time code " + code + " (txId " + txId + ")");
            out.put("txId", txId);
        } else if (path.endsWith("/otp/validate")) {
            String code = CODES.get(in.optString("txId"));
            out.put("valid", code != null && code.equals(in.optString("token")));
        } else if (path.endsWith("/notify/send")) {
            RECEIVED.add(path + " " + body);
            out.put("status", "SUCCESS");
        } else {
            response.setStatus(HttpServletResponse.SC_NOT_FOUND);
            out.put("status", "ERROR").put("message", "No such service: " + path);
        }
        response.getWriter().write(out.toString());
    }

    private static JSONObject customer(JSONObject customer) {
        JSONObject out = new JSONObject();
        for (String key : new String[]{"customerId", "email", "apiKey", "tokenKey"}) {
            out.put(key, customer.optString(key));
        }
        return out;
    }
}
