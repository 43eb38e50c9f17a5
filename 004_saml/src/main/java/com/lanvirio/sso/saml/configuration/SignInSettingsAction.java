/*
 * Serves the admin page for sign-in options. GET renders the template with the stored settings.
 * POST reads the submitted form, validates it, saves it through the config handler and renders the
 * same page again. Both handlers first require a system admin (others go to the admin login) and a
 * valid license (otherwise the user goes to the customer-login page). Validation results pass
 * through the shared errorMessage field: it is cleared, then the backdoor-group check and
 * doValidation may set it, the save runs only while it is empty, and
 * initializeSignInSettingsConfig hands it to the page context.
 */
package com.lanvirio.sso.saml.configuration;

import com.atlassian.annotations.security.AdminOnly;
import com.atlassian.crowd.util.I18nHelper;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.user.UserRole;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.lanvirio.sso.saml.handler.PluginConfigHandler;
import com.lanvirio.sso.saml.service.ApplicationServices;
import com.lanvirio.sso.saml.service.PluginLicenseService;
import com.lanvirio.sso.saml.service.PluginSettingsService;
import com.lanvirio.sso.saml.utils.HttpUtils;
import com.lanvirio.sso.saml.utils.PluginUtils;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RequiredArgsConstructor
public class SignInSettingsAction extends HttpServlet {

    private static final Logger log = LoggerFactory.getLogger(SignInSettingsAction.class);

    /**
     * Velocity template that both GET and POST render, with the context from
     * initializeSignInSettingsConfig.
     */
    private static final String SIGN_IN_OPTIONS_VM_PATH = "/templates/signinoptions.vm";

    private final TemplateRenderer templateRenderer;

    private final I18nHelper i18nHelper;

    private final PluginSettingsService pluginSettingsService;
    private final PluginConfigHandler pluginConfigHandler;
    private final ApplicationServices applicationServices;
    private final LoginUriProvider loginUriProvider;

    private final PluginLicenseService pluginLicenseService;

    /**
     * Both messages live in instance fields and are read when the page context is built; each
     * request clears the error message first, and the handlers run one request at a time.
     */
    private String successMessage = "";
    private String errorMessage = "";
    private String message;

    // Do validation for relay state and timeIntervals
    public void doValidation(HttpServletRequest request, HttpServletResponse response) {
        log.info("SignInSettings Action doValidate called ");
        String relayState = request.getParameter("relayState");
        String timeDelay = request.getParameter("timeDelay");

        // A blank relay state skips both URL checks, so an empty value is accepted and saved as
        // given.
        if(StringUtils.isNotBlank(relayState))
        {
            try {
                // The URL object is built only to test syntax. A value without a scheme, such as
                // "example.com/home", throws MalformedURLException and sets the URL message.
                new URL(relayState);
                if (!StringUtils.contains(relayState, pluginSettingsService.getSSODomain())) {
                    errorMessage = i18nHelper.getText("samlsso.error.sso.relaystate.domain.invalid");
                }
            } catch (MalformedURLException e) {
                errorMessage = i18nHelper.getText("samlsso.error.sso.relaystate.url.invalid");
            }
        }
        try{
            // timeDelay is required. A missing or non-numeric value makes parseInt throw
            // NumberFormatException, and "-1" fails the sign test, both with the same message. "0"
            // passes.
            if(Integer.parseInt(timeDelay) < 0)
            {
                errorMessage = i18nHelper.getText("samlsso.timedelay.number.invalid");
            }
        }catch(NumberFormatException nfe)
        {
            errorMessage = i18nHelper.getText("samlsso.timedelay.number.invalid");
        }
    }


    @AdminOnly
    @Override
    protected synchronized void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        log.info("Crowd SAML Configuration. Crowd SAML Sign In settings: GET ");
        // Reset on every GET so the page never shows a validation message left from an earlier
        // POST. successMessage is not touched.
        errorMessage = "";
        try {
            if (!applicationServices.isSystemAdmin()) {
                log.warn("User is not logged in or does not have System Admin permission, redirecting to login page");
                // HttpUtils.getUri gives the current request URI, passed as the return address for
                // the admin-role login URI.
                response.sendRedirect(loginUriProvider.getLoginUriForRole(HttpUtils.getUri(request), UserRole.ADMIN).toASCIIString());
                return;
            }
            if (!pluginLicenseService.isValidLicense()) {
                log.warn("Customer is not registered or license is invalid, Redirecting user : {} for registration and license activation ");
                response.sendRedirect(pluginSettingsService.getBaseUrl().concat("/plugins/servlet/crowd-saml/config/customer-login"));
                return;
            }
        } catch (Exception e) {
            String errorMessage = "An error occurred while initializing the Sign In Settings page";
            log.error(errorMessage, e);
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, errorMessage);
            return;
        }
        response.setContentType("text/html;charset=utf-8");
        // Rendering sits outside the try, so exceptions from building the context or the template
        // propagate to the servlet container.
        templateRenderer.render(SIGN_IN_OPTIONS_VM_PATH, initializeSignInSettingsConfig(request, response), response.getWriter());
    }

    @AdminOnly
    @Override
    protected synchronized void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        log.info("Crowd SAML Configuration. Crowd SAML Sign In settings: POST ");
        errorMessage = "";
        try {
            if (!applicationServices.isSystemAdmin()) {
                log.warn("User is not logged in or does not have System Admin permission, redirecting to login page");
                resp.sendRedirect(loginUriProvider.getLoginUriForRole(HttpUtils.getUri(req), UserRole.ADMIN).toASCIIString());
                return;
            }
            if (!pluginLicenseService.isValidLicense()) {
                log.warn("Customer is not registered or license is invalid, Redirecting user : {} for registration and license activation ");
                resp.sendRedirect(pluginSettingsService.getBaseUrl().concat("/plugins/servlet/crowd-saml/config/customer-login"));
                return;
            }

            // Boolean.parseBoolean turns an unchecked box (null parameter) or any text other than
            // "true" (any case) into false.
            Boolean disableDefaultLogin  = Boolean.parseBoolean(req.getParameter("disableDefaultLogin"));
            String loginTemplate = req.getParameter("loginTemplate");
            Boolean enableBackdoor= Boolean.parseBoolean(req.getParameter("enableBackdoor"));
            String relayState = req.getParameter("relayState");
            String loginButtonText = req.getParameter("loginButtonText");
            String timeDelay = req.getParameter("timeDelay");
            String errorMsgTemplate = req.getParameter("errorMsgTemplate");
            Boolean autoActivateUser = Boolean.parseBoolean(req.getParameter("autoActivateUser"));
            Boolean enableSAMLSSO = Boolean.parseBoolean(req.getParameter("enableSAMLSSO"));
            Boolean enableErrorMsgTemplate = Boolean.parseBoolean(req.getParameter( "enableErrorMsgTemplate"));

            // The groups arrive as one comma-separated value, and only the first value of the
            // parameter is split below.
            String[] backdoorGroups = req.getParameterValues("backdoorGroups");
            Boolean restrictBackdoor = Boolean.parseBoolean(req.getParameter("restrictBackdoor"));
            String backdoorKey = req.getParameter("backdoorKey");
            String backdoorValue = req.getParameter("backdoorValue");

            // lang3 split treats adjacent commas as one separator and drops empty tokens, so
            // "a,,b" splits to [a, b] and "," to an empty array.
            List<String> backdoorGroupsList = PluginUtils.convertArrayToList(org.apache.commons.lang3.StringUtils.split(backdoorGroups[0], ","));
            // The parsed boolean is boxed with Boolean.valueOf, which returns the cached
            // Boolean.TRUE. The identity test therefore matches exactly when the form sent "true".
            if(restrictBackdoor == Boolean.TRUE && backdoorGroupsList.isEmpty()){
                log.info("Backdoor Group/s Empty");
                errorMessage = i18nHelper.getText("samlsso.error.sso.autoredirect.restrict.groups.invalid");
            }

            // Runs after the group check and may overwrite its message with its own; either
            // message still blocks the save.
            doValidation(req, resp);
            // Settings are stored only when no validation message was set above; the message
            // appears on the rendered page.
            if (StringUtils.isEmpty(errorMessage)) {
                // Arguments are the raw submitted strings and parsed flags. At this point
                // timeDelay is known to parse as a non-negative int.
                pluginConfigHandler.saveSigninSettings(timeDelay, disableDefaultLogin, enableBackdoor, loginButtonText, relayState, loginTemplate, autoActivateUser, enableSAMLSSO, restrictBackdoor, backdoorGroupsList, enableErrorMsgTemplate, errorMsgTemplate, backdoorKey, backdoorValue);
            }
        } catch (Exception e) {
            String errorMessage = "An error occurred while initializing the Sign In Settings page";
            log.error(errorMessage, e);
            resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, errorMessage);
            return;
        }
        resp.setContentType("text/html;charset=utf-8");
        // The page is rendered after a save and after a rejected submission alike. The context
        // reads values back from the settings service, so a rejected form shows the stored
        // settings, not the input.
        templateRenderer.render(SIGN_IN_OPTIONS_VM_PATH, initializeSignInSettingsConfig(req, resp), resp.getWriter());
    }

    /**
     * Starts from the handler's default context, which receives both message fields. It then adds
     * each stored sign-in setting under the key the template reads.
     */
    private HashMap<String, Object> initializeSignInSettingsConfig(HttpServletRequest request, HttpServletResponse response) {

        HashMap<String, Object> context = pluginConfigHandler.initializeDefaultConfig(request,response, successMessage,errorMessage);
        context.put("isCrowdVersionLatest", pluginSettingsService.getIsCrowdLatestVersion());
        context.put("disableDefaultLogin", pluginSettingsService.getDefaultLoginDisabled());
        context.put("enableBackdoor", pluginSettingsService.getBackdoorEnabled());
        context.put("relayState", pluginSettingsService.getRelayState());
        context.put("loginButtonText", pluginSettingsService.getLoginButtonText());
        context.put("crowdBaseUrl", pluginSettingsService.getSpBaseUrl());
        context.put("timeDelay", pluginSettingsService.getTimeDelay());
        context.put("licenseType", pluginSettingsService.getLicenseType());
        context.put("licenseExpireDate", pluginSettingsService.getLicenseExpireDate());
        context.put("isNoOfUserExceed", pluginSettingsService.isNoOfUserExceed());
        context.put("loginTemplate", pluginSettingsService.getLoginTemplate());
        context.put("errorMsgTemplate", pluginSettingsService.getErrorMsgTemplate());
        context.put("autoActivateUser", pluginSettingsService.getAutoActivateUser());
        context.put("enableSAMLSSO", pluginSettingsService.getEnableSAMLSSO());
        context.put("enableErrorMsgTemplate", pluginSettingsService.getEnableErrorMsgTemplate());
        context.put("restrictBackdoor", pluginSettingsService.getRestrictBackdoor());
        context.put("backdoorGroupsList", pluginSettingsService.getBackdoorGroups());
        context.put("backdoorKey", pluginSettingsService.getBackdoorKey());
        context.put("backdoorValue", pluginSettingsService.getBackdoorValue());
        return context;
    }
}
