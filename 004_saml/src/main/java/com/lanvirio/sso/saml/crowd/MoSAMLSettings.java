/*
 * Adds the logout-template settings and two licence shortcuts to the shared settings store. The
 * constructor passes every host service unchanged to PluginSettingsService. The licence answers
 * delegate to a PluginLicenseService built over this object, so they read the same stored keys.
 */
package com.lanvirio.sso.saml.crowd;

import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.crowd.manager.property.PropertyManager;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.lanvirio.sso.saml.service.PluginLicenseService;
import com.lanvirio.sso.saml.service.PluginSettingsService;
import com.lanvirio.sso.saml.utils.PluginUtils;

/**
 * The older generation's settings: the program's settings, the licence checks of PluginLicenseService and the
 * logout template.
 */
public class MoSAMLSettings extends PluginSettingsService {

    public MoSAMLSettings(ApplicationProperties applicationProperties, PluginSettingsFactory pluginSettingsFactory,
            PluginSettings pluginSettings, PropertyManager propertyManager, DirectoryManager directoryManager,
            CrowdService crowdService) {
        super(applicationProperties, pluginSettingsFactory, pluginSettings, propertyManager, directoryManager, crowdService);
    }

    /**
     * Each call builds a fresh PluginLicenseService over this object, so the answer reflects the
     * stored settings at the moment of the call.
     */
    public boolean isCustomerRegistered() { return new PluginLicenseService(this).isCustomerRegistered(); }
    public boolean isLicenseExpired() { return new PluginLicenseService(this).isLicenseExpired(); }

    /**
     * False until the switch has been stored.
     */
    public Boolean getEnableLogoutTemplate() { return getBoolean("ENABLE_LOGOUT_TEMPLATE", false); }
    public void setEnableLogoutTemplate(Boolean value) { put("ENABLE_LOGOUT_TEMPLATE", value); }
    /**
     * Without a stored template, the bundled default is read from the resource on each call;
     * storing null removes the key and brings the default back.
     */
    public String getLogoutTemplate() { return get("LOGOUT_TEMPLATE", PluginUtils.readFileFromResource("/templates/ui_templates/logout_template.vm")); }
    public void setLogoutTemplate(String value) { put("LOGOUT_TEMPLATE", value); }
}
