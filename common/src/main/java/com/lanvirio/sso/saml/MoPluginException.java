/*
 * Exception carrying a PluginErrorCode with a fixed message and resolution, alongside the message
 * given by the caller.
 */
package com.lanvirio.sso.saml;

/**
 * Failure of a plug-in operation (metadata import, saving settings, remote calls). The message is
 * the text shown to the administrator.
 */
public class MoPluginException extends RuntimeException {

    /**
     * Each code pairs a short message with a resolution hint for the administrator.
     */
    public enum PluginErrorCode {
        METADATA_PARSE("The IdP metadata could not be read.",
                "Check that the metadata is a valid SAML EntityDescriptor with an IDPSSODescriptor and a signing certificate."),
        SAVING_DETAILS("The configuration could not be saved.", "Check the submitted values and try again."),
        UNKNOWN("An unexpected error occurred.", "Check the logs for details.");

        private final String message;
        private final String resolution;

        PluginErrorCode(String message, String resolution) {
            this.message = message;
            this.resolution = resolution;
        }

        public String getMessage() {
            return message;
        }

        public String getResolution() {
            return resolution;
        }
    }

    private final PluginErrorCode errorCode;

    /**
     * The caller's message is the exception message. The code's own message is not used unless the
     * caller passes it.
     */
    public MoPluginException(PluginErrorCode errorCode, String message) {
        this(errorCode, message, null);
    }

    public MoPluginException(PluginErrorCode errorCode, String message, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public PluginErrorCode getErrorCode() {
        return errorCode;
    }
}
