/*
 * Serves an administrator page listing the identity providers that have setup guides. doValidation
 * first applies websudo protection and the system-administrator check. doExecute then reads the
 * deployment flag, issues an XSRF token and redirects to add-on management when the license is
 * invalid. Otherwise it builds supportedIdps from the plugin handler's guide keys, which the page
 * reads through the getters.
 */
package com.lanvirio.sso.saml.jira.action;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.security.xsrf.XsrfTokenGenerator;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.lanvirio.sso.saml.MoPluginException;
import com.lanvirio.sso.saml.jira.MoOfflineLicenseSettings;
import com.lanvirio.sso.saml.jira.MoPluginHandler;
import com.lanvirio.sso.saml.jira.MoSAMLSettings;

import java.io.IOException;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SupportedMethods({RequestMethod.GET, RequestMethod.POST})
public class MoSupportedIdpsAction extends JiraWebActionSupport {

    private static final Logger LOGGER = LoggerFactory.getLogger(MoSupportedIdpsAction.class);
    private MoPluginHandler moPluginHandler;
    private MoSAMLSettings settings;
    private ArrayList<String> supportedIdps;
    private String atl_token;
    private MoOfflineLicenseSettings licenseSettings;
    private boolean isOfflineLicensevalid = false;
    private boolean isDatacenter; 

    public MoSupportedIdpsAction(MoPluginHandler moPluginHandler, MoSAMLSettings settings, MoOfflineLicenseSettings licenseSettings) {
        this.moPluginHandler = moPluginHandler;
        this.settings = settings;
        this.licenseSettings = licenseSettings;
     
    }

    // Runs before doExecute; under the usual action lifecycle an error message added here sends
    // the request to the input view instead of executing.
    public void doValidation() {
        LOGGER.info("Supported IDPs Action doValidate called");
        MoPluginHandler.enforceWebsudoProtection(getHttpRequest(),getHttpResponse());

        // The IfAbsent form keeps the privilege message from being listed twice.
        if (!isSystemAdministrator()) {
            addErrorMessageByKeyIfAbsent("samlsso.error.config.admin.privilege");
        }
    }

    @Override
    public String doExecute() throws Exception {
        // Read before the try block, so an exception here leaves doExecute instead of reaching the
        // catch clauses below.
        isDatacenter = licenseSettings.isDatacenter();
        try {
            XsrfTokenGenerator xsrfTokenGenerator =
                    ComponentAccessor.getComponent(XsrfTokenGenerator.class);
            // A fresh token is generated on each request and exposed through getAtl_token for the
            // page's forms.
            this.atl_token = xsrfTokenGenerator.generateToken(getHttpRequest());

            LOGGER.debug("Supported IDPs doExecute called");
            if(!this.settings.isLicenseValid()){
                try {
                    getHttpResponse().sendRedirect(this.settings.getManageAddOnURL());
                    // A null result renders no view, since the redirect has already been written
                    // to the response.
                    return null;
                } catch (IOException e) {
                    // If the redirect itself fails, the error is logged and execution falls
                    // through to build the list as for a licensed instance.
                    LOGGER.error("No valid License found" + e.getMessage());
                }
            }
            this.settings.setPageNumber("1");
            // Copying the key set into a new list lets the removals below leave the handler's
            // guide map untouched; order follows the map's key iteration.
            this.supportedIdps = new ArrayList<String>(this.moPluginHandler.getIdpGuides().keySet());
            // The "lanviRio" and "custom" entries are never offered in this list.
            this.supportedIdps.remove("lanviRio");
            // Removing an absent entry does nothing, so for keys {"x", "lanviRio", "custom"} the
            // list becomes ["x"] and for {"x"} it stays ["x"].
            this.supportedIdps.remove("custom");
        } catch (MoPluginException me) {
            LOGGER.error(me.getMessage());
            addErrorMessage(me.getMessage());
            return INPUT;
        } catch (Exception e) {
            LOGGER.debug("error : "+e.toString());
            LOGGER.error(e.getMessage());
            addErrorMessage("An error occurred while saving your details. Please check logs for more info.");
            return INPUT;
        }
        return SUCCESS;
    }

    public MoPluginHandler getMoPluginHandler() {
        return moPluginHandler;
    }

    public void setMoPluginHandler(MoPluginHandler moPluginHandler) {
        this.moPluginHandler = moPluginHandler;
    }

    public MoSAMLSettings getSettings() {
        return settings;
    }

    public void setSettings(MoSAMLSettings settings) {
        this.settings = settings;
    }

    public ArrayList<String> getSupportedIdps() {
        return supportedIdps;
    }

    public void setSupportedIdps(ArrayList<String> supportedIdps) {
        this.supportedIdps = supportedIdps;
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
