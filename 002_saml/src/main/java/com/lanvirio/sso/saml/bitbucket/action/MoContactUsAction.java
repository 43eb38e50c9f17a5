/*
 * Serves an admin-only contact page: GET and POST both go to contactUs, which checks that the
 * current user is an administrator and then renders the contact template with a context map built
 * fresh from MoSAMLSettings. Users who are not signed in or are not admins are redirected to the
 * login page for the admin role, carrying the current URL so they come back here afterwards. The
 * rendered context always holds empty strings for message and errorMessage, whatever the instance
 * fields contain.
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
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MoContactUsAction extends HttpServlet {

    private static Log LOGGER = LogFactory.getLog(MoContactUsAction.class);
    private static final String CONTACTUS_VM_PATH = "/templates/com/lanvirio/sso/saml/bitbucket/contactus.vm";
    private final UserManager userManager;
    private final TemplateRenderer renderer;
    private final LoginUriProvider loginUriProvider;
    private MoSAMLSettings settings;
    private MoPluginHandler moPluginHandler;

    /**
     * Exposed only through the getters and setters; contactUs resets errorMessage on each call,
     * but neither field is copied into the template context.
     */
    public String message="";
    public ArrayList errorMessage;

    /**
     * Collaborators arrive through the constructor; settings and the plugin handler can later be
     * replaced through setters, while the user manager, renderer and login provider stay fixed.
     */
    public MoContactUsAction(UserManager userManager, TemplateRenderer renderer, LoginUriProvider loginUriProvider, MoSAMLSettings settings, MoPluginHandler moPluginHandler) {
        this.userManager = userManager;
        this.renderer = renderer;
        this.loginUriProvider = loginUriProvider;
        this.settings = settings;
        this.moPluginHandler = moPluginHandler;
    }

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        LOGGER.debug("SAML contactUs Servlet doGet() called...");
        this.contactUs(request,response);
    }

    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        LOGGER.debug("SAML contactUs Servlet doPost called");
        // POST runs the same handler as GET and reads no form parameters, so submitting to this
        // servlet only re-renders the page.
        this.contactUs(request, response);
    }

    private void contactUs(HttpServletRequest request, HttpServletResponse response) throws IOException {
        UserProfile user = this.userManager.getRemoteUser();
        errorMessage = new ArrayList();
        // getRemoteUser returns null for an anonymous request, and the null test short-circuits
        // before isAdmin is asked about a user key.
        if (user != null && userManager.isAdmin(user.getUserKey())) {
            if (!this.settings.isValidLicense()){
                response.sendRedirect(this.settings.getUPMURL());
            }

            response.setContentType("text/html;charset=utf-8");

            this.renderer.render(CONTACTUS_VM_PATH, this.initializeSAMLConfig(), response.getWriter());
        } else {
            response.sendRedirect(this.loginUriProvider.getLoginUriForRole(getUri(request), UserRole.ADMIN).toASCIIString());
        }
    }

    /**
     * Reads every value from settings on each call, so the page reflects the saved configuration
     * at render time. idpListSize and idpList both carry the number of configured IdPs, not the
     * list itself: with three IdPs both keys hold 3.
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

        context.put("idpList", this.settings.getIdPList().size());

        context.put("contextpath", this.settings.getBaseUrl());

        return context;
    }

    /**
     * Rebuilds the full address of this request and appends ?query only when a query string
     * exists, so the login page can send the admin back to the same URL with the same parameters;
     * a request with query tab=2 becomes its URL followed by ?tab=2. URI.create throws
     * IllegalArgumentException if the result is not a valid URI.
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

    public MoPluginHandler getPluginHandler() {
        return moPluginHandler;
    }

    public void setPluginHandler(MoPluginHandler moPluginHandler) {
        this.moPluginHandler = moPluginHandler;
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
