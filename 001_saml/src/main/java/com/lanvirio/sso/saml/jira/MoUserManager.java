/*
 * Looks up Jira users and checks group membership and system-administrator status, branching on
 * the major Jira version taken from the settings. A username or email is resolved to a user, with
 * a username match tried before an email search. The group check returns as soon as the user is
 * found in any listed group. The administrator lookup returns the first active system
 * administrator. On major versions below 7, the group check and the administrator listing are
 * called by reflection, because there they take or return the Crowd User type instead of
 * ApplicationUser.
 */
package com.lanvirio.sso.saml.jira;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.bc.user.search.UserSearchService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.ApplicationUsers;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.user.util.UserUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MoUserManager {

	private static final Logger LOGGER = LoggerFactory.getLogger(MoUserManager.class);

	private MoSAMLSettings settings;
	private UserUtil userUtil;

	public MoUserManager(MoSAMLSettings settings, UserUtil userUtil) {
		this.settings = settings;
		this.userUtil = userUtil;
	}

	/**
	 * Tries the argument as a username first and then as an email address; returns null when
	 * neither finds a user.
	 */
	public ApplicationUser getUserByUsernameOrEmail(String usernameOrEmail) {
		UserUtil userUtil = ComponentAccessor.getUserUtil();
		UserManager userManager = ComponentAccessor.getUserManager();
		if (userUtil.userExists(usernameOrEmail)) {
			return userManager.getUserByName(usernameOrEmail);
		} else {
			UserSearchService userSearchService = ComponentAccessor
					.getComponent(UserSearchService.class);
			Iterable<ApplicationUser> applicationUsers = userSearchService.findUsersByEmail(usernameOrEmail);
			LOGGER.debug("application users by email =  {}", applicationUsers);
			// The match count is only read when the search result is a Collection; for any other
			// Iterable the count stays 0 and null is returned without iterating.
			int size = 0;
			if (applicationUsers instanceof Collection) {
				size = ((Collection) applicationUsers).size();
			}
			if (size != 0) {
				if (size > 1) {
					LOGGER.debug("more than one user found with  email address {} , picking the first one",
							usernameOrEmail);
				}
				// When several accounts share one email, the first in iteration order is returned.
				return applicationUsers.iterator().next();
			} else {
				return null;
			}
		}
	}

	/**
	 * Returns true for the first listed group that contains the user. Returns false for an unknown
	 * user, an empty group list, no match, or any exception thrown outside the inner reflection
	 * catch.
	 */
	public Boolean isUserPresentInGroups(String username, List<String> groups) {
		LOGGER.debug("Testing for user " + username);
		try {
			GroupManager groupManager = ComponentAccessor.getGroupManager();
			UserManager userManager = ComponentAccessor.getUserManager();
			ApplicationUser user = userManager.getUserByName(username);
			if (user != null) {
				for (String group : groups) {
					Group groupObj = groupManager.getGroup(group);
					LOGGER.debug("Testing for group " + group);
					// Index 0 of the version array is compared as the major version; 7 and above
					// call the ApplicationUser overload directly.
					if (settings.getJiraVersionNumber()[0] >= 7) {
						if (groupManager.isUserInGroup(user, groupObj))
							return true;
					} else {
						// Below 7, isUserInGroup(User, Group) is looked up reflectively and given
						// the Crowd directory user; a reflection failure is logged and the loop
						// moves on to the next group.
						Class groupManagerClass = groupManager.getClass();
						try {
							Method isUserInGroupMethod;
							isUserInGroupMethod = groupManagerClass.getMethod("isUserInGroup", User.class,
									Group.class);
							boolean isUserInGroup = (boolean) isUserInGroupMethod.invoke(groupManager,
									user.getDirectoryUser(), groupObj);
							if (isUserInGroup)
								return true;
						} catch (NoSuchMethodException | SecurityException | IllegalAccessException
								| IllegalArgumentException | InvocationTargetException e) {
							LOGGER.error(e.getMessage());
						}
						
					}
				}
				return false;
			}
		} catch (Exception e) {
			LOGGER.error(e.getMessage());
			return false;
		}

		return false;
	}

	/**
	 * Returns the first active administrator in iteration order. Returns null when the list is
	 * null or empty, when none is active, or when the reflective call fails.
	 */
	public ApplicationUser getJiraSystemAdmin() {

		if (settings.getJiraVersionNumber()[0] < 7) {
			// Earlier versions before Jira 7.x would invoke this method
			Class userUtilClass = userUtil.getClass();
			try {
				Method getJiraSystemAdministrators = userUtilClass.getMethod("getJiraSystemAdministrators");

				// The unchecked cast expects Crowd User elements, which are wrapped with
				// ApplicationUsers.from before being returned.
				@SuppressWarnings("unchecked")
				Collection<User> jiraSysAdmins = (Collection<User>) getJiraSystemAdministrators.invoke(userUtil);

				if (jiraSysAdmins != null && !jiraSysAdmins.isEmpty()) {
					for (User adminUser : jiraSysAdmins) {
						if (adminUser.isActive()) {
							LOGGER.debug("Admin users : " + adminUser.getName());
							return ApplicationUsers.from(adminUser); // Return first admin found.
						}
					}
				}
			} catch (NoSuchMethodException e) {
				LOGGER.error("No Such Method Exception occurred while obtaining details", e);
			} catch (SecurityException e) {
				LOGGER.error("SecurityException occurred while obtaining details", e);
			} catch (IllegalAccessException e) {
				LOGGER.error("IllegalAccessException occurred while obtaining details", e);
			} catch (IllegalArgumentException e) {
				LOGGER.error("IllegalArgumentException occurred while obtaining details", e);
			} catch (InvocationTargetException e) {
				LOGGER.error("InvocationTargetException occurred while obtaining details", e);
			}
		} else {
			Collection<ApplicationUser> jiraSysAdmins = userUtil.getJiraSystemAdministrators();

			if (jiraSysAdmins != null && !jiraSysAdmins.isEmpty()) {
				for (ApplicationUser adminUser : jiraSysAdmins) {
					if (adminUser.isActive()) {
						LOGGER.debug("Admin users : " + adminUser.getName());
						return adminUser; // Return first admin found.
					}
				}
			}
		}
		LOGGER.debug("No active administrator found");
		return null;
	}
}
