/*
 * Serves the plugin's AJAX endpoints, choosing the handler from the action request parameter. GET
 * handles backdoor-access checks and group lookups, while POST saves IdP settings, attribute
 * mappings and metadata imports. Both entry points first apply the same referer restriction from
 * MoSAMLSettings and then dispatch to a private handler. Handlers validate input through the
 * MoPluginHandler instance and persist through its static save methods. They answer with JSON
 * through two shared writers: a quoted string or object with status 200 on success, or a JSON
 * array of messages with status 500 on failure.
 */
package com.lanvirio.sso.saml.bitbucket.servlet;

import com.atlassian.bitbucket.permission.Permission;
import com.atlassian.bitbucket.user.ApplicationUser;
import com.atlassian.bitbucket.user.SecurityService;
import com.atlassian.bitbucket.user.UserService;
import com.atlassian.bitbucket.util.Page;
import com.atlassian.bitbucket.util.PageRequest;
import com.atlassian.bitbucket.util.PageRequestImpl;
import com.atlassian.bitbucket.util.UncheckedOperation;
import com.atlassian.json.jsonorg.JSONArray;
import com.atlassian.json.jsonorg.JSONException;
import com.atlassian.json.jsonorg.JSONObject;
import com.lanvirio.sso.saml.MoPluginException;
import com.lanvirio.sso.saml.bitbucket.MoPluginHandler;
import com.lanvirio.sso.saml.bitbucket.MoSAMLSettings;
import com.lanvirio.sso.saml.dto.MoIDPMetadata;
import com.lanvirio.sso.saml.utils.MoHttpUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MoAjaxCallsServlet extends HttpServlet {

	private static Log LOGGER = LogFactory.getLog(MoAjaxCallsServlet.class);
	/**
	 * Validates submitted settings and checks backdoor group membership; saving goes through
	 * MoPluginHandler's static methods instead.
	 */
	private MoPluginHandler pluginHandler;

	/**
	 * Only read and written through the accessors below; the handlers take the IdP ID and name
	 * from request parameters instead.
	 */
	private String idpID;

	private String idpName;

	private UserService userService;

	private SecurityService securityService;

	/**
	 * Supplies the referer restriction flag, the SP base URL the referer is compared with, and the
	 * backdoor groups.
	 */
	private MoSAMLSettings settings;

	
	public MoAjaxCallsServlet(MoPluginHandler moPluginHandler, UserService userService, MoSAMLSettings settings, SecurityService securityService) {
		this.pluginHandler = moPluginHandler;
		this.userService = userService;
		this.settings = settings;
		this.securityService = securityService;
	}

	/**
	 * Dispatches checkBackdoorAccess and fetchGroups. A blank or missing action passes the guard
	 * without writing anything, and an unknown action gets 405.
	 */
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		LOGGER.debug("MoAjaxCallsServlet doGet called.");

		String action = req.getParameter("action");
		String referer = req.getHeader("referer");
		LOGGER.debug("Referer Header:" + referer);

		// Check if API Restriction is enabled
		if (settings.getPluginApiAccessRestriction() && !StringUtils.startsWith(referer, settings.getSpBaseUrl())) {
			// Reached when the restriction is on and the referer does not begin with the SP base
			// URL. StringUtils.startsWith returns false for a null referer against a non-null base
			// URL, so requests without the header are refused too.
			LOGGER.error("Access Denied. API Restriction is enabled and request is not originited from the Confluence.  ");
			// Set JSON Output.
			resp.setContentType("application/json");
			resp.sendError(HttpServletResponse.SC_FORBIDDEN, "Access Denied. You are not allowed to access this page.");
			return;
		}

		if (StringUtils.isNotBlank(action)) {

			switch (action) {
			case "checkBackdoorAccess":
				checkBackdoorAccess(req, resp);
				break;
			case "fetchGroups":
				fetchGroups(req, resp);
				break;
			default:
				resp.setContentType("application/json");
				resp.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED, "The requested action is not allowed. Choose valid Action");
				return;
			}
		}

	}

	/**
	 * Applies the same referer guard as doGet, then dispatches the three write actions. Unknown
	 * actions get 405, and a blank action writes nothing.
	 */
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

		String action = req.getParameter("action");
		String referer = req.getHeader("referer");
		LOGGER.debug("Referer Header:" + referer);

		// Check if API Restriction is enabled
		if (settings.getPluginApiAccessRestriction() && !StringUtils.startsWith(referer, settings.getSpBaseUrl())) {
			LOGGER.error("Access Denied. API Restriction is enabled and request is not originited from the Confluence.  ");
			// Set JSON Output.
			resp.setContentType("application/json");
			resp.sendError(HttpServletResponse.SC_FORBIDDEN, "Access Denied. You are not allowed to access this page.");
			return;
		}
		if (StringUtils.isNotBlank(action)) {

			switch (action) {
			case "addIdpSubmitted":
				saveIdpConfigurations(req, resp);
				break;
			case "saveAttributeMapping":
				saveAttributeMapping(req, resp);
				break;
			case "importFromMetadata":
				importFromMetadata(req, resp);
				break;
			default:
				resp.setContentType("application/json");
				resp.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED, "The requested action is not allowed. Choose valid Action");
				return;
			}
		}
	}

	/**
	 * Validates entity ID, SSO URL, SLO URL and certificate together; nothing is saved unless the
	 * validator returns no messages.
	 */
	private void saveIdpConfigurations(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		// Get Data from POST body
		String idpID = req.getParameter("idpID");
		String idpName = req.getParameter("idpName");
		String idpEntityId = req.getParameter("idpEntityId");
		String ssoUrl = req.getParameter("ssoUrl");
		String sloUrl = req.getParameter("sloUrl");
		String x509Certificate = req.getParameter("x509Certificate");

		List<String> errorMessages = pluginHandler.validateIdPConfiguration(idpEntityId, ssoUrl, sloUrl, x509Certificate);

		if (errorMessages.isEmpty()) {

			// A null certificate yields an empty list rather than a list holding null.
			List<String> x509allcertificates = new ArrayList<String>();
			if (x509Certificate != null) {
				x509allcertificates.add(x509Certificate);
			}

			// Passes the certificate both as a one-element list and on its own. The remaining
			// arguments are fixed empty strings, TRUE and the literal forceRedirect, so those
			// options cannot be set from this request.
			MoPluginHandler.saveIdPConfiguration(idpID, idpName, idpEntityId, StringUtils.EMPTY, ssoUrl, StringUtils.EMPTY, sloUrl, x509allcertificates, x509Certificate,
					Boolean.TRUE, StringUtils.EMPTY, StringUtils.EMPTY, StringUtils.EMPTY, StringUtils.EMPTY, "forceRedirect");
			sendSuccessFullResponse(JSONObject.quote("SAML settings updated."), resp);
		} else {
			// Each message becomes one array element, so two failures give an array of two strings
			// sent with status 500.
			JSONArray errorMessagesArray = new JSONArray();
			for (String errorMessage : errorMessages) {
				errorMessagesArray.put(errorMessage);
			}
			sendErrorResponse(errorMessagesArray.toString(), resp);
		}
	}

	/**
	 * Writes a body only when result is non-null, so a null result yields status 200 with an empty
	 * body. Closing the stream ends the response, so each request writes at most once.
	 */
	private void sendSuccessFullResponse(String result, HttpServletResponse resp) throws IOException {
		resp.setContentType("application/json");
		resp.setStatus(HttpServletResponse.SC_OK);
		if (result != null) {
			resp.getOutputStream().write(result.getBytes());
			resp.getOutputStream().close();
		}
	}

	/**
	 * Sets status 500 even for plain validation failures. errorMessages must be non-null and
	 * already formatted as JSON, since it is written unchanged.
	 */
	private void sendErrorResponse(String errorMessages, HttpServletResponse resp) throws IOException {
		resp.setContentType("application/json");
		resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		resp.getOutputStream().write(errorMessages.getBytes());
		resp.getOutputStream().close();
	}

	/**
	 * Validates the username and email attribute names and saves them for the given IdP; every
	 * other mapping option is passed as an empty string or FALSE.
	 */
	private void saveAttributeMapping(HttpServletRequest req, HttpServletResponse resp) throws IOException {

		String userNameAttribute = req.getParameter("usernameAttribute");
		String emailAttribute = req.getParameter("emailAttribute");
		String idpID = req.getParameter("idpID");

		List<String> errorMessages = pluginHandler.validateAttributeMappingConfiguration(userNameAttribute, emailAttribute);

		if (errorMessages.isEmpty()) {
			MoPluginHandler.saveAttributeMapping(idpID, userNameAttribute, emailAttribute, StringUtils.EMPTY, Boolean.FALSE, StringUtils.EMPTY, StringUtils.EMPTY, Boolean.FALSE,
					StringUtils.EMPTY, Boolean.FALSE, StringUtils.EMPTY);
			sendSuccessFullResponse(JSONObject.quote("SAML settings updated."), resp);

		} else {

			JSONArray errorMessagesArray = new JSONArray();
			for (String errorMessage : errorMessages) {
				errorMessagesArray.put(errorMessage);
			}
			sendErrorResponse(errorMessagesArray.toString(), resp);
		}
	}

	/**
	 * Runs the lookup with SYS_ADMIN permission elevated for the duration of the operation, so the
	 * user lookup and group check do not depend on the caller's own permissions.
	 */
	private void checkBackdoorAccess(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		securityService.withPermission(Permission.SYS_ADMIN,"Find User exit in group").call(new UncheckedOperation<Object>() {
			@Override
			public Object perform() {
				ApplicationUser applicationUser;
				// Trimmed so that surrounding spaces neither pass the blank check nor reach the
				// lookup.
				String username = StringUtils.trim(req.getParameter("username"));
				try {
					if (StringUtils.isBlank(username)) {
						resp.setContentType("application/json");
						// A blank username is answered with 400, and the operation returns early.
						resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "The username is empty");
						return null;
					}
				} catch (Exception e) {
					// An exception from sendError is only logged; execution then continues to the
					// lookup with the blank name.
					LOGGER.error("An error Occured at checkBackdoorAccess" + ExceptionUtils.getStackTrace(e) + ExceptionUtils.getMessage(e));
				}

				applicationUser = userService.getUserByName(username);
				// An unknown user falls through to return null with no body written.
				if (applicationUser != null) {
					try {
						boolean isUserPresentInGroups = pluginHandler.isUserPresentInGroups(username, settings.getBackdoorGroups());
						JSONObject result = new JSONObject();
						LOGGER.debug("isUserPresentInGroups " + isUserPresentInGroups);
						// Produces, for example, {"isUserAllowedBackdoorAccess":true} when
						// isUserPresentInGroups reports membership in the configured backdoor
						// groups.
						result.put("isUserAllowedBackdoorAccess", isUserPresentInGroups);
						sendSuccessFullResponse(result.toString(), resp);
					} catch (Exception e) {
						LOGGER.error("An Exception occured :" + ExceptionUtils.getStackTrace(e) + ExceptionUtils.getMessage(e));
						try {
							// A failure in the group check or while writing becomes a quoted error
							// string with status 500; a failure while sending that error is only
							// logged.
							sendErrorResponse(JSONObject.quote("An error occurred while checking backdoor access."), resp);
						} catch (IOException ioException) {
							LOGGER.error("An error occurred while sending the error response", ioException);
						}
					}
				}
				// The operation's return value is not used by the caller, and every path returns
				// null.
				return null;
			}
		});

	}

	/**
	 * Imports IdP settings from metadata that is either given as text or fetched from a URL,
	 * depending on metadataInputType.
	 */
	private void importFromMetadata(HttpServletRequest req, HttpServletResponse resp) throws IOException, ServletException {
		String metadataInputType = req.getParameter("metadataInputType");
		String metadataText = req.getParameter("metadataText");
		String metadataUrl = req.getParameter("metadataUrl");
		String idpID = req.getParameter("idpID");
		String idpName = req.getParameter("idpName");

		List<String> errorMessages = pluginHandler.validateMetadataInput(metadataInputType, metadataText, metadataUrl);

		if (errorMessages.isEmpty()) {
			try {
				// For URL input the fetched body replaces metadataText, so configureFromMetadata
				// receives metadata text in both cases.
				if (StringUtils.equalsIgnoreCase(metadataInputType, "url")) {
					metadataText = MoHttpUtils.sendGetRequest(metadataUrl);
				}

				MoPluginHandler.configureFromMetadata(idpID, idpName, metadataText, false);
				sendSuccessFullResponse(JSONObject.quote("SAML settings updated."), resp);

			} catch (MoPluginException e) {
				// errorMessages is empty at this point and must be mutable, because the messages
				// below are appended to the list the validator returned.
				LOGGER.error(e.getMessage(), e);
				// For URL input, the METADATA_PARSE error code maps to an invalid-metadata message
				// and any other code to a connection message.
				if (StringUtils.equalsIgnoreCase(metadataInputType, "url")) {
					if (e.getErrorCode() == MoPluginException.PluginErrorCode.METADATA_PARSE) {
						errorMessages.add("Invalid Metadata.");
					} else {
						errorMessages.add("Url connect.");
					}
				} else {
					// Because && binds tighter than ||, this holds when the entity ID is non-blank
					// or the signing certificate list is non-empty; otherwise the text is reported
					// as invalid metadata.
					if (MoIDPMetadata.entityId != null && !StringUtils.isBlank(MoIDPMetadata.entityId) || MoIDPMetadata.signingCertificates != null && !MoIDPMetadata.signingCertificates.isEmpty()) {

						// The checks run in order and add at most one message: a certificate with
						// no signing certificates, then a missing certificate, then a blank entity
						// ID. If none applies, the list stays empty and an empty array is sent
						// with status 500.
						if (StringUtils.isNotEmpty(MoIDPMetadata.certificate) && MoIDPMetadata.signingCertificates.isEmpty()) {
							errorMessages.add("Invalid X.509 Certificate.");
						} else if (StringUtils.isEmpty(MoIDPMetadata.certificate)) {

							errorMessages.add("X.509 Certificate cannot be left blank.");
						} else if (StringUtils.isBlank(MoIDPMetadata.entityId)) {
							errorMessages.add("IdP Entity ID cannot be left blank.");
						}
					} else {
						errorMessages.add("Invalid Metadata.");
					}

				}
				JSONArray errorMessagesArray = new JSONArray();
				for (String errorMessage : errorMessages) {
					errorMessagesArray.put(errorMessage);
				}
				sendErrorResponse(errorMessagesArray.toString(), resp);
			}
		} else {

			// Failures from validateMetadataInput are returned without attempting an import.
			JSONArray errorMessagesArray = new JSONArray();
			for (String errorMessage : errorMessages) {
				errorMessagesArray.put(errorMessage);
			}
			sendErrorResponse(errorMessagesArray.toString(), resp);
		}

	}

	/**
	 * Returns the groups whose names start with the trimmed search text, shaped as
	 * {"results":[{"id":name,"text":name}]}.
	 */
	private void fetchGroups(HttpServletRequest req, HttpServletResponse resp) {
		try {
			// Start 0 with limit 10, so at most the first ten matches are returned and later ones
			// are never reached.
			PageRequest pageRequest = new PageRequestImpl(0, 10);
			String search = StringUtils.trim(req.getParameter("search"));
			Page<String> groupObjects = userService.findGroupsByPrefix(search, pageRequest);
			JSONObject data = new JSONObject();
			JSONArray resultArray = new JSONArray();
			List<String> existingGroups = new ArrayList<>();
			for (String item : groupObjects.getValues()) {
				// Names are trimmed before being used as both id and text.
				existingGroups.add(item.trim());
			}

			for (String groupName : existingGroups) {
				Map<String, Object> groupResultsMap = new HashMap<>();
				groupResultsMap.put("id", groupName);
				groupResultsMap.put("text", groupName);
				resultArray.put(groupResultsMap);
			}
			data.put("results", resultArray);
			sendSuccessFullResponse(data.toString(), resp);

		} catch (JSONException | IOException e) {
			// On failure the error is only logged, and nothing is written to the response.
			LOGGER.error("An error occurred while fetching groups ", e);
			LOGGER.error(ExceptionUtils.getStackTrace(e));
		}
	}

	public String getIdpID() {
		return idpID;
	}

	public void setIdpID(String idpID) {
		this.idpID = idpID;
	}

	public String getIdpName() {
		return idpName;
	}

	public void setIdpName(String idpName) {
		this.idpName = idpName;
	}

	public UserService getUserService() {
		return userService;
	}

	public void setUserService(UserService userService) {
		this.userService = userService;
	}

	public SecurityService getSecurityService() {
		return securityService;
	}

	public void setSecurityService(SecurityService securityService) {
		this.securityService = securityService;
	}

}
