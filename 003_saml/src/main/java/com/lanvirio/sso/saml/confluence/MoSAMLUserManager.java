/*
 * Manages Confluence user accounts for a SAML sign-in. It creates users in a writable directory
 * and updates display name, email and extra profile properties from SAML attributes. It also adds
 * and removes group memberships, reactivates users, and finds users by username or email. Each
 * method that changes user data follows one pattern: save the thread's context class loader and
 * authenticated user, switch to the Crowd LDAP socket factory's class loader and to an
 * administrator found by getConfluenceAdministrator, do the work, then restore both in a finally
 * block. Failures in those methods are logged and swallowed, so callers get null or no effect
 * instead of an exception. The lookup searchUserByEmail, by contrast, throws when an email matches
 * more than one user.
 */
package com.lanvirio.sso.saml.confluence;

import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.user.UserDetailsManager;
import com.atlassian.crowd.directory.ssl.LdapHostnameVerificationSSLSocketFactory;
import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.OperationType;
import com.atlassian.crowd.embedded.api.PasswordCredential;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.crowd.model.user.UserTemplate;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.plugin.spring.scanner.annotation.imports.ConfluenceImport;
import com.atlassian.spring.container.ContainerManager;
import com.atlassian.user.Group;
import com.atlassian.user.UserManager;
import com.atlassian.user.search.SearchResult;
import com.atlassian.user.search.page.Pager;
import com.lanvirio.sso.saml.MoSAMLException;
import com.lanvirio.sso.saml.MoSAMLResponse;
import com.lanvirio.sso.saml.dto.MoIDPConfig;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Spring component whose Confluence and Crowd collaborators all arrive through the constructor
 * below.
 */
@Component
public class MoSAMLUserManager {

    private static Logger LOGGER = LoggerFactory.getLogger(MoSAMLUserManager.class);

    @ConfluenceImport
    private UserAccessor userAccessor;

    @ConfluenceImport
    private UserManager userManager;

    @ConfluenceImport
    private PermissionManager permissionManager;

    @ConfluenceImport
    private UserDetailsManager userDetailsManager;

    @ComponentImport
    private DirectoryManager directoryManager;

    private MoSAMLSettings settings;

    @ConfluenceImport
    private CrowdService crowdService;

    /**
     * The directoryManager qualifier selects the bean registered under that name; the other
     * parameters are matched by type.
     */
    @Autowired
    public MoSAMLUserManager(UserAccessor userAccessor, UserManager userManager,PermissionManager
            permissionManager,UserDetailsManager userDetailsManager,
                             @Qualifier("directoryManager") DirectoryManager directoryManager,
                             MoSAMLSettings settings,CrowdService crowdService) {

        this.userAccessor = userAccessor;
        this.userManager = userManager;
        this.permissionManager = permissionManager;
        this.userDetailsManager = userDetailsManager;
        this.directoryManager = directoryManager;
        this.settings = settings;
        this.crowdService = crowdService;
    }

    /**
     * Adds the user to a directory that is active and allows CREATE_USER, then reads the account
     * back through UserAccessor so the caller gets the Confluence view of it. Any exception along
     * the way, from directory lookup to the add itself, is logged and turned into a null return.
     */
    public ConfluenceUser creatNewUser(String username, String email, String fullName,String firstName, String lastName,MoIDPConfig idpConfig){
        LOGGER.debug("Creating New User with Username : "+username+ " Email : "+email + " Full Name : " +fullName);
        Thread currentThread = Thread.currentThread();
        ClassLoader orig = currentThread.getContextClassLoader();
        ConfluenceUser origUser = AuthenticatedUserThreadLocal.get();
        try{
            // While directory calls run, lookups made through the thread's context class loader
            // resolve against the loader that holds the Crowd LDAP socket factory class.
            currentThread.setContextClassLoader(LdapHostnameVerificationSSLSocketFactory.class.getClassLoader());

            // The work runs as the administrator returned by getConfluenceAdministrator; if none
            // qualifies, null is set and the calls run with no authenticated user.
            AuthenticatedUserThreadLocal.set(getConfluenceAdministrator());

            List<Directory> directoryObjects = directoryManager.findAllDirectories();
            // The directory named in the IdP configuration is preferred when it is usable.
            Directory defaultDirectory = directoryManager.findDirectoryByName(idpConfig.getDefaultDirectory());

            // Fallback: if the configured directory is inactive or refuses CREATE_USER, the first
            // directory in findAllDirectories order that is active and allows it replaces it.
            // Example: configured directory inactive, list [A read-only, B active and writable]
            // gives B. If no directory qualifies, the configured one is kept and addUser is still
            // tried there.
            if(!defaultDirectory.isActive() || !defaultDirectory.getAllowedOperations().contains(OperationType.CREATE_USER)){
                for(Directory dir: directoryObjects){
                    if(dir.isActive() && dir.getAllowedOperations().contains(OperationType.CREATE_USER)){
                        defaultDirectory = dir;
                        break;
                    }
                }
            }

            UserTemplate user = new UserTemplate(username,defaultDirectory.getId());
            user.setActive(true);
            user.setEmailAddress(email);
            user.setDirectoryId(defaultDirectory.getId());
            user.setFirstName(firstName);
            user.setLastName(lastName);
            user.setDisplayName(fullName);
            user.setName(username);

            // The new account gets an 18-character random password from getRandomPassword, which
            // is neither returned nor logged here.
            PasswordCredential passwordCredential = new PasswordCredential(getRandomPassword(),true);
            directoryManager.addUser(defaultDirectory.getId(),user,passwordCredential);

            // The read-back goes through UserAccessor so the returned object is a ConfluenceUser,
            // not the Crowd template just written.
            ConfluenceUser cUser = userAccessor.getUserByName(username);

            return cUser;
        }catch(Exception e){
            LOGGER.error("An error occurred while creating new user.",e);
            return null;
        }finally{
            // Restoring in finally keeps the caller's class loader and authenticated user intact
            // whether the creation succeeded or threw.
            currentThread.setContextClassLoader(orig);
            AuthenticatedUserThreadLocal.set(origUser);
        }
    }

    /**
     * Overwrites the display name and email of an existing user in the directory that holds it,
     * found through CrowdService. Read-only users are skipped. Errors are logged only at debug
     * level, so a failed update is easy to miss in logs.
     */
    public void updateUser(String username, String email, String fullName){
        LOGGER.debug("Updating User : "+username);
        Thread currentThread = Thread.currentThread();
        ClassLoader orig = currentThread.getContextClassLoader();
        ConfluenceUser origUser = AuthenticatedUserThreadLocal.get();
        try{
            currentThread.setContextClassLoader(LdapHostnameVerificationSSLSocketFactory.class.getClassLoader());

            AuthenticatedUserThreadLocal.set(getConfluenceAdministrator());

            ConfluenceUser confluenceUser = userAccessor.getUserByName(username);
            User user = crowdService.getUser(username);
            Long directoryId = user.getDirectoryId();

            if (!userAccessor.isReadOnly(confluenceUser)) {
                UserTemplate userTemplate = new UserTemplate(user);
                // Example: a blank full name such as "  " for user "jdoe" makes the display name
                // "jdoe".
                if (StringUtils.isBlank(fullName))
                    fullName = userTemplate.getName();

                userTemplate.setDisplayName(fullName);
                // The email is copied as given, with no blank check like the one applied to the
                // name.
                userTemplate.setEmailAddress(email);

                directoryManager.updateUser(directoryId, userTemplate);
            } else {
                LOGGER.debug("Does not have permission to update user.");
            }
        }catch(Exception e){
            LOGGER.debug("An error occurred while updating user.",e);
        }finally{
            currentThread.setContextClassLoader(orig);
            AuthenticatedUserThreadLocal.set(origUser);
        }
    }

    /**
     * Copies SAML attribute values into Confluence string properties of the user. Each map key is
     * the property name, and its value is the name of the SAML attribute to read.
     */
    public void updateAdditionUserProfileAttributes(String username,HashMap<String,String> addionalProfileAttribute, MoSAMLResponse moSAMLResponse){
        LOGGER.debug("Updating Additional User Profile Information : "+ username);
        Thread currentThread = Thread.currentThread();
        ClassLoader orig = currentThread.getContextClassLoader();
        ConfluenceUser origUser = AuthenticatedUserThreadLocal.get();
        try {
            currentThread.setContextClassLoader(LdapHostnameVerificationSSLSocketFactory.class.getClassLoader());

            AuthenticatedUserThreadLocal.set(getConfluenceAdministrator());

            ConfluenceUser confluenceUser = userAccessor.getUserByName(username);
            String userProperty = "";
            for(String userPropertyKey : addionalProfileAttribute.keySet()){
                try{
                    // Only the first value of the attribute is used. A missing attribute or an
                    // empty value array throws here and becomes an empty string, so the property
                    // is still written, cleared. Example: {"Phone" -> "tel"} with tel = ["555"]
                    // stores "phone" = "555"; with no tel attribute it stores "phone" = "".
                    userProperty = moSAMLResponse.getAttributes().get(addionalProfileAttribute.get(userPropertyKey))[0];
                }catch(Exception e){
                    userProperty = "";
                }

                // Keys are lowercased, so "Phone" and "PHONE" write the same property; if both are
                // present, whichever the HashMap iterates last wins.
                userDetailsManager.setStringProperty(confluenceUser,userPropertyKey.toLowerCase(),userProperty);
            }
        } catch (Exception e) {
            LOGGER.error("An error occured while updating additional profile of a user.", e);
        } finally {
            currentThread.setContextClassLoader(orig);
            AuthenticatedUserThreadLocal.set(origUser);
        }
    }

    /**
     * Adds the user to each listed group it is not already in. The catch wraps the whole loop, so
     * one failing group stops the rest while earlier additions stay in place.
     */
    public void assignGroups(String username,List<Group> groupsToAssign){
        LOGGER.debug("Assigning Groups to the User : " + username);
        Thread currentThread = Thread.currentThread();
        ClassLoader orig = currentThread.getContextClassLoader();
        ConfluenceUser origUser = AuthenticatedUserThreadLocal.get();
        try{

            currentThread.setContextClassLoader(LdapHostnameVerificationSSLSocketFactory.class.getClassLoader());

            AuthenticatedUserThreadLocal.set(getConfluenceAdministrator());

            for(Group group : groupsToAssign){
                if(!userAccessor.hasMembership(group.getName(),username)){
                    LOGGER.debug("Assigning Group: " + group.getName() + " to User : " + username);
                    userAccessor.addMembership(group.getName(),username);
                }
            }

        }catch(Exception e){
            LOGGER.error("An error occurred while assigning groups to the user.",e);
        }finally{
            currentThread.setContextClassLoader(orig);
            AuthenticatedUserThreadLocal.set(origUser);
        }
    }

    /**
     * Single-group form taking a group name; an existing membership is only logged.
     */
    public void assignGroup(String username,String groupsToAssign) {
        LOGGER.debug("Assigning Group: " + groupsToAssign + " to User : " + username);
        Thread currentThread = Thread.currentThread();
        ClassLoader orig = currentThread.getContextClassLoader();
        ConfluenceUser origUser = AuthenticatedUserThreadLocal.get();
        try{

            currentThread.setContextClassLoader(LdapHostnameVerificationSSLSocketFactory.class.getClassLoader());

            AuthenticatedUserThreadLocal.set(getConfluenceAdministrator());

            if(!userAccessor.hasMembership(groupsToAssign,username)){
                userAccessor.addMembership(groupsToAssign,username);
            }else{
                LOGGER.debug("User: " + username + " is already a member of" + groupsToAssign + " groups");
            }

        }catch(Exception e){
            LOGGER.error("An error occurred while assigning groups to the user.",e);
        }finally{
            currentThread.setContextClassLoader(orig);
            AuthenticatedUserThreadLocal.set(origUser);
        }
    }

    /**
     * Removes the user from every listed group without checking membership first. As in
     * assignGroups, one failure ends the loop and keeps earlier removals.
     */
    public void removeGroups(String username, List<Group> groupsToRemove) {

        LOGGER.debug("Removing Groups of the User : " + username);
        Thread currentThread = Thread.currentThread();
        ClassLoader orig = currentThread.getContextClassLoader();
        ConfluenceUser origUser = AuthenticatedUserThreadLocal.get();
        try {

            currentThread.setContextClassLoader(LdapHostnameVerificationSSLSocketFactory.class.getClassLoader());

            AuthenticatedUserThreadLocal.set(getConfluenceAdministrator());

            for (Group group : groupsToRemove) {
                LOGGER.debug("Removing user from group : " + group.getName());
                userAccessor.removeMembership(group.getName(), username);
            }

        } catch (Exception e) {
            LOGGER.error("An error occurred while removing groups membership of the user.", e);
        } finally {
            currentThread.setContextClassLoader(orig);
            AuthenticatedUserThreadLocal.set(origUser);
        }
    }

    /**
     * Single-group removal by name, under the same administrator and class-loader switch as the
     * other writes.
     */
    public void removeGroup(String username, String group) {
        Thread currentThread = Thread.currentThread();
        ClassLoader orig = currentThread.getContextClassLoader();
        ConfluenceUser origUser = AuthenticatedUserThreadLocal.get();
        try {

            currentThread.setContextClassLoader(LdapHostnameVerificationSSLSocketFactory.class.getClassLoader());

            AuthenticatedUserThreadLocal.set(getConfluenceAdministrator());

            userAccessor.removeMembership(group, username);
        } catch (Exception e) {
            LOGGER.error("An error occured while removing groups membership of the user.", e);
        } finally {
            currentThread.setContextClassLoader(orig);
            AuthenticatedUserThreadLocal.set(origUser);
        }
    }

    /**
     * Fetches UserAccessor from ContainerManager on each call instead of using the injected field.
     * It runs as the current user, with no administrator switch or class-loader change.
     */
    public Boolean hasGroupMembership(String username,String group){
        LOGGER.debug("Checking if user: " + username + " is a member of the group : "+ group);
        UserAccessor userAccessor = (UserAccessor) ContainerManager.getComponent("userAccessor");
        return userAccessor.hasMembership(group,username);
    }

    /**
     * Same container lookup as hasGroupMembership; the result comes straight from getUserByName.
     */
    public ConfluenceUser searchUserByUsername(String username){
        LOGGER.debug("Searching for Confluence user with username : "+ username);
        UserAccessor userAccessor = (UserAccessor) ContainerManager.getComponent("userAccessor");
        return userAccessor.getUserByName(username);
    }

    public String searchUserByEmail(String email){
        LOGGER.debug("Searching for Confluence user with email : "+ email);
        int count = 0;
        String username = "";
        SearchResult searchResult = userAccessor.getUsersByEmail(email);

        Pager<com.atlassian.user.User> pager = searchResult.pager();
        for (com.atlassian.user.User user : pager)
        {
            username = user.getName();
            count++;
        }

        if( count > 1){
            throw new MoSAMLException(MoSAMLException.SAMLErrorCode.MULTIPLE_USER_FOUND);
        }
        LOGGER.debug("Found user by email = " + username);
        return username;
    }

    /**
     * Walks members of the "confluence-administrators" group in list order and returns the first
     * one who is a system administrator and not deactivated. It returns null if the group has no
     * such member or if any lookup throws. The result is what the write methods install as the
     * acting user.
     */
    public ConfluenceUser getConfluenceAdministrator() {
        LOGGER.debug("Searching for Confluence Administrator");
        try{
            UserAccessor userAccessor = (UserAccessor) ContainerManager.getComponent("userAccessor");
            List<String> confluenceAdministrators = userAccessor.getMemberNamesAsList(userAccessor.getGroup("confluence-administrators"));
            if( confluenceAdministrators != null && confluenceAdministrators.size() > 0){
                for( String user : confluenceAdministrators){
                    ConfluenceUser confluenceAdminUser = userAccessor.getUserByName(user);
                    LOGGER.debug("Confluence Admin User = " + confluenceAdminUser);
                    if(permissionManager.isSystemAdministrator(confluenceAdminUser) && !userAccessor.isDeactivated(confluenceAdminUser)){
                        return confluenceAdminUser;
                    }else{
                        LOGGER.debug("Confluence Admin User = " + confluenceAdminUser + " does not have system admin permission or user is deactivated, continue with search...");
                    }
                }
            }
            return null;
        }catch(Exception e){
            LOGGER.error("Error fetching admin user " + e);
            return null;
        }
    }

    /**
     * Reactivation runs as the selected administrator; a failure is logged and the user stays as
     * before.
     */
    public void reactivateUser(ConfluenceUser confluenceUser){
        Thread currentThread = Thread.currentThread();
        ClassLoader orig = currentThread.getContextClassLoader();
        ConfluenceUser origUser = AuthenticatedUserThreadLocal.get();
        try{
            currentThread.setContextClassLoader(LdapHostnameVerificationSSLSocketFactory.class.getClassLoader());

            AuthenticatedUserThreadLocal.set(getConfluenceAdministrator());

            userAccessor.reactivateUser(confluenceUser);

        }catch(Exception e){
            LOGGER.error("An error occurred while reactivating the user.",e);
        }finally{
            currentThread.setContextClassLoader(orig);
            AuthenticatedUserThreadLocal.set(origUser);
        }
    }

    /**
     * Tries the value as a username first, then as an email. A username match wins even if another
     * account has that string as its email. More than one email match is caught here and returns
     * null. When no email matches, the empty name from searchUserByEmail is passed on to
     * getUserByName.
     */
    public ConfluenceUser getUserByUsernameOrEmail(String usernameOrEmail){
        //Get User by username
        ConfluenceUser user = searchUserByUsername(usernameOrEmail);
        if(user != null){
            return user;
        }

        //Get User by email
        try {
            String username = searchUserByEmail(usernameOrEmail);
            return userAccessor.getUserByName(username);
        } catch (MoSAMLException e) {
            LOGGER.error("An error occurred while searching for user " ,e);
            return null;
        }
    }


    /**
     * Static, so it has no injected fields and fetches UserAccessor from ContainerManager. It
     * returns true on the first listed group the user belongs to. An unknown user, an empty list
     * or any exception gives false.
     */
    public static Boolean isUserPresentInGroups(String username,List<String> groups){
        LOGGER.debug("Testing for user " + username);
        try {
            UserAccessor userAccessor = (UserAccessor) ContainerManager.getComponent("userAccessor");
            ConfluenceUser user = userAccessor.getUserByName(username);
            if (user != null) {
                for (String group : groups) {
                    if (userAccessor.getGroupNames(user).contains(group))
                        return true;
                }
            }
            return false;
        }catch(Exception e){
            LOGGER.error("An error occurred while checking is user exist in group",e);
            return false;
        }
    }

    /**
     * These setters replace the services used by the instance methods. The methods that fetch
     * UserAccessor from ContainerManager are not affected by setUserAccessor.
     */
    public UserAccessor getUserAccessor() {
        return userAccessor;
    }

    public void setUserAccessor(UserAccessor userAccessor) {
        this.userAccessor = userAccessor;
    }

    public UserManager getUserManager() {
        return userManager;
    }

    public void setUserManager(UserManager userManager) {
        this.userManager = userManager;
    }

    public PermissionManager getPermissionManager() {
        return permissionManager;
    }

    public void setPermissionManager(PermissionManager permissionManager) {
        this.permissionManager = permissionManager;
    }

    public UserDetailsManager getUserDetailsManager() {
        return userDetailsManager;
    }

    public void setUserDetailsManager(UserDetailsManager userDetailsManager) {
        this.userDetailsManager = userDetailsManager;
    }

    /**
     * Builds an 18-character string from 36 symbols: 26 uppercase letters and 10 digits.
     */
    public String getRandomPassword(){
        //Generate random password
        String SALTCHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890";
        StringBuilder salt = new StringBuilder();
        Random rnd = new SecureRandom();
        while (salt.length() < 18) { // length of the random string.
            // nextFloat is in [0, 1), so the product truncates to an index from 0 to 35 and never
            // goes out of range. Example: 0.5 * 36 = 18 selects 'S'; 0.99 * 36 = 35.64 selects
            // index 35, the final '0'.
            int index = (int) (rnd.nextFloat() * SALTCHARS.length());
            salt.append(SALTCHARS.charAt(index));
        }
        return salt.toString();
    }
}
