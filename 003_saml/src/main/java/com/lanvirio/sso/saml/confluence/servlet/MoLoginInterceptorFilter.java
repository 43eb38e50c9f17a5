/*
 * Stops users from signing in with a local password when the settings restrict local
 * authentication. doFilter reads the submitted username and captcha answer, from a JSON body on
 * Confluence 9.1 and later or from form parameters before that. It then asks
 * canUseLocalCredentials, or canUseLocalCredentialsForBackdoorAccess on the backdoor path. Those
 * methods consult the SAML manager's redirection rules and backdoor groups. A refused user gets a
 * one-minute cookie and a redirect to the login page with an error flag, and every other request
 * continues down the chain.
 */
package com.lanvirio.sso.saml.confluence.servlet;

import com.atlassian.annotations.security.UnrestrictedAccess;
import com.atlassian.confluence.status.service.SystemInformationService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ConfluenceImport;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanvirio.sso.saml.confluence.MoSAMLManager;
import com.lanvirio.sso.saml.confluence.MoSAMLSettings;
import com.lanvirio.sso.saml.utils.MoHttpRequestWrapper;
import com.lanvirio.sso.saml.utils.MoSAMLUtils;

import java.io.IOException;
import java.net.URI;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@UnrestrictedAccess
class MoLoginInterceptorFilter implements Filter {

    private static final Log LOGGER = LogFactory.getLog(MoLoginInterceptorFilter.class);

    @ConfluenceImport
    private final LoginUriProvider loginUriProvider;
    private final MoSAMLManager samlManager;
    private MoSAMLSettings settings;
    @ConfluenceImport
    private SystemInformationService systemInformationService;

    @Autowired
    public MoLoginInterceptorFilter(MoSAMLManager samlManager, MoSAMLSettings settings, LoginUriProvider loginUriProvider, SystemInformationService systemInformationService) {
        this.settings = settings;
        this.loginUriProvider = loginUriProvider;
        this.samlManager = samlManager;
        this.systemInformationService = systemInformationService;
    }

    public void init(FilterConfig filterConfig) { }

    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {

        HttpServletRequest req = (HttpServletRequest) request;
        HttpServletResponse res = (HttpServletResponse) response;

        // With the restriction switched off, every request passes through untouched, and the
        // backdoor settings and Confluence version are never read.
        if(!settings.getRestrictLocalAuthentication()){
            chain.doFilter(req, res);
            return;
        }

        LOGGER.debug(" Inside login interceptor filter");
        try {

            String backdoorKey = MoSAMLUtils.sanitizeText(settings.getBackdoorKey());
            String backdoorValue = MoSAMLUtils.sanitizeText(settings.getBackdoorValue());
            Boolean backdoorEnabled = settings.getBackdoorEnabled();
            boolean backdoor = false;
            // The request parameter whose name is the configured backdoor key must equal the
            // configured value. For example, with key k and value v, only a request carrying k=v
            // sets backdoor to true, and a missing parameter leaves it false.
            if (MoSAMLUtils.sanitizeText(request.getParameter(backdoorKey)) != null) {
                backdoor = MoSAMLUtils.sanitizeText(request.getParameter(backdoorKey)).equals(backdoorValue);
            }

            //fetching confluence version
            String versionStr = systemInformationService.getConfluenceInfo().getVersion().substring(0, 3);
            Double confluenceVersion = Double.parseDouble(versionStr);

            // The body is read through this wrapper, and the same wrapper, not the original
            // request, is what goes down the chain on the normal path at the end.
            MoHttpRequestWrapper cachedRequest = new MoHttpRequestWrapper(req);
            // Checks are skipped, and the request passed on, when the license is invalid or when
            // the backdoor is enabled and the request carried the matching key and value.
            if(settings.isLicenseValid() && (!backdoorEnabled || !backdoor)) {


                String requestBodyString = cachedRequest.getCachedBody();
                String username = null;
                String confluenceCaptcha = null;

                // Fetch username and captcha based on Confluence's version: JSON body from 9.1 on, form parameters before.
                if(confluenceVersion >= 9.1) {
                  username= extractAttributeFromResponseBody("username", requestBodyString);
                  confluenceCaptcha = extractAttributeFromResponseBody("captchaChallenge", requestBodyString);
                } else {
                  username = MoSAMLUtils.sanitizeText(request.getParameter("os_username"));
                  confluenceCaptcha = MoSAMLUtils.sanitizeText(request.getParameter("captchaResponse"));
                }

                // A request without a username is not a login attempt this filter judges, so it
                // continues unchanged.
                if (username == null) {
                    chain.doFilter(req, res);
                    return;
                }
                LOGGER.debug("URL="+MoSAMLUtils.sanitizeText(req.getRequestURL().toString()));
                LOGGER.debug("username  : " + username);

                String referer = req.getHeader("referer");
                // A referer containing saml_sso=false or a captcha answer marks a backdoor login.
                // It is only honoured while the backdoor setting is on; otherwise the request
                // falls to the normal local-credential check.
                if (((referer != null && referer.contains("saml_sso=false")) || confluenceCaptcha != null)
                        && settings.getBackdoorEnabled()) {
                    LOGGER.debug("Backdoor is enabled.Allow user to login");
                    if (StringUtils.isNotEmpty(username) && !canUseLocalCredentialsForBackdoorAccess(username)) {
                        LOGGER.debug("user is not allowed to login via backdoor URL");
                        // The cookie lives 60 seconds and, together with sign_in_error=true, lets
                        // the login page report the refusal.
                        Cookie c = new Cookie("mo.confluence-sso.restrictLocalAuthentication", "true");
                        c.setMaxAge(60);
                        res.addCookie(c);
                        res.sendRedirect(settings.getLoginPageUrl() + "?sign_in_error=true");
                        return;
                    }
                } else if (StringUtils.isNotEmpty(username) && !canUseLocalCredentials(username)) {
                    LOGGER.debug("user is not authorized to access, redirecting user");
                    Cookie c = new Cookie("mo.confluence-sso.restrictLocalAuthentication", "true");
                    c.setMaxAge(60);
                    res.addCookie(c);
                    res.sendRedirect(settings.getLoginPageUrl() + "?sign_in_error=true");
                    return;
                }
            }
            chain.doFilter(cachedRequest, response);
        } catch (Exception e) {
            // Any exception during the checks, including a version string that does not parse,
            // lets the original request continue unchanged.
            chain.doFilter(req, res);
        }
    }

    public void destroy() {
    }

    /**
     * Allows local login when the IDP chosen by the redirection rules is the default IDP or is
     * "loginPage" in any case. It refuses only when restriction is on and the default IDP is
     * "loginPage". For example, with default "loginPage" and rules returning "idpA" the result is
     * false, while with default "idpA" and rules returning "idpB" it is true. Any exception
     * refuses.
     */
    private Boolean canUseLocalCredentials(String username) {
        try {
            LOGGER.debug("Check if user is authorized to login using local credentials");
            String idpName = samlManager.processRedirectionRulesAndReturnIDP(username);
            Boolean restrictLocalAuthentication = settings.getRestrictLocalAuthentication();
            if (StringUtils.equals(settings.getDefaultConfluenceIDP(), idpName) || StringUtils.equalsIgnoreCase(idpName, "loginPage")) {
                return Boolean.TRUE;
            } else if (restrictLocalAuthentication && StringUtils.equals(settings.getDefaultConfluenceIDP(), "loginPage")) {
                return Boolean.FALSE;
            }
            return Boolean.TRUE;

        } catch (Exception e) {
            LOGGER.error("An error occurred while getting the user's IDP");
            e.printStackTrace();
            return Boolean.FALSE;
        }
    }

    private String getCurrentBaseURL(HttpServletRequest request) {

        String serverName = request.getServerName();
        LOGGER.debug("server Name = " + serverName);

        if (org.apache.commons.lang3.StringUtils.isNotBlank(settings.getProxyBaseUrl()) && org.apache.commons.lang3.StringUtils.contains(settings.getProxyBaseUrl(), serverName)) {
            return settings.getProxyBaseUrl();
        }
        return settings.getSpBaseUrl();
    }

    /**
     * Backdoor login is allowed for everyone unless the restrict-backdoor setting is exactly TRUE,
     * a null counting as off. When it is on, only users the manager reports as members of the
     * backdoor groups pass. An exception refuses.
     */
    private Boolean canUseLocalCredentialsForBackdoorAccess(String userName) {
        try {
            Boolean restrictBackDoor = settings.getRestrictBackdoor();
            if (!Boolean.TRUE.equals(restrictBackDoor)) {
                return Boolean.TRUE;
            }
            Boolean isUserPresentInRestrictBackdoorGroups = samlManager.checkUserPresentInRestrictBackdoorGroups(userName);
            if (!Boolean.TRUE.equals(isUserPresentInRestrictBackdoorGroups)) {
                return Boolean.FALSE;
            }
            return Boolean.TRUE;

        } catch (Exception e) {
            LOGGER.error("Error occurred in canUseLocalCredentialsForBackdoorAccess "+e);
            return Boolean.FALSE;
        }
    }

    /**
     * Returns the named member of a top-level JSON object as a string. A body that is not an
     * object, a missing member, or a value getAsString cannot convert all end in the catch and
     * return null.
     */
    public String extractAttributeFromResponseBody(String attributeName, String responseBody)
    {
        try {
            JsonParser jsonParser = new JsonParser();

            JsonElement jsonElement = jsonParser.parse(responseBody);

            JsonObject jsonObject = jsonElement.getAsJsonObject();

            return jsonObject.get(attributeName).getAsString();
        } catch(Exception e) {
          return null;
        }
    }

    private URI getUri(HttpServletRequest request) {
        return URI.create("/notAuthorized");
    }

    public MoSAMLSettings getSettings() {
        return settings;
    }

    public void setSettings(MoSAMLSettings settings) {
        this.settings = settings;
    }
}
