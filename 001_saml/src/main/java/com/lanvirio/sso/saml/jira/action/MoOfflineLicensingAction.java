/*
 * Accepts an uploaded offline license file from a system administrator, checks the key it contains
 * and stores it. doExecute enforces websudo and reads the file through handleUpload only when the
 * submit flag is set. A valid key is saved in MoSAMLSettings, the expiry check service is
 * rescheduled, and the admin is redirected to the account page. An invalid key sets the error flag
 * and message instead. initialize then refreshes the validity and data-center flags the view
 * reads, and every path that finishes normally returns INPUT.
 */
package com.lanvirio.sso.saml.jira.action;

import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.lanvirio.sso.saml.jira.MoOfflineLicenseSettings;
import com.lanvirio.sso.saml.jira.MoPluginHandler;
import com.lanvirio.sso.saml.jira.MoSAMLSettings;
import com.lanvirio.sso.saml.jira.schedulers.OfflineLicenseExpiryCheckService;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import webwork.action.ServletActionContext;
import webwork.multipart.MultiPartRequestWrapper;

@SupportedMethods({ RequestMethod.GET, RequestMethod.POST })
public class MoOfflineLicensingAction extends JiraWebActionSupport {

    private static final Logger LOGGER = LoggerFactory.getLogger(MoOfflineLicensingAction.class);
    private MoPluginHandler pluginHandler;
    private MoOfflineLicenseSettings licenseSettings;
    private OfflineLicenseExpiryCheckService offlineLicenseExpiryCheckService;
    private MoSAMLSettings settings;
    // Set by handleUpload to the uploaded part, so after a submit it refers to the file the key
    // was read from, or null.
    private File licenseFile;
    // Only set to true here, when a submitted key fails validation.
    private boolean error = false;
    private boolean isOfflineLicensevalid = false;
    private boolean isDatacenter;
    // Defaults to false, so a request without the flag skips the upload branch.
    private Boolean licenseFileSubmitted = false;

    public MoOfflineLicensingAction(MoSAMLSettings settings, MoPluginHandler pluginHandler, MoOfflineLicenseSettings licenseSettings, OfflineLicenseExpiryCheckService offlineLicenseExpiryCheckService) {
        super();
        this.pluginHandler = pluginHandler;
        this.settings = settings;
        this.licenseSettings = licenseSettings;
        this.offlineLicenseExpiryCheckService = offlineLicenseExpiryCheckService;
    }

    @Override
    public String doExecute() throws Exception {
        LOGGER.debug("mo Offline licensing doExecute called");
        MoPluginHandler.enforceWebsudoProtection(getHttpRequest(), getHttpResponse());
        // Non-administrators get the page back without upload handling and without initialize, so
        // the view flags keep their false defaults.
        if(isSystemAdministrator()) {
            if (BooleanUtils.toBoolean(licenseFileSubmitted)) {
                // handleUpload returns null when no file part exists or reading fails, and that
                // null goes straight to the validity check.
                String licenseKey = handleUpload();
    			if(licenseSettings.isOfflineLicenseValid(licenseKey)) {
    				settings.setOfflineLicenseKey(licenseKey);
    				// The expiry check is rescheduled only after the new key has been stored in
    				// the settings.
    				offlineLicenseExpiryCheckService.reschedule();
    				addMessageToResponse("License Updated Successfully", "success", true, null);
                    isOfflineLicensevalid=true;
                    // Redirects to the account page under the base URL; an IOException from
                    // sendRedirect propagates out of doExecute.
                    getHttpResponse().sendRedirect(settings.getBaseUrl()+"/secure/admin/samlsso.account.jspa");
                }
                else { 
                    isOfflineLicensevalid=false;
                    error=true;
		    		addErrorMessage("Error occurred while applying license. Please contact lanviRio support");
                }	
            }
        	// Recomputes validity from the stored settings, overwriting the isOfflineLicensevalid
        	// value set in the branch above.
        	initialize();
            return INPUT;
        } else{
        	return INPUT;
        }
    }
    
    public void  initialize() {
        isOfflineLicensevalid=licenseSettings.isOfflineLicenseValid();
        this.isDatacenter = licenseSettings.isDatacenter();
    }
     // Casts the current request to MultiPartRequestWrapper and reads the whole licenseFile part
     // as one string using the platform default charset. Any exception, including a failed cast,
     // is logged and turned into a null return.
     private String handleUpload() throws IOException {
        try{
            MultiPartRequestWrapper wrapper=(MultiPartRequestWrapper) ServletActionContext.getRequest();
            licenseFile=wrapper.getFile("licenseFile");
            if(licenseFile==null){
                return null;
            }
            String licenseKey;
            // try-with-resources closes the file stream even when reading throws.
            try (FileInputStream licenseStream = new FileInputStream(licenseFile)) {
                licenseKey=IOUtils.toString(licenseStream);
            }
            LOGGER.debug("License key read from uploaded file");
            return licenseKey;
        }catch(Exception e){
            LOGGER.error("Error occured := ",e);
            return null;
        }
    }

    public File getLicenseFile() {
        return licenseFile;
    }
    public void setLicenseFile(File licenseFile) {
        this.licenseFile = licenseFile;
    }
    public boolean getIsOfflineLicensevalid() {
        return isOfflineLicensevalid;
    }
    public void setIsOfflineLicensevalid(boolean isOfflineLicensevalid) {
        // Ignored; validity is computed from the license settings.
    }
    // True only after a submitted key failed validation during this request, unless set through
    // setError.
    public boolean isError() {
        return error;
    }
    public void setError(boolean error) {
        this.error = error;
    }

    public Boolean getLicenseFileSubmitted() {
        return licenseFileSubmitted;
    }

    public void setLicenseFileSubmitted(Boolean licenseFileSubmitted) {
        this.licenseFileSubmitted = licenseFileSubmitted;
    }
    
    public  boolean getIsDatacenter() {
      return isDatacenter;
    }
  
    public void setIsDatacenter(boolean isDatacenter) {
      this.isDatacenter = isDatacenter;
    }

    /**
     * @return the settings
     */
    public MoSAMLSettings getSettings() {
        return settings;
    }

    /**
     * @param settings the settings to set
     */
    public void setSettings(MoSAMLSettings settings) {
        this.settings = settings;
    }
}
