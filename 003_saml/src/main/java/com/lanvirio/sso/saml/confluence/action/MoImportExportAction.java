/*
 * Handles uploading a plugin configuration file through an admin page, whose access requires the
 * ADMINISTRATECONFLUENCE permission on top of the base permissions. execute captures the token the
 * client sent and then issues a new one for the page. It checks the license and decides whether an
 * import was submitted, either from the bound flag or from an uploaded file being present. An
 * import proceeds only after the sent token validates against the request.
 * handleUploadConfigurations passes the file to the plugin handler and records a success event.
 * Messages reach the view HTML-encoded.
 */
package com.lanvirio.sso.saml.confluence.action;

import com.atlassian.annotations.security.XsrfProtectionExcluded;
import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.xwork.FileUploadUtils;
import com.atlassian.xwork.HttpMethod;
import com.atlassian.xwork.PermittedMethods;
import com.atlassian.xwork.SimpleXsrfTokenGenerator;
import com.atlassian.xwork.XsrfTokenGenerator;
import com.lanvirio.sso.saml.MoPluginException;
import com.lanvirio.sso.saml.confluence.MoPluginHandler;
import com.lanvirio.sso.saml.confluence.MoSAMLSettings;
import com.lanvirio.sso.saml.confluence.MoSAMLUserManager;
import com.lanvirio.sso.saml.utils.MoSAMLUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.struts2.interceptor.parameter.StrutsParameter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class MoImportExportAction extends ConfluenceActionSupport {
	private static final Logger LOGGER = LoggerFactory.getLogger(MoImportExportAction.class);
	/**
	 * Bound from the form, or set true in execute when the request carries an uploaded file.
	 */
	private Boolean importFileSubmitted;
	/**
	 * On entry this holds the token the client sent; after execute it holds the newly generated
	 * token for the page.
	 */
	private String atl_token;	
	private MoSAMLSettings settings;
	private MoSAMLUserManager moSAMLUserManager;
	private MoPluginHandler moPluginHandler;
	private Collection<String> successMessages;
	private Collection<String> errorMessages;

	@Autowired
	public MoImportExportAction(MoSAMLSettings settings, MoSAMLUserManager samlUserManager, MoPluginHandler moPluginHandler) {
		this.settings = settings;
		this.moSAMLUserManager = samlUserManager;
		this.moPluginHandler = moPluginHandler;
	}

	/**
	 * Only logs; all checks happen in execute.
	 */
	@Override
	public void validate() {
		LOGGER.info("MoImportExportAction: doValidate called.");
	}

	@SuppressWarnings("Duplicates")
	@XsrfProtectionExcluded
	@PermittedMethods({HttpMethod.GET, HttpMethod.POST})
	public String execute() throws Exception {
		LOGGER.info("MoImportExportAction: doExecute called.");
		XsrfTokenGenerator tokenGenerator = new SimpleXsrfTokenGenerator();
		// The sent token must be copied before atl_token is overwritten below; otherwise the newly
		// generated token would be validated instead of the one the client sent.
		String submittedToken = atl_token;
		// When binding did not set the field, the token is read from the request parameter named
		// by the generator.
		if (submittedToken == null) {
			submittedToken = getCurrentRequest().getParameter(tokenGenerator.getXsrfTokenName());
		}
		atl_token = tokenGenerator.generateToken(getCurrentRequest());
		// Without a valid license, the action returns "invalid" before any upload is inspected.
		try {
			//Plugin Key Validation Check : start
			if (!settings.isLicenseValid()) {
				LOGGER.error("No valid license found");
				return "invalid";
			}
			//Plugin Key Validation Check : end
			
			if(importFileSubmitted == null) {
				// If looking up the upload throws, the exception is swallowed and the flag stays
				// null, so no import runs.
				try {
					if(FileUploadUtils.getSingleUploadedFile() != null) {
						importFileSubmitted = Boolean.TRUE;
					}
				} catch (Exception e) {
					// ignored: the request carries no readable upload
				}
			}
			// A null flag counts as false, so the page just renders.
			if (BooleanUtils.toBoolean(importFileSubmitted)) {
				// A token mismatch returns "input" before the file is read or imported.
				if (!tokenGenerator.validateToken(getCurrentRequest(), submittedToken)) {
					LOGGER.error("Configuration import request did not carry a valid security token");
					addActionError("Invalid or missing security token. Please reload the page and try again.");
					return "input";
				}
				handleUploadConfigurations();
			}

			return "success";
		} catch (MoPluginException e) {
			LOGGER.error("An plugin exception occurred while importing configuration",e);
			addActionError(e.getMessage());
			return "input";
		} catch (Exception e) {
			LOGGER.error("An error occurred while importing configuration ",e);
			addActionError("An error occurred while saving plugin configurations");
			return "input";
		}
	}

	@Override
	protected List getPermissionTypes(){
		List requiredPermissions = super.getPermissionTypes();
		requiredPermissions.add("ADMINISTRATECONFLUENCE");
		return requiredPermissions;
	}

	/**
	 * Failures are recorded as action errors instead of being rethrown, so execute still returns
	 * "success" and the page shows the error. A missing file produces the "Selected file is empty"
	 * error instead of an import.
	 */
	private void handleUploadConfigurations() throws IOException {
		LOGGER.debug("handleUploadConfigurations called");
		try {

			LOGGER.info("Validating uploaded File.");
			FileUploadUtils.UploadedFile file = FileUploadUtils.getSingleUploadedFile();
			if (file == null) {
				LOGGER.error("Uploaded file is empty or invalid");
				addActionError(getText("Selected file is empty"));
			} else {
				LOGGER.debug("File Name : " + file.getFileName());
				File configFile = file.getFile();
				moPluginHandler.importConfigurations(configFile);
				addActionMessage("SAML settings updated.", "success", true, null);
				// The success event, carrying the request's remote user, is recorded only after
				// importConfigurations returns without throwing.
				MoPluginHandler.addSuccessEvent(getCurrentRequest(), getCurrentRequest().getRemoteUser(), "Uploaded Configuration", "Plugin configurations uploaded successfully");
			}
		} catch (MoPluginException e) {
			addActionError(e.getMessage());
		} catch (Exception e) {
			LOGGER.error("An error occurred while importing the configurations");
			addActionError("An error occurred while importing the configurations");
			e.printStackTrace();
		}
	}
	
	
	@StrutsParameter
	public Boolean getImportFileSubmitted() {
		return importFileSubmitted;
	}

	@StrutsParameter
	public void setImportFileSubmitted(Boolean importFileSubmitted) {
		this.importFileSubmitted = importFileSubmitted;
	}

	public MoSAMLSettings getSettings() {
		return settings;
	}

	@StrutsParameter
	public void setSettings(MoSAMLSettings settings) {
		this.settings = settings;
	}

	public MoSAMLUserManager getMoSAMLUserManager() {
		return moSAMLUserManager;
	}

	@StrutsParameter
	public void setMoSAMLUserManager(MoSAMLUserManager moSAMLUserManager) {
		this.moSAMLUserManager = moSAMLUserManager;
	}

	public MoPluginHandler getMoPluginHandler() {
		return moPluginHandler;
	}

	@StrutsParameter
	public void setMoPluginHandler(MoPluginHandler moPluginHandler) {
		this.moPluginHandler = moPluginHandler;
	}

	@StrutsParameter
	public String getAtl_token() {
		return atl_token;
	}

	@StrutsParameter
	public void setAtl_token(String atl_token) {
		this.atl_token = atl_token;
	}

	@StrutsParameter
	public Collection<String> getSuccessMessages(){
		Collection<String> successMessages = getActionMessages();
		Collection<String> encodedSuccessMessages = new ArrayList<>();
		for (String message : successMessages) {
			encodedSuccessMessages.add(MoSAMLUtils.htmlEncode(message));
		}
		return encodedSuccessMessages;
	}

	@StrutsParameter
	public Collection<String> getErrorMessages(){
		Collection<String> errorMessages = getActionErrors();
		Collection<String> encodedErrorMessages = new ArrayList<>();
		for (String message : errorMessages) {
			encodedErrorMessages.add(MoSAMLUtils.htmlEncode(message));
		}
		return encodedErrorMessages;
	}
}
