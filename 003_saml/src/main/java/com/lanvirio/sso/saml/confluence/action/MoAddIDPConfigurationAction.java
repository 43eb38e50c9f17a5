/*
 * Renders and saves the admin form for one SAML identity provider. Struts binds the request
 * parameters to the fields, and execute then checks the license and resolves idpID. It then takes
 * one of two paths: validating and saving the entered fields through doValidate and
 * MoPluginHandler, or importing metadata from an uploaded file or a URL. In most outcomes,
 * initializeSAMLConfig reloads the stored configuration for idpID into the same fields, falling
 * back to blank defaults, so the view shows what is saved. The fields are shared by the bound
 * input, the save calls and the view getters, so idpID must be settled before validation, saving
 * or reloading runs.
 */
package com.lanvirio.sso.saml.confluence.action;

import com.atlassian.annotations.security.XsrfProtectionExcluded;
import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.core.filters.ServletContextThreadLocal;
import com.atlassian.plugin.PluginException;
import com.atlassian.xwork.FileUploadUtils;
import com.atlassian.xwork.HttpMethod;
import com.atlassian.xwork.PermittedMethods;
import com.atlassian.xwork.SimpleXsrfTokenGenerator;
import com.atlassian.xwork.XsrfTokenGenerator;
import com.lanvirio.sso.saml.MoPluginException;
import com.lanvirio.sso.saml.confluence.MoPluginHandler;
import com.lanvirio.sso.saml.confluence.MoSAMLSettings;
import com.lanvirio.sso.saml.confluence.MoSAMLUserManager;
import com.lanvirio.sso.saml.dto.MoIDPConfig;
import com.lanvirio.sso.saml.dto.MoIDPMetadata;
import com.lanvirio.sso.saml.utils.MoSAMLUtils;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.struts2.dispatcher.multipart.MultiPartRequestWrapper;
import org.apache.struts2.interceptor.parameter.StrutsParameter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * IDP Configuration action handler
 *
 */
public class MoAddIDPConfigurationAction extends ConfluenceActionSupport {
    private static final long serialVersionUID = 1L;
    private static final Logger LOGGER = LoggerFactory.getLogger(MoAddIDPConfigurationAction.class);
    private Boolean addIdpSubmitted; // checks whether the IdP configuration form was submitted
    private Boolean metadataImported; // checks if the metadata for the IdP is imported
    private Boolean fileSubmitted; // checks metadata is uploaded as a file
    private Boolean urlSubmitted; // checks metadata is uploaded as a url
    private String idpID; //Unique identifier for IdP
    private String idpName; //IdP name
    private String idpEntityId; //IdP Entity ID
    private String ssoUrl; //Login URL
    private String ssoBindingType; //SSO binding type
    private String sloUrl; //Logout URL
    private String sloResponseLocationUrl; //SLO Response Location URL
    private String sloBindingType; //SLO binding type
    private String x509Certificate; //IdP Certificate
    /**
     * Raw entries from the multi-certificate inputs. doValidate strips empty strings from it, and
     * execute strips null and empty entries into its own list before saving.
     */
    private String[] x509AllCertificates; //IdP Multiple Certificate
    /**
     * Filled in two places: by doValidate from the non-empty certificate entries, and by
     * initializeSAMLConfig with the stored list as returned by the config object.
     */
    private List<String> certificates; //List of Trusted Certificates
    private Boolean signedRequest; //Enable/Disable SAML AuthnRequest signing.
    private String inputUrl; //IdP Metadata URL input
    private String acsUrl; //Assertion Consumer Service URL
    private List<String> nameIdFormats; //List of NameID formats
    private String nameIdFormat; //Selected NameID format
    private List<String> authnContextClasses; //List of Authentication Context Classes
    private String authnContextClass; //Selected Authentication Context Class
    private String otherAuthnContextClass; //custom authnContextClassRef used when "Others" is selected
    private ArrayList<String> metadataOptions; //List of Metadata options (IdP)
    /**
     * Compared in getIdpMetadataUrl against the option names from getMetadataOptions. It is
     * overwritten with "fromUrl" when the metadata input already carries a scheme.
     */
    private String metadataOption; //name of the selected IdP
    /**
     * Set to false by initializeNewForm, which runs when no stored configuration exists for idpID.
     */
    private Boolean shouldContainsAddIdp; //true when an existing IdP configuration was loaded
    private Boolean enableSsoForIdp; //enable SSO for the identity provider if the check is true
    private List<String> idpList; // list of identity providers
    /**
     * Regenerated on every execute call so the page always carries a token that the next submit
     * can be checked against.
     */
    private String atl_token; // XSRF token
    private MoSAMLSettings settings;// stores all the saml related settings in the object
    private MoIDPConfig idpConfig; // stores identity provider configurations in the object
    private MoSAMLUserManager moSAMLUserManager; // SAML user manager
    private MoPluginHandler moPluginHandler; // plugin handlers object
    private Collection<String> successMessages;
    private Collection<String> errorMessages;


    /**
     * Spring injects the collaborators. settings must be non-null because execute,
     * initializeSAMLConfig, initializeNewForm and getIdpList all read it.
     */
    @Autowired
    public MoAddIDPConfigurationAction(MoSAMLSettings settings,
                                       MoSAMLUserManager samlUserManager,
                                       MoPluginHandler moPluginHandler,
                                       MoIDPConfig idpConfig) {
        /**
         * sets the objects
         */
        this.settings = settings;
        this.moSAMLUserManager = samlUserManager;
        this.moPluginHandler = moPluginHandler;
        this.idpConfig = idpConfig;
    }

    /**
     * Validate the required fields
     *
     * @return boolean
     */
    public Boolean doValidate() { // Validates the IdP fields when adding the IdP fields

        // Starts false and is only ever set to true. Every check adds its own action error instead
        // of returning early, so a single submit lists every problem at once.
        Boolean error = false;
        LOGGER.info("MoAddIDPConfigurationAction : doValidate called");

        /*
         Check the URL entered
         */
        if (BooleanUtils.toBoolean(this.urlSubmitted)) { // validate IdP Metadata URL
            LOGGER.info("Validating Metadata URL");
            try {
                // The URL from getIdpMetadataUrl is parsed only to check its syntax; the
                // java.net.URL constructor opens no connection. That call can also rewrite
                // metadataOption to "fromUrl" as a side effect.
                new URL(getIdpMetadataUrl());
            } catch (MalformedURLException e) {
                LOGGER.error(e.getMessage());
                this.addActionError(getText("samlsso.error.url.invalid"));
                error = true;
            }
        }
        if (BooleanUtils.toBoolean(this.fileSubmitted)) { // validate IdP Metadata File
            LOGGER.info("Validating uploaded Metadata File.");
            // The cast requires the current request to be the Struts multipart wrapper, which
            // holds only when the form was posted as multipart. getFiles returns null when the
            // "xmlFile" field carried no file.
            MultiPartRequestWrapper wrapper = (MultiPartRequestWrapper) getCurrentRequest();
            LOGGER.debug("Metadata File = " + wrapper.getFiles("xmlFile"));
            if (wrapper.getFiles("xmlFile") == null) {
                LOGGER.error("uploaded metadata file is empty or file not selected");
                this.addActionError(getText("samlsso.error.file.empty"));
                error = true;
                initializeSAMLConfig();
            }
        }
        /*
         Check all the IdP Config Fields
         */
        if (BooleanUtils.toBoolean(this.addIdpSubmitted)) {
            LOGGER.info("Validating IdP Configuration");
            // On the execute path, idpID has already been filled from the request or a random UUID
            // before this method runs.
            if (StringUtils.isBlank(this.idpID)) {
                addActionError(getText("samlsso.error.config.idpid.empty"));
                error = true;
            }
            if (StringUtils.isBlank(this.idpName)) {
                addActionError(getText("samlsso.error.config.idpname.empty"));
                error = true;
            }
            if (StringUtils.isBlank(this.ssoUrl)) {
                addActionError(getText("samlsso.error.config.ssourl.empty"));
                error = true;
            } else {
                try {
                    new URL(ssoUrl);
                } catch (MalformedURLException e) {
                    LOGGER.error(e.getMessage());
                    addActionError(getText("samlsso.error.config.ssourl.malformed"));
                    error = true;
                }
            }
            // The logout URL is optional, so it is only checked for syntax when the user gives
            // one.
            if (StringUtils.isNotBlank(this.sloUrl)) {
                try {
                    new URL(sloUrl);
                } catch (MalformedURLException e) {
                    LOGGER.error(e.getMessage());
                    addActionError(getText("samlsso.error.config.slourl.malformed"));
                    error = true;
                }
            }
            // A response location needs a logout URL. When the logout URL is blank, the error is
            // added and the response location is not parsed at all.
            if (StringUtils.isNotBlank(this.sloResponseLocationUrl)) {
                try {
                    if (StringUtils.isBlank(this.sloUrl)) {
                        addActionError("Single Logout URL is needed for Response location");
                        error = true;
                    } else {
                        new URL(this.sloResponseLocationUrl);
                    }
                } catch (MalformedURLException e) {
                    LOGGER.error("Invalid URL", e);
                    addActionError(getText("samlsso.error.config.sloresponselocationurl.malformed"));
                    error = true;
                }
            }

            if (StringUtils.isBlank(this.idpEntityId)) {
                addActionError(getText("samlsso.error.config.idpentityid.empty"));
                error = true;
            }

            // "Others" is the marker entry from getAuthnContextClasses; choosing it means the
            // custom class reference in otherAuthnContextClass must be filled in.
            if (this.authnContextClass.equals("Others") && StringUtils.isBlank(this.otherAuthnContextClass)) {
                addActionError(getText("samlsso.error.config.authncontextclassref.empty"));
                error = true;
            }
            // Removes exact empty strings and writes the result back to both certificates and the
            // array. For example, ["A", "", "B"] becomes ["A", "B"]. Whitespace-only entries are
            // kept and handled by the blank checks below.
            if (this.x509AllCertificates != null) {
                certificates = new ArrayList<>(Arrays.asList(this.x509AllCertificates));
                certificates.removeAll(Arrays.asList(""));
                this.x509AllCertificates = certificates.toArray(new String[]{});
            }
            // With one remaining entry, the single-certificate error texts are used. With several,
            // each invalid non-blank entry is reported by its 1-based position: ["good", "bad"]
            // gives "Invalid Signing Certificate 2". indexOf returns the first match, so repeated
            // identical entries all report the earliest position.
            if (this.x509AllCertificates != null && this.x509AllCertificates.length > 0) {
                if (this.x509AllCertificates.length == 1) {
                    if (StringUtils.isBlank(this.x509AllCertificates[0])) {
                        addActionError(getText("samlsso.error.config.certificate.empty"));
                        error = true;
                    } else if (!MoSAMLUtils.isValidPublicCertificate(this.x509AllCertificates[0])) {
                        addActionError(getText("samlsso.error.config.certificate.invalid"));
                        error = true;
                    }
                } else {
                    for (String certificate : this.x509AllCertificates) {
                        if (!MoSAMLUtils.isValidPublicCertificate(certificate)) {
                            if (!StringUtils.isBlank(certificate)) {
                                addActionError("Invalid Signing Certificate " +
                                        (Arrays.asList(this.x509AllCertificates).indexOf(certificate) + 1));
                                error = true;
                            }
                        }
                    }
                }
            } else {
                // Used when no multi-certificate array was bound, or when stripping left it empty;
                // the single certificate field must then be present and valid.
                if (StringUtils.isBlank(this.x509Certificate)) {
                    addActionError(getText("samlsso.error.config.certificate.empty"));
                    error = true;
                } else {
                    if (!MoSAMLUtils.isValidPublicCertificate(this.x509Certificate)) {
                        addActionError(getText("samlsso.error.config.certificate.invalid"));
                        error = true;
                    }
                }
            }
            // Only the two exact literals are accepted, and a null binding type fails.
            // initializeNewForm defaults both bindings to "HttpRedirect", which passes.
            if (!StringUtils.equals(ssoBindingType, "HttpRedirect") &&
                    !StringUtils.equals(ssoBindingType, "HttpPost")) {
                addActionError(getText("samlsso.error.config.ssobinding.invalid"));
                error = true;
            }
            if (!StringUtils.equals(sloBindingType, "HttpRedirect") &&
                    !StringUtils.equals(sloBindingType, "HttpPost")) {
                addActionError(getText("samlsso.error.config.slobinding.invalid"));
                error = true;
            }
        }
        // Reloads the form fields from the stored configuration for idpID, or from the new-form
        // defaults, so the fields are replaced by the saved values before the page renders.
        if (BooleanUtils.toBoolean(error)) {
            initializeSAMLConfig();
        }
        // The sense is inverted: true means at least one check failed, and execute saves only when
        // this returns false.
        return error;
    }

    /**
     * This method executes the required action.
     *
     * @return String
     * @throws Exception
     */
    @Override
    @XsrfProtectionExcluded
    @PermittedMethods({HttpMethod.GET, HttpMethod.POST})
    public String execute() throws Exception {

        try {
            // The action is excluded from the platform's automatic XSRF check, so the token is
            // checked by hand further down. The submitted token is read from the request first,
            // and a token for the page to post back is then stored in atl_token.
            final XsrfTokenGenerator tokenGenerator = new SimpleXsrfTokenGenerator();
            final String submittedToken = getCurrentRequest().getParameter("atl_token");
            this.atl_token = tokenGenerator.generateToken(getCurrentRequest());

            LOGGER.info("Add IDP Configuration Action doExecute called ");
            // An invalid license ends the request with the "invalid" result before any idpID
            // resolution or saving takes place.
            if (!settings.isLicenseValid()) {
                LOGGER.error("No valid license found");
                return "invalid";
            }

            final HttpServletRequest request = getCurrentRequest();
            final HttpServletResponse response = ServletContextThreadLocal.getResponse();

            /*
             * Set IdP ID and Name
             */
            if (StringUtils.isBlank(this.idpID)) {
                if (StringUtils.isNotBlank(request.getParameter("idpid"))) {
                    this.idpID = request.getParameter("idpid");
                } else {
                    this.idpID = UUID.randomUUID().toString();
                    if (StringUtils.isNotBlank(settings.getSsoServiceUrl())) {
                        LOGGER.debug("Storing old IDP config values and initializing idp: " +
                                this.idpID);
                        this.idpName = "IDP";
                        MoPluginHandler.replaceOldSettingsWithNew(this.idpID, idpName);
                    }
                }
            }
            // The token is required only for the two submit paths, so a plain page load with
            // neither flag renders without one. The check runs after idpID is resolved so that
            // initializeSAMLConfig reloads the right provider.
            if ((BooleanUtils.toBoolean(this.addIdpSubmitted) || BooleanUtils.toBoolean(this.metadataImported))
                    && !tokenGenerator.validateToken(request, submittedToken)) {
                LOGGER.error("Request token is missing or does not match the session token");
                this.addActionError("Your session token is invalid or has expired. Please reload the page and try again.");
                initializeSAMLConfig();
                return INPUT;
            }
            if (BooleanUtils.toBoolean(this.addIdpSubmitted)) {
                LOGGER.info("IdP configuration submitted");
                // Builds the list to save. It starts from the single certificate field; a bound
                // array replaces that list with its non-null, non-empty entries. When the single
                // field is blank, the first entry becomes x509Certificate. Example: single field
                // "" and array ["", "C1", "C2"] give the list ["C1", "C2"] and x509Certificate
                // "C1".
                List<String> x509allcertificates = new ArrayList<>();
                if (this.x509Certificate != null) {
                    x509allcertificates.add(this.x509Certificate);
                }
                if (this.x509AllCertificates != null) {
                    x509allcertificates = new ArrayList<>(Arrays.asList(this.x509AllCertificates));
                    x509allcertificates.removeAll(Arrays.asList(null, ""));
                    if (StringUtils.isBlank(this.x509Certificate) && !x509allcertificates.isEmpty()) {
                        this.x509Certificate = x509allcertificates.get(0);
                    }
                }
                // When validation fails, doValidate has already added the errors and reloaded the
                // form, and control falls through to the final return.
                final Boolean error = doValidate();
                if (!error) {
                    MoPluginHandler.saveIdPConfiguration(this.idpID, this.idpName,
                            this.idpEntityId, this.ssoBindingType, this.ssoUrl,
                            this.sloBindingType, this.sloUrl, this.sloResponseLocationUrl,
                            x509allcertificates, this.x509Certificate, this.signedRequest,
                            this.nameIdFormat, this.authnContextClass,
                            this.otherAuthnContextClass, this.enableSsoForIdp);
                    // The list size is read after saving. With more than one provider configured,
                    // the browser goes to the provider list; with one, the same page re-renders
                    // with the success message.
                    if (settings.getIdPList().size() > 1) {
                        LOGGER.debug("IDP List size is greater than 1");
                        response.sendRedirect("listidp.action?status=success");
                        return SUCCESS;
                    }
                    LOGGER.debug("IDP List size is less than 1");
                    addActionMessage(getText("samlsso.success.config"), new Object[]{SUCCESS, true, null});
                    initializeSAMLConfig();
                    return SUCCESS;
                }
            } else {
                // The selected option is saved before the import runs. A file upload takes
                // precedence when both the file and URL flags are set, and no import runs if
                // neither flag is set.
                if (BooleanUtils.toBoolean(this.metadataImported)) {
                    LOGGER.debug("Metadata Imported Submitted");
                    MoPluginHandler.saveMetadataOption(this.idpID, this.metadataOption);

                    if (BooleanUtils.toBoolean(this.fileSubmitted)) {
                        LOGGER.info("Uploading Metadata File");
                        handleUploadMetadata();
                    } else {
                        if (BooleanUtils.toBoolean(this.urlSubmitted)) {
                            LOGGER.info("Fetching Metadata from URL");
                            handleFetchMetadata();
                        }
                    }
                    // After an error-free import with several providers, the browser is redirected
                    // to reload this page for the same idpid. Otherwise the imported values are
                    // reloaded directly into the fields.
                    if (settings.getIdPList().size() > 1 && !hasActionErrors()) {
                        response.sendRedirect("addidp.action?idpid=" + this.idpID);
                        return SUCCESS;
                    }
                    initializeSAMLConfig();
                    return SUCCESS;
                }
            }
            // Reached by a plain page load and by a failed validation on the save path.
            initializeSAMLConfig();
            return SUCCESS;

        } catch (final MoPluginException e) {
            LOGGER.error("MoPluginException = ", e);
            this.addActionError(e.getMessage());
            initializeSAMLConfig();
            return INPUT;
        } catch (final PluginException e) {
            LOGGER.error("PluginException = ", e);
            this.addActionError(e.getMessage());
            initializeSAMLConfig();
            return INPUT;
        } catch (final Exception e) {
            LOGGER.error("Exception  ", e);
            this.addActionError("An error occurred while saving your details. Please check logs for more info.");
            initializeSAMLConfig();
            return INPUT;
        }
    }

    /**
     * A blank URL only adds an error and returns. Otherwise the raw input and the resolved URL are
     * both passed on for fetching. A failure is rethrown with code METADATA_PARSE: parse errors
     * carry the invalid-metadata text, and every other code carries the connection-failure text.
     * execute's catch then shows that text.
     */
    private void handleFetchMetadata() { // fetches metadata
        LOGGER.debug("handleFetchMetadata called");
        try {
            if (StringUtils.isBlank(inputUrl)) {
                LOGGER.error("Input Metadata URL is empty");
                this.addActionError(getText("samlsso.error.url.invalid"));
                return;
            }
            final String idpMetadataUrl = this.getIdpMetadataUrl();
            MoPluginHandler.fetchMetadata(this.idpID, this.idpName,
                    this.inputUrl, idpMetadataUrl, this.metadataOption);
            this.addActionMessage(getText("samlsso.success.config"), new Object[]{SUCCESS, true, null});
        } catch (final MoPluginException e) {
            LOGGER.error(e.getMessage(), e);
            if (e.getErrorCode() == MoPluginException.PluginErrorCode.METADATA_PARSE) {
                throw new MoPluginException(MoPluginException.PluginErrorCode.METADATA_PARSE,
                        getText("samlsso.error.invalid.metadata"), e);
            } else {
                throw new MoPluginException(MoPluginException.PluginErrorCode.METADATA_PARSE,
                        getText("samlsso.error.url.connect"), e);
            }
        }
    }

    private String getIdpMetadataUrl() { // fetches idp metadata url
        LOGGER.debug("Getting IdP Metadata URL for IdP");
        String getIdpMetadataUrl = "";
        if (this.inputUrl.contains("https://") || this.inputUrl.contains("http://")) {
            metadataOption = "fromUrl";
        }

        switch (this.metadataOption) {
            case "ADFS":
                getIdpMetadataUrl = "https://" + this.inputUrl + "/federationmetadata/2007-06/federationmetadata.xml";
                break;
            case "Azure AD":
                getIdpMetadataUrl = "https://login.microsoftonline.com/" + this.inputUrl +
                        "/FederationMetadata/2007-06/FederationMetadata.xml";
                break;
            default:
                getIdpMetadataUrl = this.inputUrl;
                break;
        }
        return getIdpMetadataUrl;
    }

    /**
     * No exception leaves this method; every failure becomes an action error. As a result, execute
     * carries on to its list-size check, and hasActionErrors then stops the redirect.
     */
    private void handleUploadMetadata() { // uploades a metadata file
        LOGGER.debug("handleUploadMetadata called");
        try {
            // Returns null when the request carried no uploaded file, and that case adds the
            // empty-file error.
            FileUploadUtils.UploadedFile file = FileUploadUtils.getSingleUploadedFile();
            if (file == null) {
                LOGGER.error("Metadata file is empty");
                this.addActionError(getText("samlsso.error.file.empty"));
            } else {
                LOGGER.debug("File Name : " + file.getFileName());
                File metadataFile = file.getFile();
                MoPluginHandler.uploadMetadata(this.idpID, this.idpName, metadataFile, this.metadataOption);
                this.addActionMessage(getText("samlsso.success.config"), new Object[]{SUCCESS, true, null});
            }
        } catch (MoPluginException e) {
            LOGGER.error(e.getMessage(), e);
            // Reads the static MoIDPMetadata fields to pick a specific message. No entity ID and
            // no signing certificates gives the generic invalid-metadata error. A certificate with
            // no signing certificates means the certificate was rejected. No certificate means it
            // is absent. Otherwise, a blank entity ID means the entity ID is absent.
            if (((MoIDPMetadata.entityId != null) && !StringUtils.isBlank(MoIDPMetadata.entityId)) ||
                    ((MoIDPMetadata.signingCertificates) != null && !MoIDPMetadata.signingCertificates.isEmpty())) {
                if (StringUtils.isNotEmpty((MoIDPMetadata.certificate)) && (MoIDPMetadata.signingCertificates == null
                        || MoIDPMetadata.signingCertificates.isEmpty())) {
                    LOGGER.error("Invalid X.509 Certificate in Metadata File");
                    this.addActionError(getText("samlsso.metadata.error.config.certificate.invalid"));
                } else {
                    if (StringUtils.isEmpty((MoIDPMetadata.certificate))) {
                        LOGGER.error("Unable to find X.509Certificate in Metadata File");
                        this.addActionError(getText("samlsso.metadata.error.config.certificate.absent"));
                    } else {
                        if (StringUtils.isBlank(MoIDPMetadata.entityId)) {
                            LOGGER.error("Unable to find EntityId in Metadata File");
                            this.addActionError(getText("samlsso.metadata.error.config.idpentityid.absent"));
                        }
                    }
                }
            } else {
                LOGGER.error("Invalid Metadata File");
                this.addActionError(getText("samlsso.error.invalid.metadata"));
            }
        } catch (final Exception e) {
            LOGGER.error("An error occurred while uploading metadata file", e);
            this.addActionError(getText("samlsso.error.invalid.metadata"));
        }
    }

    /**
     * Builds the ACS URL by appending "?idp=" and the ID to the login servlet URL; for example,
     * "L" and "abc" give "L?idp=abc". A missing stored config falls back to the new-form defaults.
     * Otherwise, blank strings become "", a null signedRequest or enableSsoForIdp becomes true,
     * and the NameID format and context class fall back to the first entries of their option
     * lists.
     */
    private void initializeSAMLConfig() { // initializes the saml configurations
        LOGGER.info("Initializing IDP Configurations");

        this.acsUrl = settings.getLoginServletUrl() + "?idp=" + idpID;
        // This local variable shadows the injected idpConfig field, which is left unchanged.
        final MoIDPConfig idpConfig = MoPluginHandler.constructIdpConfigObject(this.idpID);
        if (idpConfig == null) {
            initializeNewForm();
            return;
        }
        this.idpName = StringUtils.defaultIfBlank(idpConfig.getIdpName(), "");
        this.idpEntityId = StringUtils.defaultIfBlank(idpConfig.getIdpEntityId(), "");
        this.ssoUrl = StringUtils.defaultIfBlank(idpConfig.getSsoUrl(), "");
        this.sloUrl = StringUtils.defaultIfBlank(idpConfig.getSloUrl(), "");
        this.sloResponseLocationUrl = StringUtils.defaultIfBlank(idpConfig.getSloResponseLocationUrl(), "");
        this.ssoBindingType = StringUtils.defaultIfBlank(idpConfig.getSsoBindingType(), "");
        this.sloBindingType = StringUtils.defaultIfBlank(idpConfig.getSloBindingType(), "");
        certificates = idpConfig.getCertificates();
        this.x509Certificate = StringUtils.defaultIfBlank(idpConfig.getX509Certificate(), "");
        this.signedRequest = BooleanUtils.toBooleanDefaultIfNull(idpConfig.getSignedRequest(), true);
        this.inputUrl = StringUtils.defaultIfBlank(idpConfig.getInputUrl(), "");
        this.metadataOption = StringUtils.defaultIfBlank(idpConfig.getMetadataOption(), "");
        // Tells the view that a stored configuration exists for this idpID.
        this.shouldContainsAddIdp = true;
        this.nameIdFormats = getNameIdFormats();
        this.nameIdFormat = StringUtils.defaultIfBlank(idpConfig.getNameIdFormat(),
                "urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified");
        this.authnContextClasses = getAuthnContextClasses();
        this.authnContextClass = org.apache.commons.lang3.StringUtils.defaultIfBlank(
                idpConfig.getAuthnContextClass(), "None");
        this.otherAuthnContextClass = org.apache.commons.lang3.StringUtils.defaultIfBlank(
                idpConfig.getOtherAuthnContextClass(), "");
        this.idpList = settings.getIdPList();
        this.enableSsoForIdp = BooleanUtils.toBooleanDefaultIfNull(idpConfig.getEnableSsoForIdp(), true);
    }

    /**
     * Both bindings default to "HttpRedirect", and the NameID format and context class default to
     * the first entries of their option lists, so an untouched new form passes the binding checks
     * in doValidate.
     */
    private void initializeNewForm() { // initialize a new form
        LOGGER.debug("Initialize new form called");
        this.acsUrl = settings.getLoginServletUrl() + "?idp=" + idpID;
        this.idpName = "";
        this.idpEntityId = "";
        this.ssoUrl = "";
        this.sloUrl = "";
        this.sloResponseLocationUrl = "";
        this.ssoBindingType = "HttpRedirect";
        this.sloBindingType = "HttpRedirect";
        this.x509Certificate = ""; // don't set anything by default
        this.signedRequest = Boolean.TRUE;
        this.inputUrl = "";
        this.metadataOption = "";
        this.shouldContainsAddIdp = false;
        this.nameIdFormats = getNameIdFormats();
        this.nameIdFormat = "urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified";
        this.authnContextClasses = getAuthnContextClasses();
        this.authnContextClass = "None";
        this.otherAuthnContextClass = "";
        this.idpList = settings.getIdPList();
        this.enableSsoForIdp = Boolean.TRUE;
    }

    /**
     * Appends the Confluence administration permission to the inherited permission list, so this
     * action requires that permission in addition to the base ones.
     */
    @Override
    @StrutsParameter
    protected List getPermissionTypes() {
        final List requiredPermissions = super.getPermissionTypes();
        requiredPermissions.add("ADMINISTRATECONFLUENCE");
        return requiredPermissions;
    }

    /**
     * Rebuilt and sorted alphabetically on every call. The stored field is overwritten each time,
     * so a value set through setMetadataOptions does not survive the next call.
     */
    @StrutsParameter
    public ArrayList<String> getMetadataOptions() { // gets metadata options of idp
        final ArrayList<String> idp = new ArrayList<>();
        idp.add("ADFS");
        idp.add("Azure AD");
        idp.add("Okta");
        idp.add("OneLogin");
        idp.add("Google G Suite");
        Collections.sort(idp);
        this.metadataOptions = idp;
        return this.metadataOptions;
    }

    @StrutsParameter
    public ArrayList<String> getNameIdFormats() { // get name id formats
        final ArrayList<String> formats = new ArrayList<>();
        formats.add("urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified");
        formats.add("urn:oasis:names:tc:SAML:1.1:nameid-format:emailAddress");
        formats.add("urn:oasis:names:tc:SAML:2.0:nameid-format:persistent");
        formats.add("urn:oasis:names:tc:SAML:2.0:nameid-format:transient");
        return formats;
    }

    @StrutsParameter
    public ArrayList<String> getAuthnContextClasses() { // get Authentication context of idp
        final ArrayList<String> classes = new ArrayList<>();
        classes.add("None");
        classes.add("urn:oasis:names:tc:SAML:2.0:ac:classes:PasswordProtectedTransport");
        classes.add("urn:oasis:names:tc:SAML:2.0:ac:classes:unspecified");
        classes.add("urn:oasis:names:tc:SAML:2.0:ac:classes:password");
        classes.add("Others");
        return classes;
    }

    @StrutsParameter
    public void setAuthnContextClasses(List<String> authnContextClasses) {
        this.authnContextClasses = authnContextClasses;
    }

    @StrutsParameter
    public void setAuthnContextClass(String authnContextClass) {
        this.authnContextClass = authnContextClass;
    }

    @StrutsParameter
    public String getAuthnContextClass() {
        return this.authnContextClass;
    }

    @StrutsParameter
    public String getOtherAuthnContextClass() {
        return this.otherAuthnContextClass;
    }

    @StrutsParameter
    public void setOtherAuthnContextClass(String otherAuthnContextClass) {
        this.otherAuthnContextClass = otherAuthnContextClass;
    }

    public MoSAMLSettings getSettings() {
        return settings;
    }

    @StrutsParameter
    public void setSettings(MoSAMLSettings settings) {
        this.settings = settings;
    }

    @StrutsParameter
    public String getIdpEntityId() {
        return idpEntityId;
    }

    @StrutsParameter
    public void setIdpEntityId(String idpEntityId) {
        this.idpEntityId = idpEntityId;
    }

    @StrutsParameter
    public String getSsoUrl() {
        return ssoUrl;
    }

    @StrutsParameter
    public void setSsoUrl(String ssoUrl) {
        this.ssoUrl = ssoUrl;
    }

    @StrutsParameter
    public String getX509Certificate() {
        return x509Certificate;
    }

    @StrutsParameter
    public void setX509Certificate(String x509Certificate) {
        this.x509Certificate = x509Certificate;
    }

    @StrutsParameter
    public String getSloUrl() {
        return sloUrl;
    }

    @StrutsParameter
    public void setSloUrl(String sloUrl) {
        this.sloUrl = sloUrl;
    }

    @StrutsParameter
    public String getSsoBindingType() {
        return ssoBindingType;
    }

    @StrutsParameter
    public void setSsoBindingType(String ssoBindingType) {
        this.ssoBindingType = ssoBindingType;
    }

    @StrutsParameter
    public String getSloBindingType() {
        return sloBindingType;
    }

    @StrutsParameter
    public void setSloBindingType(String sloBindingType) {
        this.sloBindingType = sloBindingType;
    }

    @StrutsParameter
    public void setSignedRequest(Boolean signedRequest) {
        this.signedRequest = signedRequest;
    }

    @StrutsParameter
    public Boolean getSignedRequest() {
        return signedRequest;
    }

    @StrutsParameter
    public List<String> getCertificates() {
        return certificates;
    }

    @StrutsParameter
    public void setCertificates(List<String> certificates) {
        this.certificates = certificates;
    }

    @StrutsParameter
    public Boolean getMetadataImported() {
        return metadataImported;
    }

    @StrutsParameter
    public void setMetadataImported(Boolean metadataImported) {
        this.metadataImported = metadataImported;
    }

    @StrutsParameter
    public Boolean getFileSubmitted() {
        return fileSubmitted;
    }

    @StrutsParameter
    public void setFileSubmitted(Boolean fileSubmitted) {
        this.fileSubmitted = fileSubmitted;
    }

    @StrutsParameter
    public Boolean getUrlSubmitted() {
        return urlSubmitted;
    }

    @StrutsParameter
    public void setUrlSubmitted(Boolean urlSubmitted) {
        this.urlSubmitted = urlSubmitted;
    }

    @StrutsParameter
    public String getMetadataOption() {
        return metadataOption;
    }

    @StrutsParameter
    public void setMetadataOption(final String metadataOption) {
        this.metadataOption = metadataOption;
    }

    @StrutsParameter
    public void setMetadataOptions(ArrayList<String> metadataOptions) {
        this.metadataOptions = metadataOptions;
    }

    @StrutsParameter
    public String getInputUrl() {
        return inputUrl;
    }

    @StrutsParameter
    public void setInputUrl(String inputUrl) {
        this.inputUrl = inputUrl;
    }

    @StrutsParameter
    public String getNameIdFormat() {
        return nameIdFormat;
    }

    @StrutsParameter
    public void setNameIdFormat(String nameIdFormat) {
        this.nameIdFormat = nameIdFormat;
    }

    @StrutsParameter
    public void setNameIdFormats(List<String> nameIdFormats) {
        this.nameIdFormats = nameIdFormats;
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
    public String getIdpName() {
        return idpName;
    }

    @StrutsParameter
    public void setIdpName(String idpName) {
        this.idpName = idpName;
    }

    @StrutsParameter
    public String getAcsUrl() {
        return acsUrl;
    }

    @StrutsParameter
    public void setAcsUrl(final String acsUrl) {
        this.acsUrl = acsUrl;
    }

    @StrutsParameter
    public Boolean getShouldContainsAddIdp() {
        return shouldContainsAddIdp;
    }

    @StrutsParameter
    public void setShouldContainsAddIdp(Boolean shouldContainsAddIdp) {
        this.shouldContainsAddIdp = shouldContainsAddIdp;
    }

    @StrutsParameter
    public Boolean getAddIdpSubmitted() {
        return addIdpSubmitted;
    }

    @StrutsParameter
    public void setAddIdpSubmitted(Boolean addIdpSubmitted) {
        this.addIdpSubmitted = addIdpSubmitted;
    }

    @StrutsParameter
    public String[] getX509AllCertificates() {
        return x509AllCertificates;
    }

    @StrutsParameter
    public void setX509AllCertificates(String[] x509AllCertificates) {
        this.x509AllCertificates = x509AllCertificates;
    }

    @StrutsParameter
    public MoIDPConfig getIdpConfig() {
        return idpConfig;
    }

    @StrutsParameter
    public void setIdpConfig(MoIDPConfig idpConfig) {
        this.idpConfig = idpConfig;
    }

    /**
     * Reads the current list from settings on each call and stores it. Whatever setIdpList stored
     * is replaced the next time this getter runs.
     */
    @StrutsParameter
    public List<String> getIdpList() {
        final List<String> idpList = settings.getIdPList();
        this.idpList = idpList;
        return this.idpList;
    }

    @StrutsParameter
    public void setIdpList(List<String> idpList) {
        this.idpList = idpList;
    }

    @StrutsParameter
    public String getSloResponseLocationUrl() {
        return sloResponseLocationUrl;
    }

    @StrutsParameter
    public void setSloResponseLocationUrl(String sloResponseLocationUrl) {
        this.sloResponseLocationUrl = sloResponseLocationUrl;
    }

    @StrutsParameter
    public Boolean getEnableSsoForIdp() {
        return enableSsoForIdp;
    }

    @StrutsParameter
    public void setEnableSsoForIdp(Boolean enableSsoForIdp) {
        this.enableSsoForIdp = enableSsoForIdp;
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

    @StrutsParameter
    public String getAtl_token() {
        return atl_token;
    }

    @StrutsParameter
    public void setAtl_token(String atl_token) {
        this.atl_token = atl_token;
    }

    /**
     * HTML-encodes each action message through MoSAMLUtils into a new list for the view, leaving
     * the action's own messages unchanged.
     */
    @StrutsParameter
    public Collection<String> getSuccessMessages() {
        Collection<String> successMessages = getActionMessages();
        Collection<String> encodedSuccessMessages = new ArrayList<>();
        for (String message : successMessages) {
            encodedSuccessMessages.add(MoSAMLUtils.htmlEncode(message));
        }
        return encodedSuccessMessages;
    }

    /**
     * Same as getSuccessMessages, applied to the action errors collected by validation, import and
     * the exception handlers.
     */
    @StrutsParameter
    public Collection<String> getErrorMessages() {
        Collection<String> errorMessages = getActionErrors();
        Collection<String> encodedErrorMessages = new ArrayList<>();
        for (String message : errorMessages) {
            encodedErrorMessages.add(MoSAMLUtils.htmlEncode(message));
        }
        return encodedErrorMessages;
    }
}
