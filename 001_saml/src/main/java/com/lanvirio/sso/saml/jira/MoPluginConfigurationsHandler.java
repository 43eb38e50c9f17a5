package com.lanvirio.sso.saml.jira;

import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.lanvirio.sso.saml.MoPluginException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Export of the plug-in's settings as one JSON object (settings key to value: text, array for lists, object
 * for maps), and import of such a file. The licence state of this server is neither exported nor imported.
 */
public class MoPluginConfigurationsHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(MoPluginConfigurationsHandler.class);
    private static final List<MoPluginConstants> PER_IDP = Arrays.asList(MoPluginConstants.IDP_CONFIG,
            MoPluginConstants.ATTRIBUTE_MAPPING_CONFIG, MoPluginConstants.GROUP_MAPPING_CONFIG,
            MoPluginConstants.ORG_MAPPING_CONFIG, MoPluginConstants.IMPORT_METADATA_CONFIG,
            MoPluginConstants.ADVANCED_SSO_CONFIG, MoPluginConstants.METADATA_OPTION);
    private static final List<String> NOT_COPIED = Arrays.asList(MoPluginConstants.IS_MIGRATED.getKey(),
            MoPluginConstants.OFFLINE_LICENSE_KEY.getKey(), MoPluginConstants.OFFLINE_LICENSE_EXPIRY_DATE.getKey());

    private final MoSAMLSettings settings;
    private final PluginSettings pluginSettings;

    public MoPluginConfigurationsHandler(MoSAMLSettings settings, PluginSettingsFactory pluginSettingsFactory) {
        this.settings = settings;
        this.pluginSettings = pluginSettingsFactory.createGlobalSettings();
    }

    public String generateConfigurationsJson() {
        List<String> keys = new ArrayList<>();
        for (MoPluginConstants constant : MoPluginConstants.values()) {
            keys.add(constant.getKey());
        }
        for (String idpID : settings.getIdPList()) {
            for (MoPluginConstants prefix : PER_IDP) {
                keys.add(prefix.getKey() + idpID);
            }
        }
        List<String> rules = new ArrayList<>(settings.getJiraRedirectionRulesMap().keySet());
        rules.addAll(settings.getJSDRedirectionRulesMap().keySet());
        for (String rule : rules) {
            keys.add(MoPluginConstants.REDIRECTION_RULE.getKey() + rule);
        }
        keys.removeAll(NOT_COPIED);
        JSONObject configurations = new JSONObject();
        for (String key : keys) {
            Object value = pluginSettings.get(key);
            if (value instanceof List) {
                configurations.put(key, new JSONArray((List<?>) value));
            } else if (value instanceof Map) {
                configurations.put(key, new JSONObject((Map<?, ?>) value));
            } else if (value != null) {
                configurations.put(key, value.toString());
            }
        }
        return configurations.toString(2);
    }

    /** Stores every plug-in setting of a file made by generateConfigurationsJson. */
    public void importConfigurations(File configFile) throws IOException {
        JSONObject configurations;
        try {
            configurations = new JSONObject(FileUtils.readFileToString(configFile, StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new MoPluginException(MoPluginException.PluginErrorCode.SAVING_DETAILS,
                    "The file is not a configurations file of this app.", e);
        }
        for (String key : configurations.keySet()) {
            if (!StringUtils.startsWith(key, "lanvirio.saml.") || NOT_COPIED.contains(key)) {
                continue;
            }
            Object value = configurations.get(key);
            if (value instanceof JSONArray) {
                ArrayList<String> list = new ArrayList<>();
                for (Object item : (JSONArray) value) {
                    list.add(String.valueOf(item));
                }
                pluginSettings.put(key, list);
            } else if (value instanceof JSONObject) {
                HashMap<String, String> map = new HashMap<>();
                for (String name : ((JSONObject) value).keySet()) {
                    map.put(name, ((JSONObject) value).optString(name));
                }
                pluginSettings.put(key, map);
            } else {
                pluginSettings.put(key, String.valueOf(value));
            }
        }
        LOGGER.info("Imported " + configurations.length() + " settings");
    }
}
