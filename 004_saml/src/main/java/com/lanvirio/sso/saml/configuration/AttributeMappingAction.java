/*
 * Serves the admin page that maps SAML assertion attributes onto user fields for one identity
 * provider. Both handlers first require a system administrator and then a valid license,
 * redirecting otherwise, and answer any exception in those checks with a 500. A POST reads the
 * submitted mapping and validates it. When the submitted flag is set and validation passes, it
 * hands the mapping to PluginConfigHandler for saving. GET and POST then render the same Velocity
 * template, whose context is built by resolving an identity provider id and filling in either that
 * provider's stored values or first-time defaults.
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
import java.util.HashMap;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;

@Slf4j
@RequiredArgsConstructor
public class AttributeMappingAction extends HttpServlet {

    private final TemplateRenderer templateRenderer;

    private final PluginSettingsService pluginSettingsService;
    private final PluginConfigHandler pluginConfigHandler;
    private final PluginConfigService pluginConfigService;
    private final ApplicationServices applicationServices;
    private final PluginLicenseService pluginLicenseService;

    private final LoginUriProvider loginUriProvider;

    private static final String ATTRIBUTE_MAPPING_VM_PATH = "/templates/attributemappingconfig.vm";

    /**
     * Passed to initializeDefaultConfig as the success message on every render.
     */
    private String successMessage = "";
    /**
     * Written by Validation. One servlet instance serves every request, so doPost clears and reads
     * this field only inside a lock on the instance.
     */
    private String errorMessage = "";

    @AdminOnly
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        log.debug("Crowd SAML Configuration. Account Details : GET ");

        try{
            // The admin check runs before the license check, so a non-admin is sent to login even
            // when the license is also invalid.
            if(!applicationServices.isSystemAdmin()) {
                log.warn("User is not logged in or does not have System Admin permission, redirecting to login page");
                response.sendRedirect(
                        loginUriProvider.getLoginUriForRole(HttpUtils.getUri(request), UserRole.ADMIN).toASCIIString());
                return;
            }
            if (!pluginLicenseService.isValidLicense()) {
                log.warn("Customer is not registered or license is invalid, Redirecting user : {} for registration and license activation ");
                // An unlicensed admin is sent to the customer login page under the configured base
                // URL.
                response.sendRedirect(pluginSettingsService.getBaseUrl().concat("/plugins/servlet/crowd-saml/config/customer-login"));
                return;
            }
        } catch (Exception e) {
            String errorMessage = "An error occurred while initializing the customer login page";
            log.error(errorMessage, e);
            // Only exceptions thrown by the two checks are caught here; the render below is
            // outside this try.
            response.sendError(500, errorMessage);
            return;
        }

        response.setContentType("text/html;charset=utf-8");
        // The context is built only after both checks pass, so the settings migration that
        // initializeAttributeMappingConfig may trigger runs only for a licensed administrator.
        templateRenderer
            .render(ATTRIBUTE_MAPPING_VM_PATH, initializeAttributeMappingConfig(request, response), response.getWriter());
    }


    @AdminOnly
    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        log.debug("Crowd SAML Configuration. Account Details : POST ");
        try{
            if(!applicationServices.isSystemAdmin()) {
                log.warn("User is not logged in or does not have System Admin permission, redirecting to login page");
                response.sendRedirect(
                        loginUriProvider.getLoginUriForRole(HttpUtils.getUri(request), UserRole.ADMIN).toASCIIString());
                return;
            }
            if (!pluginLicenseService.isValidLicense()) {
                log.warn("Customer is not registered or license is invalid, Redirecting user : {} for registration and license activation ");
                response.sendRedirect(pluginSettingsService.getBaseUrl().concat("/plugins/servlet/crowd-saml/config/customer-login"));
                return;
            }

            String idpId = request.getParameter("idpID");

            // A blank id is replaced with a fresh random UUID, so saveAttributeMapping always
            // receives a non-blank id. The page rendered afterwards still resolves its own id from
            // the request parameter.
            if (StringUtils.isBlank(idpId)) {
                idpId = UUID.randomUUID().toString();
            }

            // BooleanUtils.toBoolean also accepts values such as "on" or "yes" as true.
            // Boolean.parseBoolean, used for the flags below, accepts only "true" in any case. A
            // missing parameter is false for both.
            Boolean attributeMappingSubmitted = BooleanUtils
                .toBoolean(request.getParameter("attributeMappingSubmitted"));
            String usernameAttribute = request.getParameter("usernameAttribute");
            String emailAttribute = request.getParameter("emailAttribute");
            String fullNameAttribute = request.getParameter("fullNameAttribute");
            String firstNameAttribute = request.getParameter("firstNameAttribute");
            String lastNameAttribute = request.getParameter("lastNameAttribute");
            Boolean keepExistingUserAttributes = Boolean.parseBoolean(request.getParameter("keepExistingUserAttributes"));
            String loginUserAttribute = request.getParameter("loginUserAttribute");
            String regexPattern = request.getParameter("regexPattern");
            Boolean regexPatternEnabled = Boolean.parseBoolean(request.getParameter("regexPatternEnabled"));

            HashMap<String, String> customAttributeMapping = new HashMap<>();
            // A missing or blank count means zero pairs, and a non-numeric count throws
            // NumberFormatException, which ends in the 500 response. Example: a count of 3 reads
            // attrMappingKey[0] to attrMappingKey[2] together with the matching attrMappingValue
            // entries.
            int totalCustomattributes = Integer.parseInt(StringUtils.defaultIfBlank(request.getParameter("totalCustomattributes"), "0"));
            for (int i = 0; i < totalCustomattributes; i++) {
                String key = request.getParameter("attrMappingKey[" + i + "]");
                String value = request.getParameter("attrMappingValue[" + i + "]");
                log.debug("key : "+key+" Value: "+value);
                // Pairs with a null or empty key or value are dropped. Keys are trimmed before
                // storing, so keys that differ only by surrounding spaces collapse into one and
                // the higher index wins.
                if (StringUtils.isNotEmpty(key) && StringUtils.isNotEmpty(value)) {
                    customAttributeMapping.put(key.trim(), value.trim());
                }
            }
            String validationError;
            // The servlet instance is shared across requests, so clearing, filling and copying
            // errorMessage all happen under one lock. The local copy keeps the message past the
            // second clear, which leaves the field empty for the next request.
            synchronized (this) {
                errorMessage = "";
                Validation(usernameAttribute, emailAttribute, regexPatternEnabled,  regexPattern);
                validationError = errorMessage;
                errorMessage = "";
            }
            // Stored as a request attribute so that initializeAttributeMappingConfig can pass it
            // on as the page's error message.
            request.setAttribute("attributeMappingError", validationError);

            // Without the submitted flag, or when validation fails, the request only re-renders the page.
            if (BooleanUtils.toBoolean(attributeMappingSubmitted) && StringUtils.isBlank(validationError)) {
                // The fields are saved as submitted, with null for any absent parameter. Only
                // usernameAttribute, emailAttribute and an enabled regexPattern were validated.
                pluginConfigHandler
                    .saveAttributeMapping(idpId, usernameAttribute,emailAttribute,
                        fullNameAttribute, firstNameAttribute, lastNameAttribute,
                        keepExistingUserAttributes, loginUserAttribute, regexPatternEnabled,
                        regexPattern, customAttributeMapping);

            }
        } catch (Exception e) {
            String errorMessage = "An error occurred while initializing the Attribute Mapping";
            log.error(errorMessage, e);
            response.sendError(500, errorMessage);
            return;
        }

        response.setContentType("text/html;charset=utf-8");
        templateRenderer
            .render(ATTRIBUTE_MAPPING_VM_PATH, initializeAttributeMappingConfig(request, response), response.getWriter());
    }


    /**
     * Resolves which identity provider the page shows. With no idpID parameter and a non-empty
     * provider map, the first id from getIdPList is used. With no providers but an SSO service URL
     * set, a new UUID is created and passed with the name "IDP" to replaceOldSettingsWithNew. With
     * neither, first-time defaults are returned and no idpID is put in the context.
     */
    private HashMap<String, Object> initializeAttributeMappingConfig(HttpServletRequest request, HttpServletResponse response) {
        HashMap<String, Object> context = pluginConfigHandler
            .initializeDefaultConfig(request, response, successMessage,
                StringUtils.defaultString((String) request.getAttribute("attributeMappingError")));
        String idpID = request.getParameter("idpID");
        log.debug("initializeAccountDetails Config idpID : "+idpID);
        if (StringUtils.isBlank(idpID)) {

            if (!pluginSettingsService.getIdpMap().isEmpty()) {
                idpID = pluginSettingsService.getIdPList().get(0);
            } else if (StringUtils.isNotBlank(pluginSettingsService.getSsoServiceUrl())) {
                idpID = UUID.randomUUID().toString();
                String idpName = "IDP";
                // This runs while building the page, so a GET can call it too; the generated id
                // then goes to initializeDefaultForm like any other id.
                pluginConfigHandler.replaceOldSettingsWithNew(idpID, idpName);

            } else {
                context = initializeNewForm(context);
                return context;
            }

        }
        context = initializeDefaultForm(context, idpID);
        return context;
    }


    /**
     * Fills the context for the case with no providers and no SSO service URL. Username and email
     * both default to NameID, the name attributes are empty and keeping existing attributes is on.
     * The login attribute, regex settings and custom mappings come from the global settings.
     */
    private HashMap<String, Object> initializeNewForm(HashMap<String, Object> context) {
        log.debug("In initializeNewForm");
        context.put("crowdBaseUrl", pluginSettingsService.getSpBaseUrl());
        context.put("licenseType", pluginSettingsService.getLicenseType());
        context.put("licenseExpireDate", pluginSettingsService.getLicenseExpireDate());
        context.put("isNoOfUserExceed", pluginSettingsService.isNoOfUserExceed());
        context.put("timeDelay", pluginSettingsService.getTimeDelay());
        context.put("idpMap", pluginSettingsService.getIdpMap());
        context.put("userLoginOptions", getUserLoginOptions());

        context.put("usernameAttribute", "NameID");
        context.put("emailAttribute", "NameID");
        context.put("fullNameAttribute", "");
        context.put("firstNameAttribute", "");
        context.put("lastNameAttribute", "");
        context.put("keepExistingUserAttributes", true);


        context.put("loginUserAttribute", pluginSettingsService.getLoginUserAttribute());
        context.put("regexPatternEnabled", pluginSettingsService.getRegexPatternEnabled());
        context.put("regexPattern", pluginSettingsService.getRegexPattern());
        // Copied into a new HashMap so the template receives its own map.
        context.put("customAttributeMapping",
            new HashMap<>(pluginSettingsService.getCustomAttributeMapping()));
        return context;
    }

    /**
     * Fills the context from the IDPConfig that pluginConfigService builds for the id, plus the
     * page-wide license and URL values that initializeNewForm also sets.
     */
    private HashMap<String, Object> initializeDefaultForm(HashMap<String, Object> context, String idpID) {
        log.debug("In initializeDefaultForm");
        log.debug("IDP ID initializeDefaultForm : "+idpID);
        context.put("idpID", idpID);
        context.put("crowdBaseUrl", pluginSettingsService.getSpBaseUrl());
        context.put("licenseType", pluginSettingsService.getLicenseType());
        context.put("licenseExpireDate", pluginSettingsService.getLicenseExpireDate());
        context.put("isNoOfUserExceed", pluginSettingsService.isNoOfUserExceed());
        context.put("timeDelay", pluginSettingsService.getTimeDelay());
        context.put("idpMap", pluginSettingsService.getIdpMap());
        context.put("userLoginOptions", getUserLoginOptions());

        IDPConfig idpConfig = pluginConfigService.buildIdpConfigForIdpId(idpID);
        log.debug("IDP ID idpConfig : "+idpConfig.toString());
        context.put("usernameAttribute", idpConfig.getUsernameAttribute());
        context.put("emailAttribute", idpConfig.getEmailAttribute());
        context.put("fullNameAttribute", idpConfig.getFullNameAttribute());
        context.put("firstNameAttribute", idpConfig.getFirstNameAttribute());
        context.put("lastNameAttribute", idpConfig.getLastNameAttribute());
        context.put("keepExistingUserAttributes", idpConfig.getKeepExistingUserAttributes());

        context.put("loginUserAttribute", idpConfig.getLoginUserAttribute());
        context.put("regexPatternEnabled", idpConfig.getRegexPatternEnabled());
        context.put("regexPattern", idpConfig.getRegexPattern());
        // A TreeMap orders the custom mappings by attribute name, so they reach the template in
        // key order. Their count is exposed separately as customAttributeMappingSize.
        context.put("customAttributeMapping",
            new TreeMap<>(idpConfig.getCustomAttributeMapping()));

        context.put("customAttributeMappingSize", new TreeMap<>(idpConfig.getCustomAttributeMapping()).size());

        return context;
    }

    /**
     * Runs its checks in the order username, email, regex, and each failure overwrites
     * errorMessage, so only the last failing check is reported. Example: a blank username with a
     * blank email yields "Email Attribute can't left blank".
     */
    private void Validation(String usernameAttribute,String emailAttribute,Boolean regexPatternEnabled,String regexPattern) {
        if(StringUtils.isBlank(usernameAttribute)){
            errorMessage = "Username Attribute can't left blank";
        }
        if(StringUtils.isBlank(emailAttribute)){
            errorMessage = "Email Attribute can't left blank";
        }
        // The regex is checked only when matching is enabled. Pattern.compile rejects bad syntax
        // such as "[a-z", and the exception is caught here so it never leaves this method.
        if(BooleanUtils.toBoolean(regexPatternEnabled)) {
            if (StringUtils.isBlank(regexPattern)) {
                errorMessage = "Please add Regular Expression";
            }else {
                try {
                    Pattern.compile(regexPattern);
                } catch (PatternSyntaxException e) {
                    errorMessage = "Add valid regex pattern";
                }
            }
        }
    }


    /**
     * Builds a new two-item list on each call, with username first and email second.
     */
    public ArrayList getUserLoginOptions() {
        ArrayList userLoginOptions = new ArrayList();
        userLoginOptions.add("username");
        userLoginOptions.add("email");
        return userLoginOptions;
    }
}
