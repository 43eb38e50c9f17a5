/*
 * Handles an administrator's GET request to delete one stored IdP configuration, then redirects
 * back to the IdP list page with a status word. The idpID parameter is checked against the IdP map
 * held in MoSAMLSettings. When it matches, the IdP is removed from settings and its metadata
 * refresh job is unscheduled through MoMetadataRefreshService. Afterwards the shared settings are
 * checked again, and domain mapping is switched off once only one IdP remains.
 */
package com.lanvirio.sso.saml.crowd.servlet;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.lanvirio.sso.saml.crowd.MoSAMLSettings;
import com.lanvirio.sso.saml.crowd.scheduler.MoMetadataRefreshService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.inject.Named;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * MoDeleteIdpServlet provide the delete operation of the IdP configuration
 */
@Named
public class MoDeleteIdpServlet extends HttpServlet {

    private MoSAMLSettings settings;

    private static Log LOGGER = LogFactory.getLog(MoDeleteIdpServlet.class);

    /**
     * Used only by the getter and setter below. doGet reads the IdP map and list from settings
     * instead, through a local variable that shadows idpMap.
     */
    private ArrayList<String> idpList;

    private HashMap<String, String> idpMap;

    private Boolean useDomainMapping;

    private List<String> domainsList;

    private MoMetadataRefreshService moMetadataRefreshService;

    @ComponentImport
    private UserManager userManager;

    @Autowired
    MoDeleteIdpServlet(MoSAMLSettings settings, MoMetadataRefreshService moMetadataRefreshService, UserManager userManager) {
        this.settings = settings;
        this.moMetadataRefreshService = moMetadataRefreshService;
        this.userManager = userManager;
    }

    // This method handle GET Servlet request for MoDeleteIdpServlet
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        LOGGER.debug("MoDeleteIdpServlet : execute called");
        String status;
        try {
            // A caller who is not logged in, or whose user key is not an administrator, gets a 401
            // and nothing is changed.
            UserProfile user = userManager.getRemoteUser();
            if (user == null || !userManager.isAdmin(user.getUserKey())) {
                response.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Unauthorized access");
                return;
            }
            // The result is one of three status words. It is success when the id was found and
            // removed, missing when the map is null or lacks the id, and empty when the parameter
            // is blank or absent.
            String idpID = request.getParameter("idpID");
            if (StringUtils.isNotBlank(idpID)) {
                HashMap<String, String> idpMap = settings.getIdpMap();
                if (idpMap != null && idpMap.containsKey(idpID)) {
                    // The stored IdP is removed first, then its scheduled metadata refresh is
                    // cancelled under the same id.
                    settings.removeIdp(idpID);
                    moMetadataRefreshService.unschedule(idpID);
                    status = "success";
                } else {
                    status = "missing";
                }
            } else {
                status = "empty";
            }

            // This runs for every status, not only success. For example, deleting one of two IdPs
            // leaves a list of size 1, so domain mapping is turned off.
            if (settings.getIdPList().size() == 1) {
                settings.setUseDomainMapping(false);
            }

            response.sendRedirect(
                    this.settings.getSpBaseUrl() + "/console/secure/plugins/crowd-sso-listidpconfig/listidp.action?operation=delete&status=" + status);

        } catch (Exception e) {
            // Any exception, including one from the admin check or the redirect, is only logged,
            // and no redirect or error is sent in that case.
            LOGGER.error("An error occurred while deleting IDP configuration", e);
        }
    }

    public MoSAMLSettings getSettings() {
        return settings;
    }

    public void setSettings(MoSAMLSettings settings) {
        this.settings = settings;
    }

    public void setMoMetadataRefreshService(MoMetadataRefreshService moMetadataRefreshService) {
        this.moMetadataRefreshService = moMetadataRefreshService;
    }

    public MoMetadataRefreshService getMoMetadataRefreshService() {
        return moMetadataRefreshService;
    }

    public ArrayList<String> getIdpList() {
        return idpList;
    }

    public void setIdpList(ArrayList<String> idpList) {
        this.idpList = idpList;
    }

    public HashMap<String, String> getIdpMap() {
        return idpMap;
    }

    public void setIdpMap(HashMap<String, String> idpMap) {
        this.idpMap = idpMap;
    }

    public Boolean getUseDomainMapping() {
        return useDomainMapping;
    }

    public void setUseDomainMapping(Boolean useDomainMapping) {
        this.useDomainMapping = useDomainMapping;
    }

    public List<String> getDomainsList() {
        return domainsList;
    }

    public void setDomainsList(List<String> domainsList) {
        this.domainsList = domainsList;
    }
}
