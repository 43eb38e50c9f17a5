/*
 * Serves the admin page for the service provider's public and private certificates and for
 * notification recipients. doValidation runs only when certificateSubmitted or
 * emailSettingSubmitted is true. It collects privilege, certificate-format and recipient-address
 * errors, and on any error reloads the stored config so the re-shown form holds saved values.
 * doExecute issues an XSRF token, enforces websudo, redirects when the license is invalid and
 * checks the submitted token for submissions. It then hands certificates and email settings to
 * MoPluginHandler and finally reloads the page fields through initializeSAMLConfig from
 * MoSAMLSettings and MoOfflineLicenseSettings.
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
import com.lanvirio.sso.saml.utils.MoSAMLUtils;

import java.io.File;
import java.io.IOException;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.validator.routines.EmailValidator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * CustomCertificatesAction class is responsible for handling the main custom certificates of the SAML plugin.
 */

@SuppressWarnings("unused")
@SupportedMethods({ RequestMethod.GET, RequestMethod.POST })
public class MoCustomCertificatesAction extends JiraWebActionSupport {

	private static final Logger LOGGER = LoggerFactory.getLogger(MoCustomCertificatesAction.class);

	private String publicSPCertificate;
	private String privateSPCertificate;
	// Boxed, so it can be null; each check in doValidation and doExecute goes through
	// BooleanUtils.toBoolean, which treats null as false.
	private Boolean certificateSubmitted;

	private PluginLicenseManager pluginLicenseManager;
	private MoSAMLSettings settings;
	private MoPluginHandler moPluginHandler;
	private I18nHelper i18nHelper;

	private File xmlFile;
	// initializeSAMLConfig resets these six text fields to empty strings, so after a reload they
	// read as empty whatever was bound.
	private String companyName;
	private String locationName;
	private String countryCode;
	private String validityDays;
	private String orgUnit;
	private String emailAdsress;

	// Primitive, so it defaults to false when no value is bound; its Boolean setter and getter
	// unbox and box it.
	private boolean emailSettingSubmitted;

	// Filled from settings by initializeSAMLConfig and sent to saveEmailSettings together with
	// recipientsList.
	private boolean notifyMultipleAdmins;
	// Comma-separated addresses; doValidation trims each entry before checking it.
	private String recipientsList;
	private String atl_token;
	private MoOfflineLicenseSettings licenseSettings;
	private boolean isOfflineLicensevalid = false;
	private boolean isDatacenter;

	public MoCustomCertificatesAction(MoSAMLSettings settings, MoPluginHandler moPluginHandler,
			PluginLicenseManager pluginLicenseManager, I18nHelper i18nHelper,
			MoOfflineLicenseSettings licenseSettings) {
		this.settings = settings;
		this.moPluginHandler = moPluginHandler;
		this.pluginLicenseManager = pluginLicenseManager;
		this.i18nHelper = i18nHelper;
		this.licenseSettings = licenseSettings;
	}

	/**
	 * Method used to validate the custom certificates submit
	 */
	@Override
	public void doValidation() {
		LOGGER.info("CustomCertificatesAction doValidate called.");

		// Plain page loads skip every check, including the privilege check.
		if (!BooleanUtils.toBoolean(certificateSubmitted) && !BooleanUtils.toBoolean(emailSettingSubmitted)) {
			return;
		}

		// Lets every failing check add its message before the single reload at the end.
		boolean error = false;

		if (!isSystemAdministrator()) {
			addErrorMessageByKeyIfAbsent("samlsso.error.config.admin.privilege");
			error = true;
		}

		if (BooleanUtils.toBoolean(certificateSubmitted)) {
			// Blank certificates are not validated, so an empty field passes here; only non-blank
			// text must pass MoSAMLUtils.isValidPublicCertificate.
			if (StringUtils.isNotBlank(publicSPCertificate) && !MoSAMLUtils.isValidPublicCertificate(publicSPCertificate)) {
				addErrorMessage(i18nHelper.getText("samlsso.error.config.sp.public.certificate.invalid"));
				error = true;
			}

			if (StringUtils.isNotBlank(privateSPCertificate) && !MoSAMLUtils.isValidPrivateCertificate(privateSPCertificate)) {
				addErrorMessage(i18nHelper.getText("samlsso.error.config.sp.private.certificate.invalid"));
				error = true;
			}
		}

		if (BooleanUtils.toBoolean(emailSettingSubmitted)) {
            if (!StringUtils.isBlank(recipientsList)) {
                String[] recipients = recipientsList.split(",");
                for (String recipient : recipients) {
                    if (!EmailValidator.getInstance().isValid(recipient.trim())) {
                        addErrorMessage(i18nHelper.getText("samlsso.error.config.invalid.email", recipient.trim()));
                        error = true;
                        break;
                    }
                }
            } else {
                // A blank list is rejected whatever notifyMultipleAdmins holds.
                addErrorMessage(i18nHelper.getText("samlsso.error.config.recipients.list.empty"));
                error = true;
            }
        }

		if (error) {
			// Replaces the submitted values with stored ones, so the form shown again after errors
			// holds the saved configuration rather than the rejected input.
			initializeSAMLConfig();
		}
	}

	/**
	 * Method which executes when the custom certificates Form submission would
	 * happen
	 * 
	 * @return success redirects to configuration of the page
	 */
	@Override
	public String doExecute() throws Exception {

		try {

			XsrfTokenGenerator xsrfTokenGenerator = ComponentAccessor.getComponent(XsrfTokenGenerator.class);
			atl_token = xsrfTokenGenerator.generateToken(getHttpRequest());

			LOGGER.info("CustomCertificatesAction doExecute called.");

			// Websudo is enforced here in doExecute, after doValidation has already run its
			// checks.
			moPluginHandler.enforceWebsudoProtection(getHttpRequest(), getHttpResponse());

			if (!settings.isLicenseValid()) {
				try {
					getHttpResponse().sendRedirect(settings.getManageAddOnURL());
					// null signals that the redirect already produced the response.
					return null;
				} catch (IOException e) {
					// When the redirect fails, processing falls through and the rest of doExecute
					// still runs.
					LOGGER.error("No valid License found" + e.getMessage());
				}
			}

			final String operation = getHttpRequest().getParameter("operation");

			// A query parameter operation=updated, in any letter case, adds the
			// certificate-updated success banner; other values and an absent parameter add
			// nothing.
			if ("updated".equalsIgnoreCase(operation)) {
				addMessageToResponse(i18nHelper.getText("samlsso.success.certificate.updated"), "success", true, null);
			}

			// The submitted atl_token is checked only for submissions, and before anything is
			// saved; a mismatch reloads config and returns INPUT without saving.
			if ((BooleanUtils.toBoolean(certificateSubmitted) || BooleanUtils.toBoolean(emailSettingSubmitted))
					&& !xsrfTokenGenerator.validateToken(getHttpRequest(), getHttpRequest().getParameter("atl_token"))) {
				addErrorMessage(i18nHelper.getText("samlsso.error.config.token"));
				initializeSAMLConfig();
				return INPUT;
			}

			// saving the SP certificates
			if (BooleanUtils.toBoolean(certificateSubmitted)) {
				// Both fields are passed as bound, including blank values that doValidation let
				// through.
				moPluginHandler.saveSPCertificates(publicSPCertificate, privateSPCertificate);
				addMessageToResponse(i18nHelper.getText("samlsso.success.config"), "success", true, null);
			}

			// Both forms can arrive in one request; each save then adds its own success message.
			if (BooleanUtils.toBoolean(emailSettingSubmitted)) {
				moPluginHandler.saveEmailSettings(notifyMultipleAdmins, recipientsList);
				addMessageToResponse(i18nHelper.getText("samlsso.success.config"), "success", true, null);
			}
			// Reloads after saving so the page shows what storage now holds instead of the raw
			// request values.
			initializeSAMLConfig();
			return SUCCESS;

		} catch (final MoPluginException e) {

			// Only the message is logged, without the stack trace.
			LOGGER.error(e.getMessage());
			addErrorMessage(e.getMessage());
			return INPUT;
		} catch (Exception e) {
			LOGGER.error(e.getMessage());
			addErrorMessage("An error occurred while saving your details. Please check logs for more info.");
			return INPUT;
		}
	}


	/**
	 * Initializes the (SAML) config for the current request.
	 */
	private void initializeSAMLConfig() {
		publicSPCertificate = settings.getPublicSPCertificate();
		privateSPCertificate = settings.getPrivateSPCertificate();
		companyName = "";
		locationName = "";
		countryCode = "";
		validityDays = "";
		orgUnit = "";
		emailAdsress = "";
		isOfflineLicensevalid = licenseSettings.isOfflineLicenseValid();
		isDatacenter = licenseSettings.isDatacenter();

		notifyMultipleAdmins = settings.getNotifyMultipleAdmins();
		recipientsList = settings.getRecipientsList();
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

	public PluginLicenseManager getPluginLicenseManager() {
		return pluginLicenseManager;
	}

	public void setPluginLicenseManager(PluginLicenseManager pluginLicenseManager) {
		this.pluginLicenseManager = pluginLicenseManager;
	}


	public MoPluginHandler getMoPluginHandler() {
		return moPluginHandler;
	}

	public String getPublicSPCertificate() {
		return publicSPCertificate;
	}

	public void setPublicSPCertificate(String publicSPCertificate) {
		this.publicSPCertificate = publicSPCertificate;
	}

	public String getPrivateSPCertificate() {
		return privateSPCertificate;
	}

	public void setPrivateSPCertificate(String privateSPCertificate) {
		this.privateSPCertificate = privateSPCertificate;
	}

	public Boolean getCertificateSubmitted() {
		return certificateSubmitted;
	}

	public void setCertificateSubmitted(Boolean certificateSubmitted) {
		this.certificateSubmitted = certificateSubmitted;
	}

	public Boolean getEmailSettingSubmitted() {
		return emailSettingSubmitted;
	}

	public void setEmailSettingSubmitted(Boolean emailSettingSubmitted) {
		this.emailSettingSubmitted = emailSettingSubmitted;
	}

	public I18nHelper getI18nHelper() {
		return i18nHelper;
	}

	public void setI18nHelper(I18nHelper i18nHelper) {
		this.i18nHelper = i18nHelper;
	}

	public File getXmlFile() {
		return xmlFile;
	}

	public void setXmlFile(File xmlFile) {
		this.xmlFile = xmlFile;
	}

	public String getCompanyName() {
		return companyName;
	}

	public void setCompanyName(String companyName) {
		this.companyName = companyName;
	}

	public String getLocationName() {
		return locationName;
	}

	public void setLocationName(String locationName) {
		this.locationName = locationName;
	}

	public String getCountryCode() {
		return countryCode;
	}

	public void setCountryCode(String countryCode) {
		this.countryCode = countryCode;
	}

	public String getValidityDays() {
		return validityDays;
	}

	public void setValidityDays(String validityDays) {
		this.validityDays = validityDays;
	}

	public String getOrgUnit() {
		return orgUnit;
	}

	public void setOrgUnit(String orgUnit) {
		this.orgUnit = orgUnit;
	}

	public String getEmailAdsress() {
		return emailAdsress;
	}

	public void setEmailAdsress(String emailAdsress) {
		this.emailAdsress = emailAdsress;
	}

	// Boxes the primitive field, so it never returns null.
	public Boolean getNotifyMultipleAdmins() {
		return notifyMultipleAdmins;
	}

	public void setNotifyMultipleAdmins(Boolean notifyMultipleAdmins) {
		this.notifyMultipleAdmins = notifyMultipleAdmins;
	}

	public String getRecipientsList() {
		return recipientsList;
	}

	public void setRecipientsList(String recipientsList) {
		this.recipientsList = recipientsList;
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
