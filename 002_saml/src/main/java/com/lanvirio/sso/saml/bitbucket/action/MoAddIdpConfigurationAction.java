/*
 * Serves the admin page for adding or editing one SAML identity provider: doGet renders the addidp
 * Velocity template, and doPost takes a manual form, a multipart metadata file or a metadata URL.
 * Both handlers send a user who is not an admin to the login page, then take idpID from the idpid
 * parameter or generate a new UUID. Manual input goes through validateAddIdpConfiguration and then
 * MoPluginHandler.saveIdPConfiguration. File uploads go through getUploadedMetadataFile and
 * handleUploadMetadata, and URLs go through getIdpMetadataUrl and handleFetchMetadata. Every step
 * appends to the shared errorMessage list or sets message, and initializeSAMLConfig then turns
 * that state into the template context.
 */
package com.lanvirio.sso.saml.bitbucket.action;

import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.sal.api.user.UserRole;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.lanvirio.sso.saml.MoPluginException;
import com.lanvirio.sso.saml.bitbucket.MoPluginHandler;
import com.lanvirio.sso.saml.bitbucket.MoSAMLSettings;
import com.lanvirio.sso.saml.dto.MoIDPConfig;
import com.lanvirio.sso.saml.dto.MoIDPMetadata;
import com.lanvirio.sso.saml.utils.MoSAMLUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import javax.net.ssl.SSLException;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class will perform adding/editing idp configurations in the plugin.
 *
 */
public class MoAddIdpConfigurationAction extends HttpServlet {

    /**
     * Servlet fields are shared by every request this instance handles. doGet and doPost reset
     * message and errorMessage and set idpID at the start of each call, while idpName persists
     * between calls.
     */
    private static Log LOGGER = LogFactory.getLog(MoAddIdpConfigurationAction.class);
    /**
     * Template rendered at the end of both doGet and doPost, including after validation errors, so
     * the form is shown again with its messages.
     */
    private static final String IDPCONFIGURE_VM_PATH = "/templates/com/lanvirio/sso/saml/bitbucket/addidp.vm";
    private final UserManager userManager;
    private final TemplateRenderer renderer;
    private final LoginUriProvider loginUriProvider;
    private MoSAMLSettings settings;
    /**
     * Rebuilt on each call to getMetadataOptions; metadataOption is read and written only through
     * its accessors in the code shown.
     */
    private ArrayList<String> metadataOptions;
    private String metadataOption;

    /**
     * message holds a single success text, while errorMessage gathers every failure of the current
     * request; doPost puts the error list into the context in preference to message.
     */
    public String message = "";
    public ArrayList<String> errorMessage;
    private String idpID;
    private String idpName;
    /**
     * Only its accessors touch this field; the form builders put a literal true or false under the
     * same context key instead.
     */
    private Boolean shouldContainsAddIdp;
    /**
     * Set only in doGet; doPost does not reset it, so a POST render reuses the value left by the
     * last GET on this instance.
     */
    private Boolean displayAddButton;

    /**
     * Constructor which initializes all the required services.
     *
     * @param userManager
     * @param renderer
     * @param loginUriProvider
     * @param settings
     */
    public MoAddIdpConfigurationAction(UserManager userManager,
                                TemplateRenderer renderer,
                                LoginUriProvider loginUriProvider,
                                MoSAMLSettings settings) {
        // The services are injected once and shared by all requests, because the servlet container
        // keeps one instance.
        this.userManager = userManager;
        this.renderer = renderer;
        this.loginUriProvider = loginUriProvider;
        this.settings = settings;
    }


    /**
     * This function will be called when the request is sent using GET method.
     * This method will display the add Idp Config page.
     *
     * @param request
     * @param response
     * @throws IOException
     * @throws ServletException
     */
    @Override
    public synchronized void doGet(final HttpServletRequest request, final HttpServletResponse response)
            throws IOException, ServletException {
        // message and errorMessage are cleared first because they are instance fields and would
        // otherwise carry text from an earlier request.
        LOGGER.debug("SAML Add IDP Configuration Servlet doGet() called.");
        UserProfile user = userManager.getRemoteUser();
        message = "";
        errorMessage = new ArrayList<>();
        displayAddButton = false;
        // A missing session and a non-admin user are handled the same way: the login URI for the
        // ADMIN role receives the current request URI, query string included, as its return
        // target.
        if (user == null || !userManager.isAdmin(user.getUserKey())) {
            response.sendRedirect(loginUriProvider.getLoginUriForRole(getUri(request), UserRole.ADMIN).toASCIIString());
        } else {
            // An invalid license sends a redirect to the URL that settings.getUPMURL returns.
            if (!settings.isValidLicense()) {
                response.sendRedirect(settings.getUPMURL());
            }
            // An idpid parameter means an existing IdP is being edited, so initializeSAMLConfig
            // can later find its stored configuration under that ID.
            if(request.getParameter("idpid") != null) {
                idpID = request.getParameter("idpid");
            }else{
            	idpID = UUID.randomUUID().toString();
        	    // A settings-level SSO service URL combined with no posted idpName passes the new
        	    // ID and the name IDP to replaceOldSettingsWithNew, so the form then opens on the
        	    // configuration stored under that ID.
        	    if(StringUtils.isNotBlank(settings.getSsoServiceUrl()) && request.getParameter("idpName") == null) {	
        	        idpName = "IDP";	
        	        MoPluginHandler.replaceOldSettingsWithNew(idpID, idpName);	
        	    } else {
        	        idpName = request.getParameter("idpName");  
        	    } 
            }
            String operation = request.getParameter("operation");
            // The add button shows only for an add or edit operation while at least one IdP is
            // stored; for example, operation=edit with two IdPs gives true, and operation=add with
            // none gives false.
            if(StringUtils.isNotBlank(operation) && (operation.equals("add") || operation.equals("edit"))) {
                if(settings.getIdPList().size() > 0) {
                    displayAddButton = true;
                }
            }

            response.setContentType("text/html;charset=utf-8");
            // status=success only changes the banner text and does not affect which configuration
            // is loaded.
            if(request.getParameter("status") != null && StringUtils.equals(request.getParameter("status"), "success")) {
                message = "SAML settings updated.";
            }
            // initializeSAMLConfig chooses between the stored configuration and an empty form,
            // depending on whether a configuration exists for idpID.
            renderer.render(IDPCONFIGURE_VM_PATH, initializeSAMLConfig(), response.getWriter());
        }
    }

    /**
     * This method is called when the request is sent using POST method.
     * This method is used to save save idp configurations and display success/error
     * message to user.
     *
     * @param request
     * @param response
     * @throws IOException
     * @throws ServletException
     */
    @Override
    public synchronized void doPost(final HttpServletRequest request, final HttpServletResponse response)
            throws IOException, ServletException {
        // The same per-request reset as in doGet, done here before the admin check so that even a
        // redirect leaves no stale messages.
        LOGGER.debug("SAML Add IDP Configuration Servlet doPost called");
        message = "";
        errorMessage = new ArrayList<>();
        UserProfile user = userManager.getRemoteUser();
        if(user == null || !userManager.isAdmin(user.getUserKey())) {
            response.sendRedirect(loginUriProvider.getLoginUriForRole(getUri(request), UserRole.ADMIN).toASCIIString());
        } else {
            // BooleanUtils.toBoolean maps true, on, yes and y (in any case) to true and maps null
            // to false. The manual form is checked first, so it wins over both upload flags.
            Boolean addIdpSubmitted = BooleanUtils.toBoolean(request.getParameter("addIdpSubmitted"));
            // True for a POST whose content type starts with multipart/, which is how the metadata
            // file form arrives.
            Boolean uploadByFile = ServletFileUpload.isMultipartContent(request);
            Boolean uploadByUrl = BooleanUtils.toBoolean(request.getParameter("uploadByUrl"));

            // An idpid parameter (for a multipart POST, in the query string) selects an existing
            // IdP; without one, a new random ID is generated, as in doGet.
            if(request.getParameter("idpid") != null) {
                // When editing, idpName is taken as posted, even if it is null.
                idpID = request.getParameter("idpid");
                idpName = request.getParameter("idpName");
            }else{
            	idpID = UUID.randomUUID().toString();
            	if(StringUtils.isNotBlank(settings.getSsoServiceUrl()) && request.getParameter("idpName") == null) {
                    LOGGER.debug("Storing old IDP config values and initializing idp: " + idpID);
                    idpName = "IDP";
                    MoPluginHandler.replaceOldSettingsWithNew(idpID, idpName);
                } else {
                    idpName = request.getParameter("idpName");
                }
            }
            // A plain string join, so the log line shows null when a flag value is null.
            LOGGER.debug("addIdpSubmitted Submitted." + addIdpSubmitted + " uploadByFile Submitted." + uploadByFile + "uploadByUrl Submitted." + uploadByUrl);
            if(BooleanUtils.toBoolean(addIdpSubmitted)) {
                // This local idpName shadows the field; the local value is the one validated and
                // saved.
                String idpName = request.getParameter("idpName");
                String idpEntityId = request.getParameter("idpEntityId");
                String ssoBindingType = request.getParameter("ssoBindingType");
                String ssoUrl = request.getParameter("ssoUrl");
                String sloBindingType = request.getParameter("sloBindingType");
                String sloUrl = request.getParameter("sloUrl");
                String x509Certificate = request.getParameter("x509Certificate");
                Boolean signedRequest = BooleanUtils.toBoolean(request.getParameter("signedRequest"));
                String nameIdFormat = request.getParameter("nameIdFormat");
                String authnContextClass = request.getParameter("authnContextClass");
                String otherAuthnContextClass = request.getParameter("otherAuthnContextClass");
                // Collects every x509Certificate value because the form can repeat that field,
                // while x509Certificate above holds only the first value.
                String[] allX509certificates = request.getParameterValues("x509Certificate");
                String relayState = MoSAMLUtils.sanitizeText(request.getParameter("relayState"));
                String relayStateRedirectionType = request.getParameter("relayStateRedirectionType");

                // Serialize all public certificates to remove unwanted data
                for(int i = 0; i < allX509certificates.length; i++) {
                    // trimToEmpty turns a null result into an empty string, so the removeAll below
                    // can drop it.
                    allX509certificates[i] = StringUtils.trimToEmpty(MoSAMLUtils.serializePublicCertificate(allX509certificates[i]));
                }

                // Remove blank certificates
                List<String> certificates = new ArrayList<String>(Arrays.asList(allX509certificates));
                // removeAll drops every occurrence of null and empty; for example, the list A,
                // empty string, B becomes A, B.
                certificates.removeAll(Arrays.asList(new String[] { null, "" }));

                // Returns true when any check failed; every check still runs, so all of its
                // messages are gathered together.
                Boolean error = validateAddIdpConfiguration(idpName, idpEntityId, ssoUrl, sloUrl, x509Certificate, certificates, response, ssoBindingType, sloBindingType, authnContextClass, otherAuthnContextClass, relayState);
                if (!error) {
                    // Saves under the field idpID, which is the posted idpid or the UUID generated
                    // above.
                    MoPluginHandler.saveIdPConfiguration(idpID, idpName, idpEntityId, ssoBindingType, ssoUrl, sloBindingType, sloUrl, certificates, x509Certificate, signedRequest, nameIdFormat, authnContextClass, otherAuthnContextClass, relayState, relayStateRedirectionType);
                    message ="SAML settings updated.";
                    // The redirect to the list page happens only when at least one IdP exists
                    // after saving; otherwise the template renders this page again with the
                    // success message.
                    if(settings.getIdPList().size() > 0) {
                        response.sendRedirect("listidp?status=success");
                    }
                }
            } else if(BooleanUtils.toBoolean(uploadByFile) || BooleanUtils.toBoolean(uploadByUrl)) {
                // Stores the posted metadataOption before either upload path runs.
                MoPluginHandler.saveMetadataOption(idpID, request.getParameter("metadataOption"));
                // The file branch reads its form fields from the multipart parts, because the body
                // is parsed by getUploadedMetadataFile.
                if(BooleanUtils.toBoolean(uploadByFile)) {
                    getUploadedMetadataFile(request, response);
                } else if(BooleanUtils.toBoolean(uploadByUrl)) {
                    String idpName = request.getParameter("idpName");
                    String metadataOption = request.getParameter("metadataOption");
                    String metadataUrlString = request.getParameter("metadataUrl");
                    Boolean refreshMetadata = BooleanUtils.toBoolean(request.getParameter("refreshMetadata"));
                    String refreshInterval = request.getParameter("refreshInterval");
                    String customRefreshIntervalValue = request.getParameter("customRefreshInterval");
                    // Only a string of digits becomes a number; for example, 30 gives 30, while
                    // -5, an empty value or a missing value gives null.
                    Integer customRefreshInterval = StringUtils.isNumeric(customRefreshIntervalValue) ? Integer.valueOf(customRefreshIntervalValue) : null;
                    String customRefreshIntervalUnit = request.getParameter("customRefreshIntervalUnit");
                    // Expands a host name or tenant into a full metadata URL for the ADFS and
                    // Azure AD options. new URL on the next line runs outside the try, so a
                    // MalformedURLException from it leaves doPost.
                    String tempurl = StringUtils.isBlank(metadataUrlString) ? "" : getIdpMetadataUrl(metadataUrlString, metadataOption);
                    URL metadataUrl = StringUtils.isBlank(tempurl) ? null : new URL(tempurl);
                    LOGGER.debug("Metadata URl is = "+ metadataUrl);
                    Boolean isError = validateIdpName(idpName);
                    try {
                        if (!isError) {
                            handleFetchMetadata(idpID, idpName, tempurl, refreshMetadata, refreshInterval,
                                    customRefreshInterval, customRefreshIntervalUnit, metadataOption);
                            // This branch redirects only when more than one IdP is stored, while
                            // the manual and file branches redirect when at least one is stored.
                            if(settings.getIdPList().size() > 1) {
                                response.sendRedirect("listidp");
                            }
                        }
                    } catch (Exception e) {
                        LOGGER.error("Issue in metadata fetch.", e);
                        // indexOfType searches the whole cause chain, so an SSLException wrapped
                        // inside a plugin exception still selects the SSL-specific advice.
                        if (ExceptionUtils.indexOfType(e, SSLException.class) != -1) {
                            errorMessage.add("SSL connection is Invalid. Connection to url failed. Download the metadata file and upload it using Upload Metadata option.");
                        } else {
                            errorMessage.add("Issue in metadata fetch.");
                        }
                    }
                }
            }
            // The context is built from the idpID state after the post, so a save that just
            // succeeded renders with the stored values. The errorMessage key, which the builders
            // set to an empty string, is replaced only when there are errors.
            HashMap<String, Object> context = initializeSAMLConfig();
            if(!errorMessage.isEmpty()){
                context.put("errorMessage", errorMessage);
            } else if (StringUtils.isNotBlank(message)) {
                context.put("message", message);
            }
            response.setContentType("text/html;charset=utf-8");
            renderer.render(IDPCONFIGURE_VM_PATH, context, response.getWriter());
        }

    }

    /**
     * This method is called when user upload file using metadata file option or upload option.
     *
     * @param request
     * @param response
     */
    public void getUploadedMetadataFile(HttpServletRequest request, HttpServletResponse response) {
        try {
            // Parses the whole multipart body into form fields and file parts; DiskFileItemFactory
            // keeps small items in memory and spills large ones to temporary files.
            List<FileItem> multiparts = new ServletFileUpload(new DiskFileItemFactory()).parseRequest(request);
            // xmlFile stays as the empty path when no file part is written. FileInputStream then
            // throws FileNotFoundException, which is not a MoPluginException, so it reaches the
            // catch below and adds the message about an issue in the metadata file upload.
            File xmlFile = new File("");
            // Defaults used when the form omits these fields. The value is kept locally, and the
            // field idpName is not updated.
            String idpName = "IDP";
            String metadataOption = "fromFile";

            for (FileItem item : multiparts) {
                if (!item.isFormField()) {
                    // getName keeps only the last path segment, so a client that sends a full
                    // local path still yields a plain file name.
                    String fileName = new File(item.getName()).getName();
                    if (StringUtils.isEmpty(fileName)) {
                        errorMessage.add("File is not selected for upload metadata.");
                    } else {
                        // Written into the JVM temporary directory under the client's file name,
                        // and that File is what MoPluginHandler.uploadMetadata later receives.
                        xmlFile = new File(System.getProperty("java.io.tmpdir"), fileName);
                        item.write(xmlFile);
                    }
                } else {
                    String itemName = item.getFieldName();
                    String itemValue = item.getString();

                    if (itemName.equals("idpName")) {
                        idpName = itemValue;
                    }
                    if (itemName.equals("metadataOption")) {
                        metadataOption = itemValue;
                    }
                }
            }
            // Validation happens only after every part has been read, because the name field can
            // arrive after the file part.
            Boolean isError = validateIdpName(idpName);
            if (!isError) {
                handleUploadMetadata(idpName, xmlFile, metadataOption);
                // Redirects to the IdP list once at least one IdP exists; the caller, doPost,
                // still renders its template afterwards.
                if(settings.getIdPList().size() > 0) {
                    response.sendRedirect("listidp");
                }
            }
        } catch (Exception e) {
            // Any failure, including a parse error thrown by FileUpload or a failed write, ends up
            // here with one generic message, and the full stack trace is logged.
            errorMessage.add("Issue in metadata file upload.");
            LOGGER.error("Issue in metadata file upload.", e);
            LOGGER.error(ExceptionUtils.getStackTrace(e));
        }
    }

    /**
     * This method validate the parameters and upload metadata file.
     *
     * @param idpName
     * @param metadataFile
     * @param metadataOption
     * @throws Exception
     */
    private void handleUploadMetadata(String idpName, File metadataFile, String metadataOption) throws Exception {
        LOGGER.debug("handleUploadMetadata called");
        try {
            String metadataContent;
            // try-with-resources closes the stream before the content is checked. IOUtils.toString
            // uses the platform default charset, and the text serves only to detect an empty file.
            try (FileInputStream metadataStream = new FileInputStream(metadataFile)) {
                metadataContent = IOUtils.toString(metadataStream);
            }
            if (StringUtils.isEmpty(metadataContent)) {
                errorMessage.add("Selected upload metadata file is empty.");
            } else {
                // Uses the field idpID, not a parameter, so the ID settled at the start of doPost
                // decides where the metadata is stored.
                MoPluginHandler.uploadMetadata(idpID, idpName, metadataFile, metadataOption);
                message ="SAML Settings Updated.";
            }
        } catch (MoPluginException e) {

            LOGGER.error(ExceptionUtils.getStackTrace(e) + ExceptionUtils.getMessage(e));
            // The static MoIDPMetadata fields left by the parse attempt select the message. If
            // neither an entity ID nor signing certificates were found, the XML is reported as
            // unparsable; otherwise a certificate text without any signing certificates, a missing
            // certificate and a blank entity ID each map to their own message.
            if ((MoIDPMetadata.entityId != null && !StringUtils.isBlank(MoIDPMetadata.entityId))
                    || (MoIDPMetadata.signingCertificates != null && !MoIDPMetadata.signingCertificates.isEmpty())) {
                if (StringUtils.isNotEmpty(MoIDPMetadata.certificate) && MoIDPMetadata.signingCertificates.isEmpty()) {
                    errorMessage.add("Invalid IdP Signing Certificate.");
                }else if(StringUtils.isEmpty(MoIDPMetadata.certificate)) {
                    errorMessage.add("IdP Signing Certificate cannot be left blank.");
                }else if(StringUtils.isBlank(MoIDPMetadata.entityId)){
                    errorMessage.add("Idp Entity-Id cannot be left blank.");
                }
            }else{
                errorMessage.add("Invalid IDP Metadata provided. Could not parse metadata. Check the XML file format.");
            }
        }
    }

    /**
     * This function will validate parameters and save fetch metadata url in the plugin.
     *
     * @param idpID
     * @param idpName
     * @param metadataUrlString
     * @param refreshMetadata
     * @param refreshInterval
     * @param customRefreshInterval
     * @param customRefreshIntervalUnit
     * @param metadataOption
     * @throws Exception
     */
    private void handleFetchMetadata(String idpID, String idpName, String metadataUrlString, Boolean refreshMetadata, String refreshInterval, Integer customRefreshInterval, String customRefreshIntervalUnit,String metadataOption) throws Exception {
        LOGGER.debug("handleFetchMetadata called");

        try {
            // A blank URL only adds an error message; nothing is fetched or saved.
            if(StringUtils.isBlank(metadataUrlString)) {
                errorMessage.add("metadata URL is empty");
            }else{
            	
            	 // Both the raw input and the expanded URL go to fetchMetadata, so the stored
            	 // record can keep what the admin typed alongside the address actually fetched.
            	 String metadataUrl = getIdpMetadataUrl(metadataUrlString,metadataOption);
                 MoPluginHandler.fetchMetadata(idpID, idpName, metadataUrlString, metadataUrl, refreshMetadata, refreshInterval, customRefreshInterval, customRefreshIntervalUnit, metadataOption);
                 message ="SAML Settings Updated.";
            }

        } catch (MoPluginException e) {
            String error = "";
            // METADATA_PARSE is the only code that yields the parse message; every other error
            // code is reported as a connection failure. Exceptions that are not a
            // MoPluginException propagate to the catch in doPost.
            if (e.getErrorCode() == MoPluginException.PluginErrorCode.METADATA_PARSE) {
                error = "An error occured while parsing metadata.";
            } else {
                error = "Connection to Metadata URL failed. Download the metadata file and upload it using Upload Metadata option.";
            }
            errorMessage.add(error);
        }
    }

    /**
     * This method is used to validate idp name.
     *
     * @param idpName
     * @return
     * @throws IOException
     */
    public Boolean validateIdpName(String idpName) throws IOException {
        // As with validateAddIdpConfiguration, true means the check failed, not that the name is
        // valid.
        Boolean error = false;
        if (StringUtils.isBlank(idpName)) {
            error = true;
            errorMessage.add("IDP Name cannot be left blank.");
        }
        return error;
    }

    /**
     * This function is called from doPost() method.
     * This method will validate idp parameter like: Idp name is provided or not,
     * Entity id is provided or not,certificates are valid or not.
     *
     * @param idpName
     * @param idpEntityId
     * @param ssoUrl
     * @param sloUrl
     * @param x509Certificate
     * @param x509AllCertificates
     * @param response
     * @param ssoBindingType
     * @param sloBindingType
     * @param authnContextClass
     * @param otherAuthnContextClass
     * @param relayState
     * @return - it checks for error occured
     * @throws IOException
     */
    public Boolean validateAddIdpConfiguration(String idpName, String idpEntityId, String ssoUrl, String sloUrl, String x509Certificate, List<String> x509AllCertificates, final HttpServletResponse response, String ssoBindingType, String sloBindingType, String authnContextClass, String otherAuthnContextClass, String relayState) throws IOException {
        LOGGER.debug("Validating SP Configuration Data.");
        // Starts as no error; each failed check sets it to true and adds a message, and no check
        // returns early.
        Boolean error = false;

        if (StringUtils.isBlank(idpName)) {
            error = true;
            errorMessage.add("IDP Name cannot be left blank.");
        }
        if (StringUtils.isBlank(ssoUrl)) {
            error = true;
            errorMessage.add("Single Sign-on URL cannot be left blank.");
        }else {
            try{
                // new URL checks only syntax and a known protocol; no connection is made.
                new URL(ssoUrl);
            }catch (MalformedURLException e){
                errorMessage.add("Invalid Single Sign-on URL.");
                error = true;
            }
        }

        // The single logout URL is optional, and it is checked only when present.
        if(StringUtils.isNotBlank(sloUrl)){
            try{
                new URL(sloUrl);
            }catch (MalformedURLException e){
                errorMessage.add("Invalid Single Logout URL.");
                error = true;
            }
        }

        if(StringUtils.isBlank(idpEntityId)) {
            errorMessage.add("Idp Entity-Id cannot be left blank.");
            error = true;
        }

        // A single certificate gets a message without a number. With several, each invalid one is
        // reported by its 1-based position; for example, a valid first and invalid second
        // certificate gives Invalid IdP Signing Certificate 2. An empty list falls back to
        // checking the first raw x509Certificate value.
        if(!x509AllCertificates.isEmpty()) {
            if(x509AllCertificates.size() == 1) {
                if(StringUtils.isBlank(x509AllCertificates.get(0))) {                   
                    errorMessage.add("IdP Signing Certificate cannot be left blank.");
                    error = true;
                } else if (!MoSAMLUtils.isValidCertificate(x509AllCertificates.get(0))) {
                    errorMessage.add("Invalid IdP Signing Certificate.");
                    error = true;
                } 
            } else {
                int count = 1;
                for(String certificate : x509AllCertificates) {
                    if (!MoSAMLUtils.isValidCertificate(certificate) && !StringUtils.isBlank(certificate)) {
                        errorMessage.add("Invalid IdP Signing Certificate " + count + "");
                        error = true;
                    }
                    ++count;
                }
            }
        } else if (StringUtils.isBlank(x509Certificate)) {
            errorMessage.add("IdP Signing Certificate cannot be left blank.");
            error = true;
        } else if(!MoSAMLUtils.isValidCertificate(x509Certificate)) {
            errorMessage.add("Invalid IdP Signing Certificate.");
            error = true;
        }

        // Choosing Others in the authentication context list makes the custom class text
        // mandatory.
        if(StringUtils.equals(authnContextClass, "Others") && StringUtils.isBlank(otherAuthnContextClass)) {
            errorMessage.add("Authentication Context Class cannot be left blank.");
            error = true;
        }
        // relayState arrives here already sanitized by MoSAMLUtils.sanitizeText in doPost, and any
        // non-blank value must parse as a URL.
        if(StringUtils.isNotBlank(relayState)) {
            try {
                new URL(relayState);
            } catch (MalformedURLException e) {
                errorMessage.add("Invalid Relay State URL.");
                error = true;
            }
        }
        return error;
    }

    /**
     * This function is used to populate all values and send it to vm file for display in the plugin.
     *
     * @return - Entire data will be returned in the map object.
     */
    private HashMap<String, Object> initializeSAMLConfig() {
        HashMap<String, Object> context = new HashMap<>();
        // A null result for idpID means nothing is stored under that ID, so an empty form is built
        // instead.
        MoIDPConfig idpConfig = MoPluginHandler.constructIdpConfigObject(idpID);
        if (idpConfig == null) {
           return initializeNewForm();
        }else{
            context.put("isLicenseDefined", settings.isLicenseDefine());
            context.put("useDomainMapping", settings.getUseDomainMapping());
            context.put("isDefaultLoginDisabled", settings.getDefaultLoginDisabled());
            context.put("idpListSize", settings.getIdPList().size());
            context.put("isCertificateExpired", settings.getIsCertificateExpired());
            context.put("contextpath", settings.getBaseUrl());
            context.put("message", message);
            context.put("errorMessage","");
            context.put("expireOn", settings.getSPCertExpireOn());
            // The assertion consumer URL carries the IdP ID as a query parameter, so a new form
            // already shows the URL for its generated UUID.
            context.put("acsUrl", settings.getLoginServletUrl() + "?idp=" + idpID);
            context.put("idpList", settings.getIdPList());

            //metadata
            context.put("idpID", StringUtils.defaultIfBlank(idpConfig.getId(), ""));
            context.put("idpName", StringUtils.defaultIfBlank(idpConfig.getIdpName(), ""));
            context.put("idpEntityId", StringUtils.defaultIfBlank(idpConfig.getIdpEntityId(), ""));
            // signedRequest defaults to true when unset, while signing receives the raw stored
            // value, which can be null.
            context.put("signedRequest", BooleanUtils.toBooleanDefaultIfNull(idpConfig.getSignedRequest(), true));
            context.put("signing", idpConfig.getSignedRequest());
            context.put("ssoBindingType", StringUtils.defaultIfBlank(idpConfig.getSsoBindingType(), ""));
            context.put("ssoUrl", StringUtils.defaultIfBlank(idpConfig.getSsoUrl(), ""));
            context.put("sloBindingType", StringUtils.defaultIfBlank(idpConfig.getSloBindingType(), ""));
            context.put("sloUrl", StringUtils.defaultIfBlank(idpConfig.getSloUrl(), ""));
            context.put("x509Certificate", StringUtils.defaultIfBlank(idpConfig.getX509Certificate(), ""));
            context.put("certificates", idpConfig.getCertificates());
            context.put("refreshMetadata", BooleanUtils.toBooleanDefaultIfNull(idpConfig.getRefreshMetadata(), false));
            // Stored values take precedence; the defaults are an hourly refresh, or a custom
            // refresh of 60 minutes.
            context.put("refreshInterval", StringUtils.defaultIfBlank(idpConfig.getRefreshInterval(), "hourly"));
            context.put("customRefreshIntervalUnit", StringUtils.defaultIfBlank(idpConfig.getCustomRefreshIntervalUnit(), "minutes"));
            context.put("customRefreshInterval", (idpConfig.getCustomRefreshInterval() != null ? idpConfig.getCustomRefreshInterval().intValue() : 60));
            context.put("metadataUrl", StringUtils.defaultIfBlank(idpConfig.getIdpMetadataUrl(), ""));
            context.put("spBaseUrl", settings.getSpBaseUrl());
            context.put("metadataOption", StringUtils.defaultIfBlank(idpConfig.getMetadataOption(), ""));
            ArrayList<String> metadataOptions = getMetadataOptions();
            context.put("metadataOptions", metadataOptions);

            //advanced
            context.put("nameIdFormat", StringUtils.defaultIfBlank(idpConfig.getNameIdFormat(),"urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified"));
            context.put("nameIdFormats", getNameIdFormats());
            context.put("authnContextClasses", getAuthnContextClasses());
            context.put("authnContextClass", StringUtils.defaultIfBlank(idpConfig.getAuthnContextClass(), "None"));
            context.put("otherAuthnContextClass", StringUtils.defaultIfBlank(idpConfig.getOtherAuthnContextClass(), ""));
            // true here and false in initializeNewForm, which tells the template whether an
            // existing IdP is being edited.
            context.put("shouldContainsAddIdp", true);
            context.put("displayAddButton", displayAddButton);
            context.put("relayState", idpConfig.getRelayState());
            context.put("relayStateRedirectionType", idpConfig.getRelayStateRedirectionType());
            return context;
        }
    }

    /**
     * Builds the context for an IdP with nothing stored: empty fields, HTTP-Redirect bindings, a
     * signed request, the unspecified NameID format and forced relay state redirection. Unlike
     * initializeSAMLConfig, it puts no idpID key into the context.
     */
    private HashMap<String, Object> initializeNewForm(){
        HashMap<String, Object> context = new HashMap<>();

        context.put("isLicenseDefined", settings.isLicenseDefine());
        context.put("useDomainMapping", settings.getUseDomainMapping());
        context.put("isDefaultLoginDisabled", settings.getDefaultLoginDisabled());
        context.put("idpListSize", settings.getIdPList().size());
        context.put("isCertificateExpired", settings.getIsCertificateExpired());
        context.put("message", message);
        context.put("errorMessage","");
        context.put("expireOn", settings.getSPCertExpireOn());
        context.put("contextpath", settings.getBaseUrl());
        context.put("idpList", settings.getIdPList());
        context.put("acsUrl", settings.getLoginServletUrl() + "?idp=" + idpID);

        //metadata
        context.put("idpName", "");
        context.put("idpEntityId", "");
        context.put("signedRequest", true);
        // For a new IdP, signing comes from the global settings instead of a per-IdP value.
        context.put("signing", settings.getSigning());
        context.put("ssoBindingType", "HttpRedirect");
        context.put("ssoUrl", "");
        context.put("sloBindingType", "HttpRedirect");
        context.put("sloUrl", "");
        context.put("x509Certificate", "");
        context.put("refreshMetadata", false);
        context.put("refreshInterval", "hourly");
        context.put("customRefreshIntervalUnit", "minutes");
        context.put("customRefreshInterval", 60);
        context.put("metadataUrl", "");
        context.put("metadataOption", "");
        ArrayList<String> metadataOptions = getMetadataOptions();
        context.put("metadataOptions", metadataOptions);

        //advanced
        context.put("nameIdFormat", "urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified");
        context.put("nameIdFormats", getNameIdFormats());
        context.put("authnContextClasses", getAuthnContextClasses());
        context.put("authnContextClass", "None");
        context.put("otherAuthnContextClass", "");
        context.put("shouldContainsAddIdp", false);
        context.put("displayAddButton", displayAddButton);
        //Sso Configuration
        context.put("relayState", "");
        context.put("relayStateRedirectionType", "forceRedirect");
        return context;
    }

    /**
     *
     * @return list of metadata options available for users to choose.
     */
    public ArrayList<String> getMetadataOptions() {
        // After sorting, the order is ADFS, Azure AD, Google G Suite, Okta, OneLogin, because
        // String ordering compares characters, so D comes before z and k comes before n.
        ArrayList<String> idp = new ArrayList<String>();
        idp.add("ADFS");
        idp.add("Azure AD");
        idp.add("Okta");
        idp.add("OneLogin");
        idp.add("Google G Suite");
        Collections.sort(idp);
        metadataOptions = idp;
        return metadataOptions;
    }

    /**
     *
     * @return list of nameId format available for users to choose.
     */
    public ArrayList<String> getNameIdFormats() {
        // The first entry is the default NameID format that both form builders use.
        ArrayList<String> formats = new ArrayList<String>();
        formats.add("urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified");
        formats.add("urn:oasis:names:tc:SAML:1.1:nameid-format:emailAddress");
        formats.add("urn:oasis:names:tc:SAML:2.0:nameid-format:persistent");
        formats.add("urn:oasis:names:tc:SAML:2.0:nameid-format:transient");
        return formats;
    }

    /**
     *
     * @return list of authenticationContextClasses available for users to choose.
     */
    public ArrayList<String> getAuthnContextClasses() {
        // None and Others are UI choices rather than SAML URIs; Others makes
        // validateAddIdpConfiguration require otherAuthnContextClass.
        ArrayList<String> classes = new ArrayList<String>();
        classes.add("None");
        classes.add("urn:oasis:names:tc:SAML:2.0:ac:classes:PasswordProtectedTransport");
        classes.add("urn:oasis:names:tc:SAML:2.0:ac:classes:unspecified");
        classes.add("urn:oasis:names:tc:SAML:2.0:ac:classes:password");
        classes.add("Others");
        return classes;
    }

    /**
     * Builds the URI of the current request, including its query string.
     *
     * @param request - servlet request
     * @return -  URI
     */
    private URI getUri(final HttpServletRequest request) {
        // getRequestURL returns a new buffer each call, so appending the query string does not
        // change the request.
        StringBuffer builder = request.getRequestURL();
        if (request.getQueryString() != null) {
            builder.append("?");
            builder.append(request.getQueryString());
        }
        // URI.create throws IllegalArgumentException if the URL contains characters that are
        // illegal in a URI.
        return URI.create(builder.toString());
    }

    /**
     * This method is used to generate IDP URL if IDP option is selected.
     *
     * @param input - URL or domain name of the IdP
     * @param metadataOption - Name of the IdP
     * @return - Metadata URL of the IdP
     */
    private String getIdpMetadataUrl(String input, String metadataOption) {
        LOGGER.debug("Getting IdP Metadata URL for IdP");
        String getIdpMetadataUrl = "";

        if(input.contains("https://") || input.contains("http://")) {
            metadataOption = "fromUrl";
        }

        switch (metadataOption) {
            case "ADFS":
                getIdpMetadataUrl = "https://" + input + "/federationmetadata/2007-06/federationmetadata.xml";
                break;
            case "Azure AD":
                getIdpMetadataUrl = "https://login.microsoftonline.com/" + input + "/FederationMetadata/2007-06/FederationMetadata.xml";
                break;
            default:
                getIdpMetadataUrl = input;
        }
        return getIdpMetadataUrl;
    }

    /**
     * These accessors expose the per-instance state, while the request handlers read and write the
     * fields directly.
     */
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

    public String getMetadataOption() {
        return metadataOption;
    }

    public void setMetadataOption(String metadataOption) {
        this.metadataOption = metadataOption;
    }

    public Boolean getShouldContainsAddIdp() {
        return shouldContainsAddIdp;
    }

    public void setShouldContainsAddIdp(Boolean shouldContainsAddIdp) {
        this.shouldContainsAddIdp = shouldContainsAddIdp;
    }

    public Boolean getDisplayAddButton() {
        return displayAddButton;
    }

    public void setDisplayAddButton(Boolean displayAddButton) {
        this.displayAddButton = displayAddButton;
    }
}
