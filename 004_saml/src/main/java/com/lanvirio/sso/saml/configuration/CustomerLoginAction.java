/*
 * Admin-only servlet for signing the plug-in in to an existing customer account. GET shows the
 * login form. POST fetches the account through PluginLicenseService with the posted email and
 * password and saves it through PluginConfigService. Both methods first send anyone who is not a
 * system administrator to the host's admin login, with the current URI to return to. A customer
 * already registered is redirected to the licence page, and a failed fetch re-renders the form
 * with a message.
 */
package com.lanvirio.sso.saml.configuration;

import com.atlassian.annotations.security.AdminOnly;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.user.UserRole;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.lanvirio.sso.saml.MoPluginException;
import com.lanvirio.sso.saml.service.ApplicationServices;
import com.lanvirio.sso.saml.service.PluginConfigService;
import com.lanvirio.sso.saml.service.PluginLicenseService;
import com.lanvirio.sso.saml.service.PluginSettingsService;
import com.lanvirio.sso.saml.utils.HttpUtils;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.HashMap;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

/**
 * Logs in to an existing account at the maker's service (parameters email, password) and stores its id,
 * email, API key and token key; then the licence page follows. A registered customer goes there at once.
 * The page of the older generation's MoCustomerLoginAction, for the program's 23 redirects.
 */
@Slf4j
@RequiredArgsConstructor
public class CustomerLoginAction extends HttpServlet {

    /**
     * Velocity template drawn by render, which gives it errorMessage and baseUrl.
     */
    private static final String CONFIG_FILE_PATH = "/templates/customer-login.vm";
    /**
     * Appended to getBaseUrl, which has its trailing slash removed, so the joined URL has a single
     * slash between host and path.
     */
    private static final String LICENSE_PAGE = "/plugins/servlet/crowd-saml/config/license-config";

    private final TemplateRenderer templateRenderer;
    private final PluginSettingsService pluginSettingsService;
    private final PluginLicenseService pluginLicenseService;
    private final PluginConfigService pluginConfigService;
    private final ApplicationServices applicationServices;
    private final LoginUriProvider loginUriProvider;

    @AdminOnly
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // Checked in code as well, so a non-admin is redirected to log in as admin instead of
        // receiving the form.
        if (!applicationServices.isSystemAdmin()) {
            response.sendRedirect(loginUriProvider.getLoginUriForRole(HttpUtils.getUri(request), UserRole.ADMIN).toASCIIString());
        } else if (pluginLicenseService.isCustomerRegistered()) {
            response.sendRedirect(pluginSettingsService.getBaseUrl().concat(LICENSE_PAGE));
        } else {
            // An empty message draws the blank form.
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
        // A POST from an already registered customer skips the fetch and keeps the stored details,
        // then falls through to the licence redirect.
        if (!pluginLicenseService.isCustomerRegistered()) {
            try {
                pluginConfigService.saveCustomerDetails(
                        pluginLicenseService.fetchCustomer(request.getParameter("email"), request.getParameter("password")));
            } catch (MoPluginException e) {
                // MoPluginException covers the service's refusals: PluginLicenseService throws it
                // when the answer lacks customerId or is not JSON.
                log.error("The customer account could not be fetched: {}", e.getMessage());
                render(response, "Invalid username and password.");
                return;
            } catch (Exception e) {
                log.error("An error occurred while verifying account details", e);
                render(response, "An unknown error occurred. Please check the logs.");
                return;
            }
        }
        // Reached only when the customer was registered before or the save above succeeded.
        response.sendRedirect(pluginSettingsService.getBaseUrl().concat(LICENSE_PAGE));
    }

    /**
     * The content type is set before getWriter so that the writer encodes the page as UTF-8.
     */
    private void render(HttpServletResponse response, String errorMessage) throws IOException {
        HashMap<String, Object> context = new HashMap<>();
        context.put("errorMessage", errorMessage);
        context.put("baseUrl", pluginSettingsService.getBaseUrl());
        response.setContentType("text/html;charset=utf-8");
        templateRenderer.render(CONFIG_FILE_PATH, context, response.getWriter());
    }
}
