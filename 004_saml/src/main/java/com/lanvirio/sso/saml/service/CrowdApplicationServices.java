/*
 * Holds the host's CrowdService, supplied through the constructor, in a final field.
 */
package com.lanvirio.sso.saml.service;

import com.atlassian.crowd.embedded.api.CrowdService;

public class CrowdApplicationServices {

    private final CrowdService crowdService;

    public CrowdApplicationServices(CrowdService crowdService) {
        this.crowdService = crowdService;
    }
}
