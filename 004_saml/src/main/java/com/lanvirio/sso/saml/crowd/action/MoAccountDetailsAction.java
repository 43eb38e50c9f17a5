/*
 * Serves the account details page of the plugin's admin console and picks the view each request
 * gets from the stored MoSAMLSettings. execute() sends an unregistered customer to "register".
 * When reregister is set, it deletes the customer account, stops the license update schedule and
 * returns to registration. An unverified or expired license goes to "verify", and when
 * checklicense is set a license check runs through MoPluginHandler. Only on the paths that return
 * success does initializeSAMLConfig() copy the email, base URL and license details from settings
 * into the fields whose getters the view reads.
 */
package com.lanvirio.sso.saml.crowd.action;

import com.atlassian.crowd.console.action.BaseAction;
import com.lanvirio.sso.saml.MoPluginException;
import com.lanvirio.sso.saml.crowd.MoPluginHandler;
import com.lanvirio.sso.saml.crowd.MoSAMLSettings;
import com.lanvirio.sso.saml.crowd.scheduler.UpdateLicenseService;

import java.net.URI;

import javax.inject.Named;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.BooleanUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@Named
public class MoAccountDetailsAction extends BaseAction {

    public static Logger LOGGER = LoggerFactory.getLogger(MoAccountDetailsAction.class);

    private MoSAMLSettings settings;
    private UpdateLicenseService updateLicenseService;
    private String email;
    /**
     * Request flags bound by the framework through setReregister and setChecklicense; a null value
     * counts as false in execute().
     */
    private Boolean reregister;
    private Boolean checklicense;
    private MoPluginHandler moPluginHandler;
    /**
     * View fields filled only by initializeSAMLConfig(), so they stay null when execute() returns
     * "register" or "verify".
     */
    private String crowdBaseUrl;
    private String licenseType;
    private String licenseExpireDate;
    private Boolean isNoOfUserExceed;

    @Autowired
    public MoAccountDetailsAction(MoSAMLSettings settings, MoPluginHandler moPluginHandler, UpdateLicenseService updateLicenseService) {
        this.settings = settings;
        this.moPluginHandler = moPluginHandler;
        this.updateLicenseService = updateLicenseService;
    }

    @Override
    public void validate() {
        LOGGER.debug("Account Details Action: validate() called");
    }

    public String execute() throws Exception {

        LOGGER.info("Account Details Action: execute() called");

        try {
            // Checked first, so no other branch, reregister included, runs for a customer who is
            // not registered.
            if (!settings.isCustomerRegistered()) {
                return "register";
            }

            if (reregister != null && BooleanUtils.toBoolean(reregister)) {
                LOGGER.debug("deactivating customes account");
                // The customer account is removed before the license update job is unscheduled,
                // and both finish before the view returns to registration.
                moPluginHandler.deactivateAndRemoveCustomerAccount();
                updateLicenseService.unschedule();
                return "register";
            }
            // Sends the user to verification when the license was never verified or has expired,
            // so the checklicense branch below only runs with a verified, unexpired license.
            if (!settings.getLicenseVerified() || (settings.getLicenseVerified() && settings.isLicenseExpired())) {
                return "verify";
            }
            if (settings.isCustomerRegistered() && BooleanUtils.toBoolean(checklicense)) {
                LOGGER.debug("License check initated...");
                // Called for its effect only; the return value is not used here.
                moPluginHandler.getLicencedUsers(settings);
                addActionMessage(getText("License check success"));
            }

            // Loaded after the optional license check, so the view reads settings as they stand
            // after it.
            initializeSAMLConfig();
            return SUCCESS;

        } catch (MoPluginException ex) {

            // Delete customer details
            moPluginHandler.deactivateAndRemoveCustomerAccount();
            // A MoPluginException from any step above is handled as a missing license: the stored
            // customer account is removed and the user returns to registration with this message.
            addActionMessage(getText("License Not Found. Please contact support@plugin-vendor.example for more details."));

            return "register";
        } catch (Exception e) {
            // Any other failure still renders the normal page with the current settings and a
            // generic message instead of switching views.
            LOGGER.error("An error occurred while while verifying license against registered account ", e);
            initializeSAMLConfig();
            addActionMessage(getText("An error occured please check logs for more information"));
            return SUCCESS;
        }
    }

    private void initializeSAMLConfig() {
        email = settings.getCustomerEmail();
        crowdBaseUrl = settings.getSpBaseUrl();
        licenseType = settings.getLicenseType();
        licenseExpireDate = settings.getLicenseExpireDate();
        isNoOfUserExceed = settings.isNoOfUserExceed();
    }

    /**
     * Rebuilds the full request URI by appending the query string, when there is one, to the
     * request URL; for a URL ending in /page with query a=1 it gives /page?a=1.
     */
    private URI getUri(HttpServletRequest request) {
        StringBuffer builder = request.getRequestURL();
        if (request.getQueryString() != null) {
            builder.append("?");
            builder.append(request.getQueryString());
        }
        return URI.create(builder.toString());
    }

    public MoSAMLSettings getSettings() {
        return settings;
    }

    public void setSettings(MoSAMLSettings settings) {
        this.settings = settings;
    }

    public Boolean getReregister() {
        return reregister;
    }

    public void setReregister(Boolean reregister) {
        this.reregister = reregister;
    }

    public Boolean getChecklicense() {
        return checklicense;
    }

    public void setChecklicense(Boolean checklicense) {
        this.checklicense = checklicense;
    }

    public MoPluginHandler getMoPluginHandler() {
        return moPluginHandler;
    }

    public void setMoPluginHandler(MoPluginHandler moPluginHandler) {
        this.moPluginHandler = moPluginHandler;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getCrowdBaseUrl() {
        return crowdBaseUrl;
    }

    public void setCrowdBaseUrl(String crowdBaseUrl) {
        this.crowdBaseUrl = crowdBaseUrl;
    }

    public String getLicenseType() {
        return licenseType;
    }

    public void setLicenseType(String licenseType) {
        this.licenseType = licenseType;
    }

    public String getLicenseExpireDate() {
        return licenseExpireDate;
    }

    public void setLicenseExpireDate(String licenseExpireDate) {
        this.licenseExpireDate = licenseExpireDate;
    }

    public Boolean getIsNoOfUserExceed() {
        return isNoOfUserExceed;
    }

    public void setIsNoOfUserExceed(Boolean isNoOfUserExceed) {
        this.isNoOfUserExceed = isNoOfUserExceed;
    }
}
