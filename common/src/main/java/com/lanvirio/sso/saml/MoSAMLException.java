/*
 * Sign-on exception that carries a SAMLErrorCode, each code holding a fixed message and
 * resolution. Two of the constructors take the exception message from the code itself.
 */
package com.lanvirio.sso.saml;

/**
 * Failure of a single sign-on step: reading or validating the SAML response, or finding and
 * creating the user. The code's name is passed to the login page as the error key.
 */
public class MoSAMLException extends RuntimeException {

    /**
     * Each constant pairs what went wrong with a resolution hint. The constant's name, not its
     * text, is the error key the login page receives.
     */
    public enum SAMLErrorCode {
        IDP_NOT_FOUND("No identity provider is configured for this request.",
                "Configure the identity provider or check the IdP id in the login link."),
        MULTIPLE_USER_FOUND("More than one user matches the SAML response.",
                "Make the username or email attribute unique among users."),
        MULTIPLE_USERS_SAME_EMAIL("More than one user has the email address sent by the IdP.",
                "Make email addresses unique or log users in by username."),
        USER_CREATION_DISABLED("The user does not exist and user creation is disabled.",
                "Create the user first or allow user creation for this IdP."),
        MULTIPLE_USERS_SAME_LOGIN_ATTRIBUTE("More than one user has the value of the login attribute.",
                "Make the login attribute unique among users."),
        INVALID_SAML_LOGIN("The SAML login could not be completed.",
                "Check the attribute mapping and the user directory."),
        INVALID_SAML_RESPONSE("The SAML response could not be read.",
                "Check that the IdP sends a SAML 2.0 Response with the HTTP-POST binding."),
        RESPONSE_NOT_SUCCESS("The IdP did not report a successful authentication.",
                "Check the status message in the SAML response and the IdP logs."),
        INVALID_SIGNATURE("The signature of the SAML response is not valid.",
                "Check that the IdP signing certificate configured here is the one the IdP uses."),
        INVALID_ISSUER("The issuer of the SAML response does not match the IdP entity ID.",
                "Set the IdP entity ID to the issuer the IdP sends."),
        INVALID_AUDIENCE("The SAML assertion is not meant for this service provider.",
                "Set the SP entity ID at the IdP to the one shown here."),
        INVALID_DESTINATION("The destination of the SAML response is not this service provider.",
                "Set the assertion consumer service URL at the IdP to the one shown here."),
        INVALID_CONDITIONS("The SAML assertion is not valid at this time.",
                "Check the clock of both servers or raise the allowed time difference."),
        ASSERTION_REPLAYED("The SAML assertion has already been used.", "Log in again from the IdP."),
        DECRYPTION_FAILED("The encrypted SAML assertion could not be decrypted.",
                "Check that the IdP encrypts with the SP certificate configured here."),
        /**
         * UNKNOWN covers failures that fit none of the specific codes above.
         */
        UNKNOWN("An unexpected error occurred during single sign-on.", "Check the logs for details.");

        private final String message;
        private final String resolution;

        SAMLErrorCode(String message, String resolution) {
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

    private final SAMLErrorCode errorCode;

    /**
     * The message defaults to the code's message, with no cause.
     */
    public MoSAMLException(SAMLErrorCode errorCode) {
        this(errorCode.getMessage(), null, errorCode);
    }

    public MoSAMLException(Throwable cause, SAMLErrorCode errorCode) {
        this(errorCode.getMessage(), cause, errorCode);
    }

    /**
     * Only this constructor lets the exception message differ from the code's message.
     */
    public MoSAMLException(String message, Throwable cause, SAMLErrorCode errorCode) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    /**
     * MoSAMLManagerSupport.showTestResult prints the code's message and resolution instead of
     * getMessage(), so a custom message from the three-argument constructor does not appear on the
     * test page.
     */
    public SAMLErrorCode getErrorCode() {
        return errorCode;
    }
}
