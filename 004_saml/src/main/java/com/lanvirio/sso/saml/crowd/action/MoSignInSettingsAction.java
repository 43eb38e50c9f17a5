/*
 * Serves the sign-in settings admin page: a plain request loads the stored SAML sign-in settings
 * into the fields the page renders, and a form post validates and saves them. execute first sends
 * the user to registration or license verification when either is incomplete. It then parses the
 * comma-separated backdoor group field, runs the relay state and time delay checks through
 * validate, and passes every submitted field to the plugin handler to persist. After a successful
 * run, and whenever validate finds errors, initializeSAMLConfig overwrites the fields with the
 * stored values, so the page shows what is saved rather than what was typed.
 */
package com.lanvirio.sso.saml.crowd.action;

import com.atlassian.crowd.console.action.BaseAction;
import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.util.I18nHelper;
import com.atlassian.plugin.PluginException;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.lanvirio.sso.saml.crowd.MoPluginHandler;
import com.lanvirio.sso.saml.crowd.MoSAMLSettings;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Named;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.struts2.ServletActionContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Struts2 action for managing Sign in Settings page.
 * 
 */
@Named
public class MoSignInSettingsAction extends BaseAction {

	private static final Logger LOGGER = LoggerFactory.getLogger(MoSignInSettingsAction.class);

	/**
	 * SAML Settings storage.
	 */
	private MoSAMLSettings settings;

	/**
	 * Plugin helper class
	 */
	private MoPluginHandler moPluginHandler;

	@ComponentImport
	private CrowdService crowdService;

	/**
	 * enable/ disable parameter of Backdoor login option on the login page.
	 */
	private Boolean enableBackdoor;

	/**
	 * Kept as text because it arrives from the form; validate accepts it only if it parses as an
	 * int of zero or more.
	 */
	private String timeDelay;

	private String loginButtonText;
	private Boolean disableDefaultLogin;

	private String relayState;

	private Boolean reregister;

	private Boolean checklicense;
	
	/**
	 * Set by the form post; when it is not true, validate skips every check and execute only loads
	 * the stored values.
	 */
	private Boolean signinSettingsSubmitted;

	private String crowdBaseUrl; 
	
	private String licenseType;

	private String licenseExpireDate;

	private Boolean isNoOfUserExceed;
	
	private String loginTemplate;
	
	private String errorMsgTemplate;
	
	private Boolean autoActivateUser;
	
	private Boolean enableSAMLSSO;
	
	private Boolean enableErrorMsgTemplate;
	
	private I18nHelper i18nHelper;
	
	/**
	 * When exactly Boolean.TRUE, execute requires at least one backdoor group.
	 */
	private Boolean restrictBackdoor;
	/**
	 * Bound from the form; only the first element is read, and it holds the group names separated
	 * by commas.
	 */
	private String[] backdoorGroups;
	/**
	 * Holds either the groups parsed from the submitted form or, after initializeSAMLConfig, the
	 * stored groups.
	 */
	private List<String> backdoorGroupsList;


	/**
	 * Constructor which injects the settings, plugin handler, i18n helper and
	 * crowd service.
	 * 
	 * @param settings
	 * @param moPluginHandler
	 * @param i18nHelper
	 * @param crowdService
	 */
	@Autowired
	public MoSignInSettingsAction(final MoSAMLSettings settings, final MoPluginHandler moPluginHandler, final I18nHelper i18nHelper, final CrowdService crowdService) {
		this.settings = settings;
		this.moPluginHandler = moPluginHandler;
		this.i18nHelper = i18nHelper;
		this.crowdService = crowdService;
	}
	
	/* (non-Javadoc)
	 * @see com.opensymphony.xwork2.ActionSupport#validate()
	 */
	@Override
    public void validate() {
		LOGGER.info("SignInSettings Action validate called ");
		ServletActionContext.getRequest();
		ServletActionContext.getResponse();

		// Plain page loads carry no submitted flag, so nothing is checked; BooleanUtils treats a
		// null flag as false.
		if(!BooleanUtils.toBoolean(signinSettingsSubmitted)){
			return;
		}

		// An empty or blank relay state is allowed and skips both the URL and the domain checks.
		if(StringUtils.isNotBlank(relayState)){
			try {
				// throws if relayState is not a well-formed URL
				new URL(relayState);
				// The domain test is a substring match over the whole URL text, so it passes
				// wherever the stored SSO domain appears, not only in the host.
				if(!StringUtils.contains(relayState, settings.getSSODomain())){
					addActionError(i18nHelper.getText("samlsso.error.sso.relaystate.domain.invalid"));
				}
			} catch (MalformedURLException e) {
				addActionError(i18nHelper.getText("samlsso.error.sso.relaystate.url.invalid"));
			}
		}
		
		try{		
				// Integer.parseInt throws NumberFormatException for null, blank or non-numeric
				// text, so those cases and negative numbers all get the same message; for example
				// "0" and "5" pass, while "-1" and "2s" fail.
				if (Integer.parseInt(timeDelay) < 0) {
					addActionError(i18nHelper.getText("samlsso.timedelay.number.invalid"));
				}
			} catch(NumberFormatException e){
				addActionError(i18nHelper.getText("samlsso.timedelay.number.invalid"));
		}

		// On any error the fields are reset to the stored settings, so the redisplayed form shows
		// the saved values rather than the rejected input.
		if(super.hasActionErrors()){
			initializeSAMLConfig();
		}
		super.validate();
    }

			

	/* (non-Javadoc)
	 * @see com.opensymphony.xwork2.ActionSupport#execute()
	 */
	@Override
	public String execute() throws Exception {
		LOGGER.info("Sign in Settings Action execute called");

		ServletActionContext.getRequest();
		ServletActionContext.getResponse();

		try {
			LOGGER.debug("Sign in Settings Action doExecute Submitted: "+ signinSettingsSubmitted);
			// The registration and license gates come before any save, so nothing is written until
			// both pass; a verified license that has expired also returns "verify".
			if (!settings.isCustomerRegistered()) {
				return "register";
			} else if (!settings.getLicenseVerified() || (settings.getLicenseVerified() && settings.isLicenseExpired())) {
				return "verify";
			}

			// Starts empty so the request has a non-null list before it is either parsed from the
			// form or replaced by initializeSAMLConfig.
			backdoorGroupsList = new ArrayList<String>();
			if(BooleanUtils.toBoolean(signinSettingsSubmitted)){
				// The lang3 split drops empty tokens, so "a,,b" yields two groups and an empty
				// string yields none, which the restrict check below treats as an empty list.
				backdoorGroupsList = settings.convertArrayToList(org.apache.commons.lang3.StringUtils.split(this.backdoorGroups[0], ","));
				
				// Only a Boolean.TRUE flag triggers the empty-group check; a null or false flag
				// skips it.
				if(this.getRestrictBackdoor() == Boolean.TRUE){
					if(this.getBackdoorGroupsList().isEmpty()){
						LOGGER.info("Backdoor Group/s Empty");
						addActionError(i18nHelper.getText("samlsso.error.sso.autoredirect.restrict.groups.invalid"));
					}
				}
								
				
				// Adds the relay state and time delay checks on top of any group error added
				// above; if any error exists, validate also resets the fields to the stored values
				// before INPUT is returned.
				validate();
				if(super.hasActionErrors()){
					return INPUT;
				}
				// The argument order must match the handler's parameter order; the parsed group
				// list, not the raw form array, is what gets saved.
				moPluginHandler.saveSigninSettings(this.timeDelay, this.disableDefaultLogin, this.enableBackdoor,
						this.loginButtonText, this.relayState, this.loginTemplate, this.autoActivateUser, this.enableSAMLSSO, this.restrictBackdoor, this.backdoorGroupsList, this.enableErrorMsgTemplate, this.errorMsgTemplate);
				addActionMessage(getText("SAML settings updated."));
			}
			// Also runs after a save, so the page reflects what the settings now return rather
			// than the posted values.
			initializeSAMLConfig();
			return SUCCESS;

		} catch (final PluginException e) {
			// Plugin exceptions have their own message shown to the user directly.
			LOGGER.error("plugin exception occurred while initializing sign in settings details ", e);
			addActionError(e.getMessage());
			return INPUT;
		}  catch (final Exception e) {
			// Any other failure shows a generic message, with the details only in the log.
			LOGGER.error("An error occured while saving sing in settings details", e);
			addActionError("An error occured while saving your details. Please check logs for more info.");
			return INPUT;
}
	}

	/**
	 * Rebuilds the full request URI by appending "?" and the query string to the request URL when
	 * a query exists; for example "/page" with query "a=1" becomes "/page?a=1".
	 */
	private URI getUri(final HttpServletRequest request) {
		final StringBuffer builder = request.getRequestURL();
		if (request.getQueryString() != null) {
			builder.append("?");
			builder.append(request.getQueryString());
		}
		return URI.create(builder.toString());
	}

	/**
	 * Copies each stored sign-in setting, plus the license details and SP base URL the page
	 * displays, into the fields the page reads.
	 */
	private void initializeSAMLConfig() {
		this.disableDefaultLogin = settings.getDefaultLoginDisabled();
		this.enableBackdoor = settings.getBackdoorEnabled();
		this.relayState = settings.getRelayState();
		this.loginButtonText = settings.getLoginButtonText();
		this.crowdBaseUrl = settings.getSpBaseUrl();
		this.timeDelay = settings.getTimeDelay();
		this.licenseType = settings.getLicenseType();
		this.licenseExpireDate = settings.getLicenseExpireDate();
		this.isNoOfUserExceed = settings.isNoOfUserExceed();
		this.loginTemplate = settings.getLoginTemplate();
		this.errorMsgTemplate = settings.getErrorMsgTemplate();
		this.autoActivateUser = settings.getAutoActivateUser();
		this.enableSAMLSSO = settings.getEnableSAMLSSO();
		this.enableErrorMsgTemplate = settings.getenableErrorMsgTemplate();
		this.restrictBackdoor = settings.getRestrictBackdoor();
		this.backdoorGroupsList = settings.getBackdoorGroups();
	}
	
	public String getTimeDelay() {
		return timeDelay;
	}

	public void setTimeDelay(String timeDelay) {
		this.timeDelay = timeDelay;
	}

	/**
	 * @return the settings
	 */
	public MoSAMLSettings getSettings() {
		return settings;
	}

	/**
	 * @param settings
	 *            the settings to set
	 */
	public void setSettings(final MoSAMLSettings settings) {
		this.settings = settings;
	}

	/**
	 * @return the moPluginHandler
	 */
	public MoPluginHandler getPluginHandler() {
		return moPluginHandler;
	}

	/**
	 * @param moPluginHandler
	 *            the moPluginHandler to set
	 */
	public void setPluginHandler(final MoPluginHandler moPluginHandler) {
		this.moPluginHandler = moPluginHandler;
	}

	public Boolean getEnableBackdoor() {
		return enableBackdoor;
	}

	/**
	 * @param enableBackdoor
	 */
	public void setEnableBackdoor(final Boolean enableBackdoor) {
		this.enableBackdoor = enableBackdoor;
	}

	/**
	 * @return String
	 */
	public String getLoginButtonText() {
		return loginButtonText;
	}

	/**
	 * @param loginButtonText
	 */
	public void setLoginButtonText(String loginButtonText) {
		this.loginButtonText = loginButtonText;
	}

	public Boolean getDisableDefaultLogin() {
		return disableDefaultLogin;
	}

	/**
	 * @param disableDefaultLogin
	 */
	public void setDisableDefaultLogin(final Boolean disableDefaultLogin) {
		this.disableDefaultLogin = disableDefaultLogin;
	}


	/**
	 * @return Boolean
	 */
	public Boolean getAutoActivateUser() {
		return autoActivateUser;
	}

	/**
	 * @param autoActivateUser
	 */
	public void setAutoActivateUser(Boolean autoActivateUser) {
		this.autoActivateUser = autoActivateUser;
	}

	/**
	 * @return Boolean
	 */
	public Boolean getEnableSAMLSSO() {
		return enableSAMLSSO;
	}

	/**
	 * @param enableSAMLSSO
	 */
	public void setEnableSAMLSSO(Boolean enableSAMLSSO) {
		this.enableSAMLSSO = enableSAMLSSO;
	}

	/**
	 * @return Boolean
	 */
	public Boolean getEnableErrorMsgTemplate() {
		return enableErrorMsgTemplate;
	}

	/**
	 * @param enableErrorMsgTemplate
	 */
	public void setEnableErrorMsgTemplate(Boolean enableErrorMsgTemplate) {
		this.enableErrorMsgTemplate = enableErrorMsgTemplate;
	}
	
	/**
	 * @return the relayState
	 */
	public String getRelayState() {
		return relayState;
	}

	/**
	 * @param relayState
	 *            the relayState to set
	 */
	public void setRelayState(String relayState) {
		this.relayState = relayState;
	}

	public Boolean getSigninSettingsSubmitted() {
		return signinSettingsSubmitted;
	}

	/**
	 * @param signinSettingsSubmitted
	 */
	public void setSigninSettingsSubmitted(final Boolean signinSettingsSubmitted) {
		this.signinSettingsSubmitted = signinSettingsSubmitted;
	}


	/**
	 * @return the moPluginHandler
	 */
	public MoPluginHandler getMoPluginHandler() {
		return moPluginHandler;
	}

	/**
	 * @param moPluginHandler the moPluginHandler to set
	 */
	public void setMoPluginHandler(MoPluginHandler moPluginHandler) {
		this.moPluginHandler = moPluginHandler;
	}

	/**
	 * @return the reregister
	 */
	public Boolean getReregister() {
		return reregister;
	}

	/**
	 * @param reregister
	 *            the reregister to set
	 */
	public void setReregister(final Boolean reregister) {
		this.reregister = reregister;
	}

	/**
	 * @return the checklicense
	 */
	public Boolean getChecklicense() {
		return checklicense;
	}

	/**
	 * @param checklicense
	 *            the checklicense to set
	 */
	public void setChecklicense(final Boolean checklicense) {
		this.checklicense = checklicense;
	}
	/**
	 * @return the crowdBaseUrl
	 */
	public String getCrowdBaseUrl() {
		return crowdBaseUrl;
	}

	/**
	 * @param crowdBaseUrl
	 *            the crowdBaseUrl to set
	 */
	public void setCrowdBaseUrl(final String crowdBaseUrl) {
		this.crowdBaseUrl = crowdBaseUrl;
	}
	
	/**
	 * @return licenseType
	 */
	public String getLicenseType() {
		return licenseType;
	}

	/**
	 * @param licenseType
	 */
	public void setLicenseType(final String licenseType) {
		this.licenseType = licenseType;
	}

	/**
	 * @return licenseExpireDate
	 */
	public String getLicenseExpireDate() {
		return licenseExpireDate;
	}

	/**
	 * @param licenseExpireDate
	 */
	public void setLicenseExpireDate(final String licenseExpireDate) {
		this.licenseExpireDate = licenseExpireDate;
	}

	/**
	 * @return isNoOfUserExceed
	 */
	public Boolean getIsNoOfUserExceed() {
		return isNoOfUserExceed;
	}

	/**
	 * @param isNoOfUserExceed
	 */
	public void setIsNoOfUserExceed(final Boolean isNoOfUserExceed) {
		this.isNoOfUserExceed = isNoOfUserExceed;
	}

	/**
	 * @return String
	 */
	public String getLoginTemplate() {
		return loginTemplate;
	}

	/**
	 * @param loginTemplate
	 */
	public void setLoginTemplate(String loginTemplate) {
		this.loginTemplate = loginTemplate;
	}

	/**
	 * @return String
	 */
	public String getErrorMsgTemplate() {
		return errorMsgTemplate;
	}

	/**
	 * @param errorMsgTemplate
	 */
	public void setErrorMsgTemplate(String errorMsgTemplate) {
		this.errorMsgTemplate = errorMsgTemplate;
	}

	public Boolean getRestrictBackdoor() {
		return restrictBackdoor;
	}

	public void setRestrictBackdoor(Boolean restrictBackdoor) {
		this.restrictBackdoor = restrictBackdoor;
	}

	public String[] getBackdoorGroups() {
		return backdoorGroups;
	}

	public void setBackdoorGroups(String[] backdoorGroups) {
		this.backdoorGroups = backdoorGroups;
	}

	/**
	 * Creates an empty list on first access, so the page and the restrict check in execute never
	 * get null.
	 */
	public List<String> getBackdoorGroupsList() {
		if(backdoorGroupsList == null) {
			backdoorGroupsList = new ArrayList<String>();
		}
		return backdoorGroupsList;
	}

	public void setBackdoorGroupsList(List<String> backdoorGroupsList) {
		this.backdoorGroupsList = backdoorGroupsList;
	}
	
}
