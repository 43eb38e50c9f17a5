/*
 * Backs the session management page: the remember-me cookie, the remember-my-IdP cookie and its
 * lifetime, user consent, and the session timeout warning. doValidation applies websudo protection
 * and, on every request, adds an error for users who are not system administrators. doExecute
 * issues an XSRF token and derives the largest allowed warning in minutes from the current session
 * timeout. It redirects when the license is invalid and, when rememberMeSubmitted is true, checks
 * the warning value and writes the settings into MoSAMLSettings. initialiseConfig then reloads
 * every field from storage, with nulls and blanks turned into defaults, for the page to display.
 */
package com.lanvirio.sso.saml.jira.action;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.security.xsrf.XsrfTokenGenerator;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.lanvirio.sso.saml.MoPluginException;
import com.lanvirio.sso.saml.jira.MoOfflineLicenseSettings;
import com.lanvirio.sso.saml.jira.MoPluginHandler;
import com.lanvirio.sso.saml.jira.MoSAMLSettings;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SupportedMethods({RequestMethod.GET, RequestMethod.POST})
public class MoSessionManagementAction extends JiraWebActionSupport {

    private static final Logger LOGGER = LoggerFactory.getLogger(MoSessionManagementAction.class);

    private MoPluginHandler moPluginHandler;
    private MoSAMLSettings settings;

    // This single flag gates the whole save, including the session timeout warning fields.
    private Boolean rememberMeSubmitted;
    private Boolean sessionTimeoutWarningSubmitted;
    private Boolean enableRememberMeCookie;
    private Boolean enableRememberMyIdpCookie;
    // Kept as the raw string from the form; doExecute stores it without parsing it, and
    // initialiseConfig turns a blank stored value into "".
    private String configuredLifeForIdpCookie;
    private Boolean userConsent;
    private Boolean enableSessionTimeoutWarning;
    // A count of minutes held as a string; it is parsed only during a save with the warning
    // enabled, and defaults to "05".
    private String sessionTimeoutWarning;
    private String atl_token;

    private MoOfflineLicenseSettings licenseSettings;

    private boolean isOfflineLicensevalid = false;
    private boolean isDatacenter;

    public MoSessionManagementAction(MoPluginHandler moPluginHandler, MoSAMLSettings settings, MoOfflineLicenseSettings licenseSettings) {
        this.moPluginHandler = moPluginHandler;
        this.settings = settings;
        this.licenseSettings = licenseSettings;
    }

    public void doValidation() {
        LOGGER.info("Session Management Action doValidate called");
        MoPluginHandler.enforceWebsudoProtection(getHttpRequest(), getHttpResponse());

        // Unlike the post-logout page, this check does not depend on a submission, so even a plain
        // page load by a non-administrator adds the error.
        if (!isSystemAdministrator()) {
            addErrorMessageByKeyIfAbsent("samlsso.error.config.admin.privilege");
        }
    }

    public String doExecute() throws Exception {
        try {
            XsrfTokenGenerator xsrfTokenGenerator = ComponentAccessor.getComponent(XsrfTokenGenerator.class);
            this.atl_token = xsrfTokenGenerator.generateToken(getHttpRequest());
            LOGGER.debug("Session Management doExecute called");
            HttpServletRequest req = getHttpRequest();
            HttpSession session = req.getSession();

            // Uses integer division, so 1800 seconds gives 30 (allowed range 0 to 30) and 1799
            // gives 29. A negative interval such as -1 truncates to 0, which leaves 0 as the only
            // accepted value. getSession() creates a session if none exists.
            int defaultSessionTimeoutWarning = session.getMaxInactiveInterval() / 60;
            
            // A failed redirect is logged with the exception message only, and execution continues
            // into the save path.
            if (!settings.isLicenseValid()) {
                try {
                    this.getHttpResponse().sendRedirect(settings.getManageAddOnURL());
                    return null;
                } catch (IOException e) {
                    LOGGER.error("No valid License found" + e.getMessage());
                }
            }
            if (BooleanUtils.toBoolean(rememberMeSubmitted)) {
                LOGGER.debug("saving sessionManagement " + BooleanUtils.toBoolean(this.enableSessionTimeoutWarning));
                // With the warning enabled, a null or non-numeric value throws NumberFormatException
                // here. The generic catch turns it into the generic error and returns input.
                if (BooleanUtils.toBoolean(this.enableSessionTimeoutWarning)
                        && (Integer.parseInt(this.sessionTimeoutWarning) > defaultSessionTimeoutWarning
                        || Integer.parseInt(this.sessionTimeoutWarning) < 0)) {
                    // Out-of-range values are reset to 05. With the warning disabled, the value is
                    // not checked, and the save goes on without storing it.
                    this.sessionTimeoutWarning = "05";
                    // Example: with a 30 minute bound, an entry of "45" gives "Please enter a
                    // value between 0 minutes and 30 minutes". Returning here skips both the save
                    // and initialiseConfig, so the form shows "05" rather than "45".
                    if (BooleanUtils.toBoolean(this.enableSessionTimeoutWarning)) {
                        addErrorMessage("Please enter a value between 0 minutes and "
                                + defaultSessionTimeoutWarning + " minutes");
                        return "input";
                    }
                }
                // Null checkbox values are stored as false through toBoolean, while userConsent is
                // passed through as the raw Boolean, which may be null.
                settings.setRememberMeCookieEnabled(BooleanUtils.toBoolean(enableRememberMeCookie));
                settings.setRememberMyIdpCookieEnabled(BooleanUtils.toBoolean(enableRememberMyIdpCookie));
                settings.setConfiguredLifeForIdpCookie(this.configuredLifeForIdpCookie);
                settings.setUserConsent(this.userConsent);
                settings.setEnableSessionTimeoutWarning(BooleanUtils.toBoolean(this.enableSessionTimeoutWarning));
                // With the warning disabled, the stored warning value is left untouched, so
                // re-enabling it later brings back the earlier number.
                if (BooleanUtils.toBoolean(enableSessionTimeoutWarning)) {
                    settings.setSessionTimeoutWarning(this.sessionTimeoutWarning);
                }
            }
            LOGGER.debug("enableRemeberMe enableSessionTimeoutWarning " + settings.getEnableSessionTimeoutWarning());
            // Runs on page loads and after a save; the page shows normalised stored values, so a
            // blank stored warning displays as "05".
            initialiseConfig();
            return "success";
        } catch (MoPluginException e) {
            LOGGER.error(e.getMessage());
            addErrorMessage(e.getMessage());
            return "input";
        } catch (Exception e) {
            LOGGER.debug("error : " + e.toString() );
            LOGGER.error(e.getMessage());
            addErrorMessage("An error occurred while saving your details. Please check logs for more info.");
            return "input";
        }
    }

    // Normalises stored values for display: null booleans become false, a null or blank warning
    // becomes "05", and a null or blank IdP cookie lifetime becomes "". It also refreshes the two
    // license flags.
    public void initialiseConfig() {
        this.enableRememberMeCookie = BooleanUtils.toBoolean(settings.getRememberMeCookieEnabled());
        this.enableSessionTimeoutWarning = BooleanUtils.toBoolean(settings.getEnableSessionTimeoutWarning());
        this.sessionTimeoutWarning = StringUtils.defaultIfBlank(settings.getSessionTimeoutWarning(), "05");
        this.enableRememberMyIdpCookie = BooleanUtils.toBoolean(settings.getRememberMyIdpCookieEnabled());
        this.configuredLifeForIdpCookie = StringUtils.defaultIfBlank(settings.getConfiguredLifeForIdpCookie(), "");
        this.userConsent = BooleanUtils.toBoolean(settings.getUserConsent());
        this.isOfflineLicensevalid = this.licenseSettings.isOfflineLicenseValid();
        this.isDatacenter = this.licenseSettings.isDatacenter();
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

    public Boolean getRememberMeSubmitted() {
        return rememberMeSubmitted;
    }

    public void setRememberMeSubmitted(Boolean rememberMeSubmitted) {
        this.rememberMeSubmitted = rememberMeSubmitted;
    }

    public Boolean getSessionTimeoutWarningSubmitted() {
        return sessionTimeoutWarningSubmitted;
    }

    public void setSessionTimeoutWarningSubmitted(Boolean sessionTimeoutWarningSubmitted) {
        this.sessionTimeoutWarningSubmitted = sessionTimeoutWarningSubmitted;
    }

    public Boolean getEnableRememberMeCookie() {
        return enableRememberMeCookie;
    }

    public void setEnableRememberMeCookie(Boolean enableRememberMeCookie) {
        this.enableRememberMeCookie = enableRememberMeCookie;
    }

    public void setEnableSessionTimeoutWarning(Boolean enableSessionTimeoutWarning) {
        this.enableSessionTimeoutWarning = enableSessionTimeoutWarning;
    }

    public Boolean getEnableSessionTimeoutWarning() {
        return enableSessionTimeoutWarning;
    }

    public String getSessionTimeoutWarning() {
        return sessionTimeoutWarning;
    }

    public void setSessionTimeoutWarning(String sessionTimeoutWarning) {
        this.sessionTimeoutWarning = sessionTimeoutWarning;
    }

    public Boolean getEnableRememberMyIdpCookie() {
        return enableRememberMyIdpCookie;
    }

    public void setEnableRememberMyIdpCookie(Boolean enableRememberMyIdpCookie) {
        this.enableRememberMyIdpCookie = enableRememberMyIdpCookie;
    }

    public String getConfiguredLifeForIdpCookie() {
        return configuredLifeForIdpCookie;
    }

    public void setConfiguredLifeForIdpCookie(String ConfiguredLifeForIdpCookie) {
        this.configuredLifeForIdpCookie = ConfiguredLifeForIdpCookie;
    }

    public Boolean getUserConsent() {
        return userConsent;
    }

    public void setUserConsent(Boolean userConsent) {
        this.userConsent = userConsent;
    }

    public String getAtl_token() {
        return this.atl_token;
    }

    public void setAtl_token(String atl_token) {
        this.atl_token = atl_token;
    }

    public boolean getIsDatacenter() {
        return this.isDatacenter;
    }

    public void setIsDatacenter(boolean datacenter) {
        this.isDatacenter = datacenter;
    }

    public boolean getIsOfflineLicensevalid() {
        return this.isOfflineLicensevalid;
    }

    public void setIsOfflineLicensevalid(boolean isOfflineLicensevalid) {
        this.isOfflineLicensevalid = isOfflineLicensevalid;
    }
}
