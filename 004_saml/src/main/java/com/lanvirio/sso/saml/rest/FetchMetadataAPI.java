/*
 * Serves the plugin's generated SAML metadata as text/xml to an admin-annotated GET, logging any
 * failure and answering it with 500 and the exception message.
 */
package com.lanvirio.sso.saml.rest;

import static jakarta.servlet.http.HttpServletResponse.SC_INTERNAL_SERVER_ERROR;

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
 * Lombok's constructor takes both final services in field order: license service, then metadata
 * service.
 */
@RequiredArgsConstructor
public class FetchMetadataAPI extends HttpServlet {

    private static final Logger log = LoggerFactory.getLogger(FetchMetadataAPI.class);

    private final PluginLicenseService pluginLicenseService;
    private final PluginMetadataService pluginMetadataService;

    @AdminOnly
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        log.debug("Fetch metadata servlet doGet() called");

        try {
            String pluginMetadata = pluginMetadataService.generatePluginMetadata();
            response.setContentType("text/xml");
            // The metadata string is encoded with the JVM default charset; on success the response
            // keeps the container's default 200 status.
            response.getOutputStream().write(pluginMetadata.getBytes());

        } catch (Exception e) {
            log.error("An error occured while generating the metadata.", e);
            response.setContentType("application/json");
            // The exception's message becomes the error text sent with the 500.
            response.sendError(SC_INTERNAL_SERVER_ERROR, e.getMessage());
        }
    }
}
