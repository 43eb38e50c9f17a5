/*
 * Serves the admin page for SAML sign-in options. A GET renders the signinoptions template from a
 * context built out of the stored settings. A POST validates and saves the sign-in settings form,
 * the backdoor key/value form, or both, then re-renders the same template with a success message
 * or the collected validation errors. Both handlers first require a remote user who is an admin,
 * and redirect anyone else to the admin login URI. The instance fields message and errorMessage
 * carry feedback from the validators into the rendered context, and both handlers are synchronized
 * on the shared servlet instance.
 */
package com.lanvirio.sso.saml.bitbucket.action;

import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.sal.api.user.UserRole;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.lanvirio.sso.saml.bitbucket.MoPluginHandler;
import com.lanvirio.sso.saml.bitbucket.MoSAMLSettings;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MoSignInSettingsAction extends HttpServlet {

    private static Log LOGGER = LogFactory.getLog(MoSignInSettingsAction.class);
    private static final String SIGNINOPTIONS_VM_PATH = "/templates/com/lanvirio/sso/saml/bitbucket/signinoptions.vm";

    private final UserManager userManager;
    private final TemplateRenderer renderer;
    private final LoginUriProvider loginUriProvider;

    private MoSAMLSettings settings;
    private MoPluginHandler moPluginHandler;

    /**
     * Success text set by doPost; when it is non-blank it wins over errorMessage when the response
     * context is filled.
     */
    public String message = "";
    /**
     * Validation messages for the current request; replaced by a new empty list at the start of
     * every GET and POST and appended to by validate and doValidation.
     */
    public ArrayList errorMessage;

    /**
     * doPost reads enableSAMLSSO into a local of the same name, so this field is only read and
     * written through its accessor pair.
     */
    private Boolean enableSAMLSSO;

    public MoSignInSettingsAction(UserManager userManager, TemplateRenderer renderer, LoginUriProvider loginUriProvider, MoSAMLSettings settings, MoPluginHandler moPluginHandler) {
        this.userManager = userManager;
        this.renderer = renderer;
        this.loginUriProvider = loginUriProvider;
        this.settings = settings;
        this.moPluginHandler = moPluginHandler;
    }

    public synchronized void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        LOGGER.debug("SAML AccountInfo Servlet doGet() called...");
        UserProfile user = userManager.getRemoteUser();
        errorMessage = new ArrayList();
        // Anonymous and non-admin callers go to the login page for the admin role; getUri passes
        // the full current URL, query included, as the return target.
        if (user == null || !userManager.isAdmin(user.getUserKey())) {
            response.sendRedirect(loginUriProvider.getLoginUriForRole(getUri(request), UserRole.ADMIN).toASCIIString());
        } else {
            // With an invalid license the admin is redirected to the UPM URL instead of seeing the
            // page; doPost has no such check.
            if(!settings.isValidLicense()){
                response.sendRedirect(settings.getUPMURL());
                return;
            }
            response.setContentType("text/html;charset=utf-8");
            // A plain GET renders the default context, where message and errorMessage are empty
            // strings.
            renderer.render(SIGNINOPTIONS_VM_PATH, this.initializeSAMLConfig(), response.getWriter());
        }
    }

    public synchronized void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        LOGGER.debug("SAML Add IDP Configuration Servlet doPost called");
        UserProfile user = userManager.getRemoteUser();
        errorMessage = new ArrayList();

        if(user == null || !userManager.isAdmin(user.getUserKey())) {
            response.sendRedirect(loginUriProvider.getLoginUriForRole(getUri(request), UserRole.ADMIN).toASCIIString());
            return;
        }

        // Each form posts a flag naming the section submitted. BooleanUtils.toBoolean(String) also
        // accepts "on" and "yes" case-insensitively, while the Boolean.parseBoolean calls below
        // accept only "true"; a missing parameter is false in both.
        Boolean signinSettingsSubmitted = BooleanUtils.toBoolean(request.getParameter("signinSettingsSubmitted"));
        Boolean backdoorSubmitted = BooleanUtils.toBoolean(request.getParameter("backdoorSubmitted"));
        Boolean error;
        LOGGER.debug("addIdpSubmitted Submitted." + signinSettingsSubmitted);


        // Both blocks can run in one request; the backdoor block resets message, so a success here
        // is replaced by that block's outcome.
        if(BooleanUtils.toBoolean(signinSettingsSubmitted)){
            Boolean disableDefaultLogin = Boolean.parseBoolean(request.getParameter("disableDefaultLogin"));
            Boolean enableBackdoor = Boolean.parseBoolean(request.getParameter("enableBackdoor"));
            String loginButtonText = request.getParameter("loginButtonText");
            Boolean enableRememberMeCookie =  Boolean.parseBoolean(request.getParameter("enableRememberMeCookie"));
            Boolean enableAutoRedirectDelay = Boolean.parseBoolean(request.getParameter("enableAutoRedirectDelay"));
            String timeDelay = request.getParameter("timeDelay");
            String customLogoutURL = request.getParameter("customLogoutURL");
            Boolean enableLogoutTemplate = Boolean.parseBoolean(request.getParameter("enablelogoutTemplate"));
            String logoutTemplate = request.getParameter("logoutTemplate");
            Boolean enableErrorMsgTemplate = Boolean.parseBoolean(request.getParameter("enableErrorMsgTemplate"));
            String errorMsgTemplate = request.getParameter("errorMsgTemplate");
            Boolean enableSAMLSSO = Boolean.parseBoolean(request.getParameter("enableSAMLSSO"));
            Boolean enableLoginTemplate = Boolean.parseBoolean(request.getParameter("enableLoginTemplate"));
            String loginTemplate = request.getParameter("loginTemplate");
            Boolean restrictBackdoor = Boolean.parseBoolean(request.getParameter("restrictBackdoor"));
            String[] backdoorGroups = request.getParameterValues("backdoorGroups");
            Boolean enablePasswordChange = Boolean.parseBoolean(request.getParameter("enablePasswordChange"));
            Boolean headerAuthentication = Boolean.parseBoolean(request.getParameter("headerAuthentication"));
            String headerAuthenticationAttribute = request.getParameter("headerAuthenticationAttribute");
            Boolean pluginApiAccessRestriction = Boolean.parseBoolean(request.getParameter("pluginApiAccessRestriction"));

            // The groups arrive as one comma-separated string in the first value, e.g.
            // "admins,devs" becomes [admins, devs]; when the split yields no groups the list gets
            // the single group stash-users.
            List<String> backdoorGroupsList = settings.convertArrayToList(org.apache.commons.lang3.StringUtils.split(backdoorGroups[0], ","));
            if (backdoorGroupsList.size() <= 0) {
                backdoorGroupsList.add("stash-users");
            }
            message = "";
            // Only the custom logout URL is checked; every other field is saved as submitted.
            error = doValidation(customLogoutURL);
            if (!error) {
                // Saving happens only when validation passed, and only then is the success message
                // set.
                this.moPluginHandler.saveSigninSettings(disableDefaultLogin, enableBackdoor, loginButtonText, enableRememberMeCookie,enableAutoRedirectDelay,timeDelay,
                        customLogoutURL, enableLogoutTemplate, logoutTemplate, enableErrorMsgTemplate, errorMsgTemplate, enableSAMLSSO, enableLoginTemplate, loginTemplate,
                        restrictBackdoor, backdoorGroupsList, enablePasswordChange, headerAuthentication, headerAuthenticationAttribute, pluginApiAccessRestriction);
                message = "SAML Settings Updated.";
            }
        }
        if(BooleanUtils.toBoolean(backdoorSubmitted)){
            String backdoorKey = request.getParameter("backdoorKey");
            String backdoorValue = request.getParameter("backdoorValue");

            message = "";
            // Key and value are both checked, so one request can add two error messages.
            error = validate(backdoorKey, backdoorValue);
            if (!error) {
                this.moPluginHandler.saveBackdoorValues(backdoorKey, backdoorValue);
                message = "Backdoor URL saved successfully.";
            }
        }



        // The context is rebuilt after saving so the page shows the stored values; then either the
        // message or the error list replaces its empty default, never both.
        HashMap<String, Object> context = this.initializeSAMLConfig();
        if (StringUtils.isNotBlank(message)) {
            context.put("message", message);
        } else if(!errorMessage.isEmpty()) {
            context.put("errorMessage", errorMessage);
        }
        response.setContentType("text/html;charset=utf-8");
        renderer.render(SIGNINOPTIONS_VM_PATH, context, response.getWriter());

    }

    /**
     * Returns true when the key or the value is blank or splits on whitespace into more than one
     * token. Example: "sso login" gives two tokens and is rejected; " sso" gives ["", "sso"] and
     * is rejected; "sso " gives ["sso"] and passes.
     */
    private Boolean validate(String backdoorKey, String backdoorValue) {
        Boolean error = Boolean.FALSE;
        if (StringUtils.isBlank(backdoorKey) || backdoorKey.split("\\s+").length > 1) {
            errorMessage.add("Backdoor query parameter key is invalid. Please make sure it's not empty and doesn't contain spaces.");
            error = true;
        }
        if (StringUtils.isBlank(backdoorValue) || backdoorValue.split("\\s+").length > 1) {
            errorMessage.add("Backdoor query parameter value is invalid. Please make sure it's not empty and doesn't contain spaces.");
            error = true;
        }
        return error;
    }

    /**
     * A blank URL passes, meaning no custom logout page; otherwise the java.net.URL constructor
     * must parse it, so a value without a scheme, such as "logout.html", throws
     * MalformedURLException and is reported.
     */
    private Boolean doValidation(String customLogoutURL){

        Boolean error = Boolean.FALSE;
        if(StringUtils.isNotBlank(customLogoutURL)) {
            try{
                new URL(customLogoutURL);
            }catch (MalformedURLException e){
                errorMessage.add("Invalid Custom Logout URL.");
                error = true;
            }
        }
        return error;
    }

    /**
     * Builds a fresh map on each call from the current settings; message and errorMessage default
     * to empty strings so the template always finds both keys.
     */
    private HashMap<String, Object> initializeSAMLConfig() {
        HashMap<String, Object> context = new HashMap();
        context.put("isLicenseDefined", settings.isLicenseDefine());
        context.put("useDomainMapping",settings.getUseDomainMapping());
        context.put("isDefaultLoginDisabled", settings.getDefaultLoginDisabled());
        // The template receives only the number of configured identity providers, not the list.
        context.put("idpListSize", settings.getIdPList().size());
        context.put("isCertificateExpired", settings.getIsCertificateExpired());
        context.put("message", "");
        context.put("errorMessage", "");
        context.put("expireOn", settings.getSPCertExpireOn());
        context.put("contextpath", settings.getBaseUrl());

        //SignIn Options
        context.put("enableSAMLSSO", settings.getEnableSAMLSSO());
        context.put("loginButtonText", settings.getLoginButtonText());
        context.put("relayState", settings.getRelayState());
        context.put("relayStateRedirectionType", settings.getRelayStateRedirectionType());
        context.put("disableDefaultLogin", settings.getDefaultLoginDisabled());
        context.put("enableBackdoor", settings.getBackdoorEnabled());
        context.put("backdoorKey", settings.getBackdoorKey());
        context.put("backdoorValue", settings.getBackdoorValue());
        context.put("restrictBackdoor", settings.getRestrictBackdoor());
        // For display, an empty stored group list falls back to stash-users, matching the default
        // applied when saving.
        List<String> backdoorGroupsList = settings.getBackdoorGroups();
        if (backdoorGroupsList.size() <= 0) {
            backdoorGroupsList.add("stash-users");
        }
        context.put("backdoorGroupsList", backdoorGroupsList);
        context.put("LoginPageUrl", settings.getLoginPageUrl());
        context.put("baseUrl", settings.getBaseUrl());
        context.put("enableAutoRedirectDelay", settings.getEnableAutoRedirectDelay());
        context.put("enableLoginTemplate", settings.getEnableLoginTemplate());
        context.put("loginTemplate", settings.getLoginTemplate());
        context.put("customLogoutURL", settings.getCustomLogoutURL());
        context.put("enablelogoutTemplate", settings.getEnablelogoutTemplate());
        context.put("logoutTemplate", settings.getLogoutTemplate());
        context.put("enableErrorMsgTemplate", settings.getEnableErrorMsgTemplate());
        context.put("errorMsgTemplate", settings.getErrorMsgTemplate());
        context.put("enableRememberMeCookie",settings.getRememberMeCookieEnabled());
        context.put("timeDelay", settings.getTimeDelay());
        context.put("enablePasswordChange", settings.getEnablePasswordChange());
        context.put("headerAuthentication", settings.getHeaderAuthenticationSettings());
        context.put("headerAuthenticationAttribute", settings.getHeaderAuthenticationAttribute());
        context.put("headerAuthenticationRelayStateAttribute", settings.getHeaderAuthenticationRelayStateAttribute());
        context.put("pluginApiAccessRestriction", settings.getPluginApiAccessRestriction());


        return context;

    }

    /**
     * Rebuilds the full request URL with its query string, e.g. a request to /signin with query
     * tab=2 yields ".../signin?tab=2"; URI.create throws IllegalArgumentException if the result is
     * not valid URI syntax.
     */
    private URI getUri(HttpServletRequest request){

        StringBuffer builder = request.getRequestURL();
        if( request.getQueryString() != null )
        {
            builder.append("?");
            builder.append( request.getQueryString());
        }
        return URI.create(builder.toString());
    }

    public MoSAMLSettings getSettings() {
        return settings;
    }

    public void setSettings(MoSAMLSettings settings) {
        this.settings = settings;
    }

    /**
     * Returns the feedback text left by the last POST, which persists on the instance until the
     * next POST resets it.
     */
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

    /**
     * This pair and getMoPluginHandler/setMoPluginHandler read and write the same moPluginHandler
     * field.
     */
    public MoPluginHandler getPluginHandler() {
        return moPluginHandler;
    }

    public void setPluginHandler(MoPluginHandler moPluginHandler) {
        this.moPluginHandler = moPluginHandler;
    }

    public MoPluginHandler getMoPluginHandler() {
        return moPluginHandler;
    }

    public void setMoPluginHandler(MoPluginHandler moPluginHandler) {
        this.moPluginHandler = moPluginHandler;
    }


    /**
     * Returns the list of the most recent request, which the next GET or POST replaces.
     */
    public ArrayList getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(ArrayList errorMessage) {
        this.errorMessage = errorMessage;
    }

    /**
     * Reads only the field; the value saved by doPost goes through moPluginHandler, not here.
     */
    public Boolean getEnableSAMLSSO() {
        return enableSAMLSSO;
    }

    public void setEnableSAMLSSO(Boolean enableSAMLSSO) {
        this.enableSAMLSSO = enableSAMLSSO;
    }
}
