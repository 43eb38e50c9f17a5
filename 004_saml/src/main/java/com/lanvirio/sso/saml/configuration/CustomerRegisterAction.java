/*
 * Admin-only first step of customer registration. GET shows the form, or redirects to the licence
 * page once a customer is registered. POST asks PluginLicenseService to mail a one-time code to
 * the posted address. On success it stores the returned transaction id and the form fields in the
 * HTTP session and redirects to the code-check page. That page depends on these session attributes
 * being set first, so this POST must come before it in the same session.
 */
package com.lanvirio.sso.saml.configuration;

import com.atlassian.annotations.security.AdminOnly;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.user.UserRole;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.lanvirio.sso.saml.service.ApplicationServices;
import com.lanvirio.sso.saml.service.PluginLicenseService;
import com.lanvirio.sso.saml.service.PluginSettingsService;
import com.lanvirio.sso.saml.utils.HttpUtils;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;
import java.util.HashMap;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

/**
 * First step of registration (parameters email, password, phone, firstName, lastName): the maker's service
 * sends a one-time code to the address, and the form data wait in the session (SAML_* attributes) for
 * ValidateOTPAndRegisterAction at /config/validate-otp.
 */
@Slf4j
@RequiredArgsConstructor
public class CustomerRegisterAction extends HttpServlet {

    /**
     * Velocity template drawn by render with errorMessage and baseUrl.
     */
    private static final String CONFIG_FILE_PATH = "/templates/customer-register.vm";

    private final TemplateRenderer templateRenderer;
    private final PluginSettingsService pluginSettingsService;
    private final PluginLicenseService pluginLicenseService;
    private final ApplicationServices applicationServices;
    private final LoginUriProvider loginUriProvider;

    @AdminOnly
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // Non-admins go to the host's admin login with the current URI to return to.
        if (!applicationServices.isSystemAdmin()) {
            response.sendRedirect(loginUriProvider.getLoginUriForRole(HttpUtils.getUri(request), UserRole.ADMIN).toASCIIString());
        } else if (pluginLicenseService.isCustomerRegistered()) {
            response.sendRedirect(pluginSettingsService.getBaseUrl().concat("/plugins/servlet/crowd-saml/config/license-config"));
        } else {
            render(response, "");
        }
    }

    @AdminOnly
    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        if (!applicationServices.isSystemAdmin()) {
            response.sendRedirect(loginUriProvider.getLoginUriForRole(HttpUtils.getUri(request), UserRole.ADMIN).toASCIIString());
            return;
        }
        // The address is passed on unchecked; the maker's service decides whether it can send a
        // code to it.
        String email = request.getParameter("email");
        String txId;
        try {
            txId = pluginLicenseService.sendOTPToken(email);
        } catch (Exception e) {
            log.error("The one-time code could not be sent", e);
            // A failed call is turned into a null id, so it shares the single error path below
            // with a service that sent nothing.
            txId = null;
        }
        // isBlank catches both the null that sendOTPToken returns when the answer has no txId and
        // an empty id, so no session state is written without a code.
        if (StringUtils.isBlank(txId)) {
            render(response, "The one-time code could not be sent. Please check the email address and try again.");
            return;
        }
        // getSession creates a session when the request has none, so the code-check page finds
        // these attributes under the same session.
        HttpSession session = request.getSession();
        // The transaction id pairs the later code check with this sending; the other attributes
        // keep the form values for the account that is created after the code is confirmed.
        session.setAttribute("SAML_TXID", txId);
        session.setAttribute("SAML_USERNAME", email);
        session.setAttribute("SAML_PASSWORD", request.getParameter("password"));
        session.setAttribute("SAML_PHONE", request.getParameter("phone"));
        session.setAttribute("SAML_FIRST_NAME", request.getParameter("firstName"));
        session.setAttribute("SAML_LAST_NAME", request.getParameter("lastName"));
        // Redirect after POST, so reloading the next page does not resend the code.
        response.sendRedirect(pluginSettingsService.getBaseUrl().concat("/plugins/servlet/crowd-saml/config/validate-otp"));
    }

    private void render(HttpServletResponse response, String errorMessage) throws IOException {
        HashMap<String, Object> context = new HashMap<>();
        context.put("errorMessage", errorMessage);
        context.put("baseUrl", pluginSettingsService.getBaseUrl());
        response.setContentType("text/html;charset=utf-8");
        templateRenderer.render(CONFIG_FILE_PATH, context, response.getWriter());
    }
}
