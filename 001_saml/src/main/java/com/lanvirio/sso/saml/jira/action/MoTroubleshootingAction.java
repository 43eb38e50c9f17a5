/*
 * Shows an administrator the recorded result of the last configuration test for one identity
 * provider. After websudo and administrator checks, doExecute issues an XSRF token and redirects
 * to add-on management on an invalid license. Otherwise it resolves the provider ID from the
 * request and calls initializeTroubleshooting. That method loads the provider config, the captured
 * attributes, the SAML request and response, and the debug-log setting into fields that the page
 * reads through the getters. Failures end in the "error" result.
 */
package com.lanvirio.sso.saml.jira.action;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.security.xsrf.XsrfTokenGenerator;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.json.JSONObject;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.lanvirio.sso.saml.MoPluginException;
import com.lanvirio.sso.saml.dto.MoIDPConfig;
import com.lanvirio.sso.saml.jira.MoOfflineLicenseSettings;
import com.lanvirio.sso.saml.jira.MoPluginConstants;
import com.lanvirio.sso.saml.jira.MoPluginHandler;
import com.lanvirio.sso.saml.jira.MoSAMLSettings;
import com.lanvirio.sso.saml.utils.MoSAMLUtils;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.ApplicationEventPublisherAware;

@SupportedMethods({RequestMethod.GET, RequestMethod.POST})
public class MoTroubleshootingAction extends JiraWebActionSupport implements ApplicationEventPublisherAware {

    private static final Logger LOGGER = LoggerFactory.getLogger(MoTroubleshootingAction.class);
    private MoSAMLSettings settings;
    private MoPluginHandler pluginHandler;
    private MoIDPConfig idpConfig;
    private String testConfigResults;
    private String displaySamlResponse;
    private String displaySamlRequest;
    private Map<String, List<String>> attributesMap;
    private Boolean enableDebugLogs;
    private String idpID;
    private I18nHelper i18nHelper;
    // Starts as FALSE so the getter returns false before doExecute fills it.
    private Boolean testConfigPerformed = Boolean.FALSE;
    private Boolean complete;
    private ApplicationEventPublisher publisher;
    private String atl_token;
    private MoOfflineLicenseSettings licenseSettings;
    private boolean isOfflineLicensevalid = false;
    private boolean isDatacenter; 

    public MoTroubleshootingAction(MoSAMLSettings settings, MoPluginHandler pluginHandler, MoIDPConfig idpConfig, I18nHelper i18nHelper, MoOfflineLicenseSettings licenseSettings) {
        this.settings = settings;
        this.pluginHandler = pluginHandler;
        this.idpConfig = idpConfig;
        this.i18nHelper = i18nHelper;
        this.licenseSettings = licenseSettings;
    }

    // Websudo is enforced before the admin check; an error added here keeps doExecute from running
    // under the usual action lifecycle.
    @Override
    protected void doValidation() {
        MoPluginHandler.enforceWebsudoProtection(getHttpRequest(), getHttpResponse());
        LOGGER.info("MoTroubleshootingAction: doValidate called.");
        if (!isSystemAdministrator()){
            this.addErrorMessageByKeyIfAbsent("samlsso.error.config.admin.privilege");
        }
    }

    @Override
    protected String doExecute() throws Exception {
        try {
            XsrfTokenGenerator xsrfTokenGenerator =
                    ComponentAccessor.getComponent(XsrfTokenGenerator.class);
            this.atl_token = xsrfTokenGenerator.generateToken(getHttpRequest());
            // When the license check fails the browser is redirected and null is returned; if the
            // redirect throws, the stack trace is printed and the page is built anyway.
            if(!this.settings.isLicenseValid()){
                try {
                    getHttpResponse().sendRedirect(this.settings.getManageAddOnURL());
                    return null;
                } catch (IOException e) {
                    LOGGER.error("No valid License found");
                    e.printStackTrace();
                }
            }
            // Read straight from the request, replacing any value already in the field; a missing
            // or blank parameter such as "?idpID=" selects the default provider key.
            this.idpID = getHttpRequest().getParameter("idpID");
            if(StringUtils.isBlank(this.idpID)){
                this.idpID = MoPluginConstants.DEFAULT_IDP_ID.getKey();
            }
            // initializeTroubleshooting reads this flag again for the same ID, so the field ends
            // with that second value.
            testConfigPerformed = this.settings.checkIfTestConfig(this.idpID);
            LOGGER.debug("Test Configured :" + testConfigPerformed);
            initializeTroubleshooting();
            // Boolean.TRUE.equals treats a null flag, left when loading failed before the setting
            // was read, as false.
            if(Boolean.TRUE.equals(this.enableDebugLogs)){
                // Only looks up the logger; its level is left unchanged
                org.apache.log4j.Logger.getLogger("com.lanvirio.sso.saml");
            }
        } catch (MoPluginException me) {
            // Both handlers log and return "error" rather than INPUT; a plugin exception shows its
            // own message, any other the localized samlsso.error.config text.
            LOGGER.error("An error occurred while saving your details." + me);
            addErrorMessage(me.getMessage());
            return "error";
        }  catch (Exception e) {
            LOGGER.error("An error occurred while saving your details." + e);
            addErrorMessage(i18nHelper.getText("samlsso.error.config"));
            return "error";
        }
        return SUCCESS;
    }

    // Fills the view fields for this.idpID, so doExecute must set the ID first. The config object
    // and datacenter flag are set outside the try, so a failure there propagates to doExecute's
    // handlers, while failures reading test data do not.
    private void initializeTroubleshooting() {
        this.idpConfig = MoPluginHandler.constructIdpConfigObject(this.idpID);
        this.testConfigPerformed = this.settings.checkIfTestConfig(this.idpID);
        this.isDatacenter = this.licenseSettings.isDatacenter();
        try {
            // Test data is read only when a test has been recorded and a config object was built;
            // otherwise attributesMap and the SAML strings keep their current values, null on a
            // new action.
            if (this.testConfigPerformed && this.idpConfig != null) {
                // get is used for "testConfig", so an absent entry or a value that is not a
                // JSONObject throws and lands in the catch below; opt is used for the request and
                // response, giving null when absent.
                JSONObject attributes = (JSONObject) this.settings.getIdpConfig(this.idpID).get("testConfig");
                this.attributesMap = MoSAMLUtils.toMap(attributes);
                // defaultIfEmpty turns a null or empty value into "".
                this.displaySamlRequest = StringUtils.defaultIfEmpty((String) this.settings.getIdpConfig(this.idpID).opt("samlRequest"), "");
                this.displaySamlResponse = StringUtils.defaultIfEmpty((String) this.settings.getIdpConfig(this.idpID).opt("samlResponse"), "");
                
            }
            // Sits inside the try, so any failure above leaves enableDebugLogs null.
            this.enableDebugLogs = this.settings.getEnableDebugLogs();
        }catch(Exception e){
            LOGGER.debug("error getting the test config details from settings.getIdpConfig(this.idpID)");
        }
    }

    public MoSAMLSettings getSettings() {
        return settings;
    }

    public void setSettings(MoSAMLSettings settings) {
        this.settings = settings;
    }

    public MoPluginHandler getPluginHandler() {
        return pluginHandler;
    }

    public void setPluginHandler(MoPluginHandler pluginHandler) {
        this.pluginHandler = pluginHandler;
    }

    public MoIDPConfig getIdpConfig() {
        return idpConfig;
    }

    public void setIdpConfig(MoIDPConfig idpConfig) {
        this.idpConfig = idpConfig;
    }

    public String getIdpID() {
        return idpID;
    }

    public void setIdpID(String idpID) {
        this.idpID = idpID;
    }

    public Boolean getTestConfigPerformed() {
        return testConfigPerformed;
    }

    public String getTestConfigResults() {
        return testConfigResults;
    }

    public void setTestConfigPerformed(Boolean testConfigPerformed) {
        this.testConfigPerformed = testConfigPerformed;
    }

    public void setTestConfigResults(String testConfigResults) {
        this.testConfigResults = testConfigResults;
    }

    public String getDisplaySamlResponse() {
        return displaySamlResponse;
    }

    public void setDisplaySamlResponse(String displaySamlResponse) {
        this.displaySamlResponse = displaySamlResponse;
    }

    public String getDisplaySamlRequest() {
        return displaySamlRequest;
    }

    public void setDisplaySamlRequest(String displaySamlRequest) {
        this.displaySamlRequest = displaySamlRequest;
    }

    public Map<String, List<String>> getAttributesMap() {
        return attributesMap;
    }

    public void setAttributesMap(Map<String, List<String>> attributesMap) {
        this.attributesMap = attributesMap;
    }

    public Boolean getEnableDebugLogs() {
        return enableDebugLogs;
    }

    public void setEnableDebugLogs(Boolean enableDebugLogs) {
        this.enableDebugLogs = enableDebugLogs;
    }

    public Boolean getComplete() {
        return complete;
    }

    public void setComplete(Boolean complete) {
        this.complete = complete;
    }

    // Called by Spring because the class implements ApplicationEventPublisherAware.
    public void setApplicationEventPublisher(ApplicationEventPublisher applicationEventPublisher) {
        this.publisher = applicationEventPublisher;
    }

    public String getAtl_token() {
        return atl_token;
    }

    public void setAtl_token(String atl_token) {
        this.atl_token = atl_token;
    }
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
    

}
