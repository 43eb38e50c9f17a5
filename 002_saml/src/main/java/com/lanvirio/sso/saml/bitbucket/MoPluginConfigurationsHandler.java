/*
 * Replaces every configured IdP with the ones read from an uploaded JSON export. The whole file is
 * parsed and checked first, so a bad file throws MoPluginException before any stored IdP is
 * removed. Then each old IdP and its metadata refresh job is deleted, and each new IdP's sections
 * are stored. The IdP list and the id-to-name map are rewritten in file order. Each new IdP's
 * refresh job is then scheduled or removed through MoPluginHandler.toggleSchedule, which needs
 * MoPluginHandler to have been constructed.
 */
package com.lanvirio.sso.saml.bitbucket;

import com.atlassian.json.jsonorg.JSONArray;
import com.atlassian.json.jsonorg.JSONException;
import com.atlassian.json.jsonorg.JSONObject;
import com.lanvirio.sso.saml.MoPluginException;
import com.lanvirio.sso.saml.bitbucket.schedulers.MoMetadataJobRunnerImpl;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.io.FileUtils;

/**
 * Imports IdP configurations from a JSON file of the form
 * {"identityProviders": [{"id": ..., "idpConfig": {...}, "attributeMapping": {...}, "groupMapping": {...},
 * "importMetadata": {...}, "metadataOption": ...}]}, where the objects are the per-IdP JSON that
 * MoPluginHandler stores. The imported IdPs replace the configured ones.
 */
public class MoPluginConfigurationsHandler {

    private final MoSAMLSettings settings;
    private final MoMetadataJobRunnerImpl metadataJobRunner;

    public MoPluginConfigurationsHandler(MoSAMLSettings settings, MoMetadataJobRunnerImpl metadataJobRunner) {
        this.settings = settings;
        this.metadataJobRunner = metadataJobRunner;
    }

    public void importConfigurations(File file) {
        List<JSONObject> idps = new ArrayList<>();
        try {
            // A file that is unreadable, is not JSON, or lacks the identityProviders array fails
            // here with the same "Invalid file uploaded" error.
            JSONArray array = new JSONObject(FileUtils.readFileToString(file, StandardCharsets.UTF_8)).getJSONArray("identityProviders");
            for (int i = 0; i < array.length(); i++) {
                JSONObject idp = array.getJSONObject(i);
                // Every entry must carry its id and IdP configuration before anything is replaced.
                idp.getString("id");
                idp.getJSONObject("idpConfig");
                // Optional sections may be absent. A section that is present but not a JSON object
                // throws now, before the replacement begins, rather than partway through it.
                for (String section : new String[]{"attributeMapping", "groupMapping", "importMetadata"}) {
                    if (idp.has(section)) {
                        idp.getJSONObject(section);
                    }
                }
                idps.add(idp);
            }
        } catch (IOException | JSONException e) {
            throw new MoPluginException(MoPluginException.PluginErrorCode.SAVING_DETAILS, "Invalid file uploaded", e);
        }
        // A copy of the list is iterated, so the loop does not depend on how removeIdp updates the
        // stored list.
        for (String idpID : new ArrayList<>(settings.getIdPList())) {
            settings.removeIdp(idpID);
            metadataJobRunner.deleteSchedule(idpID);
        }
        ArrayList<String> idpList = new ArrayList<>();
        HashMap<String, String> idpMap = new HashMap<>();
        for (JSONObject idp : idps) {
            String idpID = idp.getString("id");
            JSONObject idpConfig = idp.getJSONObject("idpConfig");
            settings.setIdpConfig(idpConfig, idpID);
            if (idp.has("attributeMapping")) {
                settings.setAttributeMappingConfig(idp.getJSONObject("attributeMapping"), idpID);
            }
            if (idp.has("groupMapping")) {
                settings.setGroupMappingConfig(idp.getJSONObject("groupMapping"), idpID);
            }
            if (idp.has("importMetadata")) {
                settings.setImportMetadataConfig(idp.getJSONObject("importMetadata"), idpID);
            }
            // A missing metadataOption is stored as an empty string.
            settings.setMetadataOption(idpID, idp.optString("metadataOption", ""));
            idpList.add(idpID);
            // The listed name comes from the entry's idpConfig, and an entry without one maps to
            // an empty name. An id that appears twice in the file is listed twice, but the last
            // entry's sections and name win.
            idpMap.put(idpID, idpConfig.optString("lanvirio.saml.IDP_NAME", ""));
        }
        settings.setIdPList(idpList);
        settings.setIdpMap(idpMap);
        for (String idpID : idpList) {
            MoPluginHandler.toggleSchedule(idpID);
        }
    }
}
