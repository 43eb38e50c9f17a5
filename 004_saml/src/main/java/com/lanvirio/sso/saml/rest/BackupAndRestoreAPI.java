/*
 * Guards configuration export and import behind a system-admin check, handing the work to
 * MoDownloadPluginConfigurationServlet and ImportExportAction. Both handlers answer 401 and stop
 * when the check fails, and turn any exception into a 500 carrying its message. After an import,
 * the outcome is taken from pluginSettingsService's SP configuration status, so that read must
 * follow the upload call.
 */
package com.lanvirio.sso.saml.rest;

import static jakarta.servlet.http.HttpServletResponse.SC_BAD_REQUEST;
import static jakarta.servlet.http.HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
import static jakarta.servlet.http.HttpServletResponse.SC_UNAUTHORIZED;

import com.atlassian.annotations.security.AdminOnly;
import com.lanvirio.sso.saml.configuration.ImportExportAction;
import com.lanvirio.sso.saml.handler.MoPluginConfigurationsHandler;
import com.lanvirio.sso.saml.handler.PluginConfigHandler;
import com.lanvirio.sso.saml.service.PluginSettingsService;
import com.lanvirio.sso.saml.service.PluginUserService;
import com.lanvirio.sso.saml.servlet.MoDownloadPluginConfigurationServlet;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import lombok.RequiredArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Servlet for downloading (GET, the export of downloadconfig) and updating (POST, the import of the
 * import/export page) the plugin configuration. Lombok builds the constructor that takes the services.
 */
@RequiredArgsConstructor
public class BackupAndRestoreAPI extends HttpServlet {

    private static final Logger log = LoggerFactory.getLogger(BackupAndRestoreAPI.class);

    /**
     * Decides whether the caller is a system admin; both handlers ask it before doing any work.
     */
    private final PluginUserService pluginUserService;
    private final PluginSettingsService pluginSettingsService;
    /**
     * Passed with the settings service into ImportExportAction.handleUpload on import; the export
     * uses only the configurations handler below.
     */
    private final PluginConfigHandler pluginConfigHandler;
    private final MoPluginConfigurationsHandler moPluginConfigurationsHandler;

    @AdminOnly
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        log.debug("Downloading Plugin Configuration");

        try {
            // The explicit check runs in addition to @AdminOnly; on failure the 401 is sent and
            // return keeps the export from running.
            if (!pluginUserService.isSystemAdminAuthenticated(request)) {
                response.sendError(SC_UNAUTHORIZED, "Unauthorized access");
                return;
            }
            MoDownloadPluginConfigurationServlet.sendConfigurations(response, moPluginConfigurationsHandler);
        } catch (Exception e) {
            // Any failure during the check or the export becomes a 500 that carries the exception message.
            log.error("Error downloading Plugin Configuration", e);
            response.sendError(SC_INTERNAL_SERVER_ERROR, e.getMessage());
        }
    }

    @AdminOnly
    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        log.debug("Updating Plugin Configuration");

        try {
            if (!pluginUserService.isSystemAdminAuthenticated(request)) {
                response.sendError(SC_UNAUTHORIZED, "Unauthorized access");
                return;
            }
            // The body is {"Content": <Base64 of an exported file>}; a failed import answers 400 with its status.
            ImportExportAction.handleUpload(request, pluginSettingsService, pluginConfigHandler);
            // 'success' is compared exactly and case-sensitively with the literal first, so a null
            // status also counts as a failure; on success nothing is written and the container's
            // default 200 stands.
            if (!"success".equals(pluginSettingsService.getSpConfigurationStatus())) {
                // The status is read a second time here to become the 400 message.
                response.sendError(SC_BAD_REQUEST, pluginSettingsService.getSpConfigurationStatus());
            }
        } catch (Exception e) {
            log.error("Error Updating Plugin Configuration", e);
            response.sendError(SC_INTERNAL_SERVER_ERROR, e.getMessage());
        }
    }
}
