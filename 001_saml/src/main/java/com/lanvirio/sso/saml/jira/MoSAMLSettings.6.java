package com.lanvirio.sso.saml.jira;

import com.atlassian.jira.util.json.JSONArray;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.lanvirio.sso.saml.utils.MoJSONUtils;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;

/**
 * Typed view over the plugin's PluginSettings store. Most values are kept as strings, with
 * booleans written as "true" or "false", so each getter converts the stored string and supplies a
 * default when the key is unset.
 */
public class MoSAMLSettings {

	private static Log LOGGER;

	private PluginSettings pluginSettings;

	public static String POST_SAML_REQUEST;
	public static String POST_SAML_RESPONSE;

	public Boolean getAutoActivateUser() {
		// A missing key or any value other than a true-like string reads as false.
		return BooleanUtils.toBoolean((String) pluginSettings.get(MoPluginConstants.AUTO_ACTIVATE_USER.getKey()));
	}

	public void setAutoActivateUser(Boolean autoActivateUser) {
		// A null argument is stored as "false". Every boolean setter below follows the same rule.
		pluginSettings.put(MoPluginConstants.AUTO_ACTIVATE_USER.getKey(),
				BooleanUtils.toString(autoActivateUser, "true", "false", "false"));
	}

	public Boolean getEnforceResponseUniqueness() {
		return BooleanUtils.toBooleanDefaultIfNull(
				BooleanUtils.toBoolean((String) pluginSettings.get(MoPluginConstants.ENABLE_ENFORCE_RESPONSE_UNIQUENESS.getKey())),
				false);
	}

	public void setEnforceResponseUniqueness(Boolean enforceResponseUniqueness) {
		pluginSettings.put(MoPluginConstants.ENABLE_ENFORCE_RESPONSE_UNIQUENESS.getKey(),
				BooleanUtils.toString(enforceResponseUniqueness, "true", "false", "false"));
	}

	/**
	 * This method is used to save the AssertionID list
	 * 
	 * @param assertionIDList
	 */
	public void setAssertionIDList(ArrayList<String> assertionIDList) {
		LOGGER.debug("setAssertionIDList is called");
		pluginSettings.put(MoPluginConstants.ASSERTIONID_LIST.getKey(), assertionIDList);
	}

	/**
	 * This method is used to retrieve the AssertionID list
	 */
	public ArrayList<String> getAssertionIDList() {
		// An empty list returned here is not stored. Additions reach the store only through
		// setAssertionIDList.
		ArrayList<String> assertionIDList = (ArrayList<String>) pluginSettings
				.get(MoPluginConstants.ASSERTIONID_LIST.getKey());
		if (assertionIDList == null) {
			LOGGER.debug("Creating new AssertionID set");
			return new ArrayList<>();
		} else {
			return assertionIDList;
		}
	}

	public String getJiraCustomLogoutURL() {
		return (String) StringUtils.defaultIfBlank((String) pluginSettings.get(MoPluginConstants.CUSTOM_LOGOUT_URL_JIRA.getKey()),
				"");
	}

	public void setJiraCustomLogoutURL(String jiraCustomLogoutURL) {
		// Blank input is stored as "", and other input is trimmed.
		pluginSettings.put(MoPluginConstants.CUSTOM_LOGOUT_URL_JIRA.getKey(),
				StringUtils.trimToEmpty((String) StringUtils.defaultIfBlank(jiraCustomLogoutURL, "")));
	}

	public Boolean getEnableJiraLogoutTemplate() {
		return BooleanUtils.toBooleanDefaultIfNull(
				BooleanUtils.toBoolean((String) pluginSettings.get(MoPluginConstants.ENABLE_LOGOUT_TEMPLATE_FOR_JIRA.getKey())),
				false);
	}

	public void setEnableJiraLogoutTemplate(Boolean enableJiraLogoutTemplate) {
		pluginSettings.put(MoPluginConstants.ENABLE_LOGOUT_TEMPLATE_FOR_JIRA.getKey(),
				BooleanUtils.toString(enableJiraLogoutTemplate, "true", "false", "false"));
	}

	public String getJsdCustomLogoutURL() {
		return (String) StringUtils.defaultIfBlank((String) pluginSettings.get(MoPluginConstants.CUSTOM_LOGOUT_URL_JSD.getKey()),
				"");
	}

	public void setJsdCustomLogoutURL(String jsdCustomLogoutURL) {
		pluginSettings.put(MoPluginConstants.CUSTOM_LOGOUT_URL_JSD.getKey(),
				StringUtils.trimToEmpty((String) StringUtils.defaultIfBlank(jsdCustomLogoutURL, "")));
	}

	public Boolean getEnableJSDLogoutTemplate() {
		return BooleanUtils.toBooleanDefaultIfNull(
				BooleanUtils.toBoolean((String) pluginSettings.get(MoPluginConstants.ENABLE_LOGOUT_TEMPLATE_FOR_SERVICEDESK.getKey())),
				false);
	}

	public void setEnableJSDLogoutTemplate(Boolean enableJSDLogoutTemplate) {
		pluginSettings.put(MoPluginConstants.ENABLE_LOGOUT_TEMPLATE_FOR_SERVICEDESK.getKey(),
				BooleanUtils.toString(enableJSDLogoutTemplate, "true", "false", "false"));
	}

	public Boolean getEnableJiraJSDSameLogoutConfig() {
		return BooleanUtils.toBooleanDefaultIfNull(
				BooleanUtils.toBoolean((String) pluginSettings.get(MoPluginConstants.ENABLE_JIRA_JSD_SAME_LOGOUT_CONFIG.getKey())),
				false);
	}

	public void setEnableJiraJSDSameLogoutConfig(Boolean enableJiraJSDSameLogoutConfig) {
		pluginSettings.put(MoPluginConstants.ENABLE_JIRA_JSD_SAME_LOGOUT_CONFIG.getKey(),
				BooleanUtils.toString(enableJiraJSDSameLogoutConfig, "true", "false", "false"));
	}

	public void setisMigrated(boolean isMigrated) {
		pluginSettings.put(MoPluginConstants.IS_MIGRATED.getKey(),
				BooleanUtils.toString(isMigrated, "true", "false", "false"));
	}

	public Boolean getisMigrated() {
		// Reads false until setisMigrated has stored "true".
		return BooleanUtils.toBooleanDefaultIfNull(BooleanUtils.toBoolean((String) pluginSettings.get(MoPluginConstants.IS_MIGRATED.getKey())),
				false);
	}

	public void setRedirectionRule(String rule, String ruleName) {
		pluginSettings.put(MoPluginConstants.REDIRECTION_RULE.getKey() + ruleName, rule);
	}

	public JSONObject getRedirectionRule(String ruleName) {
		// The key is the rule prefix followed by the rule name. The method returns null when the
		// stored text cannot be parsed.
		String rule = ((String) pluginSettings.get(MoPluginConstants.REDIRECTION_RULE.getKey() + ruleName));
		try {
			JSONObject redirectionRule = new JSONObject(rule);
			return redirectionRule;
		} catch (JSONException e) {
			LOGGER.error("An error occurred while getting Redirection Rule", e);
			return null;
		}
	}

	public void setJiraRedirectionRulesMap(String jiraRedirectionRules) {
		pluginSettings.put(MoPluginConstants.JIRA_REDIRECTION_RULES.getKey(), jiraRedirectionRules);
	}

	public Map<String, String> getJiraRedirectionRulesMap() {
		String jiraRedirectionRules = getJiraRedirectionRuleJson();
		LOGGER.debug("DB rules in Json " + jiraRedirectionRules);
		// LinkedHashMap keeps the order of the rules as stored in the JSON.
		Map<String,String> jiraRedirectionRulesMap = new LinkedHashMap<>();
		if (StringUtils.isBlank(jiraRedirectionRules)) {
			return jiraRedirectionRulesMap;
		}
		jiraRedirectionRulesMap = MoJSONUtils.convertJsonToMap(jiraRedirectionRules,jiraRedirectionRulesMap);
		return jiraRedirectionRulesMap;
	}

	public String getJiraRedirectionRuleJson() {
		// An unset or blank value reads as an empty JSON object, "{}".
		return (String) StringUtils.defaultIfBlank(
				(String) pluginSettings.get(MoPluginConstants.JIRA_REDIRECTION_RULES.getKey()), new JSONObject().toString());
	}
	
	public void setJSDRedirectionRulesMap(String jsdRedirectionRules) {
		pluginSettings.put(MoPluginConstants.JSD_REDIRECTION_RULES.getKey(), jsdRedirectionRules);
	}

	public Map<String, String> getJSDRedirectionRulesMap() {
		String jsdRedirectionRules = getJSDRedirectionRuleJson();
		Map<String,String> jsdRedirectionRulesMap = new LinkedHashMap<>();
		if (StringUtils.isBlank(jsdRedirectionRules)) {
				return jsdRedirectionRulesMap;
		}
		jsdRedirectionRulesMap = MoJSONUtils.convertJsonToMap(jsdRedirectionRules,jsdRedirectionRulesMap);
		return jsdRedirectionRulesMap;
	}

	public String getJSDRedirectionRuleJson() {
		return (String) StringUtils.defaultIfBlank(
				(String) pluginSettings.get(MoPluginConstants.JSD_REDIRECTION_RULES.getKey()), new JSONObject().toString());
	}

	public Map<String, String> getRedirectionRulesMap(String application) {
		// Unlike the other selectors, this match is case-sensitive: only exactly "jira" picks the
		// Jira map, and every other value picks JSD.
		return StringUtils.equals(application, "jira") ? getJiraRedirectionRulesMap() : getJSDRedirectionRulesMap();
	}

	/**
	 * The template is read from the classpath on every call and overwrites the shared static
	 * field. A non-blank stored setting always wins over the template. After an I/O error, the
	 * field keeps whatever an earlier call loaded, which is null if no load ever succeeded.
	 */
	public String getSAMLPostRequest() {
		try {
			POST_SAML_REQUEST = IOUtils.toString(MoSAMLSettings.class.getResourceAsStream("/templates/saml/samlpostrequest.vm"), "UTF-8");
		} catch (IOException e) {
			LOGGER.error("An I/O error occurred while initializing the POST Request Settings.", e);
		}
		return (String) StringUtils.defaultIfBlank((String) pluginSettings.get(MoPluginConstants.SAML_POST_REQUEST.getKey()),
				POST_SAML_REQUEST);
	}

	/**
	 * Same rule as the request template: a stored non-blank value wins, and the classpath copy is
	 * reloaded into the static field on each call.
	 */
	public String getSAMLPostResponse() {
		try {
			POST_SAML_RESPONSE = IOUtils.toString(MoSAMLSettings.class.getResourceAsStream("/templates/saml/samlpostresponse.vm"), "UTF-8");
		} catch (IOException e) {
			LOGGER.error("An I/O error occurred while initializing the POST Response Settings.", e);
		}
		return (String) StringUtils.defaultIfBlank((String) pluginSettings.get(MoPluginConstants.SAML_POST_RESPONSE.getKey()),
				POST_SAML_RESPONSE);
	}

	public void setJiraDefaultRedirectURL(String jiraDefaultRedirectURL) {
		pluginSettings.put(MoPluginConstants.JIRA_DEFAULT_REDIRECT_URL.getKey(),
				StringUtils.defaultIfBlank(jiraDefaultRedirectURL, ""));
	}

	public String getJiraDefaultRedirectURL() {
		return (String) StringUtils.defaultIfBlank(
				(String) pluginSettings.get(MoPluginConstants.JIRA_DEFAULT_REDIRECT_URL.getKey()), "");
	}

	public void setJsdDefaultRedirectURL(String jsdDefaultRedirectURL) {
		pluginSettings.put(MoPluginConstants.JSD_DEFAULT_REDIRECT_URL.getKey(),
				StringUtils.defaultIfBlank(jsdDefaultRedirectURL, ""));
	}

	public String getJsdDefaultRedirectURL() {
		return (String) StringUtils.defaultIfBlank(
				(String) pluginSettings.get(MoPluginConstants.JSD_DEFAULT_REDIRECT_URL.getKey()), "");
	}

	public void setDefaultJiraIDP(String defaultJiraIDP) {
		pluginSettings.put(MoPluginConstants.DEFAULT_JIRA_IDP.getKey(),
				StringUtils.defaultIfBlank(defaultJiraIDP, "loginPage"));
	}

	public String getDefaultJiraIDP() {
		String defaultJiraIDP;
		// Used only when nothing non-blank is stored: the first SSO-enabled IdP, or "loginPage" if
		// there are none. The setter stores "loginPage" for blank input, so once it has been
		// saved, this fallback no longer applies.
		if(getSsoEnabledForSoftwareIdPList().isEmpty()) {
			defaultJiraIDP = "loginPage";
		}
		else {
			defaultJiraIDP = getSsoEnabledForSoftwareIdPList().get(0);
		}
		return (String) StringUtils.defaultIfBlank(
				(String) pluginSettings.get(MoPluginConstants.DEFAULT_JIRA_IDP.getKey()), defaultJiraIDP);
	}

	public void setDefaultJSDIDP(String defaultJSDIDP) {
		pluginSettings.put(MoPluginConstants.DEFAULT_JSD_IDP.getKey(),
				StringUtils.defaultIfBlank(defaultJSDIDP, "loginPage"));
	}

	public String getDefaultJsdIDP() {
		String defaultJSDIDP;
		// Same fallback as the Jira default, using the service desk list.
		if(getSsoEnabledForServiceDeskIdPList().isEmpty()) {
			defaultJSDIDP = "loginPage";
		}
		else {
			defaultJSDIDP = getSsoEnabledForServiceDeskIdPList().get(0);
		}
		return (String) StringUtils.defaultIfBlank(
				(String) pluginSettings.get(MoPluginConstants.DEFAULT_JSD_IDP.getKey()), defaultJSDIDP);
	}

	public void setAllowAnonymousAccess(Boolean allowAnonymousAccess) {
		pluginSettings.put(MoPluginConstants.ALLOW_ANONYMOUS_ACCESS.getKey(),
				BooleanUtils.toString(allowAnonymousAccess, "true", "false", "false"));
	}

	public Boolean getAllowAnonymousAccess() {
		// When unset this reads as true. The setter stores null as "false", so true is only a
		// default for keys never written.
		return BooleanUtils.toBoolean(StringUtils.defaultString(
				(String) pluginSettings.get(MoPluginConstants.ALLOW_ANONYMOUS_ACCESS.getKey()), "true"));
	}

	public void setEnableAdminSSO(Boolean enableAdminSSO) {
		pluginSettings.put(MoPluginConstants.ENABLE_ADMIN_SSO.getKey(),
				BooleanUtils.toString(enableAdminSSO, "true", "false", "false"));
	}

	public Boolean getEnableAdminSSO() {
		// Defaults to true when unset.
		return BooleanUtils.toBoolean(StringUtils.defaultString(
				(String) pluginSettings.get(MoPluginConstants.ENABLE_ADMIN_SSO.getKey()), "true"));
	}

	public void setEnableAdminSSORedirect(Boolean enableAdminSSORedirect) {
		pluginSettings.put(MoPluginConstants.ENABLE_ADMIN_SSO_REDIRECT.getKey(),
				BooleanUtils.toString(enableAdminSSORedirect, "true", "false", "false"));
	}

	public Boolean getEnableAdminSSORedirect() {
		// Defaults to false when unset, unlike the other admin and login flags.
		return BooleanUtils.toBoolean(StringUtils.defaultString(
				(String) pluginSettings.get(MoPluginConstants.ENABLE_ADMIN_SSO_REDIRECT.getKey()), "false"));
	}

	public void setShowLoginButtons(Boolean showLoginButtons) {
		pluginSettings.put(MoPluginConstants.SHOW_LOGIN_BUTTON.getKey(),
				BooleanUtils.toString(showLoginButtons, "true", "false", "false"));
	}

	public Boolean getShowLoginButtons() {
		return BooleanUtils.toBoolean(StringUtils.defaultString(
				(String) pluginSettings.get(MoPluginConstants.SHOW_LOGIN_BUTTON.getKey()), "true"));
	}

	public void setShowIntroPage(Boolean showIntroPage) {
		pluginSettings.put(MoPluginConstants.SHOW_INTRO_PAGE.getKey(),
				BooleanUtils.toString(showIntroPage, "true", "false", "false"));
	}

	public Boolean getShowIntroPage() {
		return BooleanUtils.toBoolean(StringUtils.defaultString(
				(String) pluginSettings.get(MoPluginConstants.SHOW_INTRO_PAGE.getKey()), "true"));
	}

	public JSONArray getRedirectionRules(String application) {
		JSONArray rules = new JSONArray();
		// Each rule body is looked up by its map key. A body that fails to parse is added as null.
		Map<String, String> rulesMap = StringUtils.equalsIgnoreCase(application, "jira") ? getJiraRedirectionRulesMap() : getJSDRedirectionRulesMap();
		for (String key : rulesMap.keySet()) {
			JSONObject rule = getRedirectionRule(key);		
			rules.put(rule);
		}
		return rules;
	}

	public void setPageNumber(String pageNumber) {
		// defaultIfEmpty keeps whitespace-only input as given, but the getter reads any blank
		// value as "1".
		pluginSettings.put(MoPluginConstants.PAGE_NUMBER.getKey(),
				StringUtils.defaultIfEmpty(pageNumber, "1"));
	}

	public String getPageNumber() {
		return (String) StringUtils.defaultIfBlank((String) pluginSettings.get(MoPluginConstants.PAGE_NUMBER.getKey()), "1");
	}

	public String getTestConfigDetails() {
		return (String) StringUtils.defaultIfBlank((String) pluginSettings.get(MoPluginConstants.TEST_CONFIG.getKey()), "");
	}

	public void setTestConfigDetails(String testConfigDetails) {
		pluginSettings.put(MoPluginConstants.TEST_CONFIG.getKey(),
				StringUtils.defaultIfEmpty(testConfigDetails, ""));
	}

	public String getSamlRequest() {
		return (String) StringUtils.defaultIfBlank((String) pluginSettings.get(MoPluginConstants.SAML_REQUEST.getKey()), "");
	}

	public void setSamlRequest(String samlRequest) {
		pluginSettings.put(MoPluginConstants.SAML_REQUEST.getKey(),
				StringUtils.defaultIfEmpty(samlRequest, ""));
	}

	public String getSamlResponse() {
		return (String) StringUtils.defaultIfBlank((String) pluginSettings.get(MoPluginConstants.SAML_RESPONSE.getKey()), "");
	}

	public void setSamlResponse(String samlResponse) {
		pluginSettings.put(MoPluginConstants.SAML_RESPONSE.getKey(),
				StringUtils.defaultIfEmpty(samlResponse, ""));
	}
	
	/**
	 * Check if Test Config has been performed for the given IDP
	 * 
	 * @param idpId
	 */
	public boolean checkIfTestConfig(String idpId) {
		// Any exception while reading the IdP config counts as "not tested".
		try {
			if (!getIdpConfig(idpId).has("testConfig")) {
				return false;
			}
		} catch (Exception e) {
			LOGGER.debug("Error while checking if test config has been performed");
			return false;
		}
		return true;
	}

	/**
	 * Check if Quick Setup has been performed for the given IDP
	 * 
	 * @param idpId
	 */
	public boolean checkIfQuickSetupComplete(String idpId) {
		// A config with no pageNumber key counts as complete. Otherwise setup is complete at page
		// "4" or "5" (any case), when finishQuickSetup is present, or when both mapping flags are
		// present. Any exception while reading the config gives false.
		LOGGER.debug("checkIfQuickSetupComplete called for " + idpId);
		try {
			if (!getIdpConfig(idpId).has("pageNumber")) {
				return true;
			}
			if (StringUtils.equalsIgnoreCase((String) getIdpConfig(idpId).get("pageNumber"), "4")
					|| StringUtils.equalsIgnoreCase((String) getIdpConfig(idpId).get("pageNumber"), "5")
					|| getIdpConfig(idpId).has("finishQuickSetup")) {
				LOGGER.debug("Quick setup complete for " + idpId);
				return true;
			}
			if (getIdpConfig(idpId).has("attributeMappingSubmitted") && getIdpConfig(idpId).has("roleMappingSubmitted")) {
				LOGGER.debug("Quick setup not required, manual setup done for " + idpId);
				return true;
			}
			LOGGER.debug("Quick setup not complete for " + idpId + ". Page :"
					+ (String) getIdpConfig(idpId).get("pageNumber"));
			return false;
		} catch (Exception e) {
			LOGGER.debug("Error while checking if quick setup was completed");
			return false;
		}
	}

	/**
	 * Check if Quick Setup has completed for all the IDPs.
	 */
	public boolean checkIfAllQuickSetupsComplete() {
		// Stops at the first incomplete IdP. An empty IdP list gives true.
		boolean flag = true;
		for (String idp : getIdPList()) {
			if (!checkIfQuickSetupComplete(idp)) {
				flag = false;
				break;
			}
		}
		return flag;
	}

	public void deleteRedirectionRule(String ruleId, String application) {
		// The rule body is stored under the prefix plus the rule id. It is removed first, and then
		// the index map is rewritten without that id.
		pluginSettings.remove(MoPluginConstants.REDIRECTION_RULE.getKey() + ruleId);
		// The application is matched ignoring case. Anything that is not "jira", including null,
		// selects JSD.
		Map<String, String> rulesMap = StringUtils.equalsIgnoreCase(application, "jira") ? getJiraRedirectionRulesMap() : getJSDRedirectionRulesMap();
		rulesMap.remove(ruleId);
		String redirectionRules = MoJSONUtils.convertMapToJSON(rulesMap);
		if (StringUtils.equalsIgnoreCase(application, "jira")) {
			setJiraRedirectionRulesMap(redirectionRules);
		} else {
			setJSDRedirectionRulesMap(redirectionRules);
		}
	}

	public void removeRedirectionRulesForIdp(String idpID) {
		JSONArray jiraRedirectionRules = getRedirectionRules("jira");
		// Any application other than "jira" selects the JSD rules.
		JSONArray jsdRedirectionRules = getRedirectionRules("jsd");
		deleteRulesForIdp(idpID, jiraRedirectionRules, "jira");
		deleteRulesForIdp(idpID, jsdRedirectionRules, "jsd");
	}

	private void deleteRulesForIdp(String idpID, JSONArray redirectionRules, String application) {
		try {
			// The rules array was built before any deletion, so removing entries from the store
			// does not shift this loop.
			for (int i = 0; i < redirectionRules.length(); i++) {
				JSONObject redirectionRule = redirectionRules.getJSONObject(i);
				// Rules are matched on their "idp" field and removed by their "name" field, so
				// "name" must equal the key used in the rule index map.
				String idp = redirectionRule.optString("idp");
				if (StringUtils.equals(idp, idpID)) {
					String ruleKey = redirectionRule.optString("name");
					deleteRedirectionRule(ruleKey, application);
				}
			}
		} catch (JSONException e) {
			// A JSON error stops the loop, and the rules after it for this IdP are left in place.
			LOGGER.error("An Error Occurred while deleting redirection rule for IDP " + idpID, e);
		}

	}

	/**
	 * Only hosts are compared, ignoring case, so scheme, port and path do not matter. The relay
	 * state passes if its host matches the base URL host, or the host of a non-blank saved relay
	 * state. A malformed URL gives false.
	 */
	public Boolean isRelayStateDomainValid(String savedRelayState, String relayState) {
		try {
			URL baseURL = new URL(getBaseUrl());
			URL relayStateUrl = new URL(relayState);
			if (StringUtils.equalsIgnoreCase(relayStateUrl.getHost(), baseURL.getHost())) {
				LOGGER.debug("Valid relay State found");
				return true;
			}
			if (StringUtils.isNotBlank(savedRelayState)) {
				URL savedRelayStateUrl = new URL(savedRelayState);
				if (StringUtils.equalsIgnoreCase(relayStateUrl.getHost(), savedRelayStateUrl.getHost())) {
					LOGGER.debug("Valid relay state found.");
					return true;
				}
			}
			LOGGER.debug("Invalid relay state found.");
		} catch (MalformedURLException e) {
			LOGGER.error("Error while validating relay state domain.", e);
		}
		return false;
	}
	
	public void setShowSingleIDPRedirectionPopup(Boolean singleIDPRedirectionPopup) {
		// The argument is stored as given under this key, with null stored as "false".
		pluginSettings.put(MoPluginConstants.DONT_SHOW_SINGLE_IDP_POPUP.getKey(),
				BooleanUtils.toString(singleIDPRedirectionPopup, "true", "false", "false"));
	}
}
