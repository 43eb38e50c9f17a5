/*
 * Saves the custom error-message and logout templates together with their enable flags. execute
 * calls validate, checks the posted atl_token, issues a fresh token and returns "invalid" when the
 * license check fails. With a submission and a valid token, the trimmed templates and the
 * error-template flag go through MoPluginHandler.saveCustomTemplate, and the logout flag is set
 * directly on MoSAMLSettings. Before returning SUCCESS, initializeSAMLConfig reloads all four form
 * values from the settings, so the page always shows what is stored.
 */
package com.lanvirio.sso.saml.confluence.action;

import com.atlassian.annotations.security.XsrfProtectionExcluded;
import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.xwork.HttpMethod;
import com.atlassian.xwork.PermittedMethods;
import com.atlassian.xwork.SimpleXsrfTokenGenerator;
import com.atlassian.xwork.XsrfTokenGenerator;
import com.lanvirio.sso.saml.MoPluginException;
import com.lanvirio.sso.saml.confluence.MoPluginHandler;
import com.lanvirio.sso.saml.confluence.MoSAMLSettings;
import com.lanvirio.sso.saml.confluence.MoSAMLUserManager;
import com.lanvirio.sso.saml.utils.MoSAMLUtils;

import java.util.ArrayList;
import java.util.Collection;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.struts2.interceptor.parameter.StrutsParameter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class MoCustomTemplateAction extends ConfluenceActionSupport {
    private static final Logger LOGGER = LoggerFactory.getLogger(MoCustomTemplateAction.class);

    /**
     * Bound from the form; null counts as false through BooleanUtils.toBoolean, so a plain page
     * load saves nothing.
     */
    private Boolean customTemplatesSubmitted;
    private String errorMsgTemplate;
    private String logoutTemplate;
    /**
     * The two flags may be null when the form omits them; they are passed to the save calls
     * unchanged.
     */
    private Boolean enableErrorMsgTemplate;
    private Boolean enablelogoutTemplate;
    /**
     * Token issued for the next post of the form; execute replaces it on every call.
     */
    private String atl_token;

    private MoSAMLSettings settings;
    private MoSAMLUserManager moSAMLUserManager;
    private MoPluginHandler moPluginHandler;
    private Collection<String> successMessages;
    private Collection<String> errorMessages;

    @Autowired
    public MoCustomTemplateAction(MoSAMLSettings settings, MoSAMLUserManager samlUserManager, MoPluginHandler moPluginHandler) {
        this.settings = settings;
        this.moSAMLUserManager = samlUserManager;
        this.moPluginHandler = moPluginHandler;
    }

    @Override
    public void validate() {
        LOGGER.info("Custom Template Action doValidate called.");

        if (!BooleanUtils.toBoolean(this.customTemplatesSubmitted)) {
            return;
        }
        super.validate();
    }

    @XsrfProtectionExcluded
    @PermittedMethods({HttpMethod.GET, HttpMethod.POST})
    public String execute() throws Exception {
        try {
            // Because this call is inside the try block, an exception from validation is handled
            // by the catch clauses below.
            validate();

            LOGGER.info("Custom Template Action doExecute called.");

            XsrfTokenGenerator tokenGenerator = new SimpleXsrfTokenGenerator();
            // The posted token is checked before a new one is generated, so the check uses the
            // token the page was rendered with. The framework check is excluded on this method.
            boolean validToken = tokenGenerator.validateToken(getCurrentRequest(),
                    getCurrentRequest().getParameter("atl_token"));
            this.atl_token = tokenGenerator.generateToken(getCurrentRequest());

            if (!this.settings.isLicenseValid()) {
                LOGGER.error("No valid license found.");
                return "invalid";
            }

            if (BooleanUtils.toBoolean(this.customTemplatesSubmitted)) {
                LOGGER.info("Custom Templates Configuration Submitted.");

                // An invalid token adds an error and skips saving, but the method still reaches
                // SUCCESS with the stored values reloaded.
                if (!validToken) {
                    LOGGER.error("Custom Templates Configuration submitted without a valid atl_token.");
                    addActionError("Your session has expired or the request is invalid. Please reload the page and try again.");
                } else {
                    // Both templates are trimmed. The lang3 trim returns null for null, so an
                    // absent field passes null through.
                    MoPluginHandler.saveCustomTemplate(StringUtils.trim(this.errorMsgTemplate), StringUtils.trim(this.logoutTemplate), this.enableErrorMsgTemplate);
                    // The logout flag is saved separately and after saveCustomTemplate. If that
                    // call throws, this line is skipped and the logout flag stays as it was.
                    this.settings.setEnablelogoutTemplate(this.enablelogoutTemplate);
                    addActionMessage(getText("samlsso.success.config"), "success", true, null);
                }
            }

            // Reloading after a save replaces the posted text with what the settings now return.
            this.initializeSAMLConfig();
            return SUCCESS;

        } catch (MoPluginException e) {
            LOGGER.error("An plugin exception occurred while initializing custom templates", e);
            addActionError(e.getMessage());
            return INPUT;
        } catch (Exception e) {
            LOGGER.error("An error occurred while initializing custom template", e);
            addActionError("An error occurred while saving your details. Please check logs for more info.");
            return INPUT;
        }
    }

    //Initialize the form details from the saved settings
    private void initializeSAMLConfig() {
        this.errorMsgTemplate = this.settings.getErrorMsgTemplate();
        this.logoutTemplate = this.settings.getLogoutTemplate();
        this.enableErrorMsgTemplate = this.settings.getEnableErrorMsgTemplate();
        this.enablelogoutTemplate = this.settings.getEnablelogoutTemplate();
    }

    public MoSAMLSettings getSettings() {
        return settings;
    }

    @StrutsParameter
    public void setSettings(MoSAMLSettings settings) {
        this.settings = settings;
    }

    @StrutsParameter
    public Boolean getCustomTemplatesSubmitted() {
        return customTemplatesSubmitted;
    }

    @StrutsParameter
    public void setCustomTemplatesSubmitted(Boolean customTemplatesSubmitted) {
        this.customTemplatesSubmitted = customTemplatesSubmitted;
    }

    @StrutsParameter
    public String getErrorMsgTemplate() {
        return errorMsgTemplate;
    }

    @StrutsParameter
    public void setErrorMsgTemplate(String errorMsgTemplate) {
        this.errorMsgTemplate = errorMsgTemplate;
    }

    @StrutsParameter
    public String getLogoutTemplate() {
        return logoutTemplate;
    }

    @StrutsParameter
    public void setLogoutTemplate(String logoutTemplate) {
        this.logoutTemplate = logoutTemplate;
    }

    @StrutsParameter
    public Boolean getEnableErrorMsgTemplate() {
        return enableErrorMsgTemplate;
    }

    @StrutsParameter
    public void setEnableErrorMsgTemplate(Boolean enableErrorMsgTemplate) {
        this.enableErrorMsgTemplate = enableErrorMsgTemplate;
    }

    @StrutsParameter
    public Boolean getEnablelogoutTemplate() {
        return enablelogoutTemplate;
    }

    @StrutsParameter
    public void setEnablelogoutTemplate(Boolean enablelogoutTemplate) {
        this.enablelogoutTemplate = enablelogoutTemplate;
    }

    public MoSAMLUserManager getMoSAMLUserManager() {
        return moSAMLUserManager;
    }

    @StrutsParameter
    public void setMoSAMLUserManager(MoSAMLUserManager moSAMLUserManager) {
        this.moSAMLUserManager = moSAMLUserManager;
    }

    public MoPluginHandler getMoPluginHandler() {
        return moPluginHandler;
    }

    @StrutsParameter
    public void setMoPluginHandler(MoPluginHandler moPluginHandler) {
        this.moPluginHandler = moPluginHandler;
    }

    @StrutsParameter
    public String getAtl_token() {
        return atl_token;
    }

    @StrutsParameter
    public void setAtl_token(String atl_token) {
        this.atl_token = atl_token;
    }

    @StrutsParameter
    public Collection<String> getSuccessMessages() {
        Collection<String> successMessages = getActionMessages();
        Collection<String> encodedSuccessMessages = new ArrayList<String>();
        for (String message : successMessages) {
            encodedSuccessMessages.add(MoSAMLUtils.htmlEncode(message));
        }
        return encodedSuccessMessages;
    }

    @StrutsParameter
    public Collection<String> getErrorMessages() {
        Collection<String> errorMessages = getActionErrors();
        Collection<String> encodedErrorMessages = new ArrayList<String>();
        for (String message : errorMessages) {
            encodedErrorMessages.add(MoSAMLUtils.htmlEncode(message));
        }
        return encodedErrorMessages;
    }
}
