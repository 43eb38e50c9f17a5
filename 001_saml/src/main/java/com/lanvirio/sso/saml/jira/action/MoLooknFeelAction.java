/*
 * Lets a system administrator view and save the login page look-and-feel options, such as button
 * text, custom login and error templates, and visibility of login buttons and the default login.
 * Form fields bind into the action's properties. doValidation enforces websudo and rejects a
 * flagged submission from anyone who is not a system administrator. doExecute redirects unlicensed
 * installs to the add-on management page and passes the bound values to
 * MoPluginHandler.savelookandFeelSettings when the submit flag is set. It then reloads every field
 * from MoSAMLSettings, together with the license flags, so the page shows stored values.
 */
package com.lanvirio.sso.saml.jira.action;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.security.xsrf.XsrfTokenGenerator;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.lanvirio.sso.saml.MoPluginException;
import com.lanvirio.sso.saml.jira.MoOfflineLicenseSettings;
import com.lanvirio.sso.saml.jira.MoPluginHandler;
import com.lanvirio.sso.saml.jira.MoSAMLSettings;

import java.io.IOException;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SupportedMethods({ RequestMethod.GET, RequestMethod.POST })
public class MoLooknFeelAction extends JiraWebActionSupport {
    private static final Logger LOGGER = LoggerFactory.getLogger(MoLooknFeelAction.class);
    private String loginButtonText;
    // Submit flag bound from the form; null or false means a plain page load, and nothing is
    // saved.
    private Boolean looknfeelSettingsSubmitted;
    // Write-only here: it is set through setStatus and never read by this class.
    private String status;
    private Boolean enableLoginTemplate;
    private String loginTemplate;
    private Boolean enableLoginTemplateForServiceDesk;
    private String loginTemplateForServiceDesk;
    private String inputUrl;
    private String errorMsgTemplate;
    private Boolean enableErrorMsgTemplate;
    private Boolean showLoginButtons;
    private Boolean hideDefaultLogin;
    private PluginLicenseManager pluginLicenseManager;
    private MoSAMLSettings settings;
    private MoPluginHandler moPluginHandler;
    private I18nHelper i18nHelper;
    private String atl_token;
    private MoOfflineLicenseSettings licenseSettings;
    // Both license flags are refreshed only in initializeSAMLConfig, so they hold their defaults
    // until that method runs.
    private boolean isOfflineLicensevalid = false;
    private boolean isDatacenter;
    // Boolean wrapper like the other option fields, so it stays null when the request does not
    // bind it.
    private Boolean disablePasswordAutoComplete;

    public MoLooknFeelAction(MoSAMLSettings settings, MoPluginHandler moPluginHandler, I18nHelper i18nHelper,
            MoOfflineLicenseSettings licenseSettings) {
        this.settings = settings;
        this.moPluginHandler = moPluginHandler;
        this.i18nHelper = i18nHelper;
        this.licenseSettings = licenseSettings;
    }

    // Checks privileges only for a submission; a plain page load passes through after the websudo
    // check.
    public void doValidation() {
        LOGGER.info("LooknFeel Action doValidate called");
        MoPluginHandler.enforceWebsudoProtection(getHttpRequest(), getHttpResponse());
        boolean isError = false;
        if (BooleanUtils.toBoolean(looknfeelSettingsSubmitted)) {
            if (!isSystemAdministrator()) {
                // The IfAbsent form keeps the privilege error from being listed twice if the same
                // key is already present.
                addErrorMessageByKeyIfAbsent("samlsso.error.config.admin.privilege");
                isError = true;
            }
            // After a rejected submission, the stored settings are copied back into the fields, so
            // the returned page shows saved values rather than the rejected input.
            if (isError) {
                initializeSAMLConfig();
            }
        }
    }

    public String doExecute() throws Exception {

        try {
            XsrfTokenGenerator xsrfTokenGenerator = ComponentAccessor.getComponent(XsrfTokenGenerator.class);
            // A new token is generated on every call and exposed through getAtl_token for the
            // rendered form.
            this.atl_token = xsrfTokenGenerator.generateToken(getHttpRequest());
            LOGGER.info("SignInSettingsAction doExecute Submitted: ");

            // Without a valid license the admin is redirected and null is returned, so no view is
            // rendered for this request.
            if(!settings.isLicenseValid()) {
                try
                {
                    getHttpResponse().sendRedirect(settings.getManageAddOnURL());
                    return null;
                }
                catch(IOException e)
                {
                    LOGGER.error("No valid License found",e);
                }
            }

            // BooleanUtils.toBoolean treats a null flag as false, so only an explicit submit
            // reaches the save.
            if (BooleanUtils.toBoolean(looknfeelSettingsSubmitted)) {

                // Only the button text is trimmed, and StringUtils.trim returns null for null
                // input. Templates and flags are passed exactly as bound, so any field the request
                // did not bind reaches the handler as null.
                moPluginHandler.savelookandFeelSettings(StringUtils.trim(loginButtonText), errorMsgTemplate,
                        enableErrorMsgTemplate, enableLoginTemplate, loginTemplate,
                        enableLoginTemplateForServiceDesk, loginTemplateForServiceDesk, showLoginButtons,
                        hideDefaultLogin, disablePasswordAutoComplete);
                // The success message is added only after the save returns without throwing.
                addMessageToResponse(i18nHelper.getText("samlsso.success.config"), "success", true, null);
            }

            // Runs for both page loads and saves, replacing the bound values with whatever the
            // settings return after the save.
            initializeSAMLConfig();
            return SUCCESS;
        } catch (MoPluginException e) {
            addErrorMessage(e.getMessage());
            return INPUT;
        } catch (Exception e) {
            LOGGER.error("An error occurred while saving your details.", e);
            addErrorMessage("An error occurred while saving your details. Please check logs for more info.");
            return INPUT;
        }
    }

    // Copies each stored look-and-feel value into the matching field the view reads, then
    // refreshes the offline-license and data-center flags from the license settings.
    private void initializeSAMLConfig() {
        this.loginButtonText = settings.getLoginButtonText();
        this.enableLoginTemplate = settings.getEnableLoginTemplate();
        this.loginTemplate = settings.getLoginTemplate();
        this.enableLoginTemplateForServiceDesk = settings.getEnableLoginTemplateForServiceDesk();
        this.loginTemplateForServiceDesk = settings.getLoginTemplateForServiceDesk();
        this.errorMsgTemplate = settings.getErrorMsgTemplate();
        this.enableErrorMsgTemplate = settings.getEnableErrorMsgTemplate();
        this.showLoginButtons = settings.getShowLoginButtons();
        this.hideDefaultLogin = settings.getHideDefaultLogin();
        this.disablePasswordAutoComplete = settings.getDisablePasswordAutoComplete();
        isOfflineLicensevalid = licenseSettings.isOfflineLicenseValid();
        isDatacenter=licenseSettings.isDatacenter();

    }

    public MoSAMLSettings getSettings() {
        return settings;
    }

    public void setSettings(MoSAMLSettings settings) {
        this.settings = settings;
    }

    public MoPluginHandler getMoPluginHandler() {
        return moPluginHandler;
    }

    public String getLoginButtonText() {
        return loginButtonText;
    }

    public void setLoginButtonText(String loginButtonText) {
        this.loginButtonText = loginButtonText;
    }

    public I18nHelper getI18nHelper() {
        return i18nHelper;
    }

    public void setI18nHelper(I18nHelper i18nHelper) {
        this.i18nHelper = i18nHelper;
    }

    public String getErrorMsgTemplate() {
        return errorMsgTemplate;
    }

    public void setErrorMsgTemplate(String errorMsgTemplate) {
        this.errorMsgTemplate = errorMsgTemplate;
    }

    public Boolean getEnableErrorMsgTemplate() {
        return enableErrorMsgTemplate;
    }

    public void setEnableErrorMsgTemplate(Boolean enableErrorMsgTemplate) {
        this.enableErrorMsgTemplate = enableErrorMsgTemplate;
    }

    public Boolean getEnableLoginTemplate() {
        return enableLoginTemplate;
    }

    public void setEnableLoginTemplate(Boolean enableLoginTemplate) {
        this.enableLoginTemplate = enableLoginTemplate;
    }

    public String getLoginTemplate() {
        return loginTemplate;
    }

    public void setLoginTemplate(String loginTemplate) {
        this.loginTemplate = loginTemplate;
    }

    public Boolean getEnableLoginTemplateForServiceDesk() {
        return enableLoginTemplateForServiceDesk;
    }

    public void setEnableLoginTemplateForServiceDesk(Boolean enableLoginTemplateForServiceDesk) {
        this.enableLoginTemplateForServiceDesk = enableLoginTemplateForServiceDesk;
    }

    public String getLoginTemplateForServiceDesk() {
        return loginTemplateForServiceDesk;
    }

    public void setLoginTemplateForServiceDesk(String loginTemplateForServiceDesk) {
        this.loginTemplateForServiceDesk = loginTemplateForServiceDesk;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Boolean getLooknfeelSettingsSubmitted() {
        return looknfeelSettingsSubmitted;
    }

    public void setLooknfeelSettingsSubmitted(Boolean looknfeelSettingsSubmitted) {
        this.looknfeelSettingsSubmitted = looknfeelSettingsSubmitted;
    }

    public Boolean getShowLoginButtons() {
        return showLoginButtons;
    }

    public void setShowLoginButtons(Boolean showLoginButtons) {
        this.showLoginButtons = showLoginButtons;
    }

    public Boolean getHideDefaultLogin() {
        return hideDefaultLogin;
    }

    public void setHideDefaultLogin(Boolean hideDefaultLogin) {
        this.hideDefaultLogin = hideDefaultLogin;
    }

    public String getAtl_token() {
        return atl_token;
    }

    public void setAtl_token(String atl_token) {
        this.atl_token = atl_token;
    }
    // Read by the view; it is false until initializeSAMLConfig or the setter assigns it.
    public  boolean getIsDatacenter() {
        return isDatacenter;
      }
    
      public void setIsDatacenter(boolean datacenter) {
        this.isDatacenter = datacenter;
      }
    
      public boolean getIsOfflineLicensevalid() {
        return isOfflineLicensevalid;
      }
    
      public void setIsOfflineLicensevalid(boolean isOfflineLicensevalid) {
        this.isOfflineLicensevalid = isOfflineLicensevalid;
      }

    /**
     * @return the disablePasswordAutoComplete
     */
    public Boolean getDisablePasswordAutoComplete() {
        return disablePasswordAutoComplete;
    }

    /**
     * @param disablePasswordAutoComplete the disablePasswordAutoComplete to set
     */
    public void setDisablePasswordAutoComplete(Boolean disablePasswordAutoComplete) {
        this.disablePasswordAutoComplete = disablePasswordAutoComplete;
    }
    
}
