package com.lanvirio.sso.saml;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** A customer account at the maker's service: id, contact details, and the API and token keys it issued. */
public class Customer {
    private static final Logger log = LoggerFactory.getLogger(Customer.class);

    private Long customerId;
    private String email;
    private String phone;
    private String password;
    private String firstname;
    private String lastname;
    private String apiKey;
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
        this(customerId, apiKey, tokenKey);
        this.email = email;
    }

    public Customer(String email, String password, String phone, String firstname, String lastname) {
        this(null, email, phone, password, firstname, lastname);
    }

    public Customer(Long customerId, String email, String phone, String password, String firstname, String lastname) {
        this.customerId = customerId;
        this.email = email;
        this.phone = phone;
        this.password = password;
        this.firstname = firstname;
        this.lastname = lastname;
    }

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
            log.error("An error occurred while creating Customer JSON object", e);
        }
        return null;
    }

    public Long getCustomerId() { return customerId; }
    public void setCustomerId(Long customerId) { this.customerId = customerId; }

    public String getEmail() { return email; }
    public void setEmail(String email) { this.email = email; }

    public String getPhone() { return phone; }
    public void setPhone(String phone) { this.phone = phone; }

    public String getPassword() { return password; }
    public void setPassword(String password) { this.password = password; }

    public String getFirstname() { return firstname; }
    public void setFirstname(String firstname) { this.firstname = firstname; }

    public String getLastname() { return lastname; }
    public void setLastname(String lastname) { this.lastname = lastname; }

    public String getApiKey() { return apiKey; }
    public void setApiKey(String apiKey) { this.apiKey = apiKey; }

    public String getTokenKey() { return tokenKey; }
    public void setTokenKey(String tokenKey) { this.tokenKey = tokenKey; }

    public String getCompanyName() { return companyName; }
    public void setCompanyName(String companyName) { this.companyName = companyName; }

    public String getAreaOfInterest() { return areaOfInterest; }
    public void setAreaOfInterest(String areaOfInterest) { this.areaOfInterest = areaOfInterest; }
}
