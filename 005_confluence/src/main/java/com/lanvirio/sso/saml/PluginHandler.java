package com.lanvirio.sso.saml;

import com.lanvirio.sso.saml.confluence.MoConstants.MoPluginConstants;
import com.lanvirio.sso.saml.utils.MoHttpUtils;

import org.json.JSONObject;

/**
 * Customer account calls to the maker's service (base URL MoPluginConstants.AUTH_BASE_URL). Each is a JSON POST:
 * customer/exists {email} gives {exists}; customer/otp/send {email} gives {txId}; customer/otp/validate
 * {txId, token} gives {valid}; customer/fetch {email, password} and customer/create {email, password, phone,
 * firstName, lastName, companyName} give {customerId, email, apiKey, tokenKey}, or {error} on failure.
 */
public class PluginHandler {

    public Boolean checkIfCustomerExists(String email) {
        return post("customer/exists", new JSONObject().put("email", email)).optBoolean("exists");
    }

    /** The transaction id of the one-time code sent to the email address; null when none was sent. */
    public String sendOTPToken(String email) {
        return post("customer/otp/send", new JSONObject().put("email", email)).optString("txId", null);
    }

    public Boolean validateOTPToken(String txId, String token) {
        return post("customer/otp/validate", new JSONObject().put("txId", txId).put("token", token)).optBoolean("valid");
    }

    public Customer fetchCustomer(String email, String password) throws PluginException {
        return customer(post("customer/fetch", new JSONObject().put("email", email).put("password", password)));
    }

    /** The new account takes the server's base URL as its company name. */
    public Customer createCustomer(String email, String password, String phone, String firstName, String lastName,
            String baseUrl) throws PluginException {
        return customer(post("customer/create", new JSONObject().put("email", email).put("password", password)
                .put("phone", phone).put("firstName", firstName).put("lastName", lastName).put("companyName", baseUrl)));
    }

    private static Customer customer(JSONObject answer) {
        if (!answer.has("customerId")) {
            throw new PluginException(answer.optString("error", "The customer account could not be read."));
        }
        return new Customer(answer.getLong("customerId"), answer.optString("email", null), answer.optString("apiKey", null),
                answer.optString("tokenKey", null));
    }

    private static JSONObject post(String path, JSONObject body) {
        String answer = MoHttpUtils.sendPostRequest(MoPluginConstants.AUTH_BASE_URL.getKey() + "/" + path, body.toString(),
                "application/json", null);
        try {
            return new JSONObject(answer);
        } catch (RuntimeException e) {
            throw new PluginException("Unexpected answer from the customer service: " + answer);
        }
    }
}
