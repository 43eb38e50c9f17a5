/*
 * Holds the login page's SSO flags and button text and renders them as a JSON string.
 */
package com.lanvirio.sso.saml;

import org.apache.commons.lang3.BooleanUtils;
import org.json.JSONObject;

/** The login page's view of the SSO configuration, as the JSON the older configuration servlets return. */
public class ConfigAjaxAttributes {

    private final Boolean configured;
    private final Boolean defaultLoginDisabled;
    private final Boolean backdoorEnabled;
    private final String loginButtonText;

    public ConfigAjaxAttributes(Boolean configured, Boolean defaultLoginDisabled, Boolean backdoorEnabled,
            String loginButtonText) {
        this.configured = configured;
        this.defaultLoginDisabled = defaultLoginDisabled;
        this.backdoorEnabled = backdoorEnabled;
        this.loginButtonText = loginButtonText;
    }

    public String getJSON() {
        JSONObject json = new JSONObject();
        // BooleanUtils.toBoolean turns null into false, so each flag is always written as true or
        // false.
        json.put("configured", BooleanUtils.toBoolean(configured));
        json.put("disableDefaultLogin", BooleanUtils.toBoolean(defaultLoginDisabled));
        json.put("backdoorEnabled", BooleanUtils.toBoolean(backdoorEnabled));
        // With org.json, putting a null value removes the key, so a null button text leaves
        // "loginButtonText" out of the JSON.
        json.put("loginButtonText", loginButtonText);
        return json.toString();
    }
}
