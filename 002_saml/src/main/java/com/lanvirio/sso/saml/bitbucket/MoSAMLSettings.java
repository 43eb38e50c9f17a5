/*
 * Keeps the SAML single sign-on plugin's configuration in one global PluginSettings store, each
 * value under a fixed string key that mostly shares one common prefix. Scalar getters mostly
 * substitute a default when a key is absent or blank. Booleans are persisted as the strings "true"
 * and "false", while lists and maps are put into the store as objects and cast back on read.
 * Per-IdP entries append an IdP id to a key prefix, and removeIdp and clearOldConfiguration keep
 * the IdP list, IdP map, position-aligned domain list and domain mapping in step when IdPs go
 * away. Class loading reads bundled templates and SP key material into static defaults and draws a
 * random token key; URL helpers build servlet addresses from the SP or application base URL, and a
 * few methods query license, permission and plugin services.
 */
package com.lanvirio.sso.saml.bitbucket;

import com.atlassian.bitbucket.license.LicenseService;
import com.atlassian.bitbucket.permission.Permission;
import com.atlassian.bitbucket.permission.PermissionService;
import com.atlassian.bitbucket.server.ApplicationPropertiesService;
import com.atlassian.bitbucket.user.UserService;
import com.atlassian.bitbucket.util.Page;
import com.atlassian.bitbucket.util.PageRequest;
import com.atlassian.bitbucket.util.PageRequestImpl;
import com.atlassian.json.jsonorg.JSONException;
import com.atlassian.json.jsonorg.JSONObject;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.sal.api.component.ComponentLocator;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.lanvirio.sso.saml.utils.MoEncryptionUtils;
import com.lanvirio.sso.saml.utils.MoSAMLUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MoSAMLSettings {
    /**
     * Every accessor reads and writes through this one store. Replacing it via setPluginSettings
     * or setPluginSettingsFactory redirects all later reads and writes, and nothing already stored
     * is carried across by this class.
     */
    private PluginSettings pluginSettings;
    /**
     * Set only by the constructor; setPluginSettingsFactory builds a new store from its argument
     * but does not update this field.
     */
    private PluginSettingsFactory pluginSettingsFactory;
    private UserService userService;
    private PluginLicenseManager pluginLicenseManager;
    private LicenseService licenseService;
    /**
     * Used only by getDefaultGroupsForInitialConfiguration, which asks it for the groups granted
     * the licensed-user permission.
     */
    private PermissionService permissionService;
    /**
     * Combined with the license manager's plugin key in getPluginVersion and getPluginName to look
     * up this plugin's descriptor.
     */
    private PluginAccessor pluginAccessor;
    private static Log LOGGER = LogFactory.getLog(MoSAMLSettings.class);
    private static final String LOGOUT_TEMPLATE_PATH = "/templates/com/lanvirio/sso/saml/bitbucket/logoutTemplate.vm";
    private static final String ERRORMSG_TEMPLATE_PATH = "/templates/com/lanvirio/sso/saml/bitbucket/errorMessageTemplate.vm";
    private static final String LOGIN_TEMPLATE_PATH = "/templates/com/lanvirio/sso/saml/bitbucket/loginTemplate.vm";
    private static final String PUBLIC_CERT_PATH = "/certificates/com/lanvirio/sso/saml/bitbucket/sp-certificate.crt";
    private static final String PRIVATE_CERT_PATH = "/certificates/com/lanvirio/sso/saml/bitbucket/sp-key.key";
    private static final String NEW_PUBLIC_CERT_PATH = "/certificates/com/lanvirio/sso/saml/bitbucket/new-sp-certificate.crt";
    private static final String NEW_PRIVATE_CERT_PATH = "/certificates/com/lanvirio/sso/saml/bitbucket/new-sp-key.key";
    /**
     * Public mutable defaults, filled once by the static block below and shared by every instance.
     * Getters fall back to them when no custom value is stored, and each stays "" if the static
     * block fails before reaching its assignment.
     */
    public static String PUBLIC_CERTIFICATE = "";
    public static String PRIVATE_CERTIFICATE = "";
    public static String LOGOUT_TEMPLATE = "";
    public static String ERRORMSG_TEMPLATE = "";
    public static String LOGIN_TEMPLATE = "";
    /**
     * Drawn once when the class is loaded, as a 16-character value. It is never written to plugin
     * settings, so anything setLicenseVerified encrypts with it is tied to this class load, and a
     * reload yields a different key.
     */
    public static final String CUSTOMER_TOKEN_KEY = generateRandomAlphaNumericKey(16);
    
    static {
        // All reads share one try block and run in order. An IOException at any read leaves that
        // field and every later one at "", while fields already loaded keep their text.
        try {
            LOGOUT_TEMPLATE = IOUtils.toString(
                    MoSAMLSettings.class.getResourceAsStream(LOGOUT_TEMPLATE_PATH), "UTF-8");
            ERRORMSG_TEMPLATE = IOUtils.toString(
                    MoSAMLSettings.class.getResourceAsStream(ERRORMSG_TEMPLATE_PATH), "UTF-8");
            LOGIN_TEMPLATE = IOUtils.toString(
                    MoSAMLSettings.class.getResourceAsStream(LOGIN_TEMPLATE_PATH), "UTF-8");
            PUBLIC_CERTIFICATE = IOUtils.toString(
                    MoSAMLSettings.class.getResourceAsStream(PUBLIC_CERT_PATH), "UTF-8");
            // The raw resource text is replaced by MoSAMLUtils' serialized form, the same
            // conversion setX509Certificate and setAllX509Certificates apply, so stored and
            // bundled certificates end up in one format.
            PUBLIC_CERTIFICATE = MoSAMLUtils.serializePublicCertificate(PUBLIC_CERTIFICATE);
            PRIVATE_CERTIFICATE = IOUtils.toString(
                    MoSAMLSettings.class.getResourceAsStream(PRIVATE_CERT_PATH), "UTF-8");
            // The private key text goes through the separate private serializer, not the
            // public-certificate one.
            PRIVATE_CERTIFICATE = MoSAMLUtils.serializePrivateCertificate(PRIVATE_CERTIFICATE);
        } catch (IOException e) {
            // The IOException is logged and swallowed, so class loading still completes. Callers
            // then see empty templates or certificates rather than an error.
            LOGGER.error("An I/O error occurred while initializing the SAML Settings." + ExceptionUtils.getMessage(e) + ExceptionUtils.getStackTrace(e));
        }
    }

    /**
     * All collaborators arrive through the constructor. The settings store is created from the
     * factory right away, so the factory must already be usable at construction time.
     */
    public MoSAMLSettings(PluginSettingsFactory pluginSettingsFactory,
                          UserService userService,
                          PluginLicenseManager pluginLicenseManager,
                          LicenseService licenseService,
                          PermissionService permissionService,
                          PluginAccessor pluginAccessor) {
        this.pluginSettingsFactory = pluginSettingsFactory;
        // Global settings are not scoped to a project or repository, so every instance built from
        // the same factory sees the same keys.
        this.pluginSettings = pluginSettingsFactory.createGlobalSettings();
        this.userService = userService;
        this.pluginLicenseManager = pluginLicenseManager;
        this.licenseService = licenseService;
        this.permissionService = permissionService;
        this.pluginAccessor = pluginAccessor;
    }

    // Settings
    public Boolean getSigning() {
        // An absent or whitespace-only value reads as true.
        String signing = (String) pluginSettings.get("lanvirio.saml.SIGNING");

        if (StringUtils.isBlank(signing)) {
            return true;
        }
        // BooleanUtils.toBoolean treats "true", "on" and "yes" in any case as true, and every
        // other string, including "false", as false.
        return BooleanUtils.toBoolean(signing);
    }

    public void setSigning(Boolean signing) {
        // A null argument is written as "false", so setSigning(null) turns signing off instead of
        // restoring the true default that the getter applies to an absent key.
        pluginSettings.put("lanvirio.saml.SIGNING", BooleanUtils.toString(signing, "true", "false", "false"));
    }

    /**
     * Unlike signing, an absent or blank value reads as false.
     */
    public Boolean getEncryption() {
        String encryption = (String) pluginSettings.get("lanvirio.saml.ENCRYPTION");

        if (StringUtils.isBlank(encryption)) {
            return false;
        }
        return BooleanUtils.toBoolean(encryption);
    }

    public void setEncryption(Boolean encryption) {
        pluginSettings.put("lanvirio.saml.ENCRYPTION", BooleanUtils.toString(encryption, "true", "false", "false"));
    }

    /**
     * defaultIfBlank's fallback argument is evaluated before the call, so getBaseUrl runs, and can
     * throw, even when a value is stored. When nothing is stored, the result follows the current
     * application base URL.
     */
    public String getSpBaseUrl() {
        return StringUtils.defaultIfBlank((String) pluginSettings.get("lanvirio.saml.SP_BASE_URL"), getBaseUrl());
    }

    public void setSpBaseUrl(String spBaseUrl) {
        pluginSettings.put("lanvirio.saml.SP_BASE_URL",
                StringUtils.trimToEmpty(StringUtils.defaultIfBlank(spBaseUrl, getBaseUrl())));
    }

    public String getSpEntityId() {
        // Shares its fallback with getSpBaseUrl, so an unset entity id reads as the application
        // base URL text.
        return StringUtils.defaultIfBlank((String) pluginSettings.get("lanvirio.saml.SP_ENTITY_ID"), getBaseUrl());
    }

    public void setSpEntityId(String spEntityId) {
        pluginSettings.put("lanvirio.saml.SP_ENTITY_ID",
                StringUtils.trimToEmpty(StringUtils.defaultIfBlank(spEntityId, getBaseUrl())));
    }

    public String getSsoServiceUrl() {
        // defaultString turns an absent key into "" and returns any stored string, blank or not,
        // unchanged.
        return StringUtils.defaultString((String) pluginSettings.get("lanvirio.saml.SSO_URL"));
    }

    public void setSsoServiceUrl(String ssoServiceUrl) {
        // trimToEmpty maps null to "" and strips surrounding whitespace, so a cleared field is
        // stored as "" rather than removed.
        pluginSettings.put("lanvirio.saml.SSO_URL", StringUtils.trimToEmpty(ssoServiceUrl));
    }
    
    /**
     * This getter and the provider-specific pairs below it share one pattern: the setter trims its
     * input and stores null as "", and the getter returns "" when the key is absent.
     */
    public String getGitAuthIdP() {
        return StringUtils.defaultString((String) pluginSettings.get("lanvirio.saml.GIT_AUTH_IDP"));

    }

    public void setGitAuthIdP(String gitAuthIdP) {
        pluginSettings.put("lanvirio.saml.GIT_AUTH_IDP",
                StringUtils.trimToEmpty(gitAuthIdP));
    }
    
    public String getOktaDomainUrl() {
        return StringUtils.defaultString((String) pluginSettings.get("lanvirio.saml.OKTA_DOMAIN_URL"));

    }

    public void setOktaDomainUrl(String oktaDomainUrl) {
        pluginSettings.put("lanvirio.saml.OKTA_DOMAIN_URL",
                StringUtils.trimToEmpty(oktaDomainUrl));
    }
    
    public String getAzureTenantId() {
        return StringUtils.defaultString((String) pluginSettings.get("lanvirio.saml.AZURE_TENANT_ID"));

    }

    public void setAzureTenantId(String azureTenantId) {
        pluginSettings.put("lanvirio.saml.AZURE_TENANT_ID",
                StringUtils.trimToEmpty(azureTenantId));
    }
    
    public String getKeycloakDomainUrl() {
        return StringUtils.defaultString((String) pluginSettings.get("lanvirio.saml.KEYCLOAK_DOMAIN_URL"));

    }

    public void setKeycloakDomainUrl(String keycloakDomainUrl) {
        pluginSettings.put("lanvirio.saml.KEYCLOAK_DOMAIN_URL",
                StringUtils.trimToEmpty(keycloakDomainUrl));
    }
    
    
    public String getKeycloakRealmsName() {
        return StringUtils.defaultString((String) pluginSettings.get("lanvirio.saml.KEYCLOAK_REALMS_NAME"));

    }

    public void setKeycloakRealmsName(String keycloakRealmsName) {
        pluginSettings.put("lanvirio.saml.KEYCLOAK_REALMS_NAME",
                StringUtils.trimToEmpty(keycloakRealmsName));
    }
    
    public String getSubDomain() {
        return StringUtils.defaultString((String)pluginSettings.get("lanvirio.saml.ONELOGIN_SUB_DOMAIN"));
    }
    
    public void setSubDomain(String subDomain) {
        pluginSettings.put("lanvirio.saml.ONELOGIN_SUB_DOMAIN", StringUtils.trimToEmpty(subDomain));
    }
    
    public String getRegion() {
        return StringUtils.defaultString((String)pluginSettings.get("lanvirio.saml.ONELOGIN_REGION"));
    }
    
    public void setRegion(String region) {
        pluginSettings.put("lanvirio.saml.ONELOGIN_REGION", StringUtils.trimToEmpty(region));
    }
    
    public String getClientId() {
        return StringUtils.defaultString((String)pluginSettings.get("lanvirio.saml.CLIENT_ID"));
    }
    
    public void setClientId(String clientId) {
        pluginSettings.put("lanvirio.saml.CLIENT_ID", StringUtils.trimToEmpty(clientId));
    }
    
    public String getClientSecret() {
        return StringUtils.defaultString((String)pluginSettings.get("lanvirio.saml.CLIENT_SECRET"));
    }
    
    public void setClientSecret(String clientSecret) {
        pluginSettings.put("lanvirio.saml.CLIENT_SECRET", StringUtils.trimToEmpty(clientSecret));
    }

    /**
     * Its setter, setSloServiceUrl, sits further down among the URL helpers; both use the same
     * key.
     */
    public String getSloServiceUrl() {
        return StringUtils.defaultString((String) pluginSettings.get("lanvirio.saml.SLO_URL"));
    }

    /**
     * Unlike the two checks below, this does not catch exceptions, so a failure inside the license
     * manager reaches the caller.
     */
    public Boolean isLicenseDefine() {
        return pluginLicenseManager.getLicense().isDefined();
    }

    public Boolean isEvaluationOrSubscriptionLicense() {
        try {
            if (pluginLicenseManager.getLicense().isDefined()) {

                // getLicense() is called afresh for each part of the expression instead of being
                // held in a local variable.
                return pluginLicenseManager.getLicense().get().isEvaluation() || pluginLicenseManager.getLicense().get().isSubscription();
            }
        } catch (Exception e) {
            // Any exception, including one thrown while reading the license, is logged and
            // reported as false.
            LOGGER.error("Exception at Obtaining plugin License" + ExceptionUtils.getStackTrace(e) + ExceptionUtils.getMessage(e));
            return false;
        }
        return false;
    }
    /**
     * When a license is defined, the result is that license's own validity flag. Exceptions are
     * logged and become false.
     */
    public Boolean isValidLicense(){
        try {
            if (pluginLicenseManager.getLicense().isDefined()) {

                return pluginLicenseManager.getLicense().get().isValid();
            }
        }
        catch (Exception e) {
            LOGGER.error("Exception occured at checking plugin license validity" + ExceptionUtils.getStackTrace(e) + ExceptionUtils.getMessage(e));
            return false;
        }
        return true;
    }
    
    public void setMetadataOption(String idpID,String metadataOption) {
        // The default IdP id maps to the bare key, and every other id is appended with no
        // separator. For example, id "abc" stores under the METADATA_OPTION key followed directly
        // by "abc". A blank option is stored as "".
        pluginSettings.put(StringUtils.equals(idpID, "lanvirio.saml.defaultIDP") ? "lanvirio.saml.METADATA_OPTION" : "lanvirio.saml.METADATA_OPTION"+idpID, StringUtils.defaultIfBlank(metadataOption,""));
    }
    
    /**
     * Uses the same key choice as setMetadataOption and returns "" when nothing is stored.
     */
    public String getMetadataOption(String idpID) {
        if((StringUtils.equals(idpID,"lanvirio.saml.defaultIDP"))) 
            return StringUtils.defaultIfBlank(
                    (String)pluginSettings.get("lanvirio.saml.METADATA_OPTION"),"");
        else
            return StringUtils.defaultIfBlank(
                    (String)pluginSettings.get("lanvirio.saml.METADATA_OPTION"+idpID),"");
    }
    
    public void setAttributeMappingConfig(JSONObject attributeMappingConfig,String idpID) {
        // A null config throws NullPointerException at toString. The JSON is kept in its string
        // form under the amConfig key plus the id.
        pluginSettings.put("lanvirio.saml.amConfig."+idpID, attributeMappingConfig.toString());
    }
    
    /**
     * Parses the stored text on every call, so each caller gets a fresh JSONObject. Changes to it
     * are kept only if it is passed back to the setter.
     */
    public JSONObject getAttributeMappingConfig(String idpID) throws com.atlassian.json.jsonorg.JSONException {
        String attributeMappingConfig = (String) pluginSettings.get("lanvirio.saml.amConfig."+idpID);
        
        // Absent or blank text yields null rather than an empty object, so callers must check for
        // null. Malformed text throws JSONException from the constructor.
        if(StringUtils.isNotBlank(attributeMappingConfig))
            return new JSONObject(attributeMappingConfig);
        else
            return null;
    }
    
    public void setGroupMappingConfig(JSONObject groupMappingConfig,String idpID) {
        // Uses the same storage scheme as the attribute-mapping config, under its own gmConfig key
        // per IdP.
        pluginSettings.put("lanvirio.saml.gmConfig."+idpID, groupMappingConfig.toString());
    }
    
    /**
     * Returns null when unset and throws JSONException when the stored text is not valid JSON.
     */
    public JSONObject getGroupMappingConfig(String idpID) throws JSONException {
        String groupMappingConfig = (String) pluginSettings.get("lanvirio.saml.gmConfig."+idpID);
        if(StringUtils.isNotBlank(groupMappingConfig))
            return new JSONObject(groupMappingConfig);
        else
            return null;
    }
    
    public void setIdpMap(HashMap<String,String> idpMap) {
        // The map object itself is put into the store, not a string form of it.
        pluginSettings.put("lanvirio.saml.IDP_MAP", idpMap);
    }
    
    public HashMap<String,String> getIdpMap(){
        // Unchecked cast: a value of another type under this key raises ClassCastException here.
        HashMap<String,String> idpMap = (HashMap<String, String>) pluginSettings.get("lanvirio.saml.IDP_MAP");
        if(idpMap == null) {
            // The empty map returned for an unset key is not stored. Additions to it are kept only
            // if the caller passes it to setIdpMap.
            return new HashMap<>();
        } else {
            return idpMap;
        }
    }
    
    /**
     * A null array throws NullPointerException. Otherwise the elements are copied, in order, into
     * a new ArrayList before storing.
     */
    public void setDomains(String[] domains) {
        ArrayList<String> domainList = new ArrayList<>(domains.length);
        for (int i = 0; i < domains.length; i++) {
            // Adding at index i while i counts up from 0 appends, so the list keeps the array's
            // order. That order must line up with the IdP list, because removeIdp removes a domain
            // by the IdP's position.
            domainList.add(i, domains[i]);
        }
        pluginSettings.put("lanvirio.saml.DOMAINS", domainList);
    }
    
    /**
     * Returns an empty list when unset, and that list is not saved unless passed to setDomains.
     */
    public List<String> getDomains() {
        List<String> domains = (List<String>) pluginSettings.get("lanvirio.saml.DOMAINS");
        if (domains != null) {
            return domains;
        } else {
            return new ArrayList<>();
        }
    }
    
    public void setDomainMapping(HashMap<String,String> domainMapping) {
        // Keys are domains and values are IdP ids; removeIdp relies on this when it drops every
        // entry whose value is the removed id.
        pluginSettings.put("lanvirio.saml.DOMAIN_MAPPING", domainMapping);
    }
    
    public HashMap<String,String> getDomainMapping() {
        HashMap<String,String> domainMapping =
                (HashMap<String, String>) pluginSettings.get("lanvirio.saml.DOMAIN_MAPPING");
        if (domainMapping != null) {
            return domainMapping;
        } else {
            return new HashMap<>();
        }
    }
    
    public void setUseDomainMapping(Boolean useDomainMapping) {
        pluginSettings.put("lanvirio.saml.USE_DOMAIN_MAPPING",
                BooleanUtils.toString(useDomainMapping, "true", "false", "false"));
    }

    public Boolean getUseDomainMapping() {
        // toBoolean already yields false for a null or unrecognised string, so the default given
        // to toBooleanDefaultIfNull is never used. The result is false unless "true", "on" or
        // "yes" is stored.
        return BooleanUtils.toBooleanDefaultIfNull(
                BooleanUtils.toBoolean((String) pluginSettings.get("lanvirio.saml.USE_DOMAIN_MAPPING")), false);
    }
    
    public void setIdPList(ArrayList<String> idpList) {
        // The list object is put as given. Its index order is the order that the domain list
        // follows.
        pluginSettings.put("lanvirio.saml.IDP_LIST", idpList);
    }
    
    /**
     * Returns an empty list when unset, which removeIdp and clearOldConfiguration treat as having
     * no IdPs.
     */
    public ArrayList<String> getIdPList() {
        ArrayList<String> idpList = (ArrayList<String>) pluginSettings.get("lanvirio.saml.IDP_LIST");
        if(idpList == null)
            return new ArrayList<>();
        else {
            return idpList;
        }
    }
    
    public void setIdpConfig(JSONObject idpConfigObj, String idpID) {
        LOGGER.debug("setIdPConfig key lanvirio.saml.idpConfig." + idpID );
        // Stored as JSON text. A null object throws NullPointerException at toString, after the
        // debug line has already been logged.
        pluginSettings.put("lanvirio.saml.idpConfig." + idpID,
                idpConfigObj.toString());
    }
    
    /**
     * Returns null when the id has no config; parse errors surface as JSONException.
     */
    public JSONObject getIdpConfig(String idpID) throws JSONException {
        String idpConfigString = (String) pluginSettings.get("lanvirio.saml.idpConfig." + idpID);
        if(StringUtils.isNotBlank(idpConfigString)) {
            return new JSONObject(idpConfigString);
        } else {
            return null;
        }
    }
    
    /**
     * Deletes one IdP's own keys, then repairs the four shared structures that refer to it and
     * writes each back. Calling it for an unknown id still rewrites those structures, unchanged.
     */
    public void removeIdp(String idpID) {
        // Removing IdP specific settings
        pluginSettings.remove("lanvirio.saml.idpConfig."+idpID);
        // This key has no dot before the id, matching the format setMetadataOption uses for
        // non-default ids.
        pluginSettings.remove("lanvirio.saml.METADATA_OPTION"+idpID);
        pluginSettings.remove("lanvirio.saml.amConfig." + idpID);
        pluginSettings.remove("lanvirio.saml.gmConfig." + idpID);
        
        // Other Settings affected by the Removal of this IdP
        HashMap<String,String> domainMapping = getDomainMapping();
        List<String> domains = getDomains();
        ArrayList<String> idpList = getIdPList();
        HashMap<String,String> idpMap = getIdpMap();
        
        // An explicit iterator lets entries be dropped mid-walk through it.remove(). Calling
        // domainMapping.remove inside a for-each loop would throw ConcurrentModificationException.
        for(Iterator<Map.Entry<String, String>> it = domainMapping.entrySet().iterator(); it.hasNext(); ){
            Map.Entry<String, String> currentEntry = it.next();
            
            if(currentEntry.getValue().equals(idpID)) {
                // The log line reads the IdP's idpMap entry, which is still present because idpMap
                // is edited only after this loop.
                LOGGER.debug("Deleting domain mapping for IDP : " + idpMap.get(idpID) + " and the domain is : " + currentEntry.getKey() );
                it.remove();
            }
        }
        
        if(idpList != null && idpList.contains(idpID)) {
            // The index must be taken before the id leaves idpList, because domains is aligned
            // with idpList by position. Example: idpList [a, b, c] and domains [d1, d2, d3];
            // removing b gives index 1, so domains becomes [d1, d3] and idpList becomes [a, c].
            int index = idpList.indexOf(idpID);
            // Handles a domain list shorter than the IdP list: no domain is removed in that case.
            if (domains.size() > index) {
                domains.remove(index);
            }
            // idpID is a String, so this calls remove(Object) and drops the first matching element
            // rather than treating the argument as an index.
            idpList.remove(idpID);
            idpMap.remove(idpID);
        }
        // All four structures are written back even when nothing matched. The domains list goes
        // through setDomains, which copies it into a new list.
        setIdpMap(idpMap);
        setIdPList(idpList);
        LOGGER.debug("[removeIdP] Domain Mapping: "+domainMapping.toString());
        LOGGER.debug("[removeIdP] Domains: "+domains.toString());
        setDomainMapping(domainMapping);
        setDomains(domains.toArray(new String[0]));
    }
    public String getUPMURL() {
        return getBaseUrl().concat("/plugins/servlet/upm");
    }

    public String getRegisterActionUrl() {
        return getBaseUrl().concat("/plugins/servlet/saml/register");
    }

    public String getAdminSessionUrl() {
        return getBaseUrl().concat("/authenticate.action");
    }

    /**
     * Uses the SP base URL, so a custom value set through setSpBaseUrl changes this address. The
     * UPM, register and admin-session URLs above keep the application base URL.
     */
    public String getLogoutServletUrl() {
        return getSpBaseUrl().concat("/plugins/servlet/saml/logout");
    }

    /**
     * Setter for the key read by getSloServiceUrl; it trims its input and stores "" for null.
     */
    public void setSloServiceUrl(String sloServiceUrl) {
        pluginSettings.put("lanvirio.saml.SLO_URL",StringUtils.trimToEmpty(sloServiceUrl));
    }

    public String getIdpEntityId() {
        return StringUtils.defaultString((String) pluginSettings.get("lanvirio.saml.IDP_ENTITY_ID"));
    }

    public void setIdpEntityId(String idpEntityId) {
        pluginSettings.put("lanvirio.saml.IDP_ENTITY_ID", StringUtils.trimToEmpty(idpEntityId));
    }
    
    public void setIdpName(String idpName) {
        // Stores "" for a blank name and does no trimming.
        pluginSettings.put("lanvirio.saml.IDP_NAME", StringUtils.defaultIfBlank(idpName, ""));
    }
    
    /**
     * Returns the raw stored value, which is null when the key was never set.
     */
    public String getIdpName() {
        return (String) pluginSettings.get("lanvirio.saml.IDP_NAME");
    }

    public List<String> getAllX509Certificates() {
        // Unchecked cast of the stored list. The empty list returned when unset is not saved.
        List<String> certificates = (List<String>) pluginSettings.get("lanvirio.saml.ALL_X509_CERTIFICATES");
        if (certificates == null) {
            // empty list
            certificates = new ArrayList<String>();
        }
        return certificates;
    }

    /**
     * Mutates the caller's list in place, replacing each entry with its serialized form, and then
     * stores that same list object. A null list throws NullPointerException, and the list must
     * support set.
     */
    public void setAllX509Certificates(List<String> x509certificates) {
        for(String certificate : x509certificates) {
            // set replaces an element without changing the list's size, so the for-each iteration
            // continues normally.
            x509certificates.set(x509certificates.indexOf(certificate), MoSAMLUtils.serializePublicCertificate(certificate));
        }
        pluginSettings.put("lanvirio.saml.ALL_X509_CERTIFICATES",x509certificates);
    }

    public String getX509Certificate() {
        return StringUtils.defaultString((String) pluginSettings.get("lanvirio.saml.X509_CERTIFICATE"));
    }

    public void setX509Certificate(String x509Certificate) {
        // The certificate passes through the same serializer as the bundled SP certificate, so the
        // stored text is in that form rather than exactly as given.
        pluginSettings.put("lanvirio.saml.X509_CERTIFICATE",
                MoSAMLUtils.serializePublicCertificate(x509Certificate));
    }

    /**
     * "HttpRedirect" is returned for an absent or blank key. The setter stores that same value for
     * blank input, so unset and cleared values read alike.
     */
    public String getSsoBindingType() {
        return StringUtils.defaultIfBlank((String) pluginSettings.get("lanvirio.saml.SSO_BINDING_TYPE"),
                "HttpRedirect");    }

    public void setSsoBindingType(String ssoBindingType) {
        pluginSettings.put("lanvirio.saml.SSO_BINDING_TYPE",
                StringUtils.trimToEmpty(StringUtils.defaultIfBlank(ssoBindingType, "HttpRedirect")));
    }

    /**
     * Uses the same default and storage rule as the SSO binding type.
     */
    public String getSloBindingType() {
        return StringUtils.defaultIfBlank((String) pluginSettings.get("lanvirio.saml.SLO_BINDING_TYPE"),
                "HttpRedirect");
    }

    public void setSloBindingType(String sloBindingType) {
        pluginSettings.put("lanvirio.saml.SLO_BINDING_TYPE",
                StringUtils.trimToEmpty(StringUtils.defaultIfBlank(sloBindingType, "HttpRedirect")));
    }

    /**
     * Defaults to true when unset. Its setter writes "false" for null, as the signing setter does.
     */
    public Boolean getSignedRequest() {
        String signedRequestStr = (String) pluginSettings.get("lanvirio.saml.SIGNED_REQUEST");

        if (StringUtils.isBlank(signedRequestStr)) {
            return true;
        }

        return BooleanUtils.toBoolean(signedRequestStr);
    }
    /**
     * Deletes the single-IdP keys, the per-IdP settings of every listed IdP, the IdP and domain
     * structures, and most login and page options. Keys not named here, such as the SP
     * certificates, signing, encryption, name-ID format and organization details, remain.
     */
    public void clearOldConfiguration(){
        pluginSettings.remove("lanvirio.saml.IDP_ENTITY_ID");
        pluginSettings.remove("lanvirio.saml.SSO_URL");
        pluginSettings.remove("lanvirio.saml.SSO_BINDING_TYPE");
        pluginSettings.remove("lanvirio.saml.SLO_URL");
        pluginSettings.remove("lanvirio.saml.SLO_BINDING_TYPE");
        pluginSettings.remove("lanvirio.saml.X509_CERTIFICATE");
        pluginSettings.remove("lanvirio.saml.ALL_X509_CERTIFICATES");
        pluginSettings.remove("lanvirio.saml.SIGNED_REQUEST");
        pluginSettings.remove("lanvirio.saml.EMAIL_ATTRIBUTE");
        pluginSettings.remove("lanvirio.saml.USERNAME_ATTRIBUTE");
        pluginSettings.remove("lanvirio.saml.FULL_NAME_ATTRIBUTE");
        pluginSettings.remove("lanvirio.saml.USE_SEPARATE_NAME_ATTRIBUTE");
        pluginSettings.remove("lanvirio.saml.FIRST_NAME_ATTRIBUTE");
        pluginSettings.remove("lanvirio.saml.LAST_NAME_ATTRIBUTE");
        pluginSettings.remove("lanvirio.saml.LOGIN_USER_ATTRIBUTE");
        pluginSettings.remove("lanvirio.saml.KEEP_EXISTING_USER_ATTRIBUTES");
        pluginSettings.remove("lanvirio.saml.ENABLE_REGEX_PATTERN");
        pluginSettings.remove("lanvirio.saml.REGEX_PATTERN");
        pluginSettings.remove("lanvirio.saml.ROLE_ATTRIBUTE");
        pluginSettings.remove("lanvirio.saml.DEFAULT_GROUP");
        pluginSettings.remove("lanvirio.saml.DEFAULT_GROUPS");
        pluginSettings.remove("lanvirio.saml.ON_THE_FLY_GROUP_MAPPING");
        pluginSettings.remove("lanvirio.saml.ROLE_MAPPING");
        pluginSettings.remove("lanvirio.saml.CREATE_USER_IF_ROLE_MAPPED");
        pluginSettings.remove("lanvirio.saml.RESTRICT_USER_CREATION");
        pluginSettings.remove("lanvirio.saml.KEEP_EXISTING_USER_ROLES");
        pluginSettings.remove("lanvirio.saml.IDP_METADATA_URL");
        pluginSettings.remove("lanvirio.saml.METADATA_OPTION");
        pluginSettings.remove("lanvirio.saml.REFRESH_METADATA");
        pluginSettings.remove("lanvirio.saml.METADATA_REFRESH_INTERVAL");
        pluginSettings.remove("lanvirio.saml.CUSTOM_REFRESH_INTERVAL");
        pluginSettings.remove("lanvirio.saml.CUSTOM_REFRESH_INTERVAL_UNIT");
        pluginSettings.remove("lanvirio.saml.INPUT_METADATA_URL");
        // Each removeIdp call writes a shorter IdP list back to the store, and getIdPList is read
        // afresh on every step of this loop. The for-each pass below then walks whatever list the
        // store holds afterwards.
        for(int i=0;i < getIdPList().size();i++){
            removeIdp(getIdPList().get(i));
        }
        for(String idp: getIdPList()){
            removeIdp(idp);
        }
        // These removals must come after the loops, because removeIdp writes the domain,
        // domain-mapping, IdP-list and IdP-map keys back. Deleting them first would let the loops
        // re-create them.
        pluginSettings.remove("lanvirio.saml.DOMAINS");
        pluginSettings.remove("lanvirio.saml.DOMAIN_MAPPING");
        pluginSettings.remove("lanvirio.saml.USE_DOMAIN_MAPPING");
        pluginSettings.remove("lanvirio.saml.IDP_LIST");
        pluginSettings.remove("lanvirio.saml.IDP_MAP");
        pluginSettings.remove("lanvirio.saml.AZURE_TENANT_ID");
        pluginSettings.remove("lanvirio.saml.OKTA_DOMAIN_URL");
        pluginSettings.remove("lanvirio.saml.GIT_AUTH_IDP");
        pluginSettings.remove("lanvirio.saml.ENABLE_GIT_AUTH");
        pluginSettings.remove("lanvirio.saml.CLIENT_ID");
        pluginSettings.remove("lanvirio.saml.CLIENT_SECRET");
        pluginSettings.remove("lanvirio.saml.KEYCLOAK_REALMS_NAME");
        pluginSettings.remove("lanvirio.saml.KEYCLOAK_DOMAIN_URL");
        pluginSettings.remove("lanvirio.saml.ONELOGIN_SUB_DOMAIN");
        pluginSettings.remove("lanvirio.saml.ONELOGIN_REGION");
        pluginSettings.remove("lanvirio.saml.DISABLE_DEFAULT_LOGIN");
        pluginSettings.remove("lanvirio.saml.LOGIN_BUTTON_TEXT");
        pluginSettings.remove("lanvirio.saml.RELAY_STATE");
        pluginSettings.remove("lanvirio.saml.RELAY_STATE_REDIRECTION_TYPE");
        pluginSettings.remove("lanvirio.saml.REMEMBERME_COOKIE");
        pluginSettings.remove("lanvirio.saml.TIME_DELAY");
        pluginSettings.remove("lanvirio.saml.ENABLE_LOGOUT_REDIRECT");
        pluginSettings.remove("lanvirio.saml.ENABLE_SAML_SSO");
        pluginSettings.remove("lanvirio.saml.ENABLE_AUTO_REDIRECT_DELAY");
        pluginSettings.remove("lanvirio.saml.ENABLE_BACKDOOR");
        pluginSettings.remove("lanvirio.saml.BACKDOOR_KEY");
        pluginSettings.remove("lanvirio.saml.BACKDOOR_VALUE");
        pluginSettings.remove("lanvirio.saml.RESTRICT_BACKDOOR");
        pluginSettings.remove("lanvirio.saml.BACKDOOR_GROUPS");
        pluginSettings.remove("lanvirio.saml.ENABLE_LOGIN_TEMPLATE");
        pluginSettings.remove("lanvirio.saml.LOGIN_TEMPLATE");
        pluginSettings.remove("lanvirio.saml.ENABLE_LOGOUT_TEMPLATE");
        pluginSettings.remove("lanvirio.saml.LOGOUT_TEMPLATE");
        pluginSettings.remove("lanvirio.saml.CUSTOM_LOGOUT_URL");
        pluginSettings.remove("lanvirio.saml.ENABLE_ERRORMSG_TEMPLATE");
        pluginSettings.remove("lanvirio.saml.ERROR_MSG_TEMPLATE");
        pluginSettings.remove("lanvirio.saml.ENABLE_PASSWORD_CHANGE");
        // This key uses a different prefix from the rest, and it must match the one used by the
        // plugin-API restriction accessors below.
        pluginSettings.remove("miniornage.saml.PLUGIN_API_ACCESS_RESTRICTION");
    }

    public void setSignedRequest(Boolean signedRequest) {
        pluginSettings.put("lanvirio.saml.SIGNED_REQUEST",
                BooleanUtils.toString(signedRequest, "true", "false", "false"));
    }

    public String getLoginUserAttribute() {
        return StringUtils.defaultString((String) pluginSettings.get("lanvirio.saml.LOGIN_USER_ATTRIBUTE"));
    }

    public void setLoginUserAttribute(String loginUserAttribute) {
        // Blank input stores "username", but the getter above returns "" for an absent key, so
        // unset and cleared values read differently. No trimming is done.
        pluginSettings.put("lanvirio.saml.LOGIN_USER_ATTRIBUTE",
                StringUtils.defaultIfBlank(loginUserAttribute, "username"));
    }

    /**
     * "NameID" is the fallback for both the username and the email attribute, so with nothing
     * configured both resolve to the same attribute name.
     */
    public String getUsernameAttribute() {
        return StringUtils.defaultIfBlank((String) pluginSettings.get("lanvirio.saml.USERNAME_ATTRIBUTE"),
                "NameID");    }

    public void setUsernameAttribute(String usernameAttribute) {
        pluginSettings.put("lanvirio.saml.USERNAME_ATTRIBUTE",
                StringUtils.trimToEmpty(StringUtils.defaultIfBlank(usernameAttribute,
                        "NameID")));
    }

    public String getEmailAttribute() {
        return StringUtils.defaultIfBlank((String) pluginSettings.get("lanvirio.saml.EMAIL_ATTRIBUTE"),
                "NameID");   
    }

    public void setEmailAttribute(String emailAttribute) {
        pluginSettings.put("lanvirio.saml.EMAIL_ATTRIBUTE",
                StringUtils.trimToEmpty(StringUtils.defaultIfBlank(emailAttribute,
                        "NameID")));
    }

    /**
     * Blank or absent reads as ""; the setter also stores "" for blank input, after trimming.
     */
    public String getFullNameAttribute() {
        return StringUtils.defaultIfBlank((String) pluginSettings.get("lanvirio.saml.FULL_NAME_ATTRIBUTE"),
                "");
    }

    public void setFullNameAttribute(String fullNameAttribute) {
        pluginSettings.put("lanvirio.saml.FULL_NAME_ATTRIBUTE",
                StringUtils.trimToEmpty(StringUtils.defaultIfBlank(fullNameAttribute, "")));
    }

    /**
     * Defaults to false when unset; only "true", "on" or "yes" turn it on.
     */
    public Boolean getUseSeparateNameAttributes() {
        return BooleanUtils.toBooleanDefaultIfNull(
                BooleanUtils.toBoolean((String) pluginSettings.get("lanvirio.saml.USE_SEPARATE_NAME_ATTRIBUTE")), false);
    }

    public void setUseSeparateNameAttributes(Boolean useSeparateNameAttributes) {
        pluginSettings.put("lanvirio.saml.USE_SEPARATE_NAME_ATTRIBUTE",
                BooleanUtils.toString(useSeparateNameAttributes, "true", "false", "false"));
    }

    public String getFirstNameAttribute() {
        return StringUtils.defaultIfBlank((String) pluginSettings.get("lanvirio.saml.FIRST_NAME_ATTRIBUTE"),
                "");
    }

    public void setFirstNameAttribute(String firstNameAttribute) {
        pluginSettings.put("lanvirio.saml.FIRST_NAME_ATTRIBUTE",
                StringUtils.trimToEmpty(StringUtils.defaultIfBlank(firstNameAttribute, "")));
    }
    
    public String getLastNameAttribute() {
        return StringUtils.defaultIfBlank((String) pluginSettings.get("lanvirio.saml.LAST_NAME_ATTRIBUTE"),
                "");
    }

    public void setLastNameAttribute(String lastNameAttribute) {
        pluginSettings.put("lanvirio.saml.LAST_NAME_ATTRIBUTE",
                StringUtils.trimToEmpty(StringUtils.defaultIfBlank(lastNameAttribute, "")));
    }
    
    /**
     * Defaults to false, and the setter stores a null argument as "false".
     */
    public Boolean getEnableGitAuth() {
        return BooleanUtils.toBooleanDefaultIfNull(
                BooleanUtils.toBoolean((String) pluginSettings.get("lanvirio.saml.ENABLE_GIT_AUTH")), false);
    }

    public void setEnableGitAuth(Boolean enableGitAuth) {
        pluginSettings.put("lanvirio.saml.ENABLE_GIT_AUTH",BooleanUtils.toString(enableGitAuth, "true", "false", "false"));
    }

    /**
     * Defaults to true when unset or blank. Once setKeepExistingUserAttributes(null) has written
     * "false", that default no longer applies.
     */
    public Boolean getKeepExistingUserAttributes() {
        String keepExistingUserAttributes =
                (String) pluginSettings.get("lanvirio.saml.KEEP_EXISTING_USER_ATTRIBUTES");

        if (StringUtils.isBlank(keepExistingUserAttributes)) {
            return true;
        }

        return BooleanUtils.toBoolean(keepExistingUserAttributes);
    }

    public void setKeepExistingUserAttributes(Boolean keepExistingUserAttributes) {
        pluginSettings.put("lanvirio.saml.KEEP_EXISTING_USER_ATTRIBUTES",
                BooleanUtils.toString(keepExistingUserAttributes, "true", "false", "false"));
    }

    public String getRoleAttribute() {
        return StringUtils.defaultIfBlank((String) pluginSettings.get("lanvirio.saml.ROLE_ATTRIBUTE"),
                "");    }

    public void setRoleAttribute(String roleAttribute) {
        pluginSettings.put("lanvirio.saml.ROLE_ATTRIBUTE",
                StringUtils.trimToEmpty(StringUtils.defaultIfBlank(roleAttribute, "")));
    }

    /**
     * Follows the same default-true rule as keeping existing user attributes.
     */
    public Boolean getKeepExistingUserRoles() {
        String keepExistingUserRoles =
                (String) pluginSettings.get("lanvirio.saml.KEEP_EXISTING_USER_ROLES");

        if (StringUtils.isBlank(keepExistingUserRoles)) {
            return true;
        }

        return BooleanUtils.toBoolean(keepExistingUserRoles);
    }

    public void setKeepExistingUserRoles(Boolean keepExistingUserRoles) {
        pluginSettings.put("lanvirio.saml.KEEP_EXISTING_USER_ROLES",
                BooleanUtils.toString(keepExistingUserRoles, "true", "false", "false"));
    }

    /**
     * Reads false unless a truthy string is stored.
     */
    public Boolean getCreateUsersIfRoleMapped() {
        return BooleanUtils.toBooleanDefaultIfNull(
                BooleanUtils.toBoolean((String) pluginSettings.get("lanvirio.saml.CREATE_USER_IF_ROLE_MAPPED")), false);
    }

    public void setCreateUsersIfRoleMapped(Boolean createUsersIfRoleMapped) {
        pluginSettings.put("lanvirio.saml.CREATE_USER_IF_ROLE_MAPPED",
                BooleanUtils.toString(createUsersIfRoleMapped, "true", "false", "false"));
    }

    /**
     * Reads false unless a truthy string is stored, so callers cannot tell an absent key from
     * "false".
     */
    public Boolean getRestrictUserCreation() {
        return BooleanUtils.toBooleanDefaultIfNull(
                BooleanUtils.toBoolean((String) pluginSettings.get("lanvirio.saml.RESTRICT_USER_CREATION")), false);
    }

    public void setRestrictUserCreation(Boolean restrictUserCreation) {
        pluginSettings.put("lanvirio.saml.RESTRICT_USER_CREATION",
                BooleanUtils.toString(restrictUserCreation, "true", "false", "false"));
    }

    public void setEnableDefaultGroupsFor(String enableDefaultGroupsFor){
        // Uses defaultIfEmpty, not defaultIfBlank, so a whitespace-only argument is stored as is;
        // the getter's defaultIfBlank still reads it as "newUsers". Null or "" stores "newUsers"
        // directly.
        pluginSettings.put("lanvirio.saml.ENABLE_DEFAULT_GROUPS_FOR", StringUtils.defaultIfEmpty(enableDefaultGroupsFor, "newUsers"));
    }

    public String getEnableDefaultGroupsFor(){
        return StringUtils.defaultIfBlank((String) pluginSettings.get("lanvirio.saml.ENABLE_DEFAULT_GROUPS_FOR"),
                    "newUsers");
    }
    
    public void setOnTheFlyGroupMapping(Boolean onTheFlyGroupMapping) {
        pluginSettings.put("lanvirio.saml.ON_THE_FLY_GROUP_MAPPING",
                BooleanUtils.toString(onTheFlyGroupMapping, "true", "false", "false"));
    }
    public Boolean getOnTheFlyGroupMapping() {
        return BooleanUtils.toBooleanDefaultIfNull(
                BooleanUtils.toBoolean((String) pluginSettings.get("lanvirio.saml.ON_THE_FLY_GROUP_MAPPING")), false);
    }
    
    public String getGroupRegexPattern(){
        // "stash" is returned for an absent or blank pattern, and the setter stores the same value
        // for blank input.
        return StringUtils.defaultIfBlank((String) pluginSettings.get("lanvirio.saml.GROUP_REGEX_PATTERN"),
                "stash");
    }
    public void setGroupRegexPattern(String regexPattern){
        pluginSettings.put("lanvirio.saml.GROUP_REGEX_PATTERN",
                StringUtils.trimToEmpty(StringUtils.defaultIfBlank(regexPattern,
                        "stash")));
    }
    /**
     * Returns Object, so callers must cast the result. The key is read twice, and an empty
     * ArrayList is returned when it is unset.
     */
    public Object getOnTheFlyDoNotRemoveGroups(){
        if(pluginSettings.get("lanvirio.saml.ON_THE_FLY_DO_NOT_REMOVE_GROUPs") !=null){
            return pluginSettings.get("lanvirio.saml.ON_THE_FLY_DO_NOT_REMOVE_GROUPs");
        }
        return new ArrayList<String>();
    }

    public void setOnTheFlyDoNotRemoveGroups(List<String> groups) {
        // The list object is put as given. Its mixed-case key must match the getter's exactly.
        pluginSettings.put("lanvirio.saml.ON_THE_FLY_DO_NOT_REMOVE_GROUPs", groups);
    }
    
    public void setCreateNewGroups(Boolean createNewGroups) {
        pluginSettings.put("lanvirio.saml.CREATE_NEW_GROUPS",
                BooleanUtils.toString(createNewGroups, "true", "false", "false"));
    }
    
    /**
     * Defaults to true when unset or blank.
     */
    public Boolean getCreateNewGroups() {
        String createNewGroups =
                (String) pluginSettings.get("lanvirio.saml.CREATE_NEW_GROUPS");
        
        if (StringUtils.isBlank(createNewGroups)) {
            return true;
        }
        
        return BooleanUtils.toBoolean(createNewGroups);
    }
    
    public void setOnTheFlyAssignNewGroupsOnly(Boolean onTheFlyAssignNewGroupsOnly) {
        pluginSettings.put("lanvirio.saml.ON_THE_FLY_ASSIGN_NEW_GROUPS_ONLY",
                BooleanUtils.toString(onTheFlyAssignNewGroupsOnly, "true", "false", "false"));
    }
    
    /**
     * Defaults to true when unset or blank; the setter maps null to "false".
     */
    public Boolean getOnTheFlyAssignNewGroupsOnly() {
        String onTheFlyAssignNewGroupsOnly =
                (String) pluginSettings.get("lanvirio.saml.ON_THE_FLY_ASSIGN_NEW_GROUPS_ONLY");
    
        if (StringUtils.isBlank(onTheFlyAssignNewGroupsOnly)) {
            return true;
        }
    
        return BooleanUtils.toBoolean(onTheFlyAssignNewGroupsOnly);
    }
    
    /**
     * Defaults to true when unset or blank.
     */
    public Boolean getUpdateUserOnlyIfRoleMapped() {
        String updateUserOnlyIfRoleMapped =
                (String) pluginSettings.get("lanvirio.saml.UPDATE_USER_ONLY_IF_ROLEMAPPED");
    
        if (StringUtils.isBlank(updateUserOnlyIfRoleMapped)) {
            return true;
        }
    
        return BooleanUtils.toBoolean(updateUserOnlyIfRoleMapped);
    }
    
    public void setUpdateUserOnlyIfRoleMapped(Boolean updateUserOnlyIfRoleMapped) {
        pluginSettings.put("lanvirio.saml.UPDATE_USER_ONLY_IF_ROLEMAPPED",
                BooleanUtils.toString(updateUserOnlyIfRoleMapped, "true", "false", "false"));
    }
    
    public HashMap<String,String> getRoleMapping() {
        Object roleMapping = pluginSettings.get("lanvirio.saml.ROLE_MAPPING");
        if (roleMapping != null) {
            // The stored object is cast to HashMap without a check, so a different stored type
            // fails with ClassCastException. An unset key yields a new empty map that is not
            // saved.
            return (HashMap<String, String>)roleMapping;
        } else {
            return new HashMap<>();
        }
    }

    public void setRoleMapping(HashMap<String,String> roleMapping) {
        pluginSettings.put("lanvirio.saml.ROLE_MAPPING", roleMapping);
    }

    /**
     * Returns Object: the stored value when present, otherwise a one-element list built from the
     * permission service.
     */
    public Object getDefaultGroups() {
        LOGGER.debug("SAML Settings get DefaultGroups Called..");
        if(pluginSettings.get("lanvirio.saml.DEFAULT_GROUPS") == null){
            List<String> defaultGroups = new ArrayList<String>();
            // The fallback list always holds exactly one entry. That entry is "" when no group
            // holds the licensed-user permission, so callers may see a list containing an empty
            // string. Nothing is stored.
            defaultGroups.add(getDefaultGroupsForInitialConfiguration());
            return defaultGroups;
        }
        else return pluginSettings.get("lanvirio.saml.DEFAULT_GROUPS");
    }

    public void setDefaultGroups(List<String> defaultGroups) {
        pluginSettings.put("lanvirio.saml.DEFAULT_GROUPS" , defaultGroups);
    }

    public String getDefaultGroupsForInitialConfiguration(){
        String defaultGroups = "";
        // Reads only the first page of at most 50 granted groups, and the loop keeps overwriting
        // the result, so it ends with the last group on that page. Example: a page of [admins,
        // devs, users] returns "users"; an empty page returns "".
        PageRequest pageRequest = new PageRequestImpl(0, 50);
        Page<String> groupObject = permissionService.getGrantedGroups(Permission.LICENSED_USER, pageRequest);
        for(String item:groupObject.getValues()){
            defaultGroups = item;
        }
        return defaultGroups;
    }

    public Boolean getDefaultLoginDisabled() {
        // An absent key reads as false.
        return BooleanUtils.toBoolean((String) pluginSettings.get("lanvirio.saml.DISABLE_DEFAULT_LOGIN"));
    }

    public void setDefaultLoginDisabled(Boolean defaultLoginDisabled) {
        pluginSettings.put("lanvirio.saml.DISABLE_DEFAULT_LOGIN",
                BooleanUtils.toString(defaultLoginDisabled, "true", "false", "false"));
    }

    public Boolean getBackdoorEnabled() {
        return BooleanUtils.toBoolean((String) pluginSettings.get("lanvirio.saml.ENABLE_BACKDOOR"));
    }

    public void setBackdoorEnabled(Boolean backdoorEnabled) {
        // Unlike most boolean setters here, a null argument is written as "true", so
        // setBackdoorEnabled(null) turns the option on. The getter reads an absent key as false.
        pluginSettings.put("lanvirio.saml.ENABLE_BACKDOOR",
                BooleanUtils.toString(backdoorEnabled, "true", "false", "true"));
    }

    public String getLoginButtonText() {
        // "Use IDP Login" is both the read default and the value a blank argument stores.
        return StringUtils.defaultIfBlank((String) pluginSettings.get("lanvirio.saml.LOGIN_BUTTON_TEXT"),"Use IDP Login");
    }

    public void setLoginButtonText(String loginButtonText) {
        pluginSettings.put("lanvirio.saml.LOGIN_BUTTON_TEXT",
                StringUtils.trimToEmpty(StringUtils.defaultIfBlank(loginButtonText, "Use IDP Login")));
    }

    public void setRelayState(String relayState){
        // Blank input is stored as "" rather than removing the key.
        pluginSettings.put("lanvirio.saml.RELAY_STATE",
                StringUtils.trimToEmpty(StringUtils.defaultIfBlank(relayState, "")));
    }

    public String getRelayState(){
        return StringUtils.defaultIfBlank((String) pluginSettings.get("lanvirio.saml.RELAY_STATE"),"");
    }
    public void setRelayStateRedirectionType(String relayStateRedirectionType){
        // Blank input stores "forceRedirect", the same value the getter returns when the key is
        // absent.
        pluginSettings.put("lanvirio.saml.RELAY_STATE_REDIRECTION_TYPE",
                StringUtils.trimToEmpty(StringUtils.defaultIfBlank(relayStateRedirectionType, "forceRedirect")));
    }

    public String getRelayStateRedirectionType(){
        return StringUtils.defaultIfBlank((String) pluginSettings.get("lanvirio.saml.RELAY_STATE_REDIRECTION_TYPE"),"forceRedirect");
    }

    public String getPublicSPCertificate() {
        // Falls back to the certificate bundled at class load, so an SP with no stored certificate
        // uses that one.
        return StringUtils.defaultIfBlank((String) pluginSettings.get("lanvirio.saml.PUBLIC_SP_CERTIFICATE"), PUBLIC_CERTIFICATE);
    }

    public void setPublicSPCertificate(String publicSPCertificate) {
        // Blank input stores the bundled certificate text, trimmed, rather than leaving the key
        // empty.
        pluginSettings.put("lanvirio.saml.PUBLIC_SP_CERTIFICATE",
                StringUtils.trimToEmpty(StringUtils.defaultIfBlank(publicSPCertificate, PUBLIC_CERTIFICATE)));
    }

    public String getPrivateSPCertificate() {
        // Follows the same fallback rule as the public certificate, using the bundled private key.
        return StringUtils.defaultIfBlank((String) pluginSettings.get("lanvirio.saml.PRIVATE_SP_CERTIFICATE"), PRIVATE_CERTIFICATE);
    }

    public void setPrivateSPCertificate(String privateSPCertificate) {
        pluginSettings.put("lanvirio.saml.PRIVATE_SP_CERTIFICATE",
                StringUtils.trimToEmpty(StringUtils.defaultIfBlank(privateSPCertificate, PRIVATE_CERTIFICATE)));
    }
    public String getOldConfiguredPublicSPCertificate() {
        // When nothing is stored, this also reads as the bundled certificate, so on a fresh setup
        // it equals getPublicSPCertificate.
        return StringUtils.defaultIfBlank((String) pluginSettings.get("lanvirio.saml.OLD_CONFIGURED_PUBLIC_SP_CERTIFICATE"), PUBLIC_CERTIFICATE);
    }

    public void setOldConfiguredPublicSPCertificate(String publicSPCertificate) {
        pluginSettings.put("lanvirio.saml.OLD_CONFIGURED_PUBLIC_SP_CERTIFICATE",
                StringUtils.trimToEmpty(StringUtils.defaultIfBlank(publicSPCertificate, PUBLIC_CERTIFICATE)));
    }
    public String getOldConfiguredPrivateSPCertificate() {
        // Follows the same fallback rule, using the bundled private key.
        return StringUtils.defaultIfBlank((String) pluginSettings.get("lanvirio.saml.OLD_CONFIGURED_PRIVATE_SP_CERTIFICATE"), PRIVATE_CERTIFICATE);
    }
    public void setOldConfiguredPrivateSPCertificate(String privateSPCertificate) {
        pluginSettings.put("lanvirio.saml.OLD_CONFIGURED_PRIVATE_SP_CERTIFICATE",
                StringUtils.trimToEmpty(StringUtils.defaultIfBlank(privateSPCertificate, PRIVATE_CERTIFICATE)));
    }

    public String getNewPublicSPCertificate(){
        // Reads the resource on every call, and returns its text without the serializer applied.
        // try-with-resources closes the stream, and an I/O error is logged and yields null.
        try (InputStream in = MoSAMLSettings.class.getResourceAsStream(NEW_PUBLIC_CERT_PATH)) {
            return  IOUtils.toString(in, "UTF-8");
        } catch (IOException e) {
            LOGGER.error("An I/O error occurred while initializing the New Certificate .", e);

            // Callers must handle this null.
            return null;
        }
    }

    public String getNewPrivateSPCertificate(){
        // Works like getNewPublicSPCertificate, for the private key resource.
        try (InputStream in = MoSAMLSettings.class.getResourceAsStream(NEW_PRIVATE_CERT_PATH)) {
            return  IOUtils.toString(in, "UTF-8");
        } catch (IOException e) {
            LOGGER.error("An I/O error occurred while initializing the New Certificate .", e);
            return null;
        }
    }

    /**
     * Stores the whole number of days between now and validTo, not the date itself.
     */
    public void setSPCertExpireOn(String validTo) {
        try {
            Date from = new Date();
            // validTo must follow the Date.toString layout (day name, month name, day, time, zone,
            // year) with English names. Other text fails to parse; the exception is logged and the
            // stored value is left as it was.
            SimpleDateFormat myformat = new SimpleDateFormat("E MMM dd HH:mm:ss Z yyyy", Locale.ENGLISH);

            // The current time is round-tripped through toString and the same format, so both
            // sides are parsed alike; this also drops milliseconds.
            from = myformat.parse(from.toString());
            Date to = myformat.parse(validTo);

            // 1000*60*60*24 is 86,400,000 ms per day. Integer division truncates, and Math.abs
            // drops the direction. A certificate ending 10.9 days from now stores "10", and one
            // that ended 3 days ago stores "3".
            long difference = Math.abs((from.getTime() - to.getTime()) / (1000 * 60 * 60 * 24));
            pluginSettings.put("lanvirio.saml.SP_CERTIFICATE_EXPIRE_ON", String.valueOf(difference));
        } catch (Exception e) {
            LOGGER.error("An error occurred while setting certificate expiry date", e);
        }
    }

    public Long getSPCertExpireOn() {
        String expireOn = (String) pluginSettings.get("lanvirio.saml.SP_CERTIFICATE_EXPIRE_ON");
        // Returns null when the key was never set; createLong throws NumberFormatException for
        // non-numeric text.
        return NumberUtils.createLong(expireOn);
    }

    public String getNameIdFormat() {
        // Both the getter and the setter default to the SAML 1.1 unspecified name-ID format URN.
        return StringUtils.defaultIfBlank((String) pluginSettings.get("lanvirio.saml.NAME_ID_FORMAT"),
                "urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified");
    }

    public void setNameIdFormat(String nameIdFormat) {
        pluginSettings.put("lanvirio.saml.NAME_ID_FORMAT",
                StringUtils.trimToEmpty(
                        StringUtils.defaultIfBlank(nameIdFormat,
                                "urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified")));
    }

    public String getAuthnContextClass() {
        // "None" is both the stored and the returned default.
        return StringUtils.defaultIfBlank((String) pluginSettings.get("lanvirio.saml.AUTHN_CONTEXT_CLASS"),
                "None");
    }

    public void setAuthnContextClass(String authnContextClass) {
        pluginSettings.put("lanvirio.saml.AUTHN_CONTEXT_CLASS",
                StringUtils.trimToEmpty(StringUtils.defaultIfBlank(authnContextClass, "None")));
    }

    public String getOtherAuthnContextClass() {
        return StringUtils.defaultIfBlank((String) pluginSettings.get("lanvirio.saml.OTHER_AUTHN_CONTEXT_CLASS"), "");
    }

    public void setOtherAuthnContextClass(String otherAuthnContextClass) {
        pluginSettings.put("lanvirio.saml.OTHER_AUTHN_CONTEXT_CLASS",
                StringUtils.trimToEmpty(StringUtils.defaultIfBlank(otherAuthnContextClass, "")));
    }
    public String getBaseUrl() {
        // Looks the properties service up through ComponentLocator on every call instead of
        // holding it in a field.
        ApplicationPropertiesService propertiesService = ComponentLocator.getComponent(
        	      ApplicationPropertiesService.class);
        URI baseUrl = propertiesService.getBaseUrl();
        // requireNonNull throws NullPointerException when no base URL is available. Every URL
        // helper, getSpEntityId and the SP base URL and entity-id setters then throw too, since
        // they all evaluate getBaseUrl.
        return Objects.requireNonNull(baseUrl).toString();
    }

    public String getLoginPageUrl() {
        return getSpBaseUrl().concat("/login");
    }
    
    public String getDashboardUrl() {
        return getSpBaseUrl().concat("/");
    }
    
    public String getLoginServletUrl() {
        return getSpBaseUrl().concat("/plugins/servlet/saml/auth");
    }
    
    public String getConfigureActionUrl() {
        return getSpBaseUrl().concat("/plugins/servlet/saml/configure");
    }
    
    public String getLoginActionURL() {
        return getSpBaseUrl().concat("/plugins/servlet/saml/login");
    }
    
    public String getVerifyLicenseAction() {
        return getSpBaseUrl().concat("/plugins/servlet/saml/doverify");
    }

    public String getCustomerTokenKey(){
        // defaultString returns "" for a null key.
        return StringUtils.defaultString(CUSTOMER_TOKEN_KEY);
    }
    public void setLicenseVerified(Boolean backdoorEnabled){
        // The flag becomes "true" or "false" (null becomes "false") and is encrypted with the
        // per-load token key before storing, so reading it back needs that same key.
        String value = MoEncryptionUtils.encrypt(getCustomerTokenKey(),
                BooleanUtils.toString(backdoorEnabled, "true",
                        "false", "false"));
        pluginSettings.put("lanvirio.saml.LICENSE_VERIFIED",
                value);
    }

    public void setActiveUsers(HashMap<String, String> activeUsers) {
        // Uses a key with a different prefix; the map is stored as an object.
        pluginSettings.put("bitbucket.sso.mo.active.users", activeUsers);
    }

    public void setLicencedUsers(Integer userCount) {
        // userCount must be non-null; the count is stored as decimal text.
        String licencedUsers = userCount.toString();
        pluginSettings.put("bitbucket.sso.mo.lu", licencedUsers);
    }

    public void setPluginSettingsFactory(PluginSettingsFactory pluginSettingsFactory) {
        // Only the store is replaced; the factory field keeps the constructor's factory.
        this.pluginSettings = pluginSettingsFactory.createGlobalSettings();
    }

    public PluginLicenseManager getPluginLicenseManager() {
        return pluginLicenseManager;
    }

    public void setPluginLicenseManager(PluginLicenseManager pluginLicenseManager) {
        this.pluginLicenseManager = pluginLicenseManager;
    }

    public LicenseService getLicenseService() {
        return licenseService;
    }

    public void setLicenseService(LicenseService licenseService) {
        this.licenseService = licenseService;
    }
    public static String generateRandomAlphaNumericKey(int bytes)
    {
        // key material, so drawn from a cryptographically strong source
        String randomString= RandomStringUtils.random(bytes, 0, 0, true, true, null, new SecureRandom());
        return randomString;
    }
    
    public String getIdpMetadataURL(){
        // Uses the same key as getIdPMetadataUrl below, and the two getters return identical
        // results.
        return  StringUtils.defaultIfBlank((String) pluginSettings.get("lanvirio.saml.IDP_METADATA_URL"),"");
    }    

    public void setIdpMetadataURL(String url){
        // Trims its input and maps null to "", whereas setIdPMetadataUrl stores its argument
        // unchanged, including null or surrounding whitespace.
        pluginSettings.put("lanvirio.saml.IDP_METADATA_URL", StringUtils.trimToEmpty(url));
    }
    
    public Boolean getIsCertificateExpired() {
        // Reads false unless a truthy string is stored.
        return BooleanUtils.toBooleanDefaultIfNull(
                BooleanUtils.toBoolean((String) pluginSettings.get("lanvirio.saml.CERT_EXPIRED")), false);
    }

    public void setIsCertificateExpired(Boolean certificateExpired) {
        pluginSettings.put("lanvirio.saml.CERT_EXPIRED", BooleanUtils.toString(certificateExpired, "true", "false", "false"));
    }

    public Boolean getRefreshMetadata() {
        return BooleanUtils.toBooleanDefaultIfNull(
                BooleanUtils.toBoolean((String) pluginSettings.get("lanvirio.saml.REFRESH_METADATA")), false);
    }

    public void setRefreshMetadata(Boolean refreshMetadata) {
        pluginSettings.put("lanvirio.saml.REFRESH_METADATA", BooleanUtils.toString(refreshMetadata, "true", "false", "false"));
    }

    public String getRefreshInterval() {
        // Returns "hourly" when unset. The setter substitutes no default, so a blank value stored
        // through it also reads as "hourly".
        return StringUtils.defaultIfBlank((String) pluginSettings.get("lanvirio.saml.METADATA_REFRESH_INTERVAL"), "hourly");
    }

    public void setRefreshInterval(String refreshInterval) {
        pluginSettings.put("lanvirio.saml.METADATA_REFRESH_INTERVAL", StringUtils.trimToEmpty(refreshInterval));
    }

    /**
     * Returns the stored number when it is all digits. Otherwise it returns a value MoSAMLUtils
     * derives from the named refresh interval, with 60 and "minutes" as further arguments.
     */
    public Integer getCustomRefreshInterval() {
        String interval = (String) pluginSettings.get("lanvirio.saml.CUSTOM_REFRESH_INTERVAL");
        // isDigits is false for null, "" and anything with a sign or decimal point, so those fall
        // through to the derived value. setCustomRefreshInterval(null) stores "null", which also
        // takes the fallback.
        if (NumberUtils.isDigits(interval)) {
            // createInteger goes through Integer.decode, so digits beyond Integer.MAX_VALUE throw
            // NumberFormatException and a leading zero is read as octal, e.g. "010" gives 8.
            return NumberUtils.createInteger(interval);
        } else {
            return MoSAMLUtils.getMetadataRefreshInterval(this.getRefreshInterval(), 60, "minutes");
        }
    }
    
    public void setCustomRefreshInterval(Integer customRefreshInterval) {
        // String.valueOf writes "null" for a null argument rather than removing the key.
        pluginSettings.put("lanvirio.saml.CUSTOM_REFRESH_INTERVAL", String.valueOf(customRefreshInterval));
    }
    
    public String getCustomRefreshIntervalUnit() {
        // Returns "minutes" when unset or blank.
        return StringUtils.defaultIfBlank((String) pluginSettings.get("lanvirio.saml.CUSTOM_REFRESH_INTERVAL_UNIT"), "minutes");
    }

    public void setCustomRefreshIntervalUnit(String customRefreshIntervalUnit) {
        pluginSettings.put("lanvirio.saml.CUSTOM_REFRESH_INTERVAL_UNIT", StringUtils.trimToEmpty(customRefreshIntervalUnit));
    }
    
    public JSONObject getImportMetadataConfig(String idpID) throws com.atlassian.json.jsonorg.JSONException {
        // Uses the same per-IdP JSON storage as the other config maps, under an importConfig key;
        // it returns null when unset.
        String importMetadataConfig = (String) pluginSettings.get("lanvirio.saml.importConfig."+idpID);
        if(StringUtils.isNotBlank(importMetadataConfig))
            return new JSONObject(importMetadataConfig);
        else
            return null;
    }

    public void setImportMetadataConfig(JSONObject importMetadataConfig, String idpID) {
        pluginSettings.put("lanvirio.saml.importConfig."+idpID, importMetadataConfig.toString());
    }
    
    /**
     * Returns whether the regex pattern is enabled.
     */
    public Boolean getRegexPatternEnabled() {
        return BooleanUtils.toBooleanDefaultIfNull(
                BooleanUtils.toBoolean((String) pluginSettings.get("lanvirio.saml.ENABLE_REGEX_PATTERN")), false);
    }
    /**
     * Sets whether the regex pattern is enabled or disabled.
     */
    public void setRegexPatternEnabled(Boolean regexPatternEnabled) {
        pluginSettings.put("lanvirio.saml.ENABLE_REGEX_PATTERN",
                BooleanUtils.toString(regexPatternEnabled, "true", "false", "false"));
    }
    
    public String getRegexPattern() {
        // Returns "" when unset; the setter trims its input.
        return StringUtils.defaultIfBlank((String) pluginSettings.get("lanvirio.saml.REGEX_PATTERN"), "");
    }

    public void setRegexPattern(String regexPattern) {
        pluginSettings.put("lanvirio.saml.REGEX_PATTERN",
                StringUtils.trimToEmpty(StringUtils.defaultIfBlank(regexPattern, "")));
    }

    public PluginSettings getPluginSettings() {
        // Exposes the live store, so callers can read or write any key directly.
        return pluginSettings;
    }

    public void setPluginSettings(PluginSettings pluginSettings) {
        this.pluginSettings = pluginSettings;
    }

    public UserService getUserService() {
        return userService;
    }

    public void setUserService(UserService userService) {
        this.userService = userService;
    }

    public String getErrorMsgTemplate(){
        // Falls back to the bundled error-message template, and blank input to the setter stores
        // that template text.
        return StringUtils.defaultIfBlank((String) pluginSettings.get("lanvirio.saml.ERROR_MSG_TEMPLATE"),
                ERRORMSG_TEMPLATE);
    }
    public void setErrorMsgTemplate(String errorMsgTemplate){
        pluginSettings.put("lanvirio.saml.ERROR_MSG_TEMPLATE",
                StringUtils.trimToEmpty(StringUtils.defaultIfBlank(errorMsgTemplate, ERRORMSG_TEMPLATE)));
    }
    public Boolean getEnableLoginTemplate(){

        // Reads false unless enabled.
        return BooleanUtils.toBooleanDefaultIfNull(BooleanUtils.toBoolean((String) pluginSettings.get("lanvirio.saml.ENABLE_LOGIN_TEMPLATE")), false);
    }
    public void setEnableLoginTemplate(Boolean enableLoginTemplate){
        pluginSettings.put("lanvirio.saml.ENABLE_LOGIN_TEMPLATE",
                BooleanUtils.toString(enableLoginTemplate, "true",
                        "false", "false"));
    }

    public String getLoginTemplate(){
        // Falls back to the login template bundled at class load.
        return StringUtils.defaultIfBlank((String) pluginSettings.get("lanvirio.saml.LOGIN_TEMPLATE"),
                LOGIN_TEMPLATE);
    }
    public void setLoginTemplate(String loginTemplate){
        pluginSettings.put("lanvirio.saml.LOGIN_TEMPLATE",
                StringUtils.trimToEmpty(StringUtils.defaultIfBlank(loginTemplate, LOGIN_TEMPLATE)));
    }

    public String getLogoutTemplate(){
        // Falls back to the logout template bundled at class load.
        return StringUtils.defaultIfBlank((String) pluginSettings.get("lanvirio.saml.LOGOUT_TEMPLATE"),
                LOGOUT_TEMPLATE);
    }

    public void setLogoutTemplate(String logoutTemplate){
        pluginSettings.put("lanvirio.saml.LOGOUT_TEMPLATE",
                StringUtils.trimToEmpty(StringUtils.defaultIfBlank(logoutTemplate, LOGOUT_TEMPLATE)));
    }

    public  Boolean getEnableErrorMsgTemplate(){

        return BooleanUtils.toBooleanDefaultIfNull(BooleanUtils.toBoolean((String) pluginSettings.get("lanvirio.saml.ENABLE_ERRORMSG_TEMPLATE")), false);
    }
    public void setEnableErrorMsgTemplate(Boolean enableErrorMsgTemplate){
        pluginSettings.put("lanvirio.saml.ENABLE_ERRORMSG_TEMPLATE",
                BooleanUtils.toString(enableErrorMsgTemplate, "true",
                        "false", "false"));
    }

    public Boolean getEnableSAMLSSO() {
        // Defaults to true when unset, so SAML SSO reads as enabled until it is explicitly turned
        // off.
        String enableSAMLSSO = (String) pluginSettings.get("lanvirio.saml.ENABLE_SAML_SSO");

        if (StringUtils.isBlank(enableSAMLSSO)) {
            return true;
        }

        return BooleanUtils.toBoolean(enableSAMLSSO);
    }

    public void setEnableSAMLSSO(Boolean enableSAMLSSO) {
        pluginSettings.put("lanvirio.saml.ENABLE_SAML_SSO",
                BooleanUtils.toString(enableSAMLSSO, "true",
                        "false", "false"));
    }
    public void setBackdoorKey(String backdoorKey) {
        // Stored without trimming; "saml_sso" is both the write and the read default.
        pluginSettings.put("lanvirio.saml.BACKDOOR_KEY",
                StringUtils.defaultIfBlank(backdoorKey, "saml_sso"));
    }
    public String getBackdoorKey() {
        return StringUtils.defaultIfBlank((String) pluginSettings.get("lanvirio.saml.BACKDOOR_KEY"),
                "saml_sso");
    }

    public void setBackdoorValue(String backdoorValue) {
        // The default "false" is a string value here, not a boolean flag, and it is stored
        // untrimmed.
        pluginSettings.put("lanvirio.saml.BACKDOOR_VALUE",
                StringUtils.defaultIfBlank(backdoorValue, "false"));
    }
    public String getBackdoorValue() {
        return StringUtils.defaultIfBlank((String) pluginSettings.get("lanvirio.saml.BACKDOOR_VALUE"),
                "false");
    }

    public Boolean getRestrictBackdoor(){
        // An absent key reads as false.
        return BooleanUtils.toBoolean((String) pluginSettings.get("lanvirio.saml.RESTRICT_BACKDOOR"));
    }
    public void setRestrictBackdoor(Boolean restrictBackdoor){
        pluginSettings.put("lanvirio.saml.RESTRICT_BACKDOOR",
                BooleanUtils.toString(restrictBackdoor, "true", "false", "false"));
    }

    public List<String> getBackdoorGroups(){
        // Unchecked cast; when unset, an empty list is returned and not saved.
        List<String> backdoorGroups = (List<String> )pluginSettings.get("lanvirio.saml.BACKDOOR_GROUPS");
        if(backdoorGroups == null) return new ArrayList<>();
        return backdoorGroups;
    }
    public void setBackdoorGroups(List<String> backdoorGroups){
        pluginSettings.put("lanvirio.saml.BACKDOOR_GROUPS", backdoorGroups);
    }

    public Boolean getEnablelogoutTemplate(){

        return BooleanUtils.toBooleanDefaultIfNull(BooleanUtils.toBoolean((String) pluginSettings.get("lanvirio.saml.ENABLE_LOGOUT_TEMPLATE")), false);
    }
    public void setEnablelogoutTemplate(Boolean enablelogoutTemplate){
        pluginSettings.put("lanvirio.saml.ENABLE_LOGOUT_TEMPLATE",
                BooleanUtils.toString(enablelogoutTemplate, "true",
                        "false", "false"));
    }

    public String getTimeDelay(){
        // Returns "01" when unset or blank. The value is kept as text, so callers parse it
        // themselves.
        return StringUtils.defaultIfBlank((String) pluginSettings.get("lanvirio.saml.TIME_DELAY"),"01");

    }
    public void setTimeDelay(String timeDelay) {
        pluginSettings.put("lanvirio.saml.TIME_DELAY",
                StringUtils.trimToEmpty(StringUtils.defaultIfBlank(timeDelay, "01")));
    }

    public Boolean getRememberMeCookieEnabled(){

        return BooleanUtils.toBooleanDefaultIfNull(BooleanUtils.toBoolean((String) pluginSettings.get("lanvirio.saml.REMEMBERME_COOKIE")), false);
    }
    public void setRememberMeCookieEnabled(Boolean isRememberMeCookieEnabled){
        // As with the backdoor flag, a null argument is stored as "true", while the getter reads
        // an absent key as false.
        pluginSettings.put("lanvirio.saml.REMEMBERME_COOKIE",
                BooleanUtils.toString(isRememberMeCookieEnabled, "true",
                        "false", "true"));
    }

    public Boolean getPluginApiAccessRestriction(){
        // Reads the differently prefixed key that clearOldConfiguration also removes.
        return BooleanUtils.toBoolean((String) pluginSettings.get("miniornage.saml.PLUGIN_API_ACCESS_RESTRICTION"));
    }

    public void setPluginApiAccessRestriction(Boolean pluginApiAccessRestriction){
        pluginSettings.put("miniornage.saml.PLUGIN_API_ACCESS_RESTRICTION",
                BooleanUtils.toString(pluginApiAccessRestriction, "true",
                        "false", "false"));
    }

    public String getCustomLogoutURL(){
        // Returns "" when unset.
        return StringUtils.defaultIfBlank((String) pluginSettings.get("lanvirio.saml.CUSTOM_LOGOUT_URL"),"");
    }
    public void setCustomLogoutURL(String customLogoutURL) {
        pluginSettings.put("lanvirio.saml.CUSTOM_LOGOUT_URL",
                StringUtils.trimToEmpty(StringUtils.defaultIfBlank(customLogoutURL, "")));
    }
    public Boolean getEnableAutoRedirectDelay(){
        // Reads false unless a truthy string is stored.
        return BooleanUtils.toBooleanDefaultIfNull(BooleanUtils.toBoolean((String) pluginSettings.get("lanvirio.saml.ENABLE_AUTO_REDIRECT_DELAY")), false);
    }
    public void setEnableAutoRedirectDelay(Boolean enableAutoRedirectDelay){
        pluginSettings.put("lanvirio.saml.ENABLE_AUTO_REDIRECT_DELAY",
                BooleanUtils.toString(enableAutoRedirectDelay, "true",
                        "false", "false"));
    }

    public Boolean getEnableLogoutRedirect(){
        return BooleanUtils.toBooleanDefaultIfNull(BooleanUtils.toBoolean((String) pluginSettings.get("lanvirio.saml.ENABLE_LOGOUT_REDIRECT")), false);
    }

    public String getInputMetadataUrl(){
        // Returns "" when unset; the setter trims its input.
        return StringUtils.defaultIfBlank((String) pluginSettings.get("lanvirio.saml.INPUT_METADATA_URL"),
                "");
    }
    public void setInputMetadataUrl(String url){
        pluginSettings.put("lanvirio.saml.INPUT_METADATA_URL", StringUtils.trimToEmpty(url));
    }
    public void setIdPMetadataUrl(String url){

       // Writes the same key as setIdpMetadataURL, but without trimming or null handling.
       pluginSettings.put("lanvirio.saml.IDP_METADATA_URL",url);
    }
    public String getIdPMetadataUrl(){
        return StringUtils.defaultIfBlank(
                (String)pluginSettings.get("lanvirio.saml.IDP_METADATA_URL"),"");
    }

    public Boolean getResetSettings() {
        // Reads false unless a truthy string is stored.
        return BooleanUtils.toBooleanDefaultIfNull(BooleanUtils.toBoolean((String) pluginSettings.get("lanvirio.saml.RESET_SETTINGS")), false);      
    }
    public void setResetSettings(Boolean resetSettings) {
        pluginSettings.put("lanvirio.saml.RESET_SETTINGS", BooleanUtils.toString(resetSettings, "true", "false", "false"));
    }

    public String getOrganizationName() {
        // The organization and contact accessors from here on all apply defaultIfBlank with
        // built-in placeholder values on both read and write, and none of them trims its input.
        return StringUtils.defaultIfBlank((String)pluginSettings.get("lanvirio.saml.ORGANIZATION_NAME"), "samplevendor");
    }

    public void setOrganizationName(String organizationName) {
        pluginSettings.put("lanvirio.saml.ORGANIZATION_NAME", StringUtils.defaultIfBlank(organizationName, "samplevendor"));
    }

    public String getOrganizationDisplayName() {
        return StringUtils.defaultIfBlank((String)pluginSettings.get("lanvirio.saml.ORGANIZATION_DISPLAY_NAME"), "samplevendor");
    }

    public void setOrganizationDisplayName(String organizationDisplayName) {
        pluginSettings.put("lanvirio.saml.ORGANIZATION_DISPLAY_NAME", StringUtils.defaultIfBlank(organizationDisplayName, "samplevendor"));
    }

    public String getOrganizationUrl() {
        return StringUtils.defaultIfBlank((String)pluginSettings.get("lanvirio.saml.ORGANIZATION_URL"), "http://samplevendor.example");
    }

    public void setOrganizationUrl(String organizationUrl) {
        pluginSettings.put("lanvirio.saml.ORGANIZATION_URL", StringUtils.defaultIfBlank(organizationUrl, "http://samplevendor.example"));
    }

    public String getTechnicalContactName() {
        return StringUtils.defaultIfBlank((String)pluginSettings.get("lanvirio.saml.TECHNICAL_CONTACT_NAME"), "Sample Vendor");
    }

    public void setTechnicalContactName(String technicalContactName) {
        pluginSettings.put("lanvirio.saml.TECHNICAL_CONTACT_NAME", StringUtils.defaultIfBlank(technicalContactName, "Sample Vendor"));
    }

    public String getTechnicalContactEmail() {
        // The email lives under the TECHNICAL_CONTACT_DISPLAY_NAME key; the setter below uses the
        // same key, so the pair stays consistent.
        return StringUtils.defaultIfBlank((String)pluginSettings.get("lanvirio.saml.TECHNICAL_CONTACT_DISPLAY_NAME"), "info@samplevendor.example");
    }

    public void setTechnicalContactEmail(String technicalContactEmail) {
        pluginSettings.put("lanvirio.saml.TECHNICAL_CONTACT_DISPLAY_NAME", StringUtils.defaultIfBlank(technicalContactEmail, "info@samplevendor.example"));
    }

    public String getSupportContactName() {
        return StringUtils.defaultIfBlank((String)pluginSettings.get("lanvirio.saml.SUPPORT_CONTACT_NAME"), "Sample Vendor");
    }

    public void setSupportContactName(String supportContactName) {
        pluginSettings.put("lanvirio.saml.SUPPORT_CONTACT_NAME", StringUtils.defaultIfBlank(supportContactName, "Sample Vendor"));
    }

    public String getSupportContactEmail() {
        return StringUtils.defaultIfBlank((String)pluginSettings.get("lanvirio.saml.SUPPORT_CONTACT_EMAIL"), "info@samplevendor.example");
    }

    public void setSupportContactEmail(String supportContactEmail) {
        pluginSettings.put("lanvirio.saml.SUPPORT_CONTACT_EMAIL", StringUtils.defaultIfBlank(supportContactEmail, "info@samplevendor.example"));
    }



    public void setEnablePasswordChange(Boolean enablePasswordChange) {
        pluginSettings.put("lanvirio.saml.ENABLE_PASSWORD_CHANGE",
                BooleanUtils.toString(enablePasswordChange, "true",
                        "false", "false"));
    }

    public Boolean getEnablePasswordChange() {
        // Defaults to true when unset or blank.
        String enablePasswordChange = (String) pluginSettings.get("lanvirio.saml.ENABLE_PASSWORD_CHANGE");
        if (StringUtils.isBlank(enablePasswordChange)) {
            return true;
        }
        return BooleanUtils.toBoolean(enablePasswordChange);
    }

    /**
     * Null input yields an empty list. Otherwise the elements are copied in order, including nulls
     * and duplicates.
     */
    public List<String> convertArrayToList(String[] backdoorGroups) {
        List<String> backdoorGroupsList= new ArrayList<String>();
        if (backdoorGroups != null) {
            for (String backdoorGroup : backdoorGroups) {
                backdoorGroupsList.add(backdoorGroup);

            }
        }
        return backdoorGroupsList;
    }


    /**
     * Both the application base URL and the relay state must parse as absolute URLs; a relative
     * path such as "/projects" throws MalformedURLException and yields false.
     */
    public Boolean isRelayStateDomainValid(String relayState) {
        try {
            URL baseURL = new URL(getBaseUrl());
            URL relayStateURL = new URL(relayState);
            if((StringUtils.equalsIgnoreCase(baseURL.getHost(), relayStateURL.getHost()))
                    && relayState.contains(getSpBaseUrl())) {
                return true;
            } else {
                return false;
            }
        }
        catch (MalformedURLException e) {
            LOGGER.debug("RelayState is not a valid URL :" +e.getMessage());
            return false;
        }
    }

    public void setHeaderAuthenticationSettings(Boolean headerAuthentication) {
        pluginSettings.put("lanvirio.saml.ENABLE_HEADER_AUTHENTICATION",BooleanUtils.toString(headerAuthentication, "true",
                "false", "false"));
    }

    public Boolean getHeaderAuthenticationSettings() {

        // toBooleanObject returns null for null or unrecognised text, so the false default applies
        // there. "true", "on" and "yes" give true, and "false", "off" and "no" give false.
        return BooleanUtils.toBooleanDefaultIfNull(
                BooleanUtils.toBooleanObject((String) pluginSettings.get("lanvirio.saml.ENABLE_HEADER_AUTHENTICATION")), false);

    }

    public String getHeaderAuthenticationAttribute() {
        // Returns "bitbucket-user" when unset or blank; the setter stores the same default for
        // blank input.
        return StringUtils.defaultIfBlank((String) pluginSettings.get("lanvirio.saml.HEADER_AUTHENTICATION_ATTRIBUTE"), "bitbucket-user");
    }
    public void setHeaderAuthenticationAttribute(String headerAuthenticationAttribute) {
        pluginSettings.put("lanvirio.saml.HEADER_AUTHENTICATION_ATTRIBUTE",
                StringUtils.trimToEmpty(StringUtils.defaultIfBlank(headerAuthenticationAttribute, "bitbucket-user")));
    }

    public String getHeaderAuthenticationRelayStateAttribute() {


        // This key has no "lanvirio.saml." prefix. It is both the stored key and the default
        // value.
        return StringUtils.defaultIfBlank((String) pluginSettings.get("relay-state-url"), "relay-state-url");
    }
    public void setHeaderAuthenticationRelayStateAttribute(String headerAuthenticationRelayStateAttribute) {
        // Uses the bare "relay-state-url" key described in the getter, and blank input stores that
        // same string.
        pluginSettings.put("relay-state-url",
                StringUtils.trimToEmpty(StringUtils.defaultIfBlank(headerAuthenticationRelayStateAttribute, "relay-state-url")));
    }

    public String getPluginVersion() {
        // Finds this plugin through the license manager's plugin key and expects it to be
        // installed under that key.
        String pluginKey = pluginLicenseManager.getPluginKey();
        Plugin plugin = pluginAccessor.getPlugin(pluginKey);
        return plugin.getPluginInformation().getVersion();
    }

    public String getPluginName() {
        // Uses the same lookup as getPluginVersion and returns the plugin's display name.
        String pluginKey = pluginLicenseManager.getPluginKey();
        Plugin plugin = pluginAccessor.getPlugin(pluginKey);
        return plugin.getName();
        
    }
}
