/*
 * Decides whether the app's offline license key is valid on this Jira server, using the host
 * product's licenses. Data Center installs, judged by the first host license or by the absence of
 * licenses, skip the check. Otherwise the key is verified against the server ID and plugin key,
 * its user tier must equal the largest host user count, and its expiry must not have passed. The
 * key is read from global plugin settings, and the expiry date is written back there as a side
 * effect.
 */
package com.lanvirio.sso.saml.jira;

import com.atlassian.sal.api.license.LicenseHandler;
import com.atlassian.sal.api.license.MultiProductLicenseDetails;
import com.atlassian.sal.api.license.ProductLicense;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.lanvirio.license.MoLicenseDetails;
import com.lanvirio.license.MoLicenseManager;
import com.lanvirio.license.constants.MoPluginKey;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MoOfflineLicenseSettings {
	
	private static Log LOGGER = LogFactory.getLog(MoOfflineLicenseSettings.class);
	
	private PluginSettings pluginSettings;
	private PluginLicenseManager pluginLicenseManager;
	private MoLicenseManager licenseManager;
	private LicenseHandler licenseHandler;
	
	public MoOfflineLicenseSettings(PluginLicenseManager pluginLicenseManager,
			PluginSettingsFactory pluginSettingsFactory, LicenseHandler licenseHandler, MoLicenseManager licenseManager) {
		this.pluginSettings = pluginSettingsFactory.createGlobalSettings();
		this.pluginLicenseManager = pluginLicenseManager;
		this.licenseManager = licenseManager;
		this.licenseHandler = licenseHandler;
	}
	
	/**
	 * Get Licence tier from UPM.
	 * @return Edition of maximum number of users which are licenced for the plugin. */
	public int getMaxUsers() {
		// The result is the UPM edition, 0 when no license is defined, and -1 when any step
		// throws, for example when the edition is absent.
		int t = 0;
		try {
			if (this.pluginLicenseManager.getLicense().isDefined()) {
				t = this.pluginLicenseManager.getLicense().get().getEdition().get();
			}
		} catch (Exception e) {
			return -1;
		}
		return t;
	}
	
	public boolean isOfflineLicenseValid(String licenseKey) {
    	// This check comes before the key check, so Data Center installs pass even with an empty
    	// key.
    	if (this.isDatacenter()) {
    		return true;
    	}
    	MoPluginKey pluginKey = MoPluginKey.JIRA_SAML;
    	String serverId = this.licenseHandler.getServerId();
    	// Only the exact empty string is rejected here; getOfflineLicenseKey already maps null and
    	// blank values to "".
    	if ("".equals(licenseKey)) {
    		return false;
    	}
		MoLicenseDetails licenseDetails = this.licenseManager.verifyAndFetchDetails(licenseKey, serverId, 
				pluginKey);
		// A null result means the key failed verification for this server and plugin.
		if (licenseDetails == null) {
			LOGGER.error("Unable to fetch license details object");
    		return false;
		}
		int userTier = this.getLicensedUserTier();
		// The tiers must match exactly: a host licensed for 500 users rejects a key issued for
		// 250.
		if (userTier != licenseDetails.getUserTier()) {
			LOGGER.error("User tier does not match with Licensed User Tier");
			return false;
		}
		String licenseExpireDate = licenseDetails.getExpiryDate();
		Integer daysLeftToExpire = this.getDaysLeftToExpire(licenseExpireDate);
		// The date is saved before the expiry test, so an expired key's date is stored too.
		this.setOfflineLicenseExpiryDate(licenseExpireDate);
		// Both failure codes are negative: -2 for expired and -1 for an unreadable date, so both
		// reject the key.
		if (daysLeftToExpire < 0) {
			LOGGER.error("License has expired");
			return false;
		}
		return true;
	}
	
	public boolean isOfflineLicenseValid() {
		String licenseKey = this.getOfflineLicenseKey();
		return this.isOfflineLicenseValid(licenseKey);
	}
	
	public int getLicensedUserTier() {
		int licenseTier = 0;
		Collection<MultiProductLicenseDetails> allProductLicenses = this.licenseHandler.getAllProductLicenses();
		for (MultiProductLicenseDetails productLicenseDetails : allProductLicenses) {
			Set<ProductLicense> productLicenses = productLicenseDetails.getProductLicenses();
			productLicenseDetails.isDataCenter();
			for (ProductLicense productLicense : productLicenses) {
				// Keeps the largest user count across every product license; with no licenses the
				// tier stays 0.
				if (licenseTier < productLicense.getNumberOfUsers()) {
					licenseTier = productLicense.getNumberOfUsers();
				}
			}
		}
		return licenseTier;
	}
	
	public boolean isDatacenter() {
    	Collection<MultiProductLicenseDetails> allProductLicenses = this.licenseHandler.getAllProductLicenses();
    	LOGGER.debug("\n\nis Datacenter :- ");
    	
    	// Only the first product license is considered.
    	for (MultiProductLicenseDetails prod : allProductLicenses) {
    		LOGGER.debug("\nprod" + prod.toString() + "\n\n");
    		return prod.isDataCenter();
    	}
    	// An empty license collection counts as Data Center.
    	return true;
    }
	
    public Integer getDaysLeftToExpire(String licenseExpireDateString) {
        try {
            // The text must be a date and a time with milliseconds, separated by one space; any
            // other form throws and yields -1.
            Date licenseExpireDate = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss.SSS").parse(licenseExpireDateString);
            LOGGER.debug("licenseExpireDate = " + licenseExpireDate.toString());
            Date currentDate = new Date();
            LOGGER.debug("currentDate = " + currentDate);
            // 86400000 ms in one day
            Integer daysLeft = (int) ((licenseExpireDate.getTime() - currentDate.getTime()) / 86400000L);

            if (daysLeft >= 0) {
                LOGGER.debug("Days Left to Expire : " + daysLeft);
                return daysLeft;
            } else {
                LOGGER.debug("License Expired.");
                return -2;
            }

        } catch (Exception e) {
        	LOGGER.error("An exception occurs while calculating days left to expire", e);
            return -1;
        }
    }
	
	public String getOfflineLicenseKey() {
		// defaultIfBlank turns null, empty and whitespace-only values into "".
		return (String) StringUtils.defaultIfBlank((String)pluginSettings
				.get(MoPluginConstants.OFFLINE_LICENSE_KEY.getKey()), "");
	}
	
	public void setOfflineLicenseExpiryDate(String offlineLicenseExpiryDate) {
		// String.valueOf stores the text "null" when given null.
		this.pluginSettings.put(MoPluginConstants.OFFLINE_LICENSE_EXPIRY_DATE.getKey(),
				String.valueOf(offlineLicenseExpiryDate));
	}
}
