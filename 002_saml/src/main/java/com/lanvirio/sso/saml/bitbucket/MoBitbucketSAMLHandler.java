/*
 * Plugs into Bitbucket's HTTP authentication chain to authenticate a request either from a SAML
 * single sign-on result or from a username and password checked against an external identity
 * provider. Only the presence of an SSO-type cookie picks the path. Without it, the login name is
 * mapped to a Bitbucket user, optionally through per-IdP regex patterns, and the password is
 * verified through MoGitAuthManager. With it, the username is read from the session or from an
 * encrypted auth cookie, which is expired as soon as it is read. performAuthentication and
 * authenticate repeat the same logic and differ only in returning an AuthenticationResult or the
 * user. After success a remember-me cookie may be set, and logout expires the auth cookie and
 * redirects to the configured logout URL.
 */
package com.lanvirio.sso.saml.bitbucket;

import com.atlassian.bitbucket.auth.AuthenticationResult;
import com.atlassian.bitbucket.auth.HttpAuthenticationContext;
import com.atlassian.bitbucket.auth.HttpAuthenticationHandler;
import com.atlassian.bitbucket.auth.HttpAuthenticationSuccessContext;
import com.atlassian.bitbucket.auth.HttpAuthenticationSuccessHandler;
import com.atlassian.bitbucket.auth.HttpLogoutHandler;
import com.atlassian.bitbucket.auth.RememberMeService;
import com.atlassian.bitbucket.user.ApplicationUser;
import com.atlassian.bitbucket.user.UserService;
import com.lanvirio.sso.saml.dto.MoIDPConfig;
import com.lanvirio.sso.saml.utils.MoEncryptionUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Handler class which manages SAML Ceremony
 *
 */
public class MoBitbucketSAMLHandler implements HttpAuthenticationHandler, HttpAuthenticationSuccessHandler, HttpLogoutHandler {

    private static Log LOGGER = LogFactory.getLog(MoBitbucketSAMLHandler.class);

    private final UserService userService;
    private MoSAMLSettings settings;
    private MoSAMLManager samlManager;
    private MoGitAuthManager gitAuthManager;
    private RememberMeService rememberMeService;
    /**
     * Starting IdP configuration for each credential check; the local copy is replaced per
     * configured IdP while the list is walked, and this field itself is not changed.
     */
    private MoIDPConfig idpConfig;
    private MoPluginHandler moPluginHandler;
    /**
     * Request attribute key under which the authenticated user is stored once the password check
     * succeeds.
     */
    private static final String KEY_CONTAINER_AUTH_NAME = "auth.container.remote-user";

    public MoBitbucketSAMLHandler(UserService userService, MoSAMLSettings settings, MoSAMLManager samlManager, MoGitAuthManager gitAuthManager, RememberMeService rememberMeService, MoIDPConfig idpConfig, MoPluginHandler moPluginHandler) {
        this.userService = userService;
        this.settings = settings;
        this.samlManager = samlManager;
        this.gitAuthManager = gitAuthManager;
        this.rememberMeService = rememberMeService;
        this.idpConfig = idpConfig;
        this.moPluginHandler = moPluginHandler;
    }

    /**
     * Returns null when no user is found, the password check fails, or any exception is thrown on
     * either path; on the SSO path it wraps whatever authenticateSAMLSSOUser returns.
     */
    @Nullable
    @Override
    public AuthenticationResult performAuthentication(@Nonnull HttpAuthenticationContext httpAuthenticationContext) {

        // The cookie's value is never read; its presence alone routes the request to the SSO path.
        Cookie ssoType = getSSOTYPECookie(httpAuthenticationContext.getRequest());

        if(ssoType == null){
            LOGGER.debug(" performAuthentication Authenticating user from Git Auth IdP");
            try{
                String IdpUsername = httpAuthenticationContext.getUsername();
                // The password is the string form of whatever credentials object the context
                // holds.
                String password = httpAuthenticationContext.getCredentials().toString();
                String bitbucketUsername = "";
                ApplicationUser applicationUser = null;
                MoIDPConfig idpConfig = this.idpConfig;

                ArrayList<String> configuredIDPList = new ArrayList<>();
                configuredIDPList = settings.getIdPList();
                LOGGER.debug("Configured IDP List : " + configuredIDPList.toString());

                if(configuredIDPList != null || !configuredIDPList.isEmpty()) {

                    // IdPs are tried in list order, and the first one whose regex mapping yields a
                    // non-empty name that matches an existing user ends the search. For example,
                    // pattern ^(\w+)\. applied to "jane.doe" gives "jane", which is then looked
                    // up.
                    for (String idpID : configuredIDPList) {

                        try {
                            // If building the config throws NullPointerException, the error is
                            // logged and idpConfig keeps its previous value, either the field
                            // default or the last IdP built, so the regex check below uses that
                            // one.
                            idpConfig = moPluginHandler.constructIdpConfigObject(idpID);
                            LOGGER.debug("IDP Configuration :  " + idpConfig.toString());

                        } catch (NullPointerException e) {
                            LOGGER.error("doGet Error Occurred while generating saml request " + ExceptionUtils.getMessage(e) + ExceptionUtils.getStackTrace(e));
                        }

                        if (idpConfig.getRegexPatternEnabled()) {

                            bitbucketUsername = getUsernameByRegex(IdpUsername, idpConfig.getRegexPattern());
                            applicationUser = userService.getUserByName(bitbucketUsername);
                        }

                        if (StringUtils.isNotEmpty(bitbucketUsername)) {
                            if (applicationUser != null) {
                                break;
                            }
                        }
                    }
                }

                if(applicationUser == null){
                    // No user found through a regex pattern, fall back to the IdP username
                    bitbucketUsername = IdpUsername;
                    applicationUser = userService.getUserByName(bitbucketUsername);
                }

                LOGGER.debug("Bitbucket Username = " + bitbucketUsername);
                LOGGER.debug("application user = " + applicationUser);

                // Stays false unless one of the IdP branches below runs and returns true.
                Boolean isAuthenticated = Boolean.FALSE;

                // A credential check runs only when a user was found, git auth is enabled and a
                // license is both defined and valid. A configured IdP name other than the four
                // matched below leaves the result false.
                if (applicationUser != null && settings.getEnableGitAuth() && settings.isLicenseDefine() && settings.isValidLicense()){
                    if(StringUtils.equals(settings.getGitAuthIdP(),"Okta")){
                        LOGGER.debug("Authenticating user from Okta");
                        // The original login name, not the regex-mapped Bitbucket name, is what
                        // gets sent to the IdP with the password.
                        isAuthenticated = gitAuthManager.gitAuthenticationFromOkta(IdpUsername,password);
                    } else if(StringUtils.equals(settings.getGitAuthIdP(), "Azure AD")){
                        LOGGER.debug("Authenticating user from Azure AD");
                        isAuthenticated = gitAuthManager.gitAuthenticationFromAzureAD(IdpUsername,password);
                    } else if(StringUtils.equals(settings.getGitAuthIdP(),"Keycloak")){
                        LOGGER.debug("Authenticating user from Keycloak");
                        isAuthenticated = gitAuthManager.gitAuthenticationFromKeycloak(IdpUsername,password);
                    } else if(StringUtils.equals(settings.getGitAuthIdP(),"OneLogin")){
                        LOGGER.debug("Authenticationg from OneLogin");
                        isAuthenticated = gitAuthManager.gitAuthenticationFromOneLogin(IdpUsername,password );
                    }
                }

                if(isAuthenticated && applicationUser != null){
                    // The user is stored on the request before the result is built, so it is
                    // visible to anything reading the request later in the same call.
                    httpAuthenticationContext.getRequest().setAttribute(KEY_CONTAINER_AUTH_NAME, applicationUser);

                    final AuthenticationResult.Builder authenticationResult = new AuthenticationResult.Builder(applicationUser);
                    return authenticationResult.build();
                }
                return null;

            }catch (Exception e){
                LOGGER.debug("Exception occurs while authentication from configured Git IdP" + e.getMessage());
                return null;
            }
        } else{
            try {
                LOGGER.debug("authenticating SSO user");
                final AuthenticationResult.Builder authenticationResult = new AuthenticationResult.Builder(authenticateSAMLSSOUser(httpAuthenticationContext));
                return authenticationResult.build();
            }catch (Exception e){
                LOGGER.debug("Exception occurs while authenticating the SSO user" + e.getMessage());
                return null;
            }
        }
    }

    /**
     * Same decision logic as performAuthentication, but it returns the user itself. On the SSO
     * path there is no try/catch here, so exceptions from authenticateSAMLSSOUser, such as a
     * failed decrypt, propagate to the caller.
     */
    @Override
    public ApplicationUser authenticate(@Nonnull HttpAuthenticationContext httpAuthenticationContext) {
        Cookie ssoType = getSSOTYPECookie(httpAuthenticationContext.getRequest());

        if(ssoType == null){
            LOGGER.debug("Authenticating user from Git Auth IdP");
            try{
                String IdpUsername = httpAuthenticationContext.getUsername();
                String password = httpAuthenticationContext.getCredentials().toString();
                String bitbucketUsername = "";
                ApplicationUser applicationUser = null;
                MoIDPConfig idpConfig = this.idpConfig;

                ArrayList<String> configuredIDPList = new ArrayList<>();
                configuredIDPList = settings.getIdPList();
                LOGGER.debug("Configured IDP List : " + configuredIDPList.toString());

                if(configuredIDPList != null || !configuredIDPList.isEmpty()) {

                    for (String idpID : configuredIDPList) {

                        try {
                            idpConfig = moPluginHandler.constructIdpConfigObject(idpID);
                            LOGGER.debug("IDP Configuration :  " + idpConfig.toString());

                        } catch (NullPointerException e) {
                            LOGGER.error("doGet Error Occurred while generating saml request " + ExceptionUtils.getMessage(e) + ExceptionUtils.getStackTrace(e));
                        }

                        if (idpConfig.getRegexPatternEnabled()) {

                            bitbucketUsername = getUsernameByRegex(IdpUsername, idpConfig.getRegexPattern());
                            applicationUser = userService.getUserByName(bitbucketUsername);
                        }

                        if (StringUtils.isNotEmpty(bitbucketUsername)) {
                            if (applicationUser != null) {
                                break;
                            }
                        }
                    }
                }

                if(applicationUser == null){
                    // No user found through a regex pattern, fall back to the IdP username
                    bitbucketUsername = IdpUsername;
                    applicationUser = userService.getUserByName(bitbucketUsername);
                }

                LOGGER.debug("Bitbucket Username = " + bitbucketUsername);
                LOGGER.debug("application user = " + applicationUser);

                Boolean isAuthenticated = Boolean.FALSE;

                if (applicationUser != null && settings.getEnableGitAuth() && settings.isLicenseDefine() && settings.isValidLicense()){
                    if(StringUtils.equals(settings.getGitAuthIdP(),"Okta")){
                        LOGGER.debug("Authenticating user from Okta");
                        isAuthenticated = gitAuthManager.gitAuthenticationFromOkta(IdpUsername,password);
                    } else if(StringUtils.equals(settings.getGitAuthIdP(), "Azure AD")){
                        LOGGER.debug("Authenticating user from Azure AD");
                        isAuthenticated = gitAuthManager.gitAuthenticationFromAzureAD(IdpUsername,password);
                    } else if(StringUtils.equals(settings.getGitAuthIdP(),"Keycloak")){
                        LOGGER.debug("Authenticating user from Keycloak");
                        isAuthenticated = gitAuthManager.gitAuthenticationFromKeycloak(IdpUsername,password);
                    } else if(StringUtils.equals(settings.getGitAuthIdP(),"OneLogin")){
                        LOGGER.debug("Authenticating user from OneLogin");
                        isAuthenticated = gitAuthManager.gitAuthenticationFromOneLogin(IdpUsername,password );
                    }
                }

                if(isAuthenticated && applicationUser != null){
                    httpAuthenticationContext.getRequest().setAttribute(KEY_CONTAINER_AUTH_NAME, applicationUser);
                    return applicationUser;
                }
                return null;

            }catch (Exception e){
                LOGGER.debug("Exception occurs while authentication from configured Git IdP" + e.getMessage());
                return null;
            }
        } else {
            LOGGER.debug("Athenticating SSO user");
            return authenticateSAMLSSOUser(httpAuthenticationContext);
        }
    }

    /**
     * Only logs; an already authenticated session gets no further check from this handler.
     */
    @Override
    public void validateAuthentication(@Nonnull HttpAuthenticationContext httpAuthenticationContext) {
        LOGGER.debug("Authenticate from validateAuthentication  called.");
    }

    /**
     * Returns false in every case, having touched the response only through the optional
     * remember-me cookie.
     */
    @Override
    public boolean onAuthenticationSuccess(@Nonnull HttpAuthenticationSuccessContext context) throws ServletException, IOException {
        if (settings.getRememberMeCookieEnabled()) {
            LOGGER.debug("Setting remember me cookie");
            rememberMeService.createCookie(context.getRequest(), context.getResponse());
        }
        return false;
    }

    /**
     * Expires the SAML auth cookie before redirecting, so the next request cannot log in again
     * from it. Only an IOException from the redirect is caught and logged.
     */
    @Override
    public void logout(ApplicationUser user, HttpServletRequest request, HttpServletResponse response) {
        try {
            LOGGER.debug("Clearing user session for :" + user.getName());
            clearCookie(request, response, "mo.bitbucket-sso.samlauth");
            response.sendRedirect(settings.getLogoutServletUrl());
        } catch (IOException e) {
            LOGGER.error("An exception occure while clearing the user session ", e);
        }
    }

    /**
     * Expires a cookie by sending the found cookie back with max age 0 and path "/". The path must
     * match the one the cookie was set with for the browser to drop it. If the request has no
     * cookie of that name, nothing is written.
     */
    public void clearCookie(HttpServletRequest request, HttpServletResponse response,
                            String cookieName) {
        Cookie cookie = getCookie(request, cookieName);
        if (cookie != null) {
            cookie.setPath("/");
            cookie.setMaxAge(0);
            response.addCookie(cookie);
        }
    }


    /**
     * When the pattern has groups, the captured groups of the first match are joined in order, so
     * (\w+)\.(\w+) on "jane.doe" gives "janedoe". Without groups the whole first match is used. No
     * match, or a pattern that fails to compile, returns an empty string.
     */
    private String getUsernameByRegex(String IdpUsername, String regexPattern) {

        String bitbucketUsername = "";

        try {
            // trimToEmpty turns a null pattern into an empty one instead of failing in compile.
            Pattern pattern = Pattern.compile(StringUtils.trimToEmpty(regexPattern));
            Matcher matcher = pattern.matcher(IdpUsername);

            if (matcher.find()) {
                if (matcher.groupCount() > 0) {
                    for (int i = 1; i <= matcher.groupCount(); i++) {
                        bitbucketUsername += matcher.group(i);
                    }
                } else {
                    bitbucketUsername = matcher.group();
                }
                LOGGER.debug("Username after appling regex: " + bitbucketUsername);
            }
        }catch (Exception e) {
            LOGGER.debug(e.getMessage());
        }
        return bitbucketUsername;
    }

    /**
     * The session attribute "username" takes precedence over the cookie. The cookie is consulted
     * only when the session has no non-blank name. Returns null when no name is found or no
     * Bitbucket user has that name.
     */
    private ApplicationUser authenticateSAMLSSOUser(HttpAuthenticationContext httpAuthenticationContext) {
        String username = "";
        LOGGER.debug("authenticateSAMLSSOUser called ");
        LOGGER.debug("getCookies : "+httpAuthenticationContext.getRequest().getCookies());

        if (StringUtils.isNotBlank(getSessionAttribute("username", httpAuthenticationContext.getRequest()))) {
            LOGGER.debug("fetching username from session");
            username = getSessionAttribute("username", httpAuthenticationContext.getRequest());
            LOGGER.debug("username : "+username);
        } else {
            // With no cookies at all there is nothing to read, so the method returns before
            // searching for the auth cookie.
            if (httpAuthenticationContext.getRequest() == null || httpAuthenticationContext.getRequest().getCookies() == null ) {
                LOGGER.debug("httpAuthenticationContext or httpAuthenticationContext.getRequest().getCookies() is null");
                return null;
            }
            LOGGER.debug("fetching username from SAMLAuthCookie");
            Cookie cookie = getCookie(httpAuthenticationContext.getRequest(), "mo.bitbucket-sso.samlauth");
            if (cookie != null) {
                LOGGER.debug("SAMLAUTH cookie name : "+cookie.getName());
                username = cookie.getValue();
                // The cookie carries the username encrypted with the customer token key and is
                // decrypted here before the lookup.
                username =  MoEncryptionUtils.decrypt(settings.getCustomerTokenKey(), username);
                LOGGER.debug("username : " + username);
                // The same cookie object is emptied and sent back with max age 0, so a given auth
                // cookie can produce a login only once.
                cookie.setValue(null);
                cookie.setPath("/");
                cookie.setMaxAge(0);
                httpAuthenticationContext.getResponse().addCookie(cookie);
            }
        }

        // A blank result from both sources, or a decrypt that yields blank text, ends in null
        // without a user lookup.
        if (StringUtils.isNotBlank(username)) {

            ApplicationUser user = this.userService.getUserByName(username);
            if (user == null) {
                LOGGER.debug("User " + username + " not found. Please find out why this user is not associated to application.");
                return null;
            }
            LOGGER.debug("Returning User = " + user.getName());
            return user;
        }
        return null;
    }

    private String getSessionAttribute(String attributeName, HttpServletRequest request) {

        // getSession() creates a session when none exists, so this lookup never sees a null
        // session.
        HttpSession session = request.getSession();
        return (String) session.getAttribute(attributeName);
    }

    /**
     * Returns the first cookie whose name equals the given name exactly, or null when the request
     * has no cookies or none matches.
     */
    private Cookie getCookie(HttpServletRequest request, String cookie) {
        Cookie[] cookies = request.getCookies();
        if (cookies != null) {
            for (Cookie ck : cookies) {
                if (ck.getName().equals(cookie)) {
                    return ck;
                }
            }
        }
        return null;
    }

    /**
     * Same lookup as getCookie with a fixed name; performAuthentication and authenticate use only
     * the presence of this cookie to choose a path.
     */
    private Cookie getSSOTYPECookie(HttpServletRequest request) {
        Cookie[] cookies = request.getCookies();
        if (cookies != null) {
                for (Cookie cookie : cookies) {
                    if (cookie.getName().equals("mo.bitbucket-sso.SSOTYPE")) {
                        return cookie;
                    }
                }
        }
        return null;
    }
    //Getters and Setters

    public MoSAMLSettings getSettings() {
        return settings;
    }

    /**
     * Each authentication reads settings afresh, so a replacement takes effect from the next
     * request onward.
     */
    public void setSettings(MoSAMLSettings settings) {
        this.settings = settings;
    }

    public MoSAMLManager getSamlManager() {
        return samlManager;
    }

    public void setSamlManager(MoSAMLManager samlManager) {
        this.samlManager = samlManager;
    }

    public MoGitAuthManager getGitAuthManager() {
        return gitAuthManager;
    }

    public void setGitAuthManager(MoGitAuthManager gitAuthManager) {
        this.gitAuthManager = gitAuthManager;
    }

    public UserService getUserService() {
        return userService;
    }

    /**
     * Exposes the request attribute key so callers can read the user this handler stored on the
     * request.
     */
    public static String getKeyContainerAuthName() {
        return KEY_CONTAINER_AUTH_NAME;
    }

    public RememberMeService getRememberMeService() {
        return rememberMeService;
    }

    /**
     * onAuthenticationSuccess uses this service only when the remember-me setting is enabled.
     */
    public void setRememberMeService(RememberMeService rememberMeService) {
        this.rememberMeService = rememberMeService;
    }
}
