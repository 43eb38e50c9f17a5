/*
 * Backs the per-IdP user profile and attribute mapping admin page. On a page load it picks an IdP
 * and loads its stored mapping into bean properties for the view. On a submission it also checks
 * the request token and the crowd-mapping fields, then saves the posted mapping through
 * MoPluginHandler. Struts fills the fields through the setters before validate and execute run,
 * and attributeMappingSubmitted decides whether the save path is taken. execute resolves idpID,
 * saves if asked, then reloads the form state with initializeSAMLConfig or initializeNewForm, so a
 * successful render shows stored values.
 */
package com.lanvirio.sso.saml.confluence.action;

import com.atlassian.annotations.security.XsrfProtectionExcluded;
import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.plugin.PluginException;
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

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.struts2.interceptor.parameter.StrutsParameter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Requires the administrate permission, added in getPermissionTypes on top of the base action's
 * types.
 */
public class MoAttributeMappingAction extends ConfluenceActionSupport {

	private static final long serialVersionUID = 1L;
	private static final Logger LOGGER = LoggerFactory.getLogger(MoAttributeMappingAction.class);

	private String usernameAttribute;
	private String loginUserAttribute;
	private Boolean fallbackOptionEnabled;
	/**
	 * Holds the crowd attribute to IdP attribute pair; when loaded, loginUserCrowdAttribute and
	 * idpUserAttribute are taken from its first entry.
	 */
	private Map<String, String> loginUserCrowdAttributeMapping;
	private String loginUserCrowdAttribute;
	private String idpUserAttribute;

	/**
	 * Attribute names as posted by the form or loaded from the IdP config; on save, each is cut to
	 * its first space-separated token.
	 */
	private String emailAttribute;
	private String fullNameAttribute;
	private Boolean useSeparateNameAttributes;
	private String firstNameAttribute;
	private String lastNameAttribute;
	private Boolean keepExistingUserAttributes;
	/**
	 * Posted flag; when true, validate and execute take the save path, otherwise the page only
	 * loads.
	 */
	private Boolean attributeMappingSubmitted;
	/**
	 * Posted flag that makes execute record an audit event, but only when no action errors were
	 * recorded.
	 */
	private Boolean attributeMappingEdited;
	private Boolean regexPatternEnabled;
	private String regexPattern;
	private String regexUserProfile;
	private String testUserRegex;

	private String idpName;

	private Map<String, String> customAttributeMapping;

	/**
	 * Id of the IdP being edited; comes from the idpID property or the idpid request parameter,
	 * and execute fills it in when both are blank.
	 */
	private String idpID;
	private HashMap<String, String> idpMap;
	/**
	 * Starts empty so the view has a list before either initializer replaces it from settings.
	 */
	private ArrayList<String> extendedAttributesList = new ArrayList();

	/**
	 * False for a new form built from global defaults, true once an IdP config is loaded.
	 */
	private Boolean enableButtons;
	private Boolean testConfigPerformed;

	/**
	 * Fresh XSRF token generated on every execute and exposed to the page so the next submit can
	 * send it back.
	 */
	private String atl_token;

	private MoSAMLSettings settings;
	private MoSAMLUserManager moSAMLUserManager;
	private MoPluginHandler moPluginHandler;

	private Collection<String> successMessages;
	private Collection<String> errorMessages;

	@Autowired
	public MoAttributeMappingAction(MoSAMLSettings settings, MoSAMLUserManager samlUserManager,
			MoPluginHandler moPluginHandler) {
		this.settings = settings;
		this.moSAMLUserManager = samlUserManager;
		this.moPluginHandler = moPluginHandler;
	}

	@Override
	public void validate() {
		LOGGER.info("Attribute Mapping Action doValidate called.");

		if (!BooleanUtils.toBoolean(attributeMappingSubmitted)) {
			return;
		}

		if (super.hasActionErrors()) {
			initializeSAMLConfig();
		}

		super.validate();
	}

	@Override
	@XsrfProtectionExcluded
	@PermittedMethods({ HttpMethod.GET, HttpMethod.POST })
	public String execute() throws Exception {
		try {
			LOGGER.info("Attribute Mapping Action doExecute called. ");

			// The same generator later checks the posted token under its own parameter name, so
			// generation and validation must use this one instance.
			XsrfTokenGenerator tokenGenerator = new SimpleXsrfTokenGenerator();
			atl_token = tokenGenerator.generateToken(getCurrentRequest());

			// A license failure returns invalid before any idpID resolution or saving.
			if (!settings.isLicenseValid()) {
				LOGGER.error("No valid license found");
				return "invalid";
			}

			HttpServletRequest request = getCurrentRequest();
			// A bound idpID wins; the raw idpid request parameter is only a fallback.
			if (StringUtils.isBlank(idpID) && StringUtils.isNotBlank(request.getParameter("idpid"))) {
				idpID = request.getParameter("idpid");
			}

			if (BooleanUtils.toBoolean(attributeMappingSubmitted)) {
				LOGGER.info("Attribute Mapping Configuration Submitted ");

				// This local map shadows the field: only it is saved, and the field is refilled
				// later from the stored config.
				HashMap<String, String> customAttributeMapping = new HashMap<String, String>();

				// Number of posted key/value rows; a missing or non-numeric value throws
				// NumberFormatException, which ends in the generic error and the input result.
				int totalNumberOfRoles = Integer.parseInt(request.getParameter("totalNumberOfRoles"));
				for (int i = 0; i < totalNumberOfRoles; i++) {
					String key = request.getParameter("userAttrKey_" + i);
					String value = request.getParameter("userAttrValue_" + i);

					// Rows with an empty key or value, or still on the placeholder key, are
					// skipped. Keys and values are trimmed and the first row wins on duplicates:
					// rows 0 ('dept ', 'A') and 1 ('dept', 'B') store dept=A.
					if (StringUtils.isNotEmpty(key) && StringUtils.isNotEmpty(value)
							&& !StringUtils.equalsIgnoreCase("select-attribute-to-map", key)) {
						if (!BooleanUtils.toBoolean(customAttributeMapping.containsKey(key.trim()))) {
							customAttributeMapping.put(key.trim(), value.trim());
						}

					}
				}

				// After this, idpID is never blank on a submission, so the IdP selection block
				// further down only acts on page loads.
				if (StringUtils.isBlank(idpID)) {
					idpID = MoConstants.MoPluginConstants.DEFAULT_IDP_ID.getKey();
				}

				// Keeps the first space-separated token, e.g. 'uid extra' gives 'uid'. Username
				// and email are not null-checked, so a null or whitespace-only value throws here
				// and ends in the generic error; the name attributes default to the empty string
				// instead.
				String userNameAttr = StringUtils.split(usernameAttribute, " ")[0];
				String userEmailAttr = StringUtils.split(emailAttribute, " ")[0];
				String userFullNameAttr = "";
				if (StringUtils.isNotEmpty(fullNameAttribute)) {
					userFullNameAttr = StringUtils.split(fullNameAttribute, " ")[0];
				}
				String userFirstNameAttr = "";
				if (StringUtils.isNotEmpty(firstNameAttribute)) {
					userFirstNameAttr = StringUtils.split(firstNameAttribute, " ")[0];
				}
				String userLastNameAttr = "";
				if (StringUtils.isNotEmpty(lastNameAttribute)) {
					userLastNameAttr = StringUtils.split(lastNameAttribute, " ")[0];
				}

				// Always exactly one entry, built from the posted pair whether or not crowd
				// attribute mapping is the chosen login option.
				HashMap<String, String> loginUserCrowdAttributeMapping = new HashMap<String, String>();
				loginUserCrowdAttributeMapping.put(loginUserCrowdAttribute, idpUserAttribute);

				boolean isError = false;

				// Checked by hand because execute carries the XSRF exclusion annotation; a failure
				// blocks the save but processing continues so the form still loads.
				if (!tokenGenerator.validateToken(request,
						request.getParameter(tokenGenerator.getXsrfTokenName()))) {
					LOGGER.error("Attribute Mapping submission rejected: missing or invalid request token");
					addActionError("Your session token is missing or has expired. Please reload the page and try again.");
					isError = true;
				}

				// Both checks run, so a submission can collect two errors; either one blocks
				// saving.
				if (StringUtils.equals(loginUserAttribute, "crowdattributemapping")
						&& (StringUtils.isEmpty(loginUserCrowdAttribute) || StringUtils.isEmpty(idpUserAttribute))) {
					addActionError(getText("samlsso.error.config.crowdattributemapping.empty"));
					isError = true;
				}

				if (!isError) {
					// Unselected username and email fall back to NameID, unselected name fields to
					// the empty string; the Boolean flags are passed as posted and may be null.
					MoPluginHandler.saveAttributeMapping(idpID, setDefaulttoNameID(userNameAttr),
							setDefaulttoNameID(userEmailAttr), setDefaulttoEmpty(userFullNameAttr),
							useSeparateNameAttributes, setDefaulttoEmpty(userFirstNameAttr),
							setDefaulttoEmpty(userLastNameAttr), keepExistingUserAttributes, regexPattern,
							regexUserProfile, testUserRegex, regexPatternEnabled, loginUserAttribute,
							loginUserCrowdAttributeMapping, fallbackOptionEnabled, customAttributeMapping);
					addActionMessage(getText("samlsso.success.config"), new Object[] { "success", true, null });
				}
			}

			// Page-load IdP selection: the first IdP in the settings list when the IdP map is not
			// empty; otherwise, if settings hold an SSO service URL, replaceOldSettingsWithNew is
			// called with a new random id and the name IDP; with neither, a blank form from global
			// defaults is shown and execute returns early.
			if (StringUtils.isBlank(idpID)) {
				if (!settings.getIdpMap().isEmpty()) {
					idpID = settings.getIdPList().get(0);
				} else if (StringUtils.isNotBlank(settings.getSsoServiceUrl())) {
					idpID = UUID.randomUUID().toString();
					idpName = "IDP";
					MoPluginHandler.replaceOldSettingsWithNew(idpID, idpName);
				} else {
					initializeNewForm();
					return "success";
				}
			}

			// Runs after any save, so the fields end up with what is stored, not what was posted;
			// after a failed submission the posted values are replaced too.
			initializeSAMLConfig();

			// The audit event depends on the posted edited flag and is skipped when an error was
			// recorded, since nothing was saved then.
			if (BooleanUtils.toBoolean(attributeMappingEdited) && !hasActionErrors()) {
				MoPluginHandler.addSuccessEvent(getCurrentRequest(), request.getRemoteUser(), "Configuration updated",
						"User Profile for " + idpName + ", updated successfully");
			}

		} catch (PluginException e) {
			LOGGER.error("An plugin exception occurred while initializing attribute mapping ",e);
			addActionError(e.getMessage());
			return "input";
		} catch (Exception e) {
			LOGGER.error("An error occurred while initializing attribute mapping", e);
			addActionError("An error occured while saving your details. Please check logs for more info.");
			return "input";
		}

		return "success";

	}

	/**
	 * Fills the form from global settings when no IdP config exists. The crowd pair fields are
	 * cleared, the custom mapping is copied into a TreeMap so keys come out in sorted order, and
	 * buttons are disabled.
	 */
	private void initializeNewForm() {

		idpName = "";
		usernameAttribute = settings.getUsernameAttribute();
		emailAttribute = settings.getEmailAttribute();
		fullNameAttribute = settings.getFullNameAttribute();
		useSeparateNameAttributes = settings.getUseSeparateNameAttributes();
		firstNameAttribute = settings.getFirstNameAttribute();
		lastNameAttribute = settings.getLastNameAttribute();
		keepExistingUserAttributes = settings.getKeepExistingUserAttributes();
		regexPattern = settings.getRegexPattern();
		regexUserProfile = settings.getRegexUserProfile();
		testUserRegex = settings.getTestUserRegex();
		regexPatternEnabled = settings.getRegexPatternEnabled();
		loginUserAttribute = settings.getLoginUserAttribute();
		fallbackOptionEnabled = settings.getFallbackOptionEnabled();
		loginUserCrowdAttributeMapping = settings.getLoginUserCrowdAttributeMapping();
		loginUserCrowdAttribute = "";
		idpUserAttribute = "";
		extendedAttributesList = settings.getExtendedAttributes();
		customAttributeMapping = new TreeMap<String, String>(settings.getCustomAttributeMapping());

		enableButtons = false;
		testConfigPerformed = settings.checkIfTestConfig(idpID);
	}

	/**
	 * Loads the stored config for idpID, falling back to initializeNewForm when none is found.
	 * keepExistingUserAttributes defaults to true when stored as null. The crowd pair is read from
	 * the first key of the stored mapping, so that mapping needs at least one entry or get()
	 * throws.
	 */
	private void initializeSAMLConfig() {

		MoIDPConfig idpConfig = MoPluginHandler.constructIdpConfigObject(idpID);

		if (idpConfig == null) {
			initializeNewForm();
			return;
		}

		idpName = idpConfig.getIdpName();
		usernameAttribute = idpConfig.getUsernameAttr();
		emailAttribute = idpConfig.getEmailAttr();
		fullNameAttribute = idpConfig.getFullNameAttr();
		useSeparateNameAttributes = idpConfig.getUseSeparateNameAttribute();
		firstNameAttribute = idpConfig.getFirstNameAttribute();
		lastNameAttribute = idpConfig.getLastNameAttribute();
		keepExistingUserAttributes = BooleanUtils.toBooleanDefaultIfNull(idpConfig.getKeepExistingUserAttributes(),
				true);
		regexPattern = idpConfig.getRegexPattern();
		regexUserProfile = idpConfig.getRegexUserProfile();
		testUserRegex = idpConfig.getTestUserRegex();
		regexPatternEnabled = idpConfig.getRegexPatternEnabled();
		loginUserAttribute = idpConfig.getLoginUserAttribute();
		fallbackOptionEnabled = idpConfig.getFallbackOptionEnabled();
		loginUserCrowdAttributeMapping = idpConfig.getLoginUserCrowdAttributeMapping();
		loginUserCrowdAttribute = idpConfig.getLoginUserCrowdAttributeMapping().keySet().stream().findFirst().get();
		idpUserAttribute = idpConfig.getLoginUserCrowdAttributeMapping().get(loginUserCrowdAttribute);
		extendedAttributesList = settings.getExtendedAttributes();
		customAttributeMapping = new TreeMap<String, String>(idpConfig.getCustomAttributeMapping());

		enableButtons = true;
		testConfigPerformed = settings.checkIfTestConfig(idpID);

	}

	@Override
	@StrutsParameter
	protected List getPermissionTypes() {
		// Adds the administrate permission to the list the base action returns and hands back that
		// same list.
		List requiredPermissions = super.getPermissionTypes();
		requiredPermissions.add("ADMINISTRATECONFLUENCE");
		return requiredPermissions;
	}

	@StrutsParameter
	private String setDefaulttoNameID(String attributeName) {
		if (StringUtils.equalsIgnoreCase(attributeName, "--Select--")) {
			return "NameID";
		}
		return attributeName;
	}

	@StrutsParameter
	private String setDefaulttoEmpty(String attributeName) {
		if (StringUtils.equalsIgnoreCase(attributeName, "--Select--")) {
			return "";
		}
		return attributeName;
	}

	public MoSAMLSettings getSettings() {
		return settings;
	}

	@StrutsParameter
	public void setSettings(MoSAMLSettings settings) {
		this.settings = settings;
	}

	@StrutsParameter
	public Boolean getAttributeMappingEdited() {
		return attributeMappingEdited;
	}

	@StrutsParameter
	public void setAttributeMappingEdited(Boolean attributeMappingEdited) {
		this.attributeMappingEdited = attributeMappingEdited;
	}

	@StrutsParameter
	public String getUsernameAttribute() {
		return usernameAttribute;
	}

	@StrutsParameter
	public void setUsernameAttribute(String usernameAttribute) {
		this.usernameAttribute = usernameAttribute;
	}

	@StrutsParameter
	public String getEmailAttribute() {
		return emailAttribute;
	}

	@StrutsParameter
	public void setEmailAttribute(String emailAttribute) {
		this.emailAttribute = emailAttribute;
	}

	@StrutsParameter
	public String getFullNameAttribute() {
		return fullNameAttribute;
	}

	@StrutsParameter
	public void setFullNameAttribute(String fullNameAttribute) {
		this.fullNameAttribute = fullNameAttribute;
	}

	@StrutsParameter
	public Boolean getUseSeparateNameAttributes() {
		return useSeparateNameAttributes;
	}

	@StrutsParameter
	public void setUseSeparateNameAttributes(Boolean useSeparateNameAttributes) {
		this.useSeparateNameAttributes = useSeparateNameAttributes;
	}

	@StrutsParameter
	public String getFirstNameAttribute() {
		return firstNameAttribute;
	}

	@StrutsParameter
	public void setFirstNameAttribute(String firstNameAttribute) {
		this.firstNameAttribute = firstNameAttribute;
	}

	@StrutsParameter
	public String getLastNameAttribute() {
		return lastNameAttribute;
	}

	@StrutsParameter
	public void setLastNameAttribute(String lastNameAttribute) {
		this.lastNameAttribute = lastNameAttribute;
	}

	@StrutsParameter
	public Boolean getKeepExistingUserAttributes() {
		return keepExistingUserAttributes;
	}

	@StrutsParameter
	public void setKeepExistingUserAttributes(Boolean keepExistingUserAttributes) {
		this.keepExistingUserAttributes = keepExistingUserAttributes;
	}

	@StrutsParameter
	public void setLoginUserCrowdAttribute(String loginUserCrowdAttribute) {
		this.loginUserCrowdAttribute = loginUserCrowdAttribute;
	}

	@StrutsParameter
	public String getLoginUserCrowdAttribute() {
		return loginUserCrowdAttribute;
	}

	@StrutsParameter
	public Map<String, String> getLoginUserCrowdAttributeMapping() {
		return loginUserCrowdAttributeMapping;
	}

	@StrutsParameter
	public void setLoginUserCrowdAttributeMapping(Map<String, String> loginUserCrowdAttributeMapping) {
		this.loginUserCrowdAttributeMapping = loginUserCrowdAttributeMapping;
	}

	@StrutsParameter
	public String getIdpUserAttribute() {
		return idpUserAttribute;
	}

	@StrutsParameter
	public void setIdpUserAttribute(String idpUserAttribute) {
		this.idpUserAttribute = idpUserAttribute;
	}

	@StrutsParameter
	public Boolean getAttributeMappingSubmitted() {
		return attributeMappingSubmitted;
	}

	@StrutsParameter
	public void setAttributeMappingSubmitted(Boolean attributeMappingSubmitted) {
		this.attributeMappingSubmitted = attributeMappingSubmitted;
	}

	@StrutsParameter
	public Boolean getRegexPatternEnabled() {
		return regexPatternEnabled;
	}

	@StrutsParameter
	public void setRegexPatternEnabled(Boolean regexPatternEnabled) {
		this.regexPatternEnabled = regexPatternEnabled;
	}

	@StrutsParameter
	public String getRegexPattern() {
		return regexPattern;
	}

	@StrutsParameter
	public void setRegexPattern(String regexPattern) {
		this.regexPattern = regexPattern;
	}

	@StrutsParameter
	public String getLoginUserAttribute() {
		return loginUserAttribute;
	}

	@StrutsParameter
	public void setLoginUserAttribute(String loginUserAttribute) {
		this.loginUserAttribute = loginUserAttribute;
	}

	@StrutsParameter
	public Boolean getFallbackOptionEnabled() {
		return fallbackOptionEnabled;
	}

	@StrutsParameter
	public void setFallbackOptionEnabled(Boolean fallbackOptionEnabled) {
		this.fallbackOptionEnabled = fallbackOptionEnabled;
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
		this.idpMap = settings.getIdpMap();
		return idpMap;
	}

	@StrutsParameter
	public void setIdpMap(HashMap<String, String> idpMap) {
		this.idpMap = idpMap;
	}

	@StrutsParameter
	public void setExtendedAttributesList(ArrayList<String> extendedAttributesList) {
		this.extendedAttributesList = extendedAttributesList;
	}

	@StrutsParameter
	public ArrayList<String> getExtendedAttributesList() {
		return extendedAttributesList;
	}

	@StrutsParameter
	public Map<String, String> getCustomAttributeMapping() {
		return customAttributeMapping;
	}

	@StrutsParameter
	public void setCustomAttributeMapping(Map<String, String> customAttributeMapping) {
		this.customAttributeMapping = customAttributeMapping;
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
	public Boolean getTestConfigPerformed() {
		return testConfigPerformed;
	}

	@StrutsParameter
	public void setTestConfigPerformed(Boolean testConfigPerformed) {
		this.testConfigPerformed = testConfigPerformed;
	}

	@StrutsParameter
	public String getRegexUserProfile() {
		return regexUserProfile;
	}

	@StrutsParameter
	public void setRegexUserProfile(String regexUserProfile) {
		this.regexUserProfile = regexUserProfile;
	}

	@StrutsParameter
	public String getTestUserRegex() {
		return testUserRegex;
	}

	@StrutsParameter
	public void setTestUserRegex(String testUserRegex) {
		this.testUserRegex = testUserRegex;
	}

	public MoSAMLUserManager getMoSAMLUserManager() {
		return moSAMLUserManager;
	}

	@StrutsParameter
	public void setMoSAMLUserManager(MoSAMLUserManager moSAMLUserManager) {
		this.moSAMLUserManager = moSAMLUserManager;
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
		return atl_token;
	}

	@StrutsParameter
	public void setAtl_token(String atl_token) {
		this.atl_token = atl_token;
	}

	@StrutsParameter
	public Collection<String> getSuccessMessages() {
		Collection<String> successMessages = this.getActionMessages();
		Collection<String> encodedSuccessMessages = new ArrayList<String>();
		for (String message : successMessages) {
			encodedSuccessMessages.add(MoSAMLUtils.htmlEncode(message));
		}
		return encodedSuccessMessages;
	}

	@StrutsParameter
	public Collection<String> getErrorMessages() {
		Collection<String> errorMessages = this.getActionErrors();
		Collection<String> encodedErrorMessages = new ArrayList<String>();
		for (String message : errorMessages) {
			encodedErrorMessages.add(MoSAMLUtils.htmlEncode(message));
		}
		return encodedErrorMessages;
	}

}
