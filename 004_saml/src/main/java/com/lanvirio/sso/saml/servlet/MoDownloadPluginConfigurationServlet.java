/*
 * Lets a system administrator download the plug-in's configuration as a JSON file, and answers 403
 * to anyone else. The permission check lives in doGet. The static sendConfigurations only writes
 * the headers and the body, so other callers can reuse it.
 */
package com.lanvirio.sso.saml.servlet;

import com.atlassian.sal.api.component.ComponentLocator;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.lanvirio.sso.saml.handler.MoPluginConfigurationsHandler;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/** Sends the plug-in's configuration to a system administrator as a JSON file. */
public class MoDownloadPluginConfigurationServlet extends HttpServlet {

    private final MoPluginConfigurationsHandler moPluginConfigurationsHandler;

    public MoDownloadPluginConfigurationServlet(MoPluginConfigurationsHandler moPluginConfigurationsHandler) {
        this.moPluginConfigurationsHandler = moPluginConfigurationsHandler;
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // UserManager is looked up when each request arrives. An anonymous request yields a null
        // profile, and that check comes first so getUserKey is never called on null.
        UserManager userManager = ComponentLocator.getComponent(UserManager.class);
        UserProfile user = userManager.getRemoteUser();
        if (user == null || !userManager.isSystemAdmin(user.getUserKey())) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN, "You are not authorized to access this content");
            return;
        }
        sendConfigurations(response, moPluginConfigurationsHandler);
    }

    /** The configuration as the JSON file app_configurations.json; the backup API answers with it too. */
    public static void sendConfigurations(HttpServletResponse response, MoPluginConfigurationsHandler moPluginConfigurationsHandler) throws IOException {
        // The attachment disposition makes browsers save the body as a file instead of showing it.
        // sendConfigurations checks no permissions, so every caller must do its own check first.
        response.setHeader("Content-Disposition", "attachment; filename=\"app_configurations.json\"");
        // max-age=0 keeps a cached copy from being reused, so each download reflects the
        // configuration as it is now.
        response.setHeader("Cache-Control", "max-age=0");
        response.setContentType("application/json");
        response.getOutputStream().write(moPluginConfigurationsHandler.generateConfigurationsJson().getBytes(StandardCharsets.UTF_8));
    }
}
