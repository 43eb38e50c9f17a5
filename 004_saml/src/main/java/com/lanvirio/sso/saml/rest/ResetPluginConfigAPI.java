/*
 * Resets the plugin configuration on a POST, which must pass a system-admin check, a licence check
 * and a form-token check, in that order, before the metadata refresh schedulers are stopped and
 * stored settings are cleared. The first failing check returns an error at once, and a successful
 * reset writes no body, so the client receives the container's default 200 with an empty response.
 */
package com.lanvirio.sso.saml.rest;

import com.atlassian.annotations.security.AdminOnly;
import com.lanvirio.sso.saml.handler.PluginConfigHandler;
import com.lanvirio.sso.saml.service.PluginLicenseService;
import com.lanvirio.sso.saml.service.PluginSettingsService;
import com.lanvirio.sso.saml.service.PluginUserService;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import lombok.AllArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lombok generates one constructor taking the four collaborators in field declaration order.
 */
@AllArgsConstructor
public class ResetPluginConfigAPI extends HttpServlet {

    private static final Logger log = LoggerFactory.getLogger(ResetPluginConfigAPI.class);

    private final PluginUserService pluginUserService;
    private final PluginLicenseService pluginLicenseService;
    private final PluginConfigHandler pluginConfigHandler;
    private final PluginSettingsService pluginSettingsService;

    @AdminOnly
    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        log.debug("Resting Plugin Configuration");

        try {
            // The checks run in order and the first failure wins: a non-admin gets 401 even when
            // the licence or form token is also invalid.
            if (!pluginUserService.isSystemAdminAuthenticated(request)) {
                log.warn("User is not a system admin");
                // Return 401 if the user is not an admin
                response.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Unauthorized access");
                return;
            } else if (!pluginLicenseService.isValidLicense()) {
                log.warn("Invalid Crowd SAML plugin license");
                response.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Unauthorized access. Invalid License");
                return;
            } else if (!pluginConfigHandler.isValidXsrfToken(request, response)) {
                log.warn("Reset request without a valid form token");
                response.sendError(HttpServletResponse.SC_FORBIDDEN, "Invalid form token");
                return;
            }
            // Stops the metadata refresh jobs, then clears every setting but the customer and licence state.
            pluginConfigHandler.stopAllSchedulers();
            pluginSettingsService.clearOldConfiguration();
            pluginSettingsService.clearPluginSettings();
        } catch (Exception e) {
            // A failure after the schedulers are stopped leaves them stopped and the settings
            // possibly only partly cleared; the client gets 500 with the exception message.
            log.error("An error occurred while resetting plugin configuration : ", e);
            response.setContentType("application/json");
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
        }
    }
}
