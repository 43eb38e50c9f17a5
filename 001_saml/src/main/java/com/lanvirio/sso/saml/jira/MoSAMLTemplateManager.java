package com.lanvirio.sso.saml.jira;

import com.atlassian.jira.util.json.JSONObject;
import com.lanvirio.sso.saml.MoSAMLManagerSupport;
import com.lanvirio.sso.saml.dto.MoIDPConfig;
import com.lanvirio.sso.saml.dto.MoSAMLResponse;
import com.lanvirio.sso.saml.jira.servlet.MoSAMLLoginServlet;

import java.io.IOException;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The pages the login servlet shows for tests: the result of a test configuration (whose attributes, SAML
 * request and SAML response are stored in the IdP's JSON as "testConfig", "samlRequest" and "samlResponse"),
 * and the username and group regex tests (parameters regexp, regexGroups and userName or groupName).
 */
public class MoSAMLTemplateManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(MoSAMLTemplateManager.class);
    private final MoSAMLSettings settings;

    public MoSAMLTemplateManager(MoSAMLSettings settings) {
        this.settings = settings;
    }

    public void showTestConfigurationResult(MoSAMLResponse samlResponse, HttpServletRequest request,
            HttpServletResponse response, Exception exception, MoIDPConfig idpConfig, String setup) throws IOException {
        Map<String, String[]> attributes = samlResponse != null ? samlResponse.getAttributes() : null;
        try {
            JSONObject idpJson = settings.getIdpConfig(idpConfig.getId());
            if (idpJson != null) {
                settings.setIdpConfig(new JSONObject(MoSAMLManagerSupport.withTestDetails(idpJson.toString(), request,
                        attributes)), idpConfig.getId());
            }
        } catch (Exception e) {
            LOGGER.error("Unable to store the test configuration details of " + idpConfig.getId(), e);
        }
        MoSAMLManagerSupport.showTestResult(response, attributes, exception,
                settings.getTroubleshootUrl() + "?idpID=" + idpConfig.getId(), "Troubleshooting");
    }

    /** Form asking for a username to try the regex on. */
    public void showTestRegexTemplate(HttpServletRequest request, HttpServletResponse response) throws IOException {
        MoSAMLManagerSupport.showRegexForm(request, response, settings.getLoginServletUrl(), "testregex", "username",
                "Username", "userName");
    }

    public void showTestRegexUserNameResult(HttpServletRequest request, HttpServletResponse response) throws IOException {
        MoSAMLManagerSupport.showRegexResult(request, response, "username", "userName",
                MoPluginHandler::getUsernameFromRegexMethod);
    }

    public void showTestRegexGroupResult(HttpServletRequest request, HttpServletResponse response) throws IOException {
        MoSAMLManagerSupport.showRegexResult(request, response, "group", "groupName",
                MoSAMLLoginServlet::getGroupnameFromRegexMethod);
    }
}
