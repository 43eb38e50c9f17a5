/*
 * Runs Confluence's multi-step SAML quick setup wizard: execute checks the license and XSRF token,
 * runs doValidate, then handles the single step whose flag is set, saving its data through
 * MoPluginHandler and storing a per-IdP page marker. The page to show is shared through
 * MoSAMLSettings: the step blocks write it and initialiseSAMLConfig reads it back into pageNumber
 * before every INPUT result. initialiseSAMLConfig also fills the form from the stored IdP
 * configuration or, for a new IdP, from global settings. The IdP being set up is found from a
 * request parameter, a quick-setup cookie set on the first save, or the first known IdP. Extra
 * wizard options live as additional keys in each IdP's JSON config, read and written by two small
 * helpers.
 */
package com.lanvirio.sso.saml.confluence.action;

import com.atlassian.annotations.security.XsrfProtectionExcluded;
import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.core.filters.ServletContextThreadLocal;
import com.atlassian.json.jsonorg.JSONObject;
import com.atlassian.plugin.PluginException;
import com.atlassian.xwork.FileUploadUtils;
import com.atlassian.xwork.HttpMethod;
import com.atlassian.xwork.PermittedMethods;
import com.atlassian.xwork.SimpleXsrfTokenGenerator;
import com.atlassian.xwork.XsrfTokenGenerator;
import com.lanvirio.sso.saml.MoPluginException;
import com.lanvirio.sso.saml.confluence.MoConstants;
import com.lanvirio.sso.saml.confluence.MoPluginHandler;
import com.lanvirio.sso.saml.confluence.MoSAMLSettings;
import com.lanvirio.sso.saml.confluence.MoSAMLUserManager;
import com.lanvirio.sso.saml.dto.MoIDPConfig;
import com.lanvirio.sso.saml.dto.MoIDPMetadata;
import com.lanvirio.sso.saml.utils.MoHttpUtils;
import com.lanvirio.sso.saml.utils.MoSAMLUtils;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.struts2.interceptor.parameter.StrutsParameter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Holds the state of one request. Struts binds submitted parameters onto these fields through the
 * annotated setters, execute acts on them, and the page reads them back through the getters.
 * Lasting state lives elsewhere: the page number and IdP configs in MoSAMLSettings, and the IdP
 * under setup in a quick-setup cookie.
 */
public class MoFlowDrivenSetupAction extends ConfluenceActionSupport {
    private static final Logger LOGGER = LoggerFactory.getLogger(MoFlowDrivenSetupAction.class);

    // ! MoPluginHandler - for calling plugin handler operations from java
    private MoPluginHandler moPluginHandler;

    // ! This is the page number of the SAML Config page shown to the user currently.
    private String pageNumber;
    private String setupGuideLink;
    /**
     * Starts FALSE and becomes TRUE when any doValidate check fails. Every step block in execute
     * requires it to be false, so one failed check stops all saving for that request.
     */
    private Boolean error = Boolean.FALSE;

    /**
     * Guide link for the IdP. For a known IdP it is read from the idpGuide quick-setup key; for a
     * new one it is looked up in the handler's guide map by the idp parameter.
     */
    private String idpGuide;
    private String videoGuide;

    /**
     * One of six step flags. isSetupStepSubmitted combines them, and the first true flag in
     * execute's else-if chain decides which step runs.
     */
    private Boolean spMetaDataSubmitted;

    // ! Checks if unlimited strength JCE is installed or not. If not, show the warning.
    private Boolean isJCEInstalled;

    // ! Getting the SP Certificate Info
    private Map<String, String> certificateInfo;

    // ! Getting updated URL's
    private Boolean updatedUrls;
    private String updatedSpBaseUrl;
    private String updatedSpEntityId;

    private Boolean configureIdpSubmitted;
    /**
     * Set TRUE when an IdP configuration is loaded or a configure-IdP save starts. The metadata
     * handlers reset it to FALSE when fetching or parsing fails.
     */
    private Boolean foundIdpConfiguration = Boolean.FALSE;
    /**
     * Refreshed from settings.checkIfTestConfig for the current IdP after the next, user profile
     * and groups steps.
     */
    private Boolean testConfigPerformed = Boolean.FALSE;
    private Boolean configureIdpNextSubmitted;
    // ! metadata options are <fromurl, fromfile, manual>
    private String metadataOption;

    /**
     * The value "yes", compared case-insensitively, makes newIdpname the saved IdP name.
     * initialiseSAMLConfig sets it to "yes" when nothing is stored.
     */
    private String customIdpName;
    /**
     * Host, tenant or full URL of the IdP metadata. getIdpMetadataUrl turns it into the fetch URL
     * according to idpName.
     */
    private String inputUrl;
    /**
     * Taken from the idp request parameter. It picks the metadata URL pattern and the guide links,
     * while the name actually saved may be newIdpname instead.
     */
    private String idpName;
    private String newIdpname;
    /**
     * The IdP whose configuration each step reads and writes. It comes from the idpid parameter,
     * the quick-setup cookie, a new random UUID, or the first IdP in settings.
     */
    private String idpID;

    private String x509Certificate;
    /**
     * Certificates from the manual form. doValidate strips empty strings from it before checking,
     * and execute stores the remaining entries as the IdP's certificate list.
     */
    private String[] x509AllCertificates;
    /**
     * Working list while doValidate filters certificates. After initialiseSAMLConfig it holds the
     * stored certificates of an existing IdP.
     */
    private List<String> certificates;
    private String idpEntityId;

    // ! Getting SSO servcie URL from admin
    private String ssoUrl;
    /**
     * Defaults to "HttpRedirect" both for a new IdP and for a stored IdP that has no binding
     * saved.
     */
    private String ssoBindingType;
    // Authentication Request can be signed or not
    private Boolean signedRequest;

    // ! user profile attributes
    private Boolean userProfileSubmitted;
    /**
     * Form value that may hold extra text after a space. The user profile step saves only the
     * first whitespace-separated token.
     */
    private String userNameAttribute;
    private String userEmailAttribute;
    private String fullNameAttribute;
    private String firstNameAttribute;
    private String lastNameAttribute;
    private String loginAttribute;
    private String loginUserCrowdAttributeMapping;
    private String nameOption;
    private Boolean useSeparateNameAttributes;
    private Boolean fallbackOptionEnabled;

    // ! user group mapping attributes
    private Boolean userGroupsSubmitted;
    /**
     * Only the first element is read, and it is treated as one comma-separated string of group
     * names.
     */
    private String[] defaultGroups;
    private String defaultGroup;
    /**
     * Display copy of the stored default groups, filled by initialiseSAMLConfig.
     */
    private List<String> defaultGroupsList;
    /**
     * Passed unchanged to saveRoleMapping together with the default groups.
     */
    private String enableDefaultGroupsFor;

    // ! test configuration
    private Boolean testConfigSubmitted;
    /**
     * Attribute names and values from a performed test, loaded by initialiseTestConfig.
     */
    private Map<String, List<String>> attributesMap;
    private String displaySamlResponse;
    private String displaySamlRequest;

    // ! Confluence
    private String atl_token;

    // ! MoSAMLSettings
    private MoSAMLSettings settings;
    private MoSAMLUserManager moSAMLUserManager;
    private Collection<String> successMessages;
    private Collection<String> errorMessages;


    @Autowired
    public MoFlowDrivenSetupAction(final MoSAMLSettings settings, final MoSAMLUserManager samlUserManager, final MoPluginHandler moPluginHandler) {
        this.settings = settings;
        this.moSAMLUserManager = samlUserManager;
        this.moPluginHandler = moPluginHandler;
    }

    /**
     * Checks only the step whose flag is set, in the same order of priority as execute. Failures
     * become action errors and set the error flag; nothing is returned. execute calls this after
     * the XSRF check and skips all saving when error is true. The configure-next step has no
     * branch here, so validation never rejects it.
     */
    public void doValidate() {
        LOGGER.info("FlowDrivenSetup Action doValidate called");

        // ! contains validations for Sp metadata
        if (BooleanUtils.toBoolean(this.spMetaDataSubmitted)) {
        	LOGGER.debug("Sp metadata validation");
        }
        // ! contains validations for configure IDP UI
        else if (BooleanUtils.toBoolean(this.configureIdpSubmitted)) {
        	LOGGER.debug("Configure IDP validation");
            // customIdpName is compared without regard to case, so "YES" also requires a new name.
            // A name made only of spaces counts as blank.
            if (org.apache.commons.lang3.StringUtils.equalsIgnoreCase(this.customIdpName, "yes") && org.apache.commons.lang3.StringUtils.isBlank(this.newIdpname)) {
                this.error = Boolean.TRUE;
                addActionError(getText("samlsso.error.config.metadata.custom.name.empty"));
            }
            if (StringUtils.isEmpty(this.metadataOption)) {
                this.error = Boolean.TRUE;
                addActionError(getText("samlsso.error.config.metadata.option.empty"));
            }
            // Only manual entry needs the SSO URL, entity ID and certificate checked here. The URL
            // and file options are checked when the metadata is fetched or parsed.
            if (StringUtils.isNotEmpty(this.metadataOption) && StringUtils.equalsIgnoreCase(this.metadataOption, "manual")) {
                if (StringUtils.isBlank(this.ssoUrl)) {
                    addActionError(getText("samlsso.error.config.ssourl.empty"));
                    this.error = true;
                } else {
                    try {
                        // The URL constructor only parses the string and needs a protocol it
                        // knows. No connection is made, so it does not check that the host can be
                        // reached.
                        new URL(this.ssoUrl);
                    } catch (MalformedURLException e) {
                        LOGGER.error("Invalid URL", e);
                        addActionError(getText("samlsso.error.config.ssourl.malformed"));
                        this.error = true;
                    }
                }
                if (org.apache.commons.lang3.StringUtils.isBlank(this.idpEntityId)) {
                    addActionError(getText("samlsso.error.config.idpentityid.empty"));
                    this.error = true;
                }

                // Removes empty strings so blank certificate inputs are ignored; for example ["A",
                // "", "B"] becomes ["A", "B"]. An array of only blanks becomes empty and falls
                // through to the check on the single x509Certificate field below.
                if (this.x509AllCertificates != null) {
                    this.certificates = new ArrayList<>(Arrays.asList(this.x509AllCertificates));
                    this.certificates.removeAll(Arrays.asList(""));
                    this.x509AllCertificates = this.certificates.toArray(new String[0]);
                }
                if (this.x509AllCertificates != null) {
                    this.certificates = new ArrayList<>(Arrays.asList(this.x509AllCertificates));
                    this.certificates.removeAll(Arrays.asList(""));
                    this.x509AllCertificates = this.certificates.toArray(new String[0]);
                }

                // With one entry left, that entry must be a valid public certificate. With
                // several, each non-blank invalid entry is reported by its 1-based position.
                if (this.x509AllCertificates != null && this.x509AllCertificates.length > 0) {
                    if (x509AllCertificates.length == 1) {
                        if (org.apache.commons.lang.StringUtils.isBlank(this.x509AllCertificates[0])) {
                            addActionError(getText("samlsso.error.config.certificate.empty"));
                            this.error = true;
                        } else if (!MoSAMLUtils.isValidPublicCertificate(this.x509AllCertificates[0])) {
                            addActionError(getText("samlsso.error.config.certificate.invalid"));
                            this.error = true;
                        }
                    } else {
                        for (String certificate : this.x509AllCertificates) {
                            if (!MoSAMLUtils.isValidPublicCertificate(certificate) && !org.apache.commons.lang.StringUtils.isBlank(certificate)) {
                                // indexOf returns the first equal entry, so ["A", "bad"] gives
                                // "Invalid Signing Certificate 2". A duplicated invalid value
                                // reports the position of its first copy each time.
                                this.addActionError("Invalid Signing Certificate " + (Arrays.asList(this.x509AllCertificates).indexOf(certificate) + 1));
                                this.error = true;
                            }
                        }
                    }
                } else {
                    // Reached when no list was submitted or the list held only empty strings, so
                    // the single certificate field becomes required.
                    if (org.apache.commons.lang.StringUtils.isBlank(this.x509Certificate)) {
                        addActionError(getText("samlsso.error.config.certificate.empty"));
                        this.error = true;
                    } else if (!MoSAMLUtils.isValidPublicCertificate(this.x509Certificate)) {
                        addActionError(getText("samlsso.error.config.certificate.invalid"));
                        this.error = true;
                    }
                }
            }
        }
        // ! contains validations for User Profile UI
        else if (BooleanUtils.toBoolean(this.userProfileSubmitted)) {
        	LOGGER.debug("User Profile validation");
            // Both attributes are required. The token split in execute's user profile step relies
            // on this check having passed.
            if (StringUtils.isBlank(this.userNameAttribute) || StringUtils.isBlank(this.userEmailAttribute)) {
                addActionError("Username and email attributes cannot be empty.");
                this.error = true;
            }
        }
        // ! contains validations for User Groups UI 
        else if (BooleanUtils.toBoolean(this.userGroupsSubmitted)) {
        	LOGGER.debug("User Groups validation");

            // Only a submitted but empty array fails. A null array, meaning the field was absent,
            // passes, and the single defaultGroup is not checked.
            if (this.defaultGroups != null && this.defaultGroups.length <= 0) {
                LOGGER.error("Default group is blank. Please select atleast one default group.");
                addActionError(getText("samlsso.error.config.defaultgroup.empty"));
                this.error = true;
            }
        }
        // ! contains validations for Test configuration UI
        else if (BooleanUtils.toBoolean(this.testConfigSubmitted)) {
        	LOGGER.debug("Test Configuration validation");
        }
        // Reloads the form data so the page can be shown again with the errors. execute then finds
        // error set and skips every save block.
        if (BooleanUtils.toBoolean(this.error)) {
            this.initialiseSAMLConfig(getCurrentRequest());
        }

    }

    /**
     * Handles every wizard request and returns INPUT to re-render the wizard, except "invalid"
     * when the license check fails. The framework's XSRF check is excluded and replaced by a
     * manual one that applies only when a step flag is set, so a plain page load needs no token.
     * The order is: token, then doValidate, then page-number recovery from idpid, then at most one
     * step block, then initialiseSAMLConfig.
     */
    @XsrfProtectionExcluded
    @PermittedMethods({HttpMethod.GET, HttpMethod.POST})
    public String execute() throws Exception {
        try {
        	LOGGER.info("FlowDrivenSetup Action doExecute called");

            // ! Generate XSRF Token for page
            XsrfTokenGenerator tokenGenerator = new SimpleXsrfTokenGenerator();
            // Stored in atl_token so the page can include it and the next submission can send it
            // back.
            this.atl_token = tokenGenerator.generateToken(this.getCurrentRequest());

            // ! Check For Valid License Before Making Any Configuration Change.
            if (!settings.isLicenseValid()) {
                LOGGER.error("No valid license found");
                return "invalid";
            }

            // ! Any submitted setup step must carry the XSRF token of the page.
            if (isSetupStepSubmitted()) {
                final HttpServletRequest tokenRequest = getCurrentRequest();
                // The token is read from the request parameter named by the generator. On failure
                // the page is re-rendered with an error, and neither doValidate nor any save runs.
                if (!tokenGenerator.validateToken(tokenRequest, tokenRequest.getParameter(tokenGenerator.getXsrfTokenName()))) {
                    LOGGER.error("Missing or invalid XSRF token for quick setup submission");
                    this.addActionError("Your session has expired or the request could not be verified. Please reload the page and try again.");
                    this.initialiseSAMLConfig(tokenRequest);
                    return INPUT;
                }
            }

            final HttpServletRequest request = getCurrentRequest();
            final HttpServletResponse response = ServletContextThreadLocal.getResponse();
            // Runs only after the token check, so a submission that fails verification is never
            // validated. The error flag it sets gates every step block below.
            this.doValidate();

            // ! set the page number to redirect user to correct page
            if (StringUtils.isNotEmpty(request.getParameter("idpid"))) {
                this.idpID = request.getParameter("idpid");
                String lastPageSubmitted = getIdpQuickSetupOptions(idpID, "pageNumber");
                // The stored step is one behind the page to reopen: user profile stores 3 and sets
                // page 4, and groups store 4 and set page 5, so the default case adds 1. An IdP
                // with no stored step yields an empty string here and keeps the current page
                // number.
                if (StringUtils.isNotEmpty(lastPageSubmitted)) {
                // A stored value that is not a number makes parseInt throw, and execute's last
                // catch reports the generic save error.
                int lastPageNumber = Integer.parseInt(lastPageSubmitted);
                // case1 clicking on configure IdP button from setup guide
                if (lastPageNumber == 2 && settings.checkIfTestConfig(idpID) == false) {
                    settings.setPageNumber(Integer.toString(lastPageNumber));
                }
                // case2 clicking on continue button within configure IdP option
                else if (lastPageNumber == 2 && settings.checkIfTestConfig(idpID) == true && !StringUtils.isEmpty(getIdpQuickSetupOptions(idpID, "attributeMappingSubmitted"))) {
                	LOGGER.debug("case 2");
                    settings.setPageNumber(Integer.toString(lastPageNumber + 2));
                }
                // other cases
                else {
                	LOGGER.debug("case 3");
                    settings.setPageNumber(Integer.toString(lastPageNumber + 1));
                }
                }
            }

            // ! This block checks for operations when the SP Metadata UI is submitted.
            if (BooleanUtils.toBoolean(this.spMetaDataSubmitted) && !this.error) {
                this.settings.setPageNumber("2");
                LOGGER.debug("Sp metadata submitted");
            }
            // ! This block handles the operations when the configure IDP UI is submitted.
            else if (BooleanUtils.toBoolean(this.configureIdpSubmitted) && !this.error) {
            	LOGGER.debug("Configure IDP submitted : Save");

                // Set before the metadata is fetched or parsed. The handlers reset it to FALSE
                // when that fails.
                this.foundIdpConfiguration = Boolean.TRUE;
                this.idpName = request.getParameter("idp");
                String actualIDPName = this.idpName;
                // Without an idpId parameter this is a new IdP. A random UUID becomes its ID and
                // is written to the quick-setup cookie, which initialiseSAMLConfig reads on later
                // requests. Every later step therefore targets the same IdP until the groups step
                // clears the cookie.
                if (StringUtils.isEmpty(request.getParameter("idpId"))) {
                    this.idpID = UUID.randomUUID().toString();
                    LOGGER.debug("New IDP ID generated : " + this.idpID + ". Creating a cookie for the same.");
                    Cookie quickSetupIdpID = MoHttpUtils.createCookie(request.getRequestURL().toString(), MoConstants.MoPluginConstants.QUICKSETUP_IDP.getKey(), this.idpID, true, settings.getRememberMeCookieEnabled());
                    MoHttpUtils.addCookie(response, quickSetupIdpID);
                }

                if (!BooleanUtils.toBoolean(this.error)) {
                    String finalIdpname = new String();
                    // With customIdpName "yes" the typed name is saved; otherwise the name chosen
                    // from the list is used.
                    if (org.apache.commons.lang3.StringUtils.equalsIgnoreCase(this.customIdpName, "yes")) {
                        finalIdpname = this.newIdpname;
                    } else {
                        finalIdpname = this.idpName;
                    }

                    LOGGER.debug("final IDP name : " + finalIdpname);
                    LOGGER.debug("metadataOption : " + this.metadataOption);

                    // ! case when choosing Import metadata from URL
                    if (StringUtils.equalsIgnoreCase(this.metadataOption, "fromUrl")) {
                        // ADFS and Azure AD store their own name as the metadata option and use
                        // their own URL patterns; every other IdP stores the metadataOption value.
                        // A null idp parameter makes this switch throw NullPointerException, which
                        // execute's last catch reports as the generic error. If fetching throws,
                        // control leaves this block, so the quick-setup options and page marker
                        // below are not stored.
                        switch (this.idpName) {
                            case "ADFS":
                                this.moPluginHandler.saveMetadataOption(this.idpID, "ADFS");
                                this.handleFetchMetadata("ADFS", finalIdpname);
                                break;
                            case "Azure AD":
                                this.moPluginHandler.saveMetadataOption(this.idpID, "Azure AD");
                                this.handleFetchMetadata("Azure AD", finalIdpname);
                                break;
                            default:
                                this.moPluginHandler.saveMetadataOption(this.idpID, this.metadataOption);
                                this.handleFetchMetadata(this.metadataOption, finalIdpname);
                                break;
                        }
                    }
                    // ! case when choosing Import metadata from File
                    else if (org.apache.commons.lang3.StringUtils.equalsIgnoreCase(this.metadataOption, "fromFile")) {
                        // handleUploadMetadata turns upload failures into action errors instead of
                        // throwing them, so the quick-setup options below are still stored after a
                        // failed upload.
                        this.moPluginHandler.saveMetadataOption(this.idpID, this.metadataOption);
                        this.handleUploadMetadata(finalIdpname);
                    }
                    // ! case when choosing enable Metadata Manually
                    else if (org.apache.commons.lang3.StringUtils.equalsIgnoreCase(this.metadataOption, "manual")) {
                        // Starts with the single certificate, but a submitted list replaces it
                        // entirely. Nulls and empty strings are dropped, and when the single field
                        // is blank the first list entry becomes the primary certificate. Example:
                        // x509Certificate "" and list ["A", "B"] store the list ["A", "B"] with
                        // primary "A".
                        List<String> x509allcertificates = new ArrayList<>();
                        if (this.x509Certificate != null) {
                            x509allcertificates.add(org.apache.commons.lang3.StringUtils.trim(this.x509Certificate));
                        }
                        if (this.x509AllCertificates != null) {
                            x509allcertificates = new ArrayList<>(Arrays.asList(this.x509AllCertificates));
                            x509allcertificates.removeAll(Arrays.asList(null, ""));
                            if (org.apache.commons.lang3.StringUtils.isBlank(this.x509Certificate)) {
                                this.x509Certificate = x509allcertificates.get(0);
                            }
                        }
						moPluginHandler.saveIdPConfiguration(this.idpID, org.apache.commons.lang3.StringUtils.trim(finalIdpname), org.apache.commons.lang3.StringUtils.trim(this.idpEntityId), this.ssoBindingType, org.apache.commons.lang3.StringUtils.trim(this.ssoUrl), "", "", "", x509allcertificates, org.apache.commons.lang3.StringUtils.trim(this.x509Certificate), this.signedRequest, "", "", "", Boolean.TRUE);
                    }
                    // ! this block stores required info and redirects to next page.
                    saveIdpQuickSetupOptions(this.idpID, "idpGuide", moPluginHandler.getIdpGuides().get(actualIDPName));
                    saveIdpQuickSetupOptions(this.idpID, "actualIdpName", actualIDPName);
                    saveIdpQuickSetupOptions(this.idpID, "customIdpName", customIdpName);
                    saveIdpQuickSetupOptions(this.idpID, "metadataOption", this.metadataOption);
                }
                // Stores step 2 for this IdP. The page-number recovery above turns it into page 2,
                // 3 or 4 on a later request, depending on test state.
                saveIdpQuickSetupOptions(this.idpID, "pageNumber", "2");
            } else if (BooleanUtils.toBoolean(this.configureIdpNextSubmitted) && !this.error) {
                // Moves the shared page to 3 without saving IdP data. The ID fallback below only
                // picks which IdP's test state and page marker are used.
                this.settings.setPageNumber("3");
                LOGGER.debug("Configure IDP submitted : Next");
                if(org.apache.commons.lang3.StringUtils.isBlank(this.idpID)) {
                    // When no IdP ID is bound and the IdP map is not empty, the first entry of
                    // getIdPList is used. Otherwise a fresh random ID is made.
                    if(!settings.getIdpMap().isEmpty()) {
                        this.idpID = settings.getIdPList().get(0);
                        LOGGER.debug("configure IDP final IDP ID : "+ this.idpID);
                    } else {
                        this.idpID = UUID.randomUUID().toString();
                    }
                }
                this.testConfigPerformed = settings.checkIfTestConfig(this.idpID);
                saveIdpQuickSetupOptions(this.idpID, "pageNumber", "2");
            }
            // ! This block handles the operations when the User Profile UI is submitted.
            else if (BooleanUtils.toBoolean(this.userProfileSubmitted) && !this.error) {
                this.settings.setPageNumber("4");
                LOGGER.debug("User Profile submitted");
                if(org.apache.commons.lang3.StringUtils.isBlank(this.idpID)) {
                    if(!settings.getIdpMap().isEmpty()) {
                        this.idpID = settings.getIdPList().get(0);
                        LOGGER.debug("user profile IdpID : "+ this.idpID);
                    } else {
                        this.idpID = UUID.randomUUID().toString();
                    }
                }
                // Keeps only the text before the first space; e.g. "mail value" gives "mail".
                // doValidate rejects a null or blank attribute, so split yields at least one
                // token.
                final String userNameAttr = org.apache.commons.lang3.StringUtils.split(this.userNameAttribute, " ")[0];
                final String userEmailAttr = org.apache.commons.lang3.StringUtils.split(this.userEmailAttribute, " ")[0];
                String userFullNameAttr = "";
                if (StringUtils.isNotEmpty(this.fullNameAttribute)) {
                    userFullNameAttr = org.apache.commons.lang3.StringUtils.split(this.fullNameAttribute, " ")[0];
                }
                String userFirstNameAttr = "";
                if (StringUtils.isNotEmpty(this.firstNameAttribute)) {
                    userFirstNameAttr = org.apache.commons.lang3.StringUtils.split(this.firstNameAttribute, " ")[0];
                }
                String userLastNameAttr = "";
                if (StringUtils.isNotEmpty(this.lastNameAttribute)) {
                    userLastNameAttr = org.apache.commons.lang3.StringUtils.split(this.lastNameAttribute, " ")[0];
                }
                // A "--Select--" choice is saved as "NameID" for username and email, and as an
                // empty string for the name attributes; for example, a username choice of
                // "--Select--" stores "NameID". The remaining flags, empty strings and maps are
                // literals, not form fields.
                this.moPluginHandler.saveAttributeMapping(this.idpID, this.setDefaulttoNameID(userNameAttr), this.setDefaulttoNameID(userEmailAttr), this.setDefaulttoEmpty(userFullNameAttr), this.useSeparateNameAttributes, this.setDefaulttoEmpty(userFirstNameAttr), this.setDefaulttoEmpty(userLastNameAttr), false, "", "", "", false, this.loginAttribute, new HashMap<>(), this.fallbackOptionEnabled, new HashMap<>());

                // Stores step 3, which the recovery logic turns into page 4 when this IdP is
                // reopened.
                this.saveIdpQuickSetupOptions(this.idpID, "pageNumber", "3");
                this.testConfigPerformed = this.settings.checkIfTestConfig(this.idpID);
            }
            // ! This block handles the operations when the User Group Mapping UI is submitted.
            else if (BooleanUtils.toBoolean(this.userGroupsSubmitted) && !this.error) {
            	this.settings.setPageNumber("5");
            	LOGGER.debug("User Groups submitted");
                if(org.apache.commons.lang3.StringUtils.isBlank(this.idpID)) {
                    if(!settings.getIdpMap().isEmpty()) {
                        this.idpID = settings.getIdPList().get(0);
                        LOGGER.debug("group mapping IdpID : "+ this.idpID);
                    } else {
                        this.idpID = UUID.randomUUID().toString();
                    }
                }
                // A single defaultGroup is used unless the defaultGroups array is present. In that
                // case the array's first element is split on commas instead, and split drops empty
                // tokens, so "users,,staff" gives ["users", "staff"].
                List<String> defaultGroupList = new ArrayList<>();
                if (this.defaultGroup != null) {
                    LOGGER.debug("single default group is -" + this.defaultGroup);
                    defaultGroupList.add(this.defaultGroup);
                }
                LOGGER.debug("Default Groups : "+this.defaultGroups);
                if (this.defaultGroups != null) {
                    LOGGER.debug("multiple default groups -" + this.defaultGroups.toString());
                    defaultGroupList = Arrays.asList(org.apache.commons.lang3.StringUtils.split(this.defaultGroups[0], ","));
                    defaultGroupList.removeAll(Arrays.asList(null, ""));
                }
                // Apart from the default group, the default-group list and their scope, every
                // argument is a literal.
                this.moPluginHandler.saveRoleMapping(this.idpID, "", "None", "", false, false, new HashMap<>(), this.defaultGroup, defaultGroupList, this.enableDefaultGroupsFor, false, new ArrayList<>(), true, true, false, "", "", "", false, "", Boolean.FALSE, Boolean.FALSE);
                // Loads any stored test results so page 5 can show them in the same response.
                this.initialiseTestConfig();
                this.saveIdpQuickSetupOptions(this.idpID, "pageNumber", "4");
				// Clears the quick-setup cookie after the last saving step, so a later visit no
				// longer resolves to this IdP through the cookie.
				if (MoHttpUtils.getCookie(request, MoConstants.MoPluginConstants.QUICKSETUP_IDP.getKey()) != null) {
					MoHttpUtils.clearCookie(request, response, MoConstants.MoPluginConstants.QUICKSETUP_IDP.getKey());
                }
            }
            // ! This block handles the operations when the Test Configuration UI is submitted.
            else if (BooleanUtils.toBoolean(this.testConfigSubmitted) && !this.error) {
                // The test step saves nothing here. Selecting this branch only keeps the other
                // steps from running.
                LOGGER.debug("Test Configuration submitted");
            }

            // Runs before the page is shown, so the form and pageNumber reflect what this request
            // just stored.
            this.initialiseSAMLConfig(request);

            return INPUT;

        } catch (MoPluginException e) {
            // Plugin exceptions, including those rethrown by handleFetchMetadata, show their own
            // message; any other exception shows a generic one. Each path re-initialises the form
            // and returns INPUT, so the wizard stays on screen.
            LOGGER.error("MoPluginException = ", e);
            this.addActionError(e.getMessage());
            this.initialiseSAMLConfig(getCurrentRequest());
            return INPUT;
        } catch (PluginException e) {
        	LOGGER.error("PluginException = ", e);
            this.addActionError(e.getMessage());
            this.initialiseSAMLConfig(getCurrentRequest());
            return INPUT;
        } catch (Exception e) {
            LOGGER.error("Exception  ", e);
            this.addActionError("An error occurred while saving your details. Please check logs for more info.");
            this.initialiseSAMLConfig(getCurrentRequest());
            return INPUT;
        }
    }

    // ! Loads the config settings.
    public void initialiseSAMLConfig(HttpServletRequest request) {
        // Fills the form fields: pageNumber from settings, the JCE flag, then either the stored
        // configuration of the current IdP or defaults for a new one. In both branches these
        // values overwrite the ones bound from the request, so a form re-shown after a validation
        // error displays stored or default values.
        LOGGER.debug("initialiseSAMLConfig for flow driven called");

        // ! Set page number
        this.pageNumber = this.settings.getPageNumber();

        // ! To check if JCE is installed.
        this.isJCEInstalled = this.isJCEEnable();

        // A quick-setup cookie, when present, overrides any idpID bound from a parameter or set
        // earlier in execute.
        if (MoHttpUtils.getCookie(request, MoConstants.MoPluginConstants.QUICKSETUP_IDP.getKey()) != null) {
        	LOGGER.debug("Getting IDP from cookie");
        	String idp = MoHttpUtils.getCookie(request, MoConstants.MoPluginConstants.QUICKSETUP_IDP.getKey()).getValue();
        	idpID = idp; 
        }

        // A non-null config means the IdP already has stored settings. Blank stored values fall
        // back to defaults: "NameID" for username and email, "username" for the login attribute,
        // "fromUrl" for the metadata option and "yes" for the custom-name choice.
        final MoIDPConfig idpConfig = moPluginHandler.constructIdpConfigObject(idpID);
        if (idpConfig != null) {
        	LOGGER.debug("IDconfig object found");
        	this.idpGuide = getIdpQuickSetupOptions(this.idpID, "idpGuide");
        	LOGGER.debug("IDPGuide link : "+this.idpGuide);
        	this.videoGuide = getIdpQuickSetupOptions(this.idpID, "videoGuide");
        	LOGGER.debug("Video guide new IDP: "+this.videoGuide);
            // ! getting the config data for existing IDP.
            this.ssoUrl = StringUtils.defaultIfBlank(idpConfig.getSsoUrl(),"");
            this.newIdpname = StringUtils.defaultIfBlank(idpConfig.getIdpName(),"");
            this.inputUrl = StringUtils.defaultIfBlank(idpConfig.getInputUrl(),"");
            this.idpEntityId = StringUtils.defaultIfBlank(idpConfig.getIdpEntityId(),"");
            this.certificates = idpConfig.getCertificates();
            this.x509Certificate = StringUtils.defaultIfBlank(idpConfig.getX509Certificate(),"");
            this.inputUrl = StringUtils.defaultIfBlank(idpConfig.getInputUrl(),"");
            this.userNameAttribute = StringUtils.defaultIfBlank(idpConfig.getUsernameAttr(),"NameID");
            this.userEmailAttribute = StringUtils.defaultIfBlank(idpConfig.getEmailAttr(), "NameID");
            this.loginAttribute = StringUtils.defaultIfBlank(idpConfig.getLoginUserAttribute(), "username");
            // Filled from the same stored login attribute as loginAttribute, with the same
            // default.
            this.loginUserCrowdAttributeMapping = StringUtils.defaultIfBlank(idpConfig.getLoginUserAttribute(), "username");
            this.fullNameAttribute = StringUtils.defaultIfBlank(idpConfig.getFullNameAttr(), "");
            this.firstNameAttribute = StringUtils.defaultIfBlank(idpConfig.getFirstNameAttribute(), "");
            this.lastNameAttribute = StringUtils.defaultIfBlank(idpConfig.getLastNameAttribute(), "");
            this.useSeparateNameAttributes = BooleanUtils.toBooleanDefaultIfNull(idpConfig.getUseSeparateNameAttribute(),Boolean.FALSE);
            // Null stored booleans get different defaults: separate name attributes fall back to
            // FALSE, while fallback and signed requests fall back to TRUE.
            this.fallbackOptionEnabled = BooleanUtils.toBooleanDefaultIfNull(idpConfig.getFallbackOptionEnabled(),Boolean.TRUE);
            this.metadataOption = StringUtils.defaultIfBlank(getIdpQuickSetupOptions(this.idpID,"metadataOption"),"fromUrl");
            this.customIdpName = StringUtils.defaultIfBlank(getIdpQuickSetupOptions(this.idpID,"customIdpName"),"yes");
            this.defaultGroup = idpConfig.getDefaultGroup();
            this.defaultGroupsList = idpConfig.getDefaultGroups();
            this.enableDefaultGroupsFor = idpConfig.getEnableDefaultGroupsFor();
            this.foundIdpConfiguration = Boolean.TRUE;
            this.ssoBindingType = StringUtils.defaultIfBlank(idpConfig.getSsoBindingType(), "HttpRedirect");
            this.signedRequest = BooleanUtils.toBooleanDefaultIfNull(idpConfig.getSignedRequest(), Boolean.TRUE);
        } else {
        	LOGGER.debug("New Idp");
            // ! for new idp
        	this.idpName  = request.getParameter("idp");
            this.newIdpname = "";
            if(org.apache.commons.lang3.StringUtils.equalsIgnoreCase(this.idpName, "G_Suite")){
                this.metadataOption = "fromFile";
            }else{
                this.metadataOption = "fromUrl";
            }
            this.idpGuide = moPluginHandler.getIdpGuides().get(idpName);
            LOGGER.debug("IDP guide new IDP: "+this.idpGuide);
            this.videoGuide = moPluginHandler.getVideoGuides().get(idpName);
            LOGGER.debug("Video guide new IDP: "+this.videoGuide);
            this.customIdpName = "yes";
            // The remaining fields come from global settings rather than from an IdP record.
            this.inputUrl = settings.getIdpMetadataURL();
            this.ssoUrl = settings.getSsoServiceUrl();
            this.idpEntityId = settings.getIdpEntityId();
            this.x509Certificate = settings.getX509Certificate();
            this.userNameAttribute = settings.getUsernameAttribute();
            this.userEmailAttribute = settings.getEmailAttribute();
            this.loginAttribute = settings.getLoginUserAttribute();
            this.fallbackOptionEnabled = settings.getFallbackOptionEnabled();
            this.fullNameAttribute = settings.getFullNameAttribute();
            this.firstNameAttribute = settings.getFirstNameAttribute();
            this.lastNameAttribute = settings.getLastNameAttribute();
            this.useSeparateNameAttributes = settings.getUseSeparateNameAttributes();
            this.defaultGroup = settings.getDefaultGroup();
            this.defaultGroupsList = (List) settings.getDefaultGroups();
            this.enableDefaultGroupsFor  = settings.getEnableDefaultGroupsFor();
            this.ssoBindingType = "HttpRedirect";
            this.signedRequest = settings.getSignedRequest();
        }
    }

    /**
     * Loads the results of a performed test for the current IdP: the testConfig JSON becomes
     * attributesMap, and the stored SAML request and response strings are copied for display. It
     * does nothing when no test has been performed or no config exists. Any exception, such as a
     * missing key or a value of another type, is logged and stops the loading, keeping whatever
     * was already assigned.
     */
    private void initialiseTestConfig() {
        final MoIDPConfig idpConfig = this.moPluginHandler.constructIdpConfigObject(this.idpID);
        this.testConfigPerformed = settings.checkIfTestConfig(this.idpID);
        try {
            if (this.testConfigPerformed && idpConfig != null) {
            	LOGGER.debug("3");
				attributesMap = MoSAMLUtils.toMap((JSONObject) settings.getIdpConfig(this.idpID).get("testConfig"));
				this.displaySamlRequest = (String) settings.getIdpConfig(this.idpID).get("samlRequest");
				this.displaySamlResponse = (String) settings.getIdpConfig(this.idpID).get("samlResponse");
			}
        } catch (Exception e) {
        	LOGGER.debug("error getting the test config details from settings.getIdpConfig(this.idpID)");
        }
    }


    /**
     * True when any of the six step flags is set; a null flag counts as false. Only in that case
     * does execute require a valid XSRF token.
     */
    private boolean isSetupStepSubmitted() {
        return BooleanUtils.toBoolean(this.spMetaDataSubmitted)
                || BooleanUtils.toBoolean(this.configureIdpSubmitted)
                || BooleanUtils.toBoolean(this.configureIdpNextSubmitted)
                || BooleanUtils.toBoolean(this.userProfileSubmitted)
                || BooleanUtils.toBoolean(this.userGroupsSubmitted)
                || BooleanUtils.toBoolean(this.testConfigSubmitted);
    }

    /**
     * Read-modify-write of one key in the IdP's JSON config: the whole object is fetched, the key
     * is replaced and the object is written back. Any failure is logged at debug level, and the
     * option is then silently not saved.
     */
    private void saveIdpQuickSetupOptions(String idpID, String optionName, String optionValue) {
        try {
            JSONObject idpConfigObject = settings.getIdpConfig(idpID);
            idpConfigObject.put(optionName, optionValue);
            settings.setIdpConfig(idpConfigObject, idpID);
        } catch (Exception e) {
        	LOGGER.debug("error saving option " + optionName + " for idp " + idpID);
        }
    }

    /**
     * Returns the stored value. It returns an empty string when the key is absent or anything
     * fails, including a value that is not a String. Callers treat "" as not set; for example, the
     * page-number recovery in execute keeps the current page when this returns "".
     */
    private String getIdpQuickSetupOptions(String idpID, String optionName) {
        String optionValue = new String();
        try {
            JSONObject idpConfigObject = settings.getIdpConfig(idpID);
            if(idpConfigObject.has(optionName)) {
                optionValue = (String) idpConfigObject.get(optionName);
            }
        } catch (Exception e) {
        	LOGGER.debug("Error fetching IDP quick setup options");
        }
        return optionValue;
    }

    // ! Uploads the metadata file.
    private void handleUploadMetadata(String idpName) {
    	// Takes the single uploaded file and passes it to the handler with the current idpID, the
    	// given name and metadataOption. Parse failures are reported as action errors instead of
    	// being thrown, so execute continues and still stores the quick-setup options.
    	LOGGER.debug("handleUploadMetadata called");
        try {
            FileUploadUtils.UploadedFile file = FileUploadUtils.getSingleUploadedFile();
            if (file == null) {
                LOGGER.error("Metadata file is empty");
                addActionError(getText("samlsso.error.file.empty"));
            } else {
                LOGGER.debug("File Name : " + file.getFileName());
                File metadataFile = file.getFile();
				moPluginHandler.uploadMetadata(this.idpID, idpName, metadataFile, this.metadataOption);
                addActionMessage(getText("samlsso.success.config"), new Object[]{"success", true, null});
            }
        } catch (MoPluginException e) {
            LOGGER.error(e.getMessage(), e);
            // After a parse failure, the static fields of MoIDPMetadata are read to explain it.
            // When an entity ID or signing certificates were found, the message names the missing
            // or invalid part; when neither was found, the file is reported as invalid metadata.
            // Every path that adds a message sets foundIdpConfiguration to FALSE.
            if ((MoIDPMetadata.entityId != null && !org.apache.commons.lang.StringUtils.isBlank(MoIDPMetadata.entityId)) || (MoIDPMetadata.signingCertificates != null && !MoIDPMetadata.signingCertificates.isEmpty())) {
                // The checks run in this order: certificate text without parsed signing
                // certificates is reported as an invalid certificate, then missing certificate
                // text, then a blank entity ID.
                if (org.apache.commons.lang.StringUtils.isNotEmpty(MoIDPMetadata.certificate) && MoIDPMetadata.signingCertificates.isEmpty()) {
                    this.foundIdpConfiguration = Boolean.FALSE;
                    LOGGER.error("Invalid X.509 Certificate in Metadata File");
                    addActionError(getText("samlsso.metadata.error.config.certificate.invalid"));
                } else if (org.apache.commons.lang.StringUtils.isEmpty(MoIDPMetadata.certificate)) {
                    this.foundIdpConfiguration = Boolean.FALSE;
                    LOGGER.error("Unable to find X.509Certificate in Metadata File");
                    addActionError(getText("samlsso.metadata.error.config.certificate.absent"));
                } else if (org.apache.commons.lang.StringUtils.isBlank(MoIDPMetadata.entityId)) {
                    this.foundIdpConfiguration = Boolean.FALSE;
                    LOGGER.error("Unable to find EntityId in Metadata File");
                    addActionError(getText("samlsso.metadata.error.config.idpentityid.absent"));
                }
            } else {
                this.foundIdpConfiguration = Boolean.FALSE;
                LOGGER.error("Invalid Metadata File");
                addActionError(getText("samlsso.error.invalid.metadata"));
            }
        } catch (Exception e) {
        	// Any other failure is reported as invalid metadata, without resetting
        	// foundIdpConfiguration.
        	LOGGER.error("An error occurred while uploading metadata file", e);
            addActionError(getText("samlsso.error.invalid.metadata"));
        }
    }

    // ! Fetches the metadata from the given URL
    private void handleFetchMetadata(String metadataOrIDPOption, String idpName) {
    	// Unlike the upload handler, this one rethrows failures, so execute's MoPluginException
    	// catch shows the message and the rest of the configure step is skipped. A blank inputUrl
    	// is thrown as a parse error and caught by the catch below, so it ends with the
    	// invalid-metadata message.
    	LOGGER.debug("handleFetchMetadata called");
        try {
            if (org.apache.commons.lang.StringUtils.isBlank(this.inputUrl)) {
                LOGGER.error("Input Metadata URL is empty");
                throw new MoPluginException(MoPluginException.PluginErrorCode.METADATA_PARSE, getText("samlsso.error.invalid.metadata"));
            }
            String idpMetadataUrl = this.getIdpMetadataUrl();
			// Called statically on MoPluginHandler with both the raw input and the derived URL,
			// together with the IdP ID, the name to save and the chosen option.
			MoPluginHandler.fetchMetadata(this.idpID, idpName, this.inputUrl, idpMetadataUrl, metadataOrIDPOption);
            addActionMessage(getText("samlsso.success.config"), new Object[]{"success", true, null});
        } catch (MoPluginException e) {
            LOGGER.error(e.getMessage(), e);
            // A parse error keeps the invalid-metadata message, and any other error code is given
            // the URL-connect message. Both are rethrown with the METADATA_PARSE code and the
            // original exception as cause.
            if (e.getErrorCode() == MoPluginException.PluginErrorCode.METADATA_PARSE) {
                this.foundIdpConfiguration = Boolean.FALSE;
                throw new MoPluginException(MoPluginException.PluginErrorCode.METADATA_PARSE, getText("samlsso.error.invalid.metadata"), e);
            }
            this.foundIdpConfiguration = Boolean.FALSE;
            throw new MoPluginException(MoPluginException.PluginErrorCode.METADATA_PARSE, getText("samlsso.error.url.connect"), e);
        }
    }

    // ! builds the IDP Metadata URL for the selected IDP
    private String getIdpMetadataUrl() {
    	LOGGER.debug("Getting IdP Metadata URL for IdP");
        String getIdpMetadataUrl = "";
        if (this.inputUrl.contains("https://") || this.inputUrl.contains("http://"))
            this.metadataOption = "fromUrl";
        switch (this.idpName) {
            case "ADFS":
                getIdpMetadataUrl = "https://" + this.inputUrl + "/federationmetadata/2007-06/federationmetadata.xml";
                break;
            case "Azure AD":
                getIdpMetadataUrl = "https://login.microsoftonline.com/" + this.inputUrl + "/FederationMetadata/2007-06/FederationMetadata.xml";
                break;
            default:
                getIdpMetadataUrl = this.inputUrl;
                break;
        }
        return getIdpMetadataUrl;
    }

    // ! checks if JCE is installed or not.
    public boolean isJCEEnable() {
        // Reports whether the policy limit returned for "SHA256" is unlimited. Only
        // Integer.MAX_VALUE counts as unlimited, and NoSuchAlgorithmException gives false.
        // initialiseSAMLConfig stores the result for the page's JCE warning.
        try {
            return Cipher.getMaxAllowedKeyLength("SHA256") == Integer.MAX_VALUE;
        } catch (NoSuchAlgorithmException e) {
        	LOGGER.error("No Such Algorithm Exception" + e);
        }

        return false;
    }

    // ! Set NameID if no attribute is selected
    private String setDefaulttoNameID(String attributeName) {
        // The placeholder is matched without regard to case. A null name does not match and is
        // returned as null.
        if (org.apache.commons.lang.StringUtils.equalsIgnoreCase(attributeName, "--Select--")) {
            return "NameID";
        } else {
            return attributeName;
        }
    }

    private String setDefaulttoEmpty(String attributeName) {
        // Uses the same placeholder check as setDefaulttoNameID, but maps it to "" for the
        // optional name attributes.
        if (org.apache.commons.lang.StringUtils.equalsIgnoreCase(attributeName, "--Select--")) {
            return "";
        } else {
            return attributeName;
        }
    }

    // *************** Getters and Setters **************

    public MoPluginHandler getMoPluginHandler() {
		return this.moPluginHandler;
	}

    @StrutsParameter
    public void setMoPluginHandler(MoPluginHandler moPluginHandler) {
		this.moPluginHandler = moPluginHandler;
	}

    public MoSAMLSettings getSettings() {
        return this.settings;
    }

    @StrutsParameter
    public void setSettings(MoSAMLSettings settings) {
        this.settings = settings;
    }

    @StrutsParameter
    public String getPageNumber() {
        return this.pageNumber;
    }

    @StrutsParameter
    public void setPageNumber(String pageNumber) {
        this.pageNumber = pageNumber;
    }

    @StrutsParameter
    public Boolean getSpMetaDataSubmitted() {
        return this.spMetaDataSubmitted;
    }

    @StrutsParameter
    public void setSpMetaDataSubmitted(Boolean spMetaDataSubmitted) {
        this.spMetaDataSubmitted = spMetaDataSubmitted;
    }

    @StrutsParameter
    public Boolean getConfigureIdpSubmitted() {
        return this.configureIdpSubmitted;
    }

    @StrutsParameter
    public void setConfigureIdpSubmitted(Boolean configureIdpSubmitted) {
        this.configureIdpSubmitted = configureIdpSubmitted;
    }

    @StrutsParameter
    public Boolean getUserProfileSubmitted() {
        return this.userProfileSubmitted;
    }

    @StrutsParameter
    public void setUserProfileSubmitted(Boolean userProfileSubmitted) {
        this.userProfileSubmitted = userProfileSubmitted;
    }

    @StrutsParameter
    public Boolean getUserGroupsSubmitted() {
        return this.userGroupsSubmitted;
    }

    @StrutsParameter
    public void setUserGroupsSubmitted(Boolean userGroupsSubmitted) {
        this.userGroupsSubmitted = userGroupsSubmitted;
    }

    @StrutsParameter
    public Boolean getTestConfigSubmitted() {
        return this.testConfigSubmitted;
    }

    @StrutsParameter
    public void setTestConfigSubmitted(Boolean testConfigSubmitted) {
        this.testConfigSubmitted = testConfigSubmitted;
    }

    @StrutsParameter
    public Boolean getError() {
        return this.error;
    }

    @StrutsParameter
    public void setError(Boolean error) {
        this.error = error;
    }

    @StrutsParameter
    public Boolean getJCEInstalled() {
        // Holds the result of isJCEEnable after initialiseSAMLConfig has run.
        return this.isJCEInstalled;
    }

    @StrutsParameter
    public void setJCEInstalled(Boolean JCEInstalled) {
        this.isJCEInstalled = JCEInstalled;
    }

    @StrutsParameter
    public Map<String, String> getCertificateInfo() {
        // Computed on each call from the SP public certificate in settings, not from the
        // certificateInfo field.
        return MoSAMLUtils.getCertificateInfo(this.settings.getPublicSPCertificate());
    }

    @StrutsParameter
    public void setCertificateInfo(Map<String, String> certificateInfo) {
        this.certificateInfo = certificateInfo;
    }

    @StrutsParameter
    public Boolean getUpdatedUrls() {
        return updatedUrls;
    }

    @StrutsParameter
    public void setUpdatedUrls(Boolean updatedUrls) {
        this.updatedUrls = updatedUrls;
    }

    @StrutsParameter
    public String getUpdatedSpBaseUrl() {
        return updatedSpBaseUrl;
    }

    @StrutsParameter
    public void setUpdatedSpBaseUrl(String updatedSpBaseUrl) {
        this.updatedSpBaseUrl = updatedSpBaseUrl;
    }

    @StrutsParameter
    public String getUpdatedSpEntityId() {
        return updatedSpEntityId;
    }

    @StrutsParameter
    public void setUpdatedSpEntityId(String updatedSpEntityId) {
        this.updatedSpEntityId = updatedSpEntityId;
    }

    @StrutsParameter
    public String getMetadataOption() {
        return metadataOption;
    }

    @StrutsParameter
    public void setMetadataOption(String metadataOption) {
        this.metadataOption = metadataOption;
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
    public String getIdpID() {
        return idpID;
    }

    @StrutsParameter
    public void setIdpID(String idpID) {
        this.idpID = idpID;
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
    public String getUserNameAttribute() {
        return userNameAttribute;
    }

    @StrutsParameter
    public void setUserNameAttribute(String userNameAttribute) {
        this.userNameAttribute = userNameAttribute;
    }

    @StrutsParameter
    public String getUserEmailAttribute() {
        return userEmailAttribute;
    }

    @StrutsParameter
    public void setUserEmailAttribute(String userEmailAttribute) {
        this.userEmailAttribute = userEmailAttribute;
    }

    @StrutsParameter
    public String getFullNameAttribute() {
        return fullNameAttribute;
    }

    @StrutsParameter
    public void setFullNameAttribute(String fullNameAttribute) {
        this.fullNameAttribute = fullNameAttribute;
    }

    @StrutsParameter
    public String getFirstNameAttribute() {
        return firstNameAttribute;
    }

    @StrutsParameter
    public void setFirstNameAttribute(String firstNameAttribute) {
        this.firstNameAttribute = firstNameAttribute;
    }

    @StrutsParameter
    public String getLoginAttribute() {
        return loginAttribute;
    }

    @StrutsParameter
    public void setLoginAttribute(String loginAttribute) {
        this.loginAttribute = loginAttribute;
    }

    @StrutsParameter
    public Boolean getFallbackOptionEnabled() {
        return fallbackOptionEnabled;
    }

    @StrutsParameter
    public void setFallbackOptionEnabled(Boolean fallbackOptionEnabled) {
        this.fallbackOptionEnabled = fallbackOptionEnabled;
    }

    @StrutsParameter
    public String getNameOption() {
        return nameOption;
    }

    @StrutsParameter
    public void setNameOption(String nameOption) {
        this.nameOption = nameOption;
    }

    @StrutsParameter
    public Boolean getUseSeparateNameAttributes() {
        return useSeparateNameAttributes;
    }

    @StrutsParameter
    public void setUseSeparateNameAttributes(Boolean useSeparateNameAttributes) {
        this.useSeparateNameAttributes = useSeparateNameAttributes;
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
    public String[] getX509AllCertificates() {
        return x509AllCertificates;
    }

    @StrutsParameter
    public void setX509AllCertificates(String[] x509AllCertificates) {
        this.x509AllCertificates = x509AllCertificates;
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
    public String getLastNameAttribute() {
        return this.lastNameAttribute;
    }

    @StrutsParameter
    public void setLastNameAttribute(String lastNameAttribute) {
        this.lastNameAttribute = lastNameAttribute;
    }

    @StrutsParameter
    public String getCustomIdpName() {
        return this.customIdpName;
    }

    @StrutsParameter
    public void setCustomIdpName(String customIdpName) {
        this.customIdpName = customIdpName;
    }

    @StrutsParameter
    public String getNewIdpname() {
        return this.newIdpname;
    }

    @StrutsParameter
    public void setNewIdpname(String newIdpname) {
        this.newIdpname = newIdpname;
    }

    @StrutsParameter
    public String[] getDefaultGroups() {
        return this.defaultGroups;
    }

    @StrutsParameter
    public List<String> getDefaultGroupsList() {
        return this.defaultGroupsList;
    }

    @StrutsParameter
    public void setDefaultGroups(String[] defaultGroups) {
        this.defaultGroups = defaultGroups;
    }

    @StrutsParameter
    public void setDefaultGroupsList(List<String> defaultGroupsList) {
        this.defaultGroupsList = defaultGroupsList;
    }

    @StrutsParameter
    public void setEnableDefaultGroupsFor(String enableDefaultGroupsFor) {
        this.enableDefaultGroupsFor = enableDefaultGroupsFor;
    }


    @StrutsParameter
    public String getEnableDefaultGroupsFor() {
        return this.enableDefaultGroupsFor;
    }

    @StrutsParameter
    public Boolean getFoundIdpConfiguration() {
        return this.foundIdpConfiguration;
    }

    @StrutsParameter
    public void setFoundIdpConfiguration(Boolean foundIdpConfiguration) {
        this.foundIdpConfiguration = foundIdpConfiguration;
    }

    @StrutsParameter
    public Boolean getConfigureIdpNextSubmitted() {
        return configureIdpNextSubmitted;
    }

    @StrutsParameter
    public void setConfigureIdpNextSubmitted(Boolean configureIdpNextSubmitted) {
        this.configureIdpNextSubmitted = configureIdpNextSubmitted;
    }

    @StrutsParameter
    public Map<String, List<String>> getAttributesMap() {
        return this.attributesMap;
    }

    @StrutsParameter
    public void setAttributesMap(Map<String, List<String>> attributesMap) {
        this.attributesMap = attributesMap;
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
    public String getSsoBindingType() {
        return this.ssoBindingType;
    }

    @StrutsParameter
    public void setSsoBindingType(String ssoBindingType) {
        this.ssoBindingType = ssoBindingType;
    }

    @StrutsParameter
    public Boolean getTestConfigPerformed() {
        return testConfigPerformed;
    }

    @StrutsParameter
    public void setTestConfigPerformed(Boolean testConfigPerformed) {
        this.testConfigPerformed = testConfigPerformed;
    }

    @StrutsParameter
    public String getSetupGuideLink() { return setupGuideLink; }

    @StrutsParameter
    public void setSetupGuideLink(String setupGuideLink) { this.setupGuideLink = setupGuideLink; }

    @StrutsParameter
    public String getIdpGuide() { return this.idpGuide; }

    @StrutsParameter
    public void setIdpGuide(String idpGuide) { this.idpGuide = idpGuide; }

    @StrutsParameter
    public Boolean getSignedRequest() { return this.signedRequest; }

    @StrutsParameter
    public void setSignedRequest(Boolean signedRequest) { this.signedRequest = signedRequest; }

    @StrutsParameter
    public String getVideoGuide() {
        return videoGuide;
    }

    @StrutsParameter
    public void setVideoGuide(String videoGuide) {
        this.videoGuide = videoGuide;
    }

    @StrutsParameter
    public String getLoginUserCrowdAttributeMapping() {
        return this.loginUserCrowdAttributeMapping;
    }

    @StrutsParameter
    public void setLoginUserCrowdAttributeMapping(String loginUserCrowdAttributeMapping) {
        this.loginUserCrowdAttributeMapping = loginUserCrowdAttributeMapping;
    }

    @StrutsParameter
    public String getDefaultGroup() {
        return this.defaultGroup;
    }

    @StrutsParameter
    public void setDefaultGroup(String defaultGroup) {
        this.defaultGroup = defaultGroup;
    }

    public MoSAMLUserManager getMoSAMLUserManager() {
        return this.moSAMLUserManager;
    }

    @StrutsParameter
    public void setMoSAMLUserManager(MoSAMLUserManager moSAMLUserManager) {
        this.moSAMLUserManager = moSAMLUserManager;
    }

    @StrutsParameter
    public String getAtl_token() {
        // The page reads the token generated in execute from here.
        return this.atl_token;
    }

    @StrutsParameter
    public void setAtl_token(String atl_token) {
        this.atl_token = atl_token;
    }

    @StrutsParameter
    public Collection<String> getSuccessMessages() {
        // Passes every action message through MoSAMLUtils.htmlEncode into a new list, leaving the
        // stored messages unchanged.
        Collection<String> successMessages = getActionMessages();
        Collection<String> encodedSuccessMessages = new ArrayList<>();
        for (String message : successMessages) {
            encodedSuccessMessages.add(MoSAMLUtils.htmlEncode(message));
        }
        return encodedSuccessMessages;
    }

    @StrutsParameter
    public Collection<String> getErrorMessages() {
        // Applies the same encoding as getSuccessMessages to action errors, which can include
        // exception messages and certificate positions built in this action.
        Collection<String> errorMessages = getActionErrors();
        Collection<String> encodedErrorMessages = new ArrayList<>();
        for (String message : errorMessages) {
            encodedErrorMessages.add(MoSAMLUtils.htmlEncode(message));
        }
        return encodedErrorMessages;
    }

}
