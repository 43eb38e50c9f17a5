/*
 * A mutable bean that holds one identity provider's settings: callers fill it through setters
 * after the no-argument constructor and read it back through getters. No method checks, trims or
 * defaults a value, so whatever a setter receives, null included, is exactly what the getter
 * returns. Five properties can be reached under two accessor names that share one field, so a
 * write through either name changes what both read. Lists and maps are held by reference: the
 * setter keeps the caller's object and the getter hands back that same object, so a change made on
 * either side shows on the other. toString builds its text by reflection over the declared fields,
 * so a new field appears there with no further edits.
 */
package com.lanvirio.sso.saml.dto;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

/**
 * The settings of one identity provider: endpoints and certificates, attribute, group and
 * organization mapping, metadata refresh and advanced SSO options. Flags are {@code Boolean} so that
 * "not set" stays null. Some properties have a second accessor name used by other parts; both read
 * the same field (restrict user creation is the inverse of allow user creation).
 */
public class MoIDPConfig {

    /**
     * Only stored and returned here; nothing in this class assigns or generates it.
     */
    private String id;
    private String idpName;
    private String idpEntityId;
    private String ssoUrl;
    private String ssoBindingType;
    private String sloUrl;
    private String sloResponseLocationUrl;
    private String sloBindingType;
    private String x509Certificate;
    private String nameIdFormat;
    private String authnContextClass;
    private String otherAuthnContextClass;
    /**
     * Shared with getUsernameAttribute/setUsernameAttribute, so the two pairs of accessors can
     * never disagree, and the last write through either pair wins.
     */
    private String usernameAttr;
    /**
     * Shared with getEmailAttribute/setEmailAttribute, in the same way as usernameAttr.
     */
    private String emailAttr;
    /**
     * Shared with getFullNameAttribute/setFullNameAttribute; firstNameAttribute and
     * lastNameAttribute are separate fields that no accessor ties to this one.
     */
    private String fullNameAttr;
    private String firstNameAttribute;
    private String lastNameAttribute;
    private String regexPattern;
    private String regexUserProfile;
    private String testUserRegex;
    private String loginUserAttribute;
    private String roleAttribute;
    private String regexPatternForGroup;
    private String regexGroups;
    private String testRegex;
    private String regexPatternForExcludeGroups;
    private String enableDefaultGroupsFor;
    private String organizationAttribute;
    private String metadataOption;
    /**
     * Held as text, while customRefreshInterval is an Integer whose unit lives in
     * customRefreshIntervalUnit; no method here relates the three or checks that they fit
     * together.
     */
    private String refreshInterval;
    private String customRefreshIntervalUnit;
    private String inputUrl;
    /**
     * Also read and written as getMetadataUrl/setMetadataUrl; inputUrl is a different field and is
     * not touched by either name.
     */
    private String idpMetadataUrl;
    /**
     * Also read and written as getDefaultDirectory/setDefaultDirectory.
     */
    private String defaultUserDirectory;
    private String relayState;
    private String relayStateRedirectionType;
    private String customSPEntityID;
    private String defaultGroup;
    private String onTheFlyFilterIDPGroupsKey;
    private String onTheFlyFilterIDPGroupsOption;
    /**
     * Each Boolean below starts as null, so a caller that unboxes one into a primitive boolean,
     * for example in an if condition, gets a NullPointerException until a setter has stored a
     * value.
     */
    private Boolean signedRequest;
    private Boolean enableSsoForSoftware;
    private Boolean enableSsoForServiceDesk;
    private Boolean enableSsoForIdp;
    private Boolean useSeparateNameAttribute;
    private Boolean keepExistingUserAttributes;
    private Boolean regexPatternEnabled;
    private Boolean fallbackOptionEnabled;
    private Boolean createUsersIfRoleMapped;
    private Boolean keepExistingUserRoles;
    private Boolean onTheFlyGroupMapping;
    private Boolean createNewGroups;
    private Boolean groupRegexPatternEnabled;
    private Boolean excludeGroupsRegexPattern;
    private Boolean onTheFlyAssignNewGroupsOnly;
    private Boolean remoteDirectorySync;
    /**
     * Its accessors use a lower-case "l" after get/set, so a search for the usual capitalised
     * names will not find them.
     */
    private Boolean lowercaseGroupName;
    private Boolean keepExistingOrganization;
    private Boolean refreshMetadata;
    /**
     * The only storage behind both the allow and the restrict views of user creation; restrict is
     * computed from this field on each read rather than kept in a field of its own.
     */
    private Boolean allowUserCreation;
    private Boolean forceAuthentication;
    private Boolean passiveSSO;
    private Boolean applicationGroupEnrollment;
    private Boolean onTheFlyGroupCreation;
    private Boolean updateUserOnlyIfRoleMapped;
    /**
     * Boxed like the flags, so null means no custom interval was set; an unboxing caller meets the
     * same NullPointerException rule.
     */
    private Integer customRefreshInterval;
    /**
     * Kept apart from the single x509Certificate string; no method here copies one into the other
     * or keeps them in step.
     */
    private List<String> certificates;
    private List<String> defaultGroups;
    private List<String> onTheFlyDoNotRemoveGroups;
    private List<String> defaultProjectsForOrganization;
    /**
     * The setters for the three maps take a HashMap rather than a Map, so a caller holding another
     * kind of map must copy it into a HashMap before storing it.
     */
    private HashMap<String, String> roleMapping;
    private HashMap<String, String> customAttributeMapping;
    private HashMap<String, String> loginUserCrowdAttributeMapping;

    /**
     * Leaves every field null, the Boolean, Integer, List and HashMap fields included, so a fresh
     * instance has no defaults at all.
     */
    public MoIDPConfig() {
    }

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }

    public String getIdpName() { return idpName; }
    public void setIdpName(String idpName) { this.idpName = idpName; }

    public String getIdpEntityId() { return idpEntityId; }
    public void setIdpEntityId(String idpEntityId) { this.idpEntityId = idpEntityId; }

    public String getSsoUrl() { return ssoUrl; }
    public void setSsoUrl(String ssoUrl) { this.ssoUrl = ssoUrl; }

    public String getSsoBindingType() { return ssoBindingType; }
    public void setSsoBindingType(String ssoBindingType) { this.ssoBindingType = ssoBindingType; }

    public String getSloUrl() { return sloUrl; }
    public void setSloUrl(String sloUrl) { this.sloUrl = sloUrl; }

    public String getSloResponseLocationUrl() { return sloResponseLocationUrl; }
    public void setSloResponseLocationUrl(String sloResponseLocationUrl) { this.sloResponseLocationUrl = sloResponseLocationUrl; }

    public String getSloBindingType() { return sloBindingType; }
    public void setSloBindingType(String sloBindingType) { this.sloBindingType = sloBindingType; }

    public String getX509Certificate() { return x509Certificate; }
    public void setX509Certificate(String x509Certificate) { this.x509Certificate = x509Certificate; }

    public String getNameIdFormat() { return nameIdFormat; }
    public void setNameIdFormat(String nameIdFormat) { this.nameIdFormat = nameIdFormat; }

    public String getAuthnContextClass() { return authnContextClass; }
    public void setAuthnContextClass(String authnContextClass) { this.authnContextClass = authnContextClass; }

    public String getOtherAuthnContextClass() { return otherAuthnContextClass; }
    public void setOtherAuthnContextClass(String otherAuthnContextClass) { this.otherAuthnContextClass = otherAuthnContextClass; }

    public String getUsernameAttr() { return usernameAttr; }
    public void setUsernameAttr(String usernameAttr) { this.usernameAttr = usernameAttr; }

    public String getEmailAttr() { return emailAttr; }
    public void setEmailAttr(String emailAttr) { this.emailAttr = emailAttr; }

    public String getFullNameAttr() { return fullNameAttr; }
    public void setFullNameAttr(String fullNameAttr) { this.fullNameAttr = fullNameAttr; }

    public String getFirstNameAttribute() { return firstNameAttribute; }
    public void setFirstNameAttribute(String firstNameAttribute) { this.firstNameAttribute = firstNameAttribute; }

    public String getLastNameAttribute() { return lastNameAttribute; }
    public void setLastNameAttribute(String lastNameAttribute) { this.lastNameAttribute = lastNameAttribute; }

    public String getRegexPattern() { return regexPattern; }
    public void setRegexPattern(String regexPattern) { this.regexPattern = regexPattern; }

    public String getRegexUserProfile() { return regexUserProfile; }
    public void setRegexUserProfile(String regexUserProfile) { this.regexUserProfile = regexUserProfile; }

    public String getTestUserRegex() { return testUserRegex; }
    public void setTestUserRegex(String testUserRegex) { this.testUserRegex = testUserRegex; }

    public String getLoginUserAttribute() { return loginUserAttribute; }
    public void setLoginUserAttribute(String loginUserAttribute) { this.loginUserAttribute = loginUserAttribute; }

    public String getRoleAttribute() { return roleAttribute; }
    public void setRoleAttribute(String roleAttribute) { this.roleAttribute = roleAttribute; }

    public String getRegexPatternForGroup() { return regexPatternForGroup; }
    public void setRegexPatternForGroup(String regexPatternForGroup) { this.regexPatternForGroup = regexPatternForGroup; }

    public String getRegexGroups() { return regexGroups; }
    public void setRegexGroups(String regexGroups) { this.regexGroups = regexGroups; }

    public String getTestRegex() { return testRegex; }
    public void setTestRegex(String testRegex) { this.testRegex = testRegex; }

    public String getRegexPatternForExcludeGroups() { return regexPatternForExcludeGroups; }
    public void setRegexPatternForExcludeGroups(String regexPatternForExcludeGroups) { this.regexPatternForExcludeGroups = regexPatternForExcludeGroups; }

    public String getEnableDefaultGroupsFor() { return enableDefaultGroupsFor; }
    public void setEnableDefaultGroupsFor(String enableDefaultGroupsFor) { this.enableDefaultGroupsFor = enableDefaultGroupsFor; }

    public String getOrganizationAttribute() { return organizationAttribute; }
    public void setOrganizationAttribute(String organizationAttribute) { this.organizationAttribute = organizationAttribute; }

    public String getMetadataOption() { return metadataOption; }
    public void setMetadataOption(String metadataOption) { this.metadataOption = metadataOption; }

    public String getRefreshInterval() { return refreshInterval; }
    public void setRefreshInterval(String refreshInterval) { this.refreshInterval = refreshInterval; }

    public String getCustomRefreshIntervalUnit() { return customRefreshIntervalUnit; }
    public void setCustomRefreshIntervalUnit(String customRefreshIntervalUnit) { this.customRefreshIntervalUnit = customRefreshIntervalUnit; }

    public String getInputUrl() { return inputUrl; }
    public void setInputUrl(String inputUrl) { this.inputUrl = inputUrl; }

    public String getIdpMetadataUrl() { return idpMetadataUrl; }
    public void setIdpMetadataUrl(String idpMetadataUrl) { this.idpMetadataUrl = idpMetadataUrl; }

    public String getDefaultUserDirectory() { return defaultUserDirectory; }
    public void setDefaultUserDirectory(String defaultUserDirectory) { this.defaultUserDirectory = defaultUserDirectory; }

    public String getRelayState() { return relayState; }
    public void setRelayState(String relayState) { this.relayState = relayState; }

    public String getRelayStateRedirectionType() { return relayStateRedirectionType; }
    public void setRelayStateRedirectionType(String relayStateRedirectionType) { this.relayStateRedirectionType = relayStateRedirectionType; }

    public String getCustomSPEntityID() { return customSPEntityID; }
    public void setCustomSPEntityID(String customSPEntityID) { this.customSPEntityID = customSPEntityID; }

    public String getDefaultGroup() { return defaultGroup; }
    public void setDefaultGroup(String defaultGroup) { this.defaultGroup = defaultGroup; }

    public String getOnTheFlyFilterIDPGroupsKey() { return onTheFlyFilterIDPGroupsKey; }
    public void setOnTheFlyFilterIDPGroupsKey(String onTheFlyFilterIDPGroupsKey) { this.onTheFlyFilterIDPGroupsKey = onTheFlyFilterIDPGroupsKey; }

    public String getOnTheFlyFilterIDPGroupsOption() { return onTheFlyFilterIDPGroupsOption; }
    public void setOnTheFlyFilterIDPGroupsOption(String onTheFlyFilterIDPGroupsOption) { this.onTheFlyFilterIDPGroupsOption = onTheFlyFilterIDPGroupsOption; }

    public Boolean getSignedRequest() { return signedRequest; }
    public void setSignedRequest(Boolean signedRequest) { this.signedRequest = signedRequest; }

    public Boolean getEnableSsoForSoftware() { return enableSsoForSoftware; }
    public void setEnableSsoForSoftware(Boolean enableSsoForSoftware) { this.enableSsoForSoftware = enableSsoForSoftware; }

    public Boolean getEnableSsoForServiceDesk() { return enableSsoForServiceDesk; }
    public void setEnableSsoForServiceDesk(Boolean enableSsoForServiceDesk) { this.enableSsoForServiceDesk = enableSsoForServiceDesk; }

    public Boolean getEnableSsoForIdp() { return enableSsoForIdp; }
    public void setEnableSsoForIdp(Boolean enableSsoForIdp) { this.enableSsoForIdp = enableSsoForIdp; }

    public Boolean getUseSeparateNameAttribute() { return useSeparateNameAttribute; }
    public void setUseSeparateNameAttribute(Boolean useSeparateNameAttribute) { this.useSeparateNameAttribute = useSeparateNameAttribute; }

    public Boolean getKeepExistingUserAttributes() { return keepExistingUserAttributes; }
    public void setKeepExistingUserAttributes(Boolean keepExistingUserAttributes) { this.keepExistingUserAttributes = keepExistingUserAttributes; }

    public Boolean getRegexPatternEnabled() { return regexPatternEnabled; }
    public void setRegexPatternEnabled(Boolean regexPatternEnabled) { this.regexPatternEnabled = regexPatternEnabled; }

    public Boolean getFallbackOptionEnabled() { return fallbackOptionEnabled; }
    public void setFallbackOptionEnabled(Boolean fallbackOptionEnabled) { this.fallbackOptionEnabled = fallbackOptionEnabled; }

    public Boolean getCreateUsersIfRoleMapped() { return createUsersIfRoleMapped; }
    public void setCreateUsersIfRoleMapped(Boolean createUsersIfRoleMapped) { this.createUsersIfRoleMapped = createUsersIfRoleMapped; }

    public Boolean getKeepExistingUserRoles() { return keepExistingUserRoles; }
    public void setKeepExistingUserRoles(Boolean keepExistingUserRoles) { this.keepExistingUserRoles = keepExistingUserRoles; }

    public Boolean getOnTheFlyGroupMapping() { return onTheFlyGroupMapping; }
    public void setOnTheFlyGroupMapping(Boolean onTheFlyGroupMapping) { this.onTheFlyGroupMapping = onTheFlyGroupMapping; }

    public Boolean getCreateNewGroups() { return createNewGroups; }
    public void setCreateNewGroups(Boolean createNewGroups) { this.createNewGroups = createNewGroups; }

    public Boolean getGroupRegexPatternEnabled() { return groupRegexPatternEnabled; }
    public void setGroupRegexPatternEnabled(Boolean groupRegexPatternEnabled) { this.groupRegexPatternEnabled = groupRegexPatternEnabled; }

    public Boolean getExcludeGroupsRegexPattern() { return excludeGroupsRegexPattern; }
    public void setExcludeGroupsRegexPattern(Boolean excludeGroupsRegexPattern) { this.excludeGroupsRegexPattern = excludeGroupsRegexPattern; }

    public Boolean getOnTheFlyAssignNewGroupsOnly() { return onTheFlyAssignNewGroupsOnly; }
    public void setOnTheFlyAssignNewGroupsOnly(Boolean onTheFlyAssignNewGroupsOnly) { this.onTheFlyAssignNewGroupsOnly = onTheFlyAssignNewGroupsOnly; }

    public Boolean getRemoteDirectorySync() { return remoteDirectorySync; }
    public void setRemoteDirectorySync(Boolean remoteDirectorySync) { this.remoteDirectorySync = remoteDirectorySync; }

    // Callers spell these two accessors with a lower-case "l".
    public Boolean getlowercaseGroupName() { return lowercaseGroupName; }
    /**
     * Stores the value as given; null stays null rather than becoming false.
     */
    public void setlowercaseGroupName(Boolean lowercaseGroupName) { this.lowercaseGroupName = lowercaseGroupName; }

    public Boolean getKeepExistingOrganization() { return keepExistingOrganization; }
    public void setKeepExistingOrganization(Boolean keepExistingOrganization) { this.keepExistingOrganization = keepExistingOrganization; }

    public Boolean getRefreshMetadata() { return refreshMetadata; }
    public void setRefreshMetadata(Boolean refreshMetadata) { this.refreshMetadata = refreshMetadata; }

    public Boolean getAllowUserCreation() { return allowUserCreation; }
    public void setAllowUserCreation(Boolean allowUserCreation) { this.allowUserCreation = allowUserCreation; }

    public Boolean getForceAuthentication() { return forceAuthentication; }
    public void setForceAuthentication(Boolean forceAuthentication) { this.forceAuthentication = forceAuthentication; }

    public Boolean getPassiveSSO() { return passiveSSO; }
    public void setPassiveSSO(Boolean passiveSSO) { this.passiveSSO = passiveSSO; }

    public Boolean getApplicationGroupEnrollment() { return applicationGroupEnrollment; }
    public void setApplicationGroupEnrollment(Boolean applicationGroupEnrollment) { this.applicationGroupEnrollment = applicationGroupEnrollment; }

    public Boolean getOnTheFlyGroupCreation() { return onTheFlyGroupCreation; }
    public void setOnTheFlyGroupCreation(Boolean onTheFlyGroupCreation) { this.onTheFlyGroupCreation = onTheFlyGroupCreation; }

    public Boolean getUpdateUserOnlyIfRoleMapped() { return updateUserOnlyIfRoleMapped; }
    public void setUpdateUserOnlyIfRoleMapped(Boolean updateUserOnlyIfRoleMapped) { this.updateUserOnlyIfRoleMapped = updateUserOnlyIfRoleMapped; }

    public Integer getCustomRefreshInterval() { return customRefreshInterval; }
    public void setCustomRefreshInterval(Integer customRefreshInterval) { this.customRefreshInterval = customRefreshInterval; }

    public List<String> getCertificates() { return certificates; }
    public void setCertificates(List<String> certificates) { this.certificates = certificates; }

    public List<String> getDefaultGroups() { return defaultGroups; }
    public void setDefaultGroups(List<String> defaultGroups) { this.defaultGroups = defaultGroups; }

    public List<String> getOnTheFlyDoNotRemoveGroups() { return onTheFlyDoNotRemoveGroups; }
    public void setOnTheFlyDoNotRemoveGroups(List<String> onTheFlyDoNotRemoveGroups) { this.onTheFlyDoNotRemoveGroups = onTheFlyDoNotRemoveGroups; }

    public List<String> getDefaultProjectsForOrganization() { return defaultProjectsForOrganization; }
    public void setDefaultProjectsForOrganization(List<String> defaultProjectsForOrganization) { this.defaultProjectsForOrganization = defaultProjectsForOrganization; }

    public HashMap<String, String> getRoleMapping() { return roleMapping; }
    public void setRoleMapping(HashMap<String, String> roleMapping) { this.roleMapping = roleMapping; }

    public HashMap<String, String> getCustomAttributeMapping() { return customAttributeMapping; }
    public void setCustomAttributeMapping(HashMap<String, String> customAttributeMapping) { this.customAttributeMapping = customAttributeMapping; }

    public HashMap<String, String> getLoginUserCrowdAttributeMapping() { return loginUserCrowdAttributeMapping; }
    public void setLoginUserCrowdAttributeMapping(HashMap<String, String> loginUserCrowdAttributeMapping) { this.loginUserCrowdAttributeMapping = loginUserCrowdAttributeMapping; }

    // Second names for the same properties.
    public String getUsernameAttribute() { return usernameAttr; }
    /**
     * Writes usernameAttr, so a later call here overwrites what setUsernameAttr stored, and a
     * later setUsernameAttr overwrites this in turn.
     */
    public void setUsernameAttribute(String usernameAttribute) { this.usernameAttr = usernameAttribute; }

    public String getEmailAttribute() { return emailAttr; }
    /**
     * Writes emailAttr, the same field behind setEmailAttr.
     */
    public void setEmailAttribute(String emailAttribute) { this.emailAttr = emailAttribute; }

    public String getFullNameAttribute() { return fullNameAttr; }
    /**
     * Writes fullNameAttr, the same field behind setFullNameAttr.
     */
    public void setFullNameAttribute(String fullNameAttribute) { this.fullNameAttr = fullNameAttribute; }

    /**
     * Returns idpMetadataUrl, so getIdpMetadataUrl and this getter always return the same value.
     */
    public String getMetadataUrl() { return idpMetadataUrl; }
    /**
     * Overwrites idpMetadataUrl; inputUrl keeps its own value.
     */
    public void setMetadataUrl(String metadataUrl) { this.idpMetadataUrl = metadataUrl; }

    public String getDefaultDirectory() { return defaultUserDirectory; }
    /**
     * Writes defaultUserDirectory, the field that getDefaultUserDirectory also reads.
     */
    public void setDefaultDirectory(String defaultDirectory) { this.defaultUserDirectory = defaultDirectory; }

    /**
     * Inverts the stored allow flag on each call: allow true gives false, allow false gives true,
     * and allow null gives null rather than a guess. The null check comes first because applying !
     * to a null Boolean unboxes it and throws a NullPointerException.
     */
    public Boolean getRestrictUserCreation() { return allowUserCreation == null ? null : !allowUserCreation; }
    public void setRestrictUserCreation(Boolean restrictUserCreation) {
        // Stores the inverse, so setRestrictUserCreation(true) leaves allowUserCreation false and
        // setRestrictUserCreation(null) clears it to null; the same null check keeps unboxing from
        // throwing.
        this.allowUserCreation = restrictUserCreation == null ? null : !restrictUserCreation;
    }

    /**
     * Lists each declared field as name=value, joined with ", " inside "MoIDPConfig{...}". Because
     * the field list comes from reflection, a field added later shows up here with no change to
     * this method.
     */
    @Override
    public String toString() {
        // getDeclaredFields does not promise any particular order, so the order of the entries in
        // the string may differ from the order of the declarations. Lists and maps print through
        // their own toString, so a long certificate list makes the result long.
        return "MoIDPConfig{" + Arrays.stream(MoIDPConfig.class.getDeclaredFields()).map(this::describe)
                .collect(Collectors.joining(", ")) + "}";
    }

    /**
     * Formats one field for toString. The reflective read is made from inside the declaring class,
     * so the language's access rules allow it to read private fields without setAccessible.
     */
    private String describe(Field field) {
        try {
            // String concatenation turns a null value into the text "null", so an unset field
            // prints as, for example, "relayState=null" and no exception is thrown.
            return field.getName() + "=" + field.get(this);
        } catch (IllegalAccessException e) {
            // Field.get declares the checked IllegalAccessException, which the stream lambda in
            // toString cannot throw. Catching it here means one field that cannot be read prints
            // as name=? and the rest of the string is still built.
            return field.getName() + "=?";
        }
    }
}
