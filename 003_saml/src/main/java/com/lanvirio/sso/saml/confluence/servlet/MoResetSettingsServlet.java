/*
 * Handles a POST that wipes the plugin's stored configuration. With no valid license it returns at
 * once and writes no response. Otherwise it requires a logged-in member of
 * confluence-administrators and a valid atl_token XSRF token. It then stops all schedulers, clears
 * the settings and marks them as reset. Whether the clear happened, was refused or failed, the
 * user is always redirected to the configure page.
 */
package com.lanvirio.sso.saml.confluence.servlet;

import com.atlassian.confluence.status.service.SystemInformationService;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ConfluenceImport;
import com.atlassian.xwork.SimpleXsrfTokenGenerator;
import com.lanvirio.sso.saml.confluence.MoPluginHandler;
import com.lanvirio.sso.saml.confluence.MoSAMLSettings;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class MoResetSettingsServlet extends HttpServlet {
    private static Logger LOGGER = LoggerFactory.getLogger(MoResetSettingsServlet.class);
    private MoSAMLSettings settings;
    @ConfluenceImport
    private UserAccessor userAccessor;
    @ConfluenceImport
    private SystemInformationService systemInformationService;

    @Autowired
    public MoResetSettingsServlet(MoSAMLSettings settings, UserAccessor userAccessor, SystemInformationService systemInformationService) {
        this.settings = settings;
        this.userAccessor = userAccessor;
        this.systemInformationService = systemInformationService;
    }

    public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        if(!settings.isLicenseValid()) {
            LOGGER.error("No valid license found");
            return;
        }
        try {
            LOGGER.debug("Reset plugin settings servlet called");
            ConfluenceUser confluenceUser = null;

            //fetching confluence version
            String versionStr = systemInformationService.getConfluenceInfo().getVersion().substring(0, 3);
            // The version is only parsed and logged; nothing below depends on it.
            Double confluenceVersion = Double.valueOf(Double.parseDouble(versionStr));
            LOGGER.debug("Confluence version : " + versionStr);


            confluenceUser = AuthenticatedUserThreadLocal.get();

            //check admin permission to clear metadata
            Boolean isAdmin = false;
            if (confluenceUser != null) {
                LOGGER.debug("MoResetSettingsServlet logged in Confluence user= " + confluenceUser.getName());
                // Admin rights here mean membership of the confluence-administrators group; any
                // other group grants nothing.
                isAdmin = userAccessor.hasMembership("confluence-administrators", confluenceUser.getName());
            }
            LOGGER.debug("MoResetSettingsServlet confluence user has admin permission  = " + isAdmin);
            // The conditions short-circuit, so the XSRF token is only validated for a logged-in
            // administrator. A failed check does nothing and still ends in the redirect.
            if (confluenceUser != null && isAdmin
                    && new SimpleXsrfTokenGenerator().validateToken(request, request.getParameter("atl_token"))) {
                LOGGER.debug("clearing plugin settings");
                // Schedulers are stopped first, then the settings are cleared. The reset flag is
                // written after the clear.
                MoPluginHandler.stopAllSchedulers();
                settings.clearPluginSettings();
                settings.setResetSettings(Boolean.TRUE);
                LOGGER.debug("Plugin setting is clear. Redirecting to the Configure SP tab");
            }

        } catch (Exception e) {
            // Errors are only logged; the redirect below still runs.
            LOGGER.error("An error occurred while clearing plugin settings ", e);
        }


        response.sendRedirect(settings.getConfigureActionUrl());
    }

    public MoSAMLSettings getSettings() {
        return settings;
    }

    public void setSettings(MoSAMLSettings settings) {
        this.settings = settings;
    }

    public UserAccessor getUserAccessor() {
        return userAccessor;
    }

    public void setUserAccessor(UserAccessor userAccessor) {
        this.userAccessor = userAccessor;
    }

    public SystemInformationService getSystemInformationService() {
        return systemInformationService;
    }

    public void setSystemInformationService(SystemInformationService systemInformationService) {
        this.systemInformationService = systemInformationService;
    }
}
