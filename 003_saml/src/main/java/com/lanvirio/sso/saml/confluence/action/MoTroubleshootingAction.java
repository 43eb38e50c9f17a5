/*
 * Confluence web action behind a troubleshooting page for one identity provider. execute issues a
 * fresh XSRF token and returns "invalid" when the license check fails. Otherwise it takes the
 * provider id from the bound idpID field, or else from the "idpid" request parameter, and
 * initializeTroubleshooting loads that provider's config and any stored test-configuration results
 * into fields the page reads through the getters. A MoPluginException's own message reaches the
 * page as an action error, while other exceptions get a generic message. A failure while reading
 * test results is logged and reported, but the result is still "success".
 */
package com.lanvirio.sso.saml.confluence.action;

import com.atlassian.annotations.security.XsrfProtectionExcluded;
import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.json.jsonorg.JSONObject;
import com.atlassian.xwork.HttpMethod;
import com.atlassian.xwork.PermittedMethods;
import com.atlassian.xwork.SimpleXsrfTokenGenerator;
import com.atlassian.xwork.XsrfTokenGenerator;
import com.lanvirio.sso.saml.MoPluginException;
import com.lanvirio.sso.saml.confluence.MoPluginHandler;
import com.lanvirio.sso.saml.confluence.MoSAMLSettings;
import com.lanvirio.sso.saml.confluence.MoSAMLUserManager;
import com.lanvirio.sso.saml.dto.MoIDPConfig;
import com.lanvirio.sso.saml.utils.MoSAMLUtils;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.struts2.interceptor.parameter.StrutsParameter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class MoTroubleshootingAction extends ConfluenceActionSupport {

    private static final long serialVersionUID = 1L;
    private static final Logger LOGGER = LoggerFactory.getLogger(MoTroubleshootingAction.class);

    private MoIDPConfig idpConfig;
    private String testConfigResults;
    private String displaySamlResponse;
    private String displaySamlRequest;
    /**
     * Attribute names mapped to their value lists, filled from the stored test-configuration JSON;
     * stays null when no test was run for this provider.
     */
    private Map<String, List<String>> attributesMap;
    /**
     * Starts as FALSE so the page has a value before execute runs; the settings lookup for the
     * chosen idpID replaces it.
     */
    private Boolean testConfigPerformed = Boolean.FALSE;
    private String idpID;
    private Boolean enableDebugLogs;
    /**
     * Regenerated from the current request on each execute and exposed to the page through
     * getAtl_token.
     */
    private String atl_token;
    
    private MoSAMLSettings settings;
    private MoSAMLUserManager moSAMLUserManager;
    private MoPluginHandler moPluginHandler;

    /**
     * Spring supplies the collaborators here; the Struts setters below can replace them later.
     */
    @Autowired
    public MoTroubleshootingAction(MoSAMLSettings settings, MoSAMLUserManager samlUserManager, MoPluginHandler moPluginHandler) {
        this.settings = settings;
        this.moSAMLUserManager = samlUserManager;
        this.moPluginHandler = moPluginHandler;
    }

    @Override
    public void validate() {
        LOGGER.info("MoImportExportAction: doValidate called.");
        super.validate();
    }

    @XsrfProtectionExcluded
    @PermittedMethods({HttpMethod.GET, HttpMethod.POST})
    public String execute() throws Exception {
        try {
            XsrfTokenGenerator tokenGenerator = new SimpleXsrfTokenGenerator();
            // The token is generated before the license check, so the "invalid" result also
            // carries one.
            this.atl_token = tokenGenerator.generateToken(this.getCurrentRequest());

            if (!settings.isLicenseValid()) {
                LOGGER.error("No valid license found");
                return "invalid";
            }
            HttpServletRequest request = this.getCurrentRequest();
            // A value already bound to idpID wins, and the raw idpid parameter is only a fallback
            // when idpID is null or blank. If both are blank, idpID stays blank and is passed as
            // is to the lookups below.
            if ( StringUtils.isBlank(idpID) && StringUtils.isNotBlank(request.getParameter("idpid"))) {
                idpID = request.getParameter("idpid");
            }
            // initializeTroubleshooting repeats this lookup, and the page sees the value it sets.
            this.testConfigPerformed = this.settings.checkIfTestConfig(this.idpID);
            LOGGER.debug("Test Configured :"+this.testConfigPerformed);
            this.initializeTroubleshooting();
            return "success";
        } catch (MoPluginException e) {
            LOGGER.error("An error occurred while saving your details."+e);
            addActionError(e.getMessage());
            return "error";
        } catch (Exception e) {
            LOGGER.error("An error occurred while saving your details."+e);
            addActionError("An error occured while saving your details. Please check logs for more info.");
            return "error";
        }

    }

    /**
     * Fills the page fields for idpID. idpConfig and testConfigPerformed must be set first,
     * because the test-result block below runs only when both show a completed test for a provider
     * the handler could build.
     */
    private void initializeTroubleshooting() {
        this.idpConfig = this.moPluginHandler.constructIdpConfigObject(this.idpID);
        this.testConfigPerformed = this.settings.checkIfTestConfig(this.idpID);
        // Read before the test-config reads, so a failure there does not leave enableDebugLogs null.
        this.enableDebugLogs = this.settings.getEnableDebugLogs();
        try {
            // When no test was run or the handler returned null, this block is skipped and
            // attributesMap and both SAML strings stay null.
            if (this.testConfigPerformed && this.idpConfig != null) {
                // get fails if the stored config has no "testConfig" key, and the cast fails if
                // that value is not a JSONObject; both land in the catch. The two opt calls below
                // return null for a missing key instead of throwing.
                this.attributesMap = MoSAMLUtils.toMap((JSONObject) this.settings.getIdpConfig(this.idpID).get("testConfig"));
                this.displaySamlResponse = (String) this.settings.getIdpConfig(this.idpID).opt("samlResponse");
                this.displaySamlRequest = (String) this.settings.getIdpConfig(this.idpID).opt("samlRequest");
            }
        } catch (Exception e) {
            LOGGER.error("error getting the test config details from settings.getIdpConfig(this.idpID)", e);
            addActionError("An error occured while loading the test configuration details. Please check logs for more info.");
        }
    }

    //setter getters
    public MoSAMLSettings getSettings() {
        return settings;
    }

    @StrutsParameter
    public void setSettings(MoSAMLSettings settings) {
        this.settings = settings;
    }

    @StrutsParameter
    public MoIDPConfig getIdpConfig() {
        return idpConfig;
    }

    @StrutsParameter
    public void setIdpConfig(MoIDPConfig idpConfig) {
        this.idpConfig = idpConfig;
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
    public Boolean getTestConfigPerformed() {
        return testConfigPerformed;
    }

    @StrutsParameter
    public String getTestConfigResults() {
        return testConfigResults;
    }

    @StrutsParameter
    public void setTestConfigPerformed(Boolean testConfigPerformed) {
        this.testConfigPerformed = testConfigPerformed;
    }

    @StrutsParameter
    public void setTestConfigResults(String testConfigResults) {
        this.testConfigResults = testConfigResults;
    }

    @StrutsParameter
    public String getDisplaySamlResponse() {
        return displaySamlResponse;
    }

    @StrutsParameter
    public void setDisplaySamlResponse(String displaySamlResponse) {
        this.displaySamlResponse = displaySamlResponse;
    }

    @StrutsParameter
    public String getDisplaySamlRequest() {
        return displaySamlRequest;
    }

    @StrutsParameter
    public void setDisplaySamlRequest(String displaySamlRequest) {
        this.displaySamlRequest = displaySamlRequest;
    }

    @StrutsParameter
    public Map<String, List<String>> getAttributesMap() {
        return attributesMap;
    }

    @StrutsParameter
    public void setAttributesMap(Map<String, List<String>> attributesMap) {
        this.attributesMap = attributesMap;
    }

	@StrutsParameter
	public Boolean getEnableDebugLogs() {
		return enableDebugLogs;
	}

	@StrutsParameter
	public void setEnableDebugLogs(Boolean enableDebugLogs) {
		this.enableDebugLogs = enableDebugLogs;
	}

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
}
