/*
 * Handles the service provider configuration page. execute checks the license and the XSRF token.
 * Then, depending on which submit flag the form posted, it saves the signing and encryption
 * choices or a validated base URL and entity ID through static MoPluginHandler calls. After that
 * it reloads the custom attribute rows, the certificate details and the form fields from
 * MoSAMLSettings, so a successful render shows stored values rather than posted ones. doValidate
 * is called from execute and may reload the fields itself, and the message getters HTML-encode
 * action messages before the page displays them.
 */
package com.lanvirio.sso.saml.confluence.action;

import com.atlassian.annotations.security.XsrfProtectionExcluded;
import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.json.jsonorg.JSONArray;
import com.atlassian.json.jsonorg.JSONObject;
import com.atlassian.plugin.PluginException;
import com.atlassian.xwork.HttpMethod;
import com.atlassian.xwork.PermittedMethods;
import com.atlassian.xwork.SimpleXsrfTokenGenerator;
import com.atlassian.xwork.XsrfTokenGenerator;
import com.lanvirio.sso.saml.confluence.MoPluginHandler;
import com.lanvirio.sso.saml.confluence.MoSAMLSettings;
import com.lanvirio.sso.saml.confluence.MoSAMLUserManager;
import com.lanvirio.sso.saml.confluence.servlet.DownloadIdpGuidesServlet;
import com.lanvirio.sso.saml.utils.MoSAMLUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.struts2.interceptor.parameter.StrutsParameter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class MoSPConfigurationAction extends ConfluenceActionSupport {
	private static final long serialVersionUID = 1L;
	private static final Logger LOGGER = LoggerFactory.getLogger(MoSPConfigurationAction.class);
	private String spBaseUrl;
	private String spEntityId;
	/**
	 * Raw list written by both setIdpGuides and getIdpGuides; the getter replaces it on every call
	 * with the sorted built-in names.
	 */
	private ArrayList idpGuides;
	private String customOrganizationName;
	private String customOrganizationDisplayName;
	private String customOrganizationUrl;
	private String technicalContactName;
	private String technicalContactEmail;
	private String supportContactName;
	private String supportContactEmail;
	private Boolean signing;
	private Boolean encryption;
	/**
	 * Bound from the form; true means the base URL and entity ID form was posted, which gates both
	 * doValidate and the configuration save in execute.
	 */
	private Boolean submitted;
	/**
	 * True when the certificate form was posted; together with a valid token it triggers
	 * saveSPCertificates with the current signing and encryption values.
	 */
	private Boolean certificatesSubmitted;
	/**
	 * Rows of exactly three strings copied from the stored JSON arrays, rebuilt each time execute
	 * reaches the attribute loop.
	 */
	private List<List<String>> customAttributes;
	private List<String> nameFormats;
	private Boolean isJCEInstalled;
	/**
	 * Filled by execute from the stored public certificate, but getCertificateInfo computes its
	 * own map and does not read this field.
	 */
	private Map<String, String> certificateInfo;
	/**
	 * Holds the posted XSRF token when execute starts and is then replaced by a newly generated
	 * one for the rendered form.
	 */
	private String atl_token;
	private MoSAMLSettings settings;
	private MoSAMLUserManager moSAMLUserManager;
	private MoPluginHandler moPluginHandler;
	/**
	 * The message getters build their results from the action's own message and error lists, not
	 * from these two fields.
	 */
	private Collection<String> successMessages;
	private Collection<String> errorMessages;

	/*
	 * constructor to autowired setting data
	 */
	@Autowired
	public MoSPConfigurationAction(MoSAMLSettings settings, MoSAMLUserManager samlUserManager,
			MoPluginHandler moPluginHandler) {
		this.settings = settings;
		this.moSAMLUserManager = samlUserManager;
		this.moPluginHandler = moPluginHandler;
	}

	/*
	 * this function is used to validate the Sp Base URL and initialize service
	 * provider config
	 */

	public Boolean doValidate() {
		LOGGER.info("SP Configuration Action doValidate called.");
		// With no submitted form there is nothing to check, and false means no error.
		if (!BooleanUtils.toBoolean(submitted)) {
			return false;
		}
		Boolean error = false;
		if (StringUtils.isNotBlank(spBaseUrl)) {
			LOGGER.info("Validating SP Base URL");
			try {
				// Only the constructor's MalformedURLException matters here and the URL object is
				// discarded; a bare host name with no protocol part, for instance, fails.
				new URL(spBaseUrl);
			} catch (MalformedURLException e) {
				LOGGER.error(e.getMessage());
				addActionError(getText("samlsso.error.config.spbase.malformed"));
				error = true;
			}
		}
		// Reloads the fields from stored settings when this check or any earlier step added an
		// error, but the returned flag reflects only the URL check.
		if (super.hasActionErrors() || error) {
			initializeSAMLConfig();
		}
		return error;
	}

	/*
	 * this function initialize the sp config and certificates
	 */
	@XsrfProtectionExcluded
	@PermittedMethods({ HttpMethod.GET, HttpMethod.POST })
	public String execute() throws Exception {
		try {
			LOGGER.info("SP Configuration Action doExecute called.");

			// The posted token is checked before a new one is generated into atl_token, so
			// validation uses what the browser sent and the re-rendered form carries the new
			// value.
			XsrfTokenGenerator tokenGenerator = new SimpleXsrfTokenGenerator();
			boolean validToken = tokenGenerator.validateToken(getCurrentRequest(), this.atl_token);
			this.atl_token = tokenGenerator.generateToken(getCurrentRequest());
			// An invalid license ends the request with the "invalid" result before any save or
			// field loading.
			if (!this.settings.isLicenseValid()) {
				LOGGER.error("No valid license found.");
				return "invalid";
			}
			// A failed token check only records an error; both save blocks below also require
			// validToken, so they are skipped and the page still renders with stored values.
			if ((BooleanUtils.toBoolean(certificatesSubmitted) || BooleanUtils.toBoolean(submitted)) && !validToken) {
				LOGGER.error("Invalid or missing XSRF token on SP configuration submission.");
				addActionError("Your request could not be verified. Please reload the page and try again.");
			}
			// Certificate and configuration submissions are handled independently, so a request
			// carrying both flags runs both saves, certificates first.
			if (BooleanUtils.toBoolean(certificatesSubmitted) && validToken) {
				LOGGER.info("Metadata certificate submitted");
				MoPluginHandler.saveSPCertificates(signing, encryption);
				addActionMessage(getText("samlsso.success.config"), "success", true, null);
			}
			if (BooleanUtils.toBoolean(submitted) && validToken) {
				LOGGER.info("SP Configuration submitted");
				Boolean error = doValidate();
				// doValidate returns true only for a malformed base URL; in that case the save and
				// the success message are skipped.
				if (!BooleanUtils.toBoolean(error)) {
					MoPluginHandler.saveSPConfiguration(spBaseUrl, spEntityId);
					addActionMessage(getText("samlsso.success.config"), "success", true, null);

				}
			}
			// Stored attributes are keyed "0", "1" and so on, up to length minus one; three
			// entries, for example, produce three rows read from keys 0, 1 and 2. A missing key or
			// an array with fewer than three elements throws, and the generic catch below then
			// returns "input".
			JSONObject customAttributesObject = this.settings.getCustomAttributes();
			List<List<String>> customAttributes = new ArrayList<List<String>>();
			for (int i = 0; i < customAttributesObject.length(); i++) {
				JSONArray attribute = customAttributesObject.getJSONArray(Integer.toString(i));
				List<String> listAttribute = new ArrayList<String>();
				listAttribute.add(attribute.getString(0));
				listAttribute.add(attribute.getString(1));
				listAttribute.add(attribute.getString(2));
				customAttributes.add(listAttribute);
			}
			this.customAttributes = customAttributes;
			// This map feeds only the debug log; a null result just skips logging.
			certificateInfo = MoSAMLUtils.getCertificateInfo(this.settings.getPublicSPCertificate());
			if (certificateInfo != null) {
				LOGGER.debug("Certificate Info: " + certificateInfo.toString());
			}
			// Overwrites the posted form fields with stored settings, so after a save the page
			// shows what was persisted.
			initializeSAMLConfig();

			return "success";
		} catch (PluginException e) {
			LOGGER.error("An plugin exception occurred while initializing service provider configuration", e);
			addActionError(e.getMessage());
			return "input";
		} catch (Exception e) {
			LOGGER.error("An error occurred while initializing service provider configuration", e);
			addActionError("An error occured while saving your details. Please check logs for more info.");
			return "input";
		}
	}

	/*
	 * this function initialize the sp config
	 */

	private void initializeSAMLConfig() {
		// Copies stored values over every displayed field, including spBaseUrl and spEntityId, and
		// recomputes the name formats and the JCE flag, so posted values in these fields are gone
		// after this call.
		spBaseUrl = this.settings.getSpBaseUrl();
		spEntityId = this.settings.getSpEntityId();
		signing = this.settings.getSigning();
		encryption = this.settings.getEncryption();
		customOrganizationName = this.settings.getOrganizationName();
		customOrganizationDisplayName = this.settings.getOrganizationDisplayName();
		customOrganizationUrl = this.settings.getOrganizationUrl();
		technicalContactName = this.settings.getTechnicalContactName();
		technicalContactEmail = this.settings.getTechnicalContactEmail();
		supportContactName = this.settings.getSupportContactName();
		supportContactEmail = this.settings.getSupportContactEmail();
		nameFormats = getNameFormats();
		isJCEInstalled = isJCEEnable();
	}

	/*
	 * to validate the JCE is enable: the unlimited strength jurisdiction policy
	 * files are considered installed when the maximum allowed key length is
	 * unrestricted
	 */

	public boolean isJCEEnable() {
		try {
			// Any finite limit returns false and is logged, querying the limit a second time just
			// for the debug line; an unknown algorithm also returns false rather than propagating.
			if (Cipher.getMaxAllowedKeyLength("SHA256") != Integer.MAX_VALUE) {
				LOGGER.debug("Cipher.getMaxAllowedKeyLength =  " + Cipher.getMaxAllowedKeyLength("SHA256"));
				LOGGER.error("JCE unlimited strength jurisdiction policy files are not installed");
				return false;
			} else {
				return true;
			}
		} catch (NoSuchAlgorithmException e) {
			LOGGER.error("No Such Algorithm Found" + e.getMessage());
			return false;
		}
	}

	@Override
	protected List getPermissionTypes() {
		// Adds the administer permission to whatever the parent already requires, so the action
		// needs all of them.
		List requiredPermissions = super.getPermissionTypes();
		requiredPermissions.add("ADMINISTRATECONFLUENCE");
		return requiredPermissions;
	}

	public MoSAMLSettings getSettings() {
		return settings;
	}

	@StrutsParameter
	public void setSettings(MoSAMLSettings settings) {
		this.settings = settings;
	}

	@StrutsParameter
	public String getSpBaseUrl() {
		return spBaseUrl;
	}

	@StrutsParameter
	public void setSpBaseUrl(String spBaseUrl) {
		this.spBaseUrl = spBaseUrl;
	}

	@StrutsParameter
	public String getSpEntityId() {
		return spEntityId;
	}

	@StrutsParameter
	public void setSpEntityId(String spEntityId) {
		this.spEntityId = spEntityId;
	}

	@StrutsParameter
	public Boolean getSubmitted() {
		return submitted;
	}

	@StrutsParameter
	public void setSubmitted(Boolean submitted) {
		this.submitted = submitted;
	}

	/**
	 * Rebuilds the list on every call and overwrites whatever setIdpGuides stored. The sort uses
	 * natural String order, which is case-sensitive, so "lanviRio" sorts after all names
	 * starting with a capital.
	 */
	@StrutsParameter
	public ArrayList<String> getIdpGuides() {
		ArrayList<String> idp = new ArrayList<String>();
		idp.add("ADFS");
		idp.add("G Suite");
		idp.add("Centrify");
		idp.add("Okta");
		idp.add("OneLogin");
		idp.add("Salesforce");
		idp.add("JBoss Keycloak");
		idp.add("Oracle(OEM)");
		idp.add("Bitium");
		idp.add("PingFederate");
		idp.add("Ping One");
		idp.add("WSO2");
		idp.add("OpenAM");
		idp.add("lanviRio");
		idp.add("SimpleSAMLphp");
		idp.add("Azure AD");
		idp.add("Shibboleth 2");
		idp.add("Shibboleth 3");
		idp.add("RSA SecurID");
		idp.add("AuthAnvil");
		idp.add("Auth0");
		idp.add("CA Identity");
		Collections.sort(idp);
		this.idpGuides = idp;
		return this.idpGuides;
	}

	/** Whether the guide servlet has a guide for this name of the list, so the page links to it. */
	public boolean hasGuide(String idpGuide) {
		return !DownloadIdpGuidesServlet.guideFile(idpGuide).isEmpty();
	}

	@StrutsParameter
	public void setIdpGuides(ArrayList idpGuides) {
		this.idpGuides = idpGuides;
	}

	@StrutsParameter
	public Boolean getSigning() {
		return signing;
	}

	@StrutsParameter
	public void setSigning(Boolean signing) {
		this.signing = signing;
	}

	@StrutsParameter
	public Boolean getEncryption() {
		return encryption;
	}

	@StrutsParameter
	public void setEncryption(Boolean encryption) {
		this.encryption = encryption;
	}

	@StrutsParameter
	public Boolean getCertificatesSubmitted() {
		return certificatesSubmitted;
	}

	@StrutsParameter
	public void setCertificatesSubmitted(Boolean certificatesSubmitted) {
		this.certificatesSubmitted = certificatesSubmitted;
	}

	@StrutsParameter
	public Boolean getIsJCEInstalled() {
		return isJCEInstalled;
	}

	@StrutsParameter
	public void setIsJCEInstalled(Boolean isJCEInstalled) {
		this.isJCEInstalled = isJCEInstalled;
	}

	@StrutsParameter
	public Map<String, String> getCertificateInfo() {
		// Recomputed from the stored public certificate on every call, so neither the setter nor
		// the value stored by execute affects what the page reads.
		return MoSAMLUtils.getCertificateInfo(this.settings.getPublicSPCertificate());
	}

	@StrutsParameter
	public void setCertificateInfo(Map<String, String> certificateInfo) {
		this.certificateInfo = certificateInfo;
	}

	@StrutsParameter
	public String getCustomOrganizationName() {
		return customOrganizationName;
	}

	@StrutsParameter
	public void setCustomOrganizationName(String customOrganizationName) {
		this.customOrganizationName = customOrganizationName;
	}

	@StrutsParameter
	public String getCustomOrganizationDisplayName() {
		return customOrganizationDisplayName;
	}

	@StrutsParameter
	public void setCustomOrganizationDisplayName(String customOrganizationDisplayName) {
		this.customOrganizationDisplayName = customOrganizationDisplayName;
	}

	@StrutsParameter
	public String getCustomOrganizationUrl() {
		return customOrganizationUrl;
	}

	@StrutsParameter
	public void setCustomOrganizationUrl(String customOrganizationUrl) {
		this.customOrganizationUrl = customOrganizationUrl;
	}

	@StrutsParameter
	public String getTechnicalContactName() {
		return technicalContactName;
	}

	@StrutsParameter
	public void setTechnicalContactName(String technicalContactName) {
		this.technicalContactName = technicalContactName;
	}

	@StrutsParameter
	public String getTechnicalContactEmail() {
		return technicalContactEmail;
	}

	@StrutsParameter
	public void setTechnicalContactEmail(String technicalContactEmail) {
		this.technicalContactEmail = technicalContactEmail;
	}

	@StrutsParameter
	public String getSupportContactName() {
		return supportContactName;
	}

	@StrutsParameter
	public void setSupportContactName(String supportContactName) {
		this.supportContactName = supportContactName;
	}

	@StrutsParameter
	public String getSupportContactEmail() {
		return supportContactEmail;
	}

	@StrutsParameter
	public void setSupportContactEmail(String supportContactEmail) {
		this.supportContactEmail = supportContactEmail;
	}

	@StrutsParameter
	public List<List<String>> getCustomAttributes() {
		return this.customAttributes;
	}

	@StrutsParameter
	public void setCustomAttributes(List<List<String>> customAttributes) {
		this.customAttributes = customAttributes;
	}

	@StrutsParameter
	public ArrayList<String> getNameFormats() {
		// Builds a new list of the three SAML 2.0 attribute name-format URIs on each call; a list
		// passed to setNameFormats is never returned here.
		ArrayList<String> formats = new ArrayList<String>();
		formats.add("urn:oasis:names:tc:SAML:2.0:attrname-format:uri");
		formats.add("urn:oasis:names:tc:SAML:2.0:attrname-format:basic");
		formats.add("urn:oasis:names:tc:SAML:2.0:attrname-format:unspecified");
		return formats;
	}

	@StrutsParameter
	public void setNameFormats(List<String> nameFormats) {
		this.nameFormats = nameFormats;
	}

	@StrutsParameter
	public Boolean getJCEInstalled() {
		// Shares the isJCEInstalled field with getIsJCEInstalled, so either setter changes what
		// both getters return.
		return this.isJCEInstalled;
	}

	@StrutsParameter
	public void setJCEInstalled(Boolean JCEInstalled) {
		this.isJCEInstalled = JCEInstalled;
	}

	@StrutsParameter
	public String getAtl_token() {
		return this.atl_token;
	}

	@StrutsParameter
	public void setAtl_token(String atl_token) {
		this.atl_token = atl_token;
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
	public Collection<String> getSuccessMessages() {
		// Copies each action message through MoSAMLUtils.htmlEncode into a new list and leaves the
		// action's own messages unencoded; getErrorMessages does the same for action errors.
		Collection<String> successMessages = getActionMessages();
		Collection<String> encodedSuccessMessages = new ArrayList<String>();
		for (String message : successMessages) {
			encodedSuccessMessages.add(MoSAMLUtils.htmlEncode(message));
		}
		return encodedSuccessMessages;
	}

	@StrutsParameter
	public Collection<String> getErrorMessages() {
		Collection<String> errorMessages = getActionErrors();
		Collection<String> encodedErrorMessages = new ArrayList<String>();
		for (String message : errorMessages) {
			encodedErrorMessages.add(MoSAMLUtils.htmlEncode(message));
		}
		return encodedErrorMessages;
	}

}
