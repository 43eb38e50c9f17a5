/*
 * Serves the attribute mapping page, which maps SAML assertion attributes (username, email, names
 * and custom keys) to Crowd user fields for the identity provider chosen by idpID. The framework
 * binds form values through the setters and calls validate(), which only checks the regex settings
 * of a submitted form. execute() then applies the register and verify gate, reads the numbered
 * custom attribute pairs from the request, and on submission saves everything through
 * MoPluginHandler's static saveAttributeMapping. Next it picks an IdP when none was given, moves a
 * single older configuration into a new IdP entry, or falls back to default values. Finally it
 * reloads the fields for the view from the stored IdP config.
 */
package com.lanvirio.sso.saml.crowd.action;

import com.atlassian.crowd.console.action.BaseAction;
import com.atlassian.crowd.util.I18nHelper;
import com.atlassian.plugin.PluginException;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.lanvirio.sso.saml.crowd.MoPluginHandler;
import com.lanvirio.sso.saml.crowd.MoSAMLSettings;
import com.lanvirio.sso.saml.dto.MoIDPConfig;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import javax.inject.Named;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts2.ServletActionContext;
import org.springframework.beans.factory.annotation.Autowired;

@Named
public class MoAttributeMappingAction extends BaseAction {

    private static Log LOGGER = LogFactory.getLog(MoAttributeMappingAction.class);

    /**
     * Set through the constructor; supplies the localized text for validation errors.
     */
    @ComponentImport
    private I18nHelper i18nHelper;

    private MoSAMLSettings settings;
    private MoPluginHandler moPluginHandler;

    /**
     * Form-bound mapping values; before rendering, execute() reloads them from the stored IdP
     * configuration, so the view shows what was saved rather than what was posted.
     */
    private String usernameAttribute;
    private String emailAttribute;
    private String fullNameAttribute;
    private Boolean keepExistingUserAttributes;

    private String firstNameAttribute;
    private String lastNameAttribute;
    private Boolean attributeMappingSubmitted;
    private Boolean reregister;
    private Boolean checklicense;

    private String crowdBaseUrl;
    private String licenseType;
    private String licenseExpireDate;
    private Boolean isNoOfUserExceed;
    private String loginUserAttribute;
    private ArrayList userLoginOptions;

    private String idpID;
    private String idpName;
    private Boolean amIdpChanged;
    private String regexPattern;
    private Boolean regexPatternEnabled;
    /**
     * Refreshed from settings each time getIdpMap() is called.
     */
    private HashMap<String,String> idpMap;

    /**
     * The copy the view displays; execute() builds a separate local map from request parameters
     * for saving.
     */
    private Map<String,String> customAttributeMapping;

    private String timeDelay;

    @Autowired
    public MoAttributeMappingAction(MoSAMLSettings settings,
                                    MoPluginHandler moPluginHandler, I18nHelper i18nHelper) {
        this.settings = settings;
        this.moPluginHandler = moPluginHandler;
        this.i18nHelper = i18nHelper;
    }

    @Override
    public void validate() {
        LOGGER.info("AttributeMapping Action validate() called");
        ServletActionContext.getRequest();
        ServletActionContext.getResponse();

        // There is nothing to check unless the form was submitted, so plain page loads pass
        // straight through.
        if (!BooleanUtils.toBoolean(attributeMappingSubmitted)) {
            return;
        }

        // The only rule checked here: an enabled regex must have a non-blank pattern.
        if (BooleanUtils.toBoolean(regexPatternEnabled) && StringUtils.isBlank(regexPattern)) {
            addActionError(i18nHelper.getText("samlsso.error.profile.regex.empty"));
        }

        // On error the fields are reloaded from the stored config, so the input view renders with
        // the saved values.
        if (super.hasActionErrors()) {
            initializeSAMLConfig();
        }

        super.validate();
    }

    public String execute() throws Exception {

        LOGGER.info("AttributeMapping Action execute() called");

        final HttpServletRequest request = ServletActionContext.getRequest();
        ServletActionContext.getResponse();

        try {
        /* Validate only if customer is registered */
            if (!settings.isCustomerRegistered()) {
                return "register";
            }

            if (!settings.getLicenseVerified() || (settings.getLicenseVerified() && settings.isLicenseExpired())) {
                return "verify";
            }
            HashMap<String, String> customAttributeMapping = new HashMap<String, String>();
            // Number of custom pairs the form posted; a blank or missing value gives 0, and a
            // non-numeric one throws and ends in the generic catch. With a value of 2, the loop
            // reads attrMappingKey[0] and attrMappingValue[0], then attrMappingKey[1] and
            // attrMappingValue[1].
            int totalCustomattributes = Integer.parseInt(StringUtils.defaultIfBlank(request.getParameter("totalCustomattributes"), "0"));
            for (int i = 0; i < totalCustomattributes; i++) {
                String key = request.getParameter("attrMappingKey[" + i+"]");
                String value = request.getParameter("attrMappingValue[" + i+"]");
                LOGGER.debug("key : "+ key + " Value: " + value);
                // Pairs with an empty key or value are dropped; keys and values are trimmed, and a
                // later duplicate key overwrites an earlier one.
                if (StringUtils.isNotEmpty(key) && StringUtils.isNotEmpty(value)) {
                    customAttributeMapping.put(key.trim(), value.trim());
                }
            }

            if (BooleanUtils.toBoolean(attributeMappingSubmitted)) {
                validate();
                // Static call that saves to the IdP named by idpID, using the bound form fields
                // and the local custom map built above rather than the customAttributeMapping
                // field.
                MoPluginHandler.saveAttributeMapping(idpID, usernameAttribute,
                        emailAttribute, fullNameAttribute, firstNameAttribute, lastNameAttribute, keepExistingUserAttributes, loginUserAttribute,regexPatternEnabled ,regexPattern , customAttributeMapping);
                addActionMessage(getText("SAML settings updated."));
            }

            // When no IdP was requested, use the first entry of settings.getIdPList() if the IdP
            // map has entries. Otherwise, if an SSO service URL is stored, move that configuration
            // under a new IdP ID. Otherwise show a form with defaults.
            if (StringUtils.isBlank(idpID)) {
                if (!settings.getIdpMap().isEmpty()) {
                    idpID = settings.getIdPList().get(0);

                } else if (StringUtils.isNotBlank(settings.getSsoServiceUrl())){
                    // A random UUID becomes the ID of the moved configuration, and the fixed name
                    // "IDP" becomes its display name.
                    idpID = UUID.randomUUID().toString();
                    idpName = "IDP";
                    moPluginHandler.replaceOldSettingsWithNew(idpID,idpName);
                } else {
                    // No IdP exists, so the form gets defaults and the stored IdP config is never
                    // read.
                    initializeNewForm();
                    return SUCCESS;
                }
            }

            // Reached with idpID set, either by the request or by one of the branches above.
            initializeSAMLConfig();
            return SUCCESS;
        } catch(PluginException pex){
            LOGGER.error("Plugin exceptions occurred while initializing attribute mapping ",pex);
            addActionError(pex.getMessage());
            initializeSAMLConfig();
            return "input";
        } catch (Exception e) {
            LOGGER.error("An error occured while saving your details", e);
            addActionError("An error occured while saving your details. Please check logs for more info.");
            initializeSAMLConfig();
            return "input";
        }
    }

    /**
     * Appends the query string, when there is one, to the request URL and parses the result as a
     * URI.
     */
    private URI getUri(HttpServletRequest request) {
        StringBuffer builder = request.getRequestURL();
        if (request.getQueryString() != null) {
            builder.append("?");
            builder.append(request.getQueryString());
        }
        return URI.create(builder.toString());
    }

    private void initializeSAMLConfig() {

        // The fields come from two sources: license and page data from settings, and mapping
        // values from the IdP config for idpID.
        MoIDPConfig idpConfig = MoPluginHandler.constructIdpConfigObject(idpID);
        crowdBaseUrl = settings.getSpBaseUrl();
        licenseType = settings.getLicenseType();
        licenseExpireDate = settings.getLicenseExpireDate();
        isNoOfUserExceed = settings.isNoOfUserExceed();
        timeDelay = settings.getTimeDelay();
        usernameAttribute = idpConfig.getUsernameAttribute();
        emailAttribute = idpConfig.getEmailAttribute();
        fullNameAttribute = idpConfig.getFullNameAttribute();
        firstNameAttribute = idpConfig.getFirstNameAttribute();
        lastNameAttribute = idpConfig.getLastNameAttribute();
        keepExistingUserAttributes = idpConfig.getKeepExistingUserAttributes();
        loginUserAttribute = idpConfig.getLoginUserAttribute();
        regexPatternEnabled = idpConfig.getRegexPatternEnabled();
        regexPattern = idpConfig.getRegexPattern();
        // Copied into a TreeMap so the view lists custom mappings sorted by key.
        customAttributeMapping = new TreeMap<String, String>(idpConfig.getCustomAttributeMapping());

    }

    /**
     * Defaults used when no IdP exists: NameID for username and email, empty name attributes,
     * keeping existing user attributes switched on, and the login, regex and custom mapping values
     * taken from the global settings.
     */
    private void initializeNewForm() {
        crowdBaseUrl = settings.getSpBaseUrl();
        licenseType = settings.getLicenseType();
        licenseExpireDate = settings.getLicenseExpireDate();
        isNoOfUserExceed = settings.isNoOfUserExceed();
        timeDelay = settings.getTimeDelay();
        usernameAttribute = "NameID";
        emailAttribute = "NameID";
        fullNameAttribute = "";
        firstNameAttribute = "";
        lastNameAttribute = "";
        keepExistingUserAttributes = true;
        loginUserAttribute = settings.getLoginUserAttribute();
        regexPatternEnabled = settings.getRegexPatternEnabled();
        regexPattern = settings.getRegexPattern();
        // A HashMap copy, so these defaults are not sorted, unlike the TreeMap built in
        // initializeSAMLConfig().
        customAttributeMapping = new HashMap<String, String>(settings.getCustomAttributeMapping());

    }

    public MoSAMLSettings getSettings() {
        return settings;
    }

    public void setSettings(MoSAMLSettings settings) {
        this.settings = settings;
    }

    public MoPluginHandler getPluginHandler() {
        return moPluginHandler;
    }

    public void setPluginHandler(MoPluginHandler moPluginHandler) {
        this.moPluginHandler = moPluginHandler;
    }

    public String getUsernameAttribute() {
        return usernameAttribute;
    }

    public void setUsernameAttribute(String usernameAttribute) {
        this.usernameAttribute = usernameAttribute;
    }

    public String getEmailAttribute() {
        return emailAttribute;
    }

    public void setEmailAttribute(String emailAttribute) {
        this.emailAttribute = emailAttribute;
    }

    public String getFullNameAttribute() {
        return fullNameAttribute;
    }

    public void setFullNameAttribute(String fullNameAttribute) {
        this.fullNameAttribute = fullNameAttribute;
    }

    public Boolean getKeepExistingUserAttributes() {
        return keepExistingUserAttributes;
    }

    public void setKeepExistingUserAttributes(Boolean keepExistingUserAttributes) {
        this.keepExistingUserAttributes = keepExistingUserAttributes;
    }

    public String getFirstNameAttribute() {
        return firstNameAttribute;
    }

    public void setFirstNameAttribute(String firstNameAttribute) {
        this.firstNameAttribute = firstNameAttribute;
    }

    public String getLastNameAttribute() {
        return lastNameAttribute;
    }

    public void setLastNameAttribute(String lastNameAttribute) {
        this.lastNameAttribute = lastNameAttribute;
    }

    public Boolean getAttributeMappingSubmitted() {
        return attributeMappingSubmitted;
    }

    public void setAttributeMappingSubmitted(Boolean attributeMappingSubmitted) {
        this.attributeMappingSubmitted = attributeMappingSubmitted;
    }

    public MoPluginHandler getMoPluginHandler() {
        return moPluginHandler;
    }

    public void setMoPluginHandler(MoPluginHandler moPluginHandler) {
        this.moPluginHandler = moPluginHandler;
    }

    public Boolean getReregister() {
        return reregister;
    }

    public void setReregister(Boolean reregister) {
        this.reregister = reregister;
    }

    public Boolean getChecklicense() {
        return checklicense;
    }

    public void setChecklicense(Boolean checklicense) {
        this.checklicense = checklicense;
    }

    public String getCrowdBaseUrl() {
        return crowdBaseUrl;
    }

    public void setCrowdBaseUrl(String crowdBaseUrl) {
        this.crowdBaseUrl = crowdBaseUrl;
    }

    public String getLicenseType() {
        return licenseType;
    }

    public String getTimeDelay() {
        return timeDelay;
    }

    public void setTimeDelay(String timeDelay) {
        this.timeDelay = timeDelay;
    }

    public void setLicenseType(String licenseType) {
        this.licenseType = licenseType;
    }

    public String getLicenseExpireDate() {
        return licenseExpireDate;
    }

    public void setLicenseExpireDate(String licenseExpireDate) {
        this.licenseExpireDate = licenseExpireDate;
    }

    public Boolean getIsNoOfUserExceed() {
        return isNoOfUserExceed;
    }

    public void setIsNoOfUserExceed(Boolean isNoOfUserExceed) {
        this.isNoOfUserExceed = isNoOfUserExceed;
    }

    public String getIdpID() {
        return idpID;
    }

    public void setIdpID(String idpID) {
        this.idpID = idpID;
    }

    public String getIdpName() {
        return idpName;
    }

    public void setIdpName(String idpName) {
        this.idpName = idpName;
    }

    public Boolean getAmIdpChanged() {
        return amIdpChanged;
    }

    public void setAmIdpChanged(Boolean amIdpChanged) {
        this.amIdpChanged = amIdpChanged;
    }

    /**
     * Reads the IdP map from settings on every call, so any value set through setIdpMap() is
     * replaced the next time this getter runs.
     */
    public HashMap<String, String> getIdpMap() {
        idpMap = settings.getIdpMap();
        return idpMap;
    }

    public void setIdpMap(HashMap<String, String> idpMap) {
        this.idpMap = idpMap;
    }

    public String getLoginUserAttribute() {
        return loginUserAttribute;
    }

    public void setLoginUserAttribute(String loginUserAttribute) {
        this.loginUserAttribute = loginUserAttribute;
    }

    /**
     * Rebuilds the fixed list of "username" and "email" on every call, so a list set through the
     * setter is replaced the next time this getter runs.
     */
    public ArrayList getUserLoginOptions() {
        userLoginOptions = new ArrayList<String>();
        userLoginOptions.add("username");
        userLoginOptions.add("email");
        return userLoginOptions;
    }

    public void setUserLoginOptions(ArrayList userLoginOptions) {
        this.userLoginOptions = userLoginOptions;
    }

    /**
     * A second accessor pair on the isNoOfUserExceed field, alongside getIsNoOfUserExceed() and
     * setIsNoOfUserExceed().
     */
    public Boolean getNoOfUserExceed() {
        return isNoOfUserExceed;
    }

    public void setNoOfUserExceed(Boolean noOfUserExceed) {
        isNoOfUserExceed = noOfUserExceed;
    }

    public String getRegexPattern() {
        return regexPattern;
    }

    public void setRegexPattern(String regexPattern) {
        this.regexPattern = regexPattern;
    }

    public Boolean getRegexPatternEnabled() {
        return regexPatternEnabled;
    }

    public void setRegexPatternEnabled(Boolean regexPatternEnabled) {
        this.regexPatternEnabled = regexPatternEnabled;
    }

    public Map<String, String> getCustomAttributeMapping() {
        return customAttributeMapping;
    }

    public void setCustomAttributeMapping(Map<String, String> customAttributeMapping) {
        this.customAttributeMapping = customAttributeMapping;
    }
}
