package com.lanvirio.sso.saml.crowd.action;

import com.atlassian.crowd.console.action.BaseAction;
import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.crowd.util.I18nHelper;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.lanvirio.sso.saml.MoPluginException;
import com.lanvirio.sso.saml.crowd.MoPluginHandler;
import com.lanvirio.sso.saml.crowd.MoSAMLSettings;
import com.lanvirio.sso.saml.utils.MoSAMLUtils;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.inject.Named;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts2.ServletActionContext;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Handles two forms on one page, SP base URL with entity id and certificate signing with
 * encryption, told apart by addIdpSubmitted and certificatesSubmitted.
 */
@Named
public class MoSPConfigurationAction extends BaseAction {

	private static Log LOGGER = LogFactory.getLog(MoSPConfigurationAction.class);

	@ComponentImport
	private I18nHelper i18nHelper;
	@ComponentImport
	private DirectoryManager directoryManager;
	private MoSAMLSettings settings;
	private MoPluginHandler moPluginHandler;
	private String spBaseUrl;
	private String spEntityId;
	private Boolean signing;
	private Boolean encryption;
	private Boolean isJCEInstalled;
	private Boolean certificatesSubmitted;
	private Boolean addIdpSubmitted;
	private Boolean reregister;
	private Boolean checklicense;
	private String crowdBaseUrl;
	private Map<String, String> idpGuides;

	private String licenseType;
	private String licenseExpireDate;
	private Boolean isNoOfUserExceed;

	/**
	 * Instantiates a new Sp configuration action
	 *
	 * @param directoryManager     the directory manager
	 * @param settings             the settings
	 * @param moPluginHandler      the plugin handler
	 * @param i18nHelper           the i18n helper
	 */
	@Autowired
	public MoSPConfigurationAction(final DirectoryManager directoryManager, final MoSAMLSettings settings,
			final MoPluginHandler moPluginHandler, final I18nHelper i18nHelper) {
		this.directoryManager = directoryManager;
		this.settings = settings;
		this.moPluginHandler = moPluginHandler;
		this.i18nHelper = i18nHelper;
	}

	/**
	 * Validate.
	 */
	@Override
	public void validate() {
		LOGGER.info("Configuration action  validate called");
		ServletActionContext.getRequest();
		ServletActionContext.getResponse();
		// Only the SP info form is validated. Every other submission passes with no errors.
		if (!BooleanUtils.toBoolean(addIdpSubmitted)) {
			return;
		}
		if (BooleanUtils.toBoolean(addIdpSubmitted)) {
			if (StringUtils.isBlank(spBaseUrl)) {
				addActionError(i18nHelper.getText("samlsso.error.spinfo.baseurl.empty"));
			} else {
				try {
					// Constructing a URL only checks its syntax and protocol, and no connection is
					// made. For example, a value with no scheme is rejected as invalid.
					new URL(spBaseUrl);
				} catch (final MalformedURLException e) {
					addActionError(i18nHelper.getText("samlsso.error.spinfo.baseurl.invalid"));
				}
			}
			if (StringUtils.isBlank(spEntityId)) {
				addActionError(i18nHelper.getText("samlsso.error.spinfo.entityid.empty"));
			}

		}
		// On errors the fields are reloaded from stored settings, so the rejected base URL and
		// entity id are replaced by the saved ones before the page is shown again.
		if (super.hasActionErrors()) {
			initializeSAMLConfig();
		}
		super.validate();
	}

	@Override
	public String execute() throws Exception {
		LOGGER.info("Configuration action  execute called called");
		ServletActionContext.getRequest();
		ServletActionContext.getResponse();

		try {
			LOGGER.info("Configure Action execute Submitted. ");
			// Registration is checked before the license. A verified but expired license is
			// handled the same as an unverified one, and either case returns "verify" before any
			// settings are touched.
			if (!settings.isCustomerRegistered()) {
				LOGGER.debug("Customer is not registered");
				return "register";
			} else if (!settings.getLicenseVerified()
					|| (settings.getLicenseVerified() && settings.isLicenseExpired())) {
				return "verify";
			}

			// Runs on every request while a stored SSO service URL is non-blank. Each run
			// generates a new random UUID and uses the fixed name "IDP" for the entry passed to
			// the handler.
			if (StringUtils.isNotBlank(settings.getSsoServiceUrl())) {
				final String idpID = UUID.randomUUID().toString();
				final String idpName = "IDP";
				moPluginHandler.replaceOldSettingsWithNew(idpID, idpName);
			}
			// The certificate expiry is stored on every visit, before either form is saved. If the
			// certificate info has no "Valid To" entry, null is stored.
			final String validTo = getCertificateInfo().get("Valid To");
			settings.setSPCertExpireOn(validTo);
			// The SP info form is checked first, so when both flags are set only spBaseUrl and
			// spEntityId are saved and the certificate flags are ignored.
			if (BooleanUtils.toBoolean(addIdpSubmitted)) {
				validate();
				LOGGER.debug("Saving sp configuration.");
				moPluginHandler.saveSPConfiguration(spBaseUrl, spEntityId);
				addActionMessage(getText("SAML settings updated."));
			} else if (BooleanUtils.toBoolean(certificatesSubmitted)) {
				LOGGER.debug("Saving sp metadata configuration.");
				moPluginHandler.saveSPCertificates(signing, encryption);
				addActionMessage(getText("SAML settings updated."));
			}

			LOGGER.debug("Initializing sp configuration.");
			initializeSAMLConfig();
			return SUCCESS;
		} catch (final MoPluginException e) {
			LOGGER.error("Plugin exception occurred  while initializing sp configuration", e);
			addActionError(e.getMessage());
			initializeSAMLConfig();
			return INPUT;
		}

		catch (final Exception e) {
			LOGGER.error("An error occurred while while initializing sp configuration ", e);
			initializeSAMLConfig();
			addActionError("An error occurred while saving your details. Please check logs for more info.");
			return INPUT;
		}
	}

	/**
	 * Gets the uri.
	 *
	 * @param request the request
	 * @return the uri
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
	 * Is jce enable?
	 *
	 * @return true, if successful
	 */
	public boolean isJCEEnable() {
		try {
			// A policy with no key-length limit reports Integer.MAX_VALUE, and any finite limit
			// means the restricted policy. An unknown algorithm is also reported as not installed.
			if (Cipher.getMaxAllowedKeyLength("SHA256") != Integer.MAX_VALUE) {
				LOGGER.debug("JCE Strength=  " + Cipher.getMaxAllowedKeyLength("SHA256"));
				LOGGER.debug("JCE unlimited strength jurisdiction policy files are not installed");
				return false;
			} else {
				LOGGER.debug("JCE unlimited strength jurisdiction policy files are installed in this server");
				return true;
			}
		} catch (final NoSuchAlgorithmException e) {
			LOGGER.error("No Such Algorithm Found" + e);
			return false;
		}
	}

	/**
	 * Initialize SAML config, fetch the stored settings.
	 */
	private void initializeSAMLConfig() {
		this.spBaseUrl = settings.getSpBaseUrl();
		this.spEntityId = settings.getSpEntityId();
		this.signing = settings.getSigning();
		this.encryption = settings.getEncryption();

		// JCE support is recomputed each time the page loads and is not read from stored settings.
		this.isJCEInstalled = isJCEEnable();
		// crowdBaseUrl and spBaseUrl are both loaded from the same stored SP base URL.
		this.crowdBaseUrl = settings.getSpBaseUrl();
		this.licenseType = settings.getLicenseType();
		this.licenseExpireDate = settings.getLicenseExpireDate();
		this.isNoOfUserExceed = settings.isNoOfUserExceed();

	}

	/**
	 * Gets the directory manager.
	 *
	 * @return the directory manager
	 */
	public DirectoryManager getDirectoryManager() {
		return directoryManager;
	}

	/**
	 * Sets the directory manager.
	 *
	 * @param directoryManager the new directory manager
	 */
	public void setDirectoryManager(final DirectoryManager directoryManager) {
		this.directoryManager = directoryManager;
	}

	/**
	 * Gets the settings.
	 *
	 * @return the settings
	 */
	public MoSAMLSettings getSettings() {
		return settings;
	}

	/**
	 * Sets the settings.
	 *
	 * @param settings the new settings
	 */
	public void setSettings(final MoSAMLSettings settings) {
		this.settings = settings;
	}

	/**
	 * Gets the plugin handler; same as getMoPluginHandler().
	 *
	 * @return the plugin handler
	 */
	public MoPluginHandler getPluginHandler() {
		return moPluginHandler;
	}

	/**
	 * Sets the plugin handler; same as setMoPluginHandler().
	 *
	 * @param moPluginHandler the new plugin handler
	 */
	public void setPluginHandler(final MoPluginHandler moPluginHandler) {
		this.moPluginHandler = moPluginHandler;
	}

	/**
	 * Gets the SP base url.
	 *
	 * @return the SP base url
	 */
	public String getSpBaseUrl() {
		return spBaseUrl;
	}

	/**
	 * Sets the SP base url.
	 *
	 * @param spBaseUrl the new SP base url
	 */
	public void setSpBaseUrl(final String spBaseUrl) {
		this.spBaseUrl = spBaseUrl;
	}

	/**
	 * Gets the SP entity id.
	 *
	 * @return the SP entity id
	 */
	public String getSpEntityId() {
		return spEntityId;
	}

	/**
	 * Sets the SP entity id.
	 *
	 * @param spEntityId the new SP entity id
	 */
	public void setSpEntityId(final String spEntityId) {
		this.spEntityId = spEntityId;
	}

	/**
	 * Gets the signing.
	 *
	 * @return the signing
	 */
	public Boolean getSigning() {
		return signing;
	}

	/**
	 * Sets the signing.
	 *
	 * @param signing the new signing
	 */
	public void setSigning(final Boolean signing) {
		this.signing = signing;
	}

	/**
	 * Gets the encryption.
	 *
	 * @return the encryption
	 */
	public Boolean getEncryption() {
		return encryption;
	}

	/**
	 * Sets the encryption.
	 *
	 * @param encryption the new encryption
	 */
	public void setEncryption(final Boolean encryption) {
		this.encryption = encryption;
	}

	/**
	 * Gets the checks if is JCE installed.
	 *
	 * @return the checks if is JCE installed
	 */
	public Boolean getIsJCEInstalled() {
		return isJCEInstalled;
	}

	/**
	 * Sets the checks if is JCE installed.
	 *
	 * @param isJCEInstalled the new checks if is JCE installed
	 */
	public void setIsJCEInstalled(final Boolean isJCEInstalled) {
		this.isJCEInstalled = isJCEInstalled;
	}

	/**
	 * Gets the certificates submitted.
	 *
	 * @return the certificates submitted
	 */
	public Boolean getCertificatesSubmitted() {
		return certificatesSubmitted;
	}

	/**
	 * Sets the certificates submitted.
	 *
	 * @param certificatesSubmitted the new certificates submitted
	 */
	public void setCertificatesSubmitted(final Boolean certificatesSubmitted) {
		this.certificatesSubmitted = certificatesSubmitted;
	}

	/**
	 * Gets the adds the IDP submitted.
	 *
	 * @return the adds the IDP submitted
	 */
	public Boolean getAddIdpSubmitted() {
		return addIdpSubmitted;
	}

	/**
	 * Sets the adds the IDP submitted.
	 *
	 * @param addIdpSubmitted the new adds the IDP submitted
	 */
	public void setAddIdpSubmitted(final Boolean addIdpSubmitted) {
		this.addIdpSubmitted = addIdpSubmitted;
	}

	/**
	 * Gets the reregister.
	 *
	 * @return the reregister
	 */
	public Boolean getReregister() {
		return reregister;
	}

	/**
	 * Sets the reregister.
	 *
	 * @param reregister the new reregister
	 */
	public void setReregister(final Boolean reregister) {
		this.reregister = reregister;
	}

	/**
	 * Gets the checklicense.
	 *
	 * @return the checklicense
	 */
	public Boolean getChecklicense() {
		return checklicense;
	}

	/**
	 * Sets the checklicense.
	 *
	 * @param checklicense the new checklicense
	 */
	public void setChecklicense(final Boolean checklicense) {
		this.checklicense = checklicense;
	}

	/**
	 * Gets the moPluginHandler.
	 *
	 * @return the moPluginHandler
	 */
	public MoPluginHandler getMoPluginHandler() {
		return moPluginHandler;
	}

	/**
	 * Sets the moPluginHandler.
	 *
	 * @param moPluginHandler the new moPluginHandler
	 */
	public void setMoPluginHandler(final MoPluginHandler moPluginHandler) {
		this.moPluginHandler = moPluginHandler;
	}

	public String getCrowdBaseUrl() {
		return crowdBaseUrl;
	}

	public void setCrowdBaseUrl(final String crowdBaseUrl) {
		this.crowdBaseUrl = crowdBaseUrl;
	}

	public String getLicenseType() {
		return licenseType;
	}

	public void setLicenseType(final String licenseType) {
		this.licenseType = licenseType;
	}

	public String getLicenseExpireDate() {
		return licenseExpireDate;
	}

	public void setLicenseExpireDate(final String licenseExpireDate) {
		this.licenseExpireDate = licenseExpireDate;
	}

	public Boolean getIsNoOfUserExceed() {
		return isNoOfUserExceed;
	}

	public void setIsNoOfUserExceed(final Boolean isNoOfUserExceed) {
		this.isNoOfUserExceed = isNoOfUserExceed;
	}

	/**
	 * Parses the stored public SP certificate on every call, and execute reads its "Valid To"
	 * entry.
	 */
	public Map<String, String> getCertificateInfo() {
		return MoSAMLUtils.getCertificateInfo(settings.getPublicSPCertificate());
	}

	/**
	 * Gets the idp guides.
	 *
	 * @return the idp guides
	 */
	public Map<String, String> getIdpGuides() {
		// Fetched from the handler on every call, which overwrites any value set through
		// setIdpGuides.
		this.idpGuides = moPluginHandler.getIdpGuides();
		return this.idpGuides;
	}

	/**
	 * Sets the idp guides.
	 *
	 * @param idpGuides the new idp guides
	 */
	public void setIdpGuides(final Map<String, String> idpGuides) {
		this.idpGuides = idpGuides;
	}

}
