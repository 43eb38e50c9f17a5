package com.lanvirio.sso.saml.jira;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.license.LicenseCountService;
import com.atlassian.jira.user.util.UserUtil;
import com.atlassian.jira.util.BuildUtilsInfo;
import com.atlassian.jira.util.BuildUtilsInfoImpl;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;

/**
 * Typed view of the plugin's PluginSettings store. Booleans are kept as the strings "true" or
 * "false", and per-IdP JSON configs are kept as text under a key made of a constant prefix plus
 * the IdP id.
 */
public class MoSAMLSettings {

	/**
	 * Evaluated once when the class loads, so every instance shares this value and a new one
	 * appears only when the class is loaded again.
	 */
	public static final String CUSTOMER_TOKEN_KEY = generateRandomAlphaNumericKey(16);
	  private static Log LOGGER;
	  private PluginSettings pluginSettings;
	  private PluginLicenseManager pluginLicenseManager;
	  private MoOfflineLicenseSettings offlineLicenseSettings;

	public void setEnableForSoftware(Boolean enableForSoftware) {
		this.pluginSettings.put(MoPluginConstants.ENABLE_FOR_SOFTWARE.getKey(),
				BooleanUtils.toString(enableForSoftware, "true", "false", "false"));
	}

	public Boolean getEnableForSoftware() {
		// The stored value is absent until the setter first runs, and then this returns true. The
		// setter stores null as "false", so explicitly setting null turns the flag off.
		return BooleanUtils.toBooleanDefaultIfNull(
				BooleanUtils.toBooleanObject(
						(String) this.pluginSettings.get(MoPluginConstants.ENABLE_FOR_SOFTWARE.getKey())),
				true);
	}

	public void setEnableSsoForServiceDesk(Boolean enableSsoForServiceDesk) {
		this.pluginSettings.put(MoPluginConstants.ENABLE_SSO_FOR_SERVICE_DESK.getKey(),
				BooleanUtils.toString(enableSsoForServiceDesk, "true", "false", "false"));
	}

	public Boolean getEnableSsoForServiceDesk() {
		return BooleanUtils.toBooleanDefaultIfNull(
				BooleanUtils.toBooleanObject(
						(String) this.pluginSettings.get(MoPluginConstants.ENABLE_SSO_FOR_SERVICE_DESK.getKey())),
				true);
	}

	public void setEnableSsoForSoftware(Boolean enableSsoForSoftware) {
		this.pluginSettings.put(MoPluginConstants.ENABLE_SSO_FOR_SOFTWARE.getKey(),
				BooleanUtils.toString(enableSsoForSoftware, "true", "false", "false"));
	}

	public Boolean getEnableSsoForSoftware() {
		return BooleanUtils.toBooleanDefaultIfNull(
				BooleanUtils.toBooleanObject(
						(String) this.pluginSettings.get(MoPluginConstants.ENABLE_SSO_FOR_SOFTWARE.getKey())),
				true);
	}

	public void setSsoEnabledForServiceDeskIdPList(ArrayList<String> ssoEnabledForServiceDeskIdpList) {
		this.pluginSettings.put(MoPluginConstants.SSO_ENABLED_FOR_SERVICE_DESK_IDP_LIST.getKey(),
				ssoEnabledForServiceDeskIdpList);
	}

	public ArrayList<String> getSsoEnabledForServiceDeskIdPList() {
		// The stored value must be an ArrayList, or this cast throws ClassCastException. If the
		// list was never stored, every configured IdP counts as enabled.
		ArrayList<String> ssoEnabledForServiceDeskIdpList = (ArrayList<String>) this.pluginSettings
				.get(MoPluginConstants.SSO_ENABLED_FOR_SERVICE_DESK_IDP_LIST.getKey());
		if (ssoEnabledForServiceDeskIdpList == null) {
			ArrayList<String> idpList = getIdPList();
			LOGGER.debug("Using idpList as ssoEnabledForServiceDeskIdpList: " + idpList);
			return idpList;
		}
		return ssoEnabledForServiceDeskIdpList;
	}

	public void setSsoEnabledForSoftwareIdPList(ArrayList<String> ssoEnabledForSoftwareIdpList) {
		this.pluginSettings.put(MoPluginConstants.SSO_ENABLED_FOR_SOFTWARE_IDP_LIST.getKey(),
				ssoEnabledForSoftwareIdpList);
	}

	public ArrayList<String> getSsoEnabledForSoftwareIdPList() {
		ArrayList<String> ssoEnabledForSoftwareIdpList = (ArrayList<String>) this.pluginSettings
				.get(MoPluginConstants.SSO_ENABLED_FOR_SOFTWARE_IDP_LIST.getKey());
		if (ssoEnabledForSoftwareIdpList == null) {
			ArrayList<String> idpList = getIdPList();
			LOGGER.debug("Using idpList as ssoEnabledForSoftwareIdpList: " + idpList);
			return idpList;
		}
		return ssoEnabledForSoftwareIdpList;
	}

	public ArrayList<String> getSsoEnabledIdPList(String application) {
		// Only "jira" (any case) selects the software list. Any other value, including null,
		// selects the service desk list.
		return StringUtils.equalsIgnoreCase(application, "jira") ? getSsoEnabledForSoftwareIdPList()
				: getSsoEnabledForServiceDeskIdPList();
	}
	/**
	 * BooleanUtils.toBoolean returns false for null. It returns true only for "true", "on", "yes",
	 * "y" or "t", ignoring case.
	 */
	public Boolean getPluginApiAccessRestriction() {
		return BooleanUtils
				.toBoolean((String) this.pluginSettings.get(MoPluginConstants.PLUGIN_API_ACCESS_RESTRICTION.getKey()));
	}

	public void setPluginApiAccessRestriction(Boolean pluginApiAccessRestriction) {
		this.pluginSettings.put(MoPluginConstants.PLUGIN_API_ACCESS_RESTRICTION.getKey(),
				BooleanUtils.toString(pluginApiAccessRestriction, "true", "false", "false"));
	}

	public Boolean getRestrictDuplicateAssertion() {
		return BooleanUtils
				.toBoolean((String) this.pluginSettings.get(MoPluginConstants.RESTRICT_DUPLICATE_ASSERTION.getKey()));
	}

	public void setRestrictDuplicateAssertion(Boolean restrictDuplicateAssertion) {
		this.pluginSettings.put(MoPluginConstants.RESTRICT_DUPLICATE_ASSERTION.getKey(),
				BooleanUtils.toString(restrictDuplicateAssertion, "true", "false", "false"));
	}

	public Boolean getEnableForAgents() {
		return BooleanUtils.toBoolean((String) this.pluginSettings.get(MoPluginConstants.ENABLE_FOR_AGENTS.getKey()));
	}

	public void setEnableForAgents(Boolean enableForAgents) {
		this.pluginSettings.put(MoPluginConstants.ENABLE_FOR_AGENTS.getKey(),
				BooleanUtils.toString(enableForAgents, "true", "false", "false"));
	}

	public List<String> getAgentGroups() {
		List<String> agentGroups = (List<String>) this.pluginSettings.get(MoPluginConstants.AGENT_GROUPS.getKey());
		if (agentGroups == null) {
			// If the list was never stored, the default groups are used.
			agentGroups = (List<String>) getDefaultGroups();
			return agentGroups;
		}
		return agentGroups;
	}

	public void setAgentGroups(List<String> agentGroups) {
		this.pluginSettings.put(MoPluginConstants.AGENT_GROUPS.getKey(), agentGroups);
	}

	public void setIdpSettings(HashMap<String, Object> idpSettings) {
		this.pluginSettings.put(MoPluginConstants.IDP_SETTINGS.getKey(), idpSettings);
	}

	/**
	 * Returns the raw stored object, or null when nothing is stored. Callers must cast it
	 * themselves.
	 */
	public Object getIdpSettings() {
		Object idpSettings = this.pluginSettings.get(MoPluginConstants.IDP_SETTINGS.getKey());
		if (idpSettings != null) {
			return idpSettings;
		}
		return null;
	}

	public void setIdpMap(HashMap<String, String> idpMap) {
		this.pluginSettings.put(MoPluginConstants.IDP_MAP.getKey(), idpMap);
	}

	public HashMap<String, String> getIdpMap() {
		HashMap<String, String> idpMap = (HashMap<String, String>) this.pluginSettings
				.get(MoPluginConstants.IDP_MAP.getKey());
		if (idpMap == null) {
			// This empty map is not written back, so changes to it are not saved unless setIdpMap
			// is called.
			return new HashMap<String, String>();
		}
		return idpMap;
	}

	public void setIssuerMap(HashMap<String, String> issuerMap) {
		this.pluginSettings.put(MoPluginConstants.ISSUER_MAP.getKey(), issuerMap);
	}

	public HashMap<String, String> getIssuerMap() {
		HashMap<String, String> issuerMap = (HashMap<String, String>) this.pluginSettings
				.get(MoPluginConstants.ISSUER_MAP.getKey());
		if (issuerMap == null) {
			return new HashMap<String, String>();
		}
		return issuerMap;
	}

	public void setIdPList(ArrayList<String> idpList) {
		this.pluginSettings.put(MoPluginConstants.IDP_LIST.getKey(), idpList);
	}

	public ArrayList<String> getIdPList() {
		ArrayList<String> idpList = (ArrayList<String>) this.pluginSettings
				.get(MoPluginConstants.IDP_LIST.getKey());
		if (idpList == null) {
			return new ArrayList<String>();
		}
		return idpList;
	}

	public void setIdpConfig(JSONObject idpConfigObj, String idpName) {
		LOGGER.debug("setIdPConfig idpConfigString " + idpConfigObj.toString());
		LOGGER.debug("setIdPConfig key " + MoPluginConstants.IDP_CONFIG.getKey() + idpName);
		// The IdP name is appended with no separator. A null name produces the key suffix "null".
		this.pluginSettings.put(MoPluginConstants.IDP_CONFIG.getKey() + idpName, idpConfigObj.toString());
	}

	public JSONObject getIdpConfig(String idpName) throws JSONException {
		String idpConfigString = (String) this.pluginSettings.get(MoPluginConstants.IDP_CONFIG.getKey() + idpName);
		// A blank or missing entry gives null, not an empty object. Malformed text throws
		// JSONException. Each call parses again, so it returns a new object.
		if (StringUtils.isNotBlank(idpConfigString)) {
			return new JSONObject(idpConfigString);
		}
		return null;
	}

	public void setAdvancedSSOConfig(JSONObject advnacedSSOConfig, String idpID) {
		this.pluginSettings.put(MoPluginConstants.ADVANCED_SSO_CONFIG.getKey() + idpID, advnacedSSOConfig.toString());
	}

	public JSONObject getAdvancedSSOConfig(String idpID) throws JSONException {
		String advancedSsoConfig = (String) this.pluginSettings
				.get(MoPluginConstants.ADVANCED_SSO_CONFIG.getKey() + idpID);
		if (StringUtils.isNotBlank(advancedSsoConfig)) {
			return new JSONObject(advancedSsoConfig);
		}
		return null;
	}

	public void setAttributeMappingConfig(JSONObject attributeMappingConfig, String idpID) {
		this.pluginSettings.put(MoPluginConstants.ATTRIBUTE_MAPPING_CONFIG.getKey() + idpID,
				attributeMappingConfig.toString());
	}

	public JSONObject getAttributeMappingConfig(String idpID) throws JSONException {
		String attributeMappingConfig = (String) this.pluginSettings
				.get(MoPluginConstants.ATTRIBUTE_MAPPING_CONFIG.getKey() + idpID);
		if (StringUtils.isNotBlank(attributeMappingConfig)) {
			return new JSONObject(attributeMappingConfig);
		}
		return null;
	}

	public void setGroupMappingConfig(JSONObject groupMappingConfig, String idpID) {
		this.pluginSettings.put(MoPluginConstants.GROUP_MAPPING_CONFIG.getKey() + idpID, groupMappingConfig.toString());
	}

	public JSONObject getGroupMappingConfig(String idpID) throws JSONException {
		String groupMappingConfig = (String) this.pluginSettings
				.get(MoPluginConstants.GROUP_MAPPING_CONFIG.getKey() + idpID);
		if (StringUtils.isNotBlank(groupMappingConfig)) {
			return new JSONObject(groupMappingConfig);
		}
		return null;
	}

	public Boolean getExcludeGroupsRegexPattern() {
		// A blank stored value reads as false.
		return BooleanUtils.toBoolean((String) StringUtils.defaultIfBlank(
				(String) this.pluginSettings.get(MoPluginConstants.EXCLUDE_GROUPS_REGEX_PATTERN.getKey()), "false"));
	}

	public void setExcludeGroupsRegexPattern(Boolean excludeGroupsRegexPattern) {
		this.pluginSettings.put(MoPluginConstants.EXCLUDE_GROUPS_REGEX_PATTERN.getKey(),
				BooleanUtils.toString(excludeGroupsRegexPattern, "true", "false", "false"));
	}

	public String getRegexPatternForExcludeGroups() {
		return (String) StringUtils.defaultIfBlank(
				(String) this.pluginSettings.get(MoPluginConstants.REGEX_PATTERN_FOR_EXCLUDE_GROUPS.getKey()), "");
	}

	public void setRegexPatternForExcludeGroups(String regexPatternForExcludeGroups) {
		// Null and blank values are both stored as "". Surrounding whitespace is trimmed before
		// storing.
		this.pluginSettings.put(MoPluginConstants.REGEX_PATTERN_FOR_EXCLUDE_GROUPS.getKey(),
				StringUtils.trimToEmpty((String) StringUtils.defaultIfBlank(regexPatternForExcludeGroups, "")));
	}

	public void setOrgMappingConfig(JSONObject orgMappingConfig, String idpID) {
		this.pluginSettings.put(MoPluginConstants.ORG_MAPPING_CONFIG.getKey() + idpID, orgMappingConfig.toString());
	}

	public JSONObject getOrgMappingConfig(String idpID) throws JSONException {
		String orgMappingConfig = (String) this.pluginSettings
				.get(MoPluginConstants.ORG_MAPPING_CONFIG.getKey() + idpID);
		if (StringUtils.isNotBlank(orgMappingConfig)) {
			return new JSONObject(orgMappingConfig);
		}
		return null;
	}

	public JSONObject getImportMetadataConfig(String idpID) throws JSONException {
		String importMetadataConfig = (String) this.pluginSettings
				.get(MoPluginConstants.IMPORT_METADATA_CONFIG.getKey() + idpID);
		if (StringUtils.isNotBlank(importMetadataConfig)) {
			return new JSONObject(importMetadataConfig);
		}
		return null;
	}

	public void setImportMetadataConfig(JSONObject importMetadataConfig, String idpID) {
		this.pluginSettings.put(MoPluginConstants.IMPORT_METADATA_CONFIG.getKey() + idpID,
				importMetadataConfig.toString());
	}

	public void setBackdoorKey(String backdoorKey) {
		// A blank key falls back to "saml_sso", the same default the getter uses.
		this.pluginSettings.put(MoPluginConstants.BACKDOOR_KEY.getKey(),
				StringUtils.defaultIfBlank(backdoorKey, "saml_sso"));
	}

	public String getBackdoorKey() {
		return (String) StringUtils
				.defaultIfBlank((String) this.pluginSettings.get(MoPluginConstants.BACKDOOR_KEY.getKey()), "saml_sso");
	}

	public void setBackdoorValue(String backdoorValue) {
		// A blank value is stored as "false", matching the getter's default.
		this.pluginSettings.put(MoPluginConstants.BACKDOOR_VALUE.getKey(),
				StringUtils.defaultIfBlank(backdoorValue, "false"));
	}

	public String getOfflineLicenseKey() {
		return (String) StringUtils.defaultIfBlank(
				(String) this.pluginSettings.get(MoPluginConstants.OFFLINE_LICENSE_KEY.getKey()), "");
	}

	public void setOfflineLicenseKey(String licenseKey) {
		this.pluginSettings.put(MoPluginConstants.OFFLINE_LICENSE_KEY.getKey(),
				StringUtils.defaultIfBlank(licenseKey, ""));
	}

	// Returns the days left, -1 when no offline license is configured, -2 when it has expired
	public Integer getOfflineLicenseExpiryDaysLeft() {
		try {
			String licenseExpireDateString = getOfflineLicenseExpiryDate();
			Date licenseExpireDate = null;
			try {
				// A new SimpleDateFormat is built on each call because the class keeps parse state
				// and is not thread-safe. A blank or unparseable value, including the text "null",
				// ends here and returns -1.
				licenseExpireDate = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss.SSS").parse(licenseExpireDateString);
			} catch (Exception e) {
				LOGGER.debug("No Offline license configured " + e);
				return Integer.valueOf(-1);
			}
			Date currentDate = new Date();
			LOGGER.debug("currentDate = " + currentDate);
			// 86400000 ms is one day. Integer division truncates toward zero, so 36 hours left
			// gives 1. Up to one day past expiry also gives 0, which still counts as not expired.
			Integer daysLeft = Integer.valueOf((int) ((licenseExpireDate.getTime() - currentDate.getTime()) / 86400000L));
			if (daysLeft.intValue() >= 0) {
				LOGGER.debug("Days Left to Expire : " + daysLeft);
				return daysLeft;
			}
			LOGGER.debug("License Expired.");
			return Integer.valueOf(-2);
		} catch (Exception e) {
			LOGGER.error("An exception occurs while calculating days left to expire", e);
		}
		return Integer.valueOf(-1);
	}

	public String getOfflineLicenseExpiryDate() {
		return (String) StringUtils.defaultIfBlank(
				(String) this.pluginSettings.get(MoPluginConstants.OFFLINE_LICENSE_EXPIRY_DATE.getKey()), "");
	}

	public void setOfflineLicenseExpiryDate(String offlineLicenseExpiryDate) {
		// String.valueOf turns a null argument into the text "null". That text then fails to
		// parse, so the days-left calculation reports -1.
		this.pluginSettings.put(MoPluginConstants.OFFLINE_LICENSE_EXPIRY_DATE.getKey(),
				String.valueOf(offlineLicenseExpiryDate));
	}

	public String getBackdoorValue() {
		return (String) StringUtils.defaultIfBlank(
				(String) this.pluginSettings.get(MoPluginConstants.BACKDOOR_VALUE.getKey()), "false");
	}

	public Boolean getRestrictBackdoor() {
		return BooleanUtils
				.toBoolean((String) this.pluginSettings.get(MoPluginConstants.RESTRICT_BACKDOOR.getKey()));
	}

	public void setRestrictBackdoor(Boolean restrictBackdoor) {
		this.pluginSettings.put(MoPluginConstants.RESTRICT_BACKDOOR.getKey(),
				BooleanUtils.toString(restrictBackdoor, "true", "false", "false"));
	}

	public List<String> getBackdoorGroups() {
		List<String> backdoorGroups = (List<String>) this.pluginSettings
				.get(MoPluginConstants.BACKDOOR_GROUPS.getKey());
		if (backdoorGroups == null) {
			backdoorGroups = (List<String>) getDefaultGroups();
			return backdoorGroups;
		}
		return backdoorGroups;
	}

	public void setBackdoorGroups(List<String> backdoorGroups) {
		this.pluginSettings.put(MoPluginConstants.BACKDOOR_GROUPS.getKey(), backdoorGroups);
	}

	public String getBaseUrl() {
		// Reads the base URL straight from Jira's application properties, without going through
		// getSpBaseUrl.
		return ComponentAccessor.getApplicationProperties().getString("jira.baseurl");
	}

	public String getJSDLoginPageUrl() {
		return getSpBaseUrl().concat("/servicedesk/customer/user/login?destination=portals");
	}

	public String getJSDBackdoorUrl() {
		return getSpBaseUrl()
				.concat("/servicedesk/customer/user/login?")
				.concat(getBackdoorKey() + "=" + getBackdoorValue())
				.concat("&destination=portals");
	}

	public String getJiraBackdoorUrl() {
		return getLoginPageUrl().concat("?").concat(getBackdoorKey() + "=" + getBackdoorValue());
	}

	public String getLoginPageUrl() {
		return getSpBaseUrl().concat("/login.jsp");
	}

	public String getAdminSessionUrl() {
		try {
			// The destination is URL-encoded so its own "?saml_sso=false" stays inside
			// os_destination instead of becoming a second parameter of login.jsp. This parameter
			// name is fixed and does not follow getBackdoorKey.
			return getLoginPageUrl().concat("?saml_sso=false&os_destination=")
					.concat(java.net.URLEncoder.encode(
							getSpBaseUrl().concat(
									"/secure/admin/WebSudoAuthenticate!default.jspa?saml_sso=false"),
							"UTF-8"));
		} catch (UnsupportedEncodingException e) {
		}
		return "";
	}

	public String getLogoutPageUrl() {
		return getSpBaseUrl().concat("/secure/Logout!default.jspa");
	}

	public String getDashboardUrl() {
		return getSpBaseUrl().concat("/secure/Dashboard.jspa");
	}

	public String getLoginServletUrl() {
		return getSpBaseUrl().concat("/plugins/servlet/saml/auth");
	}

	public String getLogoutServletUrl() {
		return getSpBaseUrl().concat("/plugins/servlet/saml/logout");
	}

	public String getListIDPUrl() {
		return getSpBaseUrl().concat("/secure/admin/samlsso.listidp.jspa");
	}

	public String getTroubleshootUrl() {
		return getSpBaseUrl().concat("/secure/admin/samlsso.troubleshooting.jspa");
	}

	public String getValidateOTPActionUrl() {
		return getSpBaseUrl().concat("/secure/admin/samlsso.validateotp.jspa");
	}

	public String getCustomerTokenKey() {
		return StringUtils.defaultString(CUSTOMER_TOKEN_KEY);
	}
	
	public int getLicensedUsers() {
		int t = 0;
		try {
			// Index 0 is the major version. From major version 7 the billable count comes from
			// LicenseCountService, and before that the active user count from UserUtil.
			if (getJiraVersionNumber()[0] >= 7) {
				LicenseCountService licenseCountService = (LicenseCountService) ComponentAccessor
						.getComponent(LicenseCountService.class);
				LOGGER.debug("licenseCountService " + licenseCountService);
				// The method is looked up by name at runtime, so the class has no direct link to a
				// method the running Jira version may lack.
				t = ((Integer) LicenseCountService.class
						.getMethod("totalBillableUsers", new Class[0])
						.invoke(licenseCountService, new Object[0])).intValue();
			} else {
				UserUtil userUtil = ComponentAccessor.getUserUtil();
				LOGGER.debug("UserUtil " + userUtil);
				t = ((Integer) UserUtil.class.getMethod("getActiveUserCount", new Class[0])
						.invoke(userUtil, new Object[0])).intValue();
			}
		} catch (Exception e) {
			// Any failure is only logged at debug level and the count stays 0.
			LOGGER.debug(e.getMessage());
		}
		return t;
	}

	public int getMaxUsers() {
		// A valid offline license on a non-datacenter install returns 1 without checking the
		// marketplace license.
		if (!this.offlineLicenseSettings.isDatacenter() && this.offlineLicenseSettings.isOfflineLicenseValid()) {
			return 1;
		}
		int t = 0;
		try {
			// Returns 0 when no license is defined and -1 if reading the edition throws.
			if (this.pluginLicenseManager.getLicense().isDefined()) {
				t = ((Integer) ((PluginLicense) this.pluginLicenseManager.getLicense().get()).getEdition().get())
						.intValue();
			}
			return t;
		} catch (Exception e) {
			return -1;
		}
	}

	public boolean isContactAvailable() {
		// True only when a license exists and lists at least one contact.
		if (this.pluginLicenseManager.getLicense().isDefined()
				&& ((PluginLicense) this.pluginLicenseManager.getLicense().get()).getContacts() != null
				&& ((PluginLicense) this.pluginLicenseManager.getLicense().get()).getContacts().iterator().hasNext()) {
			return true;
		}
		return false;
	}

	public int[] getJiraVersionNumber() {
		BuildUtilsInfo buildUtilsInfo = new BuildUtilsInfoImpl();
		return buildUtilsInfo.getVersionNumbers();
	}

	public String getJiraVersion() {
		BuildUtilsInfo buildUtilsInfo = new BuildUtilsInfoImpl();
		return buildUtilsInfo.getVersion();
	}


}
