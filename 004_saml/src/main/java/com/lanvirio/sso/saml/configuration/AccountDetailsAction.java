/*
 * Serves the admin account-details page. Each request first checks that the caller is a system
 * administrator, then uses stored license state to decide whether to redirect to registration or
 * license verification. Otherwise it renders the account template with a context built by
 * PluginConfigHandler plus the SP base URL and license expiry. POST also handles re-registration
 * and an on-demand license check. A MoPluginException from any of its steps drops the customer
 * account and sends the admin back to the customer login page.
 */
package com.lanvirio.sso.saml.configuration;

import com.atlassian.annotations.security.AdminOnly;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.user.UserRole;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.lanvirio.sso.saml.MoPluginException;
import com.lanvirio.sso.saml.handler.PluginConfigHandler;
import com.lanvirio.sso.saml.service.ApplicationServices;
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

import org.apache.commons.lang3.BooleanUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lombok generates a constructor over the final fields only, so the two message fields keep their
 * initial values.
 */
@RequiredArgsConstructor
public class AccountDetailsAction extends HttpServlet {

    private static final Logger log = LoggerFactory.getLogger(AccountDetailsAction.class);
    private static final String ACCOUNT_DETAILS_VM_PATH = "/templates/account.vm";
    private final TemplateRenderer templateRenderer;
    private final PluginSettingsService pluginSettingsService;
    private final PluginConfigHandler pluginConfigHandler;
    private final PluginLicenseService pluginLicenseService;
    private final ApplicationServices applicationServices;
    private final LoginUriProvider loginUriProvider;
    /**
     * Never reassigned in this class, so initializeDefaultConfig always receives empty success and
     * error messages from here.
     */
    private String successMessage = "";
    private String errorMessage = "";

    @AdminOnly
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

        log.info("Crowd SAML Configuration. Account Details : GET ");

        try {
            // The admin check runs first, so a non-admin is redirected before any license state is
            // read. The redirect goes to the host's admin login URI, built from the current
            // request URI.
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
            // Set before getWriter is called, so the writer encodes the page as UTF-8.
            response.setContentType("text/html;charset=utf-8");
            templateRenderer.render(ACCOUNT_DETAILS_VM_PATH,
                    initializeAccountDetailsConfig(request, response), response.getWriter());
            return;
        } catch (Exception e) {
            String errorMessage = "An error occurred while initializing the customer login page";
            log.error(errorMessage, e);
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, errorMessage);
            return;
        }

    }

    @AdminOnly
    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        try {
            if (!applicationServices.isSystemAdmin()) {
                log.warn("User is not logged in or does not have System Admin permission, redirecting to login page");
                response.sendRedirect(loginUriProvider.getLoginUriForRole(HttpUtils.getUri(request), UserRole.ADMIN)
                        .toASCIIString());
                return;
            }
            // BooleanUtils.toBoolean accepts values such as "true", "yes" or "on" in any case and
            // treats a missing parameter as false. This test comes before the license test, so
            // re-registration works even when the license is unverified or expired.
            if (BooleanUtils.toBoolean(request.getParameter("reregister"))) {
                pluginConfigHandler.deactivateAndRemoveCustomerAccount();
                response.sendRedirect(pluginSettingsService.getBaseUrl().concat("/plugins/servlet/crowd-saml/config/customer-login"));
                return;
            }
            // Reduces to "not verified, or verified but expired". The only combination that falls
            // through to the page is verified=true with expired=false.
            if (!pluginSettingsService.getLicenseVerified() || (pluginSettingsService.getLicenseVerified()
                    && pluginLicenseService.isLicenseExpired())) {
                log.debug("redirecting to verify license file");
                response.sendRedirect(pluginSettingsService.getBaseUrl().concat("/plugins/servlet/crowd-saml/config/verify-license"));
                return;
            }

            // The license check needs both a registered customer and a true checklicense
            // parameter; otherwise the page just re-renders.
            if (pluginLicenseService.isCustomerRegistered()
                    && BooleanUtils.toBoolean(request.getParameter("checklicense"))) {
                log.debug("License check initiated...");
                pluginConfigHandler.getLicencedUsers(pluginSettingsService);
            }

            response.setContentType("text/html;charset=utf-8");
            templateRenderer.render(ACCOUNT_DETAILS_VM_PATH, initializeAccountDetailsConfig(request, response), response.getWriter());
        } catch (MoPluginException ex) {
            pluginConfigHandler.deactivateAndRemoveCustomerAccount();
            response.sendRedirect(pluginSettingsService.getBaseUrl().concat("/plugins/servlet/crowd-saml/config/customer-login"));
        } catch (Exception e) {
            log.error("An error occurred while while verifying license against registered account ", e);

            response.setContentType("text/html;charset=utf-8");
            templateRenderer.render(ACCOUNT_DETAILS_VM_PATH, initializeAccountDetailsConfig(request, response), response.getWriter());
        }
    }

    /**
     * Starts from PluginConfigHandler's default context and adds two entries, which replace any
     * same-named keys already in that map.
     */
    private HashMap<String, Object> initializeAccountDetailsConfig(HttpServletRequest request, HttpServletResponse response) {
        HashMap<String, Object> context = pluginConfigHandler.initializeDefaultConfig(request, response, successMessage, errorMessage);
        context.put("crowdBaseUrl", pluginSettingsService.getSpBaseUrl());
        context.put("licenseExpireDate", pluginSettingsService.getLicenseExpireDate());
        log.debug(context.toString());
        return context;
    }
}
