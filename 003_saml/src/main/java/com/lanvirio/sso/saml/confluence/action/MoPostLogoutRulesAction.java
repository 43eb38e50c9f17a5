/*
 * Saves and shows the post-logout settings: a custom logout URL, a flag that turns on a logout
 * template, and the template text. Struts fills the fields through the annotated setters. execute
 * first checks the licence. Only when the submitted flag is true does it check the request token
 * and pass the three values to MoPluginHandler to be saved. Whenever execute returns "success",
 * the fields are first reloaded from MoSAMLSettings, so the page shows what is stored. validate
 * does nothing unless the form was submitted.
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

import org.apache.commons.lang3.BooleanUtils;
import org.apache.struts2.interceptor.parameter.StrutsParameter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class MoPostLogoutRulesAction extends ConfluenceActionSupport {
    private static Logger LOGGER=LoggerFactory.getLogger(MoPostLogoutRulesAction.class);

    /**
     * BooleanUtils.toBoolean treats null as false, so a request without this parameter is handled
     * as a plain page load rather than a save.
     */
    private Boolean postLogoutSettingsSubmitted;
    private String customLogoutURL;
    private Boolean enableLogoutTemplate;
    public String logoutTemplate;
    private String atl_token;
    private MoSAMLSettings settings;
    private MoSAMLUserManager moSAMLUserManager;
    private MoPluginHandler moPluginHandler;

    @Autowired
    public MoPostLogoutRulesAction(MoSAMLSettings settings,MoSAMLUserManager samlUserManager,MoPluginHandler moPluginHandler) {
        this.settings = settings;
        this.moSAMLUserManager = samlUserManager;
        this.moPluginHandler = moPluginHandler;
    }

    @Override
    public void validate() {
        LOGGER.info("MoPostLogoutRulesAction  doValidate called");
        if (!BooleanUtils.toBoolean(postLogoutSettingsSubmitted)) {
            return;
        }
        // When errors are already recorded, the fields are refilled from stored settings, so the
        // page shown again displays saved values instead of the input that was rejected.
        if (super.hasActionErrors()) {
            initializeSAMLConfig();
        }
        super.validate();
    }

    @PermittedMethods({HttpMethod.GET, HttpMethod.POST})
    @XsrfProtectionExcluded
    public String execute() throws  Exception{
        try{
            LOGGER.info("MoPostLogoutRulesAction doExecute Submitted: " );

            // The submitted token is copied before atl_token is overwritten with a new token for
            // the page being rendered. The check below compares against the copy, not the new
            // value.
            final XsrfTokenGenerator tokenGenerator = new SimpleXsrfTokenGenerator();
            final String submittedToken = atl_token;
            atl_token = tokenGenerator.generateToken(this.getCurrentRequest());

            // The licence check comes before any save, so nothing is stored without a valid
            // licence, even on submission.
            if(!settings.isLicenseValid()){
                LOGGER.error("No valid license found");
                return "invalid";
            }
            if (BooleanUtils.toBoolean(postLogoutSettingsSubmitted)){
                // A missing or mismatched token resets the fields to stored values and returns
                // "input" with an error, so savePostLogoutSettings is never reached.
                if (!tokenGenerator.validateToken(this.getCurrentRequest(), submittedToken)) {
                    LOGGER.error("Invalid or missing XSRF token for post logout settings");
                    initializeSAMLConfig();
                    addActionError("Your session has expired or the request token is invalid. Please reload the page and try again.");
                    return "input";
                }
                // Values are passed as bound from the request. enableLogoutTemplate is a Boolean
                // and stays null if its parameter was not sent.
                moPluginHandler.savePostLogoutSettings(customLogoutURL, enableLogoutTemplate, logoutTemplate);
                this.addActionMessage(getText("samlsso.success.config"),"success",true, null);
                LOGGER.debug("settings saved successfully");
            }
            // This also runs after a save, so the page shows what settings returns afterwards, not
            // the raw input.
            initializeSAMLConfig();
            return "success";
        }catch(MoPluginException e){
            addActionError(e.getMessage());
            return "input";
        }catch(Exception e){
            LOGGER.error("An error occurred while saving your details.", e);
            addActionError(e.getMessage());
            return "input";
        }
    }

    /**
     * Overwrites all three form fields with stored values and discards whatever the request bound
     * into them.
     */
    private void initializeSAMLConfig() {
        customLogoutURL = settings.getCustomLogoutURL();
        enableLogoutTemplate = settings.getEnablelogoutTemplate();
        logoutTemplate = settings.getLogoutTemplate();
    }

    @StrutsParameter
    public Boolean getPostLogoutSettingsSubmitted() {
        return postLogoutSettingsSubmitted;
    }

    @StrutsParameter
    public void setPostLogoutSettingsSubmitted(Boolean postLogoutSettingsSubmitted) {
        this.postLogoutSettingsSubmitted = postLogoutSettingsSubmitted;
    }

    @StrutsParameter
    public String getCustomLogoutURL() {
        return customLogoutURL;
    }

    @StrutsParameter
    public void setCustomLogoutURL(String customLogoutURL) {
        this.customLogoutURL = customLogoutURL;
    }

    @StrutsParameter
    public Boolean getEnableLogoutTemplate() {
        return enableLogoutTemplate;
    }

    @StrutsParameter
    public void setEnableLogoutTemplate(Boolean enableLogoutTemplate) {
        this.enableLogoutTemplate = enableLogoutTemplate;
    }

    @StrutsParameter
    public String getLogoutTemplate() {
        return logoutTemplate;
    }

    @StrutsParameter
    public void setLogoutTemplate(String logoutTemplate) {
        this.logoutTemplate = logoutTemplate;
    }

    public MoSAMLSettings getSettings() {
        return settings;
    }

    @StrutsParameter
    public void setSettings(MoSAMLSettings settings) {
        this.settings = settings;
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

    /**
     * Holds the submitted token during binding. After execute starts, it holds the newly generated
     * token for the rendered form.
     */
    @StrutsParameter
    public String getAtl_token() {
        return atl_token;
    }

    @StrutsParameter
    public void setAtl_token(String atl_token) {
        this.atl_token = atl_token;
    }
}
