/*
 * Servlet endpoint that turns on the backdoor login URL for an administrator who sends HTTP Basic
 * credentials. GET is refused with 405. A POST needs an Authorization header whose second
 * space-separated token decodes to username:password. The user must exist, pass Crowd
 * authentication and hold the SYSTEM_ADMIN or ADMINISTER global permission. With a valid license
 * the backdoor flag is saved and the reply lists the Jira and service-desk backdoor URLs; each
 * failure goes through sendError as a JSON error body with a matching status.
 */
package com.lanvirio.sso.saml.jira.servlet;

import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.user.util.UserUtil;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;
import com.atlassian.seraph.auth.DefaultAuthenticator;
import com.atlassian.seraph.config.SecurityConfigFactory;
import com.lanvirio.sso.saml.jira.MoSAMLSettings;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.opensaml.xml.util.Base64;

public class MoEnableBackdoorUrl extends HttpServlet {
    private static Log LOGGER = LogFactory.getLog(MoEnableBackdoorUrl.class);
    private MoSAMLSettings settings;
    private UserManager userManager;
    private UserUtil userUtil;
    /**
     * Fetched from the Seraph security configuration and cast in the constructor, so construction
     * fails with ClassCastException if the configured authenticator is of another type.
     */
    private final DefaultAuthenticator authenticator;
    private GlobalPermissionManager globalPermissionManager;

    private I18nHelper i18nHelper;

    public MoEnableBackdoorUrl(MoSAMLSettings settings, UserManager userManager, UserUtil userUtil,GlobalPermissionManager globalPermissionManager, I18nHelper i18nHelper) {
        this.settings = settings;
        this.userManager = userManager;
        this.userUtil = userUtil;
        this.i18nHelper = i18nHelper;
        this.authenticator = (DefaultAuthenticator) SecurityConfigFactory.getInstance().getAuthenticator();
        this.globalPermissionManager = globalPermissionManager;
    }

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {

        LOGGER.info("Enable Backdoor servlet called from doGet");
        // Every GET gets a 405 with a JSON error body, whatever headers it carries.
        sendError(response, HttpServletResponse.SC_METHOD_NOT_ALLOWED, i18nHelper.getText("samlsso.error.api.method.not.allowed"));

    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        LOGGER.info("Enable Backdoor servlet called from doPost");
        String authorization = request.getHeader("Authorization");

        // A missing or blank header gives 401 before any decoding is tried.
        if(StringUtils.isBlank(authorization)){
            LOGGER.error("Authorization Missing");
            sendError(response, HttpServletResponse.SC_UNAUTHORIZED, i18nHelper.getText("samlsso.error.api.authorization.missing"));
            return;
        }

        Boolean isAdmin = false;


        String[] authParts = authorization.split(" ");
        // Only the token after the first space is decoded, and the scheme word before it is not
        // checked. A header with a single token leaves valueDecoded null and gives 400.
        byte[] valueDecoded= authParts.length > 1 ? Base64.decode(authParts[1]) : null;
        if(valueDecoded==null){
            sendError(response,HttpServletResponse.SC_BAD_REQUEST, i18nHelper.getText("samlsso.error.api.missing.username.password"));
            return;
        }
        authorization = new String(valueDecoded);
        // The password itself may contain ':'; only the first one separates it from the username
        String[] arr= authorization.split(":", 2);
        // A decoded value with no colon gives one element and a 400. "user:" splits into "user"
        // and an empty password, which goes on to authentication.
        if(arr.length<=1){
            sendError(response,HttpServletResponse.SC_BAD_REQUEST, i18nHelper.getText("samlsso.error.api.missing.username.password"));
            return;
        }
        String username = arr[0];
        String pwd = arr[1];


        // A blank or unknown username skips authentication and leaves isAdmin false, which ends in
        // the 401 below.
        if (StringUtils.isNotBlank(username) && BooleanUtils.toBoolean(userUtil.userExists(username))) {

            CrowdService crowdService = ComponentAccessor.getCrowdService();
            try {
                    // authenticate reports failure by throwing. The catch below turns that, or any
                    // error in the permission lookup, into a non-admin result.
                    crowdService.authenticate(username, pwd);

                    ApplicationUser user = userManager.getUserByName(username);
                    // Either system-admin or Jira-admin permission is enough.
                    isAdmin = (globalPermissionManager.hasPermission(GlobalPermissionKey.SYSTEM_ADMIN, user) || globalPermissionManager.hasPermission(GlobalPermissionKey.ADMINISTER, user));
                } catch (Exception e) {
                    LOGGER.debug("authentication failed: '" + username);
                    isAdmin = Boolean.FALSE;
                }
        }
        JSONObject json = new JSONObject();
        if(BooleanUtils.toBoolean(isAdmin)) {
            try {

                // The license is checked only after authentication, so the expired-license 403
                // reaches verified admins alone.
                if (settings.isLicenseValid()) {
                    // The flag is saved before the JSON reply is built, so it stays enabled even
                    // if building the reply then throws.
                    settings.setBackdoorEnabled(true);
                    LOGGER.info("Backdoor is enabled");
                    json.put("Status","SUCCESS");
                    json.put("Message","Successfully Enabled Backdoor URL");
                    JSONObject backdoorUrl = new JSONObject();
                    backdoorUrl.put("Software",settings.getJiraBackdoorUrl());
                    backdoorUrl.put("Service-Desk",settings.getJSDBackdoorUrl());
                    json.put("Backdoor-URL",backdoorUrl);
                    response.setContentType("application/json");
                    response.getOutputStream().write(json.toString().getBytes());
                	response.getOutputStream().close();
                } else {
                    sendError(response, 403, "License for lanviRio SAML SSO app has expired. To continue using the app's features, please renew your subscription..");
                }
            }
             catch (JSONException e) {
                // A JSONException here is only logged, and no error status or body is sent after
                // it.
                LOGGER.error("An error occurred while sending json response", e);
            }

        }else{
            LOGGER.error("Insufficient privileges to enable backdoor");
            // Wrong credentials and a valid non-admin user get the same 401, so the reply does not
            // show which check failed.
            sendError(response, HttpServletResponse.SC_UNAUTHORIZED, i18nHelper.getText("samlsso.error.api.insufficient.privilege"));
        }
    }

    /**
     * Writes {"error":{"Status":"ERROR","Message":message}} with the given status and closes the
     * stream. The content type and status are set before the first write so they reach the client.
     * Write failures are only logged.
     */
    private void sendError(HttpServletResponse response, int errorCode, String errorMessage){
        try{
            JSONObject json = new JSONObject();
            JSONObject error = new JSONObject();
            error.put("Status","ERROR");
            error.put("Message", errorMessage);
            json.put("error",error);
            response.setContentType("application/json");
            response.setStatus(errorCode);
            response.getOutputStream().write(json.toString().getBytes());
            response.getOutputStream().close();
        } catch (JSONException |IOException e) {
            LOGGER.error("An error occurred while sending json response", e);
        }
    }

    public MoSAMLSettings getSettings() {
        return settings;
    }

    public void setSettings(MoSAMLSettings settings) {
        this.settings = settings;
    }

    public UserManager getUserManager() {
        return userManager;
    }

    public void setUserManager(UserManager userManager) {
        this.userManager = userManager;
    }

    public UserUtil getUserUtil() {
        return userUtil;
    }

    public void setUserUtil(UserUtil userUtil) {
        this.userUtil = userUtil;
    }

    public GlobalPermissionManager getGlobalPermissionManager() {
        return globalPermissionManager;
    }

    public void setGlobalPermissionManager(GlobalPermissionManager globalPermissionManager) {
        this.globalPermissionManager = globalPermissionManager;
    }

    public I18nHelper getI18nHelper() { return i18nHelper; }

    public void setI18nHelper(I18nHelper i18nHelper) { this.i18nHelper = i18nHelper; }
}
