package com.lanvirio.sso.saml.model;

import java.util.Map;

import com.lanvirio.sso.saml.MoSAMLResponse;

/**
 * Holds the values read from a SAML response: the NameID, the session index,
 * the relay state URL and the user attributes. The fields and accessors are those of the shared
 * {@link MoSAMLResponse}.
 */
public class SAMLResponse extends MoSAMLResponse {

    public SAMLResponse(String nameId, String sessionIndex, String relayStateURL, Map<String, String[]> attributes) {
        super(nameId, sessionIndex, relayStateURL, attributes);
    }
}
