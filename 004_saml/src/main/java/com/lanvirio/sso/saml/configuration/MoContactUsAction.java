/*
 * Renders the support page for administrators. doGet requires a system administrator and a valid
 * license, redirecting to the admin login or the customer-login page when either check fails, and
 * otherwise renders the contact template. The page context comes from buildContext, which adds the
 * SP base URL and license expiry date on top of the defaults from PluginConfigHandler. doGet and
 * the public initializeConfig both go through buildContext and differ only in which error message
 * they pass.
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

import jakarta.inject.Named;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.HashMap;

import lombok.extern.slf4j.Slf4j;

/**
 * This class is responsible for handling the Support page in the Crowd SSO plugin.
 */

@Slf4j
@Named
public class MoContactUsAction extends HttpServlet {
    private static final String CONTACTUS_FILE_PATH = "/templates/contactus.vm";
    private final TemplateRenderer templateRenderer;
    private final PluginConfigHandler pluginConfigHandler;
    private final PluginSettingsService pluginSettingsService;
    private final PluginLicenseService pluginLicenseService;
    private final ApplicationServices applicationServices;
    private final LoginUriProvider loginUriProvider;

    /**
     * Fields on the shared servlet instance. doGet passes its own per-request error message to the
     * render instead of errorMessage.
     */
    public String successMessage = "";
    public String errorMessage = "";

    public MoContactUsAction(TemplateRenderer templateRenderer, PluginConfigHandler pluginConfigHandler,
                             PluginSettingsService pluginSettingsService, PluginLicenseService pluginLicenseService,
                             ApplicationServices applicationServices, LoginUriProvider loginUriProvider) {
        this.templateRenderer = templateRenderer;
        this.pluginConfigHandler = pluginConfigHandler;
        this.pluginSettingsService = pluginSettingsService;
        this.pluginLicenseService = pluginLicenseService;
        this.applicationServices = applicationServices;
        this.loginUriProvider = loginUriProvider;
    }

    /**
     * Unlike the other configuration pages, a failure in the checks does not end the request. The
     * error is logged, a per-request error message is set, and the support page is still rendered with that
     * message.
     */
    @Override
    @AdminOnly
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // Kept local so a failure in one request never appears in another request's render.
        String requestError = "";
        // The admin check runs before the license check, and each failed check returns after
        // redirecting, so nothing is rendered into the redirected response.
        try {
            // User pre-check before rendering the page
            if (!applicationServices.isSystemAdmin()) {
                log.warn("User is not logged in or does not have System Admin permission, redirecting to login page");
                response.sendRedirect(loginUriProvider.getLoginUriForRole(HttpUtils.getUri(request), UserRole.ADMIN).toASCIIString());
                return;
            }
            if (!pluginLicenseService.isValidLicense()) {
                log.warn("Customer is not registered or license is invalid, Redirecting user : {} for registration and license activation ");
                response.sendRedirect(pluginSettingsService.getBaseUrl().concat("/plugins/servlet/crowd-saml/config/customer-login"));
                return;
            }
        } catch (Exception e) {
            requestError = "An error occurred while initializing the IDP configuration page";
            log.error("Failed to render the IDP Configurations page. Error details: {}", e.getMessage(), e);

        }
        // Reached both when the checks pass and after the catch, so a failed check still produces
        // a rendered page that carries requestError.
        response.setContentType("text/html;charset=utf-8");
        templateRenderer.render(CONTACTUS_FILE_PATH, buildContext(request, response, requestError), response.getWriter());
    }

    /**
     * Passes the instance errorMessage field, so the result reflects whatever value that shared
     * field holds at the time of the call.
     */
    public HashMap<String, Object> initializeConfig(HttpServletRequest request, HttpServletResponse response) {
        return buildContext(request, response, errorMessage);
    }

    private HashMap<String, Object> buildContext(HttpServletRequest request, HttpServletResponse response, String error) {
        // successMessage always comes from the instance field, and only the error message depends
        // on the caller. The keys added below replace any entries of the same name in the
        // defaults.
        HashMap<String, Object> context = pluginConfigHandler.initializeDefaultConfig(request, response, successMessage, error);
        context.put("crowdBaseUrl", pluginSettingsService.getSpBaseUrl());
        context.put("licenseExpireDate", pluginSettingsService.getLicenseExpireDate());
        return context;
    }
}
