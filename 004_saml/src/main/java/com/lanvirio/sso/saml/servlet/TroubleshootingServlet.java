/*
 * Provides an admin-only GET endpoint that either toggles debug logging for the plugin's log4j
 * package or streams Crowd's log file as a download. A request must first come from an
 * authenticated admin (else 405), then carry a non-blank action (else 400), then name one of two
 * known actions (else 405). Toggling changes the live log4j level and records the choice in
 * settings. The download looks for the log under the local home directory.
 */
package com.lanvirio.sso.saml.servlet;

import com.atlassian.crowd.service.HomeDirectoryService;
import com.atlassian.crowd.service.UserService;
import com.atlassian.json.jsonorg.JSONObject;
import com.atlassian.sal.api.user.UserManager;
import com.lanvirio.sso.saml.crowd.SAMLSettings;

import java.io.File;
import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Level;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TroubleshootingServlet extends HttpServlet {
	private static final Logger LOGGER = LoggerFactory.getLogger(TroubleshootingServlet.class);

	private SAMLSettings settings;
	private HomeDirectoryService homeDirectoryService;
	private UserManager userManager;
	private UserService userService;


	TroubleshootingServlet(SAMLSettings samlSettings, HomeDirectoryService homeDirectoryService, UserManager userManager, UserService userService) {
		this.settings = samlSettings;
		this.homeDirectoryService = homeDirectoryService;
		this.userManager = userManager;
		this.userService = userService;
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws IOException {
		LOGGER.debug("Troubleshooting Servlet doGet Called");
		String action = req.getParameter("action");
		String referer = req.getHeader("referer");
		// The referer is only logged and plays no part in the access decision.
		LOGGER.debug("Referer Header:"+referer);

		String loggedInUserStr = this.userService.getAuthenticatedUsername(req);
		// The null check comes first, so isAdmin is never asked about an anonymous request.
		// Anonymous users and non-admins both get 405.
		if(loggedInUserStr == null || !this.userService.isAdmin(loggedInUserStr)) {
			resp.setContentType("text/html");
			resp.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED, "Access Denied , App Configurations can be accessed only by administrators.");
			return;
		}

		if(StringUtils.isBlank(action)) {
			resp.setContentType("text/html");
			resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "The requested parameter [action] not found or is empty");
			return;
		}
		
		switch(action) {
			case "enableDebugLogs" :
				enableDebugLogs(req, resp); break;
			case "downloadCrowdLogs" :
				downloadCrowdLogs(req, resp); break;
			default: {
				resp.setContentType("text/html");
				resp.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED, "The requested action is not allowed. Choose valid Action");
			}
		}
	}

	protected void enableDebugLogs(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		// toBoolean is true for "true", "on" or "yes" in any case. A missing or other value gives
		// false and lowers the level to INFO.
		Boolean enableDebugLogs = BooleanUtils.toBoolean(req.getParameter("enableDebugLogs"));
		// The level is set on the package logger, so under log4j's hierarchy it reaches every
		// plugin logger below it that sets no level of its own.
		org.apache.log4j.Logger logger = org.apache.log4j.Logger.getLogger("com.lanvirio.sso.saml");
		if(enableDebugLogs) {
			logger.setLevel(Level.DEBUG);
		} else {
			logger.setLevel(Level.INFO);	
		}
		// The level change above lives only in memory, while this stores the choice in settings.
		this.settings.setEnableDebugLogs(enableDebugLogs);
		sendSuccessFullResponse(JSONObject.quote("Changes Successful"), resp);
	}
	
	protected void downloadCrowdLogs(HttpServletRequest req, HttpServletResponse resp) {
		File dataFolder = new File(this.homeDirectoryService.getLocalHome());
		File logsFolder = null;
		File crowdLogsFile = null;
		try {
			// Looks for a "logs" directory (any case) directly under the local home, then
			// "atlassian-crowd.log" in it. If either is absent, the exception lands in the catch
			// below, which sends an error status.
			for(File f : dataFolder.listFiles()) {
				if(f.isDirectory() && StringUtils.equalsIgnoreCase(f.getName(), "logs")) {
					logsFolder = f;
					break;
				}
			}
			for(File f : logsFolder.listFiles()) {
				if(f.isFile() && StringUtils.equalsIgnoreCase(f.getName(), "atlassian-crowd.log")) {
					crowdLogsFile = f;
					break;
				}
			}
			// These headers are set only after both lookups have succeeded, so a failed lookup
			// never sends an attachment header.
			resp.setHeader("Content-Disposition", "attachment; filename=\"atlassian-crowd.log\"");
			resp.setHeader("Cache-Control", "max-age=0"); // set cache control headers
			resp.setHeader("Pragma", "");
			resp.setContentType("text/plain");
			
			FileUtils.copyFile(crowdLogsFile, resp.getOutputStream());
		} catch (Exception e) {
			LOGGER.error("Error in retrieving the Logs file", e);
			// Once copying has committed bytes, the status can no longer change and the client
			// keeps a truncated file. Before that, reset drops the attachment headers and a bare
			// 500 is sent.
			if(!resp.isCommitted()) {
				resp.reset();
				resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			}
		}
	}

	/**
	 * Sends status 200 with a JSON content type and closes the stream after writing; a null result
	 * sends an empty body.
	 */
	private void sendSuccessFullResponse(String result, HttpServletResponse resp) throws IOException {
		resp.setContentType("application/json");
		resp.setStatus(HttpServletResponse.SC_OK);
		if(result != null) {
			resp.getOutputStream().write(result.getBytes());
			resp.getOutputStream().close();
		}
	}

}
