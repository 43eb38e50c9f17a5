/*
 * Backs the Crowd admin page where the group mapping for one SAML identity provider is edited and
 * shown. execute() first sends installs that are unregistered or whose license is unverified or
 * expired to the "register" or "verify" result. When the form was posted, it parses the default
 * groups, the indexed mapping rows and the excluded groups from the request and passes them to
 * MoPluginHandler.saveRoleMapping. It then picks the IdP to show: the requested one, the first
 * configured one, or a new one migrated from single-IdP settings. It fills the page fields from
 * that IdP's config, or from global settings when there is nothing to migrate, and the page reads
 * them back through getters. Any exception in this flow becomes an action error and the "input"
 * result.
 */
package com.lanvirio.sso.saml.crowd.action;

import com.atlassian.crowd.console.action.BaseAction;
import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.crowd.search.EntityDescriptor;
import com.atlassian.crowd.search.builder.QueryBuilder;
import com.atlassian.crowd.search.builder.Restriction;
import com.atlassian.crowd.search.query.entity.EntityQuery;
import com.atlassian.crowd.search.query.entity.restriction.constants.GroupTermKeys;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.lanvirio.sso.saml.MoPluginException;
import com.lanvirio.sso.saml.crowd.MoPluginHandler;
import com.lanvirio.sso.saml.crowd.MoSAMLSettings;
import com.lanvirio.sso.saml.dto.MoIDPConfig;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import javax.inject.Named;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts2.ServletActionContext;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Extends the Crowd console BaseAction, whose action message and action error methods report
 * outcomes to the page.
 */
@Named
public class MoGroupMappingAction extends BaseAction {

    private static Log LOGGER = LogFactory.getLog(MoGroupMappingAction.class);

    private MoSAMLSettings settings;

    private MoPluginHandler moPluginHandler;

    @ComponentImport
    private DirectoryManager directoryManager;

    @ComponentImport
    private CrowdService crowdService;

    /**
     * The fields below hold both values bound from the request through setters and values loaded
     * for display; several are filled from either source, depending on the path execute() takes.
     */
    private String roleAttribute;
    /**
     * Raw comma-separated default group names as submitted. execute() parses them into the list
     * that is saved, while defaultGroupsList carries the loaded list back to the page.
     */
    private String defaultGroups;
    private List<String> defaultGroupsList;
    private HashMap<String, String> roleMapping;
    private Boolean createUsersIfRoleMapped;
    private Boolean keepExistingUserRoles;
    private ArrayList<String> existingGroups;
    /**
     * True only when the mapping form was posted; it gates both validate() and the save branch of
     * execute(), and null counts as false.
     */
    private Boolean roleMappingSubmitted;
    private Boolean restrictUserCreation;
    private Boolean updateUserOnlyIfRoleMapped;
    private Boolean applicationGroupEnrollment;
    /**
     * Held as the text "true" or "false" rather than a Boolean, because both loaders write it that
     * way and execute() reads it with Boolean.parseBoolean, so any other text is saved as false.
     */
    private String onTheFlyGroupCreation;
    /**
     * Raw submitted excluded groups; only the first element is read, as one comma-separated
     * string, and the parsed result goes to onTheFlyDoNotRemoveGroupsList.
     */
    private String[] onTheFlyDoNotRemoveGroups;
    private List<String> onTheFlyDoNotRemoveGroupsList;
    private Boolean createNewGroups;
    private Boolean onTheFlyAssignNewGroupsOnly;
    private Boolean reregister;
    private Boolean checklicense;
    /**
     * Names of all Crowd directories, listed for the page; defaultDirectory holds the one chosen
     * for the IdP.
     */
    private ArrayList<String> existingDirectory;
    private String defaultDirectory;
    private String crowdBaseUrl;
    private String licenseType;
    private String licenseExpireDate;
    private Boolean isNoOfUserExceed;
    private String enableDefaultGroupsFor;
    /**
     * Filled from settings each time getIdpMap() is read.
     */
    private HashMap<String, String> idpMap;
    /**
     * Identifier of the IdP whose group mapping is saved and shown; when it is blank, execute()
     * chooses or creates one.
     */
    private String idpID;
    private String idpName;
    /**
     * Set in execute() from the gmIdpChanged request parameter, and false when that parameter is
     * missing.
     */
    private Boolean gmIdpChanged;
    private Boolean groupRegexPatternEnabled;
    private String onTheFlyFilterIDPGroupsOption;
    private String onTheFlyFilterIDPGroupsKey;
    private String regexPatternForGroup;
    private String testRegex;
    private String regexGroups;
    private List<String> groupFilterOptionsList;

    /**
     * Takes the settings store, plugin handler and Crowd services by injection; the directory
     * manager and Crowd service are queried here only to list directory and group names for the
     * page.
     */
    @Autowired
    public MoGroupMappingAction(MoSAMLSettings settings, MoPluginHandler moPluginHandler, DirectoryManager directoryManager, CrowdService crowdService) {
        super();
        this.settings = settings;
        this.moPluginHandler = moPluginHandler;
        this.directoryManager = directoryManager;
        this.crowdService = crowdService;
    }

    /**
     * Does nothing on a plain page load. For a posted form, it reloads the IdP's stored config
     * into the fields if errors were already recorded, then runs BaseAction's validation;
     * execute() also calls it directly before saving.
     */
    @Override
    public void validate() {
        LOGGER.info("GroupMapping Action execute");
        ServletActionContext.getRequest();
        ServletActionContext.getResponse();

        // Exit this function if it is not a form submission.
        if (!BooleanUtils.toBoolean(roleMappingSubmitted)) {
            return;
        }

        // The reload runs before super.validate(), so only errors that exist on entry trigger it.
        if (super.hasActionErrors()) {
            initializeSAMLConfig();
        }

        super.validate();
    }

    /**
     * Saves the submitted group mapping settings, if any, and loads the group
     * mapping configuration of the selected IdP for display.
     */
    public String execute() throws Exception {
        LOGGER.info("GroupMapping action execute() called");
        final HttpServletRequest request = ServletActionContext.getRequest();
        ServletActionContext.getResponse();


        try {

            LOGGER.debug("GroupMapping Action execute Submitted: " + roleMappingSubmitted);

            // check if the customer has registered.
            if (!settings.isCustomerRegistered()) {
                return "register";
            }

            LOGGER.debug("registered cutomer");

            // customer has registered and license is not present or expired, redirect to license page
            if (!settings.getLicenseVerified() || (settings.getLicenseVerified() && settings.isLicenseExpired())) {
                return "verify";
            }

            LOGGER.debug("verified customer");

            // A missing parameter parses to false.
            gmIdpChanged = Boolean.parseBoolean(request.getParameter("gmIdpChanged"));
            // validate data and save settings only if the role mapping form was submitted
            if (BooleanUtils.toBoolean(roleMappingSubmitted)) {
                // Any errors this records do not stop the save below, because execute() does not
                // check for them.
                validate();

                final HashMap<String, String> roleMapping = new HashMap<>();
                // Called for its side effect of refreshing the existingGroups field; the returned
                // list is not used here.
                getExistingGroups();
                List<String> defaultGroupList = new ArrayList<>();

                // Example: " a, Dev Team,,b " loses all whitespace and becomes "a,DevTeam,,b",
                // which splits to [a, DevTeam, "", b]; dropping the empty entry gives [a, DevTeam,
                // b]. Spaces inside a group name are removed too, and when no defaults were posted
                // the saved list is empty rather than null.
                if (defaultGroups != null) {
                    LOGGER.debug("multiple default groups -" + defaultGroups);
                    defaultGroups = defaultGroups.replaceAll("\\s", "");
                    final String[] defaultGrp = defaultGroups.split(",");
                    defaultGroupList = new ArrayList<>(Arrays.asList(defaultGrp));
                    defaultGroupList.removeAll(Arrays.asList(null, ""));
                }

                // The form posts the number of mapping rows. A missing or non-numeric value throws
                // NumberFormatException, which the generic catch turns into the "Error while
                // saving rolemapping." error and the "input" result.
                final int totalNumberOfRoles = Integer.parseInt(request.getParameter("totalNumberOfRoles"));

                // roles mapping code
                for (int i = 0; i < totalNumberOfRoles; i++) {
                    final String userGroupKey = "userGroupKey_" + i;
                    final String userGroupValue = "userGroupValue_" + i;

                    final String key = StringUtils.trimToEmpty(request.getParameter(userGroupKey));
                    final String value = StringUtils.trimToEmpty(request.getParameter(userGroupValue));

                    if (StringUtils.isNotEmpty(key) && StringUtils.isNotEmpty(value)
                            && !StringUtils.equalsIgnoreCase("select-group-to-map", key)
                            && !BooleanUtils.toBoolean(roleMapping.containsKey(key))) {
                        roleMapping.put(key.trim(), value.trim());
                    }
                }

                LOGGER.debug("IS ON THE FLY ENABLED:" + onTheFlyGroupCreation);

                // Only the first submitted value is split on commas, and StringUtils.split returns
                // no empty tokens, so "g1,,g2" gives [g1, g2]. When nothing was submitted, the
                // list field keeps its current value and that value is what gets saved.
                if (onTheFlyDoNotRemoveGroups != null) {
                    LOGGER.debug("Excluded groups from on-the-fly group mapping-" + onTheFlyDoNotRemoveGroups.length);
                    onTheFlyDoNotRemoveGroupsList = Arrays.asList(StringUtils.split(onTheFlyDoNotRemoveGroups[0], ","));
                    onTheFlyDoNotRemoveGroupsList.removeAll(Arrays.asList(null, ""));
                }

                // Persists every value for idpID through the static handler method. Booleans
                // wrapped in BooleanUtils.toBoolean arrive as false when null, while
                // createUsersIfRoleMapped, keepExistingUserRoles, createNewGroups,
                // onTheFlyAssignNewGroupsOnly and groupRegexPatternEnabled are passed as bound,
                // possibly null.
                MoPluginHandler.saveRoleMapping(idpID, roleAttribute, createUsersIfRoleMapped, keepExistingUserRoles,
                        roleMapping, defaultGroupList, BooleanUtils.toBoolean(restrictUserCreation),
                        BooleanUtils.toBoolean(updateUserOnlyIfRoleMapped), defaultDirectory, enableDefaultGroupsFor,
                        Boolean.parseBoolean(onTheFlyGroupCreation), onTheFlyDoNotRemoveGroupsList, createNewGroups,
                        onTheFlyAssignNewGroupsOnly, BooleanUtils.toBoolean(applicationGroupEnrollment),
                        groupRegexPatternEnabled, onTheFlyFilterIDPGroupsOption, onTheFlyFilterIDPGroupsKey,
                        regexPatternForGroup, regexGroups, testRegex);

                // After the save, control falls through to the loading code below, so the page
                // shows the config as read back for idpID rather than the raw submission.
                addActionMessage(getText("SAML settings updated."));
            }

            // With no IdP in the request, the first ID from the settings' IdP list is used
            // whenever the IdP map is not empty.
            if (StringUtils.isBlank(idpID)) {
                if (!settings.getIdpMap().isEmpty()) {
                    idpID = (String) settings.getIdPList().get(0);
                } else {
                    // A fresh random ID is generated. If the settings hold a non-blank SSO service
                    // URL, the single-IdP settings are moved under this ID with the name "IDP" and
                    // then loaded like any other IdP; otherwise the form is filled from global
                    // settings and the method returns without reading any per-IdP config.
                    idpID = UUID.randomUUID().toString();
                    // check for old configuration
                    if (StringUtils.isNotBlank(settings.getSsoServiceUrl())) {
                        idpName = "IDP";
                        moPluginHandler.replaceOldSettingsWithNew(idpID, idpName);
                    } else {
                        initializeNewForm();
                        return "success";
                    }
                }
            }
            // Reached for an explicitly requested IdP, the first configured one, or one that was
            // just migrated.
            initializeSAMLConfig();
            return "success";
        } catch (MoPluginException e) {
            LOGGER.error("An plugin exception occurred while initializing groups mapping configuration", e);
            addActionError(e);
            initializeSAMLConfig();
            return "input";
        } catch (Exception e) {
            LOGGER.error("An error occurred while initializing group mapping configuration", e);
            addActionError("Error while saving rolemapping.");
            initializeSAMLConfig();
            return "input";
        }
    }

    /**
     * Uses current request to generate URI object
     *
     * @param request The web request used to generate the URI object
     * @return A URI based on the passed in request
     */
    private URI getUri(final HttpServletRequest request) {
        final StringBuffer builder = request.getRequestURL();
        if (request.getQueryString() != null) {
            builder.append("?");
            builder.append(request.getQueryString());
        }
        return URI.create(builder.toString());
    }

    /**
     * Fills every display field from the stored config of idpID, takes the license details and
     * base URL from settings, and builds fresh directory and group name lists. It overwrites
     * values bound from the request, so after a failed save the page shows stored values, not the
     * submitted ones. The on-the-fly flag is turned into "true"/"false" text to match its String
     * field.
     */
    private void initializeSAMLConfig() {
        final MoIDPConfig idpConfig = MoPluginHandler.constructIdpConfigObject(idpID);
        crowdBaseUrl = settings.getSpBaseUrl();

        licenseType = settings.getLicenseType();
        licenseExpireDate = settings.getLicenseExpireDate();
        isNoOfUserExceed = settings.isNoOfUserExceed();

        createUsersIfRoleMapped = idpConfig.getCreateUsersIfRoleMapped();
        keepExistingUserRoles = idpConfig.getKeepExistingUserRoles();
        defaultGroupsList = idpConfig.getDefaultGroups();
        roleMapping = idpConfig.getRoleMapping();
        roleAttribute = idpConfig.getRoleAttribute();
        defaultDirectory = idpConfig.getDefaultDirectory();
        existingDirectory = getExistingDirectory();
        existingGroups = getExistingGroups();
        restrictUserCreation = idpConfig.getRestrictUserCreation();
        updateUserOnlyIfRoleMapped = idpConfig.getUpdateUserOnlyIfRoleMapped();
        enableDefaultGroupsFor = idpConfig.getEnableDefaultGroupsFor();
        onTheFlyGroupCreation = idpConfig.getOnTheFlyGroupCreation() ? "true" : "false";
        onTheFlyDoNotRemoveGroupsList = idpConfig.getOnTheFlyDoNotRemoveGroups();
        createNewGroups = idpConfig.getCreateNewGroups();
        onTheFlyAssignNewGroupsOnly = idpConfig.getOnTheFlyAssignNewGroupsOnly();
        applicationGroupEnrollment = idpConfig.getApplicationGroupEnrollment();
        groupRegexPatternEnabled = idpConfig.getGroupRegexPatternEnabled();
        onTheFlyFilterIDPGroupsOption = idpConfig.getOnTheFlyFilterIDPGroupsOption();
        onTheFlyFilterIDPGroupsKey = idpConfig.getOnTheFlyFilterIDPGroupsKey();
        regexPatternForGroup = idpConfig.getRegexPatternForGroup();
        testRegex = idpConfig.getTestRegex();
        regexGroups = idpConfig.getRegexGroups();
    }

    /**
     * Sets the same fields as initializeSAMLConfig, but reads them from the global settings rather
     * than a per-IdP config; it is used only when no IdP is configured and no SSO service URL is
     * set.
     */
    private void initializeNewForm() {
        licenseType = settings.getLicenseType();
        licenseExpireDate = settings.getLicenseExpireDate();
        isNoOfUserExceed = settings.isNoOfUserExceed();
        crowdBaseUrl = settings.getSpBaseUrl();
        createUsersIfRoleMapped = settings.getCreateUsersIfRoleMapped();
        keepExistingUserRoles = settings.getKeepExistingUserRoles();
        defaultGroupsList = settings.getDefaultGroups();
        roleMapping = settings.getRoleMapping();
        roleAttribute = settings.getRoleAttribute();
        defaultDirectory = settings.getDefaultDirectory();
        existingDirectory = getExistingDirectory();
        existingGroups = getExistingGroups();
        restrictUserCreation = settings.getRestrictUserCreation();
        updateUserOnlyIfRoleMapped = settings.getUpdateUserOnlyIfRoleMapped();
        enableDefaultGroupsFor = settings.getEnableDefaultGroupsFor();
        onTheFlyGroupCreation = settings.getOnTheFlyGroupCreation() ? "true" : "false";
        onTheFlyDoNotRemoveGroupsList = settings.getOnTheFlyDoNotRemoveGroups();
        createNewGroups = settings.getCreateNewGroups();
        onTheFlyAssignNewGroupsOnly = settings.getOnTheFlyAssignNewGroupsOnly();
        applicationGroupEnrollment = settings.getApplicationGroupEnrollment();
        groupRegexPatternEnabled = settings.getGroupRegexPatternEnabled();
        onTheFlyFilterIDPGroupsOption = settings.getOnTheFlyFilterIDPGroupsOption();
        onTheFlyFilterIDPGroupsKey = settings.getOnTheFlyFilterIDPGroupsKey();
        regexPatternForGroup = settings.getRegexPatternForGroup();
        testRegex = settings.getTestRegex();
        regexGroups = settings.getRegexGroups();
    }

    /**
     * Rebuilds the field on every call with the name of each directory returned by
     * DirectoryManager, in the order they are returned; with no directories the list is empty.
     */
    public ArrayList<String> getExistingDirectory() {

        final List<Directory> directoryObjects = directoryManager.findAllDirectories();

        existingDirectory = new ArrayList<>();

        for (final Directory directory : directoryObjects) {
            existingDirectory.add(directory.getName());
        }
        return existingDirectory;
    }

    /**
     * On success the field is replaced and returned. On any exception the error is logged and null
     * is returned while the field keeps its old value, although initializeSAMLConfig and
     * initializeNewForm then assign that null to the field.
     */
    public ArrayList<String> getExistingGroups() {
        try {
            existingGroups = getAllGroups();
        } catch (final Exception e) {
            LOGGER.error("An exception occurs while getting list of groups from Crowd Server", e);
            return null;
        }
        return existingGroups;
    }

    /**
     * Searches Crowd for groups whose name starts with the empty string, which matches every name,
     * capped at 50 results, so with more groups only the first 50 the search returns are listed.
     * Only names are kept, and the local list shadows the field, which the caller sets.
     */
    protected ArrayList<String> getAllGroups() {

        final EntityQuery<Group> query = QueryBuilder.queryFor(Group.class, EntityDescriptor.group())
                .with(Restriction.on(GroupTermKeys.NAME).startingWith("")).returningAtMost(50);

        LOGGER.debug("query =  " + query);

        final ArrayList<String> existingGroups = new ArrayList<>();

        final Iterable<Group> groups = crowdService.search(query);
        LOGGER.debug("groups =  " + groups);

        for (final Group groupObject : groups) {
            existingGroups.add(groupObject.getName());
        }

        return existingGroups;
    }

    public void setExistingGroups(final ArrayList<String> existingGroup) {
        this.existingGroups = existingGroup;
    }

    /**
     * A second accessor pair for the same moPluginHandler field as getMoPluginHandler and
     * setMoPluginHandler.
     */
    public MoPluginHandler getPluginHandler() {
        return moPluginHandler;
    }

    public void setPluginHandler(final MoPluginHandler moPluginHandler) {
        this.moPluginHandler = moPluginHandler;
    }

    public String getDefaultGroups() {
        return defaultGroups;
    }

    public void setDefaultGroups(final String defaultGroups) {
        this.defaultGroups = defaultGroups;
    }

    public List<String> getDefaultGroupsList() {
        return defaultGroupsList;
    }

    public void setDefaultGroupsList(final List<String> defaultGroupsList) {
        this.defaultGroupsList = defaultGroupsList;
    }

    public HashMap<String, String> getRoleMapping() {
        return roleMapping;
    }

    public void setRoleMapping(final HashMap<String, String> roleMapping) {
        this.roleMapping = roleMapping;
    }

    public Boolean getRestrictUserCreation() {
        return restrictUserCreation;
    }

    public void setRestrictUserCreation(final Boolean restrictUserCreation) {
        this.restrictUserCreation = restrictUserCreation;
    }

    public Boolean getUpdateUserOnlyIfRoleMapped() {
        return updateUserOnlyIfRoleMapped;
    }

    public void setUpdateUserOnlyIfRoleMapped(final Boolean updateUserOnlyIfRoleMapped) {
        this.updateUserOnlyIfRoleMapped = updateUserOnlyIfRoleMapped;
    }

    public String getRoleAttribute() {
        return roleAttribute;
    }

    public void setRoleAttribute(final String roleAttribute) {
        this.roleAttribute = roleAttribute;
    }

    public Boolean getCreateUsersIfRoleMapped() {
        return createUsersIfRoleMapped;
    }

    public void setCreateUsersIfRoleMapped(final Boolean createUsersIfRoleMapped) {
        this.createUsersIfRoleMapped = createUsersIfRoleMapped;
    }

    public Boolean getKeepExistingUserRoles() {
        return keepExistingUserRoles;
    }

    public void setKeepExistingUserRoles(final Boolean keepExistingUserRoles) {
        this.keepExistingUserRoles = keepExistingUserRoles;
    }

    public Boolean getRoleMappingSubmitted() {
        return roleMappingSubmitted;
    }

    public void setRoleMappingSubmitted(final Boolean roleMappingSubmitted) {
        this.roleMappingSubmitted = roleMappingSubmitted;
    }

    public String getOnTheFlyGroupCreation() {
        return onTheFlyGroupCreation;
    }

    public void setOnTheFlyGroupCreation(final String onTheFlyGroupCreation) {
        this.onTheFlyGroupCreation = onTheFlyGroupCreation;
    }

    /**
     * Returns the raw submitted array, not the parsed list the page reads through
     * getOnTheFlyDoNotRemoveGroupsList.
     */
    public String[] getOnTheFlyDoNotRemoveGroups() {
        return onTheFlyDoNotRemoveGroups;
    }

    public void setOnTheFlyDoNotRemoveGroups(final String[] onTheFlyDoNotRemoveGroups) {
        this.onTheFlyDoNotRemoveGroups = onTheFlyDoNotRemoveGroups;
    }

    public List<String> getOnTheFlyDoNotRemoveGroupsList() {
        return onTheFlyDoNotRemoveGroupsList;
    }

    public void setOnTheFlyDoNotRemoveGroupsList(final List<String> onTheFlyDoNotRemoveGroupsList) {
        this.onTheFlyDoNotRemoveGroupsList = onTheFlyDoNotRemoveGroupsList;
    }

    public Boolean getCreateNewGroups() {
        return createNewGroups;
    }

    public void setCreateNewGroups(final Boolean createNewGroups) {
        this.createNewGroups = createNewGroups;
    }

    public Boolean getOnTheFlyAssignNewGroupsOnly() {
        return onTheFlyAssignNewGroupsOnly;
    }

    public void setOnTheFlyAssignNewGroupsOnly(final Boolean onTheFlyAssignNewGroupsOnly) {
        this.onTheFlyAssignNewGroupsOnly = onTheFlyAssignNewGroupsOnly;
    }

    public MoSAMLSettings getSettings() {
        return settings;
    }

    public void setSettings(final MoSAMLSettings settings) {
        this.settings = settings;
    }

    public MoPluginHandler getMoPluginHandler() {
        return moPluginHandler;
    }

    public void setMoPluginHandler(final MoPluginHandler moPluginHandler) {
        this.moPluginHandler = moPluginHandler;
    }

    public Boolean getReregister() {
        return reregister;
    }

    public void setReregister(final Boolean reregister) {
        this.reregister = reregister;
    }

    public Boolean getChecklicense() {
        return checklicense;
    }

    public void setChecklicense(final Boolean checklicense) {
        this.checklicense = checklicense;
    }

    public String getDefaultDirectory() {
        return defaultDirectory;
    }

    public void setDefaultDirectory(final String defaultDirectory) {
        this.defaultDirectory = defaultDirectory;
    }

    public void setExistingDirectory(final ArrayList existingDirectory) {
        this.existingDirectory = existingDirectory;
    }

    public CrowdService getCrowdService() {
        return crowdService;
    }

    public void setCrowdService(final CrowdService crowdService) {
        this.crowdService = crowdService;
    }

    public String getCrowdBaseUrl() {
        return crowdBaseUrl;
    }

    public void setCrowdBaseUrl(final String crowdBaseUrl) {
        this.crowdBaseUrl = crowdBaseUrl;
    }

    public String getLicenseType() {
        return licenseType;
    }

    public void setLicenseType(String licenseType) {
        this.licenseType = licenseType;
    }

    public String getLicenseExpireDate() {
        return licenseExpireDate;
    }

    public void setLicenseExpireDate(String licenseExpireDate) {
        this.licenseExpireDate = licenseExpireDate;
    }

    public Boolean getIsNoOfUserExceed() {
        return isNoOfUserExceed;
    }

    public void setIsNoOfUserExceed(Boolean isNoOfUserExceed) {
        this.isNoOfUserExceed = isNoOfUserExceed;
    }

    public DirectoryManager getDirectoryManager() {
        return directoryManager;
    }

    public void setDirectoryManager(DirectoryManager directoryManager) {
        this.directoryManager = directoryManager;
    }

    public String getEnableDefaultGroupsFor() {
        return enableDefaultGroupsFor;
    }

    public void setEnableDefaultGroupsFor(String enableDefaultGroupsFor) {
        this.enableDefaultGroupsFor = enableDefaultGroupsFor;
    }

    public String getIdpID() {
        return idpID;
    }

    public void setIdpID(String idpID) {
        this.idpID = idpID;
    }

    public String getIdpName() {
        return idpName;
    }

    public void setIdpName(String idpName) {
        this.idpName = idpName;
    }

    public Boolean getGmIdpChanged() {
        return gmIdpChanged;
    }

    public void setGmIdpChanged(Boolean gmIdpChanged) {
        this.gmIdpChanged = gmIdpChanged;
    }

    /**
     * Ignores any value given through setIdpMap and reloads the map from settings on every call.
     */
    public HashMap<String, String> getIdpMap() {
        idpMap = settings.getIdpMap();
        return idpMap;
    }

    public void setIdpMap(HashMap<String, String> idpMap) {
        this.idpMap = idpMap;
    }

    public Boolean getApplicationGroupEnrollment() {
        return applicationGroupEnrollment;
    }

    public void setApplicationGroupEnrollment(Boolean applicationGroupEnrollment) {
        this.applicationGroupEnrollment = applicationGroupEnrollment;
    }

    public Boolean getGroupRegexPatternEnabled() {
        return groupRegexPatternEnabled;
    }

    public void setGroupRegexPatternEnabled(Boolean groupRegexPatternEnabled) {
        this.groupRegexPatternEnabled = groupRegexPatternEnabled;
    }

    public String getOnTheFlyFilterIDPGroupsOption() {
        return onTheFlyFilterIDPGroupsOption;
    }

    public void setOnTheFlyFilterIDPGroupsOption(String onTheFlyFilterIDPGroupsOption) {
        this.onTheFlyFilterIDPGroupsOption = onTheFlyFilterIDPGroupsOption;
    }

    public String getOnTheFlyFilterIDPGroupsKey() {
        return onTheFlyFilterIDPGroupsKey;
    }

    public void setOnTheFlyFilterIDPGroupsKey(String onTheFlyFilterIDPGroupsKey) {
        this.onTheFlyFilterIDPGroupsKey = onTheFlyFilterIDPGroupsKey;
    }

    public String getRegexPatternForGroup() {
        return regexPatternForGroup;
    }

    public void setRegexPatternForGroup(String regexPatternForGroup) {
        this.regexPatternForGroup = regexPatternForGroup;
    }

    public String getTestRegex() {
        return testRegex;
    }

    public void setTestRegex(String testRegex) {
        this.testRegex = testRegex;
    }

    public void setGroupFilterOptionsList(List<String> groupFilterOptionsList) {
        this.groupFilterOptionsList = groupFilterOptionsList;
    }

    /**
     * Rebuilds the same four options in fixed order on every call, replacing any list given
     * through setGroupFilterOptionsList.
     */
    public List<String> getGroupFilterOptionsList() {

        List<String> filterOption = new ArrayList<String>();

        filterOption.add("None");
        filterOption.add("Starts with");
        filterOption.add("Contains");
        filterOption.add("Regex");

        groupFilterOptionsList = filterOption;
        return groupFilterOptionsList;
    }

    public String getRegexGroups() {
        return regexGroups;
    }

    public void setRegexGroups(String regexGroups) {
        this.regexGroups = regexGroups;
    }


}
