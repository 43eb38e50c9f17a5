package com.lanvirio.sso.saml.service;

import com.lanvirio.sso.saml.MoPluginException.PluginErrorCode;
import com.lanvirio.sso.saml.exception.PluginException;
import com.lanvirio.sso.saml.Customer;
import com.lanvirio.sso.saml.utils.HttpUtils;

import java.time.LocalDate;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The customer account and licence state (kept in the settings) and the calls that change it, all answered by
 * the maker's service (JSON POSTs): license/verify {licenseKey, customerId, serverId, pluginKey} and license/trial
 * (the same without key) answer {status, valid, licenseType, expiryDate, userTier}; customer/fetch, customer/create,
 * customer/otp/send and customer/otp/validate answer {customerId, email, apiKey, tokenKey}, {txId} or {valid}.
 * Nothing here makes or accepts a licence by itself.
 */
public class PluginLicenseService {

    private static final Logger log = LoggerFactory.getLogger(PluginLicenseService.class);
    /** The maker's service. */
    public static final String VENDOR_URL = System.getProperty("lanvirio.vendor.url", "http://localhost:2990/vendor");
    private static final String PLUGIN_KEY = "CROWD_SAML";

    private final PluginSettingsService pluginSettingsService;

    public PluginLicenseService(PluginSettingsService pluginSettingsService) {
        this.pluginSettingsService = pluginSettingsService;
    }

    public boolean isCustomerRegistered() {
        return StringUtils.isNoneBlank(pluginSettingsService.getCustomerID(), pluginSettingsService.getCustomerEmail(),
                pluginSettingsService.getCustomerAPIKey(), pluginSettingsService.getCustomerTokenKey());
    }

    public boolean isValidLicense() {
        return isCustomerRegistered() && pluginSettingsService.getLicenseVerified() && !isLicenseExpired();
    }

    /** True unless the stored expiry date (ISO, date first) is today or later. */
    public boolean isLicenseExpired() {
        try {
            return LocalDate.parse(StringUtils.left(pluginSettingsService.getLicenseExpireDate(), 10)).isBefore(LocalDate.now());
        } catch (RuntimeException e) {
            return true;
        }
    }

    public boolean isTrialLicense() {
        return StringUtils.containsIgnoreCase(pluginSettingsService.getLicenseType(), "trial");
    }

    /** The host's users are within the licence's user tier. */
    public boolean checkLicenseCondition() {
        return !pluginSettingsService.isNoOfUserExceed();
    }

    public Boolean verifyLicense(String licenseKey) {
        JSONObject licence = post("license/verify", licenceRequest().put("licenseKey", licenseKey));
        if (!store(licence)) {
            return false;
        }
        pluginSettingsService.setCustomerLicenseKey(licenseKey);
        return true;
    }

    /** Asks the maker's service for a trial; a refusal or a failed call leaves the plug-in unlicensed. */
    public void generateTrial() {
        try {
            if (store(post("license/trial", licenceRequest()))) {
                pluginSettingsService.setTrialActivated(true);
            }
        } catch (RuntimeException e) {
            log.error("The trial could not be requested: {}", e.getMessage());
        }
    }

    private JSONObject licenceRequest() {
        return new JSONObject().put("customerId", pluginSettingsService.getCustomerID())
                .put("serverId", pluginSettingsService.getSpBaseUrl()).put("pluginKey", PLUGIN_KEY);
    }

    /** Stores a licence the service confirmed; false for any other answer. */
    private boolean store(JSONObject licence) {
        if (!"SUCCESS".equals(licence.optString("status")) || !licence.optBoolean("valid")) {
            log.error("The maker's service did not confirm the licence: {}", licence.optString("message"));
            return false;
        }
        pluginSettingsService.setLicenseType(licence.optString("licenseType"));
        pluginSettingsService.setLicenseExpireDate(licence.optString("expiryDate"));
        pluginSettingsService.setLicencedUsers(licence.optInt("userTier"));
        pluginSettingsService.setLicenseVerified(true);
        return true;
    }

    public Customer fetchCustomer(String email, String password) {
        return customer(post("customer/fetch", new JSONObject().put("email", email).put("password", password)));
    }

    public Customer createCustomer(String email, String password, String phone, String firstName, String lastName,
            String companyName) {
        return customer(post("customer/create", new JSONObject().put("email", email).put("password", password)
                .put("phone", phone).put("firstName", firstName).put("lastName", lastName).put("companyName", companyName)));
    }

    /** The transaction id of the one-time code sent to the address; null when none was sent. */
    public String sendOTPToken(String email) {
        return post("customer/otp/send", new JSONObject().put("email", email)).optString("txId", null);
    }

    /** True when the maker confirms the code; throws a PluginException with the maker's answer otherwise. */
    public boolean validateOTPToken(String txId, String token) {
        JSONObject answer = post("customer/otp/validate", new JSONObject().put("txId", txId).put("token", token));
        if (!answer.optBoolean("valid")) {
            throw new PluginException(PluginErrorCode.UNKNOWN, "The one-time code is not valid: " + answer, null);
        }
        return true;
    }

    private static Customer customer(JSONObject answer) {
        if (!answer.has("customerId")) {
            throw new PluginException(PluginErrorCode.UNKNOWN, answer.optString("error", "The customer account could not be read."), null);
        }
        return new Customer(answer.getLong("customerId"), answer.optString("email", null), answer.optString("apiKey", null),
                answer.optString("tokenKey", null));
    }

    private static JSONObject post(String path, JSONObject body) {
        String answer = HttpUtils.sendPostRequest(VENDOR_URL + "/" + path, body.toString(), "application/json", null);
        try {
            return new JSONObject(answer);
        } catch (RuntimeException e) {
            throw new PluginException(PluginErrorCode.UNKNOWN, "Unexpected answer from the maker's service: " + answer, e);
        }
    }
}
