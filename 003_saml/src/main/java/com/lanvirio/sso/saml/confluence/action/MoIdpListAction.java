/*
 * Backs the identity provider (IdP) list page, turning stored SAML settings and the request's
 * status and operation parameters into page messages and display flags. execute issues a fresh
 * XSRF token and checks the license first. It then hands any single-provider SSO URL to the plugin
 * handler, stores the SP certificate expiry and maps the status values to messages. Every normal
 * and exception path ends in initializeIdpListConfig, which reloads the IdP map and sets the popup
 * and intro flags. Getters such as getIdpList and getEnableSsoForIdpMap re-read settings on each
 * call, so the page sees the current stored state.
 */
package com.lanvirio.sso.saml.confluence.action;

import com.atlassian.annotations.security.XsrfProtectionExcluded;
import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.json.jsonorg.JSONObject;
import com.atlassian.xwork.HttpMethod;
import com.atlassian.xwork.PermittedMethods;
import com.atlassian.xwork.SimpleXsrfTokenGenerator;
import com.atlassian.xwork.XsrfTokenGenerator;
import com.lanvirio.sso.saml.MoPluginException;
import com.lanvirio.sso.saml.confluence.MoConstants;
import com.lanvirio.sso.saml.confluence.MoPluginHandler;
import com.lanvirio.sso.saml.confluence.MoSAMLSettings;
import com.lanvirio.sso.saml.confluence.MoSAMLUserManager;
import com.lanvirio.sso.saml.utils.MoSAMLUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.struts2.interceptor.parameter.StrutsParameter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class MoIdpListAction extends ConfluenceActionSupport {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(MoIdpListAction.class);

	/**
	 * Mirrors the stored IdP ID list; getIdpList refreshes it from settings on every read.
	 */
	private ArrayList<String> idpList;
	private HashMap<String, String> idpMap;
	private Boolean listIdpSubmitted;
	private ArrayList<Boolean> enableSsoForIdp;
	private HashMap<String, Boolean> enableSsoForIdpMap;
	/**
	 * Set only after a successful save while two or more IdPs exist; otherwise it stays null.
	 */
	private Boolean showAcsUrlMessage;
	private Boolean showIntroPage;
	private Boolean showMultipleIDPpopUp;
	private Boolean showSingleIDPpopUp;
	private String secondIdpName;
	/**
	 * Replaced with a newly generated token at the start of every execute, so the page always
	 * renders the latest one.
	 */
	private String atl_token;
    
	private MoSAMLSettings settings;
	private MoSAMLUserManager moSAMLUserManager;
	private MoPluginHandler moPluginHandler;
	private Collection<String> successMessages;
	private Collection<String> errorMessages;


	@Autowired
	public MoIdpListAction(MoSAMLSettings settings, MoSAMLUserManager samlUserManager, MoPluginHandler moPluginHandler) {
		this.settings = settings;
		this.moSAMLUserManager = samlUserManager;
		this.moPluginHandler = moPluginHandler;
		
	}
	
	private Boolean doValidate() {
		return true;
	}

	@SuppressWarnings("Duplicates")
	@XsrfProtectionExcluded
	@PermittedMethods({HttpMethod.GET, HttpMethod.POST})
	public String execute() throws Exception {
		LOGGER.debug("doExecute: MoIdpListAction doExecute Called");
		// The token is generated before the license check, so even the invalid-license result
		// pages receive it.
		XsrfTokenGenerator tokenGenerator = new SimpleXsrfTokenGenerator();
		atl_token = tokenGenerator.generateToken(getCurrentRequest());
		
		// With no valid license the action returns before any IdP data is read: "invalid" on Data
		// Center, "invalidServer" otherwise.
		if (!settings.isLicenseValid()) {
			LOGGER.error("No valid license found");
			if(settings.getIsDataCenter()) {
				return "invalid";
			}
			return "invalidServer";
		}

		try {
			HttpServletRequest request = getCurrentRequest();

			// These values are read before the handler call below; initializeIdpListConfig reloads
			// the map afterwards so the view includes any IdP that call adds.
			idpMap = settings.getIdpMap();
			idpList = settings.getIdPList();
					
			String status = request.getParameter("status");
			String operation = request.getParameter("operation");

			// A non-blank SSO service URL is passed to replaceOldSettingsWithNew under a freshly
			// generated random UUID and the fixed name "IDP".
			if (StringUtils.isNotBlank(settings.getSsoServiceUrl())) {
				String idpID = UUID.randomUUID().toString();
				String idpName = "IDP";
				moPluginHandler.replaceOldSettingsWithNew(idpID, idpName);
			}
			
			if (settings.getIdPList().isEmpty()) {
			}
			// The "Valid To" entry of the parsed SP certificate is written back to settings on
			// every request.
			String validTo =  (String) this.getCertificateInfo().get("Valid To");
			settings.setSPCertExpireOn(validTo);
			Boolean error = doValidate();

			// The delete operation is checked first, so its status is never read as a save status.
			// Only success, empty and missing produce a message; any other status adds nothing.
			if (StringUtils.isNotBlank(operation) && operation.equals("delete")) {
			    if (StringUtils.isNotBlank(status)) {
					if (status.equals("success")) {
						addActionMessage("IDP Deleted Successfully", "success", true,null);
					}else if (status.equals("empty")) {
						addActionError("IDP ID received was empty");
					}else if (status.equals("missing")) {
						addActionError("IDP does not exist");
					}
				}
			}else if (StringUtils.isNotBlank(status) && !BooleanUtils.toBoolean(error)) {
				if (status.equals("success")) {
					addActionMessage(getText("samlsso.success.config"), "success", true , null);
					if(settings.getIdPList().size() >= 2)
							showAcsUrlMessage = Boolean.TRUE;
				}else if (status.equals("duplicate")) {
					addActionError("IDP already exists. IDP Names must be unique.");
				}
			}

			// The view flags are computed here and in both catch blocks, so the page gets them on
			// every path that reaches the try.
			initializeIdpListConfig();
			return "success";
		} catch (MoPluginException e) {
			LOGGER.error("An plugin exception occurred while initializing IDP List",e);
			addActionError(e.getMessage());
			initializeIdpListConfig();
			return "input";
		} catch (Exception e) {
			addActionError("An error occurred while saving your details. Please check logs for more info.");
			LOGGER.error("An error occurred while saving Idp config details ",e);
			initializeIdpListConfig();
			return "input";
		}
	}

	/**
	 * True when there are more IdPs than domains; for example, 3 IdPs and 2 domains gives TRUE,
	 * and 2 and 2 gives FALSE.
	 */
	private Boolean checkIfDomainIsBlank() {
		return settings.getIdPList().size() > settings.getDomains().size() ? Boolean.TRUE : Boolean.FALSE;
	}

	/**
	 * Recomputes the page flags from settings. The single-IdP popup needs the first-time-first
	 * flag, its popup setting and exactly one IdP. The multiple popup needs the second-IdP flags
	 * and exactly two IdPs. With 3 IdPs, both popups are false.
	 */
	private void initializeIdpListConfig() {
		idpMap = settings.getIdpMap();
		enableSsoForIdpMap = getEnableSsoForIdpMap();
		showIntroPage = settings.getShowIntroPage();
		// The intro page flag is cleared in settings right after it is read, so the intro shows
		// only on the first load that sees it set.
		if (showIntroPage) {
			settings.setShowIntroPage(Boolean.FALSE);
		}
		
		LOGGER.debug("FirstTimeFirstIDP :" + settings.getFirstTimeFirstIDP() + ", ShowSingleIDPRedirection : " + settings.getShowSingleIDPRedirectionPopup() );
		LOGGER.debug("FirstTimeSecondIDP :" + settings.getFirstTimeSecondIDP() + ", ShowMultipleIDPRedirection : " + settings.getShowMultipleIDPRedirectionPopup());
		if (settings.getFirstTimeFirstIDP() && settings.getShowSingleIDPRedirectionPopup() && settings.getIdPList().size() == 1) {
            LOGGER.debug("first time First IDP");
            showSingleIDPpopUp = true;
            showMultipleIDPpopUp = false;
        }else if (settings.getFirstTimeSecondIDP() && settings.getShowMultipleIDPRedirectionPopup() && settings.getIdPList().size() == 2) {
            LOGGER.debug("first time Second IDP");
            showMultipleIDPpopUp = true;
            showSingleIDPpopUp = false;
        }else {
            showSingleIDPpopUp = false;
            showMultipleIDPpopUp = false;
        }
	}


	public MoSAMLSettings getSettings() {
		return settings;
	}

	@StrutsParameter
	public void setSettings(MoSAMLSettings settings) {
		this.settings = settings;
	}

	@StrutsParameter
	public HashMap<String, String> getIdpMap() {
		return idpMap;
	}

	@StrutsParameter
	public void setIdpMap(HashMap<String, String> idpMap) {
		this.idpMap = idpMap;
	}

	/**
	 * Reads the list from settings on each call and caches it in the field, so callers never see a
	 * stale list.
	 */
	@StrutsParameter
	public ArrayList<String> getIdpList() {
		idpList = this.settings.getIdPList();
		this.idpList = idpList;
		return idpList;
	}

	@StrutsParameter
	public void setIdpList(ArrayList<String> idpList) {
		idpList = this.settings.getIdPList();
		this.idpList = idpList;
	}

	@StrutsParameter
	public Boolean getShowAcsUrlMessage() {
		return showAcsUrlMessage;
	}

	@StrutsParameter
	public void setShowAcsUrlMessage(Boolean showAcsUrlMessage) {
		this.showAcsUrlMessage = showAcsUrlMessage;
	}

	@StrutsParameter
	public Boolean getListIdpSubmitted() {
		return listIdpSubmitted;
	}

	@StrutsParameter
	public  void setListIdpSubmitted(Boolean listIdpSubmitted) {
		this.listIdpSubmitted = listIdpSubmitted;
	}

	@StrutsParameter
	public ArrayList<Boolean> getEnableSsoForIdp() {
		return enableSsoForIdp;
	}

	@StrutsParameter
	public void setEnableSsoForIdp(ArrayList<Boolean> enableSsoForIdp) {
		this.enableSsoForIdp = enableSsoForIdp;
	}

	/**
	 * Builds a new map on each call from every IdP's stored config. A config without the
	 * enable-SSO key maps to true.
	 */
	@StrutsParameter
	public HashMap<String, Boolean> getEnableSsoForIdpMap() {
		ArrayList<String> idpList = getIdpList();
		HashMap<String, Boolean> enableSsoForIdpMap = new HashMap<String, Boolean>();
		for (String idpID: idpList) {
			JSONObject idpConfigObj = settings.getIdpConfig(idpID);
			enableSsoForIdpMap.put(idpID, idpConfigObj.optBoolean(MoConstants.MoPluginConstants.ENABLE_SSO_FOR_IDP.getKey(), Boolean.TRUE));
		}
		return enableSsoForIdpMap;
	}

	@StrutsParameter
	public void setEnableSsoForIdpMap(HashMap<String, Boolean> enableSsoForIdpMap) {
		this.enableSsoForIdpMap = enableSsoForIdpMap;
	}

	@StrutsParameter
	public Boolean getShowIntroPage() { return showIntroPage; }

	@StrutsParameter
	public void setShowIntroPage(Boolean showIntroPage) { this.showIntroPage = showIntroPage; }

	/**
	 * Parses the public SP certificate on each call; execute reads its "Valid To" entry.
	 */
	@StrutsParameter
	public Map<String,String> getCertificateInfo() {
		return MoSAMLUtils.getCertificateInfo(settings.getPublicSPCertificate());
	}

	@StrutsParameter
	public Boolean getShowMultipleIDPpopUp() {
		return showMultipleIDPpopUp;
	}

	@StrutsParameter
	public void setShowMultipleIDPpopUp(Boolean showMultipleIDPpopUp) {
		this.showMultipleIDPpopUp = showMultipleIDPpopUp;
	}

	@StrutsParameter
	public Boolean getShowSingleIDPpopUp() {
		return showSingleIDPpopUp;
	}

	@StrutsParameter
	public void setShowSingleIDPpopUp(Boolean showSingleIDPpopUp) {
		this.showSingleIDPpopUp = showSingleIDPpopUp;
	}

	@StrutsParameter
	public String getSecondIdpName() {
		return secondIdpName;
	}

	@StrutsParameter
	public void setSecondIdpName(String secondIdpName) {
		this.secondIdpName = secondIdpName;
	}

	@StrutsParameter
	public void setMoPluginHandler(MoPluginHandler moPluginHandler) {
		this.moPluginHandler = moPluginHandler;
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
	public String getAtl_token() {
		return atl_token;
	}

	@StrutsParameter
	public void setAtl_token(String atl_token) {
		this.atl_token = atl_token;
	}

	/**
	 * Returns HTML-encoded copies of the action messages in a new list, leaving the originals
	 * unchanged.
	 */
	@StrutsParameter
	public Collection<String> getSuccessMessages(){
		Collection<String> successMessages = getActionMessages();
		Collection<String> encodedSuccessMessages = new ArrayList<>();
		for (String message : successMessages) {
			encodedSuccessMessages.add(MoSAMLUtils.htmlEncode(message));
		}
		return encodedSuccessMessages;
	}

	/**
	 * Same encoding as getSuccessMessages, applied to the action errors.
	 */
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
