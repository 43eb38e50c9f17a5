package com.lanvirio.sso.saml.jira;

import com.atlassian.sal.api.pluginsettings.PluginSettings;
import java.util.ArrayList;
import java.util.List;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.logging.Log;

/**
 * Typed access to the plugin's PluginSettings store. Booleans are kept as the strings
 * "true"/"false", and most setters map a null Boolean to "false". Text values are defaulted when
 * blank and then trimmed. Lists are stored as objects.
 */
public class MoSAMLSettings {
    private static Log LOGGER;
    private PluginSettings pluginSettings;

    /**
     * defaultString replaces only null. An empty stored string stays empty and reads as false,
     * while an absent key reads as true.
     */
    public Boolean getShowSingleIDPRedirectionPopup() {
        String s = StringUtils.defaultString((String) this.pluginSettings.get(MoPluginConstants.DONT_SHOW_SINGLE_IDP_POPUP.getKey()),
                "true");
        return BooleanUtils.toBoolean(s);
    }

    public void setShowMultipleIDPRedirectionPopup(Boolean value) {
        this.pluginSettings.put(MoPluginConstants.DONT_SHOW_MULTIPLE_IDP_POPUP.getKey(), BooleanUtils.toString(value, "true", "false", "false"));
    }

    /**
     * Absent key reads true. An empty stored value reads false (see
     * getShowSingleIDPRedirectionPopup).
     */
    public Boolean getShowMultipleIDPRedirectionPopup() {
        String s = StringUtils.defaultString((String) this.pluginSettings.get(MoPluginConstants.DONT_SHOW_MULTIPLE_IDP_POPUP.getKey()),
                "true");
        return BooleanUtils.toBoolean(s);
    }

    public void setFirstTimeFirstIDP(Boolean value) {
        this.pluginSettings.put(MoPluginConstants.FIRST_TIME_CONFIG_1ST_IDP.getKey(), BooleanUtils.toString(value, "true", "false", "false"));
    }

    /**
     * Absent reads false. A null passed to the setter is also stored as "false".
     */
    public Boolean getFirstTimeFirstIDP() {
        String s = StringUtils.defaultString((String) this.pluginSettings.get(MoPluginConstants.FIRST_TIME_CONFIG_1ST_IDP.getKey()),
                "false");
        return BooleanUtils.toBoolean(s);
    }

    public void setFirstTimeSecondIDP(Boolean value) {
        this.pluginSettings.put(MoPluginConstants.FIRST_TIME_CONFIG_2ND_IDP.getKey(), BooleanUtils.toString(value, "true", "false", "false"));
    }

    public Boolean getFirstTimeSecondIDP() {
        String s = StringUtils.defaultString((String) this.pluginSettings.get(MoPluginConstants.FIRST_TIME_CONFIG_2ND_IDP.getKey()),
                "false");
        return BooleanUtils.toBoolean(s);
    }

    /**
     * defaultIfBlank also covers whitespace-only values, which read as false.
     */
    public Boolean getGroupRegexPatternEnabled() {
        String s = (String) StringUtils.defaultIfBlank((CharSequence) this.pluginSettings.get(MoPluginConstants.GROUP_REGEX_PATTERN_ENABLED.getKey()), "false");
        return BooleanUtils.toBoolean(s);
    }

    public void setGroupRegexPatternEnabled(Boolean value) {
        this.pluginSettings.put(MoPluginConstants.GROUP_REGEX_PATTERN_ENABLED.getKey(), BooleanUtils.toString(value, "true", "false", "false"));
    }

    /**
     * Whitespace-only or absent values read as the empty string, never null.
     */
    public String getRegexPatternForGroup() {
        return (String) StringUtils.defaultIfBlank((CharSequence) this.pluginSettings.get(MoPluginConstants.REGEX_PATTERN.getKey()), "");
    }

    /**
     * Null or blank input is stored as "", and other input is trimmed, so null is never written.
     */
    public void setRegexPatternForGroup(String regex) {
        this.pluginSettings.put(MoPluginConstants.REGEX_PATTERN_FOR_GROUP.getKey(), StringUtils.trimToEmpty((String) StringUtils.defaultIfBlank(regex, "")));
    }

    public String getRegexGroups() {
        return (String) StringUtils.defaultIfBlank((CharSequence) this.pluginSettings.get(MoPluginConstants.REGEX_GROUPS.getKey()), "");
    }

    /**
     * Null or blank becomes "" and the value is trimmed before storing.
     */
    public void setRegexGroups(String regexGroups) {
        this.pluginSettings.put(MoPluginConstants.REGEX_GROUPS.getKey(),
                StringUtils.trimToEmpty((String) StringUtils.defaultIfBlank(regexGroups, "")));
    }

    public String getTestRegex() {
        return (String) StringUtils.defaultIfBlank((CharSequence) this.pluginSettings.get(MoPluginConstants.TEST_REGEX.getKey()), "");
    }

    public void setTestRegex(String testRegex) {
        this.pluginSettings.put(MoPluginConstants.TEST_REGEX.getKey(), StringUtils.trimToEmpty((String) StringUtils.defaultIfBlank(testRegex, "")));
    }

    public String getOrganizationAttribute() {
        return (String) StringUtils.defaultIfBlank((CharSequence) this.pluginSettings.get(MoPluginConstants.ORGANIZATION_ATTRIBUTE.getKey()), "");
    }

    public void setOrganizationAttribute(String organizationAttribute) {
        this.pluginSettings.put(MoPluginConstants.ORGANIZATION_ATTRIBUTE.getKey(), StringUtils.trimToEmpty((String) StringUtils.defaultIfBlank(organizationAttribute, "")));
    }

    public void setKeepExistingOrganization(Boolean keepExistingOrganization) {
        this.pluginSettings.put(MoPluginConstants.KEEP_EXISTING_ORGANIZATION.getKey(), BooleanUtils.toString(keepExistingOrganization, "true", "false", "false"));
    }

    /**
     * Only a blank or absent value gives the default of true. The setter stores null as "false",
     * so true comes back by default only while the key has never been saved.
     */
    public Boolean getKeepExistingOrganization() {
        String s = (String) this.pluginSettings.get(MoPluginConstants.KEEP_EXISTING_ORGANIZATION.getKey());
        if (StringUtils.isBlank(s))
            return Boolean.valueOf(true);
        return BooleanUtils.toBoolean(s);
    }

    /**
     * Returns whatever object is stored, unchecked, as Object. The empty list for a missing key is
     * new on each call and is not saved, so adding to it changes nothing.
     */
    public Object getDefaultProjectsForOrganization() {
        if (this.pluginSettings.get(MoPluginConstants.DEFAULT_PROJECT_FOR_ORGANIZATION.getKey()) != null)
            return this.pluginSettings.get(MoPluginConstants.DEFAULT_PROJECT_FOR_ORGANIZATION.getKey());
        return new ArrayList<String>();
    }

    public void setDefaultProjectsForOrganization(List<String> defaultProjectsForOrganization) {
        this.pluginSettings.put(MoPluginConstants.DEFAULT_PROJECT_FOR_ORGANIZATION.getKey(), defaultProjectsForOrganization);
    }

    /**
     * The empty list for a missing key is created per call and never stored. Changes must go
     * through setNoSSOUrls to persist.
     */
    public List<String> getNoSSOUrls() {
        List<String> noSSOUrls = (List<String>) this.pluginSettings.get(MoPluginConstants.NO_SSO_URLS.getKey());
        if (noSSOUrls == null)
            return new ArrayList<String>();
        return noSSOUrls;
    }

    public void setNoSSOUrls(List<String> noSSOUrls) {
        this.pluginSettings.put(MoPluginConstants.NO_SSO_URLS.getKey(), noSSOUrls);
    }

    /**
     * Same rule as getNoSSOUrls: the empty fallback is not persisted.
     */
    public List<String> getNoSSOUserAgents() {
        List<String> noSSOUserAgents = (List<String>) this.pluginSettings.get(MoPluginConstants.NO_SSO_USERAGENTS.getKey());
        if (noSSOUserAgents == null)
            return new ArrayList<String>();
        return noSSOUserAgents;
    }

    public void setNoSSOUserAgents(List<String> noSSOUserAgents) {
        this.pluginSettings.put(MoPluginConstants.NO_SSO_USERAGENTS.getKey(), noSSOUserAgents);
    }

    public void setRemoteDirectorySync(Boolean remoteDirectorySync) {
        this.pluginSettings.put(MoPluginConstants.REMOTE_DIRECTORY_SYNC.getKey(), BooleanUtils.toString(remoteDirectorySync, "true", "false", "false"));
    }

    /**
     * toBoolean on the stored text never yields null, so the false default only matches the
     * outcome. Missing or unrecognised text reads false.
     */
    public Boolean getRemoteDirectorySync() {
        return Boolean.valueOf(BooleanUtils.toBooleanDefaultIfNull(
                BooleanUtils.toBoolean((String) this.pluginSettings.get(MoPluginConstants.REMOTE_DIRECTORY_SYNC.getKey())), false));
    }

    /**
     * Blank input becomes "10". The value is neither trimmed nor checked to be numeric, so any
     * non-blank text is stored as given.
     */
    public void setAutoRedirectDelay(String value) {
        this.pluginSettings.put(MoPluginConstants.AUTO_REDIRECT_DELAY.getKey(),
                StringUtils.defaultIfBlank(value, "10"));
    }

    /**
     * Blank or absent reads as "10", the same default the setter writes.
     */
    public String getAutoRedirectDelay() {
        return (String) StringUtils.defaultIfBlank(
                (CharSequence) this.pluginSettings.get(MoPluginConstants.AUTO_REDIRECT_DELAY.getKey()), "10");
    }

    public void setEnableAutoRedirect(Boolean enableAutoRedirect) {
        this.pluginSettings.put(MoPluginConstants.ENABLE_AUTO_REDIRECT.getKey(), BooleanUtils.toString(enableAutoRedirect, "true", "false", "false"));
    }

    /**
     * Defaults to true on a blank or absent value, like getKeepExistingOrganization(). Once the
     * setter has run, the stored text decides.
     */
    public Boolean getEnableAutoRedirect() {
        String s = (String) this.pluginSettings.get(MoPluginConstants.ENABLE_AUTO_REDIRECT.getKey());
        if (StringUtils.isBlank(s))
            return Boolean.valueOf(true);
        return BooleanUtils.toBoolean(s);
    }

    public void setHideDefaultLogin(Boolean hideDefaultLogin) {
        this.pluginSettings.put(MoPluginConstants.HIDE_DEFAULT_LOGIN.getKey(), BooleanUtils.toString(hideDefaultLogin, "true", "false", "false"));
    }

    public Boolean getHideDefaultLogin() {
        String s = StringUtils.defaultString((String) this.pluginSettings.get(MoPluginConstants.HIDE_DEFAULT_LOGIN.getKey()),
                "false");
        return BooleanUtils.toBoolean(s);
    }

    public void setDisablePasswordAutoComplete(Boolean value) {
        this.pluginSettings.put(MoPluginConstants.DISABLE_PASSWORD_AUTO_COMPLETE.getKey(),
                BooleanUtils.toString(value, "true", "false", "false"));
    }

    public Boolean getDisablePasswordAutoComplete() {
        String value = StringUtils.defaultString(
                (String) this.pluginSettings.get(MoPluginConstants.DISABLE_PASSWORD_AUTO_COMPLETE.getKey()), "false");
        return BooleanUtils.toBoolean(value);
    }

    /**
     * toBooleanObject gives null for text it does not recognise, so anything other than a
     * true/false word reads as false, as does a missing key.
     */
    public Boolean getEnableDebugLogs() {
        return Boolean.valueOf(BooleanUtils.toBooleanDefaultIfNull(
                BooleanUtils.toBooleanObject((String) this.pluginSettings.get(MoPluginConstants.ENABLE_DEBUG_LOGS.getKey())), false));
    }

    public void setEnableDebugLogs(Boolean enableLogs) {
        this.pluginSettings.put(MoPluginConstants.ENABLE_DEBUG_LOGS.getKey(), BooleanUtils.toString(enableLogs, "true", "false", "false"));
    }

    /**
     * Blank or absent reads as "14", matching the setter's default.
     */
    public String getConfiguredLifeForIdpCookie() {
        return (String) StringUtils.defaultIfBlank(
                (CharSequence) this.pluginSettings.get(MoPluginConstants.CONFIGURED_LIFE_FOR_IDPCOOKIE.getKey()), "14");
    }

    /**
     * Blank input becomes "14" before trimming, so the stored value is never null. " 30 " is
     * stored as "30".
     */
    public void setConfiguredLifeForIdpCookie(String time) {
        this.pluginSettings.put(MoPluginConstants.CONFIGURED_LIFE_FOR_IDPCOOKIE.getKey(),
                StringUtils.trimToEmpty((String) StringUtils.defaultIfBlank(time, "14")));
    }

    public void setUserConsent(Boolean userConsent) {
        this.pluginSettings.put(MoPluginConstants.USER_CONSENT.getKey(), BooleanUtils.toString(userConsent, "true", "false", "false"));
    }

    public Boolean getUserConsent() {
        String s = StringUtils.defaultString((String) this.pluginSettings.get(MoPluginConstants.USER_CONSENT.getKey()),
                "false");
        return BooleanUtils.toBoolean(s);
    }

    /**
     * A missing key reads false. Any stored text that toBoolean does not accept as true (for
     * example "false", "", "no") also reads false, because toBoolean already returns a plain
     * boolean.
     */
    public Boolean getRestrictLocalAuthentication() {
        if (this.pluginSettings.get(MoPluginConstants.RESTRICT_LOCAL_AUTHENTICATION.getKey()) == null)
            return Boolean.FALSE;
        return Boolean.valueOf(
                BooleanUtils.toBooleanDefaultIfNull(BooleanUtils.toBoolean((String) this.pluginSettings.get(MoPluginConstants.RESTRICT_LOCAL_AUTHENTICATION.getKey())), Boolean.valueOf(true)));
    }

    public void setRestrictLocalAuthentication(Boolean restrictLocalAuthentication) {
        this.pluginSettings.put(MoPluginConstants.RESTRICT_LOCAL_AUTHENTICATION.getKey(),
                BooleanUtils.toString(restrictLocalAuthentication, "true", "false", "false"));
    }

    /**
     * Only a non-empty, all-digit value is parsed. Blank, null, "null", signs and decimals fall
     * back to 7. NumberUtils.createInteger decodes a leading zero as octal, so "010" reads as 8.
     * "08", or a digit string too large for an int, throws NumberFormatException instead of
     * falling back.
     */
    public Integer getAuditLogRefreshCycle() {
        String refreshCycle = (String) this.pluginSettings.get(MoPluginConstants.AUDITLOG_REFRESH_CYCLE.getKey());
        if (NumberUtils.isDigits(refreshCycle)) {
            return Integer.valueOf(NumberUtils.createInteger(refreshCycle).intValue());
        }
        return Integer.valueOf(7);
    }

    public void setAuditLogRefreshCycle(Integer refreshCycle) {
        // A null argument is stored as the text "null", which reads back as the default of 7.
        this.pluginSettings.put(MoPluginConstants.AUDITLOG_REFRESH_CYCLE.getKey(), String.valueOf(refreshCycle));
    }

    public void setEnableSuccessLogs(Boolean value) {
        this.pluginSettings.put(MoPluginConstants.ENABLE_SUCCESS_LOGS.getKey(), BooleanUtils.toString(value, "true", "false", "false"));
    }

    /**
     * Only null gets the "false" default. Stored text that toBoolean does not recognise also reads
     * false.
     */
    public Boolean getEnableSuccessLogs() {
        String value = StringUtils.defaultString((String) this.pluginSettings.get(MoPluginConstants.ENABLE_SUCCESS_LOGS.getKey()), "false");
        return Boolean.valueOf(BooleanUtils.toBoolean(value));
    }

    /**
     * The key is a literal, not a MoPluginConstants entry, so the getter and setter must keep the
     * same string. Blank reads as X-FORWARDED-FOR.
     */
    public String getClientIpRequestHeader() {
        return (String) StringUtils.defaultIfBlank(
                (CharSequence) this.pluginSettings.get("lanvirio.saml.MOSSO_CLIENT_IP_REQUEST_HEADER"),
                "X-FORWARDED-FOR");
    }

    /**
     * Blank input is stored as X-FORWARDED-FOR and then trimmed, so surrounding spaces never reach
     * the stored header name.
     */
    public void setClientIpRequestHeader(String clientIPRequestHeader) {
        this.pluginSettings.put("lanvirio.saml.MOSSO_CLIENT_IP_REQUEST_HEADER",
                StringUtils.trimToEmpty((String) StringUtils.defaultIfBlank(clientIPRequestHeader, "X-FORWARDED-FOR")));
    }

    /**
     * Appends the fixed customer login path to the SP base URL, with no destination parameter.
     */
    public String getJSDLoginPageUrlWithoutDestination() {
        return getSpBaseUrl().concat("/servicedesk/customer/user/login");
    }

    public void setHeaderUserCreation(Boolean headerUserCreation) {
        this.pluginSettings.put(MoPluginConstants.HEADER_USER_CREATION.getKey(), BooleanUtils.toString(headerUserCreation, "true", "false", "false"));
    }

    public Boolean getHeaderUserCreation() {
        String s = StringUtils.defaultString((String) this.pluginSettings.get(MoPluginConstants.HEADER_USER_CREATION.getKey()),
                "false");
        return BooleanUtils.toBoolean(s);
    }

    public void setHeaderUserUpdating(Boolean headerUserUpdating) {
        this.pluginSettings.put(MoPluginConstants.HEADER_USER_UPDATING.getKey(), BooleanUtils.toString(headerUserUpdating, "true", "false", "false"));
    }

    public Boolean getHeaderUserUpdating() {
        String s = StringUtils.defaultString((String) this.pluginSettings.get(MoPluginConstants.HEADER_USER_UPDATING.getKey()),
                "false");
        return BooleanUtils.toBoolean(s);
    }

    /**
     * Blank input is stored as "mail". The getter applies the same default, so a never-set key and
     * a cleared key read the same.
     */
    public void setHeaderMailAttribute(String headerMailAttribute) {
        this.pluginSettings.put(MoPluginConstants.HEADER_MAIL_ATTRIBUTE.getKey(), StringUtils.trimToEmpty((String) StringUtils.defaultIfBlank(headerMailAttribute, "mail")));
    }

    public String getHeaderMailAttribute() {
        return (String) StringUtils.defaultIfBlank((CharSequence) this.pluginSettings.get(MoPluginConstants.HEADER_MAIL_ATTRIBUTE.getKey()), "mail");
    }

    /**
     * Blank input is stored as "fname", matching the getter's default.
     */
    public void setHeaderFirstNameAttribute(String headerFirstNameAttribute) {
        this.pluginSettings.put(MoPluginConstants.HEADER_FIRST_NAME_ATTRIBUTE.getKey(), StringUtils.trimToEmpty((String) StringUtils.defaultIfBlank(headerFirstNameAttribute, "fname")));
    }

    public String getHeaderFirstNameAttribute() {
        return (String) StringUtils.defaultIfBlank((CharSequence) this.pluginSettings.get(MoPluginConstants.HEADER_FIRST_NAME_ATTRIBUTE.getKey()), "fname");
    }

    /**
     * Blank input is stored as "lname", matching the getter's default.
     */
    public void setHeaderLastNameAttribute(String headerLastNameAttribute) {
        this.pluginSettings.put(MoPluginConstants.HEADER_LAST_NAME_ATTRIBUTE.getKey(), StringUtils.trimToEmpty((String) StringUtils.defaultIfBlank(headerLastNameAttribute, "lname")));
    }

    public String getHeaderLastNameAttribute() {
        return (String) StringUtils.defaultIfBlank((CharSequence) this.pluginSettings.get(MoPluginConstants.HEADER_LAST_NAME_ATTRIBUTE.getKey()), "lname");
    }

    /**
     * A missing or empty stored list falls back to getDefaultGroupsForInitialConfiguration().
     * Saving an empty list therefore reads back as that fallback, not as "no groups". The fallback
     * is returned but not written to the settings.
     */
    @SuppressWarnings("unchecked")
    public List<String> getHeaderDefaultGroupsList() {
        LOGGER.debug("SAML Settings get DefaultGroups Called..");
        List<String> defaultGroups = (List<String>) this.pluginSettings.get(MoPluginConstants.HEADER_DEFAULT_GROUPS_LIST.getKey());
        if ((defaultGroups == null) || (defaultGroups.size() == 0)) {
            defaultGroups = getDefaultGroupsForInitialConfiguration();
        }
        return defaultGroups;
    }

    public void setHeaderDefaultGroups(List<String> headerDefaultGroupsList) {
        this.pluginSettings.put(MoPluginConstants.HEADER_DEFAULT_GROUPS_LIST.getKey(), headerDefaultGroupsList);
    }

    public String getHeaderFullNameAttribute() {
        return (String) StringUtils
                .defaultIfBlank((CharSequence) this.pluginSettings.get(MoPluginConstants.HEADER_FULL_NAME_ATTRIBUTE.getKey()), "displayName");
    }

    /**
     * Blank input is stored as "displayName", matching the getter's default.
     */
    public void setHeaderFullNameAttribute(String headerFullNameAttribute) {
        this.pluginSettings.put(MoPluginConstants.HEADER_FULL_NAME_ATTRIBUTE.getKey(),
                StringUtils.trimToEmpty((String) StringUtils.defaultIfBlank(headerFullNameAttribute, "displayName")));
    }

    /**
     * Missing or unrecognised text reads false.
     */
    public Boolean getUseSeparateNameHeaderAttributes() {
        return Boolean.valueOf(BooleanUtils.toBooleanDefaultIfNull(BooleanUtils.toBoolean(
                (String) this.pluginSettings.get(MoPluginConstants.HEADER_USE_SEPARATE_NAME_ATTRIBUTE.getKey())), false));
    }

    public void setUseSeparateNameHeaderAttributes(Boolean useSeparateNameHeaderAttributes) {
        this.pluginSettings.put(MoPluginConstants.HEADER_USE_SEPARATE_NAME_ATTRIBUTE.getKey(),
                BooleanUtils.toString(useSeparateNameHeaderAttributes, "true", "false", "false"));
    }

    public Boolean getDisableLicenseExpiringWarning() {
        return Boolean.valueOf(BooleanUtils.toBooleanDefaultIfNull(BooleanUtils.toBoolean(
                (String) this.pluginSettings.get(MoPluginConstants.DISABLE_LICENSE_EXPIRING_WARNING.getKey())), false));
    }

    /**
     * Unlike the other Boolean setters, this unboxes the argument, so passing null throws
     * NullPointerException instead of storing "false".
     */
    public void setDisableLicenseExpiringWarning(Boolean disableLicenseExpiringWarning) {
        this.pluginSettings.put(MoPluginConstants.DISABLE_LICENSE_EXPIRING_WARNING.getKey(), BooleanUtils.toString(disableLicenseExpiringWarning.booleanValue(), "true", "false"));
    }

    public Boolean getDisableLicenseExpiredWarning() {
        return Boolean.valueOf(BooleanUtils.toBooleanDefaultIfNull(BooleanUtils.toBoolean(
                (String) this.pluginSettings.get(MoPluginConstants.DISABLE_LICENSE_EXPIRED_WARNING.getKey())), false));
    }

    /**
     * Passing null throws NullPointerException on the unboxing.
     */
    public void setDisableLicenseExpiredWarning(Boolean disableLicenseExpiredWarning) {
        this.pluginSettings.put(MoPluginConstants.DISABLE_LICENSE_EXPIRED_WARNING.getKey(), BooleanUtils.toString(disableLicenseExpiredWarning.booleanValue(), "true", "false"));
    }

    public Boolean getDisableServerLicenseExpiryWarning() {
        return Boolean.valueOf(BooleanUtils.toBooleanDefaultIfNull(BooleanUtils.toBoolean(
                (String) this.pluginSettings.get(MoPluginConstants.DISABLE_SERVER_LICENSE_EXPIRED_WARNING.getKey())), false));
    }

    /**
     * Passing null throws NullPointerException on the unboxing.
     */
    public void setDisableServerLicenseExpiryWarning(Boolean disableServerLicenseExpiryWarning) {
        this.pluginSettings.put(MoPluginConstants.DISABLE_SERVER_LICENSE_EXPIRED_WARNING.getKey(), BooleanUtils.toString(disableServerLicenseExpiryWarning
                .booleanValue(), "true", "false"));
    }

    /**
     * Returns a primitive, so callers never see null. Missing or unrecognised text reads false.
     */
    public boolean getHideRedirectionForm() {
        return BooleanUtils.toBooleanDefaultIfNull(
                BooleanUtils.toBoolean((String) this.pluginSettings.get(MoPluginConstants.HIDE_REDIRECTION_FORM.getKey())), false);
    }

    public void setHideRedirectionForm(boolean hide) {
        this.pluginSettings.put(MoPluginConstants.HIDE_REDIRECTION_FORM.getKey(), BooleanUtils.toString(hide, "true", "false"));
    }

    /**
     * Blank or absent reads false. Otherwise "true", "yes", "on" and similar words read true,
     * case-insensitively.
     */
    public Boolean getlowercaseGroupName() {
        String s = (String) this.pluginSettings.get(MoPluginConstants.LOWER_CASE_GROUP_NAME.getKey());
        if (StringUtils.isBlank(s))
            return Boolean.valueOf(false);
        return BooleanUtils.toBoolean(s);
    }

    public void setlowercaseGroupName(Boolean value) {
        this.pluginSettings.put(MoPluginConstants.LOWER_CASE_GROUP_NAME.getKey(), BooleanUtils.toString(value, "true", "false", "false"));
    }
}
