/*
 * Drives the license verification page. A customer with a verified, unexpired, non-trial license
 * passes straight through, an activated trial that has expired has its account deactivated and
 * removed, and unregistered customers are sent to registration. Otherwise the action checks a
 * submitted license key, and a valid key also starts the scheduled license update service. Each
 * INPUT result first loads the customer email for the form.
 */
package com.lanvirio.sso.saml.crowd.action;

import com.atlassian.crowd.console.action.BaseAction;
import com.atlassian.crowd.util.I18nHelper;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.lanvirio.sso.saml.crowd.MoPluginHandler;
import com.lanvirio.sso.saml.crowd.MoSAMLSettings;
import com.lanvirio.sso.saml.crowd.scheduler.UpdateLicenseService;
import com.opensymphony.xwork2.Validateable;

import java.net.URI;

import javax.inject.Named;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts2.ServletActionContext;
import org.springframework.beans.factory.annotation.Autowired;

@Named
public class MoVerifyLicenseAction extends BaseAction implements Validateable {
	
	private static Log LOGGER = LogFactory.getLog(MoVerifyLicenseAction.class);
	 
	@ComponentImport
    private I18nHelper i18nHelper;
	
	private MoSAMLSettings settings;
	private MoPluginHandler moPluginHandler;
	private UpdateLicenseService updateLicenseService;
	
	/**
	 * Filled by initializeSAMLConfig from the stored settings for the page to display.
	 */
	String email;
	/**
	 * Licence key property.
	 */
	private String key;

	/**
	 * Determines whether the license form has been submitted.
	 */
	private Boolean submitted;
	
	/**
	 * Back to registration i.e. customer's login screen
	 */
	private Boolean backToRegister;
	
	/**
	 * Constructor
	 * 
	 * @param settings
	 * @param moPluginHandler
	 * @param i18nHelper
	 * @param updateLicenseService
	 */
	@Autowired
	public MoVerifyLicenseAction(final MoSAMLSettings settings,
			final MoPluginHandler moPluginHandler, final I18nHelper i18nHelper, final UpdateLicenseService updateLicenseService) {
		this.settings = settings;
		this.moPluginHandler = moPluginHandler;
		this.updateLicenseService = updateLicenseService;
		this.i18nHelper = i18nHelper;
	}
	
	/* (non-Javadoc)
	 * @see com.opensymphony.xwork2.ActionSupport#execute()
	 */
	@Override
	public String execute() throws Exception {
		LOGGER.info("verify license action execute called.");
		ServletActionContext.getRequest();
		ServletActionContext.getResponse();
		
		// Only a registered customer with a verified, non-trial, unexpired license skips the page;
		// a trial license never matches here and continues below.
		if(settings.isCustomerRegistered() && settings.getLicenseVerified() && !settings.isTrialLicense() && !settings.isLicenseExpired()){
			LOGGER.debug("customer is registered with valid license, redirecting to the configuration page");
			return SUCCESS;
		} else if(settings.getTrialActivated() && settings.isTrialLicense() && settings.isLicenseExpired()) {
			moPluginHandler.deactivateAndRemoveCustomerAccount();
		}
		
		if (!settings.isCustomerRegistered()) {
			LOGGER.debug("customer is not registered.");
			return "register";
		}
		
		// Going back to registration discards the stored customer account first, then returns
		// "register".
		if (BooleanUtils.toBoolean(backToRegister)) {
			LOGGER.debug("back to login page");
			settings.removeCustomerAccount();
			return "register";
		}

		if (BooleanUtils.toBoolean(submitted)) {
			LOGGER.debug("varify license action submitted");
			// Blank covers null, empty and whitespace-only keys, which are rejected before the
			// handler is called.
			if (StringUtils.isBlank(key)) {
                addActionError(i18nHelper.getText("samlsso.error.verify.license.empty"));
                initializeSAMLConfig();
				return INPUT;
			}
			LOGGER.debug("license key received");

			// The handler gets the settings object along with the key to check.
			Boolean valid = moPluginHandler.verifyLicense(settings, key);
			LOGGER.debug("valid = "+valid);
			if(valid){
				// The license update job is scheduled only after a successful verification.
				updateLicenseService.schedule();
				return SUCCESS;
			} else {
				addActionError(i18nHelper.getText("samlsso.error.verify.license.invalid"));
				initializeSAMLConfig();
				return INPUT;
			}			
		}
		// A plain page load, with neither the submit flag nor the back flag, shows the form with
		// the stored email.
		initializeSAMLConfig();
		return INPUT;
	}
	
	/**
	 * Only the email is loaded; the key field keeps whatever value was submitted.
	 */
	private void initializeSAMLConfig() {	
		this.email = settings.getCustomerEmail();
	}
	
	/**
	 * Builds the full request URI by appending "?" and the query string to the request URL when a
	 * query exists, then parses it with URI.create.
	 */
	private URI getUri(final HttpServletRequest request) {
		final StringBuffer builder = request.getRequestURL();
		if (request.getQueryString() != null) {
			builder.append("?");
			builder.append(request.getQueryString());
		}
		return URI.create(builder.toString());
	}

	/**
	 * @return the settings
	 */
	public MoSAMLSettings getSettings() {
		return settings;
	}

	/**
	 * @param settings the settings to set
	 */
	public void setSettings(MoSAMLSettings settings) {
		this.settings = settings;
	}

	/**
	 * @return the moPluginHandler
	 */
	public MoPluginHandler getMoPluginHandler() {
		return moPluginHandler;
	}

	/**
	 * @param moPluginHandler the moPluginHandler to set
	 */
	public void setMoPluginHandler(MoPluginHandler moPluginHandler) {
		this.moPluginHandler = moPluginHandler;
	}

	/**
	 * @return the key
	 */
	public String getKey() {
		return key;
	}

	/**
	 * @param key the key to set
	 */
	public void setKey(String key) {
		this.key = key;
	}

	/**
	 * @return the submitted
	 */
	public Boolean getSubmitted() {
		return submitted;
	}

	/**
	 * @param submitted the submitted to set
	 */
	public void setSubmitted(Boolean submitted) {
		this.submitted = submitted;
	}

	/**
	 * @return the backToRegister
	 */
	public Boolean getBackToRegister() {
		return backToRegister;
	}

	/**
	 * @param backToRegister the backToRegister to set
	 */
	public void setBackToRegister(Boolean backToRegister) {
		this.backToRegister = backToRegister;
	}

	/**
	 * @return the email
	 */
	public String getEmail() {
		return email;
	}

	/**
	 * @param email the email to set
	 */
	public void setEmail(String email) {
		this.email = email;
	}

	
}
