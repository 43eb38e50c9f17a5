/*
 * Renders the admin page that lists configured identity providers, and turns the status parameters
 * left by earlier redirects into success or error messages. doValidation enforces websudo and the
 * licence check first. doExecute then issues an XSRF token, calls replaceOldSettingsWithNew when a
 * top-level SSO service URL is stored, records the SP certificate expiry, and interprets the
 * status and operation parameters. Finally initializeIdpListConfig fills the IdP map, per-IdP SSO
 * flags, intro-page flag and popup flags that the view reads. getIdpList reads the stored list
 * again on every call.
 */
package com.lanvirio.sso.saml.jira.action;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.security.xsrf.XsrfTokenGenerator;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.lanvirio.sso.saml.MoPluginException;
import com.lanvirio.sso.saml.jira.MoOfflineLicenseSettings;
import com.lanvirio.sso.saml.jira.MoPluginConstants;
import com.lanvirio.sso.saml.jira.MoPluginHandler;
import com.lanvirio.sso.saml.jira.MoSAMLSettings;
import com.lanvirio.sso.saml.utils.MoSAMLUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Both methods run the same flow. This page never saves IdP data itself; it only displays data and
 * outcomes reported through request parameters.
 */
@SupportedMethods({RequestMethod.GET, RequestMethod.POST})
public class MoIdpListAction extends JiraWebActionSupport {
    private static final Logger LOGGER = LoggerFactory.getLogger(MoIdpListAction.class);

    private MoSAMLSettings settings;
    private MoPluginHandler pluginHandler;
    private I18nHelper i18nHelper;
    // Refreshed from settings by doExecute and by every getIdpList call, so it never holds request
    // data for long.
    private ArrayList<String> idpList;
    private HashMap<String, String> idpMap;
    private Boolean listIdpSubmitted;
    private ArrayList<Boolean> enableSsoForSoftware;
    // Per-IdP flag keyed by IdP ID. The getter builds a new map from settings on each call instead
    // of returning this field.
    private HashMap<String, Boolean> enableSsoForSoftwareMap;
    private ArrayList<Boolean> enableSsoForServiceDesk;
    private HashMap<String, Boolean> enableSsoForServiceDeskMap;
    // Stays null unless a success status arrives while at least two IdPs are stored.
    private Boolean showAcsUrlMessage;
    // Holds the stored intro-page flag as read for this request, even after the stored flag has
    // been cleared.
    private Boolean showIntroPage;
    // Exactly one of the two popup flags is set to true, or neither; initializeIdpListConfig
    // assigns both together.
    private Boolean showMultipleIDPpopUp;
    private Boolean showSingleIDPpopUp;
    private String secondIdpName;

    private String atl_token;
    private MoOfflineLicenseSettings licenseSettings;
    private boolean isOfflineLicensevalid = false;
    private boolean isDatacenter;

    public MoIdpListAction(MoSAMLSettings settings, I18nHelper i18nHelper, MoPluginHandler pluginHandler,
                           MoOfflineLicenseSettings licenseSettings) {
        this.i18nHelper = i18nHelper;
        this.settings = settings;
        this.pluginHandler = pluginHandler;
        this.licenseSettings=licenseSettings;
    }

    @Override
    protected void doValidation() {
        LOGGER.info("Validating IdP List");
        MoPluginHandler.enforceWebsudoProtection(getHttpRequest(),getHttpResponse());
        MoPluginHandler.checkLicenseExpiry(getHttpResponse());

    }

    @Override
    protected String doExecute() throws JSONException {

        // A token is generated for forms on this page but not validated, since this action saves
        // nothing from the request.
        XsrfTokenGenerator xsrfTokenGenerator = ComponentAccessor.getComponent(XsrfTokenGenerator.class);
        setAtl_token(xsrfTokenGenerator.generateToken(getHttpRequest()));

        LOGGER.debug("doExecute: MoIdpListAction doExecute Called");

        HttpServletRequest httpRequest = getHttpRequest();


        try {
            // Stored list of IdP IDs; it is the key set for the per-IdP SSO maps below.
            idpList = settings.getIdPList();

            String status = httpRequest.getParameter("status");
            String operation = httpRequest.getParameter("operation");

            // When a non-blank SSO service URL is stored in settings, replaceOldSettingsWithNew is
            // called with a fresh random UUID and the fixed name IDP. A new UUID is created on
            // each call.
            if (StringUtils.isNotBlank(settings.getSsoServiceUrl())) {
                String idpID = UUID.randomUUID().toString();
                String idpName = "IDP";
                pluginHandler.replaceOldSettingsWithNew(idpID, idpName);
            }
            if (idpList.isEmpty()) {

            }
            // Reads the Valid To entry from the parsed SP certificate and stores it as the expiry.
            // If that key is missing, null is stored.
            String validTo = (String) getCertificateInfo().get("Valid To");
            settings.setSPCertExpireOn(validTo);

            // A delete operation recognises only the statuses success, empty and missing; any
            // other status adds no message.
            if (StringUtils.isNotBlank(operation) && operation.equals("delete")) {
                if (StringUtils.isNotBlank(status)) {
                    if (status.equals("success")) {
                        addMessageToResponse("IDP Deleted Successfully", "success", true,null);
                    } else if (status.equals("empty")) {
                        addErrorMessage("IDP ID received was empty");
                    } else if (status.equals("missing")) {
                        addErrorMessage("IDP does not exist");
                    }
                }
            } else if (StringUtils.isNotBlank(status)) {
                // Outside a delete, success shows the localised saved message, and duplicate
                // reports a non-unique IdP name.
                if (status.equals("success")) {
                    addMessageToResponse(i18nHelper.getText("samlsso.success.config"), "success", true, null);

                    // Reads the stored list again rather than using idpList from above. Example:
                    // with two stored IdPs, the ACS URL message is turned on.
                    if (settings.getIdPList().size() >= 2) {
                        showAcsUrlMessage = true;
                    }
                } else if (status.equals("duplicate")) {
                    addErrorMessage("IDP already exists. IDP Names must be unique.");
                }

            }
            initializeIdpListConfig();

            return SUCCESS;
        } catch (MoPluginException e) {
            LOGGER.error("An error occurred while saving your details. Please check logs for more info.", e);
            addErrorMessage(e.getMessage());
            // Re-initialising inside the catch blocks can itself throw JSONException. That
            // exception then leaves doExecute through its throws clause instead of returning
            // ERROR.
            initializeIdpListConfig();
            return ERROR;
        } catch (Exception e) {

            addErrorMessage("An error occurred while saving your details. Please check logs for more info.");
            LOGGER.error("An error occurred while saving Idp config details ", e);
            initializeIdpListConfig();
            return ERROR;
        }

    }

    // Builds every value the view needs from settings and the licence object. It is called on both
    // success and error paths.
    private void initializeIdpListConfig() throws JSONException {
        LOGGER.info("Initializing IDP list Config");
        idpMap = settings.getIdpMap();
        enableSsoForSoftwareMap = getEnableSsoForSoftwareMap();
        enableSsoForServiceDeskMap = getEnableSsoForServiceDeskMap();

        isDatacenter = licenseSettings.isDatacenter();
        showIntroPage = settings.getShowIntroPage();
        // The stored flag is cleared once read, so the intro page shows on one load only, while
        // this request still sees true.
        if (showIntroPage) {
            settings.setShowIntroPage(false);
        }

        // Decide which redirection popup (single or multiple IDP) is shown
        LOGGER.debug("FirstTimeFirstIDP :"+settings.getFirstTimeFirstIDP() + ", ShowSingleIDPRedirection : "+ settings.getShowSingleIDPRedirectionPopup());
        LOGGER.debug("FirstTimeSecondIDP :"+settings.getFirstTimeSecondIDP() + ", ShowMultipleIDPRedirection : "+ settings.getShowMultipleIDPRedirectionPopup());

        // The single-IdP popup needs its first-time flag, its show flag and exactly one IdP. The
        // multi-IdP popup needs its own two flags and exactly two IdPs. Example: with three IdPs
        // both popups stay off. This method reads the first-time flags but never changes them.
        if (settings.getFirstTimeFirstIDP() && settings.getShowSingleIDPRedirectionPopup() && settings.getIdPList().size() == 1) {
            LOGGER.debug("first time First IDP");
            showSingleIDPpopUp = true;
            showMultipleIDPpopUp = false;
        }else if(settings.getFirstTimeSecondIDP() && settings.getShowMultipleIDPRedirectionPopup() && settings.getIdPList().size() == 2 ){
            LOGGER.debug("first time Second IDP");
            showMultipleIDPpopUp = true;
            showSingleIDPpopUp = false;
        }else{
            showSingleIDPpopUp = false;
            showMultipleIDPpopUp = false;
        }
    }


    public MoSAMLSettings getSettings() {
        return settings;
    }

    public void setSettings(MoSAMLSettings settings) {
        this.settings = settings;
    }

    public HashMap<String, String> getIdpMap() {
        return idpMap;
    }

    public void setIdpMap(HashMap<String, String> idpMap) {
        this.idpMap = idpMap;
    }

    // Re-reads the stored list on each call and caches it in the field, so every view call sees
    // current data.
    public ArrayList<String> getIdpList() {
        this.idpList = this.settings.getIdPList();
        return idpList;
    }

    // The argument is always replaced by the stored list, so binding an idpList from the request
    // has no effect.
    public void setIdpList(ArrayList<String> idpList) {
        idpList = this.settings.getIdPList();
        this.idpList = idpList;
    }

    public Boolean getShowAcsUrlMessage() {
        return showAcsUrlMessage;
    }

    public void setShowAcsUrlMessage(Boolean showAcsUrlMessage) {
        this.showAcsUrlMessage = showAcsUrlMessage;
    }

    public Boolean getListIdpSubmitted() {
        return listIdpSubmitted;
    }

    public void setListIdpSubmitted(Boolean listIdpSubmitted) {
        this.listIdpSubmitted = listIdpSubmitted;
    }

    public ArrayList<Boolean> getEnableSsoForSoftware() {
        return enableSsoForSoftware;
    }

    public void setEnableSsoForSoftware(ArrayList<Boolean> enableSsoForSoftware) {
        this.enableSsoForSoftware = enableSsoForSoftware;
    }

    public void setEnableSsoForSoftwareMap(HashMap<String, Boolean> enableSsoForSoftwareMap) {
        this.enableSsoForSoftwareMap = enableSsoForSoftwareMap;
    }

    // Builds a new map of IdP ID to the software SSO flag from each IdP's stored JSON config.
    // optBoolean falls back to true when the key is absent. Example: a config without the key
    // yields true.
    public HashMap<String, Boolean> getEnableSsoForSoftwareMap() throws JSONException {
        ArrayList<String> idpList = getIdpList();
        HashMap<String, Boolean> enableSsoForSoftwareMap = new HashMap<>();
        for (String idpID : idpList) {
            LOGGER.info("getEnableSsoForSoftwareMap: " + idpID);
            JSONObject idpConfigObj = settings.getIdpConfig(idpID);
            enableSsoForSoftwareMap.put(idpID, idpConfigObj.optBoolean(MoPluginConstants.ENABLE_SSO_FOR_SOFTWARE.getKey(), true));
        }
        return enableSsoForSoftwareMap;
    }

    public ArrayList<Boolean> getEnableSsoForServiceDesk() {
        return enableSsoForServiceDesk;
    }

    public void setEnableSsoForServiceDesk(ArrayList<Boolean> enableSsoForServiceDesk) {
        this.enableSsoForServiceDesk = enableSsoForServiceDesk;
    }

    public void setEnableSsoForServiceDeskMap(HashMap<String, Boolean> enableSsoForServiceDeskMap) {
        this.enableSsoForServiceDeskMap = enableSsoForServiceDeskMap;
    }

    // Same construction as the software map, but for the service desk flag, which also defaults to
    // true when absent from an IdP's config.
    public HashMap<String, Boolean> getEnableSsoForServiceDeskMap() throws JSONException {
        ArrayList<String> idpList = getIdpList();
        HashMap<String, Boolean> enableSsoForServiceDeskMap = new HashMap<>();
        for (String idpID : idpList) {
            LOGGER.info("getEnableSsoForServiceDeskMap: " + idpID);
            JSONObject idpConfigObj = settings.getIdpConfig(idpID);
            enableSsoForServiceDeskMap.put(idpID, idpConfigObj.optBoolean(MoPluginConstants.ENABLE_SSO_FOR_SERVICE_DESK.getKey(), true));
        }
        return enableSsoForServiceDeskMap;
    }

    public Boolean getShowIntroPage() {
        return showIntroPage;
    }

    public void setShowIntroPage(Boolean showIntroPage) {
        this.showIntroPage = showIntroPage;
    }

    // Parses the stored public SP certificate into a name-to-value map on each call; doExecute
    // reads its Valid To entry.
    public Map<String, String> getCertificateInfo() {
        return MoSAMLUtils.getCertificateInfo(settings.getPublicSPCertificate());
    }

    public Boolean getShowMultipleIDPpopUp() {
        return showMultipleIDPpopUp;
    }

    public void setShowMultipleIDPpopUp(Boolean showMultipleIDPpopUp) {
        this.showMultipleIDPpopUp = showMultipleIDPpopUp;
    }

    public Boolean getShowSingleIDPpopUp() {
        return showSingleIDPpopUp;
    }

    public void setShowSingleIDPpopUp(Boolean showSingleIDPpopUp) {
        this.showSingleIDPpopUp = showSingleIDPpopUp;
    }

    public String getSecondIdpName() {
        return secondIdpName;
    }

    public void setSecondIdpName(String secondIdpName) {
        this.secondIdpName = secondIdpName;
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
