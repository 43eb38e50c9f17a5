/*
 * Builds, reads and expires servlet cookies, and sends outgoing GET and POST requests whose
 * response body comes back as a string. Each POST variant differs only in how it builds its
 * entity: a text body with a content type, a JSON object's text, or a UTF-8 URL-encoded form. All
 * three hand a request builder to execute, which opens its own client, applies any headers and
 * turns I/O or runtime failures into MoPluginException. The cookie helpers share no state and can
 * be called in any order. Two of the four cookie helpers also have overloads with the arguments in
 * the other order.
 */
package com.lanvirio.sso.saml.utils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.function.Supplier;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

import com.atlassian.json.jsonorg.JSONObject;
import com.lanvirio.sso.saml.MoPluginException;

/** Cookies and outgoing HTTP requests. A request that cannot be made is a MoPluginException with code UNKNOWN. */
public class MoHttpUtils {

    // ---- cookies ----

    /**
     * A cookie on path "/". {@code secure} marks it Secure, except when {@code url} (the page that
     * sets it) is plain http, where the browser would drop a Secure cookie.
     */
    public static Cookie createCookie(String url, String name, String value, boolean httpOnly, Boolean secure) {
        Cookie cookie = new Cookie(name, value);
        cookie.setPath("/");
        cookie.setHttpOnly(httpOnly);
        cookie.setSecure(Boolean.TRUE.equals(secure) && !StringUtils.startsWithIgnoreCase(url, "http:"));
        return cookie;
    }

    public static void addCookie(HttpServletResponse response, Cookie cookie) {
        response.addCookie(cookie);
    }

    public static Cookie getCookie(String name, HttpServletRequest request) {
        Cookie[] cookies = request.getCookies();
        // getCookies can return null when the request carries no cookies, so that case falls
        // through to null.
        if (cookies != null) {
            for (Cookie cookie : cookies) {
                // The first cookie with a matching name wins when the browser sends duplicates
                // from different paths.
                if (StringUtils.equals(cookie.getName(), name)) {
                    return cookie;
                }
            }
        }
        return null;
    }

    /**
     * Same lookup with the request first, for callers using that argument order.
     */
    public static Cookie getCookie(HttpServletRequest request, String name) {
        return getCookie(name, request);
    }

    /** Expires the cookie on path "/" and on the context path, the two paths the plug-ins set. */
    public static void clearCookie(String name, HttpServletRequest request, HttpServletResponse response) {
        // Nothing is written when the request has no such cookie, so clearing an absent cookie
        // adds no Set-Cookie header.
        if (getCookie(name, request) == null) {
            return;
        }
        expire(name, "/", response);
        // An empty or root context path would only repeat the "/" expiry, so a second cookie is
        // added only for a real context path such as "/jira".
        if (StringUtils.isNotEmpty(request.getContextPath()) && !"/".equals(request.getContextPath())) {
            expire(name, request.getContextPath(), response);
        }
    }

    private static void expire(String name, String path, HttpServletResponse response) {
        Cookie cookie = new Cookie(name, "");
        cookie.setPath(path);
        // Max age 0 tells the browser to delete the cookie at once; name and path must match the
        // stored cookie for it to be removed.
        cookie.setMaxAge(0);
        response.addCookie(cookie);
    }

    public static void clearCookie(HttpServletRequest request, HttpServletResponse response, String name) {
        clearCookie(name, request, response);
    }

    /** With remember-me the cookie lives for {@code sessionTimeout} ("HH:MM"); otherwise it ends with the browser session. */
    public static Cookie setCookieTimeInterval(Cookie cookie, Boolean rememberMe, String sessionTimeout) {
        // Negative max age makes a session cookie that ends when the browser closes.
        int maxAge = -1;
        if (Boolean.TRUE.equals(rememberMe)) {
            // "HH:MM" becomes seconds: "02:30" gives 2*3600 + 30*60 = 9000, "8" gives 28800, and a
            // blank value uses "05:00", which is 18000. Non-numeric parts throw
            // NumberFormatException.
            String[] parts = StringUtils.defaultIfBlank(sessionTimeout, "05:00").split(":");
            maxAge = Integer.parseInt(parts[0].trim()) * 3600 + (parts.length > 1 ? Integer.parseInt(parts[1].trim()) * 60 : 0);
        }
        cookie.setMaxAge(maxAge);
        return cookie;
    }

    // ---- outgoing requests ----

    public static String sendGetRequest(String url) {
        return execute(url, null, () -> new HttpGet(url));
    }

    public static String sendPostRequest(String url, String body, String contentType, HashMap<String, String> headers) {
        return execute(url, headers, () -> {
            HttpPost post = new HttpPost(url);
            // Only the MIME type of contentType is kept and the charset is forced to UTF-8, so
            // "application/json; charset=ISO-8859-1" is sent as application/json in UTF-8.
            post.setEntity(new StringEntity(body, ContentType.create(ContentType.parse(contentType).getMimeType(), StandardCharsets.UTF_8)));
            return post;
        });
    }

    public static String sendAuthPostRequestToOkta(String url, JSONObject body, String contentType, HashMap<String, String> headers) {
        // The JSON object is sent as its compact text through the plain POST path.
        return sendPostRequest(url, body.toString(), contentType, headers);
    }

    public static String sendAuthPostRequestToKeyCloak(String url, List<NameValuePair> form) {
        return execute(url, null, () -> {
            HttpPost post = new HttpPost(url);
            // The name/value pairs are sent as an application/x-www-form-urlencoded body in UTF-8.
            post.setEntity(new UrlEncodedFormEntity(form, StandardCharsets.UTF_8));
            return post;
        });
    }

    /** Returns the response body whatever the status code. */
    private static String execute(String url, HashMap<String, String> headers, Supplier<HttpRequestBase> requestBuilder) {
        // A new client built from the JVM's system properties (proxy and TLS settings) is opened
        // per call and closed by try-with-resources, so no connection is reused between calls.
        try (CloseableHttpClient client = HttpClients.createSystem()) {
            HttpRequestBase request = requestBuilder.get();
            if (headers != null) {
                // setHeader replaces any header of the same name, so a caller's Content-Type
                // overrides the one on the entity.
                headers.forEach(request::setHeader);
            }
            // The handler reads the body inside execute, so the connection is released; a missing
            // entity gives "", and 4xx or 5xx replies are returned like successes.
            return client.execute(request, response -> {
                HttpEntity entity = response.getEntity();
                return entity == null ? "" : EntityUtils.toString(entity, StandardCharsets.UTF_8);
            });
        } catch (IOException | RuntimeException e) {
            // Connection errors, bad URLs and content-type parse errors all end up here, with the
            // URL in the message.
            throw new MoPluginException(MoPluginException.PluginErrorCode.UNKNOWN,
                    "Could not connect to " + url + ": " + e.getMessage(), e);
        }
    }
}
