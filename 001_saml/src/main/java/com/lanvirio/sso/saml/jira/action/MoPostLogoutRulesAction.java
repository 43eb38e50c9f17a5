/*
 * Backs the admin page for post-logout settings: the form fills the fields through the setters,
 * doValidation runs before doExecute, and the getters feed the stored values back to the page.
 * doValidation applies websudo protection. On a submitted form from a user who is not a system
 * administrator, it adds an error and reloads the stored settings. doExecute issues an XSRF token
 * and redirects when the add-on license is invalid. On a submission it saves the Jira and JSD
 * logout values through MoPluginHandler, then reloads every field from MoSAMLSettings, including
 * two license flags read from MoOfflineLicenseSettings.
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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Both methods reach the same action: a plain page load and a form post each run doValidation and
 * then doExecute, and only the submitted flag tells them apart.
 */
@SupportedMethods({ RequestMethod.GET, RequestMethod.POST })
public class MoPostLogoutRulesAction extends JiraWebActionSupport {
    private static final Logger LOGGER = LoggerFactory.getLogger(MoPostLogoutRulesAction.class);

    // Comes from the form; BooleanUtils.toBoolean treats null as false, so only an explicit true
    // value triggers the admin check and the save.
    private Boolean postLogoutSettingsSubmitted;
    private String jiraCustomLogoutURL;
    private Boolean enableJiraLogoutTemplate;
    private String jiraLogoutTemplate;
    private String jsdCustomLogoutURL;
    private Boolean enableJSDLogoutTemplate;
    private String jsdLogoutTemplate;
    // When true, doExecute overwrites the three JSD fields with the Jira ones before saving, so
    // the JSD inputs sent by the form are ignored.
    private Boolean enableJiraJSDSameLogoutConfig;
    private PluginLicenseManager pluginLicenseManager;
    private MoSAMLSettings settings;
    private MoPluginHandler moPluginHandler;
    private I18nHelper i18nHelper;
    // Regenerated on every doExecute and read back through getAtl_token, so the page always
    // carries a token from the current request.
    private String atl_token;
    private MoOfflineLicenseSettings licenseSettings;
    // Both license flags are set only by initializeSAMLConfig; until it runs they keep their
    // defaults, false here and false for the primitive isDatacenter.
    private boolean isOfflineLicensevalid = false;
    private boolean isDatacenter;

    public MoPostLogoutRulesAction(MoSAMLSettings settings, MoPluginHandler moPluginHandler, I18nHelper i18nHelper, MoOfflineLicenseSettings licenseSettings) {
        this.settings = settings;
        this.moPluginHandler = moPluginHandler;
        this.i18nHelper = i18nHelper;
        this.licenseSettings = licenseSettings;
    }

    public void doValidation() {
        LOGGER.info("MoPostLogoutRulesAction  doValidate called");
        // Runs on every request, page loads included, before the submission check.
        MoPluginHandler.enforceWebsudoProtection(getHttpRequest(), getHttpResponse());
        boolean isError = false;

        // With no submission there is nothing to check, so a plain page load adds no error here.
        if (BooleanUtils.toBoolean(this.postLogoutSettingsSubmitted)) {
            if (!isSystemAdministrator()) {
                addErrorMessageByKeyIfAbsent("samlsso.error.config.admin.privilege");
                isError = true;
            }
            // Reloading replaces the rejected submitted values with the stored ones, so the page
            // redisplays what is actually saved.
            if (isError) {
                initializeSAMLConfig();
            }
        }
    }

    public String doExecute() throws Exception {
        try {
            LOGGER.info("MoPostLogoutRulesAction doExecute Submitted: ");
            XsrfTokenGenerator xsrfTokenGenerator = ComponentAccessor.getComponent(XsrfTokenGenerator.class);
            this.atl_token = xsrfTokenGenerator.generateToken(getHttpRequest());
            // With an invalid license, a successful redirect returns null so no view is rendered.
            // If sendRedirect throws, the error is logged and the method carries on into the save
            // path.
            if (!settings.isLicenseValid()) {
                try {
                    getHttpResponse().sendRedirect(settings.getManageAddOnURL());
                    return null;
                } catch (IOException e) {
                    LOGGER.error("No valid License found", e);
                }
            }

            if (BooleanUtils.toBoolean(this.postLogoutSettingsSubmitted)) {
            	 // Example: with the flag true and a Jira URL of "X", the JSD URL also becomes
            	 // "X", and the JSD template and enable flag take the Jira values, whatever the
            	 // form sent for JSD.
            	 if (BooleanUtils.toBoolean(this.enableJiraJSDSameLogoutConfig)) {
                     this.jsdCustomLogoutURL = this.jiraCustomLogoutURL;
                     this.enableJSDLogoutTemplate = this.enableJiraLogoutTemplate;
                     this.jsdLogoutTemplate = this.jiraLogoutTemplate;
            	 }
                // The argument order differs between the two groups: Jira goes URL, template,
                // flag, while JSD goes URL, flag, template. Keep this order if the handler's
                // signature changes.
                moPluginHandler.savePostLogoutSettings(this.jiraCustomLogoutURL,
                		this.jiraLogoutTemplate,
                		this.enableJiraLogoutTemplate,
                		this.jsdCustomLogoutURL, 
                		this.enableJSDLogoutTemplate, 
                		this.jsdLogoutTemplate,
                		this.enableJiraJSDSameLogoutConfig);
                // Added only after the save returns without throwing; a MoPluginException skips it
                // and goes to the input view.
                addMessageToResponse(i18nHelper.getText("samlsso.success.config"), "success", true, null);
            }

            // Runs on page loads and after a save, so the page always shows values read back from
            // MoSAMLSettings and fresh license flags, not the raw form input.
            initializeSAMLConfig();
            return "success";
        } catch (MoPluginException e) {
            addErrorMessage(e.getMessage());
            return "input";
        } catch (Exception e) {
            LOGGER.error("An error occurred while saving your details.", e);
            addErrorMessage("An error occurred while saving your details. Please check logs for more info.");
            return "input";
        }
    }

    // Overwrites all seven logout fields and both license flags from storage, discarding any
    // values the form set.
    private void initializeSAMLConfig() {
        this.jiraCustomLogoutURL = settings.getJiraCustomLogoutURL();
        this.jiraLogoutTemplate = settings.getJiraLogoutTemplate();
        this.enableJiraLogoutTemplate = settings.getEnableJiraLogoutTemplate();
        this.jsdCustomLogoutURL = settings.getJsdCustomLogoutURL();
        this.jsdLogoutTemplate = settings.getJsdLogoutTemplate();
        this.enableJSDLogoutTemplate = settings.getEnableJSDLogoutTemplate();
        this.enableJiraJSDSameLogoutConfig = settings.getEnableJiraJSDSameLogoutConfig();
        this.isOfflineLicensevalid = this.licenseSettings.isOfflineLicenseValid();
        this.isDatacenter = this.licenseSettings.isDatacenter();
    }

    public Boolean getPostLogoutSettingsSubmitted() {
        return postLogoutSettingsSubmitted;
    }

    public void setPostLogoutSettingsSubmitted(Boolean postLogoutSettingsSubmitted) {
        this.postLogoutSettingsSubmitted = postLogoutSettingsSubmitted;
    }

    public String getJiraCustomLogoutURL() {
        return jiraCustomLogoutURL;
    }

    public void setJiraCustomLogoutURL(String jiraCustomLogoutURL) {
        this.jiraCustomLogoutURL = jiraCustomLogoutURL;
    }

    public Boolean getEnableJiraLogoutTemplate() {
        return enableJiraLogoutTemplate;
    }

    public void setEnableJiraLogoutTemplate(Boolean enableJiraLogoutTemplate) {
        this.enableJiraLogoutTemplate = enableJiraLogoutTemplate;
    }

    public String getJiraLogoutTemplate() {
        return jiraLogoutTemplate;
    }

    public void setJiraLogoutTemplate(String jiraLogoutTemplate) {
        this.jiraLogoutTemplate = jiraLogoutTemplate;
    }

    public String getJsdCustomLogoutURL() {
        return jsdCustomLogoutURL;
    }

    public void setJsdCustomLogoutURL(String jsdCustomLogoutURL) {
        this.jsdCustomLogoutURL = jsdCustomLogoutURL;
    }

    public Boolean getEnableJSDLogoutTemplate() {
        return enableJSDLogoutTemplate;
    }

    public void setEnableJSDLogoutTemplate(Boolean enableJSDLogoutTemplate) {
        this.enableJSDLogoutTemplate = enableJSDLogoutTemplate;
    }

    public String getJsdLogoutTemplate() {
        return jsdLogoutTemplate;
    }

    public void setJsdLogoutTemplate(String jsdLogoutTemplate) {
        this.jsdLogoutTemplate = jsdLogoutTemplate;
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

    public void setMoPluginHandler(MoPluginHandler moPluginHandler) {
        this.moPluginHandler = moPluginHandler;
    }

    public PluginLicenseManager getPluginLicenseManager() {
        return pluginLicenseManager;
    }

    public void setPluginLicenseManager(PluginLicenseManager pluginLicenseManager) {
        this.pluginLicenseManager = pluginLicenseManager;
    }

    public I18nHelper getI18nHelper() {
        return i18nHelper;
    }

    public void setI18nHelper(I18nHelper i18nHelper) {
        this.i18nHelper = i18nHelper;
    }

	public Boolean getEnableJiraJSDSameLogoutConfig() {
		return enableJiraJSDSameLogoutConfig;
	}

	public void setEnableJiraJSDSameLogoutConfig(Boolean enableJiraJSDSameLogoutConfig) {
		this.enableJiraJSDSameLogoutConfig = enableJiraJSDSameLogoutConfig;
	}

    public String getAtl_token() {
        return this.atl_token;
    }

    public void setAtl_token(String atl_token) {
        this.atl_token = atl_token;
    }

    public boolean getIsDatacenter() {
        return this.isDatacenter;
    }

    public void setIsDatacenter(boolean datacenter) {
        this.isDatacenter = datacenter;
    }

    public boolean getIsOfflineLicensevalid() {
        return this.isOfflineLicensevalid;
    }

    public void setIsOfflineLicensevalid(boolean isOfflineLicensevalid) {
        this.isOfflineLicensevalid = isOfflineLicensevalid;
    }
}
