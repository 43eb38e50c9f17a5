/*
 * Serves the service-provider settings page: GET renders it, and POST saves either the SP base URL
 * and entity id or the signing and encryption choices before rendering the same page. Both
 * handlers first require a system administrator, redirecting to the role login URI, and then a
 * valid license, redirecting to the customer-login servlet. An exception in those steps sends a
 * 500 error with a fixed message instead of the page. initializeConfig reads every value from
 * pluginSettingsService after any save has run, and unlike the IdP page, no request state is kept
 * in fields.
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
import java.util.HashMap;

import org.apache.commons.lang3.BooleanUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds no per-request values, so its handlers are not synchronized.
 */
public class SAMLSpConfigAction extends HttpServlet {

    private static final Logger log = LoggerFactory.getLogger(SAMLSpConfigAction.class);
    private static final String CONFIG_FILE_PATH = "/templates/configure.vm";

    private final TemplateRenderer templateRenderer;
    private final PluginLicenseService pluginLicenseService;
    private final PluginConfigService pluginConfigService;
    private final PluginSettingsService pluginSettingsService;
    private final PluginConfigHandler pluginConfigHandler;
    private final ApplicationServices applicationServices;
    private final LoginUriProvider loginUriProvider;


    public String secretCode = "";
    /**
     * No shown code changes these from empty; the handlers' error text goes to sendError through a
     * local variable instead.
     */
    public String successMessage = "";
    public String errorMessage = "";

    /**
     * Constructs SAMLSpConfigAction with required dependencies.
     *
     * @param templateRenderer Renderer for velocity templates
     * @param pluginLicenseService Service for license validation
     * @param pluginConfigService Service for configuration management
     * @param pluginSettingsService Service for plugin settings
     * @param pluginConfigHandler Handler for configuration initialization
     */
    public SAMLSpConfigAction(
            TemplateRenderer templateRenderer,
            PluginLicenseService pluginLicenseService,
            PluginConfigService pluginConfigService,
            PluginSettingsService pluginSettingsService,
            PluginConfigHandler pluginConfigHandler, ApplicationServices applicationServices, LoginUriProvider loginUriProvider) {
        this.templateRenderer = templateRenderer;
        this.pluginLicenseService = pluginLicenseService;
        this.pluginConfigService = pluginConfigService;
        this.pluginSettingsService = pluginSettingsService;
        this.pluginConfigHandler = pluginConfigHandler;
        this.applicationServices = applicationServices;
        this.loginUriProvider = loginUriProvider;
    }

    /**
     * Only the permission and license checks are inside the try; an exception while rendering is
     * not caught here.
     */
    @Override
    @AdminOnly
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        log.info("Crowd SSO Configuration. IDP Configurations: GET");


        try{
            // The admin check comes before the license check, and the current request URI is
            // passed as the return address for the login page.
            if(! applicationServices.isSystemAdmin()) {
                log.warn("User is not logged in or does not have System Admin permission, redirecting to login page");
                response.sendRedirect(loginUriProvider.getLoginUriForRole(HttpUtils.getUri(request), UserRole.ADMIN).toASCIIString());
                return;
            }

            // An invalid license redirects to customer-login under the base URL, and the return
            // skips rendering.
            if (!pluginLicenseService.isValidLicense()) {
                log.warn("Customer is not registered or license is invalid, Redirecting user : {} for registration and license activation ");
                response.sendRedirect(pluginSettingsService.getBaseUrl()
                        .concat("/plugins/servlet/crowd-saml/config/customer-login"));
                return;
            }
        }  catch (Exception e) {
            // This local shadows the errorMessage field, so the field stays empty and the text
            // reaches only sendError.
            String errorMessage = "An error occurred while initializing the SP Configuration"; // Store error message
            log.error("Failed to render the SP Configuration page. Error details: {}", e.getMessage(), e);
            // The admin gets a 500 response with this message, not the settings page.
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, errorMessage);
            return;
        }

        // Reached only after both checks pass.
        response.setContentType("text/html;charset=utf-8");
        templateRenderer.render(CONFIG_FILE_PATH, initializeConfig(request, response), response.getWriter());
    }

    /**
     * Handles POST requests for SP configuration.
     * Processes form submissions for adding or updating SP certificates and settings.
     *
     * @throws ServletException if a servlet-specific error occurs
     * @throws IOException if an I/O error occurs
     */
    @Override
    @AdminOnly
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        try {
            if(! applicationServices.isSystemAdmin()) {
                log.warn("User is not logged in or does not have System Admin permission, redirecting to login page");
                response.sendRedirect(loginUriProvider.getLoginUriForRole(HttpUtils.getUri(request), UserRole.ADMIN).toASCIIString());
                return;
            }

            if (!pluginLicenseService.isValidLicense()) {
                log.warn("Customer is not registered or license is invalid, Redirecting user : {} for registration and license activation ");
                response.sendRedirect(pluginSettingsService.getBaseUrl()
                        .concat("/plugins/servlet/crowd-saml/config/customer-login"));
                return;
            }

            // addIdpSubmitted is tested first, so if both flags are set only the SP base URL and
            // entity id are saved; with neither set nothing is saved and the page just re-renders.
            if (BooleanUtils.toBoolean(request.getParameter("addIdpSubmitted"))) {
                log.debug("Saving sp configuration.");
                pluginConfigService.saveSPConfiguration(request.getParameter("spBaseUrl"),
                        request.getParameter("spEntityId"));
            } else if (BooleanUtils.toBoolean(request.getParameter("certificatesSubmitted"))) {
                log.debug("Saving sp metadata configuration.");
                // BooleanUtils.toBoolean accepts values such as true, on or yes in any letter
                // case, so an unchecked, missing checkbox saves false.
                pluginConfigService.saveSPCertificates(BooleanUtils.toBoolean(request.getParameter("signing")),
                        BooleanUtils.toBoolean(request.getParameter("encryption")));
            }
        } catch (Exception e) {
            // Both handlers use the same message and the same 500 response on failure.
            String errorMessage = "An error occurred while initializing the SP Configuration"; // Store error message
            log.error("Failed to render the SP configuration page. Error details: {}", e.getMessage(), e);
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, errorMessage);
            return;
        }

        // Rendered after a successful save or when no form flag matched.
        response.setContentType("text/html;charset=utf-8");
        templateRenderer.render(CONFIG_FILE_PATH, initializeConfig(request, response), response.getWriter());
    }

    /**
     * Initializes configuration data for the SP configuration template.
     * Creates a context with all necessary SP configuration values.
     *
     * @param request HTTP request
     * @param response HTTP response
     * @return HashMap containing configuration data for template
     */
    public HashMap<String, Object> initializeConfig(HttpServletRequest request, HttpServletResponse response)
    {
        // The handler's default map is extended here, and keys put below replace same-named
        // defaults.
        HashMap<String, Object> context = pluginConfigHandler.initializeDefaultConfig(request, response, successMessage, errorMessage);

        // Add SP-specific configuration values
        context.put("successMessage", successMessage);
        context.put("errorMessage", errorMessage);
        context.put("pluginConfigService", pluginConfigService);
        context.put("pluginLicenseService", pluginLicenseService);
        // The SP base URL appears under both spBaseUrl and crowdBaseUrl.
        context.put("spBaseUrl", pluginSettingsService.getSpBaseUrl());
        context.put("spEntityId", pluginSettingsService.getSpEntityId());
        context.put("signing", pluginSettingsService.getSigning());
        context.put("encryption", pluginSettingsService.getEncryption());
        context.put("loginServletUrl", pluginSettingsService.getLoginServletUrl());
        context.put("logoutServletUrl", pluginSettingsService.getLogoutServletUrl());
        context.put("certificateInfo", pluginSettingsService.getCertificateInfo());
        // The IdP guides are exposed under the key getIdpGuides, which the template must use as
        // written.
        context.put("getIdpGuides", pluginSettingsService.getIdpGuides());
        // Whether JCE is installed is checked on every render through the static PluginUtils call.
        context.put("isJCEInstalled", com.lanvirio.sso.saml.utils.PluginUtils.isJCEInstalled());
        context.put("crowdBaseUrl", pluginSettingsService.getSpBaseUrl());
        context.put("licenseType", pluginSettingsService.getLicenseType());
        context.put("licenseExpireDate", pluginSettingsService.getLicenseExpireDate());
        context.put("isNoOfUserExceed", pluginSettingsService.isNoOfUserExceed());


        return context;
    }

}
