/*
 * Lets an administrator view and replace the service provider's public and private certificates.
 * doGet renders the certificates page and shows a confirmation when called with operation=updated.
 * doPost reads the two submitted certificate strings, checks each non-blank one through
 * MoSAMLUtils, and stores them through MoPluginHandler only when neither check failed. Both
 * handlers are synchronized and begin by resetting the shared message and errorMessage fields,
 * which validateCertificate fills and the handlers copy into the context built by
 * initializeSAMLConfig; non-admins are redirected to the admin login page.
 */
package com.lanvirio.sso.saml.bitbucket.action;

import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.sal.api.user.UserRole;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.lanvirio.sso.saml.bitbucket.MoPluginHandler;
import com.lanvirio.sso.saml.bitbucket.MoSAMLSettings;
import com.lanvirio.sso.saml.utils.MoSAMLUtils;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MoCustomCertificatesAction extends HttpServlet {
    private static Log LOGGER = LogFactory.getLog(MoCustomCertificatesAction.class);
    private static final String CERT_VM_PATH = "/templates/com/lanvirio/sso/saml/bitbucket/customcerts.vm";
    private final UserManager userManager;
    private final TemplateRenderer renderer;
    private final LoginUriProvider loginUriProvider;
    private MoPluginHandler moPluginHandler;
    private MoSAMLSettings settings;
    /**
     * Per-request outcome fields shared by both handlers and validateCertificate; because both
     * handlers synchronize on this instance, one request's reset, fill and render of these fields
     * finishes before another request starts.
     */
    public String message;
    public ArrayList errorMessage;

    public MoCustomCertificatesAction(UserManager userManager, TemplateRenderer renderer, LoginUriProvider loginUriProvider, MoSAMLSettings settings, MoPluginHandler moPluginHandler) {
        this.userManager = userManager;
        this.renderer = renderer;
        this.loginUriProvider = loginUriProvider;
        this.settings = settings;
        this.moPluginHandler = moPluginHandler;
    }

    @Override
    public synchronized void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        LOGGER.debug("SAML AccountInfo Servlet doGet() called...");
        UserProfile user = this.userManager.getRemoteUser();
        message = "";
        errorMessage = new ArrayList();
        if (user != null && this.userManager.isAdmin(user.getUserKey())) {
            if (!this.settings.isValidLicense()) {
            response.sendRedirect(this.settings.getUPMURL());
        }

        // The literal is compared case-insensitively, so UPDATED also matches, and a missing
        // parameter simply gives no match with no null check needed; any other value leaves
        // message empty.
        String operation = request.getParameter("operation");

        if("updated".equalsIgnoreCase(operation)){
            message = "Public and Private Certificate updated.";
        }

        HashMap<String, Object> context = this.initializeSAMLConfig();

        // doGet never adds errors, so only the message branch can apply here; the same order in
        // both handlers puts errors ahead of the message, so the template receives one or the
        // other, never both.
        if (!errorMessage.isEmpty()) {
            context.put("errorMessage", errorMessage);
        } else if (StringUtils.isNoneEmpty(message)) {
            context.put("message", message);
        }

        response.setContentType("text/html;charset=utf-8");
        this.renderer.render(CERT_VM_PATH, context, response.getWriter());
    } else {
            response.sendRedirect(this.loginUriProvider.getLoginUriForRole(getUri(request), UserRole.ADMIN).toASCIIString());
        }
    }

    @Override
    public synchronized void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException,
            ServletException {
        LOGGER.debug("SAML Add IDP Configuration Servlet doPost called");
        UserProfile user = this.userManager.getRemoteUser();
        message = "";
        errorMessage = new ArrayList();
        if (user != null && this.userManager.isAdmin(user.getUserKey())) {

            // BooleanUtils.toBoolean accepts values such as true, on or yes, ignoring case; a
            // missing parameter gives false, so a POST without the flag saves nothing and just
            // re-renders the page.
            Boolean certificateSubmitted = BooleanUtils.toBoolean(request.getParameter("certificateSubmitted"));
            LOGGER.debug("addIdpSubmitted Submitted." + certificateSubmitted);

            try {
                if (BooleanUtils.toBoolean(certificateSubmitted)) {
                    String publicSPCertificate = request.getParameter("publicSPCertificate");
                    String privateSPCertificate = request.getParameter("privateSPCertificate");

                    // validateCertificate returns true when it found an error, hence the negation:
                    // saving happens only when both checks passed. Blank fields are not checked,
                    // so two blank fields reach saveSPCertificates as they are.
                    if (!this.validateCertificate(publicSPCertificate, privateSPCertificate)) {
                        // Called statically on the class, not through the injected moPluginHandler
                        // field.
                        MoPluginHandler.saveSPCertificates(publicSPCertificate, privateSPCertificate);

                        this.message = "SAML Settings Updated.";
                    }
                }
            } catch (Exception e) {
                // Any exception from validation or saving is logged with its stack trace and
                // reduced to one generic entry, so the page still renders and shows the error
                // list.
                LOGGER.error(ExceptionUtils.getStackTrace(e));
                this.errorMessage.add("An exception eccured while saving the X.509 certificate");
            }
            // Built after the save step, so the certificate values shown are read from settings
            // once the save has run, not taken from the submitted form.
            HashMap context = this.initializeSAMLConfig();
            if (!this.errorMessage.isEmpty()) {
                context.put("errorMessage", this.errorMessage);
            } else if (StringUtils.isNoneEmpty(this.message)) {
                context.put("message", this.message);
            }
            response.setContentType("text/html;charset=utf-8");
            this.renderer.render(CERT_VM_PATH, context, response.getWriter());
        } else {
            response.sendRedirect(this.loginUriProvider.getLoginUriForRole(getUri(request), UserRole.ADMIN).toASCIIString());
        }
    }

    /**
     * Returns true when at least one non-blank certificate fails its MoSAMLUtils check, adding one
     * message per failure; both checks always run, so a bad public and a bad private certificate
     * give two messages. errorMessage must already hold a list, which both handlers create before
     * any call.
     */
    Boolean validateCertificate(String publicSPCertificate, String privateSPCertificate) {
        Boolean error = false;
        if (StringUtils.isNotBlank(publicSPCertificate)) {
            if (!MoSAMLUtils.isValidPublicCertificate(publicSPCertificate)) {
                this.errorMessage.add("Invalid public certificate.");
                error = true;
            }
        }

        if (StringUtils.isNotBlank(privateSPCertificate)) {
            if (!MoSAMLUtils.isValidPrivateCertificate(privateSPCertificate)) {
                this.errorMessage.add("Invalid private certificate.");
                error = true;
            }
        }
        return error;
    }

    /**
     * Fills the template context from settings, including the current public and private
     * certificates. message and errorMessage default to empty strings that the handlers may
     * overwrite afterwards, while the company, location, country, validity, unit and email keys
     * are always empty strings.
     */
    private HashMap<String, Object> initializeSAMLConfig() {
        HashMap<String, Object> context = new HashMap<String, Object>();

        context.put("isLicenseDefined",this.settings.isLicenseDefine());

        context.put("useDomainMapping", this.settings.getUseDomainMapping());

        context.put("isDefaultLoginDisabled", this.settings.getDefaultLoginDisabled());

        context.put("idpListSize", this.settings.getIdPList().size());

        context.put("isCertificateExpired", this.settings.getIsCertificateExpired());

        context.put("message", "");

        context.put("errorMessage", "");

        context.put("expireOn", this.settings.getSPCertExpireOn());

        context.put("contextpath", this.settings.getBaseUrl());

        context.put("publicSPCertificate", this.settings.getPublicSPCertificate());

        context.put("privateSPCertificate", this.settings.getPrivateSPCertificate());

        context.put("companyName", "");

        context.put("locationName", "");

        context.put("countryCode", "");

        context.put("validityDays", "");

        context.put("orgUnit", "");

        context.put("emailAdsress", "");

        return context;
    }

    /**
     * Rebuilds the request URL with its query string so the admin login redirect can return the
     * user to this exact page after sign-in.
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

    public ArrayList getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(ArrayList errorMessage) {
        this.errorMessage = errorMessage;
    }
}
