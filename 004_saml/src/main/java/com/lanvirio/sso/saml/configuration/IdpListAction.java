/*
 * Entry page of the IdP configuration screens. After the system administrator and license checks,
 * it routes by how many IdPs are stored. With none it redirects to idp-config to create one, and
 * with exactly one it redirects to idp-config?idpid=<that id>. With two or more it renders
 * listidp.vm with the IdP map and list. The servlet keeps what it reads in instance fields, so
 * these are shared across the requests this instance serves.
 */
package com.lanvirio.sso.saml.configuration;

import com.atlassian.annotations.security.SystemAdminOnly;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.user.UserRole;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.lanvirio.sso.saml.MoPluginException;
import com.lanvirio.sso.saml.handler.PluginConfigHandler;
import com.lanvirio.sso.saml.service.ApplicationServices;
import com.lanvirio.sso.saml.service.PluginLicenseService;
import com.lanvirio.sso.saml.service.PluginSettingsService;
import com.lanvirio.sso.saml.utils.HttpUtils;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IdpListAction extends HttpServlet {
    private static final Logger log = LoggerFactory.getLogger(SAMLIdpConfigAction.class);
    private static final String CONFIG_FILE_PATH = "/templates/listidp.vm";

    private final TemplateRenderer templateRenderer;

    private final PluginSettingsService pluginSettingsService;

    private final PluginConfigHandler pluginConfigHandler;

    private final ApplicationServices applicationServices;


    private final LoginUriProvider loginUriProvider;

    private final PluginLicenseService pluginLicenseService;


    private ArrayList<String> idpList;

    private HashMap<String, String> idpMap;

    private Boolean domainsSubmitted;

    private String[] domains;
    private List<String> domainsList;

    private Boolean useDomainMapping;

    private String crowdBaseUrl;

    private String licenseType;
    private String licenseExpireDate;
    private Boolean isNoOfUserExceed;

    public String successMessage="";
    public String errorMessage="";

    /**
     * Plain constructor injection of the six collaborators; the other fields are not set here.
     */
    public IdpListAction(TemplateRenderer templateRenderer, PluginSettingsService pluginSettingsService,
                                 PluginConfigHandler pluginConfigHandler, ApplicationServices applicationServices, LoginUriProvider loginUriProvider, PluginLicenseService pluginLicenseService) {

        this.templateRenderer=templateRenderer;

        this.pluginSettingsService=pluginSettingsService;

        this.pluginConfigHandler=pluginConfigHandler;

        this.applicationServices =applicationServices;

        this.loginUriProvider=loginUriProvider;

        this.pluginLicenseService=pluginLicenseService;

    }

    @SystemAdminOnly
    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
        try {
            if(!applicationServices.isSystemAdmin()) {
                log.warn( "User is not logged in or does not have System Admin permission, redirecting to login page");
                res.sendRedirect(loginUriProvider.getLoginUriForRole(HttpUtils.getUri(req), UserRole.ADMIN).toASCIIString());
                return;
            }
            if (!pluginLicenseService.isValidLicense()) {
                log.warn( "Customer is not registered or license is invalid, Redirecting user : {} for registration and license activation ");
                res.sendRedirect( pluginSettingsService.getBaseUrl().concat("/plugins/servlet/crowd-saml/config/customer-login"));
                return;
            }

            // Stored in instance fields shared by all requests on this servlet. The size of
            // idpList decides the redirect below, while initializeListIdp reads both values from
            // pluginSettingsService again rather than from these fields.
            this.idpMap = pluginSettingsService.getIdpMap();
            this.idpList = pluginSettingsService.getIdPList();

            // Example: ids [a1] redirect to …/config/idp-config?idpid=a1, an empty list redirects
            // without a query, and [a1, b2] falls through to the list page. These redirects build
            // on getSpBaseUrl, while the license redirect above uses getBaseUrl.
            if (idpList.isEmpty()) {
                res.sendRedirect(pluginSettingsService.getSpBaseUrl() + "/plugins/servlet/crowd-saml/config/idp-config");
                return;
            } else if (idpList.size() == 1) {
                String id = idpList.get(0);
                res.sendRedirect(pluginSettingsService.getSpBaseUrl() + "/plugins/servlet/crowd-saml/config/idp-config?idpid=" + id);
                return;
            }

            String status = req.getParameter("status");
            String operation =req.getParameter("operation");
            if (StringUtils.isNotBlank(operation) && operation.equals("delete")) {
            }else if(!StringUtils.isNotBlank(operation)){
            } else if("success".equals(status)){
            }

        } catch (MoPluginException me) {
            log.error("moPluginexeption occurs...", me);
            return;
        } catch (Exception e) {
            log.error("An exeption occurs while saving the configuration", e);
            return;
        }
        // Reached only with two or more stored IdPs and no exception.
        res.setContentType("text/html;charset=utf-8");
        templateRenderer.render(CONFIG_FILE_PATH, initializeListIdp(req,res), res.getWriter());
    }


    /**
     * Builds the template context from the default config, which receives the successMessage and
     * errorMessage fields (both start as ""). It adds the SP base URL, the license details, and
     * the IdP map and list read fresh from the settings.
     */
    private HashMap<String, Object> initializeListIdp(HttpServletRequest req, HttpServletResponse res) {
        HashMap<String, Object>
                context = pluginConfigHandler.initializeDefaultConfig(req, res,successMessage,errorMessage);
        context.put("crowdBaseUrl", pluginSettingsService.getSpBaseUrl());

        //license type/isNoOfUserExceed
        context.put("licenseType", pluginSettingsService.getLicenseType());
        context.put("licenseExpireDate", pluginSettingsService.getLicenseExpireDate());
        context.put("isNoOfUserExceed", pluginSettingsService.isNoOfUserExceed());

        context.put("idpMap",pluginSettingsService.getIdpMap());
        context.put("idpList",pluginSettingsService.getIdPList());


        return context;

    }

}
