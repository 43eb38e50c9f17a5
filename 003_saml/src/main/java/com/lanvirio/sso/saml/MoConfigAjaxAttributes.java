/*
 * Carries a snapshot of SAML single sign-on configuration values and turns it into one JSON string
 * for an AJAX response. The constructor takes every value positionally and stores it.
 * setIsCertificateExpired is the only later mutator. getJSON reads all fields when it is called,
 * so that setter must run before getJSON for its value to appear. getJSON writes scalars directly,
 * copies the map and the two lists into nested JSON structures, and returns an empty string if the
 * JSON library throws JSONException.
 */
package com.lanvirio.sso.saml;

import com.atlassian.json.jsonorg.JSONArray;
import com.atlassian.json.jsonorg.JSONException;
import com.atlassian.json.jsonorg.JSONObject;

import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.BooleanUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MoConfigAjaxAttributes {
    /**
     * Boxed Booleans may be null; getJSON turns only some of them into false, while the rest are
     * written as they are.
     */
    private Boolean configured;
    private Boolean disableDefaultLogin;
    private Boolean backdoorEnabled;
    private Boolean enableSessionTimeoutWarning;
    private String sessionTimeoutWarning;
    /**
     * These are primitive longs, so they are always present in the JSON as numbers, zero included,
     * while sessionTimeoutWarning is a string and goes out as text.
     */
    private long defaultSessionTimeoutWarning;
    private long rememberMeTimeout;
    private String loginButtonText;
    private Boolean sloConfigured;
    private Boolean customLogoutUrlConfigured;
    private Boolean isRememberMeCookieSet;

    private Boolean enableAutoRedirectDelay;
    private String adminSessionOption;
    private Boolean isCertificateExpired;
    private Boolean customLogoutTemplateEnabled;

    /**
     * Stored by reference and walked in getJSON, so it must be non-null by then; a null map throws
     * NullPointerException, which the JSONException handler does not catch.
     */
    private HashMap<String, String> idpMap;

    /**
     * Its order is kept in the idpList JSON array, and the same non-null rule as idpMap applies.
     */
    private List<String> idpList;

    /**
     * Emitted as its own array, independent of idpList; nothing here checks that its entries also
     * appear in idpList.
     */
    private List<String> ssoEnabledForIdpList;

    private Boolean enableSAMLSSO;
    private Boolean allowAnonymousAccess;
    private String backdoorKey;
    private String backdoorValue;
    private Boolean restrictBackdoor;
    private Boolean enableLoginTemplate;
    private String loginTemplate;
    private Boolean canUserSaveDetails;
    private Boolean enablePasswordChange;
    private Boolean autoActivateUser;
    private Boolean headerAuthentication;
    private String defaultConfluenceIDP;
    private String defaultRedirectUrl;
    private Boolean showLoginButtons;
    private Boolean isAdminSSOEnabled;
    private Boolean isAdminRedirectEnabled;

    private Boolean pluginApiAccessRestriction;
    private String resetAssertionIDListInterval;
    /**
     * Being an int, it is always written as a number, even when it is 0.
     */
    private int customResetInterval;

    private Boolean isGuestCookieExpired;

    private String autoRedirectDelay;
    private Boolean enableAutoRedirect;

    private Boolean hideDefaultLogin;

    private Boolean disablePasswordAutoComplete;

    private Boolean licenseDefinedAndValid;

    /**
     * Static and shared by all instances; it is used only for the JSON failure message.
     */
    private static Logger LOGGER = LoggerFactory.getLogger(MoConfigAjaxAttributes.class);

    /**
     * Takes 42 positional arguments in an order that differs from the field order. Many
     * neighbouring parameters share a type, so swapping two Booleans or two Strings still compiles
     * and silently mislabels values in the JSON. The map and lists are kept as the same objects,
     * not copies, so later changes by the caller appear in getJSON.
     */
    public MoConfigAjaxAttributes(Boolean configured, Boolean disableDefaultLogin, Boolean backdoorEnabled, String loginButtonText, Boolean sloConfigured,
                                  Boolean isRememberMeCookieSet, Boolean enableAutoRedirectDelay, Boolean customLogoutUrlConfigured, String adminSessionOption,
                                  Boolean customLogoutTemplateEnabled, HashMap<String, String> idpMap,
                                  List<String> idpList, Boolean enableSAMLSSO, Boolean allowAnonymousAccess, String backdoorKey,
                                  String backdoorValue,Boolean restrictBackdoor,Boolean enableLoginTemplate, String loginTemplate,
                                  Boolean enablePasswordChange,  Boolean autoActivateUser, Boolean headerAuthentication, String defaultConfluenceIDP,
                                  Boolean showLoginButtons, Boolean isAdminSSOEnabled, Boolean isAdminRedirectEnabled, List<String> ssoEnabledForIdpList,
                                  Boolean canUserSaveDetails, Boolean pluginApiAccessRestriction, String resetAssertionIDListInterval,
                                  int customResetInterval, String defaultRedirectUrl, Boolean isGuestCookieExpired, String autoRedirectDelay,
                                  Boolean enableAutoRedirect, Boolean hideDefaultLogin, Boolean enableSessionTimeoutWarning, String sessionTimeoutWarning,
                                  long defaultSessionTimeoutWarning, long rememberMeTimeout, Boolean licenseDefinedAndValid, Boolean disablePasswordAutoComplete) {
        this.configured = configured;
        this.disableDefaultLogin = disableDefaultLogin;
        this.rememberMeTimeout = rememberMeTimeout;
        this.backdoorEnabled = backdoorEnabled;
        this.sessionTimeoutWarning = sessionTimeoutWarning;
        this.enableSessionTimeoutWarning = enableSessionTimeoutWarning;
        this.defaultSessionTimeoutWarning = defaultSessionTimeoutWarning;
        this.loginButtonText = loginButtonText;
        this.sloConfigured = sloConfigured;
        this.isRememberMeCookieSet= isRememberMeCookieSet;
        this.enableAutoRedirectDelay = enableAutoRedirectDelay;
        this.showLoginButtons = showLoginButtons;
        // This is not a constructor argument: it starts as FALSE, and the servlet sets it from the
        // settings.
        this.isCertificateExpired = Boolean.FALSE;
        this.customLogoutUrlConfigured = customLogoutUrlConfigured;
        this.adminSessionOption = adminSessionOption;
        this.customLogoutTemplateEnabled = customLogoutTemplateEnabled;
        this.idpMap = idpMap;
        this.idpList = idpList;
        this.enableSAMLSSO = enableSAMLSSO;
        this.allowAnonymousAccess = allowAnonymousAccess;
        this.backdoorKey = backdoorKey;
        this.backdoorValue = backdoorValue;
        this.restrictBackdoor = restrictBackdoor;
        this.enableLoginTemplate= enableLoginTemplate;
        this.loginTemplate = loginTemplate;
        this.enablePasswordChange = enablePasswordChange;
        this.autoActivateUser = autoActivateUser;
        this.headerAuthentication = headerAuthentication;
        this.defaultConfluenceIDP = defaultConfluenceIDP;
        this.showLoginButtons = showLoginButtons;
        this.isAdminSSOEnabled = isAdminSSOEnabled;
        this.isAdminRedirectEnabled = isAdminRedirectEnabled;
        this.ssoEnabledForIdpList = ssoEnabledForIdpList;
        this.canUserSaveDetails = canUserSaveDetails;
        this.pluginApiAccessRestriction = pluginApiAccessRestriction;
        this.resetAssertionIDListInterval = resetAssertionIDListInterval;
        this.customResetInterval = customResetInterval;
        this.defaultRedirectUrl = defaultRedirectUrl;
        this.isGuestCookieExpired = isGuestCookieExpired;
        this.autoRedirectDelay = autoRedirectDelay;
        this.enableAutoRedirect = enableAutoRedirect;
        this.hideDefaultLogin = hideDefaultLogin;
        this.disablePasswordAutoComplete = disablePasswordAutoComplete;
        this.licenseDefinedAndValid = licenseDefinedAndValid;
    }

    /**
     * Replaces the FALSE set in the constructor; passing null drops the isCertificateExpired key
     * from the JSON, as described for unwrapped values in getJSON.
     */
    public void setIsCertificateExpired(Boolean isCertificateExpired) {
        this.isCertificateExpired = isCertificateExpired;
    }

    /**
     * Builds a fresh JSONObject on every call from the current field values, so a call made after
     * the setter reflects the new value.
     */
    public String getJSON() {
        JSONObject json = new JSONObject();
        try {
            // BooleanUtils.toBoolean maps null to false, so this key and the other wrapped ones
            // (disableDefaultLogin, backdoorEnabled, enableSessionTimeoutWarning,
            // customLogoutTemplateEnabled, enableLoginTemplate) are always present; for example a
            // null configured becomes "configured":false.
            json.put("configured", BooleanUtils.toBoolean(configured));
            // Written unwrapped. In the json.org JSONObject a put with a null value removes the
            // key, so a null enableSAMLSSO is absent from the output rather than false; the same
            // holds for every unwrapped Boolean or String below.
            json.put("enableSAMLSSO", enableSAMLSSO);
            json.put("allowAnonymousAccess", allowAnonymousAccess);
            json.put("isGuestCookieExpired", isGuestCookieExpired);
            json.put("disableDefaultLogin", BooleanUtils.toBoolean(disableDefaultLogin));
            json.put("backdoorEnabled", BooleanUtils.toBoolean(backdoorEnabled));
            json.put("enableSessionTimeoutWarning", BooleanUtils.toBoolean(enableSessionTimeoutWarning));
            json.put("sessionTimeoutWarning", sessionTimeoutWarning);
            json.put("defaultSessionTimeoutWarning", defaultSessionTimeoutWarning);
            json.put("loginButtonText", loginButtonText);
            json.put("sloConfigured", sloConfigured);
            json.put("rememberMeTimeout", rememberMeTimeout);
            json.put("isRememberMeCookieSet", isRememberMeCookieSet);
            json.put("enableAutoRedirectDelay", enableAutoRedirectDelay);
            json.put("isCertificateExpired",isCertificateExpired);
            json.put("customLogoutUrlConfigured",customLogoutUrlConfigured);
            json.put("adminSessionOption",adminSessionOption);
            json.put("autoRedirectDelay", autoRedirectDelay);
            json.put("enableAutoRedirect", enableAutoRedirect);
            json.put("hideDefaultLogin", hideDefaultLogin);
            json.put("disablePasswordAutoComplete", disablePasswordAutoComplete);

            // Copies entries one by one into a nested object, so a map {a=x, b=y} becomes
            // "idpMap":{"a":"x","b":"y"}; an entry with a null value is left out.
            final JSONObject idpMapObj = new JSONObject();
            for (String idpID : idpMap.keySet()) {
                idpMapObj.put(idpID, idpMap.get(idpID));
            }
            json.put("idpMap", idpMapObj);

            // Putting an empty array first makes an empty list come out as "idpList":[] instead of
            // a missing key. append then adds each id in list order, so ["a","b"] gives
            // "idpList":["a","b"].
            json.put("idpList", new JSONArray());
            for (String idpID : idpList) {
                json.append("idpList", idpID);
            }

            // Uses the same pre-seeded empty array, so this key is always an array even when the
            // list is empty.
            json.put("ssoEnabledForIdpList", new JSONArray());
            for(String idpID : ssoEnabledForIdpList){
                json.append("ssoEnabledForIdpList", idpID);
            }

            json.put("backdoorKey", backdoorKey);
            json.put("backdoorValue", backdoorValue);
            json.put("restrictBackdoor", restrictBackdoor);
            json.put("canUserSaveDetails", canUserSaveDetails);
            json.put("enablePasswordChange",enablePasswordChange);
            json.put("autoActivateUser", autoActivateUser);
            json.put("pluginApiAccessRestriction", pluginApiAccessRestriction);
            json.put("resetAssertionIDListInterval", resetAssertionIDListInterval);
            json.put("customResetInterval", customResetInterval);
            json.put("headerAuthentication",headerAuthentication);
            json.put("defaultConfluenceIDP",defaultConfluenceIDP);
            json.put("showLoginButtons",showLoginButtons);
            json.put("isAdminSSOEnabled", isAdminSSOEnabled);
            json.put("isAdminRedirectEnabled", isAdminRedirectEnabled);
            json.put("customLogoutTemplateEnabled", BooleanUtils.toBoolean(customLogoutTemplateEnabled));
            json.put("enableLoginTemplate", BooleanUtils.toBoolean(enableLoginTemplate));
            json.put("loginTemplate", loginTemplate);
            json.put("defaultRedirectUrl", defaultRedirectUrl);
            json.put("licenseDefinedAndValid", licenseDefinedAndValid);

            return json.toString();
        } catch (final JSONException e) {
            LOGGER.error("An error occurred while fetching configuration in ajax call");
            return ("");
        }
    }
}
