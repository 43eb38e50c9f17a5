/*
 * Answers GET requests that need no logged-in user, first rejecting every request with 403 when
 * the plugin licence is invalid, then choosing a handler from the action parameter. The handlers
 * read from plugin settings or search Crowd groups: one reports whether a named user belongs to
 * any stored backdoor group, one returns up to ten groups by name prefix, and one returns the
 * stored identity provider list. Successful answers are written by sendSuccessFullResponse as 200
 * JSON bodies; sendResponse, which wraps a status and message into a JSON object, is reached only
 * from the group search's error path.
 */
package com.lanvirio.sso.saml.rest;

import com.atlassian.annotations.security.UnrestrictedAccess;
import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.crowd.search.EntityDescriptor;
import com.atlassian.crowd.search.builder.QueryBuilder;
import com.atlassian.crowd.search.builder.Restriction;
import com.atlassian.crowd.search.query.entity.EntityQuery;
import com.atlassian.crowd.search.query.entity.restriction.constants.GroupTermKeys;
import com.atlassian.json.jsonorg.JSONException;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.lanvirio.sso.saml.model.PluginAPIResponse;
import com.lanvirio.sso.saml.service.PluginConfigService;
import com.lanvirio.sso.saml.service.PluginLicenseService;
import com.lanvirio.sso.saml.service.PluginSettingsService;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * UnrestrictedAccess admits callers without authentication, so the licence check in doGet is the
 * only check applied before the handlers run.
 */
@UnrestrictedAccess
public class PublicPluginConfigAPI extends HttpServlet {

    private static final Logger log = LoggerFactory.getLogger(PublicPluginConfigAPI.class);
    private PluginConfigService pluginConfigService;
    private PluginLicenseService pluginLicenseService;
    private PluginSettingsService pluginSettingsService;
    private UserManager userManager;
    private CrowdService crowdService;

    public PublicPluginConfigAPI(PluginConfigService pluginConfigService, PluginLicenseService pluginLicenseService,
            PluginSettingsService pluginSettingsService, UserManager userManager, CrowdService crowdService) {
        log.debug("checking the plugin APIs ");
        this.pluginConfigService = pluginConfigService;
        this.pluginLicenseService = pluginLicenseService;
        this.pluginSettingsService = pluginSettingsService;
        this.userManager = userManager;
        this.crowdService = crowdService;
    }

    @UnrestrictedAccess
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        log.debug("Public Plugin Config API : GET");
        try {
            // The licence is checked before the action is read, so an invalid licence yields 403
            // even for a missing or unknown action.
            if (!pluginLicenseService.isValidLicense()) {
                log.warn("Invalid Crowd SAML plugin license");
                response.sendError(HttpServletResponse.SC_FORBIDDEN, "Access denied. Invalid plugin license.");
                return;
            }
            String action = request.getParameter("action");
            // Guards the switch below, which would throw NullPointerException on a null action and
            // turn it into a 500.
            if (action == null) {
                response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Action parameter is required");
                return;
            }
            log.debug("Public Plugin Config GET API : Action: {}", action);

            switch (action) {
                case "checkBackdoorAccess":
                    handleCheckBackdoorAccess(request, response);
                    break;
                case "fetchGroups":
                    handleFetchGroups(request, response);
                    break;
                case "getIdpList":
                    handleGetIdpList(request, response);
                    break;
                default:
                    response.setContentType("application/json");
                    response.sendError(HttpServletResponse.SC_BAD_REQUEST,"Invalid Action. Please choose a valid action.");
                    break;
            }

        } catch (Exception e) {
            log.error("Public Plugin Config API Error : ", e);
            response.setContentType("application/json");
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,e.getMessage());
        }
    }

    /**
     * Walks the stored backdoor groups in order and stops at the first one the user belongs to; an
     * unknown user, an empty group list or no matching group all return 200 with
     * isUserAllowedBackdoorAccess false, and a missing username returns 400.
     */
    private void handleCheckBackdoorAccess(HttpServletRequest request, HttpServletResponse response) throws IOException {
        log.debug("Checking backdoor access for user");
        String username = request.getParameter("username");
        if (username == null) {
            log.warn("Username parameter is required");
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Username parameter is required");
            return;
        }
        UserProfile user = userManager.getUserProfile(username);
        List<String> authorisedBackdoorGroups = pluginSettingsService.getBackdoorGroups();
        PluginAPIResponse pluginAPIResponse = new PluginAPIResponse();
        if (user != null) {
            JSONObject result = new JSONObject();
            try {
                for (String group : authorisedBackdoorGroups) {
                    if (userManager.isUserInGroup(user.getUserKey(), group)) {
                        // user is in a backdoor group, so isUserAllowedBackdoorAccess is set to true
                        pluginSettingsService.setUserPresent(true);
                        result.put("isUserAllowedBackdoorAccess", true);
                        sendSuccessFullResponse(result.toString(), response);
                        return;
                    }
                }
            } catch (JSONException e) {
                // A JSONException inside the loop is logged and the method falls through to the
                // false answer; other exceptions propagate to doGet and become a 500.
                log.error("An Error Occurred while checking Backdoor Access for User ", e);
            }
        }
        JSONObject notAllowedResult = new JSONObject();
        notAllowedResult.put("isUserAllowedBackdoorAccess", false);
        sendSuccessFullResponse(notAllowedResult.toString(), response);
    }


    /**
     * Queries Crowd for groups whose names start with the search parameter, capped at ten, and
     * returns them as {"results":[{"id":name,"text":name},...]}; any failure returns a 500 JSON
     * body through sendResponse.
     */
    private void handleFetchGroups(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        log.debug("Fetching groups for user");
        try {
            String searchString = req.getParameter("search");
            // A search of "*" is replaced by the empty string so it is not sent as a literal
            // prefix; the ten-result cap applies either way.
            if (StringUtils.equalsIgnoreCase(searchString, "*")) {
                log.warn("Ignoring * i.e. seach all to avoid performance issue");
                searchString = "";
            }

            EntityQuery<Group> query = QueryBuilder.queryFor(Group.class, EntityDescriptor.group())
                    .with(Restriction.on(GroupTermKeys.NAME).startingWith(searchString)).returningAtMost(10);

            log.debug("Running Query : {}", query.toString());
            Iterable<Group> querySearchResult = crowdService.search(query);
            JSONObject jsonGroupArrayObject = new JSONObject();
            JSONArray jsonGroupArray = new JSONArray();
            for(Group group: querySearchResult)
            {
                Map<String, Object> groupResultsMap = new HashMap<>();
                groupResultsMap.put("id", group.getName());
                groupResultsMap.put("text", group.getName());
                // org.json wraps a Map passed to JSONArray.put as a JSONObject, so each group
                // becomes one {"id","text"} object with both keys set to the group name.
                jsonGroupArray.put(groupResultsMap);
            }
            log.debug("Group Search Result : {}", jsonGroupArray);
            jsonGroupArrayObject.put("results", jsonGroupArray);
            sendSuccessFullResponse(jsonGroupArrayObject.toString(), resp);
        } catch (Exception e) {
            log.error("Fetching groups failed : ", e);
            PluginAPIResponse pluginAPIResponse = new PluginAPIResponse(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Fetching groups failed");
            sendResponse(resp, pluginAPIResponse);
        }
    }

    /**
     * Writes the given JSON string as a successful response.
     *
     * @param result String
     * @throws IOException when writing to the response fails
     */
    private void sendSuccessFullResponse(String result, HttpServletResponse resp) throws IOException {
        // The body is encoded with getBytes() and so uses the platform default charset, whereas
        // sendResponse encodes UTF-8.
        resp.setContentType("application/json");
        resp.setStatus(HttpServletResponse.SC_OK);
        // A null result still yields status 200 and the JSON content type but an empty body, and
        // the output stream is left open.
        if (result != null) {
            log.debug("sendSuccessFullResponse with result  =  " + result);
            resp.getOutputStream().write(result.getBytes());
            resp.getOutputStream().close();
        }
    }

    /**
     * Returns {"idpList":[...]} with the list wrapped as a JSON array; there is no local try, so a
     * failure reading the list becomes a 500 in doGet.
     */
    private void handleGetIdpList(HttpServletRequest request, HttpServletResponse response) throws IOException {
        log.debug("Fetching list of active IDPs");
        List<String> idpList = pluginSettingsService.getIdPList();
        JSONObject idpListJsonObject = new JSONObject();
        idpListJsonObject.put("idpList", idpList);
        log.debug("IDP List : {}", idpListJsonObject);
        sendSuccessFullResponse(idpListJsonObject.toString(), response);
    }

    /**
     * Sets the HTTP status and wraps it with the message into a body such as
     * {"status":500,"message":"Fetching groups failed"}.
     */
    private void sendResponse(HttpServletResponse response, PluginAPIResponse pluginAPIResponse) throws IOException {
        response.setStatus(pluginAPIResponse.getStatusCode());
        response.setContentType("application/json");

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("status", pluginAPIResponse.getStatusCode());
        jsonObject.put("message", pluginAPIResponse.getMessage());

        response.getOutputStream().write(jsonObject.toString().getBytes(StandardCharsets.UTF_8));
        response.getOutputStream().close();
    }
}
