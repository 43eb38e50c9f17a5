/*
 * Shows and saves the global SSO settings page in Confluence administration. Struts fills the
 * annotated setters from the request, then execute runs. It swaps the submitted XSRF token for a
 * fresh one and checks the license. If the form was submitted, it validates the token and passes
 * the values to MoPluginHandler to persist. It then reloads every field from MoSAMLSettings, so
 * the view shows stored values. The message getters hand the view HTML-encoded copies of the
 * action messages and errors.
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

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.struts2.interceptor.parameter.StrutsParameter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class MoGlobalSSOSettingsAction extends ConfluenceActionSupport {
	private static final long serialVersionUID = 1L;
	private static final Logger LOGGER = LoggerFactory.getLogger(MoGlobalSSOSettingsAction.class);
	/**
	 * The form-bound flags are Boolean objects, so each is null when the request did not set it.
	 * Every test of a flag in this class goes through BooleanUtils.toBoolean, which treats null as
	 * false.
	 */
	private Boolean enableSAMLSSO;
	private Boolean enablePasswordChange;
	private Boolean autoActivateUser;
	/**
	 * Set to true by a form post. When it is null or false, execute only loads the stored settings
	 * for display and saves nothing.
	 */
	private Boolean globalSettingsSubmitted;
	private Boolean globalSettingsEdited;
	private Boolean pluginApiAccessRestriction;
	private String resetAssertionIDListInterval;
	private Boolean restrictDuplicateAssertion;
	/**
	 * Primitive int, so it stays 0 when the request carries no value for it.
	 */
	private int customResetInterval;
	/**
	 * Holds the token the client submitted until execute replaces it with a freshly generated one
	 * that the page renders back.
	 */
	private String atl_token;
	private MoSAMLSettings settings;
	private MoSAMLUserManager moSAMLUserManager;
	private MoPluginHandler moPluginHandler;
	
	private Collection<String> successMessages;
	private Collection<String> errorMessages;

	@Autowired
	public MoGlobalSSOSettingsAction(MoSAMLSettings settings, MoSAMLUserManager moSAMLUserManager,
			MoPluginHandler moPluginHandler) {
		this.settings = settings;
		this.moSAMLUserManager = moSAMLUserManager;
		this.moPluginHandler = moPluginHandler;
	}

	/**
	 * Returns true only when globalSettingsSubmitted is Boolean.TRUE. A null flag counts as false
	 * through BooleanUtils.toBoolean.
	 */
	public boolean doValidate() {
		LOGGER.info("Global SSO Settings doValidate called.");
		if (!BooleanUtils.toBoolean(this.globalSettingsSubmitted)) {
		}
		return BooleanUtils.toBoolean(this.globalSettingsSubmitted);
	}
	
	@XsrfProtectionExcluded
	@PermittedMethods({ HttpMethod.GET, HttpMethod.POST })
	public String execute() throws Exception {
		LOGGER.info("Global SSO Settings doExecute called.");
		try {
			XsrfTokenGenerator gen = new SimpleXsrfTokenGenerator();
			// The submitted token is copied to a local first because the next line overwrites
			// atl_token with the token for the page being rendered. Validation must compare
			// against what the client sent.
			String submittedToken = atl_token;
			atl_token = gen.generateToken(getCurrentRequest());
			// The license check comes before any save, so an unlicensed instance never persists
			// input. The form fields are not reloaded on this path.
			if (!this.settings.isLicenseValid()) {
				LOGGER.error("No valid license found");
				return "invalid";
			}

			if (BooleanUtils.toBoolean(globalSettingsSubmitted)) {
				// The token is checked here, per request, and only for submissions. A page load
				// without the submitted flag skips the check.
				if (!gen.validateToken(getCurrentRequest(), submittedToken)) {
					LOGGER.error("Invalid or missing XSRF token for global settings request");
					addActionError("Your session has expired or the request was invalid. Please reload the page and try again.");
					// Reloading replaces the rejected request values with the stored ones, so the
					// redisplayed form does not show unsaved input as if it were saved.
					initializeGlobalSSOSettings();
					return "input";
				}
				// Values reach the handler exactly as bound. Boolean arguments may be null for
				// omitted fields, and customResetInterval may be 0. A MoPluginException thrown
				// here skips both the success message and the event and lands in the first catch.
				this.moPluginHandler.saveGlobalSSOSettings(enableSAMLSSO, enablePasswordChange, autoActivateUser, pluginApiAccessRestriction,
						restrictDuplicateAssertion, resetAssertionIDListInterval, customResetInterval);
				addActionMessage(this.getText("samlsso.success.config"),
						new Object[] { "success", Boolean.valueOf(true), null });
			}
			
			// This flag counts only together with globalSettingsSubmitted. A failed save throws before
			// this point, so no success event is recorded for it.
			if (BooleanUtils.toBoolean(globalSettingsSubmitted) && BooleanUtils.toBoolean(globalSettingsEdited)) {
				HttpServletRequest request = getCurrentRequest();
				MoPluginHandler.addSuccessEvent(getCurrentRequest(), request.getRemoteUser(),
						"Configuration updated", "Global settings updated successfully");
			}

			// Reached on every path that does not return early, so after a save the fields show
			// what settings return rather than what was posted.
			initializeGlobalSSOSettings();
		} catch (MoPluginException e) {
			LOGGER.error(e.getMessage());
			addActionError(e.getMessage());
			return "input";
		} catch (Exception e) {
			LOGGER.error(e.getMessage());
			addActionError("An error occured while saving your details. Please check logs for more info.");
			return "input";
		}
		return "success";
	}
	
	private void initializeGlobalSSOSettings() {
		this.enableSAMLSSO = this.settings.getEnableSAMLSSO();
		this.autoActivateUser = this.settings.getAutoActivateUser();
		this.enablePasswordChange = this.settings.getEnablePasswordChange();
		this.pluginApiAccessRestriction = this.settings.getPluginApiAccessRestriction();
		this.resetAssertionIDListInterval = this.settings.getResetAssertionIDListInterval();
		this.customResetInterval = this.settings.getCustomResetInterval();
		this.restrictDuplicateAssertion = this.settings.getRestrictDuplicateAssertion();
	}

	public Boolean getAutoActivateUser() {
		return this.autoActivateUser;
	}
	
	@StrutsParameter
	public Boolean getEnablePasswordChange() {
		return enablePasswordChange;
	}

	@StrutsParameter
	public void setEnablePasswordChange(Boolean enablePasswordChange) {
		this.enablePasswordChange = enablePasswordChange;
	}

	@StrutsParameter
	public void setAutoActivateUser(Boolean autoActivateUser) {
		this.autoActivateUser = autoActivateUser;
	}

	@StrutsParameter
	public Boolean getGlobalSettingsSubmitted() {
		return globalSettingsSubmitted;
	}

	@StrutsParameter
	public void setGlobalSettingsSubmitted(Boolean globalSettingsSubmitted) {
		this.globalSettingsSubmitted = globalSettingsSubmitted;
	}

	@StrutsParameter
	public Boolean getGlobalSettingsEdited() {
		return globalSettingsEdited;
	}

	@StrutsParameter
	public void setGlobalSettingsEdited(Boolean globalSettingsEdited) {
		this.globalSettingsEdited = globalSettingsEdited;
	}

	@StrutsParameter
	public Boolean getEnableSAMLSSO() {
		return enableSAMLSSO;
	}

	@StrutsParameter
	public void setEnableSAMLSSO(Boolean enableSAMLSSO) {
		this.enableSAMLSSO = enableSAMLSSO;
	}

	@StrutsParameter
	public Boolean getPluginApiAccessRestriction() {
		return pluginApiAccessRestriction;
	}

	@StrutsParameter
	public String getResetAssertionIDListInterval() {
		return this.resetAssertionIDListInterval;
	}

	@StrutsParameter
	public void setResetAssertionIDListInterval(String resetAssertionIDListInterval) {
		this.resetAssertionIDListInterval = resetAssertionIDListInterval;
	}

	@StrutsParameter
	public int getCustomResetInterval() {
		return this.customResetInterval;
	}

	@StrutsParameter
	public void setCustomResetInterval(int customResetInterval) {
		this.customResetInterval = customResetInterval;
	}

	@StrutsParameter
	public Boolean getRestrictDuplicateAssertion() {
		return restrictDuplicateAssertion;
	}
	
	@StrutsParameter
	public void setRestrictDuplicateAssertion(Boolean restrictDuplicateAssertion) {
		this.restrictDuplicateAssertion = restrictDuplicateAssertion;
	}

	@StrutsParameter
	public void setPluginApiAccessRestriction(Boolean pluginApiAccessRestriction) {
		this.pluginApiAccessRestriction = pluginApiAccessRestriction;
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

	@StrutsParameter
	public String getAtl_token() {
		return atl_token;
	}

	@StrutsParameter
	public void setAtl_token(String atl_token) {
		this.atl_token = atl_token;
	}
	
	/**
	 * Builds a new list on each call holding HTML-encoded copies of the action messages, so their
	 * text is escaped before the view inserts it. No messages gives an empty list.
	 */
	@StrutsParameter
	public Collection < String > getSuccessMessages() {
		Collection < String > successMessages = getActionMessages();
		Collection < String > encodedSuccessMessages = new ArrayList < String > ();
		for (String message: successMessages)
			encodedSuccessMessages.add(MoSAMLUtils.htmlEncode(message));
		return encodedSuccessMessages;
	}

	/**
	 * Works like getSuccessMessages but over the action errors, including the token and exception
	 * errors added in execute.
	 */
	@StrutsParameter
	public Collection < String > getErrorMessages() {
		Collection < String > errorMessages = getActionErrors();
		Collection < String > encodedErrorMessages = new ArrayList < String > ();
		for (String message: errorMessages)
			encodedErrorMessages.add(MoSAMLUtils.htmlEncode(message));
		return encodedErrorMessages;
	}
}
