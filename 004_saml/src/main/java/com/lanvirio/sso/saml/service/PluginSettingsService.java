/*
 * Typed access to the host's PluginSettings. Every getter and setter maps to one short key, read
 * through get, getBoolean, getList, getMap or getJSON and written through put. put turns values
 * into texts, lists of texts or maps of texts, removes the key on null, and records each new key
 * in the SETTINGS_KEYS list. getConfiguration, setConfiguration and clearPluginSettings walk that
 * list to export, import and clear, leaving the customer and licence keys alone. Getters fall back
 * to defaults when a key is absent. The class also derives URLs from the base URL, reads
 * directories and groups from the host, and compares the host's user count with the licensed tier.
 */
package com.lanvirio.sso.saml.service;

import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.crowd.manager.property.PropertyManager;
import com.atlassian.crowd.search.EntityDescriptor;
import com.atlassian.crowd.search.builder.QueryBuilder;
import com.atlassian.crowd.search.builder.Restriction;
import com.atlassian.crowd.search.query.entity.restriction.constants.GroupTermKeys;
import com.atlassian.json.jsonorg.JSONObject;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.lanvirio.sso.saml.utils.PluginUtils;
import com.lanvirio.sso.saml.utils.SAMLUtils;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;

/**
 * The plug-in's settings, kept in the host's PluginSettings under "lanvirio.saml." keys: flat values for the
 * plug-in and the legacy default IdP ("lanvirio.saml.DEFAULT_IDP_ID"), and one JSON text per IdP and part
 * (IdP, attribute mapping, group mapping, metadata import). Every key written is listed under SETTINGS_KEYS,
 * so that the whole configuration can be exported and cleared.
 */
public class PluginSettingsService {

    /** Read and cleared by the IdP save (SAMLIdpConfigAction) that follows a metadata upload. */
    public static Boolean isMetadataFileUploaded = Boolean.FALSE;

    /**
     * A full key, prefix included, used as the legacy IdP's id. Its import JSON therefore lives
     * under the short key "IMPORT_METADATA_CONFIG_lanvirio.saml.DEFAULT_IDP_ID", with the prefix
     * appearing twice.
     */
    public static final String DEFAULT_IDP_ID = "lanvirio.saml.DEFAULT_IDP_ID";
    /**
     * Prepended by every storage helper; the keys passed to get and put, and those listed in
     * SETTINGS_KEYS, are the short form without it.
     */
    private static final String PREFIX = "lanvirio.saml.";
    /**
     * Full key of the list of short keys written by put; it is written directly through
     * pluginSettings.put, so it never lists itself.
     */
    private static final String KEYS = PREFIX + "SETTINGS_KEYS";
    /**
     * Classpath folder of the shipped SP certificate and key.
     */
    private static final String CERT_PATH = "/certificates/com/lanvirio/sso/saml/crowd/";
    /** Customer and licence state: not exported, imported or cleared with the configuration. */
    private static final List<String> LICENSE_KEYS = Arrays.asList("CUSTOMER_ID", "CUSTOMER_EMAIL", "CUSTOMER_API_KEY",
            "CUSTOMER_TOKEN_KEY", "CUSTOMER_LICENSE_KEY", "LICENSE_VERIFIED", "LICENSE_TYPE", "LICENSE_EXPIRE_DATE",
            "LICENCED_USERS", "TRIAL_ACTIVATED");
    /**
     * The legacy IdP's flat keys, removed by clearOldConfiguration; the last entry is that IdP's
     * metadata import JSON.
     */
    private static final List<String> DEFAULT_IDP_KEYS = Arrays.asList("IDP_NAME", "IDP_ENTITY_ID", "SSO_URL",
            "SSO_BINDING_TYPE", "SLO_URL", "SLO_BINDING_TYPE", "X509_CERTIFICATE", "ALL_X509_CERTIFICATES",
            "SIGNED_REQUEST", "NAME_ID_FORMAT", "IMPORT_METADATA_CONFIG_" + DEFAULT_IDP_ID);
    /**
     * Prefixes that, followed by an IdP id, form one IdP's four keys; removeIdp clears all of
     * them.
     */
    private static final List<String> PER_IDP = Arrays.asList("IDP_CONFIG_", "ATTRIBUTE_MAPPING_CONFIG_",
            "GROUP_MAPPING_CONFIG_", "IMPORT_METADATA_CONFIG_");
    /**
     * Names turned into guide links by getIdpGuides.
     */
    private static final List<String> IDP_GUIDES = Arrays.asList("ADFS", "Auth0", "Azure AD", "G Suite",
            "JBoss Keycloak", "Okta", "OneLogin", "PingFederate", "Salesforce", "Shibboleth 3", "WSO2");

    private final ApplicationProperties applicationProperties;
    private final PluginSettingsFactory pluginSettingsFactory;
    /**
     * The store that every read and write in this class goes through.
     */
    private final PluginSettings pluginSettings;
    /**
     * Source of the host's cookie domain and of the licence resource total used by
     * isNoOfUserExceed.
     */
    private final PropertyManager propertyManager;
    private final DirectoryManager directoryManager;
    private final CrowdService crowdService;

    public PluginSettingsService(ApplicationProperties applicationProperties, PluginSettingsFactory pluginSettingsFactory,
            PluginSettings pluginSettings, PropertyManager propertyManager, DirectoryManager directoryManager,
            CrowdService crowdService) {
        this.applicationProperties = applicationProperties;
        this.pluginSettingsFactory = pluginSettingsFactory;
        this.pluginSettings = pluginSettings;
        this.propertyManager = propertyManager;
        this.directoryManager = directoryManager;
        this.crowdService = crowdService;
    }

    // ---- storage

    protected String get(String key, String defaultValue) {
        // Objects.toString gives the default only when nothing is stored; any other stored object,
        // a list included, comes back as its toString text.
        return Objects.toString(pluginSettings.get(PREFIX + key), defaultValue);
    }

    protected Boolean getBoolean(String key, boolean defaultValue) {
        Object value = pluginSettings.get(PREFIX + key);
        // Any stored text other than "true", ignoring case, reads as false; for example "yes"
        // gives false, and an absent key gives the default.
        return value == null ? defaultValue : Boolean.valueOf(value.toString());
    }

    /** Stores text, a list of texts or a map of texts; null removes the key. */
    protected void put(String key, Object value) {
        // Removal leaves the name in SETTINGS_KEYS; getConfiguration skips names with no value, so
        // a removed key is not exported.
        if (value == null) {
            pluginSettings.remove(PREFIX + key);
            return;
        }
        // Lists and maps are copied with each element turned into text by String.valueOf; for
        // example a list of 1 and true is stored as "1" and "true".
        if (value instanceof List) {
            ArrayList<String> list = new ArrayList<>();
            ((List<?>) value).forEach(item -> list.add(String.valueOf(item)));
            value = list;
        } else if (value instanceof Map) {
            HashMap<String, String> map = new HashMap<>();
            ((Map<?, ?>) value).forEach((k, v) -> map.put(String.valueOf(k), String.valueOf(v)));
            value = map;
        } else {
            // Anything else is stored as its toString text: setLicencedUsers(25) stores "25", and
            // a JSONObject becomes its JSON text, which getJSON parses back.
            value = value.toString();
        }
        pluginSettings.put(PREFIX + key, value);
        // The key list is read on every write, and a key is appended only the first time, so each
        // short key appears once.
        List<String> keys = getList(KEYS.substring(PREFIX.length()));
        if (!keys.contains(key)) {
            keys.add(key);
            pluginSettings.put(KEYS, keys);
        }
    }

    /**
     * Returns a copy, so callers may change it without touching the store; a missing or non-list
     * value reads as an empty list.
     */
    private ArrayList<String> getList(String key) {
        Object value = pluginSettings.get(PREFIX + key);
        return value instanceof List ? new ArrayList<>((List<String>) value) : new ArrayList<>();
    }

    /**
     * Same copy rule for maps; a missing or non-map value reads as an empty map.
     */
    private HashMap<String, String> getMap(String key) {
        Object value = pluginSettings.get(PREFIX + key);
        return value instanceof Map ? new HashMap<>((Map<String, String>) value) : new HashMap<>();
    }

    /**
     * An absent key gives null rather than an empty object; a stored text that is not JSON makes
     * the constructor throw.
     */
    private JSONObject getJSON(String key) {
        String value = get(key, null);
        return value == null ? null : new JSONObject(value);
    }

    /** Every stored setting except the customer and licence state, by full key. */
    public Map<String, Object> getConfiguration() {
        // TreeMap sorts the export by full key.
        Map<String, Object> configuration = new TreeMap<>();
        for (String key : getList(KEYS.substring(PREFIX.length()))) {
            // Names still listed after their key was removed are skipped by the null check, as are
            // the customer and licence keys.
            if (!LICENSE_KEYS.contains(key) && pluginSettings.get(PREFIX + key) != null) {
                // Raw stored values: texts, lists or maps, which the exporter's JSONObject turns
                // into strings, arrays and objects.
                configuration.put(PREFIX + key, pluginSettings.get(PREFIX + key));
            }
        }
        return configuration;
    }

    /** Stores one setting of an exported configuration (full key); customer and licence keys are skipped. */
    public void setConfiguration(String key, Object value) {
        // Keys without the prefix are ignored. For example "lanvirio.saml.SIGNING" stores SIGNING,
        // a bare "SIGNING" does nothing, and "lanvirio.saml.CUSTOMER_ID" is skipped.
        if (StringUtils.startsWith(key, PREFIX) && !LICENSE_KEYS.contains(key.substring(PREFIX.length()))) {
            put(key.substring(PREFIX.length()), value);
        }
    }

    public void clearPluginSettings() {
        // getList returns a copy, so removing keys inside the loop does not disturb the iteration;
        // the names stay listed but hold no value afterwards.
        for (String key : getList(KEYS.substring(PREFIX.length()))) {
            if (!LICENSE_KEYS.contains(key)) {
                put(key, null);
            }
        }
    }

    /** Removes the legacy single IdP kept in flat settings. */
    public void clearOldConfiguration() {
        // Only the legacy flat IdP keys go; the attribute and group mapping keys are kept, as they
        // also serve as defaults for new IdPs.
        DEFAULT_IDP_KEYS.forEach(key -> put(key, null));
    }

    public void removeCustomerAccount() {
        // TRIAL_ACTIVATED is left in place, so the record that a trial was activated outlives the
        // account.
        LICENSE_KEYS.stream().filter(key -> !"TRIAL_ACTIVATED".equals(key)).forEach(key -> put(key, null));
    }

    // ---- host and URLs

    public String getBaseUrl() {
        // At most one trailing slash is removed, so appended paths that start with "/" join
        // cleanly.
        return StringUtils.removeEnd(applicationProperties.getBaseUrl(), "/");
    }

    public String getContextPath() {
        // The path of the base URL: a base URL with path /crowd gives "/crowd", and one with no
        // path gives "". URI.create throws on text that is not a valid URI.
        return StringUtils.defaultString(URI.create(getBaseUrl()).getPath());
    }

    /**
     * Defaults to the host base URL. The setter trims the value, turns a blank one into null
     * (which removes the key and restores the default) and drops a trailing slash.
     */
    public String getSpBaseUrl() { return get("SP_BASE_URL", getBaseUrl()); }
    public void setSpBaseUrl(String value) { put("SP_BASE_URL", StringUtils.removeEnd(StringUtils.trimToNull(value), "/")); }
    /**
     * Defaults to the SP base URL, which itself defaults to the host base URL.
     */
    public String getSpEntityId() { return get("SP_ENTITY_ID", getSpBaseUrl()); }
    public void setSpEntityId(String value) { put("SP_ENTITY_ID", StringUtils.trimToNull(value)); }

    /**
     * Endpoints are built from the SP base URL, not the host's, so changing SP_BASE_URL moves the
     * login, logout, console and IdP-setup URLs together.
     */
    public String getLoginServletUrl() { return getSpBaseUrl() + "/plugins/servlet/saml/auth"; }
    public String getLogoutServletUrl() { return getSpBaseUrl() + "/plugins/servlet/saml/logout"; }
    public String getLoginPageUrl() { return getSpBaseUrl() + "/console/login.action"; }
    public String getAddIdpConfigurationPageUrl() { return getSpBaseUrl() + "/plugins/servlet/crowd-saml/config/idp-config"; }

    /** The domain of the host's SSO cookie; blank when the cookie is host-only. */
    public String getSSODomain() {
        // A null cookie domain becomes "".
        return StringUtils.defaultString(propertyManager.getCookieConfiguration().getDomain());
    }

    /** True from host version 4.3, where tokens can be made for applications without a password. */
    public Boolean getIsCrowdLatestVersion() {
        // Compares the first two dot-separated parts, and a non-numeric part counts as 0. For
        // example "4.3.1" gives true, "4.2" false and "5.0" true; "4.3-m1" has the minor part
        // "3-m1", read as 0, so it gives false, and an empty version gives false.
        String[] version = StringUtils.defaultString(applicationProperties.getVersion()).split("\\.");
        int major = version.length > 0 && StringUtils.isNumeric(version[0]) ? Integer.parseInt(version[0]) : 0;
        int minor = version.length > 1 && StringUtils.isNumeric(version[1]) ? Integer.parseInt(version[1]) : 0;
        return major > 4 || (major == 4 && minor >= 3);
    }

    // ---- IdPs

    public ArrayList<String> getIdPList() { return getList("IDP_LIST"); }
    public void setIdPList(List<String> value) { put("IDP_LIST", value); }
    public HashMap<String, String> getIdpMap() { return getMap("IDP_MAP"); }
    public void setIdpMap(Map<String, String> value) { put("IDP_MAP", value); }
    public HashMap<String, String> getDomainMapping() { return getMap("DOMAIN_MAPPING"); }
    public Boolean getUseDomainMapping() { return getBoolean("USE_DOMAIN_MAPPING", false); }

    /**
     * One JSON text per IdP id and part; null when that IdP has no such part.
     */
    public JSONObject getIdpConfig(String idpId) { return getJSON("IDP_CONFIG_" + idpId); }
    /**
     * Stored as the JSONObject's text, which the getter parses back.
     */
    public void setIdpConfig(JSONObject value, String idpId) { put("IDP_CONFIG_" + idpId, value); }
    public JSONObject getAttributeMappingConfig(String idpId) { return getJSON("ATTRIBUTE_MAPPING_CONFIG_" + idpId); }
    public void setAttributeMappingConfig(JSONObject value, String idpId) { put("ATTRIBUTE_MAPPING_CONFIG_" + idpId, value); }
    public JSONObject getGroupMappingConfig(String idpId) { return getJSON("GROUP_MAPPING_CONFIG_" + idpId); }
    public void setGroupMappingConfig(JSONObject value, String idpId) { put("GROUP_MAPPING_CONFIG_" + idpId, value); }
    public JSONObject getImportMetadataConfig(String idpId) { return getJSON("IMPORT_METADATA_CONFIG_" + idpId); }
    public void setImportMetadataConfig(JSONObject value, String idpId) { put("IMPORT_METADATA_CONFIG_" + idpId, value); }

    /**
     * Clears the IdP's four per-part keys first. getIdPList and getIdpMap return copies, so
     * writing them back is what changes the store. An unknown id removes nothing and rewrites both
     * unchanged, and an emptied list is stored as an empty list, not removed.
     */
    public void removeIdp(String idpId) {
        PER_IDP.forEach(part -> put(part + idpId, null));
        ArrayList<String> idpList = getIdPList();
        idpList.remove(idpId);
        setIdPList(idpList);
        HashMap<String, String> idpMap = getIdpMap();
        idpMap.remove(idpId);
        setIdpMap(idpMap);
    }

    // ---- the default IdP (flat settings; its metadata import is the JSON under DEFAULT_IDP_ID)

    public void setIdpName(String value) { put("IDP_NAME", value); }
    /**
     * The legacy IdP's connection values default to "" or to the redirect binding until stored.
     */
    public String getIdpEntityId() { return get("IDP_ENTITY_ID", ""); }
    public void setIdpEntityId(String value) { put("IDP_ENTITY_ID", value); }
    public String getSsoServiceUrl() { return get("SSO_URL", ""); }
    public void setSsoServiceUrl(String value) { put("SSO_URL", value); }
    public String getSsoBindingType() { return get("SSO_BINDING_TYPE", "HttpRedirect"); }
    public void setSsoBindingType(String value) { put("SSO_BINDING_TYPE", value); }
    public String getSloServiceUrl() { return get("SLO_URL", ""); }
    public void setSloServiceUrl(String value) { put("SLO_URL", value); }
    public String getSloBindingType() { return get("SLO_BINDING_TYPE", "HttpRedirect"); }
    public void setSloBindingType(String value) { put("SLO_BINDING_TYPE", value); }
    public String getX509Certificate() { return get("X509_CERTIFICATE", ""); }
    public void setX509Certificate(String value) { put("X509_CERTIFICATE", value); }
    public List<String> getAllX509Certificates() { return getList("ALL_X509_CERTIFICATES"); }
    public void setAllX509Certificates(List<String> value) { put("ALL_X509_CERTIFICATES", value); }
    /**
     * Signed requests are on until set otherwise.
     */
    public Boolean getSignedRequest() { return getBoolean("SIGNED_REQUEST", true); }
    public void setSignedRequest(Boolean value) { put("SIGNED_REQUEST", value); }
    public String getNameIdFormat() { return get("NAME_ID_FORMAT", "urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified"); }
    public void setNameIdFormat(String value) { put("NAME_ID_FORMAT", value); }

    private JSONObject getDefaultImportMetadata() {
        // A missing import JSON reads as an empty object, so each getter below falls back to its
        // default.
        return Objects.requireNonNullElseGet(getImportMetadataConfig(DEFAULT_IDP_ID), JSONObject::new);
    }

    /**
     * The keys inside this JSON carry the full prefix, unlike the flat settings.
     */
    public String getInputMetadataUrl() { return getDefaultImportMetadata().optString("lanvirio.saml.INPUT_METADATA_URL", ""); }
    public Boolean getRefreshMetadata() { return getDefaultImportMetadata().optBoolean("lanvirio.saml.REFRESH_METADATA", false); }
    public String getRefreshInterval() { return getDefaultImportMetadata().optString("lanvirio.saml.METADATA_REFRESH_INTERVAL", "hourly"); }
    /**
     * optInt also gives 60 when the stored value is not a number.
     */
    public Integer getCustomRefreshInterval() { return getDefaultImportMetadata().optInt("lanvirio.saml.CUSTOM_REFRESH_INTERVAL", 60); }
    public String getCustomRefreshIntervalUnit() { return getDefaultImportMetadata().optString("lanvirio.saml.CUSTOM_REFRESH_INTERVAL_UNIT", "minutes"); }

    // ---- attribute mapping (default IdP, and the defaults of new IdPs)

    public String getUsernameAttribute() { return get("USERNAME_ATTRIBUTE", "NameID"); }
    /**
     * The username and email attributes both default to NameID.
     */
    public void setUsernameAttribute(String value) { put("USERNAME_ATTRIBUTE", value); }
    public String getEmailAttribute() { return get("EMAIL_ATTRIBUTE", "NameID"); }
    public void setEmailAttribute(String value) { put("EMAIL_ATTRIBUTE", value); }
    public String getFullNameAttribute() { return get("FULL_NAME_ATTRIBUTE", ""); }
    public void setFullNameAttribute(String value) { put("FULL_NAME_ATTRIBUTE", value); }
    public String getFirstNameAttribute() { return get("FIRST_NAME_ATTRIBUTE", ""); }
    public void setFirstNameAttribute(String value) { put("FIRST_NAME_ATTRIBUTE", value); }
    public String getLastNameAttribute() { return get("LAST_NAME_ATTRIBUTE", ""); }
    public void setLastNameAttribute(String value) { put("LAST_NAME_ATTRIBUTE", value); }
    /**
     * Keeping existing user attributes is on until set otherwise.
     */
    public Boolean getKeepExistingUserAttributes() { return getBoolean("KEEP_EXISTING_USER_ATTRIBUTES", true); }
    public void setKeepExistingUserAttributes(Boolean value) { put("KEEP_EXISTING_USER_ATTRIBUTES", value); }
    public String getLoginUserAttribute() { return get("LOGIN_USER_ATTRIBUTE", "username"); }
    public void setLoginUserAttribute(String value) { put("LOGIN_USER_ATTRIBUTE", value); }
    public Boolean getRegexPatternEnabled() { return getBoolean("ENABLE_REGEX_PATTERN", false); }
    public void setRegexPatternEnabled(Boolean value) { put("ENABLE_REGEX_PATTERN", value); }
    public String getRegexPattern() { return get("REGEX_PATTERN", ""); }
    public void setRegexPattern(String value) { put("REGEX_PATTERN", value); }
    /**
     * A copy; changes take effect only through the setter.
     */
    public HashMap<String, String> getCustomAttributeMapping() { return getMap("CUSTOM_ATTRIBUTE_MAPPING"); }
    public void setCustomAttributeMapping(Map<String, String> value) { put("CUSTOM_ATTRIBUTE_MAPPING", value); }

    // ---- group mapping (default IdP, and the defaults of new IdPs)

    public String getRoleAttribute() { return get("ROLE_ATTRIBUTE", ""); }
    public void setRoleAttribute(String value) { put("ROLE_ATTRIBUTE", value); }
    public Boolean getCreateUsersIfRoleMapped() { return getBoolean("CREATE_USER_IF_ROLE_MAPPED", false); }
    public void setCreateUsersIfRoleMapped(Boolean value) { put("CREATE_USER_IF_ROLE_MAPPED", value); }
    /**
     * Keeping existing user roles and creating new groups default to true, while most other group
     * switches default to false.
     */
    public Boolean getKeepExistingUserRoles() { return getBoolean("KEEP_EXISTING_USER_ROLES", true); }
    public void setKeepExistingUserRoles(Boolean value) { put("KEEP_EXISTING_USER_ROLES", value); }
    public HashMap<String, String> getRoleMapping() { return getMap("ROLE_MAPPING"); }
    public void setRoleMapping(Map<String, String> value) { put("ROLE_MAPPING", value); }
    public List<String> getDefaultGroups() { return getList("DEFAULT_GROUPS"); }
    public void setDefaultGroups(List<String> value) { put("DEFAULT_GROUPS", value); }
    public Boolean getRestrictUserCreation() { return getBoolean("RESTRICT_USER_CREATION", false); }
    public void setRestrictUserCreation(Boolean value) { put("RESTRICT_USER_CREATION", value); }
    public Boolean getUpdateUserOnlyIfRoleMapped() { return getBoolean("UPDATE_USER_ONLY_IF_ROLEMAPPED", false); }
    public void setUpdateUserOnlyIfRoleMapped(Boolean value) { put("UPDATE_USER_ONLY_IF_ROLEMAPPED", value); }
    /**
     * Default groups apply to new users unless set otherwise.
     */
    public String getEnableDefaultGroupsFor() { return get("ENABLE_DEFAULT_GROUPS_FOR", "newUsers"); }
    public void setEnableDefaultGroupsFor(String value) { put("ENABLE_DEFAULT_GROUPS_FOR", value); }
    public Boolean getOnTheFlyGroupCreation() { return getBoolean("ON_THE_FLY_GROUP_MAPPING", false); }
    public void setOnTheFlyGroupCreation(Boolean value) { put("ON_THE_FLY_GROUP_MAPPING", value); }
    public List<String> getOnTheFlyDoNotRemoveGroups() { return getList("ON_THE_FLY_DO_NOT_REMOVE_GROUPS"); }
    public void setOnTheFlyDoNotRemoveGroups(List<String> value) { put("ON_THE_FLY_DO_NOT_REMOVE_GROUPS", value); }
    public Boolean getCreateNewGroups() { return getBoolean("CREATE_NEW_GROUPS", true); }
    public void setCreateNewGroups(Boolean value) { put("CREATE_NEW_GROUPS", value); }
    public Boolean getOnTheFlyAssignNewGroupsOnly() { return getBoolean("ON_THE_FLY_ASSIGN_NEW_GROUPS_ONLY", true); }
    public void setOnTheFlyAssignNewGroupsOnly(Boolean value) { put("ON_THE_FLY_ASSIGN_NEW_GROUPS_ONLY", value); }
    public Boolean getApplicationGroupEnrollment() { return getBoolean("APPLICATION_GROUP_ENROLLMENT", false); }
    public void setApplicationGroupEnrollment(Boolean value) { put("APPLICATION_GROUP_ENROLLMENT", value); }
    public Boolean getGroupRegexPatternEnabled() { return getBoolean("GROUP_REGEX_PATTERN_ENABLED", false); }
    public void setGroupRegexPatternEnabled(Boolean value) { put("GROUP_REGEX_PATTERN_ENABLED", value); }
    public String getOnTheFlyFilterIDPGroupsOption() { return get("ON_THE_FLY_FILTER_IDP_GROUPS_OPTION", "None"); }
    public void setOnTheFlyFilterIDPGroupsOption(String value) { put("ON_THE_FLY_FILTER_IDP_GROUPS_OPTION", value); }
    public String getOnTheFlyFilterIDPGroupsKey() { return get("ON_THE_FLY_FILTER_IDP_GROUPS_KEY", ""); }
    public void setOnTheFlyFilterIDPGroupsKey(String value) { put("ON_THE_FLY_FILTER_IDP_GROUPS_KEY", value); }
    public String getRegexPatternForGroup() { return get("REGEX_PATTERN_FOR_GROUP", ""); }
    public void setRegexPatternForGroup(String value) { put("REGEX_PATTERN_FOR_GROUP", value); }
    public String getRegexGroups() { return get("REGEX_GROUPS", ""); }
    public void setRegexGroups(String value) { put("REGEX_GROUPS", value); }
    public String getTestRegex() { return get("TEST_REGEX", ""); }
    public void setTestRegex(String value) { put("TEST_REGEX", value); }

    /** The first directory of the host when none is chosen. */
    public String getDefaultDirectory() {
        // A stored name is returned as it is; otherwise the first directory the host lists is
        // returned, or "" when there is none. The fallback is not stored, so it is looked up on
        // each call.
        String name = get("DEFAULT_DIRECTORY", null);
        if (name != null) {
            return name;
        }
        List<Directory> directories = directoryManager.findAllDirectories();
        return directories.isEmpty() ? "" : directories.get(0).getName();
    }

    public void setDefaultDirectory(String value) { put("DEFAULT_DIRECTORY", value); }

    public List<String> getExistingDirectory() {
        List<String> names = new ArrayList<>();
        // Names in the order the host returns the directories.
        directoryManager.findAllDirectories().forEach(directory -> names.add(directory.getName()));
        return names;
    }

    public List<String> getExistingGroups() {
        List<String> names = new ArrayList<>();
        // startingWith("") matches every group name and Integer.MAX_VALUE lifts the result cap, so
        // all of the host's groups are listed.
        crowdService.search(QueryBuilder.queryFor(Group.class, EntityDescriptor.group())
                .with(Restriction.on(GroupTermKeys.NAME).startingWith("")).returningAtMost(Integer.MAX_VALUE))
                .forEach(group -> names.add(group.getName()));
        return names;
    }

    public List<String> getGroupFilterOptionsList() {
        // The four filter choices; "None" is also the default of getOnTheFlyFilterIDPGroupsOption.
        return Arrays.asList("None", "Starts with", "Contains", "Regex");
    }

    // ---- sign-in settings

    public String getTimeDelay() { return get("TIME_DELAY", "01"); }
    /**
     * Stored as text; the metadata service reads it with NumberUtils.toInt, so the default "01"
     * means a clock skew of one minute, and a non-number falls back to 1.
     */
    public void setTimeDelay(String value) { put("TIME_DELAY", value); }
    public Boolean getDefaultLoginDisabled() { return getBoolean("DISABLE_DEFAULT_LOGIN", false); }
    public void setDefaultLoginDisabled(Boolean value) { put("DISABLE_DEFAULT_LOGIN", value); }
    public Boolean getBackdoorEnabled() { return getBoolean("ENABLE_BACKDOOR", false); }
    public void setBackdoorEnabled(Boolean value) { put("ENABLE_BACKDOOR", value); }
    /**
     * The default backdoor key is "saml_sso", and the default value is the text "false".
     */
    public String getBackdoorKey() { return get("BACKDOOR_KEY", "saml_sso"); }
    public void setBackdoorKey(String value) { put("BACKDOOR_KEY", value); }
    public String getBackdoorValue() { return get("BACKDOOR_VALUE", "false"); }
    public void setBackdoorValue(String value) { put("BACKDOOR_VALUE", value); }
    public Boolean getRestrictBackdoor() { return getBoolean("RESTRICT_BACKDOOR", false); }
    public void setRestrictBackdoor(Boolean value) { put("RESTRICT_BACKDOOR", value); }
    public List<String> getBackdoorGroups() { return getList("BACKDOOR_GROUPS"); }
    public void setBackdoorGroups(List<String> value) { put("BACKDOOR_GROUPS", value); }
    public Boolean getUserPresent() { return getBoolean("USER_PRESENT", false); }
    public void setUserPresent(Boolean value) { put("USER_PRESENT", value); }
    public String getLoginButtonText() { return get("LOGIN_BUTTON_TEXT", "Use IDP Login"); }
    public void setLoginButtonText(String value) { put("LOGIN_BUTTON_TEXT", value); }
    public String getRelayState() { return get("RELAY_STATE", ""); }
    public void setRelayState(String value) { put("RELAY_STATE", value); }
    /**
     * Without a stored template, the bundled default is read from the resource on each call.
     */
    public String getLoginTemplate() { return get("LOGIN_TEMPLATE", PluginUtils.readFileFromResource("/templates/ui_templates/login_template.vm")); }
    public void setLoginTemplate(String value) { put("LOGIN_TEMPLATE", value); }
    public Boolean getEnableErrorMsgTemplate() { return getBoolean("ENABLE_ERRORMSG_TEMPLATE", false); }
    public void setEnableErrorMsgTemplate(Boolean value) { put("ENABLE_ERRORMSG_TEMPLATE", value); }
    /**
     * Same fallback to a bundled resource for the error-message template.
     */
    public String getErrorMsgTemplate() { return get("ERROR_MSG_TEMPLATE", PluginUtils.readFileFromResource("/templates/ui_templates/error_template.vm")); }
    public void setErrorMsgTemplate(String value) { put("ERROR_MSG_TEMPLATE", value); }
    public Boolean getAutoActivateUser() { return getBoolean("AUTO_ACTIVATE_USER", false); }
    public void setAutoActivateUser(Boolean value) { put("AUTO_ACTIVATE_USER", value); }
    /**
     * SAML sign-in is on until switched off.
     */
    public Boolean getEnableSAMLSSO() { return getBoolean("ENABLE_SAML_SSO", true); }
    public void setEnableSAMLSSO(Boolean value) { put("ENABLE_SAML_SSO", value); }
    public String getSecretKey() { return get("SECRET_KEY", ""); }
    public void setSecretKey(String value) { put("SECRET_KEY", value); }
    public String getCrowdAuthAppName() { return get("CROWD_AUTH_APP_NAME", ""); }
    public String getCrowdAuthAppPassword() { return get("CROWD_AUTH_APP_PASSWORD", ""); }

    // ---- SP certificates and metadata

    public Boolean getSigning() { return getBoolean("SIGNING", true); }
    /**
     * Signing defaults on and encryption off; the SP metadata lists the public certificate when
     * either is on.
     */
    public void setSigning(Boolean value) { put("SIGNING", value); }
    public Boolean getEncryption() { return getBoolean("ENCRYPTION", false); }
    public void setEncryption(Boolean value) { put("ENCRYPTION", value); }
    /** An empty certificate (cleared by the certificate API) stands for the pair the plug-in ships. */
    public String getPublicSPCertificate() { return StringUtils.defaultIfEmpty(get("PUBLIC_SP_CERTIFICATE", ""), getNewPublicSPCertificate()); }
    /**
     * Storing "" or null makes the getter fall back to the shipped certificate, since
     * defaultIfEmpty treats an empty value like a missing one.
     */
    public void setPublicSPCertificate(String value) { put("PUBLIC_SP_CERTIFICATE", value); }
    /**
     * The same fallback to the shipped key applies to the private part.
     */
    public String getPrivateSPCertificate() { return StringUtils.defaultIfEmpty(get("PRIVATE_SP_CERTIFICATE", ""), getNewPrivateSPCertificate()); }
    public void setPrivateSPCertificate(String value) { put("PRIVATE_SP_CERTIFICATE", value); }
    /** The certificate pair the plug-in ships. */
    public String getNewPublicSPCertificate() { return PluginUtils.readFileFromResource(CERT_PATH + "sp-certificate.crt"); }
    /**
     * Read from the classpath on each call.
     */
    public String getNewPrivateSPCertificate() { return PluginUtils.readFileFromResource(CERT_PATH + "sp-key.key"); }
    public String getOldConfiguredPublicSPCertificate() { return get("OLD_CONFIGURED_PUBLIC_SP_CERTIFICATE", ""); }
    public void setOldConfiguredPublicSPCertificate(String value) { put("OLD_CONFIGURED_PUBLIC_SP_CERTIFICATE", value); }
    public String getOldConfiguredPrivateSPCertificate() { return get("OLD_CONFIGURED_PRIVATE_SP_CERTIFICATE", ""); }
    public void setOldConfiguredPrivateSPCertificate(String value) { put("OLD_CONFIGURED_PRIVATE_SP_CERTIFICATE", value); }
    public String getSPCertExpireOn() { return get("SP_CERTIFICATE_EXPIRE_ON", ""); }
    public void setSPCertExpireOn(String value) { put("SP_CERTIFICATE_EXPIRE_ON", value); }

    public void updateCertificateExpiredMessage(Date notAfter) {
        // Stores "true" when notAfter is already past, otherwise "false"; notAfter must not be
        // null.
        put("CERT_EXPIRED", notAfter.before(new Date()));
    }

    public Map<String, String> getCertificateInfo() {
        // Describes the effective public certificate, which is the shipped one when none is
        // stored.
        return SAMLUtils.getCertificateInfo(getPublicSPCertificate());
    }

    /** Setup guide per IdP, at the maker's site. */
    public Map<String, String> getIdpGuides() {
        Map<String, String> guides = new TreeMap<>();
        // Runs of characters other than letters and digits become one underscore, so "Azure AD"
        // gives "Azure_AD" and "Shibboleth 3" gives "Shibboleth_3". The TreeMap orders the guides
        // by name.
        IDP_GUIDES.forEach(name -> guides.put(name, PluginLicenseService.VENDOR_URL + "/guides/" + name.replaceAll("[^A-Za-z0-9]+", "_")));
        return guides;
    }

    public String getMetadataUploadStatus() { return get("METADATA_UPLOAD_STATUS", ""); }
    public void setMetadataUploadStatus(String value) { put("METADATA_UPLOAD_STATUS", value); }
    public String getSpConfigurationStatus() { return get("SP_CONFIGURATION_STATUS", ""); }
    public void setSpConfigurationStatus(String value) { put("SP_CONFIGURATION_STATUS", value); }

    // ---- customer and licence state (checked by PluginLicenseService)

    public String getCustomerID() { return get("CUSTOMER_ID", ""); }
    /**
     * The customer values default to "", so isCustomerRegistered sees them as blank until all four
     * are stored.
     */
    public void setCustomerId(String value) { put("CUSTOMER_ID", value); }
    public String getCustomerEmail() { return get("CUSTOMER_EMAIL", ""); }
    public void setCustomerEmail(String value) { put("CUSTOMER_EMAIL", value); }
    public String getCustomerAPIKey() { return get("CUSTOMER_API_KEY", ""); }
    public void setCustomerAPIKey(String value) { put("CUSTOMER_API_KEY", value); }
    public String getCustomerTokenKey() { return get("CUSTOMER_TOKEN_KEY", ""); }
    public void setCustomerTokenKey(String value) { put("CUSTOMER_TOKEN_KEY", value); }
    public String getCustomerLicenseKey() { return get("CUSTOMER_LICENSE_KEY", ""); }
    public void setCustomerLicenseKey(String value) { put("CUSTOMER_LICENSE_KEY", value); }
    /**
     * Set to true only by PluginLicenseService after the service confirms a licence.
     */
    public Boolean getLicenseVerified() { return getBoolean("LICENSE_VERIFIED", false); }
    public void setLicenseVerified(Boolean value) { put("LICENSE_VERIFIED", value); }
    public String getLicenseType() { return get("LICENSE_TYPE", ""); }
    public void setLicenseType(String value) { put("LICENSE_TYPE", value); }
    /**
     * Kept as the text received; isLicenseExpired parses its first ten characters as an ISO date.
     */
    public String getLicenseExpireDate() { return get("LICENSE_EXPIRE_DATE", ""); }
    public void setLicenseExpireDate(String value) { put("LICENSE_EXPIRE_DATE", value); }
    /**
     * Parses the stored text and gives 0 when nothing is stored; a stored value that is not a
     * number makes Integer.valueOf throw NumberFormatException.
     */
    public Integer getLicencedUsers() { return Integer.valueOf(get("LICENCED_USERS", "0")); }
    public void setLicencedUsers(Integer value) { put("LICENCED_USERS", value); }
    public Boolean getTrialActivated() { return getBoolean("TRIAL_ACTIVATED", false); }
    /**
     * Kept by removeCustomerAccount and never exported.
     */
    public void setTrialActivated(Boolean value) { put("TRIAL_ACTIVATED", value); }

    /** True when the host has more users than the licence covers. */
    public boolean isNoOfUserExceed() {
        // For example, a total of 12 with a tier of 10 gives true; with no tier stored the tier is
        // 0, so any positive total counts as exceeded.
        return propertyManager.getCurrentLicenseResourceTotal() > getLicencedUsers();
    }
}
