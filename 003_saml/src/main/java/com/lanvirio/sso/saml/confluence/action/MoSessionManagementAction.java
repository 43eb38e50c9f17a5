/*
 * Handles the session management settings page. execute checks the license and the XSRF token.
 * When the remember-me flag is posted with a valid token, it checks the session timeout warning
 * against the current session lifetime and writes the cookie, consent and warning settings to
 * MoSAMLSettings. After a save or a plain view, initialiseConfig reloads every field from settings
 * with defaults, so the page shows stored values. A warning outside the allowed range instead
 * returns "input" early, and the message getters HTML-encode action messages for display.
 */
package com.lanvirio.sso.saml.confluence.action;

import com.atlassian.annotations.security.XsrfProtectionExcluded;
import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.plugin.PluginException;
import com.atlassian.xwork.HttpMethod;
import com.atlassian.xwork.PermittedMethods;
import com.atlassian.xwork.SimpleXsrfTokenGenerator;
import com.atlassian.xwork.XsrfTokenGenerator;
import com.lanvirio.sso.saml.confluence.MoPluginHandler;
import com.lanvirio.sso.saml.confluence.MoSAMLSettings;
import com.lanvirio.sso.saml.confluence.MoSAMLUserManager;
import com.lanvirio.sso.saml.utils.MoSAMLUtils;

import java.util.ArrayList;
import java.util.Collection;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.struts2.interceptor.parameter.StrutsParameter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class MoSessionManagementAction extends ConfluenceActionSupport {
	private static final Logger LOGGER = LoggerFactory.getLogger(MoSessionManagementAction.class);
	private Boolean rememberMeSubmitted;
	/**
	 * Bound from the form but never read by execute; only rememberMeSubmitted triggers validation
	 * and saving.
	 */
	private Boolean sessionTimeoutWarningSubmitted;
	private Boolean enableRememberMeCookie;
	private Boolean enableRememberMyIdpCookie;
	private String configuredLifeForIdpCookie;
	private Boolean userConsent;
	private Boolean enableSessionTimeoutWarning;
	/**
	 * Minutes kept as text; it defaults to "05" when nothing is stored and is reset to "05" when a
	 * posted value falls outside the allowed range.
	 */
	private String sessionTimeoutWarning;
	private String atl_token;
	private MoSAMLSettings settings;
	private MoSAMLUserManager moSAMLUserManager;
	private MoPluginHandler moPluginHandler;
	private Collection<String> successMessages;
	private Collection<String> errorMessages;

	/*
	 * constructor to autowired setting data
	 */
	@Autowired
	public MoSessionManagementAction(MoSAMLSettings settings, MoSAMLUserManager samlUserManager,
			MoPluginHandler moPluginHandler) {
		this.settings = settings;
		this.moSAMLUserManager = samlUserManager;
		this.moPluginHandler = moPluginHandler;
	}

	/*
	 * validation is done in execute; this only logs the call
	 */

	@Override
	public void validate() {
		LOGGER.info("Session Management Action doValidate called");

	}

	/*
	 * this function validates the session timeout warning and saves the session
	 * management settings
	 */

	@XsrfProtectionExcluded
	@PermittedMethods({ HttpMethod.GET, HttpMethod.POST })
	public String execute() throws Exception {
		try {
			LOGGER.debug("Session Management doExecute called");
			LOGGER.info("MoPostLogoutRulesAction doExecute Submitted: ");
			// The posted token is validated before a new one is generated into atl_token, which
			// the rendered form then carries.
			XsrfTokenGenerator tokenGenerator = new SimpleXsrfTokenGenerator();
			boolean validToken = tokenGenerator.validateToken(getCurrentRequest(), this.atl_token);
			this.atl_token = tokenGenerator.generateToken(getCurrentRequest());
			// A license failure returns "invalid" before the session is touched or anything is
			// saved.
			if (!this.settings.isLicenseValid()) {
				LOGGER.error("No valid license found.");
				return "invalid";
			}
			HttpServletRequest req = getCurrentRequest();
			HttpSession session = req.getSession();

			// Integer division turns the session's idle lifetime in seconds into whole minutes:
			// 1800 gives 30 and 90 gives 1. A negative lifetime such as -1 gives 0, which leaves 0
			// as the only accepted warning.
			int defaultSessionTimeoutWarning = session.getMaxInactiveInterval() / 60;
			// A bad token records an error and skips saving, but the page still loads stored
			// values below.
			if (BooleanUtils.toBoolean(rememberMeSubmitted) && !validToken) {
				LOGGER.error("Invalid or missing XSRF token on session management submission.");
				addActionError("Your request could not be verified. Please reload the page and try again.");
			} else if (BooleanUtils.toBoolean(rememberMeSubmitted)) {
				LOGGER.debug("saving sessionManagement " + BooleanUtils.toBoolean(enableSessionTimeoutWarning));

				// The allowed range is 0 to the session lifetime in minutes, inclusive. A null or
				// non-numeric value throws NumberFormatException, which the generic catch reports
				// as "input". The check runs only when the warning is enabled.
				if (BooleanUtils.toBoolean(enableSessionTimeoutWarning)
						&& (Integer.parseInt(sessionTimeoutWarning) > defaultSessionTimeoutWarning
						|| Integer.parseInt(sessionTimeoutWarning) < 0)) {
					// The rejected value is replaced so the redisplayed form shows 05; this path
					// returns before initialiseConfig runs, so the other fields keep their posted
					// values.
					sessionTimeoutWarning = "05";
					if (BooleanUtils.toBoolean(enableSessionTimeoutWarning)) {

						addActionError(
								"Please enter a value between 0 minutes and " + defaultSessionTimeoutWarning + " minutes");
						return "input";
					}
				}
				settings.setRememberMeCookieEnabled(BooleanUtils.toBoolean(enableRememberMeCookie));
				settings.setRememberMyIdpCookieEnabled(BooleanUtils.toBoolean(this.enableRememberMyIdpCookie));
				// The cookie lifetime and the consent flag are stored as posted, without the
				// null-to-false or blank defaults that initialiseConfig applies when reading them
				// back.
				settings.setConfiguredLifeForIdpCookie(this.configuredLifeForIdpCookie);
				settings.setUserConsent(this.userConsent);
				settings.setEnableSessionTimeoutWarning(BooleanUtils.toBoolean(this.enableSessionTimeoutWarning));
				// The warning minutes are written only while the warning is enabled, so disabling
				// it leaves the previously stored minutes untouched.
				if (BooleanUtils.toBoolean(this.enableSessionTimeoutWarning)) {

					settings.setSessionTimeoutWarning(this.sessionTimeoutWarning);

				}
			}

			// Runs after both the saved and the unsubmitted paths, so the page reflects stored
			// settings rather than the posted form.
			initialiseConfig();
			return "success";
		} catch (PluginException e) {
			// Any exception, including a NumberFormatException from the range check, returns
			// "input" without reloading the fields.
			LOGGER.error("An plugin exception occurred while initializing service provider configuration", e);
			addActionError(e.getMessage());
			return "input";
		} catch (Exception e) {
			LOGGER.error("An error occurred while initializing service provider configuration", e);
			addActionError("An error occured while saving your details. Please check logs for more info.");
			return "input";
		}
	}

	/*
	 * this function initialize the session management config
	 */
	public void initialiseConfig() {

		// Null stored flags become false, a blank cookie lifetime becomes an empty string and a
		// blank warning becomes "05", so these fields never reach the page as null.
		this.enableRememberMeCookie = BooleanUtils.toBoolean(this.settings.getRememberMeCookieEnabled());
		this.enableRememberMyIdpCookie = BooleanUtils.toBoolean(this.settings.getRememberMyIdpCookieEnabled());
		this.configuredLifeForIdpCookie = StringUtils.defaultIfBlank(this.settings.getConfiguredLifeForIdpCookie(), "");
		this.userConsent = BooleanUtils.toBoolean(this.settings.getUserConsent());
		this.enableSessionTimeoutWarning = BooleanUtils.toBoolean(this.settings.getEnableSessionTimeoutWarning());
		this.sessionTimeoutWarning = StringUtils.defaultIfBlank(this.settings.getSessionTimeoutWarning(), "05");

	}

	public MoPluginHandler getMoPluginHandler() {
		return moPluginHandler;
	}

	@StrutsParameter
	public void setMoPluginHandler(MoPluginHandler moPluginHandler) {
		this.moPluginHandler = moPluginHandler;
	}

	public MoSAMLSettings getSettings() {
		return settings;
	}

	@StrutsParameter
	public void setSettings(MoSAMLSettings settings) {
		this.settings = settings;
	}

	@StrutsParameter
	public Boolean getRememberMeSubmitted() {
		return rememberMeSubmitted;
	}

	@StrutsParameter
	public void setRememberMeSubmitted(Boolean rememberMeSubmitted) {
		this.rememberMeSubmitted = rememberMeSubmitted;
	}

	@StrutsParameter
	public Boolean getSessionTimeoutWarningSubmitted() {
		return sessionTimeoutWarningSubmitted;
	}

	@StrutsParameter
	public void setSessionTimeoutWarningSubmitted(Boolean sessionTimeoutWarningSubmitted) {
		this.sessionTimeoutWarningSubmitted = sessionTimeoutWarningSubmitted;
	}

	@StrutsParameter
	public Boolean getEnableRememberMeCookie() {
		return enableRememberMeCookie;
	}

	@StrutsParameter
	public void setEnableRememberMeCookie(Boolean enableRememberMeCookie) {
		this.enableRememberMeCookie = enableRememberMeCookie;
	}

	@StrutsParameter
	public void setEnableSessionTimeoutWarning(Boolean enableSessionTimeoutWarning) {
		this.enableSessionTimeoutWarning = enableSessionTimeoutWarning;
	}

	@StrutsParameter
	public Boolean getEnableSessionTimeoutWarning() {
		return this.enableSessionTimeoutWarning;
	}

	@StrutsParameter
	public String getSessionTimeoutWarning() {
		return this.sessionTimeoutWarning;
	}

	@StrutsParameter
	public void setSessionTimeoutWarning(String sessionTimeoutWarning) {
		this.sessionTimeoutWarning = sessionTimeoutWarning;
	}

	@StrutsParameter
	public Boolean getEnableRememberMyIdpCookie() {
		return enableRememberMyIdpCookie;
	}

	@StrutsParameter
	public void setEnableRememberMyIdpCookie(Boolean enableRememberMyIdpCookie) {
		this.enableRememberMyIdpCookie = enableRememberMyIdpCookie;
	}

	@StrutsParameter
	public String getConfiguredLifeForIdpCookie() {
		return configuredLifeForIdpCookie;
	}

	@StrutsParameter
	public void setConfiguredLifeForIdpCookie(String ConfiguredLifeForIdpCookie) {
		this.configuredLifeForIdpCookie = ConfiguredLifeForIdpCookie;
	}

	@StrutsParameter
	public Boolean getUserConsent() {
		return userConsent;
	}

	@StrutsParameter
	public void setUserConsent(Boolean userConsent) {
		this.userConsent = userConsent;
	}

	public String getAtl_token() {
		return this.atl_token;
	}

	public void setAtl_token(String atl_token) {
		this.atl_token = atl_token;
	}

	public MoSAMLUserManager getMoSAMLUserManager() {
		return moSAMLUserManager;
	}

	public void setMoSAMLUserManager(MoSAMLUserManager moSAMLUserManager) {
		this.moSAMLUserManager = moSAMLUserManager;
	}

	@StrutsParameter
	public Collection<String> getSuccessMessages() {
		// Returns HTML-encoded copies of the action messages in a new list; getErrorMessages does
		// the same for action errors.
		Collection<String> successMessages = getActionMessages();
		Collection<String> encodedSuccessMessages = new ArrayList<String>();
		for (String message : successMessages) {
			encodedSuccessMessages.add(MoSAMLUtils.htmlEncode(message));
		}
		return encodedSuccessMessages;
	}

	@StrutsParameter
	public Collection<String> getErrorMessages() {
		Collection<String> errorMessages = getActionErrors();
		Collection<String> encodedErrorMessages = new ArrayList<String>();
		for (String message : errorMessages) {
			encodedErrorMessages.add(MoSAMLUtils.htmlEncode(message));
		}
		return encodedErrorMessages;
	}

}
