/*
 * Servlet filter that, for requests with no logged-in user, either passes the request down the
 * chain or writes an HTML page itself and stops there. doFilter admits SSO only for a registered
 * customer with an unexpired license, then checkConfigurationAndRedirect reads the SSO settings on
 * every request and picks a script redirect to the login servlet, an IdP chooser, a backdoor form
 * or a filled login template. Every branch does exactly one of continuing the chain or writing a
 * page. The only state it changes is the user-present flag in the settings service.
 */
package com.lanvirio.sso.saml.filter;

import com.atlassian.annotations.security.UnrestrictedAccess;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.lanvirio.sso.saml.service.PluginConfigService;
import com.lanvirio.sso.saml.service.PluginLicenseService;
import com.lanvirio.sso.saml.service.PluginSettingsService;
import com.lanvirio.sso.saml.utils.PluginUtils;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import lombok.AllArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@UnrestrictedAccess
@AllArgsConstructor
public class SAMLLoginFilter implements Filter {

    private static final Logger log = LoggerFactory.getLogger(SAMLLoginFilter.class);

    /**
     * Not final, but Lombok's all-args constructor still sets it; it is read only for the version
     * and build number in the login template.
     */
    private ApplicationProperties applicationProperties;
    private final UserManager userManager;
    private final PluginSettingsService pluginSettingsService;
    private final PluginConfigService pluginConfigService;
    private final PluginLicenseService pluginLicenseService;
    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
    }

    @Override
    public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
        log.debug("new logs just to check ");
        log.debug("SAML Login filter, intercepting authenticated request");
        HttpServletRequest request = (HttpServletRequest) req;
        HttpServletResponse response = (HttpServletResponse) res;

//         filter all requests (for current user) to jira
        request.getRequestURL().toString();
        // SAL returns null when the request has no logged-in user, which is the only case this
        // filter acts on.
        UserProfile userProfile = userManager.getRemoteUser();

        if (userProfile != null) {
            log.debug("User is already logged in");
            chain.doFilter(req, res);
        } else {

            // SSO is only applied when the customer is registered and the license is valid
            if (pluginLicenseService.isCustomerRegistered() && (!pluginLicenseService.isLicenseExpired())) {
                // License and registration are checked before any SSO setting, so without them
                // every anonymous request gets the normal login.
                checkConfigurationAndRedirect(req, res, chain);
            }else {
                    log.debug("User is not registered or plugin license is expired ");
                    chain.doFilter(req,res);
            }
        }
    }

    private void checkConfigurationAndRedirect(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) req;
        HttpServletResponse response = (HttpServletResponse) res;
//         cant get relaystate to me from args , get URL directly in header 'next'
        final String returnTo = request.getHeader("next");


//        check plugin is active and configured for SSO
        if (((pluginSettingsService.getIdpMap().isEmpty() && !StringUtils.isNotBlank(pluginSettingsService.getSsoServiceUrl())) || !pluginSettingsService.getEnableSAMLSSO())) {
//            return to default login
            log.debug("SAML Filter. Plugin is not configured");
            // Reached when SSO is switched off, or when no IdP is mapped and the single SSO
            // service URL is blank.
            chain.doFilter(req, res);
        } else {
            log.debug("SAML Plugin has a valid licensed and configured. Checking configuration for SSO ");
            // Example for the check below: with default login disabled and the backdoor enabled, a
            // request lacking the backdoor parameter still goes to SSO, because a null parameter
            // does not match a configured value.
            Boolean defaultLoginDisabled = pluginSettingsService.getDefaultLoginDisabled();
            Boolean backdoorEnabled = pluginSettingsService.getBackdoorEnabled();
            Boolean restrictBackdoor = pluginSettingsService.getRestrictBackdoor();

            if ((defaultLoginDisabled) && ((!backdoorEnabled) || (!StringUtils.equalsIgnoreCase(request.getParameter(pluginSettingsService.getBackdoorKey()), pluginSettingsService.getBackdoorValue()))) && !StringUtils.containsIgnoreCase(request.getRequestURI(), "/saml/auth")) {
                // if disable default login is true, and (backdoor is disabled or enabled but query not passed), and URL is not /saml/auth

                if (pluginSettingsService.getIdpMap().size() <= 1) {
                    // sso configured , redirect to idp directly
                    log.debug("Redirecting to SAML IdP for Authentication...");
                    // Reached with zero or one IdP; zero happens when the map is empty but a
                    // single SSO service URL is set, which the earlier check lets through.
                    StringBuffer buffer = new StringBuffer(pluginSettingsService.getLoginServletUrl());
                    String redirectTo = "";
                    // The target comes from the next query parameter here, while the multi-IdP
                    // page uses the next header; an absent parameter leaves the empty string, so
                    // no return_to is added.
                    if (request.getParameter("next") != null){
                        redirectTo = request.getParameter("next");
                    }
                    log.debug("redirect to  " + redirectTo);
                    if (StringUtils.isNotBlank(redirectTo)) {
                        // Encoded as UTF-8 so the target stays one query value, e.g.
                        // next=/browse/ABC-1 becomes ?return_to=%2Fbrowse%2FABC-1.
                        buffer.append("?return_to=").append(URLEncoder.encode(redirectTo, "UTF-8"));
                    }
                    log.debug("SAML Filter Redirecting user to {}", buffer);
                    // The redirect is a page whose script sets window.location, not an HTTP
                    // redirect, so the browser navigates once the page loads.
                    String htmlStart = "<html><head><script>window.location.href=\"" + buffer + "\"</script></head><body>Please wait while we are redirecting you to IDP for authentication...</body></html>";
                    response.setContentType("text/html");
                    response.getOutputStream().write(htmlStart.getBytes(StandardCharsets.UTF_8));
                } else if (pluginSettingsService.getIdpMap().size() > 1) {
                    // Multiple IDPs configured.
                    String renderIDPButtonsOnly = PluginUtils.getIDPButtonsTemplate(returnTo, pluginSettingsService.getSpBaseUrl(), pluginSettingsService.getIdpMap());

                    // With several IdPs the user picks one from a button page built from the next
                    // header, the SP base URL and the IdP map.
                    response.setContentType("text/html");
                    response.getOutputStream().write(renderIDPButtonsOnly.getBytes(StandardCharsets.UTF_8));

                }
            } else if (!StringUtils.equalsIgnoreCase(request.getParameter("show_login_form"), "true") && !StringUtils.equalsIgnoreCase(request.getParameter("error"), "true") && (!(StringUtils.equalsIgnoreCase(request.getParameter(pluginSettingsService.getBackdoorKey()), pluginSettingsService.getBackdoorValue())) || restrictBackdoor)) {
                // show the backdoor form for a restricted backdoor, otherwise the configured login template
                if (backdoorEnabled && restrictBackdoor && StringUtils.equalsIgnoreCase(req.getParameter(pluginSettingsService.getBackdoorKey()), pluginSettingsService.getBackdoorValue())) {
                    // The user-present flag is one-shot: the first matching request after it is
                    // set clears it and passes through to the default login; otherwise the
                    // backdoor form is shown.
                    Boolean userPresent = pluginSettingsService.getUserPresent();
                    if(userPresent){
                        pluginSettingsService.setUserPresent(false);
                        chain.doFilter(req,res);
                        return;
                    }
                    response.setCharacterEncoding("UTF-8");
                    response.setContentType("text/html");
                    response.getOutputStream().write(PluginUtils.getBackdoorForm().getBytes(StandardCharsets.UTF_8));
                } else {
                    response.setCharacterEncoding("UTF-8");
                    response.setContentType("text/html");
                    String template = pluginSettingsService.getLoginTemplate();

                    // Node id and name come from headers already present on the response; missing
                    // or blank ones become empty strings in the page.
                    String nodeId = StringUtils.defaultIfBlank(response.getHeader("X-Anodeid"), "");
                    String nodeName = StringUtils.defaultIfBlank(response.getHeader("X-Anodename"),"");

                    String version = applicationProperties.getVersion();
                    String buildNumber = applicationProperties.getBuildNumber();
                    // String.replace swaps every literal occurrence, with no regex, e.g. a
                    // template holding ${loginButtonText} with button text Sign in renders Sign
                    // in.
                    template = template.replace("${nodeId}", nodeId);
                    template = template.replace("${nodeName}", nodeName);
                    template = template.replace("${version}", version);
                    template = template.replace("${buildNumber}", buildNumber);
                    template = template.replace("${loginButtonText}", pluginSettingsService.getLoginButtonText());
                    response.getOutputStream().write(template.getBytes(StandardCharsets.UTF_8));
                }
            } else {
                // Reached when show_login_form or error is true, or the backdoor value matches
                // while the backdoor is not restricted.
                log.debug("SAML Filter: Show default logging form");
                chain.doFilter(req, res);
            }
        }
    }

    @Override
    public void destroy() {
    }

}
