/*
 * Resets the plugin on POST for a logged-in administrator whose request carries a matching XSRF
 * token. It first stops all schedulers through MoPluginHandler, then clears the stored
 * configuration in MoSAMLSettings. Every request ends in a redirect to the configure action URL,
 * whether it was accepted, rejected or failed.
 */
package com.lanvirio.sso.saml.crowd.servlet;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.sal.api.xsrf.XsrfTokenAccessor;
import com.lanvirio.sso.saml.crowd.MoPluginHandler;
import com.lanvirio.sso.saml.crowd.MoSAMLSettings;

import java.io.IOException;

import javax.inject.Named;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * This servlet clear the current plugin's values and reset it to their initial configurations.
 */
@Named
public class MoResetSettingsServlet extends HttpServlet {

    private static Log LOGGER = LogFactory.getLog(MoResetSettingsServlet.class);

    private MoSAMLSettings settings;
    private MoPluginHandler pluginHandler;

    @ComponentImport
    private UserManager userManager;

    @ComponentImport
    private XsrfTokenAccessor xsrfTokenAccessor;

    @Autowired
    public MoResetSettingsServlet(MoSAMLSettings settings, MoPluginHandler pluginHandler, UserManager userManager,
            XsrfTokenAccessor xsrfTokenAccessor) {
        this.settings = settings;
        this.pluginHandler = pluginHandler;
        this.userManager = userManager;
        this.xsrfTokenAccessor = xsrfTokenAccessor;
    }

    protected void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        try {
            UserProfile user = userManager.getRemoteUser();
            // The accessor's token must equal the atl_token form parameter. A null token or a
            // missing parameter rejects the request without any message.
            String token = xsrfTokenAccessor.getXsrfToken(request, response, false);
            if (user != null && userManager.isAdmin(user.getUserKey())
                    && token != null && token.equals(request.getParameter("atl_token"))) {
                // Schedulers are stopped first and the configuration cleared second. If stopping
                // throws, the clear is skipped and the configuration is left as it was.
                pluginHandler.stopAllSchedulers();
                settings.clearOldConfiguration();
                LOGGER.debug("Plugin setting is clear. Redirecting to the configure action");
            }
        } catch (Exception e) {
            LOGGER.error("An error occurred while clearing old plugin configuration ", e);
        }
        // The redirect sits outside the try block, so it also runs when the checks fail or
        // clearing throws. A rejected request looks the same to the caller as a successful one.
        response.sendRedirect(settings.getConfigureActionUrl());
    }
}
