/*
 * Serves troubleshooting actions to administrators only. doGet rejects any caller without an
 * active admin session with 403, then dispatches on the action parameter. The only handled action,
 * "downloadConfluenceLogs", finds the logs folder under the local home and streams
 * atlassian-confluence.log as a plain-text attachment. After that it records a success event
 * through MoPluginHandler. Any other or missing action gets a 405 error.
 */
package com.lanvirio.sso.saml.confluence.servlet;

import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ConfluenceImport;
import com.lanvirio.sso.saml.confluence.MoPluginHandler;
import com.lanvirio.sso.saml.confluence.MoSAMLManager;
import com.lanvirio.sso.saml.confluence.MoSAMLSettings;

import java.io.File;
import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * This class implements Troubleshooting methods
 * for  debugging the plugin.
 */
public class MoTroubleshootServlet extends HttpServlet {
    private static final Logger LOGGER = LoggerFactory.getLogger(MoTroubleshootServlet.class);
    private MoSAMLSettings settings;
    @ConfluenceImport
    private BootstrapManager bootstrapManager;
    private MoSAMLManager samlManager;


    @Autowired
    MoTroubleshootServlet(MoSAMLSettings settings, BootstrapManager bootstrapManager, MoSAMLManager samlManager) {
        this.settings = settings;
        this.bootstrapManager = bootstrapManager;
        this.samlManager = samlManager;
    }


    public void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        String action = req.getParameter("action");
        LOGGER.debug("action : " + action);
        // The admin check runs before the dispatch, so a non-admin gets 403 even for an unknown
        // action.
        if (!samlManager.checkIfAdminSessionActive()) {
            LOGGER.error("403Admin session not active. This API cannot called without admin privileges.");
            resp.sendError(HttpServletResponse.SC_FORBIDDEN, "Admin session not active. This API cannot called without admin privileges.");
            return;
        }
        // defaultString turns a missing action into "", which lands in the default 405 case.
        switch (StringUtils.defaultString(action))
        {
            case "downloadConfluenceLogs":
                downloadConfluenceLogs(req, resp);
                return;
            default:
                resp.setContentType("application/json");
                LOGGER.error(" 405.The requested action is not allowed. Choose valid Action");
                resp.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED, "The requested action is not allowed. Choose valid Action");
                return;

        }


    }




    // Sends the Confluence log file from the local home as a download
    private void downloadConfluenceLogs(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        try {
            File dataFolder = bootstrapManager.getLocalHome();
            File logsFolder = null;
            File confluenceLogFile = null;

            for (File f : dataFolder.listFiles()) {
                if (f.isDirectory() && StringUtils.equals(f.getName(), "logs")) {
                    logsFolder = f;
                    break;
                }
            }

            for (File f : logsFolder.listFiles()) {
                if (f.isFile() && StringUtils.equals(f.getName(), "atlassian-confluence.log")) {
                    confluenceLogFile = f;
                    break;
                }
            }
            // Headers set the download file name and ask clients not to cache the response.
            resp.setHeader("Content-Disposition", "attachment; filename=\"atlassian-confluence.log\"");
            resp.setHeader("Cache-Control", "max-age=0");
            resp.setHeader("Pragma", "");
            resp.setContentType("text/plain");
            // The log bytes are copied straight to the response stream; once copying starts, the
            // response may be committed.
            FileUtils.copyFile(confluenceLogFile, resp.getOutputStream());
            // record events for downloading logs
            MoPluginHandler.addSuccessEvent(req, req.getRemoteUser(), "Download","Debug logs downloaded successfully");

        } catch (Exception e) {
            LOGGER.error("Unable to download Confluence logs", e);
            // A 500 error can only be sent while nothing has been committed yet; otherwise the
            // failure is just logged.
            if (!resp.isCommitted()) {
                resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Unable to download Confluence logs");
            }
        }
    }

}
