/*
 * Backs the Confluence admin page that shows and saves the SAML login look-and-feel settings:
 * login button text, login and error message templates, whether login buttons show, whether the
 * default login is hidden, and whether password autocomplete is disabled. Struts binds the form
 * fields and the submitted token through the annotated setters before execute runs. Each call to
 * execute issues a fresh XSRF token and checks the license. On a submission it validates the old
 * token and passes the bound values to the plugin handler's static save method. It then reloads
 * every field from the settings so the view renders stored values, with HTML-encoded messages.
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

/**
 * Returns the result names "invalid", "input" or "success" from execute, and the view to render is
 * chosen by that name.
 */
public class MoLooknFeelAction extends ConfluenceActionSupport {
    private static final Logger LOGGER = LoggerFactory.getLogger(MoLooknFeelAction.class);
    private String loginButtonText;
    /**
     * Tells a save from a plain page load; a null value counts as false through
     * BooleanUtils.toBoolean.
     */
    private Boolean looknfeelSettingsSubmitted;
    private String status;
    private Boolean enableLoginTemplate;
    private String loginTemplate;
    private String errorMsgTemplate;
    private Boolean enableErrorMsgTemplate;
    private Boolean showLoginButtons;
    private Boolean hideDefaultLogin;
    private Boolean disablePasswordAutoComplete;

    /**
     * Holds the token the client submitted when execute starts, and afterwards the newly generated
     * token that the rendered form carries.
     */
    private String atl_token;
    private MoSAMLSettings settings;
    private MoSAMLUserManager moSAMLUserManager;
    private MoPluginHandler moPluginHandler;
    private Collection<String> successMessages;
    private Collection<String> errorMessages;

    @Autowired
    public MoLooknFeelAction(MoSAMLSettings settings, MoSAMLUserManager samlUserManager, MoPluginHandler moPluginHandler) {
        this.settings = settings;
        this.moSAMLUserManager = samlUserManager;
        this.moPluginHandler = moPluginHandler;
    }

    /**
     * The framework's own XSRF check is turned off here, so execute checks the token itself, and
     * only when settings are submitted; a plain GET that loads the page needs no token.
     */
    @XsrfProtectionExcluded
    @PermittedMethods({HttpMethod.GET, HttpMethod.POST})
    public String execute() throws Exception {
        try {
            final XsrfTokenGenerator tokenGenerator = new SimpleXsrfTokenGenerator();
            // Captured before the next line replaces the field, because validating after the
            // overwrite would check the new token instead of the submitted one.
            final String submittedToken = this.atl_token;
            this.atl_token = tokenGenerator.generateToken(getCurrentRequest());

            // Runs before any save, so without a valid license nothing is stored and the fields
            // are not loaded for the view.
            if (!this.settings.isLicenseValid()) {
                LOGGER.error("No valid license found");
                return "invalid";
            }

            // When the flag is null or false, nothing is saved and the page just shows the current
            // settings.
            if (BooleanUtils.toBoolean(this.looknfeelSettingsSubmitted)) {
                if (!tokenGenerator.validateToken(getCurrentRequest(), submittedToken)) {
                    LOGGER.error("Invalid XSRF token for look and feel settings submission");
                    addActionError("Your session has expired or the request is invalid. Please refresh the page and try again.");
                    // Reloads the stored values so the form shows them, not the rejected input.
                    initializeSAMLConfig();
                    return "input";
                }
                // Only the button text is trimmed, and a null text stays null; the other values,
                // null Booleans included, are passed exactly as bound from the request.
                MoPluginHandler.saveLookAndFeelSettings(StringUtils.trim(this.loginButtonText), this.errorMsgTemplate,
                        this.enableErrorMsgTemplate, this.enableLoginTemplate, this.loginTemplate, this.showLoginButtons, this.hideDefaultLogin,
                        this.disablePasswordAutoComplete);
                addActionMessage(getText("samlsso.success.config"), new Object[]{"success", true, null});
                LOGGER.debug("settings saved successfully");
            }
            // Runs after a save too, so the page shows what the settings now return, not the raw
            // request values.
            initializeSAMLConfig();
            return "success";
        } catch (MoPluginException e) {
            addActionError(e.getMessage());
            return "input";
        } catch (Exception e) {
            LOGGER.error("An error occurred while saving your details.", e);
            addActionError("An error occurred while saving your details. Please check logs for more info.");
            return "input";
        }
    }

    /**
     * Copies each stored look-and-feel value from the settings into the fields the view reads,
     * overwriting whatever was bound from the request.
     */
    private void initializeSAMLConfig() {
        this.loginButtonText = this.settings.getLoginButtonText();

        this.enableLoginTemplate = this.settings.getEnableLoginTemplate();
        this.loginTemplate = this.settings.getLoginTemplate();
        this.errorMsgTemplate = this.settings.getErrorMsgTemplate();
        this.enableErrorMsgTemplate = this.settings.getEnableErrorMsgTemplate();
        this.showLoginButtons = this.settings.getShowLoginButtons();
        this.hideDefaultLogin = this.settings.getHideDefaultLogin();
        this.disablePasswordAutoComplete = this.settings.getDisablePasswordAutoComplete();
    }

    public MoSAMLSettings getSettings() {
        return settings;
    }

    @StrutsParameter
    public void setSettings(MoSAMLSettings settings) {
        this.settings = settings;
    }

    public MoPluginHandler getMoPluginHandler() {
        return moPluginHandler;
    }

    @StrutsParameter
    public String getLoginButtonText() {
        return loginButtonText;
    }

    @StrutsParameter
    public void setLoginButtonText(String loginButtonText) {
        this.loginButtonText = loginButtonText;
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
    public Boolean getEnableErrorMsgTemplate() {
        return enableErrorMsgTemplate;
    }

    @StrutsParameter
    public void setEnableErrorMsgTemplate(Boolean enableErrorMsgTemplate) {
        this.enableErrorMsgTemplate = enableErrorMsgTemplate;
    }

    @StrutsParameter
    public Boolean getEnableLoginTemplate() {
        return enableLoginTemplate;
    }

    @StrutsParameter
    public void setEnableLoginTemplate(Boolean enableLoginTemplate) {
        this.enableLoginTemplate = enableLoginTemplate;
    }

    @StrutsParameter
    public String getLoginTemplate() {
        return loginTemplate;
    }

    @StrutsParameter
    public void setLoginTemplate(String loginTemplate) {
        this.loginTemplate = loginTemplate;
    }

    @StrutsParameter
    public void setStatus(String status) {
        this.status = status;
    }

    @StrutsParameter
    public Boolean getLooknfeelSettingsSubmitted() {
        return looknfeelSettingsSubmitted;
    }

    @StrutsParameter
    public void setLooknfeelSettingsSubmitted(Boolean looknfeelSettingsSubmitted) {
        this.looknfeelSettingsSubmitted = looknfeelSettingsSubmitted;
    }

    @StrutsParameter
    public Boolean getShowLoginButtons() {
        return showLoginButtons;
    }

    @StrutsParameter
    public void setShowLoginButtons(Boolean showLoginButtons) {
        this.showLoginButtons = showLoginButtons;
    }

    @StrutsParameter
    public Boolean getHideDefaultLogin() {
        return hideDefaultLogin;
    }

    @StrutsParameter
    public void setHideDefaultLogin(Boolean hideDefaultLogin) {
        this.hideDefaultLogin = hideDefaultLogin;
    }

    @StrutsParameter
    public Boolean getDisablePasswordAutoComplete() {
        return disablePasswordAutoComplete;
    }

    @StrutsParameter
    public void setDisablePasswordAutoComplete(Boolean disablePasswordAutoComplete) {
        this.disablePasswordAutoComplete = disablePasswordAutoComplete;
    }

    @StrutsParameter
    public String getStatus() {
        return status;
    }

    public MoSAMLUserManager getMoSAMLUserManager() {
        return moSAMLUserManager;
    }

    @StrutsParameter
    public void setMoSAMLUserManager(MoSAMLUserManager moSAMLUserManager) {
        this.moSAMLUserManager = moSAMLUserManager;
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

    /**
     * Builds a new list with each action message HTML-encoded through MoSAMLUtils, so the view can
     * print it as markup; with no messages the list is empty.
     */
    @StrutsParameter
    public Collection<String> getSuccessMessages() {
        final Collection<String> successMessages = getActionMessages();
        Collection<String> encodedSuccessMessages = new ArrayList<>();
        for (String message : successMessages) {
            encodedSuccessMessages.add(MoSAMLUtils.htmlEncode(message));
        }
        return encodedSuccessMessages;
    }

    /**
     * Works like the success getter but over the action errors, including the token, plugin and
     * generic failure messages that execute adds.
     */
    @StrutsParameter
    public Collection<String> getErrorMessages() {
        final Collection<String> errorMessages = getActionErrors();
        Collection<String> encodedErrorMessages = new ArrayList<>();
        for (String message : errorMessages) {
            encodedErrorMessages.add(MoSAMLUtils.htmlEncode(message));
        }
        return encodedErrorMessages;
    }
}
