/*
 * Serves the admin page that configures header-based authentication: which request header names
 * the user, whether users are created or updated from header values, which headers hold the mail
 * and name parts, and the default groups. Jira's webwork binds form parameters to the setters, and
 * doValidation checks the required fields. doExecute then enforces websudo, the XSRF token and the
 * licence, saves through MoPluginHandler when the form was submitted, and reloads the shown values
 * from MoSAMLSettings. The view reads them back through the getters, so after a successful run it
 * shows what is stored rather than what was posted.
 */
package com.lanvirio.sso.saml.jira.action;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.security.xsrf.XsrfTokenGenerator;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.lanvirio.sso.saml.MoPluginException;
import com.lanvirio.sso.saml.jira.MoOfflineLicenseSettings;
import com.lanvirio.sso.saml.jira.MoPluginHandler;
import com.lanvirio.sso.saml.jira.MoSAMLSettings;

import java.io.IOException;
import java.util.List;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * GET renders the form and POST submits it. Both reach the same doExecute, which tells them apart
 * only by headerbasedauthSubmitted, not by the HTTP method.
 */
@SupportedMethods({RequestMethod.GET, RequestMethod.POST})
public class MoHeaderBasedAuthAction extends JiraWebActionSupport {

    private static final Logger LOGGER = LoggerFactory.getLogger(MoHeaderBasedAuthAction.class);
    private I18nHelper i18nHelper;

    private MoSAMLSettings settings;
    private MoPluginHandler pluginHandler;

    //headerbased authentication
    private Boolean headerbasedauthSubmitted;
    // These Boolean fields stay null when their parameter is absent from the request. doValidation
    // relies on that null to tell whether the field was posted at all.
    private Boolean headerAuthentication;
    private String headerAuthenticationAttribute;
    private Boolean headerUserCreation;
    private Boolean headerUserUpdating;
    private String headerMailAttribute;
    private Boolean useSeparateNameHeaderAttributes;
    private String headerFullNameAttribute;
    private String headerFirstNameAttribute;
    private String headerLastNameAttribute;
    private String headerDefaultGroups;

    // Stored default groups as a list, filled by initializeHeaderBasedAuth for display. The posted
    // headerDefaultGroups string is what gets saved, and it is not reloaded from settings.
    private List<String> headerDefaultGroupsList;
    // Loaded from settings for display only; doExecute does not pass it to
    // saveHeaderBasedAuthSettings, so posting it changes nothing stored.
    private String headerAuthenticationRelayState;

    // Holds the token generated on each doExecute for the next form post. It is set whether or not
    // the incoming token validated.
    private String atl_token;

    private MoOfflineLicenseSettings licenseSettings;
    // Stays false until initializeHeaderBasedAuth copies the licence state. That happens after a
    // successful doExecute and after a failed validation, but not on doExecute's error returns.
    private boolean isOfflineLicensevalid = false;
    private boolean isDatacenter;

    public MoHeaderBasedAuthAction(MoSAMLSettings settings, MoPluginHandler pluginHandler,
                                   I18nHelper i18nHelper, MoOfflineLicenseSettings licenseSettings) {
        this.settings = settings;
        this.pluginHandler = pluginHandler;
        this.i18nHelper = i18nHelper;
        this.licenseSettings=licenseSettings;

    }

    // Runs before doExecute and only records error messages; errors recorded here keep doExecute
    // from running for this request. Each addErrorMessageByKeyIfAbsent call adds its key at most
    // once, so repeated checks do not duplicate messages.
    protected void doValidation() {
        boolean error = false;

        if (!isSystemAdministrator()) {
            addErrorMessageByKeyIfAbsent("samlsso.error.config.admin.privilege");
            error = true;
        }


        // Non-null means the enable field was posted, so a header name is required even when the
        // posted value is false. Only an absent parameter skips the check.
        if (headerAuthentication != null) {
            if (StringUtils.isBlank(headerAuthenticationAttribute)) {
                addErrorMessageByKeyIfAbsent("samlsso.error.config.headerAuthenticationAttribute.empty");
                error = true;
            }


        }


        // Whenever the user-creation field is posted, the mail header is required, whether
        // creation is on or off.
        if (headerUserCreation != null) {
            if (StringUtils.isBlank(headerMailAttribute)) {
                addErrorMessageByKeyIfAbsent("samlsso.error.config.headerMailAttribute.empty");
                error = true;
            }


            // Default groups are required only when user creation is on. headerUserCreation is
            // already non-null inside this block, so unboxing it cannot throw. Example: creation
            // false with blank groups passes, while creation true with blank groups fails.
            if (StringUtils.isBlank(headerDefaultGroups) && headerUserCreation) {
                addErrorMessageByKeyIfAbsent("samlsso.error.config.headerDefaultGroups.empty");
                error = true;
            }


        }


        // On any failure the fields are overwritten with the stored configuration, so the
        // redisplayed form shows saved settings and the rejected input is dropped.
        if (error) {
            initializeHeaderBasedAuth();
        }
    }

    // The order of checks matters: websudo, then token validation and regeneration, then licence,
    // and saving happens only after all of them pass. Every path that returns SUCCESS reloads the
    // fields from settings first.
    protected String doExecute() throws Exception {
        MoPluginHandler.enforceWebsudoProtection(getHttpRequest(),getHttpResponse());

        try {


            XsrfTokenGenerator xsrfTokenGenerator = ComponentAccessor.getComponent(XsrfTokenGenerator.class);
            // The incoming token is validated before a new one is generated for the response, so
            // the check uses the token the posted form carried.
            boolean validToken = xsrfTokenGenerator.validateToken(getHttpRequest(), getHttpRequest().getParameter("atl_token"));
            setAtl_token(xsrfTokenGenerator.generateToken(getHttpRequest()));

            // With no valid licence, the response is redirected to the add-on management URL and
            // null is returned so no view renders. If the redirect throws IOException, it is only
            // logged and the request carries on as if licensed.
            if(!settings.isLicenseValid()){
                try {
                    getHttpResponse().sendRedirect(settings.getManageAddOnURL());
                    return null;
                } catch (IOException e) {
                    LOGGER.error("No valid License found"+e);
                }
            }

            // BooleanUtils maps null to false, so a plain GET without the submit flag skips saving
            // and only displays the stored settings.
            if (BooleanUtils.toBoolean(headerbasedauthSubmitted)) {
                // A bad token returns ERROR before anything is saved, and the fields keep the
                // posted values.
                if (!validToken) {
                    addErrorMessage(i18nHelper.getText("samlsso.error.config.token"));
                    return ERROR;
                }
                // Passes the posted values as they are, including nulls for unposted checkboxes;
                // the argument order must match saveHeaderBasedAuthSettings.
                pluginHandler.saveHeaderBasedAuthSettings(headerAuthentication, headerAuthenticationAttribute,headerUserCreation,headerMailAttribute
                        , headerFirstNameAttribute, headerLastNameAttribute,  headerDefaultGroups,useSeparateNameHeaderAttributes,
                        headerFullNameAttribute, headerUserUpdating);
                addMessageToResponse(i18nHelper.getText("samlsso.headerbasedauth.success.config"),"success", true,null);

            }
            // Runs for both display and save, so the view always reflects persisted values,
            // including any normalisation applied while saving.
            initializeHeaderBasedAuth();
            return SUCCESS;

        } catch (MoPluginException e) {
            LOGGER.error("An error occurred while saving your details." + e);
            addErrorMessage(e.getMessage());
            return ERROR;
        } catch (Exception e) {
            LOGGER.error("An error occurred while saving your Header Authentication details." + e);
            addErrorMessage(i18nHelper.getText("samlsso.error.config"));
            return ERROR;
        }
    }

    // Copies every shown value from settings and the licence object into the action fields,
    // replacing whatever webwork bound from the request.
    private void initializeHeaderBasedAuth() {
        headerAuthentication = settings.getHeaderAuthenticationSettings();
        headerAuthenticationAttribute = settings.getHeaderAuthenticationAttribute();
        headerAuthenticationRelayState=settings.getHeaderAuthenticationRelayStateAttribute();
        headerMailAttribute = settings.getHeaderMailAttribute();
        headerFirstNameAttribute = settings.getHeaderFirstNameAttribute();
        headerLastNameAttribute = settings.getHeaderLastNameAttribute();
        headerDefaultGroupsList = settings.getHeaderDefaultGroupsList();
        headerUserCreation = settings.getHeaderUserCreation();
        headerUserUpdating=settings.getHeaderUserUpdating();
        useSeparateNameHeaderAttributes = settings.getUseSeparateNameHeaderAttributes();
        headerFullNameAttribute = settings.getHeaderFullNameAttribute();
        isOfflineLicensevalid=licenseSettings.isOfflineLicenseValid();
        isDatacenter = licenseSettings.isDatacenter();

    }

    public I18nHelper getI18nHelper() {
        return i18nHelper;
    }

    public void setI18nHelper(I18nHelper i18nHelper) {
        this.i18nHelper = i18nHelper;
    }

    public MoSAMLSettings getSettings() {
        return settings;
    }

    public void setSettings(MoSAMLSettings settings) {
        this.settings = settings;
    }

    public MoPluginHandler getPluginHandler() {
        return pluginHandler;
    }

    public void setPluginHandler(MoPluginHandler pluginHandler) {
        this.pluginHandler = pluginHandler;
    }

    public Boolean getHeaderAuthentication() {
        return headerAuthentication;
    }

    public void setHeaderAuthentication(Boolean headerAuthentication) {
        this.headerAuthentication = headerAuthentication;
    }

    public String getHeaderAuthenticationAttribute() {
        return headerAuthenticationAttribute;
    }

    public void setHeaderAuthenticationAttribute(String headerAuthenticationAttribute) {
        this.headerAuthenticationAttribute = headerAuthenticationAttribute;
    }

    public Boolean getHeaderbasedauthSubmitted() {
        return headerbasedauthSubmitted;
    }

    public void setHeaderbasedauthSubmitted(Boolean headerbasedauthSubmitted) {
        this.headerbasedauthSubmitted = headerbasedauthSubmitted;
    }

    public String getHeaderAuthenticationRelayState() {
        return headerAuthenticationRelayState;
    }

    public void setHeaderAuthenticationRelayState(String headerAuthenticationRelayState) {
        this.headerAuthenticationRelayState = headerAuthenticationRelayState;
    }

    public String getHeaderMailAttribute() {
        return headerMailAttribute;
    }

    public void setHeaderMailAttribute(String headerMailAttribute) {
        this.headerMailAttribute = headerMailAttribute;
    }

    public String getHeaderFirstNameAttribute() {
        return headerFirstNameAttribute;
    }

    public void setHeaderFirstNameAttribute(String headerFirstNameAttribute) {
        this.headerFirstNameAttribute = headerFirstNameAttribute;
    }

    public String getHeaderLastNameAttribute() {
        return headerLastNameAttribute;
    }

    public void setHeaderLastNameAttribute(String headerLastNameAttribute) {
        this.headerLastNameAttribute = headerLastNameAttribute;
    }

    public String getHeaderDefaultGroups() {
        return headerDefaultGroups;
    }

    public void setHeaderDefaultGroups(String headerDefaultGroups) {
        this.headerDefaultGroups = headerDefaultGroups;
    }


    public Boolean getHeaderUserCreation() {
        return headerUserCreation;
    }

    public void setHeaderUserCreation(Boolean headerUserCreation) {
        this.headerUserCreation = headerUserCreation;
    }

    public List<String> getHeaderDefaultGroupsList() {
        return headerDefaultGroupsList;
    }

    public void setHeaderDefaultGroupsList(List<String> headerDefaultGroupsList) {
        this.headerDefaultGroupsList = headerDefaultGroupsList;
    }

    public String getHeaderFullNameAttribute() {
        return headerFullNameAttribute;
    }

    public void setHeaderFullNameAttribute(String headerFullNameAttribute) {
        this.headerFullNameAttribute = headerFullNameAttribute;
    }

    public Boolean getUseSeparateNameHeaderAttributes() {
        return useSeparateNameHeaderAttributes;
    }

    public void setUseSeparateNameHeaderAttributes(Boolean useSeparateNameHeaderAttributes) {
        this.useSeparateNameHeaderAttributes = useSeparateNameHeaderAttributes;
    }

    public String getAtl_token() {
        return atl_token;
    }

    public void setAtl_token(String atl_token) {
        this.atl_token = atl_token;
    }

    public Boolean getHeaderUserUpdating() {
        return headerUserUpdating;
    }

    public void setHeaderUserUpdating(Boolean headerUserUpdating) {
        this.headerUserUpdating = headerUserUpdating;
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
