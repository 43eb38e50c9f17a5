/*
 * Backs a Jira webwork action for first-time identity-provider setup. It validates and saves one
 * IdP's settings in one of three modes chosen by request flags: metadata import (from an uploaded
 * XML file or a URL), manual entry of entity ID, SSO/SLO URLs and certificates, or username/email
 * attribute mapping. doValidation runs first, checks the fields of the chosen mode and leaves the
 * error and isFileSelected flags that doExecute reads. doExecute checks the XSRF token, resolves
 * or creates the IdP ID and hands the save to MoPluginHandler. Every return path of doExecute
 * calls initializeSAMLConfig, which reloads the stored configuration or defaults into the fields
 * the page renders.
 */
package com.lanvirio.sso.saml.jira.action;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.security.xsrf.XsrfTokenGenerator;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.lanvirio.sso.saml.MoPluginException;
import com.lanvirio.sso.saml.dto.MoIDPConfig;
import com.lanvirio.sso.saml.dto.MoIDPMetadata;
import com.lanvirio.sso.saml.jira.MoOfflineLicenseSettings;
import com.lanvirio.sso.saml.jira.MoPluginHandler;
import com.lanvirio.sso.saml.jira.MoSAMLSettings;
import com.lanvirio.sso.saml.utils.MoSAMLUtils;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import webwork.action.ServletActionContext;
import webwork.multipart.MultiPartRequestWrapper;

/**
 * Both GET and POST reach this action; doExecute enforces the XSRF token only when a mode flag
 * asks for a save.
 */
@SupportedMethods({RequestMethod.GET, RequestMethod.POST})
public class MoConfigureIdpFirstTime extends JiraWebActionSupport {

    private static final Logger LOGGER = LoggerFactory.getLogger(MoConfigureIdpFirstTime.class);
    private Map<String, String> idpGuides;
    private Map<String, String> videoGuides;
    private MoSAMLSettings settings;
    private MoPluginHandler moPluginHandler;
    private String idpName;
    private String idpEntityId;
    private String ssoUrl;
    private String sloUrl;
    private String sloResponseLocationUrl;
    private String x509Certificate;
    private String selectAction;
    // Set by doValidation when any field check fails and read again by doExecute, which then
    // returns "error" without saving.
    private Boolean error = false;
    private Boolean success = false;
    // Mode flags bound from request parameters; they may be null, so every test goes through
    // BooleanUtils.toBoolean, which treats null as false. When both import and manual are set, the
    // import branch is taken in both validation and execution.
    private Boolean importFromMetadataDiv;
    private Boolean manualConfiguration;
    private Boolean attributeMapping = false;
    // Set only by doValidation (true when a file named xmlFile was uploaded) and read by doExecute
    // to choose upload over URL fetch, so validation has to run before execution.
    private Boolean isFileSelected = false;
    private String inputUrl;
    private I18nHelper i18nHelper;
    private String usernameAttribute;
    private String emailAttribute;
    // Often blank on a first submit; doExecute then takes the idpid request parameter, or a new
    // random UUID when that is blank too.
    private String idpID;
    // Certificates submitted as an array; doValidation strips empty-string entries from it in
    // place before doExecute reads it.
    private String[] x509AllCertificates;
    // Filtered copy of the submitted certificates during validation, later replaced by the stored
    // list in initializeSAMLConfig.
    private List<String> certificates;
    private String metadataOption;
    // Holds the submitted XSRF token on entry; doExecute overwrites it with a freshly generated
    // token for the rendered page.
    private String atl_token;
    private boolean isDatacenter;
    private MoOfflineLicenseSettings licenseSettings;
    private boolean isOfflineLicensevalid = false;

    public MoConfigureIdpFirstTime(MoSAMLSettings settings, MoPluginHandler moPluginHandler, I18nHelper i18nHelper, MoOfflineLicenseSettings licenseSettings) {
        this.settings = settings;
        this.moPluginHandler = moPluginHandler;
        this.i18nHelper = i18nHelper;
        this.licenseSettings=licenseSettings;
    }

    // Resets isFileSelected and error, then checks only the fields of the selected mode;
    // attribute-mapping requests and requests with no mode flag pass with nothing checked. Each
    // problem is added as an error message and sets error.
    public void doValidation() {
        isFileSelected = false;
        error = false;
        if (BooleanUtils.toBoolean(importFromMetadataDiv) || BooleanUtils.toBoolean(manualConfiguration)) {
            if(BooleanUtils.toBoolean(importFromMetadataDiv)){
                if (StringUtils.isBlank(idpName)) {
                    addErrorMessageByKeyIfAbsent("samlsso.error.config.idpname.empty");
                    error = true;
                }
                // Import mode: an uploaded xmlFile takes precedence, and the URL is checked only
                // when no file is present, and only for syntax through the URL constructor, not
                // for reachability.
                MultiPartRequestWrapper wrapper = ServletActionContext.getMultiPartRequest();
                LOGGER.debug("metadata xml file = "+wrapper.getFile("xmlFile"));
                if(wrapper.getFile("xmlFile")==null) {
                    if (StringUtils.isBlank(inputUrl)) {
                        addErrorMessageByKeyIfAbsent("Please select XML file Or Enter valid URL.");
                        error = true;
                    } else {
                        try {
                            URL url = new URL(inputUrl);
                            isFileSelected = false;
                        } catch (MalformedURLException e) {
                            LOGGER.error("Invalid URL Entered", e);
                            addErrorMessageByKeyIfAbsent("Invalid URL Entered");
                            error = true;
                        }
                    }
                }else {
                    isFileSelected = true;
                }
            } else {
                if (StringUtils.isBlank(idpName)) {
                    addErrorMessageByKeyIfAbsent("samlsso.error.config.idpname.empty");
                    error = true;
                }
                if (StringUtils.isBlank(idpEntityId)) {
                    addErrorMessageByKeyIfAbsent("IdP Entity ID cannot be left blank.");
                    error = true;
                }
                if (StringUtils.isBlank(ssoUrl)) {
                    addErrorMessageByKeyIfAbsent("samlsso.error.config.ssourl.empty");
                    error = true;
                } else {
                    // Only syntax is checked; for example, a bare host name with no scheme makes
                    // the constructor throw MalformedURLException.
                    try {
                        URL url = new URL(ssoUrl);
                    } catch (MalformedURLException e) {
                        LOGGER.error("Invalid URL Entered", e);
                        addErrorMessageByKeyIfAbsent("samlsso.error.config.ssourl.malformed");
                        error = true;
                    }
                }
                // The SLO URL is optional and is validated only when given.
                if (StringUtils.isNotBlank(sloUrl)) {
                    try {
                        URL urlsl = new URL(sloUrl);
                    } catch (MalformedURLException e) {
                        LOGGER.error("Invalid URL Entered", e);
                        addErrorMessageByKeyIfAbsent("samlsso.error.config.slourl.malformed");
                        error = true;
                    }
                }
                // Drops empty-string entries, so {"A", "", "B"} becomes {"A", "B"}; entries
                // holding only whitespace are kept.
                if (x509AllCertificates != null) {
                    certificates = new ArrayList<String>(Arrays.asList(x509AllCertificates));
                    certificates.removeAll(Arrays.asList(""));
                    x509AllCertificates = certificates.toArray(new String[certificates.size()]);
                }
                // With no array entries left, the single certificate field must hold a valid
                // certificate.
                if (x509AllCertificates == null || x509AllCertificates.length <= 0) {
                    if (StringUtils.isBlank(x509Certificate)) {
                        addErrorMessageByKeyIfAbsent("samlsso.error.config.certificate.empty");
                        error = true;
                    } else if (!MoSAMLUtils.isValidCertificate(x509Certificate)) {
                        addErrorMessageByKeyIfAbsent("samlsso.error.config.certificate.invalid");
                        error = true;
                    }
                }else if(x509AllCertificates.length==1){
                    if (StringUtils.isBlank(x509AllCertificates[0])) {
                        addErrorMessageByKeyIfAbsent("samlsso.error.config.certificate.empty");
                        error = true;
                    } else if (!MoSAMLUtils.isValidCertificate(x509AllCertificates[0])) {
                        addErrorMessageByKeyIfAbsent("samlsso.error.config.certificate.invalid");
                        error = true;
                    }
                } else {
                    // Two or more entries: each invalid non-blank one gets its own message with
                    // its 1-based position, so {good, bad, good} reports position 2. indexOf
                    // returns the first match, so a repeated invalid entry reports the position of
                    // its first occurrence each time.
                    for (String certificate : x509AllCertificates) {
                        if (!MoSAMLUtils.isValidCertificate(certificate) && !StringUtils.isBlank(certificate)) {
                            addErrorMessage(i18nHelper.getText("samlsso.error.config.certificate.invalid")+" "+(Arrays.asList(x509AllCertificates).indexOf(certificate)+1));
                            error = true;
                        }
                    }
                }
            }

            // Replaces the submitted values with the stored configuration, or empty defaults,
            // before the form is shown again.
            if (BooleanUtils.toBoolean(error)) {
                initializeSAMLConfig();
                return;
            }
        }
    }

    // Routes by mode flag and returns "success" after a save or "error" otherwise, including for a
    // request that sets no mode flag, which only loads the form.
    public String doExecute() throws Exception {
        try {

            // On a token mismatch a new token is issued first, so the re-rendered form can be
            // submitted again.
            XsrfTokenGenerator xsrfTokenGenerator = ComponentAccessor.getComponent(XsrfTokenGenerator.class);
            if ((BooleanUtils.toBoolean(importFromMetadataDiv) || BooleanUtils.toBoolean(manualConfiguration) || BooleanUtils.toBoolean(attributeMapping))
                    && !xsrfTokenGenerator.validateToken(getHttpRequest(), atl_token)) {
                atl_token = xsrfTokenGenerator.generateToken(getHttpRequest());
                initializeSAMLConfig();
                addErrorMessage(i18nHelper.getText("samlsso.error.config.token"));
                return "error";
            }
            // Each pass that gets past the check issues a new token for the next form submission.
            atl_token = xsrfTokenGenerator.generateToken(getHttpRequest());

            if (BooleanUtils.toBoolean(error)) {
                initializeSAMLConfig();
                return "error";
            }

            // An existing IdP is named by the idpid request parameter; otherwise a new UUID
            // creates a new IdP entry, under which everything below is saved.
            if (StringUtils.isBlank(idpID)) {
                if(StringUtils.isNotBlank(getHttpRequest().getParameter("idpid"))){
                    idpID = getHttpRequest().getParameter("idpid");
                } else {
                    idpID = UUID.randomUUID().toString();
                }
            }

            if (BooleanUtils.toBoolean(importFromMetadataDiv) || BooleanUtils.toBoolean(manualConfiguration)) {
                success = false;
                // Saved before the import or manual work, so the submitted option is stored even
                // if the fetch later fails; getIdpMetadataUrl may change the field afterwards
                // without saving it again.
                moPluginHandler.saveMetadataOption(idpID, metadataOption);
                if(BooleanUtils.toBoolean(importFromMetadataDiv)){
                    if (isFileSelected) {
                        handleUploadMetadata();
                    } else {
                        handleFetchMetadata();
                    }
                }else {
                    // The list starts with the single certificate field. A submitted array
                    // replaces that list entirely, with nulls and empty strings removed, and its
                    // first entry fills an empty single-certificate field. An empty list would
                    // make get(0) throw, and the general catch below turns that into the generic
                    // error message.
                    List<String> x509allcertificates = new ArrayList<String>();
                    if(x509Certificate!=null && x509Certificate!=null){
                        x509allcertificates.add(x509Certificate);
                    }
                    if(x509AllCertificates!=null){
                        x509allcertificates = new ArrayList<String>(Arrays.asList(x509AllCertificates));
                        x509allcertificates.removeAll(Arrays.asList(null, ""));
                        if(StringUtils.isBlank(x509Certificate)){
                            x509Certificate=x509allcertificates.get(0);
                        }
                    }
                    moPluginHandler.saveIdPConfiguration(idpID, idpName, idpEntityId, "", ssoUrl, "", sloUrl, sloResponseLocationUrl, x509allcertificates, x509Certificate, true, "","", "", true, true);
                }
                // Reached only when the handler calls above returned without throwing.
                success = true;
                addMessageToResponse(i18nHelper.getText("samlsso.success.config"), "success", true, null);
                initializeSAMLConfig();
                return "success";
            }

            // Saves only the username and email attributes; every other mapping option is passed
            // as an empty string, false or an empty map.
            if (BooleanUtils.toBoolean(attributeMapping)) {
                success = true;
                moPluginHandler.saveAttributeMapping(idpID, usernameAttribute, emailAttribute, "", false, "", "", false, "", "","", false, "", new HashMap<String,String>(), true, new HashMap<String,String>());
                success = false;
                attributeMapping = true;
                addMessageToResponse(i18nHelper.getText("samlsso.success.config"), "success", true, null);
                initializeSAMLConfig();
                return "success";
            }
        } catch (MoPluginException e) {
            initializeSAMLConfig();
            LOGGER.error("An error occurred while saving your details. Please check logs for more info.", e);
            addErrorMessage(e.getMessage());
            return "error";
        } catch (Exception e) {
            initializeSAMLConfig();
            addErrorMessage("An error occurred while saving your details. Please check logs for more info.");
            LOGGER.error("An error occurred while saving Idp config details ", e);
            return "error";
        }
        // No mode flag was set: the form is loaded and the "error" result is returned.
        initializeSAMLConfig();
        return "error";
    }

    // Loads the stored configuration for idpID into the page fields, turning blank strings into
    // empty ones. Certificates and both attribute names are copied as returned, without that
    // default. When no configuration exists, it falls back to initializeNewForm; either way both
    // license flags are refreshed.
    private void initializeSAMLConfig() {
        MoIDPConfig idpConfig = moPluginHandler.constructIdpConfigObject(idpID);
        if (idpConfig == null) {
            initializeNewForm();
        } else {
            idpName = StringUtils.defaultIfBlank(idpConfig.getIdpName(), "");
            idpEntityId = StringUtils.defaultIfBlank(idpConfig.getIdpEntityId(), "");
            ssoUrl = StringUtils.defaultIfBlank(idpConfig.getSsoUrl(), "");
            sloUrl = StringUtils.defaultIfBlank(idpConfig.getSloUrl(), "");
            sloResponseLocationUrl = StringUtils.defaultIfBlank(idpConfig.getSloResponseLocationUrl(), "");
            certificates = idpConfig.getCertificates();
            x509Certificate = StringUtils.defaultIfBlank(idpConfig.getX509Certificate(), "");
            usernameAttribute = idpConfig.getUsernameAttr();
            emailAttribute = idpConfig.getEmailAttr();
            isOfflineLicensevalid = licenseSettings.isOfflineLicenseValid();
            isDatacenter = licenseSettings.isDatacenter();
        }
    }

    // Blank form using the username and email attributes from the global settings;
    // sloResponseLocationUrl and certificates keep whatever the request set.
    private void initializeNewForm() {
        LOGGER.debug("Initialize new form called");
        idpName = "";
        idpEntityId = "";
        ssoUrl = "";
        sloUrl = "";
        x509Certificate = "";
        usernameAttribute = settings.getUsernameAttribute();
        emailAttribute = settings.getEmailAttribute();
        isOfflineLicensevalid = licenseSettings.isOfflineLicenseValid();
        isDatacenter = licenseSettings.isDatacenter();

    }

    // Fetches metadata from the computed URL. Every MoPluginException leaving this method has code
    // METADATA_PARSE: a parse failure keeps the invalid-metadata text, and any other code is
    // reported as a connection failure.
    private void handleFetchMetadata() {
        LOGGER.debug("handleFetchMetadata called");
        try {
            // The exception thrown for blank input is caught by the catch below and rethrown with
            // the same invalid-metadata message.
            if (StringUtils.isBlank(inputUrl)) {
                addErrorMessage(i18nHelper.getText("samlsso.error.invalid.metadata"));
                throw new MoPluginException(MoPluginException.PluginErrorCode.METADATA_PARSE, i18nHelper.getText("samlsso.error.invalid.metadata"));
            }
            String idpMetadataUrl =getIdpMetadataUrl();
            moPluginHandler.fetchMetadata(idpID, idpName, inputUrl,idpMetadataUrl,metadataOption);
        } catch (MoPluginException e) {
            LOGGER.error("An error occurred while fetching your details. Please check logs for more info.", e);
            if (e.getErrorCode() == MoPluginException.PluginErrorCode.METADATA_PARSE) {
                throw new MoPluginException(MoPluginException.PluginErrorCode.METADATA_PARSE, i18nHelper.getText("samlsso.error.invalid.metadata"), e);
            } else {
                throw new MoPluginException(MoPluginException.PluginErrorCode.METADATA_PARSE, i18nHelper.getText("samlsso.error.url.connect"), e);
            }
        }
    }

    // Passes the uploaded xmlFile to the handler. On failure the message is chosen from static
    // fields of MoIDPMetadata rather than from the exception, tested in order: neither entity ID
    // nor signing certificates, a certificate but no signing certificates, no certificate, no
    // entity ID; otherwise the original exception is rethrown.
    private void handleUploadMetadata() throws JSONException {
        LOGGER.debug("handleUploadMetadata called");
        try {
            MultiPartRequestWrapper wrapper = ServletActionContext.getMultiPartRequest();
            // A missing file only adds an error message; nothing is thrown here.
            if (wrapper.getFile("xmlFile") == null) {
                addErrorMessage(i18nHelper.getText("samlsso.error.file.empty"));
            } else {
                File metadataFile = wrapper.getFile("xmlFile");
                moPluginHandler.uploadMetadata(idpID, idpName, metadataFile, "");
            }
        }catch (MoPluginException e) {
            LOGGER.error("An error occurred while saving your details. Please check logs for more info.", e);
            if ((MoIDPMetadata.entityId == null || StringUtils.isBlank(MoIDPMetadata.entityId)) && (MoIDPMetadata.signingCertificates == null || MoIDPMetadata.signingCertificates.isEmpty())) {
                LOGGER.error("Invalid Metadata File");
                throw new MoPluginException(MoPluginException.PluginErrorCode.METADATA_PARSE, i18nHelper.getText("samlsso.error.invalid.metadata"), e);
            } else if (StringUtils.isNotEmpty(MoIDPMetadata.certificate) && MoIDPMetadata.signingCertificates.isEmpty()) {
                LOGGER.error("Invalid X.509 Certificate in Metadata File");
                throw new MoPluginException(MoPluginException.PluginErrorCode.METADATA_PARSE, i18nHelper.getText("samlsso.error.config.certificate.invalid"), e);
            } else if (StringUtils.isEmpty(MoIDPMetadata.certificate)) {
                LOGGER.error("Unable to find X.509Certificate in Metadata File");
                throw new MoPluginException(MoPluginException.PluginErrorCode.METADATA_PARSE, i18nHelper.getText("samlsso.error.config.certificate.absent"));
            } else if (StringUtils.isBlank(MoIDPMetadata.entityId)) {
                LOGGER.error("Unable to find EntityId in Metadata File");
                throw new MoPluginException(MoPluginException.PluginErrorCode.METADATA_PARSE, i18nHelper.getText("samlsso.error.config.idpentityid.absent"));
            } else {
                throw e;
            }
        }

    }

    /**
     * Get IDP metadata Url based on Idp metadata option
     */
    private String getIdpMetadataUrl() {
        // Input containing an http or https scheme anywhere is used verbatim and switches
        // metadataOption to fromUrl. Otherwise the option decides: for ADFS the input is taken as
        // a host name placed between an https scheme and the fixed federation-metadata path; for
        // Azure AD it is the tenant segment of a fixed login URL; any other option returns the
        // input unchanged.
        LOGGER.debug("Getting IdP Metadata URL for IdP");
        String getIdpMetadataUrl = "";
        if(inputUrl.contains("https://")||inputUrl.contains("http://")){
            metadataOption="fromUrl";
        }
        switch (metadataOption) {
            case "ADFS":
                getIdpMetadataUrl = "https://"+inputUrl+"/federationmetadata/2007-06/federationmetadata.xml";

                break;
            case "Azure AD":
                getIdpMetadataUrl = "https://login.microsoftonline.com/"+ inputUrl + "/FederationMetadata/2007-06/FederationMetadata.xml";
                break;
            default:
                getIdpMetadataUrl = inputUrl;
        }
        return getIdpMetadataUrl;
    }

    // Read again from the handler on each call, so a value given to the setter lasts only until
    // the next get.
    public Map<String, String> getIdpGuides() {
        idpGuides = moPluginHandler.getIdpGuides();
        return idpGuides;
    }

    public void setIdpGuides(Map<String, String>idpGuides) {
        this.idpGuides = idpGuides;
    }
    // Refreshed from the handler on each read, in the same way as getIdpGuides.
    public Map<String, String> getVideoGuides() {
        videoGuides = moPluginHandler.getVideoGuides();
        return videoGuides;
    }

    public void setVideoGuides(Map<String, String>videoGuides) {
        this.videoGuides = videoGuides;
    }

    public MoSAMLSettings getSettings() {
        return settings;
    }

    public void setSettings(MoSAMLSettings settings) {
        this.settings = settings;
    }

    public String getIdpName() {
        return idpName;
    }

    public void setIdpName(String idpName) {
        this.idpName = idpName;
    }

    public String getIdpEntityId() {
        return idpEntityId;
    }

    public void setIdpEntityId(String idpEntityId) {
        this.idpEntityId = idpEntityId;
    }

    public String getSsoUrl() {
        return ssoUrl;
    }

    public void setSsoUrl(String ssoUrl) {
        this.ssoUrl = ssoUrl;
    }

    public String getX509Certificate() {
        return x509Certificate;
    }

    public void setX509Certificate(String x509Certificate) {
        this.x509Certificate = x509Certificate;
    }

    public String getSelectAction() {
        return selectAction;
    }

    public void setSelectAction(String selectAction) {
        this.selectAction = selectAction;
    }

    public Boolean getManualConfiguration() {
        return manualConfiguration;
    }

    public void setManualConfiguration(Boolean manualConfiguration) {
        this.manualConfiguration = manualConfiguration;
    }

    public String getInputUrl() {
        return inputUrl;
    }

    public void setInputUrl(String inputUrl) {
        this.inputUrl = inputUrl;
    }

    public I18nHelper getI18nHelper() {
        return i18nHelper;
    }

    public void setI18nHelper(I18nHelper i18nHelper) {
        this.i18nHelper = i18nHelper;
    }

    public MoPluginHandler getMoPluginHandler() {
        return moPluginHandler;
    }

    public void setMoPluginHandler(MoPluginHandler moPluginHandler) {
        this.moPluginHandler = moPluginHandler;
    }

    public Boolean getSuccess() {
        return success;
    }

    public void setSuccess(Boolean success) {
        this.success = success;
    }

    public Boolean getImportFromMetadataDiv() {
        return importFromMetadataDiv;
    }

    public void setImportFromMetadataDiv(Boolean importFromMetadataDiv) {
        this.importFromMetadataDiv = importFromMetadataDiv;
    }

    public String getSloUrl() {
        return sloUrl;
    }

    public void setSloUrl(String sloUrl) {
        this.sloUrl = sloUrl;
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

    public Boolean getAttributeMapping() {
        return attributeMapping;
    }

    public void setAttributeMapping(Boolean attributeMapping) {
        this.attributeMapping = attributeMapping;
    }

    public String getIdpID() {
        return idpID;
    }

    public void setIdpID(String idpID) {
        this.idpID = idpID;
    }

    public String[] getX509AllCertificates() {
        return x509AllCertificates;
    }

    public void setX509AllCertificates(String[] x509AllCertificates) {
        this.x509AllCertificates = x509AllCertificates;
    }

    public List<String> getCertificates() {
        return certificates;
    }

    public void setCertificates(List<String> certificates) {
        this.certificates = certificates;
    }

    public Boolean getError() {
        return error;
    }

    public void setError(Boolean error) {
        this.error = error;
    }

    public String getMetadataOption() {
        return metadataOption;
    }

    public void setMetadataOption(String metadataOption) {
        this.metadataOption = metadataOption;
    }

    // Named after the atl_token request parameter, so webwork binds the submitted token through
    // the setter and the page reads the new one through the getter.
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
        this.isOfflineLicensevalid=isOfflineLicensevalid;
    }
}
