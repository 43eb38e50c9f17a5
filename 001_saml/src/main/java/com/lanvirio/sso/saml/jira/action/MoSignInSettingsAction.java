/*
 * Backs the Jira admin page for the SAML single sign-on sign-in settings and the backdoor login
 * key/value, as a web action served over GET and POST. The framework fills the fields through the
 * setters from request parameters, then runs doValidation and doExecute. doValidation checks
 * whichever form was posted, and doExecute passes the values to MoPluginHandler to save. Two flags
 * pick the form: signinSettingsSubmitted is checked before backdoorSubmitted. After a save, or
 * when validation finds an error, initializeSAMLConfig reloads every displayed field from
 * MoSAMLSettings, so the page always shows stored values.
 */
package com.lanvirio.sso.saml.jira.action;

import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.crowd.search.EntityDescriptor;
import com.atlassian.crowd.search.builder.QueryBuilder;
import com.atlassian.crowd.search.builder.Restriction;
import com.atlassian.crowd.search.query.entity.EntityQuery;
import com.atlassian.crowd.search.query.entity.restriction.constants.GroupTermKeys;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.security.xsrf.XsrfTokenGenerator;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.lanvirio.sso.saml.MoPluginException;
import com.lanvirio.sso.saml.jira.MoOfflineLicenseSettings;
import com.lanvirio.sso.saml.jira.MoPluginHandler;
import com.lanvirio.sso.saml.jira.MoSAMLSettings;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A plain GET sets neither submit flag, so doExecute saves nothing and only loads the stored
 * settings for display.
 */
@SupportedMethods({ RequestMethod.GET, RequestMethod.POST })
public class MoSignInSettingsAction extends JiraWebActionSupport {
	private static final Logger LOGGER = LoggerFactory.getLogger(MoSignInSettingsAction.class);
	// Form fields: setters fill them from the posted form, and initializeSAMLConfig overwrites
	// them with the stored values for rendering.
	private Boolean disableDefaultLogin;
	private Boolean enableBackdoor;
	private String loginButtonText;
	private String relayState;
	private String sessionTime;
	private String adminSessionOption;
	private Boolean disableAnonymousAccess;

	// Set only by the backdoor form; used when signinSettingsSubmitted is not true.
	private Boolean backdoorSubmitted;
	private String backdoorKey;
	private String backdoorValue;
	// Set only by the sign-in settings form; when true, the backdoor branch is never reached, even
	// if backdoorSubmitted is also true.
	private Boolean signinSettingsSubmitted;
	private String status;
	private Boolean enableLoginTemplate;
	private String loginTemplate;

    //Login template settings for ServiceDesk
    private Boolean enableLoginTemplateForServiceDesk;
    private String loginTemplateForServiceDesk;

	private String customLogoutURL;
	private Boolean enableLogoutTemplate;
	private Boolean enableRememberMeCookie;
	private String timeDelay;
	private Boolean enableForServiceDesk;

	private Boolean enableForSoftware;
	private Boolean enableForAgents;
	// agentGroups holds the raw multi-select string as posted, and agentGroupsList holds the
	// parsed list. Only the list is reloaded from settings.
	private List<String> agentGroupsList;
	private String agentGroups;
	private List<String> existingGroupsForAgents;
	private List<String> existingGroupsForBackdoorAccess;
	private Boolean restrictBackdoor;
	// Same pairing as the agent groups: backdoorGroups is the raw posted string, and
	// backdoorGroupsList is the parsed or stored list.
	private List<String> backdoorGroupsList;
	private String backdoorGroups;

	private String inputUrl;
	private String errorMsgTemplate;
	private String logoutTemplate;
	private Boolean enableErrorMsgTemplate;
	private PluginLicenseManager pluginLicenseManager;
	private MoSAMLSettings settings;
	private MoPluginHandler moPluginHandler;
	private I18nHelper i18nHelper;

	private Boolean enablePasswordChange;
	private Boolean headerAuthentication;
	private String headerAuthenticationAttribute;
	private String resetAssertionIDListInterval;
	private Integer customResetInterval;
	private Boolean enableAutoRedirectDelay;
	private Boolean autoActivateUser;
	// Replaced with a newly generated token on every doExecute and read by the page through
	// getAtl_token.
	private String atl_token;

	private MoOfflineLicenseSettings licenseSettings;
	// Stays false until initializeSAMLConfig reads the license settings.
	private boolean isOfflineLicensevalid = false;
	private boolean isDatacenter;

	// Only stores the injected collaborators and loads nothing, so all form fields stay null until
	// the binder or initializeSAMLConfig fills them.
	public MoSignInSettingsAction(MoSAMLSettings settings, MoPluginHandler moPluginHandler, I18nHelper i18nHelper, MoOfflineLicenseSettings licenseSettings) {
		this.settings = settings;
		this.moPluginHandler = moPluginHandler;
		this.i18nHelper = i18nHelper;
		this.licenseSettings = licenseSettings;
	}

	// This method is used to validate all the fields
	public void doValidation() {
		LOGGER.info("SignInSettings Action doValidate called");
		MoPluginHandler moPluginHandler = this.moPluginHandler;
		// Runs first on every request, GET included, before any form-specific check.
		MoPluginHandler.enforceWebsudoProtection(getHttpRequest(),
				getHttpResponse());
		boolean isError = false;

		if (BooleanUtils.toBoolean(signinSettingsSubmitted)) {
			if (!isSystemAdministrator()) {
				addErrorMessageByKeyIfAbsent("samlsso.error.config.admin.privilege");
				isError = true;
			}
			// Only null is tested, so any submitted value, false included, requires a non-blank
			// attribute. For example, headerAuthentication=false with an empty attribute still
			// fails.
			if (headerAuthentication != null && StringUtils.isBlank(headerAuthenticationAttribute)) {
				addErrorMessageByKeyIfAbsent("samlsso.error.config.headerAuthenticationAttribute.empty");
				isError = true;
			}
			if (StringUtils.isNotBlank(relayState)) {
				try {
					new URL(relayState);
				} catch (MalformedURLException e) {
					LOGGER.error("Invalid URL", e);
					addErrorMessageByKeyIfAbsent("samlsso.error.config.relaystate.malformed");
					isError = true;
				}

			}

			if (StringUtils.isNotBlank(customLogoutURL)) {
				try {
					new URL(customLogoutURL);
				} catch (MalformedURLException e) {
					LOGGER.error("Invalid URL", e);
					addErrorMessageByKeyIfAbsent("samlsso.error.config.customlogouturl.malformed");
					isError = true;
				}
			}
			// The delay is required. Null or blank input makes parseInt throw
			// NumberFormatException, which gives the same message as a negative number. "0"
			// passes; "-1", "abc" and "3000000000" (above the int range) all fail.
			try {
				if (Integer.parseInt(timeDelay) < 0) {

					addErrorMessageByKeyIfAbsent("samlsso.timedelay.number.invalid");
					isError = true;
				}

			} catch (NumberFormatException e) {
				addErrorMessageByKeyIfAbsent("samlsso.timedelay.number.invalid");
				isError = true;

			}

		} else if (BooleanUtils.toBoolean(backdoorSubmitted)) {
			if (!isSystemAdministrator()) {
				addErrorMessageByKeyIfAbsent("samlsso.error.config.admin.privilege");
				isError = true;
			}
			// split drops trailing empty strings but keeps a leading one. So "key " gives one part
			// and passes, while " key" gives ["", "key"] and fails, as does "a b".
			if (StringUtils.isBlank(backdoorKey)
					|| backdoorKey.split("\\s+").length > 1) {
				addErrorMessageByKeyIfAbsent("samlsso.error.config.backdoorkey.invalid");
				isError = true;
			}
			if (StringUtils.isBlank(backdoorValue)
					|| backdoorValue.split("\\s+").length > 1) {
				addErrorMessageByKeyIfAbsent("samlsso.error.config.backdoorvalue.invalid");
				isError = true;
			}
		}
		// Replaces the submitted values with the stored ones, so the re-rendered form shows what
		// is saved, not what was rejected.
		if (isError) {
			initializeSAMLConfig();
		}

	}

	// Generates a fresh XSRF token for the rendered form, redirects away when the licence is
	// invalid, and saves the posted form. MoPluginException messages are shown to the user
	// as they are. Any other exception shows a generic message, with the details only in the log.
	public String doExecute() throws Exception {

		try {
			LOGGER.info("SignInSettingsAction doExecute Submitted: ");

			XsrfTokenGenerator xsrfTokenGenerator = ComponentAccessor
					.getComponent(XsrfTokenGenerator.class);

			// The token is generated before the license check, so it is refreshed even when the
			// request ends in a redirect.
			atl_token = xsrfTokenGenerator.generateToken(getHttpRequest());

			// With no valid license the action sends a redirect and returns null, so no view is
			// rendered. If sendRedirect throws IOException, the error is only logged and the form
			// is still processed below.
			if (!settings.isLicenseValid()) {
				try {
					getHttpResponse().sendRedirect(settings.getManageAddOnURL());
					return null;
				} catch (IOException e) {
					LOGGER.error("No valid License found", e);
				}

			}

			if (BooleanUtils.toBoolean(signinSettingsSubmitted)) {
				// The raw strings from the multi-select widgets are converted to lists here, just
				// before saving; validation does not look at them.
				agentGroupsList = settings.convertSelect2StringToList(agentGroups);
				backdoorGroupsList = settings.convertSelect2StringToList(backdoorGroups);
				// Argument order has to match the saveSigninSettings parameter list exactly.
				// Several neighbouring Boolean and String arguments would compile even if swapped.
				moPluginHandler.saveSigninSettings(disableDefaultLogin, enableBackdoor, loginButtonText, sessionTime,
						enableRememberMeCookie, relayState, adminSessionOption, enableAutoRedirectDelay, timeDelay,
						customLogoutURL, enableLogoutTemplate, enableForServiceDesk, enableForSoftware, enableForAgents,
						agentGroupsList, errorMsgTemplate, logoutTemplate, enableErrorMsgTemplate, disableAnonymousAccess,
						restrictBackdoor, backdoorGroupsList, enableLoginTemplate, loginTemplate,
						enableLoginTemplateForServiceDesk, loginTemplateForServiceDesk, enablePasswordChange,
						headerAuthentication, headerAuthenticationAttribute, autoActivateUser,
						resetAssertionIDListInterval, customResetInterval);
				addMessageToResponse(i18nHelper.getText("samlsso.success.config"), "success", true, null);
			} else if (BooleanUtils.toBoolean(backdoorSubmitted)) {
				moPluginHandler.saveBackdoorValues(backdoorKey, backdoorValue);

				addMessageToResponse(i18nHelper.getText("samlsso.backdoor.success.config"),"success", true, null);
			}

			// Runs after any save and on a plain GET, so the view shows what is now persisted. A
			// failed save skips this line, because the catch blocks return INPUT.
			initializeSAMLConfig();
			return "success";

		} catch (MoPluginException e) {
			addErrorMessage(e.getMessage());
			return INPUT;
		} catch (Exception e) {
			LOGGER.error("An error occurred while saving your details.", e);
			addErrorMessage("An error occurred while saving your details. Please check logs for more info.");
			return INPUT;
		}

	}

	// Getting data from the backend.
	private void initializeSAMLConfig() {

		disableDefaultLogin = settings.getDefaultLoginDisabled();
		enableBackdoor = settings.getBackdoorEnabled();
		enableAutoRedirectDelay = settings.getEnableAutoRedirectDelay();
		disableAnonymousAccess = settings.getDisableAnonymousAccess();
		loginButtonText = settings.getLoginButtonText();
		enableRememberMeCookie = settings.getRememberMeCookieEnabled();
		relayState = settings.getRelayState();
		sessionTime = settings.getSessionTimeout();
		adminSessionOption = settings.getAdminSessionOption();
		timeDelay = settings.getTimeDelay();
		enableLoginTemplate = settings.getEnableLoginTemplate();
		loginTemplate = settings.getLoginTemplate();
        enableLoginTemplateForServiceDesk = settings.getEnableLoginTemplateForServiceDesk();
        loginTemplateForServiceDesk = settings.getLoginTemplateForServiceDesk();
		customLogoutURL = settings.getCustomLogoutURL();
		enableLogoutTemplate = settings.getEnablelogoutTemplate();
		enableForServiceDesk = settings.getEnableForServiceDesk();
		enableForSoftware = settings.getEnableForSoftware();
		enableForAgents = settings.getEnableForAgents();
		agentGroupsList = settings.getAgentGroups();
		errorMsgTemplate = settings.getErrorMsgTemplate();
		logoutTemplate = settings.getLogoutTemplate();
		enableErrorMsgTemplate = settings.getEnableErrorMsgTemplate();
		backdoorKey = settings.getBackdoorKey();
		backdoorValue = settings.getBackdoorValue();
		restrictBackdoor = settings.getRestrictBackdoor();
		backdoorGroupsList = settings.getBackdoorGroups();
		enablePasswordChange= settings.getEnablePasswordChange();
		autoActivateUser = settings.getAutoActivateUser();
		headerAuthentication = settings.getHeaderAuthenticationSettings();
		headerAuthenticationAttribute = settings.getHeaderAuthenticationAttribute();
		resetAssertionIDListInterval = settings.getResetAssertionIDListInterval();
		customResetInterval = settings.getCustomResetInterval();
		// The license flags are read only here, so the page's getters return false until this
		// method has run.
		isOfflineLicensevalid = licenseSettings.isOfflineLicenseValid();
		isDatacenter = licenseSettings.isDatacenter();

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

	public Boolean getEnableRememberMeCookie() {
		return enableRememberMeCookie;
	}

	public void setEnableRememberMeCookie(Boolean enableRememberMeCookie) {
		this.enableRememberMeCookie = enableRememberMeCookie;
	}

	public Boolean getSigninSettingsSubmitted() {
		return signinSettingsSubmitted;
	}

	public void setSigninSettingsSubmitted(Boolean signinSettingsSubmitted) {
		this.signinSettingsSubmitted = signinSettingsSubmitted;
	}

	public String getLoginButtonText() {
		return loginButtonText;
	}

	public void setLoginButtonText(String loginButtonText) {
		this.loginButtonText = loginButtonText;
	}

	public Boolean getDisableDefaultLogin() {
		return disableDefaultLogin;
	}

	public void setDisableDefaultLogin(Boolean disableDefaultLogin) {
		this.disableDefaultLogin = disableDefaultLogin;
	}

	public Boolean getEnableBackdoor() {
		return enableBackdoor;
	}

	public void setEnableBackdoor(Boolean enableBackdoor) {
		this.enableBackdoor = enableBackdoor;
	}

	public String getRelayState() {
		return relayState;
	}

	public void setRelayState(String relayState) {
		this.relayState = relayState;
	}

	public String getSessionTime() {
		return sessionTime;
	}

	public void setSessionTime(String sessionTime) {
		this.sessionTime = sessionTime;
	}


	public I18nHelper getI18nHelper() {
		return i18nHelper;
	}

	public void setI18nHelper(I18nHelper i18nHelper) {
		this.i18nHelper = i18nHelper;
	}

	public Boolean getEnableAutoRedirectDelay() {
		return enableAutoRedirectDelay;
	}

	public void setEnableAutoRedirectDelay(Boolean enableAutoRedirectDelay) {
		this.enableAutoRedirectDelay = enableAutoRedirectDelay;
	}

	public String getAdminSessionOption() {
		return adminSessionOption;
	}

	public void setAdminSessionOption(String adminSessionOption) {
		this.adminSessionOption = adminSessionOption;
	}
	public String getTimeDelay() {
		return timeDelay;
	}

	public void setTimeDelay(String timeDelay) {
		this.timeDelay = timeDelay;
	}

	public String getCustomLogoutURL() {
		return customLogoutURL;
	}

	public void setCustomLogoutURL(String customLogoutURL) {
		this.customLogoutURL = customLogoutURL;
	}

	public Boolean getEnablelogoutTemplate() {
		return enableLogoutTemplate;
	}

	public void setEnablelogoutTemplate(Boolean enableLogoutTemplate) {
		this.enableLogoutTemplate = enableLogoutTemplate;
	}

	public Boolean getEnableForServiceDesk() {
		return enableForServiceDesk;
	}

	public void setEnableForServiceDesk(Boolean enableForServiceDesk) {
		this.enableForServiceDesk = enableForServiceDesk;
	}

	public Boolean getEnableForSoftware() {
		return enableForSoftware;
	}

	public void setEnableForSoftware(Boolean enableForSoftware) {
		this.enableForSoftware = enableForSoftware;
	}

	public Boolean getEnableForAgents() {
		return enableForAgents;
	}

	public void setEnableForAgents(Boolean enableForAgents) {
		this.enableForAgents = enableForAgents;
	}

	public List<String> getAgentGroupsList() {
		return agentGroupsList;
	}

	public void setAgentGroupsList(List<String> agentGroupsList) {
		this.agentGroupsList = agentGroupsList;
	}

	public String getAgentGroups() {
		return agentGroups;
	}

	public void setAgentGroups(String agentGroups) {
		this.agentGroups = agentGroups;
	}

	// Reads the stored groups from settings on every call rather than returning a field.
	public List<String> getExistingGroupsForAgents() {
		return settings.getAgentGroups();
	}

    // Like the agent groups getter, this returns the stored backdoor groups straight from
    // settings.
    public List<String> getExistingGroupsForBackdoorAccess() {
        return settings.getBackdoorGroups();
    }

	public String getErrorMsgTemplate() {
		return errorMsgTemplate;
	}

	public void setErrorMsgTemplate(String errorMsgTemplate) {
		this.errorMsgTemplate = errorMsgTemplate;
	}

	public String getLogoutTemplate() {
		return logoutTemplate;
	}

	public void setLogoutTemplate(String logoutTemplate) {
		this.logoutTemplate = logoutTemplate;
	}

	public Boolean getEnableErrorMsgTemplate() {
		return enableErrorMsgTemplate;
	}

	public void setEnableErrorMsgTemplate(Boolean enableErrorMsgTemplate) {
		this.enableErrorMsgTemplate = enableErrorMsgTemplate;
	}

	public Boolean getDisableAnonymousAccess() {
		return disableAnonymousAccess;
	}

	public void setDisableAnonymousAccess(Boolean disableAnonymousAccess) {
		this.disableAnonymousAccess = disableAnonymousAccess;
	}

	public String getBackdoorKey() {
		return backdoorKey;
	}

	public void setBackdoorKey(String backdoorKey) {
		this.backdoorKey = backdoorKey;
	}

	public String getBackdoorValue() {
		return backdoorValue;
	}

	public void setBackdoorValue(String backdoorValue) {
		this.backdoorValue = backdoorValue;
	}

	public Boolean getBackdoorSubmitted() {
		return backdoorSubmitted;
	}

	public void setBackdoorSubmitted(Boolean backdoorSubmitted) {
		this.backdoorSubmitted = backdoorSubmitted;
	}

	public Boolean getRestrictBackdoor() {
		return restrictBackdoor;
	}

	public void setRestrictBackdoor(Boolean restrictBackdoor) {
		this.restrictBackdoor = restrictBackdoor;
	}

	public List<String> getBackdoorGroupsList() {
		return backdoorGroupsList;
	}

	public void setBackdoorGroupsList(List<String> backdoorGroupsList) {
		this.backdoorGroupsList = backdoorGroupsList;
	}

	public String getBackdoorGroups() {
		return backdoorGroups;
	}

	public void setBackdoorGroups(String backdoorGroups) {
		this.backdoorGroups = backdoorGroups;
	}

   // Builds a list of group names from Crowd whose names start with the given prefix. A prefix of
   // "*" is replaced by an empty prefix to ask for all groups.
   private ArrayList<String> getExistingGroups(String startWith) {
        final CrowdService crowdService = ComponentAccessor.getCrowdService();
        // Obtain all groups defined in Crowd/JIRA
        if (StringUtils.equalsIgnoreCase(startWith, "*")) {
            startWith = "";
        }
        final EntityQuery<Group> query = QueryBuilder
                .queryFor(Group.class, EntityDescriptor.group())
                .with(Restriction.on(GroupTermKeys.NAME).startingWith(startWith)).returningAtMost(Integer.MAX_VALUE);
        LOGGER.debug("query =  " + query);

        final ArrayList<String> existingGroups = new ArrayList<String>();
        final Iterable<Group> groups = crowdService.<Group>search(query);
        LOGGER.debug("groups =  " + groups);
        for (final Group groupObject : groups) {
            LOGGER.debug("groups from JIRA Server = " + groupObject.getName());
            // Duplicate names are skipped with a linear contains check, which keeps first-seen
            // order. If the search returns "dev" twice, the list holds it once.
            if (!existingGroups.contains(groupObject.getName())) {
               existingGroups.add(groupObject.getName());
            }
        }
        return existingGroups;
    }

	public Boolean getEnableLoginTemplate() {
		return enableLoginTemplate;
	}

	public void setEnableLoginTemplate(Boolean enableLoginTemplate) {
		this.enableLoginTemplate = enableLoginTemplate;
	}

	public String getLoginTemplate() {
		return loginTemplate;
	}

	public void setLoginTemplate(String loginTemplate) {
		this.loginTemplate = loginTemplate;
	}

    public Boolean getEnableLoginTemplateForServiceDesk() {
        return enableLoginTemplateForServiceDesk;
    }

    public void setEnableLoginTemplateForServiceDesk(Boolean enableLoginTemplateForServiceDesk) {
        this.enableLoginTemplateForServiceDesk = enableLoginTemplateForServiceDesk;
    }

    public String getLoginTemplateForServiceDesk() {
        return loginTemplateForServiceDesk;
    }

    public void setLoginTemplateForServiceDesk(String loginTemplateForServiceDesk) {
        this.loginTemplateForServiceDesk = loginTemplateForServiceDesk;
    }

	public Boolean getEnablePasswordChange() {
		return enablePasswordChange;
	}

	public void setEnablePasswordChange(Boolean enablePasswordChange) {
		this.enablePasswordChange = enablePasswordChange;
	}

	public Boolean getAutoActivateUser() {
		return autoActivateUser;
	}

	public void setAutoActivateUser(Boolean autoActivateUser) {
		this.autoActivateUser = autoActivateUser;
	}

	public Boolean getHeaderAuthentication() {
		return headerAuthentication;
	}

	public void setHeaderAuthentication(Boolean headerAuthentication) {
		this.headerAuthentication = headerAuthentication;
	}

	public String getHeaderAuthenticationAttribute() {
		return headerAuthenticationAttribute;
	}

	public void setHeaderAuthenticationAttribute(String headerAuthenticationAttribute) {
		this.headerAuthenticationAttribute = headerAuthenticationAttribute;
	}

	// Kept as a string and passed as posted to saveSigninSettings; it has no validation in
	// doValidation.
	public String getResetAssertionIDListInterval() {
		return resetAssertionIDListInterval;
	}

	// Bound as an Integer, so the framework does the type conversion; doValidation does not check
	// its range.
	public Integer getCustomResetInterval() {
		return customResetInterval;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public void setResetAssertionIDListInterval(String resetAssertionIDListInterval) {
		this.resetAssertionIDListInterval = resetAssertionIDListInterval;
	}

	public void setCustomResetInterval(Integer customResetInterval) {
		this.customResetInterval = customResetInterval;
	}

	// The page reads the token that doExecute has just generated for this request.
	public String getAtl_token() {
		return atl_token;
	}

	public void setAtl_token(String atl_token) {
		this.atl_token = atl_token;
	}

	// The getter name follows the field name, so the page reads this value as the isDatacenter
	// property; it is set by initializeSAMLConfig.
	public boolean getIsDatacenter() {
		return isDatacenter;
	}

	public void setIsDatacenter(boolean datacenter) {
		isDatacenter = datacenter;
	}

	// Read by the page after initializeSAMLConfig; before that call it is false.
	public boolean getIsOfflineLicensevalid() {
		return isOfflineLicensevalid;
	}

	public void setIsOfflineLicensevalid(boolean isOfflineLicensevalid) {
		this.isOfflineLicensevalid = isOfflineLicensevalid;
	}
}
