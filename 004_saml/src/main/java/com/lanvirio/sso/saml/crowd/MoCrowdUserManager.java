/*
 * Creates and updates users in Crowd directories from the attributes of a SAML response, as an IdP
 * configuration directs. updateUser and createNewUser read the name, custom and role attributes
 * from the response and write them through DirectoryManager. They then sync group membership in
 * one of two ways: by a configured role mapping (getListOfMappedGroupsToAssign), or on the fly
 * (onTheFlyGroupAssignment), which can filter IdP group names, rewrite them with a regex and
 * create missing groups. createNewUser picks its target directory with getApplicationDirectory,
 * which matches the relay-state URL against the known applications before falling back to a
 * configured default directory. Errors other than MoSAMLException are logged and rethrown wrapped
 * as MoSAMLException with code UNKNOWN.
 */
package com.lanvirio.sso.saml.crowd;

import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.crowd.embedded.api.OperationType;
import com.atlassian.crowd.embedded.api.PasswordCredential;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.crowd.exception.DirectoryNotFoundException;
import com.atlassian.crowd.manager.application.ApplicationManager;
import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.crowd.model.application.Application;
import com.atlassian.crowd.model.application.Applications;
import com.atlassian.crowd.model.group.GroupTemplate;
import com.atlassian.crowd.model.user.UserTemplate;
import com.atlassian.crowd.search.EntityDescriptor;
import com.atlassian.crowd.search.builder.QueryBuilder;
import com.atlassian.crowd.search.builder.Restriction;
import com.atlassian.crowd.search.query.entity.EntityQuery;
import com.atlassian.crowd.search.query.entity.restriction.constants.GroupTermKeys;
import com.atlassian.crowd.search.query.membership.MembershipQuery;
import com.atlassian.crowd.service.UserService;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.lanvirio.sso.saml.MoSAMLException;
import com.lanvirio.sso.saml.MoSAMLResponse;
import com.lanvirio.sso.saml.dto.MoIDPConfig;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.inject.Named;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;

@Scanned
@Named
public class MoCrowdUserManager {

    /**
     * Static so that the static regex helpers getGroupNameFromRegexMethod and
     * formStringAccordingToGroupname can log as well.
     */
    private static Log LOGGER = LogFactory.getLog(MoCrowdUserManager.class);

    private MoSAMLSettings settings;

    @ComponentImport
    private ApplicationManager applicationManager;

    @ComponentImport
    private UserService userService;

    @ComponentImport
    private CrowdService crowdService;

    @ComponentImport
    private DirectoryManager directoryManager;


    /**
     * Every collaborator must be non-null, because the methods below call them without null
     * checks.
     */
    @Autowired
    public MoCrowdUserManager(MoSAMLSettings settings,
                              UserService userService,
                              CrowdService crowdService,
                              DirectoryManager directoryManager,
                              ApplicationManager applicationManager) {
        this.settings = settings;
        this.userService = userService;
        this.crowdService = crowdService;
        this.directoryManager = directoryManager;
        this.applicationManager = applicationManager;
    }

    /**
     * Returns a UserTemplate copied from ssouser, with the name fields changed only when existing
     * attributes are not kept. All writes go to the user's own directory, not to the one
     * getApplicationDirectory would pick. Group sync runs first, then the "allUsers" default-group
     * step, which runs whatever the keep-roles flag says.
     */
    public UserTemplate updateUser(User ssouser, String email, MoSAMLResponse samlResponse, MoIDPConfig idpConfig) {
        try {
            LOGGER.debug("Executing user update process");
            String username = ssouser.getName();
            // Null when the response lacks the role attribute; the mapped list is then empty, and
            // onTheFlyGroupAssignment treats null as no roles.
            String[] roleValues = (String[]) samlResponse.getAttributes()
                    .get(idpConfig.getRoleAttribute());
            HashMap<String, String> roleMapping = idpConfig.getRoleMapping();
            // Computed for both branches but read only in the role-mapping branch below.
            ArrayList<String> groupsToAssign = getListOfMappedGroupsToAssign(roleValues, ssouser.getName(), idpConfig);
            UserTemplate userTemplate = new UserTemplate(ssouser);
            long directoryId = userTemplate.getDirectoryId();
            Group groupName=null;

            // Getting diretory details
            Directory directoryObjects = directoryManager.findDirectoryById(directoryId);

            if (!idpConfig.getKeepExistingUserAttributes()) {
                // Updating user attributes - Full Name, First Name and Last Name.
                LOGGER.debug("Updating profile of the user : "+ssouser.toString());
                String firstName = "";
                String lastName = "";
                String fullName = "";
                // A name attribute is taken only when it has exactly one value; absent or
                // multi-valued attributes leave the empty string.
                if (samlResponse.getAttributes().get(idpConfig.getFirstNameAttribute()) != null && samlResponse.getAttributes().get(idpConfig.getFirstNameAttribute()).length == 1) {
                    firstName = samlResponse.getAttributes().get(idpConfig.getFirstNameAttribute())[0];
                }
                if (samlResponse.getAttributes().get(idpConfig.getLastNameAttribute()) != null && samlResponse.getAttributes().get(idpConfig.getLastNameAttribute()).length == 1) {
                    lastName = samlResponse.getAttributes().get(idpConfig.getLastNameAttribute())[0];
                }

                if (samlResponse.getAttributes().get(idpConfig.getFullNameAttribute()) != null && samlResponse.getAttributes().get(idpConfig.getFullNameAttribute()).length == 1) {
                    fullName = samlResponse.getAttributes().get(idpConfig.getFullNameAttribute())[0];
                } else {
                    // Example: first "Ada", last "Lovelace" gives "Ada Lovelace"; when both are
                    // missing the display name becomes a single space.
                    fullName = firstName + " " + lastName;
                }
                LOGGER.debug("username : " + username + " email : " + email + "First Name : " + firstName + "Last Name : " + lastName +" Full Name : "+ fullName);
                userTemplate.setFirstName(firstName);
                userTemplate.setLastName(lastName);
                userTemplate.setDisplayName(fullName);
                // Writes all three name fields, so an attribute missing from the response
                // overwrites a stored name with an empty string.
                directoryManager.updateUser(directoryId, userTemplate);

                //Updating additional user attributes
                Map<String, Set<String>> custumAttributes = getCustomAttributes(samlResponse, idpConfig);
                // getCustomAttributes returns a map that holds only mapped attributes whose first
                // value is non-empty.
                if(custumAttributes!=null) {
                    LOGGER.debug("Updating additinal user information :  "+custumAttributes.toString());
                    directoryManager.storeUserAttributes(directoryId, username, custumAttributes);
                }
            }
            // Updating user groups
            if (idpConfig.getOnTheFlyGroupCreation()) {
                // Keeping existing roles skips the sync here; the "allUsers" default-group step further down still runs.
                if (!idpConfig.getKeepExistingUserRoles()) {
                    // Read before onTheFlyGroupAssignment, which may remove the user from these
                    // very groups.
                    ArrayList<String> groups=getAllGroupsOfUser(username);
                    onTheFlyGroupAssignment(roleValues, username, idpConfig, directoryId, groups);
                }
            } else {
                // Mapping sync runs only when roles are not kept, a role attribute is configured
                // and the mapping is non-empty; admins are then skipped entirely.
                if (!idpConfig.getKeepExistingUserRoles() && (StringUtils.isNotEmpty(idpConfig.getRoleAttribute()) && !roleMapping.isEmpty())) {
                    if (userService.isAdmin(username)) {
                        LOGGER.debug("Member of administrator group");
                    } else {
                        LOGGER.debug("Not a Member of administrator group");
                        ArrayList<String> groups=getAllGroupsOfUser(username);
                        // Example: mapping {"jira-users":"dev;qa", "wiki-users":"doc"} with roles
                        // ["dev"] gives groupsToAssign ["jira-users"]; the user is removed from
                        // "wiki-users", and any group that is not a mapping key stays.
                        for(String group : groups) {
                            try {
                                // Only groups that are keys of roleMapping with a non-empty value
                                // and that are not in groupsToAssign are removed. Other groups
                                // stay, and each failure is logged so the loop continues.
                                if (userService.isUserInGroup(username, group) && StringUtils.isNotEmpty(roleMapping.get(group)) && !groupsToAssign.contains(group)) {
                                    directoryManager.removeUserFromGroup(directoryId, username, group);
                                }
                            }catch (Exception e){
                                LOGGER.error("Cannot remove group "+group+":"+e);
                            }
                        }
                        if (!groupsToAssign.isEmpty()) {
                            for (String newGroups : groupsToAssign) {
                                // Adds only groups the user is not yet in and that exist in the
                                // user's directory. An addUserToGroup failure here is not caught
                                // locally, so it aborts the rest of the update, including default
                                // groups.
                                if (!userService.isUserInGroup(username, newGroups) && isDirectoryGroup(newGroups, directoryId)) {
                                    LOGGER.debug("Assigning group : "+newGroups+"to user :"+username);
                                    directoryManager.addUserToGroup(directoryId, username, newGroups);
                                }
                            }
                        }
                    }

                } else {
                    LOGGER.debug("KeepExistingUserRoles checked.");
                }
            }
            // The setting is compared ignoring case, so "ALLUSERS" also enables this step for
            // every login that reaches it.
            if (StringUtils.equalsIgnoreCase(idpConfig.getEnableDefaultGroupsFor(),"allUsers")) {
                try{
                    // A null default-group list throws here and lands in the outer catch, which
                    // logs it without failing the update.
                    ArrayList<String> defaultgroupsToAssign = new ArrayList<>(idpConfig.getDefaultGroups());

                    for (String group : defaultgroupsToAssign) {
                        if (isDirectoryGroup(group, directoryObjects.getId())) {

                            LOGGER.debug("Assigning default group:  "+group+" to user : "+username);
                            try {
                                // A failure such as an existing membership is logged and the loop
                                // moves on to the next default group.
                                directoryManager.addUserToGroup(directoryObjects.getId(), username, group);
                            }catch (Exception e){
                                LOGGER.error("Error occurred. User already exist in group/user not found",e);
                            }
                        }}
                }catch(Exception e){
                    LOGGER.error("An error occurred while adding user to group",e);
                }
            }
            return userTemplate;
        } catch(MoSAMLException e){
            LOGGER.error(e.getMessage()+e);
            throw e;
        } catch (Throwable e) {
            LOGGER.error("An error occurred while updating the user infromation."+e);
            throw new MoSAMLException(e, MoSAMLException.SAMLErrorCode.UNKNOWN);
        }
    }

    /**
     * Rereads the user by name instead of using the passed object, so the write starts from the
     * stored state with only the active flag changed, in the user's own directory.
     */
    public void reactivateUser(User crowdUser){
        try{
            LOGGER.debug("reactivateUser : "+crowdUser.getName());
            UserTemplate user = new UserTemplate(crowdService.getUser(crowdUser.getName()));
            long directoryId=user.getDirectoryId();
            user.setActive(true);
            directoryManager.updateUser(directoryId, user);
        } catch (Throwable e) {
            LOGGER.error("An error occurred while updating the user infromation."+e);
            throw new MoSAMLException(e, MoSAMLException.SAMLErrorCode.UNKNOWN);
        }
    }

    /**
     * startingWith("") matches every group name, and the Integer.MAX_VALUE limit means the result
     * is not capped.
     */
    public ArrayList<String> getAllGroups(){
        EntityQuery<Group> query = QueryBuilder.queryFor(Group.class, EntityDescriptor.group())
                .with(Restriction.on(GroupTermKeys.NAME ).startingWith(""))
                .returningAtMost(Integer.MAX_VALUE);
        LOGGER.debug("query =  "+query);
        ArrayList<String> existingGroups=new ArrayList<>();
        Iterable<Group> groups = crowdService.search(query);
        LOGGER.debug("groups =  "+groups);
        existingGroups=new ArrayList<>();
        for(Group groupObject: groups){
            existingGroups.add(groupObject.getName());
        }
        return existingGroups;
    }

    /**
     * Returns the names of the groups that list the given user name as a member, with no result
     * cap.
     */
    public ArrayList<String> getAllGroupsOfUser(String username){
        MembershipQuery<Group> query = QueryBuilder.queryFor(Group.class, EntityDescriptor.group())
                .parentsOf(EntityDescriptor.user()).withName(username)
                .returningAtMost(Integer.MAX_VALUE);
        LOGGER.debug("query =  "+query);
        ArrayList<String> existingGroups=new ArrayList<>();
        Iterable<Group> groups = crowdService.search(query);
        existingGroups=new ArrayList<>();
        for(Group groupObject: groups){
            existingGroups.add(groupObject.getName());
        }
        return existingGroups;
    }
    /**
     * A group counts as present when the lookup returns without an exception; any exception, not
     * only not-found, yields FALSE and is logged at error level.
     */
    public Boolean isDirectoryGroup(String groupName,Long directoryId){
        try {
            directoryManager.findGroupByName(directoryId,groupName);
            return Boolean.TRUE;
        }catch (Exception groupNotFound){
            LOGGER.error("Group: "+ groupName+" is not a member of directory : " + directoryId);
            return Boolean.FALSE;
        }
    }

    /**
     * Builds a user in the directory chosen from the relay state, with a random password, then
     * assigns default and role groups. In role-gated mode, when no mapped group matches, the
     * template is returned but addUser is never called.
     */
    public UserTemplate createNewUser(String userName, String email, MoSAMLResponse samlResponse, MoIDPConfig idpConfig){
        try {

            LOGGER.info("Creating new user.");
            String firstName = "";
            String lastName = "";
            String fullName = "";
            if (samlResponse.getAttributes().get(idpConfig.getFirstNameAttribute()) != null && samlResponse.getAttributes().get(idpConfig.getFirstNameAttribute()).length == 1) {
                firstName = samlResponse.getAttributes().get(idpConfig.getFirstNameAttribute())[0];
            }
            if (samlResponse.getAttributes().get(idpConfig.getLastNameAttribute()) != null && samlResponse.getAttributes().get(idpConfig.getLastNameAttribute()).length == 1) {
                lastName = samlResponse.getAttributes().get(idpConfig.getLastNameAttribute())[0];
            }

            if (samlResponse.getAttributes().get(idpConfig.getFullNameAttribute()) != null && samlResponse.getAttributes().get(idpConfig.getFullNameAttribute()).length == 1) {
                fullName = samlResponse.getAttributes().get(idpConfig.getFullNameAttribute())[0];
            } else {
                fullName = firstName + " " + lastName;
            }

            String[] roleValues = (String[]) samlResponse.getAttributes()
                    .get(idpConfig.getRoleAttribute());

            // Setting User information
            UserTemplate newUser=null;
            Directory directoryObjects = getApplicationDirectory(idpConfig,samlResponse.getRelayStateURL());
            // The directory id and the name are passed here and set again below with the same
            // values.
            UserTemplate user = new UserTemplate(userName, directoryObjects.getId());
            user.setActive(true);
            user.setEmailAddress(email);
            user.setDirectoryId(directoryObjects.getId());
            user.setFirstName(firstName);
            user.setLastName(lastName);
            user.setDisplayName(fullName);
            user.setName(userName);

            // The password is an 18-character random string from getRandomPassword, which gives
            // the SSO-created account a credential the user is not told.
            PasswordCredential passwordCredential = new PasswordCredential(getRandomPassword(), true);
            Group groupName=null;
            ArrayList<String> defaultGroupsToAssign = new ArrayList<>();
            // New users get the default groups under either "newUsers" or "allUsers", compared
            // ignoring case.
            if(StringUtils.equalsIgnoreCase(idpConfig.getEnableDefaultGroupsFor(),"newUsers")||StringUtils.equalsIgnoreCase(idpConfig.getEnableDefaultGroupsFor(),"allUsers")){
                defaultGroupsToAssign.addAll(idpConfig.getDefaultGroups());
            }
            if (idpConfig.getOnTheFlyGroupCreation()) {
                // In on-the-fly mode the user is created with no role check, and custom attributes
                // are stored even when the map is empty.
                directoryManager.addUser(directoryObjects.getId(), user, passwordCredential);
                //Updating additional user attributes
                Map<String, Set<String>> custumAttributes = getCustomAttributes(samlResponse, idpConfig);
                directoryManager.storeUserAttributes(directoryObjects.getId(),userName,custumAttributes);

                // Read right after creation and before the default groups are added, so the
                // removal pass in onTheFlyGroupAssignment never sees, and never removes, those
                // default groups.
                ArrayList<String> existingUserGroups = getAllGroupsOfUser(userName);
                for (String group : defaultGroupsToAssign) {
                        if (isDirectoryGroup(group, directoryObjects.getId())) {

                            LOGGER.debug("Assigning default group:  "+group+" to user : "+userName);
                            try {
                                directoryManager.addUserToGroup(directoryObjects.getId(), userName, group);
                            }catch(Exception e){
                                LOGGER.error("Exception while assigning group to user.");
                            }
                        }
                    }
                onTheFlyGroupAssignment(roleValues, userName, idpConfig, directoryObjects.getId(), existingUserGroups);
                return user;

            } else {
                // Null only when an exception happened inside the mapping lookup; with role gating
                // on, the size() call below would then throw and the creation would be wrapped as
                // an error.
                ArrayList<String> groupsToAssign = getListOfMappedGroupsToAssign(roleValues, userName, idpConfig);
                // Parsed as (gated && size > 0) || !gated. Example: gating on and no role matching
                // any mapping gives size 0, so the user is not created and the else-if branch
                // returns the bare template.
                if(idpConfig.getCreateUsersIfRoleMapped() &&  groupsToAssign.size()>0 ||  !idpConfig.getCreateUsersIfRoleMapped()){
                    directoryManager.addUser(directoryObjects.getId(), user, passwordCredential);
                    //Updating additional user attributes
                    Map<String, Set<String>> custumAttributes = getCustomAttributes(samlResponse, idpConfig);
                    directoryManager.storeUserAttributes(directoryObjects.getId(),userName,custumAttributes);

                    LOGGER.debug("Roles found. Creating user with Username: "+userName+", Email: "+email+", Name:"+fullName);
                    // Each group failure is logged at debug level; the outer catch keeps any other
                    // failure from undoing the user already added.
                    try {
                        for(String group: defaultGroupsToAssign) {
                            if (isDirectoryGroup(group, directoryObjects.getId())) {

                                LOGGER.debug("Assigning default group:  "+group+" to user : "+userName);
                                try {
                                    directoryManager.addUserToGroup(directoryObjects.getId(), userName, group);
                                }catch(Exception e){
                                    LOGGER.debug("Exception while assigning group to user.");
                                }
                            }
                        }
                        LOGGER.debug("Mapped Group(s) is assigning to the created user ");
                        for(String group: groupsToAssign){
                            if(isDirectoryGroup(group, directoryObjects.getId())){
                                LOGGER.debug("Assigning mapped group :"+group+ "to user = "+userName);
                                try {
                                    directoryManager.addUserToGroup(directoryObjects.getId(), userName, group);
                                }catch (Exception e){
                                    LOGGER.debug("Exception while assigning group to user.");
                                }
                            }
                        }
                    }catch(Exception e){
                        LOGGER.error("An exception occurs while creating new users",e);
                    }
                    return user;
                }else if(idpConfig.getCreateUsersIfRoleMapped()){
                    return user;
                }
            }
        } catch(MoSAMLException e){
            LOGGER.error(e.getMessage()+e);
            throw e;
        } catch (Throwable e) {
            LOGGER.error("An error occurred while creating new user."+e);
            throw new MoSAMLException(e, MoSAMLException.SAMLErrorCode.UNKNOWN);
        }
        return null;
    }

    /**
     * Runs in this order: optionally remove current memberships, turn the IdP role values into
     * group names (filter, then regex), optionally create those groups, then add the user to each.
     * Memberships removed in the first step are restored when the name is still in the IdP list.
     */
    public void onTheFlyGroupAssignment(String[] roleValues, String username, MoIDPConfig idpConfig, long directoryId, ArrayList<String> existingUserGroups) {

        // Copied into a new list, so a null configured list throws here before any change.
        ArrayList<String> doNotRemoveFromGroups = new ArrayList<>(idpConfig.getOnTheFlyDoNotRemoveGroups());
        // Unless only new groups are assigned, the user leaves every listed group except
        // "crowd-administrators" and the do-not-remove list.
        if(!idpConfig.getOnTheFlyAssignNewGroupsOnly()) {
            try{
                for(String group : existingUserGroups){
                    // "crowd-administrators" and the do-not-remove list are never removed here.
                    // A failed removal is logged and the loop continues with the next group.
                    if(!(doNotRemoveFromGroups.contains(group))&&(!StringUtils.equals(group, "crowd-administrators"))){
                        try{
                            directoryManager.removeUserFromGroup(directoryId,username,group);
                        }catch(Exception e){
                            LOGGER.error("Cannot remove group "+group+":"+e);
                        }
                        }
                    }
            }catch(Exception e){
                LOGGER.debug("Cannot remove groups:"+e);
            }
        }
        LOGGER.debug("role values is="+roleValues);
        // Null roles become an empty array, so no group is added, although removal has already
        // run.
        if (roleValues == null) roleValues = new String[0];
        List<String> onTheFlyGroupList=new ArrayList<>();
        // "None" is matched case-sensitively here, while onTheFlyFilterIDPGroups matches ignoring
        // case and returns an empty list for any option it does not know, so an unknown option
        // drops every IdP group.
        if (!StringUtils.equals(idpConfig.getOnTheFlyFilterIDPGroupsOption(),"None")) {
            onTheFlyGroupList= onTheFlyFilterIDPGroups(Arrays.asList(roleValues), idpConfig);
            LOGGER.debug("IDP group list after applying filter :" + onTheFlyGroupList.toString());
        }else {
            // Arrays.asList gives a fixed-size list, but set() is allowed on it, so the in-place
            // regex rewrite below works for both branches.
            onTheFlyGroupList=Arrays.asList(roleValues);
            LOGGER.debug(" group list on the fly="+onTheFlyGroupList);
        }
        if (idpConfig.getGroupRegexPatternEnabled()){
            LOGGER.debug("Applying regex on incoming groups");
            String regexp=idpConfig.getRegexPatternForGroup();
            // Escaped for JavaScript before use; a value such as "$1$2" contains nothing that
            // escaping changes and passes through as it is.
            String regexg= StringEscapeUtils.escapeJavaScript(idpConfig.getRegexGroups());
            LOGGER.debug("Applying regex on idp groups "+regexg+" "+regexp);
            LOGGER.debug("ont the fly group list="+onTheFlyGroupList.size());
            for(int i=0;i<onTheFlyGroupList.size();i++){
                // Each name is replaced in place; a name the pattern does not match stays as it
                // was.
                onTheFlyGroupList.set(i,getGroupNameFromRegexMethod(regexp,regexg,onTheFlyGroupList.get(i)));
            }
            LOGGER.debug("Group list value after applying OTF regex : "+onTheFlyGroupList);
        }
        if(idpConfig.getCreateNewGroups()){
            ArrayList<GroupTemplate> newGroups=new ArrayList<>();
            List<String> newGroupsToAdd=onTheFlyGroupList;
            for(String newGroup : newGroupsToAdd){
                // Templates are built for every name, including groups that already exist.
                newGroups.add(new GroupTemplate(newGroup,directoryId));
            }
            try{
                // A failed creation is logged, and each addition below is tried on its own, as in
                // the else branch.
                directoryManager.addAllGroups(directoryId,newGroups,false);
                LOGGER.debug("New Groups created:"+newGroups);
            }catch(Exception e){
                LOGGER.error("New Groups not created:"+e);
            }
            for(String newGroup:newGroupsToAdd) {
                try{
                    // The direct-membership check avoids a second add; a group that does not exist
                    // throws, is logged, and the loop goes on.
                    if (!directoryManager.isUserDirectGroupMember(directoryId, username, newGroup)) {
                            directoryManager.addUserToGroup(directoryId, username, newGroup);
                    }
                }catch(Exception e){
                    LOGGER.error("Group not assigned:"+newGroup+" "+e);
                }
            }
        }else {
            // Without group creation the user can join only groups that already exist in the
            // directory; failures are logged at debug level only.
            List<String> groups=onTheFlyGroupList;
            for(String group : groups){
                try{
                    if(!directoryManager.isUserDirectGroupMember(directoryId,username,group)) {
                        directoryManager.addUserToGroup(directoryId, username, group);
                    }
                }catch (Exception e){
                    LOGGER.debug("Group not found exception:"+e);
                }
            }
        }
    }

    /**
     * Strips double quotes from each name before testing it and in the kept value; unknown option
     * values return an empty list. Example: "\"jira-dev\"" with option "Starts with" and key
     * "jira" yields "jira-dev".
     */
    private List<String> onTheFlyFilterIDPGroups(List<String> idpGroups, MoIDPConfig idpConfig) {
        LOGGER.debug("idp groups under onTheFlyFilterIDPGroups option : "+idpGroups );
        List<String> filteredGroups = new ArrayList<>();
        LOGGER.debug("Filtering IDP groups using filter type :" + idpConfig.getOnTheFlyFilterIDPGroupsOption() + ", and filter key :" + idpConfig.getOnTheFlyFilterIDPGroupsKey());
        if (StringUtils.equalsIgnoreCase(idpConfig.getOnTheFlyFilterIDPGroupsOption(),"Starts with")) {
            LOGGER.debug("Starts with");
            for (String group : idpGroups) {
                // Only this option also trims the name for the test, but the kept value is
                // untrimmed, so surrounding spaces survive into the group name.
                if (StringUtils.startsWith(group.replace("\"", "").trim(), idpConfig.getOnTheFlyFilterIDPGroupsKey())) {
                    filteredGroups.add(group.replace("\"", ""));
                }
            }
        } else if (StringUtils.equalsIgnoreCase(idpConfig.getOnTheFlyFilterIDPGroupsOption(),"Contains")) {
            LOGGER.debug("Contains");
            for (String group : idpGroups) {
                if (StringUtils.contains(group.replace("\"", ""), idpConfig.getOnTheFlyFilterIDPGroupsKey())) {
                    filteredGroups.add(group.replace("\"", ""));
                }
            }
        } else if (StringUtils.equalsIgnoreCase(idpConfig.getOnTheFlyFilterIDPGroupsOption(),"Regex")) {
            LOGGER.debug("Regex");
            // An invalid pattern throws outside the per-group try, so the exception reaches the
            // caller. find() matches anywhere in the name, so an empty key keeps every group.
            Pattern pattern = Pattern.compile(StringUtils.trimToEmpty(idpConfig.getOnTheFlyFilterIDPGroupsKey()));
            for (String groupName : idpGroups) {
                Matcher matcher = pattern.matcher(groupName.replace("\"", ""));
                try {
                    if(matcher.find()){
                        filteredGroups.add(groupName.replace("\"", ""));
                    }

                } catch (Exception e) {
                    LOGGER.error("error occurred..." ,e);
                }
            }
        }
        return filteredGroups;
    }

    /**
     * Mapping keys are Crowd group names and values are semicolon-separated IdP role values,
     * matched exactly and case-sensitively. A key is added once per matching configured value, so
     * "dev;qa" with roles ["dev","qa"] adds the key twice.
     */
    public ArrayList<String> getListOfMappedGroupsToAssign(String[] roleValues, String username, MoIDPConfig idpConfig) {
        try {
            ArrayList <String> groupsToAssign=new ArrayList <String>();
            if (roleValues != null && roleValues.length > 0) {
                HashMap<String, String> roleMapping = idpConfig.getRoleMapping();

                for (Iterator<String> it = roleMapping.keySet().iterator(); it.hasNext();) {
                    String key = it.next();
                    String value = (String) roleMapping.get(key);
                    // StringUtils.split drops empty tokens ("dev;;qa" gives ["dev","qa"]) and
                    // returns null for a null value; the resulting exception makes the method
                    // return null.
                    String[] groupNamesConfigured = StringUtils.split(value, ";");
                    for (int i = 0; i < groupNamesConfigured.length; i++) {
                        String groupValue = groupNamesConfigured[i];
                        if (Arrays.asList(roleValues).contains(groupValue)) {
                            try {
                                groupsToAssign.add(key);
                            } catch (Exception e) {
                            }
                        }
                    }
                }
            }

            return groupsToAssign;
        } catch (Exception e) {
            LOGGER.error("An error occurred while getting mapped groups ", e);
            return null;
        }
    }
    /**
     * Builds 18 characters drawn from the 36-character alphabet using SecureRandom.
     */
    public String getRandomPassword() {
        String SALTCHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890";
        StringBuilder salt = new StringBuilder();
        Random rnd = new SecureRandom();
        while (salt.length() < 18) {
            // nextFloat is in [0,1), so the index stays in 0..35; for example 0.5 * 36 = 18
            // selects 'S'.
            int index = (int) (rnd.nextFloat() * SALTCHARS.length());
            salt.append(SALTCHARS.charAt(index));
        }
        String saltStr = salt.toString();
        return saltStr;
    }

    /**
     * Keys are Crowd user attribute names and values are SAML attribute names; only the first
     * value of each SAML attribute is used, stored as a one-element set.
     */
    public Map<String,Set<String>>getCustomAttributes(MoSAMLResponse samlResponse,MoIDPConfig idpConfig){
        Map<String,String>customAttributeMapping = idpConfig.getCustomAttributeMapping();
        Map<String,Set<String>> custumAttributes = new HashMap<>();
        String userProperty = "";
        for(String userAttributes : customAttributeMapping.keySet()){
            Set<String> custumAttrValues= new HashSet<String>();
            try {
                // A missing attribute or an empty value array throws; the catch turns that into
                // "", and the key is then left out of the result.
                userProperty = (String) samlResponse.getAttributes().get(customAttributeMapping.get(userAttributes))[0];
            }catch(Exception e){
               userProperty = "";
            }
            if (StringUtils.isNotEmpty(userProperty)) {
                custumAttrValues.add(userProperty);
                custumAttributes.put(userAttributes, custumAttrValues);
            }
        }
        return custumAttributes;
    }

    /**
     * Returns the name unchanged when the pattern does not match. With capturing groups, it builds
     * the name from the group references in regexGroups; otherwise it uses the whole match.
     * Example: "^jira-(\w+)$" with "$1" turns "jira-dev" into "dev". The pattern is compiled again
     * on every call.
     */
    public static String getGroupNameFromRegexMethod(String regexPatternForGroup, String regexGroups, String groupName) {

        LOGGER.debug("regex pattern for group="+regexPatternForGroup+" regex groups"+regexGroups+" group name="+groupName);
        Pattern pattern = Pattern.compile(StringUtils.trimToEmpty(regexPatternForGroup));
        LOGGER.debug("pattern is ="+pattern);
        Matcher matcher = pattern.matcher(groupName);
        if (matcher.find()) {
            if(matcher.groupCount()>0){
                groupName = formStringAccordingToGroupname(matcher, StringUtils.trimToEmpty(regexGroups));
            }
            else{
                groupName = matcher.group();
            }
        }
        return groupName;
    }

    /**
     * This function form the string according to groupname and replaceWith parameter.
     * regexGroups and replaceWith are required to form groupname.
     * regexGroups is contains value like "$1", then replace GroupName with matcher.group("1").
     * @param matcher contains the matcher value
     * @param replaceWith replacing group name with the asserted attributes name
     * @return resultant groupname
     */
    public static String formStringAccordingToGroupname(Matcher matcher, String replaceWith) {
        LOGGER.info("forming String According To Groupname and replaceWith");
        StringBuffer groupname = new StringBuffer("");
        try {
            // Splitting on '$' drops empty tokens, so "$1$2" gives ["1","2"] and the groups are
            // joined with no separator: "(\w+)-(\w+)" on "eng-dev" gives "engdev". A non-numeric
            // token or an out-of-range group ends the loop, and only the part built so far is
            // returned.
            final String[] groupPositions = StringUtils.split(replaceWith, '$');
            for (final String position : groupPositions) {
                LOGGER.info("position " + position);
                // A group that took no part in the match returns null, and the buffer then appends
                // the text "null".
                groupname.append(matcher.group(Integer.parseInt(position.trim())));
            }
        } catch (Exception e) {
            LOGGER.error("An error occurred while applying regex on groupname. Kindly check Regex configuration.", e);
        }
        return groupname.toString();
    }
    public MoSAMLSettings getSettings() {
        return settings;
    }

    public void setSettings(MoSAMLSettings settings) {
        this.settings = settings;
    }

    public UserService getUserService() {
        return userService;
    }

    public void setUserService(UserService userService) {
        this.userService = userService;
    }

    public CrowdService getCrowdService() {
        return crowdService;
    }

    public void setCrowdService(CrowdService crowdService) {
        this.crowdService = crowdService;
    }

    public DirectoryManager getDirectoryManager() {
        return directoryManager;
    }

    /**
     * Setters replace the collaborators used by every later call on this shared instance.
     */
    public void setDirectoryManager(DirectoryManager directoryManager) {
        this.directoryManager = directoryManager;
    }

    /**
     * Scans all applications and matches one when the relay state contains its "applicationURL"
     * attribute, that URL contains the relay state, or the text of its remote addresses contains
     * the relay state. It returns the first active directory of the first matching application
     * that allows CREATE_USER, so the order from findAll decides ties.
     */
    public Directory getApplicationDirectory(MoIDPConfig idpConfig,String relayState) throws  DirectoryNotFoundException{
        List<Application> appList = applicationManager.findAll();
        for(Application app:appList){
            String applicationUrl =(String)app.getAttributes().get("applicationURL");
            if(applicationUrl !=null&&(relayState.contains(applicationUrl)||applicationUrl.contains(relayState)||app.getRemoteAddresses().toString().contains(relayState))){
                List<Directory> dirList = Applications.getActiveDirectories(app);
                for(Directory dir : dirList){
                    if(dir.getAllowedOperations().contains(OperationType.CREATE_USER)){
                        return dir;
                    }
                }
            }
        }
        // When no application matches, the configured default directory is looked up by name; a
        // missing one throws DirectoryNotFoundException, which createNewUser wraps as an UNKNOWN
        // error.
        return directoryManager.findDirectoryByName(idpConfig.getDefaultDirectory());
    }
}
