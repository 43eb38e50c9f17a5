/*
 * Servlet filter that decides what each request without an authenticated user sees. It can pass
 * the request on, send the user to SAML sign-in, show an IdP chooser, show a backdoor username
 * form or show the stored login template. doFilter passes the request through unchanged when a
 * user is already authenticated, no customer is registered or the license check fails. Otherwise
 * checkConfigurationAndRedirect applies the plugin settings held in MoSAMLSettings. The HTML pages
 * it writes are built by getIDPButtonsTemplate, getMultipleIDPButtons and getBackdoorForm, and it
 * reads and resets the userPresent flag kept in settings.
 */
package com.lanvirio.sso.saml.crowd.servlet;

import com.atlassian.crowd.service.UserService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.lanvirio.sso.saml.crowd.MoSAMLSettings;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import javax.inject.Named;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * This class intercept the all requests which is coming to Crowd system. This is
 * an implementation of Filter interface provided by JavaX
 */
@Named
public class MoSAMLLoginFilter implements Filter {
    private static Log LOGGER = LogFactory.getLog(MoSAMLLoginFilter.class);

    private MoSAMLSettings settings;

    @ComponentImport
    private UserService userService;

    @Autowired
    public MoSAMLLoginFilter(MoSAMLSettings settings, UserService userService) {
        this.settings = settings;
        this.userService = userService;
    }

    /**
     * No per-filter setup or teardown is done; all state comes from the injected settings and user
     * service.
     */
    @Override
    public void init(FilterConfig filterConfig) throws ServletException {

    }

    @Override
    public void destroy() {

    }

    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException,
            ServletException {
        LOGGER.debug("SAML Filter called...");
        HttpServletRequest req = (HttpServletRequest) request;
        HttpServletResponse res = (HttpServletResponse) response;
        req.getRequestURL().toString();
        // The user service gives the name of the user already authenticated on this request, or
        // null when there is none. Only requests with null go on to SSO handling.
        String loggedInUserStr = userService.getAuthenticatedUsername(req);

        if (loggedInUserStr != null) {
            LOGGER.debug("SAML Login Filter: user is already logged in...");
            chain.doFilter(request, response);
            return;
        }

        if (!settings.isCustomerRegistered()) {
            LOGGER.debug("Customer is not registered");
            chain.doFilter(request, response);
            return;
        }

        // In effect, SSO handling runs when the license is verified and is either not of type
        // TRIAL (compared ignoring case) or not yet expired. For example, a verified trial with
        // isLicenseExpired true takes the else branch, and the request proceeds normally.
        if (settings.getLicenseVerified() && (!settings.getLicenseVerified() || !StringUtils.equalsIgnoreCase(settings.getLicenseType(), "TRIAL") || !settings.isLicenseExpired())) {
            checkConfigurationAndRedirect(request, response, chain);
        } else {
            LOGGER.debug("License is not verified");
            chain.doFilter(request, response);
        }
    }

    /**
     * This method check the plugin's current configuration and also the user's current login status and redirect accordingly.
     * This is only executed if the user's license verified.
     */
    private void checkConfigurationAndRedirect(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest req = (HttpServletRequest) request;
        Boolean isConfigured = false;
        // The plugin counts as configured when SAML SSO is enabled and there is at least one IdP
        // in the map or a non-blank SSO service URL. Otherwise the request passes through
        // untouched.
        if ((settings.getIdpMap().size() > 0 || StringUtils.isNotBlank(settings.getSsoServiceUrl())) && settings.getEnableSAMLSSO()) {
            isConfigured = true;
        }
        LOGGER.debug("SAML Filter Is Plugin Configured " + isConfigured);

        if (!isConfigured) {
            LOGGER.debug("SAML Filter IsConfigured is false. Continuing the filter chain...");
            chain.doFilter(request, response);
            return;
        }

        LOGGER.debug("SAML Filter IsConfigured is true. Checking the configuration.");
        // These three flags select among the four branches below. The branches are tried in order,
        // and the first match wins.
        Boolean defaultLoginDisabled = settings.getDefaultLoginDisabled();
        Boolean backdoorEnabled = settings.getBackdoorEnabled();
        Boolean restrictBackdoor = settings.getRestrictBackdoor();

        // If disable default login is enabled and not backdoor url then redirect to IdP
        if (defaultLoginDisabled && (!backdoorEnabled || !StringUtils.equalsIgnoreCase(req.getParameter("saml_sso"), "false"))
                && !StringUtils.containsIgnoreCase(req.getRequestURI(), "/saml/auth")) {
            // This branch is reached when default login is disabled, the request is not a
            // permitted backdoor call and the URI lacks /saml/auth. saml_sso=false counts as a
            // backdoor call only when the backdoor is enabled. The /saml/auth check keeps the auth
            // servlet's own requests from being intercepted. Example: with default login disabled
            // and the backdoor disabled, saml_sso=false still lands here. With zero or one IdP,
            // the user is sent straight to the login servlet.
            if (settings.getIdpMap().size() <= 1) {
                LOGGER.debug("Redirecting to SAML IdP for Authentication...");
                StringBuffer buffer = new StringBuffer(settings.getLoginServletUrl());
                String redirectTo = "";
                if (StringUtils.isNotBlank(redirectTo)) {
                    buffer.append("?return_to=")
                            .append(URLEncoder.encode(redirectTo, "UTF-8"));
                }
                LOGGER.debug("SAML Filter Redirecting user to " + buffer.toString());
                // The redirect is an HTML page whose script sets window.location, not an HTTP
                // redirect. The filter chain is not continued, so the requested page is never
                // served.
                StringBuffer htmlStart = new StringBuffer(
                        "<html><head><script>window.location.href=\"" + buffer.toString() + "\"</script></head><body>Please wait...</body></html>");
                response.setContentType("text/html");
                response.getOutputStream().write(htmlStart.toString().getBytes("UTF-8"));
            } else if (settings.getIdpMap().size() > 1) {
                String renderIDPButtonsOnly = getIDPButtonsTemplate(req);
                response.setContentType("text/html");
                response.getOutputStream().write(renderIDPButtonsOnly.getBytes("UTF-8"));
            }
        } else if (StringUtils.equalsIgnoreCase(req.getParameter("show_login_form"), "true")
                || StringUtils.equalsIgnoreCase(req.getParameter("error"), "true")
                || (StringUtils.equalsIgnoreCase(req.getParameter("saml_sso"), "false") && !restrictBackdoor)) {
            // The default login form is shown when asked for with show_login_form=true, after
            // error=true, or for saml_sso=false when the backdoor is not restricted.
            LOGGER.debug("SAML Filter: Show default logging form");
            chain.doFilter(request, response);  // To show the default login form
        } else if (backdoorEnabled && restrictBackdoor && StringUtils.equalsIgnoreCase(req.getParameter("saml_sso"), "false")) {
            // For a restricted backdoor, a set userPresent flag lets this request through to the
            // default form and is cleared at once. A later saml_sso=false request then gets the
            // username form again.
            if (settings.getUserPresent()) {// If user is already present, then show default login form
                settings.setUserPresent(false);
                chain.doFilter(request, response);
            } else { // Otherwise show restriction form:
                response.setCharacterEncoding("UTF-8");
                response.setContentType("text/html");
                response.getOutputStream().write(getBackdoorForm().getBytes(StandardCharsets.UTF_8));
            }
        } else {
            // Every other request in this method gets the login template stored in settings,
            // written as UTF-8 HTML.
            response.setCharacterEncoding("UTF-8");
            response.setContentType("text/html");
            response.getOutputStream().write(settings.getLoginTemplate().getBytes(StandardCharsets.UTF_8));
        }
    }

    private String getIDPButtonsTemplate(HttpServletRequest req) throws IOException {
        // Wraps the per-IdP buttons in a standalone page that has the general decorator meta tag
        // and inline panel styling.
        String multipleIdpButtons = getMultipleIDPButtons(req);
        String html = "<html>"
                + "<head>" + "<title>SAML SSO</title>"
                + "<meta name='decorator' content='atl.general'>"
                + "<style>#main.aui-page-panel {"
                + "border: 1px solid #ccc; "
                + "border-radius: 20px; "
                + "margin: 50px auto 50px auto;"
                + "min-height: 200px; "
                + "overflow: auto; "
                + "max-width:400px !important;" + " } </style>"
                + "</head>"
                + "<body id='com-atlassian-crowd' class='theme-default login aui-layout aui-theme-default'>"
                + "<div id='stp-licenseStatus-banner'></div>"
                + "<div id='page'>"
                + "<div id='full-height-container'>"
                + "<div id='main' class=' aui-page-panel'>"
                + "<table id='custom_login_page' style=' width: 100%;'>"
                + "<tr>"
                + "<td style='width: 49%;vertical-align: initial;;padding: 20px;'>"
                + "<div id='custom-sso-login' style='border-radius: 20px;padding: 20px;border: 1px solid lightgrey;'>"
                + "<h2>Single Sign-On</h2>"
                + "<hr>"
                + "<p>Login with your corporate account</p>"
                + "<br/> " + "&nbsp;&nbsp;" + multipleIdpButtons
                + "</div></td></tr></table>"
                + "</div>"
                + "</div>"
                + "</div>"
                + "</body>" + "</html>";
        return html;
    }

    private String getMultipleIDPButtons(HttpServletRequest req) throws IOException {
        // When the next parameter is non-blank, it is URL-encoded and added to each auth link as
        // return_to.
        String returnTo = req.getParameter("next");
        LOGGER.debug("next parmater is :" + returnTo);
        HashMap<String, String> idpMap = settings.getIdpMap();
        String multipleLinks = "";
        // Each map entry gives one button: the key becomes the idp query value and the value
        // becomes the label. Buttons follow HashMap iteration order, not the order IdPs were
        // added. Example: key a1 with next=/console/x gives
        // .../plugins/servlet/saml/auth?idp=a1&return_to=%2Fconsole%2Fx.
        for (String idpId : idpMap.keySet()) {
            String authUrl = settings.getSpBaseUrl() + "/plugins/servlet/saml/auth?idp=" + idpId;

            if (StringUtils.isNotBlank(returnTo)) {
                authUrl += "&return_to=" + URLEncoder.encode(returnTo, "UTF-8");
            }

            multipleLinks += "<div class='field-group' style='text-align: center'>"
                    + "<a class='aui-button aui-button-primary' style='width:250px' href='" + authUrl + "'>"
                    + idpMap.get(idpId) + "</a>" + "</div><br>";
        }
        return multipleLinks;
    }

    /**
     * Builds the username page shown for a restricted backdoor. Its form has an empty action, so
     * it posts mo_username back to the current URL.
     */
    private String getBackdoorForm() {
        String backdoorForm = "<html>"
                + "<head>"
                + "<title>BackDoor Restriction Form</title>"
                + "<meta name='decorator' content='atl.general'>"
                + "<style>#main.aui-page-panel {"
                + "border: 1px solid #ccc; "
                + "border-radius: 20px; "
                + "margin: 50px auto 50px auto;"
                + "min-height: 200px; "
                + "overflow: auto; "
                + "max-width:400px !important;"
                + " } </style>"
                + "</head>"
                + "<body id='com-atlassian-crowd' class='theme-default login aui-layout aui-theme-default'>"
                + "<div id='stp-licenseStatus-banner'></div>"
                + "<div id='page'>"
                + "<div id='full-height-container'>"
                + "<div id='main' class=' aui-page-panel'>"
                + "<table id='custom_login_page' style=' width: 100%;'>"
                + "<tr>"
                + "<td style='width: 49%;vertical-align: initial;;padding: 20px;'>"
                + "<div id='backdoor_restriction_note' class='aui-message aui-message-info'>"
                + "Please submit your username to access login form</div>"
                + "<form id='backdoor-restriction-form' method='post' action='' name='backdoor-restriction-form' class='aui gdt'>"
                + "<div class='field-group'><label accesskey='u' for='login-form-email' id='usernamelabel' "
                + "style='display: block;'><strong>Username</strong></label>"
                + "<input class='text medium-field' id='login-form-email' name='mo_username' type='text' style='height: initial;'/>"
                + "</div>"
                + "<div class='field-group'>"
                + "<button id='check_backdoor_access' class='aui aui-button aui-button-primary'>Submit</button>"
                + "</div>"
                + "</form><br/> &nbsp;&nbsp;"
                + "</div></td></tr></table>"
                + "</div>"
                + "</div>"
                + "</div>"
                + "</body>" + "</html>";
        return backdoorForm;
    }

    public MoSAMLSettings getSettings() {
        return settings;
    }

    public void setSettings(MoSAMLSettings settings) {
        this.settings = settings;
    }

    public UserService getUserService() {
        return userService;
    }

    public void setUserService(UserService userService) {
        this.userService = userService;
    }
}
