/*
 * Handles an admin GET that deletes one identity provider configuration, named by the idpID
 * request parameter. When the id is in the stored IdP map, the servlet removes its settings and
 * then unschedules that provider's metadata refresh job. It then redirects to the IdP list page
 * with operation=delete and a status of success, missing or empty.
 */
package com.lanvirio.sso.saml.servlet;

import com.atlassian.annotations.security.AdminOnly;
import com.lanvirio.sso.saml.scheduler.MetadataRefreshScheduler;
import com.lanvirio.sso.saml.service.PluginSettingsService;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import lombok.NoArgsConstructor;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@NoArgsConstructor
@AdminOnly
public class DeleteIdpServlet extends HttpServlet
{

    private static final Logger log = LoggerFactory.getLogger(DeleteIdpServlet.class);

    private PluginSettingsService pluginSettingsService;

    private ArrayList<String> idpList;
    private HashMap<String, String> idpMap;

    private Boolean useDomainMapping;
    private List<String> domainsList;
    private MetadataRefreshScheduler metadataRefreshService;


    /**
     * Constructor used when the two services are injected; the Lombok no-arg constructor leaves
     * both services null.
     */
    public DeleteIdpServlet(PluginSettingsService settings, MetadataRefreshScheduler metadataRefreshService)
    {
        this.pluginSettingsService = settings;
        this.metadataRefreshService = metadataRefreshService;
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        log.debug("MoDeleteIdpServlet : execute called");
        try {
            String idpID = request.getParameter("idpID");
            String status = "";
            if (StringUtils.isNotBlank(idpID)) {
                HashMap<String,String> idpMap = pluginSettingsService.getIdpMap();
                // Checks against the currently stored map, so an unknown id gets status "missing"
                // and neither settings nor scheduler are touched.
                if(idpMap != null && idpMap.containsKey(idpID)) {

                  // Settings are removed before the refresh job is unscheduled, so if unscheduling
                  // throws, the IdP is already gone but no redirect is sent.
                  pluginSettingsService.removeIdp(idpID);
                    metadataRefreshService.unscheduleJob(idpID);
                  status = "success";

                }
                else {
                    status = "missing";
                }
            } else {
                status = "empty";
            }
            // For example, a request with no idpID parameter redirects to
            // .../listidp?operation=delete&status=empty.
            response.sendRedirect(pluginSettingsService.getSpBaseUrl() + "/plugins/servlet/crowd-saml/config/listidp?operation=delete&status=" + status);
        } catch (Exception e) {
            log.error("An error occurred while deleting IDP configuration", e);
        }
    }
}
