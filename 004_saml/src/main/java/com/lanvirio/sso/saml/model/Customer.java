package com.lanvirio.sso.saml.model;

/**
 * A customer account at the maker's service. The fields, accessors and getJSON are those of the shared
 * {@link com.lanvirio.sso.saml.Customer}.
 */
public class Customer extends com.lanvirio.sso.saml.Customer {

    public Customer() {
    }

    public Customer(Long customerId, String apiKey, String tokenKey) {
        super(customerId, apiKey, tokenKey);
    }

    public Customer(Long customerId, String email, String apiKey, String tokenKey) {
        super(customerId, email, apiKey, tokenKey);
    }

    public Customer(String email, String password, String phone, String firstname, String lastname) {
        super(email, password, phone, firstname, lastname);
    }

    public Customer(Long customerId, String email, String phone, String password, String firstname, String lastname) {
        super(customerId, email, phone, password, firstname, lastname);
    }
}
