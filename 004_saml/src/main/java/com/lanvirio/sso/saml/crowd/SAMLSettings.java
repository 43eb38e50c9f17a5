/*
 * Adds free-edition keys to the shared settings store: two banner flags, a debug-log switch and a
 * lazily recorded installation time. All of them go through the inherited get, getBoolean and put.
 * Each key is therefore prefixed, listed in SETTINGS_KEYS, and exported, imported and cleared with
 * the rest of the configuration.
 */
package com.lanvirio.sso.saml.crowd;

import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.crowd.manager.property.PropertyManager;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.lanvirio.sso.saml.service.PluginSettingsService;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** The free edition's settings: the program's settings plus the premium banner state and the debug-log switch. */
public class SAMLSettings extends PluginSettingsService {

    public SAMLSettings(ApplicationProperties applicationProperties, PluginSettingsFactory pluginSettingsFactory,
            PluginSettings pluginSettings, PropertyManager propertyManager, DirectoryManager directoryManager,
            CrowdService crowdService) {
        super(applicationProperties, pluginSettingsFactory, pluginSettings, propertyManager, directoryManager, crowdService);
    }

    /** False once the administrator dismissed the premium banner. */
    public Boolean getPremiumPluginPromotionalFlagStatus() { return getBoolean("PREMIUM_PROMOTIONAL_FLAG", true); }
    /**
     * Storing null removes the key, so the getter returns to its default of true.
     */
    public void setPremiumPluginPromotionalFlagStatus(Boolean value) { put("PREMIUM_PROMOTIONAL_FLAG", value); }
    /**
     * False until set; the setter takes a primitive, so it can store only true or false, never
     * remove the key.
     */
    public Boolean getIfStartDisplayingFlagForPremiumPlugin() { return getBoolean("START_PREMIUM_FLAG", false); }
    public void setIfStartDisplayingFlagForPremiumPlugin(boolean value) { put("START_PREMIUM_FLAG", value); }
    /**
     * Stored as the text "true" or "false"; null removes the key.
     */
    public void setEnableDebugLogs(Boolean value) { put("ENABLE_DEBUG_LOGS", value); }

    /** Format "dd MMM yyyy HH:mm:ss z"; the first call records the current time. */
    public String getPluginInstallationDate() {
        // Null here means the key is absent, because get returns its default only when nothing is
        // stored.
        String date = get("PLUGIN_INSTALLATION_DATE", null);
        if (date == null) {
            // Locale.ENGLISH keeps month names and zone text in English whatever the server's
            // locale.
            date = new SimpleDateFormat("dd MMM yyyy HH:mm:ss z", Locale.ENGLISH).format(new Date());
            // Once stored, later calls return this first value; the key is also listed in
            // SETTINGS_KEYS, so clearPluginSettings removes it and the next call records a new
            // time.
            put("PLUGIN_INSTALLATION_DATE", date);
        }
        return date;
    }
}
