package com.lanvirio.sso.saml.bitbucket;

import com.lanvirio.sso.saml.MoSAMLProtocol;
import com.lanvirio.sso.saml.MoSAMLResponse;
import com.lanvirio.sso.saml.dto.MoIDPConfig;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.BooleanUtils;

/**
 * The SAML messages of the git-server part, built on the shared MoSAMLProtocol with this part's SP values:
 * entity id, ACS URL (login servlet + "?idp=" + IdP id), logout URL and SP certificate and key.
 */
public class MoSAMLManager {

    /** Allowed clock difference between this server and the IdP. */
    private static final int CLOCK_SKEW_MINUTES = 1;
    private final MoSAMLSettings settings;

    public MoSAMLManager(MoSAMLSettings settings) {
        this.settings = settings;
    }

    public void createAuthnRequestAndRedirect(HttpServletRequest request, HttpServletResponse response, String relayState,
            MoIDPConfig idpConfig) throws IOException {
        MoSAMLProtocol.sendAuthnRequest(null, response, sp(idpConfig), idpConfig, relayState);
    }

    /** Reads and validates the IdP's SAMLResponse; throws MoSAMLException when it is not valid. */
    public MoSAMLResponse readSAMLResponse(HttpServletRequest request, HttpServletResponse response, MoIDPConfig idpConfig) {
        return MoSAMLProtocol.readResponse(request, sp(idpConfig), idpConfig, null);
    }

    public void createLogoutRequestAndRedirect(HttpServletRequest request, HttpServletResponse response, String nameId,
            String sessionIndex, MoIDPConfig idpConfig) throws IOException {
        MoSAMLProtocol.sendLogoutRequest(response, sp(idpConfig), idpConfig,
                BooleanUtils.isTrue(idpConfig.getSignedRequest()), nameId, sessionIndex, null);
    }

    /** Answers the IdP's LogoutRequest in the binding it came with (POST or Redirect). */
    public void createLogoutResponseAndRedirect(HttpServletRequest request, HttpServletResponse response,
            Boolean isPostRequest, MoIDPConfig idpConfig) throws IOException {
        MoSAMLProtocol.sendLogoutResponse(request, response, sp(idpConfig), idpConfig,
                BooleanUtils.isTrue(isPostRequest) ? "HttpPost" : "HttpRedirect", BooleanUtils.isTrue(idpConfig.getSignedRequest()));
    }

    public static void httpRedirect(HttpServletResponse response, String url) throws IOException {
        response.sendRedirect(url);
    }

    private MoSAMLProtocol.SP sp(MoIDPConfig idpConfig) {
        return new MoSAMLProtocol.SP(settings.getSpEntityId(), settings.getLoginServletUrl() + "?idp=" + idpConfig.getId(),
                settings.getLogoutServletUrl(), settings.getPublicSPCertificate(), settings.getPrivateSPCertificate(),
                CLOCK_SKEW_MINUTES);
    }
}
