/*
 * Sends the default login template from MoSAMLSettings to the browser as a file download named
 * sampletemplate.vm. execute writes the template straight to the servlet response and returns
 * null, so no result page is rendered. On any exception it logs the error and returns SUCCESS.
 */
package com.lanvirio.sso.saml.confluence.action;

import com.atlassian.annotations.security.XsrfProtectionExcluded;
import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.core.filters.ServletContextThreadLocal;
import com.atlassian.xwork.HttpMethod;
import com.atlassian.xwork.PermittedMethods;
import com.atlassian.xwork.SimpleXsrfTokenGenerator;
import com.atlassian.xwork.XsrfTokenGenerator;
import com.lanvirio.sso.saml.confluence.MoSAMLSettings;

import javax.servlet.http.HttpServletResponse;

import org.apache.struts2.interceptor.parameter.StrutsParameter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MoDownloadSampleTemplateAction extends ConfluenceActionSupport {
    private static final Logger LOGGER = LoggerFactory.getLogger(MoDownloadSampleTemplateAction.class);

    /**
     * Set only through setSettings, since the class declares no constructor. If it is null,
     * execute fails inside its try block and returns SUCCESS.
     */
    private MoSAMLSettings settings;
    private String atl_token;

    @XsrfProtectionExcluded
    @PermittedMethods({HttpMethod.GET, HttpMethod.POST})
    public String execute() throws Exception {
        try {
            LOGGER.info("Downloading sample login template.");

            XsrfTokenGenerator tokenGenerator = new SimpleXsrfTokenGenerator();
            // A fresh token is stored for getAtl_token; this action does not check an incoming
            // one.
            this.atl_token = tokenGenerator.generateToken(getCurrentRequest());

            String sampleTemplateFile = this.settings.getDefaultLoginTemplate();

            // The response comes from the thread-local servlet context rather than the action
            // framework, so the action writes the bytes itself.
            HttpServletResponse response = ServletContextThreadLocal.getResponse();
            response.setHeader("Content-Disposition", "attachment; filename=\"sampletemplate.vm\"");
            response.setHeader("Cache-Control", "max-age=0");
            response.setHeader("Pragma", "");
            response.setContentType("application/octet-stream");

            response.getWriter().write(sampleTemplateFile);
            // Returning null tells the framework that the response is already complete.
            return null;
        } catch (Exception e) {
            LOGGER.error("An error occurred while downloading the Sample template.", e);
            return SUCCESS;
        }
    }

    public MoSAMLSettings getSettings() {
        return settings;
    }

    @StrutsParameter
    public void setSettings(MoSAMLSettings settings) {
        this.settings = settings;
    }

    @StrutsParameter
    public String getAtl_token() {
        return atl_token;
    }

    @StrutsParameter
    public void setAtl_token(String atl_token) {
        this.atl_token = atl_token;
    }
}
