package com.lanvirio.sso.saml.service;

import com.atlassian.crowd.embedded.api.CrowdService;

/** Holds the host's user service for the plug-in's beans; no caller uses a member of it yet. */
public class CrowdApplicationServices {

    private final CrowdService crowdService;

    public CrowdApplicationServices(CrowdService crowdService) {
        this.crowdService = crowdService;
    }
}
