/*
 * Serves the advanced SSO settings page for one IDP configuration: execute checks the license and
 * works out which IDP is meant. When the form was posted, it then checks the XSRF token and the
 * inputs before passing them to MoPluginHandler.saveAdvancedOption. Whether or not anything was
 * saved, initializeSAMLConfig then refills the form fields from the stored IDP configuration, or
 * initializeNewForm fills them with defaults when none exists. Struts fills the annotated setters
 * from the request before execute runs, and the page reads the same getters back. getDirectoryList
 * and isValidDirectory query the DirectoryManager on each call to tell which directories can
 * create users, and the message getters HTML-encode the action's messages for display.
 */
package com.lanvirio.sso.saml.confluence.action;

import com.atlassian.annotations.security.XsrfProtectionExcluded;
import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.OperationType;
import com.atlassian.crowd.manager.directory.DirectoryManager;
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
import com.lanvirio.sso.saml.utils.MoSAMLUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.struts2.interceptor.parameter.StrutsParameter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Action that shows and saves the advanced SSO options of an IDP
 * configuration.
 */
public class MoAdvancedSSO extends ConfluenceActionSupport {
	private static final Logger LOGGER = LoggerFactory.getLogger(MoAdvancedSSO.class);

	/**
	 * Identifier of the IDP configuration being edited; execute resolves it, and it is the key for
	 * both loading and saving.
	 */
	private String idpID;
	private String idpName;

	/**
	 * Kept as text from the form; doValidate parses it, and it is loaded from the global settings
	 * rather than the IDP configuration.
	 */
	private String timeDelay;
	/**
	 * Set when the form is posted; only then do the token check, validation and save run.
	 */
	private Boolean advancedSsoSubmitted;
	private Boolean refreshMetadata;
	private String refreshInterval;
	private Integer customRefreshInterval;
	private String customRefreshIntervalUnit;

	private String inputUrl;

	private String relayState;
	private String relayStateRedirectionType;
	private Boolean allowUserCreation;
	private Boolean enableButtons;
	private Boolean forceAuthentication;
	private Boolean passiveSSO;
	private String customSpEntityId;
	private String defaultDirectory;
	/**
	 * Maps each directory name to "writable" or "readOnly"; getDirectoryList rebuilds it.
	 */
	private HashMap<String, String> directoryList;

	/**
	 * Refilled with a generated token on each execute call so the rendered form can send it back
	 * as the atl_token parameter.
	 */
	private String atl_token;

	private MoSAMLSettings settings;
	private MoSAMLUserManager moSAMLUserManager;
	private MoPluginHandler moPluginHandler;
	private DirectoryManager directoryManager;

	private Collection<String> successMessages;
	private Collection<String> errorMessages;

	/**
	 * Class Constructor. All arguments are autowired
	 *
	 * @param samlSettings     Settings class of the SAML Plugin
	 * @param samlUserManager  UserManager class of the SAML Plugin
	 * @param moPluginHandler  Handler class that handles the configuration actions
	 *                         of the plugin
	 * @param directoryManager Used to fetch directory list along with their settings
	 */
	@Autowired
	public MoAdvancedSSO(MoSAMLSettings samlSettings, MoSAMLUserManager samlUserManager,
			MoPluginHandler moPluginHandler, @Qualifier("directoryManager") DirectoryManager directoryManager) {
		this.settings = samlSettings;
		this.moSAMLUserManager = samlUserManager;
		this.moPluginHandler = moPluginHandler;
		this.directoryManager = directoryManager;
	}

	/**
	 * Validates the entered data
	 *
	 * @return True if error occurs, else false
	 */
	public Boolean doValidate() {
		// Collects every problem rather than stopping at the first, so one submit can show several
		// errors.
		Boolean error = false;
		LOGGER.info("MoAddIDPConfigurationAction : doValidate called");
		if (BooleanUtils.toBoolean(this.advancedSsoSubmitted)) {
			try {
				// Example: "5" passes, "-1" adds the localized error, and "abc" or a missing value
				// throws NumberFormatException and adds the fixed message.
				if (Integer.parseInt(this.timeDelay) < 0) {
					this.addActionError(this.getText("samlsso.timedelay.number.invalid"));
					error = true;
				}
			} catch (NumberFormatException e) {

				this.addActionError("Please enter positive integer for Validate IDP's SAML Response field.");
				error = true;
			}
			if (StringUtils.isNotBlank(this.relayState)) {
				try {
					// The sanitized text replaces the field before parsing, so the value later
					// saved is the sanitized one, not the raw input.
					this.relayState = MoSAMLUtils.sanitizeText(this.relayState);
					new URL(this.relayState);
				} catch (final MalformedURLException e) {
					LOGGER.error(e.getMessage());

					this.addActionError("Invalid RelayState URL.");
					error = true;
				}
			}
			// The metadata URL is checked only when refresh is on; with refresh off it may stay
			// blank. A value with no protocol fails parsing.
			if (BooleanUtils.toBoolean(this.refreshMetadata)) {
				LOGGER.info("Validating IDP input URL");
				try {
					new URL(this.inputUrl);
				} catch (MalformedURLException e) {
					LOGGER.error("Invalid URL", e);

					this.addActionError(
							"Invalid IDP metadata URL. Please make sure it's not empty and doesn't contain spaces.");
					error = true;
				}
			}

		}

		// Runs whether or not the form was submitted; a null or unknown name, or a directory
		// without CREATE_USER, fails.
		if (!isValidDirectory(defaultDirectory)) {
			LOGGER.error("READ ONLY DIRECTORY");
			this.addActionError("Please select a default directory that allows user creation.");
			error = true;
		}

		// On error the fields are reloaded from the stored configuration, which replaces the
		// values the user just submitted.
		if (BooleanUtils.toBoolean(error)) {
			this.initializeSAMLConfig();
		}

		return error;
	}

	/**
	 * Method that first validates and then handles the plugin configuration on UI
	 */
	@XsrfProtectionExcluded
	@PermittedMethods({ HttpMethod.GET, HttpMethod.POST })
	public String execute() throws Exception {
		try {
			LOGGER.info("Add IDP Configuration Action doExecute called ");

			// The submitted token is read from the request parameter, and a newly generated one is
			// put in atl_token for the page to render.
			final XsrfTokenGenerator tokenGenerator = new SimpleXsrfTokenGenerator();
			final String submittedToken = this.getCurrentRequest().getParameter("atl_token");
			this.atl_token = tokenGenerator.generateToken(this.getCurrentRequest());

			// Without a valid license nothing else runs: no IDP is resolved and the form fields
			// are not filled.
			if (!this.settings.isLicenseValid()) {
				LOGGER.error("No valid license found");
				return "invalid";
			}

			final HttpServletRequest request = getCurrentRequest();
			// Resolution order is the bound idpID field, then the "idpid" request parameter, then
			// a random UUID, so a request naming no IDP works on a fresh identifier.
			if (StringUtils.isBlank(this.idpID)) {
				if (StringUtils.isNotBlank(request.getParameter("idpid"))) {
					this.idpID = request.getParameter("idpid");
				} else {
					this.idpID = UUID.randomUUID().toString();
				}
			}

			if (BooleanUtils.toBoolean(this.advancedSsoSubmitted)) {

				if (StringUtils.isBlank(this.idpID)) {
					this.idpID = MoConstants.MoPluginConstants.DEFAULT_IDP_ID.getKey();
				}


				// A failed token check only adds an error; doValidate still runs so its messages
				// show too, but the save below needs both checks to pass.
				final boolean validToken = tokenGenerator.validateToken(request, submittedToken);
				if (!validToken) {
					LOGGER.error("Invalid or missing atl_token in advanced SSO request");
					this.addActionError("Your session has expired or the request is invalid. Please reload the page and try again.");
				}

				Boolean error = this.doValidate();


				if (validToken && !error) {

					// Calls the static handler method, not the injected moPluginHandler field.
					MoPluginHandler.saveAdvancedOption(idpID, this.allowUserCreation, this.forceAuthentication, this.inputUrl,
							this.timeDelay, this.refreshMetadata, this.refreshInterval, this.customRefreshInterval,
							this.customRefreshIntervalUnit, this.relayState, this.relayStateRedirectionType, this.defaultDirectory,this.passiveSSO,
							this.customSpEntityId);

					this.addActionMessage(this.getText("samlsso.success.config"), new Object[] { "success", true, null });
				}
			}
			// Reloading after a save shows what is stored for this idpID, not the raw submitted
			// fields.
			this.initializeSAMLConfig();

			return "success";
		} catch (MoPluginException e) {
			LOGGER.error("MoPluginException = ", e);
			this.addActionError(e.getMessage());

			this.initializeSAMLConfig();
			return "input";
		} catch (Exception e) {
			LOGGER.error("Exception  ", e);
			this.addActionError("An error occurred while saving your details. Please check logs for more info.");

			this.initializeSAMLConfig();
			return "input";
		}
	}

	/**
	 * Initializes the Configuration page by setting the attributes of the SAML
	 * Config in the class instance variables
	 */
	private void initializeSAMLConfig() {
		// Null means nothing is stored for this idpID, so the new-form defaults are used instead.
		final MoIDPConfig idpConfig = MoPluginHandler.constructIdpConfigObject( this.idpID );

		if (null == idpConfig) {
			this.initializeNewForm();
			return;
		}

		this.idpName = StringUtils.defaultIfBlank(idpConfig.getIdpName(), StringUtils.EMPTY);

		// Missing stored flags fall back to defaults: user creation on, forced authentication off
		// and passive SSO off.
		this.allowUserCreation = BooleanUtils.toBooleanDefaultIfNull(idpConfig.getAllowUserCreation(), true);
		this.forceAuthentication = BooleanUtils.toBooleanDefaultIfNull(idpConfig.getForceAuthentication(), false);
		this.passiveSSO = BooleanUtils.toBooleanDefaultIfNull(idpConfig.getPassiveSSO(), false);

		// The time delay comes from the global settings, not from this IDP's configuration.
		this.timeDelay = this.settings.getTimeDelay();

		this.refreshMetadata = BooleanUtils.toBooleanDefaultIfNull(idpConfig.getRefreshMetadata(), false);

		this.inputUrl = StringUtils.defaultIfBlank(idpConfig.getInputUrl(), StringUtils.EMPTY);

		this.refreshInterval = StringUtils.defaultIfBlank(idpConfig.getRefreshInterval(), "hourly");
		// Example: with no stored custom interval or unit, the form shows 60 "minutes", and a
		// blank refresh interval becomes "hourly".
		this.customRefreshInterval = idpConfig.getCustomRefreshInterval() != null
				? idpConfig.getCustomRefreshInterval().intValue()
				: 60;
		this.customRefreshIntervalUnit = StringUtils
				.defaultIfBlank(idpConfig.getCustomRefreshIntervalUnit(), "minutes");

		this.relayState = StringUtils.defaultIfBlank(idpConfig.getRelayState(),
				StringUtils.EMPTY);
		this.relayStateRedirectionType = StringUtils
				.defaultIfBlank(idpConfig.getRelayStateRedirectionType(), "forceRedirect");
		// Unlike the new-form path, a missing default directory stays null here; it must be set
		// before getDirectoryList, which matches it by name.
		this.defaultDirectory = idpConfig.getDefaultDirectory();

		this.directoryList = getDirectoryList();

		// A blank custom SP entity ID falls back to the plugin's SP entity ID from settings.
		this.customSpEntityId = StringUtils.defaultIfBlank(idpConfig.getCustomSPEntityID(),
				this.settings.getSpEntityId());

		// Buttons are enabled only for an existing configuration; initializeNewForm turns them
		// off.
		this.enableButtons = true;
	}

	/**
	 * Initialize the class instance variables with default values
	 */
	private void initializeNewForm() {

		this.idpName = StringUtils.EMPTY;
		this.allowUserCreation = true;
		this.forceAuthentication = false;
		this.passiveSSO = false;
		this.customSpEntityId = this.settings.getSpEntityId();

		this.timeDelay = this.settings.getTimeDelay();
		this.refreshMetadata = Boolean.FALSE;

		this.inputUrl = StringUtils.EMPTY;
		this.refreshInterval = "hourly";
		this.customRefreshInterval = 60;
		this.customRefreshIntervalUnit = "minutes";

		this.relayState = StringUtils.EMPTY;
		this.relayStateRedirectionType = "forceRedirect";

		this.enableButtons = false;

		// The default directory is assigned before getDirectoryList so that the list can flag it.
		this.defaultDirectory = this.settings.getDefaultDirectory();
		this.directoryList = getDirectoryList();
	}

	@StrutsParameter
	public String getIdpID() {
		return this.idpID;
	}

	@StrutsParameter
	public void setIdpID(String idpID) {
		this.idpID = idpID;
	}

	/**
	 * Returns the timeDelay parameter i.e. the time to wait for
	 * validating the SAML Response
	 *
	 * @return timeDelay parameter
	 */
	@StrutsParameter
	public String getTimeDelay() {
		return this.timeDelay;
	}

	/**
	 * Sets the timeDelay parameter i.e. the time to wait for validating
	 * the SAML Response
	 *
	 * @param timeDelay time to wait for validating the SAML Response
	 */
	@StrutsParameter
	public void setTimeDelay(String timeDelay) {
		this.timeDelay = timeDelay;
	}

	public MoSAMLSettings getSettings() {
		return this.settings;
	}

	@StrutsParameter
	public void setSettings(MoSAMLSettings settings) {
		this.settings = settings;
	}

	@StrutsParameter
	public Boolean getAdvancedSsoSubmitted() {
		return this.advancedSsoSubmitted;
	}

	@StrutsParameter
	public void setAdvancedSsoSubmitted(Boolean advancedSsoSubmitted) {
		this.advancedSsoSubmitted = advancedSsoSubmitted;
	}

	@StrutsParameter
	public String getCustomSpEntityId() {
		return this.customSpEntityId;
	}

	@StrutsParameter
	public void setCustomSpEntityId(String customSpEntityId) {
		this.customSpEntityId = customSpEntityId;
	}

	@StrutsParameter
	public Boolean getRefreshMetadata() {
		return this.refreshMetadata;
	}

	@StrutsParameter
	public void setRefreshMetadata(Boolean refreshMetadata) {
		this.refreshMetadata = refreshMetadata;
	}

	@StrutsParameter
	public String getRefreshInterval() {
		return this.refreshInterval;
	}

	@StrutsParameter
	public void setRefreshInterval(String refreshInterval) {
		this.refreshInterval = refreshInterval;
	}

	@StrutsParameter
	public Integer getCustomRefreshInterval() {
		return this.customRefreshInterval;
	}

	@StrutsParameter
	public void setCustomRefreshInterval(Integer customRefreshInterval) {
		this.customRefreshInterval = customRefreshInterval;
	}

	@StrutsParameter
	public String getCustomRefreshIntervalUnit() {
		return this.customRefreshIntervalUnit;
	}

	@StrutsParameter
	public void setCustomRefreshIntervalUnit(String customRefreshIntervalUnit) {
		this.customRefreshIntervalUnit = customRefreshIntervalUnit;
	}

	@StrutsParameter
	public Boolean getAllowUserCreation() {
		return this.allowUserCreation;
	}

	@StrutsParameter
	public void setAllowUserCreation(Boolean allowUserCreation) {
		this.allowUserCreation = allowUserCreation;
	}

	@StrutsParameter
	public Boolean getPassiveSSO() {
		return this.passiveSSO;
	}

	@StrutsParameter
	public void setPassiveSSO(Boolean passiveSSO) {
		this.passiveSSO = passiveSSO;
	}

	@StrutsParameter
	public String getInputUrl() {
		return this.inputUrl;
	}

	@StrutsParameter
	public void setInputUrl(String inputUrl) {
		this.inputUrl = inputUrl;
	}

	@StrutsParameter
	public String getRelayState() {
		return this.relayState;
	}

	@StrutsParameter
	public void setRelayState(String relayState) {
		this.relayState = relayState;
	}

	@StrutsParameter
	public String getRelayStateRedirectionType() {
		return this.relayStateRedirectionType;
	}

	@StrutsParameter
	public void setRelayStateRedirectionType(String relayStateRedirectionType) {
		this.relayStateRedirectionType = relayStateRedirectionType;
	}

	@StrutsParameter
	public Boolean getEnableButtons() {
		return this.enableButtons;
	}

	@StrutsParameter
	public void setEnableButtons(Boolean enableButtons) {
		this.enableButtons = enableButtons;
	}

	@StrutsParameter
	public String getIdpName() {
		return this.idpName;
	}

	@StrutsParameter
	public void setIdpName(String idpName) {
		this.idpName = idpName;
	}

	@StrutsParameter
	public Boolean getForceAuthentication() {
		return this.forceAuthentication;
	}

	@StrutsParameter
	public void setForceAuthentication(Boolean forceAuthentication) {
		this.forceAuthentication = forceAuthentication;
	}

	@StrutsParameter
	public String getDefaultDirectory() {
		return this.defaultDirectory;
	}

	@StrutsParameter
	public void setDefaultDirectory(String defaultDirectory) {
		this.defaultDirectory = defaultDirectory;
	}

	@StrutsParameter
	public void setDirectoryList(HashMap directoryList) {
		this.directoryList = directoryList;
	}

	public MoSAMLUserManager getMoSAMLUserManager() {
		return this.moSAMLUserManager;
	}

	@StrutsParameter
	public void setMoSAMLUserManager(MoSAMLUserManager moSAMLUserManager) {
		this.moSAMLUserManager = moSAMLUserManager;
	}

	public MoPluginHandler getMoPluginHandler() {
		return this.moPluginHandler;
	}

	@StrutsParameter
	public void setMoPluginHandler(MoPluginHandler moPluginHandler) {
		this.moPluginHandler = moPluginHandler;
	}

	@StrutsParameter
	public HashMap<String, String> getDirectoryList() {
		// Each call rebuilds the map from DirectoryManager, replacing anything set through
		// setDirectoryList.
		directoryList = new HashMap<String, String>();
		final List<Directory> directoryObjects = directoryManager.findAllDirectories();
		List<Directory> directories = new ArrayList<Directory>();
		for (final Directory directory : directoryObjects) {
			// The selected default directory is always listed, even when inactive, and is
			// "writable" only if it is active and allows CREATE_USER.
			if (StringUtils.equals(defaultDirectory, directory.getName())) {
				if (directory.getAllowedOperations().contains(OperationType.CREATE_USER) && directory.isActive()) {
					directoryList.put(directory.getName(), "writable");
				} else {
					directoryList.put(directory.getName(), "readOnly");
				}
			}
			// Other directories are listed only when active. Example: an inactive directory that
			// allows CREATE_USER is left out unless it is the current default, in which case it
			// shows as "readOnly".
			if (directory.isActive() && !StringUtils.equals(defaultDirectory, directory.getName())) {
				if (directory.getAllowedOperations().contains(OperationType.CREATE_USER)) {
					directoryList.put(directory.getName(), "writable");
				} else {
					directoryList.put(directory.getName(), "readOnly");
				}
			}
		}
		return this.directoryList;
	}

	@StrutsParameter
	private Boolean isValidDirectory(String selectedDirectory) {
		// True for the first directory whose name matches and which allows CREATE_USER; unlike
		// getDirectoryList, this check ignores whether the directory is active.
		boolean validDirectory = false;

		final List<Directory> directoryObjects = directoryManager.findAllDirectories();
		for (Directory directory : directoryObjects ) {

			if( StringUtils.equals(selectedDirectory, directory.getName() ) ) {
				if( directory.getAllowedOperations().contains(OperationType.CREATE_USER) ){
					validDirectory = true;
					break;
				}
			}
		}

		return validDirectory;
	}

	@StrutsParameter
	public String getAtl_token() {
		return this.atl_token;
	}

	@StrutsParameter
	public void setAtl_token(String atl_token) {
		this.atl_token = atl_token;
	}

	@StrutsParameter
	public Collection<String> getSuccessMessages() {
		// On each call, every action message is HTML-encoded into a new list; the stored messages
		// themselves are left unchanged.
		Collection<String> successMessages = getActionMessages();
		Collection<String> encodedSuccessMessages = new ArrayList<>();

		for (String message : successMessages) {
			encodedSuccessMessages.add( MoSAMLUtils.htmlEncode( message));
		}

		return encodedSuccessMessages;
	}

	@StrutsParameter
	public Collection<String> getErrorMessages() {
		// Applies the same encoding as getSuccessMessages to the action errors, including those
		// added by doValidate and execute.
		Collection<String> errorMessages = getActionErrors();

		Collection<String> encodedErrorMessages = new ArrayList<>();

		for (String message : errorMessages) {
			encodedErrorMessages.add( MoSAMLUtils.htmlEncode( message));
		}

		return encodedErrorMessages;
	}

}
