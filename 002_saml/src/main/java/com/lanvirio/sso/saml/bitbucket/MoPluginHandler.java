/*
 * Validates admin input, stores the global sign-in, Git authentication, domain-mapping and
 * SP-certificate settings, and saves, reads and migrates the per-IdP configuration held in
 * MoSAMLSettings. Writers pass each per-IdP section through idpJson, attributeJson, groupJson or
 * importJson, which trim strings and put fixed defaults in place of blanks.
 * constructIdpConfigObject turns stored sections back into a MoIDPConfig through the read helpers,
 * whose own defaults cover absent keys. Metadata from an upload, a fetch or a refresh goes through
 * configureFromMetadata, and every path that writes import settings ends in toggleSchedule.
 * toggleSchedule reads those settings back and adds or removes the IdP's refresh job.
 */
package com.lanvirio.sso.saml.bitbucket;

import com.atlassian.bitbucket.user.UserService;
import com.atlassian.bitbucket.util.Page;
import com.atlassian.bitbucket.util.PageRequest;
import com.atlassian.bitbucket.util.PageRequestImpl;
import com.atlassian.json.jsonorg.JSONArray;
import com.atlassian.json.jsonorg.JSONObject;
import com.lanvirio.sso.saml.MoPluginException;
import com.lanvirio.sso.saml.bitbucket.schedulers.CertificateExpiryCheck;
import com.lanvirio.sso.saml.bitbucket.schedulers.MoMetadataJobRunnerImpl;
import com.lanvirio.sso.saml.dto.MoIDPConfig;
import com.lanvirio.sso.saml.dto.MoIDPMetadata;
import com.lanvirio.sso.saml.utils.MoHttpUtils;
import com.lanvirio.sso.saml.utils.MoSAMLUtils;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Saves and reads the plug-in configuration. Each IdP is kept as JSON under lanvirio.saml.idpConfig.,
 * amConfig., gmConfig. and importConfig. plus its id, with the same field names as the flat single-IdP
 * settings; the default IdP id reads and writes those flat settings, except that its IdP and import entries are
 * written as JSON and read in place of the flat ones when present. The static methods use the settings
 * and job runners set by the constructor, so they work once the component has been built.
 */
public class MoPluginHandler {

    private static Log LOGGER = LogFactory.getLog(MoPluginHandler.class);
    private static final String DEFAULT_IDP_ID = "lanvirio.saml.defaultIDP";
    /**
     * Binding URIs used as keys of the service maps from MoIDPMetadata. Stored configurations use
     * the short names HttpRedirect and HttpPost instead.
     */
    private static final String REDIRECT = "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect";
    private static final String POST = "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST";

    /**
     * Static so that the static save and read methods can reach them.
     */
    private static MoSAMLSettings settings;
    private static MoMetadataJobRunnerImpl metadataJobRunner;
    private static CertificateExpiryCheck certificateExpiryCheck;
    /**
     * Used only by isUserPresentInGroups.
     */
    private final UserService userService;

    /**
     * Overwrites the static settings and job runners on each construction, so the last instance
     * built is the one every static method uses.
     */
    public MoPluginHandler(MoSAMLSettings settings, UserService userService, MoMetadataJobRunnerImpl metadataJobRunner,
            CertificateExpiryCheck certificateExpiryCheck) {
        MoPluginHandler.settings = settings;
        MoPluginHandler.metadataJobRunner = metadataJobRunner;
        MoPluginHandler.certificateExpiryCheck = certificateExpiryCheck;
        this.userService = userService;
    }

    // ---------------------------------------------------------------- validation

    public List<String> validateIdPConfiguration(String idpEntityId, String ssoUrl, String sloUrl, String x509Certificate) {
        // Collects one message per failed check instead of stopping at the first, so an empty list
        // means the input passed. The SLO URL may be blank, but the entity id, SSO URL and
        // certificate may not.
        List<String> errorMessages = new ArrayList<>();
        if (StringUtils.isBlank(idpEntityId)) {
            errorMessages.add("IdP Entity ID cannot be left blank.");
        }
        if (StringUtils.isBlank(ssoUrl)) {
            errorMessages.add("Single Sign-on URL cannot be left blank.");
        } else if (!isUrl(ssoUrl)) {
            // isUrl only accepts what java.net.URL can parse. A value with a known protocol prefix
            // such as https: passes, while a bare host name fails for lack of a protocol.
            errorMessages.add("Invalid Single Sign-on URL.");
        }
        if (StringUtils.isNotBlank(sloUrl) && !isUrl(sloUrl)) {
            errorMessages.add("Invalid Single Logout URL.");
        }
        if (StringUtils.isBlank(x509Certificate)) {
            errorMessages.add("X.509 Certificate cannot be left blank.");
        } else if (!MoSAMLUtils.isValidCertificate(x509Certificate)) {
            errorMessages.add("Invalid X.509 Certificate.");
        }
        return errorMessages;
    }

    public List<String> validateAttributeMappingConfiguration(String usernameAttribute, String emailAttribute) {
        // Blank means null, empty or whitespace only. Each blank attribute adds its own message.
        List<String> errorMessages = new ArrayList<>();
        if (StringUtils.isBlank(usernameAttribute)) {
            errorMessages.add("Username Attribute cannot be left blank.");
        }
        if (StringUtils.isBlank(emailAttribute)) {
            errorMessages.add("Email Attribute cannot be left blank.");
        }
        return errorMessages;
    }

    /** Only a URL input is checked here; metadata text is checked when it is parsed. */
    public List<String> validateMetadataInput(String metadataInputType, String metadataText, String metadataUrl) {
        // The type is compared ignoring case, so "URL" and "url" both trigger the check. Any other
        // type yields no errors here.
        List<String> errorMessages = new ArrayList<>();
        if (StringUtils.equalsIgnoreCase(metadataInputType, "url") && !isUrl(metadataUrl)) {
            errorMessages.add("Invalid Metadata URL.");
        }
        return errorMessages;
    }

    public static Boolean isValidDomainMapping(String[] domains, Boolean useDomainMapping) {
        // With mapping on, every IdP needs a non-blank domain entry.
        if (!BooleanUtils.isTrue(useDomainMapping)) {
            // A null flag counts as off, so any input is then valid.
            return true;
        }
        // With mapping on, null or empty input fails, as does any single blank entry. For example,
        // an array of one domain and one entry of spaces returns false.
        if (domains == null || domains.length == 0) {
            return false;
        }
        for (String domain : domains) {
            if (StringUtils.isBlank(domain)) {
                return false;
            }
        }
        return true;
    }

    public boolean isUserPresentInGroups(String username, List<String> groups) {
        // Walks the user's groups 50 at a time and returns at the first name that is in groups, so
        // an early match costs a single lookup. The next page request is taken before the
        // last-page test, so the loop ends right after the page flagged as last. Names are matched
        // exactly through contains.
        PageRequest pageRequest = new PageRequestImpl(0, 50);
        Page<String> page;
        do {
            page = userService.findGroupsByUser(username, pageRequest);
            for (String group : page.getValues()) {
                if (groups.contains(group)) {
                    return true;
                }
            }
            pageRequest = page.getNextPageRequest();
        } while (!page.getIsLastPage());
        return false;
    }

    // ---------------------------------------------------------------- global settings

    public void saveBackdoorValues(String backdoorKey, String backdoorValue) {
        // Passes both values to their setters without any check or trimming.
        settings.setBackdoorKey(backdoorKey);
        settings.setBackdoorValue(backdoorValue);
    }

    public void saveSigninSettings(Boolean disableDefaultLogin, Boolean enableBackdoor, String loginButtonText,
            Boolean enableRememberMeCookie, Boolean enableAutoRedirectDelay, String timeDelay, String customLogoutURL,
            Boolean enableLogoutTemplate, String logoutTemplate, Boolean enableErrorMsgTemplate, String errorMsgTemplate,
            Boolean enableSAMLSSO, Boolean enableLoginTemplate, String loginTemplate, Boolean restrictBackdoor,
            List<String> backdoorGroups, Boolean enablePasswordChange, Boolean headerAuthentication,
            String headerAuthenticationAttribute, Boolean pluginApiAccessRestriction) {
        // Each argument goes to its own setter unchanged, apart from the custom logout URL below.
        settings.setDefaultLoginDisabled(disableDefaultLogin);
        settings.setBackdoorEnabled(enableBackdoor);
        settings.setLoginButtonText(loginButtonText);
        settings.setRememberMeCookieEnabled(enableRememberMeCookie);
        settings.setEnableAutoRedirectDelay(enableAutoRedirectDelay);
        settings.setTimeDelay(timeDelay);
        // The custom logout URL is kept as it was while the logout template is on.
        if (!BooleanUtils.toBoolean(enableLogoutTemplate)) {
            settings.setCustomLogoutURL(customLogoutURL);
        }
        // The template flag and its text are saved whatever the flag's value, so turning the
        // template off keeps its text.
        settings.setEnablelogoutTemplate(enableLogoutTemplate);
        settings.setLogoutTemplate(logoutTemplate);
        settings.setEnableErrorMsgTemplate(enableErrorMsgTemplate);
        settings.setErrorMsgTemplate(errorMsgTemplate);
        settings.setEnableSAMLSSO(enableSAMLSSO);
        settings.setEnableLoginTemplate(enableLoginTemplate);
        settings.setLoginTemplate(loginTemplate);
        settings.setRestrictBackdoor(restrictBackdoor);
        settings.setBackdoorGroups(backdoorGroups);
        settings.setEnablePasswordChange(enablePasswordChange);
        settings.setHeaderAuthenticationSettings(headerAuthentication);
        settings.setHeaderAuthenticationAttribute(headerAuthenticationAttribute);
        settings.setPluginApiAccessRestriction(pluginApiAccessRestriction);
    }

    public static void saveGitAuthConfiguration(String gitAuthIdP, String oktaDomainUrl, String azureTenantId,
            Boolean enableGitAuth, String clientId, String clientSecret, String keycloakDomainUrl,
            String keycloakRealmsName, String subDomain, String region) {
        // Passes each Git authentication field to its setter with no check, including the fields
        // of providers that were not chosen.
        settings.setGitAuthIdP(gitAuthIdP);
        settings.setOktaDomainUrl(oktaDomainUrl);
        settings.setAzureTenantId(azureTenantId);
        settings.setEnableGitAuth(enableGitAuth);
        settings.setClientId(clientId);
        settings.setClientSecret(clientSecret);
        settings.setKeycloakDomainUrl(keycloakDomainUrl);
        settings.setKeycloakRealmsName(keycloakRealmsName);
        settings.setSubDomain(subDomain);
        settings.setRegion(region);
    }

    /**
     * Entry i of domains belongs to the i-th IdP and may hold several domains separated by ";". A domain
     * claimed by two IdPs throws, and nothing is saved.
     */
    public static void saveListIDPConfigurations(String[] domains, boolean useDomainMapping) {
        // A null array leaves the stored domains and mapping untouched but still saves the flag.
        if (domains != null) {
            HashMap<String, String> domainMapping = new HashMap<>();
            ArrayList<String> idpList = settings.getIdPList();
            for (int i = 0; i < domains.length; i++) {
                // Entry i is matched to idpList.get(i), so the array must not be longer than the
                // stored IdP list. For example, " one.example;two.example " in entry 1 maps both
                // trimmed domains to the second IdP.
                for (String domain : StringUtils.split(StringUtils.trimToEmpty(domains[i]), ";")) {
                    domain = domain.trim();
                    // A domain repeated for the same IdP passes, because the stored owner then
                    // matches.
                    if (domainMapping.containsKey(domain) && !StringUtils.equals(domainMapping.get(domain), idpList.get(i))) {
                        throw new MoPluginException(MoPluginException.PluginErrorCode.SAVING_DETAILS, "Domain names must be unique");
                    }
                    domainMapping.put(domain, idpList.get(i));
                }
            }
            // The raw entries are stored as submitted, next to the parsed map.
            settings.setDomains(domains);
            settings.setDomainMapping(domainMapping);
        }
        settings.setUseDomainMapping(useDomainMapping);
    }

    /** Both are stored before the certificate is parsed for its expiry date. */
    public static void saveSPCertificates(String publicCertificate, String privateCertificate) throws CertificateException {
        // Both certificates go through MoSAMLUtils before storing, and the expiry is read from the
        // normalized public certificate.
        String certificate = MoSAMLUtils.serializePublicCertificate(publicCertificate);
        settings.setPublicSPCertificate(certificate);
        settings.setPrivateSPCertificate(MoSAMLUtils.serializePrivateCertificate(privateCertificate));
        settings.setSPCertExpireOn(MoSAMLUtils.getCertificateExpiry(certificate));
        // The flag compares the current time with the certificate's notAfter, so a certificate
        // whose validity has already ended is marked expired at once.
        settings.setIsCertificateExpired(new Date().after(MoSAMLUtils.parseCertificate(certificate).getNotAfter()));
        // The expiry check is rescheduled from the current time in epoch seconds. If the parsing
        // above throws, both certificates remain stored, but the expiry fields and this reschedule
        // are skipped.
        certificateExpiryCheck.reschedule(System.currentTimeMillis() / 1000);
    }

    // ---------------------------------------------------------------- per-IdP settings

    public static void saveIdPConfiguration(String idpID, String idpName, String idpEntityId, String ssoBindingType,
            String ssoUrl, String sloBindingType, String sloUrl, List<String> certificates, String x509Certificate,
            Boolean signedRequest, String nameIdFormat, String authnContextClass, String otherAuthnContextClass,
            String relayState, String relayStateRedirectionType) {
        LOGGER.debug("saveIdPConfiguration idpID=" + idpID + ", idpName=" + idpName + ", idpEntityId=" + idpEntityId);
        // The JSON is stored for every id, the default id included, and constructIdpConfigObject
        // then reads it in place of the flat settings.
        settings.setIdpConfig(idpJson(idpName, idpEntityId, ssoBindingType, ssoUrl, sloBindingType, sloUrl, certificates,
                x509Certificate, signedRequest, nameIdFormat, authnContextClass, otherAuthnContextClass, relayState,
                relayStateRedirectionType), idpID);
        HashMap<String, String> idpMap = settings.getIdpMap();
        // The name is trimmed here just as idpJson trims it, so the map and the JSON agree. The
        // map is rewritten on every save, so a renamed IdP shows its new name.
        idpMap.put(idpID, StringUtils.trimToEmpty(idpName));
        settings.setIdpMap(idpMap);
        ArrayList<String> idpList = settings.getIdPList();
        // The id is appended only on its first save, so later saves keep its position in the list.
        if (!idpList.contains(idpID)) {
            idpList.add(idpID);
            settings.setIdPList(idpList);
        }
    }

    public static void saveAttributeMapping(String idpID, String usernameAttribute, String emailAttribute,
            String fullNameAttribute, Boolean useSeparateNameAttribute, String firstNameAttribute, String lastNameAttribute,
            Boolean keepExistingUserAttributes, String regexPattern, Boolean regexPatternEnabled, String loginUserAttribute) {
        // The default id writes the flat settings as given, with none of attributeJson's trimming
        // or defaults. A blank username attribute is therefore stored blank there, though it still
        // reads back as NameID, because constructIdpConfigObject passes flat values through
        // attributeJson.
        if (StringUtils.equals(idpID, DEFAULT_IDP_ID)) {
            settings.setUsernameAttribute(usernameAttribute);
            settings.setEmailAttribute(emailAttribute);
            settings.setFullNameAttribute(fullNameAttribute);
            settings.setUseSeparateNameAttributes(useSeparateNameAttribute);
            settings.setFirstNameAttribute(firstNameAttribute);
            settings.setLastNameAttribute(lastNameAttribute);
            settings.setKeepExistingUserAttributes(keepExistingUserAttributes);
            settings.setRegexPattern(regexPattern);
            settings.setRegexPatternEnabled(regexPatternEnabled);
            settings.setLoginUserAttribute(loginUserAttribute);
        } else {
            settings.setAttributeMappingConfig(attributeJson(usernameAttribute, emailAttribute, fullNameAttribute,
                    useSeparateNameAttribute, firstNameAttribute, lastNameAttribute, keepExistingUserAttributes, regexPattern,
                    regexPatternEnabled, loginUserAttribute), idpID);
        }
    }

    public static void saveRoleMapping(String idpID, String roleAttribute, Boolean createUsersIfRoleMapped,
            Boolean keepExistingUserRoles, HashMap<String, String> roleMapping, List<String> defaultGroups,
            Boolean restrictUserCreation, String enableDefaultGroupsFor, Boolean onTheFlyGroupMapping,
            List<String> onTheFlyDoNotRemoveGroups, Boolean onTheFlyAssignNewGroupsOnly, Boolean createNewGroups) {
        // Same split as saveAttributeMapping: flat settings for the default id, a groupJson entry
        // for any other id.
        if (StringUtils.equals(idpID, DEFAULT_IDP_ID)) {
            settings.setRoleAttribute(roleAttribute);
            settings.setCreateUsersIfRoleMapped(createUsersIfRoleMapped);
            settings.setKeepExistingUserRoles(keepExistingUserRoles);
            settings.setRoleMapping(roleMapping);
            settings.setDefaultGroups(defaultGroups);
            settings.setRestrictUserCreation(restrictUserCreation);
            settings.setEnableDefaultGroupsFor(enableDefaultGroupsFor);
            settings.setOnTheFlyGroupMapping(onTheFlyGroupMapping);
            settings.setOnTheFlyDoNotRemoveGroups(onTheFlyDoNotRemoveGroups);
            settings.setOnTheFlyAssignNewGroupsOnly(onTheFlyAssignNewGroupsOnly);
            settings.setCreateNewGroups(createNewGroups);
        } else {
            settings.setGroupMappingConfig(groupJson(roleAttribute, createUsersIfRoleMapped, keepExistingUserRoles,
                    roleMapping, defaultGroups, restrictUserCreation, enableDefaultGroupsFor, onTheFlyGroupMapping,
                    onTheFlyDoNotRemoveGroups, onTheFlyAssignNewGroupsOnly, createNewGroups), idpID);
        }
    }

    public static void saveMetadataOption(String idpID, String metadataOption) {
        settings.setMetadataOption(idpID, metadataOption);
    }

    /**
     * Moves the flat single-IdP configuration to the IdP idpID, then blanks the flat SSO URL so that the
     * move runs once.
     */
    public static void replaceOldSettingsWithNew(String idpID, String idpName) {
        // old is the default IdP as constructIdpConfigObject reads it: JSON sections where they
        // are stored, flat settings otherwise. Each section is copied to idpID through the public
        // save methods.
        MoIDPConfig old = constructIdpConfigObject(DEFAULT_IDP_ID);
        saveIdPConfiguration(idpID, idpName, old.getIdpEntityId(), old.getSsoBindingType(), old.getSsoUrl(),
                old.getSloBindingType(), old.getSloUrl(), old.getCertificates(), old.getX509Certificate(),
                old.getSignedRequest(), old.getNameIdFormat(), old.getAuthnContextClass(), old.getOtherAuthnContextClass(),
                old.getRelayState(), old.getRelayStateRedirectionType());
        saveAttributeMapping(idpID, old.getUsernameAttr(), old.getEmailAttr(), old.getFullNameAttr(),
                old.getUseSeparateNameAttribute(), old.getFirstNameAttribute(), old.getLastNameAttribute(),
                old.getKeepExistingUserAttributes(), old.getRegexPattern(), old.getRegexPatternEnabled(),
                old.getLoginUserAttribute());
        saveRoleMapping(idpID, old.getRoleAttribute(), old.getCreateUsersIfRoleMapped(), old.getKeepExistingUserRoles(),
                old.getRoleMapping(), old.getDefaultGroups(), old.getRestrictUserCreation(), old.getEnableDefaultGroupsFor(),
                old.getOnTheFlyGroupMapping(), old.getOnTheFlyDoNotRemoveGroups(), old.getOnTheFlyAssignNewGroupsOnly(),
                old.getCreateNewGroups());
        // The import section has no save method of its own here, so its JSON is written directly
        // from old's fields.
        settings.setImportMetadataConfig(importJson(old.getInputUrl(), old.getIdpMetadataUrl(), old.getRefreshMetadata(),
                old.getRefreshInterval(), old.getCustomRefreshInterval(), old.getCustomRefreshIntervalUnit()), idpID);
        saveMetadataOption(idpID, old.getMetadataOption());
        // Runs only after the import entry is stored, because toggleSchedule reads it back through
        // constructIdpConfigObject.
        toggleSchedule(idpID);
        // Done last, so an exception in any earlier step leaves the flat URL set.
        settings.setSsoServiceUrl("");
    }

    // ---------------------------------------------------------------- metadata

    /** Any failure, including an Error, is rethrown as METADATA_PARSE. An uploaded file has no URL to refresh from. */
    public static void uploadMetadata(String idpID, String idpName, File metadataFile, String metadataOption) {
        // The file is applied as a full import, so it replaces endpoints and options. The metadata
        // option is saved only after that succeeds.
        try {
            configureFromMetadata(idpID, idpName, FileUtils.readFileToString(metadataFile, StandardCharsets.UTF_8), false);
            saveMetadataOption(idpID, metadataOption);
            // Resets the import entry to blank URLs with refresh off, so toggleSchedule below
            // removes any refresh job left over from an earlier URL import.
            settings.setImportMetadataConfig(importJson("", "", false, "hourly", 60, "minutes"), idpID);
            toggleSchedule(idpID);
        } catch (Throwable t) {
            // A MoPluginException thrown inside is wrapped again too, so callers always see
            // METADATA_PARSE, for example for an unreadable file.
            LOGGER.error("An error occurred while parsing IDP Metadata XML", t);
            throw new MoPluginException(MoPluginException.PluginErrorCode.METADATA_PARSE, t.getMessage(), t);
        }
    }

    /**
     * Configures the IdP from the metadata at effectiveUrl (inputUrl is what the admin entered) and schedules
     * or removes its refresh job. A failed fetch throws MoPluginException with a code other than METADATA_PARSE.
     */
    public static void fetchMetadata(String idpID, String idpName, String inputUrl, String effectiveUrl,
            Boolean refreshMetadata, String refreshInterval, Integer customRefreshInterval,
            String customRefreshIntervalUnit, String metadataOption) {
        // A failed fetch throws before anything is stored.
        String metadata = MoHttpUtils.sendGetRequest(effectiveUrl);
        // As a full import, the endpoints and options come from the fetched metadata rather than
        // being kept.
        configureFromMetadata(idpID, idpName, metadata, false);
        saveMetadataOption(idpID, metadataOption);
        // Both the entered URL and the effective URL are stored. toggleSchedule tests the
        // effective one.
        settings.setImportMetadataConfig(importJson(inputUrl, effectiveUrl, refreshMetadata, refreshInterval,
                customRefreshInterval, customRefreshIntervalUnit), idpID);
        toggleSchedule(idpID);
    }

    /**
     * Saves the IdP from metadata XML. A refresh (isRefresh) takes only the entity id and certificates and
     * keeps the stored endpoints and options. Metadata that cannot be used throws METADATA_PARSE.
     */
    public static void configureFromMetadata(String idpID, String idpName, String metadata, boolean isRefresh) {
        try {
            // Only printable ASCII is kept, as the parser expects.
            MoIDPMetadata idpMetadata = new MoIDPMetadata(metadata.replaceAll("[^\\x20-\\x7e]", ""));
            // Metadata without any signing certificate fails at get(0) below, and that failure is
            // wrapped as METADATA_PARSE.
            List<String> certificates = idpMetadata.getSigningCertificates();
            // A refresh uses old without a null check, so it needs an IdP that is already stored.
            // The full import below accepts a null old.
            MoIDPConfig old = constructIdpConfigObject(idpID);
            if (isRefresh) {
                saveIdPConfiguration(idpID, idpName, idpMetadata.getEntityId(), old.getSsoBindingType(), old.getSsoUrl(),
                        old.getSloBindingType(), old.getSloUrl(), certificates, certificates.get(0), old.getSignedRequest(),
                        old.getNameIdFormat(), old.getAuthnContextClass(), old.getOtherAuthnContextClass(),
                        old.getRelayState(), old.getRelayStateRedirectionType());
                // A refresh returns here and leaves the metadata option, import entry and schedule
                // untouched.
                return;
            }
            // HTTP-Redirect is preferred for both services when the IdP offers it.
            Map<String, String> sso = idpMetadata.getSingleSignOnServices();
            // If Redirect is absent, POST is chosen whether or not it is offered. sso.get may then
            // return null, and idpJson stores that as an empty SSO URL.
            String ssoBinding = sso.containsKey(REDIRECT) ? "HttpRedirect" : "HttpPost";
            Map<String, Map<String, String>> slo = idpMetadata.getSingleLogoutServices();
            // SLO also prefers Redirect and falls back to it when neither binding is listed. In
            // that case sloService is null and the SLO URL is saved empty. If only POST is listed,
            // the result is HttpPost with POST's location.
            String sloBinding = slo.containsKey(REDIRECT) || !slo.containsKey(POST) ? "HttpRedirect" : "HttpPost";
            Map<String, String> sloService = slo.get(sloBinding.equals("HttpRedirect") ? REDIRECT : POST);
            // A full import always turns signed requests on. It takes the NameID format and
            // authentication context from static fields of MoIDPMetadata, using the usual defaults
            // when they are blank. Relay-state settings are kept from the stored configuration, or
            // fall back to their defaults for a new IdP.
            saveIdPConfiguration(idpID, idpName, idpMetadata.getEntityId(), ssoBinding,
                    sso.get(ssoBinding.equals("HttpRedirect") ? REDIRECT : POST), sloBinding,
                    sloService != null ? sloService.get("location") : "", certificates, certificates.get(0), Boolean.TRUE,
                    StringUtils.defaultIfBlank(MoIDPMetadata.nameIdFormat, "urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified"),
                    StringUtils.defaultIfBlank(MoIDPMetadata.authnContextClass, "None"),
                    StringUtils.defaultString(MoIDPMetadata.otherAuthnContextClass),
                    old != null ? old.getRelayState() : "", old != null ? old.getRelayStateRedirectionType() : "forceRedirect");
        } catch (MoPluginException e) {
            // A MoPluginException already carries its code and passes unchanged. Other runtime
            // failures become METADATA_PARSE.
            throw e;
        } catch (RuntimeException e) {
            throw new MoPluginException(MoPluginException.PluginErrorCode.METADATA_PARSE, e.getMessage(), e);
        }
    }

    /** Schedules the IdP's metadata refresh when it is on, and removes its job otherwise. */
    static void toggleSchedule(String idpID) {
        // The configuration is read back from storage, so callers must save the import entry
        // first. A job needs both refresh on and a non-blank effective metadata URL, so the import
        // entry written for an uploaded file always removes the job.
        MoIDPConfig idpConfig = constructIdpConfigObject(idpID);
        if (BooleanUtils.isTrue(idpConfig.getRefreshMetadata()) && StringUtils.isNotBlank(idpConfig.getIdpMetadataUrl())) {
            metadataJobRunner.schedule(idpID, MoSAMLUtils.getMetadataRefreshInterval(idpConfig.getRefreshInterval(),
                    idpConfig.getCustomRefreshInterval(), idpConfig.getCustomRefreshIntervalUnit()));
        } else {
            metadataJobRunner.deleteSchedule(idpID);
        }
    }

    // ---------------------------------------------------------------- reading

    /**
     * The configuration of one IdP, or null when none is stored for the id. The default IdP id is read from
     * the flat settings, except for IdP and import entries stored as JSON under its id. Missing mapping parts
     * read as their defaults.
     */
    public static MoIDPConfig constructIdpConfigObject(String idpID) {
        try {
            JSONObject idp, attributes, groups, imports;
            if (StringUtils.equals(idpID, DEFAULT_IDP_ID)) {
                // For the default id each section is first built from the flat settings through
                // the same JSON helpers, so blank flat values get the same defaults as a saved
                // JSON entry.
                idp = idpJson("IDP", settings.getIdpEntityId(), settings.getSsoBindingType(), settings.getSsoServiceUrl(),
                        settings.getSloBindingType(), settings.getSloServiceUrl(), settings.getAllX509Certificates(),
                        settings.getX509Certificate(), settings.getSignedRequest(), settings.getNameIdFormat(),
                        settings.getAuthnContextClass(), settings.getOtherAuthnContextClass(), settings.getRelayState(),
                        settings.getRelayStateRedirectionType());
                attributes = attributeJson(settings.getUsernameAttribute(), settings.getEmailAttribute(),
                        settings.getFullNameAttribute(), settings.getUseSeparateNameAttributes(),
                        settings.getFirstNameAttribute(), settings.getLastNameAttribute(),
                        settings.getKeepExistingUserAttributes(), settings.getRegexPattern(),
                        settings.getRegexPatternEnabled(), settings.getLoginUserAttribute());
                groups = groupJson(settings.getRoleAttribute(), settings.getCreateUsersIfRoleMapped(),
                        settings.getKeepExistingUserRoles(), settings.getRoleMapping(), (List<String>) settings.getDefaultGroups(),
                        settings.getRestrictUserCreation(), settings.getEnableDefaultGroupsFor(),
                        settings.getOnTheFlyGroupMapping(), (List<String>) settings.getOnTheFlyDoNotRemoveGroups(),
                        settings.getOnTheFlyAssignNewGroupsOnly(), settings.getCreateNewGroups());
                imports = importJson(settings.getInputMetadataUrl(), settings.getIdpMetadataURL(),
                        settings.getRefreshMetadata(), settings.getRefreshInterval(), settings.getCustomRefreshInterval(),
                        settings.getCustomRefreshIntervalUnit());
                // defaultIfNull keeps the flat form only while no JSON is stored for the default
                // id, for example before its first saveIdPConfiguration or uploadMetadata.
                // Attributes and groups always stay flat for that id.
                idp = ObjectUtils.defaultIfNull(settings.getIdpConfig(idpID), idp);
                imports = ObjectUtils.defaultIfNull(settings.getImportMetadataConfig(idpID), imports);
            } else {
                idp = settings.getIdpConfig(idpID);
                if (idp == null) {
                    // Only the IdP section decides whether an IdP exists. An id that has mapping
                    // sections but no IdP section reads as absent.
                    return null;
                }
                attributes = settings.getAttributeMappingConfig(idpID);
                groups = settings.getGroupMappingConfig(idpID);
                imports = settings.getImportMetadataConfig(idpID);
            }
            MoIDPConfig idpConfig = new MoIDPConfig();
            idpConfig.setId(idpID);
            readIdp(idpConfig, idp);
            // Absent sections are read from an empty object, so every field takes its reader's
            // default: NameID for username and email, and refresh off.
            readAttributes(idpConfig, attributes != null ? attributes : new JSONObject());
            readGroups(idpConfig, groups != null ? groups : new JSONObject());
            readImport(idpConfig, imports != null ? imports : new JSONObject());
            // The metadata option is stored apart from the JSON sections and is read by id for
            // every IdP, the default included.
            idpConfig.setMetadataOption(settings.getMetadataOption(idpID));
            return idpConfig;
        } catch (RuntimeException e) {
            // Any runtime failure while reading is logged and returned as null, which is the same
            // result as an unknown id.
            LOGGER.error("An exception occurred while reading the IDP configuration " + idpID, e);
            return null;
        }
    }

    /**
     * Defaults match what idpJson writes for blank input, except SIGNED_REQUEST. It reads true
     * when missing, while idpJson stores false for a null flag.
     */
    private static void readIdp(MoIDPConfig c, JSONObject o) {
        c.setIdpName(o.optString("lanvirio.saml.IDP_NAME", ""));
        c.setIdpEntityId(o.optString("lanvirio.saml.IDP_ENTITY_ID", ""));
        c.setSsoBindingType(o.optString("lanvirio.saml.SSO_BINDING_TYPE", "HttpRedirect"));
        c.setSsoUrl(o.optString("lanvirio.saml.SSO_URL", ""));
        c.setSloBindingType(o.optString("lanvirio.saml.SLO_BINDING_TYPE", "HttpRedirect"));
        c.setSloUrl(o.optString("lanvirio.saml.SLO_URL", ""));
        c.setX509Certificate(o.optString("lanvirio.saml.X509_CERTIFICATE", ""));
        c.setCertificates(list(o.optJSONArray("lanvirio.saml.ALL_X509_CERTIFICATES")));
        c.setSignedRequest(o.optBoolean("lanvirio.saml.SIGNED_REQUEST", true));
        c.setNameIdFormat(o.optString("lanvirio.saml.NAME_ID_FORMAT", "urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified"));
        c.setAuthnContextClass(o.optString("lanvirio.saml.AUTHN_CONTEXT_CLASS", "None"));
        c.setOtherAuthnContextClass(o.optString("lanvirio.saml.OTHER_AUTHN_CONTEXT_CLASS", ""));
        c.setRelayState(o.optString("lanvirio.saml.RELAY_STATE", ""));
        c.setRelayStateRedirectionType(o.optString("lanvirio.saml.RELAY_STATE_REDIRECTION_TYPE", "forceRedirect"));
    }

    /**
     * Defaults mirror attributeJson, so a missing key and a blank saved value read the same, for
     * example NameID for username and email.
     */
    private static void readAttributes(MoIDPConfig c, JSONObject o) {
        c.setUsernameAttr(o.optString("lanvirio.saml.USERNAME_ATTRIBUTE", "NameID"));
        c.setEmailAttr(o.optString("lanvirio.saml.EMAIL_ATTRIBUTE", "NameID"));
        c.setFullNameAttr(o.optString("lanvirio.saml.FULL_NAME_ATTRIBUTE", ""));
        c.setUseSeparateNameAttribute(o.optBoolean("lanvirio.saml.USE_SEPARATE_NAME_ATTRIBUTE", false));
        c.setFirstNameAttribute(o.optString("lanvirio.saml.FIRST_NAME_ATTRIBUTE", ""));
        c.setLastNameAttribute(o.optString("lanvirio.saml.LAST_NAME_ATTRIBUTE", ""));
        c.setKeepExistingUserAttributes(o.optBoolean("lanvirio.saml.KEEP_EXISTING_USER_ATTRIBUTES", false));
        c.setRegexPattern(o.optString("lanvirio.saml.REGEX_PATTERN", ""));
        c.setRegexPatternEnabled(o.optBoolean("lanvirio.saml.ENABLE_REGEX_PATTERN", false));
        c.setLoginUserAttribute(o.optString("lanvirio.saml.LOGIN_USER_ATTRIBUTE", "username"));
    }

    private static void readGroups(MoIDPConfig c, JSONObject o) {
        c.setRoleAttribute(o.optString("lanvirio.saml.ROLE_ATTRIBUTE", ""));
        c.setCreateUsersIfRoleMapped(o.optBoolean("lanvirio.saml.CREATE_USER_IF_ROLE_MAPPED", false));
        c.setKeepExistingUserRoles(o.optBoolean("lanvirio.saml.KEEP_EXISTING_USER_ROLES", false));
        // Copied key by key into a new map, which stays empty when the key is missing.
        HashMap<String, String> roleMapping = new HashMap<>();
        JSONObject mapping = o.optJSONObject("lanvirio.saml.ROLE_MAPPING");
        if (mapping != null) {
            for (String group : mapping.keySet()) {
                roleMapping.put(group, mapping.getString(group));
            }
        }
        c.setRoleMapping(roleMapping);
        // An IdP without its own default groups takes the global ones.
        List<String> defaultGroups = list(o.optJSONArray("lanvirio.saml.DEFAULT_GROUPS"));
        // An IdP saved with an empty list is treated the same as one without the key.
        c.setDefaultGroups(defaultGroups.isEmpty() ? (List<String>) settings.getDefaultGroups() : defaultGroups);
        c.setRestrictUserCreation(o.optBoolean("lanvirio.saml.RESTRICT_USER_CREATION", false));
        c.setEnableDefaultGroupsFor(o.optString("lanvirio.saml.ENABLE_DEFAULT_GROUPS_FOR", "newUsers"));
        c.setOnTheFlyGroupMapping(o.optBoolean("lanvirio.saml.ON_THE_FLY_GROUP_MAPPING", false));
        // The key ends in "GROUPs", exactly as groupJson writes it, so both must change together.
        c.setOnTheFlyDoNotRemoveGroups(list(o.optJSONArray("lanvirio.saml.ON_THE_FLY_DO_NOT_REMOVE_GROUPs")));
        // A missing flag reads true here, while groupJson stores false for a null input.
        c.setOnTheFlyAssignNewGroupsOnly(o.optBoolean("lanvirio.saml.ON_THE_FLY_ASSIGN_NEW_GROUPS_ONLY", true));
        c.setCreateNewGroups(o.optBoolean("lanvirio.saml.CREATE_NEW_GROUPS", false));
    }

    /**
     * Defaults mirror importJson: refresh off, hourly interval, and a custom interval of 60
     * minutes.
     */
    private static void readImport(MoIDPConfig c, JSONObject o) {
        c.setInputUrl(o.optString("lanvirio.saml.INPUT_METADATA_URL", ""));
        c.setIdpMetadataUrl(o.optString("lanvirio.saml.IDP_METADATA_URL", ""));
        c.setRefreshMetadata(o.optBoolean("lanvirio.saml.REFRESH_METADATA", false));
        c.setRefreshInterval(o.optString("lanvirio.saml.METADATA_REFRESH_INTERVAL", "hourly"));
        c.setCustomRefreshInterval(o.optInt("lanvirio.saml.CUSTOM_REFRESH_INTERVAL", 60));
        c.setCustomRefreshIntervalUnit(o.optString("lanvirio.saml.CUSTOM_REFRESH_INTERVAL_UNIT", "minutes"));
    }

    // ---------------------------------------------------------------- JSON forms

    private static JSONObject idpJson(String idpName, String idpEntityId, String ssoBindingType, String ssoUrl,
            String sloBindingType, String sloUrl, List<String> certificates, String x509Certificate, Boolean signedRequest,
            String nameIdFormat, String authnContextClass, String otherAuthnContextClass, String relayState,
            String relayStateRedirectionType) {
        // Each certificate is normalized by serializePublicCertificate and trimmed. certificates
        // must not be null, since it is iterated directly.
        JSONArray allCertificates = new JSONArray();
        for (String certificate : certificates) {
            allCertificates.put(StringUtils.trimToEmpty(MoSAMLUtils.serializePublicCertificate(certificate)));
        }
        // A missing primary certificate falls back to the first of the list.
        if (StringUtils.isBlank(x509Certificate) && !certificates.isEmpty()) {
            // The fallback takes the raw first entry, which is then normalized below in the same
            // way as the list.
            x509Certificate = certificates.get(0);
        }
        // Strings are trimmed to empty. Binding types, NameID format, context class and
        // redirection type fall back to fixed values when blank, so a null SSO binding is stored
        // as HttpRedirect. A null signing flag is stored as false.
        return new JSONObject()
                .put("lanvirio.saml.IDP_NAME", StringUtils.trimToEmpty(idpName))
                .put("lanvirio.saml.IDP_ENTITY_ID", StringUtils.trimToEmpty(idpEntityId))
                .put("lanvirio.saml.SSO_BINDING_TYPE", StringUtils.defaultIfBlank(ssoBindingType, "HttpRedirect"))
                .put("lanvirio.saml.SSO_URL", StringUtils.trimToEmpty(ssoUrl))
                .put("lanvirio.saml.SLO_BINDING_TYPE", StringUtils.defaultIfBlank(sloBindingType, "HttpRedirect"))
                .put("lanvirio.saml.SLO_URL", StringUtils.trimToEmpty(sloUrl))
                .put("lanvirio.saml.X509_CERTIFICATE", StringUtils.trimToEmpty(MoSAMLUtils.serializePublicCertificate(x509Certificate)))
                .put("lanvirio.saml.ALL_X509_CERTIFICATES", allCertificates)
                .put("lanvirio.saml.SIGNED_REQUEST", BooleanUtils.toBooleanDefaultIfNull(signedRequest, false))
                .put("lanvirio.saml.NAME_ID_FORMAT", StringUtils.defaultIfBlank(nameIdFormat, "urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified"))
                .put("lanvirio.saml.AUTHN_CONTEXT_CLASS", StringUtils.defaultIfBlank(authnContextClass, "None"))
                .put("lanvirio.saml.OTHER_AUTHN_CONTEXT_CLASS", StringUtils.trimToEmpty(otherAuthnContextClass))
                .put("lanvirio.saml.RELAY_STATE", StringUtils.trimToEmpty(relayState))
                .put("lanvirio.saml.RELAY_STATE_REDIRECTION_TYPE", StringUtils.defaultIfBlank(relayStateRedirectionType, "forceRedirect"));
    }

    private static JSONObject attributeJson(String usernameAttribute, String emailAttribute, String fullNameAttribute,
            Boolean useSeparateNameAttribute, String firstNameAttribute, String lastNameAttribute,
            Boolean keepExistingUserAttributes, String regexPattern, Boolean regexPatternEnabled, String loginUserAttribute) {
        // Username and email fall back to NameID and are trimmed. The login attribute falls back
        // to username but is not trimmed. Null flags become false.
        return new JSONObject()
                .put("lanvirio.saml.USERNAME_ATTRIBUTE", StringUtils.defaultIfBlank(usernameAttribute, "NameID").trim())
                .put("lanvirio.saml.EMAIL_ATTRIBUTE", StringUtils.defaultIfBlank(emailAttribute, "NameID").trim())
                .put("lanvirio.saml.FULL_NAME_ATTRIBUTE", StringUtils.trimToEmpty(fullNameAttribute))
                .put("lanvirio.saml.USE_SEPARATE_NAME_ATTRIBUTE", BooleanUtils.toBoolean(useSeparateNameAttribute))
                .put("lanvirio.saml.FIRST_NAME_ATTRIBUTE", StringUtils.trimToEmpty(firstNameAttribute))
                .put("lanvirio.saml.LAST_NAME_ATTRIBUTE", StringUtils.trimToEmpty(lastNameAttribute))
                .put("lanvirio.saml.KEEP_EXISTING_USER_ATTRIBUTES", BooleanUtils.toBoolean(keepExistingUserAttributes))
                .put("lanvirio.saml.REGEX_PATTERN", StringUtils.trimToEmpty(regexPattern))
                .put("lanvirio.saml.ENABLE_REGEX_PATTERN", BooleanUtils.toBoolean(regexPatternEnabled))
                .put("lanvirio.saml.LOGIN_USER_ATTRIBUTE", StringUtils.defaultIfBlank(loginUserAttribute, "username"));
    }

    private static JSONObject groupJson(String roleAttribute, Boolean createUsersIfRoleMapped, Boolean keepExistingUserRoles,
            Map<String, String> roleMapping, List<String> defaultGroups, Boolean restrictUserCreation,
            String enableDefaultGroupsFor, Boolean onTheFlyGroupMapping, List<String> onTheFlyDoNotRemoveGroups,
            Boolean onTheFlyAssignNewGroupsOnly, Boolean createNewGroups) {
        // Null maps and lists are stored as empty JSON, and null flags as false, so every key is
        // always present.
        return new JSONObject()
                .put("lanvirio.saml.ROLE_ATTRIBUTE", StringUtils.trimToEmpty(roleAttribute))
                .put("lanvirio.saml.CREATE_USER_IF_ROLE_MAPPED", BooleanUtils.toBoolean(createUsersIfRoleMapped))
                .put("lanvirio.saml.KEEP_EXISTING_USER_ROLES", BooleanUtils.toBoolean(keepExistingUserRoles))
                .put("lanvirio.saml.ROLE_MAPPING", new JSONObject(roleMapping != null ? roleMapping : new HashMap<>()))
                .put("lanvirio.saml.DEFAULT_GROUPS", new JSONArray(defaultGroups != null ? defaultGroups : new ArrayList<>()))
                .put("lanvirio.saml.RESTRICT_USER_CREATION", BooleanUtils.toBoolean(restrictUserCreation))
                .put("lanvirio.saml.ENABLE_DEFAULT_GROUPS_FOR", StringUtils.defaultIfBlank(enableDefaultGroupsFor, "newUsers"))
                .put("lanvirio.saml.ON_THE_FLY_GROUP_MAPPING", BooleanUtils.toBoolean(onTheFlyGroupMapping))
                .put("lanvirio.saml.ON_THE_FLY_DO_NOT_REMOVE_GROUPs",
                        new JSONArray(onTheFlyDoNotRemoveGroups != null ? onTheFlyDoNotRemoveGroups : new ArrayList<>()))
                .put("lanvirio.saml.ON_THE_FLY_ASSIGN_NEW_GROUPS_ONLY", BooleanUtils.toBoolean(onTheFlyAssignNewGroupsOnly))
                .put("lanvirio.saml.CREATE_NEW_GROUPS", BooleanUtils.toBoolean(createNewGroups));
    }

    private static JSONObject importJson(String inputUrl, String idpMetadataUrl, Boolean refreshMetadata,
            String refreshInterval, Integer customRefreshInterval, String customRefreshIntervalUnit) {
        // A null custom interval becomes 60. Unlike the strings, the number is stored as given
        // with no range check.
        return new JSONObject()
                .put("lanvirio.saml.INPUT_METADATA_URL", StringUtils.trimToEmpty(inputUrl))
                .put("lanvirio.saml.IDP_METADATA_URL", StringUtils.trimToEmpty(idpMetadataUrl))
                .put("lanvirio.saml.REFRESH_METADATA", BooleanUtils.toBoolean(refreshMetadata))
                .put("lanvirio.saml.METADATA_REFRESH_INTERVAL", StringUtils.defaultIfBlank(refreshInterval, "hourly"))
                .put("lanvirio.saml.CUSTOM_REFRESH_INTERVAL", customRefreshInterval != null ? customRefreshInterval : 60)
                .put("lanvirio.saml.CUSTOM_REFRESH_INTERVAL_UNIT", StringUtils.defaultIfBlank(customRefreshIntervalUnit, "minutes"));
    }

    /**
     * A null array stands for a missing key and yields an empty list, never null, so callers can
     * call isEmpty directly.
     */
    private static List<String> list(JSONArray array) {
        List<String> values = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            values.add(array.getString(i));
        }
        return values;
    }

    /**
     * Syntax only: java.net.URL parses the string without connecting, so an unreachable host
     * passes, while a missing or unknown protocol fails.
     */
    private static boolean isUrl(String url) {
        try {
            new URL(url);
            return true;
        } catch (MalformedURLException e) {
            return false;
        }
    }
}
