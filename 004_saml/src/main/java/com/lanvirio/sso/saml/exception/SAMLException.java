/*
 * Maps a local error-code enum onto the shared MoSAMLException codes. Each constant holds the
 * shared code it stands for. Both constructors, with or without a cause, hand that code to the
 * parent.
 */
package com.lanvirio.sso.saml.exception;

import com.lanvirio.sso.saml.MoSAMLException;

/** The program's name for {@link MoSAMLException}; its codes stand for the shared ones. */
public class SAMLException extends MoSAMLException {

    public enum SAMLErrorCode {
        UNKNOWN(MoSAMLException.SAMLErrorCode.UNKNOWN),
        /**
         * The names differ: this constant stands for MULTIPLE_USERS_SAME_EMAIL.
         */
        MULTIPLE_USER_WITH_EMAIL(MoSAMLException.SAMLErrorCode.MULTIPLE_USERS_SAME_EMAIL);

        private final MoSAMLException.SAMLErrorCode code;

        SAMLErrorCode(MoSAMLException.SAMLErrorCode code) {
            this.code = code;
        }
    }

    public SAMLException(SAMLErrorCode errorCode) {
        super(errorCode.code);
    }

    public SAMLException(Throwable cause, SAMLErrorCode errorCode) {
        super(cause, errorCode.code);
    }
}
