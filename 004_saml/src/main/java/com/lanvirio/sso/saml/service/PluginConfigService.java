package com.lanvirio.sso.saml.service;

import com.atlassian.json.jsonorg.JSONObject;
import com.lanvirio.sso.saml.exception.PluginException;
import com.lanvirio.sso.saml.handler.PluginConfigHandler;
import com.lanvirio.sso.saml.Customer;
import com.lanvirio.sso.saml.model.IDPConfig;
import com.lanvirio.sso.saml.model.IDPMetadata;
import com.lanvirio.sso.saml.scheduler.MetadataRefreshScheduler;
import com.lanvirio.sso.saml.utils.HttpUtils;
import com.lanvirio.sso.saml.utils.SAMLUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Writes plugin settings through PluginSettingsService. The ID "lanvirio.saml.DEFAULT_IDP_ID" is
 * kept in the flat single-IDP settings, and any other ID is kept as per-IDP JSON entries. The
 * save, build and copy methods all branch on this same string.
 */
@RequiredArgsConstructor
@Slf4j
public class PluginConfigService {
    private final PluginSettingsService pluginSettingsService;
    private final PluginMetadataService pluginMetadataService;
    /** Set by the configuration once the scheduler, which needs this service, is built. */
    @Setter
    private MetadataRefreshScheduler metadataRefreshScheduler;


    /**
     * Builds a map with the status messages, the trial flag and the settings service
     *
     * @param successMessage successMessage
     * @param errorMessage   errorMessage
     * @param isTrialLicense isTrialLicense
     * @return HashMap
     */
    public HashMap<String, Object> initializeConfig(String successMessage, String errorMessage, Boolean isTrialLicense) {
        HashMap<String, Object> config = new HashMap<>();
        config.put("successMessage", successMessage);
        config.put("errorMessage", errorMessage);
        config.put("isTrialLicense", isTrialLicense);
        config.put("pluginSettingsService", pluginSettingsService);
        return config;
    }


    /**
     * Saves the configuration of an IDP
     *
     * @param idpID                    IDP ID of the IDP
     * @param idpName                  IDP NAME of the IDP
     * @param idpEntityId              EntityID of the IDP
     * @param ssoBinding               SSO Binding Type (HTTP-POST/HTTP-REDIRECT)
     * @param ssoUrl                   SSO URL of the IdP
     * @param sloBinding               SLO Binding Type
     * @param sloUrl                   SLO URL of the IdP
     * @param x509AllCertificates      All the X.509 Certificates of the IdP
     * @param x509Certificate          X.509 Certificate of the IdP
     * @param signedRequest            Signed Request Option
     * @param nameIdFormat             NameID Format
     * @param inputUrl                 Input URL for fetching metadata
     * @param refreshMetadata          Option to refresh metadata
     * @param refreshInterval          Rate for refreshing metadata
     * @param customRefreshInterval    Custom Refresh Interval
     * @param customRefreshIntervalUnit Custom Refresh Interval Unit
     */
    public void saveIdPConfiguration(String idpID, String idpName, String idpEntityId, String ssoBinding, String ssoUrl, String sloBinding, String sloUrl,
                                     List<String> x509AllCertificates, String x509Certificate, Boolean signedRequest, String nameIdFormat, String inputUrl,
                                     Boolean refreshMetadata, String refreshInterval, Integer customRefreshInterval, String customRefreshIntervalUnit) {

        log.info("Saving IdP Configuration, IdpName: {}", idpName);
        log.debug("idpID :{}, idpEntityId :{}, ssoBinding :{}, ssoUrl :{}, sloBinding{}, sloUrl :{}, x509AllCertificates :{}, x509Certificate :{}, signedRequest :{}, nameIdFormat : {}, Rollover url{}, refreshMetadata : {}, refreshInterval : {}, customRefreshInterval{}, customRefreshIntervalUnit{}",
                idpID, idpEntityId, ssoBinding, ssoUrl, sloBinding, sloUrl, x509AllCertificates, x509Certificate, signedRequest, nameIdFormat, inputUrl, refreshMetadata, refreshInterval, customRefreshInterval, customRefreshIntervalUnit);

        // The default IDP is stored field by field in the flat settings and is never added to the
        // IDP list or IDP map.
        if (StringUtils.equals(idpID, "lanvirio.saml.DEFAULT_IDP_ID")) {
            log.debug("Saving configuration for default IDP");

            pluginSettingsService.setIdpName(idpName);
            pluginSettingsService.setIdpEntityId(idpEntityId);
            pluginSettingsService.setSsoServiceUrl(ssoUrl);
            pluginSettingsService.setSsoBindingType(ssoBinding);
            pluginSettingsService.setSloServiceUrl(sloUrl);
            pluginSettingsService.setSloBindingType(sloBinding);
            // When x509Certificate is null, the first entry of x509AllCertificates becomes the
            // primary certificate, so the list must then hold at least one entry. An empty list
            // leaves the stored certificate list unchanged.
            if (x509Certificate != null) {
                pluginSettingsService.setX509Certificate(x509Certificate);
            } else {
                pluginSettingsService.setX509Certificate(x509AllCertificates.get(0));
            }
            if (!x509AllCertificates.isEmpty()) {
                pluginSettingsService.setAllX509Certificates(x509AllCertificates);
            }
            pluginSettingsService.setSignedRequest(signedRequest);
            pluginSettingsService.setNameIdFormat(nameIdFormat);

            // With refresh on, the URL is trimmed and the given interval is kept. With refresh off
            // (null counts as off), the interval is reset to hourly, 60 minutes, and the URL is
            // stored as given.
            if (BooleanUtils.toBoolean(refreshMetadata)) {
                saveImportMetadata(idpID, StringUtils.trim(inputUrl), refreshMetadata, refreshInterval, customRefreshInterval, customRefreshIntervalUnit);
            } else {
                saveImportMetadata(idpID, inputUrl, false, "hourly", 60, "minutes");

            }

        } else {
            log.debug("Saving configuration for IDP ID {}", idpID);
            //Save IDP config and IDP Map
            JSONObject idpConfigObj = PluginConfigHandler.buildIdpConfigJSON(idpID, idpName, idpEntityId, ssoBinding, ssoUrl, sloBinding, sloUrl, x509AllCertificates, x509Certificate, signedRequest, nameIdFormat, inputUrl, refreshMetadata, refreshInterval, customRefreshInterval, customRefreshIntervalUnit);
            // For non-default IDPs the trimmed URL and the given refresh settings are stored
            // whatever the refresh flag is.
            saveImportMetadata(idpID, StringUtils.trim(inputUrl), refreshMetadata, refreshInterval, customRefreshInterval, customRefreshIntervalUnit);
            HashMap<String, String> idpMap = pluginSettingsService.getIdpMap();
            idpMap.put(idpID, idpName);
            ArrayList<String> idpList = pluginSettingsService.getIdPList();
            // Default mappings are written only the first time an ID joins the list. Saving an
            // existing IDP again keeps its attribute and group mappings.
            if (!idpList.contains(idpID)) {
                saveDefaultAttributeAndGroupMapping(idpID);
                idpList.add(idpID);
            }
            // The map entry is rewritten on every save, so a changed name replaces the old one
            // under the same ID.
            pluginSettingsService.setIdpMap(idpMap);
            pluginSettingsService.setIdPList(idpList);
            log.debug("Updated IDP Map: {} ", pluginSettingsService.getIdpMap().toString());

            pluginSettingsService.setIdpConfig(idpConfigObj, idpID);

        }

        // This reads the configuration back from storage, so it must run after every write above.
        toggleSchedulerService(idpID);
    }


    /**
     * Saves default attribute and role mapping when a new IDP is added
     *
     * @param idpID IDP ID
     */
    public void saveDefaultAttributeAndGroupMapping(String idpID) {
        // The default attribute mapping uses NameID for both username and email, keeps existing
        // user attributes, and copies the global login user attribute.
        saveAttributeMapping(idpID, "NameID", "NameID", StringUtils.EMPTY, StringUtils.EMPTY, StringUtils.EMPTY, true, pluginSettingsService.getLoginUserAttribute(), false, StringUtils.EMPTY, new HashMap<>());
        // The default group mapping reuses the global default groups and directory, applies
        // default groups to "newUsers" only, and sets the IDP group filter to "None".
        saveRoleMapping(idpID, StringUtils.EMPTY, false, true, new HashMap<>(), pluginSettingsService.getDefaultGroups(), false, true, pluginSettingsService.getDefaultDirectory(), "newUsers", false, new ArrayList<>(), true, true, false, false, "None", StringUtils.EMPTY, StringUtils.EMPTY, StringUtils.EMPTY, StringUtils.EMPTY);
    }


    /**
     * Saves configuration required for importing IDP metadata
     *
     * @param idpID                     IDP ID
     * @param inputUrl                  Input Metadata
     * @param refreshMetadata           Refresh Metadata
     * @param refreshInterval           Refresh Rate
     * @param customRefreshInterval     Custom Refresh Interval
     * @param customRefreshIntervalUnit custom Refresh Interval Unit
     */
    public void saveImportMetadata(String idpID, String inputUrl, Boolean refreshMetadata, String refreshInterval, Integer customRefreshInterval, String customRefreshIntervalUnit) {

        log.info("Saving Configuration for Import Metadata");
        log.debug("inputUrl/metadata = {} refreshMetadata = {}refreshInterval = {} customRefreshInterval = {} customRefreshIntervalUnit = {}",
                inputUrl, refreshMetadata, refreshInterval, customRefreshInterval, customRefreshIntervalUnit);
        JSONObject importMetadataObj = PluginConfigHandler.buildImportMetadataJSON(inputUrl, refreshMetadata, refreshInterval, customRefreshInterval, customRefreshIntervalUnit);

        pluginSettingsService.setImportMetadataConfig(importMetadataObj, idpID);

    }

    /**
     * Saves the attribute Mapping Configuration
     *
     * @param idpID                 IDP ID
     * @param usernameAttr          Username Attribute Name
     * @param emailAttr             Email Attribute Name
     * @param fullNameAttr          FullName Attribute Name
     * @param firstNameAttribute    FirstName Attribute Name
     * @param lastNameAttribute     LastName Attribute Name
     * @param keepExistingUserAttributes Keep user attributes on every login
     * @param loginUserAttribute    Attribute for loginName
     * @param regexPatternEnabled   Regex Pattern Enabled
     * @param regexPattern          Regex Pattern
     * @param customAttributeMapping Custom Attributes
     */
    public void saveAttributeMapping(String idpID, String usernameAttr, String emailAttr, String fullNameAttr, String firstNameAttribute, String lastNameAttribute, Boolean keepExistingUserAttributes, String loginUserAttribute, Boolean regexPatternEnabled, String regexPattern,HashMap<String, String> customAttributeMapping) {
        log.info("Saving Attribute Mapping Configuration");
        log.debug("Attribute Mapping: Username Attribute: {}, Email Attribute: {}, Name Attribute: {}, useSeparateName: , First Name Attribute: {}, Last Name Attribute: {} keepExistingUserAttributes {} loginUserAttribute : {} regexPatternEnabled : {} regexPattern : {} Custom attributes : {}",
                usernameAttr, emailAttr, fullNameAttr, firstNameAttribute, lastNameAttribute, keepExistingUserAttributes, loginUserAttribute, regexPatternEnabled, regexPattern, customAttributeMapping);
        // Same split as saveIdPConfiguration: the default IDP goes to the flat settings and any
        // other ID to its own JSON entry.
        if (StringUtils.equals(idpID, "lanvirio.saml.DEFAULT_IDP_ID")) {
            // Save Default IDP Attribute Mapping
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
            // Save Attribute Mapping for the particular IDP
            JSONObject attributeConfig = PluginConfigHandler.buildAttributeConfigJSON(usernameAttr, emailAttr, fullNameAttr, firstNameAttribute, lastNameAttribute, keepExistingUserAttributes, loginUserAttribute, regexPatternEnabled, regexPattern,customAttributeMapping);
            pluginSettingsService.setAttributeMappingConfig(attributeConfig, idpID);
        }
    }


    /**
     * Saves the Role Mapping Configuration
     *
     * @param idpID                     IDP ID
     * @param roleAttribute             Role Attribute Name
     * @param createUsersIfRoleMapped   create Users If Role Mapped
     * @param keepExistingUserRoles     Keep Existing Roles
     * @param roleMapping               Role Mapping
     * @param defaultGroups             Default Groups for the user
     * @param restrictUserCreation      Restrict User Creation to specific groups
     * @param updateUserOnlyIfRoleMapped Update User Only If Role Mapped
     * @param defaultDirectory          Default Directory
     * @param enableDefaultGroupsFor    Enable Default Groups For
     * @param onTheFlyGroupCreation     On the Fly Group Creation
     * @param onTheFlyDoNotRemoveGroups On the Fly Do Not Remove Groups
     * @param createNewGroups           Create New Groups
     * @param onTheFlyAssignNewGroupsOnly On the Fly Assign New Groups Only
     * @param applicationGroupEnrollment Application Group Enrollment
     * @param groupRegexPatternEnabled  Group Regex Pattern
     */
    public void saveRoleMapping(String idpID, String roleAttribute, Boolean createUsersIfRoleMapped, Boolean keepExistingUserRoles,
                                HashMap<String, String> roleMapping, List<String> defaultGroups, Boolean restrictUserCreation, Boolean updateUserOnlyIfRoleMapped, String defaultDirectory, String enableDefaultGroupsFor, Boolean onTheFlyGroupCreation,
                                List<String> onTheFlyDoNotRemoveGroups, Boolean createNewGroups, Boolean onTheFlyAssignNewGroupsOnly, Boolean applicationGroupEnrollment,
                                Boolean groupRegexPatternEnabled, String onTheFlyFilterIDPGroupsOption, String onTheFlyFilterIDPGroupsKey, String regexPatternForGroup, String regexGroups, String testRegex) {
        log.info("Saving Group Mapping Configuration ");
        log.debug("roleAttribute = {} createUsersIfRoleMapped = {} keepExistingUserRoles = {} roleMapping = {} defaultGroups = {} restrictUserCreation = {} updateUserOnlyIfRoleMapped = {}" +
                        "defaultDirectory = {} enableDefaultGroupsFor = {},onTheFlyGroupCreation = {}, onTheFlyDoNotRemoveGroups = {}, createNewGroups={}, onTheFlyAssignNewGroupsOnly = {}, applicationGroupEnrollment = {} groupRegexPatternEnabled {} onTheFlyFilterIDPGroupsOption ={} onTheFlyFilterIDPGroupsKey ={} regexPatternForGroup ={} regexGroups ={} testRegex ={}",
                roleAttribute, createUsersIfRoleMapped, keepExistingUserRoles, roleMapping, defaultGroups, restrictUserCreation, updateUserOnlyIfRoleMapped,
                defaultDirectory, enableDefaultGroupsFor, onTheFlyGroupCreation, onTheFlyDoNotRemoveGroups, createNewGroups, onTheFlyAssignNewGroupsOnly, applicationGroupEnrollment,
                groupRegexPatternEnabled, onTheFlyFilterIDPGroupsOption, onTheFlyFilterIDPGroupsKey, regexPatternForGroup, regexGroups, testRegex);
        if (StringUtils.equals(idpID, "lanvirio.saml.DEFAULT_IDP_ID")) {

            // Save Default IDP Group and Role Mapping
            pluginSettingsService.setRoleAttribute(roleAttribute);
            // BooleanUtils.toBoolean turns null into false, so a missing flag is stored as false.
            pluginSettingsService.setCreateUsersIfRoleMapped(BooleanUtils.toBoolean(createUsersIfRoleMapped));
            pluginSettingsService.setKeepExistingUserRoles(BooleanUtils.toBoolean(keepExistingUserRoles));
            pluginSettingsService.setRoleMapping(roleMapping);
            pluginSettingsService.setRestrictUserCreation(restrictUserCreation);
            pluginSettingsService.setEnableDefaultGroupsFor(enableDefaultGroupsFor);
            pluginSettingsService.setUpdateUserOnlyIfRoleMapped(updateUserOnlyIfRoleMapped);
            pluginSettingsService.setOnTheFlyGroupCreation(onTheFlyGroupCreation);
            pluginSettingsService.setApplicationGroupEnrollment(applicationGroupEnrollment);
            // These three options are written only while on-the-fly group creation is on.
            // Otherwise their earlier stored values stay as they were.
            if(BooleanUtils.toBoolean(onTheFlyGroupCreation)){
                pluginSettingsService.setCreateNewGroups(createNewGroups);
                pluginSettingsService.setOnTheFlyDoNotRemoveGroups(onTheFlyDoNotRemoveGroups);
                pluginSettingsService.setOnTheFlyAssignNewGroupsOnly(onTheFlyAssignNewGroupsOnly);
            }
            // Default groups are written only when user creation is not restricted and users are
            // not limited to those with a mapped role. In every other case the previously stored
            // default groups remain.
            if (!BooleanUtils.toBoolean(restrictUserCreation)) {
                pluginSettingsService.setCreateUsersIfRoleMapped(BooleanUtils.toBoolean(createUsersIfRoleMapped));
                if (!BooleanUtils.toBoolean(createUsersIfRoleMapped)) {
                    pluginSettingsService.setDefaultGroups(defaultGroups);
                }
            }
            pluginSettingsService.setDefaultDirectory(defaultDirectory);
            pluginSettingsService.setGroupRegexPatternEnabled(groupRegexPatternEnabled);
            pluginSettingsService.setOnTheFlyFilterIDPGroupsOption(onTheFlyFilterIDPGroupsOption);
            pluginSettingsService.setOnTheFlyFilterIDPGroupsKey(onTheFlyFilterIDPGroupsKey);
            pluginSettingsService.setRegexPatternForGroup(regexPatternForGroup);
            pluginSettingsService.setRegexGroups(regexGroups);
            pluginSettingsService.setTestRegex(testRegex);

        } else {

            // Save Group Mapping for the particular IDP
            JSONObject groupMappingObject = PluginConfigHandler.buildGroupMappingConfigJSON(roleAttribute, createUsersIfRoleMapped, keepExistingUserRoles, roleMapping, defaultGroups, restrictUserCreation, enableDefaultGroupsFor, defaultDirectory, updateUserOnlyIfRoleMapped, onTheFlyGroupCreation, onTheFlyDoNotRemoveGroups, createNewGroups, onTheFlyAssignNewGroupsOnly, applicationGroupEnrollment, groupRegexPatternEnabled, onTheFlyFilterIDPGroupsOption, onTheFlyFilterIDPGroupsKey, regexPatternForGroup, regexGroups, testRegex);
            log.debug("[saveRoleMapping] Group Mapping Config {}", groupMappingObject);
            pluginSettingsService.setGroupMappingConfig(groupMappingObject, idpID);
        }
    }


    /**
     * Saves the customer details
     *
     * @param customer Customer
     */
    public void saveCustomerDetails(Customer customer) {
        log.debug("Saving customer details {}", customer.toString());
        // The customer ID must be non-null, because it is stored through toString().
        pluginSettingsService.setCustomerId(customer.getCustomerId().toString());
        pluginSettingsService.setCustomerEmail(customer.getEmail());
        pluginSettingsService.setCustomerAPIKey(customer.getApiKey());
        pluginSettingsService.setCustomerTokenKey(customer.getTokenKey());
    }


    /**
     * Saves the SP signing and encryption options
     *
     * @param signing    Whether signing is enabled
     * @param encryption Whether encryption is enabled
     */
    public void saveSPCertificates(Boolean signing, Boolean encryption) {
        log.debug("Saving SPCertificates Saving SP Info, Signing: {}, Encryption: {}", signing, encryption);
        pluginSettingsService.setSigning(signing);
        pluginSettingsService.setEncryption(encryption);
    }

    /**
     * Saves the generated certificates
     *
     * @param publicCertificate  Public Certificate for the SP
     * @param privateCertificate Private Certificate for the SP
     */
    public void saveSPCertificates(String publicCertificate, String privateCertificate) {
        log.debug("saveSPCertificates Saving certificates " + publicCertificate);
        pluginSettingsService.setPublicSPCertificate(SAMLUtils.serializePublicCertificate(publicCertificate));
        pluginSettingsService.setPrivateSPCertificate(SAMLUtils.serializePrivateCertificate(privateCertificate));
        // The expiry is stored as the string under the "Valid To" key of the certificate info map.
        // The cast requires that value to be a String.
        pluginSettingsService.setSPCertExpireOn((String) SAMLUtils.getCertificateInfo(publicCertificate).get("Valid To"));
    }

    public void saveSPConfiguration(String spBaseUrl, String spEntityId) {
        log.debug("Saving SPConfiguration Saving SP Info, SPBaseUrl: {}, SPEntityID: {}", spBaseUrl, spEntityId);
        pluginSettingsService.setSpBaseUrl(spBaseUrl);
        pluginSettingsService.setSpEntityId(spEntityId);

    }

    /**
     * Saves Advanced Configuration
     *
     * @param secretCode Secret Key
     */
    public void saveAdvancedConfiguration(String secretCode) {
        log.debug("Saving Advanced Configuration");
        pluginSettingsService.setSecretKey(secretCode);
    }

    public void saveSigninSettings(String timeDelay, Boolean disableDefaultLogin, Boolean enableBackdoor, String loginButtonText,
                                   String relayState, String loginTemplate, Boolean autoActivateUser,Boolean enableSAMLSSO,Boolean restrictBackdoor, List<String> backdoorGroupsList,Boolean enableErrorMsgTemplate,String errorMsgTemplate) {
        log.debug("Saving AttributeMapping Saving Attribute Mapping: disableDefaultLogin: {}, enableBackdoor: {}, LoginButtonText: {}" + "autoActivateUser: {}" + "timeDelay: {}", disableDefaultLogin, enableBackdoor, loginButtonText, autoActivateUser, timeDelay);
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
    }

    /**
     * Copies the stored single IDP settings to the given IDP when no IDP list exists yet
     *
     * @param idpID   IDP ID
     * @param idpName IDP NAME
     */
    public void replaceOldSettingsWithNew(String idpID, String idpName) {
        // This copies data only while the IDP list is empty, so once any IDP is listed the call
        // does nothing.
        log.debug("Replacing old configuration with new");
        if (pluginSettingsService.getIdPList().isEmpty() ) {
            // This call must come before the two mapping saves. For a new ID it writes the default
            // attribute and group mappings, and the next two lines then replace those with the
            // copied values.
            saveIdPConfiguration(idpID, idpName, pluginSettingsService.getIdpEntityId(), pluginSettingsService.getSsoBindingType(), pluginSettingsService.getSsoServiceUrl(), pluginSettingsService.getSloBindingType(), pluginSettingsService.getSloServiceUrl(), (List) pluginSettingsService.getAllX509Certificates(), pluginSettingsService.getX509Certificate(), pluginSettingsService.getSignedRequest(), pluginSettingsService.getNameIdFormat(), pluginSettingsService.getInputMetadataUrl(), pluginSettingsService.getRefreshMetadata(), pluginSettingsService.getRefreshInterval(), pluginSettingsService.getCustomRefreshInterval(), pluginSettingsService.getCustomRefreshIntervalUnit());
            saveAttributeMapping(idpID, pluginSettingsService.getUsernameAttribute(), pluginSettingsService.getEmailAttribute(), pluginSettingsService.getFullNameAttribute(), pluginSettingsService.getFirstNameAttribute(), pluginSettingsService.getLastNameAttribute(), pluginSettingsService.getKeepExistingUserAttributes(), pluginSettingsService.getLoginUserAttribute(), pluginSettingsService.getRegexPatternEnabled(), pluginSettingsService.getRegexPattern(), pluginSettingsService.getCustomAttributeMapping());
            saveRoleMapping(idpID, pluginSettingsService.getRoleAttribute(), pluginSettingsService.getCreateUsersIfRoleMapped(), pluginSettingsService.getKeepExistingUserRoles(), pluginSettingsService.getRoleMapping(), pluginSettingsService.getDefaultGroups(), pluginSettingsService.getRestrictUserCreation(), pluginSettingsService.getUpdateUserOnlyIfRoleMapped(), pluginSettingsService.getDefaultDirectory(), pluginSettingsService.getEnableDefaultGroupsFor(), pluginSettingsService.getOnTheFlyGroupCreation(), pluginSettingsService.getOnTheFlyDoNotRemoveGroups(), pluginSettingsService.getCreateNewGroups(), pluginSettingsService.getOnTheFlyAssignNewGroupsOnly(), pluginSettingsService.getApplicationGroupEnrollment(), pluginSettingsService.getGroupRegexPatternEnabled(), pluginSettingsService.getOnTheFlyFilterIDPGroupsOption(), pluginSettingsService.getOnTheFlyFilterIDPGroupsKey(), pluginSettingsService.getRegexPatternForGroup(), pluginSettingsService.getRegexGroups(), pluginSettingsService.getTestRegex());
        }
    }
    /**
     * Fetch the metadata from the input url and use it to configure SAML service
     *
     * @param idpID       IDP ID
     * @param metadataUrl URL from which metadata has to be fetched
     */
    public void fetchMetadata(String idpID, String idpName, String metadataUrl) {
        log.debug("Fetching metadata from IDP");
        // This call sits outside the try block, so a failure while fetching is not wrapped in
        // PluginException.
        String metadata = HttpUtils.sendGetRequest(metadataUrl);
        log.debug("Idp metadata: {}", metadata);
        try {
            // configureFromMetadata stores an empty URL with refresh off. The next line must run
            // after it so that the fetched URL is what stays stored.
            configureFromMetadata(idpID, idpName, metadata, false);
            saveImportMetadata(idpID, metadataUrl, false, "hourly", 60, "minutes");
        } catch (Exception e) {
            log.error(PluginException.PluginErrorCode.METADATA_PARSE.getMessage(), e);
            // Any parse or save failure is rethrown with the UNKNOWN error code, with the original
            // exception kept as the cause.
            throw new PluginException(PluginException.PluginErrorCode.UNKNOWN, "An error occurred while parsing IDP metadata or saving configuration. Please check logs for more info.", e);
        }

    }


    /**
     * Configures IDP info for a particular IDP from the metadata obtained by the input Metadata Url
     *
     * @param metadata IDP Metadata
     */
    public void configureFromMetadata(String idpID, String idpName, String metadata, Boolean isRefreshTask) {

        log.debug("Configuring plugin using data retrieved from IDP SAML metadata ");
        // This removes every character outside printable ASCII (space through '~'), including line
        // breaks, tabs and any non-ASCII text. For example, "<a>\r\n<b>" becomes "<a><b>".
        metadata = metadata.replaceAll("[^\\x20-\\x7e]", "");
        IDPMetadata idpMetadata = pluginMetadataService.parseIdpSAMLMetadata(metadata);

        String idpEntityId = idpMetadata.getEntityId();
        String ssoBinding = "HttpRedirect";
        String ssoUrl = "";
        String sloBinding = "HttpRedirect";
        String sloUrl = "";
        String nameIdFormat = "urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified";
        // A fresh import always turns signed requests on.
        Boolean isRequestSigned  = Boolean.TRUE;
        String inputUrl = "";
        Boolean refreshMetadata = Boolean.FALSE;
        String refreshInterval = "hourly";
        Integer customRefreshInterval = 60;
        String customRefreshIntervalUnit = "minutes";

        if (!BooleanUtils.toBoolean(isRefreshTask)) {

            //IDP metadata file provides entityID, SSO url, SLO url, nameId Format and X.509 Certificate
            // NameID format , entity ID and X.509 Certificate can be saved directly
            if (idpMetadata.getSingleSignOnServices().containsKey("urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect")) {
                ssoBinding = "HttpRedirect";
                ssoUrl = idpMetadata.getSingleSignOnServices().get("urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect");
            } else {
                ssoBinding = "HttpPost";
                ssoUrl = idpMetadata.getSingleSignOnServices().get("urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST");
            }
            // SLO is optional. Without any logout services, the SLO URL stays empty with the
            // HttpRedirect binding.
            if (idpMetadata.getSingleLogoutServices().size() > 0) {
                if (idpMetadata.getSingleLogoutServices().containsKey("urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect")) {
                    sloBinding = "HttpRedirect";
                    sloUrl = idpMetadata.getSingleLogoutServices().get("urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect");
                } else {
                    sloBinding = "HttpPost";
                    sloUrl = idpMetadata.getSingleLogoutServices().get("urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST");
                }
            }
        } else {
            // A refresh needs a stored configuration for this ID. buildIdpConfigForIdpId returns
            // null when there is none or when building fails.
            IDPConfig idpConfig = buildIdpConfigForIdpId(idpID);
            ssoBinding = idpConfig.getSsoBindingType();
            ssoUrl= idpConfig.getSsoUrl();
            sloUrl = idpConfig.getSloUrl();
            sloBinding=idpConfig.getSloBindingType();
            nameIdFormat = idpConfig.getNameIdFormat();
            isRequestSigned = idpConfig.getSignedRequest();
            inputUrl = idpConfig.getMetadataUrl();
            refreshMetadata = idpConfig.getRefreshMetadata();
            refreshInterval = idpConfig.getRefreshInterval();
            customRefreshInterval =idpConfig.getCustomRefreshInterval();
            customRefreshIntervalUnit = idpConfig.getCustomRefreshIntervalUnit();
        }

        // The first certificate in the metadata becomes the primary one, so the metadata must list
        // at least one certificate.
        String x509Certificate= idpMetadata.getCertificates().get(0);
        List<String> x509AllCertificates = idpMetadata.getCertificates();

        saveIdPConfiguration(idpID, idpName, idpEntityId, ssoBinding, ssoUrl, sloBinding, sloUrl, x509AllCertificates, x509Certificate,isRequestSigned , nameIdFormat, inputUrl, refreshMetadata, refreshInterval,customRefreshInterval, customRefreshIntervalUnit);
    }


    public void stopAllSchedulers() {
        log.debug("Stopping metadata schedulers ");
        ArrayList<String> idpList = pluginSettingsService.getIdPList();
        for (String idp : idpList) {
        }

    }

    /**
     * Schedules the IDP's metadata refresh job with its interval when metadata refresh is enabled,
     * and removes the job otherwise
     *
     * @param idpID IDP ID for which metadata refresh is checked
     */
    public void toggleSchedulerService(String idpID) {
        log.debug("Schedule/ Unschedule IDP SSO certificate refresh");
        IDPConfig idpConfig = buildIdpConfigForIdpId(idpID);
        if (BooleanUtils.toBoolean(idpConfig.getRefreshMetadata())) {
            metadataRefreshScheduler.rescheduleJob(SAMLUtils.getMetadataRefreshInterval(idpConfig.getRefreshInterval(), idpConfig.getCustomRefreshInterval(), idpConfig.getCustomRefreshIntervalUnit()), idpConfig);
        } else {
            metadataRefreshScheduler.unscheduleJob(idpID);
        }
    }
    /**
     * Returns null when no configuration is stored for the ID or when building fails. Callers must
     * handle a null result. For the default IDP the name is always "IDP", not the saved name.
     */
    public IDPConfig buildIdpConfigForIdpId(String idpID) {
        log.debug("Constructing IDPConfig - IDP config object");
        IDPConfig idpConfig = null;
        try {
            if (StringUtils.equals(idpID, "lanvirio.saml.DEFAULT_IDP_ID")) {
                // Constructing IDP Config object for the default IDP

                log.debug("constructIdpConfigObject for default IDP");

                // construct idp config general JSONObject
                JSONObject idpConfigObj = PluginConfigHandler.buildIdpConfigJSON(idpID, "IDP", pluginSettingsService.getIdpEntityId(), pluginSettingsService.getSsoBindingType(), pluginSettingsService.getSsoServiceUrl(), pluginSettingsService.getSloBindingType(), pluginSettingsService.getSloServiceUrl(), (List) pluginSettingsService.getAllX509Certificates(), pluginSettingsService.getX509Certificate(), pluginSettingsService.getSignedRequest(), pluginSettingsService.getNameIdFormat(), pluginSettingsService.getInputMetadataUrl(), pluginSettingsService.getRefreshMetadata(), pluginSettingsService.getRefreshInterval(), pluginSettingsService.getCustomRefreshInterval(), pluginSettingsService.getCustomRefreshIntervalUnit());

                log.debug("constructIdpConfigObject idpConfigObj : " + idpConfigObj);
                // If the general JSON cannot be built, no IDPConfig is created and null is
                // returned, even when mapping settings exist.
                if (idpConfigObj != null) {
                    // Insert IDP Config into the IDP Config object
                    idpConfig = new IDPConfig();
                    PluginConfigHandler.insertIDPConfig(idpConfig, idpConfigObj);

                    // construct attribute mapping config JSONObject
                    JSONObject attributeMappingConfigObj = PluginConfigHandler.buildAttributeConfigJSON(pluginSettingsService.getUsernameAttribute(), pluginSettingsService.getEmailAttribute(), pluginSettingsService.getFullNameAttribute(), pluginSettingsService.getFirstNameAttribute(), pluginSettingsService.getLastNameAttribute(), pluginSettingsService.getKeepExistingUserAttributes(), pluginSettingsService.getLoginUserAttribute(), pluginSettingsService.getRegexPatternEnabled(), pluginSettingsService.getRegexPattern(), pluginSettingsService.getCustomAttributeMapping());


                    if (attributeMappingConfigObj != null) {
                        // Insert Attribute Mapping Config into the IDP Config object
                        PluginConfigHandler.insertAttributeMappingConfig(idpConfig, attributeMappingConfigObj);
                    }

                    // construct group mapping config JSONObject
                    JSONObject groupMappingConfigObj = PluginConfigHandler.buildGroupMappingConfigJSON(pluginSettingsService.getRoleAttribute(), pluginSettingsService.getCreateUsersIfRoleMapped(), pluginSettingsService.getKeepExistingUserRoles(), pluginSettingsService.getRoleMapping(), pluginSettingsService.getDefaultGroups(), pluginSettingsService.getRestrictUserCreation(), pluginSettingsService.getEnableDefaultGroupsFor(), pluginSettingsService.getDefaultDirectory(), pluginSettingsService.getUpdateUserOnlyIfRoleMapped(), pluginSettingsService.getOnTheFlyGroupCreation(), pluginSettingsService.getOnTheFlyDoNotRemoveGroups(), pluginSettingsService.getCreateNewGroups(), pluginSettingsService.getOnTheFlyAssignNewGroupsOnly(), pluginSettingsService.getApplicationGroupEnrollment(), pluginSettingsService.getGroupRegexPatternEnabled(), pluginSettingsService.getOnTheFlyFilterIDPGroupsOption(), pluginSettingsService.getOnTheFlyFilterIDPGroupsKey(), pluginSettingsService.getRegexPatternForGroup(), pluginSettingsService.getRegexGroups(), pluginSettingsService.getTestRegex());
                    // The global default directory and groups are passed along with the group
                    // mapping for both the default and the per-IDP cases.
                    if (groupMappingConfigObj != null) {
                        // Insert Group Mapping Config into the IDP Config object
                        PluginConfigHandler.insertGroupMappingConfig(idpConfig, groupMappingConfigObj, pluginSettingsService.getDefaultDirectory(), pluginSettingsService.getDefaultGroups());
                    }

                    // construct import metadata config JSONObject
                    JSONObject importMetadataConfigObj = PluginConfigHandler.buildImportMetadataJSON(pluginSettingsService.getInputMetadataUrl(), pluginSettingsService.getRefreshMetadata(), pluginSettingsService.getRefreshInterval(), pluginSettingsService.getCustomRefreshInterval(), pluginSettingsService.getCustomRefreshIntervalUnit());
                    if (importMetadataConfigObj != null) {
                        // Insert Import Metadata Config into the IDP Config object
                        PluginConfigHandler.insertImportMetadataConfig(idpConfig, importMetadataConfigObj);
                    }
                }

            } else {
                // Constructing IDP Config object for the IDP with the specified IDP ID

                log.debug("[constructIdPConfigObject]IDP ID: " + idpID);

                // Fetch the stored IDP config
                JSONObject idpConfigObj = pluginSettingsService.getIdpConfig(idpID);
                // An ID with no stored general config gives null, even if mapping or metadata
                // entries exist under that ID.
                if (idpConfigObj != null) {
                    // Insert IDP Config Object to the IDP Config Object.
                    idpConfig = new IDPConfig();
                    PluginConfigHandler.insertIDPConfig(idpConfig, idpConfigObj);

                    // fetch attribute mapping config JSONObject
                    JSONObject attributeMappingConfigObj = pluginSettingsService.getAttributeMappingConfig(idpID);

                    if (attributeMappingConfigObj != null) {
                        // Insert Attribute Mapping Config into the IDP Config object
                        PluginConfigHandler.insertAttributeMappingConfig(idpConfig, attributeMappingConfigObj);
                    }

                    // fetch group mapping config JSONObject
                    JSONObject groupMappingConfigObj = pluginSettingsService.getGroupMappingConfig(idpID);
                    if (groupMappingConfigObj != null) {
                        // Insert Group Mapping Config into the IDP Config object
                        PluginConfigHandler.insertGroupMappingConfig(idpConfig, groupMappingConfigObj, pluginSettingsService.getDefaultDirectory(), pluginSettingsService.getDefaultGroups());
                    }

                    // fetch import metadata config JSONObject
                    JSONObject importMetadataConfigObj = pluginSettingsService.getImportMetadataConfig(idpID);
                    if (importMetadataConfigObj != null) {
                        // Only the metadata URL is taken from the import metadata config
                        idpConfig.setMetadataUrl(importMetadataConfigObj.optString("lanvirio.saml.INPUT_METADATA_URL", StringUtils.EMPTY));
                    }
                }

            }

        } catch (Throwable t) {
            // Every Throwable is caught and only its message is logged. If the failure happens
            // after the object was created, a partly filled IDPConfig is returned instead of null.
            log.error("An exception occurred while initializing IDP Configurations {}", t.getMessage());
        }


        return idpConfig;

    }


}
