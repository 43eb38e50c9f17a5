/*
 * Resets all of the plugin's stored settings on a POST. The reset runs only when the current user
 * holds the ADMINISTER global permission and the atl_token parameter passes XSRF validation. It
 * then stops the plugin's schedulers, clears the settings, expires the settings-tab cookies and
 * raises the reset flag. Every request, allowed or refused, ends in a redirect to the IdP list
 * page.
 */
package com.lanvirio.sso.saml.jira.servlet;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.security.xsrf.XsrfTokenGenerator;
import com.atlassian.jira.user.ApplicationUser;
import com.lanvirio.sso.saml.jira.MoPluginHandler;
import com.lanvirio.sso.saml.jira.MoSAMLSettings;
import com.lanvirio.sso.saml.utils.MoHttpUtils;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MoResetSettingsServlet extends HttpServlet
{
    private static Log LOGGER = LogFactory.getLog(MoResetSettingsServlet.class);
    private MoSAMLSettings settings;
    private MoPluginHandler pluginHandler;
    private GlobalPermissionManager globalPermissionManager;

    public MoResetSettingsServlet(MoSAMLSettings settings, GlobalPermissionManager globalPermissionManager, MoPluginHandler pluginHandler)
    {
        this.settings = settings;
        this.globalPermissionManager = globalPermissionManager;
        this.pluginHandler = pluginHandler;
    }

    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException
    {
        LOGGER.info("Reset plugin settings servlet called");
        ApplicationUser currentUser = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
        // Settings are reset only on a POST from the IdP list page's form, which carries its token.
        XsrfTokenGenerator xsrfTokenGenerator = ComponentAccessor.getComponent(XsrfTokenGenerator.class);
        // Both checks must pass; either failure skips the reset silently, with no error status
        // sent.
        if (this.globalPermissionManager.hasPermission(GlobalPermissionKey.ADMINISTER, currentUser)
                && xsrfTokenGenerator.validateToken(request, request.getParameter("atl_token")))
        {
            // Schedulers are stopped before the settings are cleared, and the reset flag is set
            // only after the clear has run.
            this.pluginHandler.stopAllSchedulers();
            this.settings.clearPluginSettings();
            resetSSOSettingsTabCookies(request, response);
            settings.setResetSettings(Boolean.TRUE);
        }
        // A refused request is redirected here too, so the caller gets the same response whether
        // the reset ran or not.
        response.sendRedirect(this.settings.getListIDPUrl());
    }

    /**
     * Clears six cookies by fixed name through MoHttpUtils.clearCookie. A tab cookie named
     * anywhere else is not cleared on reset unless it is added to this list.
     */
    private void resetSSOSettingsTabCookies(HttpServletRequest request, HttpServletResponse response) {
        MoHttpUtils.clearCookie("sign-in-settings", request, response);
        MoHttpUtils.clearCookie("service-desk-sso-settings", request, response);
        MoHttpUtils.clearCookie("custom-login-template", request, response);
        MoHttpUtils.clearCookie("sign-out-settings", request, response);
        MoHttpUtils.clearCookie("sso-error-settings", request, response);
        MoHttpUtils.clearCookie("advanced-sso-settings", request, response);
    }

    public MoSAMLSettings getSettings() {
        return this.settings;
    }

    /**
     * Swaps the settings that later requests read; the plugin handler has no setter and stays as
     * constructed.
     */
    public void setSettings(MoSAMLSettings settings) {
        this.settings = settings;
    }

    public GlobalPermissionManager getGlobalPermissionManager() {
        return this.globalPermissionManager;
    }

    public void setGlobalPermissionManager(GlobalPermissionManager globalPermissionManager) {
        this.globalPermissionManager = globalPermissionManager;
    }
}
