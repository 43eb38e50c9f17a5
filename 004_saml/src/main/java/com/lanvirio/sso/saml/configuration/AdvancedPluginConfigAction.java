/*
 * Serves the advanced-settings admin page and manages the plugin's secret key. GET and POST both
 * require system-admin rights and a valid license, redirecting otherwise, and then render the
 * template with the context from initializeConfig. That context starts from PluginConfigHandler's
 * defaults, and building it can rotate the key. A flagged submission with a valid form token
 * stores a new random key, and an empty stored key is replaced on first view, so the page shows
 * the key just stored.
 */
package com.lanvirio.sso.saml.configuration;

import com.atlassian.annotations.security.AdminOnly;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.user.UserRole;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.lanvirio.sso.saml.handler.PluginConfigHandler;
import com.lanvirio.sso.saml.service.ApplicationServices;
import com.lanvirio.sso.saml.service.PluginConfigService;
import com.lanvirio.sso.saml.service.PluginLicenseService;
import com.lanvirio.sso.saml.service.PluginSettingsService;
import com.lanvirio.sso.saml.utils.HttpUtils;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.HashMap;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.RandomStringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Admin page for advanced settings. GET and POST run the same checks and render the same page. A
 * submission posted with the page's form token takes effect through request parameters read in
 * initializeConfig.
 */
@RequiredArgsConstructor
public class AdvancedPluginConfigAction extends HttpServlet {


    private static final Logger log = LoggerFactory.getLogger(AdvancedPluginConfigAction.class);
    private static final String CONFIG_FILE_PATH = "/templates/advanced-configuration.vm";
    private final TemplateRenderer templateRenderer;
    private final PluginLicenseService pluginLicenseService;
    private final PluginConfigService pluginConfigService;
    private final PluginConfigHandler pluginConfigHandler;
    private final ApplicationServices applicationServices;
    private final PluginSettingsService pluginSettingsService;
    private final LoginUriProvider loginUriProvider;
    public String secretCode = "";
    /**
     * Only the initial empty values are read in this class: both messages go to the default
     * context and again directly into the template.
     */
    public String successMessage = "";
    public String errorMessage = "";

    @AdminOnly
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        log.info("Crowd SSO Configuration. Advanced Configurations: GET");

        // Only the admin and license checks sit inside the try. Unlike in AccountDetailsAction, a
        // failure while rendering is not turned into a 500 with a message here; it propagates out
        // of doGet.
        try {
            if (!applicationServices.isSystemAdmin()) {
                log.warn("User is not logged in or does not have System Admin permission, redirecting to login page");
                response.sendRedirect(loginUriProvider.getLoginUriForRole(HttpUtils.getUri(request), UserRole.ADMIN)
                        .toASCIIString());
                return;
            }
            if (!pluginLicenseService.isValidLicense()) {
                log.warn("Customer is not registered or license is invalid, Redirecting user : {} for registration and license activation "
                );
                response.sendRedirect(pluginSettingsService.getBaseUrl().concat("/plugins/servlet/crowd-saml/config/customer-login"));
                return;
            }
        } catch (Exception e) {
            // Kept local so later renders of this page do not show the same message.
            String error = "An error occurred while initializing the advance configuration page";
            log.error("Failed to render the Advanced Configurations page. Error details: {}", e.getMessage(), e);
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, error);
            return;
        }
        response.setContentType("text/html;charset=utf-8");
        templateRenderer.render(CONFIG_FILE_PATH, initializeConfig(request, response), response.getWriter());
    }

    @AdminOnly
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        log.info("Crowd SSO Configuration. Advanced Configurations: POST");


        // Same gate as doGet. The form token is not checked here but inside initializeConfig, so a
        // POST without configSubmitted or with a bad token simply re-renders the page.
        try {
            if (!applicationServices.isSystemAdmin()) {
                log.warn("User is not logged in or does not have System Admin permission, redirecting to login page");
                response.sendRedirect(loginUriProvider.getLoginUriForRole(HttpUtils.getUri(request), UserRole.ADMIN)
                        .toASCIIString());
                return;
            }
            if (!pluginLicenseService.isValidLicense()) {
                log.warn("Customer is not registered or license is invalid, Redirecting user : {} for registration and license activation "
                );
                response.sendRedirect(pluginSettingsService.getBaseUrl().concat("/plugins/servlet/crowd-saml/config/customer-login"));
                return;
            }
        } catch (Exception e) {
            String error = "An error occurred while initializing the advance configuration page";
            log.error("Failed to render the Advanced Configurations page. Error details: {}", e.getMessage(), e);
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, error);
            return;
        }
        response.setContentType("text/html;charset=utf-8");
        templateRenderer.render(CONFIG_FILE_PATH, initializeConfig(request, response), response.getWriter());
    }

    public HashMap<String, Object> initializeConfig(HttpServletRequest request, HttpServletResponse response) {
        // Built fresh for each request from the handler's defaults; the puts below add entries or
        // replace same-named ones.
        HashMap<String, Object> context = pluginConfigHandler.initializeDefaultConfig(request, response, successMessage, errorMessage);

        // A configuration posted with the page's form token rotates the secret key
        if (BooleanUtils.toBoolean(request.getParameter("configSubmitted")) && pluginConfigHandler.isValidXsrfToken(request, response)) {
            // The returned string is discarded; the call is made for its side effect of storing
            // the key, which the read in the next statement picks up.
            generateRandomAlphaNumericKey(16);
        }
        // With no stored key, getSecretKey returns "", so a fresh 16-character key is generated,
        // stored and shown. With a stored key, that key is shown and nothing changes.
        context.put("secretKey",
                pluginSettingsService.getSecretKey().isEmpty() ? generateRandomAlphaNumericKey(16) :
                        pluginSettingsService.getSecretKey());
        context.put("successMessage", successMessage);
        context.put("errorMessage", errorMessage);
        // The services themselves go into the context so the template can call their methods while
        // rendering.
        context.put("pluginConfigService", pluginConfigService);
        context.put("pluginLicenseService", pluginLicenseService);
        context.put("licenseType", pluginSettingsService.getLicenseType());
        context.put("licenseExpireDate", pluginSettingsService.getLicenseExpireDate());
        context.put("isNoOfUserExceed", pluginSettingsService.isNoOfUserExceed());
        context.put("timeDelay", pluginSettingsService.getTimeDelay());

        return context;
    }

    /**
     * Despite its name, bytes is the number of characters. With start and end both zero and
     * letters and numbers true, RandomStringUtils draws from ASCII letters and digits, using
     * SecureRandom as the source. Each call overwrites the stored secret key before returning.
     */
    public String generateRandomAlphaNumericKey(int bytes) {
        String randomString = RandomStringUtils.random(bytes, 0, 0, true, true, null, new SecureRandom());
        pluginSettingsService.setSecretKey(randomString);
        return randomString;
    }
}
