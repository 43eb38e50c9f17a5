package com.lanvirio.sso.saml;

/** A call to the maker's customer service that did not give the expected answer. */
public class PluginException extends RuntimeException {

    public PluginException(String message) {
        super(message);
    }
}
