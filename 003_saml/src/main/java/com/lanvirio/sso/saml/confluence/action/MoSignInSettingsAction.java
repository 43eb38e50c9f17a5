/*
 * Backs the single sign-on sign-in settings admin page, handling both the page load and two
 * separate form posts: general sign-in settings and the backdoor key/value pair. execute() checks
 * the license, checks the form token when either form was posted, validates with doValidate(), and
 * saves through static MoPluginHandler methods. It then reloads every field from MoSAMLSettings so
 * the page shows what is stored. Fields are filled from request parameters through the
 * StrutsParameter setters before execute() runs, and the page reads them back through the getters.
 */
package com.lanvirio.sso.saml.confluence.action;

import com.atlassian.annotations.security.XsrfProtectionExcluded;
import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.plugin.PluginException;
import com.atlassian.xwork.HttpMethod;
import com.atlassian.xwork.PermittedMethods;
import com.atlassian.xwork.SimpleXsrfTokenGenerator;
import com.atlassian.xwork.XsrfTokenGenerator;
import com.lanvirio.sso.saml.confluence.MoPluginHandler;
import com.lanvirio.sso.saml.confluence.MoSAMLSettings;
import com.lanvirio.sso.saml.confluence.MoSAMLUserManager;
import com.lanvirio.sso.saml.utils.MoSAMLUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.struts2.interceptor.parameter.StrutsParameter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Requires the ADMINISTRATECONFLUENCE permission on top of the base action's permissions; see
 * getPermissionTypes().
 */
public class MoSignInSettingsAction extends ConfluenceActionSupport {

    private static final long serialVersionUID = 1L;
    private static final Logger LOGGER = LoggerFactory.getLogger(MoSignInSettingsAction.class);

    /**
     * Request-bound form fields. They hold submitted values only until initializeSAMLConfig()
     * replaces them with stored values near the end of a request.
     */
    private Boolean enableBackdoor;
    /**
     * When true, the backdoor form was posted and execute() saves backdoorKey/backdoorValue.
     * signinSettingsSubmitted plays the same role for the sign-in settings form.
     */
    private Boolean backdoorSubmitted;
    private String backdoorKey;
    private String backdoorValue;
    private String loginButtonText;
    private Boolean disableDefaultLogin;

    private String relayState;
    private Boolean enableRememberMeCookie;
    private String adminSessionOption;
    private Boolean enableAutoRedirectDelay;
    private String customLogoutURL;
    private Boolean enableLogoutTemplate;
    private Boolean signinSettingsSubmitted;
    private Boolean enableLogoutRedirect;
    private String errorMsgTemplate;
    private String logoutTemplate;
    private Boolean enableErrorMsgTemplate;
    private Boolean enablelogoutTemplate;
    private Boolean enableLoginTemplate;
    private String loginTemplate;

    private Boolean restrictBackdoor;
    /**
     * Group names used by restrictBackdoor. When saving they come from the backdoorGroups string
     * via settings.convertSelect2StringToList; when loading they come from
     * settings.getBackdoorGroups().
     */
    private List<String> backdoorGroupsList;
    private String backdoorGroups;
    private CrowdService crowdService;

    private List<String> existingGroupsForBackdoorAccess;

    private Boolean enableSAMLSSO;
    private Boolean enableHeaderAuthentication;
    private String headerAuthenticationAttribute;

    private Boolean autoActivateUser;

    private Boolean enablePasswordChange;

    /**
     * Only loaded from settings for display; execute() does not pass these two fields to either
     * save call.
     */
    private String resetAssertionIDListInterval;
    private Integer customResetInterval;

    //XSRF Form Token
    private String atl_token;
    private MoSAMLSettings settings;
    private MoSAMLUserManager moSAMLUserManager;
    private MoPluginHandler moPluginHandler;
    private Collection<String> successMessages;
    private Collection<String> errorMessages;

    /**
     * Collaborators are injected by Spring; setters with the same types also exist.
     */
    @Autowired
    public MoSignInSettingsAction(MoSAMLSettings settings,
                                  MoSAMLUserManager samlUserManager, MoPluginHandler moPluginHandler) {
        this.settings = settings;
        this.moSAMLUserManager = samlUserManager;
        this.moPluginHandler = moPluginHandler;
    }

    /**
     * Returns true when any check fails, so callers save only on false. Each failure adds its own
     * action error, so one request can show several messages.
     */
    public Boolean doValidate() {
        LOGGER.info("SignIn Settings Action doValidate called");

        Boolean error = false;
        // A blank login button label is rejected, since the label is required text.
        if(StringUtils.isBlank(loginButtonText)) {
            addActionError(getText("samlsso.error.config.loginButtonText.empty"));
            error = true;
        }

        // A relay state is optional, but if present it must parse as an absolute URL. A value with
        // no scheme, such as "home/page", throws MalformedURLException.
        if(StringUtils.isNotBlank(relayState)) {
            try {
                new URL(relayState);
            } catch (MalformedURLException e) {
                LOGGER.error(e.getMessage());
                addActionError("Invalid RelayState URL.");
                error = true;
            }
        }

        // The custom logout URL follows the same rule: it may be empty, otherwise it must parse as
        // a URL.
        if(StringUtils.isNotBlank(customLogoutURL)) {
            try {
                new URL(customLogoutURL);
            } catch (MalformedURLException e) {
                LOGGER.error(e.getMessage());
                addActionError("Invalid Custom Logout URL.");
                error = true;
            }
        }

        // The key must be non-blank and a single token. "a b" splits into ["a","b"] (length 2) and
        // fails. Because setBackdoorKey trims, only inner whitespace triggers this. Both forms run
        // this check, so the sign-in form also needs a valid key and value.
        if(StringUtils.isBlank(backdoorKey) || (backdoorKey.split("\\s+").length>1)) {
            addActionError(getText("samlsso.error.config.backdoorkey.invalid"));
            error = true;
        }

        if(StringUtils.isBlank(backdoorValue) || (backdoorValue.split("\\s+").length>1)) {
            addActionError(getText("samlsso.error.config.backdoorvalue.invalid"));
            error = true;
        }

        /* Initialise fields if error occurs */
        if (BooleanUtils.toBoolean(error))
            initializeSAMLConfig();

        return error;
    }

    @XsrfProtectionExcluded
    @PermittedMethods({HttpMethod.GET, HttpMethod.POST})
    public String execute() throws Exception {
        try {
            LOGGER.info("SignIn Settings Action doExecute called.");
            // The submitted token must be captured before atl_token is overwritten, because the
            // validation below compares against it.
            String submittedToken = atl_token;
            XsrfTokenGenerator tokenGenerator = new SimpleXsrfTokenGenerator();
            atl_token = tokenGenerator.generateToken(getCurrentRequest());

            /* return if the current license is invalid */
            if (!settings.isLicenseValid()) {
                LOGGER.error("No valid license found.");
                return "invalid";
            }

            /* verify the form token before saving any settings */
            if ((BooleanUtils.toBoolean(signinSettingsSubmitted) || BooleanUtils.toBoolean(backdoorSubmitted))
                    && !tokenGenerator.validateToken(getCurrentRequest(), submittedToken)) {
                LOGGER.error("Invalid form token received for sign in settings.");
                addActionError("Your session token is invalid or has expired. Please reload the page and try again.");
                initializeSAMLConfig();
                return "input";
            }

            /* save the signin settings values */
            if (BooleanUtils.toBoolean(signinSettingsSubmitted)) {
                LOGGER.info("Sign in Settings Configuration submitted.");

                // Validation covers every checked field, including the backdoor key and value,
                // even when only the sign-in form was posted.
                Boolean error = doValidate();

                if (!error) {
                    backdoorGroupsList = settings.convertSelect2StringToList(backdoorGroups);

                    // An empty selection falls back to the single group
                    // "confluence-administrators", so the saved list is never empty.
                    if (backdoorGroupsList.size() <= 0)
                        backdoorGroupsList.add("confluence-administrators"); //default group

                    // When default login is not disabled, the backdoor and the auto-redirect delay
                    // are forced off before saving, whatever the form sent.
                    if(!BooleanUtils.toBoolean(disableDefaultLogin)) {
                        enableBackdoor = false;
                        enableAutoRedirectDelay = false;
                    }
                    // Static call that persists all sign-in options in one go. Argument order must
                    // match the handler's parameter order, because many arguments share the
                    // Boolean or String type and a swap would still compile.
                    MoPluginHandler.saveSigninSettings(disableDefaultLogin,enableBackdoor,loginButtonText,enableRememberMeCookie,relayState,
                            adminSessionOption,enableAutoRedirectDelay,customLogoutURL,enableLogoutTemplate,
                            enableLogoutRedirect,logoutTemplate,enableErrorMsgTemplate,errorMsgTemplate,
                            enableLoginTemplate,loginTemplate,restrictBackdoor,backdoorGroupsList,enableSAMLSSO,
                            enableHeaderAuthentication,headerAuthenticationAttribute,autoActivateUser,enablePasswordChange);

                    // The extra array is passed with the message text; it is not part of the
                    // message itself.
                    addActionMessage(getText("samlsso.success.config"), new Object[]{"success", true, null});
                }
            }

            /* Save backdoor values if backdoor submitted */
            if(BooleanUtils.toBoolean(backdoorSubmitted)) {
                // If both flags are set, validation runs a second time here, so each failing check
                // adds its error again.
                Boolean error = doValidate();
                if(!error) {
                    MoPluginHandler.saveBackdoorValues(backdoorKey, backdoorValue);
                    addActionMessage(getText("samlsso.backdoor.success.config"), new Object[]{"success", true, null});
                }
            }

            // Reached after a save or when nothing was submitted. Loading from settings makes the
            // page reflect what was actually persisted, including the forced-off flags.
            initializeSAMLConfig();

            return "success";
        } catch (PluginException e) {
            LOGGER.error("An plugin error occurred while initializing sign in settings", e);
            addActionError(e.getMessage());
            return "input";
        } catch (Exception e) {
            LOGGER.error("An error occurred while initializing sign in settings", e);
            addActionError("An error occured while saving your details. Please check logs for more info.");
            return "input";
        }
    }

    /**
     * Copies every displayed option from MoSAMLSettings into the form fields. Called after a
     * validation failure, after a token failure and at the end of every successful execute().
     */
    private void initializeSAMLConfig() {
        disableDefaultLogin = settings.getDefaultLoginDisabled();
        enableBackdoor = settings.getBackdoorEnabled();
        loginButtonText = settings.getLoginButtonText();

        enableRememberMeCookie = settings.getRememberMeCookieEnabled();
        relayState = settings.getRelayState();
        adminSessionOption = settings.getAdminSessionOption();
        enableAutoRedirectDelay = settings.getEnableAutoRedirectDelay();
        customLogoutURL = settings.getCustomLogoutURL();
        // The stored logout-template flag goes into enableLogoutTemplate, the field read by both
        // getEnablelogoutTemplate and getEnableLogoutTemplate.
        enableLogoutTemplate = settings.getEnablelogoutTemplate();
        enableLogoutRedirect = settings.getEnableLogoutRedirect();
        enableErrorMsgTemplate = settings.getEnableErrorMsgTemplate();
        errorMsgTemplate = settings.getErrorMsgTemplate();
        logoutTemplate = settings.getLogoutTemplate();
        enableLoginTemplate = settings.getEnableLoginTemplate();
        loginTemplate = settings.getLoginTemplate();
        backdoorKey = settings.getBackdoorKey();
        backdoorValue = settings.getBackdoorValue();

        restrictBackdoor = settings.getRestrictBackdoor();
        backdoorGroupsList = settings.getBackdoorGroups();
        // The same "confluence-administrators" default as on save, applied to the list returned by
        // settings, so the page always shows at least one group.
        if (backdoorGroupsList.size() <= 0)
            backdoorGroupsList.add("confluence-administrators"); //default

        enableSAMLSSO = settings.getEnableSAMLSSO();

        headerAuthenticationAttribute = settings.getHeaderAuthenticationAttribute();
        enableHeaderAuthentication = settings.getHeaderAuthenticationSettings();

        autoActivateUser = settings.getAutoActivateUser();

        enablePasswordChange = settings.getEnablePasswordChange();

        resetAssertionIDListInterval = settings.getResetAssertionIDListInterval();
        customResetInterval = settings.getCustomResetInterval();
    }

    @Override
    protected List getPermissionTypes() {
        List requiredPermissions = super.getPermissionTypes();
        requiredPermissions.add("ADMINISTRATECONFLUENCE");
        return requiredPermissions;
    }

    @StrutsParameter
    public Boolean getEnableBackdoor() {
        return enableBackdoor;
    }

    @StrutsParameter
    public void setEnableBackdoor(Boolean enableBackdoor) {
        this.enableBackdoor = enableBackdoor;
    }

    @StrutsParameter
    public String getBackdoorKey() {
        return backdoorKey;
    }

    /**
     * Trimmed here so surrounding spaces never reach doValidate's whitespace-split check or
     * storage: " key " becomes "key".
     */
    @StrutsParameter
    public void setBackdoorKey(String backdoorKey) {
        this.backdoorKey = backdoorKey.trim();
    }

    @StrutsParameter
    public String getBackdoorValue() {
        return backdoorValue;
    }

    /**
     * Same trimming as the key, for the same validation reason.
     */
    @StrutsParameter
    public void setBackdoorValue(String backdoorValue) {
        this.backdoorValue = backdoorValue.trim();
    }

    @StrutsParameter
    public Boolean getBackdoorSubmitted() {
        return backdoorSubmitted;
    }

    @StrutsParameter
    public void setBackdoorSubmitted(Boolean backdoorSubmitted) {
        this.backdoorSubmitted = backdoorSubmitted;
    }

    @StrutsParameter
    public String getLoginButtonText() {
        return loginButtonText;
    }

    @StrutsParameter
    public void setLoginButtonText(String loginButtonText) {
        this.loginButtonText = loginButtonText;
    }

    @StrutsParameter
    public Boolean getDisableDefaultLogin(){return disableDefaultLogin;}

    @StrutsParameter
    public void setDisableDefaultLogin(Boolean disableDefaultLogin){ this.disableDefaultLogin = disableDefaultLogin; }

    @StrutsParameter
    public Boolean getSigninSettingsSubmitted(){return signinSettingsSubmitted;}

    @StrutsParameter
    public void setSigninSettingsSubmitted(Boolean signinSettingsSubmitted){ this.signinSettingsSubmitted = signinSettingsSubmitted; }

    public MoSAMLSettings getSettings() {
        return settings;
    }

    @StrutsParameter
    public void setSettings(MoSAMLSettings settings) {
        this.settings = settings;
    }

    @StrutsParameter
    public Boolean getEnableRememberMeCookie(){return enableRememberMeCookie;}

    @StrutsParameter
    public void setEnableRememberMeCookie(Boolean enableRememberMeCookie) {
        this.enableRememberMeCookie = enableRememberMeCookie;
    }

    @StrutsParameter
    public String getRelayState() {
        return relayState;
    }

    @StrutsParameter
    public void setRelayState(String relayState) { this.relayState = relayState; }

    @StrutsParameter
    public String getAdminSessionOption() {
        return adminSessionOption;
    }

    @StrutsParameter
    public void setAdminSessionOption(String adminSessionOption) {
        this.adminSessionOption = adminSessionOption;
    }

    @StrutsParameter
    public Boolean getEnableAutoRedirectDelay(){return enableAutoRedirectDelay;}

    @StrutsParameter
    public void setEnableAutoRedirectDelay(Boolean enableAutoRedirectDelay) {
        this.enableAutoRedirectDelay = enableAutoRedirectDelay;
    }

    @StrutsParameter
    public String getCustomLogoutURL() {
        return customLogoutURL;
    }

    @StrutsParameter
    public void setCustomLogoutURL(String customLogoutURL) { this.customLogoutURL = customLogoutURL;}

    /**
     * This accessor pair and the getEnableLogoutTemplate pair below both read and write
     * enableLogoutTemplate, so a parameter under either spelling sets the same value.
     */
    @StrutsParameter
    public Boolean getEnablelogoutTemplate(){return enableLogoutTemplate;}

    @StrutsParameter
    public void setEnablelogoutTemplate(Boolean enableLogoutTemplate) {
        this.enableLogoutTemplate = enableLogoutTemplate;
    }

    @StrutsParameter
    public Boolean getEnableLogoutRedirect(){return enableLogoutRedirect;}

    @StrutsParameter
    public void setEnableLogoutRedirect(Boolean enableLogoutRedirect){ this.enableLogoutRedirect = enableLogoutRedirect;}

    @StrutsParameter
    public Boolean getEnableLogoutTemplate(){return enableLogoutTemplate;}

    @StrutsParameter
    public void setEnableLogoutTemplate(Boolean enableLogoutTemplate) {
        this.enableLogoutTemplate = enableLogoutTemplate;
    }

    @StrutsParameter
    public String getErrorMsgTemplate() {
        return errorMsgTemplate;
    }

    @StrutsParameter
    public void setErrorMsgTemplate(String errorMsgTemplate) {
        this.errorMsgTemplate = errorMsgTemplate;
    }

    @StrutsParameter
    public String getLogoutTemplate() {
        return logoutTemplate;
    }

    @StrutsParameter
    public void setLogoutTemplate(String logoutTemplate) {
        this.logoutTemplate = logoutTemplate;
    }

    @StrutsParameter
    public Boolean getEnableLoginTemplate(){return enableLoginTemplate;}

    @StrutsParameter
    public void setEnableLoginTemplate(Boolean enableLoginTemplate) {
        this.enableLoginTemplate = enableLoginTemplate;
    }

    @StrutsParameter
    public String getLoginTemplate() {
        return loginTemplate;
    }

    @StrutsParameter
    public void setLoginTemplate(String loginTemplate) {
        this.loginTemplate = loginTemplate;
    }

    @StrutsParameter
    public Boolean getEnableErrorMsgTemplate(){return enableErrorMsgTemplate;}

    @StrutsParameter
    public void setEnableErrorMsgTemplate(Boolean enableErrorMsgTemplate) {
        this.enableErrorMsgTemplate = enableErrorMsgTemplate;
    }

    @StrutsParameter
    public Boolean getRestrictBackdoor(){return restrictBackdoor;}

    @StrutsParameter
    public void setRestrictBackdoor(Boolean restrictBackdoor){ this.restrictBackdoor = restrictBackdoor; }

    @StrutsParameter
    public List<String> getBackdoorGroupsList() {
        return backdoorGroupsList;
    }

    /**
     * Setting this directly has no effect on a sign-in save, because execute() rebuilds the list
     * from backdoorGroups before saving.
     */
    @StrutsParameter
    public void setBackdoorGroupsList(List<String> backdoorGroupsList) {
        this.backdoorGroupsList = backdoorGroupsList;
    }

    @StrutsParameter
    public String getBackdoorGroups(){return backdoorGroups;}

    @StrutsParameter
    public void setBackdoorGroups(String backdoorGroups) {
        this.backdoorGroups = backdoorGroups;
    }

    public CrowdService getCrowdService() { return crowdService; }

    @StrutsParameter
    public void setCrowdService(CrowdService crowdService) { this.crowdService = crowdService; }

    @StrutsParameter
    public Boolean getEnableSAMLSSO() { return enableSAMLSSO; }

    @StrutsParameter
    public void setEnableSAMLSSO(Boolean enableSAMLSSO) { this.enableSAMLSSO = enableSAMLSSO; }

    @StrutsParameter
    public String getHeaderAuthenticationAttribute() {
        return headerAuthenticationAttribute;
    }

    @StrutsParameter
    public void setHeaderAuthenticationAttribute(String headerAuthenticationAttribute) {
        this.headerAuthenticationAttribute = headerAuthenticationAttribute;
    }

    @StrutsParameter
    public Boolean getEnableHeaderAuthentication() {
        return enableHeaderAuthentication;
    }

    @StrutsParameter
    public void setEnableHeaderAuthentication(Boolean enableHeaderAuthentication) {
        this.enableHeaderAuthentication = enableHeaderAuthentication;
    }

    @StrutsParameter
    public Boolean getAutoActivateUser() { return autoActivateUser; }

    @StrutsParameter
    public void setAutoActivateUser(Boolean autoActivateUser) { this.autoActivateUser = autoActivateUser; }

    @StrutsParameter
    public Boolean getEnablePasswordChange() { return enablePasswordChange; }

    @StrutsParameter
    public void setEnablePasswordChange(Boolean enablePasswordChange) { this.enablePasswordChange = enablePasswordChange; }

    @StrutsParameter
    public String getResetAssertionIDListInterval() {
        return resetAssertionIDListInterval;
    }

    @StrutsParameter
    public Integer getCustomResetInterval() {
        return customResetInterval;
    }

    @StrutsParameter
    public void setResetAssertionIDListInterval(String resetAssertionIDListInterval) {
        this.resetAssertionIDListInterval = resetAssertionIDListInterval;
    }

    @StrutsParameter
    public void setCustomResetInterval(Integer customResetInterval) { this.customResetInterval = customResetInterval; }

    @StrutsParameter
    public List<String> getExistingGroupsForBackdoorAccess() { return existingGroupsForBackdoorAccess; }

    @StrutsParameter
    public void setExistingGroupsForBackdoorAccess(List<String> existingGroupsForBackdoorAccess) { this.existingGroupsForBackdoorAccess = existingGroupsForBackdoorAccess; }

    @StrutsParameter
    public String getAtl_token() {
        return atl_token;
    }

    @StrutsParameter
    public void setAtl_token(String atl_token) {
        this.atl_token = atl_token;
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

    /**
     * Builds the displayed success list from the action messages, HTML-encoding each one into a
     * new list on every call. The successMessages field is not used.
     */
    @StrutsParameter
    public Collection<String> getSuccessMessages() {
        Collection<String> successMessages = this.getActionMessages();
        Collection<String> encodedSuccessMessages = new ArrayList<String>();
        for (String message : successMessages) {
            encodedSuccessMessages.add(MoSAMLUtils.htmlEncode(message));
        }
        return encodedSuccessMessages;
    }

    /**
     * Same as getSuccessMessages but for action errors, so validation and exception messages are
     * HTML-encoded before display.
     */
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
