/*
 * Backs the console page for sign-out settings, which holds a logout-template switch and the
 * template text. execute() first sends unregistered customers to "register" and unverified or
 * expired licenses to "verify". Only after those checks does a submitted form get saved through
 * the plugin handler. Every successful path then reloads the fields from the stored settings and
 * returns SUCCESS. Any exception adds an action error and returns INPUT, and the getters expose
 * the fields to the page.
 */
package com.lanvirio.sso.saml.crowd.action;

import com.atlassian.crowd.console.action.BaseAction;
import com.atlassian.plugin.PluginException;
import com.lanvirio.sso.saml.crowd.MoPluginHandler;
import com.lanvirio.sso.saml.crowd.MoSAMLSettings;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.struts2.ServletActionContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MoSignOutSettingsAction extends BaseAction {
    private static final Logger LOGGER = LoggerFactory.getLogger(MoSignOutSettingsAction.class);
    private final MoSAMLSettings settings;
    /**
     * Not final, so setMoPluginHandler can replace the handler passed to the constructor.
     */
    private MoPluginHandler moPluginHandler;

    private Boolean enableLogoutTemplate;
    private String logoutTemplate;
    private String crowdBaseUrl;
    private String licenseType;
    private String licenseExpireDate;
    private Boolean isNoOfUserExceed;
    /**
     * BooleanUtils.toBoolean turns a null here into false, so a request without this flag is
     * handled as a plain page load.
     */
    private Boolean signoutSettingsSubmitted;

    public MoSignOutSettingsAction(MoSAMLSettings settings, MoPluginHandler moPluginHandler) {
        this.settings = settings;
        this.moPluginHandler = moPluginHandler;
    }

    @Override
    public void validate() {
        LOGGER.info("SignOutSettings Action validate called ");
        ServletActionContext.getRequest();
        ServletActionContext.getResponse();

        // On a plain page load, validation stops here and the base class validate() is skipped.
        if (!BooleanUtils.toBoolean(signoutSettingsSubmitted)) {
            return;
        }
        // If errors are already recorded on a submit, the template fields are reset to the stored
        // values.
        if (super.hasActionErrors()) {
            initializeSAMLLogoutConfig();
        }
        super.validate();
    }

    // Main execution method for the action
    public String execute() throws Exception {
        LOGGER.info("SignOutSettings Action execute called ");
        ServletActionContext.getRequest();
        ServletActionContext.getResponse();
        try {
            LOGGER.debug("Sign out Settings Action doExecute Submitted: " + signoutSettingsSubmitted);

            // Check if customer is registered
            if(!settings.isCustomerRegistered()) {
                return "register";
            }

            // Check license status
            if (!settings.getLicenseVerified() || (settings.getLicenseVerified() && settings.isLicenseExpired())) {
                return "verify";
            }

            // Save the submitted settings before reloading them
            if (BooleanUtils.toBoolean(signoutSettingsSubmitted)) {
                // If action errors already exist, this call overwrites enableLogoutTemplate and
                // logoutTemplate with the stored values before the save below. The save itself
                // runs whatever validate() finds.
                validate();
                moPluginHandler.saveSignoutSettings(enableLogoutTemplate, logoutTemplate);
                addActionMessage(getText("SAML signout settings updated."));
            }
            // Reloading after the save makes the page show what the settings hold, plus the
            // license and base-URL fields, which no form value sets.
            initializeSAMLLogoutConfig();
            return SUCCESS;
        } catch (final PluginException pE) {
            LOGGER.error("plugin exception occurred while initializing sign out settings details ", pE);
            addActionError(pE.getMessage());
        } catch (final Exception ex) {
            LOGGER.error("An error occured while saving sing out settings details", ex);
            addActionError("An error occured while saving signout setings. Please check logs for more info.");
        }

        // Reached only through one of the catch blocks; both successful paths return earlier.
        return INPUT;
    }

    // Initialize SAML logout configuration from settings
    private void initializeSAMLLogoutConfig() {
        // Copies six values; crowdBaseUrl is taken from the SP base URL setting.
        enableLogoutTemplate = settings.getEnableLogoutTemplate();
        logoutTemplate = settings.getLogoutTemplate();
        crowdBaseUrl = settings.getSpBaseUrl();
        licenseType = settings.getLicenseType();
        licenseExpireDate = settings.getLicenseExpireDate();
        isNoOfUserExceed = settings.isNoOfUserExceed();
    }

    // Getter and setter methods
    public Boolean getEnableLogoutTemplate() {
        return enableLogoutTemplate;
    }

    public void setEnableLogoutTemplate(Boolean enableLogoutTemplate) {
        this.enableLogoutTemplate = enableLogoutTemplate;
    }

    public String getCrowdBaseUrl() {
        return crowdBaseUrl;
    }

    public void setCrowdBaseUrl(String crowdBaseUrl) {
        this.crowdBaseUrl = crowdBaseUrl;
    }

    public String getLicenseType() {
        return licenseType;
    }

    public void setLicenseType(String licenseType) {
        this.licenseType = licenseType;
    }

    public String getLicenseExpireDate() {
        return licenseExpireDate;
    }

    public void setLicenseExpireDate(String licenseExpireDate) {
        this.licenseExpireDate = licenseExpireDate;
    }

    public Boolean getIsNoOfUserExceed() {
        return isNoOfUserExceed;
    }

    public void setIsNoOfUserExceed(Boolean isNoOfUserExceed) {
        this.isNoOfUserExceed = isNoOfUserExceed;
    }

    public String getLogoutTemplate() {
        return logoutTemplate;
    }

    public void setLogoutTemplate(String logoutTemplate) {
        this.logoutTemplate = logoutTemplate;
    }

    public Boolean getSignoutSettingsSubmitted() {
        return signoutSettingsSubmitted;
    }

    /**
     * On a submit, this flag must be true for execute() to save.
     */
    public void setSignoutSettingsSubmitted(Boolean signoutSettingsSubmitted) {
        this.signoutSettingsSubmitted = signoutSettingsSubmitted;
    }

    public MoPluginHandler getMoPluginHandler() {
        return moPluginHandler;
    }

    public void setMoPluginHandler(MoPluginHandler moPluginHandler) {
        this.moPluginHandler = moPluginHandler;
    }
}
