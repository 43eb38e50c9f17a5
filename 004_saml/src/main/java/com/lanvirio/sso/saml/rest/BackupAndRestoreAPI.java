package com.lanvirio.sso.saml.rest;

import static jakarta.servlet.http.HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
import static jakarta.servlet.http.HttpServletResponse.SC_UNAUTHORIZED;

import com.atlassian.annotations.security.AdminOnly;
import com.lanvirio.sso.saml.service.PluginUserService;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import lombok.RequiredArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Servlet for downloading (GET) and updating (POST) the plugin configuration. Lombok builds the
 * constructor that takes the user service.
 */
@RequiredArgsConstructor
public class BackupAndRestoreAPI extends HttpServlet {

    private static final Logger log = LoggerFactory.getLogger(BackupAndRestoreAPI.class);

    private final PluginUserService pluginUserService;

    @AdminOnly
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        log.debug("Downloading Plugin Configuration");

        try {
            // This runs in code as well as through @AdminOnly. Only a system administrator passes;
            // any other caller gets 401 and nothing more runs.
            if (!pluginUserService.isSystemAdminAuthenticated(request)) {
                response.sendError(SC_UNAUTHORIZED, "Unauthorized access");
                return;
            }
        } catch (Exception e) {
            // Any failure during the check becomes a 500 that carries the exception message.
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
        } catch (Exception e) {
            log.error("Error Updating Plugin Configuration", e);
            response.sendError(SC_INTERNAL_SERVER_ERROR, e.getMessage());
        }
    }
}
