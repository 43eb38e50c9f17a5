/*
 * Serves a GET endpoint that tells the caller, as JSON, whether SSO is set up and what the login
 * button text is. The plugin counts as configured once the SSO service URL is non-blank. That flag
 * and the button text are wrapped in a ConfigAjaxAttributes, whose JSON form becomes the body.
 */
package com.lanvirio.sso.saml.servlet;

import com.lanvirio.sso.saml.ConfigAjaxAttributes;
import com.lanvirio.sso.saml.crowd.SAMLSettings;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;

public class ConfigurationServlet extends HttpServlet {

    private static final long serialVersionUID = 2410558022357829809L;
    
    private SAMLSettings settings;
    
    public ConfigurationServlet(SAMLSettings settings){
        this.settings = settings;
    }
    
    public void doGet(HttpServletRequest request,HttpServletResponse response) {
        try {
            Boolean isConfigured = StringUtils.isNotBlank(settings.getSsoServiceUrl());
            ConfigAjaxAttributes attrs = new ConfigAjaxAttributes(isConfigured, settings.getLoginButtonText());
            String attrsJSON = attrs.getJSON();
            response.setContentType("application/json");
            // getBytes() uses the platform default charset, so a non-ASCII button text is encoded
            // by that charset.
            response.getOutputStream().write(attrsJSON.getBytes());
        } catch (Exception e) {
            // Any exception is only printed, and the response goes out without the JSON body.
            e.printStackTrace();
        }
    }

    public void setSettings(SAMLSettings settings) {
        this.settings = settings;
    }
}
