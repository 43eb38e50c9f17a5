package com.lanvirio.sso.saml.handler;

import com.atlassian.json.jsonorg.JSONArray;
import com.atlassian.json.jsonorg.JSONObject;
import com.lanvirio.sso.saml.service.PluginConfigService;
import com.lanvirio.sso.saml.service.PluginSettingsService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Export of the plug-in's settings as one JSON object (settings key to text, array for lists, object for
 * maps) and import of such a file. The customer and licence state of this server is neither exported nor
 * imported.
 */
public class MoPluginConfigurationsHandler {

    private final PluginSettingsService pluginSettingsService;
    private final PluginConfigService pluginConfigService;

    public MoPluginConfigurationsHandler(PluginSettingsService pluginSettingsService, PluginConfigService pluginConfigService) {
        this.pluginSettingsService = pluginSettingsService;
        this.pluginConfigService = pluginConfigService;
    }

    public String generateConfigurationsJson() {
        return new org.json.JSONObject(pluginSettingsService.getConfiguration()).toString(2);
    }

    /**
     * Stores every setting of a file made by generateConfigurationsJson, then schedules the metadata refresh of each
     * imported IdP that has it on; throws JSONException for other text.
     */
    public void importPluginConfigurations(String configurations) {
        JSONObject json = new JSONObject(configurations);
        for (String key : json.keySet()) {
            Object value = json.get(key);
            if (value instanceof JSONArray) {
                List<String> list = new ArrayList<>();
                for (int i = 0; i < ((JSONArray) value).length(); i++) {
                    list.add(((JSONArray) value).getString(i));
                }
                value = list;
            } else if (value instanceof JSONObject) {
                HashMap<String, String> map = new HashMap<>();
                for (String name : ((JSONObject) value).keySet()) {
                    map.put(name, ((JSONObject) value).optString(name));
                }
                value = map;
            }
            pluginSettingsService.setConfiguration(key, value);
        }
        for (String idpID : pluginSettingsService.getIdPList()) {
            pluginConfigService.toggleSchedulerService(idpID);
        }
    }
}
