/*
 * Serves the admin page for custom error-message and logout templates. doValidation enforces
 * websudo on every request and, when customtemplatesSubmitted is true, adds a privilege error for
 * users who are not system administrators. doExecute issues an XSRF token and redirects to the
 * add-on management URL when the license is invalid. On submission it passes the templates and the
 * error-template switch to MoPluginHandler.saveCustomTemplate, then reloads the template fields
 * and license flags from storage. Failures become an error message with the ERROR result.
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
 * MoCustomTemplateAction class is responsible for handling the main Custom-template of the SAML plugin.
 */

@SuppressWarnings("unused")
@SupportedMethods({ RequestMethod.GET, RequestMethod.POST })
public class MoCustomTemplateAction extends JiraWebActionSupport {

	private static final Logger LOGGER = LoggerFactory.getLogger(MoCustomTemplateAction.class);
	private MoSAMLSettings settings;
	private MoPluginHandler moPluginHandler;
	// Boxed; null, as on a plain page load, counts as false through BooleanUtils.toBoolean.
	private Boolean customtemplatesSubmitted;
	private PluginLicenseManager pluginLicenseManager;
	private I18nHelper i18nHelper;
	// Bound from the form on submission and overwritten from settings by initializeSAMLConfig at
	// the end of a successful doExecute.
	private String errorMsgTemplate;
	private String logoutTemplate;
	private Boolean enableErrorMsgTemplate;
	private Boolean enablelogoutTemplate;

	private String atl_token;
	private MoOfflineLicenseSettings licenseSettings;
	// Starts false and is set from licenseSettings by initializeSAMLConfig.
	private boolean isOfflineLicensevalid = false;
	private boolean isDatacenter;

	public MoCustomTemplateAction(MoSAMLSettings settings, MoPluginHandler moPluginHandler,
			PluginLicenseManager pluginLicenseManager, I18nHelper i18nHelper,
			MoOfflineLicenseSettings licenseSettings) {
		this.settings = settings;
		this.moPluginHandler = moPluginHandler;
		this.pluginLicenseManager = pluginLicenseManager;
		this.i18nHelper = i18nHelper;
		this.licenseSettings = licenseSettings;
	}

	/**
	 * Method used to validate the Custom template form submit
	 */
	@Override
	public void doValidation() {
		LOGGER.info("MoCustomAction doValidate called.");

		// Runs before the submit check, so it covers page loads as well as submissions.
		moPluginHandler.enforceWebsudoProtection(getHttpRequest(), getHttpResponse());
		if (!BooleanUtils.toBoolean(customtemplatesSubmitted)) {
			return;
		}

		if (!isSystemAdministrator()) {
			// The IfAbsent variant adds the privilege message at most once.
			addErrorMessageByKeyIfAbsent("samlsso.error.config.admin.privilege");
		}

	}

	/**
	 * Method which executes when the Custom template Form submission would
	 * happen
	 * 
	 * @return success redirects to Custom template page
	 */
	@Override
	public String doExecute() throws Exception {
		try {

			XsrfTokenGenerator xsrfTokenGenerator = ComponentAccessor.getComponent(XsrfTokenGenerator.class);
			// Generated first in the try block, so it is set even when the license redirect
			// follows.
			atl_token = xsrfTokenGenerator.generateToken(getHttpRequest());

			LOGGER.info("MoCustomTemplateAction doExecute called.");


			if (!settings.isLicenseValid()) {
				try {
					getHttpResponse().sendRedirect(settings.getManageAddOnURL());
					// null tells the framework the redirect has already produced the response.
					return null;
				} catch (IOException e) {
					// A failed redirect is only logged; execution continues and may still save a
					// submission.
					LOGGER.error("No valid License found", e);
				}
			}

			// Custom template to be added
			if (BooleanUtils.toBoolean(customtemplatesSubmitted)) {
				// The three values are passed exactly as bound from the request.
				moPluginHandler.saveCustomTemplate(errorMsgTemplate, logoutTemplate, enableErrorMsgTemplate);
				addMessageToResponse(i18nHelper.getText("samlsso.success.config"), "success", true, null);
			}

			// Runs on both page loads and submissions, so the fields end up holding what settings
			// return after any save.
			initializeSAMLConfig();
			return SUCCESS;

		} catch (final MoPluginException e) {

			// Unlike the generic branch, the exception's own message is shown to the user; both
			// branches log the stack trace.
			LOGGER.error("An error occurred while saving your details. Please check logs for more info.", e);
			addErrorMessage(e.getMessage());
			// Both failure paths return ERROR, where the certificate and contact-us actions return
			// INPUT.
			return ERROR;
		} catch (Exception e) {
			LOGGER.error("An error occurred while saving your details. Please check logs for more info.", e);
			addErrorMessage("An error occurred while saving your details. Please check logs for more info.");
			return ERROR;
		}
	}


	/**
	 * Initializes the (SAML) config for the current request.
	 */
	private void initializeSAMLConfig() {
		errorMsgTemplate = settings.getErrorMsgTemplate();
		logoutTemplate = settings.getJiraLogoutTemplate();
		enableErrorMsgTemplate = settings.getEnableErrorMsgTemplate();
		isOfflineLicensevalid = licenseSettings.isOfflineLicenseValid();
		isDatacenter = licenseSettings.isDatacenter();
	}

	/**
	 * getsetters
	 * 
	 */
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

	public Boolean getCustomtemplatesSubmitted() {
		return customtemplatesSubmitted;
	}

	public void setCustomtemplatesSubmitted(Boolean customtemplatesSubmitted) {
		this.customtemplatesSubmitted = customtemplatesSubmitted;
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

	public String getErrorMsgTemplate() {
		return errorMsgTemplate;
	}

	public void setErrorMsgTemplate(String errorMsgTemplate) {
		this.errorMsgTemplate = errorMsgTemplate;
	}

	public String getLogoutTemplate() {
		return logoutTemplate;
	}

	public void setLogoutTemplate(String logoutTemplate) {
		this.logoutTemplate = logoutTemplate;
	}

	public Boolean getEnableErrorMsgTemplate() {
		return enableErrorMsgTemplate;
	}

	public void setEnableErrorMsgTemplate(Boolean enableErrorMsgTemplate) {
		this.enableErrorMsgTemplate = enableErrorMsgTemplate;
	}

	public Boolean getEnablelogoutTemplate() {
		return enablelogoutTemplate;
	}

	public void setEnablelogoutTemplate(Boolean enablelogoutTemplate) {
		this.enablelogoutTemplate = enablelogoutTemplate;
	}

	public String getAtl_token() {
		return atl_token;
	}

	public void setAtl_token(String atl_token) {
		this.atl_token = atl_token;
	}

	public boolean getIsDatacenter() {
		return isDatacenter;
	}

	public void setIsDatacenter(boolean datacenter) {
		isDatacenter = datacenter;
	}

	public boolean getIsOfflineLicensevalid() {
		return isOfflineLicensevalid;
	}

	public void setIsOfflineLicensevalid(boolean isOfflineLicensevalid) {
		this.isOfflineLicensevalid = isOfflineLicensevalid;
	}

}
