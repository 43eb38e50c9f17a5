package com.lanvirio.sso.saml.exception;

import com.lanvirio.sso.saml.MoPluginException;

/** The program's name for {@link MoPluginException}; its error codes are MoPluginException.PluginErrorCode. */
public class PluginException extends MoPluginException {

    public PluginException(PluginErrorCode errorCode, String message, Throwable cause) {
        super(errorCode, message, cause);
    }
}
