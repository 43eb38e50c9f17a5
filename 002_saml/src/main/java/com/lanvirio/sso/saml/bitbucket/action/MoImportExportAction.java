/*
 * Serves the admin page for importing and exporting the app's SAML settings. GET checks for an
 * admin user and a valid license, then renders the page. POST checks for an admin user, and for a
 * multipart request it writes each uploaded file to a temporary file and passes it to
 * MoPluginConfigurationsHandler.importConfigurations. The outcome is collected in the message and
 * errorMessage fields, reset on each POST, and the page is rendered again with them. The handlers
 * are synchronized because these fields are shared across requests.
 */
package com.lanvirio.sso.saml.bitbucket.action;

import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.sal.api.user.UserRole;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.lanvirio.sso.saml.MoPluginException;
import com.lanvirio.sso.saml.bitbucket.MoPluginConfigurationsHandler;
import com.lanvirio.sso.saml.bitbucket.MoPluginHandler;
import com.lanvirio.sso.saml.bitbucket.MoSAMLSettings;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MoImportExportAction extends HttpServlet {

	private static Log LOGGER = LogFactory.getLog(MoImportExportAction.class);
	private static final String DOWNLOAD_SETTINGS_VM_PATH = "/templates/com/lanvirio/sso/saml/bitbucket/downloadsettings.vm";
	private MoSAMLSettings settings;
	private MoPluginHandler pluginHandler;
	private MoPluginConfigurationsHandler pluginConfigurationsHandler;
	private final UserManager userManager;
    private final LoginUriProvider loginUriProvider;
    private final TemplateRenderer renderer;
    /**
     * errorMessage and message carry one request's outcome into the rendered page; doPost resets
     * both before importing.
     */
    public ArrayList errorMessage;
	public String message="";
	/**
	 * Read and written only through its accessors below.
	 */
	private Boolean importFileSubmitted;

    public MoImportExportAction(UserManager userManager, TemplateRenderer renderer, MoSAMLSettings settings, MoPluginHandler pluginHandler,LoginUriProvider loginUriProvider, MoPluginConfigurationsHandler pluginConfigurationsHandler) {
    	this.userManager = userManager;
    	this.renderer = renderer;
    	this.settings = settings;
    	this.pluginHandler = pluginHandler;
        this.loginUriProvider = loginUriProvider;
        this.pluginConfigurationsHandler = pluginConfigurationsHandler;
    }
    
    /**
     * Sends non-admins to the admin login and invalid licenses to the license page; otherwise it
     * renders the page with empty message fields.
     */
    public synchronized void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
    	 UserProfile user = userManager.getRemoteUser();
    	 errorMessage = new ArrayList<>();
    	 if (user == null || !userManager.isAdmin(user.getUserKey())) {
             response.sendRedirect(loginUriProvider.getLoginUriForRole(getUri(request), UserRole.ADMIN).toASCIIString());
             return;
         } else {
        	if (!settings.isValidLicense()) {
    			response.sendRedirect(settings.getUPMURL());
    			return;
    		}
        	response.setContentType("text/html;charset=utf-8");
        	renderer.render(DOWNLOAD_SETTINGS_VM_PATH,initializeSAMLConfig(), response.getWriter());
        }
    }

	
	/**
	 * Only a multipart POST triggers an import. Any other POST just re-renders the page with no
	 * message.
	 */
	public synchronized void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		UserProfile user = userManager.getRemoteUser();
		if (user == null || !userManager.isAdmin(user.getUserKey())) {
			response.sendRedirect(loginUriProvider.getLoginUriForRole(getUri(request), UserRole.ADMIN).toASCIIString());
			return;
		}
		message = "";
        errorMessage = new ArrayList<>();
		try{
			if (ServletFileUpload.isMultipartContent(request)) {
				handleUploadConfigurations(request);
			}
			HashMap<String, Object> context = initializeSAMLConfig();
            // Errors take priority: when errorMessage is non-empty, the success message is not
            // shown.
            if (!errorMessage.isEmpty()) { 
                context.put("errorMessage",errorMessage);
            } else if (StringUtils.isNotBlank(message) && !StringUtils.isEmpty(message)) {
                context.put("message",message);
            } 
            response.setContentType("text/html;charset=utf-8");
            renderer.render(DOWNLOAD_SETTINGS_VM_PATH,context, response.getWriter());
		} catch (MoPluginException e) {
			LOGGER.error("Plugin exception occured at ImportExportConfigurations" + ExceptionUtils.getMessage(e) + ExceptionUtils.getStackTrace(e));
			errorMessage.add(e.getMessage());
			renderErrors(response);
        } catch (Exception e) {
			LOGGER.error("An error occurred while saving app configurations" + ExceptionUtils.getStackTrace(e) + ExceptionUtils.getMessage(e));
			errorMessage.add("An error occurred while saving app configurations");
			renderErrors(response);
        }
			
	}
	
	/**
	 * Parses the multipart body and ignores form fields, importing each file part in turn.
	 */
	private void handleUploadConfigurations(HttpServletRequest request) throws IOException {
		try {
			List<FileItem> multiparts = new ServletFileUpload(new DiskFileItemFactory()).parseRequest(request);
			for (FileItem item : multiparts) {
				if (!item.isFormField()) {
					// Keeps only the last path segment of the uploaded name. For example,
					// "dir/conf.xml" becomes "conf.xml".
					String fileName = new File(item.getName()).getName();
					int dot = fileName.lastIndexOf('.');
					String extension = dot == -1 ? "" : fileName.substring(dot + 1);
					// An empty name means the file input was submitted without a file selected.
					if (StringUtils.isEmpty(fileName)) {
						errorMessage.add("File is not selected for upload metadata.");
					}else{
						// The suffix keeps the original extension including its dot, so "conf.xml"
						// gives ".xml". With no dot the suffix is null, and createTempFile then
						// uses ".tmp".
						File xmlFile = File.createTempFile("import", dot == -1 ? null : fileName.substring(dot));
						try {
			            	item.write(xmlFile);
			            	pluginConfigurationsHandler.importConfigurations(xmlFile);
						} finally {
							xmlFile.delete();
						}
			            // Set only after importConfigurations returns normally. With several
			            // files, each success writes the same text.
			            message = "SAML Settings Updated.";
					}
				}
			}
			} catch(MoPluginException p) {
				errorMessage.add(p.getMessage());
				}
			catch (Exception e) {
				LOGGER.error("An error occurred while importing app configurations" + ExceptionUtils.getStackTrace(e));
				errorMessage.add("An error occurred while importing app configurations.");
			}
		}
	
    
    /**
     * Builds a fresh render context from settings. Both idpList and idpListSize hold the number of
     * IdPs, and message and errorMessage default to empty strings.
     */
    private HashMap<String, Object> initializeSAMLConfig() { 
    	HashMap<String, Object> context = new HashMap<String, Object>();
    	context.put("isLicenseDefined", settings.isLicenseDefine());
    	context.put("useDomainMapping", settings.getUseDomainMapping());
    	context.put("isDefaultLoginDisabled", settings.getDefaultLoginDisabled());
    	context.put("idpListSize", settings.getIdPList().size());
    	context.put("idpList", settings.getIdPList().size());
    	context.put("BaseUrl", settings.getBaseUrl());
    	context.put("message", "");
    	context.put("errorMessage", "");
    	context.put("expireOn", settings.getSPCertExpireOn());
    	context.put("contextpath", settings.getBaseUrl());
    	return context;
    }

    /**
     * Renders the page with the collected errors only; message is not added to the context.
     */
    private void renderErrors(HttpServletResponse response) throws IOException {
        HashMap<String, Object> context = initializeSAMLConfig();
        context.put("errorMessage", errorMessage);
        response.setContentType("text/html;charset=utf-8");
        renderer.render(DOWNLOAD_SETTINGS_VM_PATH, context, response.getWriter());
    }

    /**
     * Rebuilds the full request URL with its query string, so the login redirect returns the admin
     * to this page.
     */
    private URI getUri(HttpServletRequest request) {
        StringBuffer builder = request.getRequestURL();
        if (request.getQueryString() != null) {
            builder.append("?");
            builder.append(request.getQueryString());
        }
        return URI.create(builder.toString());
    }

    
    public Boolean getImportFileSubmitted() {
		return importFileSubmitted; 
		}
	
	public void setImportFileSubmitted(Boolean importFileSubmitted) { 
		this.importFileSubmitted = importFileSubmitted; 
		}

	public MoSAMLSettings getSettings() {
		return settings;
	}

	public void setSettings(MoSAMLSettings settings) {
		this.settings = settings;
	}

	public MoPluginHandler getPluginHandler() {
		return pluginHandler;
	}

	public void setPluginHandler(MoPluginHandler pluginHandler) {
		this.pluginHandler = pluginHandler;
	}
	
	
}
