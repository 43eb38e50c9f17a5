/*
 * Backs the Jira admin page for global SSO settings, where the same fields serve as bound form
 * input and as values the page displays. Jira calls doValidation before doExecute. doValidation
 * checks a submitted save for system-administrator rights and a valid XSRF token. doExecute issues
 * a fresh token and enforces websudo. It then redirects to the add-on management page when the
 * license is invalid, saves the bound values and records a log event when flagged. Both methods
 * finish by reloading every field from MoSAMLSettings and the license settings through
 * initializeGlobalSSOSettings, so the page shows stored values rather than raw input.
 */
package com.lanvirio.sso.saml.jira.action;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.security.xsrf.XsrfTokenGenerator;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.lanvirio.sso.saml.MoPluginException;
import com.lanvirio.sso.saml.jira.MoOfflineLicenseSettings;
import com.lanvirio.sso.saml.jira.MoPluginHandler;
import com.lanvirio.sso.saml.jira.MoSAMLSettings;

import java.io.IOException;

import org.apache.commons.lang3.BooleanUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The page is opened with GET and saved with POST to the same action, so both methods must be
 * allowed.
 */
@SupportedMethods({ RequestMethod.GET, RequestMethod.POST })
public class MoGlobalSSOSettingsAction extends JiraWebActionSupport {

	private static final Logger LOGGER = LoggerFactory.getLogger(MoGlobalSSOSettingsAction.class);
	private Boolean enableForServiceDesk;
	private Boolean enableForSoftware;
	private Boolean enablePasswordChange;
	private Boolean autoActivateUser;
	// Marks the request as a save. A missing parameter leaves it null, which
	// BooleanUtils.toBoolean treats as false, so plain page loads skip validation and saving.
	private Boolean globalSettingsSubmitted;
	// Kept apart from globalSettingsSubmitted: it only controls whether a log event is recorded,
	// not whether anything is saved.
	private Boolean globalSettingsEdited;
	private Boolean pluginApiAccessRestriction;
	private String resetAssertionIDListInterval;
	private Boolean restrictDuplicateAssertion;
	// A primitive, so it is 0 when the request does not bind it, and 0 is what gets saved in that
	// case.
	private int customResetInterval;
	private Boolean restrictUserSignupJSD;
	private I18nHelper i18nHelper;
	private MoSAMLSettings settings;
	private MoPluginHandler pluginHandler;
	// Holds the token sent with a submission until doValidation checks it. doExecute then replaces
	// it with a newly generated one for the rendered form.
	private String atl_token;
	private  MoOfflineLicenseSettings licenseSettings;
	private boolean isOfflineLicensevalid = false;
	private boolean isDatacenter;

	public MoGlobalSSOSettingsAction(MoSAMLSettings settings, MoPluginHandler pluginHandler, I18nHelper i18nHelper, MoOfflineLicenseSettings licenseSettings) {
		this.settings = settings;
		this.pluginHandler = pluginHandler;
		this.i18nHelper = i18nHelper;
		this.licenseSettings=licenseSettings;
	}

	@Override
	protected void doValidation() {
		LOGGER.info("Global SSO Settings doValidate called.");

		// Only submissions are checked, so viewing the page needs no token or admin check here.
		if(!BooleanUtils.toBoolean(globalSettingsSubmitted)){
			return;
		}

		boolean error = false;

		// Both checks run even when the first fails, so the user can see both error messages at
		// once.
		if (!isSystemAdministrator()) {
			addErrorMessageByKeyIfAbsent("samlsso.error.config.admin.privilege");
			error = true;
		}

		XsrfTokenGenerator xsrfTokenGenerator = ComponentAccessor.getComponent(XsrfTokenGenerator.class);
		if (!xsrfTokenGenerator.validateToken(getHttpRequest(), atl_token)) {
			addErrorMessage(i18nHelper.getText("samlsso.error.config.token"));
			error = true;
		}

		if (error) {
			// After a rejected submission, the fields are reset from stored settings, so the
			// redisplayed form does not show the values that were refused.
			initializeGlobalSSOSettings();
		}
	}

	@Override
	protected String doExecute() throws Exception {

		XsrfTokenGenerator xsrfTokenGenerator = ComponentAccessor.getComponent(XsrfTokenGenerator.class);
		// Generated before any other step and on every request, including a submission whose token
		// was just validated, so every rendered form carries a current token.
		atl_token=xsrfTokenGenerator.generateToken(getHttpRequest());
		MoPluginHandler.enforceWebsudoProtection(getHttpRequest(), getHttpResponse());
		LOGGER.info("Global SSO Settings doExecute called.");
		try {
			// return redirect if no valid license is present
			if(!settings.isLicenseValid()){
				try {
					getHttpResponse().sendRedirect(settings.getManageAddOnURL());
					// Returning null tells the framework the response has already been handled by
					// the redirect, so no view is rendered.
					return null;
				} catch (IOException e) {
					LOGGER.error("No valid License found"+e);
				}
			}
			if (BooleanUtils.toBoolean(globalSettingsSubmitted)) {
				// The bound values are passed exactly as received. A Boolean whose parameter was
				// absent arrives as null, and customResetInterval as 0.
				this.pluginHandler.saveGlobalSSOSettings(this.enableForSoftware,this.enableForServiceDesk,this.enablePasswordChange,this.autoActivateUser,this.pluginApiAccessRestriction,this.restrictDuplicateAssertion,
						this.resetAssertionIDListInterval,this.customResetInterval,this.restrictUserSignupJSD);

				// The success message is added only after the save call returns. If the call
				// throws, control goes to the catch blocks below without it.
				addMessageToResponse(i18nHelper.getText("samlsso.success.config"),"success", true,null);
			}

			if (BooleanUtils.toBoolean(globalSettingsEdited)) {
				//for log module
				MoPluginHandler.addSuccessEvent(getHttpRequest(),
						"",
						"Configuration updated",
						"Global settings updated successfully",
						"General");
			}

			// Runs after the save, so the page reflects what the settings object now returns
			// rather than the submitted fields.
			initializeGlobalSSOSettings();
			return "success";

		} catch (MoPluginException e) {
			LOGGER.error(e.getMessage());
			addErrorMessage(e.getMessage());
			return "input";
		} catch (Exception e) {
			LOGGER.error(e.getMessage());
			addErrorMessage("An error occurred while saving your details. Please check logs for more info.");
			return "input";
		}
	}

	// Overwrites every settings field and both license flags. It is used after a validation error
	// and at the end of a successful doExecute, so the page always renders stored state.
	private void initializeGlobalSSOSettings() {
		this.enableForSoftware = settings.getEnableForSoftware();
		this.enableForServiceDesk = settings.getEnableForServiceDesk();
		this.autoActivateUser = settings.getAutoActivateUser();
		this.enablePasswordChange=settings.getEnablePasswordChange();
		this.pluginApiAccessRestriction=settings.getPluginApiAccessRestriction();
		this.restrictDuplicateAssertion = settings.getRestrictDuplicateAssertion();
		this.resetAssertionIDListInterval = settings.getResetAssertionIDListInterval();
		this.customResetInterval = settings.getCustomResetInterval();
		this.restrictUserSignupJSD = settings.getRestrictUserSignupJSD();
		this.isOfflineLicensevalid = licenseSettings.isOfflineLicenseValid();
		this.isDatacenter          = licenseSettings.isDatacenter();
	}
	///Getters and setters

	public Boolean getAutoActivateUser() {
		return autoActivateUser;
	}

	public Boolean getEnablePasswordChange() {
		return enablePasswordChange;
	}

	public void setEnablePasswordChange(Boolean enablePasswordChange) {
		this.enablePasswordChange = enablePasswordChange;
	}

	public void setAutoActivateUser(Boolean autoActivateUser) {
		this.autoActivateUser = autoActivateUser;
	}

	public Boolean getEnableForServiceDesk() {
		return enableForServiceDesk;
	}

	public void setEnableForServiceDesk(Boolean enableForServiceDesk) {
		this.enableForServiceDesk = enableForServiceDesk;
	}

	public I18nHelper getI18nHelper() {
		return i18nHelper;
	}

	public void setI18nHelper(I18nHelper i18nHelper) {
		this.i18nHelper = i18nHelper;
	}

	public Boolean getEnableForSoftware() {
		return enableForSoftware;
	}

	public void setEnableForSoftware(Boolean enableForSoftware) {
		this.enableForSoftware = enableForSoftware;
	}

	public Boolean getGlobalSettingsSubmitted() {
		return globalSettingsSubmitted;
	}

	public void setGlobalSettingsSubmitted(Boolean globalSettingsSubmitted) {
		this.globalSettingsSubmitted = globalSettingsSubmitted;
	}

	public Boolean getPluginApiAccessRestriction(){
		return this.pluginApiAccessRestriction;
	}

	public void setPluginApiAccessRestriction(Boolean pluginApiAccessRestriction) {
		this.pluginApiAccessRestriction = pluginApiAccessRestriction;
	}

	public MoSAMLSettings getSettings() {
		return settings;
	}

	public void setSettings(MoSAMLSettings settings) {
		this.settings = settings;
	}

	public MoPluginHandler getPluginHandler() {
		return pluginHandler;
	}

	public String getResetAssertionIDListInterval() {
		return resetAssertionIDListInterval;
	}

	public void setResetAssertionIDListInterval(String resetAssertionIDListInterval) {
		this.resetAssertionIDListInterval = resetAssertionIDListInterval;
	}

	public Boolean getRestrictDuplicateAssertion() {
		return restrictDuplicateAssertion;
	}

	public void setRestrictDuplicateAssertion(Boolean restrictDuplicateAssertion) {
		this.restrictDuplicateAssertion = restrictDuplicateAssertion;
	}

	public int getCustomResetInterval() {
		return customResetInterval;
	}

	public void setCustomResetInterval(int customResetInterval) {
		this.customResetInterval = customResetInterval;
	}

	public void setPluginHandler(MoPluginHandler pluginHandler) {
		this.pluginHandler = pluginHandler;
	}

	public Boolean getRestrictUserSignupJSD() {
		return restrictUserSignupJSD;
	}

	public void setRestrictUserSignupJSD(Boolean restrictUserSignupJSD) {
		this.restrictUserSignupJSD = restrictUserSignupJSD;
	}

	public Boolean getGlobalSettingsEdited() {
		return globalSettingsEdited;
	}

	public void setGlobalSettingsEdited(Boolean globalSettingsEdited) {
		this.globalSettingsEdited = globalSettingsEdited;
	}

	// The accessor pair is named after the request and template parameter atl_token, so the
	// framework can bind the submitted token and the page can read the new one.
	public String getAtl_token() {
		return atl_token;
	}

	public void setAtl_token(String atl_token) {
		this.atl_token = atl_token;
	}

	// The "getIs" prefix exposes the property to the view as isDatacenter. The value is set from
	// licenseSettings only in initializeGlobalSSOSettings.
	public boolean getIsDatacenter() {
		return isDatacenter;
	}

	public void setIsDatacenter(boolean datacenter) {
		isDatacenter = datacenter;
	}

	// Like isDatacenter, this stays false until initializeGlobalSSOSettings copies the offline
	// license state.
	public boolean getIsOfflineLicensevalid() {
		return isOfflineLicensevalid;
	}

	public void setIsOfflineLicensevalid(boolean isOfflineLicensevalid) {
		this.isOfflineLicensevalid = isOfflineLicensevalid;
	}

}
