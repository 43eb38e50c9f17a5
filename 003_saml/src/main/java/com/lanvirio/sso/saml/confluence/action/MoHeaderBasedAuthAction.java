/*
 * Shows and saves the settings for signing users in from an HTTP request header. Struts binds the
 * annotated setters from the request, and validate checks required fields before execute runs.
 * execute keeps the submitted XSRF token, issues a new one and checks the license. For a submitted
 * form, it validates the token and hands every header field to MoPluginHandler to store. Both
 * validate on failure and execute on its normal path refill the fields from MoSAMLSettings.
 * HTML-encoded message getters feed the view.
 */
package com.lanvirio.sso.saml.confluence.action;

import com.atlassian.annotations.security.XsrfProtectionExcluded;
import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.sal.api.message.I18nResolver;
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
import java.util.List;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.struts2.interceptor.parameter.StrutsParameter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class MoHeaderBasedAuthAction extends ConfluenceActionSupport {
	private static final Logger LOGGER = LoggerFactory.getLogger(MoHeaderBasedAuthAction.class);
	/**
	 * Set to true by a form post. When it is null or false, execute only loads the stored settings
	 * for display.
	 */
	private Boolean headerbasedauthSubmitted;
	private Boolean enableHeaderAuthentication;
	private String headerAuthenticationAttribute;
	private I18nResolver i18nResolver;
	private Boolean headerUserCreation;
	private Boolean headerUserUpdating;
	private String headerMailAttribute;
	private Boolean useSeparateNameHeaderAttributes;
	private String headerFullNameAttribute;
	private String headerFirstNameAttribute;
	private String headerLastNameAttribute;
	/**
	 * headerDefaultGroups is the submitted text that validate checks and execute saves.
	 * headerDefaultGroupsList is what initializeHeaderBasedAuth reads back from settings; that
	 * reload does not touch headerDefaultGroups, which keeps the request's value.
	 */
	private String headerDefaultGroups;
	private List<String> headerDefaultGroupsList;
	/**
	 * Holds the client's submitted token until execute replaces it with the token the rendered
	 * page carries.
	 */
	private String atl_token;
	private MoSAMLSettings settings;
	private MoSAMLUserManager moSAMLUserManager;
	private MoPluginHandler pluginHandler;
	
	private Collection<String> successMessages;
	private Collection<String> errorMessages;

	@Autowired
	public MoHeaderBasedAuthAction(MoSAMLSettings settings, MoSAMLUserManager moSAMLUserManager,
			MoPluginHandler pluginHandler) {
		this.settings = settings;
		this.moSAMLUserManager = moSAMLUserManager;
		this.pluginHandler = pluginHandler;
	}

	@Override
	public void validate() {
		boolean error = false;
		if (this.enableHeaderAuthentication != null && StringUtils.isBlank(this.headerAuthenticationAttribute)) {
			this.addActionError(MoHeaderBasedAuthAction.this.getText("samlsso.error.config.headerAuthenticationAttribute.empty"));
			error = true;
		}

		// Any non-null headerUserCreation, true or false, requires a mail attribute, while default
		// groups are required only when it is true. Example: creation false, mail "x" and groups
		// blank adds no error. Creation true with the same values adds the default-groups error.
		if (this.headerUserCreation != null) {
			if (StringUtils.isBlank(this.headerMailAttribute)) {
				this.addActionError(this.getText("samlsso.error.config.headerMailAttribute.empty"));
				error = true;
			}

			if (StringUtils.isBlank(this.headerDefaultGroups) && this.headerUserCreation.booleanValue()) {
				this.addActionError(this.getText("samlsso.error.config.headerDefaultGroups.empty"));
				error = true;
			}
		}

		// On any error the fields are reset to the stored settings, so the form redisplays saved
		// values alongside the collected error messages.
		if (error) {
			this.initializeHeaderBasedAuth();
		}

	}
	
	@XsrfProtectionExcluded
	@PermittedMethods({ HttpMethod.GET, HttpMethod.POST })
	public String execute() throws Exception {
		try {
			XsrfTokenGenerator gen = new SimpleXsrfTokenGenerator();
			// Copied before the next line overwrites atl_token, because validation has to compare
			// the client's token, not the newly generated one.
			String submittedToken = atl_token;
			atl_token = gen.generateToken(getCurrentRequest());
			// Checked before any save, so no input is stored without a valid license. The fields
			// are not reloaded on this path.
			if (!this.settings.isLicenseValid()) {
				LOGGER.error("No valid license found");
				return "invalid";
			}
			if (BooleanUtils.toBoolean(headerbasedauthSubmitted)) {
				// Only submissions are checked against the token. On a mismatch, stored values
				// replace the posted ones before the page is shown again.
				if (!gen.validateToken(getCurrentRequest(), submittedToken)) {
					LOGGER.error("Invalid or missing XSRF token for header authentication settings request");
					addActionError("Your session has expired or the request was invalid. Please reload the page and try again.");
					this.initializeHeaderBasedAuth();
					return "error";
				}
				// The handler receives the first/last name attributes and the full-name attribute
				// together with useSeparateNameHeaderAttributes, whatever its value. validate
				// checks none of the name attributes. Boolean arguments may be null when the
				// request omitted them.
				this.pluginHandler.saveHeaderBasedAuthSettings(enableHeaderAuthentication, headerAuthenticationAttribute, headerUserCreation,
						headerMailAttribute, headerFirstNameAttribute, headerLastNameAttribute,
						headerDefaultGroups, useSeparateNameHeaderAttributes, headerFullNameAttribute, headerUserUpdating);
				this.addActionMessage(this.getText("samlsso.headerbasedauth.save.success"),
						new Object[] { "success", Boolean.valueOf(true), null });
			}
			
			// Refills the fields from settings after a save too, so the page reflects what was
			// stored rather than what was posted.
			this.initializeHeaderBasedAuth();
		} catch (MoPluginException e) {
			LOGGER.error("An error occurred while saving your details."+e);
			addActionError(e.getMessage());
			return "error";
		} catch (Exception e) {
			LOGGER.error("An error occurred while saving your Header Authentication details."+e);
			addActionError("An error occurred while saving your details. Please check logs for more info.");
			return "error";
		}

		return "success";
	}

	/**
	 * Reads the stored values into the display fields. The enable flag comes from
	 * getHeaderAuthenticationSettings, and default groups come back as a list.
	 */
	private void initializeHeaderBasedAuth() {
		this.enableHeaderAuthentication = this.settings.getHeaderAuthenticationSettings();
		this.headerAuthenticationAttribute = this.settings.getHeaderAuthenticationAttribute();
		this.headerMailAttribute = this.settings.getHeaderMailAttribute();
		this.headerFirstNameAttribute = this.settings.getHeaderFirstNameAttribute();
		this.headerLastNameAttribute = this.settings.getHeaderLastNameAttribute();
		this.headerDefaultGroupsList = this.settings.getHeaderDefaultGroupsList();
		this.headerUserCreation = this.settings.getHeaderUserCreation();
		this.headerUserUpdating = this.settings.getHeaderUserUpdating();
		this.useSeparateNameHeaderAttributes = this.settings.getUseSeparateNameHeaderAttributes();
		this.headerFullNameAttribute = this.settings.getHeaderFullNameAttribute();
	}

	public MoSAMLSettings getSettings() {
		return settings;
	}

	@StrutsParameter
	public void setSettings(MoSAMLSettings settings) {
		this.settings = settings;
	}

	public MoPluginHandler getPluginHandler() {
		return pluginHandler;
	}

	public void setPluginHandler(MoPluginHandler pluginHandler) {
		this.pluginHandler = pluginHandler;
	}

	@StrutsParameter
	public String getHeaderAuthenticationAttribute() {
		return headerAuthenticationAttribute;
	}

	@StrutsParameter
	public void setHeaderAuthenticationAttribute(String headerAuthenticationAttribute) {
		this.headerAuthenticationAttribute = headerAuthenticationAttribute;
	}

	@StrutsParameter
	public Boolean getHeaderbasedauthSubmitted() {
		return headerbasedauthSubmitted;
	}

	@StrutsParameter
	public void setHeaderbasedauthSubmitted(Boolean headerbasedauthSubmitted) {
		this.headerbasedauthSubmitted = headerbasedauthSubmitted;
	}

	@StrutsParameter
	public Boolean getEnableHeaderAuthentication() {
		return enableHeaderAuthentication;
	}

	@StrutsParameter
	public void setEnableHeaderAuthentication(Boolean enableHeaderAuthentication) {
		this.enableHeaderAuthentication = enableHeaderAuthentication;
	}

	@StrutsParameter
	public String getHeaderMailAttribute() {
		return headerMailAttribute;
	}

	@StrutsParameter
	public void setHeaderMailAttribute(String headerMailAttribute) {
		this.headerMailAttribute = headerMailAttribute;
	}

	@StrutsParameter
	public String getHeaderFirstNameAttribute() {
		return headerFirstNameAttribute;
	}

	@StrutsParameter
	public void setHeaderFirstNameAttribute(String headerFirstNameAttribute) {
		this.headerFirstNameAttribute = headerFirstNameAttribute;
	}

	@StrutsParameter
	public String getHeaderLastNameAttribute() {
		return headerLastNameAttribute;
	}

	@StrutsParameter
	public void setHeaderLastNameAttribute(String headerLastNameAttribute) {
		this.headerLastNameAttribute = headerLastNameAttribute;
	}

	@StrutsParameter
	public String getHeaderDefaultGroups() {
		return headerDefaultGroups;
	}

	@StrutsParameter
	public void setHeaderDefaultGroups(String headerDefaultGroups) {
		this.headerDefaultGroups = headerDefaultGroups;
	}

	@StrutsParameter
	public Boolean getHeaderUserCreation() {
		return headerUserCreation;
	}

	@StrutsParameter
	public void setHeaderUserCreation(Boolean headerUserCreation) {
		this.headerUserCreation = headerUserCreation;
	}

	@StrutsParameter
	public List<String> getHeaderDefaultGroupsList() {
		return headerDefaultGroupsList;
	}

	@StrutsParameter
	public void setHeaderDefaultGroupsList(List<String> headerDefaultGroupsList) {
		this.headerDefaultGroupsList = headerDefaultGroupsList;
	}

	@StrutsParameter
	public String getHeaderFullNameAttribute() {
		return headerFullNameAttribute;
	}

	@StrutsParameter
	public void setHeaderFullNameAttribute(String headerFullNameAttribute) {
		this.headerFullNameAttribute = headerFullNameAttribute;
	}

	@StrutsParameter
	public Boolean getUseSeparateNameHeaderAttributes() {
		return useSeparateNameHeaderAttributes;
	}

	@StrutsParameter
	public void setUseSeparateNameHeaderAttributes(Boolean useSeparateNameHeaderAttributes) {
		this.useSeparateNameHeaderAttributes = useSeparateNameHeaderAttributes;
	}

	@StrutsParameter
	public Boolean getHeaderUserUpdating() {
		return headerUserUpdating;
	}

	@StrutsParameter
	public void setHeaderUserUpdating(Boolean headerUserUpdating) {
		this.headerUserUpdating = headerUserUpdating;
	}

	@StrutsParameter
	public I18nResolver getI18nResolver() {
		return i18nResolver;
	}

	@StrutsParameter
	public void setI18nResolver(I18nResolver i18nResolver) {
		this.i18nResolver = i18nResolver;
	}

	public MoSAMLUserManager getMoSAMLUserManager() {
		return moSAMLUserManager;
	}

	@StrutsParameter
	public void setMoSAMLUserManager(MoSAMLUserManager moSAMLUserManager) {
		this.moSAMLUserManager = moSAMLUserManager;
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
	 * Returns a new list of HTML-encoded copies of the action messages on each call, so message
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
	 * Works like getSuccessMessages over the action errors, which include those added by validate
	 * and by execute.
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
