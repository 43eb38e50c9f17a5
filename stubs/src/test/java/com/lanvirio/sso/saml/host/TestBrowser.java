/*
 * Stands in for a browser with plain HTTP calls and regular expressions, so it runs no script and
 * reads markup only as far as these patterns match.
 */
package com.lanvirio.sso.saml.host;

import java.io.IOException;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** A user's browser for the tests: keeps cookies, follows redirects and auto-submitting forms, fills in forms. */
public class TestBrowser {
    private static final Pattern FORM = Pattern.compile("<form[^>]*?action=['\"]([^'\"]*)['\"][^>]*>(.*?)</form>",
            Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
    private static final Pattern INPUT = Pattern.compile("<input([^>]*)>", Pattern.CASE_INSENSITIVE);
    private static final Pattern NAME = Pattern.compile("\\sname=['\"]([^'\"]*)['\"]");
    private static final Pattern VALUE = Pattern.compile("\\svalue=['\"]([^'\"]*)['\"]");
    private static final Pattern AREA = Pattern.compile("<textarea[^>]*\\sname=['\"]([^'\"]*)['\"][^>]*>(.*?)</textarea>",
            Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
    private static final Pattern SELECT = Pattern.compile("<select[^>]*\\sname=['\"]([^'\"]*)['\"][^>]*>(.*?)</select>",
            Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
    private static final Pattern OPTION = Pattern.compile("<option([^>]*)>([^<]*)", Pattern.CASE_INSENSITIVE);
    /** Every address requested, in order. */
    public final java.util.List<String> visited = new java.util.ArrayList<>();
    public final CookieManager cookies = new CookieManager(null, CookiePolicy.ACCEPT_ALL);
    private final HttpClient client = HttpClient.newBuilder().cookieHandler(cookies)
            .followRedirects(HttpClient.Redirect.NEVER).build();

    public static class Page {
        public final int status;
        public final String url;
        public final String body;
        public final HttpResponse<String> response;

        Page(HttpResponse<String> response) {
            this.response = response;
            this.status = response.statusCode();
            this.url = response.uri().toString();
            this.body = response.body();
        }

        public String location() {
            return response.headers().firstValue("Location").map(l -> URI.create(url).resolve(l).toString()).orElse(null);
        }
    }

    public Page get(String url) throws IOException, InterruptedException {
        visited.add(url);
        return new Page(client.send(HttpRequest.newBuilder(URI.create(url)).GET().build(), HttpResponse.BodyHandlers.ofString()));
    }

    /** Sends a request the caller built (its own headers or body) with this browser's cookies. */
    public Page send(HttpRequest.Builder request) throws IOException, InterruptedException {
        HttpRequest built = request.build();
        visited.add(built.uri().toString());
        return new Page(client.send(built, HttpResponse.BodyHandlers.ofString()));
    }

    public Page post(String url, Map<String, String> form) throws IOException, InterruptedException {
        visited.add(url);
        StringBuilder body = new StringBuilder();
        form.forEach((k, v) -> body.append(body.length() == 0 ? "" : "&").append(URLEncoder.encode(k, StandardCharsets.UTF_8))
                .append('=').append(URLEncoder.encode(v == null ? "" : v, StandardCharsets.UTF_8)));
        return new Page(client.send(HttpRequest.newBuilder(URI.create(url))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString())).build(), HttpResponse.BodyHandlers.ofString()));
    }

    /** Posts a multipart form, as a form with a file field does; no file is chosen. */
    public Page postMultipart(String url, Map<String, String> form) throws IOException, InterruptedException {
        return postMultipart(url, form, Map.of());
    }

    /** Posts a multipart form with text files: field name to the file's content (its file name is the field name). */
    public Page postMultipart(String url, Map<String, String> form, Map<String, String> files) throws IOException, InterruptedException {
        String boundary = "----test" + System.nanoTime();
        StringBuilder body = new StringBuilder();
        form.forEach((k, v) -> body.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"")
                .append(k).append("\"\r\n\r\n").append(v).append("\r\n"));
        files.forEach((k, v) -> body.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"")
                .append(k).append("\"; filename=\"").append(k).append("\"\r\nContent-Type: text/plain\r\n\r\n").append(v).append("\r\n"));
        body.append("--").append(boundary).append("--\r\n");
        return new Page(client.send(HttpRequest.newBuilder(URI.create(url))
                .header("Content-Type", "multipart/form-data; boundary=" + boundary)
                .POST(HttpRequest.BodyPublishers.ofString(body.toString())).build(), HttpResponse.BodyHandlers.ofString()));
    }

    /** Follows redirects and forms that submit themselves, as a browser does, up to the page a person would read. */
    public Page follow(Page page) throws IOException, InterruptedException {
        for (int hops = 0; hops < 20; hops++) {
            if (page.status >= 300 && page.status < 400 && page.location() != null) {
                // Every redirect is followed with a GET, unlike a browser, which repeats the
                // method and body on a 307 or 308.
                page = get(page.location());
            } else if (page.body != null && page.body.contains("document.forms[0].submit()")) {
                // Only the literal call document.forms[0].submit() in the body counts as a form
                // that submits itself; a browser would run whatever script the page has.
                page = submit(page, Map.of());
            } else {
                return page;
            }
        }
        throw new IllegalStateException("too many redirects");
    }

    /** Posts the page's first form with its fields' values (unchecked boxes left out; of repeated names the first, as
     *  the host binds), overridden by the given fields. */
    public Page submit(Page page, Map<String, String> fields) throws IOException, InterruptedException {
        Matcher form = FORM.matcher(page.body);
        if (!form.find()) {
            throw new IllegalStateException("no form on " + page.url + ": " + page.body);
        }
        Map<String, String> values = new LinkedHashMap<>();
        Matcher input = INPUT.matcher(form.group(2));
        while (input.find()) {
            Matcher name = NAME.matcher(input.group(1)), value = VALUE.matcher(input.group(1));
            boolean unchecked = input.group(1).contains("checkbox") && !input.group(1).contains("checked");
            if (name.find() && !unchecked) {
                values.putIfAbsent(name.group(1), value.find() ? unescape(value.group(1)) : "");
            }
        }
        for (Matcher area = AREA.matcher(form.group(2)); area.find(); ) {
            values.putIfAbsent(area.group(1), unescape(area.group(2)));
        }
        for (Matcher select = SELECT.matcher(form.group(2)); select.find(); ) {
            for (Matcher option = OPTION.matcher(select.group(2)); option.find(); ) {
                if (!values.containsKey(select.group(1)) || option.group(1).contains("selected")) {
                    Matcher value = VALUE.matcher(option.group(1));
                    values.put(select.group(1), unescape(value.find() ? value.group(1) : option.group(2)));
                }
            }
        }
        values.putAll(fields);
        // The form is always posted URL-encoded, whatever its method or enctype, where a browser
        // would send a GET form as a query string and a multipart enctype as multipart.
        return post(URI.create(page.url).resolve(unescape(form.group(1))).toString(), values);
    }

    /**
     * Decodes only these five entities, with &amp; last so that &amp;lt; stays "&lt;"; a browser
     * decodes every entity.
     */
    private static String unescape(String html) {
        return html.replace("&quot;", "\"").replace("&#39;", "'").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
    }
}
