package com.lanvirio.sso.saml.jira.servlet;

import com.atlassian.jira.util.json.JSONObject;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.lanvirio.sso.saml.jira.MoSAMLSettings;

import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class returns whether the configured certificate has expired.
 */
public class MoGetCertificateExpiryServlet extends HttpServlet {

    private final Log LOGGER = LogFactory.getLog(MoGetCertificateExpiryServlet.class);
    private MoSAMLSettings settings;

    /**
     * Constructor to instantiate the settings
     * needed by this servlet.
     *
     * @param: settings - plugin settings.
     * @param: pluginLicenseManager - not used.
     */
    public MoGetCertificateExpiryServlet(MoSAMLSettings settings, PluginLicenseManager pluginLicenseManager) {
        this.settings = settings;
    }

    /**
     * This method handle HTTP GET requests
     *
     * @param: request  - object for the request received.
     * @param: response - object for the response received.
     */
    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) {
        LOGGER.info("Checking for expired Certificate.");
        try {
            if (!settings.isEvaluationOrSubscriptionLicense()) {
                Boolean isCertificateExpired = settings.getIsCertificateExpired();
                JSONObject json = new JSONObject();
                json.put("isCertificateExpired", isCertificateExpired);
                String jsonString = json.toString();
                response.setContentType("application/json");
                response.getOutputStream().write(jsonString.getBytes(StandardCharsets.UTF_8));
                response.getOutputStream().close();
            }

        } catch (Exception e) {
            LOGGER.error("Error occurred while  checking for expired certificate.", e);
        }
    }

    /**
     * This method sets the plugin settings.
     *
     * @param: settings - plugin settings.
     */
    public void setSettings(MoSAMLSettings settings) {
        this.settings = settings;
    }
}
