/*
 * Serves the admin page that imports plugin configurations from an uploaded file. doValidation
 * enforces websudo first. doExecute then reads the data-center flag and swaps the submitted XSRF
 * token for a fresh one. It redirects to the add-on management URL when the license is invalid. On
 * a flagged submission it checks the old token before handing the multipart file to the
 * configurations handler. Failures become page error messages with the INPUT result, and otherwise
 * SUCCESS renders the page. The atl_token field carries the submitted token in and the newly
 * generated one out to the view.
 */
package com.lanvirio.sso.saml.jira.action;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.security.xsrf.XsrfTokenGenerator;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.lanvirio.sso.saml.MoPluginException;
import com.lanvirio.sso.saml.jira.MoOfflineLicenseSettings;
import com.lanvirio.sso.saml.jira.MoPluginConfigurationsHandler;
import com.lanvirio.sso.saml.jira.MoPluginHandler;
import com.lanvirio.sso.saml.jira.MoSAMLSettings;

import java.io.File;
import java.io.IOException;

import org.apache.commons.lang3.BooleanUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import webwork.action.ServletActionContext;
import webwork.multipart.MultiPartRequestWrapper;

@SupportedMethods({ RequestMethod.GET, RequestMethod.POST })
public class MoImportExportAction extends JiraWebActionSupport {
    private static final Logger LOGGER = LoggerFactory.getLogger(MoImportExportAction.class);
    private MoSAMLSettings settings;
    private MoPluginHandler pluginHandler;
    private MoPluginConfigurationsHandler pluginConfigurationsHandler;
    // Bound from the form; null or false means a plain page load, so no import runs.
    private Boolean importFileSubmitted;
    // Holds the token the request submitted until doExecute replaces it with a newly generated one
    // for the rendered form.
    private String atl_token;
    private MoOfflineLicenseSettings licenseSettings;
    // Only changed through setIsOfflineLicensevalid, so it stays false unless the request binds
    // it.
    private boolean isOfflineLicensevalid = false;
    // Filled from the license settings at the start of each doExecute.
    private boolean isDatacenter;

    public MoImportExportAction(MoSAMLSettings settings, MoPluginHandler pluginHandler,
            MoPluginConfigurationsHandler pluginConfigurationsHandler, MoOfflineLicenseSettings licenseSettings) {
        super();
        this.settings = settings;
        this.pluginHandler = pluginHandler;
        this.pluginConfigurationsHandler = pluginConfigurationsHandler;
        this.licenseSettings = licenseSettings;
    }

    @Override
    protected void doValidation() {
        LOGGER.info("MoImportExportAction: doValidate called.");
        // Runs before doExecute, so the websudo check covers both GET page loads and POST imports.
        MoPluginHandler.enforceWebsudoProtection(getHttpRequest(), getHttpResponse());
    }

    @Override
    protected String doExecute() throws Exception {
        LOGGER.info("MoImportExportAction: doExecute called.");
        isDatacenter = licenseSettings.isDatacenter();
        XsrfTokenGenerator xsrfTokenGenerator = ComponentAccessor.getComponent(XsrfTokenGenerator.class);
        // The submitted token must be copied before the next line overwrites the field; the
        // validation below uses this copy.
        String submittedToken = this.atl_token;
        // A fresh token is generated on every call, so the re-rendered form carries a usable value
        // even when the import fails.
        this.atl_token = xsrfTokenGenerator.generateToken(getHttpRequest());
        try{
            // An unlicensed add-on sends the admin to the management page, and returning null
            // tells the action framework the response is already handled.
            if(!settings.isLicenseValid()) {
                try
                {
                    getHttpResponse().sendRedirect(settings.getManageAddOnURL());
                    return null;
                }
                catch(IOException e)
                {
                    LOGGER.error("No valid License found");
                    LOGGER.error("No valid License found",e);
                }
            }
            // BooleanUtils.toBoolean maps null to false, so a missing flag skips the import
            // entirely.
            if(BooleanUtils.toBoolean(importFileSubmitted)) {
                // Compares against the token captured before regeneration; a mismatch stops the
                // import with the localized token error.
                if (!xsrfTokenGenerator.validateToken(getHttpRequest(), submittedToken)) {
                    addErrorMessage(getText("samlsso.error.config.token"));
                    return INPUT;
                }
                handleUploadConfigurations();
            }
               
            return SUCCESS;
        } catch(MoPluginException e){
            LOGGER.error("An error occurred while saving plugin configurations Please check logs for more details.", e);
            addErrorMessage(e.getMessage());
            return INPUT;
        } catch(Exception e){
            LOGGER.error("An error occurred while saving plugin configurations", e);
            addErrorMessage("An error occurred while saving plugin configurations");
            return INPUT;
        }
    }

    // Pulls the configFile part from the multipart request and passes it to the configurations
    // handler. Problems are reported as page errors rather than thrown, so doExecute still returns
    // SUCCESS after a failed import.
    private void handleUploadConfigurations() {
        LOGGER.debug("handleUploadConfigurations called");
        try {
            MultiPartRequestWrapper wrapper = ServletActionContext.getMultiPartRequest();
            // A missing file part yields a single error message and no import.
            if (wrapper.getFile("configFile") == null)
                addErrorMessage("File is Empty");
            else {
                File configFile = wrapper.getFile("configFile");
                pluginConfigurationsHandler.importConfigurations(configFile);
                // The success message and the audit event are only added after
                // importConfigurations returns without throwing.
                addMessageToResponse("Configurations Imported Successfully", "success", true, null);
                MoPluginHandler.addSuccessEvent(getHttpRequest(), "", "Upload", "Plugin configurations uploaded successfully","General");
            }
        } catch (IOException e) {
            LOGGER.error(e.getMessage());
            addErrorMessage("An error occurred while importing configurations. Please make sure you have selected valid configurations file");
        } catch (MoPluginException e){
            addErrorMessage(e.getMessage());
        } catch (Exception e) {
            LOGGER.error("An error occurred while importing the configurations");
            LOGGER.error(e.getMessage());
        }
    }

    public Boolean getImportFileSubmitted() {
        return importFileSubmitted;
    }

    public void setImportFileSubmitted(Boolean importFileSubmitted) {
        this.importFileSubmitted = importFileSubmitted;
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

    public String getAtl_token() {
        return atl_token;
    }

    public void setAtl_token(String atl_token) {
        this.atl_token = atl_token;
    }
    public  boolean getIsDatacenter() {
        return isDatacenter;
      }
    
      public void setIsDatacenter(boolean datacenter) {
        this.isDatacenter = datacenter;
      }
    
      public boolean getIsOfflineLicensevalid() {
        return isOfflineLicensevalid;
      }
    
      public void setIsOfflineLicensevalid(boolean isOfflineLicensevalid) {
        this.isOfflineLicensevalid = isOfflineLicensevalid;
      }
}
