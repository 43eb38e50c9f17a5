package com.lanvirio.sso.saml.service;

import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.crowd.embedded.api.OperationType;
import com.atlassian.crowd.embedded.api.PasswordCredential;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.crowd.exception.DirectoryNotFoundException;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.exception.UserNotFoundException;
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
import com.atlassian.crowd.search.query.entity.restriction.constants.UserTermKeys;
import com.atlassian.crowd.search.query.membership.MembershipQuery;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.lanvirio.sso.saml.exception.SAMLException;
import com.lanvirio.sso.saml.model.IDPConfig;
import com.lanvirio.sso.saml.MoSAMLResponse;

import jakarta.servlet.http.HttpServletRequest;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.Generated;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PluginUserService {
    private static final Logger log = LoggerFactory.getLogger(PluginUserService.class);

    private final UserManager userManager;
    private final ApplicationManager applicationManager;
    private final CrowdService crowdService;
    private final DirectoryManager directoryManager;
    
    public String getGroupNameFromRegexMethod(String regexPatternForGroup, String regexGroups, String groupName) {
        log.debug("regex pattern for group={} regex groups{} group name={}",
        		regexPatternForGroup, regexGroups, groupName);
        Pattern pattern = Pattern.compile(StringUtils.trimToEmpty(regexPatternForGroup));
        log.debug("pattern is ={}", pattern);
        Matcher matcher = pattern.matcher(groupName);
        if (matcher.find()) {
            if (matcher.groupCount() > 0) {
                groupName = formStringAccordingToGroupname(matcher, StringUtils.trimToEmpty(regexGroups));
            } else {
                groupName = matcher.group();
            }
        }
        return groupName;
    }

    public String formStringAccordingToGroupname(Matcher matcher, String replaceWith) {
        log.info("forming String According To Groupname and replaceWith");
        StringBuffer groupname = new StringBuffer("");
        try {
            String[] groupPositions = StringUtils.split(replaceWith, '$');
            for (String position : groupPositions) {
            	log.info("position "+position);
                groupname.append(matcher.group(Integer.parseInt(position.trim())));
            }
        } catch (Exception e) {
            log.error("An error occurred while applying regex on groupname. Kindly check Regex configuration.", e);
        }
        return groupname.toString();
    }
    
    public boolean isSystemAdminAuthenticated(HttpServletRequest request) {
        UserProfile userProfile = userManager.getRemoteUser();
        if (userProfile == null) {
            log.warn("No logged-in user found, checking for Authorization header.");
            String authHeader = request.getHeader("Authorization");
            if(!org.apache.commons.lang.StringUtils.isNotEmpty(authHeader)) {
            	return false;
            }
            String credentials;
            try {
                credentials = new String(Base64.getDecoder().decode(authHeader.split(" ")[1]));
            } catch (IllegalArgumentException | ArrayIndexOutOfBoundsException e) {
                log.warn("Malformed Authorization header.");
                return false;
            }
            // The password itself may contain ':'
            String[] authParts = credentials.split(":", 2);
            if (authParts.length != 2) {
                log.warn("Malformed Authorization header.");
                return false;
            }
            String username = authParts[0];
            String password = authParts[1];
            if (!userManager.authenticate(username, password)) {
                log.warn("Failed authentication attempt with provided credentials.");
                return false;
            }
            userProfile = userManager.getUserProfile(username);
            log.debug("Authenticated user {} via Authorization header.", username);
        }
            // Check if the user is a system administrator
        if (userManager.isSystemAdmin(userProfile.getUserKey())) {
            log.debug("User {} is authenticated with system admin permissions.", userProfile.getUsername());
            return true;
        }
        log.warn("Unauthorized access attempt by user: {} (IP: {}) to retrieve or update SAML plugin configuration.", userProfile.getUsername(), request.getRemoteAddr());
        return false;
    }

    
    public UserTemplate createUser(String username, String email, MoSAMLResponse samlResponse, IDPConfig idpConfig) {
        try {
            log.info("Creating new user.");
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
            String[] roleValues = samlResponse.getAttributes().get(idpConfig.getRoleAttribute());
            UserTemplate newUser = null;
            Directory directoryObjects = getApplicationDirectory(idpConfig, samlResponse.getRelayStateURL());
            UserTemplate user = new UserTemplate(username, directoryObjects.getId());
            user.setActive(true);
            user.setEmailAddress(email);
            user.setDirectoryId(directoryObjects.getId());
            user.setFirstName(firstName);
            user.setLastName(lastName);
            user.setDisplayName(fullName);
            user.setName(username);
            PasswordCredential passwordCredential = new PasswordCredential(getRandomPassword(),true);
            Group groupName = null;
            ArrayList<String> defaultGroupsToAssign = new ArrayList<>();
            // Check if Default Groups need to be attached.

            if (StringUtils.equalsIgnoreCase(idpConfig.getEnableDefaultGroupsFor(), "newUsers") || (StringUtils.equalsIgnoreCase(idpConfig.getEnableDefaultGroupsFor(), "allUsers"))) {
                defaultGroupsToAssign.addAll(idpConfig.getDefaultGroups());
            }

            /* On-the-fly group creation is enabled.*/
            if (idpConfig.getOnTheFlyGroupCreation()) {
                //Adding user
                directoryManager.addUser(directoryObjects.getId(), user, passwordCredential);

                Map<String, Set<String>> customAttributes = getCustomAttributes(samlResponse, idpConfig);

                directoryManager.storeUserAttributes(directoryObjects.getId(), username, customAttributes);

                ArrayList<String> existingUserGroups = getAllGroupsOfUser(username);

                for(String group: defaultGroupsToAssign) {

                    if (isDirectoryGroup(group, directoryObjects.getId())) {
                        log.debug("Assigning default group:  "+group+" to user : "+username);
                        try {
                            directoryManager.addUserToGroup(directoryObjects.getId(), username, group);
                        } catch (Exception e) {
                            log.error("Exception while assigning group to user.");
                        }
                    }
                }

                onTheFlyGroupAssignment(roleValues, username, idpConfig, directoryObjects.getId(),existingUserGroups);
                return user;

            } else {
                /*Groups mapped from the IDP roles.*/
                ArrayList<String> groupsToAssign = getListOfMappedGroupsToAssign(roleValues,username,idpConfig);

                //Skip creating the user if users are only created when a role is mapped and no groups are mapped.

                if (idpConfig.getCreateUsersIfRoleMapped() && groupsToAssign.isEmpty()) {
                    return user;
                }

                //Adding user with required details.
                directoryManager.addUser(directoryObjects.getId(), user, passwordCredential);

                Map<String,Set<String>> customAttributes = this.getCustomAttributes(samlResponse,idpConfig);

                directoryManager.storeUserAttributes(directoryObjects.getId(), username, customAttributes);

                log.debug("Roles found. Creating user with Username: {}, Email: {}, Name:{}",
                        username, email, fullName);

                try {
                    for(String group : defaultGroupsToAssign) {
                        if(isDirectoryGroup(group,directoryObjects.getId())) {
                            log.debug("Assigning default group: {} to user : {}",group,username);
                            try {
                                directoryManager.addUserToGroup(directoryObjects.getId(), username, group);
                            } catch (Exception e) {
                                log.debug("Exception while assigning group to user.");
                            }
                        }
                    }
                    log.debug("Mapped Group(s) is assigning to the created user ");
                    for(String group : groupsToAssign) {
                        if(isDirectoryGroup(group, directoryObjects.getId())) {
                            log.debug("Assigning mapped group :{}to user = {}",group,username);
                            try {
                                directoryManager.addUserToGroup(directoryObjects.getId(), username, group);
                            } catch (Exception e) {
                                log.error("Exception while assigning group to user.");
                            }
                        }
                    }
                } catch (Exception e) {
                    log.error("An exception occurs while creating new users", e);
                }
            }
            return user;
        } catch (SAMLException e) {
            log.error(e.getMessage() + e);
            throw e;
        } catch (Throwable e) {
            log.error("An error occurred while creating new user."+e);
            throw new SAMLException(e, SAMLException.SAMLErrorCode.UNKNOWN);
        }
    }

    public UserTemplate updateUser(User ssoUser, String email, MoSAMLResponse samlResponse, IDPConfig idpConfig) {
        try {
            log.debug("Executing user update process");
            String username = ssoUser.getName();
            String firstName = "";
            String lastName = "";
            String fullName = "";
            String[] roleValues = samlResponse.getAttributes().get(idpConfig.getRoleAttribute());
            HashMap<String, String> roleMapping = idpConfig.getRoleMapping();

            //groupsToAssign = mapped groups
            ArrayList<String> groupsToAssign = getListOfMappedGroupsToAssign(roleValues,ssoUser.getName(), idpConfig);
            UserTemplate userTemplate = new UserTemplate(ssoUser);
            long directoryId = userTemplate.getDirectoryId();
            Group groupName = null;
            Directory directoryObjects = directoryManager.findDirectoryById(directoryId);

            if (!idpConfig.getKeepExistingUserAttributes()) {
                log.debug("Updating profile of the user : {}", ssoUser);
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

                log.debug("username : {} email : {}First Name : {}Last Name : {} Full Name : {}", username, email, firstName, lastName, fullName);

                userTemplate.setFirstName(firstName);
                userTemplate.setLastName(lastName);
                userTemplate.setDisplayName(fullName);
                directoryManager.updateUser(directoryId, userTemplate);
                Map<String,Set<String>> customAttributes = this.getCustomAttributes(samlResponse,idpConfig);
                if (customAttributes != null) {
                    log.debug("Updating additional user information :  {}", customAttributes);
                    directoryManager.storeUserAttributes(directoryId, username, customAttributes);
                }
            }

            if (idpConfig.getOnTheFlyGroupCreation()) {

                if (!idpConfig.getKeepExistingUserRoles()) {
                    ArrayList<String> groups = getAllGroupsOfUser(username);
                    onTheFlyGroupAssignment(roleValues,username, idpConfig, directoryId,groups);
                }
            } else {
                if (!idpConfig.getKeepExistingUserRoles() && StringUtils.isNotEmpty(idpConfig.getRoleAttribute()) && !roleMapping.isEmpty()) {
                    log.debug("Keep existing user's role is disabled. Updating user's groups");
                    ArrayList<String> groups = getAllGroupsOfUser(username);

                    log.debug("All groups of logged in user: {}", groups);

                    for (String group : groups) {

                        try {
                            if (userManager.isUserInGroup(username, group) && StringUtils.isNotEmpty(roleMapping.get(group)) && !groupsToAssign.contains(group) && !StringUtils.equals(group,"crowd-administrators")) {
                                directoryManager.removeUserFromGroup(directoryId, username, group);
                            }
                        } catch (Exception E) {
                            log.error("Cannot remove user {} from group {}", username, group, E);
                            continue;
                        }

                    }
                    if (!groupsToAssign.isEmpty()) {
                        for (String newGroups : groupsToAssign) {
                            if (!userManager.isUserInGroup(username, newGroups) && isDirectoryGroup(newGroups, directoryId)) {
                                log.debug("Assigning group : {} to user :{}", newGroups, username);
                                directoryManager.addUserToGroup(directoryId, username, newGroups);
                            }
                        }
                    }
                } else {
                    log.debug("KeepExistingUserRoles checked.");
                }
            }
            if (StringUtils.equalsIgnoreCase(idpConfig.getEnableDefaultGroupsFor(), "allUsers")) {
                try {
                    ArrayList<String> defaultgroupsToAssign = new ArrayList<String>(idpConfig.getDefaultGroups());
                    for (String group : defaultgroupsToAssign) {
                        if (isDirectoryGroup(group,directoryObjects.getId())) {
                            log.debug("Assigning default group:  "+group+" to user : "+username);
                            try {
                                directoryManager.addUserToGroup(directoryObjects.getId(), username, group);
                            } catch (Exception e) {
                                log.error("Error occurred. User already exist in group/user not found");
                            }
                        }
                    }
                } catch (Exception e) {
                    log.error("An error occurred while adding user to group", e);
                }
            }
            return userTemplate;
        } 
        catch (SAMLException e) {
    		log.error("An error occurred while updating users {}", e.getMessage(), e);
            throw new SAMLException(SAMLException.SAMLErrorCode.UNKNOWN);
        }  catch (Throwable e) {
            log.error("An error occurred while updating the user information.", e);
            throw new SAMLException(e, SAMLException.SAMLErrorCode.UNKNOWN);
        }
    }

    public void reactivateUser(User ssoUser) {
        try {
            log.debug("reactivateUser : {}", ssoUser.getName());
            UserTemplate user = new UserTemplate(crowdService.getUser(ssoUser.getName()));
            long directoryId = user.getDirectoryId();
            user.setActive(true);
            directoryManager.updateUser(directoryId,user);

        } catch (Throwable e) {
            log.error("An error occurred while updating the user information.", e);
            throw new SAMLException(e, SAMLException.SAMLErrorCode.UNKNOWN);
        }
    }

    public ArrayList<String> getAllGroups() {
        EntityQuery<Group> query = QueryBuilder.queryFor(Group.class, EntityDescriptor.group()).with(Restriction.on(GroupTermKeys.NAME).startingWith(("")))
                .returningAtMost(Integer.MAX_VALUE);
        log.debug("query =  "+query);
        ArrayList existingGroups = new ArrayList<>();
        Iterable<Group> groups = crowdService.search(query);
        log.debug("groups =  "+groups);
        existingGroups = new ArrayList<>();
        for (Group groupObject : groups) {
            existingGroups.add(groupObject.getName());
        }
        return existingGroups;
    }

    public ArrayList<String> getAllGroupsOfUser(String username) {
        MembershipQuery<Group> query = QueryBuilder
                .queryFor(Group.class, EntityDescriptor.group())
                .parentsOf(EntityDescriptor.user())
                .withName(username)
                .returningAtMost(Integer.MAX_VALUE);
        log.debug("query =  {} ",query);
        ArrayList existingGroups = new ArrayList<>();
        Iterable<Group> groups = crowdService.search(query);

        existingGroups = new ArrayList<>();
        for (Group groupObject : groups) {
            existingGroups.add(groupObject.getName());
        }
        return existingGroups;
    }

    public Boolean isDirectoryGroup(String groupName, Long directoryId) {
        try {
            directoryManager.findGroupByName(directoryId,groupName);
            return true;
        } catch (Exception groupNotFound) {
            log.error("Group: " + groupName + " is not a member of directory : " + directoryId);
            return false;
        }
    }

    public void onTheFlyGroupAssignment(String[] roleValues, String username, IDPConfig idpConfig, long directoryId, ArrayList<String> existingUserGroups) {
        //Check if existing groups are to be removed or not
        ArrayList<String> doNotRemoveFromGroups = new ArrayList<String>(idpConfig.getOnTheFlyDoNotRemoveGroups());
        //If the user is not assign new group only then remove all exiting groups.
        if (!idpConfig.getOnTheFlyAssignNewGroupsOnly()) {
            for(String group : existingUserGroups){
                try {
                    if (!doNotRemoveFromGroups.contains(group) && !StringUtils.equals(group,"crowd-administrators")) {
                        directoryManager.removeUserFromGroup(directoryId,username,group);
                    }
                } catch (Exception e) {
                    log.error("Cannot remove group {}:", group, e);
                }
            }
        }
        log.debug("role values is={}",roleValues);
        roleValues = roleValues == null ? new String[0] : roleValues;
        List<String> onTheFlyGroupList = new ArrayList<>();
        //If filter is applied use the filtered groups.
        if (!StringUtils.equals(idpConfig.getOnTheFlyFilterIDPGroupsOption(), "None")) {
            onTheFlyGroupList = onTheFlyFilterIDPGroups(Arrays.asList(roleValues),idpConfig);
            log.debug("IDP group list after applying filter :" +onTheFlyGroupList);
        } else {
            onTheFlyGroupList = Arrays.asList(roleValues);
            log.debug(" group list on the fly="+ onTheFlyGroupList);
        }

        //Applying regex to transform the incoming group names.

        if (idpConfig.getGroupRegexPatternEnabled()) {
            log.debug("Applying regex on incoming groups");

            String regexp = idpConfig.getRegexPatternForGroup();
            String regexGroups = StringEscapeUtils.escapeJavaScript(idpConfig.getRegexGroups());

            log.debug("Applying regex on idp groups "+regexGroups+" "+regexp);

            log.debug("ont the fly group list="+onTheFlyGroupList.size());
            for(int i=0;i<onTheFlyGroupList.size();i++){
                onTheFlyGroupList.set(i, getGroupNameFromRegexMethod(regexp,regexGroups,onTheFlyGroupList.get(i)));
            }
            log.debug("Group list value after applying OTF regex : {}", onTheFlyGroupList);
        }

        if (idpConfig.getCreateNewGroups()) {
            ArrayList<GroupTemplate> newGroups = new ArrayList<>();
            List<String> newGroupsToAdd = onTheFlyGroupList;
            for (String newGroup : newGroupsToAdd) {
                newGroups.add(new GroupTemplate(newGroup, directoryId));
            }
            //Adding new groups to Directory and assigning user
            try {
                directoryManager.addAllGroups(directoryId, newGroups,false);
                log.debug("New Groups created:" + newGroups);
            }
            catch (Exception e) {
                log.error("New Groups not created:{}",e.getMessage(),e);
            }
            for (String newGroup : newGroupsToAdd) {
                try {
                    if (!directoryManager.isUserDirectGroupMember(directoryId,username,newGroup)) {
                        directoryManager.addUserToGroup(directoryId,username,newGroup);
                    }
                }
                catch (Exception e) {
                    log.error("Group not assigned:{}",newGroup,e);
                }
            }
        }
        else {
            List<String> groups = onTheFlyGroupList;

            for (String group : groups) {
                try {
                    if (!directoryManager.isUserDirectGroupMember(directoryId, username, group)) {
                        directoryManager.addUserToGroup(directoryId, username, group);
                    }
                }
                catch (Exception e) {
                    log.error("Group not found exception:",e);
                }
            }
        }
    }

    private List<String> onTheFlyFilterIDPGroups(List<String> idpGroups, IDPConfig idpConfig) {
        log.debug("idp groups under onTheFlyFilterIDPGroups option : {}", idpGroups);
        List<String> filteredGroups = new ArrayList<>();
        log.debug("Filtering IDP groups using filter type :{}, and filter key :{}",idpConfig.getOnTheFlyFilterIDPGroupsOption(),idpConfig.getOnTheFlyFilterIDPGroupsKey());
        if (StringUtils.equalsIgnoreCase(idpConfig.getOnTheFlyFilterIDPGroupsOption(),"Starts with")) {
        	log.debug("Starts with");
            for (String group : idpGroups) {
                if (StringUtils.startsWith(group.replace("\"", "").trim(), idpConfig.getOnTheFlyFilterIDPGroupsKey())) {
                    filteredGroups.add(group.replace("\"", ""));
                }
            }
        } else if (StringUtils.equalsIgnoreCase(idpConfig.getOnTheFlyFilterIDPGroupsOption(),"Contains")) {
        	log.debug("Contains");
            for (String group : idpGroups) {
                if(StringUtils.contains(group.replace("\"",""), idpConfig.getOnTheFlyFilterIDPGroupsKey())){
                    filteredGroups.add(group.replace("\"", ""));
                }
            }
        } else if (StringUtils.equalsIgnoreCase(idpConfig.getOnTheFlyFilterIDPGroupsOption(),"Regex")) {
        	log.debug("Regex");
            Pattern pattern = Pattern.compile(StringUtils.trimToEmpty(idpConfig.getOnTheFlyFilterIDPGroupsKey()));
            for (String groupName : idpGroups) {
                Matcher matcher = pattern.matcher(groupName.replace("\"", ""));
                try {
                    if (matcher.find()) {
                        filteredGroups.add(groupName.replace("\"", ""));
                    }
                } catch(Exception e) {
                    log.error("error occurred...",e);
                }
            }
        }
        return filteredGroups;
    }

    public ArrayList<String> getListOfMappedGroupsToAssign(String[] roleValues, String username, IDPConfig idpConfig) {
        try {
            ArrayList<String> groupsToAssign = new ArrayList<>();
            if (roleValues != null && roleValues.length > 0) {
                HashMap<String, String> roleMapping = idpConfig.getRoleMapping();
                Iterator<String> it = roleMapping.keySet().iterator();
                while (it.hasNext()) {
                    String key = it.next();
                    String value = roleMapping.get(key);
                    String[] groupNamesConfigured = StringUtils.split(value,";");
                    for(int i=0;i<groupNamesConfigured.length;i++) {
                        String groupValue = groupNamesConfigured[i];
                        if (Arrays.asList(roleValues).contains(groupValue)) {
                            try {
                                groupsToAssign.add(key);
                            }
                            catch(Exception e) {
                                continue;
                            }
                        }
                    }
                }
            }
            return groupsToAssign;
        } catch (Exception e) {
            log.error("An error occurred while getting mapped groups ", e);
            return null;
        }
    }

    public String getRandomPassword() {

        String SALTCHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890";
        StringBuilder salt = new StringBuilder();
        Random rnd = new SecureRandom();
        while (salt.length() < 18) { // length of the random string.
            int index = (int) (rnd.nextFloat() * SALTCHARS.length());
            salt.append(SALTCHARS.charAt(index));
        }
        return salt.toString();
    }
    public Map<String,Set<String>> getCustomAttributes(MoSAMLResponse samlResponse, IDPConfig idpConfig) {
        //getting configured mapping for custom attributes
        Map<String,String> customAttributeMapping = idpConfig.getCustomAttributeMapping();

        //collected values of custom attributes
        Map<String,Set<String>> customAttributes = new HashMap<String,Set<String>>();

        String userProperty = "";

        for (String userAttributes : customAttributeMapping.keySet()) {
            Set<String> customAttrValues = new HashSet<>();
            try {
                userProperty = samlResponse.getAttributes().get(customAttributeMapping.get(userAttributes))[0];
            }
            catch(Exception e) {
                userProperty = "";
            }
            if(StringUtils.isNotEmpty(userProperty)) {
                customAttrValues.add(userProperty);
                customAttributes.put(userAttributes,customAttrValues);
            }
        }
        return customAttributes;

    }

    public Directory getApplicationDirectory(IDPConfig idpConfig, String relayState) throws DirectoryNotFoundException {
        List<Application> appList = applicationManager.findAll();
        for (Application app : appList) {
            String applicationUrl = app.getAttributes().get("applicationURL");
            if (applicationUrl != null) {
                if (relayState.contains(applicationUrl) || applicationUrl.contains(relayState) || app.getRemoteAddresses().toString().contains(relayState)) {
                    List<Directory> dirList = Applications.getActiveDirectories(app);
                    for (Directory dir : dirList) {
                        if (dir.getAllowedOperations().contains(OperationType.CREATE_USER)) {
                            return dir;
                        }
                    }
                }
            }
        }
        return directoryManager.findDirectoryByName(idpConfig.getDefaultDirectory());
    }
    public String findUserByEmail(String email) {
        String username = "";
        log.debug("searching for existing user with email  : {}",email);
        int size = 1;
        EntityQuery<User> query = QueryBuilder.queryFor(User.class, EntityDescriptor.user()).with(
                Restriction.on(UserTermKeys.EMAIL).exactlyMatching(email)).returningAtMost(10);
        log.debug("user by email search query =  {}",query);
        Iterable<User> usersByEmail = crowdService.search(query);
        log.debug("usersByEmail =  {}",usersByEmail.toString());
        if (usersByEmail instanceof Collection) {
            size = ((Collection) usersByEmail).size();
            log.debug("Number of users found with email : {}, {}", email, size);
            if (size >= 2) {
                log.error(" Multiple users found with email : {} Unable to identify the right SSO user. Please check and delete/update duplicate users and try again.", email);
                throw new SAMLException(SAMLException.SAMLErrorCode.MULTIPLE_USER_WITH_EMAIL);
            }
        }
        for (User user : usersByEmail) {
            log.debug("user : {}", user.getName());
            username = user.getName();
        }
        return username;
    }

    public User findApplicationSpecificUser(String username, String relayState) throws UserNotFoundException, DirectoryNotFoundException, OperationFailedException {
        List<Application> appList = applicationManager.findAll();
        log.debug("Application relay state = {}", relayState);
        for (Application app : appList) {
            String applicationUrl = app.getAttributes().get("applicationURL");
            boolean isTokenCreationEnabled = true;
            try {
                isTokenCreationEnabled = BooleanUtils.toBooleanDefaultIfNull(app.isAuthenticationWithoutPasswordEnabled(), true);
            } catch (NoSuchMethodError e) {
                log.info("Crowd version is older than 4.3");
            }
            log.debug("Token creation is enabled = {} for Application = {}", isTokenCreationEnabled, app.getName());
            if (!isTokenCreationEnabled) {
                continue;
            }
            if (applicationUrl != null) {
                if (relayState.contains(applicationUrl) || applicationUrl.contains(relayState) || app.getRemoteAddresses().toString().contains(relayState)) {
                    List<Directory> dirList = Applications.getActiveDirectories(app);
                    for (Directory dir : dirList) {
                        com.atlassian.crowd.model.user.User user = null;
                        try {
                            user = directoryManager.findUserByName(dir.getId(), username);
                        } catch (Exception e) {
                            log.warn("User not found in directory = {}", dir.getName());
                        }

                        if (user != null) {
                            return (User) user;
                        }
                    }
                    log.debug("User not found in the application directories = {}", app.getName());
                }
            }
        }

        return crowdService.getUser(username);
    }



    @Generated
    public PluginUserService(final UserManager userManager, final ApplicationManager applicationManager, final CrowdService crowdService, final DirectoryManager directoryManager) {
        this.userManager = userManager;
        this.applicationManager = applicationManager;
        this.crowdService = crowdService;
        this.directoryManager = directoryManager;
    }
}
