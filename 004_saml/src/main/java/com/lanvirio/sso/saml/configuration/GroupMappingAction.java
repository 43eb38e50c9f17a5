/*
 * Shows and saves the group mapping settings of one SAML identity provider. doGet and doPost both
 * require a system administrator and a valid license, and redirect to the login page or the
 * customer-login page otherwise. They then settle which IdP id to show, and doPost also hands the
 * submitted form to pluginConfigService.saveRoleMapping. Both end in initializeGroupMappingConfig,
 * which fills the template context from that IdP's IDPConfig or, when none is built, from the
 * plugin-wide settings. The chosen idpID and the parsed form values sit in instance fields, so
 * they are shared by all requests this servlet instance serves and carry over between calls.
 */
package com.lanvirio.sso.saml.configuration;

import com.atlassian.annotations.security.AdminOnly;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.user.UserRole;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.lanvirio.sso.saml.handler.PluginConfigHandler;
import com.lanvirio.sso.saml.model.IDPConfig;
import com.lanvirio.sso.saml.service.ApplicationServices;
import com.lanvirio.sso.saml.service.PluginConfigService;
import com.lanvirio.sso.saml.service.PluginLicenseService;
import com.lanvirio.sso.saml.service.PluginSettingsService;
import com.lanvirio.sso.saml.utils.HttpUtils;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lombok generates a constructor that takes the final fields in declaration order. The non-final
 * fields below keep their initial values and are not constructor arguments.
 */
@RequiredArgsConstructor
public class GroupMappingAction  extends HttpServlet {

    private static final Logger log = LoggerFactory.getLogger(GroupMappingAction.class);

    private static final String GROUP_MAPPING_VM_PATH ="/templates/group-mapping.vm";

    private final TemplateRenderer templateRenderer;

    private final PluginSettingsService pluginSettingsService;

    private final PluginConfigService pluginConfigService;

    private final PluginConfigHandler pluginConfigHandler;

    private final ApplicationServices applicationServices;

    private final PluginLicenseService pluginLicenseService;

    private final LoginUriProvider loginUriProvider;

    /**
     * Raw and split forms of the onTheFlyDoNotRemoveGroups parameter. They are set only while a
     * submitted POST is handled, and the list is passed on to saveRoleMapping.
     */
    private String[] onTheFlyDoNotRemoveGroups;
    private List<String> onTheFlyDoNotRemoveGroupsList;

    /**
     * Passed into pluginConfigHandler.initializeDefaultConfig on every render. Nothing in this
     * class changes them from "", so the error text in the catch blocks goes to sendError and not
     * to the template.
     */
    private String successMessage = "";
    private String errorMessage = "";

    /**
     * A POST sets idpID from the request, while a GET fills it only when it is blank. A GET after
     * a POST therefore keeps showing the IdP that was last posted.
     */
    private String defaultGroups;
    private String idpID;
    private String idpName;


    /**
     * Serves the page for the current idpID after the admin and license checks, choosing an IdP
     * when none is set yet. Any exception inside the try becomes a 500 response with a fixed
     * message, and no page is rendered.
     */
    @AdminOnly
    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {

        log.info("Crowd SAML Configuration. Group Mapping : GET ");

        try {
            if (!applicationServices.isSystemAdmin()) {
                log.warn(
                        "User is not logged in or does not have System Admin permission, redirecting to login page");
                res.sendRedirect(loginUriProvider.getLoginUriForRole(HttpUtils.getUri(req), UserRole.ADMIN)
                        .toASCIIString());
                return;
            }
            if (!pluginLicenseService.isValidLicense()) {
                log.warn(
                        "Customer is not registered or license is invalid, Redirecting user : {} for registration and license activation ");
                res.sendRedirect(pluginSettingsService.getBaseUrl()
                        .concat("/plugins/servlet/crowd-saml/config/customer-login"));
                return;
            }

            // If no id is remembered and IdPs are stored, the first id from getIdPList is used.
            // The emptiness check reads getIdpMap, so the map and the list are expected to hold
            // the same IdPs. If none are stored, a random UUID becomes the id.
            // replaceOldSettingsWithNew is then called with that UUID and the name "IDP" only when
            // an SSO service URL is already configured. Otherwise the UUID is only kept in idpID.
            if(StringUtils.isBlank(idpID)) {
                if(!pluginSettingsService.getIdpMap().isEmpty()) {
                    idpID = pluginSettingsService.getIdPList().get(0);
                } else {
                    idpID=UUID.randomUUID().toString();
                    if(StringUtils.isNotBlank(pluginSettingsService.getSsoServiceUrl())) {
                        idpName="IDP";
                        pluginConfigService.replaceOldSettingsWithNew(idpID,idpName);
                    }
                }
            }
        } catch (Exception e) {
            String errorMessage="An error occurred while initializing the advance configuration page";
            log.error("Failed to render the Group Mapping page. Error details: {}", e.getMessage(), e);
            res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, errorMessage);
            return;
        }

        // Rendering sits outside the try, so an exception from building the context or from the
        // template is not turned into the 500 above; it propagates out of doGet.
        res.setContentType("text/html;charset=utf-8");
        templateRenderer.render(GROUP_MAPPING_VM_PATH, initializeGroupMappingConfig(req, res), res.getWriter());
    }


    /**
     * Saves the group mapping form when roleMappingSubmitted is true, then renders the page for
     * the posted idpID. When the flag is false or missing nothing is saved, and the post only
     * changes which IdP is shown. The checks and the 500 handling match doGet.
     */
    @AdminOnly
    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {

        log.info("Crowd SAML Configuration. Group Mapping : POST ");
        log.debug("GroupMapping doPost execute Submitted: " + req.getParameter("roleMappingSubmitted"));

        try {
            if (!applicationServices.isSystemAdmin()) {
                log.warn(
                        "User is not logged in or does not have System Admin permission, redirecting to login page");
                res.sendRedirect(loginUriProvider.getLoginUriForRole(HttpUtils.getUri(req), UserRole.ADMIN)
                        .toASCIIString());
                return;
            }
            if (!pluginLicenseService.isValidLicense()) {
                log.warn(
                        "Customer is not registered or license is invalid, Redirecting user : {} for registration and license activation ");
                res.sendRedirect(pluginSettingsService.getBaseUrl()
                        .concat("/plugins/servlet/crowd-saml/config/customer-login"));
                return;
            }

            // Overwrites the remembered id for this request and later ones. If the parameter is
            // absent, idpID becomes null and the next GET falls back to the first stored IdP.
            idpID = req.getParameter("idpID");

            if(BooleanUtils.toBoolean(req.getParameter("roleMappingSubmitted"))) {
                HashMap<String, String> roleMapping;
                roleMapping = new HashMap<>();
                List<String> defaultGroupList = new ArrayList<>();
                // Example: " a, b,,c " loses all whitespace to become "a,b,,c", splits into [a, b,
                // "", c] and drops the empty entry, giving [a, b, c]. Whitespace inside a name is
                // removed as well, so "Domain Users" is stored as "DomainUsers". Without the
                // parameter the list stays empty.
                defaultGroups=req.getParameter("defaultGroups");
                if(defaultGroups != null) {
                    log.debug("multiple default groups -"+defaultGroups);
                    defaultGroups = defaultGroups.replaceAll("\\s", "");
                    String[] defaultGrp = defaultGroups.split(",");
                    defaultGroupList = new ArrayList<>(Arrays.asList(defaultGrp));
                    defaultGroupList.removeAll(Arrays.asList(null,""));
                }
                // The form numbers its rows userGroupKey_0/userGroupValue_0 up to
                // totalNumberOfRoles-1. A missing or non-numeric count makes parseInt throw, and
                // the request ends in the 500 response.
                int totalNumberOfRoles = Integer.parseInt(req.getParameter("totalNumberOfRoles"));
                for (int i = 0; i < totalNumberOfRoles; i++) {
                    // A row is kept only when both trimmed sides are non-empty, the key is not the
                    // "select-group-to-map" placeholder in any letter case, and the key has not
                    // been seen before. For rows admins→crowd-admins then admins→staff, only the
                    // first is stored.
                    String key = StringUtils.trimToEmpty(req.getParameter("userGroupKey_"+i));
                    String value = StringUtils.trimToEmpty(req.getParameter("userGroupValue_"+i));
                    if (StringUtils.isNotEmpty(key) && StringUtils.isNotEmpty(value)
                            && !StringUtils.equalsIgnoreCase("select-group-to-map", key)
                            && !BooleanUtils.toBoolean(roleMapping.containsKey(key)))
                    {
                        roleMapping.put(key.trim(), value.trim());
                    }
                }

                log.debug("IS ON THE FLY ENABLED:" + pluginSettingsService.getOnTheFlyGroupCreation());
                //Below code is to get the list of multiple groups entered for On-The-Fly do not remove groups
                onTheFlyDoNotRemoveGroups = new String[]{req.getParameter("onTheFlyDoNotRemoveGroups")};
                if (onTheFlyDoNotRemoveGroups != null) {
                    log.debug("Excluded groups from on-the-fly group mapping-" + onTheFlyDoNotRemoveGroups.length);
                    onTheFlyDoNotRemoveGroupsList = Arrays.asList(StringUtils.split(onTheFlyDoNotRemoveGroups[0], ","));
                    onTheFlyDoNotRemoveGroupsList.removeAll(Arrays.asList(null, ""));
                }

                // Checkbox fields go through BooleanUtils.toBoolean, which also accepts values
                // such as "on" and "yes". onTheFlyGroupCreation alone uses Boolean.parseBoolean,
                // which is true only for "true" in any letter case. Text fields are passed as sent
                // and are null when absent.
                pluginConfigService.saveRoleMapping(idpID,req.getParameter("roleAttribute"),
                        BooleanUtils.toBoolean(req.getParameter("createUsersIfRoleMapped")),
                        BooleanUtils.toBoolean(req.getParameter("keepExistingUserRoles")),
                        roleMapping,defaultGroupList,
                        BooleanUtils.toBoolean(req.getParameter("restrictUserCreation")),
                        BooleanUtils.toBoolean(req.getParameter("updateUserOnlyIfRoleMapped")),
                        req.getParameter("defaultDirectory"),
                        req.getParameter("enableDefaultGroupsFor"),
                        Boolean.parseBoolean(req.getParameter("onTheFlyGroupCreation")),
                        onTheFlyDoNotRemoveGroupsList,
                        BooleanUtils.toBoolean(req.getParameter("createNewGroups")),
                        BooleanUtils.toBoolean(req.getParameter("onTheFlyAssignNewGroupsOnly")),
                        BooleanUtils.toBoolean(req.getParameter("applicationGroupEnrollment")),
                        BooleanUtils.toBoolean(req.getParameter("groupRegexPatternEnabled")),
                        req.getParameter("onTheFlyFilterIDPGroupsOption"),
                        req.getParameter("onTheFlyFilterIDPGroupsKey"),
                        req.getParameter("regexPatternForGroup"),
                        req.getParameter("regexGroups"),
                        req.getParameter("testRegex")

                );
            }

            // Reads the same idpID parameter again, so a post that only switches the IdP
            // re-renders the page for the newly posted id.
            if(BooleanUtils.toBoolean(req.getParameter("gmIdpChanged"))) {
                idpID = req.getParameter("idpID");
            }

        }  catch (Exception e) {
            String errorMessage="An error occurred while initializing the advance configuration page";
            log.error("Failed to render the Group Mapping page. Error details: {}", e.getMessage(), e);
            res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, errorMessage);
            return;
        }
        res.setContentType("text/html;charset=utf-8");
        templateRenderer.render(GROUP_MAPPING_VM_PATH, initializeGroupMappingConfig(req, res), res.getWriter());
    }

    /**
     * Builds the template context in this order: default entries from pluginConfigHandler, license
     * details, the IdP map and the current idpID, then the group mapping values. Both branches put
     * the same keys, so the template gets the same set of keys whichever source is used.
     */
    private HashMap<String, Object> initializeGroupMappingConfig(HttpServletRequest req, HttpServletResponse res) {
        HashMap<String, Object> context = pluginConfigHandler.initializeDefaultConfig(req, res,successMessage,errorMessage);

        context.put("crowdBaseUrl", pluginSettingsService.getSpBaseUrl());

        //license type/isNoOfUserExceed
        context.put("licenseType", pluginSettingsService.getLicenseType());
        context.put("licenseExpireDate", pluginSettingsService.getLicenseExpireDate());
        context.put("isNoOfUserExceed", pluginSettingsService.isNoOfUserExceed());

        //Group mapping
        IDPConfig idpConfig = pluginConfigService.buildIdpConfigForIdpId(idpID);

        context.put("idpMap",pluginSettingsService.getIdpMap());
        context.put("idpID",idpID);

        if(idpConfig!=null){
            context.put("createUsersIfRoleMapped", idpConfig.getCreateUsersIfRoleMapped());
            context.put("keepExistingUserRoles", idpConfig.getKeepExistingUserRoles());
            context.put("defaultGroupsList", idpConfig.getDefaultGroups());
            context.put("roleMapping", idpConfig.getRoleMapping());
            // defaultIfBlank turns null or whitespace-only text into "", so the template gets an
            // empty string for these fields rather than null.
            context.put("roleAttribute", StringUtils.defaultIfBlank(idpConfig.getRoleAttribute(),""));
            context.put("defaultDirectory", idpConfig.getDefaultDirectory());
            context.put("existingDirectory",pluginSettingsService.getExistingDirectory());
            context.put("existingGroups",pluginSettingsService.getExistingGroups());

            context.put("restrictUserCreation", idpConfig.getRestrictUserCreation());
            context.put("updateUserOnlyIfRoleMapped", idpConfig.getUpdateUserOnlyIfRoleMapped());

            context.put("enableDefaultGroupsFor", idpConfig.getEnableDefaultGroupsFor());

            // On-the-fly group Mapping
            context.put("onTheFlyGroupCreation", idpConfig.getOnTheFlyGroupCreation() ? "true" : "false");
            context.put("onTheFlyDoNotRemoveGroupsList", idpConfig.getOnTheFlyDoNotRemoveGroups());
            context.put("groupFilterOptionsList",pluginSettingsService.getGroupFilterOptionsList());
            context.put("createNewGroups",idpConfig.getCreateNewGroups());
            context.put("onTheFlyAssignNewGroupsOnly",idpConfig.getOnTheFlyAssignNewGroupsOnly());
            context.put("applicationGroupEnrollment",idpConfig.getApplicationGroupEnrollment());
            context.put("groupRegexPatternEnabled",idpConfig.getGroupRegexPatternEnabled());
            context.put("onTheFlyFilterIDPGroupsOption",StringUtils.defaultIfBlank(idpConfig.getOnTheFlyFilterIDPGroupsOption(),""));
            context.put("onTheFlyFilterIDPGroupsKey",StringUtils.defaultIfBlank(idpConfig.getOnTheFlyFilterIDPGroupsKey(),""));
            context.put("regexPatternForGroup", StringUtils.defaultIfBlank(idpConfig.getRegexPatternForGroup(), ""));
            context.put("testRegex", StringUtils.defaultIfBlank(idpConfig.getTestRegex(), ""));
            context.put("regexGroups",StringUtils.defaultIfBlank(idpConfig.getRegexGroups(),""));

        } else {
            // Fallback when no per-IdP config is built: the same keys are filled from the
            // plugin-wide settings. existingDirectory, existingGroups and groupFilterOptionsList
            // come from these settings in both branches.
            context.put("createUsersIfRoleMapped", pluginSettingsService.getCreateUsersIfRoleMapped());
            context.put("keepExistingUserRoles", pluginSettingsService.getKeepExistingUserRoles());
            context.put("defaultGroupsList", pluginSettingsService.getDefaultGroups());
            context.put("roleMapping", pluginSettingsService.getRoleMapping());
            context.put("roleAttribute", StringUtils.defaultIfBlank(pluginSettingsService.getRoleAttribute(),""));
            context.put("defaultDirectory", pluginSettingsService.getDefaultDirectory());
            context.put("existingDirectory",pluginSettingsService.getExistingDirectory());
            context.put("existingGroups",pluginSettingsService.getExistingGroups());

            context.put("restrictUserCreation", pluginSettingsService.getRestrictUserCreation());
            context.put("updateUserOnlyIfRoleMapped", pluginSettingsService.getUpdateUserOnlyIfRoleMapped());

            context.put("enableDefaultGroupsFor", pluginSettingsService.getEnableDefaultGroupsFor());

            // On-the-fly group Mapping
            context.put("onTheFlyGroupCreation", pluginSettingsService.getOnTheFlyGroupCreation() ? "true" : "false");
            context.put("onTheFlyDoNotRemoveGroupsList", pluginSettingsService.getOnTheFlyDoNotRemoveGroups());
            context.put("groupFilterOptionsList",pluginSettingsService.getGroupFilterOptionsList());
            context.put("createNewGroups",pluginSettingsService.getCreateNewGroups());
            context.put("onTheFlyAssignNewGroupsOnly",pluginSettingsService.getOnTheFlyAssignNewGroupsOnly());
            context.put("applicationGroupEnrollment",pluginSettingsService.getApplicationGroupEnrollment());
            context.put("groupRegexPatternEnabled",pluginSettingsService.getGroupRegexPatternEnabled());
            context.put("onTheFlyFilterIDPGroupsOption",StringUtils.defaultIfBlank(pluginSettingsService.getOnTheFlyFilterIDPGroupsOption(),""));
            context.put("onTheFlyFilterIDPGroupsKey",StringUtils.defaultIfBlank(pluginSettingsService.getOnTheFlyFilterIDPGroupsKey(),""));
            context.put("regexPatternForGroup", StringUtils.defaultIfBlank(pluginSettingsService.getRegexPatternForGroup(), ""));
            context.put("testRegex", StringUtils.defaultIfBlank(pluginSettingsService.getTestRegex(), ""));
            context.put("regexGroups",StringUtils.defaultIfBlank(pluginSettingsService.getRegexGroups(),""));

        }

        return context;
    }
}
