/*
 * Serves the admin page that manages SSO redirection rules, advanced redirection toggles and
 * backdoor login values. Struts fills the form fields and submission flags through the annotated
 * setters, then execute() checks the license and the XSRF token, runs doValidate(), and picks one
 * save path from the submitted flag. Each save path hands its values to MoPluginHandler.
 * initializeRedirectionRules() then reloads the display fields from MoSAMLSettings so the page
 * shows stored state. The page reads everything back through the getters, and the message getters
 * HTML-encode the queued action messages.
 */
package com.lanvirio.sso.saml.confluence.action;

import com.atlassian.annotations.security.XsrfProtectionExcluded;
import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.json.jsonorg.JSONException;
import com.atlassian.xwork.HttpMethod;
import com.atlassian.xwork.PermittedMethods;
import com.atlassian.xwork.SimpleXsrfTokenGenerator;
import com.atlassian.xwork.XsrfTokenGenerator;
import com.lanvirio.sso.saml.confluence.MoPluginHandler;
import com.lanvirio.sso.saml.confluence.MoSAMLSettings;
import com.lanvirio.sso.saml.confluence.MoSAMLUserManager;
import com.lanvirio.sso.saml.utils.MoSAMLUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.struts2.interceptor.parameter.StrutsParameter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Manages the Redirection Rules section of the plugin
 */
public class MoRedirectionRules extends ConfluenceActionSupport {
	
	private final static Logger LOGGER = LoggerFactory.getLogger(MoRedirectionRules.class);

	/**
	 * Inputs of the add-rule form: a rule name, the factor the rule decides on ("domain",
	 * "directory" or "group" are the cases validation names), the operation and value it compares,
	 * and the target IdP.
	 */
	private String ruleName;
	private String decisionFactor;
	private String conditionOperation;
	private String conditionValue;
	private String idp;
	/**
	 * Submission flags. Each one comes from a different form on the page, and execute() uses them
	 * to choose which save path runs. A null flag counts as false wherever it is read through
	 * BooleanUtils.toBoolean.
	 */
	private Boolean addRedirectionRuleSubmitted;
	private Boolean editRedirectionRuleSubmitted;
	private Boolean confluenceRulesOrderSubmitted;
	/**
	 * Display state. initializeRedirectionRules() refills it from the settings before the page
	 * renders.
	 */
	private Map<String, String> confluenceRedirectionRulesMap;
	private Map<String, String> idpMap;
	private ArrayList<String> ssoEnabledIdpList;
	private String defaultConfluenceIDP;
	private String defaultRedirectUrl;
	private Boolean allowAnonymousAccess;
	private Boolean enableAutoRedirectDelay;
	private Boolean enableAutoRedirect;
	private Boolean enableAdminSSO;
	private Boolean enableAdminSSORedirect;
	private Boolean enableBackdoor;
	private String backdoorKey;
	private String backdoorValue;
	private Boolean restrictBackdoor;
	private List<String> backdoorGroupsList;
	/**
	 * Raw select2 string as posted. settings.convertSelect2StringToList turns it into
	 * backdoorGroupsList both during validation and before saving.
	 */
	private String backdoorGroups;
	private Boolean backdoorSubmitted;
	private Boolean advancedSettingsSubmitted;

	private Boolean allowGuestLogin;
	private Boolean guestLoginForUnlicensedUser;
	private Integer guestSessionTimeout;
	private Boolean allowInactiveUserGuestLogin;
	private List<String> noSsoUrls;
	private List<String> noSsoUserAgents;
	private String autoRedirectDelay;
	private Boolean restrictLocalAuthentication;
	/**
	 * Token generated on every execute() call and exposed to the page so the next form post can
	 * carry it.
	 */
	private String atl_token;

	private MoSAMLSettings settings;
	private MoSAMLUserManager moSAMLUserManager;
	private MoPluginHandler pluginHandler;
	private DirectoryManager directoryManager;
	private Map<String, String> directoryInfoMap;
	private Collection<String> successMessages;
	private Collection<String> errorMessages;

	/**
	 * Spring injects the dependencies. The directory manager is chosen by the "directoryManager"
	 * qualifier.
	 */
	@Autowired
	public MoRedirectionRules(final MoSAMLSettings settings, final MoSAMLUserManager samlUserManager, final MoPluginHandler pluginHandler,
			@Qualifier("directoryManager") final DirectoryManager directoryManager) {
		this.settings = settings;
		this.moSAMLUserManager = samlUserManager;
		this.pluginHandler = pluginHandler;
		this.directoryManager = directoryManager;

	}
	
	/**
	 * Returns true when at least one error was found, so callers treat true as failure. Only the
	 * add-rule and advanced-settings submissions are checked here. Every error message is queued
	 * with addActionError before returning.
	 */
	public Boolean doValidate() {
		MoRedirectionRules.LOGGER.info("Validating Redirection Rules");
		boolean error = false;

		// On an add, the checks below run one after another and do not stop at the first failure,
		// so a blank name and a blank IdP together queue two errors.
		if(BooleanUtils.toBoolean(addRedirectionRuleSubmitted)) {
			if(StringUtils.isBlank(ruleName)) {
				addActionError(getText("samlsso.error.empty.rule.name"));
				error = true;
			}

			// The rule names already stored are the keys of this map, so a name that exists is
			// rejected as a duplicate.
			final Map<String, String> ruleMap = settings.getConfluenceRedirectionRulesMap();

			if(ruleMap.containsKey(ruleName)) {
				addActionError(getText("samlsso.error.duplicate.rule.name"));
				error = true;
			}
			// A blank condition value always marks an error. The decision factor only picks which
			// message explains it, and any factor other than the three listed gets the
			// unsupported-factor message.
			if(StringUtils.isBlank(conditionValue)) {
				error = true;
				switch(decisionFactor) {
				case "domain":
					addActionError(getText("samlsso.error.empty.domain"));
					break;
				case "directory":
					addActionError(getText("samlsso.error.empty.directory"));
					break;
				case "group":
					addActionError(getText("samlsso.error.empty.group"));
					break;
				default:
					addActionError(getText("samlsso.error.unsuppported.decisionfactor"));
					break;
				}
			}
			if(StringUtils.isBlank(idp)) {
				addActionError(getText("samlsso.error.empty.idp"));
				error = true;
			}
		}

		if (BooleanUtils.toBoolean(advancedSettingsSubmitted)) {

			// For example, restrictBackdoor true with backdoorGroups converting to an empty list
			// fails here. With restrictBackdoor false, an empty group list passes.
			if(BooleanUtils.toBoolean(restrictBackdoor)
					&& settings.convertSelect2StringToList(backdoorGroups).size() == 0) { //The backdoorGroups field is mandatory if the restriction is enabled

				MoRedirectionRules.LOGGER.debug("backdoor restriction enabled but no backdoor groups have been added");
				//Display Error if backdoor restriction enabled but no groups are added
				addActionError(getText("samlsso.error.empty.backdoor.groups"));
				error = true;
			}

		}

		// The display fields are filled on failure so the error page can still render the current
		// rules and settings.
		if(error) {
			initializeRedirectionRules();
		}

		return error;
	}

	/**
	 * The framework's own XSRF check is switched off for this action, so the token is generated
	 * and checked by hand below. GET serves the page and POST carries the submissions.
	 */
	@XsrfProtectionExcluded
    @PermittedMethods({HttpMethod.GET, HttpMethod.POST})
	public String execute() throws Exception {
		try {

			// A fresh token is generated first, so the page rendered on any return path, including
			// the license failure, has one to embed.
			final XsrfTokenGenerator tokenGenerator = new SimpleXsrfTokenGenerator();
			atl_token = tokenGenerator.generateToken(getCurrentRequest());

			// Without a valid license no submission is processed and the "input" result is
			// returned straight away.
			if (!settings.isLicenseValid()) {
				MoRedirectionRules.LOGGER.error("No valid license found");
				return "input";
			}

			// The token is checked only when some form was submitted. A plain page load with no
			// flags skips the check.
			final boolean formSubmitted = BooleanUtils.toBoolean(addRedirectionRuleSubmitted)
					|| BooleanUtils.toBoolean(editRedirectionRuleSubmitted)
					|| BooleanUtils.toBoolean(confluenceRulesOrderSubmitted)
					|| BooleanUtils.toBoolean(advancedSettingsSubmitted)
					|| BooleanUtils.toBoolean(backdoorSubmitted);
			if (formSubmitted) {
				final HttpServletRequest tokenRequest = getCurrentRequest();
				// The submitted value is read from the request parameter named by the generator. A
				// missing or mismatched token ends the request with "error", after the display
				// fields are loaded.
				final String submittedToken = tokenRequest.getParameter(tokenGenerator.getXsrfTokenName());
				if (!tokenGenerator.validateToken(tokenRequest, submittedToken)) {
					MoRedirectionRules.LOGGER.error("Missing or invalid XSRF token on settings submission");
					addActionError("The security token for this request is missing or invalid. Please reload the page and try again.");
					initializeRedirectionRules();
					return "error";
				}
			}

			boolean error = doValidate();

			if(error) {
				return "error";
			}

			final HttpServletRequest request = getCurrentRequest();

			// Routing: add or edit goes to the final else and saves one rule. Otherwise the first
			// set flag among rule order, advanced settings and backdoor picks the branch. With no
			// flag set, nothing is saved and the page is simply loaded.
			if(!BooleanUtils.toBoolean(addRedirectionRuleSubmitted) && !BooleanUtils.toBoolean(editRedirectionRuleSubmitted)) {
				if(BooleanUtils.toBoolean(confluenceRulesOrderSubmitted)) {

					// Only the size of the stored map is used here. The new order comes entirely
					// from the indexed request parameters.
					confluenceRedirectionRulesMap = settings.getConfluenceRedirectionRulesMap();
					final int size = confluenceRedirectionRulesMap.size();
					// LinkedHashMap keeps insertion order, so the rules are stored in the order of
					// the posted indices. For example, with 3 stored rules, ruleKey_0..ruleKey_2
					// and ruleExpression_0..ruleExpression_2 are read and put in that order.
					confluenceRedirectionRulesMap = new LinkedHashMap<String, String>();
					for (int i = 0; i < size; i++) {
						ruleName = request.getParameter("ruleKey_"+i);
						final String ruleExpression = request.getParameter("ruleExpression_"+i);
						confluenceRedirectionRulesMap.put(ruleName, ruleExpression);
						pluginHandler.saveConfluenceRedirectionRules(confluenceRedirectionRulesMap);
						addActionMessage(getText("samlsso.success.config"), "success", true, null);
					}
				} else if(BooleanUtils.toBoolean(advancedSettingsSubmitted)) {

					MoRedirectionRules.LOGGER.debug("Advanced Redirection Toggles submitted");

					// The page posts both row counts. A missing or non-numeric count makes
					// parseInt throw, and the generic catch below turns that into an "error"
					// result.
					final int totalNumberOfRoles = Integer.parseInt(request.getParameter("totalNumberOfRoles"));
					final int totalNumberOfUserAgents = Integer.parseInt(request.getParameter("totalNumberOfUserAgents"));

					noSsoUrls=new ArrayList<String>();
					noSsoUserAgents=new ArrayList<String>();
					//Save the NoSSO Urls and User Agents
					String value;
					// Rows are read by index, and empty values are skipped. For example, with
					// totalNumberOfRoles 3 and row 1 left blank, only rows 0 and 2 end up in
					// noSsoUrls.
					for(int i=0;i<totalNumberOfRoles;i++){

						value = request.getParameter("userAttrValue[" + i + "]");
						if(StringUtils.isNotEmpty(value)){
							noSsoUrls.add(value);
						}


					}
					for(int i=0;i<totalNumberOfUserAgents;i++){

						value = request.getParameter("userAgentAttrValue[" + i + "]");
						if(StringUtils.isNotEmpty(value)){
							noSsoUserAgents.add(value);
						}
					}


					MoRedirectionRules.LOGGER.debug("noSsoUrls" + noSsoUrls.toString());
					MoRedirectionRules.LOGGER.debug("noSsoUserAgents" + noSsoUserAgents.toString());

					// With auto-redirect on and exactly one configured IdP, that IdP becomes the
					// default. With several IdPs, the stored default is left as it is.
					if(BooleanUtils.toBoolean(enableAutoRedirect)) {
						if(settings.getIdPList().size() == 1) {
							settings.setDefaultConfluenceIDP(settings.getIdPList().get(0));
						}
					}
					else {
						// Turning auto-redirect off resets the default to the login page and
						// forces the delay flag to false before both are saved.
						settings.setDefaultConfluenceIDP("loginPage");
						enableAutoRedirectDelay=false;
					}

					//Convert select2 results to list of groups
					backdoorGroupsList = settings.convertSelect2StringToList(backdoorGroups);
					MoRedirectionRules.LOGGER.debug("backdoorGroupsList {}", backdoorGroupsList);
					MoRedirectionRules.LOGGER.debug("allowInactiveUserGuestLogin: {}", allowInactiveUserGuestLogin);
					// This is a static call that receives all advanced toggles at once, together
					// with the NoSSO lists just collected and the delay string passed through
					// setAutoRedirectDelay.
					MoPluginHandler.saveAdvancedRedirectionSettings(allowAnonymousAccess, enableAutoRedirectDelay, enableAdminSSO, enableAdminSSORedirect, enableBackdoor,
							restrictBackdoor, backdoorGroupsList, allowGuestLogin, guestLoginForUnlicensedUser, guestSessionTimeout, allowInactiveUserGuestLogin,
							noSsoUrls, noSsoUserAgents, autoRedirectDelay, enableAutoRedirect);

					addActionMessage(getText("samlsso.settings.save.success"), "success", true, null);

				} else if(BooleanUtils.toBoolean(backdoorSubmitted)) {
					//Save Backdoor Values
					MoPluginHandler.saveBackdoorValues(backdoorKey, backdoorValue);
					addActionMessage(getText("samlsso.backdoor.success.config"), "success", true, null);
				}
			} else {


				// Both add and edit submissions reach this call with the same five form values.
				// Validation above ran only for the add flag.
				pluginHandler.saveRedirectionRules(ruleName, decisionFactor, conditionOperation, conditionValue, idp);
				addActionMessage(getText("samlsso.success.config"), "success", true, null);

			}
			// This runs after every path that saves without throwing, so the success page shows
			// the stored values rather than the posted ones.
			initializeRedirectionRules();
			return "success";

		} catch (final JSONException e) {
			MoRedirectionRules.LOGGER.error("An error occurred while creating the rule ", e);
			addActionError("An Error Occurred while creating the rule " + e.getMessage());
			return "error";
		} catch (final Exception e) {
			MoRedirectionRules.LOGGER.error("An error occurred while saving the rule", e);
			addActionError("An Error Occurred while creating the rule. " + e.getMessage());
			return "error";
		}

	}

	/**
	 * Takes the inherited permission list and appends "ADMINISTRATECONFLUENCE" to it, so only
	 * users with that permission can reach the action.
	 */
	@Override
	protected List<String> getPermissionTypes() {
		final List<String> requiredPermissions = super.getPermissionTypes();
		requiredPermissions.add("ADMINISTRATECONFLUENCE");
		return requiredPermissions;
	}

	/**
	 * Refreshes every display field from the settings, which overwrites any posted values of the
	 * same name. It also turns the two submission flags into non-null Booleans, so a null flag
	 * reaches the page as false.
	 */
	private void initializeRedirectionRules() {

		confluenceRedirectionRulesMap = settings.getConfluenceRedirectionRulesMap();
		MoRedirectionRules.LOGGER.debug("confluenceRedirectionRulesMap {}", confluenceRedirectionRulesMap);
		idpMap = settings.getIdpMap();
		ssoEnabledIdpList = settings.getSsoEnabledForIdPList();
		defaultConfluenceIDP = settings.getDefaultConfluenceIDP();
		defaultRedirectUrl = settings.getDefaultRedirectURL();
		enableAutoRedirect = settings.getEnableAutoRedirect();
		allowAnonymousAccess = settings.getAllowAnonymousAccess();
		enableAutoRedirectDelay = settings.getEnableAutoRedirectDelay();
		enableAdminSSO = settings.getEnableAdminSSO();
		enableAdminSSORedirect = settings.getEnableAdminSSORedirect();
		restrictBackdoor = settings.getRestrictBackdoor();
		enableBackdoor = settings.getBackdoorEnabled();
		backdoorGroupsList = settings.getBackdoorGroups();
		backdoorKey = settings.getBackdoorKey();
		backdoorValue = settings.getBackdoorValue();
		backdoorSubmitted = BooleanUtils.toBoolean(backdoorSubmitted);
		advancedSettingsSubmitted = BooleanUtils.toBoolean(advancedSettingsSubmitted);

		allowGuestLogin=settings.getAllowGuestLogin();
		guestLoginForUnlicensedUser=settings.getGuestLoginForUnlicensedUser();
		guestSessionTimeout=settings.getGuestSessionTimeout();
		allowInactiveUserGuestLogin = settings.getAllowInactiveUserGuestLogin();
		noSsoUrls=settings.getNoSSOUrls();
		noSsoUserAgents=settings.getNoSSOUserAgents();
		autoRedirectDelay=settings.getAutoRedirectDelay();
		restrictLocalAuthentication=settings.getRestrictLocalAuthentication();

		// This goes through the getter, which queries the directory manager again and rebuilds the
		// map.
		directoryInfoMap = getDirectoryInfoMap();
	}

	@StrutsParameter
	public String getRuleName() {
		return ruleName;
	}

	@StrutsParameter
	public void setRuleName(final String ruleName) {
		this.ruleName = ruleName;
	}

	@StrutsParameter
	public String getDecisionFactor() {
		return decisionFactor;
	}

	@StrutsParameter
	public void setDecisionFactor(final String decisionFactor) {
		this.decisionFactor = decisionFactor;
	}

	@StrutsParameter
	public String getConditionOperation() {
		return conditionOperation;
	}

	@StrutsParameter
	public void setConditionOperation(final String conditionOperation) {
		this.conditionOperation = conditionOperation;
	}

	@StrutsParameter
	public String getConditionValue() {
		return conditionValue;
	}

	@StrutsParameter
	public void setConditionValue(final String conditionValue) {
		this.conditionValue = conditionValue;
	}

	@StrutsParameter
	public String getIdp() {
		return idp;
	}

	@StrutsParameter
	public void setIdp(final String idp) {
		this.idp = idp;
	}

	@StrutsParameter
	public Boolean getAddRedirectionRuleSubmitted() {
		return addRedirectionRuleSubmitted;
	}

	@StrutsParameter
	public void setAddRedirectionRuleSubmitted(final Boolean addRedirectionRuleSubmitted) {
		this.addRedirectionRuleSubmitted = addRedirectionRuleSubmitted;
	}

	@StrutsParameter
	public Map<String, String> getConfluenceRedirectionRulesMap() {
		return confluenceRedirectionRulesMap;
	}

	@StrutsParameter
	public void setConfluenceRedirectionRulesMap(final Map<String, String> confluenceRedirectionRulesMap) {
		this.confluenceRedirectionRulesMap = confluenceRedirectionRulesMap;
	}

	@StrutsParameter
	public Map<String, String> getIdpMap() {
		return idpMap;
	}

	@StrutsParameter
	public void setIdpMap(final Map<String, String> idpMap) {
		this.idpMap = idpMap;
	}

	@StrutsParameter
	public Boolean getConfluenceRulesOrderSubmitted() {
		return confluenceRulesOrderSubmitted;
	}

	@StrutsParameter
	public void setConfluenceRulesOrderSubmitted(final Boolean confluenceRulesOrderSubmitted) {
		this.confluenceRulesOrderSubmitted = confluenceRulesOrderSubmitted;
	}

	@StrutsParameter
	public String getDefaultConfluenceIDP() {
		return defaultConfluenceIDP;
	}

	@StrutsParameter
	public void setDefaultConfluenceIDP(final String defaultConfluenceIDP) {
		this.defaultConfluenceIDP = defaultConfluenceIDP;
	}

	public MoSAMLSettings getSettings() {
		return settings;
	}

	@StrutsParameter
	public void setSettings(final MoSAMLSettings settings) {
		this.settings = settings;
	}

	@StrutsParameter
	public Boolean getAllowAnonymousAccess() {
		return allowAnonymousAccess;
	}

	@StrutsParameter
	public void setAllowAnonymousAccess(final Boolean allowAnonymousAccess) {
		this.allowAnonymousAccess = allowAnonymousAccess;
	}

	@StrutsParameter
	public Boolean getEnableAutoRedirectDelay() {
		return enableAutoRedirectDelay;
	}

	@StrutsParameter
	public void setEnableAutoRedirectDelay(final Boolean enableAutoRedirectDelay) {
		this.enableAutoRedirectDelay = enableAutoRedirectDelay;
	}

	@StrutsParameter
	public Boolean getEnableAdminSSO() {
		return enableAdminSSO;
	}

	@StrutsParameter
	public void setEnableAdminSSO(final Boolean enableAdminSSO) {
		this.enableAdminSSO = enableAdminSSO;
	}

	@StrutsParameter
	public Boolean getEnableAdminSSORedirect() {
		return enableAdminSSORedirect;
	}

	@StrutsParameter
	public void setEnableAdminSSORedirect(final Boolean enableAdminSSORedirect) {
		this.enableAdminSSORedirect = enableAdminSSORedirect;
	}

	@StrutsParameter
	public Boolean getEnableBackdoor() {
		return enableBackdoor;
	}

	@StrutsParameter
	public void setEnableBackdoor(final Boolean enableBackdoor) {
		this.enableBackdoor = enableBackdoor;
	}

	@StrutsParameter
	public String getBackdoorKey() {
		return backdoorKey;
	}

	@StrutsParameter
	public void setBackdoorKey(final String backdoorKey) {
		this.backdoorKey = backdoorKey;
	}

	@StrutsParameter
	public String getBackdoorValue() {
		return backdoorValue;
	}

	@StrutsParameter
	public void setBackdoorValue(final String backdoorValue) {
		this.backdoorValue = backdoorValue;
	}

	@StrutsParameter
	public Boolean getRestrictBackdoor() {
		return restrictBackdoor;
	}

	@StrutsParameter
	public void setRestrictBackdoor(final Boolean restrictBackdoor) {
		this.restrictBackdoor = restrictBackdoor;
	}

	@StrutsParameter
	public List<String> getBackdoorGroupsList() {
		return backdoorGroupsList;
	}

	@StrutsParameter
	public void setBackdoorGroupsList(final List<String> backdoorGroupsList) {
		this.backdoorGroupsList = backdoorGroupsList;
	}

	@StrutsParameter
	public String getBackdoorGroups() {
		return backdoorGroups;
	}

	@StrutsParameter
	public void setBackdoorGroups(final String backdoorGroups) {
		this.backdoorGroups = backdoorGroups;
	}

	@StrutsParameter
	public Boolean getBackdoorSubmitted() {
		return backdoorSubmitted;
	}

	@StrutsParameter
	public void setBackdoorSubmitted(final Boolean backdoorSubmitted) {
		this.backdoorSubmitted = backdoorSubmitted;
	}

	@StrutsParameter
	public Boolean getAdvancedSettingsSubmitted() {
		return advancedSettingsSubmitted;
	}

	@StrutsParameter
	public void setAdvancedSettingsSubmitted(final Boolean advancedSettingsSubmitted) {
		this.advancedSettingsSubmitted = advancedSettingsSubmitted;
	}

	@StrutsParameter
	public List<String> getIdpList() {
		return settings.getIdPList();
	}

	/**
	 * Builds a new map from all directories on every call and also stores it in the field. TreeMap
	 * sorts the keys as strings, so the ids 2 and 10 come out as "10" then "2". The map pairs each
	 * directory id string with the directory name.
	 */
	@StrutsParameter
	public Map<String, String> getDirectoryInfoMap() {

		final List<Directory> directoryList = directoryManager.findAllDirectories();
		directoryInfoMap = new TreeMap<String, String>();

		for(final Directory directory : directoryList) {
			directoryInfoMap.put(Long.toString(directory.getId()), directory.getName());
		}

		return directoryInfoMap;

	}

	@StrutsParameter
	public void setDirectoryInfoMap(final Map<String, String> directoryInfoMap) {
		this.directoryInfoMap = directoryInfoMap;
	}

	/**
	 * Queries the directory manager on each call rather than caching the result.
	 */
	@StrutsParameter
	public List<Directory> getDirectoryList() {

		final List<Directory> directoryList = directoryManager.findAllDirectories();
		MoRedirectionRules.LOGGER.debug("Directory list size {}", directoryList.size());
		return directoryList;

	}

	@StrutsParameter
	public Boolean getEditRedirectionRuleSubmitted() {
		return editRedirectionRuleSubmitted;
	}

	@StrutsParameter
	public void setEditRedirectionRuleSubmitted(final Boolean editRedirectionRuleSubmitted) {
		this.editRedirectionRuleSubmitted = editRedirectionRuleSubmitted;
	}

	@StrutsParameter
	public ArrayList<String> getSsoEnabledIdpList() {
		return ssoEnabledIdpList;
	}

	@StrutsParameter
	public void setSsoEnabledIdpList(final ArrayList<String> ssoEnabledIdpList) {
		this.ssoEnabledIdpList = ssoEnabledIdpList;
	}

	@StrutsParameter
	public String getDefaultRedirectUrl() {
		return defaultRedirectUrl;
	}

	@StrutsParameter
	public void setDefaultRedirectUrl(final String defaultRedirectUrl) {
		this.defaultRedirectUrl = defaultRedirectUrl;
	}

	@StrutsParameter
	public Boolean getEnableAutoRedirect() {
		return enableAutoRedirect;
	}

	@StrutsParameter
	public void setEnableAutoRedirect(final Boolean enableAutoRedirect) {
		this.enableAutoRedirect = enableAutoRedirect;
	}
	
	@StrutsParameter
	public Boolean getAllowGuestLogin() {
		return allowGuestLogin;
	}

	@StrutsParameter
	public void setAllowGuestLogin(final Boolean allowGuestLogin) {
		this.allowGuestLogin = allowGuestLogin;
	}

	@StrutsParameter
	public Boolean getGuestLoginForUnlicensedUser() {
		return guestLoginForUnlicensedUser;
	}

	@StrutsParameter
	public void setGuestLoginForUnlicensedUser(final Boolean guestLoginForUnlicensedUser) {
		this.guestLoginForUnlicensedUser = guestLoginForUnlicensedUser;
	}

	@StrutsParameter
	public Boolean getAllowInactiveUserGuestLogin() {
		return allowInactiveUserGuestLogin;
	}

	@StrutsParameter
	public void setAllowInactiveUserGuestLogin(final Boolean allowInactiveUserGuestLogin) {
		this.allowInactiveUserGuestLogin = allowInactiveUserGuestLogin;
	}

	@StrutsParameter
	public Integer getGuestSessionTimeout() {
		return guestSessionTimeout;
	}

	@StrutsParameter
	public void setGuestSessionTimeout(final Integer guestSessionTimeout) {
		this.guestSessionTimeout = guestSessionTimeout;
	}

	/**
	 * The value is read live through MoPluginHandler, not from a field of this action.
	 */
	@StrutsParameter
	public Boolean getIsAnonymousAccessEnabled() {
		return MoPluginHandler.isGlobalAnonymousAccessEnabled();
	}

	@StrutsParameter
	public List<String> getNoSsoUrls() {
		return noSsoUrls;
	}

	@StrutsParameter
	public void setNoSsoUrls(final List<String> noSsoUrls) {
		this.noSsoUrls = noSsoUrls;
	}

	@StrutsParameter
	public List<String> getNoSsoUserAgents() {
		return noSsoUserAgents;
	}

	@StrutsParameter
	public void setNoSsoUserAgents(final List<String> noSsoUserAgents) {
		this.noSsoUserAgents = noSsoUserAgents;
	}

	@StrutsParameter
	public String getAutoRedirectDelay() {
		return autoRedirectDelay;
	}

	/**
	 * An empty string becomes the value "10", but null is stored as null because "".equals(null)
	 * is false. Any other string, numeric or not, is stored as given.
	 */
	@StrutsParameter
	public void setAutoRedirectDelay(final String autoRedirectDelay) {
		if(!"".equals(autoRedirectDelay))
		{
			this.autoRedirectDelay = autoRedirectDelay;
		}
		else
		{
			this.autoRedirectDelay = "10";
		}
	}

	@StrutsParameter
	public Boolean getRestrictLocalAuthentication() {
		return restrictLocalAuthentication;
	}

	@StrutsParameter
	public void setRestrictLocalAuthentication(final Boolean restrictLocalAuthentication) {
		this.restrictLocalAuthentication = restrictLocalAuthentication;
	}

	@StrutsParameter
	public String getAtl_token() {
		return atl_token;
	}

	@StrutsParameter
	public void setAtl_token(final String atl_token) {
		this.atl_token = atl_token;
	}

	public MoSAMLUserManager getMoSAMLUserManager() {
		return moSAMLUserManager;
	}

	@StrutsParameter
	public void setMoSAMLUserManager(final MoSAMLUserManager moSAMLUserManager) {
		this.moSAMLUserManager = moSAMLUserManager;
	}

	public MoPluginHandler getPluginHandler() {
		return pluginHandler;
	}

	@StrutsParameter
	public void setPluginHandler(final MoPluginHandler pluginHandler) {
		this.pluginHandler = pluginHandler;
	}

	public DirectoryManager getDirectoryManager() {
		return directoryManager;
	}

	@StrutsParameter
	public void setDirectoryManager(final DirectoryManager directoryManager) {
		this.directoryManager = directoryManager;
	}

	/**
	 * Returns HTML-encoded copies of the queued action messages. The field of the same name is
	 * left unused here, so each call reflects the current queue.
	 */
	@StrutsParameter
	public Collection<String> getSuccessMessages() {
		final Collection<String> successMessages = getActionMessages();
		final Collection<String> encodedSuccessMessages = new ArrayList<>();
		for (final String message : successMessages) {
			encodedSuccessMessages.add(MoSAMLUtils.htmlEncode(message));
		}
		return encodedSuccessMessages;
	}

	/**
	 * Same as getSuccessMessages, but for the queued action errors, including the ones that carry
	 * exception messages from execute().
	 */
	@StrutsParameter
	public Collection<String> getErrorMessages() {
		final Collection<String> errorMessages = getActionErrors();
		final Collection<String> encodedErrorMessages = new ArrayList<>();
		for (final String message : errorMessages) {
			encodedErrorMessages.add(MoSAMLUtils.htmlEncode(message));
		}
		return encodedErrorMessages;
	}
}
