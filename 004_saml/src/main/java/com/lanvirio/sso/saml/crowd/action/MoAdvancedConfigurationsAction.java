/*
 * Serves the advanced configuration page, where a registered customer with a valid license can
 * view and regenerate the secret key stored in MoSAMLSettings. execute() first applies the same
 * register and verify gate as the other console actions. When configSubmitted is set, it then
 * generates and stores a new 16-character key. Finally it loads the base URL, license details and
 * the key into the fields the view reads. Any exception becomes an action error, and the page
 * still returns "success".
 */
package com.lanvirio.sso.saml.crowd.action;

import com.atlassian.crowd.console.action.BaseAction;
import com.lanvirio.sso.saml.crowd.MoSAMLSettings;

import java.io.IOException;
import java.security.SecureRandom;

import javax.inject.Named;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts2.ServletActionContext;
import org.springframework.beans.factory.annotation.Autowired;

@Named
public class MoAdvancedConfigurationsAction extends BaseAction {

    private static Log LOGGER = LogFactory.getLog(MoAdvancedConfigurationsAction.class);
    private String secretKey;
    /**
     * Bound from the form; true only on a request to regenerate the key, and false on a plain page
     * load.
     */
    private boolean configSubmitted;

    private String crowdBaseUrl;
    private String licenseType;
    private String licenseExpireDate;
    private Boolean isNoOfUserExceed;
    private MoSAMLSettings settings;

    @Autowired
    public MoAdvancedConfigurationsAction(MoSAMLSettings settings) {
        this.settings = settings;
    }

    public String execute() throws IOException {
        LOGGER.info("Advanced Configuration action execute called");

        ServletActionContext.getResponse();
        try {
            LOGGER.info("Advanced Configure Action execute Submitted. ");

        /* Validate only if customer is registered */
            if (!settings.isCustomerRegistered()) {
                LOGGER.debug("Customer is not registered");

                return "register";
            }

            // Redirects to verification when the license is unverified or expired, so key
            // regeneration needs a valid license.
            if (!settings.getLicenseVerified() || (settings.getLicenseVerified() && settings.isLicenseExpired())) {
                return "verify";
            }

            if (BooleanUtils.toBoolean(configSubmitted)) {
                // The returned key is not kept here; the new key reaches the view through
                // settings, which initializeConfig() reads next.
                generateRandomAlphaNumericKey(16);
                addActionMessage("Success");
            }

            initializeConfig();

        } catch (Exception ex) {
            // Every failure lands here, including one thrown by the gate checks, and the page
            // still renders as success with an error message.
            addActionError("An error occurred while generating new secret key");
            LOGGER.error("An error occurred while generating new secret key", ex);
        }
        return "success";
    }

    private void initializeConfig() {
        LOGGER.debug("Initializing page..");

        crowdBaseUrl = settings.getSpBaseUrl();
        licenseType = settings.getLicenseType();
        licenseExpireDate = settings.getLicenseExpireDate();
        isNoOfUserExceed = settings.isNoOfUserExceed();
        // When no key is stored yet, a new one is generated and saved just by loading the page, so
        // the first view of the page already stores a key in settings.
        secretKey = settings.getSecretKey().isEmpty() ? generateRandomAlphaNumericKey(16) : settings.getSecretKey();

    }

    /**
     * Builds a key of the given number of characters, not bytes, drawn from letters and digits
     * with SecureRandom; a start and end of 0 let the library use its default range before
     * filtering. The key is saved to settings before it is returned, so callers may ignore the
     * return value.
     */
    public String generateRandomAlphaNumericKey(int bytes) {

        String randomString = RandomStringUtils.random(bytes, 0, 0, true, true, null, new SecureRandom());
        settings.setSecretKey(randomString);
        return randomString;
    }

    public boolean isConfigSubmitted() {
        return configSubmitted;
    }

    public void setConfigSubmitted(boolean configSubmitted) {
        this.configSubmitted = configSubmitted;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }

    public MoSAMLSettings getSettings() {
        return settings;
    }

    public void setSettings(MoSAMLSettings settings) {
        this.settings = settings;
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

    public void setIsNoOfUserExceed(Boolean noOfUserExceed) {
        isNoOfUserExceed = noOfUserExceed;
    }
}
