/*
 * Serves the plugin's generated SAML metadata as an XML download, but only while the license
 * service reports a valid license. An invalid license is answered with 401 before any metadata is
 * generated; any exception during generation or writing is logged and answered with 500 carrying
 * its message.
 */
package com.lanvirio.sso.saml.rest;

import static jakarta.servlet.http.HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
import static jakarta.servlet.http.HttpServletResponse.SC_UNAUTHORIZED;

import com.atlassian.annotations.security.AdminOnly;
import com.lanvirio.sso.saml.service.PluginLicenseService;
import com.lanvirio.sso.saml.service.PluginMetadataService;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import lombok.RequiredArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * DownloadMetadataAPI: This class is a rest endpoint that will be used so
 * that the IDP admins can download our Crowd's metadata.
 */
@RequiredArgsConstructor
public class DownloadMetadataAPI extends HttpServlet {

    private static final Logger log = LoggerFactory.getLogger(DownloadMetadataAPI.class);

    private final PluginLicenseService pluginLicenseService;
    private final PluginMetadataService pluginMetadataService;

    @AdminOnly
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        log.debug("Downloading Crowd SAML Plugin metadata");

        try {
            // Check license
            if (!pluginLicenseService.isValidLicense()) {
                log.warn("Invalid Crowd SAML plugin license");
                // Returning here means generatePluginMetadata is never called for an unlicensed
                // install.
                response.sendError(SC_UNAUTHORIZED, "Unauthorized access. Invalid License");
                return;
            }

            String pluginMetadata = pluginMetadataService.generatePluginMetadata();
            response.setContentType("text/xml");
            // getBytes() without an argument encodes with the JVM's default charset, and the
            // text/xml content type names none.
            response.getOutputStream().write(pluginMetadata.getBytes());

        } catch (Exception e) {
            log.error("An error occurred while downloading plugin's SAML Metadata ", e);
            // The content type switches to JSON only on the error path, before sendError sends the
            // 500.
            response.setContentType("application/json");
            response.sendError(SC_INTERNAL_SERVER_ERROR, e.getMessage());
        }
    }
}
