/*
 * Serves the admin page that lists the configured identity providers (IdPs) and saves the
 * domain-mapping choices made on it. Both handlers first require an admin user, sending anyone
 * else to the admin login page. GET also requires a valid license. With no IdPs the request is
 * sent to addidp, and with exactly one it goes to that IdP's edit page, so the list itself renders
 * only for two or more. Status and operation parameters from earlier actions become a success
 * message or error entries. POST also validates the submitted domains and saves them through
 * MoPluginHandler. Output is gathered in the shared message and errorMessage fields, which
 * validate also writes to, so the handlers are synchronized.
 */
package com.lanvirio.sso.saml.bitbucket.action;

import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.sal.api.user.UserRole;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.lanvirio.sso.saml.MoPluginException;
import com.lanvirio.sso.saml.bitbucket.MoPluginHandler;
import com.lanvirio.sso.saml.bitbucket.MoSAMLSettings;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MoIdpListAction extends HttpServlet {

	private static Log LOGGER = LogFactory.getLog(MoIdpListAction.class);
	private static final String LISTIDPCONFIGURE_VM_PATH = "/templates/com/lanvirio/sso/saml/bitbucket/listidp.vm";
	/**
	 * Static, so the settings given to the most recent constructor call are the ones every
	 * instance reads.
	 */
	private static MoSAMLSettings settings;
	/**
	 * message and errorMessage hold one request's outcome; each handler resets them before
	 * anything writes to them.
	 */
	public String message = "";
	private ArrayList<String> errorMessage;
	private final UserManager userManager;
    private final TemplateRenderer renderer;
    private final LoginUriProvider loginUriProvider;
    /**
     * Set to true only by doPost, after a successful update while two or more IdPs exist.
     */
    private Boolean showAcsUrlMessage;
    private ArrayList<String> idpList;
	private HashMap<String, String> idpMap;

    public MoIdpListAction(MoSAMLSettings settings, UserManager userManager, TemplateRenderer renderer, LoginUriProvider loginUriProvider) {
        this.userManager = userManager;
        MoIdpListAction.settings = settings;
        this.renderer = renderer;
        this.loginUriProvider = loginUriProvider;
    }
    /**
     * Renders the IdP list after the admin, license and IdP-count checks, showing any result
     * passed back through the status and operation parameters.
     */
    public synchronized void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    	LOGGER.debug(" MoIdpListAction Servlet doGet() called");
        UserProfile user = userManager.getRemoteUser();
        message = "";
        errorMessage = new ArrayList<>();
        // The login URI is built from the full current URL (see getUri), so after logging in the
        // admin returns to this same page.
        if (user == null || !userManager.isAdmin(user.getUserKey())) {
            response.sendRedirect(loginUriProvider.getLoginUriForRole(getUri(request), UserRole.ADMIN).toASCIIString());
            return;
        }else {
        if (!settings.isValidLicense()) {
			response.sendRedirect(settings.getUPMURL());
			return;
		}
        
        idpMap = settings.getIdpMap();
		idpList = settings.getIdPList();
		// Redirects are relative, so they resolve next to this servlet's path. For example, a
		// single IdP with id "a1" plus status=success goes to "addidp?idpid=a1&status=success".
		if(idpList.isEmpty()){
			response.sendRedirect("addidp");
			return;
		}else if(idpList.size() == 1){
			String id = idpList.get(0);
			if(request.getParameter("status") != null && StringUtils.equals(request.getParameter("status"),"success"))
            	response.sendRedirect("addidp?idpid=" + id + "&status=success");
            else
                response.sendRedirect("addidp?idpid=" + id);
            return;
		}
            String status = request.getParameter("status");
            String operation = request.getParameter("operation");
			// For operation=delete, status "success" sets the message, while "empty" and "missing"
			// add errors. Any other status value adds nothing.
			if(StringUtils.isNotBlank(operation) && operation.equals("delete")){
				if(StringUtils.isNotBlank(status)) {
					if(status.equals("success"))
						message = "IDP Deleted Successfully";
					else if(status.equals("empty"))
						errorMessage.add("IDP ID received was empty");
					else if(status.equals("missing"))
						errorMessage.add("IDP does not exist");
				}
			}
            // The context already holds empty strings for message and errorMessage; they are
            // replaced only here, and errors take priority over the message.
            HashMap<String, Object> context = initializeIdpListConfig();
            if (!errorMessage.isEmpty()) {
                context.put("errorMessage",errorMessage);
            } else if (StringUtils.isNotBlank(message)) {
                context.put("message",message);
            }
            response.setContentType("text/html;charset=utf-8");
            renderer.render(LISTIDPCONFIGURE_VM_PATH,context, response.getWriter());
        }
    }

    /**
     * Handles form submissions to the list page: reports the status of a prior delete or update,
     * then validates and saves the domain mapping when domains were submitted.
     */
    public synchronized void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        LOGGER.debug(" MoIdpListAction Servlet doPost() called...");
        message = "";
		errorMessage = new ArrayList<>();
        UserProfile user = userManager.getRemoteUser();
        if (user == null || !userManager.isAdmin(user.getUserKey())) {
            response.sendRedirect(loginUriProvider.getLoginUriForRole(getUri(request), UserRole.ADMIN).toASCIIString());
            return;
        }
    		idpMap = settings.getIdpMap();
    		idpList = settings.getIdPList();
    		if(idpList.isEmpty()){
    			response.sendRedirect("addidp");
    			return;
    		}else if(idpList.size() == 1){
    			String id = idpList.get(0);
                response.sendRedirect("addidp?idpid=" + id);
                return;
    		}
    		String operation = request.getParameter("operation");
            String status = request.getParameter("status");
			if(StringUtils.isNotBlank(operation) && operation.equals("delete")) {
				if (StringUtils.isNotBlank(status)) {
					if(status.equals("success"))
						message = "IDP Deleted Successfully";
					else if(status.equals("empty"))
						errorMessage.add("IDP ID received was empty");
					else if(status.equals("missing"))
						errorMessage.add("IDP does not exist");
				}
			}else{
				if (StringUtils.isNotBlank(status)) {
					if (status.equals("success")){
						message = "SAML settings updated.";
						if( settings.getIdPList().size() >=2 )
							showAcsUrlMessage = true;
					} else if (status.equals("duplicate"))
						errorMessage.add("IDP already exists. IDP Names must be unique.");
				}
			}
			// BooleanUtils.toBoolean(String) gives true for values such as "true", "on" or "yes",
			// and false for null, so an absent parameter means false.
			Boolean domainsSubmitted = BooleanUtils.toBoolean(request.getParameter("domainsSubmitted"));
			Boolean useDomainMapping = BooleanUtils.toBoolean(request.getParameter("useDomainMapping"));
			String[] domains = request.getParameterValues("domains");
			// validate returns true when there is a problem, and it adds its own error text, so
			// saving happens only for a submitted form that passed validation.
			final Boolean error = validate(domainsSubmitted, useDomainMapping, domains);
			if (BooleanUtils.toBoolean(domainsSubmitted) && !error) {
				try {
					MoPluginHandler.saveListIDPConfigurations(domains, BooleanUtils.toBoolean(useDomainMapping));
					message = "SAML settings updated.";
				} catch (MoPluginException e) {
					// Any MoPluginException from the save is reported as a domain-uniqueness
					// error, whatever its actual cause.
					errorMessage.add("Domain names must be unique");
					LOGGER.error("Domain names must be unique" + ExceptionUtils.getMessage(e) + ExceptionUtils.getStackTrace(e));
				}
			}
			HashMap<String, Object> context = initializeIdpListConfig();
            if (!errorMessage.isEmpty()) {
                context.put("errorMessage",errorMessage);
            } else if (StringUtils.isNotBlank(message)) {
                context.put("message",message);
            }
            response.setContentType("text/html;charset=utf-8");
            renderer.render(LISTIDPCONFIGURE_VM_PATH,context, response.getWriter());
    }
    

	/**
	 * Returns TRUE for invalid input. When domains were not submitted it returns FALSE without
	 * checking anything. It appends to errorMessage, so that list must already be initialized by
	 * the calling handler.
	 */
	public Boolean validate(final Boolean domainsSubmitted, final Boolean useDomainMapping, final String[] domains) {
		LOGGER.debug("Validating IdP List and Domain Mapping");
		Boolean error = false;
		if (BooleanUtils.toBoolean(domainsSubmitted)) {
			if (!MoPluginHandler.isValidDomainMapping(domains, useDomainMapping)) {
				error = true;
				errorMessage.add("Domains cannot be left empty." + " Also each IDP should have at least one domain name.");
			}
		}
		return error;
	}
    /**
     * Reads every value fresh from settings, so a save made earlier in the same request is already
     * reflected in the rendered page.
     */
    private HashMap<String, Object> initializeIdpListConfig() {
    	HashMap<String, Object> context = new HashMap<String, Object>();
    	context.put("isLicenseDefined", settings.isLicenseDefine());
    	context.put("useDomainMapping", settings.getUseDomainMapping());
    	context.put("isDefaultLoginDisabled", settings.getDefaultLoginDisabled());
    	context.put("idpListSize", settings.getIdPList().size());
    	context.put("isCertificateExpired", settings.getIsCertificateExpired());
    	context.put("message", "");
    	context.put("errorMessage", "");
    	context.put("expireOn", settings.getSPCertExpireOn());
    	context.put("contextpath", settings.getBaseUrl());
    	ArrayList<String> idpList = getIdpList();
    	context.put("idpList", idpList);
    	context.put("idpMap", settings.getIdpMap());
		context.put("domainsList", settings.getDomains());
		context.put("useDomainMapping",settings.getUseDomainMapping());
		context.put("showDomainMappingWarning", checkIfDomainIsBlank());
    	return context;
    }

    /**
     * Rebuilds the request URL together with its query string. For example, ".../listidp?x=1"
     * stays intact for the login redirect.
     */
    private URI getUri(HttpServletRequest request) {
        StringBuffer builder = request.getRequestURL();
        if (request.getQueryString() != null) {
            builder.append("?");
            builder.append(request.getQueryString());
        }
        return URI.create(builder.toString());
    }
    

    public Boolean getShowAcsUrlMessage() {
		return showAcsUrlMessage;
	}
	public void setShowAcsUrlMessage(Boolean showAcsUrlMessage) {
		this.showAcsUrlMessage = showAcsUrlMessage;
	}
	
	
	/**
	 * Re-reads the list from settings on every call and stores it in the idpList field before
	 * returning it.
	 */
	public ArrayList<String> getIdpList() {
		idpList =  settings.getIdPList();
		idpList = idpList;
		return idpList;
	}
	public void setIdpList(ArrayList<String> idpList) {
		this.idpList = settings.getIdPList();
	}
	public HashMap<String, String> getIdpMap() {
		return idpMap;
	}
	public void setIdpMap(HashMap<String, String> idpMap) {
		this.idpMap = idpMap;
	}
	public String getMessage() {
		return message;
	}
	public void setMessage(String message) {
		this.message = message;
	}
	public ArrayList getErrorMessage() {
		return errorMessage;
	}
	public void setErrorMessage(ArrayList errorMessage) {
		this.errorMessage = errorMessage;
	}  
    
    /**
     * TRUE when there are more IdPs than domain entries. For example, 3 IdPs and 2 domains gives
     * TRUE, which turns on the domain-mapping warning.
     */
    private Boolean checkIfDomainIsBlank(){
    	return (settings.getIdPList().size() > settings.getDomains().size() ? Boolean.TRUE : Boolean.FALSE);
	}
}
