/*
 * Serves the license page where an administrator enters a license key. GET routes the user by
 * state: non-admins go to the admin login, unregistered customers to the customer-login page, and
 * customers with a valid license on to the SP configuration page. The license form is therefore
 * rendered only for a registered customer whose license is not valid. POST verifies the submitted
 * key through PluginLicenseService, redirecting to the SP configuration page on success and
 * otherwise re-rendering the form with an error. The render context carries the two message fields
 * and the config and license services for the template to query.
 */
package com.lanvirio.sso.saml.configuration;

import com.atlassian.annotations.security.AdminOnly;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.sal.api.user.UserRole;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.lanvirio.sso.saml.service.PluginConfigService;
import com.lanvirio.sso.saml.service.PluginLicenseService;
import com.lanvirio.sso.saml.utils.HttpUtils;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.HashMap;

import lombok.extern.slf4j.Slf4j;

/**
 * This class is responsible for handling the plugin's license configuration.
 */

@Slf4j
public class LicenseConfigAction extends HttpServlet {

    private final UserManager userManager;
    private final PluginLicenseService pluginLicenseService;
    private final TemplateRenderer templateRenderer;
    private final LoginUriProvider loginUriProvider;
    private final PluginConfigService pluginConfigService;
    /**
     * Used as the template resource path for both the GET and the POST render.
     */
    private final String CONFIG_FILE_PATH = "/templates/license-config.ftl";

    /**
     * These are servlet instance fields, not per-request values. Once doPost sets errorMessage,
     * later renders by this instance, GETs included, still show it, because nothing here resets
     * it.
     */
    public String successMessage = "";
    public String errorMessage = "";

    public LicenseConfigAction(UserManager userManager,
                               PluginLicenseService pluginLicenseService,
                               TemplateRenderer templateRenderer,
                               LoginUriProvider loginUriProvider,
                               PluginConfigService pluginConfigService) {
        this.userManager = userManager;
        this.pluginLicenseService = pluginLicenseService;
        this.templateRenderer = templateRenderer;
        this.loginUriProvider = loginUriProvider;
        this.pluginConfigService = pluginConfigService;
    }

    @Override
    @AdminOnly
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        log.info("Crowd SSO Configuration. License verification action: GET");
        // getRemoteUser gives null for a request with no logged-in user; the check below tests for
        // null first, so getUserKey is never called on null.
        UserProfile userProfile = userManager.getRemoteUser();
        try {
            // User pre-check before rendering the page
            if (userProfile == null || !userManager.isSystemAdmin(userProfile.getUserKey())) {
                log.warn("User is not logged in or does not have System Admin permission, redirecting to login page");
                response.sendRedirect(loginUriProvider.getLoginUriForRole(HttpUtils.getUri(request), UserRole.ADMIN).toASCIIString());
                return;
            }
            if (!pluginLicenseService.isCustomerRegistered()) {
                log.info("Customer account not found, redirecting user: {} to customer login page", userProfile.getUsername());
                // Redirects here are built from the request context path, so they stay relative to
                // the host the request arrived on.
                response.sendRedirect(request.getContextPath() + "/plugins/servlet/crowd-saml/config/customer-login");
                return;
            }
            // Reaching this point means the customer is registered; with a valid license as well,
            // there is nothing left to do on this page.
            if (pluginLicenseService.isCustomerRegistered() && pluginLicenseService.isValidLicense()) {
                log.info("Valid license found, redirecting user: {} to plugin configuration", userProfile.getUsername());
                response.sendRedirect(request.getContextPath() + "/plugins/servlet/crowd-saml/config/sp-config");
                return;
            }

        } catch (Exception e) {
            // Only the checks inside the try are covered; the render below sits outside it.
            String errorMessage = "An error occurred while initializing the customer login page";
            log.error(errorMessage, e);
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, errorMessage);
            return;
        }
        response.setContentType("text/html;charset=utf-8");
        templateRenderer.render(CONFIG_FILE_PATH, initializeConfig(), response.getWriter());
    }

    @Override
    @AdminOnly
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        log.info("Crowd SSO Configuration. License verification action: POST");
        UserProfile userProfile = userManager.getRemoteUser();
        try {
            // User pre-check before verifying
            if (userProfile == null || !userManager.isSystemAdmin(userProfile.getUserKey())) {
                log.warn("User is not logged in or does not have System Admin permission, redirecting to login page");
                response.sendRedirect(loginUriProvider.getLoginUriForRole(HttpUtils.getUri(request), UserRole.ADMIN).toASCIIString());
                return;
            }
            // getParameter returns null when the field is absent, and that null goes to
            // verifyLicense unchanged.
            String licenseKey = request.getParameter("licenseKey");

            // Attempt to verify the license key
            Boolean isValidLicense = pluginLicenseService.verifyLicense(licenseKey);
            // verifyLicense returns a Boolean that is unboxed here; a null would throw and fall
            // into the catch, which gives the same Invalid License Key message as a false result.
            if (isValidLicense) {
                log.debug("License verified successfully, redirecting to plugin configuration page");
                response.sendRedirect(request.getContextPath() + "/plugins/servlet/crowd-saml/config/sp-config");
                return;
            } else {
                errorMessage = "Invalid License Key";
            }
        } catch (Exception e) {
            // Any failure in the try, including one from the admin check, is shown as an invalid
            // key, and the form is rendered again instead of returning a 500.
            errorMessage = "Invalid License Key";
            log.error(errorMessage, e);
        }
        response.setContentType("text/html;charset=utf-8");
        templateRenderer.render(CONFIG_FILE_PATH, initializeConfig(), response.getWriter());
    }



    /**
     * Builds a new map on each call, so the template sees the message fields as they are at render
     * time.
     */
    public HashMap<String, Object> initializeConfig() {
        HashMap<String, Object> config = new HashMap<>();
        config.put("successMessage", successMessage);
        config.put("errorMessage", errorMessage);
        config.put("pluginConfigService", pluginConfigService);
        config.put("pluginLicenseService", pluginLicenseService);
        return config;
    }

}
