/*
 * Imports SAML metadata for an IdP from an admin-only JSON POST, either from metadata content in
 * the body or by fetching a metadata URL. doPost checks that the remote user is an admin, parses
 * the body and copies idpID, idpName and metadataUrl into instance fields that the two private
 * handlers read. Each handler records the outcome through setMetadataUploadStatus, and doPost then
 * redirects to the add-IdP configuration page. doPost is synchronized, so calls on one servlet
 * instance run one at a time and do not overwrite each other's fields midway.
 */
package com.lanvirio.sso.saml.servlet;

import com.atlassian.json.jsonorg.JSONObject;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.lanvirio.sso.saml.MoPluginException;
import com.lanvirio.sso.saml.service.PluginConfigService;
import com.lanvirio.sso.saml.service.PluginSettingsService;

import jakarta.inject.Named;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.BufferedReader;
import java.io.IOException;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;

@Named
public class MoUploadMetadataServlet extends HttpServlet {

    private static Log LOGGER = LogFactory.getLog(MoUploadMetadataServlet.class);

    private final PluginSettingsService pluginSettingsService;
    private final PluginConfigService pluginConfigService;

    /**
     * Per-request values written by doPost and read by handleFetchMetadata and
     * handleUploadMetadata, so they are meaningful only inside a running doPost call.
     */
    private String idpID;
    private String idpName;
    private String inputUrl;
    private String fileSubmitted;
    private String urlSubmitted;
    private String metadataImported;

    private UserManager userManager;

    @Autowired
    public MoUploadMetadataServlet(PluginSettingsService pluginSettingsService,
                                   PluginConfigService pluginConfigService, UserManager userManager) {
        this.pluginSettingsService = pluginSettingsService;
        this.pluginConfigService = pluginConfigService;
        this.userManager = userManager;
    }

    @Override
    public synchronized void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        LOGGER.debug("UploadPluginConfigurationServlet: doPost Called");

        try {
            UserProfile user = userManager.getRemoteUser();
            // An anonymous caller (null profile) keeps isAdmin FALSE and gets a 403 without the
            // body being read.
            Boolean isAdmin = Boolean.FALSE;
            if (user != null) {
                isAdmin = userManager.isAdmin(user.getUserKey());
            }
            if (!isAdmin) {
                LOGGER.error("Access Denied. You will need admin privileges to make this API call");
                response.sendError(HttpServletResponse.SC_FORBIDDEN, "Access Denied. You will need admin privileges to make this API call.");
                return;
            }

            LOGGER.info("Uploading Metadata File");

            // Read JSON body
            StringBuilder sb = new StringBuilder();
            // readLine drops line terminators and nothing is added back, which JSON tolerates
            // because a raw newline can only be whitespace between tokens.
            try (BufferedReader reader = request.getReader()) {
                String line;
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
            }
            String jsonBody = sb.toString();
            LOGGER.debug("Received JSON body: " + jsonBody);

            JSONObject payload = new JSONObject(jsonBody);
            // Values are read with get and cast, so a missing key or a non-string value throws,
            // and the outer catch sets the generic error status.
            idpID = (String) payload.get("idpID");
            idpName = (String) payload.get("idpName");

            // A true isMetadataFileUploaded imports metadataContent directly, and false fetches
            // metadataUrl; a missing or non-boolean flag also goes to the outer catch.
            if ((Boolean) payload.get("isMetadataFileUploaded")) {
                String metadata = (String) payload.get("metadataContent");
                handleUploadMetadata(request, metadata);
            } else {

                inputUrl = (String) payload.get("metadataUrl");
                // Failures on the URL path that escape handleFetchMetadata are caught here, so the
                // user is still redirected back to the page for this idpid.
                try {
                    LOGGER.info("Fetching Metadata from URL" + inputUrl);
                    handleFetchMetadata();
                } catch (Exception e) {
                    LOGGER.error("Exception while importing Metadata from URL", e);
                    this.pluginSettingsService.setMetadataUploadStatus("An error occurred while saving your details." +
                            "Please check logs for more info.");
                }
            }
            // For example, idpID "okta1" redirects to the add-IdP page URL followed by
            // ?idpid=okta1.
            response.sendRedirect(this.pluginSettingsService.getAddIdpConfigurationPageUrl()+"?idpid=" + this.idpID);
        } catch (Exception e) {
            LOGGER.error("An error occurred while saving your details." + e);
            this.pluginSettingsService.setMetadataUploadStatus("An error occurred while saving your details." +
                    "Please check logs for more info.");
            // After an outer failure the redirect has no idpid, because idpID may not have been
            // read.
            response.sendRedirect(this.pluginSettingsService.getAddIdpConfigurationPageUrl());
        }
    }

    private void handleFetchMetadata() {
        LOGGER.info("handleFetchMetadata called");

        try {
            // A blank URL is only logged; the fetch is still attempted and its result decides the
            // status.
            if (StringUtils.isBlank(inputUrl)) {
                LOGGER.error("Input Metadata URL is empty");
            }
            pluginConfigService.fetchMetadata(idpID, idpName, inputUrl);
            pluginSettingsService.setMetadataUploadStatus("Success.");
        } catch (MoPluginException e) {
            // METADATA_PARSE reports unparseable metadata, and every other error code reports a
            // connection failure; exceptions other than MoPluginException propagate to doPost's
            // inner catch.
            if (e.getErrorCode() == MoPluginException.PluginErrorCode.METADATA_PARSE) {
                pluginSettingsService.setMetadataUploadStatus("Invalid SAML Metadata provided. Could not parse metadata");
            } else {
                pluginSettingsService.setMetadataUploadStatus("Connection to Metadata URL failed. Download the metadata file and upload it using Upload Metadata file option.");
            }
        }
    }

    private void handleUploadMetadata(HttpServletRequest request, String metadata) throws IOException {
        LOGGER.debug("handleUploadMetadata called");

        try {
            LOGGER.debug("metadataImported submitted via JSON payload.");

            pluginConfigService.configureFromMetadata(idpID, idpName, metadata, false);
            // Runs only after configureFromMetadata succeeds, so metadata that fails to parse
            // saves no import settings here.
            pluginConfigService.saveImportMetadata(idpID, "", Boolean.FALSE, "", 60, "");

            pluginSettingsService.setMetadataUploadStatus("Success.");
        } catch (Exception e) {
            LOGGER.error("exception message = "+e.getMessage());
            LOGGER.error("Invalid file is provided. Could not parse SAML Metadata provided.", e);
            pluginSettingsService.setMetadataUploadStatus("Invalid SAML Metadata provided. Could not parse metadata");
        }
    }


}
