/*
 * Serves the admin page for adding or editing one SAML identity provider: GET prepares the form,
 * POST saves the submitted fields, and both render the same template through initializeConfig.
 * Each handler first requires a system administrator, redirecting to the role login URI otherwise,
 * and then a valid license, redirecting to the customer-login servlet otherwise. The handlers
 * write idpID, idpList, errorMessage and shouldShowBackButton into instance fields that
 * initializeConfig reads afterwards, so the handler must run before the render. doGet and doPost
 * are synchronized so two requests on this servlet instance don't interleave those writes.
 */
package com.lanvirio.sso.saml.configuration;

import com.atlassian.annotations.security.AdminOnly;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.user.UserRole;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.lanvirio.sso.saml.MoPluginException;
import com.lanvirio.sso.saml.handler.PluginConfigHandler;
import com.lanvirio.sso.saml.model.IDPConfig;
import com.lanvirio.sso.saml.service.ApplicationServices;
import com.lanvirio.sso.saml.service.PluginConfigService;
import com.lanvirio.sso.saml.service.PluginLicenseService;
import com.lanvirio.sso.saml.service.PluginSettingsService;
import com.lanvirio.sso.saml.utils.HttpUtils;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One servlet instance serves every request, so the mutable fields below are shared between
 * requests and carry values from a handler into initializeConfig.
 */
public class SAMLIdpConfigAction extends HttpServlet {

    private static final Logger log = LoggerFactory.getLogger(SAMLIdpConfigAction.class);

    /**
     * Template rendered by both handlers, whether the request succeeded or failed.
     */
    private static final String CONFIG_FILE_PATH = "/templates/addidp.vm";

    private final TemplateRenderer templateRenderer;
    private final PluginLicenseService pluginLicenseService;
    private final PluginConfigService pluginConfigService;
    private final PluginSettingsService pluginSettingsService;
    private final PluginConfigHandler pluginConfigHandler;
    private final ApplicationServices applicationServices;
    private final LoginUriProvider loginUriProvider;
    public String secretCode = "";
    private String x509Certificate;
    /**
     * Id of the IdP being edited; each handler takes it from the request or makes a fresh UUID,
     * and initializeConfig uses it for the ACS URL and the stored-config lookup.
     */
    private String idpID;
    private String idpName;
    /**
     * Last result of getIdpList; doGet uses its size to decide on the back button.
     */
    private List<String> idpList;
    /**
     * Only doGet assigns this, so a POST that re-renders the form shows the value the last GET
     * left.
     */
    private Boolean shouldShowBackButton;
    /**
     * Parsed from the POST form and passed to saveIdPConfiguration; rendering takes the interval
     * from the stored config instead.
     */
    private Integer customRefreshInterval;

    public String successMessage = "";
    /**
     * Reset at the start of each handler and set in the catch blocks, so the render that follows
     * shows only that request's error.
     */
    public String errorMessage = "";
    public String allX509certificates;

    /**
     * Constructs SAMLIdpConfigAction with required dependencies.
     *
     */
    public SAMLIdpConfigAction(
            TemplateRenderer templateRenderer,
            PluginLicenseService pluginLicenseService,
            PluginConfigService pluginConfigService,
            PluginSettingsService pluginSettingsService,
            PluginConfigHandler pluginConfigHandler, ApplicationServices applicationServices, LoginUriProvider loginUriProvider) {
        this.templateRenderer = templateRenderer;
        this.pluginLicenseService = pluginLicenseService;
        this.pluginConfigService = pluginConfigService;
        this.pluginSettingsService = pluginSettingsService;
        this.pluginConfigHandler = pluginConfigHandler;
        this.applicationServices = applicationServices;
        this.loginUriProvider = loginUriProvider;
    }

    /**
     * Handles GET requests for IDP configuration page.
     * Initializes configuration values for a new or existing IDP.
     *
     */
    @Override
    @AdminOnly
    protected synchronized void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        log.info("Crowd SSO Configuration. SP Configurations: GET");

        // Checked before the license so a user without the admin role goes to login first; the
        // current request URI is passed as the return address.
        if(! applicationServices.isSystemAdmin()) {
            log.warn("User is not logged in or does not have System Admin permission, redirecting to login page");
            response.sendRedirect(loginUriProvider.getLoginUriForRole(HttpUtils.getUri(request), UserRole.ADMIN).toASCIIString());
            return;
        }

        // Without a valid license the user is sent to the customer-login servlet under the base
        // URL, and the return skips the render.
        if (!pluginLicenseService.isValidLicense()) {
            log.warn("Customer is not registered or license is invalid, Redirecting user : {} for registration and license activation ");
            response.sendRedirect(pluginSettingsService.getBaseUrl()
                    .concat("/plugins/servlet/crowd-saml/config/customer-login"));
            return;
        }

        // Failures here are caught so the page still renders, with errorMessage set.
        try {
            errorMessage = "";
            // Reset on every GET so a TRUE from an earlier request does not carry over.
            shouldShowBackButton = Boolean.FALSE;
            idpList = getIdpList();
            // GET reads the lowercase parameter idpid, while doPost reads idpID; the names differ
            // in case and both are matched exactly.
            idpID = request.getParameter("idpid");

            // A missing, empty or whitespace-only idpid means a new IdP, for example ?idpid= gets
            // a fresh random UUID.
            if (StringUtils.isBlank(request.getParameter("idpid"))) {
                idpID = UUID.randomUUID().toString();

                // Only when the settings hold a non-blank SSO service URL is
                // replaceOldSettingsWithNew called, with the fresh id and the fixed name IDP;
                // otherwise the new id is not passed to the config service here.
                if (StringUtils.isNotBlank(pluginSettingsService.getSsoServiceUrl())) {
                    log.debug("Storing old IDP config values and initializing idp: " + idpID);
                    idpName = "IDP";
                    pluginConfigService.replaceOldSettingsWithNew(idpID, idpName);
                }
            }

            // The back button shows for operation=add in any letter case, or when more than one
            // IdP exists; with one IdP and no operation it stays FALSE.
            if (StringUtils.equalsIgnoreCase("add", request.getParameter("operation")) || idpList.size() > 1) {
                shouldShowBackButton = Boolean.TRUE;
            }
        } catch (Exception e) {
            // The page still renders below with this message instead of failing the request.
            errorMessage = "An error occurred while initializing the IDP configuration page"; // Store error message
            log.error("Failed to render the IDP Configurations page. Error details: {}", e.getMessage(), e);
        }

        response.setContentType("text/html;charset=utf-8");
        // initializeConfig reads the idpID, errorMessage and shouldShowBackButton fields set
        // above.
        templateRenderer.render(CONFIG_FILE_PATH, initializeConfig(request, response), response.getWriter());
    }

    /**
     * Handles POST requests for saving IDP configuration.
     * Processes form data and saves configuration.
     *
     * @param request HTTP request containing form data
     * @param response HTTP response for redirect
     *
     */
    @Override
    @AdminOnly
    protected synchronized void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        // The local x509Certificate shadows the field of the same name, so this method never
        // writes the field.
        String[] x509Certificates;
        String x509Certificate;
        // The permission and license checks are inside the try as well, so any exception from them
        // or from saving leads to the error message and a re-render.
        try{
            if(! applicationServices.isSystemAdmin()) {
                log.warn("User is not logged in or does not have System Admin permission, redirecting to login page");
                response.sendRedirect(loginUriProvider.getLoginUriForRole(HttpUtils.getUri(request), UserRole.ADMIN).toASCIIString());
                return;
            }

            if (!pluginLicenseService.isValidLicense()) {
                log.warn("Customer is not registered or license is invalid, Redirecting user : {} for registration and license activation ");
                response.sendRedirect(pluginSettingsService.getBaseUrl()
                        .concat("/plugins/servlet/crowd-saml/config/customer-login"));
                return;
            }

            errorMessage = "";
            idpList = getIdpList();
            idpID = request.getParameter("idpID");

            // Same new-IdP handling as doGet: a blank idpID gets a fresh UUID and may take over
            // the stored SSO settings.
            if (StringUtils.isBlank(request.getParameter("idpID"))) {
                idpID = UUID.randomUUID().toString();
                if (StringUtils.isNotBlank(pluginSettingsService.getSsoServiceUrl())) {
                    log.debug("Storing old IDP config values and initializing idp: " + idpID);
                    idpName = "IDP";
                    pluginConfigService.replaceOldSettingsWithNew(idpID, idpName);
                }
            }

            log.info("IdP configuration submitted");

            // The certificate list holds the trimmed single certificate first, then every
            // x509AllCertificates value untrimmed; x509Certificate=" A " with
            // x509AllCertificates=[B, C] gives [A, B, C] and primary A, and an absent
            // x509Certificate gives [B, C] and primary B.
            x509Certificates = request.getParameterValues("x509AllCertificates");
            x509Certificate = request.getParameter("x509Certificate");
            List<String> x509allcertificates = new ArrayList<>();
            if (x509Certificate != null) {
                x509allcertificates.add(StringUtils.trim(x509Certificate));
            }
            if (x509Certificates != null && x509Certificates.length != 0) {
                x509allcertificates.addAll(Arrays.asList(x509Certificates));
            }
            // The primary certificate falls back to the first list entry only when the
            // x509Certificate parameter is absent; a present but empty value stays empty and is
            // also the first list entry.
            if (x509Certificate == null && x509allcertificates.size() != 0) {
                x509Certificate = x509allcertificates.get(0);
            }

            // An empty value defaults to 60. A missing or non-numeric value throws, and the
            // generic catch logs it, so nothing is saved and the page re-renders with an error.
            customRefreshInterval = request.getParameter("customRefreshInterval").isEmpty() ? 60
                    : Integer.valueOf(request.getParameter("customRefreshInterval"));

            // Boolean.valueOf yields true only for "true" in any letter case, so a missing
            // signedRequest or refreshMetadata checkbox saves false.
            pluginConfigService.saveIdPConfiguration(idpID, request.getParameter("idpName"),
                    request.getParameter("idpEntityId"), request.getParameter("ssoBindingType"),
                    request.getParameter("ssoUrl"), request.getParameter("sloBindingType"),
                    request.getParameter("sloUrl"), x509allcertificates,
                    StringUtils.trim(x509Certificate), Boolean.valueOf(request.getParameter("signedRequest")),
                    request.getParameter("nameIdFormat"), request.getParameter("inputUrl"),
                    Boolean.valueOf(request.getParameter("refreshMetadata")), request.getParameter("refreshInterval"),
                    customRefreshInterval, request.getParameter("customRefreshIntervalUnit"));

            // With more than one IdP after the save, the admin goes to the IdP list with a success
            // status, and the return skips rendering the form.
            if (pluginSettingsService.getIdPList().size() > 1) {
                response.sendRedirect(
                        pluginSettingsService.getSpBaseUrl() + "/plugins/servlet/crowd-saml/config/listidp?operation=add&status=success");
                return;
            }


            // The static flag on PluginSettingsService is cleared before the status is checked, so
            // an upload is acted on once; the status must equal "Success." with its period, in any
            // letter case.
            if (PluginSettingsService.isMetadataFileUploaded) {
                PluginSettingsService.isMetadataFileUploaded = Boolean.FALSE;
                if (StringUtils.isNotBlank(pluginSettingsService.getMetadataUploadStatus())
                        && StringUtils.equalsIgnoreCase(pluginSettingsService.getMetadataUploadStatus(),
                        "Success.")) {
                    log.debug("Metadata Uploaded Succesfully");
                    if (pluginSettingsService.getIdPList().size() > 1) {
                        response.sendRedirect(pluginSettingsService.getSpBaseUrl()
                                + "/plugins/servlet/crowd-saml/config/listidp?operation=add&status=success");
                    }

                }

            }

        } catch (MoPluginException moPluginException ){
            // This catch must stay above the generic Exception catch. Either way the error is
            // logged and the form is re-rendered with an error message.
            log.error("mo Plugin exeption occurs.", moPluginException);
            // Both catch blocks set the same message; the form re-renders below for the same
            // idpID.
            errorMessage = "An error occurred while saving the IDP configuration";
        }
        catch (Exception e) {
            log.error("An exeption occurs while saving the configuration", e);
            errorMessage = "An error occurred while saving the IDP configuration";
        }

        // Reached after a save that did not redirect or after an error; the form is rebuilt from
        // the stored config.
        response.setContentType("text/html;charset=utf-8");
        templateRenderer.render(CONFIG_FILE_PATH, initializeConfig(request, response), response.getWriter());

    }

    /**
     * Initializes configuration data for IDP configuration page template.
     *
     * @param request HTTP request
     * @param response HTTP response
     * @return HashMap containing configuration data for template
     */
    public HashMap<String, Object> initializeConfig(
            HttpServletRequest request, HttpServletResponse response) {

        // The handler's default map is extended here, and any key put below replaces the same key
        // from the defaults.
        HashMap<String, Object> context = pluginConfigHandler.initializeDefaultConfig(request,
                response, successMessage, errorMessage);

        // Set basic context values
        context.put("idpID", idpID);
        context.put("successMessage", successMessage);
        context.put("errorMessage", errorMessage);
        context.put("pluginConfigService", pluginConfigService);
        context.put("pluginLicenseService", pluginLicenseService);
        // The ACS URL ties the login servlet to this IdP, for example <loginServletUrl>?idp=1234
        // for idpID 1234.
        context.put("acsUrl", pluginSettingsService.getLoginServletUrl() + "?idp=" + idpID);
        // The same SP base URL is exposed under both crowdBaseUrl and spBaseUrl.
        context.put("crowdBaseUrl", pluginSettingsService.getSpBaseUrl());
        context.put("spBaseUrl", pluginSettingsService.getSpBaseUrl());
        context.put("licenseType", pluginSettingsService.getLicenseType());
        context.put("licenseExpireDate", pluginSettingsService.getLicenseExpireDate());
        context.put("isNoOfUserExceed", pluginSettingsService.isNoOfUserExceed());

        // A null config means no saved IdP for this id, so the new-form defaults are used and the
        // method returns early.
        IDPConfig idpConfig = pluginConfigService.buildIdpConfigForIdpId(idpID);

        if (idpConfig == null) {
            initializeNewForm(context);
            return context;
        }

        // Add existing IDP config values to context
        context.put("idpName", idpConfig.getIdpName());
        context.put("idpEntityId", idpConfig.getIdpEntityId());
        context.put("ssoUrl", idpConfig.getSsoUrl());
        context.put("sloUrl", idpConfig.getSloUrl());
        context.put("ssoBindingType", idpConfig.getSsoBindingType());
        context.put("sloBindingType", idpConfig.getSloBindingType());
        context.put("x509Certificate", idpConfig.getX509Certificate());
        context.put("certificates", idpConfig.getCertificates());
        context.put("signedRequest", idpConfig.getSignedRequest());
        context.put("inputUrl", idpConfig.getMetadataUrl());
        // TRUE marks an existing IdP; initializeNewForm sets FALSE for a new one.
        context.put("shouldContainsAddIdp", true);
        context.put("nameIdFormats",getNameIdFormats());
        context.put("nameIdFormat", idpConfig.getNameIdFormat());
        context.put("refreshMetadata", idpConfig.getRefreshMetadata());
        context.put("refreshInterval", idpConfig.getRefreshInterval());
        // The unit must be non-null, or toString throws.
        context.put("customRefreshInterval", idpConfig.getCustomRefreshInterval());
        context.put("customRefreshIntervalUnit", idpConfig.getCustomRefreshIntervalUnit().toString());
        // Only an existing IdP gets this key; the new-form context does not contain it.
        context.put("shouldShowBackButton", shouldShowBackButton);

        return context;
    }

    /**
     * Initializes configuration data for a new SAML IDP configuration form.
     * Sets default values and empty strings for required fields.
     *
     * @param context The map to store configuration values in
     */
    private void initializeNewForm(HashMap<String, Object> context) {
        // Basic identifiers
        context.put("idpID", idpID);
        context.put("idpName", "");
        context.put("idpEntityId", "");

        // URLs and binding types
        context.put("ssoUrl", "");
        context.put("sloUrl", "");
        // A new form defaults both bindings to HttpRedirect and signed requests to TRUE.
        context.put("ssoBindingType", "HttpRedirect");
        context.put("sloBindingType", "HttpRedirect");

        // Certificate and request settings
        context.put("x509Certificate", "");
        context.put("signedRequest", Boolean.TRUE);

        // Configuration settings
        context.put("inputUrl", "");
        context.put("shouldContainsAddIdp", false);
        context.put("nameIdFormats", getNameIdFormats());
        // The default NameID format is the first entry of getNameIdFormats.
        context.put("nameIdFormat", "urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified");
        context.put("refreshMetadata", Boolean.FALSE);
        // These defaults match doPost, where an empty custom interval also becomes 60.
        context.put("refreshInterval", "hourly");
        context.put("customRefreshInterval", 60);
        context.put("customRefreshIntervalUnit", "minutes");
    }

    /**
     * Retrieves the list of configured Identity Providers (IDPs).
     *
     * @return List of IDP identifiers
     */
    public List<String> getIdpList() {
        List<String> idpList;
        // Besides returning the list, this call stores it in the idpList field, which the handlers
        // rely on.
        idpList = pluginSettingsService.getIdPList();
        this.idpList = idpList;

        return this.idpList;
    }

    /**
     * Returns a list of supported NameID formats for SAML configuration.
     *
     * @return List of supported NameID format strings
     */
    public List<String> getNameIdFormats() {
        // A new list is built on every call, with unspecified first, and initializeConfig hands it
        // to the template as the NameID choices.
        ArrayList<String> nameIDFormats = new ArrayList<>();
        nameIDFormats.add("urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified");
        nameIDFormats.add("urn:oasis:names:tc:SAML:1.1:nameid-format:emailAddress");
        nameIDFormats.add("urn:oasis:names:tc:SAML:2.0:nameid-format:persistent");
        nameIDFormats.add("urn:oasis:names:tc:SAML:2.0:nameid-format:transient");

        return nameIDFormats;
    }
}
