package com.lanvirio.sso.saml.confluence;

import com.atlassian.json.jsonorg.JSONArray;
import com.atlassian.json.jsonorg.JSONObject;
import com.lanvirio.sso.saml.MoSAMLException;
import com.lanvirio.sso.saml.MoSAMLProtocol;
import com.lanvirio.sso.saml.MoSAMLResponse;
import com.lanvirio.sso.saml.confluence.servlet.MoSAMLLoginServlet;
import com.lanvirio.sso.saml.dto.MoIDPConfig;

import java.io.IOException;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * The pages the login servlet shows for tests: the result of a test configuration (whose attributes, SAML
 * request and SAML response are stored in the IdP's JSON as "testConfig", "samlRequest" and "samlResponse"),
 * and the username and group regex tests (parameters regexp, regexGroups and userName or groupName).
 */
@Component
public class MoSAMLTemplateManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(MoSAMLTemplateManager.class);
    private final MoSAMLSettings settings;

    @Autowired
    public MoSAMLTemplateManager(MoSAMLSettings settings) {
        this.settings = settings;
    }

    public void showTestConfigurationResult(MoSAMLResponse samlResponse, HttpServletRequest request,
            HttpServletResponse response, MoIDPConfig idpConfig, MoSAMLException exception, String setup)
            throws IOException {
        try {
            JSONObject idpJson = settings.getIdpConfig(idpConfig.getId());
            if (idpJson != null) {
                idpJson.put("samlRequest", StringUtils.defaultString(
                        (String) request.getSession().getAttribute(MoSAMLManager.TEST_REQUEST_ATTRIBUTE)));
                String message = request.getParameter("SAMLResponse");
                idpJson.put("samlResponse", StringUtils.isBlank(message) ? "" : MoSAMLProtocol.decode(message));
                if (samlResponse != null) {
                    JSONObject testConfig = new JSONObject();
                    for (Map.Entry<String, String[]> attribute : samlResponse.getAttributes().entrySet()) {
                        JSONArray values = new JSONArray();
                        for (String value : attribute.getValue()) {
                            values.put(StringUtils.defaultString(value));
                        }
                        testConfig.put(attribute.getKey(), values);
                    }
                    idpJson.put("testConfig", testConfig);
                }
                settings.setIdpConfig(idpJson, idpConfig.getId());
            }
        } catch (Exception e) {
            LOGGER.error("Unable to store the test configuration details of " + idpConfig.getId(), e);
        }
        StringBuilder html = new StringBuilder();
        if (samlResponse != null) {
            html.append("<h2>Test successful</h2><table border=\"1\"><tr><th>Attribute</th><th>Value</th></tr>");
            for (Map.Entry<String, String[]> attribute : samlResponse.getAttributes().entrySet()) {
                html.append("<tr><td>").append(escape(attribute.getKey())).append("</td><td>");
                for (String value : attribute.getValue()) {
                    html.append(escape(value)).append("<br>");
                }
                html.append("</td></tr>");
            }
            html.append("</table>");
        } else {
            html.append("<h2>Test failed</h2>");
            if (exception != null) {
                html.append("<p>").append(escape(exception.getErrorCode().getMessage())).append("</p><p>")
                        .append(escape(exception.getErrorCode().getResolution())).append("</p>");
            }
        }
        html.append("<p><a href=\"").append(escape(settings.getConfigureActionUrl())).append("\">Back to the configuration</a></p>");
        write(response, "Test configuration", html.toString());
    }

    /** Form asking for a group name to try the group regex on. */
    public void showTestGroupRegexWindow(HttpServletRequest request, HttpServletResponse response) throws IOException {
        write(response, "Test group regex", "<form method=\"get\" action=\"" + escape(settings.getLoginServletUrl())
                + "\"><input type=\"hidden\" name=\"return_to\" value=\"testgroupregexpatternresult\">"
                + hidden(request, "regexp") + hidden(request, "regexGroups")
                + "<label>Group name <input type=\"text\" name=\"groupName\"></label> <input type=\"submit\" value=\"Test\"></form>");
    }

    public void showTestRegexUserNameResult(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String result = MoPluginHandler.getUsernameFromRegexMethod(StringUtils.defaultString(request.getParameter("regexp")),
                request.getParameter("regexGroups"), StringUtils.defaultString(request.getParameter("userName")));
        showRegexResult(response, "username", request.getParameter("userName"), result);
    }

    public void showTestRegexGroupResult(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String result;
        try {
            result = MoSAMLLoginServlet.getGroupnameFromRegexMethod(request.getParameter("regexp"),
                    request.getParameter("regexGroups"), StringUtils.defaultString(request.getParameter("groupName")));
        } catch (RuntimeException e) { // an invalid pattern
            result = null;
        }
        showRegexResult(response, "group", request.getParameter("groupName"), result);
    }

    private void showRegexResult(HttpServletResponse response, String what, String input, String result) throws IOException {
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
