package com.lanvirio.sso.saml.jira;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.json.JSONArray;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.Contact;
import com.atlassian.upm.api.license.entity.PluginLicense;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;

public class MoSAMLSettings {
    private PluginSettings pluginSettings;

    private PluginLicenseManager pluginLicenseManager;
    private UserManager userManager;
    private PluginAccessor pluginAccessor;

    private MoOfflineLicenseSettings offlineLicenseSettings;

    private static Log LOGGER;


    /**
     * Only the first license contact is used. No license or no contacts gives an empty string,
     * never null.
     */
    public String getContactEmail() {
        Iterator<Contact> itr;
        String email = "";
            if (pluginLicenseManager.getLicense().isDefined())
            {
                itr = pluginLicenseManager.getLicense().get().getContacts().iterator();
                if(itr.hasNext()) {
                    email = itr.next().getEmail();
                }
                else
                {
                    email = "";
                }
                return email;
            }

            return "";
    }

    /**
     * A marketplace license, when present, alone decides the result. Without one, a server
     * instance passes if its offline license is valid or if no offline key has been entered at
     * all.
     */
    public Boolean isLicenseValid(){
        if(pluginLicenseManager.getLicense().isDefined())
        {
            if( pluginLicenseManager.getLicense().get().isValid() == false || pluginLicenseManager.getLicense().get().getError().isDefined() != false)
            {
                LOGGER.debug("Invalid License");
                return Boolean.FALSE;
            }
            return Boolean.TRUE;
        }

        if (!offlineLicenseSettings.isDatacenter()) {
            if (offlineLicenseSettings.isOfflineLicenseValid()) {
                return Boolean.TRUE;
            } else if (StringUtils.equals(offlineLicenseSettings.getOfflineLicenseKey(),"")) {
                return Boolean.TRUE;
            }
            return Boolean.FALSE;
        }


        return Boolean.TRUE;
    }

    public Boolean getIsDataCenter(){
        return offlineLicenseSettings.isDatacenter();
    }

    /**
     * This can only return true when the license is invalid, so it reports an invalid evaluation
     * or subscription license. Any exception, including one from reading the license, is logged
     * and gives false.
     */
    public Boolean isEvaluationOrSubscriptionLicense()
    {
        try {
            if (!isLicenseValid()) {
                PluginLicense pluginLicense = pluginLicenseManager.getLicense().get();
                if (pluginLicense.isEvaluation() || pluginLicense.isSubscription()) {
                    return Boolean.TRUE;
                }
            }
        }
        catch(Exception e)
        {
            LOGGER.error(e);
        }
        return Boolean.FALSE;
    }

    /**
     * With a marketplace license this reports maintenance expiry, not validity. Without one,
     * server follows the offline license and data center is always treated as expired.
     */
    public Boolean isLicenseExpired(){
        LOGGER.debug(" in is license expired ");
        if(pluginLicenseManager.getLicense().isDefined())
            return pluginLicenseManager.getLicense().get().isMaintenanceExpired();
        else {
            if (!offlineLicenseSettings.isDatacenter()) {
                return !offlineLicenseSettings.isOfflineLicenseValid();
            }
            return true;
        }
    }

    /**
     * Having no marketplace license counts as evaluation.
     */
    public Boolean isEvaluationLicense(){
        LOGGER.debug(" in license evaluation  ");
        if(pluginLicenseManager.getLicense().isDefined())
            return pluginLicenseManager.getLicense().get().isEvaluation();
        else
            return true;
    }


    /**
     * The rules differ from isLicenseValid. On server, a defined marketplace license passes
     * without its validity being checked. On data center it must be valid and carry no error. With
     * no marketplace license, only a valid offline license on server passes. Any exception yields
     * false.
     */
    public boolean isLicenseDefinedAndValid() {
        try
        {
            Boolean isDefined;
            Boolean isValid = false;
            isDefined = pluginLicenseManager.getLicense().isDefined();
            if (isDefined) {
                if (!offlineLicenseSettings.isDatacenter()) {
                    return Boolean.TRUE;
                } else {
                    if (pluginLicenseManager.getLicense().get().isValid() && !pluginLicenseManager.getLicense().get().getError().isDefined()) {
                        isValid = true;
                    } else {
                        LOGGER.debug("Invalid License");
                        isValid = false;
                    }
                    return isDefined && isValid;
                }
            } else {
                if (!offlineLicenseSettings.isDatacenter()) {
                    isValid = offlineLicenseSettings.isOfflineLicenseValid();
                    return isValid;
                }
                return Boolean.FALSE;

            }
        }
        catch(Exception e)
        {
            LOGGER.error("Error occurred while fetching license details "+e);
            return Boolean.FALSE;
        }
    }

    /**
     * Global settings are shared by the whole instance, not kept per project or per user.
     */
    public void setPluginSettingsFactory(PluginSettingsFactory pluginSettingsFactory) {
        this.pluginSettings = pluginSettingsFactory.createGlobalSettings();
    }

    public String getManageAddOnURL(){
        return getSpBaseUrl().concat("/plugins/servlet/upm");
    }

    public String getOfflineLicensingPageUrl() {
        return getSpBaseUrl().concat("/secure/admin/samlsso.licensing.jspa");
    }

    public void setUserManager(com.atlassian.jira.user.util.UserManager userManager) {
        this.userManager = userManager;
    }

    public void clearPluginSettings() {
        // The migration flag and the offline license key survive a reset
        for (MoPluginConstants keys : MoPluginConstants.values()) {
            // Every constant key except these two is removed, so a reset does not repeat the
            // migration and keeps the entered offline license.
            if (!StringUtils.equals(MoPluginConstants.IS_MIGRATED.getKey(), keys.getKey()) && !StringUtils.equals(MoPluginConstants.OFFLINE_LICENSE_KEY.getKey(),keys.getKey())) {
                pluginSettings.remove(keys.getKey());
            }
        }

        // Each IdP goes through removeIdp so that its per-IdP entries and its domain, map and
        // SSO-list entries are dropped too.
        for (String idp: this.getIdPList()){
            this.removeIdp(idp);
        }

        // Redirection rules are stored under the rule prefix plus the rule name, so each one is
        // removed one by one.
        for (String ruleName: this.getJiraRedirectionRulesMap().keySet()){
            pluginSettings.remove(MoPluginConstants.REDIRECTION_RULE.getKey() + ruleName);
        }

        for (String ruleName: this.getJSDRedirectionRulesMap().keySet()){
            pluginSettings.remove(MoPluginConstants.REDIRECTION_RULE.getKey() + ruleName);
        }
    }

    /**
     * Only these fixed keys are removed. Per-IdP entries, the IdP list and redirection rules are
     * left in place.
     */
    public void clearOldConfiguration(){
        pluginSettings.remove(MoPluginConstants.IDP_ENTITY_ID.getKey());
        pluginSettings.remove(MoPluginConstants.SSO_URL.getKey());
        pluginSettings.remove(MoPluginConstants.SSO_BINDING_TYPE.getKey());
        pluginSettings.remove(MoPluginConstants.SLO_URL.getKey());
        pluginSettings.remove(MoPluginConstants.SLO_BINDING_TYPE.getKey());
        pluginSettings.remove(MoPluginConstants.X509_CERTIFICATE.getKey());
        pluginSettings.remove(MoPluginConstants.ALL_X509_CERTIFICATES.getKey());
        pluginSettings.remove(MoPluginConstants.SIGNED_REQUEST.getKey());
        pluginSettings.remove(MoPluginConstants.EMAIL_ATTRIBUTE.getKey());
        pluginSettings.remove(MoPluginConstants.USERNAME_ATTRIBUTE.getKey());
        pluginSettings.remove(MoPluginConstants.FULL_NAME_ATTRIBUTE.getKey());
        pluginSettings.remove(MoPluginConstants.USE_SEPARATE_NAME_ATTRIBUTE.getKey());
        pluginSettings.remove(MoPluginConstants.FIRST_NAME_ATTRIBUTE.getKey());
        pluginSettings.remove(MoPluginConstants.LAST_NAME_ATTRIBUTE.getKey());
        pluginSettings.remove(MoPluginConstants.LOGIN_USER_ATTRIBUTE.getKey());
        pluginSettings.remove(MoPluginConstants.KEEP_EXISTING_USER_ATTRIBUTES.getKey());
        pluginSettings.remove(MoPluginConstants.ENABLE_REGEX_PATTERN.getKey());
        pluginSettings.remove(MoPluginConstants.REGEX_PATTERN.getKey());
        pluginSettings.remove(MoPluginConstants.ROLE_ATTRIBUTE.getKey());
        pluginSettings.remove(MoPluginConstants.DEFAULT_GROUP.getKey());
        pluginSettings.remove(MoPluginConstants.DEFAULT_GROUPS.getKey());
        pluginSettings.remove(MoPluginConstants.ROLE_MAPPING.getKey());
        pluginSettings.remove(MoPluginConstants.CREATE_USER_IF_ROLE_MAPPED.getKey());
        pluginSettings.remove(MoPluginConstants.ALLOW_USER_CREATION.getKey());
        pluginSettings.remove(MoPluginConstants.FORCE_AUTHENTICATION.getKey());
        pluginSettings.remove(MoPluginConstants.KEEP_EXISTING_USER_ROLES.getKey());
        pluginSettings.remove(MoPluginConstants.IDP_METADATA_URL.getKey());
        pluginSettings.remove(MoPluginConstants.METADATA_OPTION.getKey());
        pluginSettings.remove(MoPluginConstants.REFRESH_METADATA.getKey());
        pluginSettings.remove(MoPluginConstants.METADATA_REFRESH_INTERVAL.getKey());
        pluginSettings.remove(MoPluginConstants.CUSTOM_REFRESH_INTERVAL.getKey());
        pluginSettings.remove(MoPluginConstants.CUSTOM_REFRESH_INTERVAL_UNIT.getKey());
        pluginSettings.remove(MoPluginConstants.INPUT_METADATA_URL.getKey());
        pluginSettings.remove(MoPluginConstants.ON_THE_FLY_GROUP_MAPPING.getKey());
        pluginSettings.remove(MoPluginConstants.ON_THE_FLY_DO_NOT_REMOVE_GROUPS.getKey());
        pluginSettings.remove(MoPluginConstants.ENABLE_LOGIN_TEMPLATE.getKey());
        pluginSettings.remove(MoPluginConstants.ENABLE_LOGIN_TEMPLATE_FOR_SERVICEDESK.getKey());
        pluginSettings.remove(MoPluginConstants.LOGIN_TEMPLATE.getKey());
        pluginSettings.remove(MoPluginConstants.LOGIN_TEMPLATE_FOR_SERVICEDESK.getKey());
        pluginSettings.remove(MoPluginConstants.ERROR_MSG_TEMPLATE.getKey());
        pluginSettings.remove(MoPluginConstants.LOGOUT_TEMPLATE_JIRA.getKey());
        pluginSettings.remove(MoPluginConstants.LOGOUT_TEMPLATE_JSD.getKey());

    }

    public void removeIdp(String idpID) {
        pluginSettings.remove(MoPluginConstants.IDP_CONFIG + idpID);
        pluginSettings.remove(MoPluginConstants.METADATA_OPTION + idpID);
        pluginSettings.remove(MoPluginConstants.ATTRIBUTE_MAPPING_CONFIG + idpID);
        pluginSettings.remove(MoPluginConstants.GROUP_MAPPING_CONFIG + idpID);
        HashMap<String, String> domainMapping = this.getDomainMapping();
        List<String> domains = this.getDomains();
        ArrayList<String> idpList = this.getIdPList();

        HashMap<String, String> idpMap = this.getIdpMap();

        HashMap<String, String> issuerMap = this.getIssuerMap();

        // Entries are dropped through the iterator, because removing from the map inside the loop
        // would throw ConcurrentModificationException.
        Iterator< Map.Entry<String,String> > domainMappingIterator = domainMapping.entrySet().iterator();
        while(domainMappingIterator.hasNext())
        {
            Map.Entry<String,String> currentEntry = domainMappingIterator.next();
            if(currentEntry.getValue().equals(idpID))
                domainMappingIterator.remove();
        }

        // Domains are stored parallel to the IdP list, so drop the entry at the same position
        if (idpList != null && idpList.contains(idpID)){
            // The index must be taken before the IdP is removed from the list, otherwise it no
            // longer points at the matching domain.
            int index = idpList.indexOf(idpID);
            // The domains list can be shorter than the IdP list, so the size check keeps remove
            // from going out of bounds.
            if(domains.size() > index)
                domains.remove(index);
            idpList.remove(idpID);
            idpMap.remove(idpID);
            issuerMap.remove(idpID);
        }

        ArrayList<String> ssoEnabledForSoftwareIdpList = this.getSsoEnabledForSoftwareIdPList();
        if (ssoEnabledForSoftwareIdpList != null && ssoEnabledForSoftwareIdpList.contains(idpID)){
            ssoEnabledForSoftwareIdpList.remove(idpID);
        }
        this.setSsoEnabledForSoftwareIdPList(ssoEnabledForSoftwareIdpList);
        ArrayList<String> ssoEnabledForServiceDeskIdpList = this.getSsoEnabledForServiceDeskIdPList();
        if (ssoEnabledForServiceDeskIdpList != null && ssoEnabledForServiceDeskIdpList.contains(idpID)){
            ssoEnabledForServiceDeskIdpList.remove(idpID);
        }
        this.setSsoEnabledForServiceDeskIdPList(ssoEnabledForServiceDeskIdpList);

        this.setIdpMap(idpMap);

        this.setIssuerMap(issuerMap);

        this.setIdPList(idpList);
        LOGGER.debug("[removeIdP] Domain Mapping: " + domainMapping.toString());
        LOGGER.debug("[removeIdP] Domains: " + domains.toString());
        this.setDomainMapping(domainMapping);
        this.setDomains(domains.toArray(new String[0]));

        // The IdP list is read again after saving. One remaining IdP turns off the multiple-IdP
        // popup, and none remaining turns off the single-IdP popup.
        if(this.getIdPList().size()==1 && this.getShowMultipleIDPRedirectionPopup()){
            this.setShowMultipleIDPRedirectionPopup(false);
        }else if(this.getIdPList().size()==0 && this.getShowSingleIDPRedirectionPopup()){
            this.setShowSingleIDPRedirectionPopup(false);
        }
    }

    public List<String> convertSelect2StringToList(String groups){
        List<String> groupsList = new ArrayList<>();
        if (StringUtils.isBlank(groups)){
            return groupsList;
        }
        LOGGER.debug("multiple groups -" + groups.toString());
        // StringUtils.split merges adjacent commas, so "a,,b" gives [a, b]. Tokens are not
        // trimmed, so "a, b" gives ["a", " b"].
        Collections.addAll(groupsList, StringUtils.split(groups,","));
        groupsList.removeAll(Arrays.asList(null, ""));
        return groupsList;
    }
    /**
     * A null array gives an empty list. A non-string element can make getString throw
     * JSONException to the caller.
     */
    public List<String> converJasonArrayToList(JSONArray agentGroupsArray) throws JSONException {
        List<String> agentGroups = new ArrayList<>();
            if (agentGroupsArray != null)
                for (int i = 0; i < agentGroupsArray.length(); i++) {
                    agentGroups.add(agentGroupsArray.getString(i));
                }
        return agentGroups;
    }

    public String getOrganizationName() {
        return StringUtils.defaultIfBlank((String) pluginSettings.get(MoPluginConstants.ORGANIZATION_NAME.getKey()), "exampleorg");
    }

    /**
     * Blank input stores the placeholder, so the getter and the stored value agree. The same holds
     * for the other organization and contact setters below.
     */
    public void setOrganizationName(String organizationName) {
        pluginSettings.put(MoPluginConstants.ORGANIZATION_NAME.getKey(),
                StringUtils.defaultIfBlank(organizationName, "exampleorg"));
    }

    public String getOrganizationDisplayName() {
        return StringUtils.defaultIfBlank((String) pluginSettings.get(MoPluginConstants.ORGANIZATION_DISPLAY_NAME.getKey()), "exampleorg");
    }

    public void setOrganizationDisplayName(String organizationDisplayName) {
        pluginSettings.put(MoPluginConstants.ORGANIZATION_DISPLAY_NAME.getKey(),
                StringUtils.defaultIfBlank(organizationDisplayName, "exampleorg"));
    }

    public String getOrganizationUrl() {
        return StringUtils.defaultIfBlank((String) pluginSettings.get(MoPluginConstants.ORGANIZATION_URL.getKey()), "http://exampleorg.example");
    }

    public void setOrganizationUrl(String organizationUrl) {
        pluginSettings.put(MoPluginConstants.ORGANIZATION_URL.getKey(),
                StringUtils.defaultIfBlank(organizationUrl, "http://exampleorg.example"));
    }

    public String getTechnicalContactName() {
        return StringUtils.defaultIfBlank((String) pluginSettings.get(MoPluginConstants.TECHNICAL_CONTACT_NAME.getKey()), "Example Vendor");
    }

    public void setTechnicalContactName(String technicalContactName) {
        pluginSettings.put(MoPluginConstants.TECHNICAL_CONTACT_NAME.getKey(),
                StringUtils.defaultIfBlank(technicalContactName, "Example Vendor"));
    }

    public String getTechnicalContactEmail() {
        return StringUtils.defaultIfBlank((String) pluginSettings.get(MoPluginConstants.TECHNICAL_CONTACT_EMAIL.getKey()), "support@vendor.example");
    }

    public void setTechnicalContactEmail(String technicalContactEmail) {
        pluginSettings.put(MoPluginConstants.TECHNICAL_CONTACT_EMAIL.getKey(),
                StringUtils.defaultIfBlank(technicalContactEmail, "support@vendor.example"));
    }

    public String getSupportContactName() {
        return StringUtils.defaultIfBlank((String) pluginSettings.get(MoPluginConstants.SUPPORT_CONTACT_NAME.getKey()), "Example Vendor");
    }

    public void setSupportContactName(String supportContactName) {
        pluginSettings.put(MoPluginConstants.SUPPORT_CONTACT_NAME.getKey(),
                StringUtils.defaultIfBlank(supportContactName, "Example Vendor"));
    }

    public String getSupportContactEmail() {
        return StringUtils.defaultIfBlank((String) pluginSettings.get(MoPluginConstants.SUPPORT_CONTACT_EMAIL.getKey()), "support@vendor.example");
    }

    public void setSupportContactEmail(String supportContactEmail) {
        pluginSettings.put(MoPluginConstants.SUPPORT_CONTACT_EMAIL.getKey(),
                StringUtils.defaultIfBlank(supportContactEmail, "support@vendor.example"));
    }

    /**
     * A null argument is stored as "false", so the stored value is always "true" or "false".
     */
    public void setEnablePasswordChange(Boolean enableSAMLSSO) {
        pluginSettings.put(MoPluginConstants.ENABLE_PASSWORD_CHANGE.getKey(), BooleanUtils.toString(enableSAMLSSO, "true","false","false"));
    }

    public void setPassiveSSO(Boolean passiveSSO) {
        pluginSettings.put(MoPluginConstants.PASSIVE_SSO.getKey(), BooleanUtils.toString(passiveSSO, "true","false","false"));
    }

    public Boolean getPassiveSSO(){
        // BooleanUtils.toBoolean already maps null or unrecognised text to false, so the outer
        // default never changes the result.
        return BooleanUtils.toBooleanDefaultIfNull(BooleanUtils.toBoolean((String) pluginSettings.get(MoPluginConstants.PASSIVE_SSO.getKey())), false);
    }

    public void setCustomSPEntityID(String customSPEntityID) {
        // A blank value stores the current SP entity ID, so later changes to that ID do not
        // follow. The getter falls back the same way when nothing is stored.
        pluginSettings.put(MoPluginConstants.CUSTOM_SP_ENTITY_ID.getKey(), StringUtils.defaultIfBlank(customSPEntityID,getSpEntityId()));
    }
    public String getCustomSPEntityID(){
        return StringUtils.defaultIfBlank((String) pluginSettings.get(MoPluginConstants.CUSTOM_SP_ENTITY_ID.getKey()), getSpEntityId());
    }

    /**
     * An unset value means password change stays enabled, unlike the other flags here, which
     * default to false.
     */
    public Boolean getEnablePasswordChange() {
        String enablePasswordChange = (String) pluginSettings.get(MoPluginConstants.ENABLE_PASSWORD_CHANGE.getKey());
        if (StringUtils.isBlank(enablePasswordChange)){
            return Boolean.TRUE;
        }
        return BooleanUtils.toBoolean(enablePasswordChange);
    }

    public void setRestrictUserSignupJSD(Boolean restrictUserSignupJSD) {
        this.pluginSettings.put(MoPluginConstants.RESTRICT_USERSIGNUP_JSD.getKey(), BooleanUtils.toString(restrictUserSignupJSD,"true","false","false"));
    }

    /**
     * An unset value means signup is not restricted.
     */
    public Boolean getRestrictUserSignupJSD(){
        String restrictUserSignupJSD = (String) this.pluginSettings.get(MoPluginConstants.RESTRICT_USERSIGNUP_JSD.getKey());
        if(StringUtils.isBlank(restrictUserSignupJSD))
            return Boolean.FALSE;
        return BooleanUtils.toBoolean(restrictUserSignupJSD);
    }
    public void setHeaderAuthenticationSettings(Boolean headerAuthentication) {
        pluginSettings.put(MoPluginConstants.ENABLE_HEADER_AUTHENTICATION.getKey(), BooleanUtils.toString(headerAuthentication,"true","false","false"));
    }
    public Boolean getHeaderAuthenticationSettings() {
        // toBooleanObject also accepts forms such as "yes", "on" or "y". Null or unrecognised text
        // gives null, which is then turned into false.
        return BooleanUtils.toBooleanDefaultIfNull(BooleanUtils.toBooleanObject((String) pluginSettings.get(MoPluginConstants.ENABLE_HEADER_AUTHENTICATION.getKey())), false);
    }
    public String getHeaderAuthenticationAttribute() {
        return StringUtils.defaultIfBlank((String) pluginSettings.get(MoPluginConstants.HEADER_AUTHENTICATION_ATTRIBUTE.getKey()),"jira-user");
    }
    public void setHeaderAuthenticationAttribute(String headerAuthenticationAttribute) {
        // A blank value is replaced by "jira-user" before trimming, so "  x " is stored as "x" and
        // "   " is stored as "jira-user".
        pluginSettings.put(MoPluginConstants.HEADER_AUTHENTICATION_ATTRIBUTE.getKey(), StringUtils.trimToEmpty(StringUtils.defaultIfBlank(headerAuthenticationAttribute,"jira-user")));
    }

    public String getHeaderAuthenticationRelayStateAttribute() {
        return StringUtils.defaultIfBlank((String) pluginSettings.get(MoPluginConstants.HEADER_AUTHENTICATION_RELAY_STATE_ATTRIBUTE.getKey()),"relay-state-url");
    }
    public void setHeaderAuthenticationRelayStateAttribute(String headerAuthenticationAttribute) {
        // A blank value falls back to "relay-state-url", and anything else is stored trimmed.
        pluginSettings.put(MoPluginConstants.HEADER_AUTHENTICATION_RELAY_STATE_ATTRIBUTE.getKey(), StringUtils.trimToEmpty(StringUtils.defaultIfBlank(headerAuthenticationAttribute,"relay-state-url")));
    }

    public String getPluginVersion() {
        // The license manager's plugin key identifies this plugin, so the version and name are
        // those of this plugin itself.
        String pluginKey = pluginLicenseManager.getPluginKey();
        Plugin plugin = pluginAccessor.getPlugin(pluginKey);
        return plugin.getPluginInformation().getVersion();
    }
    public String getPluginName() {
        String pluginKey = pluginLicenseManager.getPluginKey();
        Plugin plugin = pluginAccessor.getPlugin(pluginKey);
        return plugin.getName();
    }

}
