package com.lanvirio.sso.saml.jira.action;

import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.security.xsrf.XsrfTokenGenerator;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.lanvirio.sso.saml.MoPluginException;
import com.lanvirio.sso.saml.dto.MoIDPConfig;
import com.lanvirio.sso.saml.jira.MoOfflineLicenseSettings;
import com.lanvirio.sso.saml.jira.MoPluginConstants;
import com.lanvirio.sso.saml.jira.MoPluginHandler;
import com.lanvirio.sso.saml.jira.MoSAMLSettings;
import com.lanvirio.sso.saml.utils.MoSAMLUtils;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class implements the advanced SSO settings page of an IDP.
 */
@SupportedMethods({RequestMethod.GET, RequestMethod.POST})
public class MoAdvancedSSO extends JiraWebActionSupport {

    private static final Logger LOGGER = LoggerFactory.getLogger(MoAdvancedSSO.class);

    private UserManager userManager;
    private DirectoryManager directoryManager;

    private String customSpEntityId;
    private String idpID;
    private String timeDelay;
    /**
     * lanviRio SAML plugin handler
     *
     * @see MoPluginHandler
     */
    private MoPluginHandler moPluginHandler;
    /**
     * lanviRio SAML plugin settings
     *
     * @see MoSAMLSettings
     */
    private MoSAMLSettings settings;

    /**
     * Indicates if user has updated the advanced configuration.
     */
    private Boolean advancedSsoSubmitted;
    /**
     * Indicates if user wants IDP metadata to be refreshed automatically or not.
     */
    private Boolean refreshMetadata;
    /**
     * Indicates the duration interval for refreshing IDP metadata.
     */
    private String refreshInterval;
    /**
     * Indicates the interval for refreshing IDP metadata.
     */
    private Integer customRefreshInterval;
    /**
     * Indicates the concerned interval unit for refreshing IDP metadata.
     */
    private String customRefreshIntervalUnit;
    /**
     * Indicates the IDP metadata URL.
     */
    private String inputUrl;
    /**
     * Indicates i18n message helper object.
     */
    private I18nHelper i18nHelper;
    /**
     * lanviRio SAML plugin RelayState parameter.
     */
    private String relayState;
    /**
     * lanviRio SAML plugin RelayState redirection type parameter.
     */
    private String relayStateRedirectionType;

    private Boolean allowUserCreation;
    private HashMap<String, String> directoryList;
    private String defaultUserDirectory;
    private Boolean forceAuthentication;
    private Boolean enableButtons;
    private String idpName;

    private Boolean passiveSSO;

    private String atl_token;

    private MoOfflineLicenseSettings licenseSettings;
    private boolean isOfflineLicensevalid = false;
    private boolean isDatacenter;



    public MoAdvancedSSO(MoPluginHandler moPluginHandler, MoSAMLSettings settings, I18nHelper i18nHelper, UserManager userManager, DirectoryManager directoryManager, MoOfflineLicenseSettings licenseSettings) {
        this.moPluginHandler = moPluginHandler;
        this.settings = settings;
        this.i18nHelper = i18nHelper;
        this.userManager = userManager;
        this.directoryManager = directoryManager;
        this.licenseSettings = licenseSettings;
    }

    // validation of all the fields on click of save button and after that doexeucute will be called.
    @Override
    protected void doValidation() {
        LOGGER.info(" Advanced SSO Action doValidate called");
        // Runs before the submit check, so it applies to every request, including a plain page
        // load.
        moPluginHandler.enforceWebsudoProtection(getHttpRequest(), getHttpResponse());
        // A null flag counts as false, so a plain page load skips every field check and goes
        // straight to doExecute.
        if (!BooleanUtils.toBoolean(advancedSsoSubmitted)) {
            return;
        }
        // Failures are collected rather than returned early, so one submit shows every error
        // message at once.
        boolean isError = false;

        if (!isSystemAdministrator()) {
            addErrorMessageByKeyIfAbsent("samlsso.error.config.admin.privilege");
            isError = true;
        }
        // Only the exact, case-sensitive name of a writable directory passes. A null name, a
        // read-only directory or an unknown name all fail.
        if (!isValidDirectory(defaultUserDirectory)) {
            addErrorMessageByKeyIfAbsent("samlsso.error.config.defaultdirectory.invalid");
            isError = true;
        }
        try {
            // parseInt throws on null, empty or non-digit text and on values outside int range.
            // Those cases share one message with negative values, and zero is accepted.
            if (Integer.parseInt(timeDelay) < 0) {
                addErrorMessageByKeyIfAbsent("samlsso.timedelay.number.invalid");
                isError = true;
            }
        } catch (NumberFormatException e) {
            addErrorMessageByKeyIfAbsent("samlsso.timedelay.number.invalid");
            isError = true;
        }

        if (StringUtils.isNotBlank(relayState)) {
            try {
                // The field is reassigned with the sanitized text before parsing, so the sanitized
                // form is what gets checked and later saved. java.net.URL needs a protocol it
                // knows, so a relative path such as "/browse" is rejected.
                relayState = MoSAMLUtils.sanitizeText(relayState);
                new URL(relayState);
            } catch (MalformedURLException e) {
                LOGGER.error("Invalid URL", e);
                addErrorMessageByKeyIfAbsent("samlsso.error.config.relaystate.malformed");
                isError = true;
            }
        }

        // The metadata URL is checked only when auto refresh is on. With refresh off, any inputUrl
        // passes unchecked.
        if (BooleanUtils.toBoolean(refreshMetadata)) {
            LOGGER.info("Validating IDP input URL");
            try {
                new URL(inputUrl);
            } catch (MalformedURLException e) {
                LOGGER.error("Invalid URL", e);
                addErrorMessageByKeyIfAbsent("samlsso.error.config.metadataurl.malformed");
                isError = true;
            }
        }

        // Falls back to the "idpid" query parameter when the form field is empty. This must run
        // before initializeSAMLConfig below, so a failed submit reloads the right IDP.
        if (StringUtils.isBlank(idpID) && StringUtils.isNotBlank(getHttpRequest().getParameter("idpid"))) {
            this.idpID = getHttpRequest().getParameter("idpid");
        }

        // On any error the fields are reloaded from stored config, which overwrites the values the
        // user just submitted before the form is shown again.
        if (isError) {
            initializeSAMLConfig();
        }

    }

    /**
     * Verifies if the provided directory is a valid writeable directory or not.
     *
     * @param selectedDirectory selected user directory
     * @return true if the directory is valid/writable for JIRA else false
     */
    private Boolean isValidDirectory(final String selectedDirectory) {

        // Linear scan over the writable directories; the first name match wins.
        final List<Directory> writableDirectoryList = this.userManager.getWritableDirectories();
        for (final Directory directory : writableDirectoryList) {
            if (StringUtils.equals(selectedDirectory, directory.getName())) {
                return true;
            }
        }
        return false;
    }

    // call after doValidate
    @Override
    protected String doExecute() throws Exception {
        try {
            // A new XSRF token is made on every execute and exposed through getAtl_token for the
            // rendered form.
            XsrfTokenGenerator xsrfTokenGenerator = ComponentAccessor.getComponent(XsrfTokenGenerator.class);
            atl_token = xsrfTokenGenerator.generateToken(getHttpRequest());

            LOGGER.info("Advanced SSO doExecute Submitted: ");
            // Without a valid license the user is redirected to the add-on management page.
            if (settings.isLicenseValid()) {
                // The IDP id is resolved in this order: the bound field, then the "idpid" query
                // parameter, then a random UUID on a plain page load. On a submit a blank id is
                // left for the default IDP fallback below.
                if (StringUtils.isBlank(idpID)) {
                    if (StringUtils.isNotBlank(getHttpRequest().getParameter("idpid"))) {
                        this.idpID = getHttpRequest().getParameter("idpid");
                    } else if (!BooleanUtils.toBoolean(advancedSsoSubmitted)) {
                        idpID = UUID.randomUUID().toString();
                    }
                }
                if (BooleanUtils.toBoolean(advancedSsoSubmitted)) {
                    // Set default IDP ID if no IDP ID is provided
                    if (StringUtils.isBlank(idpID)) {
                        this.idpID = MoPluginConstants.DEFAULT_IDP_ID.getKey();
                    }

                    // Saving happens only on an explicit submit; a plain GET just loads the page.
                    moPluginHandler.saveAdvancedOption(idpID, allowUserCreation, defaultUserDirectory,forceAuthentication, inputUrl, timeDelay, refreshMetadata, refreshInterval,
                            customRefreshInterval, customRefreshIntervalUnit, relayState, relayStateRedirectionType,
                            passiveSSO, customSpEntityId);
                    addMessageToResponse(i18nHelper.getText("samlsso.success.config"), "success", true, null);
                }
                // Reloads from storage after a save too, so the page shows the stored values
                // rather than the raw submitted ones.
                initializeSAMLConfig();
                return "success";
            } else {
                try {
                    // Returns null because the redirect has already answered the request, so no
                    // view is rendered.
                    getHttpResponse().sendRedirect(settings.getManageAddOnURL());
                    return null;
                } catch (IOException e) {
                    LOGGER.error("No valid License found", e);
                    addErrorMessageByKeyIfAbsent("samlsso.error.config.novalid.license");
                    return "error";
                }
            }
        } catch (MoPluginException e) {
            // The plugin exception's message goes to the user as is. Any other exception is logged
            // and replaced with a generic text. Both return "input" to show the form again.
            addErrorMessage(e.getMessage());
            return "input";
        } catch (Exception e) {
            LOGGER.error("An error occurred while saving your details.", e);
            addErrorMessage("An error occurred while saving your details. Please check logs for more info.");
            return "input";
        }

    }

    // trying to populate the fields which are saved and when the configuration is done and second time if user comes to this place all field should be populated where use hit the button for requiremnet that will be handled in below mthod.
    private void initializeSAMLConfig() {
        // Null means nothing is stored for this id, so the blank defaults are used instead.
        MoIDPConfig idpConfig = moPluginHandler.constructIdpConfigObject(idpID);

        if (idpConfig == null) {
            //New Form
            initializeNewForm();
            return;
        }
        // Blank or null stored values fall back to defaults. For example, a missing refresh
        // interval becomes 60 "minutes", a missing redirection type becomes "forceRedirect", and a
        // missing entity id becomes the global SP entity id.
        this.idpName = StringUtils.defaultIfBlank(idpConfig.getIdpName(), "");
        this.allowUserCreation = BooleanUtils.toBooleanDefaultIfNull(idpConfig.getAllowUserCreation(), true);
        // This fallback uses getSystemDefaultDirectory, while the new form uses
        // getDefaultUserDirectory.
        this.defaultUserDirectory = StringUtils.defaultIfBlank(idpConfig.getDefaultUserDirectory(), settings.getSystemDefaultDirectory());
        this.forceAuthentication = BooleanUtils.toBooleanDefaultIfNull(idpConfig.getForceAuthentication(), false);
        // The time delay always comes from the global settings, not from the IDP config.
        this.timeDelay = settings.getTimeDelay();
        // Copied without a default, so it can be null here, unlike the other flags.
        this.passiveSSO = idpConfig.getPassiveSSO();
        this.refreshMetadata = BooleanUtils.toBooleanDefaultIfNull(idpConfig.getRefreshMetadata(), false);
        this.inputUrl = StringUtils.defaultIfBlank(idpConfig.getInputUrl(), "");
        this.refreshInterval = StringUtils.defaultIfBlank(idpConfig.getRefreshInterval(), "");
        this.customRefreshInterval = idpConfig.getCustomRefreshInterval() != null ? idpConfig.getCustomRefreshInterval() : 60;
        this.customRefreshIntervalUnit = StringUtils.defaultIfBlank(idpConfig.getCustomRefreshIntervalUnit(), "minutes");
        this.relayState = StringUtils.defaultIfBlank(idpConfig.getRelayState(), "");
        this.relayStateRedirectionType = StringUtils.defaultIfBlank(idpConfig.getRelayStateRedirectionType(), "forceRedirect");
        this.customSpEntityId = StringUtils.defaultIfBlank(idpConfig.getCustomSPEntityID(), settings.getSpEntityId());
        // True only when a stored config exists; initializeNewForm sets it to false.
        this.enableButtons = Boolean.TRUE;
        this.isOfflineLicensevalid = licenseSettings.isOfflineLicenseValid();
        this.isDatacenter = licenseSettings.isDatacenter();
    }

    // Defaults for an IDP with no stored config. They mirror the fallbacks in
    // initializeSAMLConfig, except for the default directory source.
    private void initializeNewForm() {
        this.idpName = "";
        this.allowUserCreation = true;
        this.defaultUserDirectory = settings.getDefaultUserDirectory();
        this.forceAuthentication = false;
        this.timeDelay = settings.getTimeDelay();
        this.refreshMetadata = Boolean.FALSE;
        this.inputUrl = "";
        this.refreshInterval = "";
        this.customRefreshInterval = 60;
        this.customRefreshIntervalUnit = "minutes";
        this.relayState = "";
        this.relayStateRedirectionType = "forceRedirect";
        this.enableButtons = Boolean.FALSE;
        this.passiveSSO = Boolean.FALSE;
        this.customSpEntityId = settings.getSpEntityId();
        this.isOfflineLicensevalid = licenseSettings.isOfflineLicenseValid();
        this.isDatacenter = licenseSettings.isDatacenter();
    }

    public String getCustomSpEntityId() {
        return customSpEntityId;
    }

    public void setCustomSpEntityId(String customSpEntityId) {
        this.customSpEntityId = customSpEntityId;
    }

    /**
     * get Advanced Sso Submitted boolean
     *
     * @return Advanced Sso Submitted
     */
    public Boolean getAdvancedSsoSubmitted() {
        return advancedSsoSubmitted;
    }

    /**
     * set Advanced Sso Submitted
     *
     * @param advancedSsoSubmitted Advanced Sso Submitted
     */
    public void setAdvancedSsoSubmitted(Boolean advancedSsoSubmitted) {
        this.advancedSsoSubmitted = advancedSsoSubmitted;
    }

    public String getTimeDelay() {
        return timeDelay;
    }


    public void setTimeDelay(String timeDelay) {
        this.timeDelay = timeDelay;
    }

    /**
     * get lanviRio SAML plugin settings
     *
     * @return lanviRio SAML plugin settings object
     * @see MoSAMLSettings
     */
    public MoSAMLSettings getSettings() {
        return settings;
    }

    /**
     * set lanviRio SAML plugin settings
     *
     * @param settings lanviRio SAML plugin settings object
     * @see MoSAMLSettings
     */
    public void setSettings(MoSAMLSettings settings) {
        this.settings = settings;
    }

    public Boolean getRefreshMetadata() {
        return refreshMetadata;
    }


    public void setRefreshMetadata(Boolean refreshMetadata) {
        this.refreshMetadata = refreshMetadata;
    }

    public String getRefreshInterval() {
        return refreshInterval;
    }


    public void setRefreshInterval(String refreshInterval) {
        this.refreshInterval = refreshInterval;
    }

    public Integer getCustomRefreshInterval() {
        return customRefreshInterval;
    }


    public void setCustomRefreshInterval(Integer customRefreshInterval) {
        this.customRefreshInterval = customRefreshInterval;
    }

    public String getCustomRefreshIntervalUnit() {
        return customRefreshIntervalUnit;
    }


    public void setCustomRefreshIntervalUnit(String customRefreshIntervalUnit) {
        this.customRefreshIntervalUnit = customRefreshIntervalUnit;
    }

    public String getInputUrl() {
        return inputUrl;
    }

    public void setInputUrl(String inputUrl) {
        this.inputUrl = inputUrl;
    }

    /**
     * get IDP ID
     *
     * @return IDP ID
     */
    public String getIdpID() {
        return idpID;
    }

    /**
     * set IDP ID
     *
     * @param idpID IDP ID
     */
    public void setIdpID(String idpID) {
        this.idpID = idpID;
    }

    /**
     * get i18n message helper object
     *
     * @return i18n message helper object
     */
    public I18nHelper getI18nHelper() {
        return i18nHelper;
    }

    /**
     * Return true if we want to create user if their account doesn't already exist in Directory
     *
     * @return true if we want to create user if their account doesn't already exist in Directory
     */
    public Boolean getAllowUserCreation() {
        return allowUserCreation;
    }

    /**
     * Sets allowUserCreation to true if we want to create user if their account doesn't already exist in Directory
     *
     * @param allowUserCreation a Boolean value from UI
     */
    public void setAllowUserCreation(Boolean allowUserCreation) {
        this.allowUserCreation = allowUserCreation;
    }

    public void setDirectoryList(HashMap directoryList) {
        this.directoryList = directoryList;
    }

    /**
     * Create HashMap of Directories with type of Directory(writable or read only)
     *
     * @return HashMap containing directory names with type of Directory.
     */
    public HashMap<String, String> getDirectoryList() {
        // Rebuilt on every call, so anything passed to setDirectoryList is replaced. Writable
        // names are added first, and the rest are marked "readonly".
        directoryList = new HashMap<String, String>();

        List<Directory> allDirectories = directoryManager.findAllDirectories();
        List<String> allDirNames = new ArrayList<>();

        // Inactive directories are left out unless one is the current default, which keeps the
        // saved selection visible in the list.
        for (Directory dir : allDirectories) {
            if (dir.isActive()) {
                allDirNames.add(dir.getName());
            } else if (StringUtils.equals(this.defaultUserDirectory, dir.getName())) {
                allDirNames.add(dir.getName());
            }
        }

        List<Directory> writableDirectories = userManager.getWritableDirectories();

        for (Directory dir : writableDirectories) {
            // A writable directory that is inactive and not the current default is skipped.
            // Example: active A (writable), active B (read-only) and inactive selected C
            // (read-only) give {A: writable, B: readonly, C: readonly}.
            if (allDirNames.contains(dir.getName())) {
                LOGGER.debug("Writable Directory :" + dir.getName());
                directoryList.put(dir.getName(), "writable");
            }
        }
        // Any name still missing after the writable pass is read-only. HashMap gives no iteration
        // order, so the caller must not rely on order.
        for (String name : allDirNames) {
            if (!directoryList.containsKey(name)) {
                LOGGER.debug("Read Only Directory :" + name);
                directoryList.put(name, "readonly");
            }
        }
        return directoryList;
    }

    /**
     * Sets defaultUserDirectory to the name of the directory selected for user creation
     *
     * @param defaultUserDirectory name of the directory selected for user creation
     */
    public void setDefaultUserDirectory(String defaultUserDirectory) {
        this.defaultUserDirectory = defaultUserDirectory;
    }

    public String getDefaultUserDirectory() {
        return defaultUserDirectory;
    }

    /**
     * Used by Velocity Templates to get translation strings
     *
     * @param i18nHelper i18n message helper object
     */
    public void setI18nHelper(I18nHelper i18nHelper) {
        this.i18nHelper = i18nHelper;
    }

    /**
     * get RelayState
     *
     * @return RelayState
     */
    public String getRelayState() {
        return relayState;
    }

    /**
     * set RelayState
     *
     * @param relayState RelayState
     */
    public void setRelayState(String relayState) {
        this.relayState = relayState;
    }

    /**
     * get RelayState redirection type
     *
     * @return RelayState redirection type
     */
    public String getRelayStateRedirectionType() {
        return relayStateRedirectionType;
    }

    /**
     * set RelayState redirection type
     *
     * @param relayStateRedirectionType RelayState redirection type
     */
    public void setRelayStateRedirectionType(String relayStateRedirectionType) {
        this.relayStateRedirectionType = relayStateRedirectionType;
    }

    public Boolean getEnableButtons() {
        return enableButtons;
    }

    public String getIdpName() {
        return idpName;
    }

    public void setIdpName(String idpName) {
        this.idpName = idpName;
    }

    public Boolean getForceAuthentication() {
        return forceAuthentication;
    }

    public void setForceAuthentication(Boolean forceAuthentication) {
        this.forceAuthentication = forceAuthentication;
    }

    public Boolean getPassiveSSO() {
        return passiveSSO;
    }

    public void setPassiveSSO(Boolean passiveSSO) {
        this.passiveSSO = passiveSSO;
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
