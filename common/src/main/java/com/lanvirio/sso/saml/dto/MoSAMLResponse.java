/*
 * Subclass in the dto package that adds nothing of its own, passing the name ID, session index,
 * relay-state URL and attribute map unchanged to its superclass.
 */
package com.lanvirio.sso.saml.dto;

import java.util.Map;

/** The issue tracker's name for {@link com.lanvirio.sso.saml.MoSAMLResponse}. */
public class MoSAMLResponse extends com.lanvirio.sso.saml.MoSAMLResponse {

    public MoSAMLResponse(String nameId, String sessionIndex, String relayStateURL, Map<String, String[]> attributes) {
        super(nameId, sessionIndex, relayStateURL, attributes);
    }
}
