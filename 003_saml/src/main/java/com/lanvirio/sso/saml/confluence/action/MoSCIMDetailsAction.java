/*
 * Shows whether the plugin with the key "com.lanvirio.usersync.lanvirio-usersync-confluence" is
 * installed and enabled. execute generates a request token for the page, runs initialize to query
 * PluginAccessor, then returns "input" if the licence is invalid and "success" otherwise. The two
 * boolean flags start false and are set only by initialize or the setters. The page reads them
 * through the getters. Each flag has more than one accessor name, and all of them read or write
 * the same field.
 */
package com.lanvirio.sso.saml.confluence.action;

import com.atlassian.annotations.security.XsrfProtectionExcluded;
import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ConfluenceImport;
import com.atlassian.xwork.HttpMethod;
import com.atlassian.xwork.PermittedMethods;
import com.atlassian.xwork.SimpleXsrfTokenGenerator;
import com.atlassian.xwork.XsrfTokenGenerator;
import com.lanvirio.sso.saml.confluence.MoPluginHandler;
import com.lanvirio.sso.saml.confluence.MoSAMLSettings;
import com.lanvirio.sso.saml.confluence.MoSAMLUserManager;

import org.apache.struts2.interceptor.parameter.StrutsParameter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class MoSCIMDetailsAction extends ConfluenceActionSupport {

    private static final Logger LOGGER = LoggerFactory.getLogger(MoSCIMDetailsAction.class);

    /**
     * Starts false. initialize only ever sets it to true, so it stays false when getPlugin returns
     * null.
     */
    private boolean isSCIMPluginInstalled = false;

    /**
     * Copied straight from isPluginEnabled, so it can be false while the installed flag is true.
     */
    private boolean isSCIMPluginEnabled = false;

    private String atl_token;

    private MoSAMLSettings settings;
    private MoSAMLUserManager moSAMLUserManager;
    private MoPluginHandler moPluginHandler;    

    @ConfluenceImport
    private PluginAccessor pluginAccessor;

    @Autowired
    public MoSCIMDetailsAction(MoSAMLSettings settings, MoSAMLUserManager samlUserManager, MoPluginHandler moPluginHandler, PluginAccessor pluginAccessor) {
        this.settings = settings;
        this.moSAMLUserManager = samlUserManager;
        this.moPluginHandler = moPluginHandler;
        this.pluginAccessor = pluginAccessor;
    }

    @PermittedMethods({HttpMethod.GET, HttpMethod.POST})
    @XsrfProtectionExcluded
    public String execute() throws Exception{
        LOGGER.debug("Retrieving SCIM application Details");
        final XsrfTokenGenerator tokenGenerator = new SimpleXsrfTokenGenerator();
        // Replaces any atl_token bound from the request with a new token for the rendered page.
        atl_token = tokenGenerator.generateToken(this.getCurrentRequest());
        // Runs before the licence check, so both flags are filled even when "input" is returned.
        initialize();
        if(!settings.isLicenseValid()){
            LOGGER.error("No valid license found");
            return "input";
        }
        return "success";
    }

    public void initialize(){
        LOGGER.debug("initializing SCIM tab");
        // Looks up the plugin by its full key. A null result means it is not installed, and the
        // flag keeps its previous value.
        Plugin SCIM_Plugin = pluginAccessor.getPlugin("com.lanvirio.usersync.lanvirio-usersync-confluence");
        if(null != SCIM_Plugin)
            isSCIMPluginInstalled = true;
        // Checked separately from the install lookup, using the same key.
        isSCIMPluginEnabled = pluginAccessor.isPluginEnabled("com.lanvirio.usersync.lanvirio-usersync-confluence");
    }

    /**
     * Reads the same field as isSCIMPluginInstalled(). Under JavaBeans naming this getter exposes
     * the property "isSCIMPluginInstalled", while the other exposes "SCIMPluginInstalled".
     */
    @StrutsParameter
    public boolean getIsSCIMPluginInstalled() {
        return isSCIMPluginInstalled;
    }

    @StrutsParameter
    public void setIsSCIMPluginInstalled(boolean isSCIMPluginInstalled) {
        this.isSCIMPluginInstalled = isSCIMPluginInstalled;
    }

    @StrutsParameter
    public PluginAccessor getPluginAccessor() {
        return pluginAccessor;
    }

    @StrutsParameter
    public void setPluginAccessor(PluginAccessor pluginAccessor) {
        this.pluginAccessor = pluginAccessor;
    }

    public MoSAMLSettings getSettings() {
        return settings;
    }

    @StrutsParameter
    public void setSettings(MoSAMLSettings settings) {
        this.settings = settings;
    }

    @StrutsParameter
    public boolean isSCIMPluginInstalled() {
        return isSCIMPluginInstalled;
    }

    /**
     * Writes the same field as setIsSCIMPluginInstalled, under the property name
     * "SCIMPluginInstalled".
     */
    @StrutsParameter
    public void setSCIMPluginInstalled(boolean SCIMPluginInstalled) {
        isSCIMPluginInstalled = SCIMPluginInstalled;
    }

    @StrutsParameter
    public String getAtl_token() {
        return atl_token;
    }

    @StrutsParameter
    public void setAtl_token(String atl_token) {
        this.atl_token = atl_token;
    }


    public MoSAMLUserManager getMoSAMLUserManager() {
        return moSAMLUserManager;
    }

    @StrutsParameter
    public void setMoSAMLUserManager(MoSAMLUserManager moSAMLUserManager) {
        this.moSAMLUserManager = moSAMLUserManager;
    }

    public MoPluginHandler getMoPluginHandler() {
        return moPluginHandler;
    }

    @StrutsParameter
    public void setMoPluginHandler(MoPluginHandler moPluginHandler) {
        this.moPluginHandler = moPluginHandler;
    }

    /**
     * Under JavaBeans naming this exposes the property "SCIMPluginEnabled". It is the only getter
     * for the enabled flag.
     */
    @StrutsParameter
    public boolean isSCIMPluginEnabled() {
        return isSCIMPluginEnabled;
    }

    @StrutsParameter
    public void setSCIMPluginEnabled(boolean SCIMPluginEnabled) {
        isSCIMPluginEnabled = SCIMPluginEnabled;
    }
}
