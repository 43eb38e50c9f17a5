/*
 * Jira web action behind the group-mapping admin page for one SAML identity provider. On a
 * submitted form, doValidation checks admin rights, the default groups and the group attribute.
 * doExecute then reads the numbered mapping rows from the request, passes them with the bound form
 * fields to the plugin handler for saving, and marks the provider's stored config as submitted. On
 * every request it then works out which provider to show and reloads all form fields from that
 * provider's stored config, or from the global settings when no provider config exists. The
 * getters and setters move values between the request, the view and this action.
 */
package com.lanvirio.sso.saml.jira.action;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.security.xsrf.XsrfTokenGenerator;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.json.JSONObject;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.lanvirio.sso.saml.MoPluginException;
import com.lanvirio.sso.saml.dto.MoIDPConfig;
import com.lanvirio.sso.saml.jira.MoOfflineLicenseSettings;
import com.lanvirio.sso.saml.jira.MoPluginConstants;
import com.lanvirio.sso.saml.jira.MoPluginHandler;
import com.lanvirio.sso.saml.jira.MoSAMLSettings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The page is both rendered on GET and submitted back on POST, so both methods are accepted.
 */
@SupportedMethods({ RequestMethod.GET, RequestMethod.POST })
public class MoGroupMappingAction extends JiraWebActionSupport {

	private static final Logger LOGGER = LoggerFactory.getLogger(MoGroupMappingAction.class);
	private MoSAMLSettings settings;
	private MoPluginHandler moPluginHandler;
	private PluginLicenseManager pluginLicenseManager;
	private String idpName;
	private String idpID;
	private String roleAttribute;
	// Raw value of the default-groups selector as submitted; it is turned into a list only on
	// save, while defaultGroupsList holds the stored list shown by the view.
	private String defaultGroups;
	private List<String> defaultGroupsList;
	// After a load this is a TreeMap, so the view lists the mapped groups sorted by key.
	private Map<String, String> roleMapping;
	private HashMap<String, String> idpMap;
	private Boolean createUsersIfRoleMapped;
	private Boolean keepExistingUserRoles;
	private List<String> existingGroups;
	private Boolean onTheFlyGroupCreation;
	private String enableDefaultGroupsFor;
	private String onTheFlyDoNotRemoveGroups;
	private List<String> onTheFlyDoNotRemoveGroupsList;
	private Boolean createNewGroups;
	// Starts as false so the field is never null if the request does not bind it before a save.
	private Boolean groupRegexPatternEnabled = false;
	private String regexPatternForGroup;
	private String regexGroups;
	private String testRegex;
	private Boolean excludeGroupsRegexPattern;
	private String regexPatternForExcludeGroups;

	private Boolean remoteDirectorySync;
	private Boolean onTheFlyAssignNewGroupsOnly;
	// Gate for both validation and saving; null counts as false, so a plain page load skips both.
	private Boolean roleMappingSubmitted;
	// When true, a successful execute records an audit event naming the provider.
	private Boolean groupMappingEdited;
	private String status;
	private I18nHelper i18nHelper;
	private Boolean searchGroupSubmitted;
	// True when the fields come from a stored provider config and false when they come from the
	// global settings for a new form.
	private Boolean enableButtons;
	// Regenerated on every execute so the rendered form carries a current XSRF token.
	private String atl_token;
	private MoOfflineLicenseSettings licenseSettings;
	private boolean isOfflineLicensevalid = false;
	private boolean isDatacenter;
	private Boolean lowercaseGroupName;

	// All dependencies are supplied by the container; nothing is looked up here except the token
	// generator in doExecute.
	public MoGroupMappingAction(MoSAMLSettings settings, MoPluginHandler moPluginHandler,
			PluginLicenseManager pluginLicenseManager, I18nHelper i18nHelper,
			MoOfflineLicenseSettings licenseSettings) {
		this.settings = settings;
		this.moPluginHandler = moPluginHandler;
		this.pluginLicenseManager = pluginLicenseManager;
		this.i18nHelper = i18nHelper;
		this.licenseSettings = licenseSettings;
	}

	@Override
	public void doValidation() {
		LOGGER.info("Group Mapping Configuration Action doValidate called.");
		com.lanvirio.sso.saml.jira.MoPluginHandler.enforceWebsudoProtection(this.getHttpRequest(),
				this.getHttpResponse());
		boolean isError = false;
		if (!BooleanUtils.toBoolean(roleMappingSubmitted)) {
			return;
		}

		if (!super.isSystemAdministrator()) {
			addErrorMessageByKeyIfAbsent("samlsso.error.config.admin.privilege");
			isError = true;
		}
		if (StringUtils.isBlank(defaultGroups)) {
			LOGGER.error("Default group is blank. Please select atleast one default group.");
			addErrorMessageByKeyIfAbsent("samlsso.error.config.defaultgroup.empty");
			isError = true;
		}

		if (BooleanUtils.toBoolean(onTheFlyGroupCreation) && StringUtils.isBlank(this.roleAttribute)) {
			LOGGER.error("Group Attribute can't be blank when On The Fly Group Mapping is enabled.");
			addErrorMessageByKeyIfAbsent("samlsso.error.config.groupattribute.empty");
			isError = true;
		}

		if (isError) {
			initializeSAMLConfig();
		}
	}

	@Override
	public String doExecute() throws Exception {
		LOGGER.info("Group Mapping ConfigurationAction doExecute called.");
		try {
			XsrfTokenGenerator xsrfTokenGenerator = ComponentAccessor.getComponent(XsrfTokenGenerator.class);
			atl_token = xsrfTokenGenerator.generateToken(this.getHttpRequest());

			// If the redirect itself fails with an IOException, the error is only logged and the
			// request carries on as if the licence were valid.
			if (!settings.isLicenseValid()) {
				try {
					this.getHttpResponse().sendRedirect(settings.getManageAddOnURL());
					return null;
				} catch (IOException e) {
					LOGGER.error("No valid License found" + e);
				}
			}
			final HttpServletRequest request = this.getHttpRequest();
			// Falls back to the lowercase "idpid" request parameter when the bound provider id is
			// blank, for example when the page is opened from a link.
			if (StringUtils.isBlank(this.idpID) && StringUtils.isNotBlank(this.getHttpRequest().getParameter("idpid")))
				this.idpID = this.getHttpRequest().getParameter("idpid");
			if (BooleanUtils.toBoolean(this.roleMappingSubmitted)) {

				HashMap<String, String> roleMapping = new HashMap<String, String>();
				List<String> defaultGroupList = new ArrayList<String>();

				// A missing or non-numeric count throws NumberFormatException, which the generic
				// catch below turns into the "input" result with the general error message. A
				// count of 0 saves an empty mapping.
				int totalNumberOfRoles = Integer.parseInt(request.getParameter("totalNumberOfRoles"));
				for (int i = 0; i < totalNumberOfRoles; i++) {
					final String key = request.getParameter("userGroupKey_" + i);
					final String value = request.getParameter("userGroupValue_" + i);
					// A row is skipped when its key or value is empty, when its key is the
					// selector placeholder in any letter case, or when its trimmed key is already
					// mapped, so the first row wins. Example: rows "jira-users " to "Staff" and
					// "jira-users" to "Dev" give {jira-users=Staff}.
					if (StringUtils.isNotEmpty(key) && StringUtils.isNotEmpty(value)
							&& !StringUtils.equalsIgnoreCase("select-group-to-map", key)
							&& !BooleanUtils.toBoolean(roleMapping.containsKey(StringUtils.trim(key)))) {
						roleMapping.put(StringUtils.trim(key), StringUtils.trim(value));
					}
				}
				LOGGER.debug("Submitted Role Mapping: " + roleMapping);
				// Validation has already rejected a blank default-groups value on a submit, so
				// this conversion gets a non-blank string.
				defaultGroupList = settings.convertSelect2StringToList(this.defaultGroups);
				this.onTheFlyDoNotRemoveGroupsList = settings.convertSelect2StringToList(this.onTheFlyDoNotRemoveGroups);
				// A submit without any provider id is saved under the default provider id.
				if (StringUtils.isBlank(this.idpID)) {
					this.idpID = MoPluginConstants.DEFAULT_IDP_ID.getKey();
				}
				LOGGER.debug("onTheFlyDoNotRemoveGroups = " + this.onTheFlyDoNotRemoveGroupsList);
				LOGGER.debug("Default Groups " + defaultGroupList + " Size: " + defaultGroupList.size());

				// Arguments are positional, so their order must match the handler's parameter
				// list. The group attribute is trimmed, and the exclude pattern is trimmed with
				// null becoming "".
				moPluginHandler.saveRoleMapping(this.idpID, StringUtils.trim(this.roleAttribute),
						this.createUsersIfRoleMapped, this.keepExistingUserRoles, roleMapping, defaultGroupList,
						this.enableDefaultGroupsFor, this.onTheFlyGroupCreation, this.onTheFlyDoNotRemoveGroupsList,
						this.createNewGroups, this.onTheFlyAssignNewGroupsOnly, this.groupRegexPatternEnabled,
						this.regexPatternForGroup, this.regexGroups, this.testRegex, this.excludeGroupsRegexPattern,
						StringUtils.trimToEmpty(this.regexPatternForExcludeGroups), this.remoteDirectorySync,
						this.lowercaseGroupName);

				// Runs after the save. The provider's JSON config is read back, the flag is set as
				// the string "true", and the config is written back under the same id.
				final JSONObject idpConfigObject = settings.getIdpConfig(this.idpID);
				idpConfigObject.put("roleMappingSubmitted", "true");
				settings.setIdpConfig(idpConfigObject, this.idpID);

				// The same save path serves the search-groups button, which gets its own success
				// text.
				if (BooleanUtils.toBoolean(this.searchGroupSubmitted)) {
					this.addMessageToResponse(this.i18nHelper.getText("samlsso.groups.fetched.success"), "success",
							true, null);
				} else {
					this.addMessageToResponse(this.i18nHelper.getText("samlsso.success.config"), "success", true,
							null);
				}
			}

			// Picks a provider when none was given. If providers exist, the first id in the
			// provider list is used. If not, but a single SSO URL is configured, a random UUID
			// named "IDP" is created and the old settings are moved onto it. Otherwise a blank
			// form is built from the global settings and the method returns at once, skipping the
			// reload below.
			if (StringUtils.isBlank(this.idpID)) {
				if (!settings.getIdpMap().isEmpty()) {
					this.idpID = this.settings.getIdPList().get(0);
				} else {
					if (StringUtils.isNotBlank(settings.getSsoServiceUrl())) {
						this.idpID = UUID.randomUUID().toString();
						this.idpName = "IDP";
						this.moPluginHandler.replaceOldSettingsWithNew(this.idpID, this.idpName);
					} else {
						initializeNewForm();
						return "success";
					}
				}
			}

			// Reloads the fields after any save, so the page shows persisted values and idpName is
			// set before the audit message below uses it.
			initializeSAMLConfig();
			if (BooleanUtils.toBoolean(this.groupMappingEdited)) {
				MoPluginHandler.addSuccessEvent(this.getHttpRequest(), "", "Configuration update",
						"User group settings changed for " + this.idpName + " succesfully.", "General");
			}
			return "success";

		} catch (MoPluginException e) {
			LOGGER.error("An error occurred while  saving your details. " + "Please check logs for more info.", e);
			addErrorMessage(e.getMessage());
			return "input";
		} catch (Exception e) {
			LOGGER.error("An error occurred while saving your details. " + "Please check logs for more info.", e);
			addErrorMessage("An error occurred while saving your details. " + "Please check logs for more info.");
			return "input";
		}
	}

	// Builds the group choices for the view on each call and stores them in existingGroups. It
	// starts from retrieveGroups called with "*" and 50, then appends each stored default group
	// and mapped group key, trimmed and only if not already present, so configured groups appear
	// even when the fetch did not return them. Example: fetched [a, b], defaults [" b", "c"],
	// mapping keys {d} gives [a, b, c, d].
	public List<String> getExistingGroups() {
		this.existingGroups = MoPluginHandler.retrieveGroups("*", 50);

		if (this.idpID != null) {
			final MoIDPConfig idpConfig = MoPluginHandler.constructIdpConfigObject(this.idpID);
			// The provider's own config is used only when it exists and has an SSO URL; otherwise
			// the global settings supply the extra groups.
			if (idpConfig != null && StringUtils.isNotBlank(idpConfig.getSsoUrl())) {
				if (idpConfig.getDefaultGroups() != null && idpConfig.getDefaultGroups().size() > 0) {
					for (final String group : idpConfig.getDefaultGroups()) {
						if (!this.existingGroups.contains(group.trim())) {
							this.existingGroups.add(group.trim());
						}
					}
				}
				if (idpConfig.getRoleMapping() != null) {
					for (final String group : idpConfig.getRoleMapping().keySet()) {
						if (!this.existingGroups.contains(group.trim())) {
							this.existingGroups.add(group.trim());
						}
					}
				}
				return this.existingGroups;
			} else {
				// Same merge as the branch above, but from the global settings, for a provider id
				// with no usable config.
				final List<?> defaultGroups = (List<String>) settings.getDefaultGroups();
				if (defaultGroups != null && defaultGroups.size() > 0) {
					for (final String group : (List<String>) defaultGroups) {
						if (!this.existingGroups.contains(group.trim())) {
							this.existingGroups.add(group.trim());
						}
					}
				}
				if (settings.getRoleMapping() != null) {
					for (final String group : settings.getRoleMapping().keySet()) {
						if (!this.existingGroups.contains(group.trim())) {
							this.existingGroups.add(group.trim());
						}
					}
				}
				return this.existingGroups;
			}
		} else {
			// With no provider id at all, only the global settings are merged in.
			final List<?> defaultGroups = (List<String>) settings.getDefaultGroups();
			if (defaultGroups != null && defaultGroups.size() > 0) {
				for (final String group : (List<String>) defaultGroups) {
					if (!this.existingGroups.contains(group.trim())) {
						this.existingGroups.add(group.trim());
					}
				}
			}
			if (settings.getRoleMapping() != null) {
				for (final String group : settings.getRoleMapping().keySet()) {
					if (!this.existingGroups.contains(group.trim())) {
						this.existingGroups.add(group.trim());
					}
				}
			}
			return this.existingGroups;
		}
	}

	// Copies every form field from the stored config of the current provider. With no such config
	// it falls back to the global settings through initializeNewForm.
	private void initializeSAMLConfig() {
		final MoIDPConfig idpConfig = MoPluginHandler.constructIdpConfigObject(this.idpID);
		if (idpConfig == null) {
			initializeNewForm();
			return;
		}
		this.idpName = idpConfig.getIdpName();
		this.createUsersIfRoleMapped = idpConfig.getCreateUsersIfRoleMapped();
		this.keepExistingUserRoles = idpConfig.getKeepExistingUserRoles();
		this.defaultGroupsList = idpConfig.getDefaultGroups();
		// Copied into a TreeMap so the view shows the mappings sorted by group name.
		this.roleMapping = new TreeMap<String, String>(idpConfig.getRoleMapping());
		this.roleAttribute = idpConfig.getRoleAttribute();
		this.enableDefaultGroupsFor = idpConfig.getEnableDefaultGroupsFor();
		this.onTheFlyGroupCreation = idpConfig.getOnTheFlyGroupMapping();
		this.onTheFlyDoNotRemoveGroupsList = idpConfig.getOnTheFlyDoNotRemoveGroups();
		this.createNewGroups = idpConfig.getCreateNewGroups();
		this.onTheFlyAssignNewGroupsOnly = idpConfig.getOnTheFlyAssignNewGroupsOnly();
		this.enableButtons = true;
		// Regex flags default to false and regex strings to "", so the view never gets null for
		// these. The other Boolean fields keep whatever the config returns.
		this.groupRegexPatternEnabled = BooleanUtils
				.toBooleanDefaultIfNull(idpConfig.getGroupRegexPatternEnabled(), false);
		this.regexPatternForGroup = StringUtils.defaultIfBlank(idpConfig.getRegexPatternForGroup(), "");
		// Uses defaultString rather than defaultIfBlank, so a whitespace-only value is kept as it
		// is, while a blank pattern or test value becomes "".
		this.regexGroups = StringUtils.defaultString(idpConfig.getRegexGroups(), "");
		this.testRegex = StringUtils.defaultIfBlank(idpConfig.getTestRegex(), "");
		this.excludeGroupsRegexPattern = BooleanUtils
				.toBooleanDefaultIfNull(idpConfig.getExcludeGroupsRegexPattern(), false);
		this.regexPatternForExcludeGroups = StringUtils.defaultIfBlank(idpConfig.getRegexPatternForExcludeGroups(), "");
		this.remoteDirectorySync = idpConfig.getRemoteDirectorySync();
		this.lowercaseGroupName = idpConfig.getlowercaseGroupName();
		// The licence flags are refreshed on every load, because the view reads them on each
		// render.
		this.isOfflineLicensevalid = licenseSettings.isOfflineLicenseValid();
		this.isDatacenter = licenseSettings.isDatacenter();

	}

	// Fills the same fields as initializeSAMLConfig, but from the global settings, and turns the
	// buttons off. idpName is not set here, so it keeps any earlier value.
	public void initializeNewForm() {
		this.createUsersIfRoleMapped = settings.getCreateUsersIfRoleMapped();
		this.keepExistingUserRoles = settings.getKeepExistingUserRoles();
		this.defaultGroupsList = (List) settings.getDefaultGroups();
		this.roleMapping = new TreeMap<String, String>(settings.getRoleMapping());
		this.roleAttribute = settings.getRoleAttribute();
		this.enableDefaultGroupsFor = settings.getEnableDefaultGroupsFor();
		this.onTheFlyGroupCreation = settings.getOnTheFlyGroupMapping();
		this.onTheFlyDoNotRemoveGroupsList = (List) settings.getOnTheFlyDoNotRemoveGroups();
		this.createNewGroups = settings.getCreateNewGroups();
		this.onTheFlyAssignNewGroupsOnly = settings.getOnTheFlyAssignNewGroupsOnly();
		this.enableButtons = false;
		this.groupRegexPatternEnabled = BooleanUtils
				.toBooleanDefaultIfNull(settings.getGroupRegexPatternEnabled(), false);
		this.regexPatternForGroup = StringUtils.defaultIfBlank(settings.getRegexPatternForGroup(), "");
		this.regexGroups = StringUtils.defaultString(settings.getRegexGroups(), "");
		this.testRegex = StringUtils.defaultIfBlank(settings.getTestRegex(), "");
		this.excludeGroupsRegexPattern = BooleanUtils
				.toBooleanDefaultIfNull(settings.getExcludeGroupsRegexPattern(), false);
		this.regexPatternForExcludeGroups = StringUtils.defaultIfBlank(settings.getRegexPatternForExcludeGroups(), "");
		this.remoteDirectorySync = settings.getRemoteDirectorySync();
		this.lowercaseGroupName = settings.getlowercaseGroupName();
		this.isOfflineLicensevalid = licenseSettings.isOfflineLicenseValid();
		this.isDatacenter = licenseSettings.isDatacenter();
	}

	public MoSAMLSettings getSettings() {
		return settings;
	}

	public void setSettings(MoSAMLSettings settings) {
		this.settings = settings;
	}

	public MoPluginHandler getMoPluginHandler() {
		return moPluginHandler;
	}

	public void setMoPluginHandler(MoPluginHandler moPluginHandler) {
		this.moPluginHandler = moPluginHandler;
	}

	public String getRoleAttribute() {
		return roleAttribute;
	}

	public void setRoleAttribute(String roleAttribute) {
		this.roleAttribute = roleAttribute;
	}

	public Map<String, String> getRoleMapping() {
		return roleMapping;
	}

	public void setRoleMapping(Map<String, String> roleMapping) {
		this.roleMapping = roleMapping;
	}

	public Boolean getCreateUsersIfRoleMapped() {
		return createUsersIfRoleMapped;
	}

	public void setCreateUsersIfRoleMapped(Boolean createUsersIfRoleMapped) {
		this.createUsersIfRoleMapped = createUsersIfRoleMapped;
	}

	public Boolean getKeepExistingUserRoles() {
		return keepExistingUserRoles;
	}

	public void setKeepExistingUserRoles(Boolean keepExistingUserRoles) {
		this.keepExistingUserRoles = keepExistingUserRoles;
	}

	public void setExistingGroups(List<String> existingGroups) {
		this.existingGroups = existingGroups;
	}

	public Boolean getRoleMappingSubmitted() {
		return roleMappingSubmitted;
	}

	public void setRoleMappingSubmitted(Boolean roleMappingSubmitted) {
		this.roleMappingSubmitted = roleMappingSubmitted;
	}

	public String getDefaultGroups() {
		return defaultGroups;
	}

	public List<String> getDefaultGroupsList() {
		return defaultGroupsList;
	}

	public void setDefaultGroups(String defaultGroups) {
		this.defaultGroups = defaultGroups;
	}

	public void setDefaultGroupsList(List<String> defaultGroupsList) {
		this.defaultGroupsList = defaultGroupsList;
	}

	public I18nHelper getI18nHelper() {
		return i18nHelper;
	}

	public void setI18nHelper(I18nHelper i18nHelper) {
		this.i18nHelper = i18nHelper;
	}

	public PluginLicenseManager getPluginLicenseManager() {
		return this.pluginLicenseManager;
	}

	public void setPluginLicenseManager(PluginLicenseManager pluginLicenseManager) {
		this.pluginLicenseManager = pluginLicenseManager;
	}

	public void setIdpName(String idpName) {
		this.idpName = idpName;
	}

	public String getIdpName() {
		return idpName;
	}

	public void setIdpID(String idpID) {
		this.idpID = idpID;
	}

	public String getIdpID() {
		return idpID;
	}

	public void setIdpMap(HashMap<String, String> idpMap) {
		this.idpMap = idpMap;
	}

	// Re-reads the map from the settings on every call, replacing any value set through setIdpMap.
	public HashMap<String, String> getIdpMap() {
		this.idpMap = this.settings.getIdpMap();
		return this.idpMap;
	}

	public void setEnableDefaultGroupsFor(String enableDefaultGroupsFor) {
		this.enableDefaultGroupsFor = enableDefaultGroupsFor;
	}

	public String getEnableDefaultGroupsFor() {
		return this.enableDefaultGroupsFor;
	}

	public Boolean getOnTheFlyGroupCreation() {
		return onTheFlyGroupCreation;
	}

	public void setOnTheFlyGroupCreation(Boolean onTheFlyGroupCreation) {
		this.onTheFlyGroupCreation = onTheFlyGroupCreation;
	}

	public String getOnTheFlyDoNotRemoveGroups() {
		return onTheFlyDoNotRemoveGroups;
	}

	public void setOnTheFlyDoNotRemoveGroups(String onTheFlyDoNotRemoveGroups) {
		this.onTheFlyDoNotRemoveGroups = onTheFlyDoNotRemoveGroups;
	}

	public List<String> getOnTheFlyDoNotRemoveGroupsList() {
		return onTheFlyDoNotRemoveGroupsList;
	}

	public void setOnTheFlyDoNotRemoveGroupsList(List<String> onTheFlyDoNotRemoveGroupsList) {
		this.onTheFlyDoNotRemoveGroupsList = onTheFlyDoNotRemoveGroupsList;
	}

	// The bound property name differs from the field name, so the request and view must use
	// "isSearchGroupsSubmitted".
	public Boolean getIsSearchGroupsSubmitted() {
		return this.searchGroupSubmitted;
	}

	public void setIsSearchGroupsSubmitted(Boolean searchGroupsSubmitted) {
		this.searchGroupSubmitted = searchGroupsSubmitted;
	}

	public Boolean getCreateNewGroups() {
		return createNewGroups;
	}

	public void setCreateNewGroups(Boolean createNewGroups) {
		this.createNewGroups = createNewGroups;
	}

	public static Logger getLOGGER() {
		return LOGGER;
	}

	public Boolean getOnTheFlyAssignNewGroupsOnly() {
		return onTheFlyAssignNewGroupsOnly;
	}

	public void setOnTheFlyAssignNewGroupsOnly(Boolean onTheFlyAssignNewGroupsOnly) {
		this.onTheFlyAssignNewGroupsOnly = onTheFlyAssignNewGroupsOnly;
	}

	public Boolean getEnableButtons() {
		return enableButtons;
	}

	public void setEnableButtons(Boolean enableButtons) {
		this.enableButtons = enableButtons;
	}

	public Boolean getGroupRegexPatternEnabled() {
		return groupRegexPatternEnabled;
	}

	public void setGroupRegexPatternEnabled(Boolean groupRegexPatternEnabled) {
		this.groupRegexPatternEnabled = groupRegexPatternEnabled;
	}

	public String getRegexPatternForGroup() {
		return regexPatternForGroup;
	}

	public void setRegexPatternForGroup(String regexPatternForGroup) {
		this.regexPatternForGroup = regexPatternForGroup;
	}

	public String getRegexGroups() {
		return regexGroups;
	}

	public void setRegexGroups(String regexGroups) {
		this.regexGroups = regexGroups;
	}

	public String getTestRegex() {
		return testRegex;
	}

	public void setTestRegex(String testRegex) {
		this.testRegex = testRegex;
	}

	public Boolean getExcludeGroupsRegexPattern() {
		return excludeGroupsRegexPattern;
	}

	public void setExcludeGroupsRegexPattern(Boolean excludeGroupsRegexPattern) {
		this.excludeGroupsRegexPattern = excludeGroupsRegexPattern;
	}

	public String getRegexPatternForExcludeGroups() {
		return regexPatternForExcludeGroups;
	}

	public void setRegexPatternForExcludeGroups(String regexPatternForExcludeGroups) {
		this.regexPatternForExcludeGroups = regexPatternForExcludeGroups;
	}

	public Boolean getRemoteDirectorySync() {
		return remoteDirectorySync;
	}

	public void setRemoteDirectorySync(Boolean remoteDirectorySync) {
		this.remoteDirectorySync = remoteDirectorySync;
	}

	public Boolean getGroupMappingEdited() {
		return groupMappingEdited;
	}

	public void setGroupMappingEdited(Boolean groupMappingEdited) {
		this.groupMappingEdited = groupMappingEdited;
	}

	public String getAtl_token() {
		return atl_token;
	}

	public void setAtl_token(String atl_token) {
		this.atl_token = atl_token;
	}

	// Named with an "Is" prefix, so the view reads these as the isDatacenter and
	// isOfflineLicensevalid properties.
	public boolean getIsDatacenter() {
		return isDatacenter;
	}

	public void setIsDatacenter(boolean datacenter) {
		isDatacenter = datacenter;
	}

	public boolean getIsOfflineLicensevalid() {
		return isOfflineLicensevalid;
	}

	public void setIsOfflineLicensevalid(boolean isOfflineLicensevalid) {
		this.isOfflineLicensevalid = isOfflineLicensevalid;
	}
	
	public Boolean getlowercaseGroupName() {
		return lowercaseGroupName;
	}

	public void setlowercaseGroupName(Boolean lowercaseGroupName) {
		this.lowercaseGroupName = lowercaseGroupName;
	}
}
