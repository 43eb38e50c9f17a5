/*
 * Carries the SAML configuration flags, login button text and IdP data as one object and turns
 * them into a JSON string via getJSON. Lombok's @Data adds accessors, equals and hashCode, and the
 * all-args constructor takes the eleven fields in declaration order.
 */
package com.lanvirio.sso.saml.model;

import com.atlassian.json.jsonorg.JSONObject;

import java.util.HashMap;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;

import org.apache.commons.lang3.BooleanUtils;

@Data
@AllArgsConstructor
public class ConfigAjaxAttributes {
    private Boolean configured;
    private String loginButtonText;
    private Boolean sloConfigured;
    private Boolean disableDefaultLogin;
    private Boolean autoActiveUser;
    private Boolean backdoorEnabled;
    private Boolean canUserSaveDetails;
    private HashMap<String, String> idpMap;
    private List<String> idpList;
    private Boolean useDomainMapping;
    private Boolean restrictBackdoor;

    public String getJSON() {
        JSONObject json = new JSONObject();
        // Only configured goes through BooleanUtils.toBoolean, so a null there becomes false; the
        // other values are passed to the JSON object unchanged.
        json.put("configured", BooleanUtils.toBoolean(configured));
        json.put("loginButtonText", loginButtonText);
        json.put("sloConfigured", sloConfigured);
        json.put("disableDefaultLogin", disableDefaultLogin);
        json.put("autoActiveUser", autoActiveUser);
        json.put("backdoorEnabled", backdoorEnabled);
        json.put("canUserSaveDetails", canUserSaveDetails);
        // The casts select the put(String, Object) overload rather than one typed for maps or
        // collections.
        json.put("idpMap", (Object) idpMap);
        json.put("idpList", (Object) idpList);
        json.put("useDomainMapping", useDomainMapping);
        json.put("restrictBackdoor", restrictBackdoor);
        return json.toString();
    }

    @Override
    public String toString() {
        // Replaces the toString that @Data would generate and leaves out idpMap and idpList.
        return "MoConfigAjaxAttributes [configured=" + configured
                + ", loginButtonText=" + loginButtonText
                + ", sloConfigured=" + sloConfigured
                + ", disableDefaultLogin=" + disableDefaultLogin
                + ", backdoorEnabled=" + backdoorEnabled
                + ", canUserSaveDetails=" + canUserSaveDetails
                + ",useDomainMapping " + useDomainMapping
                + ", autoActiveUser=" + autoActiveUser
                + ", restrictBackdoor=" + restrictBackdoor
                + "]";
    }
}
