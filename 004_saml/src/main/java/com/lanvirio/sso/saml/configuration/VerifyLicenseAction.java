/*
 * Serves the license-key page for system admins. GET first passes an expired trial to the config
 * handler for account removal. It then sends registered customers with a valid license to
 * sp-config and shows the key form to registered customers without one. Unregistered users go to
 * customer-login. POST, when the form is flagged as submitted, checks the entered key through the
 * config handler. It then either redirects to sp-config or re-renders the form with an i18n key
 * placed in errorMessage, which initializeConfig passes to the template.
 */
package com.lanvirio.sso.saml.configuration;

import com.atlassian.annotations.security.AdminOnly;
import com.atlassian.crowd.util.I18nHelper;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.sal.api.user.UserRole;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.lanvirio.sso.saml.exception.PluginException;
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
import java.util.HashMap;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RequiredArgsConstructor
public class VerifyLicenseAction extends HttpServlet {

    private static final Logger log = LoggerFactory.getLogger(VerifyLicenseAction.class);
    private final UserManager userManager;
    private final PluginLicenseService pluginLicenseService;
    private final TemplateRenderer templateRenderer;

    private final LoginUriProvider loginUriProvider;

    private final PluginConfigService pluginConfigService;

    private final PluginConfigHandler pluginConfigHandler;

    private final ApplicationServices applicationServices;

    private final PluginSettingsService pluginSettingsService;

    private final I18nHelper i18nHelper;

    private final String VERIFY_LICENSE_FILE_PATH = "/templates/verifylicense.vm";

    /**
     * Only POST sets errorMessage, and no method here clears it, so a key set by one request is
     * still in the field when a later request renders the page.
     */
    public String successMessage = "";
    public String errorMessage = "";


    @AdminOnly
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        log.info("Crowd SSO Configuration. Customer Login Action: GET");
        UserProfile userProfile = userManager.getRemoteUser();
        try {
            if (!applicationServices.isSystemAdmin()) {
                log.warn("User is not logged in or does not have System Admin permission, redirecting to login page");
                response.sendRedirect(loginUriProvider.getLoginUriForRole(HttpUtils.getUri(request), UserRole.ADMIN).toASCIIString());
                return;
            }
            // All three conditions must hold. This runs before the registration check, so that
            // check sees whatever state the handler call leaves.
            if (pluginSettingsService.getTrialActivated() && pluginLicenseService.isTrialLicense() && pluginLicenseService.isLicenseExpired()) {
                pluginConfigHandler.deactivateAndRemoveCustomerAccount();
            }
            if (pluginLicenseService.isCustomerRegistered()) {
                if (pluginLicenseService.isValidLicense()) {
                    log.info("Valid license found, redirecting user: {} to plugin configuration", userProfile.getUsername());
                    response.sendRedirect(pluginSettingsService.getBaseUrl().concat("/plugins/servlet/crowd-saml/config/sp-config"));
                } else {
                    log.warn("Invalid license, redirecting user {} to license configuration", userProfile.getUsername());
                    response.setContentType("text/html;charset=utf-8");
                    // A registered customer without a valid license stays on this page to enter a
                    // key instead of being redirected.
                    templateRenderer.render(VERIFY_LICENSE_FILE_PATH, initializeConfig(request,response), response.getWriter());
                }
                return;
            }
            log.warn("Customer is not registered ");
            // Reached only when no customer is registered; registered customers return inside the
            // branch above.
            response.sendRedirect(pluginSettingsService.getBaseUrl().concat("/plugins/servlet/crowd-saml/config/customer-login"));
        } catch (Exception e) {
            String errorMessage = "An error occurred while initializing the customer login page";
            log.error(errorMessage, e);
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, errorMessage);
        }
    }

    @AdminOnly
    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        log.info("Crowd SSO Configuration. Customer Login Action: POST");
        UserProfile userProfile = userManager.getRemoteUser();
        try {
            if (!applicationServices.isSystemAdmin()) {
                log.warn("User is not logged in or does not have System Admin permission, redirecting to login page");
                response.sendRedirect(loginUriProvider.getLoginUriForRole(HttpUtils.getUri(request), UserRole.ADMIN).toASCIIString());
                return;
            }
            // A second admin test, on the SAL profile. If it fails after the applicationServices
            // check passed, the user is still sent to the admin login below.
            if (userProfile != null && userManager.isSystemAdmin(userProfile.getUserKey())) {
                // Without submitted=true, for example when the parameter is missing, POST just
                // renders the form without checking any key.
                if (Boolean.parseBoolean(request.getParameter("submitted"))) {
                    log.debug("verify license action submitted");

                    String key = request.getParameter("key");

                    log.debug("license key received");

                    // A blank key (empty or only whitespace) is rejected before the handler is
                    // called, so verifyLicense always receives non-blank text.
                    if (StringUtils.isBlank(key)) {
                        // The field holds the message key itself; the template translates it.
                        this.errorMessage = "samlsso.error.verify.license.empty";
                        response.setContentType("text/html;charset=utf-8");
                        templateRenderer.render(VERIFY_LICENSE_FILE_PATH, initializeConfig(request,response), response.getWriter());
                        return;
                    }
                    // The handler receives the settings service along with the key. A
                    // PluginException from it is caught below and re-renders the form.
                    Boolean valid = pluginConfigHandler.verifyLicense(pluginSettingsService, key);

                    // valid is unboxed here, so a null result would throw NullPointerException and
                    // end in the 500 branch.
                    if (valid) {
                        response.sendRedirect(pluginSettingsService.getBaseUrl().concat("/plugins/servlet/crowd-saml/config/sp-config"));
                        return;
                    }
                    this.errorMessage = "samlsso.error.verify.license.invalid";
                    response.setContentType("text/html;charset=utf-8");
                    templateRenderer.render(VERIFY_LICENSE_FILE_PATH, initializeConfig(request,response), response.getWriter());
                    return;
                }
                response.setContentType("text/html;charset=utf-8");
                templateRenderer.render(VERIFY_LICENSE_FILE_PATH, initializeConfig(request,response), response.getWriter());
                return;
            }
            log.warn("User is not logged in or does not have System Admin permission, redirecting to login page");
            response.sendRedirect(loginUriProvider.getLoginUriForRole(HttpUtils.getUri(request), UserRole.ADMIN).toASCIIString());
        } catch (PluginException pluginException) {
            log.error("Authentication failed! Invalid customer credentials");
            response.setContentType("text/html;charset=utf-8");
            templateRenderer.render(VERIFY_LICENSE_FILE_PATH, initializeConfig(request,response), response.getWriter());
        } catch (Exception e) {
            String errorMessage = "An error occurred while processing the request";
            log.error(errorMessage, e);
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, errorMessage);
        }
    }

    /**
     * Both messages are passed to initializeDefaultConfig and also put into the map directly, so
     * these two keys hold the fields' values whatever the default context set. The i18n helper is
     * added so the template can translate the message keys.
     */
    public HashMap<String, Object> initializeConfig(HttpServletRequest request, HttpServletResponse response) {
        HashMap<String, Object> context = pluginConfigHandler.initializeDefaultConfig(request,response, successMessage,errorMessage);
        context.put("email", pluginSettingsService.getCustomerEmail());
        context.put("successMessage", successMessage);
        context.put("errorMessage", errorMessage);
        context.put("pluginConfigService", pluginConfigService);
        context.put("pluginLicenseService", pluginLicenseService);
        context.put("i18n", i18nHelper);

        return context;
    }

}
