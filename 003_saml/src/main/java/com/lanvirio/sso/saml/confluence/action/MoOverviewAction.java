/*
 * Loads one identity provider's SAML configuration into properties that the overview page reads,
 * or default values when no stored configuration exists. The framework calls execute, which
 * creates an XSRF token and checks the license. It then works out which provider id to use, in
 * this order: the bound field, then the "idpid" request parameter, then the default constant.
 * initializeIDPConfig then fills every field, either from the stored MoIDPConfig or, through
 * initializeNewForm, from the global MoSAMLSettings. Boolean options become "yes"/"no" strings,
 * and stored binding and group keys become display labels. The getters expose these fields, and
 * the message getters return HTML-encoded copies of the action messages.
 */
package com.lanvirio.sso.saml.confluence.action;

import com.atlassian.annotations.security.XsrfProtectionExcluded;
import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.xwork.HttpMethod;
import com.atlassian.xwork.PermittedMethods;
import com.atlassian.xwork.SimpleXsrfTokenGenerator;
import com.atlassian.xwork.XsrfTokenGenerator;
import com.lanvirio.sso.saml.MoPluginException;
import com.lanvirio.sso.saml.confluence.MoConstants;
import com.lanvirio.sso.saml.confluence.MoPluginHandler;
import com.lanvirio.sso.saml.confluence.MoSAMLSettings;
import com.lanvirio.sso.saml.confluence.MoSAMLUserManager;
import com.lanvirio.sso.saml.dto.MoIDPConfig;
import com.lanvirio.sso.saml.utils.MoSAMLUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.struts2.interceptor.parameter.StrutsParameter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Struts action for the provider overview page. Its state is filled once per request by execute
 * and then only read through the getters, apart from the few setters further down.
 */
public class MoOverviewAction extends ConfluenceActionSupport {

    private static final long serialVersionUID = 1L;
    /**
     * Static so that every action instance shares one logger; getLOGGER also exposes it.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(MoOverviewAction.class);

    /**
     * Starts as whatever the request bound, may be replaced by the "idpid" parameter or the
     * default id, and after a successful load is overwritten with the id that the loaded
     * configuration reports.
     */
    private String idpID;
    private String idpName;
    private String idpEntityId;
    private String ssoUrl;
    private String ssoBindingType;
    private String sloUrl;
    private String sloResponseLocationUrl;
    private String sloBindingType;
    private String x509Certificate;
    /**
     * Like the other String option flags below, this holds the yes/no text from
     * BooleanUtils.toStringYesNo, not a Boolean, so the page can print it directly.
     */
    private String signedRequest;

    private String username;
    private String email;
    private String useSeparateNameAttribute;
    private String fullName;
    private String firstNameAttribute;
    private String lastNameAttribute;
    private String keepExistingUserAttributes;
    private String regexPattern;
    private String regexPatternEnabled;
    private String loginUserAttribute;
    /**
     * Unlike the neighbouring flags, this is kept as a Boolean and copied unchanged from the
     * configuration or settings.
     */
    private Boolean fallbackOptionEnabled;
    /**
     * Filled with a TreeMap copy, so the entries are sorted by attribute name and later changes to
     * the source map do not show here.
     */
    private Map<String, String> customAttributeMapping;
    private Map<String, String> loginUserCrowdAttributeMapping;

    private String roleAttribute;
    private String createUsersIfRoleMapped;
    private String keepExistingUserRoles;
    /**
     * Assigned by reference from the configuration or settings, not copied, so it shares that map.
     */
    private HashMap<String, String> roleMapping;

    private List<String> defaultGroups;
    private String enableDefaultGroupsFor;
    private String onTheFlyGroupMapping;
    private String createNewGroups;
    private String onTheFlyAssignNewGroupsOnly;
    private String onTheFlyDoNotRemoveGroups;
    private List<String> onTheFlyDoNotRemoveGroupsList;

    /**
     * Stays null when no stored configuration matches idpID; in that case the page shows values
     * from initializeNewForm.
     */
    private MoIDPConfig idpConfig;
    private String allowUserCreation;

    private String forceAuthentication;
    private String passiveSSO;
    private String customSpEntityId;
    private String defaultDirectory;
    private String inputUrl;
    private String relayState;
    private String relayStateRedirectionType;
    private String refreshMetadata;
    private String refreshInterval;
    private Integer customRefreshInterval;
    private String customRefreshIntervalUnit;
    private String timeDelay;

    private Map<String, String> certificateInfo;
    /**
     * Set by execute on every run, before the license check, so even the "invalid" view receives a
     * token.
     */
    private String atl_token;

    private MoSAMLSettings settings;
    private MoSAMLUserManager moSAMLUserManager;
    private MoPluginHandler pluginHandler;
    private Collection<String> successMessages;
    private Collection<String> errorMessages;

    /**
     * Spring supplies the three collaborators; the constructor only stores them and does no
     * lookups.
     */
    @Autowired
    public MoOverviewAction(final MoSAMLSettings settings,
            final MoSAMLUserManager samlUserManager,
            final MoPluginHandler pluginHandler) {

        this.settings = settings;
        this.moSAMLUserManager = samlUserManager;
        this.pluginHandler = pluginHandler;
    }

    /**
     * Adds no checks of its own; it only logs and then runs the parent validation.
     */
    @Override
    public void validate() {
        LOGGER.info("Overview Action doValidate called");
        super.validate();
    }

    /**
     * The annotations exclude this entry point from the framework's XSRF check and allow both GET
     * and POST. Results: "invalid" when there is no valid license, "input" when a
     * MoPluginException occurs, otherwise "success".
     */
    @XsrfProtectionExcluded
    @PermittedMethods({ HttpMethod.GET, HttpMethod.POST })

    public String execute() throws Exception {
        try {
            final XsrfTokenGenerator tokenGenerator = new SimpleXsrfTokenGenerator();

            // The token is derived from the current request. It is created first so that every
            // result view can put it into its forms.
            this.atl_token = tokenGenerator.generateToken(getCurrentRequest());

            // Checked before any configuration is read, so an unlicensed instance never loads
            // provider data.
            if (!this.settings.isLicenseValid()) {
                LOGGER.error("No valid license found");
                return "invalid";
            }

            final HttpServletRequest request = getCurrentRequest();

            // A value bound by the framework wins, and the raw parameter only fills a blank field.
            // For example, ?idpid=abc with no bound value gives idpID "abc".
            if (StringUtils.isBlank(this.idpID) && StringUtils.isNotBlank(request.getParameter("idpid"))) {
                this.idpID = request.getParameter("idpid");
            }

            // Runs after the parameter fallback, so idpID is never blank when initializeIDPConfig
            // runs.
            if (StringUtils.isBlank(this.idpID)) {
                this.idpID = MoConstants.MoPluginConstants.DEFAULT_IDP_ID.getKey();
            }

            initializeIDPConfig();

            return "success";

        } catch (MoPluginException e) {
            LOGGER.error("An error occurred while saving your details. Please check logs for more info.", e);
            addActionError(e.getMessage());
            return "input";
        }
    }

    /**
     * Looks up the configuration through the static MoPluginHandler method, not the injected
     * pluginHandler, and either copies its values or falls back to defaults.
     */
    private void initializeIDPConfig() {
        // Construct IDP Config object from the idpID.
        this.idpConfig = MoPluginHandler.constructIdpConfigObject(this.idpID);

        // A null result means no stored provider has this id, so the form is seeded from global
        // settings instead.
        if (this.idpConfig == null) {
            initializeNewForm();
            return;
        }

        this.idpID = this.idpConfig.getId();
        this.idpName = this.idpConfig.getIdpName();
        this.idpEntityId = this.idpConfig.getIdpEntityId();
        this.ssoUrl = this.idpConfig.getSsoUrl();
        // Stored binding keys become the labels the page shows; for example, "HttpRedirect"
        // becomes "Http-redirect". A null binding type would make replaceString throw.
        this.ssoBindingType = replaceString(this.idpConfig.getSsoBindingType());
        this.sloBindingType = replaceString(this.idpConfig.getSloBindingType());
        // A blank or null certificate becomes "", so the page always gets a string.
        this.x509Certificate = StringUtils.defaultIfBlank(this.idpConfig.getX509Certificate(), "");
        this.sloUrl = this.idpConfig.getSloUrl();
        this.sloResponseLocationUrl = this.idpConfig.getSloResponseLocationUrl();
        this.signedRequest = BooleanUtils.toStringYesNo(this.idpConfig.getSignedRequest());

        this.username = this.idpConfig.getUsernameAttr();
        this.email = this.idpConfig.getEmailAttr();
        this.useSeparateNameAttribute = BooleanUtils.toStringYesNo(this.idpConfig.getUseSeparateNameAttribute());
        this.fullName = this.idpConfig.getFullNameAttr();
        this.firstNameAttribute = this.idpConfig.getFirstNameAttribute();
        this.lastNameAttribute = this.idpConfig.getLastNameAttribute();
        this.keepExistingUserAttributes = BooleanUtils.toStringYesNo(this.idpConfig.getKeepExistingUserAttributes());
        this.regexPattern = this.idpConfig.getRegexPattern();
        this.regexPatternEnabled = BooleanUtils.toStringYesNo(this.idpConfig.getRegexPatternEnabled());
        // Wrapping the map in a TreeMap sorts the entries for display. The configuration must
        // return a non-null map, because the TreeMap constructor throws NullPointerException on
        // null.
        this.customAttributeMapping = new TreeMap<>(this.idpConfig.getCustomAttributeMapping());
        this.loginUserAttribute = this.idpConfig.getLoginUserAttribute();
        this.fallbackOptionEnabled = this.idpConfig.getFallbackOptionEnabled();
        this.loginUserCrowdAttributeMapping = new TreeMap<>(this.idpConfig.getLoginUserCrowdAttributeMapping());

        this.roleAttribute = this.idpConfig.getRoleAttribute();
        this.createUsersIfRoleMapped = BooleanUtils.toStringYesNo(this.idpConfig.getCreateUsersIfRoleMapped());
        this.keepExistingUserRoles = BooleanUtils.toStringYesNo(this.idpConfig.getKeepExistingUserRoles());
        this.roleMapping = this.idpConfig.getRoleMapping();

        this.defaultGroups = this.idpConfig.getDefaultGroups();
        // Group keys become display text; for example, "newUsers" becomes "New Users" and
        // "doNotAssignDefaultGroup" becomes "None".
        this.enableDefaultGroupsFor = replaceString(this.idpConfig.getEnableDefaultGroupsFor());
        this.onTheFlyGroupMapping = BooleanUtils.toStringYesNo(this.idpConfig.getOnTheFlyGroupMapping());
        this.createNewGroups = BooleanUtils.toStringYesNo(this.idpConfig.getCreateNewGroups());
        this.onTheFlyAssignNewGroupsOnly = BooleanUtils.toStringYesNo(this.idpConfig.getOnTheFlyAssignNewGroupsOnly());
        this.onTheFlyDoNotRemoveGroupsList = this.idpConfig.getOnTheFlyDoNotRemoveGroups();
        this.allowUserCreation = BooleanUtils.toStringYesNo(this.idpConfig.getAllowUserCreation());
        this.forceAuthentication = BooleanUtils.toStringYesNo(this.idpConfig.getForceAuthentication());
        this.passiveSSO = BooleanUtils.toStringYesNo(this.idpConfig.getPassiveSSO());
        this.refreshMetadata = BooleanUtils.toStringYesNo(this.idpConfig.getRefreshMetadata());

        // The time delay always comes from the global settings, even when a stored provider
        // configuration exists.
        this.timeDelay = this.settings.getTimeDelay();
        this.refreshInterval = this.idpConfig.getRefreshInterval();
        this.customRefreshInterval = this.idpConfig.getCustomRefreshInterval();
        this.customRefreshIntervalUnit = this.idpConfig.getCustomRefreshIntervalUnit();
        this.inputUrl = this.idpConfig.getInputUrl();
        this.relayState = this.idpConfig.getRelayState();
        this.relayStateRedirectionType = this.idpConfig.getRelayStateRedirectionType();
        this.defaultDirectory = this.idpConfig.getDefaultDirectory();
        this.customSpEntityId = this.idpConfig.getCustomSPEntityID();

    }

    /**
     * Prepares a blank form. Provider-specific fields (name, entity id, URLs, certificate, regex
     * and name attributes) are emptied, and the mapping, group and SSO options are seeded from the
     * global settings.
     */
    private void initializeNewForm() {
        this.idpName = "";
        this.idpEntityId = "";
        this.ssoUrl = "";
        // The default is already in label form, the same text replaceString would produce for
        // "HttpRedirect", so the page sees one format in both paths.
        this.ssoBindingType = "Http-redirect";
        this.sloUrl = "";
        this.sloResponseLocationUrl = "";
        this.sloBindingType = "Http-redirect";
        this.x509Certificate = "";
        this.x509Certificate = "";
        this.signedRequest = BooleanUtils.toStringYesNo(this.settings.getSignedRequest());
        this.username = this.settings.getUsernameAttribute();
        this.email = this.settings.getEmailAttribute();
        this.useSeparateNameAttribute = BooleanUtils
                .toStringYesNo(this.settings.getUseSeparateNameAttributes());
        this.fullName = this.settings.getFullNameAttribute();
        this.firstNameAttribute = "";
        this.lastNameAttribute = "";
        this.keepExistingUserAttributes = BooleanUtils.toStringYesNo(this.settings.getKeepExistingUserAttributes());
        this.regexPattern = "";
        this.regexPatternEnabled = BooleanUtils.toStringYesNo(this.settings.getRegexPatternEnabled());
        // Sorted copy, like the stored-configuration path; getCustomAttributeMapping must not
        // return null.
        this.customAttributeMapping = new TreeMap<>(this.settings.getCustomAttributeMapping());

        this.loginUserAttribute = this.settings.getLoginUserAttribute();
        this.fallbackOptionEnabled = this.settings.getFallbackOptionEnabled();
        this.loginUserCrowdAttributeMapping = new TreeMap<>(this.settings.getLoginUserCrowdAttributeMapping());

        this.roleAttribute = this.settings.getRoleAttribute();
        this.createUsersIfRoleMapped = BooleanUtils.toStringYesNo(this.settings.getCreateUsersIfRoleMapped());
        this.keepExistingUserRoles = BooleanUtils.toStringYesNo(this.settings.getKeepExistingUserRoles());
        this.roleMapping = this.settings.getRoleMapping();

        // Unchecked cast: getDefaultGroups must return a List at runtime, otherwise a
        // ClassCastException is thrown here.
        this.defaultGroups = (List<String>) this.settings.getDefaultGroups();
        this.enableDefaultGroupsFor = replaceString(this.settings.getEnableDefaultGroupsFor());
        this.onTheFlyGroupMapping = BooleanUtils.toStringYesNo(this.settings.getOnTheFlyGroupMapping());
        this.createNewGroups = BooleanUtils.toStringYesNo(this.settings.getCreateNewGroups());
        this.onTheFlyAssignNewGroupsOnly = BooleanUtils.toStringYesNo(this.settings.getOnTheFlyAssignNewGroupsOnly());
        // Same List requirement as for the default groups above.
        this.onTheFlyDoNotRemoveGroupsList = (List<String>) this.settings.getOnTheFlyDoNotRemoveGroups();

        this.allowUserCreation = BooleanUtils.toStringYesNo(this.settings.getAllowUserCreation());
        this.forceAuthentication = BooleanUtils.toStringYesNo(this.settings.getForceAuthentication());
        this.passiveSSO = BooleanUtils.toStringYesNo(this.settings.getPassiveSSO());

        this.refreshMetadata = BooleanUtils.toStringYesNo(this.settings.getRefreshMetadata());
        this.timeDelay = this.settings.getTimeDelay();
        this.refreshInterval = this.settings.getRefreshInterval();
        this.customRefreshInterval = this.settings.getCustomRefreshInterval();
        this.customRefreshIntervalUnit = this.settings.getCustomRefreshIntervalUnit();
        this.inputUrl = this.settings.getInputMetadataUrl();
        this.relayState = this.settings.getRelayState();
        this.relayStateRedirectionType = this.settings.getRelayStateRedirectionType();
        this.defaultDirectory = this.settings.getDefaultDirectory();
        this.customSpEntityId = this.settings.getCustomSPEntityID();
    }

    /**
     * Turns a stored key into a display label. The five known keys map to fixed labels and any
     * other value yields "". A null argument throws NullPointerException, because switch on a
     * String dereferences it.
     */
    private String replaceString(String replace) {
        String value = "";
        switch (replace) {
            case "HttpRedirect":
                value = "Http-redirect";
                break;
            case "HttpPost":
                value = "Http-post";
                break;
            case "newUsers":
                value = "New Users";
                break;
            case "allUsers":
                value = "All Users";
                break;
            case "doNotAssignDefaultGroup":
                value = "None";
                break;
        }
        return value;
    }

    @StrutsParameter
    public static Logger getLOGGER() {
        return LOGGER;
    }

    /**
     * Returns the id that was resolved and, after a successful load, normalized from the
     * configuration, not necessarily the raw request value.
     */
    @StrutsParameter
    public String getIdpID() {
        return this.idpID;
    }

    @StrutsParameter
    public String getIdpName() {
        return this.idpName;
    }

    @StrutsParameter
    public String getIdpEntityId() {
        return this.idpEntityId;
    }

    @StrutsParameter
    public String getSsoUrl() {
        return this.ssoUrl;
    }

    @StrutsParameter
    public String getSsoBindingType() {
        // Returns a label such as "Http-redirect" or "Http-post", or "" for an unknown stored key.
        return this.ssoBindingType;
    }

    @StrutsParameter
    public String getSloUrl() {
        return this.sloUrl;
    }

    @StrutsParameter
    public String getSloResponseLocationUrl() {
        return this.sloResponseLocationUrl;
    }

    @StrutsParameter
    public String getSloBindingType() {
        return this.sloBindingType;
    }

    @StrutsParameter
    public String getUsername() {
        return this.username;
    }

    @StrutsParameter
    public String getEmail() {
        return this.email;
    }

    @StrutsParameter
    public String getUseSeparateNameAttribute() {
        return this.useSeparateNameAttribute;
    }

    @StrutsParameter
    public String getFullName() {
        return this.fullName;
    }

    @StrutsParameter
    public String getFirstNameAttribute() {
        return this.firstNameAttribute;
    }

    @StrutsParameter
    public String getLastNameAttribute() {
        return this.lastNameAttribute;
    }

    @StrutsParameter
    public String getKeepExistingUserAttributes() {
        return this.keepExistingUserAttributes;
    }

    @StrutsParameter
    public String getRegexPattern() {
        return this.regexPattern;
    }

    @StrutsParameter
    public String getRegexPatternEnabled() {
        return this.regexPatternEnabled;
    }

    /**
     * Returns the sorted copy built during execute; it is null if execute has not run.
     */
    @StrutsParameter
    public Map<String, String> getCustomAttributeMapping() {
        return this.customAttributeMapping;
    }

    @StrutsParameter
    public Map<String, String> getLoginUserCrowdAttributeMapping() {
        return this.loginUserCrowdAttributeMapping;
    }

    @StrutsParameter
    public String getLoginUserAttribute() {
        return this.loginUserAttribute;
    }

    /**
     * May be null if the source configuration or settings holds no value.
     */
    @StrutsParameter
    public Boolean getFallbackOptionEnabled() {
        return fallbackOptionEnabled;
    }

    @StrutsParameter
    public String getRoleAttribute() {
        return this.roleAttribute;
    }

    @StrutsParameter
    public String getCreateUsersIfRoleMapped() {
        return createUsersIfRoleMapped;
    }

    @StrutsParameter
    public String getKeepExistingUserRoles() {
        return this.keepExistingUserRoles;
    }

    @StrutsParameter
    public HashMap<String, String> getRoleMapping() {
        // Returns the shared map from the configuration or settings, so changes made through it
        // reach that source.
        return this.roleMapping;
    }

    @StrutsParameter
    public List<String> getDefaultGroups() {
        return defaultGroups;
    }

    @StrutsParameter
    public String getEnableDefaultGroupsFor() {
        return enableDefaultGroupsFor;
    }

    @StrutsParameter
    public String getOnTheFlyGroupMapping() {
        return this.onTheFlyGroupMapping;
    }

    /**
     * Null when the page is showing a new form rather than a stored provider.
     */
    @StrutsParameter
    public MoIDPConfig getIdpConfig() {
        return this.idpConfig;
    }

    public MoSAMLSettings getSettings() {
        return this.settings;
    }

    public MoPluginHandler getPluginHandler() {
        return this.pluginHandler;
    }

    /**
     * Builds the certificate details from the service provider's public certificate in the
     * settings on each call; it does not return the certificateInfo field.
     */
    @StrutsParameter
    public Map<String, String> getCertificateInfo() {
        return MoSAMLUtils.getCertificateInfo(this.settings.getPublicSPCertificate());
    }

    @StrutsParameter
    public String getX509Certificate() {
        return this.x509Certificate;
    }

    @StrutsParameter
    public void setCertificateInfo(final Map<String, String> certificateInfo) {
        this.certificateInfo = certificateInfo;
    }

    @StrutsParameter
    public String getSignedRequest() {
        return this.signedRequest;
    }

    @StrutsParameter
    public String getCreateNewGroups() {
        return this.createNewGroups;
    }

    @StrutsParameter
    public String getOnTheFlyAssignNewGroupsOnly() {
        return this.onTheFlyAssignNewGroupsOnly;
    }

    @StrutsParameter
    public String getOnTheFlyDoNotRemoveGroups() {
        return this.onTheFlyDoNotRemoveGroups;
    }

    /**
     * The list comes from the stored configuration or, for a new form, from the global settings.
     */
    @StrutsParameter
    public List<String> getOnTheFlyDoNotRemoveGroupsList() {
        return this.onTheFlyDoNotRemoveGroupsList;
    }

    @StrutsParameter
    public String getAllowUserCreation() {
        return allowUserCreation;
    }

    @StrutsParameter
    public void setAllowUserCreation(final String allowUserCreation) {
        this.allowUserCreation = allowUserCreation;
    }

    @StrutsParameter
    public String getForceAuthentication() {
        return this.forceAuthentication;
    }

    @StrutsParameter
    public void setForceAuthentication(final String forceAuthentication) {
        this.forceAuthentication = forceAuthentication;
    }

    @StrutsParameter
    public String getPassiveSSO() {
        return this.passiveSSO;
    }

    @StrutsParameter
    public void setPassiveSSO(final String passiveSSO) {
        this.passiveSSO = passiveSSO;
    }

    @StrutsParameter
    public String getCustomSpEntityId() {
        return this.customSpEntityId;
    }

    @StrutsParameter
    public void setCustomSpEntityId(final String customSpEntityId) {
        this.customSpEntityId = customSpEntityId;
    }

    @StrutsParameter
    public String getDefaultDirectory() {
        return this.defaultDirectory;
    }

    @StrutsParameter
    public void setDefaultDirectory(final String defaultDirectory) {
        this.defaultDirectory = defaultDirectory;
    }

    @StrutsParameter
    public String getInputUrl() {
        return inputUrl;
    }

    @StrutsParameter
    public void setInputUrl(String inputUrl) {
        this.inputUrl = inputUrl;
    }

    @StrutsParameter
    public String getRelayState() {
        return this.relayState;
    }

    @StrutsParameter
    public void setRelayState(final String relayState) {
        this.relayState = relayState;
    }

    @StrutsParameter
    public String getRelayStateRedirectionType() {
        return this.relayStateRedirectionType;
    }

    @StrutsParameter
    public void setRelayStateRedirectionType(final String relayStateRedirectionType) {
        this.relayStateRedirectionType = relayStateRedirectionType;
    }

    @StrutsParameter
    public String getRefreshMetadata() {
        return refreshMetadata;
    }

    @StrutsParameter
    public void setRefreshMetadata(String refreshMetadata) {
        this.refreshMetadata = refreshMetadata;
    }

    @StrutsParameter
    public String getRefreshInterval() {
        return refreshInterval;
    }

    @StrutsParameter
    public void setRefreshInterval(String refreshInterval) {
        this.refreshInterval = refreshInterval;
    }

    @StrutsParameter
    public Integer getCustomRefreshInterval() {
        return customRefreshInterval;
    }

    @StrutsParameter
    public void setCustomRefreshInterval(Integer customRefreshInterval) {
        this.customRefreshInterval = customRefreshInterval;
    }

    @StrutsParameter
    public String getCustomRefreshIntervalUnit() {
        return customRefreshIntervalUnit;
    }

    @StrutsParameter
    public void setCustomRefreshIntervalUnit(String customRefreshIntervalUnit) {
        this.customRefreshIntervalUnit = customRefreshIntervalUnit;
    }

    @StrutsParameter
    public String getTimeDelay() {
        return timeDelay;
    }

    @StrutsParameter
    public void setTimeDelay(String timeDelay) {
        this.timeDelay = timeDelay;
    }

    /**
     * Returns the token that execute generated from the current request, which the page embeds in
     * its forms.
     */
    @StrutsParameter
    public String getAtl_token() {
        return atl_token;
    }

    @StrutsParameter
    public void setAtl_token(String atl_token) {
        this.atl_token = atl_token;
    }

    /**
     * Each call builds a new list with every action message HTML-encoded by
     * MoSAMLUtils.htmlEncode; the stored messages stay unencoded. The successMessages field is not
     * used.
     */
    @StrutsParameter
    public Collection<String> getSuccessMessages() {
        Collection<String> successMessages = this.getActionMessages();
        Collection<String> encodedSuccessMessages = new ArrayList<>();
        for (String message : successMessages) {
            encodedSuccessMessages.add(MoSAMLUtils.htmlEncode(message));
        }
        return encodedSuccessMessages;
    }

    /**
     * Works like getSuccessMessages but on the action errors, which include any MoPluginException
     * message added in execute. The result is a fresh list, so adding to it does not change the
     * action's errors.
     */
    @StrutsParameter
    public Collection<String> getErrorMessages() {
        Collection<String> errorMessages = this.getActionErrors();
        Collection<String> encodedErrorMessages = new ArrayList<>();
        for (String message : errorMessages) {
            encodedErrorMessages.add(MoSAMLUtils.htmlEncode(message));
        }
        return encodedErrorMessages;
    }

}
