package com.lanvirio.sso.saml.crowd;

/** The older generation's settings handler, for the sign-out page: saves the logout template options. */
public class MoPluginHandler {

    private final MoSAMLSettings settings;

    public MoPluginHandler(MoSAMLSettings settings) {
        this.settings = settings;
    }

    public void saveSignoutSettings(Boolean enableLogoutTemplate, String logoutTemplate) {
        settings.setEnableLogoutTemplate(Boolean.TRUE.equals(enableLogoutTemplate));
        settings.setLogoutTemplate(logoutTemplate);
    }
}
