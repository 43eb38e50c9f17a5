package com.lanvirio.sso.saml.jira;

import static com.lanvirio.sso.saml.jira.MoPluginConstants.*;

import com.atlassian.application.api.ApplicationKey;
import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.application.ApplicationAuthorizationService;
import com.atlassian.jira.application.ApplicationKeys;
import com.atlassian.jira.application.ApplicationRoleManager;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;

/**
 * Accessors that read and write SAML template, group, role and login options
 * through the plugin settings store.
 */
public class MoSAMLSettings {

    /**
     * These statics are the fallback text for the template getters and setters when the stored or
     * given value is blank. While one is null, its getter can return null and its setter saves an
     * empty string.
     */
    public static String LOGIN_TEMPLATE;
    public static String ERROR_MSG_TEMPLATE ;
    public static String LOGIN_TEMPLATE_FOR_SERVICEDESK;

    public static String LOGOUT_TEMPLATE_JIRA_SOFTWARE ;

    public static String LOGOUT_TEMPLATE_JSD ;

    private static Log LOGGER;
    private PluginSettings pluginSettings;
    private UserManager userManager;

    public void setRecipientsList(String recipientlist) {
        // A blank argument is saved as ""; any other value is saved trimmed, so " x " becomes "x".
        pluginSettings.put(RECIPIENT_LIST.getKey(), StringUtils.trimToEmpty(StringUtils.defaultIfBlank(recipientlist, "")));
    }


    public String getLastNameAttribute() {
        return StringUtils.defaultIfBlank((String) pluginSettings.get(LAST_NAME_ATTRIBUTE.getKey()), "");
    }
    public void setLastNameAttribute(String fullNameAttribute) {
        pluginSettings.put(LAST_NAME_ATTRIBUTE.getKey(), StringUtils.trimToEmpty(StringUtils.defaultIfBlank(fullNameAttribute, "")));
    }

    public Boolean getEnableLoginTemplate() {
        // BooleanUtils.toBoolean(String) returns a primitive, so a missing or unrecognised value
        // reads as false. Values such as "true", "yes", "on" or "y" read as true, in any case.
        return BooleanUtils.toBooleanDefaultIfNull(BooleanUtils.toBoolean((String) pluginSettings.get(ENABLE_LOGIN_TEMPLATE.getKey())), false);
    }
    public void setEnableLoginTemplate(Boolean enableLoginTemplate) {
        // A null argument is saved as "false", so the getter reads it back as false.
        pluginSettings.put(ENABLE_LOGIN_TEMPLATE.getKey(), BooleanUtils.toString(enableLoginTemplate, "true", "false", "false"));
    }

    public Boolean getEnableLoginTemplateForServiceDesk() {
        return BooleanUtils.toBooleanDefaultIfNull(BooleanUtils.toBoolean((String) pluginSettings.get(ENABLE_LOGIN_TEMPLATE_FOR_SERVICEDESK.getKey())), false);
    }
    public void setEnableLoginTemplateForServiceDesk(Boolean enableLoginTemplateForServiceDesk) {
        pluginSettings.put(ENABLE_LOGIN_TEMPLATE_FOR_SERVICEDESK.getKey(), BooleanUtils.toString(enableLoginTemplateForServiceDesk, "true", "false", "false"));
    }

    public String getLogoutTemplate() {
        return StringUtils.defaultIfBlank((String) pluginSettings.get(LOGOUT_TEMPLATE.getKey()), getDefaultJiraLogoutTemplate());
    }

    public void setLogoutTemplate(String logoutTemplate) {
        pluginSettings.put(LOGOUT_TEMPLATE.getKey(), StringUtils.trimToEmpty(StringUtils.defaultIfBlank(logoutTemplate, getDefaultJiraLogoutTemplate())));
    }


    public String getLoginTemplate() {
        // The simple name LOGIN_TEMPLATE here is this class's static field, which shadows the
        // statically imported constant. The settings key must therefore be qualified with
        // MoPluginConstants, while the unqualified name is the fallback text.
        return StringUtils.defaultIfBlank((String) pluginSettings.get(MoPluginConstants.LOGIN_TEMPLATE.getKey()), LOGIN_TEMPLATE);
    }
    public void setLoginTemplate(String loginTemplate) {
        pluginSettings.put(MoPluginConstants.LOGIN_TEMPLATE.getKey(), StringUtils.trimToEmpty(StringUtils.defaultIfBlank(loginTemplate, LOGIN_TEMPLATE)));
    }

    public String getLoginTemplateForServiceDesk() {
        return StringUtils.defaultIfBlank((String) pluginSettings.get(MoPluginConstants.LOGIN_TEMPLATE_FOR_SERVICEDESK.getKey()), LOGIN_TEMPLATE_FOR_SERVICEDESK);
    }
    public void setLoginTemplateForServiceDesk(String loginTemplate) {
        pluginSettings.put(MoPluginConstants.LOGIN_TEMPLATE_FOR_SERVICEDESK.getKey(), StringUtils.trimToEmpty(StringUtils.defaultIfBlank(loginTemplate, LOGIN_TEMPLATE_FOR_SERVICEDESK)));
    }

    public String getJsdLogoutTemplate() {
        return StringUtils.defaultIfBlank((String) pluginSettings.get(MoPluginConstants.LOGOUT_TEMPLATE_JSD.getKey()), LOGOUT_TEMPLATE_JSD);
    }
    public void setJsdLogoutTemplate(String jsdLogoutTemplate) {
        pluginSettings.put(MoPluginConstants.LOGOUT_TEMPLATE_JSD.getKey(), StringUtils.trimToEmpty(StringUtils.defaultIfBlank(jsdLogoutTemplate, LOGOUT_TEMPLATE_JSD)));
    }



    public String getJiraLogoutTemplate() {
        // The stored key is LOGOUT_TEMPLATE_JIRA, while the fallback is the static
        // LOGOUT_TEMPLATE_JIRA_SOFTWARE field.
        return StringUtils.defaultIfBlank((String) pluginSettings.get(LOGOUT_TEMPLATE_JIRA.getKey()), LOGOUT_TEMPLATE_JIRA_SOFTWARE);
    }

    public void setJiraLogoutTemplate(String jiraLogoutTemplate) {
        pluginSettings.put(LOGOUT_TEMPLATE_JIRA.getKey(), StringUtils.trimToEmpty(StringUtils.defaultIfBlank(jiraLogoutTemplate, LOGOUT_TEMPLATE_JIRA_SOFTWARE)));
    }

    public String getErrorMsgTemplate() {
        return StringUtils.defaultIfBlank((String) pluginSettings.get(MoPluginConstants.ERROR_MSG_TEMPLATE.getKey()), ERROR_MSG_TEMPLATE);
    }

    public void setErrorMsgTemplate(String errorMsgTemplate) {
        pluginSettings.put(MoPluginConstants.ERROR_MSG_TEMPLATE.getKey(), StringUtils.trimToEmpty(StringUtils.defaultIfBlank(errorMsgTemplate, ERROR_MSG_TEMPLATE)));
    }

    public Boolean getEnableErrorMsgTemplate() {
        return BooleanUtils.toBooleanDefaultIfNull(BooleanUtils.toBoolean((String) pluginSettings.get(ENABLE_ERRORMSG_TEMPLATE.getKey())), false);
    }

    public void setEnableErrorMsgTemplate(Boolean enableErrorMsgTemplate) {
        pluginSettings.put(ENABLE_ERRORMSG_TEMPLATE.getKey(), BooleanUtils.toString(enableErrorMsgTemplate, "true", "false", "false"));
    }


    public Boolean getEnablelogoutTemplate() {
        return BooleanUtils.toBooleanDefaultIfNull(BooleanUtils.toBoolean((String) pluginSettings.get(ENABLE_LOGOUT_TEMPLATE.getKey())), false);
    }

    public void setEnablelogoutTemplate(Boolean enablelogoutTemplate) {
        pluginSettings.put(ENABLE_LOGOUT_TEMPLATE.getKey(), BooleanUtils.toString(enablelogoutTemplate, "true", "false", "false"));
    }

    public String getRoleAttribute() {
        return StringUtils.defaultIfBlank((String) pluginSettings.get(ROLE_ATTRIBUTE.getKey()), "");
    }

    public void setRoleAttribute(String roleAttribute) {
        pluginSettings.put(ROLE_ATTRIBUTE.getKey(), StringUtils.trimToEmpty(StringUtils.defaultIfBlank(roleAttribute, "")));
    }


    /**
     * defaultString only maps null to "". A blank stored value comes back unchanged.
     */
    public String getLoginUserAttribute() {
        return StringUtils.defaultString((String) pluginSettings.get(LOGIN_USER_ATTRIBUTE.getKey()));
    }

    public void setLoginUserAttribute(String loginUserAttribute) {
        // A blank argument is saved as "username". Other values are saved without trimming.
        pluginSettings.put(LOGIN_USER_ATTRIBUTE.getKey(), StringUtils.defaultIfBlank(loginUserAttribute,"username"));
    }

    public String getIdpUserAttribute() {
        return StringUtils.defaultString((String) pluginSettings.get(IDP_USER_ATTRIBUTE_FOR_LOGIN.getKey()));
    }

    public void setIdpUserAttribute(String idpUserAttribute) {
        pluginSettings.put(IDP_USER_ATTRIBUTE_FOR_LOGIN.getKey(), StringUtils.defaultIfBlank(idpUserAttribute,""));
    }


    public String getLoginUserCrowdAttribute() {
        return StringUtils.defaultString((String) pluginSettings.get(CROWD_LOGIN_USER_ATTRIBUTE.getKey()));
    }

    public void setLoginUserCrowdAttribute(String loginUserCrowdAttribute) {
        pluginSettings.put(CROWD_LOGIN_USER_ATTRIBUTE.getKey(), StringUtils.defaultIfBlank(loginUserCrowdAttribute,""));
    }

    public void setEnableDefaultGroupsFor(String  enableDefaultGroupsFor) {
        // Only null or "" fall back to the new-users key here. A whitespace-only value is saved as
        // given, though the getter still reads it as the new-users key.
        pluginSettings.put(ENABLE_DEFAULT_GROUPS_FOR.getKey(), StringUtils.defaultIfEmpty(enableDefaultGroupsFor, ENABLE_DEFAULT_GROUPS_FOR_NEW_USERS.getKey()));
    }

    public String getEnableDefaultGroupsFor() {
        return StringUtils.defaultIfBlank((String) pluginSettings.get(ENABLE_DEFAULT_GROUPS_FOR.getKey()), ENABLE_DEFAULT_GROUPS_FOR_NEW_USERS.getKey());
    }

    /**
     * The "first" default application is the set's iteration order, so with several defaults the
     * choice follows the order the role manager returns.
     */
    public List<String> getDefaultGroupsForInitialConfiguration() {
        ApplicationRoleManager applicationRoleManager = ComponentAccessor.getComponent(ApplicationRoleManager.class);
        Set<ApplicationKey> defaultApplications = applicationRoleManager.getDefaultApplicationKeys();
        List<String> defaultGroupNames = new ArrayList<>();

        // Only the first default application is used
        ApplicationKey defaultApplicationKey;
        if (!defaultApplications.isEmpty()) {
            defaultApplicationKey = defaultApplications.iterator().next();
        } else {
            // If there is no default application, just default to first licensed application
            defaultApplicationKey = getFirstLicensedApplicationKey();
        }

        Set<Group> defaultGroups = applicationRoleManager.getDefaultGroups(defaultApplicationKey);

        for (Group defaultGroup : defaultGroups) {
            defaultGroupNames.add(defaultGroup.getName());
        }

        return defaultGroupNames;
    }

    /**
     * Licence checks go CORE, then SOFTWARE. SERVICE_DESK is returned without any check when
     * neither of those is licensed.
     */
    private ApplicationKey getFirstLicensedApplicationKey() {
        ApplicationAuthorizationService applicationAuthorizationService = ComponentAccessor.getComponent(ApplicationAuthorizationService.class);

        if (applicationAuthorizationService.isApplicationInstalledAndLicensed(ApplicationKeys.CORE)) {
            return ApplicationKeys.CORE;
        } else if (applicationAuthorizationService.isApplicationInstalledAndLicensed(ApplicationKeys.SOFTWARE)) {
            return ApplicationKeys.SOFTWARE;
        } else {
            return ApplicationKeys.SERVICE_DESK;
        }
    }

    /**
     * When nothing has been saved, the groups are worked out from the application roles on every
     * call and are not stored. The result is whatever object setDefaultGroups last put, so callers
     * must cast it.
     */
    public Object getDefaultGroups() {
        LOGGER.debug("SAML Settings get DefaultGroups Called..");
        if(this.pluginSettings.get(DEFAULT_GROUPS.getKey()) == null) {
            List<String> defaultGroups = getDefaultGroupsForInitialConfiguration();
            return defaultGroups;
        }
        return this.pluginSettings.get(DEFAULT_GROUPS.getKey());

    }

    public void setDefaultGroups(List<String> defaultGroups){
        this.pluginSettings.put(DEFAULT_GROUPS.getKey(), defaultGroups);
    }

    /**
     * The stored object is cast to HashMap unchecked. When nothing is stored, a new empty map is
     * returned, and changes to it are lost unless passed to setRoleMapping.
     */
    public HashMap<String,String> getRoleMapping() {
        Object roleMapping = this.pluginSettings.get(ROLE_MAPPING.getKey());
        if(roleMapping != null)
        {return (HashMap<String, String>) roleMapping;}
        else
        {return new HashMap<String, String>();}
    }
    public void setRoleMapping(HashMap<String,String> roleMapping){
        this.pluginSettings.put(ROLE_MAPPING.getKey(),roleMapping);
    }

    public Boolean getCreateUsersIfRoleMapped() {
        return BooleanUtils.toBooleanDefaultIfNull(BooleanUtils.toBoolean((String) pluginSettings.get(CREATE_USER_IF_ROLE_MAPPED.getKey())), false);
    }

    public void setOnTheFlyGroupMapping(Boolean createUsersIfRoleMapped) {
        pluginSettings.put(ON_THE_FLY_GROUP_MAPPING.getKey(), BooleanUtils.toString(createUsersIfRoleMapped, "true", "false", "false"));
    }
    public Boolean getOnTheFlyGroupMapping() {
        return BooleanUtils.toBooleanDefaultIfNull(BooleanUtils.toBoolean((String) pluginSettings.get(ON_THE_FLY_GROUP_MAPPING.getKey())), false);
    }

    public void setCreateNewGroups(Boolean createNewGroups) {
        pluginSettings.put(CREATE_NEW_GROUPS.getKey(), BooleanUtils.toString(createNewGroups, "true", "false", "false"));
    }

    /**
     * A blank or absent value means true, so the option is on until a "false" is saved.
     */
    public Boolean getCreateNewGroups(){
        String createNewGroups=(String)pluginSettings.get(CREATE_NEW_GROUPS.getKey());
        if (StringUtils.isBlank(createNewGroups)) {
            return true;
        }
        return BooleanUtils.toBoolean(createNewGroups);
    }

    public void setOnTheFlyAssignNewGroupsOnly(Boolean onTheFlyAssignNewGroupsOnly) {
        pluginSettings.put(ON_THE_FLY_ASSIGN_NEW_GROUPS_ONLY.getKey(), BooleanUtils.toString(onTheFlyAssignNewGroupsOnly, "true", "false", "false"));
    }

    public Boolean getOnTheFlyAssignNewGroupsOnly(){
        String onTheFlyAssignNewGroupsOnly = (String) pluginSettings.get(ON_THE_FLY_ASSIGN_NEW_GROUPS_ONLY.getKey());
        // Blank or absent reads as true, so only newly found groups are assigned until "false" is
        // saved.
        if (StringUtils.isBlank(onTheFlyAssignNewGroupsOnly)) {
            return true;
        }
        return BooleanUtils.toBoolean(onTheFlyAssignNewGroupsOnly);
    }

    /**
     * When nothing is stored, a new empty list is returned without being saved, so edits to it
     * need setOnTheFlyDoNotRemoveGroups to persist.
     */
    public Object getOnTheFlyDoNotRemoveGroups(){
        if(this.pluginSettings.get(ON_THE_FLY_DO_NOT_REMOVE_GROUPS.getKey()) != null)
        {return this.pluginSettings.get(ON_THE_FLY_DO_NOT_REMOVE_GROUPS.getKey());}
        else
        {return new ArrayList<String>();}
    }

    public void setOnTheFlyDoNotRemoveGroups(List<String> groups){this.pluginSettings.put(ON_THE_FLY_DO_NOT_REMOVE_GROUPS.getKey(),groups);}

    public void setCreateUsersIfRoleMapped(Boolean createUsersIfRoleMapped) {
        pluginSettings.put(CREATE_USER_IF_ROLE_MAPPED.getKey(), BooleanUtils.toString(createUsersIfRoleMapped, "true", "false", "false"));
    }

    public Boolean getAllowUserCreation(){
        return BooleanUtils.toBooleanDefaultIfNull(BooleanUtils.toBoolean((String) pluginSettings.get(ALLOW_USER_CREATION.getKey())), true);
    }

    public void setAllowUserCreation(Boolean allowUserCreation) {
        // A null argument is saved as "true", unlike the other flag setters, which save "false".
        pluginSettings.put(ALLOW_USER_CREATION.getKey(), BooleanUtils.toString(allowUserCreation, "true", "false", "true"));
    }

    public String getDefaultUserDirectory() {
        // Fallback order: the stored name, then the name of the user manager's default create
        // directory, then "". A blank value saved by the setter therefore reads back as the system
        // default.
        return (String) StringUtils.defaultIfBlank((String) pluginSettings.get(DEFAULT_USER_DIRECTORY.getKey()),StringUtils.defaultIfBlank(getSystemDefaultDirectory(),""));
    }

    public void setDefaultUserDirectory(String defaultUserDirectory) {
        pluginSettings.put(DEFAULT_USER_DIRECTORY.getKey(), (String) StringUtils.defaultIfBlank(defaultUserDirectory,""));
    }

    /**
     * Returns null when the user manager has no default create directory.
     */
    public String getSystemDefaultDirectory(){
        Optional<Directory> dir=userManager.getDefaultCreateDirectory();
        if (dir.isPresent()) {
            return dir.get().getName();
        }
        return null;
    }


    public Boolean getForceAuthentication() {
        return BooleanUtils.toBooleanDefaultIfNull(BooleanUtils.toBoolean((String) pluginSettings.get(FORCE_AUTHENTICATION.getKey())), true);
    }
    public void setForceAuthentication(Boolean forceAuthentication) {
        // A null argument is saved as "false", which the getter reads as false.
        pluginSettings.put(FORCE_AUTHENTICATION.getKey(), BooleanUtils.toString(forceAuthentication, "true", "false", "false"));
    }

    public Boolean getKeepExistingUserRoles() {
        String keepExistingUserRoles=(String)pluginSettings.get(KEEP_EXISTING_USER_ROLES.getKey());
        // Unlike the two options above, a blank value here means false.
        if (StringUtils.isBlank(keepExistingUserRoles)) {
            return false;
        }
        return BooleanUtils.toBoolean(keepExistingUserRoles);
    }
    public void setKeepExistingUserRoles(Boolean keepExistingUserRoles) {
        pluginSettings.put(KEEP_EXISTING_USER_ROLES.getKey(), BooleanUtils.toString(keepExistingUserRoles, "true", "false", "false"));
    }

    /**
     * Requests are signed by default: only a stored value that does not read as true turns signing
     * off.
     */
    public Boolean getSignedRequest() {
        String signedRequestStr = (String) pluginSettings.get(SIGNED_REQUEST.getKey());
        if (StringUtils.isBlank(signedRequestStr)) {
            return true;
        }
        return BooleanUtils.toBoolean(signedRequestStr);
    }

    public void setSignedRequest(Boolean signedRequest) {
        pluginSettings.put(SIGNED_REQUEST.getKey(), BooleanUtils.toString(signedRequest, "true", "false", "false"));
    }

    public Boolean getDefaultLoginDisabled() {
        return BooleanUtils.toBooleanDefaultIfNull(BooleanUtils.toBoolean((String) pluginSettings.get(DISABLE_DEFAULT_LOGIN.getKey())), false);
    }
    public void setDefaultLoginDisabled(Boolean defaultLoginDisabled) {
        pluginSettings.put(DISABLE_DEFAULT_LOGIN.getKey(), BooleanUtils.toString(defaultLoginDisabled, "true", "false", "false"));
    }

    public Boolean getDisableAnonymousAccess() {
        return BooleanUtils.toBooleanDefaultIfNull(BooleanUtils.toBoolean((String) pluginSettings.get(DISABLE_ANONYMOUS_ACCESS.getKey())), false);
    }
    public void setDisableAnonymousAccess(Boolean disableAnonymousAccess) {
        pluginSettings.put(DISABLE_ANONYMOUS_ACCESS.getKey(), BooleanUtils.toString(disableAnonymousAccess, "true", "false", "false"));
    }


    public Boolean getRegexPatternEnabled() {
        return BooleanUtils.toBooleanDefaultIfNull(BooleanUtils.toBoolean((String) pluginSettings.get(ENABLE_REGEX_PATTERN.getKey())), false);
    }

    public void setRegexPatternEnabled(Boolean regexPatternEnabled) {
        pluginSettings.put(ENABLE_REGEX_PATTERN.getKey(), BooleanUtils.toString(regexPatternEnabled, "true", "false", "false"));
    }

    public Boolean getFallbackOptionEnabled() {
        return BooleanUtils.toBooleanDefaultIfNull(BooleanUtils.toBoolean((String) pluginSettings.get(ENABLE_FALLBACK_OPTION.getKey())), false);
    }

    public void setFallbackOptionEnabled(Boolean fallbackOptionEnabled) {
        pluginSettings.put(ENABLE_FALLBACK_OPTION.getKey(), BooleanUtils.toString(fallbackOptionEnabled, "true", "false", "false"));
    }

    public String getRegexPattern() {
        return StringUtils.defaultIfBlank((String) pluginSettings.get(REGEX_PATTERN.getKey()), "");
    }

}
