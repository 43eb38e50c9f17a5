/*
 * Writes and reads the plug-in's SAML configuration through MoSAMLSettings. Each construct method
 * builds one JSON part of an IdP with its defaults filled in, and the matching insert method reads
 * that part into a MoIDPConfig. constructIdpConfigObject merges the parts into that runtime view,
 * and for the legacy IdP it first turns the flat settings into the same JSON shapes. Saving
 * metadata or advanced options also schedules or removes the IdP's metadata refresh job through
 * toggleSchedulerService. The remaining methods store global sign-in, redirection and certificate
 * settings, redirection rules and audit events.
 */
package com.lanvirio.sso.saml.confluence;

import static com.lanvirio.sso.saml.confluence.MoConstants.MoPluginConstants.*;

import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.crowd.exception.DirectoryNotFoundException;
import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.json.jsonorg.JSONArray;
import com.atlassian.json.jsonorg.JSONObject;
import com.atlassian.plugin.spring.scanner.annotation.imports.ConfluenceImport;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.google.common.net.InetAddresses;
import com.lanvirio.sso.saml.MoPluginException;
import com.lanvirio.sso.saml.confluence.event.MoAuditEvent;
import com.lanvirio.sso.saml.confluence.scheduler.CertificateExpiryCheck;
import com.lanvirio.sso.saml.confluence.scheduler.MoAssertionIDResetService;
import com.lanvirio.sso.saml.confluence.scheduler.MoMetadataRefreshService;
import com.lanvirio.sso.saml.dto.MoIDPConfig;
import com.lanvirio.sso.saml.dto.MoIDPMetadata;
import com.lanvirio.sso.saml.utils.MoHttpUtils;
import com.lanvirio.sso.saml.utils.MoJSONUtils;
import com.lanvirio.sso.saml.utils.MoSAMLUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.ApplicationEventPublisherAware;
import org.springframework.stereotype.Component;

/**
 * Saves and reads the SSO configuration. IdPs are kept as JSON per IdP id (IdP, attribute mapping, group
 * mapping, metadata import and advanced SSO parts); the legacy single IdP (DEFAULT_IDP_ID) lives in the flat
 * settings. The collaborators are static fields set by the constructor, so the static methods work once Spring
 * has built the component.
 */
@Component
public class MoPluginHandler implements ApplicationEventPublisherAware {

    private static final Logger LOGGER = LoggerFactory.getLogger(MoPluginHandler.class);
    /**
     * SAML name-id format and binding URNs; the binding values are the keys under which
     * MoIDPMetadata returns its endpoints.
     */
    private static final String UNSPECIFIED = "urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified";
    private static final String REDIRECT_BINDING = "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect";
    private static final String POST_BINDING = "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST";
    /**
     * Names passed to guides(), which turns each into a guide link.
     */
    private static final List<String> IDP_GUIDES = Arrays.asList("ADFS", "Auth0", "AuthAnvil", "Azure AD", "Bitium",
            "CA Identity", "Centrify", "G Suite", "JBoss Keycloak", "lanviRio", "Okta", "OneLogin", "OpenAM",
            "Oracle(OEM)", "Ping One", "PingFederate", "RSA SecurID", "Salesforce", "Shibboleth 2", "Shibboleth 3",
            "SimpleSAMLphp", "WSO2");
    private static final List<String> VIDEO_GUIDES = Arrays.asList("ADFS", "Azure AD");

    /**
     * Static collaborators shared by every caller; each construction overwrites them, and the
     * static methods fail until the first one has run.
     */
    private static MoSAMLSettings settings;
    private static MoMetadataRefreshService metadataRefreshService;
    private static MoAssertionIDResetService assertionIDResetService;
    private static PermissionManager permissionManager;
    private static DirectoryManager directoryManager;
    /**
     * Set by Spring through setApplicationEventPublisher, not by the constructor; publish() needs
     * it.
     */
    private static ApplicationEventPublisher publisher;
    private static CertificateExpiryCheck certificateExpiryCheck;
    /**
     * The only instance field; importConfigurations writes raw keys through it instead of going
     * through MoSAMLSettings.
     */
    private final PluginSettings pluginSettings;

    /**
     * Spring builds the component; the constructor stores its collaborators in the static fields
     * and keeps global plugin settings for the instance.
     */
    @Autowired
    public MoPluginHandler(MoSAMLSettings settings, MoMetadataRefreshService metadataRefreshService,
            MoAssertionIDResetService assertionIDResetService, @ConfluenceImport PermissionManager permissionManager,
            @Qualifier("directoryManager") DirectoryManager directoryManager,
            @ConfluenceImport PluginSettingsFactory pluginSettingsFactory, CertificateExpiryCheck certificateExpiryCheck) {
        MoPluginHandler.settings = settings;
        MoPluginHandler.metadataRefreshService = metadataRefreshService;
        MoPluginHandler.assertionIDResetService = assertionIDResetService;
        MoPluginHandler.permissionManager = permissionManager;
        MoPluginHandler.directoryManager = directoryManager;
        MoPluginHandler.certificateExpiryCheck = certificateExpiryCheck;
        // Global plugin settings, used only by importConfigurations to store keys under their own
        // names.
        this.pluginSettings = pluginSettingsFactory.createGlobalSettings();
    }

    /**
     * Spring calls this after construction; audit events cannot be published before it runs.
     */
    @Override
    public void setApplicationEventPublisher(ApplicationEventPublisher applicationEventPublisher) {
        publisher = applicationEventPublisher;
    }

    /**
     * StringUtils.equals makes a null id count as not the legacy IdP.
     */
    private static boolean isDefault(String idpID) {
        return StringUtils.equals(idpID, DEFAULT_IDP_ID.getKey());
    }

    // ---------------------------------------------------------------- IdP configuration

    public static void saveIdPConfiguration(String idpID, String idpName, String idpEntityId, String ssoBinding,
            String ssoUrl, String sloBinding, String sloUrl, String sloResponseLocationUrl, List<String> x509AllCertificates,
            String x509Certificate, Boolean signedRequest, String nameIdFormat, String authnContextClass,
            String otherAuthnContextClass, Boolean enableSsoForIdp) {
        LOGGER.debug("Saving IdP configuration of " + idpID + " (" + idpName + ")");
        // The legacy IdP's values go one by one into flat settings; no JSON, id map or id list is
        // touched.
        if (isDefault(idpID)) {
            settings.setIdpName(idpName);
            settings.setIdpEntityId(idpEntityId);
            settings.setSsoServiceUrl(ssoUrl);
            settings.setSsoBindingType(ssoBinding);
            settings.setSloServiceUrl(sloUrl);
            settings.setSloResponseLocationUrl(sloResponseLocationUrl);
            settings.setSloBindingType(sloBinding);
            // Without a primary certificate the first entry of the list is used, so the list must
            // then be non-null and non-empty.
            settings.setX509Certificate(x509Certificate != null ? x509Certificate : x509AllCertificates.get(0));
            settings.setAllX509Certificates(x509AllCertificates);
            settings.setSignedRequest(signedRequest);
            settings.setNameIdFormat(nameIdFormat);
            settings.setAuthnContextClass(authnContextClass);
            settings.setOtherAuthnContextClass(otherAuthnContextClass);
            settings.setEnableSsoForIdp(enableSsoForIdp);
        } else {
            // Any other IdP: its JSON, name, issuer, position in the order list and SSO-enabled
            // membership are all updated, keeping these maps and lists keyed by the same ids.
            JSONObject idpConfigObj = constructIdpConfig(idpName, idpEntityId, ssoBinding, ssoUrl, sloBinding, sloUrl,
                    sloResponseLocationUrl, x509AllCertificates, x509Certificate, signedRequest, nameIdFormat,
                    authnContextClass, otherAuthnContextClass, enableSsoForIdp);
            HashMap<String, String> idpMap = settings.getIdpMap();
            HashMap<String, String> issuerMap = settings.getIssuerMap();
            ArrayList<String> idpList = settings.getIdPList();
            // A copy, because the id is removed and then possibly added again below.
            ArrayList<String> ssoEnabled = new ArrayList<>(settings.getSsoEnabledForIdPList());
            idpMap.put(idpID, idpName);
            issuerMap.put(idpID, idpEntityId);
            // On the first save of an id it gets the default mappings and goes to the end of the
            // order list; later saves keep its place.
            if (!idpList.contains(idpID)) {
                saveDefaultAttributeAndGroupMapping(idpID);
                idpList.add(idpID);
            } else {
                // The IdP's JSON also holds the test result and the quick-setup state; a re-save keeps them.
                JSONObject existing = settings.getIdpConfig(idpID);
                if (existing != null) {
                    for (String key : existing.keySet()) {
                        // Only keys missing from the new object are copied over, so every field
                        // built by constructIdpConfig takes the newly given value.
                        if (!idpConfigObj.has(key)) {
                            idpConfigObj.put(key, existing.get(key));
                        }
                    }
                }
            }
            // Removing first keeps one entry per id; when SSO is on the id is appended again at
            // the end, and a null flag counts as on.
            ssoEnabled.remove(idpID);
            if (BooleanUtils.toBooleanDefaultIfNull(enableSsoForIdp, true)) {
                ssoEnabled.add(idpID);
            } else if (StringUtils.equals(settings.getDefaultConfluenceIDP(), idpID)) {
                // An IdP with SSO off cannot remain the default choice, which falls back to
                // "loginPage".
                settings.setDefaultConfluenceIDP("loginPage");
            }
            settings.setIdpMap(idpMap);
            settings.setIssuerMap(issuerMap);
            settings.setIdPList(idpList);
            settings.setSsoEnabledForIdPList(ssoEnabled);
            // The IdP's own JSON is written after the maps and lists that name it.
            settings.setIdpConfig(idpConfigObj, idpID);
        }
        // The first-time flags follow the size of the IdP list.
        int size = settings.getIdPList().size();
        // Example: a list of size 1 sets only the first flag, size 2 only the second, and any
        // other size clears both; this also runs after a legacy save.
        settings.setFirstTimeFirstIDP(size == 1);
        settings.setFirstTimeSecondIDP(size == 2);
    }

    /**
     * Builds an IdP's JSON: text fields trimmed with null turned into "", binding types defaulting
     * to HttpRedirect when blank, and certificates normalised by serializePublicCertificate.
     */
    private static JSONObject constructIdpConfig(String idpName, String idpEntityId, String ssoBinding, String ssoUrl,
            String sloBinding, String sloUrl, String sloResponseLocationUrl, List<String> x509AllCertificates,
            String x509Certificate, Boolean signedRequest, String nameIdFormat, String authnContextClass,
            String otherAuthnContextClass, Boolean enableSsoForIdp) {
        JSONObject idp = new JSONObject();
        idp.put(IDP_NAME.getKey(), StringUtils.trimToEmpty(idpName));
        idp.put(IDP_ENTITY_ID.getKey(), StringUtils.trimToEmpty(idpEntityId));
        idp.put(SSO_URL.getKey(), StringUtils.trimToEmpty(ssoUrl));
        idp.put(SLO_URL.getKey(), StringUtils.trimToEmpty(sloUrl));
        idp.put(SLO_RESPONSE_LOCATION_URL.getKey(), StringUtils.trimToEmpty(sloResponseLocationUrl));
        idp.put(SSO_BINDING_TYPE.getKey(), StringUtils.defaultIfBlank(ssoBinding, "HttpRedirect"));
        idp.put(SLO_BINDING_TYPE.getKey(), StringUtils.defaultIfBlank(sloBinding, "HttpRedirect"));
        // The primary certificate is normalised before trimming; a null certificate list stores an
        // empty array.
        idp.put(X509_CERTIFICATE.getKey(), StringUtils.trimToEmpty(MoSAMLUtils.serializePublicCertificate(x509Certificate)));
        idp.put(NAME_ID_FORMAT.getKey(), StringUtils.trimToEmpty(nameIdFormat));
        idp.put(AUTHN_CONTEXT_CLASS.getKey(), StringUtils.trimToEmpty(authnContextClass));
        idp.put(OTHER_AUTHN_CONTEXT_CLASS.getKey(), StringUtils.trimToEmpty(otherAuthnContextClass));
        JSONArray certificates = new JSONArray();
        if (x509AllCertificates != null) {
            for (String certificate : x509AllCertificates) {
                certificates.put(StringUtils.trimToEmpty(MoSAMLUtils.serializePublicCertificate(certificate)));
            }
        }
        idp.put(ALL_X509_CERTIFICATES.getKey(), certificates);
        // A null signedRequest is stored as false here, while insertIdpConfig reads a missing key
        // as true; only an absent key takes that true default.
        idp.put(SIGNED_REQUEST.getKey(), BooleanUtils.toBooleanDefaultIfNull(signedRequest, false));
        // A null SSO flag is stored as on, matching the rule in saveIdPConfiguration.
        idp.put(ENABLE_SSO_FOR_IDP.getKey(), BooleanUtils.toBooleanDefaultIfNull(enableSsoForIdp, true));
        return idp;
    }

    /**
     * The runtime view of one IdP: the legacy IdP from the flat settings, any other from its stored JSON.
     * Null when nothing is stored for the id or reading fails.
     */
    public static MoIDPConfig constructIdpConfigObject(String idpID) {
        // Any exception while reading is logged and turned into null, so callers must handle null
        // both for an unknown id and for an unreadable configuration.
        try {
            MoIDPConfig idpConfig = new MoIDPConfig();
            idpConfig.setId(idpID);
            if (isDefault(idpID)) {
                // The legacy IdP is rebuilt from flat settings through the same construct methods,
                // so both kinds of IdP get the same defaults; its name is always "IDP".
                insertIdpConfig(idpConfig, constructIdpConfig("IDP", settings.getIdpEntityId(), settings.getSsoBindingType(),
                        settings.getSsoServiceUrl(), settings.getSloBindingType(), settings.getSloServiceUrl(),
                        settings.getSloResponseLocationUrl(), settings.getAllX509Certificates(), settings.getX509Certificate(),
                        settings.getSignedRequest(), settings.getNameIdFormat(), settings.getAuthnContextClass(),
                        settings.getOtherAuthnContextClass(), settings.getEnableSsoForIdp()));
                insertAttributeMappingConfig(idpConfig, legacyAttributeConfig());
                insertGroupMappingConfig(idpConfig, legacyGroupMappingConfig());
                insertImportMetadataConfig(idpConfig, constructImportMetadataObj(settings.getInputMetadataUrl(),
                        settings.getIdpMetadataURL(), settings.getRefreshMetadata(), settings.getRefreshInterval(),
                        settings.getCustomRefreshInterval(), settings.getCustomRefreshIntervalUnit()));
                insertAdvancedSSOConfig(idpConfig, legacyAdvancedSSOConfig());
            } else {
                // Null here means nothing is stored for this id.
                JSONObject idpConfigObj = settings.getIdpConfig(idpID);
                if (idpConfigObj == null) {
                    return null;
                }
                insertIdpConfig(idpConfig, idpConfigObj);
                JSONObject attributeMapping = settings.getAttributeMappingConfig(idpID);
                // A missing attribute or group mapping object leaves those fields as this method
                // found them.
                if (attributeMapping != null) {
                    insertAttributeMappingConfig(idpConfig, attributeMapping);
                }
                JSONObject groupMapping = settings.getGroupMappingConfig(idpID);
                if (groupMapping != null) {
                    insertGroupMappingConfig(idpConfig, groupMapping);
                }
                // insertImportMetadataConfig accepts null and then reads all defaults.
                insertImportMetadataConfig(idpConfig, settings.getImportMetadataConfig(idpID));
                JSONObject advanced = settings.getAdvancedSSOConfig(idpID);
                if (advanced == null) {
                    // Built once from what is known so far and the global relay state, then stored.
                    if (idpConfig.getAllowUserCreation() == null) {
                        // Before any advanced object exists, user creation is allowed unless the
                        // stored group mapping has RESTRICT_USER_CREATION true; with no group
                        // mapping it is allowed.
                        idpConfig.setAllowUserCreation(groupMapping == null
                                || !groupMapping.optBoolean(RESTRICT_USER_CREATION.getKey(), false));
                    }
                    advanced = constructAdvancedSSOConfig(idpConfig.getAllowUserCreation(), idpConfig.getDefaultDirectory(),
                            idpConfig.getForceAuthentication(), idpConfig.getInputUrl(), idpConfig.getRefreshMetadata(),
                            idpConfig.getRefreshInterval(), idpConfig.getCustomRefreshInterval(),
                            idpConfig.getCustomRefreshIntervalUnit(), settings.getRelayState(),
                            settings.getRelayStateRedirectionType(), idpConfig.getPassiveSSO(), idpConfig.getCustomSPEntityID());
                    // Saving here means that reading an IdP for the first time also writes its
                    // advanced object, with the global relay state copied into it.
                    settings.setAdvancedSSOConfig(advanced, idpID);
                }
                // Inserted after the import metadata, so the advanced object's refresh settings
                // and metadata URL overwrite the values just read from the import object.
                insertAdvancedSSOConfig(idpConfig, advanced);
            }
            // The metadata option is read by id for the legacy IdP and for the others alike.
            idpConfig.setMetadataOption(settings.getMetadataOption(idpID));
            return idpConfig;
        } catch (Exception e) {
            LOGGER.error("An error occurred while reading the configuration of IdP " + idpID, e);
            return null;
        }
    }

    /** The legacy single IdP's attribute mapping as an IdP's JSON. */
    private static JSONObject legacyAttributeConfig() {
        return constructAttributeConfig(settings.getUsernameAttribute(), settings.getEmailAttribute(),
                settings.getFullNameAttribute(), settings.getUseSeparateNameAttributes(), settings.getFirstNameAttribute(),
                settings.getLastNameAttribute(), settings.getKeepExistingUserAttributes(), settings.getRegexPattern(),
                settings.getRegexUserProfile(), settings.getTestUserRegex(), settings.getRegexPatternEnabled(),
                settings.getLoginUserAttribute(), settings.getLoginUserCrowdAttributeMapping(),
                settings.getFallbackOptionEnabled(), settings.getCustomAttributeMapping());
    }

    /** The legacy single IdP's group mapping as an IdP's JSON. */
    private static JSONObject legacyGroupMappingConfig() {
        return constructGroupMappingConfig(settings.getRoleAttribute(), settings.getOnTheFlyFilterIDPGroupsOption(),
                settings.getOnTheFlyFilterIDPGroupsKey(), settings.getCreateUsersIfRoleMapped(),
                settings.getKeepExistingUserRoles(), settings.getRoleMapping(), settings.getDefaultGroup(),
                list(settings.getDefaultGroups()), settings.getEnableDefaultGroupsFor(), settings.getOnTheFlyGroupMapping(),
                list(settings.getOnTheFlyDoNotRemoveGroups()), settings.getOnTheFlyAssignNewGroupsOnly(),
                settings.getCreateNewGroups(), settings.getGroupRegexPatternEnabled(), settings.getRegexPatternForGroup(),
                settings.getRegexGroups(), settings.getTestRegex(), settings.getExcludeGroupsRegexPattern(),
                settings.getRegexPatternForExcludeGroups(), settings.getRemoteDirectorySync(),
                settings.getlowercaseGroupName());
    }

    /** The legacy single IdP's advanced SSO settings as an IdP's JSON. */
    private static JSONObject legacyAdvancedSSOConfig() {
        return constructAdvancedSSOConfig(settings.getAllowUserCreation(), settings.getDefaultDirectory(),
                settings.getForceAuthentication(), settings.getInputMetadataUrl(), settings.getRefreshMetadata(),
                settings.getRefreshInterval(), settings.getCustomRefreshInterval(), settings.getCustomRefreshIntervalUnit(),
                settings.getRelayState(), settings.getRelayStateRedirectionType(), settings.getPassiveSSO(),
                settings.getCustomSPEntityID());
    }

    @SuppressWarnings("unchecked")
    private static List<String> list(Object value) {
        // Any value that is not a List, null included, becomes a new empty list; the elements are
        // not checked.
        return value instanceof List ? (List<String>) value : new ArrayList<>();
    }

    /**
     * A null array gives an empty list.
     */
    private static List<String> strings(JSONArray array) {
        List<String> values = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            values.add(array.getString(i));
        }
        return values;
    }

    /**
     * A null object gives an empty map; every value is read as text with optString.
     */
    private static HashMap<String, String> map(JSONObject object) {
        HashMap<String, String> values = new HashMap<>();
        if (object != null) {
            for (String key : object.keySet()) {
                values.put(key, object.optString(key));
            }
        }
        return values;
    }

    /**
     * Null keys are skipped, and putOpt stores nothing for a null value, so such entries disappear
     * from the JSON.
     */
    private static JSONObject json(Map<String, String> map) {
        JSONObject object = new JSONObject();
        if (map != null) {
            for (Map.Entry<String, String> entry : map.entrySet()) {
                if (entry.getKey() != null) {
                    object.putOpt(entry.getKey(), entry.getValue());
                }
            }
        }
        return object;
    }

    /**
     * Reads an IdP's JSON with the same defaults the construct side uses, except signedRequest,
     * which reads true when absent.
     */
    private static void insertIdpConfig(MoIDPConfig idpConfig, JSONObject idp) {
        idpConfig.setIdpName(idp.optString(IDP_NAME.getKey(), ""));
        idpConfig.setIdpEntityId(idp.optString(IDP_ENTITY_ID.getKey(), ""));
        idpConfig.setSsoUrl(idp.optString(SSO_URL.getKey(), ""));
        idpConfig.setSsoBindingType(idp.optString(SSO_BINDING_TYPE.getKey(), "HttpRedirect"));
        idpConfig.setSloUrl(idp.optString(SLO_URL.getKey(), ""));
        idpConfig.setSloResponseLocationUrl(idp.optString(SLO_RESPONSE_LOCATION_URL.getKey(), ""));
        idpConfig.setSloBindingType(idp.optString(SLO_BINDING_TYPE.getKey(), "HttpRedirect"));
        idpConfig.setX509Certificate(idp.optString(X509_CERTIFICATE.getKey(), ""));
        idpConfig.setCertificates(strings(idp.optJSONArray(ALL_X509_CERTIFICATES.getKey())));
        idpConfig.setSignedRequest(idp.optBoolean(SIGNED_REQUEST.getKey(), true));
        // A missing name-id format reads as the unspecified format and a missing authn context
        // class as "None".
        idpConfig.setNameIdFormat(idp.optString(NAME_ID_FORMAT.getKey(), UNSPECIFIED));
        idpConfig.setAuthnContextClass(idp.optString(AUTHN_CONTEXT_CLASS.getKey(), "None"));
        idpConfig.setOtherAuthnContextClass(idp.optString(OTHER_AUTHN_CONTEXT_CLASS.getKey(), ""));
        idpConfig.setEnableSsoForIdp(idp.optBoolean(ENABLE_SSO_FOR_IDP.getKey(), true));
    }

    // ---------------------------------------------------------------- attribute and group mapping

    public static void saveAttributeMapping(String idpID, String usernameAttr, String emailAttr, String fullName,
            Boolean useSeparateNameAttribute, String firstName, String lastName, Boolean keepExistingUserAttributes,
            String regexPattern, String regexUserProfile, String testUserRegex, Boolean regexPatternEnabled,
            String loginUserAttribute, Map<String, String> loginUserCrowdAttributeMapping, Boolean fallbackOptionEnabled,
            Map<String, String> customAttributeMapping) {
        // Legacy IdP: the values go to flat settings, and both maps must be non-null because they
        // are copied with new HashMap.
        if (isDefault(idpID)) {
            settings.setUsernameAttribute(usernameAttr);
            settings.setEmailAttribute(emailAttr);
            settings.setRegexPatternEnabled(BooleanUtils.toBoolean(regexPatternEnabled));
            settings.setFallbackOptionEnabled(BooleanUtils.toBoolean(fallbackOptionEnabled));
            settings.setLoginUserAttribute(loginUserAttribute);
            // The regex fields are overwritten only while the regex is on, so turning it off keeps
            // the last pattern in settings.
            if (BooleanUtils.toBoolean(regexPatternEnabled)) {
                settings.setRegexPattern(regexPattern);
                settings.setRegexUserProfile(regexUserProfile);
                settings.setTestUserRegex(testUserRegex);
            }
            settings.setKeepExistingUserAttributes(BooleanUtils.toBoolean(keepExistingUserAttributes));
            boolean separate = BooleanUtils.toBoolean(useSeparateNameAttribute);
            // Separate names clear the full-name attribute and the other way round; e.g. separate
            // true stores the first and last names and "" as the full name.
            settings.setFirstNameAttribute(separate ? firstName : "");
            settings.setLastNameAttribute(separate ? lastName : "");
            settings.setFullNameAttribute(separate ? "" : fullName);
            settings.setUseSeparateNameAttributes(separate);
            settings.setCustomAttributeMapping(new HashMap<>(customAttributeMapping));
            settings.setLoginUserCrowdAttributeMapping(new HashMap<>(loginUserCrowdAttributeMapping));
        } else {
            // Other IdPs get a whole new attribute object, so fields not passed fall back to
            // constructAttributeConfig's defaults, and the page is then marked as saved.
            settings.setAttributeMappingConfig(constructAttributeConfig(usernameAttr, emailAttr, fullName,
                    useSeparateNameAttribute, firstName, lastName, keepExistingUserAttributes, regexPattern, regexUserProfile,
                    testUserRegex, regexPatternEnabled, loginUserAttribute, loginUserCrowdAttributeMapping,
                    fallbackOptionEnabled, customAttributeMapping), idpID);
            markSubmitted(idpID, "attributeMappingSubmitted");
        }
    }

    /** Records in the IdP's JSON that a mapping page was saved (read by the quick-setup check). */
    private static void markSubmitted(String idpID, String flag) {
        // An id with no stored JSON is left alone; the flag is stored as the text "true".
        JSONObject idp = settings.getIdpConfig(idpID);
        if (idp != null) {
            settings.setIdpConfig(idp.put(flag, "true"), idpID);
        }
    }

    /**
     * Builds the attribute mapping JSON; nulls become "" or false, and the maps are nested as JSON
     * objects through json().
     */
    private static JSONObject constructAttributeConfig(String usernameAttr, String emailAttr, String fullName,
            Boolean useSeparateNameAttribute, String firstName, String lastName, Boolean keepExistingUserAttributes,
            String regexPattern, String regexUserProfile, String testUserRegex, Boolean regexPatternEnabled,
            String loginUserAttribute, Map<String, String> loginUserCrowdAttributeMapping, Boolean fallbackOptionEnabled,
            Map<String, String> customAttributeMapping) {
        JSONObject attributes = new JSONObject();
        // A blank username or email attribute falls back to NameID; a blank login attribute below
        // falls back to "username".
        attributes.put(USERNAME_ATTRIBUTE.getKey(), StringUtils.defaultIfBlank(usernameAttr, "NameID"));
        attributes.put(EMAIL_ATTRIBUTE.getKey(), StringUtils.defaultIfBlank(emailAttr, "NameID"));
        attributes.put(ENABLE_REGEX_PATTERN.getKey(), BooleanUtils.toBoolean(regexPatternEnabled));
        attributes.put(ENABLE_FALLBACK_OPTION.getKey(), BooleanUtils.toBoolean(fallbackOptionEnabled));
        attributes.put(REGEX_PATTERN.getKey(), StringUtils.defaultString(regexPattern));
        attributes.put(REGEX_USER_PROFILE.getKey(), StringUtils.defaultString(regexUserProfile));
        attributes.put(TEST_USER_REGEX.getKey(), StringUtils.defaultString(testUserRegex));
        attributes.put(KEEP_EXISTING_USER_ATTRIBUTES.getKey(), BooleanUtils.toBoolean(keepExistingUserAttributes));
        attributes.put(USE_SEPARATE_NAME_ATTRIBUTE.getKey(), BooleanUtils.toBoolean(useSeparateNameAttribute));
        attributes.put(FIRST_NAME_ATTRIBUTE.getKey(), StringUtils.defaultString(firstName));
        attributes.put(LAST_NAME_ATTRIBUTE.getKey(), StringUtils.defaultString(lastName));
        attributes.put(FULL_NAME_ATTRIBUTE.getKey(), StringUtils.defaultString(fullName));
        attributes.put(LOGIN_USER_ATTRIBUTE.getKey(), StringUtils.defaultIfBlank(loginUserAttribute, "username"));
        attributes.put(CUSTOM_ATTRIBUTE_MAPPING.getKey(), json(customAttributeMapping));
        attributes.put(CROWD_LOGIN_USER_ATTRIBUTE.getKey(), json(loginUserCrowdAttributeMapping));
        return attributes;
    }

    /**
     * Reads the attribute mapping JSON with the same defaults as constructAttributeConfig; missing
     * nested maps read as empty.
     */
    private static void insertAttributeMappingConfig(MoIDPConfig idpConfig, JSONObject attributes) {
        idpConfig.setUsernameAttr(attributes.optString(USERNAME_ATTRIBUTE.getKey(), "NameID"));
        idpConfig.setEmailAttr(attributes.optString(EMAIL_ATTRIBUTE.getKey(), "NameID"));
        idpConfig.setFullNameAttr(attributes.optString(FULL_NAME_ATTRIBUTE.getKey(), ""));
        idpConfig.setUseSeparateNameAttribute(attributes.optBoolean(USE_SEPARATE_NAME_ATTRIBUTE.getKey(), false));
        idpConfig.setFirstNameAttribute(attributes.optString(FIRST_NAME_ATTRIBUTE.getKey(), ""));
        idpConfig.setLastNameAttribute(attributes.optString(LAST_NAME_ATTRIBUTE.getKey(), ""));
        idpConfig.setKeepExistingUserAttributes(attributes.optBoolean(KEEP_EXISTING_USER_ATTRIBUTES.getKey(), false));
        idpConfig.setRegexPattern(attributes.optString(REGEX_PATTERN.getKey(), ""));
        idpConfig.setRegexUserProfile(attributes.optString(REGEX_USER_PROFILE.getKey(), ""));
        idpConfig.setTestUserRegex(attributes.optString(TEST_USER_REGEX.getKey(), ""));
        idpConfig.setRegexPatternEnabled(attributes.optBoolean(ENABLE_REGEX_PATTERN.getKey(), false));
        idpConfig.setFallbackOptionEnabled(attributes.optBoolean(ENABLE_FALLBACK_OPTION.getKey(), false));
        idpConfig.setLoginUserAttribute(attributes.optString(LOGIN_USER_ATTRIBUTE.getKey(), "username"));
        idpConfig.setCustomAttributeMapping(map(attributes.optJSONObject(CUSTOM_ATTRIBUTE_MAPPING.getKey())));
        HashMap<String, String> crowdMapping = map(attributes.optJSONObject(CROWD_LOGIN_USER_ATTRIBUTE.getKey()));
        if (crowdMapping.isEmpty()) {
            // Never empty: one "" to "" entry stands for no mapping.
            crowdMapping.put("", "");
        }
        idpConfig.setLoginUserCrowdAttributeMapping(crowdMapping);
    }

    /**
     * Saves the group mapping: flat settings for the legacy IdP, a new group mapping object for
     * the others.
     */
    public static void saveRoleMapping(String idpID, String roleAttribute, String onTheFlyFilterIDPGroupsOption,
            String onTheFlyFilterIDPGroupsKey, Boolean createUsersIfRoleMapped, Boolean keepExistingUserRoles,
            Map<String, String> roleMapping, String defaultGroup, List<String> defaultGroups, String enableDefaultGroupsFor,
            Boolean onTheFlyGroupMapping, List<String> onTheFlyDoNotRemoveGroups, Boolean onTheFlyAssignNewGroupsOnly,
            Boolean createNewGroups, Boolean groupRegexPatternEnabled, String regexPatternForGroup, String regexGroups,
            String testRegex, Boolean excludeGroupsRegexPattern, String regexPatternForExcludeGroups,
            Boolean remoteDirectorySync, Boolean lowercaseGroupName) {
        if (isDefault(idpID)) {
            // Only the role attribute is trimmed; roleMapping must be non-null because it is
            // copied with new HashMap.
            settings.setRoleAttribute(StringUtils.trim(roleAttribute));
            settings.setOnTheFlyFilterIDPGroupsOption(onTheFlyFilterIDPGroupsOption);
            settings.setOnTheFlyFilterIDPGroupsKey(onTheFlyFilterIDPGroupsKey);
            settings.setKeepExistingUserRoles(BooleanUtils.toBoolean(keepExistingUserRoles));
            settings.setRoleMapping(new HashMap<>(roleMapping));
            settings.setCreateUsersIfRoleMapped(BooleanUtils.toBoolean(createUsersIfRoleMapped));
            settings.setDefaultGroup(defaultGroup);
            settings.setDefaultGroups(defaultGroups);
            settings.setEnableDefaultGroupsFor(enableDefaultGroupsFor);
            settings.setCreateNewGroups(createNewGroups);
            settings.setOnTheFlyGroupMapping(onTheFlyGroupMapping);
            settings.setOnTheFlyAssignNewGroupsOnly(BooleanUtils.toBoolean(onTheFlyAssignNewGroupsOnly));
            settings.setRemoteDirectorySync(BooleanUtils.toBoolean(remoteDirectorySync));
            // The on-the-fly options are only overwritten while on-the-fly mapping is on.
            if (BooleanUtils.toBoolean(onTheFlyGroupMapping)) {
                settings.setOnTheFlyDoNotRemoveGroups(onTheFlyDoNotRemoveGroups);
                settings.setGroupRegexPatternEnabled(groupRegexPatternEnabled);
                settings.setRegexPatternForGroup(regexPatternForGroup);
                settings.setRegexGroups(regexGroups);
                settings.setTestRegex(testRegex);
                settings.setExcludeGroupsRegexPattern(excludeGroupsRegexPattern);
                settings.setRegexPatternForExcludeGroups(regexPatternForExcludeGroups);
                settings.setlowercaseGroupName(lowercaseGroupName);
            }
        } else {
            // Unlike the legacy branch, other IdPs store the on-the-fly options whether or not
            // on-the-fly mapping is on.
            settings.setGroupMappingConfig(constructGroupMappingConfig(roleAttribute, onTheFlyFilterIDPGroupsOption,
                    onTheFlyFilterIDPGroupsKey, createUsersIfRoleMapped, keepExistingUserRoles, roleMapping, defaultGroup,
                    defaultGroups, enableDefaultGroupsFor, onTheFlyGroupMapping, onTheFlyDoNotRemoveGroups,
                    onTheFlyAssignNewGroupsOnly, createNewGroups, groupRegexPatternEnabled, regexPatternForGroup,
                    regexGroups, testRegex, excludeGroupsRegexPattern, regexPatternForExcludeGroups, remoteDirectorySync,
                    lowercaseGroupName), idpID);
            markSubmitted(idpID, "roleMappingSubmitted");
        }
    }

    /**
     * Builds the group mapping JSON; nulls become "", false or empty arrays, and the filter option
     * and default-group mode fall back to their constants when blank.
     */
    private static JSONObject constructGroupMappingConfig(String roleAttribute, String onTheFlyFilterIDPGroupsOption,
            String onTheFlyFilterIDPGroupsKey, Boolean createUsersIfRoleMapped, Boolean keepExistingUserRoles,
            Map<String, String> roleMapping, String defaultGroup, List<String> defaultGroups, String enableDefaultGroupsFor,
            Boolean onTheFlyGroupMapping, List<String> onTheFlyDoNotRemoveGroups, Boolean onTheFlyAssignNewGroupsOnly,
            Boolean createNewGroups, Boolean groupRegexPatternEnabled, String regexPatternForGroup, String regexGroups,
            String testRegex, Boolean excludeGroupsRegexPattern, String regexPatternForExcludeGroups,
            Boolean remoteDirectorySync, Boolean lowercaseGroupName) {
        JSONObject groups = new JSONObject();
        groups.put(ROLE_ATTRIBUTE.getKey(), StringUtils.trimToEmpty(roleAttribute));
        groups.put(ON_THE_FLY_FILTER_IDP_GROUPS_OPTION.getKey(),
                StringUtils.defaultIfBlank(onTheFlyFilterIDPGroupsOption, ON_THE_FLY_NO_GROUP_FILTER.getKey()));
        groups.put(ON_THE_FLY_FILTER_IDP_GROUPS_KEY.getKey(), StringUtils.defaultString(onTheFlyFilterIDPGroupsKey));
        groups.put(ON_THE_FLY_GROUP_MAPPING.getKey(), BooleanUtils.toBoolean(onTheFlyGroupMapping));
        groups.put(CREATE_NEW_GROUPS.getKey(), BooleanUtils.toBoolean(createNewGroups));
        groups.put(CREATE_USER_IF_ROLE_MAPPED.getKey(), BooleanUtils.toBoolean(createUsersIfRoleMapped));
        groups.put(KEEP_EXISTING_USER_ROLES.getKey(), BooleanUtils.toBoolean(keepExistingUserRoles));
        groups.put(DEFAULT_GROUP.getKey(), StringUtils.defaultString(defaultGroup));
        List<String> defaults = new ArrayList<>();
        if (defaultGroups != null) {
            defaults.addAll(defaultGroups);
        }
        // An empty default-group list takes the initial-configuration default group when that is
        // set; e.g. [] with that setting "users" stores ["users"].
        if (defaults.isEmpty() && StringUtils.isNotBlank(settings.getDefaultGroupForInitialConfiguration())) {
            defaults.add(settings.getDefaultGroupForInitialConfiguration());
        }
        groups.put(DEFAULT_GROUPS.getKey(), new JSONArray(defaults));
        groups.put(ON_THE_FLY_ASSIGN_NEW_GROUPS_ONLY.getKey(), BooleanUtils.toBoolean(onTheFlyAssignNewGroupsOnly));
        groups.put(ON_THE_FLY_DO_NOT_REMOVE_GROUPS.getKey(),
                new JSONArray(onTheFlyDoNotRemoveGroups != null ? onTheFlyDoNotRemoveGroups : new ArrayList<String>()));
        groups.put(ROLE_MAPPING.getKey(), json(roleMapping));
        groups.put(GROUP_REGEX_PATTERN_ENABLED.getKey(), BooleanUtils.toBoolean(groupRegexPatternEnabled));
        groups.put(REGEX_PATTERN_FOR_GROUP.getKey(), StringUtils.defaultString(regexPatternForGroup));
        groups.put(REGEX_GROUPS.getKey(), StringUtils.defaultString(regexGroups));
        groups.put(TEST_REGEX.getKey(), StringUtils.defaultString(testRegex));
        groups.put(EXCLUDE_GROUPS_REGEX_PATTERN.getKey(), BooleanUtils.toBoolean(excludeGroupsRegexPattern));
        groups.put(REGEX_PATTERN_FOR_EXCLUDE_GROUPS.getKey(), StringUtils.defaultString(regexPatternForExcludeGroups));
        groups.put(ENABLE_DEFAULT_GROUPS_FOR.getKey(),
                StringUtils.defaultIfBlank(enableDefaultGroupsFor, ENABLE_DEFAULT_GROUPS_FOR_NEW_USERS.getKey()));
        groups.put(REMOTE_DIRECTORY_SYNC.getKey(), BooleanUtils.toBoolean(remoteDirectorySync));
        groups.put(LOWER_CASE_GROUP_NAME.getKey(), BooleanUtils.toBoolean(lowercaseGroupName));
        return groups;
    }

    /**
     * Reads the group mapping JSON; most booleans default to false and the filter option to the
     * no-filter constant.
     */
    private static void insertGroupMappingConfig(MoIDPConfig idpConfig, JSONObject groups) {
        idpConfig.setRoleAttribute(groups.optString(ROLE_ATTRIBUTE.getKey(), ""));
        idpConfig.setOnTheFlyFilterIDPGroupsOption(groups.optString(ON_THE_FLY_FILTER_IDP_GROUPS_OPTION.getKey(),
                ON_THE_FLY_NO_GROUP_FILTER.getKey()));
        idpConfig.setOnTheFlyFilterIDPGroupsKey(groups.optString(ON_THE_FLY_FILTER_IDP_GROUPS_KEY.getKey(), ""));
        idpConfig.setCreateUsersIfRoleMapped(groups.optBoolean(CREATE_USER_IF_ROLE_MAPPED.getKey(), false));
        idpConfig.setKeepExistingUserRoles(groups.optBoolean(KEEP_EXISTING_USER_ROLES.getKey(), false));
        idpConfig.setOnTheFlyGroupMapping(groups.optBoolean(ON_THE_FLY_GROUP_MAPPING.getKey(), false));
        idpConfig.setCreateNewGroups(groups.optBoolean(CREATE_NEW_GROUPS.getKey(), false));
        idpConfig.setGroupRegexPatternEnabled(groups.optBoolean(GROUP_REGEX_PATTERN_ENABLED.getKey(), false));
        idpConfig.setRegexPatternForGroup(groups.optString(REGEX_PATTERN_FOR_GROUP.getKey(), ""));
        idpConfig.setRegexGroups(groups.optString(REGEX_GROUPS.getKey(), ""));
        idpConfig.setTestRegex(groups.optString(TEST_REGEX.getKey(), ""));
        idpConfig.setExcludeGroupsRegexPattern(groups.optBoolean(EXCLUDE_GROUPS_REGEX_PATTERN.getKey(), false));
        idpConfig.setRegexPatternForExcludeGroups(groups.optString(REGEX_PATTERN_FOR_EXCLUDE_GROUPS.getKey(), ""));
        // A missing assign-new-groups-only key reads as true, unlike the booleans around it.
        idpConfig.setOnTheFlyAssignNewGroupsOnly(groups.optBoolean(ON_THE_FLY_ASSIGN_NEW_GROUPS_ONLY.getKey(), true));
        idpConfig.setDefaultGroup(groups.optString(DEFAULT_GROUP.getKey(), ""));
        List<String> defaultGroups = strings(groups.optJSONArray(DEFAULT_GROUPS.getKey()));
        // An empty stored list falls back to the legacy flat default groups.
        idpConfig.setDefaultGroups(defaultGroups.isEmpty() ? list(settings.getDefaultGroups()) : defaultGroups);
        idpConfig.setOnTheFlyDoNotRemoveGroups(strings(groups.optJSONArray(ON_THE_FLY_DO_NOT_REMOVE_GROUPS.getKey())));
        HashMap<String, String> roleMapping = map(groups.optJSONObject(ROLE_MAPPING.getKey()));
        // Role mappings with a blank target group are dropped when read, not when saved.
        roleMapping.values().removeIf(StringUtils::isBlank);
        idpConfig.setRoleMapping(roleMapping);
        idpConfig.setEnableDefaultGroupsFor(groups.optString(ENABLE_DEFAULT_GROUPS_FOR.getKey(),
                ENABLE_DEFAULT_GROUPS_FOR_NEW_USERS.getKey()));
        idpConfig.setRemoteDirectorySync(groups.optBoolean(REMOTE_DIRECTORY_SYNC.getKey(), false));
        idpConfig.setlowercaseGroupName(groups.optBoolean(LOWER_CASE_GROUP_NAME.getKey(), false));
    }

    /** A new IdP starts with NameID for username and email, and no group mapping. */
    private static void saveDefaultAttributeAndGroupMapping(String idpID) {
        // In constructAttributeConfig's order: NameID for username and email, login by username,
        // and the fallback option on.
        settings.setAttributeMappingConfig(constructAttributeConfig("NameID", "NameID", "", false, "", "", false, "", "",
                "", false, "username", new HashMap<>(), true, new HashMap<>()), idpID);
        // Assign-new-groups-only and create-new-groups are on; the empty default-group list still
        // takes the initial-configuration group in constructGroupMappingConfig.
        settings.setGroupMappingConfig(constructGroupMappingConfig("", ON_THE_FLY_NO_GROUP_FILTER.getKey(), "", false,
                false, new HashMap<>(), "", new ArrayList<>(), ENABLE_DEFAULT_GROUPS_FOR_NEW_USERS.getKey(), false,
                new ArrayList<>(), true, true, false, "", "", "", false, "", false, false), idpID);
    }

    // ---------------------------------------------------------------- metadata and advanced options

    private static void saveImportMetadata(String idpID, String inputUrl, String idpMetadataUrl, Boolean refreshMetadata,
            String refreshInterval, Integer customRefreshInterval, String customRefreshIntervalUnit) {
        // Legacy IdP: flat settings; other IdPs: one import-metadata JSON object.
        if (isDefault(idpID)) {
            settings.setInputMetadataUrl(inputUrl);
            settings.setIdpMetadataURL(idpMetadataUrl);
            settings.setRefreshMetadata(refreshMetadata);
            settings.setRefreshInterval(refreshInterval);
            settings.setCustomRefreshInterval(customRefreshInterval);
            settings.setCustomRefreshIntervalUnit(customRefreshIntervalUnit);
        } else {
            settings.setImportMetadataConfig(constructImportMetadataObj(inputUrl, idpMetadataUrl, refreshMetadata,
                    refreshInterval, customRefreshInterval, customRefreshIntervalUnit), idpID);
        }
    }

    /**
     * Builds the import-metadata JSON; null or whitespace-only URLs become "", and a null interval
     * becomes hourly, 60, minutes.
     */
    private static JSONObject constructImportMetadataObj(String inputUrl, String idpMetadataUrl, Boolean refreshMetadata,
            String refreshInterval, Integer customRefreshInterval, String customRefreshIntervalUnit) {
        JSONObject metadata = new JSONObject();
        metadata.put(INPUT_METADATA_URL.getKey(), StringUtils.defaultIfBlank(inputUrl, ""));
        metadata.put(IDP_METADATA_URL.getKey(), StringUtils.defaultIfBlank(idpMetadataUrl, ""));
        metadata.put(REFRESH_METADATA.getKey(), BooleanUtils.toBoolean(refreshMetadata));
        metadata.put(METADATA_REFRESH_INTERVAL.getKey(), StringUtils.defaultIfBlank(refreshInterval, "hourly"));
        metadata.put(CUSTOM_REFRESH_INTERVAL.getKey(), customRefreshInterval != null ? customRefreshInterval : 60);
        metadata.put(CUSTOM_REFRESH_INTERVAL_UNIT.getKey(), StringUtils.defaultIfBlank(customRefreshIntervalUnit, "minutes"));
        return metadata;
    }

    /**
     * Reads the import-metadata JSON with the same defaults; a null object reads as all defaults.
     */
    private static void insertImportMetadataConfig(MoIDPConfig idpConfig, JSONObject metadata) {
        JSONObject values = metadata != null ? metadata : new JSONObject();
        idpConfig.setRefreshMetadata(values.optBoolean(REFRESH_METADATA.getKey(), false));
        idpConfig.setRefreshInterval(values.optString(METADATA_REFRESH_INTERVAL.getKey(), "hourly"));
        idpConfig.setCustomRefreshInterval(values.optInt(CUSTOM_REFRESH_INTERVAL.getKey(), 60));
        idpConfig.setCustomRefreshIntervalUnit(values.optString(CUSTOM_REFRESH_INTERVAL_UNIT.getKey(), "minutes"));
        idpConfig.setInputUrl(values.optString(INPUT_METADATA_URL.getKey(), ""));
        idpConfig.setIdpMetadataUrl(values.optString(IDP_METADATA_URL.getKey(), ""));
    }

    /**
     * Builds the advanced SSO JSON; a null user-creation flag counts as allowed and the relay
     * state redirection type defaults to forceRedirect.
     */
    private static JSONObject constructAdvancedSSOConfig(Boolean allowUserCreation, String defaultDirectory,
            Boolean forceAuthentication, String url, Boolean refreshMetadata, String refreshInterval,
            Integer customRefreshInterval, String customRefreshIntervalUnit, String relayState,
            String relayStateRedirectionType, Boolean passiveSSO, String customSPEntityID) {
        JSONObject advanced = new JSONObject();
        advanced.put(ALLOW_USER_CREATION.getKey(), BooleanUtils.toBooleanDefaultIfNull(allowUserCreation, true));
        // A blank directory takes the global default directory, and a blank SP entity id below
        // takes the global one, so those global values are copied into the IdP's JSON.
        advanced.put(DEFAULT_DIRECTORY.getKey(), StringUtils.defaultIfBlank(defaultDirectory, settings.getDefaultDirectory()));
        advanced.put(FORCE_AUTHENTICATION.getKey(), BooleanUtils.toBoolean(forceAuthentication));
        advanced.put(INPUT_METADATA_URL.getKey(), StringUtils.defaultIfBlank(url, ""));
        advanced.put(REFRESH_METADATA.getKey(), BooleanUtils.toBoolean(refreshMetadata));
        advanced.put(METADATA_REFRESH_INTERVAL.getKey(), StringUtils.defaultIfBlank(refreshInterval, "hourly"));
        advanced.put(CUSTOM_REFRESH_INTERVAL.getKey(), customRefreshInterval != null ? customRefreshInterval : 60);
        advanced.put(CUSTOM_REFRESH_INTERVAL_UNIT.getKey(), StringUtils.defaultIfBlank(customRefreshIntervalUnit, "minutes"));
        advanced.put(RELAY_STATE.getKey(), StringUtils.trimToEmpty(relayState));
        advanced.put(RELAY_STATE_REDIRECTION_TYPE.getKey(), StringUtils.defaultIfBlank(relayStateRedirectionType, "forceRedirect"));
        advanced.put(PASSIVE_SSO.getKey(), BooleanUtils.toBoolean(passiveSSO));
        advanced.put(CUSTOM_SP_ENTITY_ID.getKey(), StringUtils.defaultIfBlank(customSPEntityID, settings.getSpEntityId()));
        return advanced;
    }

    /**
     * Reads the advanced JSON; its refresh settings and metadata URL overwrite what
     * insertImportMetadataConfig set before it.
     */
    private static void insertAdvancedSSOConfig(MoIDPConfig idpConfig, JSONObject advanced) {
        idpConfig.setAllowUserCreation(advanced.optBoolean(ALLOW_USER_CREATION.getKey(), true));
        idpConfig.setDefaultUserDirectory(advanced.optString(DEFAULT_DIRECTORY.getKey(), ""));
        idpConfig.setForceAuthentication(advanced.optBoolean(FORCE_AUTHENTICATION.getKey(), false));
        idpConfig.setRefreshMetadata(advanced.optBoolean(REFRESH_METADATA.getKey(), false));
        idpConfig.setInputUrl(advanced.optString(INPUT_METADATA_URL.getKey(), ""));
        idpConfig.setRefreshInterval(advanced.optString(METADATA_REFRESH_INTERVAL.getKey(), "hourly"));
        idpConfig.setCustomRefreshInterval(advanced.optInt(CUSTOM_REFRESH_INTERVAL.getKey(), 60));
        idpConfig.setCustomRefreshIntervalUnit(advanced.optString(CUSTOM_REFRESH_INTERVAL_UNIT.getKey(), "minutes"));
        idpConfig.setRelayState(advanced.optString(RELAY_STATE.getKey(), ""));
        idpConfig.setRelayStateRedirectionType(advanced.optString(RELAY_STATE_REDIRECTION_TYPE.getKey(), "forceRedirect"));
        idpConfig.setPassiveSSO(advanced.optBoolean(PASSIVE_SSO.getKey(), false));
        // A blank stored SP entity id is replaced on read by the current global SP entity id.
        idpConfig.setCustomSPEntityID(StringUtils.defaultIfBlank(advanced.optString(CUSTOM_SP_ENTITY_ID.getKey()),
                settings.getSpEntityId()));
    }

    /**
     * Saves the advanced options: flat settings and the import metadata for the legacy IdP, one
     * advanced object for the others; both paths end by updating the refresh job.
     */
    public static void saveAdvancedOption(String idpID, Boolean allowUserCreation, Boolean forceAuthentication,
            String inputUrl, String timeDelay, Boolean refreshMetadata, String refreshInterval, Integer customRefreshInterval,
            String customRefreshIntervalUnit, String relayState, String relayStateRedirectionType, String defaultDirectory,
            Boolean passiveSSO, String customSpEntityId) {
        // The time delay is one global setting, written whichever IdP is saved.
        settings.setTimeDelay(timeDelay);
        if (isDefault(idpID)) {
            settings.setAllowUserCreation(allowUserCreation);
            settings.setForceAuthentication(forceAuthentication);
            settings.setRelayState(relayState);
            settings.setRelayStateRedirectionType(relayStateRedirectionType);
            settings.setDefaultDirectory(defaultDirectory);
            settings.setPassiveSSO(passiveSSO);
            settings.setCustomSPEntityID(customSpEntityId);
            // Without refresh the URL is kept and the interval goes back to hourly.
            boolean refresh = BooleanUtils.toBoolean(refreshMetadata);
            // The trimmed URL is stored both as entered and as the address read from;
            // refreshInterval and its custom values are used only while refresh is on.
            saveImportMetadata(idpID, StringUtils.trim(inputUrl), StringUtils.trim(inputUrl), refresh,
                    refresh ? refreshInterval : "hourly", refresh ? customRefreshInterval : 60,
                    refresh ? customRefreshIntervalUnit : "minutes");
        } else {
            // Other IdPs keep their refresh settings in the advanced object, which is what
            // constructIdpConfigObject reads for them.
            settings.setAdvancedSSOConfig(constructAdvancedSSOConfig(allowUserCreation, defaultDirectory,
                    forceAuthentication, inputUrl, refreshMetadata, refreshInterval, customRefreshInterval,
                    customRefreshIntervalUnit, relayState, relayStateRedirectionType, passiveSSO, customSpEntityId), idpID);
        }
        // Runs after the save because it reads the IdP back through constructIdpConfigObject.
        toggleSchedulerService(idpID);
    }

    /** Rewrites the stored advanced SSO config with only the metadata URL replaced. */
    private static void saveAdvancedSSOConfig(String idpID, String effectiveUrl) {
        // The legacy IdP, and any IdP without a stored advanced object, are left unchanged.
        JSONObject advanced = isDefault(idpID) ? null : settings.getAdvancedSSOConfig(idpID);
        if (advanced != null) {
            settings.setAdvancedSSOConfig(advanced.put(INPUT_METADATA_URL.getKey(), StringUtils.defaultString(effectiveUrl)),
                    idpID);
        }
    }

    /** Schedules the IdP's metadata refresh when it is on, and removes the job otherwise. */
    private static void toggleSchedulerService(String idpID) {
        // A missing or unreadable IdP reads as null here and so gets its job removed.
        MoIDPConfig idpConfig = constructIdpConfigObject(idpID);
        if (idpConfig != null && BooleanUtils.toBoolean(idpConfig.getRefreshMetadata())) {
            // The period comes from the interval name, count and unit, e.g. custom, 5, minutes.
            metadataRefreshService.reschedule(MoSAMLUtils.getMetadataRefreshInterval(idpConfig.getRefreshInterval(),
                    idpConfig.getCustomRefreshInterval(), idpConfig.getCustomRefreshIntervalUnit()), idpConfig);
        } else {
            metadataRefreshService.unschedule(idpID);
        }
    }

    /**
     * Configures the IdP from its metadata. A refresh takes only the entity id and the certificates and keeps
     * the endpoints and options already saved.
     */
    public static void configureFromMetadata(String idpID, String idpName, String metadata, boolean isRefresh) {
        // Every character outside printable ASCII (0x20 to 0x7e), line breaks and tabs included,
        // is removed before parsing.
        MoIDPMetadata idpMetadata = new MoIDPMetadata(metadata.replaceAll("[^\\x20-\\x7e]", ""));
        String ssoBinding = "HttpRedirect", ssoUrl, sloBinding = "HttpRedirect", sloUrl = "", sloResponseLocationUrl = "";
        String nameIdFormat, authnContextClass, otherAuthnContextClass;
        Boolean signedRequest = Boolean.TRUE, enableSsoForIdp = Boolean.TRUE;
        // Only a refresh of a readable IdP reuses its stored values; a first import, or a failed
        // read, takes everything from the metadata.
        MoIDPConfig idpConfig = isRefresh ? constructIdpConfigObject(idpID) : null;
        if (idpConfig == null) {
            // These three are read from static fields of MoIDPMetadata, not from the idpMetadata
            // instance.
            nameIdFormat = StringUtils.defaultIfBlank(MoIDPMetadata.nameIdFormat, UNSPECIFIED);
            authnContextClass = StringUtils.defaultIfBlank(MoIDPMetadata.authnContextClass, "None");
            otherAuthnContextClass = StringUtils.defaultString(MoIDPMetadata.otherAuthnContextClass);
            Map<String, String> sso = idpMetadata.getSingleSignOnServices();
            // The redirect binding is preferred; otherwise POST is assumed, and ssoUrl is null
            // when the metadata lists neither.
            if (sso.containsKey(REDIRECT_BINDING)) {
                ssoUrl = sso.get(REDIRECT_BINDING);
            } else {
                ssoBinding = "HttpPost";
                ssoUrl = sso.get(POST_BINDING);
            }
            Map<String, Map<String, String>> slo = idpMetadata.getSingleLogoutServices();
            // SLO also prefers redirect; each endpoint map gives "location" and
            // "responseLocation", and with no usable endpoint both stay "".
            if (!slo.isEmpty()) {
                Map<String, String> endpoint = slo.get(REDIRECT_BINDING);
                if (endpoint == null) {
                    sloBinding = "HttpPost";
                    endpoint = slo.get(POST_BINDING);
                }
                if (endpoint != null) {
                    sloUrl = endpoint.get("location");
                    sloResponseLocationUrl = endpoint.get("responseLocation");
                }
            }
        } else {
            nameIdFormat = idpConfig.getNameIdFormat();
            authnContextClass = idpConfig.getAuthnContextClass();
            otherAuthnContextClass = idpConfig.getOtherAuthnContextClass();
            ssoBinding = idpConfig.getSsoBindingType();
            ssoUrl = idpConfig.getSsoUrl();
            sloBinding = idpConfig.getSloBindingType();
            sloUrl = idpConfig.getSloUrl();
            sloResponseLocationUrl = idpConfig.getSloResponseLocationUrl();
            signedRequest = idpConfig.getSignedRequest();
            enableSsoForIdp = idpConfig.getEnableSsoForIdp();
        }
        // The first signing certificate becomes the primary one; metadata without a signing
        // certificate makes get(0) throw.
        List<String> certificates = idpMetadata.getSigningCertificates();
        // The entity id and certificates always come from the metadata, on refresh as well.
        saveIdPConfiguration(idpID, idpName, idpMetadata.getEntityId(), ssoBinding, ssoUrl, sloBinding, sloUrl,
                sloResponseLocationUrl, certificates, certificates.get(0), signedRequest, nameIdFormat, authnContextClass,
                otherAuthnContextClass, enableSsoForIdp);
    }

    /** Configures the IdP from metadata fetched at effectiveUrl, keeping inputUrl as the address entered. */
    public static void fetchMetadata(String idpID, String idpName, String inputUrl, String effectiveUrl,
            String metadataOption) {
        // The metadata is fetched from the effective address, and configureFromMetadata stores the
        // IdP before the option and URL saves that follow.
        String metadata = MoHttpUtils.sendGetRequest(effectiveUrl);
        configureFromMetadata(idpID, idpName, metadata, false);
        saveMetadataOption(idpID, metadataOption);
        // Refresh is stored off, hourly, 60, minutes, and this method never calls
        // toggleSchedulerService.
        saveImportMetadata(idpID, inputUrl, effectiveUrl, false, "hourly", 60, "minutes");
        // Only an existing advanced object gets the new URL; its refresh settings are kept.
        saveAdvancedSSOConfig(idpID, effectiveUrl);
    }

    /**
     * Configures an IdP from an uploaded file; any failure, reading or parsing, is logged and
     * rethrown as METADATA_PARSE.
     */
    public static void uploadMetadata(String idpID, String idpName, File xmlFile, String metadataOption) {
        try {
            configureFromMetadata(idpID, idpName, FileUtils.readFileToString(xmlFile, StandardCharsets.UTF_8), false);
            saveMetadataOption(idpID, metadataOption);
            // A file has no address, so both URLs are stored empty before the refresh job is
            // scheduled or removed by the IdP's stored refresh values.
            saveImportMetadata(idpID, "", "", false, "hourly", 60, "minutes");
            toggleSchedulerService(idpID);
        } catch (Exception e) {
            LOGGER.error("An error occurred while reading the uploaded IdP metadata", e);
            throw new MoPluginException(MoPluginException.PluginErrorCode.METADATA_PARSE, e.getMessage(), e);
        }
    }

    /**
     * Stored per id, for the legacy IdP and the others alike.
     */
    public static void saveMetadataOption(String idpID, String metadataOption) {
        settings.setMetadataOption(idpID, metadataOption);
    }

    /** Moves the legacy single-IdP configuration into a JSON configuration under idpID. */
    public static void replaceOldSettingsWithNew(String idpID, String idpName) {
        // The legacy values are copied under the new id first; every step below still reads the
        // flat settings, which clearOldConfiguration wipes last.
        saveIdPConfiguration(idpID, idpName, settings.getIdpEntityId(), settings.getSsoBindingType(),
                settings.getSsoServiceUrl(), settings.getSloBindingType(), settings.getSloServiceUrl(),
                settings.getSloResponseLocationUrl(), settings.getAllX509Certificates(), settings.getX509Certificate(),
                settings.getSignedRequest(), settings.getNameIdFormat(), settings.getAuthnContextClass(),
                settings.getOtherAuthnContextClass(), settings.getEnableSsoForIdp());
        settings.setAttributeMappingConfig(legacyAttributeConfig(), idpID);
        // Both mapping pages are marked as saved for the new IdP.
        markSubmitted(idpID, "attributeMappingSubmitted");
        settings.setGroupMappingConfig(legacyGroupMappingConfig(), idpID);
        markSubmitted(idpID, "roleMappingSubmitted");
        saveImportMetadata(idpID, settings.getInputMetadataUrl(), settings.getIdpMetadataURL(),
                settings.getRefreshMetadata(), settings.getRefreshInterval(), settings.getCustomRefreshInterval(),
                settings.getCustomRefreshIntervalUnit());
        // The legacy id's refresh job is removed; the new id's job is set by
        // toggleSchedulerService from the copied values.
        metadataRefreshService.unschedule(DEFAULT_IDP_ID.getKey());
        // The new IdP's advanced SSO config is stored from the legacy values, before they are cleared.
        settings.setAdvancedSSOConfig(legacyAdvancedSSOConfig(), idpID);
        toggleSchedulerService(idpID);
        settings.clearOldConfiguration();
    }

    /**
     * Removes the refresh job of every listed IdP and of the legacy id.
     */
    public static void stopAllSchedulers() {
        for (String idp : settings.getIdPList()) {
            metadataRefreshService.unschedule(idp);
        }
        metadataRefreshService.unschedule(DEFAULT_IDP_ID.getKey());
    }

    // ---------------------------------------------------------------- global settings

    public static void saveSigninSettings(Boolean disableDefaultLogin, Boolean enableBackdoor, String loginButtonText,
            Boolean enableRememberMeCookie, String relayState, String adminSessionOption, Boolean enableAutoRedirectDelay,
            String customLogoutURL, Boolean enableLogoutTemplate, Boolean enableLogoutRedirect, String logoutTemplate,
            Boolean enableErrorMsgTemplate, String errorMsgTemplate, Boolean enableLoginTemplate, String loginTemplate,
            Boolean restrictBackdoor, List<String> backdoorGroups, Boolean enableSAMLSSO, Boolean enableHeaderAuthentication,
            String headerAuthenticationAttribute, Boolean autoActivateUser, Boolean enablePasswordChange) {
        // Flags passed through toBoolean store false for null; the other values are stored as
        // given, nulls included.
        settings.setDefaultLoginDisabled(BooleanUtils.toBoolean(disableDefaultLogin));
        settings.setBackdoorEnabled(BooleanUtils.toBoolean(enableBackdoor));
        settings.setLoginButtonText(loginButtonText);
        settings.setRememberMeCookieEnabled(BooleanUtils.toBoolean(enableRememberMeCookie));
        settings.setRelayState(relayState);
        settings.setAdminSessionOption(adminSessionOption);
        settings.setEnableAutoRedirectDelay(BooleanUtils.toBoolean(enableAutoRedirectDelay));
        // The custom logout URL is only taken while the logout template is off.
        if (!BooleanUtils.toBoolean(enableLogoutTemplate)) {
            // Skipped while the logout template is on, so the previous URL then stays stored.
            settings.setCustomLogoutURL(customLogoutURL);
        }
        settings.setEnablelogoutTemplate(BooleanUtils.toBoolean(enableLogoutTemplate));
        settings.setEnableLogoutRedirect(enableLogoutRedirect);
        settings.setLogoutTemplate(StringUtils.trimToEmpty(logoutTemplate));
        settings.setEnableErrorMsgTemplate(enableErrorMsgTemplate);
        settings.setErrorMsgTemplate(StringUtils.trimToEmpty(errorMsgTemplate));
        settings.setEnableLoginTemplate(enableLoginTemplate);
        settings.setLoginTemplate(loginTemplate);
        settings.setRestrictBackdoor(restrictBackdoor);
        settings.setBackdoorGroups(backdoorGroups);
        settings.setEnableSAMLSSO(enableSAMLSSO);
        settings.setHeaderAuthenticationSettings(enableHeaderAuthentication);
        settings.setHeaderAuthenticationAttribute(headerAuthenticationAttribute);
        settings.setAutoActivateUser(autoActivateUser);
        settings.setEnablePasswordChange(enablePasswordChange);
    }

    /**
     * Stores the global SSO switches, then rebuilds the assertion ID reset job from the values
     * just saved.
     */
    public void saveGlobalSSOSettings(Boolean enableSAMLSSO, Boolean enablePasswordChange, Boolean autoActivateUser,
            Boolean pluginApiAccessRestriction, Boolean restrictDuplicateAssertion, String resetAssertionIDListInterval,
            int customResetInterval) {
        settings.setEnableSAMLSSO(enableSAMLSSO);
        settings.setEnablePasswordChange(enablePasswordChange);
        settings.setAutoActivateUser(autoActivateUser);
        settings.setPluginApiAccessRestriction(pluginApiAccessRestriction);
        settings.setRestrictDuplicateAssertion(restrictDuplicateAssertion);
        settings.setResetAssertionIDListInterval(resetAssertionIDListInterval);
        settings.setCustomResetInterval(customResetInterval);
        // The list of used assertion IDs is cleared on the interval only while duplicates are refused.
        assertionIDResetService.unschedule();
        if (BooleanUtils.toBoolean(restrictDuplicateAssertion)) {
            // The interval is read back from settings after saving, so both settings and the job
            // use the same values.
            assertionIDResetService.reschedule(settings, MoSAMLUtils.getAssertionIDResetInterval(
                    settings.getResetAssertionIDListInterval(), settings.getCustomResetInterval()));
        }
    }

    /**
     * Stores the redirection options as given, nulls included, with no checks between them.
     */
    public static void saveAdvancedRedirectionSettings(Boolean allowAnonymousAccess, Boolean enableAutoRedirectDelay,
            Boolean enableAdminSSO, Boolean enableAdminSSORedirect, Boolean enableBackdoor, Boolean restrictBackdoor,
            List<String> backdoorGroups, Boolean allowGuestLogin, Boolean guestLoginForUnlicensedUser,
            Integer guestSessionTimeout, Boolean allowInactiveUserGuestLogin, List<String> noSsoUrls,
            List<String> noSsoUserAgents, String autoRedirectDelay, Boolean enableAutoRedirect) {
        settings.setAllowAnonymousAccess(allowAnonymousAccess);
        settings.setEnableAutoRedirectDelay(enableAutoRedirectDelay);
        settings.setEnableAdminSSO(enableAdminSSO);
        settings.setEnableAdminSSORedirect(enableAdminSSORedirect);
        settings.setBackdoorEnabled(enableBackdoor);
        settings.setRestrictBackdoor(restrictBackdoor);
        settings.setBackdoorGroups(backdoorGroups);
        settings.setAllowGuestLogin(allowGuestLogin);
        settings.setGuestLoginForUnlicensedUser(guestLoginForUnlicensedUser);
        settings.setGuestSessionTimeout(guestSessionTimeout);
        settings.setAllowInactiveUserGuestLogin(allowInactiveUserGuestLogin);
        settings.setNoSSOUrls(noSsoUrls);
        settings.setNoSSOUserAgents(noSsoUserAgents);
        settings.setAutoRedirectDelay(autoRedirectDelay);
        settings.setEnableAutoRedirect(enableAutoRedirect);
    }

    /**
     * Stores the login page's look; only the error template is trimmed.
     */
    public static void saveLookAndFeelSettings(String loginButtonText, String errorMsgTemplate,
            Boolean enableErrorMsgTemplate, Boolean enableLoginTemplate, String loginTemplate, Boolean showLoginButtons,
            Boolean hideDefaultLogin, Boolean disablePasswordAutoComplete) {
        settings.setLoginButtonText(loginButtonText);
        settings.setErrorMsgTemplate(StringUtils.trimToEmpty(errorMsgTemplate));
        settings.setEnableErrorMsgTemplate(enableErrorMsgTemplate);
        settings.setEnableLoginTemplate(enableLoginTemplate);
        settings.setLoginTemplate(loginTemplate);
        settings.setShowLoginButtons(showLoginButtons);
        settings.setHideDefaultLogin(hideDefaultLogin);
        settings.setDisablePasswordAutoComplete(disablePasswordAutoComplete);
    }

    /**
     * Both templates are trimmed, with null turned into "".
     */
    public static void saveCustomTemplate(String errorMsgTemplate, String logoutTemplate, Boolean enableErrorMsgTemplate) {
        settings.setErrorMsgTemplate(StringUtils.trimToEmpty(errorMsgTemplate));
        settings.setLogoutTemplate(StringUtils.trimToEmpty(logoutTemplate));
        settings.setEnableErrorMsgTemplate(enableErrorMsgTemplate);
    }

    /**
     * Unlike saveSigninSettings, the logout URL is stored even while the logout template is on.
     */
    public void savePostLogoutSettings(String customLogoutURL, Boolean enableLogoutTemplate, String logoutTemplate) {
        settings.setCustomLogoutURL(customLogoutURL);
        settings.setEnablelogoutTemplate(BooleanUtils.toBoolean(enableLogoutTemplate));
        settings.setLogoutTemplate(StringUtils.trimToEmpty(logoutTemplate));
    }

    /**
     * Stores the header login options as given, except the default groups.
     */
    public void saveHeaderBasedAuthSettings(Boolean headerAuthentication, String headerAuthenticationAttribute,
            Boolean headerUserCreation, String headerMailAttribute, String headerFirstNameAttribute,
            String headerLastNameAttribute, String headerDefaultGroups, Boolean useSeparateNameHeaderAttributes,
            String headerFullNameAttribute, Boolean headerUserUpdating) {
        settings.setHeaderAuthenticationSettings(headerAuthentication);
        settings.setHeaderAuthenticationAttribute(headerAuthenticationAttribute);
        settings.setHeaderUserCreation(headerUserCreation);
        settings.setHeaderMailAttribute(headerMailAttribute);
        settings.setHeaderFirstNameAttribute(headerFirstNameAttribute);
        settings.setHeaderLastNameAttribute(headerLastNameAttribute);
        // The groups arrive as one select string and are turned into a list by the settings.
        settings.setHeaderDefaultGroups(settings.convertSelect2StringToList(headerDefaultGroups));
        settings.setUseSeparateNameHeaderAttributes(useSeparateNameHeaderAttributes);
        settings.setHeaderFullNameAttribute(headerFullNameAttribute);
        settings.setHeaderUserUpdating(headerUserUpdating);
    }

    /**
     * Key and value are stored as given; nothing here checks the key.
     */
    public static void saveBackdoorValues(String backdoorKey, String backdoorValue) {
        settings.setBackdoorKey(backdoorKey);
        settings.setBackdoorValue(backdoorValue);
    }

    /**
     * Stores the signing and encryption choices as given.
     */
    public static void saveSPCertificates(Boolean signing, Boolean encryption) {
        settings.setSigning(signing);
        settings.setEncryption(encryption);
    }

    /** Stores the SP certificate and key, then the number of days to the certificate's expiry. */
    public static void saveSPCertificates(String publicCertificate, String privateCertificate) throws CertificateException {
        // The certificate is normalised once, and that form is both stored and used to compute the
        // days to expiry.
        String certificate = MoSAMLUtils.serializePublicCertificate(publicCertificate);
        settings.setPublicSPCertificate(certificate);
        settings.setPrivateSPCertificate(MoSAMLUtils.serializePrivateCertificate(privateCertificate));
        settings.setSPCertExpireOn(MoSAMLUtils.getCertificateExpiry(certificate));
        // The expiry check is rescheduled from the current time in seconds since the epoch.
        certificateExpiryCheck.reschedule(System.currentTimeMillis() / 1000);
    }

    public static void saveSPConfiguration(String spBaseUrl, String spEntityId) {
        settings.setSpBaseUrl(spBaseUrl);
        settings.setSpEntityId(spEntityId);
    }

    /**
     * Stores every plug-in setting of a configurations file: one JSON object of settings key to value (text,
     * array for lists, object for maps), as the other parts' export writes it.
     */
    public void importConfigurations(File configFile) throws IOException {
        JSONObject configurations;
        // Only runtime exceptions from reading the JSON become the "not a configurations file"
        // error; an IOException from reading the file passes to the caller.
        try {
            configurations = new JSONObject(FileUtils.readFileToString(configFile, StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            throw new MoPluginException(MoPluginException.PluginErrorCode.SAVING_DETAILS,
                    "The file is not a configurations file of this app.", e);
        }
        for (String key : configurations.keySet()) {
            // Only keys with the plug-in's prefix or the redirection rule's name are stored, and
            // the migration flag is always skipped.
            if (!StringUtils.startsWithAny(key, "lanvirio.saml.", REDIRECTION_RULE.name())
                    || StringUtils.equals(key, IS_MIGRATED.getKey())) {
                continue;
            }
            Object value = configurations.get(key);
            // Arrays are stored as string lists, objects as string maps, and anything else as its
            // text, e.g. true becomes "true".
            if (value instanceof JSONArray) {
                pluginSettings.put(key, new ArrayList<>(strings((JSONArray) value)));
            } else if (value instanceof JSONObject) {
                pluginSettings.put(key, map((JSONObject) value));
            } else {
                pluginSettings.put(key, String.valueOf(value));
            }
        }
    }

    // ---------------------------------------------------------------- redirection rules

    /**
     * Stores the rule {"name", "idp", "condition": {"decisionFactor": f, f: {"conditionOperation": op, op: value}}}
     * and adds its display expression to the ordered rule list.
     */
    public void saveRedirectionRules(String ruleName, String decisionFactor, String conditionOperation,
            String conditionValue, String idp) {
        // Example: factor "email", operation "regex", value ".*@x" gives condition
        // {"decisionFactor":"email","email":{"conditionOperation":"regex","regex":".*@x"}}.
        JSONObject value = new JSONObject().put("conditionOperation", conditionOperation).put(conditionOperation, conditionValue);
        JSONObject condition = new JSONObject().put("decisionFactor", decisionFactor).put(decisionFactor, value);
        settings.setRedirectionRule(new JSONObject().put("name", ruleName).put("idp", idp).put("condition", condition)
                .toString(), ruleName);
        // The rule's display expression is added under its name to the stored rule map.
        settings.setConfluenceRedirectionRulesMap(MoJSONUtils.addKeyValue(settings.getConfluenceRedirectionRuleJson(),
                ruleName, createExpression(decisionFactor, conditionOperation, conditionValue, idp)));
    }

    /**
     * Builds the HTML line shown for a rule; every variable part goes through htmlEncode.
     */
    private static String createExpression(String decisionFactor, String conditionOperation, String conditionValue,
            String idp) {
        String shown = conditionValue;
        // For a directory condition that is not a regex, the value is a directory id shown by its
        // name; an unknown id or a value that is not a number keeps the raw value.
        if (StringUtils.equals(decisionFactor, "directory") && !StringUtils.equalsIgnoreCase(conditionOperation, "regex")) {
            try {
                shown = directoryManager.findDirectoryById(Long.parseLong(conditionValue)).getName();
            } catch (DirectoryNotFoundException | NumberFormatException e) {
                LOGGER.debug("Directory " + conditionValue + " not found");
            }
        }
        // "loginPage", in any case, is shown as "Login Page"; any other value is looked up in the
        // IdP name map.
        String target = StringUtils.equalsIgnoreCase(idp, "loginPage") ? "Login Page" : settings.getIdpMap().get(idp);
        // A regex operation reads as "contains" and any other operation as "equals".
        return "<label><b>If user's</b></label> <em>" + MoSAMLUtils.htmlEncode(decisionFactor) + "</em> <label><b>"
                + (StringUtils.equalsIgnoreCase(conditionOperation, "regex") ? "contains" : "equals")
                + "</b></label> <em>" + MoSAMLUtils.htmlEncode(shown) + "</em> <label><b>then redirect to</b></label> <em>"
                + MoSAMLUtils.htmlEncode(target) + "</em>";
    }

    /**
     * Replaces the stored rule map with the given one.
     */
    public void saveConfluenceRedirectionRules(Map<String, String> confluenceRedirectionRulesMap) {
        settings.setConfluenceRedirectionRulesMap(MoJSONUtils.convertMapToJSON(confluenceRedirectionRulesMap));
    }

    // ---------------------------------------------------------------- guides and helpers

    public Map<String, String> getIdpGuides() {
        return guides(IDP_GUIDES, "/guides/");
    }

    public Map<String, String> getVideoGuides() {
        return guides(VIDEO_GUIDES, "/videos/");
    }

    /**
     * Builds name-to-link pairs in the order of names, under the auth base URL and the given path.
     */
    private static Map<String, String> guides(List<String> names, String path) {
        Map<String, String> guides = new LinkedHashMap<>(); // a null name (no IdP chosen yet) finds no guide
        for (String name : names) {
            // Each run of non-alphanumerics becomes one underscore, e.g. "A B(C)" gives path +
            // "A_B_C_".
            guides.put(name, AUTH_BASE_URL.getKey() + path + name.replaceAll("[^A-Za-z0-9]+", "_"));
        }
        return guides;
    }

    /** True when anonymous users may view the wiki. */
    public static boolean isGlobalAnonymousAccessEnabled() {
        // A null user asks whether anonymous users hold VIEW on the application.
        return permissionManager.hasPermission(null, Permission.VIEW, PermissionManager.TARGET_APPLICATION);
    }

    /** The path part of the base URL, such as "/wiki"; "" at the root. */
    public static String getContextPath() {
        String[] parts = settings.getBaseUrl().split("/");
        StringBuilder contextPath = new StringBuilder();
        for (int i = 3; i < parts.length; i++) {
            contextPath.append('/').append(parts[i]);
        }
        return contextPath.toString();
    }

    /**
     * Applies an administrator's regex to a username: "$n" tokens of regexGroups join the captured groups, and
     * "-L" or "-U" in the pattern turns the result to lower or upper case. No match leaves the username as it is;
     * an invalid pattern gives null.
     */
    public static String getUsernameFromRegexMethod(String regexPattern, String regexGroups, String userName) {
        // The case flag is taken before the markers are removed; when both appear, -L wins.
        String toCase = regexPattern.contains("-L") ? "lower" : regexPattern.contains("-U") ? "upper" : "";
        // Both markers are removed everywhere in the pattern, e.g. "(\w+)@.*-L" becomes
        // "(\w+)@.*".
        regexPattern = regexPattern.replace("-L", "").replace("-U", "");
        try {
            Matcher matcher = Pattern.compile(StringUtils.trimToEmpty(regexPattern)).matcher(userName);
            if (matcher.find()) {
                // With capture groups the result joins the groups named in regexGroups, otherwise
                // it is the whole match; e.g. pattern "(\w+)\.(\w+)", groups "$2$1" and name "x.y"
                // give "yx".
                userName = matcher.groupCount() > 0
                        ? formStringAccordingToGroupname(matcher, StringUtils.trimToEmpty(regexGroups)) : matcher.group();
            }
        } catch (PatternSyntaxException e) {
            LOGGER.error("The username regex is not valid");
            // An invalid pattern returns null before any case change.
            return null;
        }
        // The case change is applied whether or not the pattern matched.
        return toCase.equals("lower") ? userName.toLowerCase() : toCase.equals("upper") ? userName.toUpperCase() : userName;
    }

    /** Joins the groups named by the "$n" tokens of replaceWith ("$2$1"); stops at the first bad token. */
    public static String formStringAccordingToGroupname(Matcher matcher, String replaceWith) {
        StringBuilder name = new StringBuilder();
        try {
            // split drops empty parts, so "$2$1" gives "2" and "1"; with "$1-$2" parsing "1-"
            // throws, and only the groups joined before it are returned.
            for (String position : StringUtils.split(replaceWith, '$')) {
                name.append(matcher.group(Integer.parseInt(position.trim())));
            }
        } catch (Exception e) {
            LOGGER.error("An error occurred while applying the regex. Check the regex configuration.", e);
        }
        return name.toString();
    }

    // ---------------------------------------------------------------- audit events

    public static void addErrorEvent(HttpServletRequest request, String user, String action, String details,
            String resolution, String errorID) {
        try {
            // A publishing failure is only logged, so a missing audit event never stops the
            // caller.
            publish(new JSONObject().put("user", user).put("ipAddress", getCurrentIpAddress(request))
                    .put("message", "Error").put("action", action).put("type", "Error").put("details", details)
                    .put("resolution", resolution).put("errorCode", errorID));
        } catch (Exception e) {
            LOGGER.error("The audit event could not be recorded", e);
        }
    }

    /** A blank user is the logged-in one. */
    public static void addSuccessEvent(HttpServletRequest request, String user, String action, String message) {
        try {
            // A blank user is replaced by the thread's authenticated user; if that lookup fails,
            // the error is logged and no event is sent.
            String name = StringUtils.isNotBlank(user) ? user : AuthenticatedUserThreadLocal.get().getName();
            publish(new JSONObject().put("user", name).put("ipAddress", getCurrentIpAddress(request))
                    .put("message", message).put("action", action).put("type", "Success"));
        } catch (Exception e) {
            LOGGER.error("The audit event could not be recorded", e);
        }
    }

    /**
     * Wraps the event JSON in MoAuditEvent and hands it to the publisher set by Spring.
     */
    private static void publish(JSONObject event) {
        publisher.publishEvent(new MoAuditEvent(event));
    }

    /** The client address: the first address of the configured proxy header when it is an IP, else the socket's. */
    private static String getCurrentIpAddress(HttpServletRequest request) {
        // A null request gives "unknown".
        if (request == null) {
            return "unknown";
        }
        String address = request.getHeader(settings.getClientIpRequestHeader());
        if (StringUtils.isNotBlank(address)) {
            String first = StringUtils.substringBefore(address, ",").trim();
            address = InetAddresses.isInetAddress(first) ? first : StringUtils.substringBefore(first, ":");
        }
        // A missing header, or an entry that is still not an IP, falls back to the socket's remote
        // address.
        if (StringUtils.isBlank(address) || !InetAddresses.isInetAddress(address)) {
            address = request.getRemoteAddr();
        }
        // An empty remote address also reads as "unknown".
        return StringUtils.defaultIfEmpty(address, "unknown");
    }
}
