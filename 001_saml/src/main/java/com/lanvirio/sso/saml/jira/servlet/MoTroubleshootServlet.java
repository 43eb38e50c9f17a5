package com.lanvirio.sso.saml.jira.servlet;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.util.JiraHome;
import com.atlassian.jira.security.xsrf.XsrfTokenGenerator;
import com.lanvirio.sso.saml.jira.MoAuditService;
import com.lanvirio.sso.saml.jira.MoPluginHandler;
import com.lanvirio.sso.saml.jira.MoSAMLManager;
import com.lanvirio.sso.saml.jira.MoSAMLSettings;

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

/**
 * Admin-only troubleshooting actions, selected by the "action" parameter.
 */
public class MoTroubleshootServlet extends HttpServlet {

	private static final Logger LOGGER = LoggerFactory.getLogger(MoTroubleshootServlet.class);
	private MoSAMLSettings settings;
	private JiraHome jiraHome;
	private MoAuditService moAuditService;
	private MoSAMLManager samlManager;

	MoTroubleshootServlet(MoSAMLSettings settings, JiraHome jiraHome, MoAuditService moAuditService,
			MoSAMLManager samlManager) {
		this.settings = settings;
		this.jiraHome = jiraHome;
		this.moAuditService = moAuditService;
		this.samlManager = samlManager;
	}

	public void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		String action = req.getParameter("action");
		LOGGER.debug("action : " + action);

		// The admin check runs before dispatch, so a non-admin gets 403 even for an unknown
		// action.
		if (!samlManager.checkIfAdminSessionActive()) {
			LOGGER.error("403Admin session not active. This API cannot called without admin privileges.");
			resp.sendError(HttpServletResponse.SC_FORBIDDEN,
					"Admin session not active. This API cannot called without admin privileges.");
			return;
		}

		// A missing action becomes "", which falls to the 405 default.
		switch (StringUtils.defaultString(action)) {

		case "downloadJiraLogs":
			downloadJiraLogs(req, resp);
			break;
		case "clearAuditLogs":
			clearAuditLogs(req, resp);
			break;
		default:
			resp.setContentType("application/json");
			LOGGER.error(" 405.The requested action is not allowed. Choose valid Action");
			resp.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED,
					"The requested action is not allowed. Choose valid Action");
			return;
		}
	}

	/**
	 * A POST goes through the same admin check and dispatch as a GET; clearing the audit log takes
	 * only a POST.
	 */
	public void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		doGet(req, resp);
	}

	/**
	 * Streams only the file named exactly "atlassian-jira.log" from the Jira log directory, so
	 * rotated logs with a suffix are not included. The audit event is recorded after streaming,
	 * and a missing file or any exception ends the request with an error status.
	 */
	private void downloadJiraLogs(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		try {
			File folder = jiraHome.getLogDirectory();
			File jiraLogFile = null;
			for (File f : folder.listFiles()) {
				if (f.isFile() && StringUtils.equals(f.getName(), "atlassian-jira.log")) {
					jiraLogFile = f;
					break;
				}
			}
			if (jiraLogFile == null) {
				LOGGER.error("Jira log file not found in log directory");
				resp.sendError(HttpServletResponse.SC_NOT_FOUND, "Jira log file not found");
				return;
			}
			resp.setHeader("Content-Disposition", "attachment; filename=\"atlassian-jira.log\"");
			resp.setHeader("Cache-Control", "max-age=0");
			resp.setHeader("Pragma", "");
			resp.setContentType("text/plain");
			FileUtils.copyFile(jiraLogFile, resp.getOutputStream());
			MoPluginHandler.addSuccessEvent(req, "", "Download", "Debug logs downloaded successfully", "General");
		} catch (Exception e) {
			LOGGER.error("Error while downloading Jira logs", e);
			if (!resp.isCommitted()) {
				resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Unable to download Jira logs");
			}
			return;
		}

	}

	/**
	 * Runs only on a POST carrying the audit log page's form token (else 403). It deletes through
	 * the audit service, then redirects to the audit log page under the configured base URL.
	 */
	private void clearAuditLogs(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		XsrfTokenGenerator xsrfTokenGenerator = ComponentAccessor.getComponent(XsrfTokenGenerator.class);
		if (!StringUtils.equals(req.getMethod(), "POST") || !xsrfTokenGenerator.validateToken(req, req.getParameter("atl_token"))) {
			LOGGER.error("403.The audit log is cleared only by a POST with a valid form token.");
			resp.sendError(HttpServletResponse.SC_FORBIDDEN, "The form token is invalid or has expired.");
			return;
		}
		LOGGER.debug("Clearing Audit Logs");
		moAuditService.delete();
		resp.sendRedirect(settings.getBaseUrl() + "/secure/admin/samlsso.auditlogs.jspa");
	}
}
