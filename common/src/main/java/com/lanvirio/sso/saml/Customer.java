/*
 * Mutable customer account record with Lombok getters and setters, built through constructors that
 * each fill a different subset of fields, with getJSON giving a JSON form of some of them.
 */
package com.lanvirio.sso.saml;

import lombok.Getter;
import lombok.Setter;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Getter
@Setter
public class Customer {
    private static final Logger log = LoggerFactory.getLogger(Customer.class);

    private Long customerId;
    private String email;
    private String phone;
    private String password;
    private String firstname;
    private String lastname;
    private String  apiKey;
    private String tokenKey;
    private String companyName;
    private String areaOfInterest;

    public Customer() {

    }

    public Customer(Long customerId, String apiKey, String tokenKey) {
        this.customerId = customerId;
        this.apiKey = apiKey;
        this.tokenKey = tokenKey;
    }
    public Customer(Long customerId, String email, String apiKey, String tokenKey) {
        this.customerId = customerId;
        this.email = email;
        this.apiKey = apiKey;
        this.tokenKey = tokenKey;
    }

    /**
     * Parameter order differs from the six-argument constructor below: here password precedes
     * phone, there phone precedes password, so callers must match the overload they call.
     */
    public Customer(String email, String password, String phone, String firstname, String lastname) {
        this.email = email;
        this.password = password;
        this.phone = phone;
        this.firstname = firstname;
        this.lastname = lastname;
    }
    public Customer(Long customerId, String email, String phone, String password, String firstname, String lastname) {
        this.customerId = customerId;
        this.email = email;
        this.phone = phone;
        this.password = password;
        this.firstname = firstname;
        this.lastname = lastname;
    }

    /**
     * Serializes customerId, email, password, phone and both names; API key, token key, company
     * and area of interest are left out, and org.json drops any key whose value is null.
     */
    public String getJSON() {
        try {
            JSONObject json = new JSONObject();
            json.put("customerId", customerId);
            json.put("email", email);
            json.put("password", password);
            json.put("phone", phone);
            json.put("firstname", firstname);
            json.put("lastname", lastname);

            return json.toString();
        } catch (JSONException e) {
            // On a JSONException the error is logged and null is returned, so callers must handle
            // null.
            log.error("An error occurred while creating Customer JSON object", e);
        }
        return null;
    }
}
