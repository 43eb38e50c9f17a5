/*
 * Serves the admin page for importing and exporting the plugin configuration. Both GET and POST
 * first require a system administrator and a valid license, redirecting to the admin login or the
 * customer-login page otherwise. When the body is JSON, POST then hands it to handleUpload, which
 * decodes a Base64 payload and passes the text to PluginConfigHandler.importConfigurations. The
 * result of an import is recorded through PluginSettingsService.setSpConfigurationStatus rather
 * than in this servlet. Both methods end by rendering the same template, with a context built from
 * the handler's defaults plus license and IdP data.
 */
package com.lanvirio.sso.saml.configuration;

import com.atlassian.annotations.security.AdminOnly;
import com.atlassian.json.jsonorg.JSONObject;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.user.UserRole;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.lanvirio.sso.saml.handler.PluginConfigHandler;
import com.lanvirio.sso.saml.service.ApplicationServices;
import com.lanvirio.sso.saml.service.PluginLicenseService;
import com.lanvirio.sso.saml.service.PluginSettingsService;
import com.lanvirio.sso.saml.utils.HttpUtils;

import jakarta.servlet.ServletException;
import jakarta.servlet.annotation.MultipartConfig;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

/**
 * This class is responsible for handling the Import\Export configuration page in the Crowd SSO plugin.
 * It validates the user, renders the templates and imports the plugin configurations.
 */

@Slf4j
@MultipartConfig
@RequiredArgsConstructor
public class ImportExportAction extends HttpServlet {

    private static final String IMPORT_EXPORT_VM_PATH = "/templates/importexport.vm";

    private final TemplateRenderer templateRenderer;
    private final PluginSettingsService pluginSettingsService;
    private final ApplicationServices applicationServices;
    private final LoginUriProvider loginUriProvider;
    private final PluginLicenseService pluginLicenseService;
    private final PluginConfigHandler pluginConfigHandler;

    /**
     * Passed into the default page context on every render; import results are reported through
     * the plugin settings status instead of these fields.
     */
    private String successMessage = "";
    private String errorMessage = "";

    @Override
    @AdminOnly
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        log.info("Crowd SAML Configuration. Custom Certificates : GET ");
        // The checks run in order: a user who is not a system administrator is sent to the login
        // URI for the ADMIN role, with this page's URI as the return target, and only then is the
        // license checked. Each branch returns right after redirecting, so the template is never
        // rendered into a response that has already been redirected.
        try {
            // User pre-check before rendering the page
            if (!applicationServices.isSystemAdmin()) {
                log.warn("User is not logged in or does not have System Admin permission, redirecting to login page");
                response.sendRedirect(loginUriProvider.getLoginUriForRole(HttpUtils.getUri(request), UserRole.ADMIN).toASCIIString());
                return;
            }
            if (!pluginLicenseService.isValidLicense()) {
                log.warn("Customer is not registered or license is invalid, Redirecting user : {} for registration and license activation ");
                response.sendRedirect(pluginSettingsService.getBaseUrl().concat("/plugins/servlet/crowd-saml/config/customer-login"));
                return;
            }
        } catch (Exception e) {
            // Only failures in the checks reach this catch and become a 500; the render below sits
            // outside the try, so an exception while building the context or rendering goes to the
            // container.
            String errorMessage = "An error occurred while initializing the advance configuration page";
            log.error("Failed to render the Import Export page. Error details: {}", e.getMessage(), e);
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, errorMessage);
            return;
        }
        response.setContentType("text/html;charset=utf-8");
        templateRenderer.render(IMPORT_EXPORT_VM_PATH, initializeImportExportConfig(request, response), response.getWriter());
    }

    @Override
    @AdminOnly
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        log.info("Crowd SAML Configuration. Custom Certificates : Post ");
        try {
            // User pre-check before rendering the page
            if (!applicationServices.isSystemAdmin()) {
                log.warn("User is not logged in or does not have System Admin permission, redirecting to login page");
                response.sendRedirect(loginUriProvider.getLoginUriForRole(HttpUtils.getUri(request), UserRole.ADMIN).toASCIIString());
                return;
            }
            if (!pluginLicenseService.isValidLicense()) {
                log.warn("Customer is not registered or license is invalid, Redirecting user : {} for registration and license activation ");
                response.sendRedirect(pluginSettingsService.getBaseUrl().concat("/plugins/servlet/crowd-saml/config/customer-login"));
                return;
            }
            // Only a Content-Type containing application/json starts an import, for example
            // application/json;charset=UTF-8; a form post or a missing header skips it and just
            // re-renders the page.
            String contentType = request.getHeader("Content-Type");
            if (contentType != null && contentType.contains("application/json")) {
                // handleUpload catches its own failures and records them as a status, so this
                // catch is left mainly with failures of the checks above.
                handleUpload(request, pluginSettingsService, pluginConfigHandler);
            }

        } catch (Exception e) {
            String errorMessage = "An error occurred while initializing the advance configuration page";
            log.error("Failed to render the Import Export page. Error details: {}", e.getMessage(), e);
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, errorMessage);
            return;
        }

        // Successful and failed imports both end here, and the same template is rendered as for
        // GET.
        response.setContentType("text/html;charset=utf-8");
        templateRenderer.render(IMPORT_EXPORT_VM_PATH, initializeImportExportConfig(request, response), response.getWriter());
    }

    private HashMap<String, Object> initializeImportExportConfig(HttpServletRequest request, HttpServletResponse response) {
        // Starts from the handler's default context and then adds this page's keys; a put for a
        // key the defaults already hold replaces that value.
        HashMap<String, Object> context = pluginConfigHandler.initializeDefaultConfig(request, response, successMessage, errorMessage);
        context.put("crowdBaseUrl", pluginSettingsService.getSpBaseUrl());
        context.put("IdPListSize", pluginSettingsService.getIdPList().size());
        context.put("licenseExpireDate", pluginSettingsService.getLicenseExpireDate());
        context.put("isNoOfUserExceed", pluginSettingsService.isNoOfUserExceed());
        context.put("licenseType", pluginSettingsService.getLicenseType());
        return context;
    }

    /**
     * Expects a JSON body like {"Content":"<Base64 of the exported file>"}. Every failure,
     * including an unreadable body, non-JSON text or bad Base64, is logged and stored as a status
     * message; nothing is thrown to the caller. The backup API imports through it too.
     */
    public static void handleUpload(HttpServletRequest request, PluginSettingsService pluginSettingsService,
            PluginConfigHandler pluginConfigHandler) throws IOException {
        String fileName = null;
        String base64Data = null;
        try {
            StringBuilder sb = new StringBuilder();
            // readLine drops line terminators, so a body split over several lines is joined with
            // nothing between the lines. JSON tolerates this, and a Base64 value broken across
            // lines becomes one continuous string. The reader is closed when the block ends.
            try (BufferedReader reader = request.getReader()) {
                String line;
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
            }
            String jsonString = sb.toString();
            // Non-JSON text throws here, and the outer catch turns it into the parse-failure
            // status.
            JSONObject json = new JSONObject(jsonString);
            fileName = "Content";
            // optString gives an empty string for a missing key, so a body such as {} reaches the
            // blank check below instead of throwing.
            base64Data = json.optString("Content");
            // fileName is fixed to the key name, so the outcome of this check rests on whether
            // Content is blank.
            if (StringUtils.isBlank(fileName) || StringUtils.isBlank(base64Data)) {
                pluginSettingsService.setSpConfigurationStatus("Invalid upload payload: fileName or base64Data missing.");
                log.error("Upload failed: Missing fileName or base64Data.");
                return;
            }
            // The basic decoder rejects any character outside the Base64 alphabet, including line
            // breaks inside the value, with an IllegalArgumentException that the outer catch
            // handles. For example, Content "e30=" decodes to the two bytes of "{}".
            byte[] fileBytes = Base64.getDecoder().decode(base64Data);
            String fileContent = new String(fileBytes, StandardCharsets.UTF_8);
            if (fileContent != null && !fileContent.isEmpty()) {
                // The status becomes success only after importConfigurations returns; if that call
                // throws, the catch records the parse-failure message instead.
                pluginConfigHandler.importConfigurations(fileContent);
                pluginSettingsService.setSpConfigurationStatus("success");
            } else {
                pluginSettingsService.setSpConfigurationStatus("Uploaded app configuration file is empty.");
            }
        } catch (Exception e) {
            log.error("Error processing configuration upload", e);
            pluginSettingsService.setSpConfigurationStatus("Invalid file is  provided. Could not parse app configuration file.");
        }
    }
}
