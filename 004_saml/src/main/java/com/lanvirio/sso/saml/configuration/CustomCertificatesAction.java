/*
 * Serves the admin page for the service provider's public and private certificates. Both handlers
 * are synchronized on the servlet instance because they reset and then read the shared
 * successMessage and errorMessage fields, which initializeCustomCertificateConfig passes into the
 * rendered page. GET checks admin rights and the license, then shows the stored certificates. POST
 * runs the same checks and, when the submitted flag is set, stores the pair only if
 * validateCertificate finds no problem. A failure while saving is reported on the page rather than
 * as an error response.
 */
package com.lanvirio.sso.saml.configuration;

import com.atlassian.annotations.security.AdminOnly;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.user.UserRole;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.lanvirio.sso.saml.handler.PluginConfigHandler;
import com.lanvirio.sso.saml.service.ApplicationServices;
import com.lanvirio.sso.saml.service.PluginLicenseService;
import com.lanvirio.sso.saml.service.PluginSettingsService;
import com.lanvirio.sso.saml.utils.HttpUtils;
import com.lanvirio.sso.saml.utils.SAMLUtils;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.HashMap;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;

@Slf4j
@RequiredArgsConstructor
public class CustomCertificatesAction extends HttpServlet {

    private final TemplateRenderer templateRenderer;
    private final PluginSettingsService pluginSettingsService;
    private final PluginConfigHandler pluginConfigHandler;
    private final ApplicationServices applicationServices;
    private final PluginLicenseService pluginLicenseService;

    private final LoginUriProvider loginUriProvider;

    private static final String CUSTOM_CERTIFICATE_VM_PATH = "/templates/customcert.vm";

    /**
     * Set by doPost after a save and cleared at the start of each request; the handlers' lock
     * keeps one request's message from reaching another request's page.
     */
    private String successMessage = "";
    private String errorMessage = "";

    @AdminOnly
    @Override
    protected synchronized void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        log.info("Crowd SAML Configuration. Custom Certificates : GET ");
        // Cleared first so that messages from an earlier request never appear on this page.
        successMessage = "";
        errorMessage = "";
        try{
            if(!applicationServices.isSystemAdmin()) {
                log.warn("User is not logged in or does not have System Admin permission, redirecting to login page");
                response.sendRedirect(
                        loginUriProvider.getLoginUriForRole(HttpUtils.getUri(request), UserRole.ADMIN).toASCIIString());
                return;
            }
            if (!pluginLicenseService.isValidLicense()) {
                log.warn("Customer is not registered or license is invalid, Redirecting user : {} for registration and license activation ");
                response.sendRedirect(pluginSettingsService.getBaseUrl().concat("/plugins/servlet/crowd-saml/config/customer-login"));
                return;
            }
        } catch (Exception e) {
            // A local variable here, so the shared errorMessage field stays cleared.
            String errorMessage = "An error occurred while initializing the Custom Certificate page";
            log.error(errorMessage, e);
            response.sendError(500, errorMessage);
            return;
        }

        response.setContentType("text/html;charset=utf-8");
        templateRenderer
            .render(CUSTOM_CERTIFICATE_VM_PATH, initializeCustomCertificateConfig(request, response), response.getWriter());
    }

    @Override
    protected synchronized void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        log.info("Crowd SAML Configuration. Custom Certificate: POST ");
        successMessage = "";
        errorMessage = "";
        try{
            if(!applicationServices.isSystemAdmin()) {
                log.warn("User is not logged in or does not have System Admin permission, redirecting to login page");
                resp.sendRedirect(
                        loginUriProvider.getLoginUriForRole(HttpUtils.getUri(req), UserRole.ADMIN).toASCIIString());
                return;
            }
            if (!pluginLicenseService.isValidLicense()) {
                log.warn("Customer is not registered or license is invalid, Redirecting user : {} for registration and license activation ");
                resp.sendRedirect(pluginSettingsService.getBaseUrl().concat("/plugins/servlet/crowd-saml/config/customer-login"));
                return;
            }
        } catch (Exception e) {
            // Unlike doGet, this assigns the shared field. The 500 response is sent and the page
            // is not rendered.
            errorMessage = "An error occurred while initializing the Custom Certificate page";
            log.error(errorMessage, e);
            resp.sendError(500, errorMessage);
            return;
        }
        // A missing flag counts as false, so a POST without it just re-renders the stored
        // certificates.
        Boolean certificateSubmitted = BooleanUtils
                .toBoolean(req.getParameter("certificateSubmitted"));


        try {
            if (BooleanUtils.toBoolean(certificateSubmitted)) {
                String publicSPCertificate = req.getParameter("publicSPCertificate");
                String privateSPCertificate = req.getParameter("privateSPCertificate");

                // validateCertificate returns true when a check fails, so the pair is stored only
                // when it returns false. On failure nothing is stored and the message it set is
                // shown.
                if(!validateCertificate(publicSPCertificate,privateSPCertificate)) {
                    // The public certificate is written before the private one. If the second
                    // write throws, the first stays stored and the catch below reports the error.
                    pluginSettingsService.setPublicSPCertificate(publicSPCertificate);
                    pluginSettingsService.setPrivateSPCertificate(privateSPCertificate);
                    log.debug("Certificates updated Successfully");
                    successMessage = "Plugin Certificated Updated";
                }

            }

        } catch (Exception e) {
            log.error(ExceptionUtils.getStackTrace(e));
            log.error("Error occurred while Updating certificates manually");
            // The error is shown on the rendered page. successMessage is set only after both
            // writes succeed, so it stays empty on this path.
            errorMessage = "An exception eccured while saving the X.509 certificate";
        }

        // Render the template with necessary context
        resp.setContentType("text/html;charset=utf-8");
        templateRenderer
            .render(CUSTOM_CERTIFICATE_VM_PATH, initializeCustomCertificateConfig(req, resp), resp.getWriter());
    }

    /**
     * Must run after the handler has set the messages, since it reads them. The certificates are
     * read back from settings, so a rejected submission shows the stored values rather than the
     * submitted ones.
     */
    private HashMap<String, Object> initializeCustomCertificateConfig(HttpServletRequest request, HttpServletResponse response) {
        HashMap<String, Object> context = pluginConfigHandler
                .initializeDefaultConfig(request, response, successMessage, errorMessage);

        context.put("crowdBaseUrl", pluginSettingsService.getSpBaseUrl());
        context.put("licenseType", pluginSettingsService.getLicenseType());
        context.put("licenseExpireDate", pluginSettingsService.getLicenseExpireDate());
        context.put("isNoOfUserExceed", pluginSettingsService.isNoOfUserExceed());

        context.put("publicSPCertificate", pluginSettingsService.getPublicSPCertificate());
        context.put("privateSPCertificate", pluginSettingsService.getPrivateSPCertificate());

        context.put("emailAdsress", "");
        context.put("companyName", "");
        context.put("orgUnit", "");
        context.put("locationName", "");
        context.put("countryCode", "");
        context.put("validityDays", "");

        return context;
    }

    /**
     * Runs three checks and returns true if any fails, writing errorMessage each time, so the last
     * failing check sets the message. Both certificates must be non-blank, and each non-blank one
     * must pass the SAMLUtils check for its kind. Example: a blank public certificate with an
     * invalid private one first sets "Invalid private certificate." and then ends with
     * "Certificate cannot be blank."
     */
    Boolean validateCertificate(String publicSPCertificate,String privateSPCertificate) {
        Boolean error = Boolean.FALSE;
        if (StringUtils.isNotBlank(publicSPCertificate) && !SAMLUtils.isValidPublicCertificate(publicSPCertificate)) {
            log.debug("Invalid public certificate.");
            errorMessage = "Invalid public certificate.";
            error = Boolean.TRUE;
        }
        if (StringUtils.isNotBlank(privateSPCertificate) && !SAMLUtils.isValidPrivateCertificate(privateSPCertificate)) {
            log.debug("Invalid private certificate.");
            errorMessage = "Invalid private certificate.";
            error = Boolean.TRUE;
        }
        // The blank check comes last, so its message replaces any format message whenever either
        // certificate is blank.
        if (StringUtils.isBlank(privateSPCertificate) || StringUtils.isBlank(publicSPCertificate)) {
            log.debug("Certificate cannot be blank.");
            errorMessage = "Certificate cannot be blank.";
            error = Boolean.TRUE;
        }
        return error;
    }
}
