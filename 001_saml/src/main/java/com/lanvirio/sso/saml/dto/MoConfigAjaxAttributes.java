/*
 * Collects a snapshot of SSO login, logout, backdoor, template and IdP settings through one
 * constructor and turns it into a JSON string for an Ajax response. The constructor only stores
 * each argument, and getJSON later reads every field into a JSONObject. Some Boolean fields are
 * normalized to false when null while others are written unchanged. The IdP map and the three IdP
 * lists become a nested object and arrays. The map and lists are kept by reference, so changes the
 * caller makes to them after construction appear in later getJSON output.
 */
package com.lanvirio.sso.saml.dto;

import com.atlassian.jira.util.json.JSONArray;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;

import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MoConfigAjaxAttributes {
	/**
	 * Per-instance logger, used only when building the JSON fails.
	 */
	private final Log LOGGER = LogFactory.getLog(MoConfigAjaxAttributes.class);

	/**
	 * The only final field and a primitive, so it is always present as true or false in the JSON
	 * and cannot be null.
	 */
	private final boolean hideRedirectionForm;

	private Boolean configured;
	private Boolean disableDefaultLogin;
	private Boolean backdoorEnabled;
	private Boolean enableSessionTimeoutWarning;
	private String sessionTimeoutWarning;
	/**
	 * This field and rememberMeTimeout are primitives, so they are emitted as JSON numbers and
	 * default to 0 rather than being absent.
	 */
	private long defaultSessionTimeoutWarning;
	private long rememberMeTimeout;
	private String loginButtonText;
	private Boolean sloConfigured;
	private Boolean customLogoutUrlConfigured;
	private Boolean isRememberMeCookieSet;
	private Boolean enableAutoRedirectDelay;
	private String adminSessionOption;
	private Boolean customLogoutTemplateEnabled;
	private HashMap<String, String> idpMap;
	private List<String> idpList;
	private List<String> ssoEnabledForSoftwareIdpList;
	private List<String> ssoEnabledForServiceDeskIdpList;
	private Boolean useDomainMapping;
	private String idp;
	private Boolean enableForServiceDesk;
	private Boolean enableForSoftware;
	private Boolean enableForAgents;
	/**
	 * Serialized under the key "isAgent" rather than under its own name, so client code must read
	 * that key.
	 */
	private Boolean userType;
	private Boolean allowAnonymousAccess;
	private String backdoorKey;
	private String backdoorValue;
	private Boolean restrictBackdoor;
	private Boolean enableLoginTemplate;
	private String loginTemplate;
	private Boolean enableLoginTemplateForServiceDesk;
	private String loginTemplateForServiceDesk;
	private Boolean enablePasswordChange;
	private Boolean headerAuthentication;
	private String resetAssertionIDListInterval;
	/**
	 * Stored as an int and emitted as a number, while resetAssertionIDListInterval beside it stays
	 * a string.
	 */
	private int customResetInterval;
	private String defaultJiraIDP;
	private Boolean showLoginButtons;
	private Boolean isAdminSSOEnabled;
	private Boolean isAdminRedirectEnabled;
	private Boolean pluginApiAccessRestriction;
	private String defaultJSDIDP;
	private Boolean enableJiraJSDSameLogoutConfig;
	private Boolean enableJSDLogoutTemplate;
	private Boolean customLogoutJSDUrlConfigured;
	private Boolean enableErrorMsgTemplate;
	private String jiraDefaultRedirectUrl;
	private String jsdDefaultRedirectUrl;
	private Boolean restrictUserSignupJSD;
	private String autoRedirectDelay;
	private Boolean enableAutoRedirect;
	private Boolean hideDefaultLogin;
	private Boolean licenseDefinedAndValid;
	private Boolean disablePasswordAutoComplete;

	/**
	 * Arguments are positional and their order differs from the field declaration order, so
	 * callers must match this exact signature; a swapped pair of same-typed Booleans or Strings
	 * compiles but writes values under the wrong JSON keys.
	 */
	public MoConfigAjaxAttributes(Boolean configured, Boolean disableDefaultLogin, Boolean backdoorEnabled,
			String loginButtonText, Boolean sloConfigured, Boolean isRememberMeCookieSet,
			Boolean enableAutoRedirectDelay, Boolean customLogoutUrlConfigured, String adminSessionOption,
			Boolean customLogoutTemplateEnabled, HashMap<String, String> idpMap, List<String> idpList,
			List<String> ssoEnabledForSoftwareIdpList, List<String> ssoEnabledForServiceDeskIdpList,
			Boolean useDomainMapping, String idp, Boolean enableForServiceDesk, Boolean enableForSoftware,
			Boolean enableForAgents, Boolean userType, Boolean allowAnonymousAccess, String backdoorKey,
			String backdoorValue, Boolean restrictBackdoor, Boolean enableLoginTemplate, String loginTemplate,
			Boolean enableLoginTemplateForServiceDesk, String loginTemplateForServiceDesk, Boolean enablePasswordChange,
			Boolean headerAuthentication, String resetAssertionIDListInterval, int customResetInterval,
			String defaultJiraIDP, Boolean showLoginButtons, Boolean isAdminSSOEnabled, Boolean isAdminRedirectEnabled,
			Boolean pluginApiAccessRestriction, String defaultJSDIDP, Boolean enableJiraJSDSameLogoutConfig,
			Boolean enableJSDLogoutTemplate, Boolean customLogoutJSDUrlConfigured, Boolean enableErrorMsgTemplate,
			String jiraDefaultRedirectUrl, String jsdDefaultRedirectUrl, Boolean restrictUserSignupJSD,
			String autoRedirectDelay, Boolean enableAutoRedirect, Boolean hideDefaultLogin, boolean hideRedirectionForm,
			Boolean enableSessionTimeoutWarning, String sessionTimeoutWarning, long defaultSessionTimeoutWarning,
			long rememberMeTimeout, Boolean licenseDefinedAndValid, Boolean disablePasswordAutoComplete) {
		// Nothing is validated or copied here; idpMap and the three lists must be non-null for
		// getJSON, because iterating a null collection there throws a NullPointerException that
		// its catch block does not handle.
		this.configured = configured;
		this.disableDefaultLogin = disableDefaultLogin;
		this.backdoorEnabled = backdoorEnabled;
		this.sessionTimeoutWarning = sessionTimeoutWarning;
		this.enableSessionTimeoutWarning = enableSessionTimeoutWarning;
		this.defaultSessionTimeoutWarning = defaultSessionTimeoutWarning;
		this.rememberMeTimeout = rememberMeTimeout;
		this.loginButtonText = loginButtonText;
		this.sloConfigured = sloConfigured;
		this.isRememberMeCookieSet = isRememberMeCookieSet;
		this.enableAutoRedirectDelay = enableAutoRedirectDelay;
		this.showLoginButtons = showLoginButtons;
		this.customLogoutUrlConfigured = customLogoutUrlConfigured;
		this.adminSessionOption = adminSessionOption;
		this.customLogoutTemplateEnabled = customLogoutTemplateEnabled;
		this.idpMap = idpMap;
		this.idpList = idpList;
		this.ssoEnabledForSoftwareIdpList = ssoEnabledForSoftwareIdpList;
		this.ssoEnabledForServiceDeskIdpList = ssoEnabledForServiceDeskIdpList;
		this.useDomainMapping = useDomainMapping;
		this.idp = idp;
		this.enableForSoftware = enableForSoftware;
		this.enableForServiceDesk = enableForServiceDesk;
		this.enableForAgents = enableForAgents;
		this.userType = userType;
		this.allowAnonymousAccess = allowAnonymousAccess;
		this.backdoorKey = backdoorKey;
		this.backdoorValue = backdoorValue;
		this.restrictBackdoor = restrictBackdoor;
		this.enableLoginTemplate = enableLoginTemplate;
		this.loginTemplate = loginTemplate;
		this.enableLoginTemplateForServiceDesk = enableLoginTemplateForServiceDesk;
		this.loginTemplateForServiceDesk = loginTemplateForServiceDesk;
		this.enablePasswordChange = enablePasswordChange;
		this.headerAuthentication = headerAuthentication;
		this.resetAssertionIDListInterval = resetAssertionIDListInterval;
		this.customResetInterval = customResetInterval;
		this.defaultJiraIDP = defaultJiraIDP;
		this.showLoginButtons = showLoginButtons;
		this.isAdminSSOEnabled = isAdminSSOEnabled;
		this.isAdminRedirectEnabled = isAdminRedirectEnabled;
		this.pluginApiAccessRestriction = pluginApiAccessRestriction;
		this.defaultJSDIDP = defaultJSDIDP;
		this.enableJiraJSDSameLogoutConfig = enableJiraJSDSameLogoutConfig;
		this.enableJSDLogoutTemplate = enableJSDLogoutTemplate;
		this.customLogoutJSDUrlConfigured = customLogoutJSDUrlConfigured;
		this.enableErrorMsgTemplate = enableErrorMsgTemplate;
		this.jiraDefaultRedirectUrl = jiraDefaultRedirectUrl;
		this.jsdDefaultRedirectUrl = jsdDefaultRedirectUrl;
		this.restrictUserSignupJSD = restrictUserSignupJSD;
		this.autoRedirectDelay = autoRedirectDelay;
		this.enableAutoRedirect = enableAutoRedirect;
		this.hideDefaultLogin = hideDefaultLogin;
		this.hideRedirectionForm = hideRedirectionForm;
		this.licenseDefinedAndValid = licenseDefinedAndValid;
		this.disablePasswordAutoComplete = disablePasswordAutoComplete;
	}

	/**
	 * Builds the response object field by field and returns its text, or an empty string if any
	 * JSON operation throws JSONException.
	 */
	public String getJSON() {
		JSONObject json = new JSONObject();
		try {

			// BooleanUtils.toBoolean maps null to false, so a missing setting is reported as
			// false; for example, configured null yields "configured":false.
			json.put("configured", BooleanUtils.toBoolean(configured));
			json.put("disableDefaultLogin", BooleanUtils.toBoolean(disableDefaultLogin));
			json.put("backdoorEnabled", BooleanUtils.toBoolean(backdoorEnabled));
			json.put("enableSessionTimeoutWarning",BooleanUtils.toBoolean(enableSessionTimeoutWarning));
			// String fields and the Booleans written without toBoolean are passed through as they
			// are, so a null here is not turned into false the way the converted flags are.
			json.put("sessionTimeoutWarning", sessionTimeoutWarning);
			json.put("defaultSessionTimeoutWarning", defaultSessionTimeoutWarning);
			json.put("rememberMeTimeout", rememberMeTimeout);
			json.put("loginButtonText", loginButtonText);
			// Unlike the neighbouring flags, this group of Boolean fields skips
			// BooleanUtils.toBoolean, so the client must handle a possible null for each of them.
			json.put("sloConfigured", sloConfigured);
			json.put("isRememberMeCookieSet", isRememberMeCookieSet);
			json.put("enableAutoRedirectDelay", enableAutoRedirectDelay);
			json.put("enableJiraJSDSameLogoutConfig", enableJiraJSDSameLogoutConfig);
			json.put("enableJSDLogoutTemplate", enableJSDLogoutTemplate);
			json.put("customLogoutJSDUrlConfigured", customLogoutJSDUrlConfigured);
			json.put("customLogoutUrlConfigured", customLogoutUrlConfigured);
			json.put("enableErrorMsgTemplate", enableErrorMsgTemplate);
			json.put("adminSessionOption", adminSessionOption);
			json.put("customLogoutTemplateEnabled", BooleanUtils.toBoolean(customLogoutTemplateEnabled));
			json.put("enablePasswordChange", BooleanUtils.toBoolean(enablePasswordChange));
			json.put("resetAssertionIDListInterval", resetAssertionIDListInterval);
			json.put("customResetInterval", customResetInterval);
			json.put("defaultJiraIDP", defaultJiraIDP);
			json.put("defaultJSDIDP", defaultJSDIDP);
			json.put("showLoginButtons", showLoginButtons);
			json.put("isAdminSSOEnabled", isAdminSSOEnabled);
			json.put("isAdminRedirectEnabled", isAdminRedirectEnabled);
			json.put("jiraDefaultRedirectUrl", jiraDefaultRedirectUrl);
			json.put("jsdDefaultRedirectUrl", jsdDefaultRedirectUrl);
			json.put("restrictUserSignupJSD", restrictUserSignupJSD);
			json.put("autoRedirectDelay", autoRedirectDelay);
			json.put("enableAutoRedirect", enableAutoRedirect);
			json.put("hideDefaultLogin", hideDefaultLogin);
			// Copies the map one entry at a time into a nested JSON object keyed by IdP ID; key
			// order in the output follows the HashMap iteration order, which is not insertion
			// order.
			JSONObject idpMapObj = new JSONObject();
			for (String idpID : idpMap.keySet()) {
				idpMapObj.put(idpID, idpMap.get(idpID));
			}
			json.put("idpMap", idpMapObj);

			// An empty array is put first so the key exists even when the list is empty; append
			// then adds each ID to that array in list order, e.g. ["a","b"] gives
			// "idpList":["a","b"] and an empty list gives "idpList":[].
			json.put("idpList", new JSONArray());
			for (String idpID : idpList) {
				json.append("idpList", idpID);
			}

			// Same put-then-append pattern as idpList, so an empty list still serializes as an
			// empty array.
			json.put("ssoEnabledForSoftwareIdpList", new JSONArray());
			for (String idpID : ssoEnabledForSoftwareIdpList) {
				json.append("ssoEnabledForSoftwareIdpList", idpID);
			}

			// Same pattern again for the second per-product IdP list.
			json.put("ssoEnabledForServiceDeskIdpList", new JSONArray());
			for (String idpID : ssoEnabledForServiceDeskIdpList) {
				json.append("ssoEnabledForServiceDeskIdpList", idpID);
			}

			json.put("useDomainMapping", useDomainMapping);
			json.put("idp", idp);
			// These three product and agent flags are normalized with toBoolean, so null becomes
			// false.
			json.put("enableForSoftware", BooleanUtils.toBoolean(enableForSoftware));
			json.put("enableForServiceDesk", BooleanUtils.toBoolean(enableForServiceDesk));
			json.put("enableForAgents", BooleanUtils.toBoolean(enableForAgents));
			// Passed through unconverted, so a null userType is not normalized to false like the
			// flags just above.
			json.put("isAgent", userType);
			json.put("allowAnonymousAccess", allowAnonymousAccess);
			// The backdoor key and value strings are included in the response as they are.
			json.put("backdoorKey", backdoorKey);
			json.put("backdoorValue", backdoorValue);
			json.put("restrictBackdoor", restrictBackdoor);
			// Enable flags for the login templates are normalized to false when null, while the
			// template strings themselves are passed through unchanged.
			json.put("enableLoginTemplate", BooleanUtils.toBoolean(enableLoginTemplate));
			json.put("loginTemplate", loginTemplate);
			json.put("enableLoginTemplateForServiceDesk", BooleanUtils.toBoolean(enableLoginTemplateForServiceDesk));
			json.put("loginTemplateForServiceDesk", loginTemplateForServiceDesk);
			json.put("headerAuthentication", BooleanUtils.toBoolean(headerAuthentication));
			json.put("pluginApiAccessRestriction", BooleanUtils.toBoolean(pluginApiAccessRestriction));
			// toBoolean on a primitive boolean returns it as is; the call only keeps the style of
			// the lines around it.
			json.put("hideRedirectionForm", BooleanUtils.toBoolean(hideRedirectionForm));
			// Written without toBoolean, so a null license flag is not turned into false.
			json.put("licenseDefinedAndValid",licenseDefinedAndValid);
			json.put("disablePasswordAutoComplete",disablePasswordAutoComplete);

		} catch (JSONException e) {
			// Returns an empty string instead of partially built JSON, so callers must treat "" as
			// a failure.
			LOGGER.error("JSON Exception at saving details", e);
			return "";
		}
		// Reached only when every put and append succeeded.
		return json.toString();
	}
}
