/*
 * Serves the AJAX endpoints behind the SAML single sign-on settings pages and the login page,
 * picking a private handler from the "action" request parameter. doGet, doPost and doDelete each
 * run their own gate checks before dispatching: GET checks only the optional referer restriction,
 * while POST and DELETE first require an active admin session and then apply the same referer
 * restriction. Handlers read and persist plugin state through MoSAMLSettings and MoPluginHandler.
 * Almost every handler writes its reply through sendSuccessFullResponse or sendErrorResponse,
 * which set a JSON content type and close the output stream, so no handler can write to the
 * response after either helper runs.
 */
package com.lanvirio.sso.saml.jira.servlet;

import com.atlassian.annotations.security.UnrestrictedAccess;
import com.atlassian.crowd.embedded.api.DirectoryType;
import com.atlassian.crowd.embedded.api.OperationType;
import com.atlassian.crowd.embedded.impl.ImmutableDirectory;
import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.util.JiraHome;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserUtil;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.json.JSONArray;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;
import com.atlassian.plugin.DefaultPluginArtifactFactory;
import com.atlassian.plugin.PluginArtifact;
import com.atlassian.plugin.PluginController;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.lanvirio.sso.saml.MoPluginException;
import com.lanvirio.sso.saml.dto.MoIDPMetadata;
import com.lanvirio.sso.saml.jira.MoOfflineLicenseSettings;
import com.lanvirio.sso.saml.jira.MoPluginConstants;
import com.lanvirio.sso.saml.jira.MoPluginHandler;
import com.lanvirio.sso.saml.jira.MoSAMLManager;
import com.lanvirio.sso.saml.jira.MoSAMLSettings;
import com.lanvirio.sso.saml.jira.MoUserManager;
import com.lanvirio.sso.saml.utils.MoHttpUtils;
import com.lanvirio.sso.saml.utils.MoJSONUtils;
import com.lanvirio.sso.saml.utils.MoSAMLUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.annotation.MultipartConfig;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.joda.time.DateTime;

/**
 * Servlet whose three HTTP methods act as dispatchers; each handler checks the request parameters
 * itself, and some GET handlers also require an active admin session before they change settings.
 */
@UnrestrictedAccess
@MultipartConfig
public class MoAjaxCallsServlet extends HttpServlet {
    private static final String ATTRIBUTE_NAME = "parts";
    private static final String CONTENT_DISPOSITION = "content-disposition";
    private static final String CONTENT_DISPOSITION_FILENAME = "filename";
    private static final Log LOGGER = LogFactory.getFactory().getInstance(MoAjaxCallsServlet.class);
    /**
     * Collaborators supplied once through the constructor and never reassigned; handlers share
     * them across requests, so any per-request state lives only in local variables.
     */
    private final MoPluginHandler pluginHandler;
    private final MoSAMLSettings samlSettings;
    private final MoUserManager moUserManager;
    private final I18nHelper i18nHelper;
    private final MoSAMLManager samlManager;
    private final DirectoryManager directoryManager;
    private final MoOfflineLicenseSettings offlineLicenseSettings;
    private final DefaultPluginArtifactFactory defaultPluginArtifactFactory;
    private final PluginController pluginController;
    private final JiraHome jiraHome;

    /**
     * Stores the injected services; nothing is validated or initialised here, so the dispatch
     * methods assume every argument is usable.
     */
    public MoAjaxCallsServlet(MoPluginHandler pluginHandler,
                              MoSAMLSettings samlSettings,
                              MoUserManager moUserManager,
                              I18nHelper i18nHelper, MoSAMLManager samlManager,
                              DirectoryManager directoryManager,
                              MoOfflineLicenseSettings offlineLicenseSettings,
                              DefaultPluginArtifactFactory defaultPluginArtifactFactory,
                              PluginController pluginController, JiraHome jiraHome) {
        this.pluginHandler = pluginHandler;
        this.samlSettings = samlSettings;
        this.moUserManager = moUserManager;
        this.i18nHelper = i18nHelper;
        this.samlManager = samlManager;
        this.directoryManager = directoryManager;
        this.offlineLicenseSettings = offlineLicenseSettings;
        this.defaultPluginArtifactFactory = defaultPluginArtifactFactory;
        this.pluginController = pluginController;
        this.jiraHome = jiraHome;
    }

    /**
     * Dispatches GET actions, many of which the login page calls before any user is signed in. For
     * that reason only the referer restriction is applied here, and the handlers that change
     * settings run their own admin check.
     */
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        String action = req.getParameter("action");

        String referer = req.getHeader("referer");
        LOGGER.debug("Referer Header:" + referer);
        LOGGER.debug("action Header:" + action);

        // Applies only when the API access restriction setting is on, and then requires the
        // referer to begin with the configured SP base URL. StringUtils.startsWith treats a null
        // referer as not matching a non-null base URL, so a request with no referer header gets a
        // 403.
        if (samlSettings.getPluginApiAccessRestriction() && !StringUtils.startsWith(referer, samlSettings.getSpBaseUrl())) {
            LOGGER.error("Access Denied. API Restriction is enabled and request is not originated from the Jira.");
            resp.sendError(HttpServletResponse.SC_FORBIDDEN, "Access Denied. You are not allowed to access this page.");
            LOGGER.error("403. Access Denied.You are not allowed to access this page.");
            return;
        }

        // A blank or missing action matches no case and writes nothing, so the caller receives an
        // empty reply with the container's default status rather than an error.
        if (StringUtils.isNotBlank(action)) {
            switch (action) {
                case "checkBackdoorAccess":
                    checkBackdoorAccess(req, resp);
                    break;
                case "fetchGroups":
                    fetchGroups(req, resp);
                    break;
                case "getAttributes":
                    getAttributes(req, resp);
                    break;
                case "getRedirectionRules":
                    getRedirectionRules(req, resp);
                    break;
                case "getGroups":
                    getGroups(req, resp);
                    break;
                case "processRedirectionRules":
                    processRedirectionRules(req, resp);
                    break;
                case "setRememberMeCookie":
                    handleRememberMeCookie(req, resp);
                    break;
                case "setRememberMyIdpCookie":
                    handleRememberMyIdpCookie(req, resp);
                    break;
                case "getRememberMyIdpCookie":
                    getRememberMyIdpCookie(req, resp);
                    break;
                case "finishQuickSetup":
                    finishQuickSetup(req, resp);
                    break;
                case "getRule":
                    getRule(req, resp);
                    break;
                case "disableRedirectionInfoPopup":
                    disableRedirectionInfoPopup(req, resp);
                    break;
                case "getConfiguredLifeForIdpCookie":
                    getConfiguredLifeForIdpCookie(req, resp);
                    break;
                case "setConfiguredLifeForIdpCookie":
                    handleConfiguredLifeForIdpCookie(req, resp);
                    break;
                case "setUserConsent":
                    handleUserConsent(req, resp);
                    break;
                case "getUserConsent":
                    getUserConsent(req, resp);
                    break;
                case "readCookie":
                    readPluginCookie(req, resp);
                    break;
                case "getLicenseValidity":
                    getLicenseValidity(req, resp);
                    break;
                case "checkDiscountValidity":
                    checkDiscountValidity(req, resp);
                    break;
                case "getOfflineLicenseDetails":
                    getOfflineLicenseDetails(req, resp);
                    break;
                case "installSCIMPlugin":
                    installSCIMPlugin(req, resp);
                    break;
                case "setUserCheckCookie":
                    setUserCheckCookie(req, resp);
                    break;
                // Unknown action names get a 405 with a text/html content type. The POST and
                // DELETE dispatchers use JSON for the same case.
                default:
                    resp.setContentType("text/html");
                    LOGGER.error(" 405.The requested action is not allowed. Choose valid Action");
                    resp.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED, "The requested action is not allowed. Choose valid Action");
                    return;
            }
        }
    }

    /**
     * Returns the days left on the offline key, the data-center flag and the key's validity as one
     * JSON object. This method writes the stream itself instead of using sendSuccessFullResponse,
     * and any failure is only logged, which leaves the response empty.
     */
    private void getOfflineLicenseDetails(HttpServletRequest request, HttpServletResponse response) {
        LOGGER.debug("Getting days remaining to expire LanviRio Offline License Key");
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("daysLeft", samlSettings.getOfflineLicenseExpiryDaysLeft());
            jsonObject.put("isDataCenter", samlSettings.getIsDataCenter());
            jsonObject.put("isOfflineLicenseValid", offlineLicenseSettings.isOfflineLicenseValid());

            response.setContentType("application/json");
            response.setStatus(HttpServletResponse.SC_OK);
            response.getOutputStream().write(jsonObject.toString().getBytes(StandardCharsets.UTF_8));
            response.getOutputStream().close();
        } catch (Exception e) {
            LOGGER.error("An error occurred while getting days due to expire certificate", e);
        }
    }

    /**
     * Reports whether the user consented. The stored consent is read only while the
     * remember-my-IdP cookie feature is enabled; otherwise the answer is always false, even if a
     * consent value was saved earlier.
     */
    private void getUserConsent(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        Boolean userConsent = false;
        // Consent only matters for the remember-my-IdP cookie, so a disabled feature forces false.
        if (samlSettings.getRememberMyIdpCookieEnabled()) {
            userConsent = samlSettings.getUserConsent();
        }
        LOGGER.debug(" User Consent value : " + userConsent);
        JSONObject result = new JSONObject();
        try {
            result.put("userConsent", userConsent);
        } catch (JSONException e) {
            LOGGER.error("An Error Occurred while getting userConsent value ", e);
        }
        sendSuccessFullResponse(result.toString(), resp);
    }

    /**
     * Returns true after it has already sent a 403, so every caller must return immediately when
     * it gets true. If sending the error fails, the failure is logged and true is still returned,
     * so the caller still stops.
     */
    private boolean isAdminSessionDenied(HttpServletResponse resp) {
        if (samlManager.checkIfAdminSessionActive()) {
            return false;
        }
        LOGGER.error("403Admin session not active. This API cannot called without admin privileges.");
        try {
            resp.sendError(HttpServletResponse.SC_FORBIDDEN, "Admin session not active. This API cannot called without admin privileges.");
        } catch (IOException e) {
            LOGGER.error("An error occurred sending response ", e);
        }
        return true;
    }

    /**
     * Saves the user-consent flag, but only for callers with an active admin session; the answer
     * is a fixed "Settings saved" JSON object.
     */
    private void handleUserConsent(HttpServletRequest req, HttpServletResponse resp) {
        if (isAdminSessionDenied(resp)) {
            return;
        }
        // BooleanUtils.toBoolean yields true only for "true", "on" or "yes" in any case; a missing
        // parameter or any other text stores false.
        Boolean userConsent = BooleanUtils.toBoolean(req.getParameter("value"));
        LOGGER.debug(" userConsent : " + userConsent);
        samlSettings.setUserConsent(userConsent);

        try {
            JSONObject result = new JSONObject();
            result.put("result", "Settings saved");
            sendSuccessFullResponse(result.toString(), resp);
        } catch (JSONException | IOException e) {
            LOGGER.error("An error occurred sending response ", e);
        }
    }

    /**
     * Switches off one of two redirection info popups. An idpcase value containing "single" in any
     * case, such as "SingleIdp", turns off the single-IdP popup; any other value, including a
     * missing one, turns off the multiple-IdP popup.
     */
    private void disableRedirectionInfoPopup(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String idpCase = req.getParameter("idpcase");
        LOGGER.debug("disable popup for : " + idpCase);
        if (StringUtils.containsIgnoreCase(idpCase, "single")) {
            LOGGER.debug("disable for single");
            samlSettings.setShowSingleIDPRedirectionPopup(false);
        } else {
            LOGGER.debug("disable for double");
            samlSettings.setShowMultipleIDPRedirectionPopup(false);
        }
        // A null result tells the helper to set only the status and content type, so the client
        // gets a 200 with an empty body.
        sendSuccessFullResponse(null, resp);
    }

    /**
     * Returns the stored cookie lifetime exactly as saved, as a string under "life".
     * handleConfiguredLifeForIdpCookie stores it without parsing, so it is not converted to a
     * number here either.
     */
    private void getConfiguredLifeForIdpCookie(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String life = samlSettings.getConfiguredLifeForIdpCookie();
        LOGGER.debug("Configured life for idp cookie : " + life);
        JSONObject result = new JSONObject();
        try {
            result.put("life", life);
        } catch (JSONException e) {
            LOGGER.error("An Error Occurred while getting Configured Life For Idp Cookie ", e);
        }
        sendSuccessFullResponse(result.toString(), resp);
    }

    /**
     * Reports whether the remember-my-IdP cookie feature is on. A JSON failure is only logged, and
     * the partly built object is still sent.
     */
    private void getRememberMyIdpCookie(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        Boolean enableRememberMyIdpCookie = samlSettings.getRememberMyIdpCookieEnabled();
        LOGGER.debug(" RememberMyIdpCookie value : " + enableRememberMyIdpCookie);
        JSONObject result = new JSONObject();
        try {
            result.put("enableRememberMyIdpCookie", enableRememberMyIdpCookie);

        } catch (JSONException e) {
            LOGGER.error("An Error Occurred while getting enableRememberMyIdpCookie value ", e);
        }
        sendSuccessFullResponse(result.toString(), resp);
    }

    /**
     * Looks up a single redirection rule by the "key" parameter and returns its JSON unchanged.
     */
    private void getRule(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String id = req.getParameter("key");
        JSONObject rule = samlSettings.getRedirectionRule(id);
        // A missing rule is reported as a 500 with the plain text "Rule not found", not as JSON.
        if (rule == null) {
            sendErrorResponse("Rule not found", HttpServletResponse.SC_INTERNAL_SERVER_ERROR, resp);
            return;
        }
        sendSuccessFullResponse(rule.toString(), resp);
    }

    /**
     * Returns the redirection rules for one application as a map from rule name to stored rule
     * text, keeping only the rules a user could actually be sent through.
     */
    private void getRedirectionRules(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String application = req.getParameter("application");

        JSONArray rules = samlSettings.getRedirectionRules(application);
        ArrayList<String> ssoEnabledIdpList = samlSettings.getSsoEnabledIdPList(application);
        Map<String, String> rulesMap = samlSettings.getRedirectionRulesMap(application);
        Map<String, String> finalRulesMap = new HashMap<>();

        /**
         * Filter rules to return the rules whose configured Idp is SSO enabled.
         */
        try {
            for (int i = 0; i < rules.length(); i++) {
                JSONObject rule = rules.optJSONObject(i);
                String ruleName = rule.getString("name");
                String idpName = rule.getString("idp");

                // The "loginPage" and "redirectUrl" targets are not IdPs, so these rules are
                // always kept. For example, a rule named r1 pointing to loginPage is returned even
                // when no IdP has SSO enabled.
                if (StringUtils.equals(idpName, "loginPage") || StringUtils.equals(idpName, "redirectUrl")) {
                    finalRulesMap.put(ruleName, rulesMap.get(ruleName));
                    continue;
                }

                // Any other rule survives only if its IdP is in the SSO-enabled list for this
                // application. A rule r2 pointing to idp7 is dropped when idp7 has SSO turned off.
                if (ssoEnabledIdpList.contains(idpName)) {
                    finalRulesMap.put(ruleName, rulesMap.get(ruleName));
                }
            }

            LOGGER.debug("finalRulesMap json: " + MoJSONUtils.convertMapToJSON(finalRulesMap));
            // The result is a HashMap, so the JSON does not keep the rule order held in settings.
            // A JSON error while reading a rule means no response is written.
            sendSuccessFullResponse(MoJSONUtils.convertMapToJSON(finalRulesMap), resp);

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Tells the admin UI whether to show a license banner. It writes "expired" or "expiring", or
     * nothing at all. Evaluation licenses and licenses with more than a month left produce no
     * body, and every exception is only logged.
     */
    protected void getLicenseValidity(HttpServletRequest req, HttpServletResponse resp) {
        try {
            LOGGER.debug("getLicenseValidity called");
            Boolean isDataCenter = samlSettings.getIsDataCenter();
            PluginLicense pluginLicense = samlSettings.getPluginLicenseManager().getLicense().get();
            if (pluginLicense != null) {
                // Evaluation licenses never trigger a banner, so the method returns before any
                // date is parsed.
                if (pluginLicense.isEvaluation()) {
                    return;
                }

                String expiryDateString = pluginLicense.getExpiryZonedDate().get().toOffsetDateTime().toString();

                // The offset date's text may be wrapped in "some(...)". The five-character prefix
                // and the closing parenthesis are removed so that Joda can parse the value; for
                // example "some(X)" becomes "X".
                if (expiryDateString.startsWith("some(") && expiryDateString.endsWith(")")) {
                    expiryDateString = expiryDateString.substring(5);
                    expiryDateString = expiryDateString.substring(0, expiryDateString.length() - 1);
                }

                DateTime currentDate = new DateTime();
                LOGGER.debug("Current Date is " + currentDate);

                DateTime expiryDate = new DateTime(expiryDateString);
                LOGGER.debug("Expiry Date is " + expiryDate);
                // The first branch fires once the expiry instant is now or past, unless the
                // expired warning was dismissed. The else-if branch fires only while the expiry
                // still lies ahead but within one month, unless the expiring warning was
                // dismissed. With 20 days left, now plus one month is after the expiry, so
                // "expiring" is sent; with 45 days left, neither branch fires.
                if (currentDate.isBefore(expiryDate) == false && samlSettings.getDisableLicenseExpiredWarning() == false) {
                    LOGGER.debug("License Expired!");
                    JSONObject licenceValidity = new JSONObject();
                    licenceValidity.put("validity", "expired");
                    sendSuccessFullResponse(licenceValidity.toString(), resp);
                } else if (currentDate.plusMonths(1).isAfter(expiryDate) && currentDate.isBefore(expiryDate) && samlSettings.getDisableLicenseExpiringWarning() == false) {
                    LOGGER.debug("License validity less than one month");
                    JSONObject licenceValidity = new JSONObject();
                    licenceValidity.put("validity", "expiring");
                    sendSuccessFullResponse(licenceValidity.toString(), resp);
                }
                // Once more than a month remains, as after a renewal, both dismissal flags set by
                // disableLicenseWarning are cleared, so the banners can show again near the next
                // expiry.
                if (currentDate.plusMonths(1).isBefore(expiryDate) && (samlSettings.getDisableLicenseExpiredWarning() || samlSettings.getDisableLicenseExpiringWarning())) {
                    samlSettings.setDisableLicenseExpiringWarning(Boolean.FALSE);
                    samlSettings.setDisableLicenseExpiredWarning(Boolean.FALSE);
                }
            }

        } catch (Exception e) {
            LOGGER.error(e);
        }
    }

    /**
     * Returns a promotion link only for evaluation licenses before a fixed cutoff. The data-center
     * link is chosen when the license is data center; every other case gets a 500 with the text
     * "promoPeriodFinished".
     */
    protected void checkDiscountValidity(HttpServletRequest req, HttpServletResponse resp) {
        try {

            PluginLicense pluginLicense = samlSettings.getPluginLicenseManager().getLicense().get();

            String serverPromoLink = "https://promo.atlassian.com/1WXNTW";
            String dcPromoLink = "https://promo.atlassian.com/XJYFEG";

            String discountPromoLink = serverPromoLink;

            DateTime currentDate = new DateTime();

            // Fixed cutoff instant; after it, evaluation licenses also fall through to the
            // "promoPeriodFinished" reply.
            final DateTime expiryDate = new DateTime("2022-07-16T00:00:00.189+00:00");


            // A paid license skips this block, so it always receives the "promoPeriodFinished"
            // error.
            if (pluginLicense.isEvaluation()) {
                if (pluginLicense.isDataCenter()) {
                    discountPromoLink = dcPromoLink;
                }
                if (currentDate.isBefore(expiryDate)) {
                    JSONObject discountValidityResponse = new JSONObject();
                    discountValidityResponse.put("promocodelink", discountPromoLink);
                    sendSuccessFullResponse(discountValidityResponse.toString(), resp);
                    return;
                }
            }
            // A 500 here means no promotion applies; it does not mean a server failure.
            sendErrorResponse("promoPeriodFinished", 500, resp);
        } catch (Exception e) {
            LOGGER.error("Error while fetching discount validity");
        }
    }

    /**
     * Downloads an app package from the marketplace into a folder under Jira's data directory,
     * installs it through the plugin controller, and then deletes a downloaded file from that
     * folder. The caller must hold an active admin session.
     */
    protected void installSCIMPlugin(HttpServletRequest req, HttpServletResponse resp) {
        try {
            // The admin check is repeated inline because GET does not require an admin session;
            // outer exceptions are only logged.
            if (!samlManager.checkIfAdminSessionActive()) {
                LOGGER.error("403Admin session not active. This API cannot called without admin privileges.");
                resp.sendError(HttpServletResponse.SC_FORBIDDEN, "Admin session not active. This API cannot called without admin privileges.");
                return;
            }


            /*
                1. find lanviRio_scim file in Jira Home directory.
                2. If it doesn't exist create a new folder.
                3. Set a path of folder in this variable.
             */

            File dataDirectory = jiraHome.getDataDirectory();
            File lanviRioScim = null;

            Boolean folderExists = Boolean.FALSE;

            // Reuses an existing "lanviRio_scim" subdirectory when one is there; otherwise the
            // folder is created under the data directory.
            for (File f : dataDirectory.listFiles()) {
                if (f.isDirectory() && StringUtils.equals(f.getName(), "lanviRio_scim")) {
                    lanviRioScim = f;
                    folderExists = Boolean.TRUE;
                    break;
                }
            }
            if (!folderExists) {
                lanviRioScim = new File(dataDirectory, "lanviRio_scim");
                lanviRioScim.mkdir();
            }

            // The base address can be overridden with a JVM system property, and the marketplace
            // is used when the property is absent. The download path is appended to whichever base
            // applies.
            String fileUrl = System.getProperty("lanvirio.marketplace.url", "https://marketplace.atlassian.com") + "/download/apps/1222000";
            String destinationDirectory = lanviRioScim.toString();

            try (CloseableHttpClient httpClient = HttpClients.createDefault()) {
                HttpGet httpGet = new HttpGet(fileUrl);
                HttpResponse response = httpClient.execute(httpGet);

                if (response.getStatusLine().getStatusCode() == HttpServletResponse.SC_OK) {
                    // The local file name is the text after the last "=" in Content-Disposition,
                    // with quotes removed. For example, attachment; filename="app.jar" gives
                    // app.jar. A response without that header fails here.
                    String contentDisposition = response.getFirstHeader("Content-Disposition").getValue();
                    String fileName = contentDisposition.substring(contentDisposition.lastIndexOf("=") + 1);
                    fileName = fileName.replace("\"", "");
                    Path destinationPath = Paths.get(destinationDirectory, fileName);

                    LOGGER.debug(destinationPath.toString());
                    // Save the file locally
                    try (InputStream inputStream = response.getEntity().getContent();
                         FileOutputStream outputStream = new FileOutputStream(destinationPath.toFile())) {
                        // Copies the body in 1024-byte chunks until read returns -1;
                        // try-with-resources closes both streams before installation starts.
                        byte[] buffer = new byte[1024];
                        int bytesRead;
                        while ((bytesRead = inputStream.read(buffer)) != -1) {
                            outputStream.write(buffer, 0, bytesRead);
                        }
                        LOGGER.debug("File downloaded successfully: " + destinationPath.toString());
                    }
                    // The saved file is turned into a plugin artifact through its URI, so the file
                    // must stay on disk until installPlugins returns.
                    URI pathUri = destinationPath.toUri();
                    PluginArtifact pluginArtifact = defaultPluginArtifactFactory.create(pathUri);

                    pluginController.installPlugins(pluginArtifact);
                    LOGGER.debug("Plugin installed successfully");

                    // Removes only the first regular file that listFiles returns, then stops.
                    for (File f : lanviRioScim.listFiles()) {
                        if (f.isFile()) {
                            f.delete();
                            break;
                        }
                    }
                } else {
                    // A non-200 marketplace status, and also an IOException in the download block
                    // below, are both reported to the caller as 404.
                    LOGGER.error("Failed to download the file. Status code: " + response.getStatusLine().getStatusCode());
                    sendErrorResponse("Failed to download the file", HttpServletResponse.SC_NOT_FOUND, resp);
                }
            } catch (IOException e) {
                LOGGER.error("Error occurred while fetching plugin from Marketplace");
                sendErrorResponse("Error occurred while fetching plugin from Marketplace", HttpServletResponse.SC_NOT_FOUND, resp);
            }
        } catch (Exception e) {
            LOGGER.error("Error occurred" + e);
        }

    }

    /**
     * Sets a "UserCheckCookie" whose value is the parsed boolean as text, passing the request URL
     * and the remember-me setting to MoHttpUtils.createCookie. The reply body is a plain sentence
     * even though the content type is JSON.
     */
    protected void setUserCheckCookie(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        Boolean cookieValue = BooleanUtils.toBoolean(req.getParameter("value"));
        // Integer.parseInt throws NumberFormatException when maxAge is missing or not numeric, so
        // the exception leaves the method before any cookie is added.
        Integer maxAge = Integer.parseInt(req.getParameter("maxAge"));
        String domain = req.getParameter("domain");
        String path = req.getParameter("path");

        // The cookie is built only from the request URL, the value and the remember-me flag.
        Cookie cookie = MoHttpUtils.createCookie(req.getRequestURL().toString(), "UserCheckCookie", cookieValue.toString(), Boolean.TRUE, samlSettings.getRememberMeCookieEnabled());
        resp.addCookie(cookie);

        sendSuccessFullResponse("User check cookie added successfully", resp);
    }

    /**
     * Dispatches POST actions, all of which change configuration. The admin session is checked
     * first, then the referer restriction, then a non-blank action, so an anonymous caller always
     * gets the admin 403 before the other checks run.
     */
    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        String action = req.getParameter("action");

        String referer = req.getHeader("referer");
        LOGGER.debug("Referer Header:" + referer);
        LOGGER.debug("action : " + action);

        // Every POST action requires an admin session, so the POST handlers need no check of their
        // own.
        if (!samlManager.checkIfAdminSessionActive()) {
            LOGGER.error("403Admin session not active. This API cannot called without admin privileges.");
            resp.sendError(HttpServletResponse.SC_FORBIDDEN, "Admin session not active. This API cannot called without admin privileges.");
            return;
        }

        // Uses the same referer test as doGet: a referer that does not begin with the SP base URL
        // is refused whenever the restriction is enabled.
        if (samlSettings.getPluginApiAccessRestriction() && !StringUtils.startsWith(referer, samlSettings.getSpBaseUrl())) {
            LOGGER.error("Access Denied. API Restriction is enabled and request is not originated from the Jira.");
            resp.sendError(HttpServletResponse.SC_FORBIDDEN, "Access Denied. You are not allowed to access this page.");
            LOGGER.error("403. Access Denied.You are not allowed to access this page.");
            return;
        }

        // Unlike GET, a blank action is an explicit 400 here.
        if (StringUtils.isBlank(action)) {
            resp.setContentType("application/json");
            LOGGER.error(" 400.The requested parameter [action] not found or is empty");
            resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "The requested parameter [action] not found or is empty");
            return;
        }

        switch (action) {
            case "manualConfiguration":
                saveIdpConfigurations(req, resp);
                break;
            case "saveAttributeMapping":
                saveAttributeMapping(req, resp);
                break;
            case "importFromMetadata":
                importFromMetadata(req, resp);
                break;
            case "saveDefaultRule":
                saveDefaultRule(req, resp);
                break;
            case "saveDefaultRedirectURL":
                saveDefaultRedirectURL(req, resp);
                break;
            case "saveSsoConfig":
                saveSSOConfig(req, resp);
                break;
            case "saveOrder":
                saveRulesOrder(req, resp);
                break;
            case "updateUrls":
                updateUrls(req, resp);
                break;
            case "createNewDirectory":
                createNewDirectory(req, resp);
                break;
            case "enableDebugLogs":
                enableDebugLogs(req, resp);
                break;
            case "restrictLocalAuthentication":
                restrictLocalAuthentication(req, resp);
                break;
            case "disableLicenseWarning":
                disableLicenseWarning(req, resp);
                break;
            case "hideRedirectionForm":
                hideRedirectionForm(req, resp);
                break;
            case "removeServerLicense":
                removeServerLicense(req, resp);
                break;
            case "disableServerLicenseExpiryWarning":
                disableServerLicenseExpiryWarning(req, resp);
                break;
            default:
                resp.setContentType("application/json");
                LOGGER.error(" 405.The requested action is not allowed. Choose valid Action");
                resp.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED, "The requested action is not allowed. Choose valid Action");
                return;
        }
    }

    /**
     * Stores the flag and writes no body, so the client gets an empty response with the default
     * status.
     */
    private void hideRedirectionForm(HttpServletRequest req, HttpServletResponse resp) {
        Boolean hideRedirectionForm = BooleanUtils.toBoolean(req.getParameter("hideRedirectionForm"));
        samlSettings.setHideRedirectionForm(hideRedirectionForm);
    }

    /**
     * Changes the log level at runtime and also saves the choice, so the level takes effect now
     * and the stored flag records it.
     */
    private void enableDebugLogs(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        Boolean enableDebugLogs = BooleanUtils.toBoolean(req.getParameter("enableDebugLogs"));
        // Targets the logger of the plugin's root package, so every logger below that package
        // follows the new level unless it has a level of its own. Turning debug off sets INFO
        // rather than clearing the level.
        Logger logger = Logger.getLogger("com.lanvirio.sso.saml");

        if (enableDebugLogs) {
            logger.setLevel(Level.DEBUG);
        } else {
            logger.setLevel(Level.INFO);
        }
        samlSettings.setEnableDebugLogs(enableDebugLogs);
        sendSuccessFullResponse(JSONObject.quote("Changes Successful"), resp);
    }

    /**
     * Creates a new Crowd internal directory with the given name and returns a localised message
     * as a quoted JSON string.
     */
    private void createNewDirectory(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String dirName = req.getParameter("directoryName");
        if (StringUtils.isBlank(dirName)) {
            sendErrorResponse(JSONObject.quote(i18nHelper.getText("samlsso.error.directory.name.empty")),
                    HttpServletResponse.SC_BAD_REQUEST, resp);
            return;
        }

        // The new directory allows every OperationType value.
        Set<OperationType> allowedOperations = new HashSet<OperationType>(Arrays.asList(OperationType.values()));

        Map<String, String> directoryAttributes = new HashMap<>();
        directoryAttributes.put("user_encryption_method", "atlassian-security");

        try {
            // Any failure from the constructor or from addDirectory, such as a duplicate name,
            // becomes a 500 with a generic message; the cause is logged at debug level.
            ImmutableDirectory dir = new ImmutableDirectory(1L, dirName, true, "", "atlassian-security",
                    DirectoryType.INTERNAL, "com.atlassian.crowd.directory.InternalDirectory", new Date(),
                    new Date(), allowedOperations, directoryAttributes);

            directoryManager.addDirectory(dir);
            LOGGER.debug("New internal directory added.");
            sendSuccessFullResponse(JSONObject.quote(i18nHelper.getText("samlsso.config.directory.created")),
                    resp);
        } catch (Exception e) {
            LOGGER.debug("Error while creating new directory :" + e);
            sendErrorResponse(JSONObject.quote("Error occurred while creating new directory."), HttpServletResponse.SC_INTERNAL_SERVER_ERROR, resp);
        }
    }

    /**
     * Saves the local-authentication restriction flag parsed by BooleanUtils.toBoolean and writes
     * no body.
     */
    private void restrictLocalAuthentication(HttpServletRequest req, HttpServletResponse resp) {
        Boolean restrictLocalAuthentication = BooleanUtils.toBoolean(req.getParameter("restrictLocalAuthentication"));
        samlSettings.setRestrictLocalAuthentication(restrictLocalAuthentication);
    }

    /**
     * Reorders a platform's redirection rules to match the order of the "ruleKey" parameters, then
     * saves the reordered map through MoPluginHandler.
     */
    private void saveRulesOrder(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String platform = req.getParameter("platform");
        if (StringUtils.isBlank(platform)) {
            sendErrorResponse(i18nHelper.getText("samlsso.error.empty.rule.platform"), HttpServletResponse.SC_BAD_REQUEST, resp);
            return;
        }

        // Only the exact value "jira" picks the Jira rules map; any other non-blank platform edits
        // the service desk map.
        Map<String, String> redirectionRulesMap = StringUtils.equals(platform, "jira") ?
                samlSettings.getJiraRedirectionRulesMap() : samlSettings.getJSDRedirectionRulesMap();

        // The LinkedHashMap keeps the order in which keys were sent, so ruleKey=b&ruleKey=a saves
        // b before a. A repeated key keeps its first position, and a name not found in the stored
        // map is saved with a null value.
        Map<String, String> newRedirectionRulesMap = new LinkedHashMap<>();
        String[] ruleNames = req.getParameterValues("ruleKey");
        for (String ruleName : ruleNames) {
            newRedirectionRulesMap.put(ruleName, redirectionRulesMap.get(ruleName));
        }

        if (StringUtils.equals(platform, "jira")) {
            pluginHandler.saveJiraRedirectionRules(newRedirectionRulesMap);
        } else {
            pluginHandler.saveJSDRedirectionRules(newRedirectionRulesMap);
        }
        sendSuccessFullResponse(null, resp);

    }

    /**
     * Dismisses either the expiring or the expired license banner. getLicenseValidity clears both
     * flags again once more than a month of validity remains. Any other status value changes
     * nothing but still reports success.
     */
    protected void disableLicenseWarning(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        LOGGER.debug("Disabling License Warning");
        String licenseStatus = req.getParameter("licenseStatus");

        if (StringUtils.equalsIgnoreCase(licenseStatus, "expiring")) {
            samlSettings.setDisableLicenseExpiringWarning(Boolean.TRUE);
        } else if (StringUtils.equalsIgnoreCase(licenseStatus, "expired")) {
            samlSettings.setDisableLicenseExpiredWarning(Boolean.TRUE);
        }

        sendSuccessFullResponse(JSONObject.quote("Changes Successful"), resp);
    }

    /**
     * Dispatches DELETE actions. The admin session is checked first, the parameter names are
     * logged, and then the referer and action checks run in the same order as in doPost.
     */
    @Override
    protected void doDelete(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        if (!samlManager.checkIfAdminSessionActive()) {
            LOGGER.error("403Admin session not active. This API cannot called without admin privileges.");
            resp.sendError(HttpServletResponse.SC_FORBIDDEN, "Admin session not active. This API cannot called without admin privileges.");
            return;
        }

        // trimToEmpty turns a missing action into an empty string, which the blank check below
        // rejects with a 400.
        String action = StringUtils.trimToEmpty(req.getParameter("action"));
        LOGGER.debug("Parameters: ");
        Enumeration<String> parameterNames = req.getParameterNames();
        while (parameterNames.hasMoreElements()) {
            LOGGER.debug("Parameter " + parameterNames.nextElement());
        }

        String referer = req.getHeader("referer");
        LOGGER.debug("Referer Header:" + referer);

        if (samlSettings.getPluginApiAccessRestriction() && !StringUtils.startsWith(referer, samlSettings.getSpBaseUrl())) {
            LOGGER.error("Access Denied. API Restriction is enabled and request is not originated from the Jira.");
            resp.sendError(HttpServletResponse.SC_FORBIDDEN, "Access Denied. You are not allowed to access this page.");
            LOGGER.error("403. Access Denied.You are not allowed to access this page.");
            return;
        }

        if (StringUtils.isBlank(action)) {
            resp.setContentType("application/json");
            LOGGER.error(" 400.The requested parameter [action] not found or is empty");
            resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "The requested parameter [action] not found or is empty");
            return;
        }

        switch (action) {
            case "deleteRule":
                deleteRedirectionRule(req, resp);
                break;
            case "clearMigrationValue":
                clearMigrationValue(req, resp);
                break;
            default:
                resp.setContentType("application/json");
                LOGGER.error(" 405.The requested action is not allowed. Choose valid Action");
                resp.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED, "The requested action is not allowed. Choose valid Action");
                return;
        }
    }

    /**
     * Resets the stored migration flag to false and confirms with a quoted JSON string.
     */
    private void clearMigrationValue(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        samlSettings.setisMigrated(false);
        sendSuccessFullResponse(JSONObject.quote("Migration Value Cleared"), resp);
    }

    /**
     * Deletes one redirection rule. Both the rule key and the application are required, and each
     * is checked separately with its own localised 400 message before anything is deleted.
     */
    private void deleteRedirectionRule(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String ruleId = req.getParameter("key");
        String application = req.getParameter("application");
        if (StringUtils.isBlank(ruleId)) {
            sendErrorResponse(JSONObject.quote(i18nHelper.getText("samlsso.error.empty.rule.key")),
                    HttpServletResponse.SC_BAD_REQUEST, resp);
            return;
        }
        if (StringUtils.isBlank(application)) {
            sendErrorResponse(JSONObject.quote(i18nHelper.getText("samlsso.error.empty.rule.application")),
                    HttpServletResponse.SC_BAD_REQUEST, resp);
            return;
        }
        samlSettings.deleteRedirectionRule(ruleId, application);
        sendSuccessFullResponse(JSONObject.quote(i18nHelper.getText("samlsso.success.rule.deleted", ruleId)), resp);
    }

    /**
     * Configures an IdP from pasted metadata or from a metadata URL. Input validation errors
     * return a JSON array with status 500, while a failed import returns status 400 with a message
     * chosen from the kind of failure.
     */
    private void importFromMetadata(HttpServletRequest req, HttpServletResponse resp) throws IOException, ServletException {
        String idpID = req.getParameter("idpID");
        String idpName = req.getParameter("idpName");
        String metadataInputType = req.getParameter("metadataInputType");
        String metadataText = req.getParameter("metadataText");
        String metadataUrl = req.getParameter("metadataUrl");

        List<String> errorMessages = pluginHandler.validateMetadataInput(idpName, metadataInputType,
                metadataText, metadataUrl);

        if (errorMessages.isEmpty()) {
            try {
                // For the URL input type the metadata is fetched first, so connection failures and
                // parse failures both reach the catch block below.
                if (StringUtils.equalsIgnoreCase(metadataInputType, "url")) {
                    metadataText = MoHttpUtils.sendGetRequest(metadataUrl);
                }

                MoPluginHandler.configureFromMetadata(idpID, idpName, metadataText, false);
                sendSuccessFullResponse(JSONObject.quote(i18nHelper.getText("samlsso.success.config")), resp);
            } catch (MoPluginException e) {
                LOGGER.error("An error occurred while importing Metadata", e);

                // For URL input only the error code matters: METADATA_PARSE means the fetched
                // document was invalid, and any other code is reported as a connection problem.
                if (StringUtils.equalsIgnoreCase(metadataInputType, "url")) {
                    if (e.getErrorCode() == MoPluginException.PluginErrorCode.METADATA_PARSE) {
                        errorMessages.add(i18nHelper.getText("samlsso.error.invalid.metadata"));
                    } else {
                        errorMessages.add(i18nHelper.getText("samlsso.error.url.connect"));
                    }
                } else if (((MoIDPMetadata.entityId != null && !StringUtils.isBlank(MoIDPMetadata.entityId)) ||
                        (MoIDPMetadata.signingCertificates != null && !MoIDPMetadata.signingCertificates.isEmpty()))) {
                    // For pasted text the static MoIDPMetadata fields are inspected when an entity
                    // ID or signing certificates are present. A certificate with no signing
                    // certificates reports an invalid certificate, an empty certificate reports it
                    // as absent, and a blank entity ID reports a missing entity ID. Any other
                    // state gets the generic invalid-metadata message.
                    if (StringUtils.isNotEmpty(MoIDPMetadata.certificate) && (MoIDPMetadata.signingCertificates == null || MoIDPMetadata.signingCertificates.isEmpty())) {
                        errorMessages.add(i18nHelper.getText("samlsso.error.config.certificate.invalid"));
                    } else if (StringUtils.isEmpty(MoIDPMetadata.certificate)) {
                        errorMessages.add(i18nHelper.getText("samlsso.error.config.certificate.absent"));
                    } else if (StringUtils.isBlank(MoIDPMetadata.entityId)) {
                        errorMessages.add(i18nHelper.getText("samlsso.error.config.idpentityid.absent"));
                    }
                } else {
                    errorMessages.add(i18nHelper.getText("samlsso.error.invalid.metadata"));
                }

                JSONArray errorMessagesArray = new JSONArray();
                for (String errorMessage : errorMessages) {
                    errorMessagesArray.put(errorMessage);
                }
                sendErrorResponse(errorMessagesArray.toString(), HttpServletResponse.SC_BAD_REQUEST, resp);
            }
        } else {
            // Validation failures are sent as a JSON array of localised messages with status 500.
            JSONArray errorMessagesArray = new JSONArray();
            for (String errorMessage : errorMessages) {
                errorMessagesArray.put(errorMessage);
            }
            sendErrorResponse(errorMessagesArray.toString(), HttpServletResponse.SC_INTERNAL_SERVER_ERROR, resp);
        }

    }


    /**
     * Sets the default IdP for one platform. Only "defaultJiraIDP" in any case selects Jira;
     * everything else, including a missing platform, sets the service desk default. The IdP value
     * itself is stored without checks.
     */
    private void saveDefaultRule(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String idpId = req.getParameter("defaultIDP");
        String platformID = req.getParameter("platform");
        if (StringUtils.equalsIgnoreCase(platformID, "defaultJiraIDP")) {
            samlSettings.setDefaultJiraIDP(idpId);
        } else {
            samlSettings.setDefaultJSDIDP(idpId);
        }
        sendSuccessFullResponse(JSONObject.quote(i18nHelper.getText("samlsso.defaultrule.config")), resp);
    }

    /**
     * Saves a default redirect URL for a platform and makes "redirectUrl" that platform's default
     * target. processRedirectionRules later matches that value to add the URL to its reply.
     */
    private void saveDefaultRedirectURL(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String platform = req.getParameter("platform");
        if (StringUtils.isBlank(platform)) {
            sendErrorResponse(i18nHelper.getText("samlsso.error.empty.rule.platform"), HttpServletResponse.SC_BAD_REQUEST, resp);
            return;
        }

        // The URL is trimmed before the blank test, so a value of only spaces is rejected as
        // empty.
        String defaultRedirectURL = org.apache.commons.lang3.StringUtils.trim(req.getParameter("defaultRedirectURL"));
        if (StringUtils.isBlank(defaultRedirectURL)) {
            sendErrorResponse(i18nHelper.getText("samlsso.error.empty.redirect.url.platform"), HttpServletResponse.SC_BAD_REQUEST, resp);
            return;
        }

        try {
            // java.net.URL checks only that the text has a known protocol and a parseable form.
            // For example "intranet/home" fails because it has no protocol, while any http or
            // https address passes.
            new URL(defaultRedirectURL);
        } catch (MalformedURLException e) {
            LOGGER.error("Invalid redirect URL", e);
            sendErrorResponse(i18nHelper.getText("samlsso.error.wrong.redirect.url.platform"), HttpServletResponse.SC_BAD_REQUEST, resp);
            return;
        }

        LOGGER.debug("setting default redirect URL to : " + defaultRedirectURL);

        // Any platform containing "jira" in any case selects Jira; every other value selects the
        // service desk settings.
        if (StringUtils.containsIgnoreCase(platform, "jira")) {
            LOGGER.debug("redirect URL for Jira submitted");
            samlSettings.setJiraDefaultRedirectURL(defaultRedirectURL);
            samlSettings.setDefaultJiraIDP("redirectUrl");
        } else {
            LOGGER.debug("redirect URL for Jsd submitted");
            samlSettings.setJsdDefaultRedirectURL(defaultRedirectURL);
            samlSettings.setDefaultJSDIDP("redirectUrl");
        }

        sendSuccessFullResponse(JSONObject.quote(i18nHelper.getText("samlsso.defaultrule.config")), resp);
    }

    /**
     * Validates the username and email attribute names and, when they are valid, saves them for
     * the IdP; every other mapping option is passed as a fixed default.
     */
    private void saveAttributeMapping(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String idpID = req.getParameter("idpID");
        String userNameAttribute = req.getParameter("usernameAttribute");
        String emailAttribute = req.getParameter("emailAttribute");

        List<String> errorMessages = pluginHandler.validateAttributeMappingConfiguration(userNameAttribute,
                emailAttribute);

        if (errorMessages.isEmpty()) {
            MoPluginHandler.saveAttributeMapping(idpID, userNameAttribute, emailAttribute,
                    "", false, "", "", true, "",
                    "", "", false, "", new HashMap<>(),
                    true, new HashMap<>());

            sendSuccessFullResponse(JSONObject.quote(i18nHelper.getText("samlsso.success.config")), resp);
        } else {
            JSONArray errorMessagesArray = new JSONArray();
            for (String errorMessage : errorMessages) {
                errorMessagesArray.put(errorMessage);
            }
            sendErrorResponse(errorMessagesArray.toString(), HttpServletResponse.SC_INTERNAL_SERVER_ERROR, resp);
        }
    }

    /**
     * Saves a manually entered IdP configuration after MoPluginHandler validates the name, entity
     * ID, SSO URL, SLO URL and certificate.
     */
    private void saveIdpConfigurations(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String idpID = req.getParameter("idpID");
        String idpName = req.getParameter("idpName");
        String idpEntityId = req.getParameter("idpEntityId");
        String ssoUrl = req.getParameter("ssoUrl");
        String sloUrl = req.getParameter("sloUrl");
        String sloResponseLocationUrl = req.getParameter("sloResponseLocationUrl");
        String x509Certificate = req.getParameter("x509Certificate");

        List<String> errorMessages = pluginHandler.validateIdPConfiguration(idpName, idpEntityId, ssoUrl,
                sloUrl, x509Certificate);
        if (errorMessages.isEmpty()) {
            // The certificate list holds the single submitted certificate, or nothing when the
            // parameter is absent.
            List<String> x509allcertificates = new ArrayList<>();
            if (x509Certificate != null) {
                x509allcertificates.add(x509Certificate);
            }
            
            MoPluginHandler.saveIdPConfiguration(idpID, idpName, idpEntityId, "", ssoUrl, "", sloUrl, sloResponseLocationUrl,
                    x509allcertificates, x509Certificate, true, "", "", "", true, true);
            // Default attribute and group mappings are written after the IdP record, so they are
            // saved only for an IdP that was just stored.
            MoPluginHandler.saveDefaultAttributeAndGroupMapping(idpID);

            sendSuccessFullResponse(JSONObject.quote(i18nHelper.getText("samlsso.success.config")), resp);
        } else {

            JSONArray errorMessagesArray = new JSONArray();
            for (String errorMessage : errorMessages) {
                errorMessagesArray.put(errorMessage);
            }
            sendErrorResponse(errorMessagesArray.toString(), HttpServletResponse.SC_INTERNAL_SERVER_ERROR, resp);
        }
    }

    /**
     * Writes a 200 JSON reply. A null result leaves the body empty and the stream open; otherwise
     * the UTF-8 bytes are written and the stream is closed, which ends the response.
     */
    private void sendSuccessFullResponse(String result, HttpServletResponse resp) throws IOException {
        resp.setContentType("application/json");
        resp.setStatus(HttpServletResponse.SC_OK);
        // Callers that have nothing to return pass null to send a bare 200.
        if (result != null) {
            resp.getOutputStream().write(result.getBytes(StandardCharsets.UTF_8));
            resp.getOutputStream().close();
        }
    }

    /**
     * Writes the given text as a JSON-typed body with the given status and closes the stream. The
     * message must not be null, because getBytes is called on it.
     */
    private void sendErrorResponse(String errorMessages, int errorCode, HttpServletResponse resp) throws IOException {
        resp.setContentType("application/json");
        resp.setStatus(errorCode);
        resp.getOutputStream().write(errorMessages.getBytes(StandardCharsets.UTF_8));
        resp.getOutputStream().close();
    }

    /**
     * Works out which IdP or target the login page should use for a username and application, and
     * returns it with an optional redirect URL and a username to pre-fill.
     */
    private void processRedirectionRules(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String username = StringUtils.trim(req.getParameter("mo_username"));
        String application = StringUtils.trim(req.getParameter("application"));

        if (StringUtils.isBlank(username)) {
            resp.setContentType("application/json");
            resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "The username is empty");
            return;
        }
        String idp = samlManager.processRedirectionRulesAndReturnIDP(username, application);
        if (StringUtils.isBlank(idp)) {
            resp.setContentType("application/json");
            resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Some Error Occurred While Processing you username. Please contact your administrator");
            return;
        }

        try {
            JSONObject idpResponse = new JSONObject();
            idpResponse.put("idp", idp);
            // When the rules resolve to "redirectUrl", the reply also carries that platform's
            // default URL. An application equal to "jira" in any case gets the Jira URL, and any
            // other value gets the service desk URL.
            if (StringUtils.equalsIgnoreCase(idp, "redirectUrl")) {
                LOGGER.debug("Default rule is set to redirectUrl");
                if (StringUtils.equalsIgnoreCase(application, "jira")) {
                    idpResponse.put("defaultRedirectUrl", samlSettings.getJiraDefaultRedirectURL());
                } else {
                    idpResponse.put("defaultRedirectUrl", samlSettings.getJsdDefaultRedirectURL());
                }
            }

            // The typed value may be a username or an email. For example, typing an email whose
            // account has the username jdoe pre-fills "jdoe", and an unknown value pre-fills an
            // empty string.
            ApplicationUser user = moUserManager.getUserByUsernameOrEmail(username);

            idpResponse.put("usernamePreFill", user != null ? user.getUsername() : "");
            sendSuccessFullResponse(idpResponse.toString(), resp);

        } catch (JSONException e) {
            LOGGER.error("An Error Occurred while creating response ", e);
        }
    }

    /**
     * Tells the login page whether a user may use the backdoor login, that is, whether the user
     * belongs to one of the configured backdoor groups.
     */
    private void checkBackdoorAccess(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String username = StringUtils.trim(req.getParameter("mo_username"));
        // The disabled check runs before the username check, so when the backdoor is off every
        // request gets the same 400, whatever username was sent.
        if (!samlSettings.getBackdoorEnabled()) {
            resp.setContentType("application/json");
            resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Backdoor Access is disabled");
            return;
        }
        if (StringUtils.isBlank(username)) {
            resp.setContentType("application/json");
            resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "The username is empty");
            return;
        }

        // A username Jira does not know leads to an early return with no body, so the caller sees
        // an empty reply rather than a false answer.
        UserUtil userUtil = ComponentAccessor.getUserUtil();
        if (!userUtil.userExists(username)) {
            // if user doesnt exists in jira user database.
            return;
        }

        boolean isUserPresentInGroups = moUserManager.isUserPresentInGroups(username, samlSettings.getBackdoorGroups());
        JSONObject result = new JSONObject();
        LOGGER.debug("isUserPresentInGroups " + isUserPresentInGroups);
        try {
            result.put("isUserAllowedBackdoorAccess", isUserPresentInGroups);
            result.put("usernamePreFill", username);
        } catch (JSONException e) {
            LOGGER.error("An Error Occurred while checking Backdoor Access for User ", e);
        }
        sendSuccessFullResponse(result.toString(), resp);
    }

    /**
     * Searches groups by name and returns them as {"results":[{"id":name,"text":name}]}, using the
     * group name for both fields.
     */
    private void fetchGroups(HttpServletRequest req, HttpServletResponse resp) {
        try {
            String search = StringUtils.trim(req.getParameter("search"));
            // The second argument passed to retrieveGroups is 10.
            List<String> groups = MoPluginHandler.retrieveGroups(search, 10);

            JSONObject data = new JSONObject();
            JSONArray resultArray = new JSONArray();

            for (String groupName : groups) {
                Map<String, Object> groupResultsMap = new HashMap<>();
                groupResultsMap.put("id", groupName);
                groupResultsMap.put("text", groupName);
                resultArray.put(groupResultsMap);
            }
            data.put("results", resultArray);
            sendSuccessFullResponse(data.toString(), resp);

        } catch (JSONException | IOException e) {
            LOGGER.error("An error occurred while fetching groups ", e);
        }
    }

    /**
     * Returns one list of groups chosen by the "type" parameter; "backdoor" is the only type
     * handled, and any other type gets a 400.
     */
    private void getGroups(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // switch on the requested type of groups
        String type = request.getParameter("type");
        switch (type) {
            case "backdoor":
                sendBackdoorGroups(request, response);
                break;

            default:
                // for invalid type return 400 bad request
                response.setContentType("text/html");
                LOGGER.error("Incorrect Type selected for fetching groups " + type);
                response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Incorrect type selected for fetching groups. Choose valid type");
        }
    }

    /**
     * Returns the stored backdoor groups in the same results/id/text shape as fetchGroups, so one
     * client-side renderer can handle both.
     */
    private void sendBackdoorGroups(HttpServletRequest request, HttpServletResponse response) throws IOException {
        List<String> groups = samlSettings.getBackdoorGroups();
        try {
            JSONObject data = new JSONObject();
            JSONArray resultArray = new JSONArray();

            for (String groupName : groups) {
                Map<String, Object> groupResultsMap = new HashMap<>();
                groupResultsMap.put("id", groupName);
                groupResultsMap.put("text", groupName);
                resultArray.put(groupResultsMap);
            }
            data.put("results", resultArray);
            sendSuccessFullResponse(data.toString(), response);

        } catch (JSONException e) {
            LOGGER.error("An error occurred while fetching groups ", e);
        }
    }

    /**
     * Updates the SP base URL and entity ID, then returns the login URL and entity ID read back
     * from settings, so the client sees the values exactly as stored after the save.
     */
    private void updateUrls(HttpServletRequest req, HttpServletResponse resp) {
        try {
            LOGGER.debug("Update urls called via ajax call.");
            String updatedSpBaseUrl = StringUtils.trim(req.getParameter("updatedspbaseurl"));
            String updatedSpEntityID = StringUtils.trim(req.getParameter("updatedspentityid"));
            LOGGER.debug("values received : " + updatedSpBaseUrl + ", " + updatedSpEntityID);

            Boolean hasValidURL = Boolean.TRUE;
            // A blank base URL skips the URL check and leaves hasValidURL true, so the save still
            // goes ahead. Only a non-blank value that java.net.URL rejects produces the 500.
            if (org.apache.commons.lang3.StringUtils.isNotBlank(updatedSpBaseUrl)) {
                try {
                    new URL(updatedSpBaseUrl);
                    hasValidURL = Boolean.TRUE;
                } catch (MalformedURLException e) {
                    hasValidURL = Boolean.FALSE;
                }
            }

            if (hasValidURL) {
                pluginHandler.saveSPConfiguration(org.apache.commons.lang3.StringUtils.trim(updatedSpBaseUrl), org.apache.commons.lang3.StringUtils.trim(updatedSpEntityID));

                JSONObject result = new JSONObject();
                // Both values are read after saveSPConfiguration, so they show what was stored
                // rather than echoing the raw input.
                result.put("loginurl", samlSettings.getLoginServletUrl());
                result.put("newentityid", samlSettings.getSpEntityId());
                sendSuccessFullResponse(result.toString(), resp);
            } else {
                sendErrorResponse("Error updating base URL and SP Entity ID.", HttpServletResponse.SC_INTERNAL_SERVER_ERROR, resp);
            }
        } catch (JSONException | IOException e) {
            LOGGER.error("An error occurred while fetching groups ", e);
        }
    }

    /**
     * Saves the remember-me cookie setting for an admin caller; setUserCheckCookie later passes
     * this setting to MoHttpUtils.createCookie.
     */
    private void handleRememberMeCookie(HttpServletRequest req, HttpServletResponse resp) {
        if (isAdminSessionDenied(resp)) {
            return;
        }
        Boolean enableRememberMeCookie = BooleanUtils.toBoolean(req.getParameter("value"));
        LOGGER.debug("Enable Remember Me : " + enableRememberMeCookie);

        samlSettings.setRememberMeCookieEnabled(enableRememberMeCookie);

        try {
            JSONObject result = new JSONObject();
            result.put("result", "Settings saved");
            sendSuccessFullResponse(result.toString(), resp);
        } catch (JSONException | IOException e) {
            LOGGER.error("An error occurred sending response ", e);
        }
    }

    /**
     * Saves the remember-my-IdP setting for an admin caller. getUserConsent only reports consent
     * while this setting is on.
     */
    private void handleRememberMyIdpCookie(HttpServletRequest req, HttpServletResponse resp) {
        if (isAdminSessionDenied(resp)) {
            return;
        }
        Boolean enableRememberMyIdpCookie = BooleanUtils.toBoolean(req.getParameter("value"));
        LOGGER.debug("Enable Remember My Idp : " + enableRememberMyIdpCookie);

        samlSettings.setRememberMyIdpCookieEnabled(enableRememberMyIdpCookie);

        try {
            JSONObject result = new JSONObject();
            result.put("result", "Settings saved");
            sendSuccessFullResponse(result.toString(), resp);
        } catch (JSONException | IOException e) {
            LOGGER.error("An error occurred sending response ", e);
        }
    }

    /**
     * Stores the IdP cookie lifetime for an admin caller. The trimmed text is saved without
     * parsing, and getConfiguredLifeForIdpCookie returns it unchanged.
     */
    private void handleConfiguredLifeForIdpCookie(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        try {
            if (!samlManager.checkIfAdminSessionActive()) {
                LOGGER.error("403Admin session not active. This API cannot called without admin privileges.");
                resp.sendError(HttpServletResponse.SC_FORBIDDEN, "Admin session not active. This API cannot called without admin privileges.");
                return;
            }
            // A missing value trims to null, and that null is passed to the setter as it is.
            String configuredLifeForIdpCookie = StringUtils.trim(req.getParameter("value"));
            LOGGER.debug("Configured Life for Idp cookie : " + configuredLifeForIdpCookie);

            samlSettings.setConfiguredLifeForIdpCookie(configuredLifeForIdpCookie);
            try {
                JSONObject result = new JSONObject();
                result.put("result", "Settings saved");
                sendSuccessFullResponse(result.toString(), resp);
            } catch (JSONException | IOException e) {
                LOGGER.error("An error occurred sending response ", e);
            }

        } catch (Exception e) {
            LOGGER.error("An error occured while setting configuredLifeForIdpCookie " + e);
        }

    }

    /**
     * Marks the quick setup of the given IdP as finished and clears the quick setup cookie if present.
     */
    private void finishQuickSetup(HttpServletRequest req, HttpServletResponse resp) {
        // Writes the string "true" under "finishQuickSetup" into the IdP's config object and saves
        // the whole object back. Any failure, such as an unknown IdP ID, is logged at debug level
        // only, and no response body is written either way.
        String idpID = req.getParameter("idp");
        try {
            JSONObject idpConfigObject = samlSettings.getIdpConfig(idpID);
            idpConfigObject.put("finishQuickSetup", "true");
            samlSettings.setIdpConfig(idpConfigObject, idpID);

            // The cookie is cleared only when the request actually carries it, so no clearing
            // header is sent otherwise.
            if ((MoHttpUtils.getCookie(MoPluginConstants.QUICK_SETUP_IDPID.getKey(), req)) != null) {
                MoHttpUtils.clearCookie(MoPluginConstants.QUICK_SETUP_IDPID.getKey(), req, resp);
            }
        } catch (Exception e) {
            LOGGER.debug("error saving option finish Quick Setup for idp " + idpID);
        }

    }

    /**
     * Suggests attribute names for one IdP from the attributes captured by its last test
     * configuration, filtered by the search text. An IdP without a "testConfig" entry gets no
     * body.
     */
    private void getAttributes(HttpServletRequest req, HttpServletResponse resp) {
        try {
            JSONObject idpConfig = samlSettings.getIdpConfig(req.getParameter("idpname"));
            String searchParam = StringUtils.trim(req.getParameter("search"));
            // The test result is read from settings a second time, converted to a map of attribute
            // name to values, reduced to a list of names and then filtered by the search term.
            if (idpConfig.has("testConfig")) {
                Map<String, List<String>> testConfig = MoSAMLUtils.toMap((JSONObject) samlSettings.getIdpConfig(req.getParameter("idpname")).get("testConfig"));

                ArrayList<String> attributesMap = MoPluginHandler.dynamicSearchAttributes(MoSAMLUtils.parseIdpTestConfigObject(testConfig), searchParam);
                LOGGER.debug("Attributes List with hints : " + attributesMap);

                JSONObject data = new JSONObject();
                JSONArray resultArray = new JSONArray();

                for (String attribute : attributesMap) {
                    Map<String, Object> attributesResultMap = new HashMap<>();
                    attributesResultMap.put("id", attribute);
                    attributesResultMap.put("text", attribute);
                    resultArray.put(attributesResultMap);
                }
                data.put("results", resultArray);
                sendSuccessFullResponse(data.toString(), resp);
            }

        } catch (JSONException | IOException e) {
            e.printStackTrace();
            LOGGER.error("An error occurred while fetching groups ", e);
        }
    }

    /**
     * Turns SSO on or off for one IdP and one application. Only the exact value "jiraSoftware"
     * updates the software list; any other application reads the service desk checkbox parameter
     * instead. Failures are only logged, which leaves the reply empty.
     */
    private void saveSSOConfig(HttpServletRequest req, HttpServletResponse resp) {
        JSONObject result = new JSONObject();
        String idpId = req.getParameter("idpid");
        String isJiraSoftwareSsoChecked = req.getParameter("isJiraSoftwareSsoChecked");
        String isJiraServiceDeskSsoChecked = req.getParameter("isJiraServiceDeskSsoChecked");
        try {
            if (StringUtils.equals(req.getParameter("application"), "jiraSoftware")) {
                pluginHandler.saveListIDPConfigurationsForSoftware(idpId, BooleanUtils.toBoolean(isJiraSoftwareSsoChecked));
            } else {
                pluginHandler.saveListIDPConfigurationsForServiceDesk(idpId, BooleanUtils.toBoolean(isJiraServiceDeskSsoChecked));
            }
            result.put("result", "Settings saved");
            sendSuccessFullResponse(result.toString(), resp);
        } catch (Exception e) {
            LOGGER.error("An error occurred while saving enable SSO details", e);
        }
    }

    /**
     * Returns the value of a named cookie, but only for names the plugin uses: names starting with
     * "mo" in any case, names containing "lanvirio", or "UserCheckCookie" in any case.
     */
    private void readPluginCookie(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String cookieValue = null;
        String cookieName = MoSAMLUtils.sanitizeText(req.getParameter("cookieName"));
        Cookie cookie = MoHttpUtils.getCookie(cookieName, req);
        LOGGER.debug("readPluginCookie : Cookie Name : " + cookieName);
        // The name is checked after sanitizing, so a cookie outside these patterns is treated as
        // absent even when the browser sent it.
        if (cookie != null && ((cookieName.toLowerCase().startsWith("mo") || cookieName.contains("lanvirio")) || cookieName.equalsIgnoreCase("UserCheckCookie"))) {
            cookieValue = cookie.getValue();
            LOGGER.debug("readPluginCookie : Cookie Value : " + cookieValue);
            JSONObject result = new JSONObject();
            try {
                result.put("cookieValue", cookieValue);
                sendSuccessFullResponse(result.toString(), resp);
                return;
            } catch (JSONException e) {

                LOGGER.error("An Error Occurred while getting cookie  value ", e);
            }
        }
        // Absent and non-plugin cookies both get status 204 with the text "Cookie not found".
        sendErrorResponse("Cookie not found", HttpServletResponse.SC_NO_CONTENT, resp);
    }

    /**
     * Clears the offline license by storing empty strings for both the key and its expiry date,
     * and confirms with a quoted JSON message.
     */
    private void removeServerLicense(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        samlSettings.setOfflineLicenseKey("");
        samlSettings.setOfflineLicenseExpiryDate("");
        sendSuccessFullResponse(JSONObject.quote("License Removed"), resp);
    }

    /**
     * Sets the flag that turns off the offline license expiry warning; no handler here sets it
     * back to false.
     */
    private void disableServerLicenseExpiryWarning(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        samlSettings.setDisableServerLicenseExpiryWarning(Boolean.TRUE);
        sendSuccessFullResponse(JSONObject.quote("Changes Successful"), resp);
    }
}
