/*
 * Jira web action that displays and saves the SAML organization mapping settings for one identity
 * provider. doValidation runs websudo protection first, and only on a submitted form checks for
 * admin privilege and a non-blank organization attribute, reloading the stored values when either
 * check fails. doExecute generates an XSRF token, redirects to the add-on management page when the
 * license is invalid, and resolves the IdP id. On a submit it saves the mapping and flags the IdP
 * config as submitted. initializeSAMLConfig or initializeNewForm then fill the fields that the
 * getters expose to the page.
 */
package com.lanvirio.sso.saml.jira.action;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.security.xsrf.XsrfTokenGenerator;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.json.JSONObject;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.lanvirio.sso.saml.dto.MoIDPConfig;
import com.lanvirio.sso.saml.jira.MoOfflineLicenseSettings;
import com.lanvirio.sso.saml.jira.MoPluginConstants;
import com.lanvirio.sso.saml.jira.MoPluginHandler;
import com.lanvirio.sso.saml.jira.MoSAMLSettings;

import java.io.IOException;
import java.util.List;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * GET requests display the form and POST requests submit it; both go through the same validation
 * and execute path.
 */
@SupportedMethods ( { RequestMethod.GET, RequestMethod.POST })
public class MoOrganizationMappingConfig extends JiraWebActionSupport
{
	private static final Logger LOGGER = LoggerFactory
			.getLogger( MoOrganizationMappingConfig.class );

	private  MoSAMLSettings settings;
	private  MoPluginHandler moPluginHandler;
	private  I18nHelper i18nHelper;

	private String organizationAttribute;
	private Boolean keepExistingOrganization;
	private String defaultProjectsForOrganization;
	private List<String> defaultProjectsForOrganizationList;
	private String idpName;
	private String idpID;
	// Null or false means the page is only being displayed; BooleanUtils.toBoolean treats null as
	// false.
	private Boolean orgMappingSubmitted;
	// True only when a stored IdP config exists for idpID, and false when the form is filled from
	// the general settings.
	private Boolean enableButtons;

	// Regenerated on every doExecute call; it stays null if doExecute never runs.
	private String atl_token;

	private MoOfflineLicenseSettings licenseSettings;
	private boolean isOfflineLicensevalid  = false;
	private boolean isDatacenter;
	public MoOrganizationMappingConfig( MoSAMLSettings settings,
			MoPluginHandler moPluginHandler, I18nHelper i18nHelper, MoOfflineLicenseSettings licenseSettings )
	{
		this.settings = settings;
		this.moPluginHandler = moPluginHandler;
		this.i18nHelper = i18nHelper;
		this.licenseSettings = licenseSettings;
	}

	@Override
	protected void doValidation()
	{
		// Runs before the submit check, so plain page loads are protected as well.
		MoPluginHandler.enforceWebsudoProtection( getHttpRequest(),
				getHttpResponse() );

		if ( !BooleanUtils.toBoolean( orgMappingSubmitted ) )
		{
			return;
		}

		boolean isError = false;

		// Both checks always run, so that both error messages can be reported together; isError
		// records whether either failed.
		if ( !isSystemAdministrator() )
		{
			addErrorMessageByKeyIfAbsent( "samlsso.error.config.admin.privilege" );
			isError = true;
		}

		if ( StringUtils.isBlank( organizationAttribute ) )
		{
			LOGGER.error( "Organization Attribute is blank" );
			addErrorMessageByKeyIfAbsent( "samlsso.error.org.config.organizationAttribute" );
			isError = true;
		}


		// The id is resolved here so that the reload below targets the right IdP; unlike
		// doExecute, no default id is applied at this point.
		if ( StringUtils.isBlank( idpID )
				&& StringUtils.isNotBlank( getHttpRequest()
						.getParameter( "idpid" ) ) )
		{
			idpID = getHttpRequest().getParameter( "idpid" );
		}

		// With no errors, the submitted values stay in the fields for doExecute. On error they are
		// replaced by the stored values, which discards what the user typed.
		if ( !isError )
		{
			return;
		}
		initializeSAMLConfig();
	}

	@Override
	public String doExecute() throws Exception
	{
		LOGGER.info( "MoOrganizationMappingConfig doExecute called." );

		try
		{
			XsrfTokenGenerator xsrfTokenGenerator = ComponentAccessor
					.getComponent( XsrfTokenGenerator.class );
			atl_token = xsrfTokenGenerator.generateToken( getHttpRequest() );

			// If sendRedirect throws an IOException, it is only logged, and the action goes on to
			// render the page.
			if ( !settings.isLicenseValid() )
			{
				try
				{
					getHttpResponse().sendRedirect(
							settings.getManageAddOnURL() );
					return null;
				}
				catch ( IOException e )
				{
					LOGGER.error( "No valid License found" + e.getMessage() );
				}
			}

			getHttpRequest();

			// Id resolution order: the bound field, then the "idpid" request parameter, then the
			// default key. For example, a blank field with ?idpid=abc gives "abc"; with neither,
			// the default id is used.
			if ( StringUtils.isBlank( idpID )
					&& StringUtils.isNotBlank( getHttpRequest().getParameter(
							"idpid" ) ) )
			{
				idpID = getHttpRequest().getParameter( "idpid" );
			}

			if ( StringUtils.isBlank( idpID ) )
			{
				idpID = MoPluginConstants.DEFAULT_IDP_ID.getKey();
			}

			LOGGER.debug( "IDP ID : " + idpID );
			LOGGER.debug( "orgMappingSubmitted : " + orgMappingSubmitted );

			if ( BooleanUtils.toBoolean( orgMappingSubmitted ) )
			{

				// The projects arrive as a single select-field string and are converted to a list
				// by settings before they are saved.
				defaultProjectsForOrganizationList = settings
						.convertSelect2StringToList( defaultProjectsForOrganization );
			
				MoPluginHandler.saveOrganizationMapping(idpID,organizationAttribute,keepExistingOrganization,defaultProjectsForOrganizationList);
				// To Save this AS orgMapping submitted sucessfully
				JSONObject idpConfigObject = settings.getIdpConfig(idpID);
				
				// The flag is stored as the string "true" in the IdP JSON config and then written
				// back with setIdpConfig.
				idpConfigObject.put("orgMappingSubmitted", "true");
				settings.setIdpConfig(idpConfigObject, idpID);
			
				addMessageToResponse(
						i18nHelper.getText( "samlsso.success.config" ),
						"success", true, null );
				// Reloading after the save makes the page show the values as stored.
				initializeSAMLConfig();
				return "success";
			}
		}
		catch ( Exception e )
		{
			LOGGER.error( "An error occured while saving the configuration" );
			initializeSAMLConfig();
			addErrorMessage( e.getMessage() );
			return "error";
		}

		// Requests that are not submissions render the "input" view with the stored values.
		initializeSAMLConfig();
		return "input";
	}

	// Uses the per-IdP config when one exists; a null result falls back to the general settings.
	// idpName is set only on this branch.
	private void initializeSAMLConfig()
	{
		MoIDPConfig idpConfig = MoPluginHandler.constructIdpConfigObject(idpID);
		
		if ( idpConfig == null )
		{
			initializeNewForm();
			return;
		}
		enableButtons = true;
		idpName = idpConfig.getIdpName();
		organizationAttribute = idpConfig.getOrganizationAttribute();		
		keepExistingOrganization = idpConfig.getKeepExistingOrganization();
		defaultProjectsForOrganizationList = idpConfig.getDefaultProjectsForOrganization();
		this.isOfflineLicensevalid = licenseSettings.isOfflineLicenseValid();
		this.isDatacenter = licenseSettings.isDatacenter();

	}

	// Fills the form from the general settings and disables the buttons; idpName is left
	// unchanged.
	public void initializeNewForm()
	{
		organizationAttribute = settings.getOrganizationAttribute();
		keepExistingOrganization =settings.getKeepExistingOrganization();
		// Raw cast, so the element types of the returned list are not checked.
		defaultProjectsForOrganizationList = (List) settings.getDefaultProjectsForOrganization();
		enableButtons = false;
		this.isOfflineLicensevalid = licenseSettings.isOfflineLicenseValid();
		this.isDatacenter = licenseSettings.isDatacenter();
	}


	public MoSAMLSettings getSettings() {
		return settings;
	}

	public void setSettings(MoSAMLSettings settings) {
		this.settings = settings;
	}

	public MoPluginHandler getMoPluginHandler() {
		return moPluginHandler;
	}

	public void setMoPluginHandler(MoPluginHandler moPluginHandler) {
		this.moPluginHandler = moPluginHandler;
	}

	public I18nHelper getI18nHelper() {
		return i18nHelper;
	}

	public void setI18nHelper(I18nHelper i18nHelper) {
		this.i18nHelper = i18nHelper;
	}

	public String getOrganizationAttribute() {
		return organizationAttribute;
	}

	public void setOrganizationAttribute(String organizationAttribute) {
		this.organizationAttribute = organizationAttribute;
	}

	public Boolean getKeepExistingOrganization() {
		return keepExistingOrganization;
	}

	public void setKeepExistingOrganization(Boolean keepExistingOrganization) {
		this.keepExistingOrganization = keepExistingOrganization;
	}

	public String getDefaultProjectsForOrganization() {
		return defaultProjectsForOrganization;
	}

	public void setDefaultProjectsForOrganization(String defaultProjectsForOrganization) {
		this.defaultProjectsForOrganization = defaultProjectsForOrganization;
	}

	// Holds the stored list after initialization, or the converted submitted list after a save.
	public List<String> getDefaultProjectsForOrganizationList() {
		return defaultProjectsForOrganizationList;
	}

	public void setDefaultProjectsForOrganizationList(List<String> defaultProjectsForOrganizationList) {
		this.defaultProjectsForOrganizationList = defaultProjectsForOrganizationList;
	}

	public String getIdpName() {
		return idpName;
	}

	public void setIdpName(String idpName) {
		this.idpName = idpName;
	}

	public String getIdpID() {
		return idpID;
	}

	public void setIdpID(String idpID) {
		this.idpID = idpID;
	}

	public Boolean getOrgMappingSubmitted() {
		return orgMappingSubmitted;
	}

	public void setOrgMappingSubmitted(Boolean orgMappingSubmitted) {
		this.orgMappingSubmitted = orgMappingSubmitted;
	}

	public Boolean getEnableButtons() {
		return enableButtons;
	}

	public void setEnableButtons(Boolean enableButtons) {
		this.enableButtons = enableButtons;
	}

	// Returns the token generated in doExecute.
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
		this.isDatacenter = datacenter;
	}

	// Set from licenseSettings by both initialization methods; false until one of them runs.
	public boolean getIsOfflineLicensevalid() {
		return isOfflineLicensevalid;
	}

	public void setIsOfflineLicensevalid(boolean isOfflineLicensevalid) {
		this.isOfflineLicensevalid = isOfflineLicensevalid;
	}


}
