/*
 * Wraps the global SAL PluginSettings store as typed properties for the SAML plugin: most getters
 * and setters read or write one string under a lanvirio.saml.* key. The store is only set by
 * setPluginSettingsFactory, so the container must call that before any accessor that touches it.
 * Getters turn missing values into empty strings or fixed defaults, and most setters trim before
 * storing. URL helpers build absolute links from the Confluence base URL, and the customer keys
 * written by the registration actions decide isCustomerRegistered.
 */
package com.lanvirio.sso.saml.confluence;

import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.spring.container.ContainerManager;
import com.lanvirio.sso.saml.SAMLUtils;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;

public class SAMLSettings {
	/**
	 * Global-scope store from SAL, so every SAMLSettings built from the same factory sees the same
	 * values.
	 */
	private PluginSettings pluginSettings;


	public String getSsoServiceUrl() {
		// defaultString turns a never-set key (null) into an empty string, so callers need no null
		// checks.
		return StringUtils.defaultString((String) this.pluginSettings.get("lanvirio.saml.SSO_URL"));
	}

	public void setSsoServiceUrl(String ssoServiceUrl) {
		this.pluginSettings.put("lanvirio.saml.SSO_URL", StringUtils.trimToEmpty(ssoServiceUrl));
	}

	public String getSloServiceUrl() {
		return StringUtils.defaultString((String) this.pluginSettings.get("lanvirio.saml.SLO_URL"));
	}

	public void setSloServiceUrl(String sloServiceUrl) {
		this.pluginSettings.put("lanvirio.saml.SLO_URL", StringUtils.trimToEmpty(sloServiceUrl));
	}

	public String getIdpEntityId() {
		return StringUtils.defaultString((String) this.pluginSettings.get("lanvirio.saml.IDP_ENTITY_ID"));
	}

	public void setIdpEntityId(String idpEntityId) {
		this.pluginSettings.put("lanvirio.saml.IDP_ENTITY_ID", StringUtils.trimToEmpty(idpEntityId));
	}

	public String getX509Certificate() {
		return StringUtils.defaultString((String) this.pluginSettings.get("lanvirio.saml.X509_CERTIFICATE"));
	}

	public void setX509Certificate(String x509Certificate) {
		// The certificate is stored in whatever form SAMLUtils.serializePublicCertificate returns,
		// not trimmed like the other fields.
		this.pluginSettings.put("lanvirio.saml.X509_CERTIFICATE", SAMLUtils.serializePublicCertificate(x509Certificate));
	}

	// SAML Attributes

	public String getUsernameAttribute() {
		// A missing or blank value reads as NameID, and the setter stores NameID for blank input,
		// so this never returns blank.
		return StringUtils.defaultIfBlank((String) this.pluginSettings.get("lanvirio.saml.USERNAME_ATTRIBUTE"), "NameID");
	}

	public void setUsernameAttribute(String usernameAttribute) {
		this.pluginSettings.put("lanvirio.saml.USERNAME_ATTRIBUTE",
				StringUtils.trimToEmpty(StringUtils.defaultIfBlank(usernameAttribute, "NameID")));
	}

	public String getEmailAttribute() {
		return StringUtils.defaultIfBlank((String) this.pluginSettings.get("lanvirio.saml.EMAIL_ATTRIBUTE"), "NameID");
	}

	public void setEmailAttribute(String emailAttribute) {
		this.pluginSettings.put("lanvirio.saml.EMAIL_ATTRIBUTE",
				StringUtils.trimToEmpty(StringUtils.defaultIfBlank(emailAttribute, "NameID")));
	}

	public String getDefaultGroup() {
		return StringUtils.defaultString((String) this.pluginSettings.get("lanvirio.saml.DEFAULT_GROUP"));
	}

	public void setDefaultGroup(String defaultGroup) {
		this.pluginSettings.put("lanvirio.saml.DEFAULT_GROUP", StringUtils.trimToEmpty(defaultGroup));
	}

	public Boolean getDefaultLoginDisabled() {
		// Stored as the strings true or false; a missing key reads as false.
		return BooleanUtils.toBoolean((String) this.pluginSettings.get("lanvirio.saml.DISABLE_DEFAULT_LOGIN"));
	}

	public void setDefaultLoginDisabled(Boolean defaultLoginDisabled) {
		// A null argument is stored as false.
		this.pluginSettings.put("lanvirio.saml.DISABLE_DEFAULT_LOGIN",
				BooleanUtils.toString(defaultLoginDisabled, "true", "false", "false"));
	}
	
	public Boolean getBackdoorEnabled() {
		return BooleanUtils.toBoolean((String) this.pluginSettings.get("lanvirio.saml.ENABLE_BACKDOOR"));
	}

	public void setBackdoorEnabled(Boolean backdoorEnabled) {
		// Unlike setDefaultLoginDisabled, a null argument is stored as true here, while a missing
		// key still reads as false.
		this.pluginSettings.put("lanvirio.saml.ENABLE_BACKDOOR",
				BooleanUtils.toString(backdoorEnabled, "true", "false", "true"));
	}

	public String getLoginButtonText() {
		return StringUtils.defaultIfBlank((String) this.pluginSettings.get("lanvirio.saml.LOGIN_BUTTON_TEXT"),
				"Use Corporate Login");
	}

	public void setLoginButtonText(String loginButtonText) {
		this.pluginSettings.put("lanvirio.saml.LOGIN_BUTTON_TEXT", StringUtils.trimToEmpty(StringUtils
				.defaultIfBlank(loginButtonText, "Use Corporate Login")));
	}

	
	

	
	public String getBaseUrl() {
		// Looks up Confluence's settingsManager from the container on each call rather than
		// holding a reference.
		SettingsManager settingsManager = (SettingsManager) ContainerManager.getComponent("settingsManager");
		return settingsManager.getGlobalSettings().getBaseUrl();
	}

	public String getDashboardUrl() {
		return this.getBaseUrl().concat(getDashboardServletPath());
	}

	public String getDashboardServletPath() {
		return "/index.action#all-updates";
	}

	public String getLoginServletUrl() {
		// The path is appended to the base URL exactly as returned, with no separator added.
		return this.getBaseUrl().concat("/plugins/servlet/saml/auth");
	}

	public String getRegisterActionUrl() {
		return this.getBaseUrl().concat("/secure/admin/samlsso.register.jspa");
	}

	public String getConfigureActionUrl() {
		return this.getBaseUrl().concat("/secure/admin/samlsso.configure.jspa");
	}

	public String getLanvirioUrl() {
		return "https://auth.vendor.example/moas";
	}

	public String getCustomerID() {
		return StringUtils.defaultString((String) this.pluginSettings.get("lanvirio.saml.CUSTOMER_ID"));
	}

	public void setCustomerId(String customerId) {
		// Stored as given without trimming, unlike the customer email.
		this.pluginSettings.put("lanvirio.saml.CUSTOMER_ID", customerId);
	}

	public String getCustomerEmail() {
		return StringUtils.defaultString((String) this.pluginSettings.get("lanvirio.saml.CUSTOMER_EMAIL"));
	}

	public void setCustomerEmail(String email) {
		this.pluginSettings.put("lanvirio.saml.CUSTOMER_EMAIL", StringUtils.trimToEmpty(email));
	}
	
	public String getCustomerAPIKey() {
		return StringUtils.defaultString((String) this.pluginSettings.get("lanvirio.saml.CUSTOMER_API_KEY"));
	}
	
	public void setCustomerAPIKey(String customerAPIKey) {
		this.pluginSettings.put("lanvirio.saml.CUSTOMER_API_KEY", customerAPIKey);
	}
	
	public String getCustomerTokenKey() {
		return StringUtils.defaultString((String) this.pluginSettings.get("lanvirio.saml.CUSTOMER_TOKEN_KEY"));
	}
	
	public void setCustomerTokenKey(String customerTokenKey) {
		this.pluginSettings.put("lanvirio.saml.CUSTOMER_TOKEN_KEY", customerTokenKey);
	}
	
	public Boolean isCustomerRegistered() {

		// Both the id and the email must be non-blank; RegisterAction uses this to skip its form
		// entirely.
		if (StringUtils.isBlank(this.getCustomerID()) || StringUtils.isBlank(this.getCustomerEmail())) {
			return false;
		}
		return true;
	}

	public Boolean getCustomerRegisteredBefore209() {
		// A missing or blank key reads as true; otherwise the stored string is parsed, and
		// setCustomerRegisteredBefore209 only ever stores false.
		if(StringUtils.isBlank((String)this.pluginSettings.get("lanvirio.saml.CUSTOMER_BEFORE_209"))){
			return true;
		}else {
			return BooleanUtils.toBoolean((String)this.pluginSettings.get("lanvirio.saml.CUSTOMER_BEFORE_209"));
		}
		
	}
	
	public void setCustomerRegisteredBefore209() {
		this.pluginSettings.put("lanvirio.saml.CUSTOMER_BEFORE_209", "false");
	}

	/**
	 * Clears the four customer keys so isCustomerRegistered becomes false; CUSTOMER_BEFORE_209 and
	 * the SAML configuration keys stay.
	 */
	public void removeCustomerAccount() {
		this.pluginSettings.remove("lanvirio.saml.CUSTOMER_ID");
		this.pluginSettings.remove("lanvirio.saml.CUSTOMER_EMAIL");
		this.pluginSettings.remove("lanvirio.saml.CUSTOMER_API_KEY");
		this.pluginSettings.remove("lanvirio.saml.CUSTOMER_TOKEN_KEY");
	}

	public void setPluginSettingsFactory(PluginSettingsFactory pluginSettingsFactory) {
		// Called by the container with a factory; until it runs, pluginSettings is null.
		this.pluginSettings = pluginSettingsFactory.createGlobalSettings();
	}
}
