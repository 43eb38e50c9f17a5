/*
 * Backs the Confluence admin page that edits how SAML identity-provider groups map to Confluence
 * groups, one identity provider at a time. Struts binds form values into the fields, execute()
 * runs, and the view then reads the same fields back through the getters. On a submitted form,
 * execute() checks the request method and XSRF token, gathers the numbered mapping rows from raw
 * request parameters, validates the filter options and saves everything through
 * MoPluginHandler.saveRoleMapping. Every path that renders the form then reloads the fields from
 * the stored config of the chosen identity provider, or from global settings when none exists.
 * getExistingGroups builds the list of groups the form offers.
 */
package com.lanvirio.sso.saml.confluence.action;

import com.atlassian.annotations.security.XsrfProtectionExcluded;
import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.crowd.search.EntityDescriptor;
import com.atlassian.crowd.search.builder.QueryBuilder;
import com.atlassian.crowd.search.builder.Restriction;
import com.atlassian.crowd.search.query.entity.EntityQuery;
import com.atlassian.crowd.search.query.entity.restriction.constants.GroupTermKeys;
import com.atlassian.plugin.PluginException;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.spring.container.ContainerManager;
import com.atlassian.xwork.HttpMethod;
import com.atlassian.xwork.PermittedMethods;
import com.atlassian.xwork.SimpleXsrfTokenGenerator;
import com.atlassian.xwork.XsrfTokenGenerator;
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
import java.util.UUID;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.struts2.interceptor.parameter.StrutsParameter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class MoGroupMappingAction extends ConfluenceActionSupport {

    private static final long serialVersionUID = 1L;
    private static final Logger LOGGER = LoggerFactory.getLogger(MoGroupMappingAction.class);
    // Group/Role mapping fields
    private String roleAttribute;
    private String defaultGroup;
    /**
     * Raw multi-select string from the form; on submit it is parsed with
     * convertSelect2StringToList into the default-group list that is saved.
     */
    private String defaultGroups;
    /**
     * Default groups loaded from stored config so the form can show them; the saved list comes
     * from defaultGroups.
     */
    private List<String> defaultGroupsList;
    /**
     * Keys are Confluence group names and values are the IdP group values they map to. Both config
     * loaders copy the map into a TreeMap, so the form lists keys in sorted order.
     */
    private Map<String, String> roleMapping;
    private Boolean createUsersIfRoleMapped;
    private Boolean keepExistingUserRoles;
    /**
     * Posted by the form. When true at the end of execute(), an audit event is recorded. A failed
     * filter validation resets it to false, so an unsaved change is not audited.
     */
    private Boolean groupMappingEdited;

    private String enableDefaultGroupsFor;
    private HashMap<String, String> idpMap;
    private Boolean onTheFlyGroupCreation;
    private String onTheFlyDoNotRemoveGroups;
    private List<String> onTheFlyDoNotRemoveGroupsList;
    private Boolean createNewGroups;
    private Boolean groupRegexPatternEnabled = false;
    private String regexPatternForGroup;
    private String regexGroups;
    private String testRegex;
    private Boolean excludeGroupsRegexPattern;
    private String regexPatternForExcludeGroups;
    private Boolean onTheFlyAssignNewGroupsOnly;

    /**
     * Rebuilt from scratch on every getExistingGroups call, so anything set through
     * setExistingGroups is replaced the next time the view asks for groups.
     */
    private ArrayList existingGroups;
    /**
     * Gate for both validate() and the save branch of execute(); a plain page load leaves it null,
     * which BooleanUtils treats as false.
     */
    private Boolean roleMappingSubmitted;
    private String idpName;
    /**
     * Resolved in order: the bound form value, then the "idpid" query parameter, then the default
     * ID on submit, or the first configured IdP on display.
     */
    private String idpID;
    /**
     * True only when initializeSAMLConfig finds a stored config for idpID; false when the form
     * shows global defaults.
     */
    private Boolean enableButtons;
    private Boolean remoteDirectorySync;

    //On The Fly feature start
    public ArrayList groupFilterOptionsList;
    /**
     * Holds one of the four keys returned by getGroupFilterOptionsList. A blank filter key on
     * submit forces the no-filter key.
     */
    private String onTheFlyFilterIDPGroupsOption;
    /**
     * Filter text applied to IdP group names; when the regex option is chosen, it must compile as
     * a java.util.regex pattern or the save is refused.
     */
    private String onTheFlyFilterIDPGroupsKey;
    //On The Fly feature end

    //Lowercase Group Name
    private Boolean lowercaseGroupName;

    /**
     * Regenerated on every execute() and sent to the page through getAtl_token; the next POST must
     * send it back under the generator's token parameter name.
     */
    private String atl_token;

    @ComponentImport
    private CrowdService crowdService;
    private MoSAMLSettings settings;
    private MoSAMLUserManager moSAMLUserManager;
    private MoPluginHandler moPluginHandler;

    private Collection<String> successMessages;
    private Collection<String> errorMessages;

    /**
     * Spring supplies the four collaborators; the public setters can later replace any of them on
     * the same action instance.
     */
    @Autowired
    public MoGroupMappingAction(MoSAMLSettings settings,
                                 MoSAMLUserManager samlUserManager,
                                 MoPluginHandler moPluginHandler,
                                 CrowdService crowdService) {
        this.settings = settings;
        this.moSAMLUserManager = samlUserManager;
        this.moPluginHandler = moPluginHandler;
        this.crowdService = crowdService;
    }

    @Override
    public void validate() {
        // Runs before execute(). It does nothing unless the group mapping form was submitted.
        LOGGER.info("Group Mapping Action doValidate called.");
        // only validate when the group mapping form was submitted
        if(!BooleanUtils.toBoolean(roleMappingSubmitted)){
            return;
        }
        // If earlier steps already recorded action errors, the fields are reloaded from stored
        // config so that the form re-rendered with the errors shows saved values rather than
        // half-bound input.
        if (super.hasActionErrors()) {
            initializeSAMLConfig();
        }
        super.validate();
    }

    @XsrfProtectionExcluded
    @PermittedMethods({HttpMethod.GET, HttpMethod.POST})
    public String execute() throws Exception {

        try {
            LOGGER.info("Group Mapping Action doExecute called.");
            // A token is produced on every request, including GET and the license-failure path, so
            // the rendered form always carries one for its next submit.
            XsrfTokenGenerator tokenGenerator = new SimpleXsrfTokenGenerator();
            this.atl_token = tokenGenerator.generateToken(getCurrentRequest());
            if(!this.settings.isLicenseValid()){
                LOGGER.error("No valid license found.");
                return "invalid";
            }
            HttpServletRequest request = getCurrentRequest();

            // A non-blank bound idpID wins; the query parameter is only a fallback for links that
            // open the page for a given IdP.
            if(StringUtils.isBlank(idpID) && StringUtils.isNotBlank(request.getParameter("idpid"))){
                idpID = request.getParameter("idpid");
            }

            if(BooleanUtils.toBoolean(this.roleMappingSubmitted)){
                // Saving demands a POST carrying a valid form token; a GET, or a POST with a
                // missing or stale token, returns to the input view without saving anything.
                if (!StringUtils.equalsIgnoreCase("POST", request.getMethod())
                        || !tokenGenerator.validateToken(request, request.getParameter(tokenGenerator.getXsrfTokenName()))) {
                    LOGGER.error("Group Mapping configuration was not submitted with a valid form token.");
                    addActionError("An error occured while saving your details. Please reload the page and try again.");
                    return "input";
                }
                SettingsManager settingsManager = (SettingsManager) ContainerManager.getComponent("settingsManager");
                LOGGER.debug("Default Group for settings: "+settingsManager.getGlobalSettings().getDefaultUsersGroup());

                LOGGER.info("Group Mapping configuration submitted.");
                LOGGER.debug("Http Request =  " + request);

                List<String> defaultGroupList = new ArrayList<>();
                HashMap<String, String> roleMapping = new HashMap<>();
                // Rows arrive as userGroupKey_N / userGroupValue_N for N from 0 to
                // totalNumberOfRoles-1. A missing or non-numeric count throws here and ends in the
                // generic error catch below.
                int totalNumberOfRoles = Integer.parseInt(request.getParameter("totalNumberOfRoles"));

                // Rows are kept only when both sides are non-empty after trimming, the key is not
                // the "select-group-to-map" placeholder, and the key has not been seen yet, so the
                // first row wins. Example with count 3 and rows (admins, idp-admin), (admins,
                // other), (select-group-to-map, x): the map ends as {admins=idp-admin}.
                for (int i = 0; i < totalNumberOfRoles; i++) {
                    String key = StringUtils.trimToEmpty(request.getParameter("userGroupKey_" + i));
                    String value = StringUtils.trimToEmpty(request.getParameter("userGroupValue_" + i));
                    if (StringUtils.isNotEmpty(key) && StringUtils.isNotEmpty(value)
                            && !StringUtils.equalsIgnoreCase("select-group-to-map", key)
                            && !BooleanUtils.toBoolean(roleMapping.containsKey(key))){
                        roleMapping.put(key, value);
                    }
                }

                if(defaultGroup != null){
                    LOGGER.debug("single default group is -"+defaultGroup);
                    defaultGroupList.add(defaultGroup);
                }

                //On The Fly feature start
                if(StringUtils.isBlank(onTheFlyFilterIDPGroupsKey.trim())){
                    onTheFlyFilterIDPGroupsOption = MoConstants.MoPluginConstants.ON_THE_FLY_NO_GROUP_FILTER.getKey();
                }
                LOGGER.debug("Default Groups : "+defaultGroups);
                // The list passed to saveRoleMapping is built only from the parsed defaultGroups
                // string.
                defaultGroupList = settings.convertSelect2StringToList(defaultGroups);

                LOGGER.debug("onTheFlyDoNotRemoveGroups : "+onTheFlyDoNotRemoveGroups);
                onTheFlyDoNotRemoveGroupsList = settings.convertSelect2StringToList(onTheFlyDoNotRemoveGroups);

                // A submit without any IdP identifier saves under the plugin's default IdP ID,
                // which also selects that IdP for the reload below.
                if (StringUtils.isBlank(idpID)) {
                    idpID = MoConstants.MoPluginConstants.DEFAULT_IDP_ID.getKey();
                }

                LOGGER.debug(" onTheFlyAssignNewGroupsOnly : "+onTheFlyAssignNewGroupsOnly);

                // validateFilterGroup returns TRUE when something is invalid. In that case nothing
                // is saved, no success message is added, and the page still reloads the stored
                // config.
                Boolean error = validateFilterGroup();
                if(!error) {
                    LOGGER.debug("saving role mapping");
                    moPluginHandler.saveRoleMapping(idpID, roleAttribute,
                            onTheFlyFilterIDPGroupsOption, onTheFlyFilterIDPGroupsKey,
                            createUsersIfRoleMapped, keepExistingUserRoles, roleMapping, defaultGroup,
                            defaultGroupList, enableDefaultGroupsFor, onTheFlyGroupCreation,
                            onTheFlyDoNotRemoveGroupsList, onTheFlyAssignNewGroupsOnly, createNewGroups, groupRegexPatternEnabled, regexPatternForGroup,
                            regexGroups, testRegex, excludeGroupsRegexPattern, StringUtils.trimToEmpty(regexPatternForExcludeGroups)
                            , remoteDirectorySync, lowercaseGroupName);
                    addActionMessage(getText("samlsso.success.config"), new Object[]{"success", true, null});
                } else {
                    this.groupMappingEdited = Boolean.FALSE;
                }
            }

            // Only reachable with a blank idpID on a non-submitted request, because the submit
            // branch always fills it.
            if(StringUtils.isBlank(idpID)){
                // Prefers the first entry of the configured IdP list when any IdP exists.
                if(!this.settings.getIdpMap().isEmpty()) {
                    idpID = this.settings.getIdPList().get(0);
                }else if(StringUtils.isNotBlank(this.settings.getSsoServiceUrl())){
                    idpID = UUID.randomUUID().toString();
                    idpName = "IDP";
                    moPluginHandler.replaceOldSettingsWithNew(idpID, idpName);
                } else {
                    //if no idp configuration is found
                    initializeNewForm();
                    return "success";
                }
            }

            // Always reloads from storage after a save, so the page shows what was persisted
            // rather than the raw submitted values.
            initializeSAMLConfig();

            if(BooleanUtils.toBoolean(this.groupMappingEdited)){
                moPluginHandler.addSuccessEvent(getCurrentRequest(), request.getRemoteUser(), "Configuration update",
                        "User group settings changed for "+idpName+" succesfully.");
            }
            return "success";
        } catch(PluginException e ){
            LOGGER.error("An plugin exception occurred while initializing groups mapping ", e);
            addActionError(e.getMessage());
            return "input";
        } catch(Exception e) {
            LOGGER.error("An error occurred while initializing group mapping configuration", e);
            addActionError("An error occured while saving your details. Please check logs for more info.");
            return "input";
        }
    }

    /**
     * Fills the form from global plugin settings when no per-IdP config is available. It leaves
     * idpName empty and disables the buttons. Null booleans and blank strings for the regex and
     * filter settings fall back to false, empty, or "None".
     */
    private void initializeNewForm(){
        this.idpName = "";
        this.createUsersIfRoleMapped = settings.getCreateUsersIfRoleMapped();
        this.keepExistingUserRoles = settings.getKeepExistingUserRoles();
        this.defaultGroup = settings.getDefaultGroup();
        this.defaultGroupsList = (List) settings.getDefaultGroups();
        this.roleMapping = (new TreeMap<>(settings.getRoleMapping()));
        this.roleAttribute = settings.getRoleAttribute();

        this.enableDefaultGroupsFor = settings.getEnableDefaultGroupsFor();
        this.onTheFlyGroupCreation = settings.getOnTheFlyGroupMapping();
        this.onTheFlyDoNotRemoveGroupsList = (List) settings.getOnTheFlyDoNotRemoveGroups();
        this.createNewGroups = settings.getCreateNewGroups();
        this.enableButtons = false;
        this.groupRegexPatternEnabled = BooleanUtils.toBooleanDefaultIfNull(settings.getGroupRegexPatternEnabled(), false);
        this.regexPatternForGroup = StringUtils.defaultIfBlank(settings.getRegexPatternForGroup(), "");
        this.regexGroups = StringUtils.defaultString(settings.getRegexGroups(), "");
        this.testRegex = StringUtils.defaultIfBlank(settings.getTestRegex(), "");
        this.excludeGroupsRegexPattern = BooleanUtils.toBooleanDefaultIfNull(settings.getExcludeGroupsRegexPattern(), false);
        this.regexPatternForExcludeGroups = StringUtils.defaultIfBlank(settings.getRegexPatternForExcludeGroups(), "");
        this.remoteDirectorySync = settings.getRemoteDirectorySync();
        this.onTheFlyFilterIDPGroupsOption = StringUtils.defaultIfBlank(settings.getOnTheFlyFilterIDPGroupsOption(), "None");
        this.onTheFlyFilterIDPGroupsKey = StringUtils.defaultString(settings.getOnTheFlyFilterIDPGroupsKey(), "");
        // Also assigns groupFilterOptionsList inside the getter; the extra assignment stores the
        // same list again.
        ArrayList<String> myGroupFilterOptionsList = getGroupFilterOptionsList();
        this.groupFilterOptionsList = myGroupFilterOptionsList;

        LOGGER.debug(" initializeNewForm onTheFlyAssignNewGroupsOnly : " + settings.getOnTheFlyAssignNewGroupsOnly());


        this.onTheFlyAssignNewGroupsOnly = settings.getOnTheFlyAssignNewGroupsOnly(); // create new Group - assign new groups
        this.lowercaseGroupName = settings.getlowercaseGroupName();
    }

    /**
     * Loads the config for idpID into every form field, falling back to initializeNewForm when
     * moPluginHandler finds no config. Null flags get fixed defaults here: keepExistingUserRoles
     * and createNewGroups default to true, and the two regex switches default to false.
     */
    private void initializeSAMLConfig(){
        MoIDPConfig idpConfig = moPluginHandler.constructIdpConfigObject(idpID);
        if(idpConfig == null) {
            initializeNewForm();
            return;
        }
        this.idpName = idpConfig.getIdpName();
        this.createUsersIfRoleMapped = idpConfig.getCreateUsersIfRoleMapped();
        this.keepExistingUserRoles = BooleanUtils.toBooleanDefaultIfNull(idpConfig.getKeepExistingUserRoles(), true);
        this.defaultGroup = idpConfig.getDefaultGroup();
        this.defaultGroupsList = idpConfig.getDefaultGroups();
        this.roleMapping = new TreeMap<>(idpConfig.getRoleMapping());
        this.roleAttribute = idpConfig.getRoleAttribute();


        this.groupRegexPatternEnabled = BooleanUtils.toBooleanDefaultIfNull(idpConfig.getGroupRegexPatternEnabled(), false);
        this.regexPatternForGroup = StringUtils.defaultIfBlank(idpConfig.getRegexPatternForGroup(), "");
        this.regexGroups = StringUtils.defaultString(idpConfig.getRegexGroups(), "");
        this.testRegex = StringUtils.defaultIfBlank(idpConfig.getTestRegex(), "");
        this.enableDefaultGroupsFor = idpConfig.getEnableDefaultGroupsFor();
        this.onTheFlyGroupCreation = idpConfig.getOnTheFlyGroupMapping();
        this.onTheFlyDoNotRemoveGroupsList = idpConfig.getOnTheFlyDoNotRemoveGroups();
        this.createNewGroups = BooleanUtils.toBooleanDefaultIfNull(idpConfig.getCreateNewGroups(), true);
        this.enableButtons = true;
        this.excludeGroupsRegexPattern = BooleanUtils.toBooleanDefaultIfNull(idpConfig.getExcludeGroupsRegexPattern(), false);
        this.regexPatternForExcludeGroups = StringUtils.defaultIfBlank(idpConfig.getRegexPatternForExcludeGroups(), "");
        this.remoteDirectorySync = idpConfig.getRemoteDirectorySync();

        // Unlike the global-settings path, these two values get no blank or null default and are
        // copied as stored.
        this.onTheFlyFilterIDPGroupsOption = idpConfig.getOnTheFlyFilterIDPGroupsOption();
        this.onTheFlyFilterIDPGroupsKey = idpConfig.getOnTheFlyFilterIDPGroupsKey();
        ArrayList<String> myGroupFilterOptionsList = getGroupFilterOptionsList();
        this.groupFilterOptionsList = myGroupFilterOptionsList;
        LOGGER.debug(" initializeSAMLConfig onTheFlyAssignNewGroupsOnly : "+idpConfig.getOnTheFlyAssignNewGroupsOnly());
        LOGGER.debug("MOIDPCONFIG : "+idpConfig.toString());

        this.onTheFlyAssignNewGroupsOnly = idpConfig.getOnTheFlyAssignNewGroupsOnly();
        this.lowercaseGroupName = idpConfig.getlowercaseGroupName();
    }

    //On The Fly feature start
    public ArrayList<String> getGroupFilterOptionsList() {
        this.groupFilterOptionsList = new ArrayList<>();
        groupFilterOptionsList.add(MoConstants.MoPluginConstants.ON_THE_FLY_NO_GROUP_FILTER.getKey());
        groupFilterOptionsList.add(MoConstants.MoPluginConstants.ON_THE_FLY_FILTER_GROUPS_STARTS_WITH.getKey());
        groupFilterOptionsList.add(MoConstants.MoPluginConstants.ON_THE_FLY_FILTER_GROUPS_CONTAINS.getKey());
        groupFilterOptionsList.add(MoConstants.MoPluginConstants.ON_THE_FLY_FILTER_GROUPS_WITH_REGEX.getKey());

        return groupFilterOptionsList;
    }

    /**
     * Returns TRUE on failure, the reverse of isRegexValid. It fails when on-the-fly group mapping
     * is on with a blank group attribute, or when the regex filter option is chosen and the filter
     * key does not compile. Both checks run, and failures are only logged.
     */
    Boolean validateFilterGroup(){
        Boolean error = Boolean.FALSE;
        if (BooleanUtils.toBoolean(this.onTheFlyGroupCreation) && StringUtils.isBlank(this.roleAttribute)) {
            LOGGER.error("Group Attribute can't be blank as OTF Group Mapping is On");
            error = Boolean.TRUE;
        }
        if(StringUtils.equals(this.onTheFlyFilterIDPGroupsOption, MoConstants.MoPluginConstants.ON_THE_FLY_FILTER_GROUPS_WITH_REGEX.getKey())){
            if (!isRegexValid(onTheFlyFilterIDPGroupsKey)) {
                LOGGER.error("Regex value for group filtering is invalid.");
                error = Boolean.TRUE;
            }
        }
        return error;
    }

    /**
     * Returns TRUE when the pattern compiles. Only PatternSyntaxException is turned into FALSE.
     */
    private Boolean isRegexValid(String regex) {
        try {
            Pattern.compile(regex);
        } catch (PatternSyntaxException exception) {
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    //On The Fly feature end
    public ArrayList<String> getExistingGroups(){
        String startWith = settings.getDefaultGroupSearchFilter();
        // The default-group search filter setting only decides the result cap: "*" (any letter
        // case) lifts it to Integer.MAX_VALUE, and any other value leaves it at 50.
        Integer groupCount = 50;
        if(StringUtils.equalsIgnoreCase(startWith, "*")){
            groupCount = Integer.MAX_VALUE;
        }

        EntityQuery<Group> query = QueryBuilder.queryFor(Group.class, EntityDescriptor.group())
                .with(Restriction.on(GroupTermKeys.NAME).startingWith(""))
                .returningAtMost(groupCount);
        LOGGER.debug("query =  " + query);
        existingGroups = new ArrayList<String>();
        Iterable<Group> groups = crowdService.search(query);
        LOGGER.debug("groups =  " + groups);
        existingGroups = new ArrayList<String>();
        for (Group groupObject : groups) {
            LOGGER.debug("groups from Confluence=  " + groupObject.getName());
            if (!existingGroups.contains(groupObject.getName())) {
                existingGroups.add(groupObject.getName());
            }
        }
        // An IdP config counts only if it has a non-blank SSO URL. Otherwise, and when idpID is
        // null, the defaults and mapping keys come from global settings instead.
        if(idpID!=null){
            MoIDPConfig idpConfig = moPluginHandler.constructIdpConfigObject(idpID);
            if(idpConfig != null && StringUtils.isNotBlank(idpConfig.getSsoUrl())){
                // A non-empty default-group list is used in place of the single default group,
                // never both together.
                if(idpConfig.getDefaultGroups() !=null && idpConfig.getDefaultGroups().size()>0){
                    for(String group:idpConfig.getDefaultGroups()){
                        if (!existingGroups.contains(group)) {
                            existingGroups.add(group);
                        }
                    }
                }else{
                    if (!existingGroups.contains(idpConfig.getDefaultGroup())) {
                        existingGroups.add(idpConfig.getDefaultGroup());
                    }
                }
                if(idpConfig.getRoleMapping()!= null){
                    for (String group : (idpConfig.getRoleMapping()).keySet()) {
                        if (!existingGroups.contains(group)) {
                            existingGroups.add(group);
                        }
                    }
                }
                return existingGroups;
            }
            List<String> defaultGroups = (List) settings.getDefaultGroups();
            if(defaultGroups !=null && defaultGroups.size()>0){
                for(String group:defaultGroups){
                    if (!existingGroups.contains(group)) {
                        existingGroups.add(group);
                    }
                }
            }else{
                if (!existingGroups.contains(settings.getDefaultGroup())) {
                    existingGroups.add(settings.getDefaultGroup());
                }
            }
            if(settings.getRoleMapping() != null) {
                for (String group : settings.getRoleMapping().keySet()) {
                    if (!existingGroups.contains(group)) {
                        existingGroups.add(group);
                    }
                }
            }
            return existingGroups;
        }
        List<String> defaultGroups = (List) settings.getDefaultGroups();
        if(defaultGroups !=null && defaultGroups.size()>0){

            for(String group:defaultGroups){
                if (!existingGroups.contains(group)) {
                    existingGroups.add(group);
                }
            }

        }else{
            if (!existingGroups.contains(settings.getDefaultGroup())) {
                existingGroups.add(settings.getDefaultGroup());
            }
        }

        if(settings.getRoleMapping() != null) {
            for (String group : settings.getRoleMapping().keySet()) {
                if (!existingGroups.contains(group)) {
                    existingGroups.add(group);
                }
            }
        }

        return existingGroups;
    }

    @Override
    protected List getPermissionTypes() {
        // Adds the Confluence administration permission to the inherited requirements, so users
        // without it cannot reach this action.
        List requiredPermissions = super.getPermissionTypes();
        requiredPermissions.add("ADMINISTRATECONFLUENCE");

        return requiredPermissions;
    }

    //Getter - Setter Methods
    public MoSAMLSettings getSettings() {
        return this.settings;
    }

    @StrutsParameter
    public void setSettings(MoSAMLSettings settings) {
        this.settings = settings;
    }

    //idp data
    @StrutsParameter
    public String getDefaultGroup() {
        return defaultGroup;
    }

    @StrutsParameter
    public void setDefaultGroup(String defaultGroup) {
        this.defaultGroup = defaultGroup;
    }

    @StrutsParameter
    public void setRoleMappingSubmitted(Boolean roleMappingSubmitted) {
        this.roleMappingSubmitted = roleMappingSubmitted;
    }

    @StrutsParameter
    public Map<String, String> getRoleMapping() {
        return roleMapping;
    }

    @StrutsParameter
    public String getRoleAttribute() {
        return roleAttribute;
    }

    @StrutsParameter
    public void setRoleAttribute(String roleAttribute) {
        this.roleAttribute = roleAttribute;
    }

    @StrutsParameter
    public Boolean getCreateUsersIfRoleMapped() {
        return createUsersIfRoleMapped;
    }

    @StrutsParameter
    public void setCreateUsersIfRoleMapped(Boolean createUsersIfRoleMapped) {
        this.createUsersIfRoleMapped = createUsersIfRoleMapped;
    }

    @StrutsParameter
    public Boolean getKeepExistingUserRoles() {
        return keepExistingUserRoles;
    }

    @StrutsParameter
    public void setKeepExistingUserRoles(Boolean keepExistingUserRoles) {
        this.keepExistingUserRoles = keepExistingUserRoles;
    }

    @StrutsParameter
    public String getDefaultGroups() {
        return defaultGroups;
    }

    @StrutsParameter
    public void setDefaultGroups(String defaultGroups) {
        this.defaultGroups = defaultGroups;
    }

    @StrutsParameter
    public List<String> getDefaultGroupsList() {
        return defaultGroupsList;
    }

    @StrutsParameter
    public void setDefaultGroupsList(List<String> defaultGroupsList) {
        this.defaultGroupsList = defaultGroupsList;
    }

    @StrutsParameter
    public String getIdpName() {
        return idpName;
    }

    @StrutsParameter
    public void setIdpName(String idpName) {
        this.idpName = idpName;
    }

    @StrutsParameter
    public String getIdpID() {
        return idpID;
    }

    @StrutsParameter
    public void setIdpID(String idpID) {
        this.idpID = idpID;
    }

    @StrutsParameter
    public HashMap<String, String> getIdpMap() {
        // Always re-reads the map from settings, so any value given to setIdpMap is replaced on
        // the next read.
        idpMap = settings.getIdpMap();
        return idpMap;
    }

    @StrutsParameter
    public void setIdpMap(HashMap<String, String> idpMap) {
        this.idpMap = idpMap;
    }

    @StrutsParameter
    public void setEnableDefaultGroupsFor(String enableDefaultGroupsFor) {
        this.enableDefaultGroupsFor = enableDefaultGroupsFor;
    }

    @StrutsParameter
    public String getEnableDefaultGroupsFor() {
        return enableDefaultGroupsFor;
    }

    @StrutsParameter
    public Boolean getOnTheFlyGroupCreation() {
        return this.onTheFlyGroupCreation;
    }

    @StrutsParameter
    public void setOnTheFlyGroupCreation(Boolean onTheFlyGroupCreation) {
        this.onTheFlyGroupCreation = onTheFlyGroupCreation;
    }

    @StrutsParameter
    public String getOnTheFlyDoNotRemoveGroups() {
        return this.onTheFlyDoNotRemoveGroups;
    }

    @StrutsParameter
    public void setOnTheFlyDoNotRemoveGroups(String onTheFlyDoNotRemoveGroups) {
        this.onTheFlyDoNotRemoveGroups = onTheFlyDoNotRemoveGroups;
    }

    @StrutsParameter
    public List<String> getOnTheFlyDoNotRemoveGroupsList() {
        return onTheFlyDoNotRemoveGroupsList;
    }

    @StrutsParameter
    public void setOnTheFlyDoNotRemoveGroupsList(List<String> onTheFlyDoNotRemoveGroupsList) {
        this.onTheFlyDoNotRemoveGroupsList = onTheFlyDoNotRemoveGroupsList;
    }

    @StrutsParameter
    public Boolean getGroupMappingEdited() {
        return groupMappingEdited;
    }

    @StrutsParameter
    public void setGroupMappingEdited(Boolean groupMappingEdited) {
        this.groupMappingEdited = groupMappingEdited;
    }

    public CrowdService getCrowdService() {
        return crowdService;
    }

    @StrutsParameter
    public void setCrowdService(CrowdService crowdService) {
        this.crowdService = crowdService;
    }

    @StrutsParameter
    public Boolean getRoleMappingSubmitted() {
        return roleMappingSubmitted;
    }

    @StrutsParameter
    public void setRoleMapping(Map<String, String> roleMapping) {
        this.roleMapping = roleMapping;
    }

    @StrutsParameter
    public Boolean getOnTheFlyAssignNewGroupsOnly() {
        return onTheFlyAssignNewGroupsOnly;
    }

    @StrutsParameter
    public void setOnTheFlyAssignNewGroupsOnly(Boolean onTheFlyAssignNewGroupsOnly) {
        this.onTheFlyAssignNewGroupsOnly = onTheFlyAssignNewGroupsOnly;
    }

    public MoSAMLUserManager getMoSAMLUserManager() {
        return moSAMLUserManager;
    }

    @StrutsParameter
    public void setMoSAMLUserManager(MoSAMLUserManager moSAMLUserManager) {
        this.moSAMLUserManager = moSAMLUserManager;
    }

    @StrutsParameter
    public Boolean getCreateNewGroups() {
        return createNewGroups;
    }

    @StrutsParameter
    public void setCreateNewGroups(Boolean createNewGroups) {
        this.createNewGroups = createNewGroups;
    }

    @StrutsParameter
    public Boolean getEnableButtons() {
        return enableButtons;
    }

    @StrutsParameter
    public void setEnableButtons(Boolean enableButtons) {
        this.enableButtons = enableButtons;
    }

    @StrutsParameter
    public Boolean getGroupRegexPatternEnabled() {
        return groupRegexPatternEnabled;
    }

    @StrutsParameter
    public void setGroupRegexPatternEnabled(Boolean groupRegexPatternEnabled) {
        this.groupRegexPatternEnabled = groupRegexPatternEnabled;
    }

    @StrutsParameter
    public String getRegexPatternForGroup() {
        return regexPatternForGroup;
    }

    @StrutsParameter
    public void setRegexPatternForGroup(String regexPatternForGroup) {
        this.regexPatternForGroup = regexPatternForGroup;
    }

    @StrutsParameter
    public String getRegexGroups() {
        return regexGroups;
    }

    @StrutsParameter
    public void setRegexGroups(String regexGroups) {
        this.regexGroups = regexGroups;
    }

    @StrutsParameter
    public String getTestRegex() {
        return testRegex;
    }

    @StrutsParameter
    public void setTestRegex(String testRegex) {
        this.testRegex = testRegex;
    }

    @StrutsParameter
    public Boolean getExcludeGroupsRegexPattern() {
        return excludeGroupsRegexPattern;
    }

    @StrutsParameter
    public void setExcludeGroupsRegexPattern(Boolean excludeGroupsRegexPattern) {
        this.excludeGroupsRegexPattern = excludeGroupsRegexPattern;
    }

    @StrutsParameter
    public String getRegexPatternForExcludeGroups() {
        return regexPatternForExcludeGroups;
    }

    @StrutsParameter
    public void setRegexPatternForExcludeGroups(String regexPatternForExcludeGroups) {
        this.regexPatternForExcludeGroups = regexPatternForExcludeGroups;
    }

    @StrutsParameter
    public Boolean getRemoteDirectorySync() {
        return remoteDirectorySync;
    }

    @StrutsParameter
    public void setRemoteDirectorySync(Boolean remoteDirectorySync) {
        this.remoteDirectorySync = remoteDirectorySync;
    }

    //On The Fly feature start
    @StrutsParameter
    public void setGroupFilterOptionsList(ArrayList groupFilterOptionsList) {
        this.groupFilterOptionsList = groupFilterOptionsList;
    }

    @StrutsParameter
    public String getOnTheFlyFilterIDPGroupsOption() {
        return onTheFlyFilterIDPGroupsOption;
    }

    @StrutsParameter
    public void setOnTheFlyFilterIDPGroupsOption(String onTheFlyFilterIDPGroupsOption) {
        this.onTheFlyFilterIDPGroupsOption = onTheFlyFilterIDPGroupsOption;
    }

    @StrutsParameter
    public String getOnTheFlyFilterIDPGroupsKey() {
        return onTheFlyFilterIDPGroupsKey;
    }

    @StrutsParameter
    public void setOnTheFlyFilterIDPGroupsKey(String onTheFlyFilterIDPGroupsKey) {
        this.onTheFlyFilterIDPGroupsKey = onTheFlyFilterIDPGroupsKey;
    }
    //On The Fly feature end

    @StrutsParameter
    public Boolean getLowercaseGroupName() {
        return lowercaseGroupName;
    }

    @StrutsParameter
    public void setLowercaseGroupName(Boolean lowercaseGroupName) {
        this.lowercaseGroupName = lowercaseGroupName;
    }

    @StrutsParameter
    public void setExistingGroups(ArrayList existingGroups) {
        this.existingGroups = existingGroups;
    }

    public MoPluginHandler getMoPluginHandler() {
        return moPluginHandler;
    }

    @StrutsParameter
    public void setMoPluginHandler(MoPluginHandler moPluginHandler) {
        this.moPluginHandler = moPluginHandler;
    }

    @StrutsParameter
    public String getAtl_token() {
        return this.atl_token;
    }

    @StrutsParameter
    public void setAtl_token(String atl_token) {
        this.atl_token = atl_token;
    }

    /**
     * Returns a new list holding each action message HTML-encoded with MoSAMLUtils.htmlEncode; the
     * successMessages field is not read.
     */
    @StrutsParameter
    public Collection<String> getSuccessMessages() {
        Collection<String> successMessages = this.getActionMessages();
        Collection<String> encodedSuccessMessages = new ArrayList<>();
        for(String message : successMessages){
            encodedSuccessMessages.add(MoSAMLUtils.htmlEncode(message));
        }
        return encodedSuccessMessages;
    }

    /**
     * Same treatment for action errors: each one is HTML-encoded into a new list built on every
     * call.
     */
    @StrutsParameter
    public Collection<String> getErrorMessages() {
        Collection<String> errorMessages = this.getActionErrors();
        Collection<String> encodedErrorMessages = new ArrayList<>();
        for(String message : errorMessages){
            encodedErrorMessages.add(MoSAMLUtils.htmlEncode(message));
        }
        return encodedErrorMessages;
    }

}
