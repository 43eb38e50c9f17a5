/*
 * Backs a contact-us admin page inside Jira. doValidation enforces websudo on every request and,
 * only when submitSupportQuery is true, adds an admin-privilege error for users who are not system
 * administrators. doExecute then puts a freshly generated XSRF token into atl_token. It renders
 * SUCCESS when settings report a valid license and otherwise redirects to the add-on management
 * URL. Any exception becomes an error message with the INPUT result.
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
 * MoContactUsAction class is responsible for handling the main ContactUs of the SAML plugin.
 */

@SuppressWarnings("unused")
@SupportedMethods({ RequestMethod.GET, RequestMethod.POST })
public class MoContactUsAction extends JiraWebActionSupport {

	private static final Logger LOGGER = LoggerFactory.getLogger(MoContactUsAction.class);
	// Bound from the request; null and false both count as no submission, because
	// BooleanUtils.toBoolean maps null to false.
	private Boolean submitSupportQuery;
	private String status;
	private PluginLicenseManager pluginLicenseManager;
	private MoSAMLSettings settings;
	private MoPluginHandler moPluginHandler;
	private I18nHelper i18nHelper;
	// Replaced by a newly generated XSRF token as the first step of doExecute.
	private String atl_token;
	private MoOfflineLicenseSettings licenseSettings;
	private boolean isOfflineLicensevalid = false;
	private boolean isDatacenter;

	// Keeps the five collaborators; none is checked for null, and doValidation and doExecute
	// dereference moPluginHandler and settings directly.
	public MoContactUsAction(MoSAMLSettings settings, MoPluginHandler moPluginHandler,
			PluginLicenseManager pluginLicenseManager, I18nHelper i18nHelper,
			MoOfflineLicenseSettings licenseSettings) {
		this.settings = settings;
		this.moPluginHandler = moPluginHandler;
		this.pluginLicenseManager = pluginLicenseManager;
		this.i18nHelper = i18nHelper;
		this.licenseSettings = licenseSettings;
	}

	/**
	 * Method used to validate the Contact us form submit
	 */
	@Override
	public void doValidation() {
		LOGGER.info("ContactUSAction doValidate called");

		// Runs before the submit check, so websudo is enforced on plain page loads as well as on
		// submissions.
		moPluginHandler.enforceWebsudoProtection(getHttpRequest(), getHttpResponse());
		if (!BooleanUtils.toBoolean(submitSupportQuery)) {
			return;
		}

		// The IfAbsent variant keeps the privilege message from appearing twice in the action's
		// error list.
		if (!isSystemAdministrator()) {
			addErrorMessageByKeyIfAbsent("samlsso.error.config.admin.privilege");
		}
	}

	/**
	 * Method which executes when the ContactUs Form submission would happen
	 * 
	 * @return success redirects to ContactUs of the page
	 */
	@Override
	public String doExecute() throws Exception {

		try {

			XsrfTokenGenerator xsrfTokenGenerator = ComponentAccessor.getComponent(XsrfTokenGenerator.class);
			// Generated before the license check, so the token is set whichever result follows.
			atl_token = xsrfTokenGenerator.generateToken(getHttpRequest());

			// Contact us form Submitted
			LOGGER.info("ContactUSAction doExecute Submitted: " + submitSupportQuery);

			// With a valid license the page renders directly; the redirect below is reached only
			// otherwise.
			if (settings.isLicenseValid()) {
				return SUCCESS;
			}

			try {
				getHttpResponse().sendRedirect(settings.getManageAddOnURL());
				// Returning null after the redirect means no view result is rendered for this
				// request.
				return null;
			} catch (IOException e) {
				// If the redirect cannot be written, the page still renders with SUCCESS instead
				// of failing.
				LOGGER.error("No valid License found" + e);
				return SUCCESS;
			}
		} catch (final MoPluginException e) {
			LOGGER.error("An error occurred.Please check the logs for more info", e);
			// The MoPluginException message is shown as it stands; any other exception gets the
			// generic text in the next branch.
			addErrorMessage(e.getMessage());
			return INPUT;
		} catch (Exception e) {
			LOGGER.error("An error occurred while saving your details. Please check logs for more info.", e);
			addErrorMessage("An error occurred while saving your details. Please check logs for more info.");
			return INPUT;
		}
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

	public void setMoPluginHandler(MoPluginHandler MoPluginHandler) {
		this.moPluginHandler = MoPluginHandler;
	}

	public Boolean getSubmitSupportQuery() {
		return submitSupportQuery;
	}

	public PluginLicenseManager getPluginLicenseManager() {
		return pluginLicenseManager;
	}

	public void setPluginLicenseManager(PluginLicenseManager pluginLicenseManager) {
		this.pluginLicenseManager = pluginLicenseManager;
	}

	public MoPluginHandler getMoPluginHandler() {
		return moPluginHandler;
	}

	public void setSubmitSupportQuery(Boolean submitSupportQuery) {
		this.submitSupportQuery = submitSupportQuery;
	}

	public I18nHelper getI18nHelper() {
		return i18nHelper;
	}

	public void setI18nHelper(I18nHelper i18nHelper) {
		this.i18nHelper = i18nHelper;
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
