/*
 * Administers the Git authentication settings, which name one identity provider among Okta, Azure
 * AD, Keycloak and OneLogin and hold the connection fields it needs. doGet renders the page from
 * saved settings. doPost, when the gitauthconfiguration flag is set, reads the form, lets
 * validateGitConfiguration add messages to errorMessage and report whether any rule failed, and
 * passes the values to MoPluginHandler.saveGitAuthConfiguration only when none did. Both handlers
 * are synchronized because they reset and then fill the shared message and errorMessage fields
 * before rendering; non-admins are redirected to the admin login page.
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
import java.util.Collections;
import java.util.HashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MoGitAuthConfiguration extends HttpServlet {
    private static Log LOGGER = LogFactory.getLog(MoAttributeMappingAction.class);
    private static final String GIT_AUTH_CONFIG_VM_PATH = "/templates/com/lanvirio/sso/saml/bitbucket/gitauthgconfig.vm";
    private final UserManager userManager;
    private final TemplateRenderer renderer;
    private final LoginUriProvider loginUriProvider;
    private MoSAMLSettings settings;
    private MoPluginHandler moPluginHandler;
    /**
     * Holds the list last built by getIdPListForGitAuth; it is replaced by a new list on each
     * call.
     */
    private ArrayList gitAuthIdPlist;

    /**
     * Shared by both handlers and the validator; each handler resets these before use, and the
     * lock on this instance keeps one request's values in place until its render finishes.
     */
    public String message = "";
    public ArrayList errorMessage;

    public MoGitAuthConfiguration(UserManager userManager, TemplateRenderer renderer, LoginUriProvider loginUriProvider, MoSAMLSettings settings, MoPluginHandler moPluginHandler) {
        this.userManager = userManager;
        this.renderer = renderer;
        this.loginUriProvider = loginUriProvider;
        this.settings = settings;
        this.moPluginHandler = moPluginHandler;
    }

    @Override
    public synchronized void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        LOGGER.debug("SAML Admin Configuration Servlet doGet() called...");
        UserProfile user = this.userManager.getRemoteUser();
        // Resetting here means getErrorMessage returns an empty list after a GET, even though
        // doGet itself adds nothing.
        errorMessage = new ArrayList();
        if (user != null && this.userManager.isAdmin(user.getUserKey())) {
            if (!this.settings.isValidLicense()){
                response.sendRedirect(this.settings.getUPMURL());
            }

            response.setContentType("text/html;charset=utf-8");
            // The GET context keeps the empty-string defaults for message and errorMessage, so the
            // template receives no messages on a plain page load.
            this.renderer.render(GIT_AUTH_CONFIG_VM_PATH, this.initializeSAMLConfig(), response.getWriter());
        } else {
            response.sendRedirect(this.loginUriProvider.getLoginUriForRole(getUri(request), UserRole.ADMIN).toASCIIString());
        }
    }

    @Override
    public synchronized void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        LOGGER.debug("SAML Add IDP Configuration Servlet doPost called");
        errorMessage = new ArrayList();
        this.message = "";
        UserProfile user = this.userManager.getRemoteUser();
        if (user != null && this.userManager.isAdmin(user.getUserKey())) {
            // BooleanUtils.toBoolean accepts true, on, yes and similar values; without the flag
            // nothing is validated or saved and the page just re-renders.
            Boolean gitauthconfigurationSubmitted = BooleanUtils.toBoolean(request.getParameter("gitauthconfiguration"));

            LOGGER.debug("gitauthconfiguration Submitted." + gitauthconfigurationSubmitted);

            if (BooleanUtils.toBoolean(gitauthconfigurationSubmitted)) {
                String gitAuthIdP = request.getParameter("gitAuthIdP");
                String oktaDomainUrl = request.getParameter("oktaDomainUrl");
                String azureTenantId = request.getParameter("azureTenantId");
                String clientID = request.getParameter("clientID");
                String clientSecret = request.getParameter("clientSecret");
                String keycloakDomainUrl = request.getParameter("keyCloakDomainUrl");
                String keycloakRealmsName = request.getParameter("keyCloakRealmsName");
                String oneLoginSubDomain = request.getParameter("subDomain");
                String oneLoginRegion = request.getParameter("region");
                // Boolean.parseBoolean accepts only true, ignoring case, unlike the flag above: a
                // checkbox sending on gives false here but true for gitauthconfiguration. A
                // missing parameter gives false, never null, so the if (enableGitAuth) test in
                // validation always has a value.
                Boolean enableGitAuth = Boolean.parseBoolean(request.getParameter("enableOktaGitAuth"));


                // Every field is passed whichever IdP is chosen; validation looks only at the
                // fields the chosen IdP needs, and the save receives the rest as submitted.
                Boolean error = this.validateGitConfiguration(gitAuthIdP, enableGitAuth, oktaDomainUrl, azureTenantId, clientID, clientSecret, keycloakDomainUrl, keycloakRealmsName, oneLoginSubDomain, oneLoginRegion, response);
                if (!error) {
                    MoPluginHandler.saveGitAuthConfiguration(gitAuthIdP, oktaDomainUrl, azureTenantId, enableGitAuth, clientID, clientSecret, keycloakDomainUrl, keycloakRealmsName, oneLoginSubDomain, oneLoginRegion);

                    this.message = "SAML Settings Updated.";
                }
            }

            // The context comes from settings, not from the request, so after a failed validation
            // the form shows the stored values rather than what was typed.
            HashMap context = this.initializeSAMLConfig();
            if (!this.errorMessage.isEmpty()) {
                context.put("errorMessage", this.errorMessage);

            } else if (StringUtils.isNotBlank(this.message)) {
                context.put("message", this.message);
            }
            response.setContentType("text/html;charset=utf-8");
            this.renderer.render(GIT_AUTH_CONFIG_VM_PATH, context, response.getWriter());
        } else {
            response.sendRedirect(this.loginUriProvider.getLoginUriForRole(getUri(request), UserRole.ADMIN).toASCIIString());
        }
    }

    /**
     * Returns true if any rule failed, adding one message per failure. When enableGitAuth is false
     * it returns false with no checks, so a disabled configuration is saved as sent. Branches
     * match the IdP name exactly and case-sensitively: okta in lower case matches none and passes.
     * The caller must have reset errorMessage to a list first.
     */
    public Boolean validateGitConfiguration(String gitAuthIdP, Boolean enableGitAuth, String oktaDomainName, String azureTenantId, String clientID, String clientSecret,String keyCloakDomainUrl, String keyCloakRealmsName, String oneLoginSubDomain, String oneLoginRegion, HttpServletResponse response) throws IOException {
        LOGGER.debug("Validating Okta Domain URL.");
        Boolean error = false;
        if (enableGitAuth) {
            // The blank check and the parse check below are exclusive, so one Okta input yields at
            // most one of the two Okta messages.
            if (StringUtils.equals(gitAuthIdP, "Okta") && StringUtils.isBlank(oktaDomainName)) {
                this.errorMessage.add("Okta Domain URL can not be left blank.");
                error = true;
            }

            // Azure AD needs only a non-blank tenant id, which is not checked further.
            if (StringUtils.equals(gitAuthIdP, "Azure AD") && StringUtils.isBlank(azureTenantId)) {
                this.errorMessage.add("Azure Application ID can not be left blank.");
                error = true;
            }

            if (StringUtils.equals(gitAuthIdP, "Okta") && StringUtils.isNotBlank(oktaDomainName)) {
                try {
                    // Parsing only checks that the URL is well-formed
                    new URL(oktaDomainName);
                } catch (MalformedURLException e) {
                    this.errorMessage.add("Invalid Okta Domain URL.");
                    error = true;
                }
            }
            if (StringUtils.equals(gitAuthIdP, "Keycloak")) {
                // Unlike Okta, a blank Keycloak domain URL is accepted; only a non-blank one is
                // parsed.
                if (StringUtils.isNotBlank(keyCloakDomainUrl)) {
                    try {
                        new URL(keyCloakDomainUrl);
                    } catch (MalformedURLException e) {
                        this.errorMessage.add("Invalid Keycloak Domain URL.");
                        error = true;
                    }
                }
                // Each missing field adds its own message, so a Keycloak form with blank client
                // id, secret and realm name yields three messages.
                if (StringUtils.isBlank(clientID)) {
                    this.errorMessage.add("Client Id can not be left blank");
                    error = true;
                }
                if (StringUtils.isBlank(clientSecret)) {
                    this.errorMessage.add("Client Secret can not be left blank");
                    error = true;
                }
                if (StringUtils.isBlank(keyCloakRealmsName)) {
                    this.errorMessage.add("Keycloak realms name can not be left blank");
                    error = true;
                }
            }
            // OneLogin requires sub domain, client id, secret and region to be non-blank, and none
            // of them is checked for format.
            if (StringUtils.equals(gitAuthIdP, "OneLogin")) {
                if (StringUtils.isBlank(oneLoginSubDomain)) {
                    this.errorMessage.add("Sub Domain can not be left blank");
                    error = true;
                }
                if (StringUtils.isBlank(clientID)) {
                    this.errorMessage.add("Client Id can not be left blank");
                    error = true;
                }
                if (StringUtils.isBlank(clientSecret)) {
                    this.errorMessage.add("Client Secret can not be left blank");
                    error = true;
                }
                if (StringUtils.isBlank(oneLoginRegion)) {
                    this.errorMessage.add("Region can not be left blank");
                    error = true;
                }
            }
        }
        return error;
    }

    /**
     * Rebuilds the request URL with its query string so the admin login redirect can bring the
     * user back to this page with the same parameters.
     */
    private URI getUri(HttpServletRequest request) {
        StringBuffer builder = request.getRequestURL();
        if (request.getQueryString() != null) {
            builder.append("?");
            builder.append(request.getQueryString());
        }
        return URI.create(builder.toString());
    }

    /**
     * Fills the context from saved settings for every field the form shows, including the client
     * secret and the list of selectable IdPs; message and errorMessage start as empty strings, and
     * doPost may overwrite one of them afterwards.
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

        context.put("oktaDomainUrl", this.settings.getOktaDomainUrl());

        context.put("azureTenantId", this.settings.getAzureTenantId());

        context.put("enableOktaGitAuth", this.settings.getEnableGitAuth());

        context.put("gitAuthIdPlist", this.getIdPListForGitAuth());

        context.put("clientID", this.settings.getClientId());

        context.put("clientSecret", this.settings.getClientSecret());

        context.put("keyCloakDomainUrl", this.settings.getKeycloakDomainUrl());

        context.put("keyCloakRealmsName", this.settings.getKeycloakRealmsName());

        context.put("subDomain", this.settings.getSubDomain());

        context.put("region", this.settings.getRegion());

        context.put("gitAuthIdP", this.settings.getGitAuthIdP());

        context.put("loginServletURL", this.settings.getLoginServletUrl());

        return context;
    }

    /**
     * Builds a new list of the four IdP names on every call, sorts it into Azure AD, Keycloak,
     * Okta, OneLogin order, stores it in gitAuthIdPlist and returns that same list. The names must
     * match the strings compared in validateGitConfiguration exactly, or a chosen IdP skips every
     * check.
     */
    public ArrayList<String> getIdPListForGitAuth() {
        ArrayList<String> idp = new ArrayList();
        idp.add("Okta");
        idp.add("Azure AD");
        idp.add("Keycloak");
        idp.add("OneLogin");
        Collections.sort(idp);
        this.gitAuthIdPlist = idp;
        return this.gitAuthIdPlist;
    }

    public MoSAMLSettings getSettings() {
        return this.settings;
    }

    public void setSettings(MoSAMLSettings settings) {
        this.settings = settings;
    }

    public MoPluginHandler getMoPluginHandler() {
        return this.moPluginHandler;
    }

    public void setMoPluginHandler(MoPluginHandler moPluginHandler) {
        this.moPluginHandler = moPluginHandler;
    }

    public String getMessage() {
        return this.message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public ArrayList getErrorMessage() {
        return this.errorMessage;
    }

    public void setErrorMessage(ArrayList errorMessage) {
        this.errorMessage = errorMessage;
    }

    public UserManager getUserManager() {
        return this.userManager;
    }

    public TemplateRenderer getRenderer() {
        return this.renderer;
    }

    public LoginUriProvider getLoginUriProvider() {
        return this.loginUriProvider;
    }
}
