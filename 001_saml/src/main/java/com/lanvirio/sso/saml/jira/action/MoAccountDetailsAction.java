/*
 * Backs the license-details admin page for GET and POST requests. doExecute enforces websudo and
 * then, only for system administrators, fills the display fields through initialize. initialize
 * takes its values from one of three sources: the marketplace plugin license, a verified offline
 * license key, or a "No License Configured" fallback. After that it applies overrides for an
 * unlimited tier, an expired offline license and the absence of any license. The getters and
 * setters expose the fields as action properties.
 */
package com.lanvirio.sso.saml.jira.action;

import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.user.util.UserUtil;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.atlassian.sal.api.license.LicenseHandler;
import com.atlassian.sal.api.license.MultiProductLicenseDetails;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.Contact;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.lanvirio.license.MoLicenseDetails;
import com.lanvirio.license.MoLicenseManager;
import com.lanvirio.license.constants.MoPluginKey;
import com.lanvirio.sso.saml.jira.MoOfflineLicenseSettings;
import com.lanvirio.sso.saml.jira.MoPluginHandler;
import com.lanvirio.sso.saml.jira.MoSAMLSettings;
import com.lanvirio.sso.saml.utils.MoSendAlert;

import java.util.Collection;
import java.util.Iterator;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SupportedMethods({ RequestMethod.GET, RequestMethod.POST })
public class MoAccountDetailsAction extends JiraWebActionSupport {

	private static final Logger LOGGER = LoggerFactory.getLogger(MoAccountDetailsAction.class);

	// Display values are set only by initialize; until it runs, the strings stay null and the
	// flags false.
	private boolean isOfflineLicensevalid = false;
	private boolean isDatacenter = false;
	private String organizationName;
	private String email;
	private String serverID;
	private String userTier;
	private String licenseType;
	private String expiryDate;

	private MoPluginHandler pluginHandler;
	private MoOfflineLicenseSettings licenseSettings;
	private LicenseHandler licenseHandler;
	private UserUtil userUtil;
	private MoLicenseManager licenseManager;
	private PluginLicenseManager pluginLicenseManager;
	private MoSendAlert moSendAlert;
	private MoSAMLSettings settings;

	public MoAccountDetailsAction(MoOfflineLicenseSettings licenseSettings, MoPluginHandler pluginHandler,
			LicenseHandler licenseHandler, UserUtil userUtil, MoLicenseManager licenseManager,
			PluginLicenseManager pluginLicenseManager, MoSendAlert moSendAlert, MoSAMLSettings settings) {
		this.licenseSettings = licenseSettings;
		this.pluginHandler = pluginHandler;
		this.licenseHandler = licenseHandler;
		this.userUtil = userUtil;
		this.licenseManager = licenseManager;
		this.pluginLicenseManager = pluginLicenseManager;
		this.moSendAlert = moSendAlert;
		this.settings = settings;

	}

	public String doExecute() throws Exception {
		LOGGER.debug("Retrieving License Details");

		// Admin Rights Check
		MoPluginHandler.enforceWebsudoProtection(getHttpRequest(), getHttpResponse());
		// Non-administrators get "input" and initialize is skipped, so every field keeps its
		// default.
		if (isSystemAdministrator()) {
			initialize();
			return "success";
		} else {
			return "input";
		}

	}

	public void initialize() {

		LOGGER.debug("initializing license details");
		isOfflineLicensevalid = licenseSettings.isOfflineLicenseValid();
		Collection<MultiProductLicenseDetails> allProductLicenses = licenseHandler.getAllProductLicenses();
		// Email, server ID and tier are overwritten on each pass, so they come from the last
		// license seen. The loop breaks at the first Data Center license, which keeps that
		// license's values.
		for (MultiProductLicenseDetails productLicenseDetails : allProductLicenses) {

			email = moSendAlert.getAdminEmail();
			serverID = productLicenseDetails.getServerId();
			userTier = String.valueOf(licenseSettings.getLicensedUserTier());

			if (productLicenseDetails.isDataCenter()) {
				isDatacenter = true;
				break;
			}
		}

		// The plugin license is used for Data Center, or when a plugin license is defined and the
		// offline license is not valid.
		if (isDatacenter || (!isDatacenter && (pluginLicenseManager.getLicense().isDefined() && !isOfflineLicensevalid))) {
			try {
				// Cleared because this branch has no source for an organization name.
				organizationName = "";
				PluginLicense license = pluginLicenseManager.getLicense().get();
				Iterator<Contact> contactIterator = license.getContacts().iterator();
				// Each contact with a non-empty email replaces the previous one, so the last such
				// contact overrides the admin email set in the loop above.
				while (contactIterator.hasNext()) {
					Contact contact = contactIterator.next();
					if (!contact.getEmail().isEmpty())
						email = contact.getEmail();
				}
				licenseType = String.valueOf(license.getLicenseType());
				// The text between the first "<" and the first ">" is kept, so a string form such
				// as "LicenseType<X>" becomes "X".
				if (licenseType.contains("LicenseType"))
					licenseType = licenseType.substring(licenseType.indexOf("<") + 1, licenseType.indexOf(">"));
				// Any exception in this block, such as from get() on an absent license or expiry,
				// falls into the catch below. There the type becomes "No License Configured" and
				// the date becomes blank.
				expiryDate = license.getExpiryZonedDate().get().toOffsetDateTime().toString();
				// Strips the "some(" prefix and any ")" character, so "some(X)" becomes "X".
				if (expiryDate.contains("some")) {
					expiryDate = expiryDate.replaceAll("some\\(|\\)", "");
				}
			} catch (Exception e) {
				LOGGER.error("No Data center License applied.");
				licenseType = "No License Configured";
				expiryDate = "";
			}

		} else if (isOfflineLicensevalid && !isDatacenter) {

			LOGGER.debug(" Valid offline License");
			MoPluginKey pluginKey;
			pluginKey = MoPluginKey.JIRA_SAML;

			// The stored offline key is verified against this server's ID and the JIRA_SAML plugin
			// key. Every display field in this branch comes from the returned details or the
			// license handler.
			MoLicenseDetails licenseDetails = licenseManager.verifyAndFetchDetails(licenseSettings.getOfflineLicenseKey(),
					licenseHandler.getServerId(),
					pluginKey);
			organizationName = licenseDetails.getCustomerId();
			email = licenseDetails.getCustomerEmail();
			serverID = licenseHandler.getServerId();
			userTier = String.valueOf(licenseDetails.getUserTier());
			licenseType = licenseDetails.getLicenseType();
			expiryDate = licenseDetails.getExpiryDate();

		} else {
			licenseType = "No License Configured";
			expiryDate = "";
		}

		// A tier of "0" is shown as "Unlimited".
		if (StringUtils.equals(userTier, "0")) {
			LOGGER.debug("unlimited license user Tier");
			userTier = "Unlimited";
		}

		// Runs after a branch has been chosen. Outside Data Center, a recorded offline expiry date
		// combined with an offline license that is no longer valid labels the license as expired,
		// whichever branch ran.
		if (!isDatacenter && !settings.getOfflineLicenseExpiryDate().isEmpty() && !isOfflineLicensevalid) {
			licenseType = "License is Expired";
		}

		// Checked last, so it overrides the expired label: outside Data Center, with a blank
		// offline key and no plugin license, the page shows "No License Configured".
		if (!isDatacenter && StringUtils.isBlank(licenseSettings.getOfflineLicenseKey())
				&& !pluginLicenseManager.getLicense().isDefined()) {
			licenseType = "No License Configured";
		}

	}

	public boolean getIsOfflineLicensevalid() {
		return isOfflineLicensevalid;
	}

	public void setIsOfflineLicensevalid(boolean isOfflineLicensevalid) {
		this.isOfflineLicensevalid = isOfflineLicensevalid;
	}

	public boolean getIsDatacenter() {
		return isDatacenter;
	}

	public void setIsDatacenter(boolean datacenter) {
		this.isDatacenter = datacenter;
	}

	public String getOrganizationName() {
		return organizationName;
	}

	public void setOrganizationName(String organizationName) {
		this.organizationName = organizationName;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getServerID() {
		return serverID;
	}

	public void setServerID(String serverID) {
		this.serverID = serverID;
	}

	public String getUserTier() {
		return userTier;
	}

	public void setUserTier(String userTier) {
		this.userTier = userTier;
	}

	public String getLicenseType() {
		return licenseType;
	}

	public void setLicenseType(String licenseType) {
		this.licenseType = licenseType;
	}

	public String getExpiryDate() {
		return expiryDate;
	}

	public void setExpiryDate(String expiryDate) {
	}

	public MoSAMLSettings getSettings() {
		return settings;
	}

	public void setSettings(MoSAMLSettings settings) {
		this.settings = settings;
	}

}
