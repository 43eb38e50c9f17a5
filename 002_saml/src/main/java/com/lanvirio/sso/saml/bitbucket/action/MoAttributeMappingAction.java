/*
 * Serves the admin page that shows and saves the attribute mapping (username, email, name parts
 * and login-attribute regex) for a chosen IdP. Both doGet and doPost first require a remote admin,
 * otherwise they redirect to the admin login for the current URL. doGet also sends an invalid
 * license to the UPM page, then shows the first IdP or, with none configured, a form filled from
 * global settings. doPost either validates and saves a submitted mapping through
 * MoPluginHandler.saveAttributeMapping or switches the selected IdP. It then renders the stored
 * mapping for idpID with any errors or success message. Both handlers are synchronized because
 * they share the instance fields.
 */
package com.lanvirio.sso.saml.bitbucket.action;

import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.sal.api.user.UserRole;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.lanvirio.sso.saml.bitbucket.MoPluginHandler;
import com.lanvirio.sso.saml.bitbucket.MoSAMLSettings;
import com.lanvirio.sso.saml.dto.MoIDPConfig;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Admin page that edits the attribute mapping of one IdP at a time. message, errorMessage and
 * idpID live in instance fields, so their values carry from one request to the next. In
 * particular, idpID keeps the IdP chosen in an earlier post until a save posts its own.
 */
public class MoAttributeMappingAction extends HttpServlet {

    private static Log LOGGER = LogFactory.getLog(MoAttributeMappingAction.class);

    /**
     * Every render in this servlet uses this one template, with either context builder.
     */
    private static final String ATTRIBUTE_MAPPING_VM_PATH = "/templates/com/lanvirio/sso/saml/bitbucket/attributemappingconfig.vm";
    private final UserManager userManager;
    private final TemplateRenderer renderer;
    private final LoginUriProvider loginUriProvider;

    private MoSAMLSettings settings;
    private MoPluginHandler moPluginHandler;

    /**
     * Reset to empty at the start of each request and set only after a successful save.
     */
    public String message = "";
    /**
     * Collects validation messages for the current post; a non-empty list blocks the save and is
     * shown instead of the message.
     */
    private ArrayList<String> errorMessage;
    private String idpName;
    private String idpID;
    private Boolean amIdpChanged;
    private HashMap<String, String> idpMap;
    private ArrayList<String> idpList;

    public MoAttributeMappingAction(
            UserManager userManager,
            TemplateRenderer renderer,
            LoginUriProvider loginUriProvider,
            MoSAMLSettings settings,
            MoPluginHandler moPluginHandler
    ) {
        this.userManager = userManager;
        this.renderer = renderer;
        this.loginUriProvider = loginUriProvider;
        this.settings = settings;
        this.moPluginHandler = moPluginHandler;
    }

    /**
     * Every GET resets the selection to the first configured IdP, replacing any idpID left by an
     * earlier post. When the list is empty, initializeNewForm fills the page from global settings
     * instead.
     */
    public synchronized void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {


        LOGGER.debug("SAML Admin Configuration Servlet doGet() called...");

        UserProfile user = userManager.getRemoteUser();
        message = "";
        errorMessage = new ArrayList<>();
        // A missing session or a non-admin user is sent to the login page for the ADMIN role, with
        // the current URL so they can come back.
        if (user == null || !userManager.isAdmin(user.getUserKey())) {
            response.sendRedirect(loginUriProvider.getLoginUriForRole(getUri(request), UserRole.ADMIN).toASCIIString());
        } else {
            // Checked only after the admin test, so non-admins are sent to login, not to the
            // license page.
            if (!settings.isValidLicense()) {
                response.sendRedirect(settings.getUPMURL());
                return;
            }

            if (settings.getIdPList().size() != 0 ) {
                idpID=settings.getIdPList().get(0);
                    response.setContentType("text/html;charset=utf-8");
                    renderer.render(ATTRIBUTE_MAPPING_VM_PATH, initializeSAMLConfig(), response.getWriter());
            }

            else{
                   response.setContentType("text/html;charset=utf-8");
                   renderer.render(ATTRIBUTE_MAPPING_VM_PATH, initializeNewForm(), response.getWriter());
            }
        }
    }

    /**
     * Handles two form actions. attributeMappingSubmitted validates and saves the posted mapping
     * for the posted idpID. amIdpChanged only switches the selected IdP. Either way the page is
     * rendered from the stored configuration, so after validation errors it shows the saved values
     * rather than what was typed.
     */
    public synchronized void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {

        LOGGER.debug("SAML Add IDP Configuration Servlet doPost called");

        message = "";
        errorMessage = new ArrayList<String>();

        UserProfile user = userManager.getRemoteUser();
        if (user == null || !userManager.isAdmin(user.getUserKey())) {
            response.sendRedirect(loginUriProvider.getLoginUriForRole(getUri(request), UserRole.ADMIN).toASCIIString());
            return;
        } else {
            // Boolean.parseBoolean gives false for a missing parameter, so a post without it is
            // not treated as an IdP switch.
            amIdpChanged = Boolean.parseBoolean(request.getParameter("amIdpChanged"));
            // BooleanUtils.toBoolean(String) also accepts "on" and "yes", ignoring case, so a
            // checkbox value of "on" counts as submitted.
            Boolean attributeMappingSubmitted = BooleanUtils.toBoolean(request.getParameter("attributeMappingSubmitted"));
            LOGGER.debug("addIdpSubmitted Submitted."+attributeMappingSubmitted);

            if (BooleanUtils.toBoolean(attributeMappingSubmitted)) {
                String loginUserAttribute = request.getParameter("loginUserAttribute");
                String usernameAttribute = request.getParameter("usernameAttribute");
                String emailAttribute = request.getParameter("emailAttribute");
                String fullNameAttribute = request.getParameter("fullNameAttribute");
                // Boolean.parseBoolean accepts only "true" (any case); a missing or "on" value
                // gives false.
                Boolean useSeparateNameAttributes = Boolean.parseBoolean(request.getParameter("useSeparateNameAttributes"));
                String firstNameAttribute=request.getParameter("firstNameAttribute");
                String lastNameAttribute=request.getParameter("lastNameAttribute");
                Boolean keepExistingUsersAttributes=Boolean.parseBoolean(request.getParameter("keepExistingUserAttributes"));
                Boolean regexPatternEnabled=Boolean.parseBoolean(request.getParameter("regexPatternEnabled"));
                String  regexPattern=request.getParameter("regexPattern");
                // Must run after errorMessage is reset above, because it appends to that list.
                Validation(usernameAttribute,emailAttribute,regexPatternEnabled,regexPattern);
                // The mapping is saved for the IdP the form was posted for; with none, under the
                // key "lanvirio.saml.defaultIDP".
                idpID = request.getParameter("idpID");
                if(StringUtils.isBlank(idpID))
                    idpID = "lanvirio.saml.defaultIDP";
                if(errorMessage.isEmpty()){
                    // Called statically on MoPluginHandler, not through the injected
                    // moPluginHandler field.
                    MoPluginHandler.saveAttributeMapping(idpID,usernameAttribute,emailAttribute,fullNameAttribute,useSeparateNameAttributes,firstNameAttribute,lastNameAttribute,keepExistingUsersAttributes,regexPattern,regexPatternEnabled,loginUserAttribute);
                    message="SAML Settings Updated.";
                }
            }
            else if(BooleanUtils.toBoolean(amIdpChanged)){
                idpID = request.getParameter("idpID");
            }
        }
        HashMap<String, Object> context = initializeSAMLConfig();
        // Errors win over the success message; otherwise the empty placeholders from
        // initializeSAMLConfig stay.
        if(!errorMessage.isEmpty()){
            context.put("errorMessage",errorMessage);
        }else if(StringUtils.isNotBlank(message)){
            context.put("message",message);
        }

        response.setContentType("text/html;charset=utf-8");
        renderer.render(ATTRIBUTE_MAPPING_VM_PATH, context, response.getWriter());
    }

   /**
    * Requires non-blank username and email attributes. The regex is checked only when
    * regexPatternEnabled is true: it must be non-blank and must compile, so "[a-z" adds "Add valid
    * regex pattern". Other fields are not checked, and each failed rule appends one message in
    * this order.
    */
   private void Validation(String usernameAttribute,String emailAttribute,Boolean regexPatternEnabled,String regexPattern){

        if (StringUtils.isBlank(usernameAttribute)) {
            errorMessage.add("Username Attribute can't left blank");
       }

       if (StringUtils.isBlank(emailAttribute)) {
           errorMessage.add("Email Attribute can't left blank ");
       }

       if(BooleanUtils.toBoolean(regexPatternEnabled)){
           if(StringUtils.isBlank(regexPattern)){
               errorMessage.add("Please add Regular Expresion");
           }else {
               try {
                   Pattern.compile(regexPattern);
               } catch (PatternSyntaxException exception) {
                      errorMessage.add("Add valid regex pattern");
               }
           }
       }

    }

    /**
     * Combines settings-wide flags with the stored configuration returned by
     * MoPluginHandler.constructIdpConfigObject for the current idpID. The idpID in the context is
     * the id of the loaded config, not the raw field. message and errorMessage start as empty
     * strings for doPost to overwrite.
     */
    private HashMap<String, Object> initializeSAMLConfig() {

        HashMap<String, Object> context = new HashMap<String, Object>();

        MoIDPConfig idpConfig = MoPluginHandler.constructIdpConfigObject(idpID);
        context.put("isLicenseDefined", settings.isLicenseDefine());
        context.put("useDomainMapping",settings.getUseDomainMapping());
        context.put("isDefaultLoginDisabled", settings.getDefaultLoginDisabled());
        context.put("idpListSize", settings.getIdPList().size());
        context.put("isCertificateExpired", settings.getIsCertificateExpired());
        context.put("message", "");
        context.put("errorMessage", "");
        context.put("expireOn", settings.getSPCertExpireOn());
        context.put("contextpath", settings.getBaseUrl());
        context.put("idpID",idpConfig.getId());
        context.put("idpList",settings.getIdPList());
        context.put("idpName",idpConfig.getIdpName());
        context.put("idpMap",this.getIdpMap());
        context.put("usernameAttribute",idpConfig.getUsernameAttr());
        context.put("emailAttribute",idpConfig.getEmailAttr());
        context.put("fullNameAttribute",idpConfig.getFullNameAttr());
        context.put("useSeparateNameAttributes",idpConfig.getUseSeparateNameAttribute());
        context.put("firstNameAttribute",idpConfig.getFirstNameAttribute());
        context.put("lastNameAttribute",idpConfig.getLastNameAttribute());
        context.put("keepExistingUserAttributes",idpConfig.getKeepExistingUserAttributes());
        context.put("regexPattern",idpConfig.getRegexPattern());
        context.put("regexPatternEnabled",idpConfig.getRegexPatternEnabled());
        context.put("loginUserAttribute",idpConfig.getLoginUserAttribute());


        return context;
    }

    /**
     * Used only when no IdP is configured. Mapping values come from the global settings getters,
     * and no idpID, idpList or idpName keys are set.
     */
    private HashMap<String, Object> initializeNewForm() {
        HashMap<String, Object> context = new HashMap<String, Object>();

        context.put("isLicenseDefined", settings.isLicenseDefine());
        context.put("useDomainMapping",settings.getUseDomainMapping());
        context.put("isDefaultLoginDisabled", settings.getDefaultLoginDisabled());
        context.put("idpListSize", settings.getIdPList().size());
        context.put("isCertificateExpired", settings.getIsCertificateExpired());
        context.put("message", "");
        context.put("errorMessage", "");
        context.put("expireOn", settings.getSPCertExpireOn());
        context.put("contextpath", settings.getBaseUrl());
        context.put("idpMap",settings.getIdpMap());
        context.put("usernameAttribute",settings.getUsernameAttribute());
        context.put("emailAttribute",settings.getEmailAttribute());
        context.put("fullNameAttribute",settings.getFullNameAttribute());
        context.put("useSeparateNameAttributes",settings.getUseSeparateNameAttributes());
        context.put("firstNameAttribute",settings.getFirstNameAttribute());
        context.put("lastNameAttribute",settings.getLastNameAttribute());
        context.put("keepExistingUserAttributes",settings.getKeepExistingUserAttributes());
        context.put("regexPattern",settings.getRegexPattern());
        context.put("regexPatternEnabled",settings.getRegexPatternEnabled());
        context.put("loginUserAttribute",settings.getLoginUserAttribute());

        return context;
    }

    /**
     * Rebuilds the full request URL with its query string, for example page?tab=1, so the login
     * redirect can return to the same page. URI.create throws IllegalArgumentException if the
     * result is not a valid URI.
     */
    private URI getUri(HttpServletRequest request) {
        StringBuffer builder = request.getRequestURL();
        if (request.getQueryString() != null) {
            builder.append("?");
            builder.append(request.getQueryString());
        }
        return URI.create(builder.toString());
    }

    public MoSAMLSettings getSettings() {
        return settings;
    }

    public void setSettings(MoSAMLSettings settings) {
        this.settings = settings;
    }

    public MoPluginHandler getPluginHandler() { return moPluginHandler; }

    public void setPluginHandler(MoPluginHandler moPluginHandler) { this.moPluginHandler = moPluginHandler; }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public UserManager getUserManager() {
        return userManager;
    }

    public TemplateRenderer getRenderer() {
        return renderer;
    }

    public LoginUriProvider getLoginUriProvider() {
        return loginUriProvider;
    }

    public MoPluginHandler getMoPluginHandler() {
        return moPluginHandler;
    }

    public void setMoPluginHandler(MoPluginHandler moPluginHandler) {
        this.moPluginHandler = moPluginHandler;
    }

    /**
     * Returns the live list that the current request appends to, not a copy.
     */
    public ArrayList getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(ArrayList errorMessage) {  this.errorMessage = errorMessage; }

    /**
     * Reads the map from settings on each call and caches it in the field, so the template always
     * sees the current IdPs.
     */
    public HashMap<String, String> getIdpMap() {
        idpMap = settings.getIdpMap();
        return idpMap;
    }

    public void setIdpMap(HashMap<String, String> idpMap) {
        this.idpMap = idpMap;
    }

    public String getIdpName() {
        return idpName;
    }

    public void setIdpName(String idpName) {
        this.idpName = idpName;
    }

    public String getIdpID() {
        return idpID;
    }

    public void setIdpID(String idpID) {
        this.idpID = idpID;
    }

    /**
     * Reads the list from settings on each call, so any value set earlier is replaced.
     */
    public ArrayList<String> getIdpList() {
        idpList = settings.getIdPList();
        idpList=idpList;
        return idpList;
    }

    public void setIdpList(ArrayList<String> idpList) {
        idpList=settings.getIdPList();
        this.idpList = idpList;
    }

}
