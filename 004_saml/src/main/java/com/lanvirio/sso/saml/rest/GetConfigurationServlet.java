/*
 * Returns, as JSON, the settings the configuration page needs, such as whether an IdP or SSO URL
 * is set and the backdoor, logout and domain-mapping flags. doGet first requires a registered
 * customer with a verified license, then either a trial license that has not expired or a
 * non-trial one, and only then calls getConfiguration; in every other case it writes nothing.
 * getConfiguration reads each value from pluginSettingsService, the Crowd user tier from
 * PropertyManager, and serialises them through ConfigAjaxAttributes.
 */
package com.lanvirio.sso.saml.rest;

import static java.lang.Boolean.FALSE;
import static java.lang.Boolean.TRUE;
import static org.apache.commons.lang3.StringUtils.isNotBlank;

import com.atlassian.crowd.manager.property.PropertyManager;
import com.lanvirio.sso.saml.model.ConfigAjaxAttributes;
import com.lanvirio.sso.saml.service.PluginLicenseService;
import com.lanvirio.sso.saml.service.PluginSettingsService;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.HashMap;
import java.util.List;

import lombok.AllArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This servlet is used to fetch the details to disable the save configuration button.
 * And some custom configuration details used by our plugin.
 */
@AllArgsConstructor
public class GetConfigurationServlet extends HttpServlet {

    private static final Logger log = LoggerFactory.getLogger(GetConfigurationServlet.class);

    private final PluginSettingsService pluginSettingsService;
    private final PluginLicenseService pluginLicenseService;
    /**
     * Supplies Crowd's licensed user total, which getConfiguration only logs.
     */
    private final PropertyManager propertyManager;


    public void doGet(HttpServletRequest request, HttpServletResponse response) {
        log.debug("MoGetConfigurationServlet : doGet called.");
        // If either condition fails, no branch runs and the response is left without a body or
        // explicit status.
        if (pluginLicenseService.isCustomerRegistered() && pluginSettingsService.getLicenseVerified()) {

            if (pluginLicenseService.isTrialLicense() && !pluginLicenseService.isLicenseExpired()) {
                log.debug("Trial license is activated but not expired");
                this.getConfiguration(request, response);
            } else if (!pluginLicenseService.isTrialLicense()) {
                log.debug("Premium license is activated");
                this.getConfiguration(request, response);
            }
        }
    }

    /**
     * Writes the plugin's configuration to the response as JSON.
     *
     * @param request
     * @param response
     */
    public void getConfiguration(HttpServletRequest request, HttpServletResponse response) {
        log.debug("MoGetConfigurationServlet : getConfiguration called. ");
        try {
            // Getting user tier of LanviRio
            Integer licencedUsers = pluginSettingsService.getLicencedUsers();

            // Getting user tier of Crowd
            int crowdUserTier = propertyManager.getCurrentLicenseResourceTotal();

            log.debug("licencedUsers " + licencedUsers+ " crowdUserTier : "+crowdUserTier);

            // Setting isConfigured so we disable save configuration button
            Boolean isConfigured = FALSE;

            // Checking if the number of users exceeds the license user tier
            if (pluginSettingsService.isNoOfUserExceed() && !pluginLicenseService.isTrialLicense()) {
                // Reached only for a non-trial license whose user count is over the tier; the IdP
                // check below may still set isConfigured to TRUE.
                log.error("No of user in Crowd is exceeded. Please upgrade you lanviRio license user tier");
                isConfigured = FALSE;
            }

            Boolean canUserSaveDetails = FALSE;

            // Example: an empty IdP map with an SSO URL of "  " leaves both flags FALSE, since
            // isNotBlank treats whitespace as blank; one IdP entry alone sets both TRUE.
            if (pluginSettingsService.getIdpMap().size() > 0 || isNotBlank(pluginSettingsService.getSsoServiceUrl())) {
                canUserSaveDetails = TRUE;
                isConfigured = TRUE;
            }

            Boolean sloConfigured = isNotBlank(pluginSettingsService.getSloServiceUrl());
            Boolean disableDefaultLogin = pluginSettingsService.getDefaultLoginDisabled();
            Boolean autoActivateUser = pluginSettingsService.getAutoActivateUser();
            Boolean backdoorEnabled = pluginSettingsService.getBackdoorEnabled();
            HashMap<String, String> idpMap = pluginSettingsService.getIdpMap();
            List<String> idpList = pluginSettingsService.getIdPList();
            Boolean restrictBackdoor = pluginSettingsService.getRestrictBackdoor();
            // Domain mapping is reported on only when the setting is on and more than one IdP is
            // listed; with a single IdP it is false.
            Boolean useDomainMapping = pluginSettingsService.getUseDomainMapping() && idpList.size()>1 ;

            //To JSON format
            ConfigAjaxAttributes attrs = new ConfigAjaxAttributes(isConfigured, pluginSettingsService.getLoginButtonText(), sloConfigured, disableDefaultLogin, autoActivateUser, backdoorEnabled, canUserSaveDetails, idpMap, idpList,useDomainMapping,restrictBackdoor);
            String attrsJSON = attrs.getJSON();

            response.setContentType("application/json");
            // Encoded as UTF-8 explicitly; closing the stream commits the response.
            response.getOutputStream().write(attrsJSON.getBytes("UTF-8"));
            response.getOutputStream().close();
        } catch (Exception e) {
            // Failures are logged and, if the response is not yet committed, answered with an
            // error status and no body.
            log.error("Error occured while getting plugin's configuration and the error message is: " + e);
            // Once committed, the status can no longer change, so the error is set only when
            // nothing has been sent yet; resetBuffer drops any unsent bytes first.
            if (!response.isCommitted()) {
                response.resetBuffer();
                response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            }
        }

    }

}
