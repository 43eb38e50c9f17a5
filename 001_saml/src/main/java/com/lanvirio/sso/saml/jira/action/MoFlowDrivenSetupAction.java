/*
 * Runs a multi-page SAML single sign-on setup wizard inside Jira. Each request's step flags are
 * checked in a fixed order, and the first true flag picks the step: doValidation checks it, then
 * doExecute saves service provider, identity provider, attribute mapping or group mapping data for
 * one IdP. That IdP is chosen by idpID, which comes from the idpid request parameter, a
 * quick-setup cookie, the first configured IdP or a fresh UUID. Progress is kept in two places:
 * the global page number in MoSAMLSettings, and a per-IdP pageNumber option stored with other
 * wizard options inside that IdP's JSON config. Before the page renders, initialiseSAMLConfig
 * refills the form fields from the saved IdP config or, for a new IdP, from the global settings.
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
import com.lanvirio.sso.saml.dto.MoIDPConfig;
import com.lanvirio.sso.saml.dto.MoIDPMetadata;
import com.lanvirio.sso.saml.jira.MoOfflineLicenseSettings;
import com.lanvirio.sso.saml.jira.MoPluginConstants;
import com.lanvirio.sso.saml.jira.MoPluginHandler;
import com.lanvirio.sso.saml.jira.MoSAMLSettings;
import com.lanvirio.sso.saml.utils.MoHttpUtils;
import com.lanvirio.sso.saml.utils.MoSAMLUtils;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.servlet.http.Cookie;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import webwork.action.ServletActionContext;
import webwork.multipart.MultiPartRequestWrapper;

/**
 * GET and POST both reach doValidation and doExecute; the XSRF check in doExecute applies to step
 * submissions whichever method carries them.
 */
@SupportedMethods({RequestMethod.GET, RequestMethod.POST})
public class MoFlowDrivenSetupAction extends JiraWebActionSupport {

	private static final Logger LOGGER = LoggerFactory.getLogger(MoFlowDrivenSetupAction.class);

	//PLUGIN FIELDS
	private MoPluginHandler moPluginHandler;
	// Global plugin settings, which also hold the shared wizard page number and each IdP's JSON
	// config, the place where the quick-setup options are written.
	private MoSAMLSettings settings;
	private I18nHelper i18nHelper;
	// Copied from settings in initialiseSAMLConfig for the view; the setter changes only this
	// copy, not the stored page.
	private String pageNumber;
	private String setupGuideLink;
	// Set by doValidation when a configure-IdP or user-groups check fails; doExecute skips saving
	// the IdP details while it is true.
	private Boolean error = Boolean.FALSE;
	private String idpGuide;
	private String videoGuide;


	//ACTION INPUTS
	private Boolean spMetaDataSubmitted;
	// Recomputed from isJCEEnable on every initialiseSAMLConfig call.
	private Boolean isJCEInstalled;
	// getCertificateInfo does not return this field; it derives the map from the SP certificate in
	// settings on each call.
	private Map<String, String> certificateInfo;
	private Boolean updatedUrls;
	private String updatedSpBaseUrl;
	private String updatedSpEntityId;
	private Boolean configureIdpSubmitted;
	// Starts false; set true when a configure-IdP save begins or a saved config is loaded, and
	// reset to false when a metadata fetch or upload fails.
	private Boolean foundIdpConfiguration = Boolean.FALSE;
	// True once settings report a test run for the current IdP; read again after each IdP, profile
	// and groups step.
	private Boolean testConfigPerformed = Boolean.FALSE;
	private Boolean configureIdpNextSubmitted;

	// Compared case-insensitively against fromUrl, fromFile and manual; getIdpMetadataUrl can
	// force it back to fromUrl.
	private String metadataOption;
	// "yes" in any case means newIdpname becomes the stored IdP name; any other value means the
	// idp request parameter does.
	private String customIdpName;
	private String inputUrl;

	private String idpName;
	private String newIdpname;
	// Key for every per-IdP read and write in this action, including the quick-setup options and
	// the cookie value.
	private String idpID;
	private String x509Certificate;
	// Raw certificate inputs; doValidation strips empty strings from this array in place before
	// doExecute reads it.
	private String[] x509AllCertificates;
	// Holds the filtered certificate list during validation and the saved list after
	// initialiseSAMLConfig loads a config.
	private List<String> certificates;
	private String idpEntityId;
	private String ssoUrl;
	private String ssoBindingType;
	private Boolean signedRequest;
	private Boolean userProfileSubmitted;
	private String userNameAttribute;
	private String userEmailAttribute;
	private String fullNameAttribute;
	private String firstNameAttribute;
	private String lastNameAttribute;
	private String loginAttribute;
	private String loginUserCrowdAttribute;
	private String idpUserAttribute;
	private Boolean fallbackOptionEnabled;
	private String nameOption;
	private Boolean useSeparateNameAttributes;

	private Boolean userGroupsSubmitted;
	// Bound from the form; only element 0 is read, as a comma-separated list. defaultGroupsList is
	// the view-side list filled from saved config.
	private String[] defaultGroups;
	private List<String> defaultGroupsList;
	private String enableDefaultGroupsFor;

	private Boolean testConfigSubmitted;

	// Attribute names mapped to value lists from the last test run, filled by
	// initialiseTestConfig.
	private Map<String, List<String>> attributesMap;
	private String displaySamlResponse;
	private String displaySamlRequest;
	// Replaced with a freshly generated XSRF token on every doExecute call, so the next form post
	// carries a current token.
	private String atl_token;
	private MoOfflineLicenseSettings licenseSettings;
	private boolean isOfflineLicensevalid = false;
	private boolean isDatacenter;



	// Stores the four collaborators; no settings are read until a request method runs.
	public MoFlowDrivenSetupAction(MoPluginHandler moPluginHandler, MoSAMLSettings settings, I18nHelper i18nHelper,MoOfflineLicenseSettings licenseSettings) {
		this.moPluginHandler = moPluginHandler;
		this.settings = settings;
		this.i18nHelper = i18nHelper;
		this.licenseSettings = licenseSettings;
	}


	// Checks the submitted step before doExecute runs. Only the configure-IdP and user-groups
	// steps have field checks; when either sets error, initialiseSAMLConfig refills the form so
	// the page shows saved values alongside the messages.
	public void doValidation() {

		LOGGER.info("FlowDrivenSetup Action doValidate called");

		// Called before any step check, so every request to this action passes through websudo
		// enforcement, whatever its flags.
		MoPluginHandler.enforceWebsudoProtection(getHttpRequest(), getHttpResponse());
		if (!isSystemAdministrator()) {
			addErrorMessageByKeyIfAbsent("samlsso.error.config.admin.privilege");
		}

		// Only the first true flag in this chain is checked, in the same order that doExecute
		// dispatches them.
		if (BooleanUtils.toBoolean(spMetaDataSubmitted)){

			LOGGER.debug("Sp metadata validation");
			
		}
		else if(BooleanUtils.toBoolean(configureIdpSubmitted)){

			LOGGER.debug("Configure IDP validation");

			// A custom name is required only when customIdpName is "yes"; otherwise the catalogue
			// name from the idp parameter is used later.
			if (StringUtils.equalsIgnoreCase(customIdpName, "yes") && StringUtils.isEmpty(newIdpname)) {
				this.error = Boolean.TRUE;
				addErrorMessageByKeyIfAbsent("samlsso.error.config.metadata.custom.name.empty");
			}
			if (StringUtils.isEmpty(metadataOption)) {
				this.error = Boolean.TRUE;
				addErrorMessageByKeyIfAbsent("samlsso.error.config.metadata.option.empty");
			}
		    // Manual entry is the only option whose SSO URL, entity ID and certificates are
		    // checked here; fetched or uploaded metadata is checked in handleFetchMetadata and
		    // handleUploadMetadata.
		    if (StringUtils.isNotEmpty(metadataOption) && StringUtils.equalsIgnoreCase(metadataOption, "manual")) {
			    		if (StringUtils.isBlank(this.ssoUrl)) {
					    addErrorMessageByKeyIfAbsent("samlsso.error.config.ssourl.empty");
					    this.error = true;
				    } else {
					    try {
						    // Built only to parse the string; a value with no scheme, such as a
						    // bare host name, throws MalformedURLException and is reported as
						    // malformed.
						    new URL(this.ssoUrl);
					    } catch (MalformedURLException e) {
						    LOGGER.error("Invalid URL", e);
						    addErrorMessageByKeyIfAbsent("samlsso.error.config.ssourl.malformed");
						    this.error = true;
					    }
				    }

				    if (StringUtils.isBlank(this.idpEntityId)) {
					    addErrorMessageByKeyIfAbsent("samlsso.error.config.idpentityid.empty");
					    this.error = true;
				    }

				    // Drops empty strings from unused certificate inputs and replaces the array,
				    // so doExecute later sees the filtered list. Example: inputs [A, "", B] become
				    // [A, B].
				    if (this.x509AllCertificates != null) {
					    this.certificates = new ArrayList(Arrays.asList(this.x509AllCertificates));
					    this.certificates.removeAll(Arrays.asList(""));
					    this.x509AllCertificates = this.certificates.toArray(new String[0]);
				    }

				    // With exactly one certificate a single keyed message is used; with several,
				    // each invalid non-blank one gets the invalid message followed by its 1-based
				    // position, so a failing second entry yields the message plus " 2". A null or
				    // emptied array falls back to checking x509Certificate.
				    if (this.x509AllCertificates != null && this.x509AllCertificates.length > 0) {
					    if (this.x509AllCertificates.length == 1) {
						    if (StringUtils.isBlank(this.x509AllCertificates[0])) {
						        addErrorMessageByKeyIfAbsent("samlsso.error.config.certificate.empty");
						        this.error = true;
						    } else if (!MoSAMLUtils.isValidCertificate(this.x509AllCertificates[0])) {
						        addErrorMessageByKeyIfAbsent("samlsso.error.config.certificate.invalid");
						        this.error = true;
						    }
					    } else {
						    for (String cert : this.x509AllCertificates) {
							    if (!MoSAMLUtils.isValidCertificate(cert) && !StringUtils.isBlank(cert)) {
								    addErrorMessage(this.i18nHelper.getText("samlsso.error.config.certificate.invalid") + " " + (Arrays.asList(this.x509AllCertificates).indexOf(cert) + 1));
								    this.error = true;
							    }
						    }
					    }
				    } else if (StringUtils.isBlank(this.x509Certificate)) {
					    addErrorMessageByKeyIfAbsent("samlsso.error.config.certificate.empty");
					    this.error = true;
				    } else if (!MoSAMLUtils.isValidCertificate(this.x509Certificate)) {
					    addErrorMessageByKeyIfAbsent("samlsso.error.config.certificate.invalid");
					    this.error = true;
				    }
			    }

            }
		else if(BooleanUtils.toBoolean(userProfileSubmitted)){
			
			LOGGER.debug("User Profile validation");
						
		} 
		else if(BooleanUtils.toBoolean(userGroupsSubmitted))
		{
			LOGGER.debug("User Groups validation");
			// Only an empty, non-null array fails; a null array passes, and doExecute then saves
			// an empty default group list.
			if (this.defaultGroups != null && this.defaultGroups.length <= 0) {
				LOGGER.error("Default group is blank. Please select atleast one default group.");
				addErrorMessageByKeyIfAbsent("samlsso.error.config.defaultgroup.empty");
				this.error = true;
			}		
		}
		else if(BooleanUtils.toBoolean(testConfigSubmitted)) {

			LOGGER.debug("Test Configuration validation");
			
		}

		// Refills the view fields only on failure; on success doExecute calls initialiseSAMLConfig
		// itself at the end.
		if (BooleanUtils.toBoolean(this.error)) {
			initialiseSAMLConfig();
		}
	}

	// Handles one wizard step per request and returns INPUT, so the same page renders again with
	// the new page number. The exception is an invalid license, which redirects and returns null.
	// MoPluginException messages go straight to the page; any other exception shows a generic
	// message, with details in the log.
	public String doExecute() throws Exception {

		try {

			LOGGER.info("FlowDrivenSetup Action doExecute called");
			XsrfTokenGenerator xsrfTokenGenerator = ComponentAccessor.getComponent(XsrfTokenGenerator.class);
			// Only these five step submissions need a valid token; a test-configuration submission
			// or a plain page load skips the check.
			boolean formSubmitted = BooleanUtils.toBoolean(spMetaDataSubmitted) || BooleanUtils.toBoolean(configureIdpSubmitted)
					|| BooleanUtils.toBoolean(configureIdpNextSubmitted) || BooleanUtils.toBoolean(userProfileSubmitted)
					|| BooleanUtils.toBoolean(userGroupsSubmitted);
			// On token failure a new token is issued first, so the re-rendered form can be
			// resubmitted; nothing is saved.
			if (formSubmitted && !xsrfTokenGenerator.validateToken(getHttpRequest(), this.atl_token)) {
				this.atl_token = xsrfTokenGenerator.generateToken(getHttpRequest());
				addErrorMessage(i18nHelper.getText("samlsso.error.config.token"));
				initialiseSAMLConfig();
				return INPUT;
			}
			this.atl_token = xsrfTokenGenerator.generateToken(getHttpRequest());

			// If the redirect itself throws IOException, the error is logged and processing
			// continues as though the license were valid.
			if (!settings.isLicenseValid())
			{
				try {
					getHttpResponse().sendRedirect(settings.getManageAddOnURL());
					return null;
				} catch (IOException e) {
					LOGGER.error("No valid License found" + e.getMessage());
				}
			}

			// Resuming an IdP by its idpid parameter sets the global page from that IdP's stored
			// pageNumber, normally one step past it. Example: a stored "3", written after the
			// user-profile step, resumes at page 4.
			if (StringUtils.isNotEmpty(getHttpRequest().getParameter("idpid")))
			{
				LOGGER.debug("Existing IDP to be loaded");
				this.idpID = getHttpRequest().getParameter("idpid");

				String lastPageSubmitted = getIdpQuickSetupOptions(this.idpID, "pageNumber");
				// getIdpQuickSetupOptions returns an empty string when pageNumber was never
				// stored. Such a value is read as page 0.
				int lastPageNumber = NumberUtils.toInt(lastPageSubmitted);

				// A stored "2" is read three ways: with no test result the IdP page shows again;
				// with a test result and attributeMappingSubmitted present the wizard skips to
				// page 4; otherwise it goes to page 3.
				if(lastPageNumber == 2 && !settings.checkIfTestConfig(this.idpID))
				{
					settings.setPageNumber(Integer.toString(lastPageNumber));
					LOGGER.debug("case 1");
				}
				else if (lastPageNumber == 2 && settings.checkIfTestConfig(this.idpID) && StringUtils.isNotEmpty(getIdpQuickSetupOptions(this.idpID, "attributeMappingSubmitted")))
				{
					LOGGER.debug("case 2");
					settings.setPageNumber(Integer.toString(lastPageNumber + 2));
				}
				else {
					LOGGER.debug("case 3");
					settings.setPageNumber(Integer.toString(lastPageNumber + 1));
				}
			}

			// Step branches run after the resume block, so a submitted step overwrites the page
			// just resumed.
			if(BooleanUtils.toBoolean(spMetaDataSubmitted))
			{				
					settings.setPageNumber("2");
					LOGGER.debug("Sp metadata submitted");
				
			}
			else if(BooleanUtils.toBoolean(configureIdpSubmitted))
			{
				LOGGER.debug("Configure IDP submitted : Save");

				// Marked found before saving so the page shows the IdP section; a metadata failure
				// below resets it to false.
				this.foundIdpConfiguration = Boolean.TRUE;

				// The raw idp parameter is kept as actualIDPName, so guide lookups use the
				// catalogue name even when a custom name is stored.
				this.idpName = getHttpRequest().getParameter("idp");

				String actualIDPName = this.idpName;

				// A new UUID replaces any resumed ID whenever the request lacks an idpId parameter
				// or the quick-setup cookie is missing; the cookie then carries that ID to later
				// steps through initialiseSAMLConfig.
				if(StringUtils.isEmpty(getHttpRequest().getParameter("idpId")) || MoHttpUtils.getCookie(MoPluginConstants.QUICK_SETUP_IDPID.getKey(), getHttpRequest()) == null)
				{
					this.idpID = UUID.randomUUID().toString();
					LOGGER.debug("New IDP ID generated : " + this.idpID + ". Creating a cookie for the same.");

					Cookie quickSetupIdpID = MoHttpUtils.createCookie(
							getHttpRequest().getRequestURL().toString(),
							MoPluginConstants.QUICK_SETUP_IDPID.getKey(),
							this.idpID, true, settings.getRememberMeCookieEnabled()
					);

					MoHttpUtils.addCookie(getHttpResponse(), quickSetupIdpID);
				}


				// Skipped when doValidation flagged an error; the pageNumber option and message
				// after this block are written either way.
				if (!BooleanUtils.toBoolean(this.error))
				{

				    String finalIdpname = new String();

				    if (StringUtils.equalsIgnoreCase(customIdpName, "yes")) {
				    	finalIdpname = this.newIdpname;
				    }
				    else {
				    	finalIdpname = this.idpName;
					}

				    LOGGER.debug("final IDP name : " + finalIdpname);
				    LOGGER.debug("metadataOption : " + metadataOption);

					// For fromUrl, the ADFS and Azure AD entries save and pass their catalogue
					// name as the metadata option; every other IdP passes metadataOption as
					// entered.
					if(StringUtils.equalsIgnoreCase(metadataOption,"fromUrl"))
					{
						switch(this.idpName)
						{
							case "ADFS":
								this.moPluginHandler.saveMetadataOption(this.idpID, "ADFS");
								handleFetchMetadata("ADFS", finalIdpname);
								break;
							case "Azure AD":
								this.moPluginHandler.saveMetadataOption(this.idpID, "Azure AD");
								handleFetchMetadata("Azure AD", finalIdpname);
								break;
							default:
								this.moPluginHandler.saveMetadataOption(this.idpID, metadataOption);
								handleFetchMetadata(metadataOption, finalIdpname);
								break;
						}

					}
					else if(StringUtils.equalsIgnoreCase(metadataOption,"fromFile"))
					{
						this.moPluginHandler.saveMetadataOption(this.idpID, metadataOption);
						handleUploadMetadata(finalIdpname);
					}
					else if (StringUtils.equalsIgnoreCase(metadataOption, "manual")) {

						// The list starts with the trimmed single certificate. If the array was
						// posted, the list is replaced by the array minus null and empty entries,
						// and the first remaining entry becomes the primary certificate when the
						// single field is blank. Example: a blank field and array [A, B] save
						// primary A with list [A, B].
						List<String> x509allcertificates = new ArrayList();
						if (x509Certificate != null)
						x509allcertificates.add(StringUtils.trim(x509Certificate));

						if (x509AllCertificates != null) {
						x509allcertificates = new ArrayList<String>(Arrays.asList(x509AllCertificates));
						x509allcertificates.removeAll(Arrays.asList(null, ""));
						if (StringUtils.isBlank(x509Certificate))
							x509Certificate = x509allcertificates.get(0);
						}

						MoPluginHandler.saveIdPConfiguration(this.idpID, StringUtils.trim(finalIdpname), StringUtils.trim(idpEntityId), ssoBindingType, StringUtils.trim(ssoUrl),
						"", "", "", x509allcertificates, StringUtils.trim(x509Certificate), signedRequest, "", "", "",
						Boolean.TRUE, Boolean.TRUE);
					}

					// Stored per IdP so a later resume and initialiseSAMLConfig can restore the
					// guide links, names and metadata choice.
					saveIdpQuickSetupOptions(this.idpID, "idpGuide", this.moPluginHandler.getIdpGuides().get(actualIDPName));
					saveIdpQuickSetupOptions(this.idpID, "videoGuide", this.moPluginHandler.getVideoGuides().get(actualIDPName));
					saveIdpQuickSetupOptions(this.idpID, "actualIdpName", actualIDPName);
				    saveIdpQuickSetupOptions(this.idpID, "customIdpName", customIdpName);
					saveIdpQuickSetupOptions(this.idpID, "metadataOption", metadataOption);
				}

				// A resume reads this through the page-2 rules in the resume block above.
				saveIdpQuickSetupOptions(this.idpID, "pageNumber", "2");
				addMessageToResponse(this.i18nHelper.getText("samlsso.success.config"), "success", true, null);

			}
			else if(BooleanUtils.toBoolean(configureIdpNextSubmitted))
			{
				// The Next button advances the global page and records page 2 for the IdP; it
				// saves no IdP data.
				settings.setPageNumber("3");

				LOGGER.debug("Configure IDP submitted : Next");

				// With no ID, the first configured IdP is used, or a fresh UUID when none exist;
				// the next two steps repeat this fallback.
				if(StringUtils.isBlank(this.idpID))
				{
					if(!settings.getIdpMap().isEmpty())
					{
						this.idpID = settings.getIdPList().get(0);
						LOGGER.debug("configure IDP final IDP ID : " + this.idpID);
					}
					else
					{
						this.idpID = UUID.randomUUID().toString();

					}
				}

				// Lets page 3 show whether a test has already run for this IdP.
				this.testConfigPerformed = settings.checkIfTestConfig(this.idpID);

				saveIdpQuickSetupOptions(this.idpID, "pageNumber", "2");
				
			}
			else if(BooleanUtils.toBoolean(userProfileSubmitted))
			{
				settings.setPageNumber("4");
				
				LOGGER.debug("User Profile submitted");

				if (StringUtils.isBlank(this.idpID))
				{
					if(!settings.getIdpMap().isEmpty())
					{
						this.idpID = settings.getIdPList().get(0);
						LOGGER.debug("user profile IdpID : " + this.idpID);
					}
					else
					{
						this.idpID = UUID.randomUUID().toString();

					}
				}

				// Keeps only the first space-separated token, so "mail extra" is stored as "mail".
				// A blank value falls back to NameID.
				String userNameAttr = StringUtils.isBlank(this.userNameAttribute) ? "NameID" : StringUtils.split(this.userNameAttribute, " ")[0];
				// Email follows the same first-token rule as username, with the same NameID
				// fallback.
				String userEmailAttr = StringUtils.isBlank(this.userEmailAttribute) ? "NameID" : StringUtils.split(this.userEmailAttribute, " ")[0];

				String userFullNameAttr = "";
				// Optional name attributes stay empty when not posted; setDefaulttoEmpty later
				// also turns a "--Select--" choice into empty.
				if (StringUtils.isNotEmpty(this.fullNameAttribute))
					userFullNameAttr = StringUtils.split(this.fullNameAttribute, " ")[0];

				String userFirstNameAttr = "";
				if (StringUtils.isNotEmpty(this.firstNameAttribute))
					userFirstNameAttr = StringUtils.split(this.firstNameAttribute, " ")[0];

				String userLastNameAttr = "";
				if (StringUtils.isNotEmpty(this.lastNameAttribute))
					userLastNameAttr = StringUtils.split(this.lastNameAttribute, " ")[0];

				// Username and email are saved as NameID when "--Select--" was chosen; the full,
				// first and last name attributes are saved empty in that case.
				MoPluginHandler.saveAttributeMapping(this.idpID, setDefaulttoNameID(userNameAttr),
						setDefaulttoNameID(userEmailAttr), setDefaulttoEmpty(userFullNameAttr),
						this.useSeparateNameAttributes, setDefaulttoEmpty(userFirstNameAttr),
						setDefaulttoEmpty(userLastNameAttr), false, "", "", "", false,
						this.loginAttribute, new HashMap<>(), this.fallbackOptionEnabled, new HashMap<>());
				
				// A stored page 3 resumes at page 4.
				saveIdpQuickSetupOptions(this.idpID, "pageNumber", "3");
				// Read after saving so page 4 reflects any test run done for this IdP.
				this.testConfigPerformed = settings.checkIfTestConfig(this.idpID);
				
			} 
			else if(BooleanUtils.toBoolean(userGroupsSubmitted))
			{
				// The last wizard step: it saves the group mapping and prepares the test-result
				// view.
				settings.setPageNumber("5");

				LOGGER.debug("User Groups submitted");

				if (StringUtils.isBlank(this.idpID))
				{
					if(!settings.getIdpMap().isEmpty())
					{
						this.idpID = settings.getIdPList().get(0);
						LOGGER.debug("group mapping IdpID : " + this.idpID);
					}
					else
					{
						this.idpID = UUID.randomUUID().toString();
					}
				}
				
				List<String> defaultGroupList = new ArrayList<String>();
			
			// Only defaultGroups[0] is read, split on commas. Example: "a,b" becomes [a, b].
			if(this.defaultGroups != null)
			{
				LOGGER.debug("multiple default groups -" + defaultGroups.toString());
			
				defaultGroupList = Arrays.asList(StringUtils.split(this.defaultGroups[0], ","));
                defaultGroupList.removeAll(Arrays.asList(null, ""));
				                
			}

			MoPluginHandler.saveRoleMapping(this.idpID, "", false, false, new HashMap<>(), defaultGroupList, this.enableDefaultGroupsFor,
				false, new ArrayList<>(), true, true, false, "",
				"", "", false, "",false,Boolean.FALSE);

			// Loads the test result after saving so the final page can show the attributes and
			// SAML messages.
			initialiseTestConfig();

			// A stored page 4 resumes at page 5.
			saveIdpQuickSetupOptions(this.idpID, "pageNumber","4");
			
			// Clearing the quick-setup cookie ends this IdP's run, so the next configure-IdP save
			// generates a new ID.
			if(MoHttpUtils.getCookie(MoPluginConstants.QUICK_SETUP_IDPID.getKey(), getHttpRequest()) != null) {
				MoHttpUtils.clearCookie(MoPluginConstants.QUICK_SETUP_IDPID.getKey(), getHttpRequest(), getHttpResponse());
			}
				
			} else if(BooleanUtils.toBoolean(testConfigSubmitted))
			{
				LOGGER.debug("Test Configuration submitted");
				
			}
			// Each step that finishes without an exception ends here, refilling the view fields
			// from the config just saved.
			initialiseSAMLConfig();
			return INPUT;
			
		} catch (MoPluginException e) {

			LOGGER.error(e.getMessage());
			addErrorMessage(e.getMessage());
            return INPUT;

		} catch (Exception e) {

			LOGGER.debug("error : " + e.toString());
			LOGGER.error(e.getMessage());
			addErrorMessage("An error occurred while saving your details. Please check logs for more info.");
            return INPUT;

		}
	}

	// Fills every view field before rendering. It takes idpID from the cookie when none is set,
	// then loads that IdP's saved config; when none exists, it falls back to global settings and
	// catalogue defaults chosen by the idp request parameter.
	public void initialiseSAMLConfig() {
		
		LOGGER.debug("initialiseSAMLConfig for flow driven called");
		
		pageNumber = settings.getPageNumber();
        isJCEInstalled = isJCEEnable();
		isDatacenter = licenseSettings.isDatacenter();
		// The cookie is used only when idpID is blank, so an ID from the request or from a step
		// branch takes precedence.
		if(MoHttpUtils.getCookie(MoPluginConstants.QUICK_SETUP_IDPID.getKey(), getHttpRequest()) != null  && StringUtils.isBlank(this.idpID)) 
		{
			this.idpID = MoHttpUtils.getCookie(MoPluginConstants.QUICK_SETUP_IDPID.getKey(), getHttpRequest()).getValue();
			LOGGER.debug("Found IdpID in cookie.");
		}
		
		MoIDPConfig idpConfig = MoPluginHandler.constructIdpConfigObject(this.idpID);

		// A non-null config means this IdP was saved before; its values win over the global
		// settings used in the else branch.
		if (idpConfig != null) {
		
			LOGGER.debug("IDconfig object found");

			this.idpGuide = getIdpQuickSetupOptions(this.idpID, "idpGuide");
			LOGGER.debug("IDPGuide link : " + this.idpGuide);

			this.videoGuide = getIdpQuickSetupOptions(this.idpID, "videoGuide");
			LOGGER.debug("Video Guide link : " + this.videoGuide);

			this.ssoUrl = StringUtils.defaultIfBlank(idpConfig.getSsoUrl(), "");
			this.newIdpname = StringUtils.defaultIfBlank(idpConfig.getIdpName(),"");
			this.inputUrl = StringUtils.defaultIfBlank(idpConfig.getInputUrl(), "");
			this.idpEntityId = StringUtils.defaultIfBlank(idpConfig.getIdpEntityId(), "");
			this.certificates = idpConfig.getCertificates();
			this.x509Certificate = StringUtils.defaultIfBlank(idpConfig.getX509Certificate(), "");
			this.inputUrl = StringUtils.defaultIfBlank(idpConfig.getInputUrl(), "");

			// Blank saved values fall back to NameID for username and email and to "username" for
			// the login attribute; fallback is on unless saved as false.
			this.userNameAttribute = StringUtils.defaultIfBlank(idpConfig.getUsernameAttr(), "NameID");
			this.userEmailAttribute = StringUtils.defaultIfBlank(idpConfig.getEmailAttr(), "NameID");
			this.loginAttribute = StringUtils.defaultIfBlank(idpConfig.getLoginUserAttribute(), "username");
			this.fallbackOptionEnabled = BooleanUtils.toBooleanDefaultIfNull(idpConfig.getFallbackOptionEnabled(), Boolean.TRUE );
			this.fullNameAttribute = StringUtils.defaultIfBlank(idpConfig.getFullNameAttr(), "");
			this.firstNameAttribute = StringUtils.defaultIfBlank(idpConfig.getFirstNameAttribute(), "");
			this.lastNameAttribute = StringUtils.defaultIfBlank(idpConfig.getLastNameAttribute(), "");
			this.useSeparateNameAttributes = BooleanUtils.toBooleanDefaultIfNull(idpConfig.getUseSeparateNameAttribute(), Boolean.FALSE);

			// Wizard choices come from the per-IdP options and default to fromUrl and a custom
			// name when they were never saved.
			this.metadataOption = StringUtils.defaultIfBlank(getIdpQuickSetupOptions(this.idpID, "metadataOption"), "fromUrl");
			this.customIdpName = StringUtils.defaultIfBlank(getIdpQuickSetupOptions(this.idpID, "customIdpName"), "yes");

			
			this.defaultGroupsList = idpConfig.getDefaultGroups();
			this.enableDefaultGroupsFor = idpConfig.getEnableDefaultGroupsFor();
			this.foundIdpConfiguration = Boolean.TRUE;

			// Defaults are redirect binding and signed requests when the saved config has no
			// value.
			this.ssoBindingType = StringUtils.defaultIfBlank(idpConfig.getSsoBindingType(), "HttpRedirect");
			this.signedRequest = BooleanUtils.toBooleanDefaultIfNull(idpConfig.getSignedRequest(), Boolean.TRUE);
						
		} else {

			LOGGER.debug("New Idp");
			this.idpName = getHttpRequest().getParameter("idp");
			this.newIdpname = "";
			
			// G_Suite is the only catalogue entry that defaults to file upload; every other IdP
			// starts with the URL option.
			if(StringUtils.equalsIgnoreCase(this.idpName, "G_Suite"))
			{
				this.metadataOption = "fromFile";
			}
			else
			{
				this.metadataOption = "fromUrl";	
			}
			
			// Guide maps are keyed by the catalogue name from the idp parameter; an unknown name
			// leaves the guides null.
			this.idpGuide = this.moPluginHandler.getIdpGuides().get(this.idpName);
			LOGGER.debug("IDP guide new IDP: " + this.idpGuide);

			this.videoGuide = this.moPluginHandler.getVideoGuides().get(this.idpName);
			LOGGER.debug("IDP guide new IDP: " + this.idpGuide);
							
			this.customIdpName = "yes";

			// Pre-Populate values from Settings
			this.inputUrl = this.settings.getIdpMetadataURL();
			this.ssoUrl = this.settings.getSsoServiceUrl();
			this.idpEntityId = this.settings.getIdpEntityId();
			this.x509Certificate = this.settings.getX509Certificate();
			this.userNameAttribute = this.settings.getUsernameAttribute();
			this.userEmailAttribute = this.settings.getEmailAttribute();
			this.loginAttribute = this.settings.getLoginUserAttribute();
			this.loginUserCrowdAttribute = this.settings.getLoginUserCrowdAttribute();
			this.idpUserAttribute = this.settings.getIdpUserAttribute();
			this.fallbackOptionEnabled = this.settings.getFallbackOptionEnabled();
			this.fullNameAttribute = this.settings.getFullNameAttribute();
			this.firstNameAttribute = this.settings.getFirstNameAttribute();
			this.lastNameAttribute = this.settings.getLastNameAttribute();
			this.useSeparateNameAttributes = this.settings.getUseSeparateNameAttributes();
	
			this.defaultGroupsList = (List) this.settings.getDefaultGroups();
			this.enableDefaultGroupsFor = this.settings.getEnableDefaultGroupsFor();
			// New IdPs always start with redirect binding, whatever the global settings hold.
			this.ssoBindingType = "HttpRedirect";
			this.signedRequest = this.settings.getSignedRequest();
		}
		
	}

	// Fills attributesMap and the displayed SAML request and response from the IdP's JSON config,
	// only when a test has run and the config exists. Any failure, such as a missing testConfig
	// key or a value of another type, is logged at debug level and leaves the fields unchanged.
	private void initialiseTestConfig(){
		MoIDPConfig idpConfig = MoPluginHandler.constructIdpConfigObject(this.idpID);
		this.testConfigPerformed = settings.checkIfTestConfig(this.idpID);
		try {
			if(testConfigPerformed && idpConfig != null)
			{
				LOGGER.debug("3");
				attributesMap = MoSAMLUtils.toMap((JSONObject) settings.getIdpConfig(this.idpID).get("testConfig")) ;
				this.displaySamlRequest = (String) settings.getIdpConfig(this.idpID).get("samlRequest");
				this.displaySamlResponse = (String) settings.getIdpConfig(this.idpID).get("samlResponse");
			}
		}
		catch (Exception e){
			LOGGER.debug("error getting the test config details from settings.getIdpConfig(this.idpID)");
		}

	}
	// Read-modify-write of one key in the IdP's JSON config: the whole object is fetched, updated
	// and written back. Any exception is logged at debug level only, so callers never see a failed
	// save.
	private void saveIdpQuickSetupOptions(String idpID, String optionName, String optionValue)
	{
		try {
			JSONObject idpConfigObject = settings.getIdpConfig(idpID);

			idpConfigObject.put(optionName, optionValue);

			settings.setIdpConfig(idpConfigObject, idpID);
			LOGGER.debug("saved " + optionName + " as " + optionValue + " for " + idpID);

		} catch (Exception e) {
			LOGGER.debug("error saving option " + optionName + " for idp " + idpID);
		}

	}

	// Returns the option as a String, or an empty string when the key is absent or any exception
	// occurs, including a non-string value failing the cast. Callers treat empty as unset;
	// NumberUtils.toInt turns it into page 0.
	private String getIdpQuickSetupOptions(String idpID, String optionName) {

		String optionValue = new String();
		try {
			JSONObject idpConfigObject = settings.getIdpConfig(idpID);
			if (idpConfigObject.has(optionName)) {
				optionValue = (String) idpConfigObject.get(optionName);
			}
		} catch (Exception e) {
			LOGGER.debug("Error fetching IDP quick setup options");
		}
		return optionValue;
	}
	
	// Passes the multipart file field xmlFile to the handler for this IdP. A missing file adds a
	// page error but throws nothing, so the configure step still continues.
	private void handleUploadMetadata(String idpName) throws JSONException{
		    		    
		LOGGER.debug("handleUploadMetadata called");

	    try {
			MultiPartRequestWrapper wrapper = ServletActionContext.getMultiPartRequest();
			if (wrapper.getFile("xmlFile") == null) {
			    addErrorMessage(i18nHelper.getText("samlsso.error.file.empty"));
			} else {
			    File metadataFile = wrapper.getFile("xmlFile");
			    moPluginHandler.uploadMetadata(this.idpID, idpName, metadataFile, metadataOption);
			}
	    } catch (MoPluginException e) {
			LOGGER.error("Exception occured at handling uploaded metadata", e);
			// The checks read static fields of MoIDPMetadata left by the failed parse and pick the
			// most specific message. If none of the four conditions holds, the exception is logged
			// only and the method returns normally.
			if((MoIDPMetadata.entityId == null || StringUtils.isBlank(MoIDPMetadata.entityId)) && (MoIDPMetadata.signingCertificates == null || MoIDPMetadata.signingCertificates.isEmpty())) {
				this.foundIdpConfiguration = Boolean.FALSE;
				LOGGER.error("Invalid Metadata File");
				throw new MoPluginException(MoPluginException.PluginErrorCode.METADATA_PARSE, i18nHelper.getText("samlsso.error.invalid.metadata"), e);
			}
			// Certificate text with no usable signing certificate is reported as an invalid
			// certificate rather than an absent one.
			if(StringUtils.isNotEmpty(MoIDPMetadata.certificate) && (MoIDPMetadata.signingCertificates.isEmpty())) {
				this.foundIdpConfiguration = Boolean.FALSE;
				LOGGER.error("Invalid X.509 Certificate in Metadata File");
				throw new MoPluginException(MoPluginException.PluginErrorCode.METADATA_PARSE, i18nHelper.getText("samlsso.error.config.certificate.invalid"), e);
			}
			if(StringUtils.isEmpty(MoIDPMetadata.certificate)) {
				this.foundIdpConfiguration = Boolean.FALSE;
				LOGGER.error("Unable to find X.509Certificate in Metadata File");
				throw new MoPluginException(MoPluginException.PluginErrorCode.METADATA_PARSE, i18nHelper.getText("samlsso.error.config.certificate.absent"));
			}
			if(StringUtils.isBlank(MoIDPMetadata.entityId)) {
				this.foundIdpConfiguration = Boolean.FALSE;
				LOGGER.error("Unable to find EntityId in Metadata File");
				throw new MoPluginException(MoPluginException.PluginErrorCode.METADATA_PARSE, i18nHelper.getText("samlsso.error.config.idpentityid.absent"));
			}
	    }
	}

    // Builds the metadata URL from inputUrl and has the handler fetch and save it for this IdP.
    // Every failure resets foundIdpConfiguration and leaves as a METADATA_PARSE exception whose
    // message tells a parse problem from a connection problem.
    private void handleFetchMetadata(String metadataOrIDPOption, String idpName) {

		LOGGER.debug("handleFetchMetadata called");
		try {
			// This throw sits inside the try, so the catch below rewraps it with the same
			// invalid-metadata message.
			if (StringUtils.isBlank(this.inputUrl)) {
		        throw new MoPluginException(MoPluginException.PluginErrorCode.METADATA_PARSE, i18nHelper.getText("samlsso.error.invalid.metadata"));
		    }
			String idpMetadataUrl = getIdpMetadataUrl();
			LOGGER.debug("saving idpid : " + this.idpID);
		    moPluginHandler.fetchMetadata(this.idpID, idpName, this.inputUrl, idpMetadataUrl, metadataOrIDPOption);
		} catch (MoPluginException e) {
	        LOGGER.error("Metadata Fetch Exception occured", e);
	    	// Parse errors keep the invalid-metadata text; any other handler error code is
	    	// reported with the URL-connect text, still under METADATA_PARSE.
	    	if(e.getErrorCode() == MoPluginException.PluginErrorCode.METADATA_PARSE) {
				this.foundIdpConfiguration = Boolean.FALSE;
	    		throw new MoPluginException(MoPluginException.PluginErrorCode.METADATA_PARSE, i18nHelper.getText("samlsso.error.invalid.metadata"), e);
	    	}
			this.foundIdpConfiguration = Boolean.FALSE;
	        throw new MoPluginException(MoPluginException.PluginErrorCode.METADATA_PARSE, i18nHelper.getText("samlsso.error.url.connect"), e);
		}

    }

	
	// Maps the form's "--Select--" placeholder, in any case, to NameID; other values, blank ones
	// included, pass through.
	private String setDefaulttoNameID(String attributeName) {
		if (StringUtils.equalsIgnoreCase(attributeName, "--Select--")) {
			return "NameID";
		}

		return attributeName;
	}
	
	// Same placeholder rule as setDefaulttoNameID, but the fallback is an empty string, for
	// optional attributes.
	private String setDefaulttoEmpty(String attributeName) {
		if (StringUtils.equalsIgnoreCase(attributeName, "--Select--")) {
			return "";
		}
		return attributeName;
	}

	// Turns the user's input into the URL the handler fetches, keyed on idpName rather than
	// metadataOption.
	private String getIdpMetadataUrl() {
		LOGGER.debug("Getting IdP Metadata URL for IdP");
		String getIdpMetadataUrl = "";
		// A value containing a scheme forces the option back to fromUrl. The switch below
		// decides the URL from idpName, and ADFS adds https:// only when no scheme is given.
		if (this.inputUrl.contains("https://") || this.inputUrl.contains("http://")) {
			this.metadataOption = "fromUrl";
		}

		switch(this.idpName)
		{
			case "ADFS":
			getIdpMetadataUrl = (this.inputUrl.contains("https://") || this.inputUrl.contains("http://") ? "" : "https://") +
					this.inputUrl + "/federationmetadata/2007-06/federationmetadata.xml";
			break;
			// The Azure AD input is inserted as-is between the fixed login prefix and the metadata
			// path, with no scheme check.
			case "Azure AD":
				getIdpMetadataUrl = "https://login.microsoftonline.com/" +
									this.inputUrl + "/FederationMetadata/2007-06/FederationMetadata.xml";
				break;
			// Any other IdP uses its input unchanged as the metadata URL.
			default:
				getIdpMetadataUrl = this.inputUrl;
				break;

		}

		return getIdpMetadataUrl;
	}

	// Returns true only when the JCE policy reports no key-length limit, shown as
	// Integer.MAX_VALUE; any finite limit or NoSuchAlgorithmException gives false.
	public boolean isJCEEnable() {

		try {
			int maxKeyLenForImportingCipherKey = Cipher.getMaxAllowedKeyLength("SHA256");
			if (maxKeyLenForImportingCipherKey == Integer.MAX_VALUE) {
				return true;
			} else {
				return false;
			}
		} catch (NoSuchAlgorithmException e) {
			LOGGER.error("No Such Algorithm Exception" + e);
			return false;
		}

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

	// Returns the copy taken from settings in initialiseSAMLConfig, not a fresh read.
	public String getPageNumber() {
		return this.pageNumber;
	}

	public void setPageNumber(String pageNumber) {
		this.pageNumber = pageNumber;
	}
	
	public Boolean getSpMetaDataSubmitted() {
		return spMetaDataSubmitted;
	}

	public void setSpMetaDataSubmitted(Boolean spMetaDataSubmitted) {
		this.spMetaDataSubmitted = spMetaDataSubmitted;
	}
	
	public Boolean getConfigureIdpSubmitted() {
		return configureIdpSubmitted;
	}

	public void setConfigureIdpSubmitted(Boolean configureIdpSubmitted) {
		this.configureIdpSubmitted = configureIdpSubmitted;
	}
	
	public Boolean getUserProfileSubmitted() {
		return userProfileSubmitted;
	}

	public void setUserProfileSubmitted(Boolean userProfileSubmitted) {
		this.userProfileSubmitted = userProfileSubmitted;
	}

	public Boolean getUserGroupsSubmitted() {
		return userGroupsSubmitted;
	}

	public void setUserGroupsSubmitted(Boolean userGroupsSubmitted) {
		this.userGroupsSubmitted = userGroupsSubmitted;
	}

	public Boolean getTestConfigSubmitted() {
		return testConfigSubmitted;
	}

	public void setTestConfigSubmitted(Boolean testConfigSubmitted) {
		this.testConfigSubmitted = testConfigSubmitted;
	}
	
	public Boolean getError() {
		return error;
	}

	public void setError(Boolean error) {
		this.error = error;
	}
	
	public Boolean getJCEInstalled() {
		return isJCEInstalled;
	}

	public void setJCEInstalled(Boolean JCEInstalled) {
		isJCEInstalled = JCEInstalled;
	}
		
	// Computed on each call from the public SP certificate in settings; the certificateInfo field
	// plays no part.
	public Map<String, String> getCertificateInfo() {
		return MoSAMLUtils.getCertificateInfo(this.settings.getPublicSPCertificate());
	}

	public void setCertificateInfo(Map<String, String> certificateInfo) {
		this.certificateInfo = certificateInfo;
	}

	public Boolean getUpdatedUrls() {
		return updatedUrls;
	}

	public void setUpdatedUrls(Boolean updatedUrls) {
		this.updatedUrls = updatedUrls;
	}

	public String getUpdatedSpBaseUrl() {
		return updatedSpBaseUrl;
	}

	public void setUpdatedSpBaseUrl(String updatedSpBaseUrl) {
		this.updatedSpBaseUrl = updatedSpBaseUrl;
	}

	public String getUpdatedSpEntityId() {
		return updatedSpEntityId;
	}

	public void setUpdatedSpEntityId(String updatedSpEntityId) {
		this.updatedSpEntityId = updatedSpEntityId;
	}

	public I18nHelper getI18nHelper() {
		return i18nHelper;
	}

	public void setI18nHelper(I18nHelper i18nHelper) {
		this.i18nHelper = i18nHelper;
	}

	// Reads and writes the same field as getMetadataOption and setMetadataOption.
	public String getmetadataOption() {
		return this.metadataOption;
	}

	public void setmetadataOption(String metadataOption) {
		this.metadataOption = metadataOption;
	}

	public String getIdpName() {
		return this.idpName;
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

	public String getIdpID() {
		return this.idpID;
	}

	public void setIdpID(String idpID) {
		this.idpID = idpID;
	}

	public String getInputUrl() {
		return this.inputUrl;
	}

	public void setInputUrl(String inputUrl) {
		this.inputUrl = inputUrl;
	}

	public String getUserNameAttribute() {
		return this.userNameAttribute;
	}

	public void setUserNameAttribute(String userNameAttribute) {
		this.userNameAttribute = userNameAttribute;
	}

	public String getUserEmailAttribute() {
		return this.userEmailAttribute;
	}

	public void setUserEmailAttribute(String userEmailAttribute) {
		this.userEmailAttribute = userEmailAttribute;
	}

	public String getFullNameAttribute() {
		return this.fullNameAttribute;
	}

	public void setFullNameAttribute(String fullNameAttribute) {
		this.fullNameAttribute = fullNameAttribute;
	}

	public String getFirstNameAttribute() {
		return this.firstNameAttribute;
	}

	public void setFirstNameAttribute(String firstNameAttribute) {
		this.firstNameAttribute = firstNameAttribute;
	}

	// Reads and writes lastNameAttribute, like getLastNameAttribute and setLastNameAttribute.
	public String getLastNameAttributr() {
		return this.lastNameAttribute;
	}

	public void setLastNameAttributr(String lastNameAttributr) {
		this.lastNameAttribute = lastNameAttributr;
	}

	public String getLoginAttribute() {
		return this.loginAttribute;
	}

	public void setLoginAttribute(String loginAttribute) {
		this.loginAttribute = loginAttribute;
	}

	public String getLoginUserCrowdAttribute() {
		return this.loginUserCrowdAttribute;
	}

	public void setLoginUserCrowdAttribute(String loginUserCrowdAttribute) {
		this.loginUserCrowdAttribute = loginUserCrowdAttribute;
	}

	public String getIdpUserAttribute() {
		return this.idpUserAttribute;
	}

	public void setIdpUserAttribute(String idpUserAttribute) {
		this.idpUserAttribute = idpUserAttribute;
	}

	public Boolean getFallbackOptionEnabled() {
		return this.fallbackOptionEnabled;
	}

	public void setFallbackOptionEnabled(Boolean fallbackOptionEnabled) {
		this.fallbackOptionEnabled = fallbackOptionEnabled;
	}

	public String getNameOption() {
		return this.nameOption;
	}

	public void setNameOption(String nameOption) {
		this.nameOption = nameOption;
	}

	public Boolean getUseSeparateNameAttributes() {
		return this.useSeparateNameAttributes;
	}

	public void setUseSeparateNameAttributes(Boolean useSeparateNameAttributes) {
		this.useSeparateNameAttributes = useSeparateNameAttributes;
	}

	public String getX509Certificate() {
		return x509Certificate;
	}

	public void setX509Certificate(String x509Certificate) {
		this.x509Certificate = x509Certificate;
	}

	public String[] getX509AllCertificates() {
		return x509AllCertificates;
	}

	public void setX509AllCertificates(String[] x509AllCertificates) {
		this.x509AllCertificates = x509AllCertificates;
	}

	public List<String> getCertificates() {
		return this.certificates;
	}

	public void setCertificates(List<String> certificates) {
		this.certificates = certificates;
	}

	public String getIdpEntityId() {
		return this.idpEntityId;
	}

	public void setIdpEntityId(String idpEntityId) {
		this.idpEntityId = idpEntityId;
	}

	public String getSsoUrl() {
		return this.ssoUrl;
	}

	public void setSsoUrl(String ssoUrl) {
		this.ssoUrl = ssoUrl;
	}

	public String getLastNameAttribute() {
		return this.lastNameAttribute;
	}

	public void setLastNameAttribute(String lastNameAttribute) {
		this.lastNameAttribute = lastNameAttribute;
	}

	public String getCustomIdpName() {
		return this.customIdpName;
	}

	public void setCustomIdpName(String customIdpName) {
		this.customIdpName = customIdpName;
	}

	public String getNewIdpname() {
		return this.newIdpname;
	}

	public void setNewIdpname(String newIdpname) {
		this.newIdpname = newIdpname;
	}

	// Returns the posted array; the saved groups for display come from getDefaultGroupsList.
	public String[] getDefaultGroups() {
		return this.defaultGroups;
	}

	public List<String> getDefaultGroupsList() {
		return defaultGroupsList;
	}

	public void setDefaultGroups(String[] defaultGroups) {
		this.defaultGroups = defaultGroups;
	}

	public void setDefaultGroupsList(List<String> defaultGroupsList) {
		this.defaultGroupsList = defaultGroupsList;
	}

	public void setEnableDefaultGroupsFor(String enableDefaultGroupsFor) {
		this.enableDefaultGroupsFor = enableDefaultGroupsFor;
	}

	public String getEnableDefaultGroupsFor() {
		return enableDefaultGroupsFor;
	}

	public Boolean getFoundIdpConfiguration() {
		return foundIdpConfiguration;
	}

	public void setFoundIdpConfiguration(Boolean foundIdpConfiguration) {
		this.foundIdpConfiguration = foundIdpConfiguration;
	}

	public Boolean getConfigureIdpNextSubmitted() {
		return configureIdpNextSubmitted;
	}

	public void setConfigureIdpNextSubmitted(Boolean configureIdpNextSubmitted) {
		this.configureIdpNextSubmitted = configureIdpNextSubmitted;
	}

	public Map<String, List<String>> getAttributesMap() {
		return attributesMap;
	}

	public void setAttributesMap(Map<String, List<String>> attributesMap) {
		this.attributesMap = attributesMap;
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

	public String getSsoBindingType() {
		return ssoBindingType;
	}

	public void setSsoBindingType(String ssoBindingType) {
		this.ssoBindingType = ssoBindingType;
	}

	public Boolean getTestConfigPerformed() {
		return testConfigPerformed;
	}

	public void setTestConfigPerformed(Boolean testConfigPerformed) {
		this.testConfigPerformed = testConfigPerformed;
	}

	public String getSetupGuideLink() {
		return setupGuideLink;
	}

	public void setSetupGuideLink(String setupGuideLink) {
		this.setupGuideLink = setupGuideLink;
	}

	public String getIdpGuide() {
		return idpGuide;
	}

	public void setIdpGuide(String idpGuide) {
		this.idpGuide = idpGuide;
	}

	public String getVideoGuide() {
		return videoGuide;
	}

	public void setVideoGuide(String videoGuide) {
		this.videoGuide = videoGuide;
	}

	public Boolean getSignedRequest() {
		return signedRequest;
	}

	public void setSignedRequest(Boolean signedRequest) {
		this.signedRequest = signedRequest;
	}
	
	// After doExecute this holds the token generated for the current request, which the page
	// embeds for the next post.
	public String getAtl_token() {
		return atl_token;
	}

	public void setAtl_token(String atl_token) {
		this.atl_token = atl_token;
	}


	// Set from the license settings on each initialiseSAMLConfig call.
	public boolean getIsDatacenter() {return isDatacenter;}

	public void setIsDatacenter(boolean datacenter) {isDatacenter = datacenter; }

	public boolean getIsOfflineLicensevalid() {
		return isOfflineLicensevalid;
	}

	public void setIsOfflineLicensevalid(boolean isOfflineLicensevalid) {
		this.isOfflineLicensevalid = isOfflineLicensevalid;
	}
}
