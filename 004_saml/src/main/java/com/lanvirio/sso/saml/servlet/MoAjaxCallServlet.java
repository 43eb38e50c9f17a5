/*
 * Dispatches AJAX actions named by the "action" parameter. GET reports whether the premium-plugin
 * promotional flag should show, or whether the current user is an admin, and POST switches the
 * promotional flag off. The flag decision joins two settings: the promotional status, which the
 * POST action clears, and a start trigger, which the GET check sets once the installation date is
 * at least five days old. Every successful answer goes through sendSuccessFullResponse, and an
 * unknown action gets a 405 error.
 */
package com.lanvirio.sso.saml.servlet;

import com.atlassian.crowd.service.UserService;
import com.atlassian.json.jsonorg.JSONObject;
import com.lanvirio.sso.saml.crowd.SAMLSettings;
import com.lanvirio.sso.saml.utils.SAMLUtils;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MoAjaxCallServlet extends HttpServlet {

    private static Log LOGGER = LogFactory.getLog(MoAjaxCallServlet.class);

    private SAMLSettings settings;
    private SAMLUtils samlUtils;
    private UserService userService;

    MoAjaxCallServlet(SAMLSettings samlSettings, SAMLUtils samlUtils, UserService userService) {
        this.settings = samlSettings;
        this.samlUtils = samlUtils;
        this.userService = userService;
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        LOGGER.debug("MoAjaxCallServlet doGet Called");

        // The sanitized action is matched by exact, case-sensitive string, and anything else falls
        // to the 405 default.
        String action = SAMLUtils.sanitizeText(req.getParameter("action"));
        LOGGER.debug("Action parameter : "+action);

        switch (action) {
            case "checkPremiumPluginPromotionalFlagStatus":
                try {
                    checkPremiumPluginPromotionalFlagStatus(req, resp);
                } catch (ParseException e) {
                    // An unparseable installation date is only printed here; parsing comes before
                    // any write, so no body is sent.
                    e.printStackTrace();
                }
                break;
            case "verifyIsAdmin":
                try {
                    verifyIsAdmin(req,resp);
                } catch (Exception e) {
                    // Failures from the user service are only printed, leaving the response
                    // without a body.
                    e.printStackTrace();
                }
                break;
            default:
                resp.setContentType("text/html");
                resp.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED, "The requested action is not allowed. Choose valid Action");

        }
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        LOGGER.debug("MoAjaxCallServlet doPost Called");

        String action = SAMLUtils.sanitizeText(req.getParameter("action"));
        LOGGER.debug("Action parameter : "+action);

        switch (action) {
            case "disablePromotingPremiumPluginFlag":
                disablePromotingPremiumPluginFlag(req, resp);
                break;
            default:
                resp.setContentType("text/html");
                resp.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED, "The requested action is not allowed. Choose valid Action");
        }
    }

    protected void checkPremiumPluginPromotionalFlagStatus(HttpServletRequest req, HttpServletResponse resp) throws IOException, ParseException {

        // Retreiving Current Values from Settings
        Boolean flagStatus = this.settings.getPremiumPluginPromotionalFlagStatus();
        Boolean triggerPremiumPluginFlag = this.settings.getIfStartDisplayingFlagForPremiumPlugin();    // Set after 5 days of Installation

        // Initialising Current Date
        Calendar calendar = Calendar.getInstance();
        long currentTimeInMilliSecs = calendar.getTimeInMillis();
        // 5 * 24 * 60 * 60 * 1000 = 432,000,000, which fits in an int, so the int product does not
        // overflow before it widens to long.
        long timeToEvaluateFreePlugin = 5 * 24 * 60 * 60 * 1000;                                        //  1 Day = 24 hrs * 60 min * 60 sec * 1000 msec
        long timeInPast = currentTimeInMilliSecs - timeToEvaluateFreePlugin;                            //  Current Date - Given Milliseconds
        // At 10 Jun 12:00 this gives 5 Jun 12:00, the latest installation time that counts as five
        // days of use.
        Date dateInPast = new Date(timeInPast);

        // If Installation Date is more than 5 day, set Start Flag for Premium Plugin
        Date installationDate = new SimpleDateFormat("dd MMM yyyy HH:mm:ss z").parse(this.settings.getPluginInstallationDate());
        // The stored date must match "dd MMM yyyy HH:mm:ss z" in the default locale, or parse
        // throws. A date equal to dateInPast compares as 0 and qualifies.
        if (installationDate.compareTo(dateInPast) <= 0) {
            // The trigger is written once and persisted, and nothing here ever clears it, so later
            // calls skip the write.
            if (!this.settings.getIfStartDisplayingFlagForPremiumPlugin()) {
                this.settings.setIfStartDisplayingFlagForPremiumPlugin(true);
                triggerPremiumPluginFlag = true;
                LOGGER.debug("Start displaying flag to promote Premium Plugin as it has been 5 days evaluating the FREE Plugin");
            }
        } else {
            LOGGER.debug("Not yet evaluated FREE Plugin for more than 5 days");
        }

        // Both must be true. After disablePromotingPremiumPluginFlag sets the status to false, the
        // answer stays false however old the installation is.
        if(flagStatus && triggerPremiumPluginFlag) {         // Display Flag
            LOGGER.debug("Displaying flag to promote Crowd SAML Premium Plugin");
            JSONObject flagValidity = new JSONObject();
            // The value is the string "true", not a JSON boolean, so callers compare strings.
            flagValidity.put("displayFlag", "true");
            sendSuccessFullResponse(flagValidity.toString(), resp);

        } else {                                                            // Disable Flag
            LOGGER.debug("Disable flag promoting Crowd SAML Premium Plugin");
            JSONObject flagValidity = new JSONObject();
            flagValidity.put("displayFlag", "false");
            sendSuccessFullResponse(flagValidity.toString(), resp);

        }
    }

    protected void disablePromotingPremiumPluginFlag(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        LOGGER.debug("disablePromotingPremiumPluginFlag called");
        // Persisting false makes every later GET check answer displayFlag "false".
        this.settings.setPremiumPluginPromotionalFlagStatus(Boolean.FALSE);
        // quote wraps the text as a JSON string literal, so the body is "Disabled Flag" including
        // the double quotes.
        sendSuccessFullResponse(JSONObject.quote("Disabled Flag"), resp);
    }

    /**
     * Sends status 200 with a JSON content type. A null result leaves the body empty, and
     * otherwise the stream is closed after the write, so nothing can follow.
     */
    private void sendSuccessFullResponse(String result, HttpServletResponse resp) throws IOException {
        resp.setContentType("application/json");
        resp.setStatus(HttpServletResponse.SC_OK);
        if(result != null) {
            resp.getOutputStream().write(result.getBytes());
            resp.getOutputStream().close();
        }
    }

    protected void verifyIsAdmin(HttpServletRequest req, HttpServletResponse resp) throws IOException {

        String loggedInUserStr = this.userService.getAuthenticatedUsername(req);

        JSONObject result = new JSONObject();
        // isAdmin's answer for the authenticated user name goes out as a JSON boolean under the
        // key ShowBanner.
        result.put("ShowBanner", this.userService.isAdmin(loggedInUserStr));
        sendSuccessFullResponse(result.toString(), resp);
    }

}
