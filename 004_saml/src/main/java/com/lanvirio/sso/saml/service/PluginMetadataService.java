package com.lanvirio.sso.saml.service;

import com.lanvirio.sso.saml.MoSAMLProtocol;
import com.lanvirio.sso.saml.dto.MoIDPMetadata;
import com.lanvirio.sso.saml.model.IDPMetadata;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.math.NumberUtils;

/** The SP metadata of this server and the reading of IdP metadata, both by the shared SAML code. */
public class PluginMetadataService {

    private final PluginSettingsService pluginSettingsService;

    public PluginMetadataService(PluginSettingsService pluginSettingsService) {
        this.pluginSettingsService = pluginSettingsService;
    }

    /** The SP certificate is listed when signing or encryption is on. */
    public String generatePluginMetadata() {
        return MoSAMLProtocol.spMetadata(sp(pluginSettingsService, pluginSettingsService.getLoginServletUrl(),
                BooleanUtils.isTrue(pluginSettingsService.getSigning()) || BooleanUtils.isTrue(pluginSettingsService.getEncryption())));
    }

    /** Throws MoPluginException (METADATA_PARSE) when the metadata has no usable IdP. */
    public IDPMetadata parseIdpSAMLMetadata(String metadata) {
        MoIDPMetadata idp = new MoIDPMetadata(metadata);
        Map<String, String> logout = new LinkedHashMap<>();
        Map<String, String> logoutResponse = new LinkedHashMap<>();
        idp.getSingleLogoutServices().forEach((binding, endpoint) -> {
            logout.put(binding, endpoint.get("location"));
            logoutResponse.put(binding, endpoint.get("responseLocation"));
        });
        return new IDPMetadata(idp.getEntityId(), idp.getSingleSignOnServices(), logout, logoutResponse, idp.getSigningCertificates());
    }

    /** This server as SP, answering at acsUrl; the clock skew is the sign-in settings' time delay in minutes. */
    static MoSAMLProtocol.SP sp(PluginSettingsService settings, String acsUrl, boolean withCertificate) {
        return new MoSAMLProtocol.SP(settings.getSpEntityId(), acsUrl, settings.getLogoutServletUrl(),
                withCertificate ? settings.getPublicSPCertificate() : null, settings.getPrivateSPCertificate(),
                NumberUtils.toInt(settings.getTimeDelay(), 1));
    }
}
