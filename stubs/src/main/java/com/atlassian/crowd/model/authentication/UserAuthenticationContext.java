// Stand-in for the host's API (identity server): only the members this project calls.
package com.atlassian.crowd.model.authentication;

import com.atlassian.crowd.embedded.api.PasswordCredential;

import java.util.Arrays;

public class UserAuthenticationContext {
    private String application;
    private String name;
    private PasswordCredential credential;
    private ValidationFactor[] validationFactors = new ValidationFactor[0];

    public String getApplication() {
        return application;
    }

    public void setApplication(String application) {
        this.application = application;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public PasswordCredential getCredential() {
        return credential;
    }

    public void setCredential(PasswordCredential credential) {
        this.credential = credential;
    }

    public ValidationFactor[] getValidationFactors() {
        return validationFactors;
    }

    public void setValidationFactors(ValidationFactor[] validationFactors) {
        this.validationFactors = validationFactors;
    }

    @Override
    public String toString() {
        return "UserAuthenticationContext{application=" + application + ", name=" + name
                + ", validationFactors=" + Arrays.toString(validationFactors) + "}";
    }
}
