/*
 * Returns the plugin's current SSO configuration as JSON on GET. It does so only when a customer
 * is registered and the license is verified, and for a trial license only while it has not
 * expired. doGet applies that license gate and delegates to getConfiguration. getConfiguration
 * reads each value from MoSAMLSettings, packs the values into MoConfigAjaxAttributes and writes
 * their JSON form as the response body. When the gate fails nothing is written, so the caller
 * receives an empty response.
 */
package com.lanvirio.sso.saml.crowd.servlet;

import com.atlassian.crowd.manager.license.CrowdLicenseManager;
import com.atlassian.crowd.manager.property.PropertyManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.lanvirio.sso.saml.MoConfigAjaxAttributes;
import com.lanvirio.sso.saml.crowd.MoSAMLSettings;

import java.util.HashMap;
import java.util.List;

import javax.inject.Named;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 *  This class return the current plugin configuration when get operation is called.
 */
@Named
public class MoGetConfigurationServlet extends HttpServlet {

    private MoSAMLSettings settings;

    @ComponentImport
    private CrowdLicenseManager crowdLicenseManager;
    private PropertyManager propertyManager;

    private static Log LOGGER = LogFactory.getLog(MoGetConfigurationServlet.class);

    @Autowired
    public MoGetConfigurationServlet(MoSAMLSettings settings, CrowdLicenseManager crowdLicenseManager, PropertyManager propertyManager) {
        this.settings = settings;
        this.crowdLicenseManager = crowdLicenseManager;
        this.propertyManager = propertyManager;
    }

    public void doGet(HttpServletRequest request, HttpServletResponse response) {
        LOGGER.debug("MoGetConfigurationServlet : doGet called.");

        // A verified non-trial license passes, and a verified trial passes only while
        // isLicenseExpired is false. Any other combination falls through without writing a body.
        if (settings.isCustomerRegistered() && settings.getLicenseVerified()) {
            if (settings.isTrialLicense() && !settings.isLicenseExpired()) {
                LOGGER.debug("Trial license is activated but not expired");
                getConfiguration(request, response);
            } else if (!settings.isTrialLicense()) {
                LOGGER.debug("Premium license is activated");
                getConfiguration(request, response);
            }
        }
    }

    /**
     * This method return the current configuration
     */

    public void getConfiguration(HttpServletRequest request, HttpServletResponse response) {
        LOGGER.debug("MoGetConfigurationServlet : getConfiguration called. ");
        try {
            // The licensed user count and the current license resource total are read here only to
            // be logged.
            Integer licencedUsers = settings.getLicencedUsers();
            int crowdUserTier = propertyManager.getCurrentLicenseResourceTotal();
            LOGGER.debug("licencedUsers " + licencedUsers + " crowdUserTier : " + crowdUserTier);
            Boolean isConfigured = false;
            if (settings.isNoOfUserExceed() && !settings.isTrialLicense()) {
                LOGGER.error("No of user in Crowd is exceeded. Please upgrade you lanviRio license user tier");
                isConfigured = false;
            }

            Boolean canUserSaveDetails = false;
            // The plugin is marked configured, and the user allowed to save details, when the map
            // has at least one IdP or the SSO service URL is non-blank. With an empty map and a
            // blank URL, both flags stay false.
            if (settings.getIdpMap().size() > 0 || StringUtils.isNotBlank(settings.getSsoServiceUrl())) {
                canUserSaveDetails = true;
                isConfigured = true;
            }

            // SLO counts as configured only when the logout service URL is non-blank.
            Boolean sloConfigured = StringUtils.isNotBlank(settings.getSloServiceUrl());
            Boolean disableDefaultLogin = settings.getDefaultLoginDisabled();
            Boolean autoActivateUser = settings.getAutoActivateUser();
            Boolean backdoorEnabled = settings.getBackdoorEnabled();
            HashMap<String, String> idpMap = settings.getIdpMap();
            List<String> idpList = settings.getIdPList();
            Boolean restrictBackdoor = settings.getRestrictBackdoor();
            // Domain mapping is reported as on only when it is enabled and the list holds more
            // than one IdP. For example, mapping enabled with a single IdP yields false.
            Boolean useDomainMapping = settings.getUseDomainMapping() && idpList.size() > 1;

            MoConfigAjaxAttributes attrs = new MoConfigAjaxAttributes(isConfigured, settings.getLoginButtonText(),
                    sloConfigured, disableDefaultLogin, backdoorEnabled, canUserSaveDetails, idpMap, idpList,
                    useDomainMapping, autoActivateUser, restrictBackdoor);

            String attrsJSON = attrs.getJSON();
            // The JSON goes out as UTF-8 bytes, and the output stream is closed after the single
            // write.
            response.setContentType("application/json");
            response.getOutputStream().write(attrsJSON.getBytes("UTF-8"));
            response.getOutputStream().close();
        } catch (Exception e) {
            // Failures are logged with only the exception's string form, without a stack trace,
            // and no error status is set on the response.
            LOGGER.error("Error occured while getting plugin's configuration and the error message is: " + e);
        }
    }

    public void setSettings(MoSAMLSettings settings) {
        this.settings = settings;
    }

    public CrowdLicenseManager getCrowdLicenseManager() {
        return crowdLicenseManager;
    }

    public void setCrowdLicenseManager(CrowdLicenseManager crowdLicenseManager) {
        this.crowdLicenseManager = crowdLicenseManager;
    }

    public MoSAMLSettings getSettings() {
        return settings;
    }
}
