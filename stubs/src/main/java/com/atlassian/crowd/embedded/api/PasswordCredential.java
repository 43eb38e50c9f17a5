// Stand-in for the host's API (identity server): only the members this project calls.
package com.atlassian.crowd.embedded.api;

public class PasswordCredential {
    private final String credential;
    private final boolean encryptedCredential;

    public PasswordCredential(String credential, boolean encryptedCredential) {
        this.credential = credential;
        this.encryptedCredential = encryptedCredential;
    }

    public String getCredential() {
        return credential;
    }

    public boolean isEncryptedCredential() {
        return encryptedCredential;
    }
}
