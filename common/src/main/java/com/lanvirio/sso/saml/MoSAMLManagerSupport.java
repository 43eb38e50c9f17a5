package com.lanvirio.sso.saml;

import com.lanvirio.sso.saml.dto.MoIDPConfig;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The work the parts' MoSAMLManagers and MoSAMLTemplateManagers share: the SP values, the assertion replay check, the
 * redirection rules, and the test pages the login servlets show.
 */
public final class MoSAMLManagerSupport {

    /** The user's directory for a redirection rule: its name (regex rules) or its id; null without a user. */
    @FunctionalInterface
    public interface Directory {
        String get(boolean byName) throws Exception;
    }

    /** The SP values a part's settings hold. */
    public interface SPSettings {
        String getSpEntityId();

        String getLoginServletUrl();

        String getLogoutServletUrl();

        String getPublicSPCertificate();

        String getPrivateSPCertificate();

        String getTimeDelay();
    }

    /** A part's regex method: the name that the pattern and its groups ("$1$2") make of a name; null when not valid. */
    @FunctionalInterface
    public interface RegexMethod {
        String apply(String regexPattern, String regexGroups, String name);
    }

    private MoSAMLManagerSupport() {
    }

    /** The SP for messages with the IdP: its own SP entity ID when it has one; the time delay in minutes, else 1. */
    public static MoSAMLProtocol.SP sp(MoIDPConfig idpConfig, SPSettings settings) {
        return new MoSAMLProtocol.SP(StringUtils.defaultIfBlank(idpConfig.getCustomSPEntityID(), settings.getSpEntityId()),
                settings.getLoginServletUrl(), settings.getLogoutServletUrl(), settings.getPublicSPCertificate(),
                settings.getPrivateSPCertificate(), NumberUtils.toInt(settings.getTimeDelay(), 1));
    }

    /** Replay check over the stored assertion-ID list: true when the ID is in it, else the ID is added and saved. */
    public static Predicate<String> replayCheck(Supplier<ArrayList<String>> ids, Consumer<ArrayList<String>> save) {
        return assertionId -> {
            synchronized (MoSAMLManagerSupport.class) {
                ArrayList<String> assertionIds = ids.get();
                if (assertionIds.contains(assertionId)) {
                    return true;
                }
                assertionIds.add(assertionId);
                save.accept(assertionIds);
                return false;
            }
        };
    }

    /**
     * The "idp" of the first redirection rule (JSON array) whose condition (by email, domain, group or directory)
     * the user meets; null when none does.
     */
    public static String redirectionRuleIdp(String rules, String email, Callable<Collection<String>> groups,
            Directory directory) throws Exception {
        JSONArray array = new JSONArray(rules);
        for (int i = 0; i < array.length(); i++) {
            JSONObject rule = array.optJSONObject(i);
            JSONObject condition = rule != null ? rule.optJSONObject("condition") : null;
            if (condition == null) {
                continue;
            }
            String factor = condition.optString("decisionFactor");
            JSONObject value = condition.optJSONObject(factor);
            String operation = value != null ? value.optString("conditionOperation") : "";
            String expected = value != null ? value.optString(operation) : "";
            boolean regex = StringUtils.equals(operation, "regex");
            List<String> actual = new ArrayList<>();
            switch (factor) {
                case "email":
                    actual.add(email);
                    break;
                case "domain":
                    actual.add(StringUtils.substringAfterLast(email, "@"));
                    break;
                case "group":
                    actual.addAll(groups.call());
                    break;
                case "directory":
                    actual.add(directory.get(regex));
                    break;
                default:
                    continue;
            }
            for (String candidate : actual) {
                if (StringUtils.isNotEmpty(candidate) && (regex ? Pattern.compile(expected).matcher(candidate).find()
                        : StringUtils.equalsIgnoreCase(candidate, expected))) {
                    return rule.optString("idp");
                }
            }
        }
        return null;
    }

    /**
     * The IdP's JSON with a configuration test's details: "samlRequest" (kept by MoSAMLProtocol.sendAuthnRequest),
     * "samlResponse" (the posted one, decoded) and, for a successful test (attributes not null), "testConfig".
     */
    public static String withTestDetails(String idpJson, HttpServletRequest request, Map<String, String[]> attributes)
            throws IOException {
        JSONObject json = new JSONObject(idpJson);
        json.put("samlRequest", StringUtils.defaultString(
                (String) request.getSession().getAttribute(MoSAMLProtocol.TEST_REQUEST_ATTRIBUTE)));
        String message = request.getParameter("SAMLResponse");
        json.put("samlResponse", StringUtils.isBlank(message) ? "" : MoSAMLProtocol.decode(message));
        if (attributes != null) {
            JSONObject testConfig = new JSONObject();
            for (Map.Entry<String, String[]> attribute : attributes.entrySet()) {
                JSONArray values = new JSONArray();
                for (String value : attribute.getValue()) {
                    values.put(StringUtils.defaultString(value));
                }
                testConfig.put(attribute.getKey(), values);
            }
            json.put("testConfig", testConfig);
        }
        return json.toString();
    }

    /** The test result page: the attributes received (null: the test failed, with the exception's error) and a link. */
    public static void showTestResult(HttpServletResponse response, Map<String, String[]> attributes, Exception exception,
            String link, String linkText) throws IOException {
        StringBuilder html = new StringBuilder();
        if (attributes != null) {
            html.append("<h2>Test successful</h2><table border=\"1\"><tr><th>Attribute</th><th>Value</th></tr>");
            for (Map.Entry<String, String[]> attribute : attributes.entrySet()) {
                html.append("<tr><td>").append(escape(attribute.getKey())).append("</td><td>");
                for (String value : attribute.getValue()) {
                    html.append(escape(value)).append("<br>");
                }
                html.append("</td></tr>");
            }
            html.append("</table>");
        } else {
            html.append("<h2>Test failed</h2>");
            if (exception instanceof MoSAMLException) {
                MoSAMLException.SAMLErrorCode code = ((MoSAMLException) exception).getErrorCode();
                html.append("<p>").append(escape(code.getMessage())).append("</p><p>").append(escape(code.getResolution()))
                        .append("</p>");
            } else if (exception != null) {
                html.append("<p>").append(escape(exception.getMessage())).append("</p>");
            }
        }
        html.append("<p><a href=\"").append(escape(link)).append("\">").append(linkText).append("</a></p>");
        write(response, "Test configuration", html.toString());
    }

    /** Form sending a name (parameter field) with the request's regexp and regexGroups to action, with return_to. */
    public static void showRegexForm(HttpServletRequest request, HttpServletResponse response, String action,
            String returnTo, String what, String label, String field) throws IOException {
        write(response, "Test " + what + " regex", "<form method=\"get\" action=\"" + escape(action)
                + "\"><input type=\"hidden\" name=\"return_to\" value=\"" + returnTo + "\">"
                + hidden(request, "regexp") + hidden(request, "regexGroups") + "<label>" + label
                + " <input type=\"text\" name=\"" + field + "\"></label> <input type=\"submit\" value=\"Test\"></form>");
    }

    /**
     * The result of a regex test: the part's regex method on the request's regexp and regexGroups and the name in the
     * parameter field; an invalid pattern (a null result or an exception) shows as not valid.
     */
    public static void showRegexResult(HttpServletRequest request, HttpServletResponse response, String what,
            String field, RegexMethod regexMethod) throws IOException {
        String input = request.getParameter(field), result;
        try {
            result = regexMethod.apply(StringUtils.defaultString(request.getParameter("regexp")),
                    request.getParameter("regexGroups"), StringUtils.defaultString(input));
        } catch (RuntimeException e) { // an invalid pattern
            result = null;
        }
        write(response, "Test " + what + " regex", result == null ? "<p>The regex is not valid.</p>"
                : "<p>Input " + what + ": " + escape(input) + "</p><p>Result: " + escape(result) + "</p>");
    }

    private static String hidden(HttpServletRequest request, String name) {
        return "<input type=\"hidden\" name=\"" + name + "\" value=\""
                + escape(StringUtils.defaultString(request.getParameter(name))) + "\">";
    }

    private static String escape(String text) {
        return StringEscapeUtils.escapeHtml4(text);
    }

    private static void write(HttpServletResponse response, String title, String body) throws IOException {
        response.setContentType("text/html;charset=utf-8");
        response.getWriter().write("<!DOCTYPE html><html><head><title>" + title + "</title></head><body>" + body
                + "</body></html>");
    }
}
