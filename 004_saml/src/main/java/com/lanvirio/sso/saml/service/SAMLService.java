/*
 * Builds the SAML authentication requests, logout requests and logout responses for one configured
 * IdP, and validates the SAMLResponse that IdP posts back. Each outgoing message is handed to
 * send, which either redirects the browser or writes an HTML page, depending on the binding. Every
 * method describes this server through sp, so every message for an IdP carries the same ACS URL
 * for it.
 */
package com.lanvirio.sso.saml.service;

import com.atlassian.templaterenderer.TemplateRenderer;
import com.lanvirio.sso.saml.MoSAMLProtocol;
import com.lanvirio.sso.saml.MoSAMLResponse;
import com.lanvirio.sso.saml.model.IDPConfig;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.commons.lang3.BooleanUtils;

/**
 * The SAML messages of single sign-on and logout, built by the shared MoSAMLProtocol. This server's ACS URL
 * for an IdP is the login servlet URL with "?idp=" and the IdP id.
 */
public class SAMLService {

    private final PluginSettingsService pluginSettingsService;
    private final TemplateRenderer templateRenderer;

    public SAMLService(PluginSettingsService pluginSettingsService, TemplateRenderer templateRenderer) {
        this.pluginSettingsService = pluginSettingsService;
        this.templateRenderer = templateRenderer;
    }

    public void createAuthnRequestAndRedirect(HttpServletRequest request, HttpServletResponse response, String relayState,
            IDPConfig idpConfig) throws IOException {
        // The SSO binding type decides both how the protocol encodes the request and how send
        // delivers it. The signing flag counts only when getSignedRequest is exactly TRUE, so a
        // null setting means an unsigned request.
        send(response, idpConfig.getSsoBindingType(), MoSAMLProtocol.authnRequest(sp(idpConfig), idpConfig.getSsoUrl(),
                idpConfig.getSsoBindingType(), BooleanUtils.isTrue(idpConfig.getSignedRequest()), idpConfig.getNameIdFormat(),
                null, null, null, relayState));
    }

    /** The validated response to the request's SAMLResponse; throws MoSAMLException when it is not valid. */
    public MoSAMLResponse readSAMLResponse(HttpServletRequest request, IDPConfig idpConfig) {
        // The LinkedHashSet keeps the configured certificate order and drops duplicates. The
        // single X.509 certificate is added last, and only if the list does not already hold it.
        Set<String> certificates = new LinkedHashSet<>(idpConfig.getCertificates());
        certificates.add(idpConfig.getX509Certificate());
        return MoSAMLProtocol.readResponse(sp(idpConfig), request.getParameter("SAMLResponse"),
                request.getParameter("RelayState"), idpConfig.getIdpEntityId(), certificates, null);
    }

    public void createLogoutRequestAndRedirect(HttpServletRequest request, HttpServletResponse response, String nameId,
            String sessionIndex, IDPConfig idpConfig) throws IOException {
        send(response, idpConfig.getSloBindingType(), MoSAMLProtocol.logoutRequest(sp(idpConfig), idpConfig.getSloUrl(),
                idpConfig.getSloBindingType(), BooleanUtils.isTrue(idpConfig.getSignedRequest()), nameId, sessionIndex, null));
    }

    /** Answers the IdP's LogoutRequest in the binding it came with. */
    public void createLogoutResponseAndRedirect(HttpServletRequest request, HttpServletResponse response, Boolean isPostRequest,
            IDPConfig idpConfig) throws IOException {
        // The reply goes back on the binding the IdP's request arrived on. A null isPostRequest
        // counts as false, so it falls back to HttpRedirect.
        String binding = BooleanUtils.isTrue(isPostRequest) ? "HttpPost" : "HttpRedirect";
        send(response, binding, MoSAMLProtocol.logoutResponse(sp(idpConfig), idpConfig.getSloUrl(), binding,
                BooleanUtils.isTrue(idpConfig.getSignedRequest()), request.getParameter("SAMLRequest"),
                request.getParameter("RelayState")));
    }

    private MoSAMLProtocol.SP sp(IDPConfig idpConfig) {
        // The ACS URL is the login servlet URL with the IdP id appended. For a base URL B and IdP
        // id 3, it is B?idp=3, so the login servlet can tell which IdP a response belongs to.
        return PluginMetadataService.sp(pluginSettingsService,
                pluginSettingsService.getLoginServletUrl() + "?idp=" + idpConfig.getIdpId(), true);
    }

    /** A redirect, or the auto-submitting POST page. */
    private static void send(HttpServletResponse response, String binding, String message) throws IOException {
        // For POST bindings the message is the HTML page itself, written as the body. For any
        // other binding the message is used directly as the redirect target, so it must be a
        // complete URL.
        if (MoSAMLProtocol.isPost(binding)) {
            response.setContentType("text/html;charset=utf-8");
            response.getWriter().write(message);
        } else {
            response.sendRedirect(message);
        }
    }
}
