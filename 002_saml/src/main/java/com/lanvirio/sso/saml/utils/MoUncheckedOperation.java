/*
 * Copies a SAML login into Bitbucket as an UncheckedOperation. perform first updates the user's
 * display name and email from single-valued attributes, unless existing attributes are to be kept.
 * It then works out which groups to add and which to remove. With on-the-fly mapping, group names
 * come straight from the role attribute and may be created. Otherwise they come from the
 * configured role mapping. Default groups are added when they are enabled for all users. The
 * operation ends by setting status to "success" and returning it.
 */
package com.lanvirio.sso.saml.utils;

import com.atlassian.bitbucket.user.ApplicationUser;
import com.atlassian.bitbucket.user.UserAdminService;
import com.atlassian.bitbucket.user.UserService;
import com.atlassian.bitbucket.util.Page;
import com.atlassian.bitbucket.util.PageRequest;
import com.atlassian.bitbucket.util.PageRequestImpl;
import com.atlassian.bitbucket.util.UncheckedOperation;
import com.atlassian.sal.api.user.UserManager;
import com.lanvirio.sso.saml.MoSAMLResponse;
import com.lanvirio.sso.saml.bitbucket.MoSAMLSettings;
import com.lanvirio.sso.saml.dto.MoIDPConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MoUncheckedOperation<T> implements UncheckedOperation<T> {

	private static Log LOGGER = LogFactory.getLog(MoUncheckedOperation.class);
	/**
	 * Set to "success" only at the end of a perform that finishes normally, and readable through
	 * getStatus.
	 */
	private String status;
	private MoSAMLResponse samlResponse;
	private MoSAMLSettings settings;
	private MoIDPConfig idpConfig;
	private UserService userService;
	private UserAdminService userAdminService;
	private UserManager userManager;
	/**
	 * The Bitbucket user whose profile and groups are changed.
	 */
	private String username;



	public MoUncheckedOperation(String status, MoSAMLResponse samlResponse, MoIDPConfig idpConfig, UserService userService,
			UserAdminService userAdminService, UserManager userManager, String username, MoSAMLSettings settings) {
		this.status = status;
		this.samlResponse = samlResponse;
		this.settings = settings;
		this.userService = userService;
		this.userAdminService = userAdminService;
		this.userManager = userManager;
		this.username = username;
		this.idpConfig = idpConfig;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	@Override
	public T perform() {
		LOGGER.debug("Updating user.");
		String fullName = "";
		String firstName = "";
		String lastName = "";
		String email = "";

		// An attribute is used only when it has exactly one value. For example, two email values
		// leave email empty, so the current address is kept.
		if (samlResponse.getAttributes().get(idpConfig.getEmailAttr()) != null
				&& samlResponse.getAttributes().get(idpConfig.getEmailAttr()).length == 1) {
			email = samlResponse.getAttributes().get(idpConfig.getEmailAttr())[0];
		}

		// Separate first and last name attributes replace the full-name attribute. The full-name
		// attribute is read only when this option is off.
		if(idpConfig.getUseSeparateNameAttribute()) {
			if (samlResponse.getAttributes().get(idpConfig.getFirstNameAttribute()) != null
					&& samlResponse.getAttributes().get(idpConfig.getFirstNameAttribute()).length == 1) {
				firstName = samlResponse.getAttributes().get(idpConfig.getFirstNameAttribute())[0];
			}

			if (samlResponse.getAttributes().get(idpConfig.getLastNameAttribute()) != null
					&& samlResponse.getAttributes().get(idpConfig.getLastNameAttribute()).length == 1) {
				lastName = samlResponse.getAttributes().get(idpConfig.getLastNameAttribute())[0];
			}
			// The joined name is trimmed. With first name "Ann" and no last name it becomes "Ann",
			// and with neither it is empty, so the display-name fallback below applies.
			fullName = (firstName+" "+lastName).trim();
			


		}
		else if (samlResponse.getAttributes().get(idpConfig.getFullNameAttr()) != null
				&& samlResponse.getAttributes().get(idpConfig.getFullNameAttr()).length == 1) {
			fullName = samlResponse.getAttributes().get(idpConfig.getFullNameAttr())[0];
		}
		LOGGER.debug("first name : "+firstName+" Lastname : "+lastName+" fullname : "+fullName);
		LOGGER.debug("getKeepExistingUserAttributes : "+idpConfig.getKeepExistingUserAttributes());
		// When existing attributes are kept, the profile is not updated at all, even if the
		// response carries new values.
		if(!idpConfig.getKeepExistingUserAttributes()) {

			// An empty full name keeps the current display name. An empty email keeps the current
			// email address.
			fullName = StringUtils.isEmpty(fullName) ? userService.getUserByName(this.username).getDisplayName() : fullName;
			email = StringUtils.isEmpty(email) ? userService.getUserByName(this.username).getEmailAddress() : email;
			LOGGER.debug(" Updating user with Username: " + username + ", Name: " + fullName + ", Email: " + email);
			userAdminService.updateUser(username, fullName, email);
			ApplicationUser applicationUser = userService.getUserByName(username);
			LOGGER.debug(" application user = "+applicationUser.toString());
		}else {
			LOGGER.debug(" KeepUserAttribute checked");
		}
		// roleValues is null when the response has no role attribute. serializeGroups turns that
		// into an empty list.
		String[] roleValues = samlResponse.getAttributes().get(idpConfig.getRoleAttribute());
		List<String> roleValueList = this.serializeGroups(roleValues);

		// Mapped groups are added only when existing roles are not kept. With keep on, this set is
		// empty, and only default groups can be added later.
		Set<String> groupsToAssign = getListOfMappedGroupsToAssign(roleValues, idpConfig, this.userService);
		Set<String> groupsToRemove = getListofGroupsToRemove(roleValueList, idpConfig, this.userService, this.username);
		List<String> defaultGroups = idpConfig.getDefaultGroups();
		// The "allUsers" setting is compared ignoring case.
		boolean addDefaultGroupsToAllUsers = StringUtils.equalsIgnoreCase(idpConfig.getEnableDefaultGroupsFor(),
				"allUsers") ? true : false;
		if(idpConfig.getOnTheFlyGroupMapping()) {
			LOGGER.debug("On-the-fly Group mapping in enabled");
			if(!idpConfig.getKeepExistingUserRoles()) {
				// In on-the-fly mode the mapped set is discarded and replaced by the groups named
				// in the role attribute.
				groupsToAssign = new HashSet<>();
				LOGGER.debug("RoleValues "+roleValues);
				if (roleValues != null && roleValues.length > 0) {
					
					groupsToAssign = createAndAssignNewGroupsUser(this.serializeGroups(roleValues));
				}
				// With the assign-new-groups-only option, current groups are never removed.
				if(!idpConfig.getOnTheFlyAssignNewGroupsOnly()) {

					// Each current group that is not in the keep list and not in the new set
					// is removed. An exception skips only that group, and the groups
					// are still added below.
					for (String affectedGroupName : groupsToRemove) {
						try {
							if (!groupsToAssign.contains(affectedGroupName)) {
								this.userAdminService.removeUserFromGroup(affectedGroupName.trim(), this.username);
							}
						}catch (Exception e) {
							LOGGER.error("Eception occured at the time of  removing user from group" + ExceptionUtils.getMessage(e) + ExceptionUtils.getStackTrace(e));
						}
					}
					
				}
				
			}
			// Default group names are trimmed before they join the set.
			if (addDefaultGroupsToAllUsers && (defaultGroups != null && defaultGroups.size() > 0)) {
				for (String group : defaultGroups) {
					if (!groupsToAssign.contains(group.trim())) {
						groupsToAssign.add(group.trim());
					}
				}
			}

			this.userAdminService.addUserToGroups(username, groupsToAssign);
		}
		else {

			// Mapping mode changes memberships only when existing roles are not kept and a role
			// attribute name is configured.
			if(!idpConfig.getKeepExistingUserRoles()) {
				HashMap<String, String> roleMapping = idpConfig.getRoleMapping();
				if(!StringUtils.equalsIgnoreCase(idpConfig.getRoleAttribute(), "")) {
					
					// Unlike the on-the-fly loop, this loop does not catch exceptions, so a failed
					// removal leaves perform before any group is added.
					if(groupsToRemove.size()!=0) {
						for(String affectedGroupName:groupsToRemove) {
							if(!groupsToAssign.contains(affectedGroupName) ) {
								userAdminService.removeUserFromGroup(affectedGroupName, username);
								
							}
						}
					}

					LOGGER.debug("Adding users to groups : "+ groupsToAssign.toString());
					userAdminService.addUserToGroups(username, groupsToAssign);
				}
			}else {
				LOGGER.debug("KeepExistingUserRoles checked.");
			}
			// groupsToAssign still holds the mapped groups here, so this call adds them again
			// together with the defaults.
			if (addDefaultGroupsToAllUsers) {
				if (defaultGroups != null && defaultGroups.size() > 0) {
					for (String group : defaultGroups) {
						if (!groupsToAssign.contains(group.trim())) {
							groupsToAssign.add(group.trim());
						}
					}
				}
				LOGGER.debug("Assigning default groups ");
				userAdminService.addUserToGroups(username, groupsToAssign);
			}
		}

		
		

		// The cast is unchecked. perform returns this String on every normal return, so T is
		// expected to be String or a supertype of it.
		this.status = "success";
		return (T) status;
	}

	/**
	 * Reads the user's groups in pages of 50 until the last page. An empty role attribute name
	 * yields an empty set. In on-the-fly mode, every current group except those in the
	 * do-not-remove list (trimmed) is marked for removal. In mapping mode, a mapped group the user
	 * belongs to is marked when any of its provider values is missing from the role values. For
	 * example, with "devs" mapped to "eng;ops" and role values ["eng"], "ops" is missing, so
	 * "devs" is marked. perform then keeps "devs", because "eng" also puts it in the set to
	 * assign.
	 */
	public static Set<String> getListofGroupsToRemove(List<String> roleValueList, MoIDPConfig idpConfig,
			UserService userService, String username) {
		Set<String> groupsToRemove = new HashSet<>();
		if (!StringUtils.equalsIgnoreCase(idpConfig.getRoleAttribute(), "")) {
			PageRequest pageRequest = new PageRequestImpl(0, 50); 

			Page<String> currentUserGroups;
			do {
				currentUserGroups = userService.findGroupsByUser(username, pageRequest);
				Set<String> userCurrentGroup = new HashSet<String>();
				Iterator<String> groupIterator = currentUserGroups.getValues().iterator();
				String groupName = "";
				while (groupIterator.hasNext()) {
					groupName = groupIterator.next();
					userCurrentGroup.add(groupName);
				}

				HashMap<String, String> roleMapping = idpConfig.getRoleMapping();
				if(idpConfig.getOnTheFlyGroupMapping()) {
					// The keep list is applied on every page, so groups added from later pages are
					// filtered too.
					List<String> groupsKeepAsItIs = idpConfig.getOnTheFlyDoNotRemoveGroups();
					for (String group : userCurrentGroup) {
						if (!groupsToRemove.contains(group)) {
							groupsToRemove.add(group);
						}
					}
					for(String groupname : groupsKeepAsItIs) {
						if(groupsToRemove.contains(groupname.trim())) {
							groupsToRemove.remove(groupname.trim());
						}
					}
				}
				else {

					Iterator<String> it = roleMapping.keySet().iterator();
					while (it.hasNext()) {
						String key = it.next();
						String value = roleMapping.get(key);
						String[] groupNamesConfigured = StringUtils.split(value, ";");
						for (int i = 0; i < groupNamesConfigured.length; i++) {
							String groupValue = groupNamesConfigured[i];
							if (roleValueList == null || !roleValueList.contains(groupValue)) {
								if (userService.existsGroup(key) && !idpConfig.getKeepExistingUserRoles()) {
									// The group name matches when it equals the mapping key or the
									// key in lower case.
									if (userCurrentGroup.contains(key) || userCurrentGroup.contains(key.toLowerCase())) {
										groupsToRemove.add(key);
									}
								}

							}
						}

					}

				}

				pageRequest = currentUserGroups.getNextPageRequest();
			} while (!currentUserGroups.getIsLastPage());

		}
		return groupsToRemove;
	}

	/**
	 * Each mapping key is a Bitbucket group, and its value is a list of provider role values
	 * separated by ";". The key is added when any of those values appears exactly (case-sensitive
	 * and untrimmed) among roleValues, the group exists, and existing roles are not kept. For
	 * example, "devs" mapped to "eng;ops" with role values ["ops"] gives {"devs"}.
	 * StringUtils.split drops empty tokens, so "eng;;ops" gives two values. Null or empty
	 * roleValues give an empty set.
	 */
	public static Set<String> getListOfMappedGroupsToAssign(String[] roleValues, MoIDPConfig idpConfig,
			UserService userService) {
		Set<String> groupsToAssign = new HashSet<String>();
		if (roleValues != null && roleValues.length > 0) {
			HashMap<String, String> roleMapping = idpConfig.getRoleMapping();

			Iterator<String> it = roleMapping.keySet().iterator();
			while (it.hasNext()) {
				String key = it.next();
				String value = roleMapping.get(key);
				String[] groupNamesConfigured = StringUtils.split(value, ";");
				for (int i = 0; i < groupNamesConfigured.length; i++) {
					String groupValue = groupNamesConfigured[i];
					if (Arrays.asList(roleValues).contains(groupValue)) {
						if (userService.existsGroup(key) && !idpConfig.getKeepExistingUserRoles()) {
							groupsToAssign.add(key);
						}
					}
				}
			}
		}
		return groupsToAssign;
	}

	/**
	 * Existing groups are assigned. Missing groups are created only when createNewGroups is set.
	 * An exception ends the loop and is rethrown, so no partial set is returned.
	 */
	private Set<String> createAndAssignNewGroupsUser(List<String> roleValuesList) {
		Set<String> groupsToAssign = new HashSet<String>();
		// BooleanUtils.toBoolean treats a null setting as false, so groups are not created unless
		// the setting is explicitly true.
		Boolean canCreateNewGroups = idpConfig.getCreateNewGroups();
		try {
			for (String groupName : roleValuesList) {
				if (BooleanUtils.toBoolean(userService.existsGroup(groupName))) {
					LOGGER.debug("Group '" + groupName + "' exists in bitbucket. Assigning it");
					groupsToAssign.add(groupName.trim());
				} else {
					LOGGER.debug("Group '" + groupName + "' does not exists");
					if (BooleanUtils.toBoolean(canCreateNewGroups)) {
						LOGGER.debug("Creating a new Group with name : " + groupName);
						userAdminService.createGroup(groupName.trim());
						groupsToAssign.add(groupName.trim());
					}
				}
			}
			LOGGER.debug("Final Groups to Assign "+groupsToAssign.toString());
		} catch (Exception e) {
			LOGGER.error("An Error Occurred while performing UncheckedOperation ", e);
			throw e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e);
		}

		return groupsToAssign;
	}

	/**
	 * Returns the values trimmed, in their original order and with duplicates kept. For example,
	 * [" eng ", "ops"] gives ["eng", "ops"]. A null or empty array gives an empty list.
	 */
	private ArrayList<String> serializeGroups(String[] roleValues) {
		ArrayList<String> trimmedList = new ArrayList<String>();
		LOGGER.debug("Role Values "+roleValues);
		if (roleValues == null || roleValues.length == 0) {
		} else {
			ArrayList<String> roleValuesList = new ArrayList<String>(Arrays.asList(roleValues));
			LOGGER.debug("roleValuesList "+roleValuesList.toString());
			for (String roleValue : roleValuesList) {
				trimmedList.add(roleValue.trim());
			}
		}
		LOGGER.debug("trimmedList "+trimmedList.toString());
		return trimmedList;
	}
	
	
	  public MoSAMLSettings getSettings() { return settings; }
	 
	  public void setSettings(MoSAMLSettings settings) { this.settings = settings; }

}
