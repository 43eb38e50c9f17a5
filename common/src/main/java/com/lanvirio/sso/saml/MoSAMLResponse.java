package com.lanvirio.sso.saml;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

/**
 * Holds the values read from a SAML response: the NameID, the session index,
 * the relay state URL and the user attributes.
 */
@Getter
@Setter
@AllArgsConstructor
public class MoSAMLResponse {
    private String nameId;
    private String sessionIndex;
    private String relayStateURL;
    /**
     * Attribute values are arrays because one SAML attribute name can carry several values.
     */
    private Map<String, String[]> attributes;
}
