package com.lanvirio.sso.saml.handler;

import com.atlassian.json.jsonorg.JSONArray;
import com.atlassian.json.jsonorg.JSONException;
import com.atlassian.json.jsonorg.JSONObject;
import com.atlassian.sal.api.xsrf.XsrfTokenAccessor;
import com.lanvirio.sso.saml.MoPluginException;
import com.lanvirio.sso.saml.model.IDPConfig;
import com.lanvirio.sso.saml.scheduler.MetadataRefreshScheduler;
import com.lanvirio.sso.saml.service.PluginLicenseService;
import com.lanvirio.sso.saml.service.PluginSettingsService;
import com.lanvirio.sso.saml.utils.HttpUtils;
import com.lanvirio.sso.saml.utils.PluginUtils;
import com.lanvirio.sso.saml.utils.SAMLUtils;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import lombok.Generated;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PluginConfigHandler {

    private final XsrfTokenAccessor xsrfTokenAccessor;

    private final PluginSettingsService pluginSettingsService;

    private final MetadataRefreshScheduler metadataRefreshScheduler;

    private final MoPluginConfigurationsHandler moPluginConfigurationsHandler;

    private static final Logger log = LoggerFactory.getLogger(PluginConfigHandler.class);

    /**
     * @param idpID                      IDP ID
     * @param idpName                    IDP Name
     * @param idpEntityId                IDP Entity Id
     * @param ssoBinding                 SSO Binding Type
     * @param ssoUrl                     SSO URL
     * @param sloBinding                 SLO Binding Type
     * @param sloUrl                     SLO URL
     * @param x509AllCertificates        All Certificate of IDP
     * @param x509Certificate            IDP X509 Certificate
     * @param signedRequest              Signed Request or Not
     * @param nameIdFormat               NameID Format
     * @param inputUrl                   Input Metadata URL
     * @param refreshMetadata            Refresh IDP Metadata
     * @param refreshInterval            Metadata Refresh Interval
     * @param customRefreshInterval      Custom Refresh Interval
     * @param customRefreshIntervalUnit  Custom Refresh Interval Unit
     * @return (JSONObject) Build JSON object from IDP configuration
     */
    public static JSONObject buildIdpConfigJSON(String idpID, String idpName, String idpEntityId, String ssoBinding, String ssoUrl, String sloBinding, String sloUrl, List<String> x509AllCertificates, String x509Certificate, Boolean signedRequest, String nameIdFormat, String inputUrl, Boolean refreshMetadata, String refreshInterval, Integer customRefreshInterval, String customRefreshIntervalUnit) {
        log.debug("Building JSON Object for IDP configuration");
        JSONObject idpConfigObj = new JSONObject();
        try {
            idpConfigObj.put("lanvirio.saml.IDP_ID", idpID);
            idpConfigObj.put("lanvirio.saml.IDP_NAME", StringUtils.trimToEmpty(idpName));
            idpConfigObj.put("lanvirio.saml.IDP_ENTITY_ID", StringUtils.trimToEmpty(idpEntityId));
            idpConfigObj.put("lanvirio.saml.SSO_URL", StringUtils.trimToEmpty(ssoUrl));
            idpConfigObj.put("lanvirio.saml.SLO_URL", StringUtils.trimToEmpty(sloUrl));
            idpConfigObj.put("lanvirio.saml.SSO_BINDING_TYPE", StringUtils.defaultIfBlank(ssoBinding, "HttpRedirect"));
            idpConfigObj.put("lanvirio.saml.SLO_BINDING_TYPE", StringUtils.defaultIfBlank(sloBinding, "HttpRedirect"));
            idpConfigObj.putOpt("lanvirio.saml.X509_CERTIFICATE", StringUtils.trimToEmpty(Objects.toString(SAMLUtils.serializePublicCertificate(x509Certificate), "")));
            idpConfigObj.put("lanvirio.saml.SIGNED_REQUEST", BooleanUtils.toBooleanDefaultIfNull(signedRequest, false));
            if (x509AllCertificates != null) {
                for (String certificate : x509AllCertificates) {
                    idpConfigObj.append("lanvirio.saml.ALL_X509_CERTIFICATES", StringUtils.trimToEmpty(SAMLUtils.serializePublicCertificate(certificate)));
                }
            }
            idpConfigObj.put("lanvirio.saml.NAME_ID_FORMAT", StringUtils.defaultIfBlank(nameIdFormat, "urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified"));
            idpConfigObj.put("lanvirio.saml.INPUT_METADATA_URL", StringUtils.defaultIfBlank(inputUrl, ""));
            idpConfigObj.put("lanvirio.saml.REFRESH_METADATA", BooleanUtils.toBooleanDefaultIfNull(refreshMetadata, false));
            idpConfigObj.put("lanvirio.saml.METADATA_REFRESH_INTERVAL", StringUtils.defaultIfBlank(refreshInterval, "hourly"));
            idpConfigObj.put("lanvirio.saml.CUSTOM_REFRESH_INTERVAL", customRefreshInterval != null ? customRefreshInterval : 60);
            idpConfigObj.put("lanvirio.saml.CUSTOM_REFRESH_INTERVAL_UNIT", StringUtils.defaultIfBlank(customRefreshIntervalUnit, "minutes"));

            log.debug("IDP config JSON object : {} ", idpConfigObj);
        } catch (JSONException e) {
            log.error("An error occurred while building IDP config JSON object", e);
        }
        return idpConfigObj;
    }

    /**
     * @param inputUrl                  Input Metadata URL
     * @param refreshMetadata           Refresh IDP Metadata
     * @param refreshInterval           Metadata Refresh Interval
     * @param customRefreshInterval     Custom Refresh Interval
     * @param customRefreshIntervalUnit Custom Refresh Interval Unit
     * @return (JSONObject) Import Metadata configuration JSON object
     */
    public static JSONObject buildImportMetadataJSON(String inputUrl, Boolean refreshMetadata, String refreshInterval, Integer customRefreshInterval, String customRefreshIntervalUnit) {
        log.debug("Building JSON Object for import metadata configuration");
        JSONObject importMetadataObj = new JSONObject();
        try {
            importMetadataObj.put("lanvirio.saml.INPUT_METADATA_URL", StringUtils.defaultIfBlank(inputUrl, ""));
            importMetadataObj.put("lanvirio.saml.REFRESH_METADATA", BooleanUtils.toBoolean(refreshMetadata));
            importMetadataObj.put("lanvirio.saml.METADATA_REFRESH_INTERVAL", StringUtils.defaultIfBlank(refreshInterval, "hourly"));
            importMetadataObj.put("lanvirio.saml.CUSTOM_REFRESH_INTERVAL", customRefreshInterval != null ? customRefreshInterval : 60);
            importMetadataObj.put("lanvirio.saml.CUSTOM_REFRESH_INTERVAL_UNIT", StringUtils.defaultIfBlank(customRefreshIntervalUnit, "minutes"));

            log.debug("Import metadata JSON object : {} ", importMetadataObj);
        } catch (Exception e) {
            log.error("An error occurred while building import metadata JSON object", e);
        }
        return importMetadataObj;
    }

    /**
     * @param usernameAttribute        Username Attribute
     * @param emailAttribute           Email Attribute
     * @param fullNameAttribute        Full Name Attribute
     * @param firstNameAttribute       First Name Attribute
     * @param lastNameAttribute        Last Name Attribute
     * @param keepExistingUserAttributes      Keep Existing User Attribute
     * @param loginUserAttribute       Login User Attribute
     * @param regexPatternEnabled      Regex Pattern Enabled
     * @param regexPattern             Regex Pattern
     * @param customAttributeMapping   Custom Attribute Mapping
     * @return (JSONObject) Attribute Mapping configuration JSON object
     */
    public static JSONObject buildAttributeConfigJSON(String usernameAttribute, String emailAttribute, String fullNameAttribute, String firstNameAttribute, String lastNameAttribute, Boolean keepExistingUserAttributes, String loginUserAttribute, Boolean regexPatternEnabled, String regexPattern, HashMap<String, String> customAttributeMapping) {
        log.debug("Constructing JSON Object for attribute mapping JSON object");
        JSONObject attributeMappingConfigObj = new JSONObject();
        try {
            attributeMappingConfigObj.put("lanvirio.saml.USERNAME_ATTRIBUTE", StringUtils.defaultIfBlank(usernameAttribute, "NameID"));
            attributeMappingConfigObj.put("lanvirio.saml.EMAIL_ATTRIBUTE", StringUtils.defaultIfBlank(emailAttribute, "NameID"));
            attributeMappingConfigObj.put("lanvirio.saml.FULL_NAME_ATTRIBUTE", StringUtils.defaultIfBlank(fullNameAttribute, ""));
            attributeMappingConfigObj.put("lanvirio.saml.FIRST_NAME_ATTRIBUTE", StringUtils.defaultIfBlank(firstNameAttribute, ""));
            attributeMappingConfigObj.put("lanvirio.saml.LAST_NAME_ATTRIBUTE", StringUtils.defaultIfBlank(lastNameAttribute, ""));
            attributeMappingConfigObj.put("lanvirio.saml.KEEP_EXISTING_ATTRIBUTE", BooleanUtils.toBooleanDefaultIfNull(keepExistingUserAttributes, Boolean.FALSE));
            attributeMappingConfigObj.put("lanvirio.saml.LOGIN_USER_ATTRIBUTE", StringUtils.defaultIfBlank(loginUserAttribute, "username"));
            attributeMappingConfigObj.put("lanvirio.saml.ENABLE_REGEX_PATTERN", BooleanUtils.toBooleanDefaultIfNull(regexPatternEnabled, false));
            attributeMappingConfigObj.put("lanvirio.saml.REGEX_PATTERN", StringUtils.defaultIfBlank(regexPattern, ""));
            JSONObject custom_attributeObj = new JSONObject();
            if (customAttributeMapping != null) {
                for (String keySet : customAttributeMapping.keySet()) {
                    custom_attributeObj.putOpt(keySet, customAttributeMapping.get(keySet));
                }
            }
            attributeMappingConfigObj.put("lanvirio.saml.CUSTOM_ATTRIBUTE_MAPPING", custom_attributeObj);

            log.debug("Attribute mapping configuration JSON object : {} ", attributeMappingConfigObj);
        } catch (Exception e) {
            log.error("An error occurred while building attribute mapping JSON Object", e);
        }
        return attributeMappingConfigObj;
    }

    /**
     * @param roleAttribute                  Role Attribute
     * @param createUsersIfRoleMapped        Create Users If Role Mapped
     * @param keepExistingUserRoles          Keep Existing User Roles
     * @param roleMapping                    Group Mapping
     * @param restrictUserCreation           Restrict User Creation
     * @param defaultDirectory               Default Directory
     * @param updateUserOnlyIfRoleMapped     Update User Only If Role Mapped
     * @param enableDefaultGroupsFor         Enable Default Groups For
     * @param defaultGroups                  Default Groups
     * @param onTheFlyGroupCreation          OnTheFly Group Creation
     * @param createNewGroups                Create New Groups
     * @param onTheFlyAssignNewGroupsOnly    OnTheFly Assign New Groups Only
     * @param applicationGroupEnrollment     Application Group Enrollment
     * @param onTheFlyDoNotRemoveGroups      OnTheFly do not remove these groups from the user
     * @param groupRegexPatternEnabled       Group Regex Pattern Enabled
     * @param onTheFlyFilterIDPGroupsOption  OnTheFly Filter IDP Groups Option
     * @param onTheFlyFilterIDPGroupsKey     OnTheFly Filter IDP Groups Key
     * @param regexPatternForGroup           Regex Pattern for Group
     * @param regexGroups                    Regex Groups
     * @param testRegex                      Test Regex
     * @return (JSONObject) Group Mapping configuration JSON object
     */
    public static JSONObject buildGroupMappingConfigJSON(String roleAttribute, Boolean createUsersIfRoleMapped, Boolean keepExistingUserRoles, HashMap<String, String> roleMapping, List<String> defaultGroups, Boolean restrictUserCreation, String enableDefaultGroupsFor, String defaultDirectory, Boolean updateUserOnlyIfRoleMapped, Boolean onTheFlyGroupCreation, List<String> onTheFlyDoNotRemoveGroups, Boolean createNewGroups, Boolean onTheFlyAssignNewGroupsOnly, Boolean applicationGroupEnrollment, Boolean groupRegexPatternEnabled, String onTheFlyFilterIDPGroupsOption, String onTheFlyFilterIDPGroupsKey, String regexPatternForGroup, String regexGroups, String testRegex) {
        log.debug("Building JSON Object for Group mapping JSON Object");
        JSONObject groupMappingConfigObj = new JSONObject();
        try {
            groupMappingConfigObj.put("lanvirio.saml.ROLE_ATTRIBUTE", StringUtils.defaultIfBlank(roleAttribute, ""));
            groupMappingConfigObj.put("lanvirio.saml.CREATE_USER_IF_ROLE_MAPPED", BooleanUtils.toBooleanDefaultIfNull(createUsersIfRoleMapped, false));
            groupMappingConfigObj.put("lanvirio.saml.KEEP_EXISTING_USER_ROLES", BooleanUtils.toBooleanDefaultIfNull(keepExistingUserRoles, Boolean.FALSE));
            JSONObject groupMappingObj = new JSONObject();
            if (roleMapping != null) {
                for (String crowdGroup : roleMapping.keySet()) {
                    groupMappingObj.putOpt(crowdGroup, roleMapping.get(crowdGroup));
                }
            }
            groupMappingConfigObj.put("lanvirio.saml.ROLE_MAPPING", groupMappingObj);
            groupMappingConfigObj.put("lanvirio.saml.RESTRICT_USER_CREATION", BooleanUtils.toBoolean(restrictUserCreation));
            groupMappingConfigObj.put("lanvirio.saml.ENABLE_DEFAULT_GROUPS_FOR", enableDefaultGroupsFor);
            groupMappingConfigObj.put("lanvirio.saml.DEFAULT_DIRECTORY", StringUtils.trimToEmpty(defaultDirectory));
            groupMappingConfigObj.put("lanvirio.saml.UPDATE_USER_ONLY_IF_ROLEMAPPED", BooleanUtils.toBooleanDefaultIfNull(updateUserOnlyIfRoleMapped, false));
            JSONArray defaultGroupsObj = new JSONArray();
            groupMappingConfigObj.put("lanvirio.saml.DEFAULT_GROUP", defaultGroupsObj);
            for (String group : defaultGroups) {
                groupMappingConfigObj.append("lanvirio.saml.DEFAULT_GROUP", group);
            }
            groupMappingConfigObj.put("lanvirio.saml.ON_THE_FLY_GROUP_MAPPING", BooleanUtils.toBooleanDefaultIfNull(onTheFlyGroupCreation, false));
            groupMappingConfigObj.put("lanvirio.saml.ON_THE_FLY_ASSIGN_NEW_GROUPS_ONLY", BooleanUtils.toBooleanDefaultIfNull(onTheFlyAssignNewGroupsOnly, Boolean.FALSE));
            groupMappingConfigObj.put("lanvirio.saml.ON_THE_FLY_CREATE_NEW_GROUPS", BooleanUtils.toBooleanDefaultIfNull(createNewGroups, Boolean.FALSE));
            groupMappingConfigObj.put("lanvirio.saml.APPLICATION_GROUP_ENROLLMENT", BooleanUtils.toBooleanDefaultIfNull(applicationGroupEnrollment, Boolean.FALSE));
            if (onTheFlyDoNotRemoveGroups != null) {
                for (String group : onTheFlyDoNotRemoveGroups) {
                    groupMappingConfigObj.append("lanvirio.saml.ON_THE_FLY_DO_NOT_REMOVE_GROUPS", group);
                }
            }
            groupMappingConfigObj.put("lanvirio.saml.REGEX_FOR_GROUPS_ENABLED", BooleanUtils.toBooleanDefaultIfNull(groupRegexPatternEnabled, false));
            groupMappingConfigObj.put("lanvirio.saml.ON_THE_FLY_FILTER_IDP_GROUPS_OPTION", StringUtils.trimToEmpty(onTheFlyFilterIDPGroupsOption));
            groupMappingConfigObj.put("lanvirio.saml.ON_THE_FLY_FILTER_IDP_GROUPS_KEY", StringUtils.trimToEmpty(onTheFlyFilterIDPGroupsKey));
            groupMappingConfigObj.put("lanvirio.saml.REGEX_PATTERN_FOR_GROUPS", StringUtils.trimToEmpty(regexPatternForGroup));
            groupMappingConfigObj.put("lanvirio.saml.REGEX_GROUPS", StringUtils.trimToEmpty(regexGroups));
            groupMappingConfigObj.put("lanvirio.saml.TEXT_REGEX_FOR_GROUPS", StringUtils.trimToEmpty(testRegex));

            log.debug("Group mapping configuration : {} ", groupMappingConfigObj);
        } catch (Exception e) {
            log.error("An error occurred while building Group mapping JSON Object", e);
        }
        return groupMappingConfigObj;
    }

    /**
     * @param idpConfig     IDP Config object
     * @param idpConfigObj  IDP Config profile JSON Object
     */
    public static void insertIDPConfig(IDPConfig idpConfig, JSONObject idpConfigObj) {
        log.debug("Inserting IDP configuration object into IDP Config");
        try {
            idpConfig.setIdpId(idpConfigObj.optString("lanvirio.saml.IDP_ID", ""));
            idpConfig.setIdpName(idpConfigObj.optString("lanvirio.saml.IDP_NAME", ""));
            idpConfig.setIdpEntityId(idpConfigObj.optString("lanvirio.saml.IDP_ENTITY_ID", ""));
            idpConfig.setSsoUrl(idpConfigObj.optString("lanvirio.saml.SSO_URL", ""));
            idpConfig.setSsoBindingType(idpConfigObj.optString("lanvirio.saml.SSO_BINDING_TYPE", "HttpRedirect"));
            idpConfig.setSloUrl(idpConfigObj.optString("lanvirio.saml.SLO_URL", ""));
            idpConfig.setSloBindingType(idpConfigObj.optString("lanvirio.saml.SLO_BINDING_TYPE", "HttpRedirect"));
            idpConfig.setX509Certificate(idpConfigObj.optString("lanvirio.saml.X509_CERTIFICATE", ""));
            JSONArray certificates = idpConfigObj.optJSONArray("lanvirio.saml.ALL_X509_CERTIFICATES");
            List<String> x509AllCertificates = new ArrayList<>();
            if (certificates != null) {
                for (int i = 0; i < certificates.length(); i++) {
                    x509AllCertificates.add(certificates.getString(i));
                }
            }
            idpConfig.setCertificates(x509AllCertificates);
            idpConfig.setSignedRequest(idpConfigObj.optBoolean("lanvirio.saml.SIGNED_REQUEST", true));
            idpConfig.setNameIdFormat(idpConfigObj.optString("lanvirio.saml.NAME_ID_FORMAT", "urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified"));
            idpConfig.setMetadataUrl(idpConfigObj.optString("lanvirio.saml.INPUT_METADATA_URL", ""));
            idpConfig.setRefreshMetadata(idpConfigObj.optBoolean("lanvirio.saml.REFRESH_METADATA", false));
            idpConfig.setRefreshInterval(idpConfigObj.optString("lanvirio.saml.METADATA_REFRESH_INTERVAL", "hourly"));
            idpConfig.setCustomRefreshInterval(idpConfigObj.optInt("lanvirio.saml.CUSTOM_REFRESH_INTERVAL", 60));
            idpConfig.setCustomRefreshIntervalUnit(idpConfigObj.optString("lanvirio.saml.CUSTOM_REFRESH_INTERVAL_UNIT", "minutes"));

            log.debug("IDP Config :  {} ", idpConfig);
        } catch (Exception e) {
            log.error("An error occurred while inserting IDP configuration", e);
        }
    }

    /**
     * @param idpConfig                     IDP Config Object
     * @param attributeMappingConfigObj     Attribute Mapping Config Profile JSON Object
     */
    public static void insertAttributeMappingConfig(IDPConfig idpConfig, JSONObject attributeMappingConfigObj) {
        log.debug("Inserting Attribute Mapping configuration object into IDP Config");
        try {
            idpConfig.setUsernameAttribute(attributeMappingConfigObj.optString("lanvirio.saml.USERNAME_ATTRIBUTE", "NameID"));
            idpConfig.setEmailAttribute(attributeMappingConfigObj.optString("lanvirio.saml.EMAIL_ATTRIBUTE", "NameID"));
            idpConfig.setFullNameAttribute(attributeMappingConfigObj.optString("lanvirio.saml.FULL_NAME_ATTRIBUTE", ""));
            idpConfig.setFirstNameAttribute(attributeMappingConfigObj.optString("lanvirio.saml.FIRST_NAME_ATTRIBUTE", ""));
            idpConfig.setLastNameAttribute(attributeMappingConfigObj.optString("lanvirio.saml.LAST_NAME_ATTRIBUTE", ""));
            idpConfig.setKeepExistingUserAttributes(attributeMappingConfigObj.optBoolean("lanvirio.saml.KEEP_EXISTING_ATTRIBUTE", Boolean.TRUE));
            idpConfig.setLoginUserAttribute(attributeMappingConfigObj.optString("lanvirio.saml.LOGIN_USER_ATTRIBUTE", "username"));
            idpConfig.setRegexPatternEnabled(attributeMappingConfigObj.optBoolean("lanvirio.saml.ENABLE_REGEX_PATTERN", Boolean.FALSE));
            idpConfig.setRegexPattern(attributeMappingConfigObj.optString("lanvirio.saml.REGEX_PATTERN", ""));
            JSONObject customAttributeMapping = attributeMappingConfigObj.optJSONObject("lanvirio.saml.CUSTOM_ATTRIBUTE_MAPPING");
            HashMap<String, String> customAttributeMappings = new HashMap<>();
            if (customAttributeMapping != null) {
                Iterator<String> keySet = customAttributeMapping.keys();
                while (keySet.hasNext()) {
                    String customAttribute = keySet.next();
                    if (StringUtils.isNotBlank(customAttributeMapping.getString(customAttribute))) {
                        customAttributeMappings.put(customAttribute, customAttributeMapping.getString(customAttribute));
                    }
                }
            }
            idpConfig.setCustomAttributeMapping(customAttributeMappings);

            log.debug("IDP Config :  {} ", idpConfig);
        } catch (Exception e) {
            log.error("An error occurred while inserting Attribute Mapping object", e);
        }
    }

    /**
     * @param idpConfig                 IDP Config Object
     * @param groupMappingConfigObj     Group Mapping Config Profile JSON Object
     * @param defaultDirectory          Default Directory Name
     * @param defaultGroup              Default Groups
     */
    public static void insertGroupMappingConfig(IDPConfig idpConfig, JSONObject groupMappingConfigObj, String defaultDirectory, List<String> defaultGroup) {
        log.debug("Inserting Group Mapping configuration object into IDP Config");
        try {
            idpConfig.setDefaultDirectory(groupMappingConfigObj.optString("lanvirio.saml.DEFAULT_DIRECTORY", defaultDirectory));
            idpConfig.setRoleAttribute(groupMappingConfigObj.optString("lanvirio.saml.ROLE_ATTRIBUTE", ""));
            idpConfig.setCreateUsersIfRoleMapped(groupMappingConfigObj.optBoolean("lanvirio.saml.CREATE_USER_IF_ROLE_MAPPED", false));
            idpConfig.setUpdateUserOnlyIfRoleMapped(groupMappingConfigObj.optBoolean("lanvirio.saml.UPDATE_USER_ONLY_IF_ROLEMAPPED", false));
            idpConfig.setKeepExistingUserRoles(groupMappingConfigObj.optBoolean("lanvirio.saml.KEEP_EXISTING_USER_ROLES", Boolean.TRUE));
            List<String> defaultGroupsList = new ArrayList<>();
            try {
                JSONArray defaultGroups = groupMappingConfigObj.optJSONArray("lanvirio.saml.DEFAULT_GROUP");
                if (defaultGroups != null) {
                    for (int i = 0; i < defaultGroups.length(); i++) {
                        defaultGroupsList.add(defaultGroups.getString(i));
                    }
                }
                idpConfig.setDefaultGroups(defaultGroupsList.isEmpty() ? defaultGroup : defaultGroupsList);
            } catch (Exception e) {
                String defaultGroups = groupMappingConfigObj.optString("lanvirio.saml.DEFAULT_GROUP");
                defaultGroupsList = Arrays.asList(defaultGroups.split(","));
                idpConfig.setDefaultGroups(defaultGroupsList.isEmpty() ? defaultGroup : defaultGroupsList);
            }
            JSONObject groupMapping = groupMappingConfigObj.optJSONObject("lanvirio.saml.ROLE_MAPPING");
            HashMap<String, String> roleMapping = new HashMap<>();
            if (groupMapping != null) {
                Iterator<String> crowdGroups = groupMapping.keys();
                while (crowdGroups.hasNext()) {
                    String crowdGroup = crowdGroups.next();
                    if (StringUtils.isNotBlank(groupMapping.getString(crowdGroup))) {
                        roleMapping.put(crowdGroup, groupMapping.getString(crowdGroup));
                    }
                }
            }
            idpConfig.setRoleMapping(roleMapping);
            idpConfig.setRestrictUserCreation(groupMappingConfigObj.optBoolean("lanvirio.saml.RESTRICT_USER_CREATION", false));
            idpConfig.setEnableDefaultGroupsFor(groupMappingConfigObj.optString("lanvirio.saml.ENABLE_DEFAULT_GROUPS_FOR", "newUsers"));
            idpConfig.setOnTheFlyGroupCreation(groupMappingConfigObj.optBoolean("lanvirio.saml.ON_THE_FLY_GROUP_MAPPING", false));
            idpConfig.setOnTheFlyAssignNewGroupsOnly(groupMappingConfigObj.optBoolean("lanvirio.saml.ON_THE_FLY_ASSIGN_NEW_GROUPS_ONLY", Boolean.TRUE));
            idpConfig.setCreateNewGroups(groupMappingConfigObj.optBoolean("lanvirio.saml.ON_THE_FLY_CREATE_NEW_GROUPS", Boolean.TRUE));
            idpConfig.setApplicationGroupEnrollment(groupMappingConfigObj.optBoolean("lanvirio.saml.APPLICATION_GROUP_ENROLLMENT", false));
            JSONArray doNotRemoveGroups = groupMappingConfigObj.optJSONArray("lanvirio.saml.ON_THE_FLY_DO_NOT_REMOVE_GROUPS");
            List<String> doNotRemoveGroupsList = new ArrayList<>();
            if (doNotRemoveGroups != null) {
                for (int i = 0; i < doNotRemoveGroups.length(); i++) {
                    doNotRemoveGroupsList.add(doNotRemoveGroups.getString(i));
                }
            }
            idpConfig.setOnTheFlyDoNotRemoveGroups(doNotRemoveGroupsList);
            idpConfig.setGroupRegexPatternEnabled(groupMappingConfigObj.optBoolean("lanvirio.saml.REGEX_FOR_GROUPS_ENABLED", Boolean.FALSE));
            idpConfig.setOnTheFlyFilterIDPGroupsOption(groupMappingConfigObj.optString("lanvirio.saml.ON_THE_FLY_FILTER_IDP_GROUPS_OPTION", "None"));
            idpConfig.setOnTheFlyFilterIDPGroupsKey(groupMappingConfigObj.optString("lanvirio.saml.ON_THE_FLY_FILTER_IDP_GROUPS_KEY", ""));
            idpConfig.setRegexPatternForGroup(groupMappingConfigObj.optString("lanvirio.saml.REGEX_PATTERN_FOR_GROUPS", ""));
            idpConfig.setRegexGroups(groupMappingConfigObj.optString("lanvirio.saml.REGEX_GROUPS", ""));
            idpConfig.setTestRegex(groupMappingConfigObj.optString("lanvirio.saml.TEXT_REGEX_FOR_GROUPS", ""));

            log.debug("IDP Config :  {} ", idpConfig);
        } catch (Exception e) {
            log.error("An error occurred while interacting Group Mapping object", e);
        }
    }

    /**
     * @param idpConfig                     IDP Config Object
     * @param importMetadataConfigObj       Import Metadata configuration JSON Object
     */
    public static void insertImportMetadataConfig(IDPConfig idpConfig, JSONObject importMetadataConfigObj) {
        log.debug("Inserting Import Metadata configuration object into IDP Config");
        if (importMetadataConfigObj != null) {
            idpConfig.setMetadataUrl(importMetadataConfigObj.optString("lanvirio.saml.INPUT_METADATA_URL", ""));
            idpConfig.setRefreshMetadata(importMetadataConfigObj.optBoolean("lanvirio.saml.REFRESH_METADATA", false));
            idpConfig.setRefreshInterval(importMetadataConfigObj.optString("lanvirio.saml.METADATA_REFRESH_INTERVAL", "hourly"));
            idpConfig.setCustomRefreshInterval(importMetadataConfigObj.optInt("lanvirio.saml.CUSTOM_REFRESH_INTERVAL", 60));
            idpConfig.setCustomRefreshIntervalUnit(importMetadataConfigObj.optString("lanvirio.saml.CUSTOM_REFRESH_INTERVAL_UNIT", "minutes"));
        } else {
            idpConfig.setMetadataUrl("");
            idpConfig.setRefreshMetadata(Boolean.FALSE);
            idpConfig.setRefreshInterval("hourly");
            idpConfig.setCustomRefreshInterval(60);
            idpConfig.setCustomRefreshIntervalUnit("minutes");
        }

        log.debug("IDP Config :  {} ", idpConfig);
    }

    /**
     * @param request       HTTP Servlet Request Object
     * @param response      HTTP Servlet Response Object
     * @param successMessage Success Message
     * @param errorMessage   Error Message
     * @return (HashMap) Parameter of HashMap Object
     */
    public HashMap<String, Object> initializeDefaultConfig(HttpServletRequest request, HttpServletResponse response, String successMessage, String errorMessage) {
        HashMap<String, Object> context = new HashMap<>();
        context.put("message", successMessage);
        context.put("errorMessage", errorMessage);
        context.put("xsrfToken", this.xsrfTokenAccessor.getXsrfToken(request, response, true));
        context.put("contextPath", this.pluginSettingsService.getContextPath());
        context.put("baseUrl", this.pluginSettingsService.getBaseUrl());
        context.put("pluginSettingsService", pluginSettingsService);
        return context;
    }

    /**
     * @param request  HTTP Servlet Request Object
     * @param response HTTP Servlet Response Object
     * @return (Boolean) true for a POST whose atl_token is the session's form token
     */
    public boolean isValidXsrfToken(HttpServletRequest request, HttpServletResponse response) {
        String token = this.xsrfTokenAccessor.getXsrfToken(request, response, false);
        return "POST".equals(request.getMethod()) && token != null && token.equals(request.getParameter("atl_token"));
    }

    /**
     * @param timeDelay          Time Delay
     * @param disableDefaultLogin Disable Default Login Flow
     * @param enableBackdoor     Enable Backdoor Login
     * @param loginButtonText    Login button text
     * @param relayState         Relay State
     * @param loginTemplate      Login Template
     * @param autoActivateUser   Add User as Active
     * @param enableSAMLSSO      SAML SSO Login Flow
     * @param restrictBackdoor   Restrict Backdoor Login
     * @param backdoorGroupsList Backdoor Groups List
     * @param enableErrorMsgTemplate Enable Error Message Template
     * @param errorMsgTemplate Error Message Template
     */
    public void saveSigninSettings(String timeDelay, Boolean disableDefaultLogin, Boolean enableBackdoor, String loginButtonText, String relayState, String loginTemplate, Boolean autoActivateUser, Boolean enableSAMLSSO, Boolean restrictBackdoor, List<String> backdoorGroupsList, Boolean enableErrorMsgTemplate, String errorMsgTemplate, String backdoorKey, String backdoorValue) {
        log.debug("saveAttributeMapping Saving Attribute Mapping: "
                + "disableDefaultLogin: " + disableDefaultLogin +
                ", enableBackdoor: " + enableBackdoor + ", LoginButtonText: "
                + loginButtonText + "autoActivateUser: " + autoActivateUser + "timeDelay: " + timeDelay);
        pluginSettingsService.setDefaultLoginDisabled(BooleanUtils.toBoolean(disableDefaultLogin));
        pluginSettingsService.setAutoActivateUser(BooleanUtils.toBoolean(autoActivateUser));
        pluginSettingsService.setTimeDelay(timeDelay);
        pluginSettingsService.setEnableErrorMsgTemplate(BooleanUtils.toBoolean(enableErrorMsgTemplate));
        pluginSettingsService.setBackdoorEnabled(BooleanUtils.toBoolean(enableBackdoor));
        pluginSettingsService.setLoginButtonText(loginButtonText);
        pluginSettingsService.setRelayState(relayState);
        pluginSettingsService.setLoginTemplate(loginTemplate);
        pluginSettingsService.setRestrictBackdoor(restrictBackdoor);
        pluginSettingsService.setBackdoorGroups(backdoorGroupsList);
        pluginSettingsService.setErrorMsgTemplate(errorMsgTemplate);
        pluginSettingsService.setEnableSAMLSSO(enableSAMLSSO);
        pluginSettingsService.setBackdoorKey(backdoorKey);
        pluginSettingsService.setBackdoorValue(backdoorValue);
    }

    public void replaceOldSettingsWithNew(String idpID, String idpName) {
        log.debug("replaceOldSettingsWithNew Called");
        if (pluginSettingsService.getIdPList().size() == 0) {
        }
    }

    /**
     * @param idpID                 IDP ID
     * @param usernameAttr          Username Attribute
     * @param emailAttr             Email Attribute
     * @param fullNameAttr          Full Name Attribute
     * @param firstNameAttribute    First Name Attribute
     * @param lastNameAttribute     Last Name Attribute
     * @param keepExistingUserAttributes   Keep Existing User Attributes
     * @param loginUserAttribute     Login User Attribute
     * @param regexPatternEnabled      Regex Pattern Enabled
     * @param regexPattern              Regex Pattern
     * @param customAttributeMapping     Custom Attribute Mapping
     */
    public void saveAttributeMapping(String idpID, String usernameAttr, String emailAttr,
                                     String fullNameAttr, String firstNameAttribute, String lastNameAttribute, Boolean keepExistingUserAttributes,
                                     String loginUserAttribute, Boolean regexPatternEnabled, String regexPattern, HashMap<String, String> customAttributeMapping) {
        log.info("Saving Attribute Mapping Configuration");
        log.debug("saveAttributeMapping Saving Attribute Mapping: " +
                "UsernameAttr: " + usernameAttr +
                ", EmailAttr: " + emailAttr +
                ", NameAttr: " + fullNameAttr +
                ", useSeparateName: " +
                ", firstName: " + firstNameAttribute +
                ", lastName: " + lastNameAttribute + "keepExistingUserAttributes "
                + keepExistingUserAttributes + " loginUserAttribute : " +
                loginUserAttribute + " regexPatternEnabled : " + regexPatternEnabled + " regexPattern : "
                + regexPattern + " Custom attributes : " + customAttributeMapping);

        if (StringUtils.equals(idpID, "lanvirio.saml.DEFAULT_IDP_ID")) {
                pluginSettingsService.setUsernameAttribute(usernameAttr);
                pluginSettingsService.setEmailAttribute(emailAttr);
                pluginSettingsService.setFirstNameAttribute(firstNameAttribute);
                pluginSettingsService.setLastNameAttribute(lastNameAttribute);
                pluginSettingsService.setFullNameAttribute(fullNameAttr);
                pluginSettingsService.setKeepExistingUserAttributes(keepExistingUserAttributes);
                pluginSettingsService.setLoginUserAttribute(loginUserAttribute);
                pluginSettingsService.setRegexPatternEnabled(regexPatternEnabled);
                pluginSettingsService.setRegexPattern(regexPattern);
                pluginSettingsService.setCustomAttributeMapping(customAttributeMapping);
        } else {
            JSONObject attributeConfig = constructAttributeConfig(usernameAttr, emailAttr, fullNameAttr, firstNameAttribute, lastNameAttribute, keepExistingUserAttributes, loginUserAttribute, regexPatternEnabled, regexPattern, customAttributeMapping);
            pluginSettingsService.setAttributeMappingConfig(attributeConfig, idpID);
        }
    }

    private JSONObject constructAttributeConfig(String usernameAttribute, String emailAttribute, String fullNameAttribute, String firstNameAttribute, String lastNameAttribute, Boolean keepExistingUserAttributes, String loginUserAttribute, Boolean regexPatternEnabled, String regexPattern, HashMap<String, String> customAttributeMapping) {
        log.debug("saveAttributeMapping Saving Attribute Mapping: " +
                "UsernameAttr: " + usernameAttribute +
                ", EmailAttr: " + emailAttribute +
                ", NameAttr: " + fullNameAttribute +
                ", useSeparateName: " +
                ", firstName: " + firstNameAttribute +
                ", lastName: " + lastNameAttribute + "keepExistingUserAttributes "
                + keepExistingUserAttributes + " loginUserAttribute : " +
                loginUserAttribute + " regexPatternEnabled : " + regexPatternEnabled + " regexPattern : "
                + regexPattern + " Custom attributes : " + customAttributeMapping);
        JSONObject attributeMappingConfigObj = new JSONObject();
        try {
            attributeMappingConfigObj.put("lanvirio.saml.USERNAME_ATTRIBUTE", StringUtils.defaultIfBlank(usernameAttribute, "NameID"));
            attributeMappingConfigObj.put("lanvirio.saml.EMAIL_ATTRIBUTE", StringUtils.defaultIfBlank(emailAttribute, "NameID"));
            attributeMappingConfigObj.put("lanvirio.saml.FULL_NAME_ATTRIBUTE", StringUtils.defaultIfBlank(fullNameAttribute, ""));
            attributeMappingConfigObj.put("lanvirio.saml.FIRST_NAME_ATTRIBUTE", StringUtils.defaultIfBlank(firstNameAttribute, ""));
            attributeMappingConfigObj.put("lanvirio.saml.LAST_NAME_ATTRIBUTE", StringUtils.defaultIfBlank(lastNameAttribute, ""));
            attributeMappingConfigObj.put("lanvirio.saml.KEEP_EXISTING_ATTRIBUTE", BooleanUtils.toBooleanDefaultIfNull(keepExistingUserAttributes, Boolean.FALSE));
            attributeMappingConfigObj.put("lanvirio.saml.LOGIN_USER_ATTRIBUTE", StringUtils.defaultIfBlank(loginUserAttribute, "username"));
            attributeMappingConfigObj.put("lanvirio.saml.ENABLE_REGEX_PATTERN", BooleanUtils.toBooleanDefaultIfNull(regexPatternEnabled, false));
            attributeMappingConfigObj.put("lanvirio.saml.REGEX_PATTERN", StringUtils.defaultIfBlank(regexPattern, ""));
            JSONObject custom_attributeObj = new JSONObject();
            if (customAttributeMapping != null) {
                for (String keySet : customAttributeMapping.keySet()) {
                    custom_attributeObj.putOpt(keySet, customAttributeMapping.get(keySet));
                }
            }
            attributeMappingConfigObj.put("lanvirio.saml.CUSTOM_ATTRIBUTE_MAPPING", custom_attributeObj);
        } catch (Exception e) {
            log.error("An error occurred while initializing attribute mapping configurations", e);
        }
        return attributeMappingConfigObj;
    }

    /**
     * @param settings PluginSettingsService Object
     * @param key       LanviRio License Key
     * @return (Boolean) License key verification response
     */
    public Boolean verifyLicense(PluginSettingsService settings, String key) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("customerKey", settings.getCustomerID());
            jsonObject.put("code", key);
            jsonObject.put("isActive", false);
            JSONObject baseUrl = new JSONObject();
            baseUrl.put("field1", settings.getSpBaseUrl());
            jsonObject.put("additionalFields", baseUrl);
            String json = jsonObject.toString();
            String response = HttpUtils.sendPostRequest(PluginLicenseService.VENDOR_URL + "/moas/api/backupcode/verify", json, "application/json", getAuthorizationHeaders(Long.valueOf(settings.getCustomerID()), settings.getCustomerAPIKey()));
            log.debug("Verify license response: " + response);
            if (PluginUtils.isJSONString(response)) {
                JSONObject responseJson = new JSONObject(response);
                String statusNode = responseJson.getString("status");
                log.debug(" statusNode : " + statusNode);
                if (StringUtils.equalsIgnoreCase(statusNode.toString(), "success")) {
                    getLicencedUsers(settings);
                    settings.setCustomerLicenseKey(key);
                    settings.setLicenseVerified(Boolean.TRUE);
                    return true;
                }
                return false;
            } else {
                log.debug("Please contact support. Response String: " + response);
                return false;
            }
        } catch (Exception e) {
            log.error("An error occurred while verifying license key", e);
            return false;
        }
    }

    /**
     * @param customerId     Customer Id
     * @param apiKey        Customer API Key
     * @return              (HashMap) Authorization Headers
     */
    public static HashMap<String, String> getAuthorizationHeaders(Long customerId, String apiKey) {
        HashMap<String, String> headers = new HashMap<>();
        Long timestamp = System.currentTimeMillis();
        String stringToHash = String.valueOf(customerId) + String.valueOf(timestamp) + apiKey;
        String hashValue = DigestUtils.sha512Hex(stringToHash);
        headers.put("Customer-Key", String.valueOf(customerId));
        headers.put("Timestamp", String.valueOf(timestamp));
        headers.put("Authorization", hashValue);
        return headers;
    }

    /**
     * @param settings PluginSettingsService Object
     */
    public void getLicencedUsers(PluginSettingsService settings) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("customerId", settings.getCustomerID());
            jsonObject.put("applicationName", "crowd_saml_sso_premium_plan");
            String json = jsonObject.toString();
            String response = HttpUtils.sendPostRequest(PluginLicenseService.VENDOR_URL + "/moas/rest/customer/license", json, "application/json", getAuthorizationHeaders(Long.valueOf(settings.getCustomerID()), settings.getCustomerAPIKey()));
            log.debug("check customer license response: " + response);
            if (PluginUtils.isJSONString(response)) {
                JSONObject responseJson = new JSONObject(response);
                String statusNode = responseJson.getString("status");
                if (StringUtils.equalsIgnoreCase(statusNode.toString(), "success")) {
                    if (responseJson.has("licenseType")) {
                        settings.setLicenseType(responseJson.getString("licenseType"));
                    }
                    if (responseJson.has("licenseExpiry")) {
                        settings.setLicenseExpireDate(responseJson.getString("licenseExpiry"));
                    }
                    if (responseJson.has("noOfUsers")) {
                        String noOfUsers = responseJson.getString("noOfUsers");
                        Integer licensedUsers = Integer.valueOf(noOfUsers);
                        log.debug("no of license in user = " + licensedUsers);
                        if (licensedUsers > 0) {
                            settings.setLicencedUsers(licensedUsers);
                            return;
                        }
                    }
                }
            }
            log.error("Please contact support. Response String: " + response);
            throw new MoPluginException(MoPluginException.PluginErrorCode.UNKNOWN, response, null);

        } catch (Exception e) {
            log.error("an error occurred while getting licensed users", e);
            throw new MoPluginException(MoPluginException.PluginErrorCode.UNKNOWN, "", e);
        }
    }

    /**
     * Deactivate the license and remove the customer account
     */
    public void deactivateAndRemoveCustomerAccount() {
        try {
            log.debug("getLicenseVerified = " + pluginSettingsService.getLicenseVerified());
            if (pluginSettingsService.getLicenseVerified()) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("code", pluginSettingsService.getCustomerLicenseKey());
                jsonObject.put("customerKey", pluginSettingsService.getCustomerID());
                JSONObject additionalFields = new JSONObject();
                additionalFields.put("field1", pluginSettingsService.getSpBaseUrl());
                jsonObject.put("additionalFields", additionalFields);
                String json = jsonObject.toString();
                String response = HttpUtils.sendPostRequest(PluginLicenseService.VENDOR_URL + "/moas/api/backupcode/updatestatus", json, "application/json", getAuthorizationHeaders(Long.valueOf(pluginSettingsService.getCustomerID()), pluginSettingsService.getCustomerAPIKey()));
                log.debug("Deactivate license response: " + response);
            }
            pluginSettingsService.removeCustomerAccount();
        } catch (Exception e) {
            log.error("An error occurred while deactivating the license.", e);
            pluginSettingsService.removeCustomerAccount();
        }
    }

    /**
     * @param pluginConfigurations      App Configuration File Content
     */
    public void importConfigurations(String pluginConfigurations) {
        log.debug("Importing app's configuration from config file");
        try {
            log.debug("importConfigurations :  pluginConfigurations  = " + pluginConfigurations);
            new JSONObject(pluginConfigurations);
            stopAllSchedulers();
            pluginSettingsService.clearOldConfiguration();
            pluginSettingsService.clearPluginSettings();
            moPluginConfigurationsHandler.importPluginConfigurations(pluginConfigurations);
        } catch (JSONException e) {
            log.error(e.getMessage());
            throw new MoPluginException(MoPluginException.PluginErrorCode.SAVING_DETAILS, "Invalid file uploaded");
        } catch (Exception e) {
            log.error(e.getMessage());
            throw new MoPluginException(MoPluginException.PluginErrorCode.SAVING_DETAILS, "An error occurred while saving the configuration.");
        }
    }

    public void stopAllSchedulers() {
        log.debug("Stopping metadata schedulers ");
        ArrayList<String> idpList = pluginSettingsService.getIdPList();
        for (String idp : idpList) {
            metadataRefreshScheduler.unscheduleJob(idp);
        }
        metadataRefreshScheduler.unscheduleJob("lanvirio.saml.DEFAULT_IDP_ID");
    }

    @Generated
    public PluginConfigHandler(XsrfTokenAccessor xsrfTokenAccessor, PluginSettingsService pluginSettingsService, MetadataRefreshScheduler metadataRefreshScheduler, MoPluginConfigurationsHandler moPluginConfigurationsHandler) {
        this.xsrfTokenAccessor = xsrfTokenAccessor;
        this.pluginSettingsService = pluginSettingsService;
        this.metadataRefreshScheduler = metadataRefreshScheduler;
        this.moPluginConfigurationsHandler = moPluginConfigurationsHandler;
    }
}
