/*
 * Struts action that deletes the identity provider named by the "idpid" request parameter, but
 * only after MoSAMLManager confirms an active admin session. It removes the IdP and its
 * redirection rules from MoSAMLSettings. If the default IdP pointed to it, the default is reset to
 * "loginPage", and its metadata refresh job is unscheduled. The outcome is reported only through a
 * redirect to listidp.action carrying the status success, missing or empty.
 */
package com.lanvirio.sso.saml.confluence.servlet;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.core.filters.ServletContextThreadLocal;
import com.lanvirio.sso.saml.confluence.MoSAMLManager;
import com.lanvirio.sso.saml.confluence.MoSAMLSettings;
import com.lanvirio.sso.saml.confluence.scheduler.MoMetadataRefreshService;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.struts2.interceptor.parameter.StrutsParameter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class MoDeleteIdpServlet extends ConfluenceActionSupport {

    private MoSAMLSettings settings;
    private MoMetadataRefreshService moMetadataRefreshService;
    private static Logger LOGGER = LoggerFactory
            .getLogger(MoDeleteIdpServlet.class);
    private MoSAMLManager samlManager;

    @Autowired
    MoDeleteIdpServlet(MoSAMLSettings settings, MoMetadataRefreshService moMetadataRefreshService,MoSAMLManager samlManager) {
        this.settings = settings;
        this.moMetadataRefreshService = moMetadataRefreshService;
        this.samlManager = samlManager;
    }

    @Override
    public String execute() throws Exception {

        LOGGER.debug("MoDeleteIdpServlet : execute called");

        // Without an active admin session nothing is removed and the "invalid" result is returned
        // instead of a redirect.
        if (!samlManager.checkIfAdminSessionActive()) {

            if (!samlManager.checkIfAdminSessionActive()) {
                LOGGER.error("403" + "Admin session not active. This API cannot called without admin privileges.");
                return "invalid";
            }
        }


        final HttpServletRequest request = getCurrentRequest();
        final HttpServletResponse response = ServletContextThreadLocal.getResponse();
        try {

            String status ;
            String idpID = request.getParameter("idpid");

            // A blank or absent idpid yields status "empty" without touching settings.
            if (StringUtils.isNotBlank(idpID)) {
                HashMap<String, String> idpMap = settings.getIdpMap();

                // A null map or an unknown id yields "missing" rather than an exception.
                if (idpMap != null && idpMap.containsKey(idpID)) {

                    settings.removeIdp(idpID);
                    settings.removeRedirectionRulesForIdp(idpID);
                    // Resetting here keeps the default IdP setting from naming an IdP that no
                    // longer exists.
                    if (StringUtils.equals(settings.getDefaultConfluenceIDP(), idpID)) {
                        settings.setDefaultConfluenceIDP("loginPage");
                    }

                    // Stops the scheduled metadata refresh for the removed IdP so no job keeps
                    // running for it.
                    moMetadataRefreshService.unschedule(idpID);
                    status = "success";
                } else {
                    status = "missing";
                }
            } else {
                status = "empty";
            }

            LOGGER.debug("MoDeleteIdpServlet : Before Redirecting to listidp");
            response.sendRedirect("listidp.action?operation=delete&status=" + status);
        } catch (Exception e) {
            LOGGER.error("An error occurred while deleting configured app configuration", e);
        }
        // "input" is returned both after a successful redirect and after a caught exception.
        return "input";
    }

    public MoSAMLSettings getSettings() {
        return settings;
    }

    @StrutsParameter
    public void setSettings(MoSAMLSettings settings) {
        this.settings = settings;
    }

    public void setMoMetadataRefreshService(MoMetadataRefreshService moMetadataRefreshService) {
        this.moMetadataRefreshService = moMetadataRefreshService;
    }
}
