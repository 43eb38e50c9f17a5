/*
 * Handles the OTP step of customer registration on the plugin's admin pages. The HTTP session must
 * already hold a transaction id under SAML_TXID and the customer's details under the other SAML_*
 * attributes. GET shows the OTP form only when no customer is registered yet and that id is
 * present. POST checks the submitted OTP against the id, creates a customer from the session
 * values, saves it, invalidates the session and redirects to the license page. Non-admins are
 * redirected to the admin login. Exceptions during POST re-render the OTP form with an error
 * through handleError.
 */
package com.lanvirio.sso.saml.configuration;

import com.atlassian.annotations.security.AdminOnly;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.sal.api.user.UserRole;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.lanvirio.sso.saml.exception.PluginException;
import com.lanvirio.sso.saml.Customer;
import com.lanvirio.sso.saml.service.PluginConfigService;
import com.lanvirio.sso.saml.service.PluginLicenseService;
import com.lanvirio.sso.saml.utils.HttpUtils;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;
import java.util.HashMap;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ValidateOTPAndRegisterAction extends HttpServlet {

    private static final Logger log = LoggerFactory.getLogger(ValidateOTPAndRegisterAction.class);
    private final UserManager userManager;
    private final PluginLicenseService pluginLicenseService;
    private final TemplateRenderer templateRenderer;
    private final LoginUriProvider loginUriProvider;
    private final PluginConfigService pluginConfigService;
    private final String CONFIG_FILE_PATH = "/templates/customer-validate-otp.ftl";
    /**
     * Neither field is assigned anywhere in this class after construction, so initializeConfig
     * passes their initial empty strings.
     */
    public String successMessage = "";
    public String errorMessage = "";

    public ValidateOTPAndRegisterAction(UserManager userManager, PluginLicenseService pluginLicenseService,
            TemplateRenderer templateRenderer, LoginUriProvider loginUriProvider,
            PluginConfigService pluginConfigService) {
        this.userManager = userManager;
        this.pluginLicenseService = pluginLicenseService;
        this.templateRenderer = templateRenderer;
        this.loginUriProvider = loginUriProvider;
        this.pluginConfigService = pluginConfigService;
    }

    @AdminOnly
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        log.info("Crowd SSO Configuration. Customer OTP Verification Action: GET");
        UserProfile userProfile = userManager.getRemoteUser();
        try {
            // Admin status is checked on the remote user's key through UserManager. A null profile
            // means no one is logged in, and the redirect to the admin login follows.
            if (userProfile == null || !userManager.isSystemAdmin(userProfile.getUserKey())) {
                log.warn("User is not logged in or does not have System Admin permission, redirecting to login page");
                response.sendRedirect(loginUriProvider.getLoginUriForRole(HttpUtils.getUri(request), UserRole.ADMIN).toASCIIString());
                return;
            }
            // A registered customer skips the OTP form: with a valid license they go to sp-config,
            // otherwise to license-config.
            if (pluginLicenseService.isCustomerRegistered()) {
                if (pluginLicenseService.isValidLicense()) {
                    log.info("Valid license found, redirecting user: {} to plugin configuration", userProfile.getUsername());
                    response.sendRedirect(request.getContextPath() + "/plugins/servlet/crowd-saml/config/sp-config");
                } else {
                    log.warn("Invalid license, redirecting user {} to license configuration", userProfile.getUsername());
                    response.sendRedirect(request.getContextPath() + "/plugins/servlet/crowd-saml/config/license-config");
                }
                return;
            }

            // getSession() creates a session when none exists, so the attribute read below still
            // works on a first visit and simply finds nothing.
            HttpSession session = request.getSession();
            // Objects.toString with a null default keeps a missing attribute as null, which
            // isEmpty treats the same as an empty id.
            String txId = Objects.toString(session.getAttribute("SAML_TXID"), null);
            if (StringUtils.isEmpty(txId)) {
                log.warn("Invalid tx id found, redirecting to registration page");
                response.sendRedirect(request.getContextPath() + "/plugins/servlet/crowd-saml/config/customer-register");
                return;
            }
        } catch (Exception e) {
            String errorMessage = "An error occurred while initializing the customer login page";
            log.error(errorMessage, e);
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, errorMessage);
            return;
        }
        response.setContentType("text/html;charset=utf-8");
        // Rendering happens outside the try, so exceptions from the template propagate to the
        // servlet container instead of becoming a 500 page.
        templateRenderer.render(CONFIG_FILE_PATH, initializeConfig(), response.getWriter());
    }

    @AdminOnly
    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        log.info("Crowd SSO Configuration. Customer OTP Verification Action: POST");
        UserProfile userProfile = userManager.getRemoteUser();
        try {
            if (userProfile == null || !userManager.isSystemAdmin(userProfile.getUserKey())) {
                log.warn("User is not logged in or does not have System Admin permission, redirecting to login page");
                response.sendRedirect(loginUriProvider.getLoginUriForRole(HttpUtils.getUri(request), UserRole.ADMIN).toASCIIString());
                return;
            }
            HttpSession session = request.getSession();
            String txId = Objects.toString(session.getAttribute("SAML_TXID"), null);
            if (StringUtils.isEmpty(txId)) {
                log.warn("No txId found, redirecting to customer registration page");
                response.sendRedirect(request.getContextPath() + "/plugins/servlet/crowd-saml/config/customer-register");
                return;
            }
            String token = request.getParameter("otp");
            // Pairs the session's transaction id with the "otp" form field. A PluginException from
            // this call or from the steps below reaches the registration-failure handler.
            if (pluginLicenseService.validateOTPToken(txId, token)) {
                // The casts require the attributes to be stored as String. Any other type throws
                // ClassCastException, which the generic handler reports.
                String email = (String) session.getAttribute("SAML_USERNAME");
                String password = (String) session.getAttribute("SAML_PASSWORD");
                String phone = (String) session.getAttribute("SAML_PHONE");
                String firstName = (String) session.getAttribute("SAML_FIRST_NAME");
                String lastName = (String) session.getAttribute("SAML_LAST_NAME");
                log.debug("Email {} password ****** phone {} firstName {} lastName {}", email, phone, firstName, lastName);
                Customer customer = pluginLicenseService.createCustomer(email, password, phone, firstName, lastName, "");

                pluginConfigService.saveCustomerDetails(customer);
                // Invalidated only after the customer is saved. If createCustomer or
                // saveCustomerDetails throws, the transaction id and details stay in the session
                // for another attempt.
                session.invalidate();
                log.debug("Customer registration successful. Redirecting to license verification page");
                response.sendRedirect(request.getContextPath() + "/plugins/servlet/crowd-saml/config/license-config");
            }
        } catch (PluginException pluginException) {
            String errorMessage = "Customer registration failed! Please check logs for more details.";
            handleError(response, errorMessage, pluginException);
        } catch (Exception e) {
            String errorMessage = "An error occurred while processing the request.";
            handleError(response, errorMessage, e);
        }
    }

    /** Logs the message with the exception and shows the message on the page. */
    private void handleError(HttpServletResponse response, String errorMessage, Exception e) throws IOException {
        log.error(errorMessage, e);
        response.setContentType("text/html;charset=utf-8");
        HashMap<String, Object> config = initializeConfig();
        // Replaces the empty errorMessage from initializeConfig in this map only; the field itself
        // stays unchanged.
        config.put("errorMessage", errorMessage);
        templateRenderer.render(CONFIG_FILE_PATH, config, response.getWriter());
    }

    /**
     * Builds a new map on each call and puts both service objects in as template variables beside
     * the two message fields.
     */
    public HashMap<String, Object> initializeConfig() {
        HashMap<String, Object> config = new HashMap<>();
        config.put("successMessage", successMessage);
        config.put("errorMessage", errorMessage);
        config.put("pluginConfigService", pluginConfigService);
        config.put("pluginLicenseService", pluginLicenseService);
        return config;
    }
}
