/*
 * Backs the SCIM tab. doExecute redirects to the add-on management page when the license is
 * invalid. For a system administrator it runs initialize and returns SUCCESS; for anyone else it
 * returns INPUT without loading anything. initialize records whether a plugin with a fixed key is
 * present through PluginAccessor, and reads the offline-license and datacenter flags from
 * MoOfflineLicenseSettings for the view.
 */
package com.lanvirio.sso.saml.jira.action;

import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.lanvirio.sso.saml.jira.MoOfflineLicenseSettings;
import com.lanvirio.sso.saml.jira.MoPluginHandler;
import com.lanvirio.sso.saml.jira.MoSAMLSettings;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SupportedMethods({RequestMethod.GET,RequestMethod.POST})
public class MoSCIMDetailsAction extends JiraWebActionSupport {

    private static final Logger LOGGER = LoggerFactory.getLogger(MoSCIMDetailsAction.class);

    private MoPluginHandler pluginHandler;
    private PluginAccessor pluginAccessor;
    private MoSAMLSettings settings;
    private MoOfflineLicenseSettings licenseSettings;

    // All three flags stay false unless initialize runs, so the INPUT view shown to
    // non-administrators always sees false.
    private boolean isOfflineLicensevalid = false;
    private boolean isDatacenter = false;
    private boolean isSCIMPluginInstalled = false;

    public MoSCIMDetailsAction(MoPluginHandler pluginHandler, PluginAccessor pluginAccessor, MoSAMLSettings settings, MoOfflineLicenseSettings licenseSettings) {
        this.pluginHandler = pluginHandler;
        this.pluginAccessor = pluginAccessor;
        this.settings = settings;
        this.licenseSettings = licenseSettings;
    }

    @Override
    public String doExecute() throws Exception {
        LOGGER.debug("Retrieving SCIM application Details");
        if(!settings.isLicenseValid()) {
            try {
                // A successful redirect returns null so no view renders. A failed redirect adds
                // the no-valid-license error and returns ERROR instead of continuing.
                this.getHttpResponse().sendRedirect(settings.getManageAddOnURL());
                return null;
            } catch (IOException e) {
                LOGGER.error("No valid License found",e);
                addErrorMessageByKeyIfAbsent("samlsso.error.config.novalid.license");
                return ERROR;
            }
        } else if (isSystemAdministrator()) {
            initialize();
            return SUCCESS;
        } else {
            return INPUT;
        }
    }

    public void initialize() {
        LOGGER.debug("initializing SCIM tab");
        // getPlugin returns null when no plugin with this key is installed. Any non-null result
        // counts as installed, whether or not the plugin is enabled.
        final Plugin scimPlugin = this.pluginAccessor.getPlugin("com.lanvirio.usersync.lanvirio-usersync-jira");
        this.isOfflineLicensevalid = licenseSettings.isOfflineLicenseValid();
        this.isDatacenter = licenseSettings.isDatacenter();
        if (scimPlugin != null) {
            this.isSCIMPluginInstalled = true;
        }
    }

    public boolean getIsOfflineLicensevalid() {
        return isOfflineLicensevalid;
    }

    public void setIsOfflineLicensevalid(boolean isOfflineLicensevalid) {
        this.isOfflineLicensevalid = isOfflineLicensevalid;
    }

    public boolean getIsDatacenter() {
        return isDatacenter;
    }

    public void setIsDatacenter(boolean datacenter) {
        isDatacenter = datacenter;
    }

    public boolean getIsSCIMPluginInstalled() {
        return isSCIMPluginInstalled;
    }

    public void setIsSCIMPluginInstalled(boolean isSCIMPluginInstalled) {
        this.isSCIMPluginInstalled = isSCIMPluginInstalled;
    }

    public PluginAccessor getPluginAccessor() {
        return pluginAccessor;
    }

    public void setPluginAccessor(PluginAccessor pluginAccessor) {
        this.pluginAccessor = pluginAccessor;
    }

    public MoSAMLSettings getSettings() {
        return settings;
    }

    public void setSettings(MoSAMLSettings settings) {
        this.settings = settings;
    }
}
