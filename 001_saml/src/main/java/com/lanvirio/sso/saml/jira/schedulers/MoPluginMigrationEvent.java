/*
 * Runs a one-time conversion of the stored SAML plugin settings into a newer layout when Spring
 * finishes creating this bean. afterPropertiesSet calls migrateSettings. When the isMigrated flag
 * is false and at least one IdP is configured, it builds an issuer map, splits the shared logout
 * settings into separate Jira and service desk fields, and turns domain mappings and agent groups
 * into redirection rules. It also sets default login targets, converts the admin-session option
 * and inverts two per-IdP flags. All results are written through MoSAMLSettings or
 * MoPluginHandler's static save methods, and isMigrated is set afterwards.
 */
package com.lanvirio.sso.saml.jira.schedulers;

import com.atlassian.jira.util.json.JSONException;
import com.atlassian.sal.api.scheduling.PluginScheduler;
import com.lanvirio.sso.saml.dto.MoIDPConfig;
import com.lanvirio.sso.saml.jira.MoPluginHandler;
import com.lanvirio.sso.saml.jira.MoSAMLSettings;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

public class MoPluginMigrationEvent implements InitializingBean, DisposableBean {

    private static Log LOGGER = LogFactory.getLog(MoPluginMigrationEvent.class);

    private final PluginScheduler pluginScheduler;
    private MoSAMLSettings settings;
    private MoPluginHandler pluginHandler;

    public MoPluginMigrationEvent(MoSAMLSettings settings, PluginScheduler pluginScheduler, MoPluginHandler pluginHandler) {
        this.settings = settings;
        this.pluginScheduler = pluginScheduler;
        this.pluginHandler = pluginHandler;
    }

    /**
     * Spring calls this once after constructor injection, so the migration check runs each time
     * the plugin context starts.
     */
    @Override
    public void afterPropertiesSet() throws Exception {
        LOGGER.debug("MoPluginMigrationEvent afterPropertiesSet Called");
        migrateSettings();
    }

    private void migrateSettings() {
        LOGGER.debug("migratingSettings");
        // Both conditions matter: the isMigrated flag keeps the flag inversion in
        // migrateDoubleNegativeSettings from running twice and flipping values back, and an empty
        // IdP list leaves nothing to convert.
        if (!settings.getisMigrated() && !settings.getIdPList().isEmpty()) {
            addIssuerMap();
            migrateSigninTabSettings();
            if(settings.getUseDomainMapping()) {
                migrateDomainMappingSettings();
            }
            // Runs before migrateAgentSSO, so the service desk default set here can be replaced by
            // "loginPage" when agent SSO is migrated.
            migrateAutoRedirectToIDP();
            migrateAgentSSO();
            migrateAdminLoginSettings();
            migrateDoubleNegativeSettings();
            // Every IdP configured at this point becomes SSO-enabled for both Jira and the service
            // desk.
            settings.setSsoEnabledForSoftwareIdPList(settings.getIdPList());
            settings.setSsoEnabledForServiceDeskIdPList(settings.getIdPList());            
        }
        // Set even when the guard skipped the work, so IdPs added after this first run are never
        // passed through this migration.
        settings.setisMigrated(true);
    }

    private void addIssuerMap() {
        LOGGER.info("Adding Issuer Map");
        List<String> idpList = settings.getIdPList();
        HashMap<String, String> issuerMap = new HashMap<>();

        // Keys each IdP id to its entity id; if two configs report the same id, the later one
        // overwrites the earlier.
        for(String idpId : idpList) {
            MoIDPConfig idpConfig = MoPluginHandler.constructIdpConfigObject(idpId);
            issuerMap.put(idpConfig.getId(), idpConfig.getIdpEntityId());
        }

        settings.setIssuerMap(issuerMap);
    }

    private void migrateAgentSSO() {
        LOGGER.info("Migrating SSO for Agents");
        if(!settings.getEnableForAgents()) {
            return;
        }
        List<String> agentGroups = settings.getAgentGroups();
        // Rules are created only when exactly one IdP exists, since every rule must point at that
        // single IdP.
        if(settings.getIdPList().size() == 1 ) {
            int i = 0;
            String ruleName = "agentRule";
            String decisionFactor = "group";
            String conditionOperation = "equals";
            String idp = settings.getIdPList().get(0);
            try {
                for (String group : agentGroups) {
                    // Pre-increment numbers the rules from 1: groups [a, b] give agentRule1 for a
                    // and agentRule2 for b, both pointing to the one IdP.
                    MoPluginHandler.saveRedirectionRules("jsd", ruleName + ++i, decisionFactor, conditionOperation, group, idp);   
                }
            } catch (JSONException e) {
                LOGGER.error("An error occurred while migrating Agents", e);
            }
            settings.setDefaultJSDIDP("loginPage");
        }
    }

    private void migrateAdminLoginSettings() {
        LOGGER.info("Migrating Admin Login settings");
        String adminSessionOption = settings.getAdminSessionOption();
        LOGGER.debug("adminSessionOption: " + adminSessionOption);
        // A null option makes this String switch throw NullPointerException; any value other than
        // the three cases leaves both admin flags unchanged.
        switch(adminSessionOption) {
            case "disableAdminSession":
                settings.setEnableAdminSSO(false);
                settings.setEnableAdminSSORedirect(false);
                break;
            case "noAdminSessionOption":
                settings.setEnableAdminSSO(true);
                settings.setEnableAdminSSORedirect(false);
                break;
            case "redirectOnAdminTimeout":
                settings.setEnableAdminSSO(true);
                settings.setEnableAdminSSORedirect(true);
                break;
        }
    }

    private void migrateAutoRedirectToIDP() {
        // Always enabled by the migration, whatever the stored options are.
        settings.setBackdoorEnabled(true);
        // Direct redirect to an IdP is kept only when default login is disabled and exactly one
        // IdP exists; with two IdPs both defaults become "loginPage".
        if (!settings.getDefaultLoginDisabled() || settings.getIdPList().size() != 1) {
            settings.setDefaultJiraIDP("loginPage");
            settings.setDefaultJSDIDP("loginPage");
        } else {
            List<String> idpList = settings.getIdPList();
            settings.setDefaultJiraIDP(idpList.get(0));
            settings.setDefaultJSDIDP(idpList.get(0));
        }
    }

    /**
     * Only logs; no migration state is undone.
     */
    @Override
    public void destroy() throws Exception {
        LOGGER.debug("MoPluginMigrationEvent destroy Called");
    }

    /**
     * Jira and the service desk receive identical copies of the single logout template, custom URL
     * and enable flag, so they can later be edited separately.
     */
    public void migrateSigninTabSettings(){

        LOGGER.debug("in migrateSigninTabSettings");
        settings.setJiraLogoutTemplate(settings.getLogoutTemplate());
        settings.setJiraCustomLogoutURL(settings.getCustomLogoutURL());
        settings.setJsdLogoutTemplate(settings.getLogoutTemplate());
        settings.setJsdCustomLogoutURL(settings.getCustomLogoutURL());
        settings.setEnableJiraLogoutTemplate(settings.getEnablelogoutTemplate());
        settings.setEnableJSDLogoutTemplate(settings.getEnablelogoutTemplate());
    }

    private void migrateDomainMappingSettings() {
        LOGGER.info("Migrating Domain Mapping Settings");
        String ruleName = "domainMapping"; 
        String decisionFactor = "domain";
        String conditionOperation = "equals";

        Map<String, String> domainMapping = settings.getDomainMapping();
        // One counter numbers each pair of rules: the first entry yields domainMapping_jira_1 and
        // domainMapping_jsd_1, because ++i runs only in the Jira call.
        int i = 0;
        // A JSONException aborts the remaining entries; rules saved before it stay saved.
        try {
            for (Map.Entry<String, String> domainEntry : domainMapping.entrySet() ) {
                MoPluginHandler.saveRedirectionRules("jira", ruleName + "_jira_" + ++i, decisionFactor, conditionOperation, domainEntry.getKey(), domainEntry.getValue());
                
                MoPluginHandler.saveRedirectionRules("jsd", ruleName + "_jsd_" + i, decisionFactor, conditionOperation, domainEntry.getKey(), domainEntry.getValue());   
            }
        } catch (JSONException e) {
            LOGGER.error("An error occurred while migrating domain mapping", e);
        }
    }

    private void migrateDoubleNegativeSettings() {
        LOGGER.debug("Migrating Disable user and group mapping settings to new format");
        List<String> idpList = settings.getIdPList();
        if(idpList.size() > 0) {
            for(String idpId : idpList) {
                MoIDPConfig idpConfig = MoPluginHandler.constructIdpConfigObject(idpId);
                // The stored flag has the opposite meaning in the new format, so it is inverted before saving
                Boolean keepExistingUserAttributes = idpConfig.getKeepExistingUserAttributes();
                idpConfig.setKeepExistingUserAttributes(!keepExistingUserAttributes);
                // The whole attribute mapping is re-saved because this method takes every field;
                // only the inverted flag differs from the loaded config.
                MoPluginHandler.saveAttributeMapping(
                    idpConfig.getId(), 
                    idpConfig.getUsernameAttr(), 
                    idpConfig.getEmailAttr(), 
                    idpConfig.getFullNameAttr(), 
                    idpConfig.getUseSeparateNameAttribute(),
                    idpConfig.getFirstNameAttribute(),
                    idpConfig.getLastNameAttribute(),
                    idpConfig.getKeepExistingUserAttributes(),
                    idpConfig.getRegexPattern(),
                    idpConfig.getRegexUserProfile(),
                    idpConfig.getTestUserRegex(),
                    idpConfig.getRegexPatternEnabled(),
                    idpConfig.getLoginUserAttribute(),
                    idpConfig.getLoginUserCrowdAttributeMapping(),
                    idpConfig.getFallbackOptionEnabled(),
                    idpConfig.getCustomAttributeMapping());
            
                // The same inversion is applied to the role flag, and the full role mapping is
                // saved again.
                Boolean keepExistingUserRoles = idpConfig.getKeepExistingUserRoles();
                idpConfig.setKeepExistingUserRoles(!keepExistingUserRoles);
                MoPluginHandler.saveRoleMapping(
                    idpConfig.getId(), 
                    idpConfig.getRoleAttribute(), 
                    idpConfig.getCreateUsersIfRoleMapped(), 
                    idpConfig.getKeepExistingUserRoles(), 
                    idpConfig.getRoleMapping(), 
                    idpConfig.getDefaultGroups(), 
                    idpConfig.getEnableDefaultGroupsFor(), 
                    idpConfig.getOnTheFlyGroupMapping(),
                    idpConfig.getOnTheFlyDoNotRemoveGroups(),
                    idpConfig.getCreateNewGroups(),
                    idpConfig.getOnTheFlyAssignNewGroupsOnly(),
                    idpConfig.getGroupRegexPatternEnabled(),
                    idpConfig.getRegexPatternForGroup(),
                    idpConfig.getRegexGroups(),
                    idpConfig.getTestRegex(),
                    idpConfig.getExcludeGroupsRegexPattern(),
                    idpConfig.getRegexPatternForExcludeGroups(),
                    idpConfig.getRemoteDirectorySync(),
                    idpConfig.getlowercaseGroupName()
                    );

                // Organization mapping is re-saved unchanged, using the values loaded by
                // constructIdpConfigObject.
                MoPluginHandler.saveOrganizationMapping(
                    idpConfig.getId(),
                    idpConfig.getOrganizationAttribute(),
                    idpConfig.getKeepExistingOrganization(),
                    idpConfig.getDefaultProjectsForOrganization()
                );
            }
        }
    }

}
