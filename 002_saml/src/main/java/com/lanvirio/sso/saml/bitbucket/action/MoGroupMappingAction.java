/*
 * Renders and saves the group-mapping settings page for an identity provider in a Bitbucket SAML
 * plugin. Each request must come from an administrator; anyone else is redirected to login. GET
 * picks the first configured IdP, or the global settings when none exist, and renders a Velocity
 * template. POST reads the submitted mapping, checks that default groups are present, saves
 * through MoPluginHandler and re-renders the page with a success or error message. The selected
 * IdP id, loaded IdP config and messages are kept in instance fields that the helpers read in a
 * set order.
 */
package com.lanvirio.sso.saml.bitbucket.action;

import com.atlassian.bitbucket.user.UserService;
import com.atlassian.bitbucket.util.Page;
import com.atlassian.bitbucket.util.PageRequest;
import com.atlassian.bitbucket.util.PageRequestImpl;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.sal.api.user.UserRole;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.lanvirio.sso.saml.bitbucket.MoPluginHandler;
import com.lanvirio.sso.saml.bitbucket.MoSAMLSettings;
import com.lanvirio.sso.saml.dto.MoIDPConfig;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Servlet whose handlers are synchronized, so only one request at a time reads and writes the
 * shared fields below (idpID, idpConfig, message, errorMessage).
 */
public class MoGroupMappingAction extends HttpServlet
{

	private static Log LOGGER = LogFactory.getLog(MoGroupMappingAction.class);
	/**
	 * Classpath location of the Velocity template that both handlers render.
	 */
	private static final String GROUP_MAPPING_VM_PATH = "/templates/com/lanvirio/sso/saml/bitbucket/groupmappingconfig.vm";
	private final UserManager userManager;
	private final TemplateRenderer renderer;
	private final LoginUriProvider loginUriProvider;
	private UserService userService;
	private MoSAMLSettings settings;
	private MoPluginHandler moPluginHandler;
	/**
	 * Rebuilt on each getExistingGroups call: the groups listed for the template's selectors.
	 */
	public  ArrayList existingGroups;
	/**
	 * Success text for the current POST; cleared at the start of doPost so an earlier success is
	 * not shown again.
	 */
	public String message = "";
	/**
	 * Validation errors for the current request; replaced with a new list at the start of both
	 * handlers.
	 */
	public ArrayList errorMessage;
	private String idpName;
	/**
	 * IdP whose mapping is shown or saved; initializeSAMLConfig loads its config from this field,
	 * so it must be set first.
	 */
	private String idpID;
	private Boolean gmIdpChanged;
	private HashMap<String, String> idpMap;
	/**
	 * Config loaded by initializeSAMLConfig; when null, getExistingGroups falls back to the global
	 * settings instead of per-IdP values.
	 */
	private MoIDPConfig idpConfig;
	
/**
 * Receives the services as constructor arguments; the settings, user service and handler can later
 * be replaced through setters.
 */
public  MoGroupMappingAction(UserManager userManager,	TemplateRenderer renderer,LoginUriProvider loginUriProvider,UserService userService,MoSAMLSettings settings, MoPluginHandler moPluginHandler){
		
        this.userManager = userManager;
        this.renderer = renderer;
        this.loginUriProvider = loginUriProvider;
        this.userService=userService;
        this.settings=settings;
    	this.moPluginHandler = moPluginHandler;
    	
	
	}

	/**
	    * This is doGet function to perform HTTP GET calls
	    */
	   public synchronized void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException,
	           ServletException{
		   LOGGER.debug("SAML Group Mapping Servlet doGet called.");
		   UserProfile user = userManager.getRemoteUser();
		   errorMessage = new ArrayList<String>();
	       // A missing session or a non-admin user is sent to login with the ADMIN role, and
	       // getUri returns them to this page afterwards.
	       if (user == null || !userManager.isAdmin(user.getUserKey())) {
	           response.sendRedirect(loginUriProvider.getLoginUriForRole(getUri(request),
	                   UserRole.ADMIN).toASCIIString());
	          
	       }
	       else
	       {
	    	   // An invalid license redirects to the plugin manager URL.
	    	   if(!settings.isValidLicense())
	    	   {
	    		   response.sendRedirect(settings.getUPMURL());
	    	   }
	    	   // With at least one IdP, the first id in the list is shown by default; choosing
	    	   // another IdP is handled by POST with gmIdpChanged.
	    	   if(settings.getIdPList().size()!=0)
	    	    {
	    		   idpID=settings.getIdPList().get(0);
	    		   response.setContentType("text/html;charset=utf-8");
	    		   renderer.render(GROUP_MAPPING_VM_PATH,initializeSAMLConfig(), response.getWriter());
	    	    }
	    	   else
	    	   {
	    		    // Cleared so that getExistingGroups reads default groups and role mapping from
	    		    // the global settings rather than from a stale IdP config.
	    		    idpConfig = null;
	    		    response.setContentType("text/html;charset=utf-8");
					renderer.render(GROUP_MAPPING_VM_PATH,initializeNewForm(), response.getWriter());
	 
	    	   }
	       }
	   }
	   
	   /**
	    * This is doPost function to perform HTTP POST calls which will store
	    * the updated group mapping configuration for the IDP.
	    */
	   public synchronized void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException,
	                                                                               ServletException
	   {
		   LOGGER.debug("SAML Group Mapping Servlet doPost called");
		   message = "";
		   errorMessage = new ArrayList<String>();
		   UserProfile user = userManager.getRemoteUser();
		   // Same admin check as doGet; the return ensures nothing is read or saved for
		   // unauthorised users.
		   if (user == null || !userManager.isAdmin(user.getUserKey()))
		   {
		       response.sendRedirect(loginUriProvider.getLoginUriForRole(getUri(request),
		               UserRole.ADMIN).toASCIIString());
		       return;
		    }
		   else
		   {
			   // Boolean.parseBoolean yields false for a missing or non-"true" value, so an absent
			   // parameter counts as no IdP change.
			   gmIdpChanged=Boolean.parseBoolean(request.getParameter("gmIdpChanged"));
			   Boolean roleMappingSubmitted=BooleanUtils.toBoolean(request.getParameter("roleMappingSubmitted"));
			   LOGGER.debug("roleMappingSubmitted Submitted."+roleMappingSubmitted);
			   // A mapping submission takes priority; an IdP switch alone only changes which IdP
			   // is displayed, and with neither flag the idpID from the previous request is
			   // reused.
			   if(BooleanUtils.toBoolean(roleMappingSubmitted)){
			  
			   String roleAttribute=request.getParameter("roleAttribute");
			   Boolean createUsersIfRoleMapped =Boolean.parseBoolean(request.getParameter("createUsersIfRoleMapped"));
			   Boolean keepExistingUserRoles =Boolean.parseBoolean(request.getParameter("keepExistingUserRoles"));
			   Boolean restrictUserCreation =Boolean.parseBoolean(request.getParameter("restrictUserCreation"));
			   String[] defaultGroups=request.getParameterValues("defaultGroups");
			   String[] onTheFlyDoNotRemoveGroups = request.getParameterValues("onTheFlyDoNotRemoveGroups");
			   String enableDefaultGroupsFor = request.getParameter("enableDefaultGroupsFor");
			   Boolean onTheFlyGroupCreation =Boolean.parseBoolean(request.getParameter("onTheFlyGroupCreation"));
			   Boolean onTheFlyAssignNewGroupsOnly =Boolean.parseBoolean(request.getParameter("onTheFlyAssignNewGroupsOnly"));
			   Boolean createNewGroups =Boolean.parseBoolean(request.getParameter("createNewGroups"));
			   HashMap<String, String> roleMapping = new HashMap<String, String>();
			   List<String> defaultGroupList = new ArrayList<String>();
			   // A missing or non-numeric count makes parseInt throw NumberFormatException before
			   // anything is saved.
			   Integer totalNumberOfRoles =Integer.parseInt(request.getParameter("totalNumberOfRoles"));
			   // Rows are numbered from 0 as userGroupKey_i / userGroupValue_i. The key is a group
			   // and the value what it maps to. Empty rows and the placeholder key are skipped,
			   // and keys are trimmed before the duplicate check, so the first row wins. Example:
			   // keys "dev", " dev " and "select-group-to-map" yield only dev.
			   for(int i=0; i<totalNumberOfRoles; i++)
			   {
			       String key = request.getParameter("userGroupKey_"+i);
			       String value = request.getParameter("userGroupValue_"+i);
			       if(StringUtils.isNotEmpty(key) && StringUtils.isNotEmpty(value) &&
			    		   !StringUtils.equalsIgnoreCase("select-group-to-map", key) && !BooleanUtils.toBoolean(roleMapping.containsKey(key.trim()))) {
			           roleMapping.put(key.trim(), value.trim());
			       }
			   }			   
			   // Default groups arrive as one comma-joined string in the first value;
			   // StringUtils.split drops empty tokens, so "a,,b" becomes [a, b].
			   if(defaultGroups != null){
				   LOGGER.debug("multiple default groups -"+defaultGroups.toString());
				   defaultGroupList = Arrays.asList(StringUtils.split(defaultGroups[0], ","));
				   defaultGroupList.removeAll(Arrays.asList(new String[]{null, ""}));
			   }
	    	  
			  List<String> onTheFlyDoNotRemoveGroupsList = new ArrayList<String>();
			   // Parsed the same way as the default groups: one comma-separated string in the
			   // first value.
			   if(onTheFlyDoNotRemoveGroups!=null)
			   {
				   onTheFlyDoNotRemoveGroupsList= Arrays.asList(StringUtils.split(onTheFlyDoNotRemoveGroups[0], ","));
				   onTheFlyDoNotRemoveGroupsList.removeAll(Arrays.asList(new String[]{null, ""}));
			   }
			   // The mapping is stored for the IdP the form was posted for; with none, under the
			   // default IdP id.
			   idpID=request.getParameter("idpID");
			   if(StringUtils.isBlank(idpID))
					   idpID="lanvirio.saml.defaultIDP";
			   // validateGroupMappingDetails returns true when there is an error, so saving
			   // happens only when at least one default group was given.
			   Boolean error = validateGroupMappingDetails(defaultGroupList);
			   if(!error)
			   {
			       // Stores every submitted option for idpID in one call; on validation failure
			       // nothing is stored, and the form is rebuilt from the saved config.
			       MoPluginHandler.saveRoleMapping(idpID,roleAttribute, createUsersIfRoleMapped,
			                                      keepExistingUserRoles, roleMapping,defaultGroupList,restrictUserCreation,enableDefaultGroupsFor,onTheFlyGroupCreation,onTheFlyDoNotRemoveGroupsList,onTheFlyAssignNewGroupsOnly,createNewGroups);
			       message = "SAML Settings Updated.";
			     }
			   }
			   else if(BooleanUtils.toBoolean(gmIdpChanged))
			   {
				   // Switches the page to the chosen IdP without saving anything.
				   idpID=request.getParameter("idpID");
			   }
			   // Rebuilt from the stored config, so after a save the page shows what was persisted
			   // rather than the raw form values.
			   HashMap<String, Object> context = initializeSAMLConfig();
			   // Replaces the blank defaults from initializeSAMLConfig; a success message takes
			   // priority, otherwise any validation errors are shown.
			   if(StringUtils.isNotBlank(message)) {
			            context.put("message", message);
			   } else if(!errorMessage.isEmpty()) {
			          context.put("errorMessage", errorMessage);
			   }
			   response.setContentType("text/html;charset=utf-8");
			   renderer.render(GROUP_MAPPING_VM_PATH, context, response.getWriter());
			   return;
	       }			
	    }
	   
	    
	   /**
	    * Adds a message to errorMessage as a side effect, which doPost then puts into the page
	    * context.
	    */
	   private Boolean validateGroupMappingDetails(List<String> defaultGroupList)
	    {
	        Boolean error = Boolean.FALSE;
	        if(defaultGroupList == null || defaultGroupList.size() == 0) {
	            error=Boolean.TRUE;
	            errorMessage.add("Default Group cannot be left blank.");
	       }
	       return error;
	    }
	    
	     
	    /**
	     * Builds the template context from the global settings when no IdP is configured;
	     * idpConfig must already be null so getExistingGroups uses the same source.
	     */
	    private HashMap<String, Object> initializeNewForm()
	    {
	    	
	    	HashMap<String, Object> context = new HashMap<String, Object>();
	        context.put("isLicenseDefined", settings.isLicenseDefine());
	        context.put("useDomainMapping", settings.getUseDomainMapping());
	        context.put("isDefaultLoginDisabled", settings.getDefaultLoginDisabled());
	        context.put("idpListSize", settings.getIdPList().size());
	        context.put("isCertificateExpired",settings.getIsCertificateExpired());
	        // Blank defaults so the template always finds these keys.
	        context.put("message", "");
	        context.put("errorMessage", "");
	        context.put("expireOn", settings.getSPCertExpireOn());
	        context.put("contextpath", settings.getBaseUrl());
	        context.put("idpMap",settings.getIdpMap());
	        context.put("roleAttribute",settings.getRoleAttribute());
	        context.put("createUsersIfRoleMapped",settings.getCreateUsersIfRoleMapped());
	        context.put("keepExistingUserRoles",settings.getKeepExistingUserRoles());
	        context.put("updateUserOnlyIfRoleMapped",settings.getUpdateUserOnlyIfRoleMapped());
	        context.put("restrictUserCreation",settings.getRestrictUserCreation());
	        // Copied into a TreeMap so the template lists mappings sorted by group name.
	        context.put("roleMapping",new TreeMap<String, String>(settings.getRoleMapping()));
	        List<String> defaultGroupsList = (List<String>) settings.getDefaultGroups();
	        context.put("defaultGroupsList",defaultGroupsList);
	        List<String> onTheFlyDoNotRemoveGroupsList = (List<String>) settings.getOnTheFlyDoNotRemoveGroups();
	        context.put("onTheFlyDoNotRemoveGroupsList",onTheFlyDoNotRemoveGroupsList);
	        ArrayList<String> existingGroup=getExistingGroups();
	        context.put("existingGroups",existingGroup);
	        context.put("enableDefaultGroupsFor",settings.getEnableDefaultGroupsFor());
	        context.put("onTheFlyGroupCreation",settings.getOnTheFlyGroupMapping());
	        context.put("groupRegexPattern",settings.getGroupRegexPattern());
	        context.put("onTheFlyAssignNewGroupsOnly",settings.getOnTheFlyAssignNewGroupsOnly());
	        context.put("createNewGroups",settings.getCreateNewGroups());
	        return context;
	    }

	    /**
	     * Loads idpConfig for the current idpID before filling the context; the order matters
	     * because getExistingGroups, called below, reads that field.
	     */
	    private HashMap<String, Object> initializeSAMLConfig()
	    {
	    	HashMap<String, Object> context = new HashMap<String, Object>();
	        idpConfig = MoPluginHandler.constructIdpConfigObject(idpID);
	        context.put("isLicenseDefined", settings.isLicenseDefine());
	        context.put("useDomainMapping", settings.getUseDomainMapping());
	        context.put("isDefaultLoginDisabled", settings.getDefaultLoginDisabled());
	        context.put("idpListSize", settings.getIdPList().size());
	        context.put("isCertificateExpired",settings.getIsCertificateExpired());
	        context.put("message", "");
	        context.put("errorMessage", "");
	        context.put("expireOn", settings.getSPCertExpireOn());
	        context.put("contextpath", settings.getBaseUrl());
	        context.put("idpList", settings.getIdPList());
	        context.put("idpMap",settings.getIdpMap());
	        context.put("idpID",idpConfig.getId());
	        context.put("idpName",idpConfig.getIdpName());
	        context.put("roleAttribute",idpConfig.getRoleAttribute());
	        context.put("defaultGroups",idpConfig.getDefaultGroups());
	        context.put("createUsersIfRoleMapped",idpConfig.getCreateUsersIfRoleMapped());
	        context.put("keepExistingUserRoles",idpConfig.getKeepExistingUserRoles());
	        context.put("restrictUserCreation",idpConfig.getRestrictUserCreation());
	        // TreeMap gives the template the mappings in key order.
	        context.put("roleMapping",new TreeMap<String, String>(idpConfig.getRoleMapping()));
	        List<String> defaultGroupsList = idpConfig.getDefaultGroups();
	        context.put("defaultGroupsList",defaultGroupsList);
	        ArrayList<String> existingGroup=getExistingGroups();
	        context.put("existingGroups",existingGroup);
	        context.put("enableDefaultGroupsFor",idpConfig.getEnableDefaultGroupsFor());
	        context.put("onTheFlyGroupCreation",idpConfig.getOnTheFlyGroupMapping());
	        List<String> onTheFlyDoNotRemoveGroupsList = idpConfig.getOnTheFlyDoNotRemoveGroups();
	        context.put("onTheFlyDoNotRemoveGroupsList",onTheFlyDoNotRemoveGroupsList);
	        context.put("onTheFlyAssignNewGroupsOnly",idpConfig.getOnTheFlyAssignNewGroupsOnly());
	        context.put("createNewGroups",idpConfig.getCreateNewGroups());
	        return context;
	    }
	    
	    /**
	     * Lists the groups the user service returns for a page starting at 0 with a limit of 50,
	     * trimmed. It then adds any default or mapped group not already present, so saved choices
	     * stay selectable even outside that page. Example: service returns [b, a], default groups
	     * [c], mapping key a, result [a, b, c].
	     */
	    public ArrayList<String> getExistingGroups() {

	        PageRequest pageRequest = new PageRequestImpl(0, 50);
	        Page<String> groupObjects = userService.findGroups(pageRequest);
	        existingGroups = new ArrayList<String>();

	        for (String item: groupObjects.getValues()) {
	            existingGroups.add(item.trim());
	        }
	 
	        // Uses the loaded IdP config when present, otherwise the global settings, matching
	        // whichever context builder called this method.
	        if (idpConfig != null) {
	        	List<String> defaultGroups = idpConfig.getDefaultGroups();
	        	if(defaultGroups != null && defaultGroups.size() > 0) {
	        		for(String group : defaultGroups) {
	        			if(!existingGroups.contains(group.trim()))
	        				existingGroups.add(group.trim());
	        		}
	        	}
	        	if(idpConfig.getRoleMapping() != null) {
	        		for(String group : idpConfig.getRoleMapping().keySet()) {
	        			if(!existingGroups.contains(group.trim()))
	        				existingGroups.add(group.trim());
	        		}
	        	}
	        } else {
	        	List<String> defaultGroups = (List<String>) settings.getDefaultGroups();
	        	if(defaultGroups != null && defaultGroups.size() > 0) {
	        		for(String group : defaultGroups) {
	        			if(!existingGroups.contains(group.trim()))
	        				existingGroups.add(group.trim());
	        		}
	        	}
	        	if(settings.getRoleMapping() != null) {
	        		for(String group : settings.getRoleMapping().keySet()) {
	        			if(!existingGroups.contains(group.trim()))
	        				existingGroups.add(group.trim());
	        		}
	        	}
	        }
	        
	        // Sorted in natural String order, so uppercase names come before lowercase ones.
	        Collections.sort(existingGroups);
	        return existingGroups;
	    }
	    
	    /**
	     * Rebuilds the full requested URL including the query string so the login page can send
	     * the admin back to exactly this page.
	     */
	    private URI getUri(HttpServletRequest request)
	    {
	        StringBuffer builder = request.getRequestURL();
	        if(request.getQueryString() != null)
	        {
	            builder.append("?");
	            builder.append(request.getQueryString());
	        }
	        return URI.create(builder.toString());
	    }

	    // Setters and Getters

	    public UserService getUserService()
	    {
	        return userService;
	    }

	    public void setUserService(UserService userService)
	    {
	        this.userService = userService;
	    }

	    public  MoSAMLSettings getSettings()
	    {
	        return settings;
	    }

	    public void setSettings(MoSAMLSettings settings)
	    {
	        this.settings = settings;
	    }

	    public String getMessage()
	    {
	        return message;
	    }

	    public void setMessage(String message)
	    {
	        this.message = message;
	    }

	    public MoPluginHandler getMoPluginHandler() {
	        return moPluginHandler;
	    }

	    public void setMoPluginHandler(MoPluginHandler moPluginHandler)
	    {
	        this.moPluginHandler = moPluginHandler;
	    }

	    public ArrayList getErrorMessage()
	    {
	        return errorMessage;
	    }

	    public void setErrorMessage(ArrayList errorMessage)
	    {
	        this.errorMessage = errorMessage;
	    }

	    public UserManager getUserManager()
	    {
	        return userManager;
	    }

	    public TemplateRenderer getRenderer()
	    {
	        return renderer;
	    }

	    public LoginUriProvider getLoginUriProvider()
	    {
	        return loginUriProvider;
	    }

	    public void setExistingGroups(ArrayList existingGroups) {
	        this.existingGroups = existingGroups;
	    }

	    /**
	     * Refreshes the cached field from settings on each call, so a value given to setIdpMap is
	     * replaced by the next get.
	     */
	    public HashMap<String, String> getIdpMap() {
	        idpMap = settings.getIdpMap();
	        return idpMap;
	    }

	    public void setIdpMap(HashMap<String, String> idpMap) {
	        this.idpMap = idpMap;
	    }
	}
