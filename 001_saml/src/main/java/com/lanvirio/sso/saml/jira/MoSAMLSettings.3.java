package com.lanvirio.sso.saml.jira;

import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.lanvirio.sso.saml.utils.MoSAMLUtils;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.logging.Log;
import org.joda.time.DateTime;

/**
 * Typed view over plugin settings. Booleans are kept as the strings "true" and "false", and each
 * getter applies its own default for missing or blank values.
 */
public class MoSAMLSettings {
    private static Log LOGGER;
    private PluginSettings pluginSettings;

    public void setRegexPattern(String regexPattern) {
        this.pluginSettings.put(MoPluginConstants.REGEX_PATTERN.getKey(), StringUtils.trimToEmpty(StringUtils.defaultIfBlank(regexPattern, "")));
    }
    
    public String getRegexUserProfile() {
        return StringUtils.defaultIfBlank((String)this.pluginSettings.get(MoPluginConstants.REGEX_USER_PROFILE.getKey()), "");
    }

    public void setRegexUserProfile(String regexUserProfile) {
        this.pluginSettings.put(MoPluginConstants.REGEX_USER_PROFILE.getKey(), StringUtils.trimToEmpty(StringUtils.defaultIfBlank(regexUserProfile, "")));
    }
    
    public String getTestUserRegex() {
        return StringUtils.defaultIfBlank((String)this.pluginSettings.get(MoPluginConstants.TEST_USER_REGEX.getKey()), "");
    }

    public void setTestUserRegex(String testUserRegex) {
        this.pluginSettings.put(MoPluginConstants.TEST_USER_REGEX.getKey(), StringUtils.trimToEmpty(StringUtils.defaultIfBlank(testUserRegex, "")));
    }
    
    /**
     * The cast assumes the stored value comes back as a HashMap. When absent, a new empty map is
     * returned, and changes to it are kept only through setCustomAttributeMapping.
     */
    public HashMap<String, String> getCustomAttributeMapping() {
        Object object = this.pluginSettings.get(MoPluginConstants.CUSTOM_ATTRIBUTE_MAPPING.getKey());

        if (object != null) {
        	return (HashMap<String, String>)object;
        } else {
        	return new HashMap<String, String>();
        }
    }

    public void setCustomAttributeMapping(HashMap<String, String> value) {
        this.pluginSettings.put(MoPluginConstants.CUSTOM_ATTRIBUTE_MAPPING.getKey(), value);
    }
    
    public HashMap<String, String> getLoginUserCrowdAttributeMapping() {
        Object object = this.pluginSettings.get(MoPluginConstants.CROWD_LOGIN_USER_ATTRIBUTE.getKey());

        if (object != null) {
        	return (HashMap<String, String>) object;
        } else {
        	return new HashMap<String, String>();
        }
    }

    public void setLoginUserCrowdAttributeMapping(HashMap<String, String> value) {
        this.pluginSettings.put(MoPluginConstants.CROWD_LOGIN_USER_ATTRIBUTE.getKey(), value);
    }
    
    /**
     * Missing or blank text yields an empty object; text that is not valid JSON throws
     * JSONException.
     */
    public JSONObject getCustomAttributes() throws JSONException {
        String customAttributes = (String)pluginSettings.get(MoPluginConstants.CUSTOM_ATTRIBUTES.getKey());

        if(StringUtils.isNotBlank(customAttributes))
            return new JSONObject(customAttributes);
        else
            return new JSONObject();

    }
    /**
     * Stored in its JSON string form; a null argument throws NullPointerException.
     */
    public void setCustomAttributes(JSONObject customAttributes) {
        this.pluginSettings.put(MoPluginConstants.CUSTOM_ATTRIBUTES.getKey(), customAttributes.toString());
    }

    public Boolean getBackdoorEnabled() {

        // defaultString replaces only null, so a missing key reads as enabled, while a stored
        // empty string reads as false. The setter never writes the default: null is stored as
        // "false".
        String backdoorEnabled = StringUtils.defaultString((String)this.pluginSettings.get(MoPluginConstants.ENABLE_BACKDOOR.getKey()),"true");

        return BooleanUtils.toBoolean(backdoorEnabled);
    }

    public void setBackdoorEnabled(Boolean backdoorEnabled) {
        this.pluginSettings.put(MoPluginConstants.ENABLE_BACKDOOR.getKey(), BooleanUtils.toString(backdoorEnabled,"true","false","false"));
    }

    public String getLoginButtonText() {
        return StringUtils.defaultIfBlank((String)this.pluginSettings.get(MoPluginConstants.LOGIN_BUTTON_TEXT.getKey()),"Use Corporate Login");
    }

    public void setLoginButtonText(String buttonText) {
        // Blank input is stored as the default label, so after this call the stored value is never
        // blank.
        this.pluginSettings.put(MoPluginConstants.LOGIN_BUTTON_TEXT.getKey(), StringUtils.trimToEmpty(StringUtils.defaultIfBlank(buttonText, "Use Corporate Login")));
    }

    public String getSessionTimeout() {
        return StringUtils.defaultIfBlank((String)this.pluginSettings.get(MoPluginConstants.SESSION_TIME.getKey()), "05:00");
    }
    
    public void setSessionTimeout(String time) {
        this.pluginSettings.put(MoPluginConstants.SESSION_TIME.getKey(), StringUtils.trimToEmpty(StringUtils.defaultIfBlank(time, "05:00")));
    }

    public String getTimeDelay() {
        return StringUtils.defaultIfBlank((String)this.pluginSettings.get(MoPluginConstants.TIME_DELAY.getKey()), "01");
    }
    
    public void setTimeDelay(String delay) {
        this.pluginSettings.put(MoPluginConstants.TIME_DELAY.getKey(), StringUtils.trimToEmpty(StringUtils.defaultIfBlank(delay, "01")));
    }

    public String getRelayState() {
        return StringUtils.defaultIfBlank((String)this.pluginSettings.get(MoPluginConstants.RELAY_STATE.getKey()), "");
    }

    public void setRelayState(String relayState) {
        this.pluginSettings.put(MoPluginConstants.RELAY_STATE.getKey(), StringUtils.trimToEmpty(StringUtils.defaultIfBlank(relayState, "")));
    }

    public String getRelayStateRedirectionType() {
        return StringUtils.defaultIfBlank((String)this.pluginSettings.get(MoPluginConstants.RELAY_STATE_REDIRECTION_TYPE.getKey()), "forceRedirect");
    }

    public void setRelayStateRedirectionType(String relayStateRedirectionType) {
        this.pluginSettings.put(MoPluginConstants.RELAY_STATE_REDIRECTION_TYPE.getKey(), StringUtils.trimToEmpty(StringUtils.defaultIfBlank(relayStateRedirectionType, "forceRedirect")));
    }

    public String getCustomLogoutURL() {
        return StringUtils.defaultIfBlank((String)this.pluginSettings.get(MoPluginConstants.CUSTOM_LOGOUT_URL.getKey()), "");
    }

    public void setCustomLogoutURL(String customLogoutURL) {
        this.pluginSettings.put(MoPluginConstants.CUSTOM_LOGOUT_URL.getKey(), StringUtils.trimToEmpty(StringUtils.defaultIfBlank(customLogoutURL, "")));
    }

    public Boolean getKeepExistingUserAttributes() {
        // toBoolean on a String returns a primitive that is never null, so the default here is
        // never used; a missing or unrecognised value reads as false. The same holds for every
        // getter written this way.
        return BooleanUtils.toBooleanDefaultIfNull(BooleanUtils.toBoolean((String)this.pluginSettings.get(MoPluginConstants.KEEP_EXISTING_USER_ATTRIBUTES.getKey())), false);
    }

    public void setKeepExistingUserAttributes(Boolean keepExistingUserAttributes) {
        this.pluginSettings.put(MoPluginConstants.KEEP_EXISTING_USER_ATTRIBUTES.getKey(), BooleanUtils.toString(keepExistingUserAttributes,"true","false","false"));
    }

    public Boolean getRememberMeCookieEnabled() {
        return BooleanUtils.toBooleanDefaultIfNull(BooleanUtils.toBoolean((String)this.pluginSettings.get(MoPluginConstants.REMEMBERME_COOKIE.getKey())), false);
    }

    public Boolean getRememberMyIdpCookieEnabled() {
        return BooleanUtils.toBooleanDefaultIfNull(BooleanUtils.toBoolean((String)this.pluginSettings.get(MoPluginConstants.REMEMBERMYIDP_COOKIE.getKey())), false);
    }

    public void setRememberMeCookieEnabled(Boolean rememberMeCookieEnabled) {
        // A null argument is stored as "true", yet the getter reads a missing key as false, so
        // passing null and never setting give different results.
        this.pluginSettings.put(MoPluginConstants.REMEMBERME_COOKIE.getKey(), BooleanUtils.toString(rememberMeCookieEnabled,"true","false","true"));
    }

    public void setEnableSessionTimeoutWarning(Boolean enableSessionTimeoutWarning){
    	this.pluginSettings.put(MoPluginConstants.SESSION_TIMEOUT_WARNING_ENABLED.getKey(), BooleanUtils.toString(enableSessionTimeoutWarning,"true","false","true"));
    }

    public Boolean getEnableSessionTimeoutWarning(){
        // toBooleanObject yields null for a missing key and for text it does not recognise, such
        // as "maybe", so both read as true. Only recognised false words like "false" or "no" turn
        // the warning off.
        return BooleanUtils.toBooleanDefaultIfNull(BooleanUtils.toBooleanObject((String)this.pluginSettings.get(MoPluginConstants.SESSION_TIMEOUT_WARNING_ENABLED.getKey())), true);
    }

    public String getSessionTimeoutWarning() {
        return StringUtils.defaultIfBlank((String)this.pluginSettings.get(MoPluginConstants.SESSION_TIMEOUT_WARNING.getKey()), "05");
    }

    public void setSessionTimeoutWarning(String sessionTimeoutWarning) {
        this.pluginSettings.put(MoPluginConstants.SESSION_TIMEOUT_WARNING.getKey(), StringUtils.trimToEmpty(StringUtils.defaultIfBlank(sessionTimeoutWarning, "05")));
    }

    public void setRememberMyIdpCookieEnabled(Boolean rememberMyIdpCookieEnabled) {
        this.pluginSettings.put(MoPluginConstants.REMEMBERMYIDP_COOKIE.getKey(), BooleanUtils.toString(rememberMyIdpCookieEnabled,"true","false","false"));
    }

    public String getAdminSessionOption() {
        return StringUtils.defaultIfBlank((String)this.pluginSettings.get(MoPluginConstants.ADMIN_SESSION_OPTION.getKey()),"noAdminSessionOption");
    }

    public void setAdminSessionOption(String option) {
        this.pluginSettings.put(MoPluginConstants.ADMIN_SESSION_OPTION.getKey(), StringUtils.trimToEmpty(StringUtils.defaultIfBlank(option, "noAdminSessionOption")));
    }

    public String getInputMetadataUrl() {
        return StringUtils.defaultIfBlank((String)this.pluginSettings.get(MoPluginConstants.INPUT_METADATA_URL.getKey()), "");
    }

    public void setInputMetadataUrl(String url) {
        // Only trims; null and blank input are both stored as "".
        this.pluginSettings.put(MoPluginConstants.INPUT_METADATA_URL.getKey(), StringUtils.trimToEmpty(url));
    }

    public String getIdpMetadataURL() {
        return StringUtils.defaultIfBlank((String)this.pluginSettings.get(MoPluginConstants.IDP_METADATA_URL.getKey()), "");
    }

    public void setIdpMetadataURL(String url) {
        this.pluginSettings.put(MoPluginConstants.IDP_METADATA_URL.getKey(), StringUtils.trimToEmpty(url));
    }

    public Boolean getEnableAutoRedirectDelay() {
        // Same null-only default as getBackdoorEnabled: missing means enabled, a stored empty
        // string means disabled, and the setter stores null as "false".
        String enableAutoRedirectDelay = StringUtils.defaultString((String)this.pluginSettings.get(MoPluginConstants.ENABLE_AUTO_REDIRECT_DELAY.getKey()),"true");

        return BooleanUtils.toBoolean(enableAutoRedirectDelay);
    }

    public void setEnableAutoRedirectDelay(Boolean enableAutoRedirectDelay) {
        this.pluginSettings.put(MoPluginConstants.ENABLE_AUTO_REDIRECT_DELAY.getKey(), BooleanUtils.toString(enableAutoRedirectDelay,"true","false","false"));
    }

    public Boolean getIsCertificateExpired(){
        return BooleanUtils.toBooleanDefaultIfNull(BooleanUtils.toBoolean((String)this.pluginSettings.get(MoPluginConstants.CERT_EXPIRED.getKey())), false);
    }

    public void setIsCertificateExpired(Boolean status){
        this.pluginSettings.put(MoPluginConstants.CERT_EXPIRED.getKey(), BooleanUtils.toString(status,"true","false","false"));
    }

    public Boolean getResetSettings() {
        return BooleanUtils.toBooleanDefaultIfNull(BooleanUtils.toBoolean((String)this.pluginSettings.get(MoPluginConstants.RESET_SETTINGS.getKey())), false);
    }

    /**
     * This compares the current time with expiredDate once and stores the result; nothing is
     * scheduled. An expiry equal to the current instant still counts as valid, and a null date
     * makes Date.after throw NullPointerException.
     */
    public void scheduleCertificateExpiredMessage(Date expiredDate){
        Date currentDate = new DateTime().toDate();
        if(currentDate.after(expiredDate)) {
            LOGGER.debug("Certificate has expired.");
            setIsCertificateExpired(true);
        }else {
            LOGGER.debug("Certificate is valid" + expiredDate);
            setIsCertificateExpired(false);
        }
    }

    public void setResetSettings(Boolean resetSettings) {
        this.pluginSettings.put(MoPluginConstants.RESET_SETTINGS.getKey(), BooleanUtils.toString(resetSettings,"true","false","false"));
    }

    public Boolean getRefreshMetadata() {
        return BooleanUtils.toBooleanDefaultIfNull(BooleanUtils.toBoolean((String)this.pluginSettings.get(MoPluginConstants.REFRESH_METADATA.getKey())), false);
    }

    public void setRefreshMetadata(Boolean refreshMetadata) {
        this.pluginSettings.put(MoPluginConstants.REFRESH_METADATA.getKey(), BooleanUtils.toString(refreshMetadata,"true","false","false"));
    }

    public String getRefreshInterval() {
        return StringUtils.defaultIfBlank((String)this.pluginSettings.get(MoPluginConstants.METADATA_REFRESH_INTERVAL.getKey()), "hourly");
    }

    /**
     * Null or blank input is stored as "", which the getter reads back as "daily".
     */
    public void setResetAssertionIDListInterval(String time) { this.pluginSettings.put(MoPluginConstants.ASSERTIONID_RESET_INTERVAL.getKey(), StringUtils.trimToEmpty(time)); }

    public String getResetAssertionIDListInterval() { return StringUtils.defaultIfBlank((String)this.pluginSettings.get(MoPluginConstants.ASSERTIONID_RESET_INTERVAL.getKey()), "daily"); }

    /**
     * Null or blank input is stored as "", which getRefreshInterval reads back as "hourly".
     */
    public void setRefreshInterval(String refreshInterval) {
        this.pluginSettings.put(MoPluginConstants.METADATA_REFRESH_INTERVAL.getKey(), StringUtils.trimToEmpty(refreshInterval));
    }

    /**
     * Only an all-digit stored string is used as-is. A missing value, a blank, a negative number,
     * or the text "null" falls back to the value derived from getRefreshInterval with 60 and
     * "minutes". The text "null" is what the setter stores for a null Integer. A digit string past
     * Integer range, such as "3000000000", makes createInteger throw NumberFormatException.
     */
    public Integer getCustomRefreshInterval() {
        String interval = (String)this.pluginSettings.get(MoPluginConstants.CUSTOM_REFRESH_INTERVAL.getKey());
        if(NumberUtils.isDigits(interval)) {
            return NumberUtils.createInteger(interval);
        }else {
            return MoSAMLUtils.getMetadataRefreshInterval(getRefreshInterval(), 60, "minutes");
        }
    }

    /**
     * A null Integer is stored as the text "null", which getCustomRefreshInterval treats as unset.
     */
    public void setCustomRefreshInterval(Integer customRefreshInterval) {
        this.pluginSettings.put(MoPluginConstants.CUSTOM_REFRESH_INTERVAL.getKey(), String.valueOf(customRefreshInterval));
    }

    public String getCustomRefreshIntervalUnit() {
        return StringUtils.defaultIfBlank((String)this.pluginSettings.get(MoPluginConstants.CUSTOM_REFRESH_INTERVAL_UNIT.getKey()),"minutes");
    }

    public void setCustomResetInterval(Integer customResetIntervalInterval) { this.pluginSettings.put(MoPluginConstants.CUSTOM_RESET_INTERVAL.getKey(), String.valueOf(customResetIntervalInterval)); }

    /**
     * Same rule as getCustomRefreshInterval: "12" returns 12, while "null", "" or "-1" fall back
     * to the value derived from getResetAssertionIDListInterval with 24.
     */
    public Integer getCustomResetInterval() {
        String interval = (String)this.pluginSettings.get(MoPluginConstants.CUSTOM_RESET_INTERVAL.getKey());
        if(NumberUtils.isDigits(interval)) {
            return NumberUtils.createInteger(interval);
        }else {
            return MoSAMLUtils.getAssertionIDResetInterval(getResetAssertionIDListInterval(), 24);
        }
    }

    public void setCustomRefreshIntervalUnit(String customRefreshIntervalUnit) {
        this.pluginSettings.put(MoPluginConstants.CUSTOM_REFRESH_INTERVAL_UNIT.getKey(), StringUtils.trimToEmpty(customRefreshIntervalUnit));
    }

    /**
     * Names starting with $, such as $baseUrl, are placeholders filled in when the template is
     * rendered; this text is identical to the JSD template.
     */
    public String getDefaultJiraLogoutTemplate(){
        String logoutTemplate = "<html><head><title>Logout</title>$webResourceManager.requireResource('$pluginproperties.pluginkey:resources')<meta name='decorator' content='atl.general'></head><body class='aui-layout aui-theme-default page-type-login' ><div class='aui-page-panel'><div class='aui-page-panel-inner'><section class='aui-page-panel-content'><header><h1>You have logged out successfully</h1></header><div class='aui-message info'><span class='aui-icon icon-info'></span><p class='title'>You are now logged out. Any automatic login has also been stopped.</p><p>Didn't mean to log out?<a href='$baseUrl'> Log in again.</a><p></div></section></div></div></body></html>";
        return logoutTemplate;
    }

    public String getDefaultJSDLogoutTemplate(){
        String logoutTemplate = "<html><head><title>Logout</title>$webResourceManager.requireResource('$pluginproperties.pluginkey:resources')<meta name='decorator' content='atl.general'></head><body class='aui-layout aui-theme-default page-type-login' ><div class='aui-page-panel'><div class='aui-page-panel-inner'><section class='aui-page-panel-content'><header><h1>You have logged out successfully</h1></header><div class='aui-message info'><span class='aui-icon icon-info'></span><p class='title'>You are now logged out. Any automatic login has also been stopped.</p><p>Didn't mean to log out?<a href='$baseUrl'> Log in again.</a><p></div></section></div></div></body></html>";
        return logoutTemplate;
    }

    public String getDefaultErrorMesageTemplate() {
        String errorMessageTemplate = "<html><head><title>SAML SSO Error</title>$webResourceManager.requireResource('$pluginproperties.pluginkey:resources')<meta name='decorator' content='atl.general'></head><body class='aui-layout aui-theme-default page-type-login' ><div class='aui-page-panel'><div class='aui-page-panel-inner'><section class='aui-page-panel-content'><header><h1>SAML Single Sign On Failed</h1></header><div class='aui-message aui-message-error'><span class='aui-icon icon-warning'></span><p>Please contact your administrator for more information</p></div><p>Click <a href='$baseUrl'>here</a> to go to the login page</p></section></div></div></body></html>";
        return errorMessageTemplate;
    }

    /**
     * The key is always the metadata option key plus idpID, including for the default IdP, whose
     * getter reads the key without a suffix. A null idpID becomes the text "null" inside the key.
     */
    public void setMetadataOption(String idpID, String option) {
        this.pluginSettings.put(MoPluginConstants.METADATA_OPTION.getKey() + idpID, StringUtils.defaultIfBlank(option, ""));
    }

    public String getMetadataOption(String idpID) {
        // the default IdP reads the key without an IdP suffix
        if(StringUtils.equals(idpID, MoPluginConstants.DEFAULT_IDP_ID.getKey()))
            return StringUtils.defaultIfBlank((String)this.pluginSettings.get(MoPluginConstants.METADATA_OPTION.getKey()), "");
        else
            return StringUtils.defaultIfBlank((String)this.pluginSettings.get(MoPluginConstants.METADATA_OPTION.getKey() + idpID), "");
    }

    /**
     * Shares its key with setIdpMetadataURL but does not trim, so surrounding spaces are kept.
     */
    public void setIdpMetadataUrl(String idpMetadataUrl) {
        this.pluginSettings.put(MoPluginConstants.IDP_METADATA_URL.getKey(), StringUtils.defaultIfBlank(idpMetadataUrl, ""));
    }

    /**
     * Unlike getIdpMetadataURL, this returns null when nothing is stored.
     */
    public String getIdpMetadataUrl() {
        return (String)this.pluginSettings.get(MoPluginConstants.IDP_METADATA_URL.getKey());
    }

    public void setIdpName(String idpName) {
        this.pluginSettings.put(MoPluginConstants.IDP_NAME.getKey(), StringUtils.defaultIfBlank(idpName, ""));
    }

    /**
     * Returns null when nothing is stored, whereas the setter writes "" for blank input.
     */
    public String getIdpName() {
        return (String)this.pluginSettings.get(MoPluginConstants.IDP_NAME.getKey());
    }

    /**
     * A null array throws NullPointerException from Arrays.asList. The list passed on is a
     * fixed-size view over the given array.
     */
    public void setDomains(String[] domains) {
        this.pluginSettings.put(MoPluginConstants.DOMAINS.getKey(), Arrays.asList(domains));
    }

    /**
     * When nothing is stored, a new empty list is returned; adding to it is kept only by passing
     * it back through setDomains.
     */
    public List<String> getDomains() {
        List<String> domains = (List<String>)this.pluginSettings.get(MoPluginConstants.DOMAINS.getKey());
        return domains != null ? domains : new ArrayList<String>();
    }

    public void setDomainMapping(HashMap<String, String> domainMapping) {
        this.pluginSettings.put(MoPluginConstants.DOMAIN_MAPPING.getKey(), domainMapping);
    }

    public HashMap<String, String> getDomainMapping() {
        HashMap<String, String> domainMapping = (HashMap<String, String>)this.pluginSettings.get(MoPluginConstants.DOMAIN_MAPPING.getKey());
        return domainMapping != null ? domainMapping : new HashMap<String, String>();
    }

    public void setUseDomainMapping(Boolean useDomainMapping) {
        this.pluginSettings.put(MoPluginConstants.USE_DOMAIN_MAPPING.getKey(), BooleanUtils.toString(useDomainMapping, "true", "false", "false"));
    }

    public Boolean getUseDomainMapping() {
        return BooleanUtils.toBooleanDefaultIfNull(BooleanUtils.toBoolean((String) this.pluginSettings.get(MoPluginConstants.USE_DOMAIN_MAPPING.getKey())), false);
    }

    public void setEnableForServiceDesk(Boolean enableForServiceDesk) {
        this.pluginSettings.put(MoPluginConstants.ENABLE_FOR_SERVICE_DESK.getKey(), BooleanUtils.toString(enableForServiceDesk, "true", "false", "false"));
    }

    public Boolean getEnableForServiceDesk() {
        // A missing key reads as enabled, while the setter stores a null argument as "false".
        return BooleanUtils.toBooleanDefaultIfNull(BooleanUtils.toBooleanObject((String)this.pluginSettings.get(MoPluginConstants.ENABLE_FOR_SERVICE_DESK.getKey())), true);
    }
}
