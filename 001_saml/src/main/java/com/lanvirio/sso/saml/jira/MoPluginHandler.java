/*
 * Turns admin form input into stored SAML single sign-on settings and rebuilds those settings into
 * MoIDPConfig objects for the rest of the plugin. Save methods take one of two paths. For the
 * default IdP id they write flat fields on the shared MoSAMLSettings; for any other id they build
 * a JSONObject with a construct* helper and store it under that id. constructIdpConfigObject
 * reverses this: it feeds either kind of source through the same insert* helpers, so callers get
 * one object shape. Metadata import parses XML into saveIdPConfiguration and then schedules or
 * cancels refresh jobs. Most collaborators sit in static fields that only the constructor and
 * setters fill, so the static methods need an instance to have been built first.
 */
package com.lanvirio.sso.saml.jira;

import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.crowd.exception.DirectoryNotFoundException;
import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.crowd.search.EntityDescriptor;
import com.atlassian.crowd.search.builder.QueryBuilder;
import com.atlassian.crowd.search.builder.Restriction;
import com.atlassian.crowd.search.query.entity.EntityQuery;
import com.atlassian.crowd.search.query.entity.restriction.constants.GroupTermKeys;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.json.JSONArray;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;
import com.atlassian.sal.api.websudo.WebSudoManager;
import com.atlassian.sal.api.websudo.WebSudoSessionException;
import com.google.common.net.InetAddresses;
import com.lanvirio.sso.saml.MoPluginException;
import com.lanvirio.sso.saml.dto.MoIDPConfig;
import com.lanvirio.sso.saml.dto.MoIDPMetadata;
import com.lanvirio.sso.saml.jira.event.MoAuditEvent;
import com.lanvirio.sso.saml.jira.schedulers.CertificateExpiryCheck;
import com.lanvirio.sso.saml.jira.schedulers.MoAssertionIDResetService;
import com.lanvirio.sso.saml.jira.schedulers.MoMetadataRefreshService;
import com.lanvirio.sso.saml.utils.MoHttpUtils;
import com.lanvirio.sso.saml.utils.MoJSONUtils;
import com.lanvirio.sso.saml.utils.MoSAMLUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.ApplicationEventPublisherAware;

/**
 * Implements ApplicationEventPublisherAware so the container hands over the publisher used by
 * addErrorEvent and addSuccessEvent. Until that callback has run, publishing fails inside their
 * catch blocks and no audit event leaves this class.
 */
public class MoPluginHandler implements ApplicationEventPublisherAware {

	private static Log LOGGER = LogFactory.getLog(MoPluginHandler.class);
	
	/**
	 * Static and read by every static save, lookup and audit method. The constructor and
	 * setSettings assign it, so the most recently built instance decides which settings object all
	 * callers see.
	 */
	private static MoSAMLSettings settings;
	private static MoSAMLUtils samlUtils;
	/**
	 * Instance field, so only the instance methods toggleSchedulerService, stopAllSchedulers and
	 * replaceOldSettingsWithNew can reach the metadata refresh jobs.
	 */
	private MoMetadataRefreshService metadataRefreshService;
	/**
	 * Static because toggleResetSchedulerService is static; it owns the job that resets the stored
	 * assertion ids.
	 */
	private static MoAssertionIDResetService moAssertionIDResetService;
	/**
	 * Static so enforceWebsudoProtection can be called without an instance; setWebSudoManager
	 * replaces it for every caller at once.
	 */
	private static WebSudoManager webSudoManager;
	/**
	 * Resolves the message keys used by the validate methods and by saveDomainMapping into
	 * localized text.
	 */
	private I18nHelper i18nHelper;
	/**
	 * Used only by createExpression, to turn a numeric directory id in a redirection rule into the
	 * directory's display name.
	 */
	private static DirectoryManager directoryManager;
	/**
	 * Written only by setApplicationEventPublisher; both audit methods publish their MoAuditEvent
	 * through it.
	 */
	private static ApplicationEventPublisher publisher;
	/**
	 * checkLicenseExpiry uses its isDatacenter answer to choose between the two license pages.
	 */
	private static MoOfflineLicenseSettings offlineLicenseSettings;
	/**
	 * Rescheduled by the String overload of saveSPCertificates after a new SP certificate is
	 * stored, so the expiry check runs against the new expiry date.
	 */
	private CertificateExpiryCheck certificateExpiryCheck;
	
	/**
	 * Although the assignments below are written with this., most targets are static fields. Each
	 * new instance therefore replaces the settings, utilities, reset service, WebSudo manager,
	 * directory manager and license settings seen by all static methods. Only
	 * metadataRefreshService, i18nHelper and certificateExpiryCheck belong to the instance.
	 */
	public MoPluginHandler(MoSAMLSettings settings, MoMetadataRefreshService metadataRefreshService,
			WebSudoManager webSudoManager, I18nHelper i18nHelper,MoAssertionIDResetService moAssertionIDResetService,
			MoSAMLUtils samlUtils,DirectoryManager directoryManager, MoOfflineLicenseSettings offlineLicenseSettings,
			CertificateExpiryCheck certificateExpiryCheck) {
		this.settings = settings;
		this.metadataRefreshService = metadataRefreshService;
		this.webSudoManager = webSudoManager;
		this.i18nHelper=i18nHelper;
		this.moAssertionIDResetService = moAssertionIDResetService;
		this.samlUtils = samlUtils;
		this.directoryManager = directoryManager;
		this.offlineLicenseSettings = offlineLicenseSettings;
		this.certificateExpiryCheck = certificateExpiryCheck;
	}

	
	/**
	 * Builds the three headers for an authenticated outgoing call: the customer id as text, the
	 * current time in milliseconds, and a SHA-512 hex digest of a string built from the id, that
	 * time and the API key. The key itself goes into no header; only its digest does. A new map is
	 * returned on each call, so callers may add their own headers to it.
	 */
	public static HashMap<String, String> getAuthorizationHeaders(Long customerId, String apiKey) {
		HashMap<String, String> headers = new HashMap<String, String>();
        // Read once so that the Timestamp header and the hashed string carry the same value. Two
        // separate clock reads could differ by a millisecond and produce a digest that no longer
        // matches the header.
        Long timestamp = System.currentTimeMillis();
        String stringToHash = customerId + timestamp + apiKey;
        String hashValue = DigestUtils.sha512Hex(stringToHash);
        headers.put("Customer-Key", String.valueOf(customerId));
        headers.put("Timestamp", String.valueOf(timestamp));
        headers.put("Authorization", hashValue);
        return headers;
	}
	
	/**
	 * Looks the user up by name through Jira's UserManager. An unknown name yields an empty string
	 * rather than null, so callers can treat a missing user as a user without an address.
	 */
	public String getEmailByUsername(String username) {
		UserManager userManager = ComponentAccessor.getUserManager();
		ApplicationUser user = userManager.getUserByName(username);
		if (user == null) {
			return "";
		}
		return user.getEmailAddress();
	}

	/**
	 * Validate IdP Configuration form fields.
	 * 
	 * @param idpName
	 * @param idpEntityID
	 * @param ssoUrl
	 * @param sloUrl
	 * @param x509Certificate
	 * @return
	 */
	public List<String> validateIdPConfiguration(String idpName, String idpEntityID, String ssoUrl, String sloUrl, String x509Certificate) {
		// Collects every problem instead of stopping at the first, so the form can show all
		// messages together. An empty list means the input passed. Each entry is the localized
		// text for its key, not the key itself.
		List<String> errorMessages = new ArrayList<String>();
		if (StringUtils.isBlank(idpName)) {
			errorMessages.add(i18nHelper.getText("samlsso.error.config.idpname.empty"));
		}
		if (StringUtils.isBlank(idpEntityID)) {
			errorMessages.add(i18nHelper.getText("samlsso.error.config.idpentityid.empty"));
		}
		if (StringUtils.isBlank(ssoUrl)) {
			errorMessages.add(i18nHelper.getText("samlsso.error.config.ssourl.empty"));
		} else {
			try {
				new URL(ssoUrl);
			} catch (MalformedURLException e) {
				LOGGER.error(e.getMessage());
				errorMessages.add(i18nHelper.getText("samlsso.error.config.ssourl.malformed"));
			}
		}
		// The SLO URL is optional: a blank value is skipped entirely, and only a non-blank one
		// must parse as a URL.
		if (StringUtils.isNotBlank(sloUrl)) {
			try {
				new URL(sloUrl);
			} catch (MalformedURLException e) {
				LOGGER.error(e.getMessage());
				errorMessages.add(i18nHelper.getText("samlsso.error.config.slourl.malformed"));
			}
		}
		// Blankness is checked first, so MoSAMLUtils.isValidCertificate only ever sees non-blank
		// text, and an empty field gets the more specific empty-certificate message.
		if (StringUtils.isBlank(x509Certificate)) {
			errorMessages.add(i18nHelper.getText("samlsso.error.config.certificate.empty"));
		} else if (!MoSAMLUtils.isValidCertificate(x509Certificate)) {
			errorMessages.add(i18nHelper.getText("samlsso.error.config.certificate.invalid"));
		}
		return errorMessages;
	}

	/**
	 * Validate form fields on Attribute Mapping Configuration page
	 * 
	 * @param userNameAttribute
	 * @param emailAttribute
	 * @return
	 */
	public List<String> validateAttributeMappingConfiguration(String userNameAttribute, String emailAttribute) {
		// Both attributes are required; StringUtils.isBlank treats null, empty and whitespace-only
		// values alike, so each one adds its message.
		List<String> errorMessages = new ArrayList<String>();
		if (StringUtils.isBlank(userNameAttribute)) {
			errorMessages.add(i18nHelper.getText("samlsso.error.username.empty"));
		}
		if (StringUtils.isBlank(emailAttribute)) {
			errorMessages.add(i18nHelper.getText("samlsso.error.email.empty"));
		}
		return errorMessages;
	}

	/**
	 * Validate form fields on Metadata Input Page
	 * 
	 * @param idpName
	 * @param metadataInputType
	 * @param metadataText
	 * @param metadataUrl
	 * @return List<String>
	 */
	public List<String> validateMetadataInput(String idpName, String metadataInputType, String metadataText,
			String metadataUrl) {
		// The URL is parsed only when the input type equals url, ignoring case. For any other type
		// the URL is not checked, and metadataText is not inspected here at all.
		List<String> errorMessages = new ArrayList<String>();
		if (StringUtils.isBlank(idpName)) {
			errorMessages.add(i18nHelper.getText("samlsso.error.config.idpname.empty"));
		}
		if (StringUtils.equalsIgnoreCase(metadataInputType, "url")) {
			try {
				new URL(metadataUrl);
			} catch (MalformedURLException e) {
				LOGGER.error(e.getMessage());
				errorMessages.add(i18nHelper.getText("samlsso.error.url.invalid"));
			}
		}
		return errorMessages;
	}

	/**
	 * Saving configured IdP Configuration into the database
	 * 
	 * @param idpID
	 * @param idpName
	 * @param idpEntityId
	 * @param ssoBinding
	 * @param ssoUrl
	 * @param sloBinding
	 * @param sloUrl
	 * @param sloResponseLocationUrl
	 * @param x509AllCertificates
	 * @param x509Certificate
	 * @param signedRequest
	 * @param nameIdFormat
	 * @param authnContextClass
	 * @param otherAuthnContextClass
	 */
	public static void saveIdPConfiguration(String idpID, String idpName, String idpEntityId, String ssoBinding,
			String ssoUrl, String sloBinding, String sloUrl, String sloResponseLocationUrl,
			List<String> x509AllCertificates, String x509Certificate, Boolean signedRequest, String nameIdFormat,
			String authnContextClass, String otherAuthnContextClass,Boolean enableSsoForSoftware, Boolean enableSsoForServiceDesk) {
		// Two storage paths follow. The default IdP id writes flat fields on settings. Any other
		// id is stored as one JSON object, together with its entries in the id-to-name map, the
		// id-to-issuer map, the id list and the two per-product SSO lists.
		LOGGER.debug("saveIdPConfiguration Saving IDP Info, idpID=" + idpID + ", idpName=" + idpName + ", idpEntityId="
				+ idpEntityId + ", ssoUrl=" + ssoUrl + ", sloResponseLocationUrl=" + sloResponseLocationUrl
				+ ", ssoBindingType=" + ssoBinding + ", sloUrl=" + sloUrl + ", sloBindingType=" + sloBinding
				+ ", x509Certificate=" + x509Certificate + ", certificates=" + x509AllCertificates + ", signedRequest="
				+ signedRequest + "nameIdFormat = " + nameIdFormat + "authnContextClass" + authnContextClass
				+ "otherAuthnContextClass" + otherAuthnContextClass+"enableSsoForSoftware"+enableSsoForSoftware+"enableSsoForServiceDesk"+enableSsoForServiceDesk);
		// Configuring Old IDP Settings
		if (StringUtils.equals(idpID, MoPluginConstants.DEFAULT_IDP_ID.getKey())) {
			// Default IdP path: each field is written straight to settings, with no trimming. The
			// per-product SSO flags passed in are not stored on this path.
			settings.setIdpName(idpName);
			settings.setIdpEntityId(idpEntityId);
			settings.setSsoServiceUrl(ssoUrl);
			settings.setSsoBindingType(ssoBinding);
			settings.setSloServiceUrl(sloUrl);
			settings.setSloResponseLocationUrl(sloResponseLocationUrl);
			settings.setSloBindingType(sloBinding);
			// With no single certificate given, the first entry of the list becomes the primary
			// one, so the list must then hold at least one entry. The full list is stored as well.
			if (x509Certificate != null) {
				settings.setX509Certificate(x509Certificate);
			} else {
				settings.setX509Certificate(x509AllCertificates.get(0));
			}
			settings.setAllX509Certificates(x509AllCertificates);
			settings.setSignedRequest(signedRequest);
			settings.setNameIdFormat(nameIdFormat);
			settings.setAuthnContextClass(authnContextClass);
			settings.setOtherAuthnContextClass(otherAuthnContextClass);
		}

		// Configuring New IDP Settings
		else {
			// Non-default path: constructIdpConfig trims values and applies binding defaults
			// before the object is stored below.
			JSONObject idpConfigObj = constructIdpConfig(idpID, idpName, idpEntityId, ssoBinding, ssoUrl, sloBinding,
					sloUrl, sloResponseLocationUrl, x509AllCertificates, x509Certificate, signedRequest, nameIdFormat,
					authnContextClass, otherAuthnContextClass, enableSsoForSoftware, enableSsoForServiceDesk);

			LOGGER.debug("saveIdPConfigurations idpConfigObj: " + idpConfigObj.toString());
			// Each collection is read, changed locally and then passed back to its setter further
			// down. Those writes are what persist the change, so they must stay after the edits.
			HashMap<String, String> idpMap = settings.getIdpMap();
			HashMap<String, String> issuerMap = settings.getIssuerMap();
			ArrayList<String> idpList = settings.getIdPList();
			ArrayList<String> ssoEnabledForSoftwareIdpList = settings.getSsoEnabledForSoftwareIdPList();
			ArrayList<String> ssoEnabledForServiceDeskIdpList = settings.getSsoEnabledForServiceDeskIdPList();
			// put replaces the name and issuer for an id that is already present. Saving an
			// existing IdP again therefore updates its entries rather than adding duplicates.
			idpMap.put(idpID, idpName);
			issuerMap.put(idpID, idpEntityId);
			// First save of a new id: default attribute and group mappings are stored for it, and
			// the id is appended to the IdP list and to both SSO-enabled lists. A new IdP
			// therefore starts enabled for both products, whatever the two flags say.
			if (!idpList.contains(idpID)) {
				saveDefaultAttributeAndGroupMapping(idpID);
				idpList.add(idpID);
				ssoEnabledForSoftwareIdpList.add(idpID);
				ssoEnabledForServiceDeskIdpList.add(idpID);
			} else {
				// For an existing id that holds a test result, the stored testConfig value is
				// copied into the new object, so replacing the configuration below does not drop
				// the last test. If reading the old object fails, the save goes on without it.
				if (settings.checkIfTestConfig(idpID)) {
					try {
						JSONObject existingConfigObj = settings.getIdpConfig(idpID);
						JSONObject testConfigObject = (JSONObject) existingConfigObj.get("testConfig");
						idpConfigObj.put("testConfig", testConfigObject);
					} catch (Exception e) {
						LOGGER.debug("Existing idpConfig Object not found");
					}
				}
			}
			settings.setIdpMap(idpMap);
			settings.setIssuerMap(issuerMap);
			settings.setIdPList(idpList);
			settings.setSsoEnabledForSoftwareIdPList(ssoEnabledForSoftwareIdpList);
			settings.setSsoEnabledForServiceDeskIdPList(ssoEnabledForServiceDeskIdpList);
			// Replaces the whole stored object for this id, so any key not rebuilt by
			// constructIdpConfig, apart from the copied testConfig, is gone afterwards.
			settings.setIdpConfig(idpConfigObj, idpID);
		}
		LOGGER.debug("IDPList size : " + settings.getIdPList().size());
		// These flags are evaluated on every call and depend only on the list size after the save.
		// A size of 1 sets the first flag. A size of 2 sets the second flag and clears the first.
		// Any other size, including 0 on the default path, clears both.
		if (settings.getIdPList().size() == 1) {
			LOGGER.debug("First IDP has been configured for the first time");
			settings.setFirstTimeFirstIDP(true);
		}
		else if (settings.getIdPList().size() == 2) {
			LOGGER.debug("Second IDP has been configured for the second time");
			settings.setFirstTimeSecondIDP(true);
			settings.setFirstTimeFirstIDP(false);
		}
		else {
			settings.setFirstTimeFirstIDP(false);
			settings.setFirstTimeSecondIDP(false);
		}
	}
	
	/**
	 * Builds a string from a matcher's capturing groups as named in replaceWith. For example, $2$1
	 * splits on the dollar sign into 2 and 1, so the pattern (\w+)-(\w+) on dev-team gives
	 * teamdev. StringUtils.split drops empty tokens, so a leading dollar sign adds no empty
	 * position.
	 */
	public static String formStringAccordingToGroupname(Matcher matcher, String replaceWith) {
		LOGGER.debug("forming String According To Groupname and replaceWith");
		// Declared outside the try so that a bad position, a group number out of range or an
		// unmatched matcher ends in the catch and still returns whatever was appended before. A
		// null replaceWith returns an empty string.
		StringBuffer groupname = new StringBuffer("");
		
		try {
		String[] groupPositions = StringUtils.split(replaceWith, '$');
		for (String position : groupPositions) {
			LOGGER.debug("position " + position);
			LOGGER.debug("Group name " + matcher.group(Integer.parseInt(position.trim())));
			groupname.append(matcher.group(Integer.parseInt(position.trim())));
		}
		}
		catch (Exception e) {
			LOGGER.error("An error occurred while applying regex on username. Kindly check Regex configuration.",e);
		}
		return groupname.toString();
	}

	/**
	 * Saving Single SP certificate or Certificates for signing and encryption
	 * 
	 * @param signing
	 * @param encryption
	 */
	public void saveSPCertificates(Boolean signing, Boolean encryption) {
		// Stores only the two switches. No certificate material is touched; the String overload of
		// this method handles that.
		LOGGER.info("Saving SP Certificates configuration");
		LOGGER.debug("Signing = " + signing + ", Encryption = " + encryption);

		settings.setSigning(signing);
		settings.setEncryption(encryption);
	}

	/**
	 * Save Custom Metadata configuration
	 * 
	 * @param customOrganizationName
	 * @param customOrganizationDisplayName
	 * @param customOrganizationUrl
	 * @param technicalContactName
	 * @param technicalContactEmail
	 * @param supportContactName
	 * @param supportContactEmail
	 * @param customAttributes
	 */
	public void saveCustomMetadata(String customOrganizationName, String customOrganizationDisplayName,
			String customOrganizationUrl, String technicalContactName, String technicalContactEmail,
			String supportContactName, String supportContactEmail, JSONObject customAttributes) {
		LOGGER.debug("Saving Custom metadata - customOrganizationName:" + customOrganizationName
				+ ",customOrganizationDisplayname:" + customOrganizationDisplayName + ",customOrganizationUrl:"
				+ customOrganizationUrl + ",technicalContactName:" + technicalContactName + ",technicalContactEmail:"
				+ technicalContactEmail + ",supportContactName:" + supportContactName + ",supportContactEmail:"
				+ supportContactEmail + ",customAttributes:" + customAttributes);
		// Values are stored exactly as given, with no trimming or URL check; customAttributes is
		// kept as the JSONObject passed in.
		settings.setOrganizationName(customOrganizationName);
		settings.setOrganizationDisplayName(customOrganizationDisplayName);
		settings.setOrganizationUrl(customOrganizationUrl);
		settings.setTechnicalContactName(technicalContactName);
		settings.setTechnicalContactEmail(technicalContactEmail);
		settings.setSupportContactName(supportContactName);
		settings.setSupportContactEmail(supportContactEmail);
		settings.setCustomAttributes(customAttributes);
	}

	/**
	 * Saving SP Configuration i.e. (spBaseUrl and spEntityID)
	 * 
	 * @param spBaseUrl
	 * @param spEntityId
	 */
	public void saveSPConfiguration(String spBaseUrl, String spEntityId) {
		LOGGER.info("Saving SP Configuration");
		LOGGER.debug("SPBaseUrl: " + spBaseUrl + ", SPEntityID: " + spEntityId);
		// Stored without validation. constructAdvancedSSOConfig and insertAdvancedSSOConfig fall
		// back to this SP entity id whenever an IdP's custom one is blank, so changing it also
		// changes what those IdPs report.
		settings.setSpBaseUrl(spBaseUrl);
		settings.setSpEntityId(spEntityId);
	}
	
	/**
	 * Save Organization Mapping for the IDP
	 * 
	 * @param organizationAttribute
	 * @param keepExistingOrganization
	 * @param defaultProjectsForOrganization
	 */
	public static void saveOrganizationMapping(String idpID, String organizationAttribute,
			Boolean keepExistingOrganization, List<String> defaultProjectsForOrganization) {
		// Unlike the other mapping saves, this one always stores a JSON object under the id, even
		// for the default IdP. The debug line below calls toString on the list, so a null list
		// throws before anything is saved.
		LOGGER.info("Saving organizaion Configuration.");
		LOGGER.debug("organizationAttribute : " + organizationAttribute + " keepExistingOrganization : "
				+ keepExistingOrganization + " defaultProjectsForOrganizationList : "
				+ defaultProjectsForOrganization.toString());
		JSONObject orgConfig = constructOrganizationMappingConfig(organizationAttribute, keepExistingOrganization,
				defaultProjectsForOrganization);
		settings.setOrgMappingConfig(orgConfig, idpID);
	}
	
	/**
	 * saving attribute mapping
	 * 
	 * @param usernameAttr
	 * @param emailAttr
	 * @param fullName
	 * @param useSeparateNameAttribute
	 * @param firstName
	 * @param lastName
	 * @param keepExistingUserAttributes
	 * @param regexPattern
	 * @param regexUserProfile
	 * @param testUserRegex
	 * @param regexPatternEnabled
	 * @param loginUserAttribute
	 * @param loginUserCrowdAttributeMapping
	 * @param fallbackOptionEnabled
	 * @param customAttributeMapping
	 */
	public static void saveAttributeMapping(String idpID, String usernameAttr, String emailAttr,
			String fullName, Boolean useSeparateNameAttribute, String firstName, String lastName,
			Boolean keepExistingUserAttributes, String regexPattern, String regexUserProfile, String testUserRegex,
			Boolean regexPatternEnabled, String loginUserAttribute,
			HashMap<String, String> loginUserCrowdAttributeMapping, Boolean fallbackOptionEnabled,
			HashMap<String, String> customAttributeMapping) {
		LOGGER.info("Saving AttributeMapping Configuration.");
		LOGGER.debug("UsernameAttribute = " + usernameAttr + ", EmailAttribute = " + emailAttr + ", NameAttribute = "
				+ fullName + ", useSeparateName = " + useSeparateNameAttribute + ", fallbackOptionEnabled = "
				+ fallbackOptionEnabled + ", firstName = " + firstName + ", lastName = " + lastName
				+ ", customAttributeMapping = " + customAttributeMapping + ", loginUserCrowdAttributeMapping = "
				+ loginUserCrowdAttributeMapping);
		// The default IdP keeps flat fields; any other id gets one JSON object built with defaults
		// by constructAttributeConfig.
		if (StringUtils.equals(idpID, MoPluginConstants.DEFAULT_IDP_ID.getKey())) {
			settings.setUsernameAttribute(usernameAttr);
			settings.setEmailAttribute(emailAttr);
			// BooleanUtils.toBoolean maps null to false, so a missing form value switches the
			// option off rather than failing.
			settings.setRegexPatternEnabled(BooleanUtils.toBoolean(regexPatternEnabled));
			settings.setFallbackOptionEnabled(BooleanUtils.toBoolean(fallbackOptionEnabled));
			settings.setLoginUserAttribute(loginUserAttribute);
			// Regex values are written only when regex mode is on. When it is off, the previously
			// stored pattern, profile and test value stay as they were.
			if (BooleanUtils.toBoolean(regexPatternEnabled)) {
				settings.setRegexPattern(regexPattern);
				settings.setRegexUserProfile(regexUserProfile);
				settings.setTestUserRegex(testUserRegex);
			}
			settings.setKeepExistingUserAttributes(BooleanUtils.toBoolean(keepExistingUserAttributes));
			// Only one name form is kept non-empty. Separate first and last name attributes clear
			// the full name, and a full name clears the other two.
			if (BooleanUtils.toBoolean(useSeparateNameAttribute)) {
				settings.setFirstNameAttribute(firstName);
				settings.setLastNameAttribute(lastName);
				settings.setFullNameAttribute("");
			} else {
				settings.setFullNameAttribute(fullName);
				settings.setFirstNameAttribute("");
				settings.setLastNameAttribute("");
			}
			settings.setUseSeparateNameAttributes(BooleanUtils.toBoolean(useSeparateNameAttribute));
			settings.setCustomAttributeMapping(customAttributeMapping);
			settings.setLoginUserCrowdAttributeMapping(loginUserCrowdAttributeMapping);
		} else {
			JSONObject attributeConfig = constructAttributeConfig(usernameAttr, emailAttr, fullName,
					useSeparateNameAttribute, firstName, lastName, keepExistingUserAttributes, regexPattern,
					regexUserProfile, testUserRegex, regexPatternEnabled, loginUserAttribute,
					loginUserCrowdAttributeMapping, fallbackOptionEnabled, customAttributeMapping);
			settings.setAttributeMappingConfig(attributeConfig, idpID);
		}

	}

	/**
	 * Defaults: a blank username or email attribute becomes NameID, a blank login attribute
	 * becomes username, other blank strings become empty, and null switches become false. If an
	 * error occurs, it is logged and the partly filled object is returned rather than null.
	 */
	private static JSONObject constructAttributeConfig(String usernameAttr, String emailAttr,
			String fullName, Boolean useSeparateNameAttribute, String firstName, String lastName,
			Boolean keepExistingUserAttributes, String regexPattern, String regexUserProfile, String testUserRegex,
			Boolean regexPatternEnabled, String loginUserAttribute,
			HashMap<String, String> loginUserCrowdAttributeMapping, Boolean fallbackOptionEnabled,
			HashMap<String, String> customAttributeMapping) {
		JSONObject attributeMappingConfigObj = new JSONObject();

		try {
			attributeMappingConfigObj.put(MoPluginConstants.USERNAME_ATTRIBUTE.getKey(),
					StringUtils.defaultIfBlank(usernameAttr, "NameID"));
			attributeMappingConfigObj.put(MoPluginConstants.EMAIL_ATTRIBUTE.getKey(),
					StringUtils.defaultIfBlank(emailAttr, "NameID"));
			attributeMappingConfigObj.put(MoPluginConstants.ENABLE_REGEX_PATTERN.getKey(),
					BooleanUtils.toBooleanDefaultIfNull(regexPatternEnabled, false));
			attributeMappingConfigObj.put(MoPluginConstants.ENABLE_FALLBACK_OPTION.getKey(),
					BooleanUtils.toBooleanDefaultIfNull(fallbackOptionEnabled, false));
			attributeMappingConfigObj.put(MoPluginConstants.REGEX_PATTERN.getKey(),
					StringUtils.defaultIfBlank(regexPattern, ""));
			attributeMappingConfigObj.put(MoPluginConstants.REGEX_USER_PROFILE.getKey(),
					StringUtils.defaultIfBlank(regexUserProfile, ""));
			attributeMappingConfigObj.put(MoPluginConstants.TEST_USER_REGEX.getKey(),
					StringUtils.defaultIfBlank(testUserRegex, ""));
			attributeMappingConfigObj.put(MoPluginConstants.KEEP_EXISTING_USER_ATTRIBUTES.getKey(),
					BooleanUtils.toBooleanDefaultIfNull(keepExistingUserAttributes, false));
			attributeMappingConfigObj.put(MoPluginConstants.USE_SEPARATE_NAME_ATTRIBUTE.getKey(),
					BooleanUtils.toBooleanDefaultIfNull(useSeparateNameAttribute, false));
			attributeMappingConfigObj.put(MoPluginConstants.FIRST_NAME_ATTRIBUTE.getKey(),
					StringUtils.defaultIfBlank(firstName, ""));
			attributeMappingConfigObj.put(MoPluginConstants.LAST_NAME_ATTRIBUTE.getKey(),
					StringUtils.defaultIfBlank(lastName, ""));
			attributeMappingConfigObj.put(MoPluginConstants.FULL_NAME_ATTRIBUTE.getKey(),
					StringUtils.defaultIfBlank(fullName, ""));
			attributeMappingConfigObj.put(MoPluginConstants.LOGIN_USER_ATTRIBUTE.getKey(),
					StringUtils.defaultIfBlank(loginUserAttribute, "username"));

			// The maps are copied entry by entry; putOpt skips entries whose value is null, so
			// those keys are absent from the stored object. A null map yields an empty JSON
			// object.
			JSONObject customAttributeMappingObj = new JSONObject();
			if (customAttributeMapping != null) {
				for (String keySet : customAttributeMapping.keySet()) {
					LOGGER.debug("Key = " + keySet + " value = " + customAttributeMapping.get(keySet));
					customAttributeMappingObj.putOpt(keySet, customAttributeMapping.get(keySet));
				}
			}

			JSONObject loginUserCrowdAttributeMappingObj = new JSONObject();
			if (loginUserCrowdAttributeMapping != null) {
				for (String keySet : loginUserCrowdAttributeMapping.keySet()) {
					LOGGER.debug("Key = " + keySet + " value = " + loginUserCrowdAttributeMapping.get(keySet));
					loginUserCrowdAttributeMappingObj.putOpt(keySet, loginUserCrowdAttributeMapping.get(keySet));
				}
			}
			LOGGER.debug("customAttributeMapping = " + customAttributeMapping);
			attributeMappingConfigObj.put(MoPluginConstants.CUSTOM_ATTRIBUTE_MAPPING.getKey(),
					customAttributeMappingObj);
			attributeMappingConfigObj.put(MoPluginConstants.CROWD_LOGIN_USER_ATTRIBUTE.getKey(),
					loginUserCrowdAttributeMappingObj);
		} catch (Exception e) {
			LOGGER.error(e.getMessage());
			LOGGER.error("An error occurred while initializing attribute mapping configurations");
		}
		return attributeMappingConfigObj;
	}
	
	/**
	 * append creates an array under the key on its first call and adds to it after that. A null or
	 * empty project list therefore leaves the key absent, and insertOrgMappingConfig turns that
	 * into an empty list.
	 */
	private static JSONObject constructOrganizationMappingConfig(String organizationAttribute,
			Boolean keepExistingOrganization, List<String> defaultProjectsForOrganization) {
		JSONObject organizationMappingConfigObj = new JSONObject();
		try {
			organizationMappingConfigObj.put(MoPluginConstants.ORGANIZATION_ATTRIBUTE.getKey(),
					StringUtils.defaultIfBlank(organizationAttribute, ""));
			organizationMappingConfigObj.put(MoPluginConstants.KEEP_EXISTING_ORGANIZATION.getKey(),
					BooleanUtils.toBooleanDefaultIfNull(keepExistingOrganization, false));
			if (defaultProjectsForOrganization != null) {
				for (String projectKeys : defaultProjectsForOrganization) {
					organizationMappingConfigObj.append(MoPluginConstants.DEFAULT_PROJECT_FOR_ORGANIZATION.getKey(), projectKeys);
				}
			}
		} catch (Exception e) {
			LOGGER.error(e.getMessage());
			LOGGER.error("An error occurred while initializing attribute mapping configurations");
		}
		return organizationMappingConfigObj;
	}
	
	
	private static JSONObject constructAdvancedSSOConfig(Boolean allowUserCreation ,String defaultUserDirectory, Boolean forceAuthentication,String  url,Boolean refreshMetadata,
				String refreshInterval, Integer customRefreshInterval ,String customRefreshIntervalUnit, String relayState, String relayStateRedirectionType ,
				Boolean passiveSSO, String customSPEntityID) {
		
		// Blank or null inputs get defaults. The directory falls back to the system default
		// directory, the interval to hourly, the custom interval to 60, its unit to minutes, the
		// redirection type to forceRedirect, and the SP entity id to the global one. Null switches
		// become false.
		JSONObject advancedSSOConfigObj = new JSONObject();
		try {
			advancedSSOConfigObj.put(MoPluginConstants.ALLOW_USER_CREATION.getKey(), BooleanUtils.toBoolean(allowUserCreation));
			advancedSSOConfigObj.put(MoPluginConstants.DEFAULT_USER_DIRECTORY.getKey(),
					StringUtils.defaultIfBlank(defaultUserDirectory, settings.getSystemDefaultDirectory()));
			advancedSSOConfigObj.put(MoPluginConstants.FORCE_AUTHENTICATION.getKey(), BooleanUtils.toBoolean(forceAuthentication));
			advancedSSOConfigObj.put(MoPluginConstants.INPUT_METADATA_URL.getKey(), StringUtils.defaultIfBlank(url, ""));
			advancedSSOConfigObj.put(MoPluginConstants.REFRESH_METADATA.getKey(), BooleanUtils.toBoolean(refreshMetadata));
			advancedSSOConfigObj.put(MoPluginConstants.METADATA_REFRESH_INTERVAL.getKey(),StringUtils.defaultIfBlank(refreshInterval, "hourly"));
			advancedSSOConfigObj.put(MoPluginConstants.CUSTOM_REFRESH_INTERVAL.getKey(), (customRefreshInterval != null) ? customRefreshInterval : 60);
			advancedSSOConfigObj.put(MoPluginConstants.CUSTOM_REFRESH_INTERVAL_UNIT.getKey(),StringUtils.defaultIfBlank(customRefreshIntervalUnit, "minutes"));
			// defaultIfBlank runs first and trimToEmpty second. A relay state of "  /home " is
			// stored as "/home", and a null or blank one as an empty string.
			advancedSSOConfigObj.put(MoPluginConstants.RELAY_STATE.getKey(), StringUtils.trimToEmpty(StringUtils.defaultIfBlank(relayState,"")));
			advancedSSOConfigObj.put(MoPluginConstants.RELAY_STATE_REDIRECTION_TYPE.getKey(),StringUtils.defaultIfBlank(relayStateRedirectionType, "forceRedirect"));
			advancedSSOConfigObj.put(MoPluginConstants.PASSIVE_SSO.getKey(), BooleanUtils.toBoolean(passiveSSO));
			advancedSSOConfigObj.put(MoPluginConstants.CUSTOM_SP_ENTITY_ID.getKey(), StringUtils.defaultIfBlank(customSPEntityID, settings.getSpEntityId()));
		}
		catch (Exception e) {
			LOGGER.error("An error occurred while initializing Advanced SSO configurations",e);
		}
		
		return advancedSSOConfigObj;
		
	}
	
	/**
	 * saving advancedOption
	 * 
	 * @param allowUserCreation
	 * @param defaultUserDirectory
	 * @param forceAuthentication
	 * @param url
	 * @param timeDelay
	 * @param refreshMetadata
	 * @param refreshInterval
	 * @param customRefreshInterval
	 * @param customRefreshIntervalUnit
	 * @param relayState
	 * @param relayStateRedirectionType
	 * @param passiveSSO
	 * @param customSpEntityId 
	 */
	public void saveAdvancedOption(String idpID, Boolean allowUserCreation,String defaultUserDirectory, Boolean forceAuthentication,String url,
			String timeDelay,Boolean refreshMetadata,String refreshInterval, Integer customRefreshInterval,String customRefreshIntervalUnit,
			String relayState,String relayStateRedirectionType,Boolean passiveSSO, String customSpEntityId) {
		
		// User creation, forced authentication and time delay are written as global values
		// whatever the IdP id is; only the remaining options depend on the id.
		settings.setAllowUserCreation(allowUserCreation);
		settings.setForceAuthentication(forceAuthentication);
		settings.setTimeDelay(timeDelay);
		if(StringUtils.equals(idpID, MoPluginConstants.DEFAULT_IDP_ID.getKey())) {
			// For the default IdP, only the import metadata object is written. With refresh on,
			// the URL is trimmed and the chosen interval is kept. With refresh off, the URL is
			// stored untrimmed with the fixed hourly, 60 and minutes values.
			if (BooleanUtils.toBoolean(refreshMetadata)) {
				saveImportMetadata(idpID, StringUtils.trim(url), StringUtils.trim(url), refreshMetadata,
						refreshInterval, customRefreshInterval, customRefreshIntervalUnit);
			}
			else {
				saveImportMetadata(idpID, url, url, false, "hourly", 60, "minutes");
			}
		}
		else {
			JSONObject advancedSSOConfig = constructAdvancedSSOConfig(allowUserCreation,defaultUserDirectory,forceAuthentication,url,refreshMetadata,refreshInterval,
					customRefreshInterval,customRefreshIntervalUnit,relayState,relayStateRedirectionType,passiveSSO, customSpEntityId);
			settings.setAdvancedSSOConfig(advancedSSOConfig,idpID);
		}
		// Runs after the store so that the rebuilt configuration reflects the new refresh flag,
		// and the refresh job is then scheduled or cancelled to match.
		toggleSchedulerService(idpID);
	}
	
	/**
	 * saving sign in settings
	 * 
	 * @param disableDefaultLogin
	 * @param enableBackdoor
	 * @param loginButtonText
	 * @param sessionTime
	 * @param isRememberMeCookieEnabled
	 * @param relayState
	 * @param adminSessionOption
	 * @param enableAutoRedirectDelay
	 * @param timeDelay
	 * @param customLogoutURL
	 * @param enablelogoutTemplate
	 * @param enableForServiceDesk
	 * @param enableForSoftware
	 * @param enableForAgents
	 * @param errorMsgTemplate
	 * @param logoutTemplate
	 * @param enableErrorMsgTemplate
	 * @param disableAnonymousAccess
	 * @param restrictBackdoor
	 * @param backdoorGroupsList
	 * @param enableLoginTemplate
	 * @param loginTemplate
	 * @param loginTemplateForServiceDesk
	 * @param enableLoginTemplateForServiceDesk
	 * @param enablePasswordChange
	 * @param headerAuthentication
	 * @param headerAuthenticationAttribute
	 * @param resetAssertionIDListInterval
	 * @param customResetInterval
	 */
	
	public void saveSigninSettings(Boolean disableDefaultLogin, Boolean enableBackdoor, String loginButtonText,
			String sessionTime, Boolean isRememberMeCookieEnabled, String relayState, String adminSessionOption , 
			Boolean enableAutoRedirectDelay,String timeDelay, String customLogoutURL, Boolean enablelogoutTemplate,
			Boolean enableForServiceDesk,Boolean enableForSoftware,Boolean enableForAgents,List<String> agentGroups,
			String errorMsgTemplate,
			String logoutTemplate,
			Boolean enableErrorMsgTemplate,
			Boolean disableAnonymousAccess,Boolean restrictBackdoor,List<String> backdoorGroupsList,
			Boolean enableLoginTemplate,String loginTemplate,Boolean enableLoginTemplateForServiceDesk,String loginTemplateForServiceDesk,
			Boolean enablePasswordChange,Boolean headerAuthentication,String headerAuthenticationAttribute,Boolean autoActivateUser,
			String resetAssertionIDListInterval,int customResetInterval
			) {
		
		LOGGER.info("Saving Sign in Settings Configuration");
		LOGGER.debug("disableDefaultLogin: " + disableDefaultLogin + ", enableBackdoor: " + enableBackdoor
				+ ", LoginButtonText: " + loginButtonText + ", IsRememberMeCookieEnabled" + isRememberMeCookieEnabled
				+ ", RelayState : " + relayState + ", adminSessionOption : " + adminSessionOption + ", enableAutoRedirectDelay : "
				+ enableAutoRedirectDelay + ", timeDelay : " + timeDelay+", enableForServiceDesk"+enableForServiceDesk+", enableForSoftware"
				+enableForSoftware+", enableForAgents, Agent Groups"+agentGroups+", enableForSoftware" + enableForSoftware + ", errorMsgTemplate : "
				+ errorMsgTemplate+", logoutTemplate : " + logoutTemplate+", enableErrorMsgTemplate : "+ enableErrorMsgTemplate+", disableAnonymousAccess : "+ disableAnonymousAccess
				+", EnableLoginTemplateForServiceDesk" +enableLoginTemplateForServiceDesk +", loginTemplateForServiceDesk"+loginTemplateForServiceDesk
				+ "Header based Authentication : "+headerAuthentication
				+ ",resetAssertionIDListInterval"+resetAssertionIDListInterval+",customResetInterval"+customResetInterval);
		// Every flag goes through BooleanUtils.toBoolean or is stored as given. The early return
		// near the end skips only the rescheduling of the reset job, never the settings written
		// before it.
		settings.setDefaultLoginDisabled(BooleanUtils.toBoolean(disableDefaultLogin));
		settings.setBackdoorEnabled(BooleanUtils.toBoolean(enableBackdoor));
		settings.setLoginButtonText(loginButtonText);
		// The session timeout is written only when remember-me is off. With remember-me on, the
		// previously stored timeout is left untouched.
		if (!BooleanUtils.toBoolean(isRememberMeCookieEnabled)) {
			settings.setSessionTimeout(sessionTime);
		}
		settings.setRememberMeCookieEnabled(BooleanUtils.toBoolean(isRememberMeCookieEnabled));
		settings.setRelayState(relayState);
		settings.setAdminSessionOption(adminSessionOption);
		settings.setTimeDelay(timeDelay);
		
		// The custom logout URL is stored only when the logout template is disabled; otherwise the
		// old URL remains in settings.
		if(!BooleanUtils.toBoolean(enablelogoutTemplate)) {
			settings.setCustomLogoutURL(customLogoutURL);
		}
		settings.setEnablelogoutTemplate(BooleanUtils.toBoolean(enablelogoutTemplate));
		settings.setEnableAutoRedirectDelay(BooleanUtils.toBoolean(enableAutoRedirectDelay));
		settings.setEnableForServiceDesk(enableForServiceDesk);
		settings.setEnableForSoftware(enableForSoftware);
		settings.setEnableForAgents(enableForAgents);
		settings.setAgentGroups(agentGroups);
		settings.setDisableAnonymousAccess(disableAnonymousAccess);
		
		settings.setEnableLoginTemplate(enableLoginTemplate);
		settings.setLoginTemplate(loginTemplate);
		settings.setLoginTemplateForServiceDesk(loginTemplateForServiceDesk);
		settings.setEnableLoginTemplateForServiceDesk(enableLoginTemplateForServiceDesk);
		// trimToEmpty turns a null template into an empty string and strips outer whitespace
		// before storing.
		settings.setErrorMsgTemplate(StringUtils.trimToEmpty(errorMsgTemplate));
		settings.setLogoutTemplate(StringUtils.trimToEmpty(logoutTemplate));
		settings.setEnableErrorMsgTemplate(enableErrorMsgTemplate);
		settings.setRestrictBackdoor(restrictBackdoor);
		settings.setBackdoorGroups(backdoorGroupsList);
		settings.setEnablePasswordChange(enablePasswordChange);
		settings.setHeaderAuthenticationSettings(headerAuthentication);
		settings.setHeaderAuthenticationAttribute(headerAuthenticationAttribute);
		settings.setAutoActivateUser(autoActivateUser);
		// The reset job is left alone when the interval name has not changed and it is daily, or
		// when the name and the custom value are both unchanged. For example, stored custom 30
		// with new custom 30 returns here, while new custom 45 falls through, stores 45 and
		// reschedules.
		if (StringUtils.equals(resetAssertionIDListInterval, settings.getResetAssertionIDListInterval())) {
			if  (StringUtils.equals(resetAssertionIDListInterval, "daily")) {
				return;
			} 
			else if (customResetInterval == settings.getCustomResetInterval()) {
				return;
			} 
		} 
		settings.setResetAssertionIDListInterval(resetAssertionIDListInterval);
		settings.setCustomResetInterval(customResetInterval);
		toggleResetSchedulerService();
		
	}
	
	/**
	 * Cancels the current reset job and schedules a new one from the stored interval name and
	 * custom value. Callers must write those settings first, since the interval is read back from
	 * settings here.
	 */
	public static void toggleResetSchedulerService() {
		moAssertionIDResetService.unschedule();
		moAssertionIDResetService.reschedule(settings, MoSAMLUtils.getAssertionIDResetInterval(
				settings.getResetAssertionIDListInterval(), settings.getCustomResetInterval()));
	}
	
	/**
	 * save look and feel settings
	 * 
	 * @param loginButtonText
	 * @param errorMsgTemplate
	 * @param enableErrorMsgTemplate
	 * @param enableLoginTemplate
	 * @param loginTemplate
	 * @param enableLoginTemplateForServiceDesk
	 * @param loginTemplateForServiceDesk
	 * @param showLoginButtons
	 * @param hideDefaultLogin
	 * @param disablePasswordAutoComplete
	 */
	
	public void savelookandFeelSettings (String loginButtonText,String errorMsgTemplate,Boolean enableErrorMsgTemplate,Boolean enableLoginTemplate,String loginTemplate,
			Boolean enableLoginTemplateForServiceDesk,String loginTemplateForServiceDesk,Boolean showLoginButtons, Boolean hideDefaultLogin,
			Boolean disablePasswordAutoComplete) {
		LOGGER.info("Saving Look And Feel Configuration");
		// Stored as given except the error template, which is trimmed to empty. No scheduling is
		// affected.
		settings.setLoginButtonText(loginButtonText);
		
		settings.setEnableLoginTemplate(enableLoginTemplate);
		settings.setLoginTemplate(loginTemplate);
		settings.setLoginTemplateForServiceDesk(loginTemplateForServiceDesk);
		settings.setEnableLoginTemplateForServiceDesk(enableLoginTemplateForServiceDesk);
		
		settings.setErrorMsgTemplate(StringUtils.trimToEmpty(errorMsgTemplate));
		settings.setEnableErrorMsgTemplate(enableErrorMsgTemplate);
		settings.setShowLoginButtons(showLoginButtons);
		settings.setHideDefaultLogin(hideDefaultLogin);
		settings.setDisablePasswordAutoComplete(disablePasswordAutoComplete);
	}
	
	/**
	 * save post logout settings
	 * 
	 * @param jiraCustomLogoutURL
	 * @param jiraLogoutTemplate
	 * @param enableJiraLogoutTemplate
	 * @param jsdCustomLogoutURL
	 * @param enableJSDLogoutTemplate
	 * @param jsdLogoutTemplate
	 * @param enableJiraJSDSameLogoutConfig
	 */
	
	public void savePostLogoutSettings(String jiraCustomLogoutURL , String jiraLogoutTemplate ,Boolean enableJiraLogoutTemplate,String jsdCustomLogoutURL,
			Boolean enableJSDLogoutTemplate,String jsdLogoutTemplate,Boolean enableJiraJSDSameLogoutConfig) {
		
		LOGGER.info("Saving Post Logout Settings Configuration");
		// Jira and service desk logout values are stored as given, with no trimming, unlike
		// saveCustomTemplate.
		settings.setJiraCustomLogoutURL(jiraCustomLogoutURL);
		settings.setJiraLogoutTemplate(jiraLogoutTemplate);
		settings.setEnableJiraLogoutTemplate(enableJiraLogoutTemplate);
		
		settings.setJsdCustomLogoutURL(jsdCustomLogoutURL);
		settings.setJsdLogoutTemplate(jsdLogoutTemplate);
		settings.setEnableJSDLogoutTemplate(enableJSDLogoutTemplate);
		settings.setEnableJiraJSDSameLogoutConfig(enableJiraJSDSameLogoutConfig);
	
	}
	
	/**
	 * save remember my login settings
	 * 
	 * @param enableRememberMeCookie
	 * @param enableRememberMyIdpCookie
	 * @param rememberMyIDPCookieLife
	 * @param userConsent
	 * @param enableSessionTimeoutWarning
	 * @param sessionTimeoutWarning
	 */
	
	public void saveRememberMyLoginSettings(Boolean enableRememberMeCookie, Boolean enableRememberMyIdpCookie  , String rememberMyIDPCookieLife, Boolean userConsent , Boolean enableSessionTimeoutWarning, String sessionTimeoutWarning) {
		LOGGER.info("Saving Remember My Login Settings Configuration");
	
		// The cookie lifetime and the timeout warning stay strings here; nothing parses or
		// range-checks them in this method.
		settings.setRememberMeCookieEnabled(enableRememberMeCookie);
		settings.setRememberMyIdpCookieEnabled(enableRememberMyIdpCookie);
		settings.setConfiguredLifeForIdpCookie(rememberMyIDPCookieLife);
		settings.setUserConsent(userConsent);
		settings.setEnableSessionTimeoutWarning(enableSessionTimeoutWarning);
		settings.setSessionTimeoutWarning(sessionTimeoutWarning);
	
	}

	/**
	 * Saving Backdoor Key and Value into Database
	 * 
	 * @param backdoorKey
	 * @param backdoorValue
	 */
	public void saveBackdoorValues(String backdoorKey, String backdoorValue) {
		// Only the key is logged; the value is written to settings without being logged.
		LOGGER.debug("saveBackdoorValues backdoorKey= " + backdoorKey);
		settings.setBackdoorKey(backdoorKey);
		settings.setBackdoorValue(backdoorValue);
	}

	/**
	 * saving role mapping
	 * 
	 * @param roleAttribute
	 * @param createUsersIfRoleMapped
	 * @param keepExistingUserRoles
	 * @param roleMapping
	 * @param defaultGroups
	 * @param enableDefaultGroupsFor
	 * @param onTheFlyGroupCreation
	 * @param onTheFlyDoNotRemoveGroups
	 * @param createNewGroups
	 * @param onTheFlyAssignNewGroupsOnly
	 * @param groupRegexPatternEnabled
	 * @param regexPatternForGroup
	 * @param regexGroups
	 * @param testRegex
	 * @param excludeGroupsRegexPattern
	 * @param regexPatternForExcludeGroups
	 * @param remoteDirectorySync
	 * @param lowercaseGroupName
	 */
	
	public static void saveRoleMapping(String idpID, String roleAttribute, Boolean createUsersIfRoleMapped,
			Boolean keepExistingUserRoles, HashMap<String, String> roleMapping, List<String> defaultGroups,
			String enableDefaultGroupsFor, Boolean onTheFlyGroupCreation, List<String> onTheFlyDoNotRemoveGroups,Boolean createNewGroups, 
			Boolean onTheFlyAssignNewGroupsOnly,Boolean groupRegexPatternEnabled,String regexPatternForGroup,String regexGroups, 
			String testRegex, Boolean excludeGroupsRegexPattern, String regexPatternForExcludeGroups, Boolean remoteDirectorySync, 
			Boolean lowercaseGroupName) {
		
		LOGGER.debug("saveRoleMapping Saving Role Mapping: roleAttribute=" + roleAttribute + ", createUsersIfRoleMapped=" + createUsersIfRoleMapped
				+ ", keepExistingUserRoles=" + keepExistingUserRoles + ", roleMapping=" + roleMapping + ", defaultGroups=" + defaultGroups 
				+ ",onTheFlyGroupCreation = " + onTheFlyGroupCreation + ", onTheFlyDoNotRemoveGroups = " + onTheFlyDoNotRemoveGroups
				+ ", createNewGroups=" + createNewGroups + ", onTheFlyAssignNewGroupsOnly = " + onTheFlyAssignNewGroupsOnly + "groupRegexPatternEnabled" + groupRegexPatternEnabled
				+ "regexPatternForGroup" +regexPatternForGroup+"regexGroups" +regexGroups+"testRegex" +testRegex + ", excludeGroupsRegexPattern = "+ excludeGroupsRegexPattern
				+ ", regexPatternForExcludeGroups = " + regexPatternForExcludeGroups + ", remoteDirectorySync = " + remoteDirectorySync);

		// The default IdP keeps flat fields; any other id gets one JSON object built by
		// constructGroupMappingConfigObj.
		if(StringUtils.equals(idpID, MoPluginConstants.DEFAULT_IDP_ID.getKey())) {
			settings.setRoleAttribute(StringUtils.trim(roleAttribute));
			settings.setKeepExistingUserRoles(BooleanUtils.toBoolean(keepExistingUserRoles));
			settings.setRoleMapping(roleMapping);
			settings.setCreateUsersIfRoleMapped(BooleanUtils.toBoolean(createUsersIfRoleMapped));
			settings.setDefaultGroups(defaultGroups);
			settings.setEnableDefaultGroupsFor(enableDefaultGroupsFor);
			settings.setCreateNewGroups(createNewGroups);
			settings.setOnTheFlyGroupMapping(onTheFlyGroupCreation);
			settings.setOnTheFlyAssignNewGroupsOnly(BooleanUtils.toBoolean(onTheFlyAssignNewGroupsOnly));
			settings.setRemoteDirectorySync(BooleanUtils.toBoolean(remoteDirectorySync));
			// The do-not-remove list, the group regex values, the exclude pattern and the
			// lowercase switch are written only when on-the-fly mapping is on. When it is off, the
			// earlier values stay stored.
			if (BooleanUtils.toBoolean(onTheFlyGroupCreation)) {
				settings.setDefaultGroups(defaultGroups);
				settings.setOnTheFlyDoNotRemoveGroups(onTheFlyDoNotRemoveGroups);
				settings.setGroupRegexPatternEnabled(groupRegexPatternEnabled);
				settings.setRegexPatternForGroup(regexPatternForGroup);
				settings.setRegexGroups(regexGroups);
				settings.setTestRegex(testRegex);
				settings.setExcludeGroupsRegexPattern(excludeGroupsRegexPattern);
				settings.setRegexPatternForExcludeGroups(regexPatternForExcludeGroups);
				settings.setlowercaseGroupName(lowercaseGroupName);
			}
		}
		else {
			// Every argument is passed through; constructGroupMappingConfigObj applies the
			// defaults and substitutes initial default groups for an empty list.
			JSONObject groupMappingObject = constructGroupMappingConfigObj(roleAttribute, createUsersIfRoleMapped, keepExistingUserRoles,
					roleMapping, defaultGroups, enableDefaultGroupsFor , onTheFlyGroupCreation , onTheFlyDoNotRemoveGroups ,createNewGroups, 
					onTheFlyAssignNewGroupsOnly,groupRegexPatternEnabled,regexPatternForGroup,regexGroups,testRegex,excludeGroupsRegexPattern,
					regexPatternForExcludeGroups, remoteDirectorySync, lowercaseGroupName);

			LOGGER.debug("[saveRoleMapping] Group Mapping Config " + groupMappingObject.toString());
			settings.setGroupMappingConfig(groupMappingObject,idpID);
		}
	}

	/**
	 * Builds the stored group mapping object. defaultGroups must not be null, because its size is
	 * read, and an empty list is replaced by settings.getDefaultGroupsForInitialConfiguration().
	 * If anything fails, it is logged and the partly built object is returned.
	 */
	public static JSONObject constructGroupMappingConfigObj(String roleAttribute, Boolean createUsersIfRoleMapped,
			Boolean keepExistingUserRoles, HashMap<String, String> roleMapping, List<String> defaultGroups,
			String enableDefaultGroupsFor , Boolean onTheFlyGroupCreation , List<String> onTheFlyDoNotRemoveGroups ,Boolean createNewGroups, 
			Boolean onTheFlyAssignNewGroupsOnly,Boolean groupRegexPatternEnabled,String regexPatternForGroup,String regexGroups,
			String testRegex, Boolean excludeGroupsRegexPattern, String regexPatternForExcludeGroups, Boolean remoteDirectorySync,
			Boolean lowercaseGroupName) {
		LOGGER.debug("constructGroupMappingConfigObj called roleAttribute=" + roleAttribute + ", createUsersIfRoleMapped=" + createUsersIfRoleMapped
				+ ", keepExistingUserRoles=" + keepExistingUserRoles + ", roleMapping=" + roleMapping + ", defaultGroups=" + defaultGroups 
				+ "onTheFlyGroupCreation = " + onTheFlyGroupCreation + ", onTheFlyDoNotRemoveGroups = " + onTheFlyDoNotRemoveGroups 
				+ ", createNewGroups = " + createNewGroups + ", onTheFlyAssignNewGroupsOnly = " + onTheFlyAssignNewGroupsOnly 
				+ ", excludeGroupsRegexPattern = " + excludeGroupsRegexPattern + ", regexPatternForExcludeGroups = " + regexPatternForExcludeGroups
				+ ", lowercaseGroupName = " + lowercaseGroupName);
		
		JSONObject groupMappingConfigObj = new JSONObject();
		try {
			groupMappingConfigObj.put(MoPluginConstants.ROLE_ATTRIBUTE.getKey(),
					StringUtils.defaultIfBlank(roleAttribute, ""));
			groupMappingConfigObj.put(MoPluginConstants.ON_THE_FLY_GROUP_MAPPING.getKey(),
					BooleanUtils.toBooleanDefaultIfNull(onTheFlyGroupCreation, false));
			groupMappingConfigObj.put(MoPluginConstants.CREATE_NEW_GROUPS.getKey(),
					BooleanUtils.toBooleanDefaultIfNull(createNewGroups, false));
			groupMappingConfigObj.put(MoPluginConstants.CREATE_USER_IF_ROLE_MAPPED.getKey(),
					BooleanUtils.toBooleanDefaultIfNull(createUsersIfRoleMapped, false));
			groupMappingConfigObj.put(MoPluginConstants.KEEP_EXISTING_USER_ROLES.getKey(),
					BooleanUtils.toBooleanDefaultIfNull(keepExistingUserRoles, false));
			
			// An empty array is put first so that the key exists even when no group follows;
			// append then adds to that same array.
			JSONArray defaultGroupsObj = new JSONArray();
			groupMappingConfigObj.put(MoPluginConstants.DEFAULT_GROUPS.getKey(), defaultGroupsObj);
			// saveDefaultAttributeAndGroupMapping passes an empty list, so a newly added IdP picks
			// up the initial default groups through this branch.
			if (defaultGroups.size() == 0) {
				defaultGroups = settings.getDefaultGroupsForInitialConfiguration();
			}
			for (String group : defaultGroups) {
				groupMappingConfigObj.append(MoPluginConstants.DEFAULT_GROUPS.getKey(),group);
			}
			groupMappingConfigObj.put(MoPluginConstants.ON_THE_FLY_ASSIGN_NEW_GROUPS_ONLY.getKey(),
					BooleanUtils.toBooleanDefaultIfNull(onTheFlyAssignNewGroupsOnly, Boolean.FALSE));
			
			// A null or empty list leaves this key absent; insertGroupMappingConfig reads that as
			// an empty list.
			if (onTheFlyDoNotRemoveGroups != null) {
				for (String group : onTheFlyDoNotRemoveGroups) {
					groupMappingConfigObj.append(MoPluginConstants.ON_THE_FLY_DO_NOT_REMOVE_GROUPS.getKey(),group);
				}
			}
			
			JSONObject groupMappingObj = new JSONObject();
			// Group-to-role pairs are copied as given, and putOpt skips pairs with a null value.
			// Pairs with a blank value are still stored here but are dropped when
			// insertGroupMappingConfig reads them back.
			if (roleMapping != null) {
				for (String jiraGroup : roleMapping.keySet()) {
					groupMappingObj.putOpt(jiraGroup, roleMapping.get(jiraGroup));
				}
			}
			groupMappingConfigObj.put(MoPluginConstants.ROLE_MAPPING.getKey(), groupMappingObj);
			// These regex values and switches are put without defaults. insertGroupMappingConfig
			// supplies false or an empty string when a key is missing.
			groupMappingConfigObj.put(MoPluginConstants.GROUP_REGEX_PATTERN_ENABLED.getKey(),groupRegexPatternEnabled);
			groupMappingConfigObj.put(MoPluginConstants.REGEX_PATTERN_FOR_GROUP.getKey(),regexPatternForGroup );
			groupMappingConfigObj.put(MoPluginConstants.REGEX_GROUPS.getKey(),regexGroups);
			groupMappingConfigObj.put(MoPluginConstants.TEST_REGEX.getKey(),testRegex);
			groupMappingConfigObj.put(MoPluginConstants.EXCLUDE_GROUPS_REGEX_PATTERN.getKey(),excludeGroupsRegexPattern);
			groupMappingConfigObj.put(MoPluginConstants.REGEX_PATTERN_FOR_EXCLUDE_GROUPS.getKey(), regexPatternForExcludeGroups);
			// A blank choice falls back to applying default groups to new users only.
			groupMappingConfigObj.put(MoPluginConstants.ENABLE_DEFAULT_GROUPS_FOR.getKey(),
					StringUtils.defaultIfBlank(enableDefaultGroupsFor, MoPluginConstants.ENABLE_DEFAULT_GROUPS_FOR_NEW_USERS.getKey()));
			groupMappingConfigObj.put(MoPluginConstants.REMOTE_DIRECTORY_SYNC.getKey(), remoteDirectorySync);
			groupMappingConfigObj.put(MoPluginConstants.LOWER_CASE_GROUP_NAME.getKey(), lowercaseGroupName);
		}
		catch (Exception e) {
			LOGGER.error(e.getMessage());
			LOGGER.error("An error occurred while initializing group mapping configurations");
		}
		
		return groupMappingConfigObj;
	}

	/**
	 * save import metadata
	 * 
	 * @param inputUrl
	 * @param idpMetadataUrl
	 * @param refreshMetadata
	 * @param refreshInterval
	 * @param customRefreshInterval
	 * @param customRefreshIntervalUnit
	 */

	public void saveImportMetadata(String idpID, String inputUrl, String idpMetadataUrl, Boolean refreshMetadata,
			String refreshInterval, Integer customRefreshInterval, String customRefreshIntervalUnit) {
		// Always stored as a per-id JSON object, including for the default IdP id.
		LOGGER.info("Saving Configuration for Import Metadata");
		LOGGER.debug("inputUrl = " + inputUrl + " idpMetadataUrl = " + idpMetadataUrl + " refreshMetadata = "
				+ refreshMetadata + "refreshInterval = " + refreshInterval + " customRefreshInterval = "
				+ customRefreshInterval + " customRefreshIntervalUnit = " + customRefreshIntervalUnit);
		JSONObject importMetadataObj = constructImportMetadataObj(inputUrl, idpMetadataUrl, refreshMetadata,
				refreshInterval, customRefreshInterval, customRefreshIntervalUnit);
		settings.setImportMetadataConfig(importMetadataObj,idpID);
	}

	/**
	 * Blank URLs become empty strings, the interval becomes hourly, a null custom interval becomes
	 * 60 and a blank unit becomes minutes; the refresh switch is false when null.
	 */
	public static JSONObject constructImportMetadataObj(String inputUrl, String idpMetadataUrl, Boolean refreshMetadata,
			String refreshInterval, Integer customRefreshInterval, String customRefreshIntervalUnit) {
		JSONObject importMetadataObj = new JSONObject();
		try {
			importMetadataObj.put(MoPluginConstants.INPUT_METADATA_URL.getKey(),
					StringUtils.defaultIfBlank(inputUrl, ""));
			importMetadataObj.put(MoPluginConstants.IDP_METADATA_URL.getKey(),
					StringUtils.defaultIfBlank(idpMetadataUrl, ""));
			importMetadataObj.put(MoPluginConstants.REFRESH_METADATA.getKey(), BooleanUtils.toBoolean(refreshMetadata));
			importMetadataObj.put(MoPluginConstants.METADATA_REFRESH_INTERVAL.getKey(),
					StringUtils.defaultIfBlank(refreshInterval, "hourly"));
			importMetadataObj.put(MoPluginConstants.CUSTOM_REFRESH_INTERVAL.getKey(),
					(customRefreshInterval != null) ? customRefreshInterval : 60);
			importMetadataObj.put(MoPluginConstants.CUSTOM_REFRESH_INTERVAL_UNIT.getKey(),
					StringUtils.defaultIfBlank(customRefreshIntervalUnit, "minutes"));

		} catch (Exception e) {
			LOGGER.error("An error occurred while initializing import metadata configurations", e);
		}
		return importMetadataObj;
	}
	
	public static void saveDefaultAttributeAndGroupMapping(String idpID) {
		// Initial attribute mapping: username and email both come from NameID, the login attribute
		// is username, fallback is on and regex is off. saveIdPConfiguration calls this only for
		// ids it has not seen before, so the JSON paths of both saves are the ones taken.
		saveAttributeMapping(idpID, "NameID", "NameID", "", Boolean.FALSE, "", "",
				Boolean.FALSE, "", "", "", Boolean.FALSE, "username", new HashMap<String, String>(), Boolean.TRUE,
				new HashMap<String, String>());
		// Initial group mapping: no role attribute, default groups for new users from the initial
		// list (the empty list triggers that), create-new-groups and assign-new-groups-only on,
		// and on-the-fly, regex, remote sync and lowercase off.
		saveRoleMapping(idpID, "", Boolean.FALSE, Boolean.FALSE, new HashMap<String, String>(), new ArrayList<String>(),
				MoPluginConstants.ENABLE_DEFAULT_GROUPS_FOR_NEW_USERS.getKey(), Boolean.FALSE,
				new ArrayList<String>(), Boolean.TRUE, Boolean.TRUE, Boolean.FALSE, "", "", "",
				Boolean.FALSE, "", Boolean.FALSE, Boolean.FALSE);
	}
	
	/**
	 * Save SP public certificate and private key.
	 * 
	 * @param publicCertificate
	 * @param privateCertificate
	 * @throws CertificateException
	 */
	public void saveSPCertificates(String publicCertificate, String privateCertificate) throws CertificateException {
		// Both certificates are serialized and stored before the public one is parsed. If parsing
		// throws CertificateException, the new certificates are already saved but the recorded
		// expiry and the expiry check still reflect the previous certificate.
		LOGGER.info("Saving Custom Certificates configuration");
		LOGGER.debug("publicCertificate = " + publicCertificate);
		settings.setPublicSPCertificate(MoSAMLUtils.serializePublicCertificate(publicCertificate));
		settings.setPrivateSPCertificate(MoSAMLUtils.serializePrivateCertificate(privateCertificate));
		
		CertificateFactory cf = CertificateFactory.getInstance("X.509");
		// The PEM text is read as UTF-8 bytes by the standard X.509 factory; only the notAfter
		// date is kept, stored as its toString text.
		X509Certificate cert = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(publicCertificate.getBytes(StandardCharsets.UTF_8)));
		settings.setSPCertExpireOn(cert.getNotAfter().toString());
		// The check is rescheduled to start now, in whole seconds; for example, 5,123 milliseconds
		// become 5.
		certificateExpiryCheck.reschedule(System.currentTimeMillis() / 1000);
	}
	
	/**
	 * Save Custom Template
	 * @param errorMsgTemplate
	 * @param logoutTemplate
	 * @param enableErrorMsgTemplate
	 */
	public void saveCustomTemplate(String errorMsgTemplate ,String logoutTemplate ,Boolean enableErrorMsgTemplate)
	{ 
		// The logout template is stored as the Jira logout template, not the service desk one;
		// both templates are trimmed to empty.
		LOGGER.info("Saving Custom Template configuration");
		LOGGER.debug("errorMsgTemplate = " + errorMsgTemplate + " enableErrorMsgTemplate = " + enableErrorMsgTemplate + " logoutTemplate = "
				+ logoutTemplate);
		settings.setErrorMsgTemplate(StringUtils.trimToEmpty(errorMsgTemplate));
		settings.setJiraLogoutTemplate(StringUtils.trimToEmpty(logoutTemplate));
		settings.setEnableErrorMsgTemplate(enableErrorMsgTemplate);
	}

	/**
	 * Reads the uploaded file with commons-io and configures the IdP as a first import, not a
	 * refresh. It then resets import metadata to no refresh with empty URLs, so
	 * toggleSchedulerService cancels any refresh job for the id. Any Throwable, including a read
	 * failure, is rethrown as a METADATA_PARSE MoPluginException.
	 */
	public void uploadMetadata(String idpID, String idpName, File xmlFile, String metadataOption) {
		LOGGER.debug("uplaodMetadata called ");
		LOGGER.debug("Metadata File = " + xmlFile);
		try {
			String metadata = FileUtils.readFileToString(xmlFile);
			LOGGER.debug("Metadata String from file = " + metadata);
			configureFromMetadata(idpID,idpName,metadata,false);
			saveMetadataOption(idpID,metadataOption);
			saveImportMetadata(idpID, "", "", false, "hourly", 60, "minutes");
			toggleSchedulerService(idpID);
		} catch (Throwable t) {
			LOGGER.error("An error occurred while parsing IDP Metadata XML");
			LOGGER.error(MoPluginException.PluginErrorCode.METADATA_PARSE.getMessage(), t);
			throw new MoPluginException(MoPluginException.PluginErrorCode.METADATA_PARSE, t.getMessage(),t);
		}
	}
	
	/**
	 * Fetches from effectiveUrl while keeping the typed url as the input URL in the import
	 * metadata. Refresh is stored as off, and no scheduler toggle or exception wrapping happens
	 * here, unlike uploadMetadata.
	 */
	public void fetchMetadata(String idpID,String idpName, String url, String effectiveUrl , String metadataOption) {
		LOGGER.info("fetching metadata ");
		String metadata = MoHttpUtils.sendGetRequest(effectiveUrl);
		LOGGER.debug("Metadata fetched from the configured URl = " + metadata);
		configureFromMetadata(idpID,idpName, metadata,false);
		saveMetadataOption(idpID,metadataOption);
		saveImportMetadata(idpID, url , effectiveUrl , false, "hourly", 60, "minutes");
		// Also rewrites the input URL inside the stored advanced SSO object, since
		// constructIdpConfigObject lets that object's values win over the import metadata ones.
		saveAdvancedSSOConfig(idpID, effectiveUrl);
	}
	
	/**
	 * Rebuilds the stored advanced SSO object with only the metadata URL replaced. Without a
	 * stored object nothing happens. A stored object missing any read key makes the strict getters
	 * throw JSONException, which is logged, and nothing is written.
	 */
	public static void saveAdvancedSSOConfig(String idpID, String effectiveUrl) {
		try {
			JSONObject advancedSSOConfigObj = settings.getAdvancedSSOConfig(idpID);
			if(advancedSSOConfigObj != null) {
				JSONObject advancedSSOConfig = constructAdvancedSSOConfig(advancedSSOConfigObj.getBoolean(
														MoPluginConstants.ALLOW_USER_CREATION.getKey()),
														advancedSSOConfigObj.getString(MoPluginConstants.DEFAULT_USER_DIRECTORY.getKey()),
														advancedSSOConfigObj.getBoolean(MoPluginConstants.FORCE_AUTHENTICATION.getKey()),
														effectiveUrl,
														advancedSSOConfigObj.getBoolean(MoPluginConstants.REFRESH_METADATA.getKey()),
														advancedSSOConfigObj.getString(MoPluginConstants.METADATA_REFRESH_INTERVAL.getKey()),
														advancedSSOConfigObj.getInt(MoPluginConstants.CUSTOM_REFRESH_INTERVAL.getKey()),
														advancedSSOConfigObj.getString(MoPluginConstants.CUSTOM_REFRESH_INTERVAL_UNIT.getKey()),
														advancedSSOConfigObj.getString(MoPluginConstants.RELAY_STATE.getKey()),
														advancedSSOConfigObj.getString(MoPluginConstants.RELAY_STATE_REDIRECTION_TYPE.getKey()),
														advancedSSOConfigObj.getBoolean(MoPluginConstants.PASSIVE_SSO.getKey()),
														advancedSSOConfigObj.getString(MoPluginConstants.CUSTOM_SP_ENTITY_ID.getKey()));
				settings.setAdvancedSSOConfig(advancedSSOConfig, idpID);
			}
		}
		catch (JSONException e) {
			LOGGER.error("An Error Occurred while saving Advanced SSO Config ", e);
		}

	}
	
	/**
	 * The id must resolve to a stored configuration, since the result is dereferenced at once. For
	 * non-default ids, the refresh flag and interval come from the advanced SSO object, because
	 * constructIdpConfigObject inserts it last. The interval is worked out by
	 * MoSAMLUtils.getMetadataRefreshInterval from the interval name, custom value and unit.
	 */
	public void toggleSchedulerService(String idpID) {
		MoIDPConfig idpConfig = constructIdpConfigObject(idpID);
		if (BooleanUtils.toBoolean(idpConfig.getRefreshMetadata())) {
			int interval = MoSAMLUtils.getMetadataRefreshInterval(idpConfig.getRefreshInterval(),
					idpConfig.getCustomRefreshInterval(), idpConfig.getCustomRefreshIntervalUnit());
			metadataRefreshService.reschedule(interval, idpConfig);
		} else {
			metadataRefreshService.unschedule(idpConfig.getId());
		}
	}

	
	public static void configureFromMetadata(String idpID, String idpName, String metadata,Boolean isRefreshTask) {
		LOGGER.info("Saving IdP Configuration from Metadata file");
		// Every character outside printable ASCII (0x20 to 0x7E) is removed before parsing. That
		// includes line breaks, tabs and non-ASCII letters, so an accented letter in an
		// organization name disappears from the parsed values.
		metadata = metadata.replaceAll("[^\\x20-\\x7e]", "");
		MoIDPMetadata idpMetadata = new MoIDPMetadata(metadata);
		String idpEntityId = idpMetadata.getEntityId();
		// Fallback values used when the metadata or the stored configuration supplies nothing
		// else: redirect bindings, empty URLs, signed requests and SSO enabled for both products.
		String ssoBinding = "HttpRedirect";
		String ssoUrl = "";
		String sloBinding = "HttpRedirect";
		String sloUrl = "";
		String sloResponseLocationUrl = "";
		String nameIdFormat = "";
		String authnContextClass = "";
		String otherAuthnContextClass = "";
		Boolean isRequestSigned = Boolean.TRUE;
		Boolean enableSsoForSoftware = Boolean.TRUE;
		Boolean enableSsoForServiceDesk = Boolean.TRUE;
		Boolean remoteDirectorySync = Boolean.FALSE;

		// Not a refresh: take the endpoints from the metadata
		if (!BooleanUtils.toBoolean(isRefreshTask)) {
			// These three values are read from static members of MoIDPMetadata, not from
			// idpMetadata. Blank ones become the unspecified NameID format, None and an empty
			// string.
			nameIdFormat = StringUtils.defaultIfBlank(MoIDPMetadata.nameIdFormat,
					"urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified");
			authnContextClass = StringUtils.defaultIfBlank(MoIDPMetadata.authnContextClass, "None");
			otherAuthnContextClass = StringUtils.defaultIfBlank(MoIDPMetadata.otherAuthnContextClass, "");
			// The HTTP-Redirect endpoint is preferred; only when it is absent is the HTTP-POST one
			// used and the binding switched to HttpPost.
			if (idpMetadata.getSingleSignOnServices().containsKey("urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect")) {
				ssoBinding = "HttpRedirect";
				ssoUrl = idpMetadata.getSingleSignOnServices().get("urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect");
			} else {
				ssoBinding = "HttpPost";
				ssoUrl = idpMetadata.getSingleSignOnServices().get("urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST");
			}

			// With no logout service listed, the SLO URL and response location stay empty and the
			// binding stays HttpRedirect. Each listed service carries its own location and
			// responseLocation values.
			if (idpMetadata.getSingleLogoutServices().size() > 0) {
				if (idpMetadata.getSingleLogoutServices().containsKey("urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect")) {
					sloBinding = "HttpRedirect";
					sloUrl = idpMetadata.getSingleLogoutServices().get("urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect").get("location");
					sloResponseLocationUrl = idpMetadata.getSingleLogoutServices().get("urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect").get("responseLocation");
				} else {
					sloBinding = "HttpPost";
					sloUrl = idpMetadata.getSingleLogoutServices().get("urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST").get("location");
					sloResponseLocationUrl = idpMetadata.getSingleLogoutServices().get("urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST")
							.get("responseLocation");
				}
			}
		} 
		else {
			// A refresh takes endpoints, formats, bindings, signing and product switches from the
			// stored configuration. Only the entity id and the certificates come from the new
			// metadata, so changes an admin made to endpoints survive a refresh.
			MoIDPConfig idpConfig = MoPluginHandler.constructIdpConfigObject(idpID);
			nameIdFormat = idpConfig.getNameIdFormat();
			authnContextClass = idpConfig.getAuthnContextClass();
			otherAuthnContextClass = idpConfig.getOtherAuthnContextClass();
			ssoBinding = idpConfig.getSsoBindingType();
			ssoUrl = idpConfig.getSsoUrl();
			sloUrl = idpConfig.getSloUrl();
			sloResponseLocationUrl = idpConfig.getSloResponseLocationUrl();
			sloBinding = idpConfig.getSloBindingType();
			isRequestSigned = idpConfig.getSignedRequest();
			enableSsoForSoftware = idpConfig.getEnableSsoForSoftware();
			enableSsoForServiceDesk = idpConfig.getEnableSsoForServiceDesk();
			remoteDirectorySync = idpConfig.getRemoteDirectorySync();
		}

		// The first signing certificate becomes the primary one, so metadata without any signing
		// certificate fails at this point.
		String x509Certificate = idpMetadata.getSigningCertificates().get(0);
		List<String> x509AllCertificates = idpMetadata.getSigningCertificates();

		LOGGER.debug("[configureFromMetadata]idpEntityId=" + idpEntityId + ", ssoUrl=" + ssoUrl 
				+ ", ssoBindingType=" + ssoBinding + ", sloUrl=" + sloUrl + ", sloBindingType=" + sloBinding);

		// Goes through the normal save, so a first import under a new id also gets the default
		// attribute and group mappings and joins both SSO lists.
		saveIdPConfiguration(idpID , idpName, idpEntityId, ssoBinding, ssoUrl, sloBinding, sloUrl, sloResponseLocationUrl,
				x509AllCertificates, x509Certificate, isRequestSigned, nameIdFormat, authnContextClass,
				otherAuthnContextClass, enableSsoForSoftware,enableSsoForServiceDesk);
	}

	private static JSONObject constructIdpConfig(String idpID, String idpName, String idpEntityId, String ssoBinding,
			String ssoUrl, String sloBinding, String sloUrl, String sloResponseLocationUrl,
			List<String> x509AllCertificates, String x509Certificate, Boolean signedRequest, String nameIdFormat,
			String authnContextClass, String otherAuthnContextClass,Boolean enableSsoForSoftware, Boolean enableSsoForServiceDesk) {
		// Strings are trimmed to empty, blank bindings become HttpRedirect, a null signedRequest
		// becomes false, and null product switches become true. A JSONException is logged and the
		// partly built object is returned.
		JSONObject idpConfigObj = new JSONObject();
		try {
			idpConfigObj.put(MoPluginConstants.IDP_ID.getKey(), idpID);
			idpConfigObj.put(MoPluginConstants.IDP_NAME.getKey(), StringUtils.trimToEmpty(idpName));
			idpConfigObj.put(MoPluginConstants.IDP_ENTITY_ID.getKey(), StringUtils.trimToEmpty(idpEntityId));
			idpConfigObj.put(MoPluginConstants.SSO_URL.getKey(), StringUtils.trimToEmpty(ssoUrl));
			idpConfigObj.put(MoPluginConstants.SLO_URL.getKey(), StringUtils.trimToEmpty(sloUrl));
			idpConfigObj.put(MoPluginConstants.SLO_RESPONSE_LOCATION_URL.getKey(), StringUtils.trimToEmpty(sloResponseLocationUrl));
			idpConfigObj.put(MoPluginConstants.SSO_BINDING_TYPE.getKey(),
					StringUtils.defaultIfBlank(ssoBinding, "HttpRedirect"));
			idpConfigObj.put(MoPluginConstants.SLO_BINDING_TYPE.getKey(),
					StringUtils.defaultIfBlank(sloBinding, "HttpRedirect"));
			// serializePublicCertificate normalizes the certificate text; a null result is stored
			// as an empty string through Objects.toString.
			idpConfigObj.putOpt(MoPluginConstants.X509_CERTIFICATE.getKey(),
					StringUtils.trimToEmpty(Objects.toString(MoSAMLUtils.serializePublicCertificate(x509Certificate), "")));
			idpConfigObj.put(MoPluginConstants.NAME_ID_FORMAT.getKey(), StringUtils.trimToEmpty(nameIdFormat));
			idpConfigObj.put(MoPluginConstants.AUTHN_CONTEXT_CLASS.getKey(), StringUtils.trimToEmpty(authnContextClass));
			idpConfigObj.put(MoPluginConstants.OTHER_AUTHN_CONTEXT_CLASS.getKey(),
					StringUtils.trimToEmpty(otherAuthnContextClass));
			// The list must not be null, because it is iterated. An empty list leaves the key
			// absent, and insertIDPConfig then returns an empty certificate list.
			for (String certificate : x509AllCertificates) {
				idpConfigObj.append(MoPluginConstants.ALL_X509_CERTIFICATES.getKey(), StringUtils.trimToEmpty(MoSAMLUtils.serializePublicCertificate(certificate)));
			}
			idpConfigObj.put(MoPluginConstants.SIGNED_REQUEST.getKey(),
					BooleanUtils.toBooleanDefaultIfNull(signedRequest, false));
			idpConfigObj.put(MoPluginConstants.ENABLE_SSO_FOR_SOFTWARE.getKey(),
					BooleanUtils.toBooleanDefaultIfNull(enableSsoForSoftware, true));
			idpConfigObj.put(MoPluginConstants.ENABLE_SSO_FOR_SERVICE_DESK.getKey(),
					BooleanUtils.toBooleanDefaultIfNull(enableSsoForServiceDesk, true));

		} catch (JSONException e) {
			LOGGER.error(e.getMessage());
		}
		return idpConfigObj;
	}

	public static MoIDPConfig constructIdpConfigObject(String idpID) {
		LOGGER.debug("constructIdPConfigObject called");
		// Stays null when a non-default id has no stored object or when a failure happens before
		// the object is created. A failure after creation is caught below, and the partly filled
		// object is returned.
		MoIDPConfig idpConfig = null;
		try {
			// Old IDP Configuration
			if (StringUtils.equals(idpID, MoPluginConstants.DEFAULT_IDP_ID.getKey())) {
				// The default IdP is rebuilt from flat settings through the same construct helpers
				// used for saving, always under the name IDP, so both kinds of IdP go through
				// identical insert code.
				JSONObject idpConfigObj = MoPluginHandler.constructIdpConfig(idpID, "IDP", settings.getIdpEntityId(),
						settings.getSsoBindingType(), settings.getSsoServiceUrl(), settings.getSloBindingType(), settings.getSloServiceUrl(),
						settings.getSloResponseLocationUrl(), settings.getAllX509Certificates(), settings.getX509Certificate(),
						settings.getSignedRequest(), settings.getNameIdFormat(), settings.getAuthnContextClass(),
						settings.getOtherAuthnContextClass(), settings.getEnableSsoForSoftware(), settings.getEnableSsoForServiceDesk());

				if (idpConfigObj != null) {
					idpConfig = new MoIDPConfig();
					insertIDPConfig(idpConfig, idpConfigObj);

					JSONObject attributeMappingConfigObj = MoPluginHandler.constructAttributeConfig(
							settings.getUsernameAttribute(), settings.getEmailAttribute(),
							settings.getFullNameAttribute(), settings.getUseSeparateNameAttributes(),
							settings.getFirstNameAttribute(), settings.getLastNameAttribute(),
							settings.getKeepExistingUserAttributes(), settings.getRegexPattern(),
							settings.getRegexUserProfile(), settings.getTestUserRegex(), settings.getRegexPatternEnabled(),
							settings.getLoginUserAttribute(), settings.getLoginUserCrowdAttributeMapping(), 
							settings.getFallbackOptionEnabled(), settings.getCustomAttributeMapping());
					if (attributeMappingConfigObj != null) {
						MoPluginHandler.inserAttributeMappingConfig(idpConfig, attributeMappingConfigObj);
					}

					JSONObject groupMappingConfigObj = MoPluginHandler.constructGroupMappingConfigObj(
							settings.getRoleAttribute(), settings.getCreateUsersIfRoleMapped(),
							settings.getKeepExistingUserRoles(), settings.getRoleMapping(),
							(List<String>) settings.getDefaultGroups(), settings.getEnableDefaultGroupsFor(),
							settings.getOnTheFlyGroupMapping(), (List<String>) settings.getOnTheFlyDoNotRemoveGroups(),
							settings.getCreateNewGroups(), settings.getOnTheFlyAssignNewGroupsOnly(),
							settings.getGroupRegexPatternEnabled(), settings.getRegexPatternForGroup(),
							settings.getRegexGroups(), settings.getTestRegex(), settings.getExcludeGroupsRegexPattern(),
							settings.getRegexPatternForExcludeGroups(), settings.getRemoteDirectorySync(),
							settings.getlowercaseGroupName());

					if (groupMappingConfigObj != null) {
						MoPluginHandler.insertGroupMappingConfig(idpConfig, groupMappingConfigObj);
					}
					
					JSONObject orgConfigObj = constructOrganizationMappingConfig(settings.getOrganizationAttribute(),
							settings.getKeepExistingOrganization(), (List<String>) settings.getDefaultProjectsForOrganization());
					LOGGER.debug("orgConfigObj : " + orgConfigObj);
					if (orgConfigObj != null) {
						MoPluginHandler.insertOrgMappingConfig(idpConfig, orgConfigObj);
					}

					// The metadata option is looked up per id even for the default IdP.
					idpConfig.setMetadataOption(settings.getMetadataOption(idpID));
					JSONObject importMetadataConfigObj = constructImportMetadataObj(settings.getInputMetadataUrl(),
							settings.getIdpMetadataURL(), settings.getRefreshMetadata(), settings.getRefreshInterval(),
							settings.getCustomRefreshInterval(), settings.getCustomRefreshIntervalUnit());
					MoPluginHandler.insertImportMetadataConfig(idpConfig, importMetadataConfigObj);

					// For the default IdP, this object draws its URL and refresh values from the
					// same flat fields as the import metadata object, so the two agree when it
					// overrides them.
					JSONObject advancedSSOConfigObj = constructAdvancedSSOConfig(settings.getAllowUserCreation(),
							settings.getDefaultUserDirectory(), settings.getForceAuthentication(),
							settings.getInputMetadataUrl(), settings.getRefreshMetadata(), settings.getRefreshInterval(),
							settings.getCustomRefreshInterval(), settings.getCustomRefreshIntervalUnit(), 
							settings.getRelayState(), settings.getRelayStateRedirectionType(), settings.getPassiveSSO(), settings.getCustomSPEntityID());
					if(advancedSSOConfigObj != null) {
						MoPluginHandler.insertAdvancedSSOConfig(idpConfig, advancedSSOConfigObj);
					}
				}
			}

			// New IDP Configuration
			else {
				LOGGER.debug("[constructIdPConfigObject]IDP ID: " + idpID);
				// Non-default ids read each stored JSON object; a missing IdP object leaves the
				// result null.
				JSONObject idpConfigObj = settings.getIdpConfig(idpID);
				if (idpConfigObj != null) {
					LOGGER.debug("idpConfig not null");
					idpConfig = new MoIDPConfig();
					insertIDPConfig(idpConfig, idpConfigObj);

					JSONObject attributeMappingConfigObj = settings.getAttributeMappingConfig(idpID);
					if (attributeMappingConfigObj != null) {
						MoPluginHandler.inserAttributeMappingConfig(idpConfig, attributeMappingConfigObj);
					}

					JSONObject groupMappingConfigObj = settings.getGroupMappingConfig(idpID);
					if (groupMappingConfigObj != null) {
						MoPluginHandler.insertGroupMappingConfig(idpConfig, groupMappingConfigObj);
					}
					
					JSONObject orgConfigObj = settings.getOrgMappingConfig(idpID);
					LOGGER.debug("orgConfigObj : " + orgConfigObj);
					// Without a stored organization object, one is built from the global
					// organization settings for this call only; it is not saved.
					if (orgConfigObj == null) {
						LOGGER.debug("creating default iDP Config : ");
						orgConfigObj = constructOrganizationMappingConfig(settings.getOrganizationAttribute(),
								settings.getKeepExistingOrganization(), (List<String>) settings.getDefaultProjectsForOrganization());
					}
					LOGGER.debug("orgConfigObj : " + orgConfigObj);
					MoPluginHandler.insertOrgMappingConfig(idpConfig, orgConfigObj);

					idpConfig.setMetadataOption(settings.getMetadataOption(idpID));
					JSONObject importMetadataConfigObj = settings.getImportMetadataConfig(idpID);
					// A missing import metadata object is handled inside
					// insertImportMetadataConfig, which then applies fixed defaults.
					MoPluginHandler.insertImportMetadataConfig(idpConfig, importMetadataConfigObj);

					JSONObject advancedSSOConfigObj = settings.getAdvancedSSOConfig(idpID);
					
					// Without a stored advanced object, user creation comes from the group
					// mapping's RESTRICT_USER_CREATION flag, inverted: restrict true gives allow
					// false. The other values come from what idpConfig already holds and from the
					// global relay state settings. The result is stored, so later calls find it.
					if (advancedSSOConfigObj == null ) {
						Boolean restrictUserCreation = idpConfig.getAllowUserCreation();
						if (restrictUserCreation == null) {
							restrictUserCreation = groupMappingConfigObj.optBoolean(MoPluginConstants.RESTRICT_USER_CREATION.getKey(), false);
							idpConfig.setAllowUserCreation(!restrictUserCreation);
						}
							
						advancedSSOConfigObj = constructAdvancedSSOConfig(idpConfig.getAllowUserCreation(),
								idpConfig.getDefaultUserDirectory(), idpConfig.getForceAuthentication(),
								idpConfig.getInputUrl(), idpConfig.getRefreshMetadata(), idpConfig.getRefreshInterval(),
								idpConfig.getCustomRefreshInterval(), idpConfig.getCustomRefreshIntervalUnit(), 
								settings.getRelayState(), settings.getRelayStateRedirectionType(), 
								idpConfig.getPassiveSSO(), idpConfig.getCustomSPEntityID());
						settings.setAdvancedSSOConfig(advancedSSOConfigObj, idpID);
					}
					// Inserted last on purpose: its refresh flag, interval and input URL overwrite
					// those set by insertImportMetadataConfig above.
					MoPluginHandler.insertAdvancedSSOConfig(idpConfig, advancedSSOConfigObj);	
				}
			}

		} catch (Throwable t) {
			t.printStackTrace();
			LOGGER.error("An exception occurred while initializing IDP Configurations " + t.getMessage());
		}

		return idpConfig;

	}

	/**
	 * Every read uses an opt* call with a default, so missing keys never throw; the certificate
	 * array is copied into a new list. A failure is logged, and the object keeps whatever was set
	 * before it.
	 */
	private static void insertIDPConfig(MoIDPConfig idpConfig, JSONObject idpConfigObj) {
		try {
			idpConfig.setId(idpConfigObj.optString(MoPluginConstants.IDP_ID.getKey(), ""));
			idpConfig.setIdpName(idpConfigObj.optString(MoPluginConstants.IDP_NAME.getKey(), ""));
			idpConfig.setIdpEntityId(idpConfigObj.optString(MoPluginConstants.IDP_ENTITY_ID.getKey(), ""));
			idpConfig.setSsoUrl(idpConfigObj.optString(MoPluginConstants.SSO_URL.getKey(), ""));
			idpConfig.setSsoBindingType(
					idpConfigObj.optString(MoPluginConstants.SSO_BINDING_TYPE.getKey(), "HttpRedirect"));
			idpConfig.setSloUrl(idpConfigObj.optString(MoPluginConstants.SLO_URL.getKey(), ""));
			idpConfig.setSloResponseLocationUrl(idpConfigObj.optString(MoPluginConstants.SLO_RESPONSE_LOCATION_URL.getKey(), ""));
			idpConfig.setSloBindingType(
					idpConfigObj.optString(MoPluginConstants.SLO_BINDING_TYPE.getKey(), "HttpRedirect"));
			idpConfig.setX509Certificate(idpConfigObj.optString(MoPluginConstants.X509_CERTIFICATE.getKey(), ""));
			JSONArray certificates = idpConfigObj.optJSONArray(MoPluginConstants.ALL_X509_CERTIFICATES.getKey());
			List<String> x509AllCertificates = new ArrayList<String>();
			if (certificates != null) {
				for (int i = 0; i < certificates.length(); i++) {
					x509AllCertificates.add(certificates.getString(i));
				}
			}
			idpConfig.setCertificates(x509AllCertificates);
			// Defaults to true when the key is missing, while constructIdpConfig stores false for
			// a null value; the true default only applies to stored objects without this key.
			idpConfig.setSignedRequest(idpConfigObj.optBoolean(MoPluginConstants.SIGNED_REQUEST.getKey(), true));
			idpConfig.setNameIdFormat(idpConfigObj.optString(MoPluginConstants.NAME_ID_FORMAT.getKey(),
					"urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified"));
			idpConfig.setAuthnContextClass(
					idpConfigObj.optString(MoPluginConstants.AUTHN_CONTEXT_CLASS.getKey(), "None"));
			idpConfig.setOtherAuthnContextClass(
					idpConfigObj.optString(MoPluginConstants.OTHER_AUTHN_CONTEXT_CLASS.getKey(), ""));
			idpConfig.setEnableSsoForSoftware(idpConfigObj.optBoolean(MoPluginConstants.ENABLE_SSO_FOR_SOFTWARE.getKey(), true));
			idpConfig.setEnableSsoForServiceDesk(idpConfigObj.optBoolean(MoPluginConstants.ENABLE_SSO_FOR_SERVICE_DESK.getKey(), true));
		} catch (Exception e) {
			LOGGER.error("An error occurred while creating IDP configurations", e);
		}
	}

	/**
	 * Defaults mirror constructAttributeConfig: NameID for username and email, username for the
	 * login attribute, and false or empty for the rest.
	 */
	private static void inserAttributeMappingConfig(MoIDPConfig idpConfig, JSONObject attributeMappingConfigObj)
			throws JSONException {

		idpConfig.setUsernameAttr(
				attributeMappingConfigObj.optString(MoPluginConstants.USERNAME_ATTRIBUTE.getKey(), "NameID"));
		idpConfig.setEmailAttr(attributeMappingConfigObj.optString(MoPluginConstants.EMAIL_ATTRIBUTE.getKey(), "NameID"));
		idpConfig.setFullNameAttr(attributeMappingConfigObj.optString(MoPluginConstants.FULL_NAME_ATTRIBUTE.getKey(), ""));
		idpConfig.setUseSeparateNameAttribute(
				attributeMappingConfigObj.optBoolean(MoPluginConstants.USE_SEPARATE_NAME_ATTRIBUTE.getKey(), false));
		idpConfig.setFirstNameAttribute(attributeMappingConfigObj.optString(MoPluginConstants.FIRST_NAME_ATTRIBUTE.getKey(), ""));
		idpConfig.setLastNameAttribute(attributeMappingConfigObj.optString(MoPluginConstants.LAST_NAME_ATTRIBUTE.getKey(), ""));
		idpConfig.setKeepExistingUserAttributes(
				attributeMappingConfigObj.optBoolean(MoPluginConstants.KEEP_EXISTING_USER_ATTRIBUTES.getKey(), false));

		idpConfig.setRegexPattern(attributeMappingConfigObj.optString(MoPluginConstants.REGEX_PATTERN.getKey(), ""));
		idpConfig.setRegexUserProfile(attributeMappingConfigObj.optString(MoPluginConstants.REGEX_USER_PROFILE.getKey(), ""));
		idpConfig.setTestUserRegex(attributeMappingConfigObj.optString(MoPluginConstants.TEST_USER_REGEX.getKey(), ""));
		idpConfig.setRegexPatternEnabled(
				attributeMappingConfigObj.optBoolean(MoPluginConstants.ENABLE_REGEX_PATTERN.getKey(), false));
		idpConfig.setFallbackOptionEnabled(
				attributeMappingConfigObj.optBoolean(MoPluginConstants.ENABLE_FALLBACK_OPTION.getKey(), false));
		idpConfig.setLoginUserAttribute(
				attributeMappingConfigObj.optString(MoPluginConstants.LOGIN_USER_ATTRIBUTE.getKey(), "username"));

		JSONObject attributeMapping = attributeMappingConfigObj
				.optJSONObject(MoPluginConstants.CUSTOM_ATTRIBUTE_MAPPING.getKey());
		HashMap<String, String> customAttributeMapping = new HashMap<String, String>();
		if (attributeMapping != null) {
			Iterator<String> attributes = attributeMapping.keys();
			while (attributes.hasNext()) {
				String attributeKey = attributes.next();
				customAttributeMapping.put(attributeKey, attributeMapping.getString(attributeKey));
			}
		}
		idpConfig.setCustomAttributeMapping(customAttributeMapping);

		JSONObject loginUserCrowdAttributeMappingObj = attributeMappingConfigObj
				.optJSONObject(MoPluginConstants.CROWD_LOGIN_USER_ATTRIBUTE.getKey());
		HashMap<String, String> loginUserCrowdAttributeMapping = new HashMap<String, String>();
		if (loginUserCrowdAttributeMappingObj != null) {
			Iterator<String> attributes = loginUserCrowdAttributeMappingObj.keys();
			while (attributes.hasNext()) {
				String attributeKey = attributes.next();
				loginUserCrowdAttributeMapping.put(attributeKey,
						loginUserCrowdAttributeMappingObj.getString(attributeKey));
			}
		}
		// An empty login-user mapping is given one entry with an empty key and an empty value, so
		// callers always receive at least one entry.
		if (loginUserCrowdAttributeMapping.isEmpty()) {
			loginUserCrowdAttributeMapping.put("", "");
		}
		idpConfig.setLoginUserCrowdAttributeMapping(loginUserCrowdAttributeMapping);
	}

	/**
	 * Reads the group mapping with defaults for missing keys. assign-new-groups-only defaults to
	 * true here, while constructGroupMappingConfigObj stores false for a null value.
	 */
	private static void insertGroupMappingConfig(MoIDPConfig idpConfig, JSONObject groupMappingConfigObj)
			throws JSONException {
		idpConfig.setRoleAttribute(groupMappingConfigObj.optString(MoPluginConstants.ROLE_ATTRIBUTE.getKey(), ""));
		idpConfig.setCreateUsersIfRoleMapped(
				groupMappingConfigObj.optBoolean(MoPluginConstants.CREATE_USER_IF_ROLE_MAPPED.getKey(), false));
		idpConfig.setKeepExistingUserRoles(
				groupMappingConfigObj.optBoolean(MoPluginConstants.KEEP_EXISTING_USER_ROLES.getKey(), false));
		idpConfig.setOnTheFlyGroupMapping(
				groupMappingConfigObj.optBoolean(MoPluginConstants.ON_THE_FLY_GROUP_MAPPING.getKey(), false));
		idpConfig.setCreateNewGroups(groupMappingConfigObj.optBoolean(MoPluginConstants.CREATE_NEW_GROUPS.getKey(), false));
		idpConfig.setGroupRegexPatternEnabled(groupMappingConfigObj.optBoolean(MoPluginConstants.GROUP_REGEX_PATTERN_ENABLED.getKey(), false));
		idpConfig.setRegexPatternForGroup(groupMappingConfigObj.optString(MoPluginConstants.REGEX_PATTERN_FOR_GROUP.getKey(), ""));
		idpConfig.setRegexGroups(groupMappingConfigObj.optString(MoPluginConstants.REGEX_GROUPS.getKey(), ""));
		idpConfig.setTestRegex(groupMappingConfigObj.optString(MoPluginConstants.TEST_REGEX.getKey(), ""));
		idpConfig.setExcludeGroupsRegexPattern(groupMappingConfigObj.optBoolean(MoPluginConstants.EXCLUDE_GROUPS_REGEX_PATTERN.getKey(), false));
		idpConfig.setRegexPatternForExcludeGroups(groupMappingConfigObj.optString(MoPluginConstants.REGEX_PATTERN_FOR_EXCLUDE_GROUPS.getKey(), ""));
		idpConfig.setOnTheFlyAssignNewGroupsOnly(
				groupMappingConfigObj.optBoolean(MoPluginConstants.ON_THE_FLY_ASSIGN_NEW_GROUPS_ONLY.getKey(), Boolean.TRUE));

		JSONArray defaultGroups = groupMappingConfigObj.optJSONArray(MoPluginConstants.DEFAULT_GROUPS.getKey());
		List<String> defaultGroupsList = new ArrayList<String>();
		if (defaultGroups != null) {
			for (int i = 0; i < defaultGroups.length(); i++) {
				defaultGroupsList.add(defaultGroups.getString(i));
			}
		}

		// An empty stored list falls back to the global default groups from settings, not to the
		// initial-configuration list used when saving.
		idpConfig.setDefaultGroups(defaultGroupsList.isEmpty() ? (List<String>) settings.getDefaultGroups() : defaultGroupsList);

		JSONArray doNotRemoveGroups = groupMappingConfigObj
				.optJSONArray(MoPluginConstants.ON_THE_FLY_DO_NOT_REMOVE_GROUPS.getKey());
		List<String> doNotRemoveGroupsList = new ArrayList<String>();
		if (doNotRemoveGroups != null) {
			for (int i = 0; i < doNotRemoveGroups.length(); i++) {
				doNotRemoveGroupsList.add(doNotRemoveGroups.getString(i));
			}
		}
		idpConfig.setOnTheFlyDoNotRemoveGroups(doNotRemoveGroupsList);
		// Pairs with a blank value are dropped. For example, jira-users mapped to staff and admins
		// mapped to an empty string leave only jira-users.
		JSONObject groupMapping = groupMappingConfigObj.optJSONObject(MoPluginConstants.ROLE_MAPPING.getKey());
		HashMap<String, String> roleMapping = new HashMap<String, String>();
		if (groupMapping != null) {
			Iterator<String> jiraGroups = groupMapping.keys();
			while (jiraGroups.hasNext()) {
				String jiraGroup = jiraGroups.next();
				if (StringUtils.isNotBlank(groupMapping.getString(jiraGroup))) {
					roleMapping.put(jiraGroup, groupMapping.getString(jiraGroup));
				}
			}
		}
		idpConfig.setRoleMapping(roleMapping);
		idpConfig.setEnableDefaultGroupsFor(groupMappingConfigObj.optString(MoPluginConstants.ENABLE_DEFAULT_GROUPS_FOR.getKey(),
				MoPluginConstants.ENABLE_DEFAULT_GROUPS_FOR_NEW_USERS.getKey()));
		idpConfig.setRemoteDirectorySync(groupMappingConfigObj.optBoolean(MoPluginConstants.REMOTE_DIRECTORY_SYNC.getKey(), false));
		idpConfig.setlowercaseGroupName(groupMappingConfigObj.optBoolean(MoPluginConstants.LOWER_CASE_GROUP_NAME.getKey(), false));
	}
	
	/**
	 * keep-existing-organization defaults to true when the key is missing, although
	 * constructOrganizationMappingConfig stores false for a null value.
	 */
	private static void insertOrgMappingConfig(MoIDPConfig idpConfig, JSONObject orgMappingConfigObj)
			throws JSONException {
		LOGGER.debug("Inserting Organization Configuration in IDP Config");
		idpConfig.setOrganizationAttribute(
				orgMappingConfigObj.optString(MoPluginConstants.ORGANIZATION_ATTRIBUTE.getKey(), ""));
		idpConfig.setKeepExistingOrganization(
				orgMappingConfigObj.optBoolean(MoPluginConstants.KEEP_EXISTING_ORGANIZATION.getKey(), Boolean.TRUE));
		
		JSONArray defaultProjectsForOragnization = orgMappingConfigObj
				.optJSONArray(MoPluginConstants.DEFAULT_PROJECT_FOR_ORGANIZATION.getKey());
		List<String> projectsKeys = new ArrayList<String>();

		if (defaultProjectsForOragnization != null) {
			for (int i = 0; i < defaultProjectsForOragnization.length(); i++) {
				projectsKeys.add(defaultProjectsForOragnization.getString(i));
			}
		}
		
		idpConfig.setDefaultProjectsForOrganization(projectsKeys);
	}

	/**
	 * A null object yields the same values constructImportMetadataObj uses as defaults: no
	 * refresh, hourly, 60, minutes and empty URLs.
	 */
	private static void insertImportMetadataConfig(MoIDPConfig idpConfig, JSONObject importMetadataConfigObj) {
		if (importMetadataConfigObj != null) {
			idpConfig.setRefreshMetadata(
					importMetadataConfigObj.optBoolean(MoPluginConstants.REFRESH_METADATA.getKey(), false));
			idpConfig.setRefreshInterval(importMetadataConfigObj
					.optString(MoPluginConstants.METADATA_REFRESH_INTERVAL.getKey(), "hourly"));
			idpConfig.setCustomRefreshInterval(
					importMetadataConfigObj.optInt(MoPluginConstants.CUSTOM_REFRESH_INTERVAL.getKey(), 60));
			idpConfig.setCustomRefreshIntervalUnit(importMetadataConfigObj
					.optString(MoPluginConstants.CUSTOM_REFRESH_INTERVAL_UNIT.getKey(), "minutes"));
			idpConfig.setInputUrl(importMetadataConfigObj.optString(MoPluginConstants.INPUT_METADATA_URL.getKey(), ""));
			idpConfig.setIdpMetadataUrl(importMetadataConfigObj.optString(MoPluginConstants.IDP_METADATA_URL.getKey(), ""));
		}

		else {
			idpConfig.setRefreshMetadata(Boolean.FALSE);
			idpConfig.setRefreshInterval("hourly");
			idpConfig.setCustomRefreshInterval(60);
			idpConfig.setCustomRefreshIntervalUnit("minutes");
			idpConfig.setInputUrl("");
			idpConfig.setIdpMetadataUrl("");
		}
	}
	
	/**
	 * Overwrites the refresh and URL values set earlier from import metadata, because
	 * constructIdpConfigObject calls this after insertImportMetadataConfig.
	 */
	private static void insertAdvancedSSOConfig(MoIDPConfig idpConfig, JSONObject importAdvancedSSOConfig) {
		if(importAdvancedSSOConfig != null)
		{
			idpConfig.setAllowUserCreation(importAdvancedSSOConfig.optBoolean(MoPluginConstants.ALLOW_USER_CREATION.getKey(), true));
			idpConfig.setDefaultUserDirectory(importAdvancedSSOConfig.optString(MoPluginConstants.DEFAULT_USER_DIRECTORY.getKey(), ""));
			idpConfig.setForceAuthentication(importAdvancedSSOConfig.optBoolean(MoPluginConstants.FORCE_AUTHENTICATION.getKey(), false));
			idpConfig.setRefreshMetadata(importAdvancedSSOConfig.optBoolean(MoPluginConstants.REFRESH_METADATA.getKey(), false));
			idpConfig.setInputUrl(importAdvancedSSOConfig.optString(MoPluginConstants.INPUT_METADATA_URL.getKey(), ""));
			idpConfig.setRefreshInterval(importAdvancedSSOConfig.optString(MoPluginConstants.METADATA_REFRESH_INTERVAL.getKey(), "hourly"));
			idpConfig.setCustomRefreshInterval(importAdvancedSSOConfig.optInt(MoPluginConstants.CUSTOM_REFRESH_INTERVAL.getKey(), 60));
			idpConfig.setCustomRefreshIntervalUnit(importAdvancedSSOConfig.optString(MoPluginConstants.CUSTOM_REFRESH_INTERVAL_UNIT.getKey(), "minutes"));
			idpConfig.setRelayState(importAdvancedSSOConfig.optString(MoPluginConstants.RELAY_STATE.getKey(), ""));
			idpConfig.setPassiveSSO(importAdvancedSSOConfig.optBoolean(MoPluginConstants.PASSIVE_SSO.getKey(), false));
			idpConfig.setRelayStateRedirectionType(importAdvancedSSOConfig.optString(MoPluginConstants.RELAY_STATE_REDIRECTION_TYPE.getKey(), "forceRedirect"));
			// optString without a default returns an empty string for a missing key, so a missing
			// or blank custom SP entity id becomes the current global SP entity id.
			idpConfig.setCustomSPEntityID(StringUtils.defaultIfBlank(importAdvancedSSOConfig.optString(MoPluginConstants.CUSTOM_SP_ENTITY_ID.getKey()), 
					settings.getSpEntityId()));
		}
		else {
			idpConfig.setAllowUserCreation(Boolean.TRUE);
			idpConfig.setDefaultUserDirectory("");
			idpConfig.setForceAuthentication(Boolean.FALSE);
			idpConfig.setRefreshMetadata(Boolean.FALSE);
			idpConfig.setPassiveSSO(Boolean.FALSE);
			idpConfig.setInputUrl("");
			idpConfig.setRefreshInterval("hourly");
			idpConfig.setCustomRefreshInterval(60);
			idpConfig.setCustomRefreshIntervalUnit("minutes");
			idpConfig.setRelayState("");
			idpConfig.setRelayStateRedirectionType("forceRedirect");
			idpConfig.setCustomSPEntityID(settings.getSpEntityId());
		
		}
	}
	
	/**
	 * willExecuteWebSudoRequest throws WebSudoSessionException when the request has no elevated
	 * admin session; only then is the response handed to enforceWebSudoProtection. An already
	 * elevated request passes through untouched.
	 */
	public static void enforceWebsudoProtection(HttpServletRequest request, HttpServletResponse response) {
		try {
			webSudoManager.willExecuteWebSudoRequest(request);
		} catch (WebSudoSessionException w) {
			LOGGER.debug("Enforcing Websudo Protection");
			webSudoManager.enforceWebSudoProtection(request, response);
		}

	}

	public void saveMetadataOption(String idpID, String metadataOption) {
		settings.setMetadataOption(idpID,metadataOption);
	}
	
	/**
	 * Validate input domain mapping.
	 * 
	 * @param domains
	 * @param useDomainMapping
	 * @return
	 */
	public Boolean isValidDomainMapping(String[] domains, Boolean useDomainMapping) {
		// Returns true whenever domain mapping is off or its switch is null. When it is on, the
		// answer is true only for a non-empty array with no blank entry; for example, sales and a
		// single space give false.
		int count = 0;
		if (useDomainMapping != null && useDomainMapping) {
			if(domains != null && domains.length > 0) {
				for (String domain : domains) {
					if (StringUtils.isBlank(domain)) {
						return false;
					}
					count++;
				}
				if (domains.length == count) {
					return true;
				}
				else {
					return false;
				}
			}
			else {
				return false;
			}
		}
		return true;
		
	}
	
	/**
	 * Put old IDP configurations in new configurations
	 * 
	 * @param idpID
	 * @param idpName
	 */
	public void replaceOldSettingsWithNew(String idpID, String idpName) {
		// With a non-default id, every save below takes its JSON path and copies the flat
		// default-IdP values under the new id. Saving the IdP first creates the list entries and
		// default mappings, which the two mapping saves then overwrite. The flat values are
		// cleared last, because every read above depends on them.
		saveIdPConfiguration(idpID, idpName, settings.getIdpEntityId(), settings.getSsoBindingType(),
				settings.getSsoServiceUrl(), settings.getSloBindingType(),
				settings.getSloServiceUrl(), settings.getSloResponseLocationUrl(), 
				settings.getAllX509Certificates(), settings.getX509Certificate(), settings.getSignedRequest(), 
				settings.getNameIdFormat(), settings.getAuthnContextClass(), settings.getOtherAuthnContextClass(),
				settings.getEnableSsoForSoftware(),settings.getEnableSsoForServiceDesk());
		
		saveAttributeMapping(idpID, settings.getUsernameAttribute(), settings.getEmailAttribute(), 
				settings.getFullNameAttribute(), settings.getUseSeparateNameAttributes(), 
				settings.getFirstNameAttribute(), settings.getLastNameAttribute(), 
				settings.getKeepExistingUserAttributes(), settings.getRegexPattern(), settings.getRegexUserProfile(), 
				settings.getTestUserRegex(), settings.getRegexPatternEnabled(), settings.getLoginUserAttribute(), 
				settings.getLoginUserCrowdAttributeMapping(), settings.getFallbackOptionEnabled(), 
				settings.getCustomAttributeMapping());
		
		saveRoleMapping(idpID,settings.getRoleAttribute() , settings.getCreateUsersIfRoleMapped(), settings.getKeepExistingUserRoles(), 
				settings.getRoleMapping(), (List<String>) settings.getDefaultGroups(), settings.getEnableDefaultGroupsFor() , settings.getOnTheFlyGroupMapping() , 
				(List<String>) settings.getOnTheFlyDoNotRemoveGroups(), settings.getCreateNewGroups(), settings.getOnTheFlyAssignNewGroupsOnly(), 
				settings.getGroupRegexPatternEnabled(), settings.getRegexPatternForGroup(), settings.getRegexGroups(), settings.getTestRegex(),
				settings.getExcludeGroupsRegexPattern(), settings.getRegexPatternForExcludeGroups(), settings.getRemoteDirectorySync(), 
				settings.getlowercaseGroupName());
		
		saveImportMetadata(idpID, settings.getInputMetadataUrl(), settings.getIdpMetadataURL(), settings.getRefreshMetadata(), 
				settings.getRefreshInterval(), settings.getCustomRefreshInterval(), settings.getCustomRefreshIntervalUnit());
		
		// The default id's refresh job and the assertion-id reset job are cancelled. Refresh
		// scheduling then follows the copied import values under the new id; the reset job is not
		// restarted here.
		metadataRefreshService.unschedule(MoPluginConstants.DEFAULT_IDP_ID.getKey());
		moAssertionIDResetService.unschedule();
		toggleSchedulerService(idpID);
		settings.clearOldConfiguration();
		
	}
	/**
	 * For getting identity provider's guide URL's
	 * 
	 * @return
	 */
	public Map<String,String> getIdpGuides(){
		// TreeMap keeps the entries sorted by enum constant name, so the guide list comes out in
		// alphabetical order.
		Map<String,String> idp = new TreeMap<String, String>();
		
		for (MoPluginConstants.idpGuides idpGuide : MoPluginConstants.idpGuides.values()) {
			idp.put(idpGuide.name(), idpGuide.getGuide());
		}
		
		return idp;
	}
	/**
	 * For getting video guide URL's
	 * 
	 * @return
	 */
	public Map<String,String> getVideoGuides(){
		
		// Same as getIdpGuides for the video guide constants, sorted by constant name.
		Map<String,String> idp = new TreeMap<String, String>();
		
		for (MoPluginConstants.videoGuides videoGuide : MoPluginConstants.videoGuides.values()) {
			LOGGER.debug("values : " + MoPluginConstants.videoGuides.values());
			idp.put(videoGuide.name(), videoGuide.getVideoGuide());
		}
		return idp;
	}
	
	
	/**
	 * check the string is in integer format or not
	 * 
	 * @param totalNumberOfRolesStr
	 * @return boolean
	 */
	public static boolean isParsable(String totalNumberOfRolesStr) {
		// Integer.parseInt accepts an optional sign and digits only. Null, whitespace and anything
		// beyond the int range make it throw, so 42 and +7 give true while 2147483648 and " 1"
		// give false.
		boolean isParsable = true;
		try {
			Integer.parseInt(totalNumberOfRolesStr);
		} catch (NumberFormatException e) {
			LOGGER.error("Error occurred while parsing string ", e);
			isParsable = false;
		}
		return isParsable;
	}

	/**
	 * The field is static, so this replaces the WebSudo manager for enforceWebsudoProtection and
	 * every instance.
	 */
	public void setWebSudoManager(WebSudoManager webSudoManager) {
		this.webSudoManager = webSudoManager;
	}

	public WebSudoManager getWebSudoManager() {
		return webSudoManager;
	}
	
	/**
	 * For saving the list of IdPs
	 * 
	 * @param idpID
	 * @param isJiraSoftwareSsoChecked
	 * @throws JSONException 
	 */
	public void saveListIDPConfigurationsForSoftware(String idpID, Boolean isJiraSoftwareSsoChecked) throws JSONException  {
		// isJiraSoftwareSsoChecked must not be null, since the if below unboxes it, and the id
		// must already have a stored config. The id is appended only when absent, and
		// remove drops only the first occurrence. When the disabled IdP was the Software default,
		// the default reverts to "loginPage".
		JSONObject idpConfigObj = settings.getIdpConfig(idpID);
		// The flag inside the stored IdP object and the id list are kept in step. The first entry
		// of the Software list is also the last fallback in getIdpId.
		idpConfigObj.put(MoPluginConstants.ENABLE_SSO_FOR_SOFTWARE.getKey(),
				BooleanUtils.toBooleanDefaultIfNull(isJiraSoftwareSsoChecked, false));
		settings.setIdpConfig(idpConfigObj, idpID);
		ArrayList<String> ssoEnabledForSoftwareIdpList = settings.getSsoEnabledForSoftwareIdPList();
		if(isJiraSoftwareSsoChecked)
		{
			if(!ssoEnabledForSoftwareIdpList.contains(idpID))
				ssoEnabledForSoftwareIdpList.add(idpID);
		}
		else
		{
			ssoEnabledForSoftwareIdpList.remove(idpID);
			if(StringUtils.equals(settings.getDefaultJiraIDP(),idpID))
			{
				settings.setDefaultJiraIDP("loginPage");
			}
		}
		LOGGER.debug("ssoEnabled for Software IDPs: "+ssoEnabledForSoftwareIdpList);
		settings.setSsoEnabledForSoftwareIdPList(ssoEnabledForSoftwareIdpList);
	
	}
	
	/**
	 * For saving the list of IdPs
	 * 
	 * @param idpID
	 * @param isJiraServiceDeskSsoChecked
	 * @throws JSONException
	 */
	public void saveListIDPConfigurationsForServiceDesk(String idpID, Boolean isJiraServiceDeskSsoChecked) throws JSONException {
		// Mirrors the Software variant for service desk. The stored object is saved before the
		// Boolean is unboxed, so a null value throws only after the flag has been written as
		// false. Disabling the IdP that is the default service desk IdP resets that default to
		// loginPage.
		JSONObject idpConfigObj = settings.getIdpConfig(idpID);
		idpConfigObj.put(MoPluginConstants.ENABLE_SSO_FOR_SERVICE_DESK.getKey(),
				BooleanUtils.toBooleanDefaultIfNull(isJiraServiceDeskSsoChecked, false));
		settings.setIdpConfig(idpConfigObj, idpID);
		ArrayList<String> ssoEnabledForServiceDeskIdpList = settings.getSsoEnabledForServiceDeskIdPList();
		if(isJiraServiceDeskSsoChecked)
		{
			if(!ssoEnabledForServiceDeskIdpList.contains(idpID))
				ssoEnabledForServiceDeskIdpList.add(idpID);
		}
		else
		{
			ssoEnabledForServiceDeskIdpList.remove(idpID);
			if(StringUtils.equals(settings.getDefaultJsdIDP(),idpID))
			{
				settings.setDefaultJSDIDP("loginPage");
			}
		}
		LOGGER.debug("ssoEnabled for ServiceDesk IDPs: "+ssoEnabledForServiceDeskIdpList);
		settings.setSsoEnabledForServiceDeskIdPList(ssoEnabledForServiceDeskIdpList);
		
	}
	
	/**
	 * For saving the domain mapping
	 * 
	 * @param domains
	 */
	private void saveDomainMapping(String[] domains) {
		// domains[i] belongs to the IdP at the same index of the IdP list, so the array must line
		// up with that list and must not be longer. One entry may hold several domains separated
		// by semicolons; for example, sales;support at index 0 maps both to the first IdP.
		HashMap<String,String> domainMapping = new HashMap<String, String>();
		ArrayList<String> idpList = settings.getIdPList();
		LOGGER.debug("idpList "+idpList.toString());
		LOGGER.debug("domains: " + Arrays.asList(domains).toString());
		for(int i =0; i <domains.length; i++) {
			if (StringUtils.isNotBlank(domains[i])) {
				String[] multipleDomains = domains[i].trim().split(";");
				for (String domain : multipleDomains) {
				// A domain already claimed by a different IdP, compared ignoring case, stops the
				// save with a localized MoPluginException before anything is stored. The same
				// domain repeated for one IdP is accepted.
				if (domainMapping.containsKey(domain)
						&& !StringUtils.equalsIgnoreCase(idpList.get(i), domainMapping.get(domain))) {
					throw new MoPluginException(MoPluginException.PluginErrorCode.SAVING_DETAILS,
							i18nHelper.getText("samlsso.error.domains.notunique"));
				}
				
				domainMapping.put(StringUtils.trimToEmpty(domain), idpList.get(i));
			}
		}
		}
		
			LOGGER.debug("Domain Mapping: " + domainMapping.toString());
			// The raw array is stored alongside the derived domain-to-IdP map.
			settings.setDomains(domains);
			settings.setDomainMapping(domainMapping);
			
	}
	
	/**
	 * For stopping all schedulers when import metadata setting is not enabled
	 * 
	 */
	public void stopAllSchedulers() {
		// Cancels the refresh job of every listed id, then the default id's job separately, since
		// the default id is not added to the list by saveIdPConfiguration.
		ArrayList<String> idpList = settings.getIdPList();
		for(String idp: idpList)
		{
			metadataRefreshService.unschedule(idp);
		}
		metadataRefreshService.unschedule(MoPluginConstants.DEFAULT_IDP_ID.getKey());
	}
	
	public static ArrayList<String> dynamicSearchAttributes(List<String> attributesList, String searchPattern) {
		// An asterisk matches everything, because an empty prefix starts every string; otherwise
		// the match is a prefix ignoring case. For example, em over email, Employee and name gives
		// email and Employee, and a null pattern gives an empty list.
		String startsWith = searchPattern;
		if (StringUtils.equalsIgnoreCase(searchPattern, "*")) {
			startsWith = "";
		}

		ArrayList<String> searchedAttributes = new ArrayList<String>();
		for (String attribute : attributesList) {
			if (StringUtils.startsWithIgnoreCase(attribute, startsWith)) {
				searchedAttributes.add(attribute);
			}
		}
		return searchedAttributes;
	}
	
	/**
	 * getting groups from JIRA server
	 * @param groupRegexPattern
	 * @param maxResults
	 * @return existingGroups
	 */
	public static List<String> retrieveGroups(String groupRegexPattern, int maxResults) {

		// The pattern is used as a literal group-name prefix in a Crowd query, not as a regular
		// expression; an asterisk means no restriction. At most maxResults names come back, each
		// trimmed.
		CrowdService crowdService = ComponentAccessor.getCrowdService();
		
		String startWith = groupRegexPattern;
		if (StringUtils.equalsIgnoreCase(groupRegexPattern, "*")) {
			startWith = "";
		}
		
		EntityQuery<Group> query = QueryBuilder.queryFor(Group.class, EntityDescriptor.group()).with(Restriction.on(GroupTermKeys.NAME).startingWith(startWith)).returningAtMost(maxResults);
		LOGGER.debug("query =  " + query);
		List<String> existingGroups = new ArrayList<String>();
		Iterable<Group> groups = crowdService.search(query);
		LOGGER.debug("groups =  " + groups);
		for(Group groupObject : groups) {
			LOGGER.debug("groups from JIRA Server = " + groupObject.getName());
			existingGroups.add(StringUtils.trim(groupObject.getName()));
		}
		return existingGroups;
		
	}
	
	/**
	 * Save Global SSO Setting
	 * 
	 * @param enableForSoftware
	 * @param enableForServiceDesk
	 * @param enablePasswordChange
	 * @param autoActivateUser
	 * @param pluginApiAccessRestriction
	 * @param restrictDuplicateAssertion
	 * @param resetAssertionIDListInterval
	 * @param customResetInterval
	 * @param restrictUserSignupJSD
	 */
	public void saveGlobalSSOSettings(Boolean enableForSoftware,Boolean enableForServiceDesk, 
			Boolean enablePasswordChange,Boolean autoActivateUser ,Boolean pluginApiAccessRestriction ,
			Boolean restrictDuplicateAssertion,String resetAssertionIDListInterval,
			int customResetInterval, Boolean restrictUserSignupJSD ) {
		// Old values are read before the setters below overwrite them, because the scheduling
		// decision at the end compares against them.
		String oldResetInterval = settings.getResetAssertionIDListInterval();
		Integer oldCustomResetInterval = settings.getCustomResetInterval();
		Boolean oldRestrictDuplicateAssertion = settings.getRestrictDuplicateAssertion();
		settings.setEnableForSoftware(enableForSoftware);
		settings.setEnableForServiceDesk(enableForServiceDesk);
		settings.setEnablePasswordChange(enablePasswordChange);
		settings.setAutoActivateUser(autoActivateUser);
		settings.setPluginApiAccessRestriction(pluginApiAccessRestriction);
		settings.setRestrictDuplicateAssertion(restrictDuplicateAssertion);
		settings.setResetAssertionIDListInterval(resetAssertionIDListInterval);
		settings.setCustomResetInterval(customResetInterval);
		settings.setRestrictUserSignupJSD(restrictUserSignupJSD);
		// With the restriction off, the reset job is cancelled but the chosen interval stays
		// stored, so turning the restriction back on later schedules from it.
		if(BooleanUtils.toBoolean(restrictDuplicateAssertion)) {
			settings.setResetAssertionIDListInterval(resetAssertionIDListInterval);
			settings.setCustomResetInterval(customResetInterval);
			// An unchanged interval keeps the running job; with the restriction off before, the job
			// was removed, so it is scheduled again.
			if (BooleanUtils.toBoolean(oldRestrictDuplicateAssertion)
					&& StringUtils.equals(resetAssertionIDListInterval, oldResetInterval)) {
				if (StringUtils.equals(resetAssertionIDListInterval, "daily")) {
					return;
				} else if (customResetInterval == oldCustomResetInterval) {
					return;
				}
			} 
			toggleResetSchedulerService();
		}
		else {
			moAssertionIDResetService.unschedule();
		}
	}
	/**
	 * save Email Settings
	 * @param notifyMultipleAdmins
	 * @param recipientsList
	 */
	public void saveEmailSettings(Boolean notifyMultipleAdmins, String recipientsList) {
		// Both values are stored as given; the recipients stay one string here.
		settings.setNotifyMultipleAdmins(notifyMultipleAdmins);
		settings.setRecipientsList(recipientsList);
	}
	
	/**
	 * @param settings the settings to set
	 */
	public void setSettings(MoSAMLSettings settings) {
		// Writes the static field, so every static method and every instance switches to the new
		// settings object.
		this.settings = settings;
	}

	/**
	 * @param metadataRefreshService the metadataRefreshService to set
	 */
	public void setMetadataRefreshService(MoMetadataRefreshService metadataRefreshService) {
		this.metadataRefreshService = metadataRefreshService;
	}

	/**
	 * @return the i18nHelper
	 */
	public I18nHelper getI18nHelper() {
		return i18nHelper;
	}

	/**
	 * @param i18nHelper the i18nHelper to set
	 */
	public void setI18nHelper(I18nHelper i18nHelper) {
		this.i18nHelper = i18nHelper;
	}
	
	/**
	 * Saves a redirection rule and its display expression for the given platform.
	 * 
	 * @param platform
	 * @param ruleName
	 * @param decisionFactor
	 * @param conditionOperation
	 * @param conditionValue
	 * @param idp
	 * @throws JSONException 
	 */
	public static void saveRedirectionRules(String platform,String ruleName, String decisionFactor, 
			String conditionOperation, String conditionValue , String idp) throws JSONException {
		
		// Builds the stored rule in a nested shape. For example, decision factor domain, operation
		// equals and value sales give a condition holding decisionFactor domain and, under domain,
		// conditionOperation equals and, under equals, sales. The rule is stored under its name.
		JSONObject rule = new JSONObject();
		rule.put("name", ruleName);
		rule.put("idp", idp);
		
		JSONObject condition = new JSONObject();
		JSONObject value = new JSONObject();
		value.put("conditionOperation", conditionOperation);
		value.put(conditionOperation, conditionValue);
		condition.put("decisionFactor",decisionFactor);
		condition.put(decisionFactor, value);
		
		rule.put("condition", condition);
		
		settings.setRedirectionRule(rule.toString(),ruleName);
		
		// The display expression is built after the rule is stored and is filed under the rule
		// name in the platform's map. jira, in any case, selects the Jira map; any other platform
		// value goes to the service desk map.
		String ruleExpression = createExpression(decisionFactor,conditionOperation,conditionValue,idp);
		
		LOGGER.debug("platform: "+platform);
		LOGGER.debug("condition: "+StringUtils.equalsIgnoreCase(platform, "jira"));
		
		if(StringUtils.equalsIgnoreCase(platform, "jira")) {
			String jiraRedirectionRules = settings.getJiraRedirectionRuleJson();
			jiraRedirectionRules = MoJSONUtils.addKeyValue(jiraRedirectionRules, ruleName, ruleExpression);
			settings.setJiraRedirectionRulesMap(jiraRedirectionRules);
		}
		else {
			String jsdRedirectionRules = settings.getJSDRedirectionRuleJson();
			jsdRedirectionRules = MoJSONUtils.addKeyValue(jsdRedirectionRules, ruleName, ruleExpression);
			settings.setJSDRedirectionRulesMap(jsdRedirectionRules);
		}
		
	}
	
	/**
	 * Produces the HTML shown for a rule, for example: If user's domain equals sales then redirect
	 * to followed by the IdP's name. loginpage in any case is shown as Login Page; any other idp
	 * value is looked up in the IdP name map.
	 */
	private static String createExpression(String decisionFactor , String conditionOperation , String conditionValue , String idp) {
		StringBuilder expression = new StringBuilder("<label><b>If user's</b></label> ");
		expression.append("<em>"+decisionFactor+"</em>");
		expression.append(" <label><b>"+conditionDisplayValue(conditionOperation)+"</b></label> ");
		// For the directory factor with a non-regex operation, the value is a numeric directory id
		// that is replaced by the directory name. A non-numeric value throws
		// NumberFormatException, which is not caught here; an unknown id is logged, and the raw id
		// is shown.
		if (StringUtils.equals(decisionFactor, "directory")) {
			try {
				if (!StringUtils.equalsIgnoreCase(conditionOperation, "regex")) {
					conditionValue = directoryManager.findDirectoryById(Long.valueOf(conditionValue)).getName();
				}
			} catch (DirectoryNotFoundException e) {
				LOGGER.error("Error Occurred while creating Rue Expression ", e);
			}
		}
		expression.append("<em>"+conditionValue+"</em> ");
		expression.append("<label><b>then redirect to</b></label> ");
		if (StringUtils.equalsIgnoreCase(idp, "loginpage")) {
			expression.append("<em>Login Page</em>");
		} else {
			expression.append("<em>" + settings.getIdpMap().get(idp) + "</em>");
		}
		
		return expression.toString();
		
	}
	
	/**
	 * equals is shown as equals and regex as contains; any other value gives null. A null argument
	 * throws, because a switch on a null String does.
	 */
	public static String conditionDisplayValue(String conditionOperation) {
		LOGGER.debug("Condition Operation : " + conditionOperation);
		switch (conditionOperation) {
		case "equals":
			return "equals";
			
		case "regex":
			return "contains";
			
			default :
				return null;
		
		}
	}
	
	/**
	 * saving jira redirection rules
	 * 
	 * @param jiraRedirectionRulesMap
	 */
	public void saveJiraRedirectionRules(Map<String ,String> jiraRedirectionRulesMap) {
		// Replaces the whole stored Jira rule map with the given one, unlike saveRedirectionRules,
		// which adds a single rule.
		String jiraRedirectionRules = MoJSONUtils.convertMapToJSON(jiraRedirectionRulesMap);
		settings.setJiraRedirectionRulesMap(jiraRedirectionRules);
	}
	
	/**
	 * saving JSD redirection rules
	 * 
	 * @param jsdRedirectionRulesMap
	 */
	public void saveJSDRedirectionRules(Map<String ,String> jsdRedirectionRulesMap) {
		// Replaces the whole stored service desk rule map with the given one.
		String jsdRedirectionRules = MoJSONUtils.convertMapToJSON(jsdRedirectionRulesMap);
		settings.setJSDRedirectionRulesMap(jsdRedirectionRules);
	}
	
	/**
	 * saving advanced redirection settings
	 * 
	 * @param allowAnonymousAccess
	 * @param enableAutoRedirectDelay
	 * @param enableAdminSSO
	 * @param enableAdminSSORedirect
	 * @param enableBackdoor
	 * @param restrictBackdoor
	 * @param backdoorGroupsList
	 * @param noSSOUrls
	 * @param noSSOUserAgents
	 * @param autoRedirectDelay
	 * @param enableAutoRedirect
	 */
	
	public void saveAdvancedRedirectionSettings(Boolean allowAnonymousAccess , Boolean enableAutoRedirectDelay , 
			Boolean enableAdminSSO,Boolean enableAdminSSORedirect,Boolean enableBackdoor , Boolean restrictBackdoor,
			List<String> backdoorGroupsList, List<String> noSSOUrls, List<String> noSSOUserAgents , 
			String autoRedirectDelay , Boolean enableAutoRedirect) {
		
		// Every value is stored exactly as given, including null switches and lists; nothing is
		// validated or trimmed.
		settings.setAllowAnonymousAccess(allowAnonymousAccess);
		settings.setEnableAutoRedirectDelay(enableAutoRedirectDelay);
		settings.setEnableAdminSSO(enableAdminSSO);
		settings.setEnableAdminSSORedirect(enableAdminSSORedirect);
		settings.setBackdoorEnabled(enableBackdoor);
		settings.setRestrictBackdoor(restrictBackdoor);
		settings.setBackdoorGroups(backdoorGroupsList);
		settings.setNoSSOUrls(noSSOUrls);
		settings.setNoSSOUserAgents(noSSOUserAgents);
		settings.setAutoRedirectDelay(autoRedirectDelay);
		settings.setEnableAutoRedirect(enableAutoRedirect);
		
	}
	
	/**
	 * Acts only when the license is not valid. isDatacenter selects the manage add-on page, and
	 * otherwise the offline licensing page is used. A redirect failure is logged, and the method
	 * still returns normally.
	 */
	public static void checkLicenseExpiry(HttpServletResponse response) {
		if (!settings.isLicenseValid()) {

			try {
				if(offlineLicenseSettings.isDatacenter())
					response.sendRedirect(settings.getManageAddOnURL());
				else 
					response.sendRedirect(settings.getOfflineLicensingPageUrl());
			} catch (IOException e) {
				LOGGER.error("No valid License found" + e);
			}

		}
	}
	public static String getIdpId(HttpServletRequest request,HttpServletResponse response) {
		
		String idpId=null;
		// Resolution order: session attribute, then cookie, then the issuer in the SAML response,
		// then the idp request parameter, then the first Software-enabled IdP.
		HttpSession session = request.getSession();
		idpId = (String)session.getAttribute("idpId");
		if(StringUtils.isNotBlank(idpId)) {
			// Removed after reading, so a session value steers only one request.
			session.removeAttribute("idpId");
			return idpId;
		}
		
		// Find idpID from cookie
		Cookie idpIdCookie = MoHttpUtils.getCookie(MoPluginConstants.IDP_ID_COOKIE.getKey(), request);
		// A blank cookie value is cleared on the response, and resolution goes on with the issuer.
		if(idpIdCookie != null) {
			idpId = idpIdCookie.getValue();
			if(StringUtils.isNotBlank(idpId)) {
				return idpId;
			}
			else {
				MoHttpUtils.clearCookie(MoPluginConstants.IDP_ID_COOKIE.getKey(), request,response);
			}
			
		}
		
		//find IDPid from issuer
		String issuer = MoSAMLManager.getIssuerFromResponse(request);
		// Counts how many configured IdPs share the response's issuer. With one match, that IdP's
		// id is used. With two or more, for example two IdPs configured with the same entity id,
		// the method returns null instead of guessing.
		int issuerCount = 0;
		if (StringUtils.isNotEmpty(issuer)) {
			for (Map.Entry<String, String> issuerEntry : settings.getIssuerMap().entrySet()) {
				LOGGER.debug("Issuer "+issuerEntry.getValue());
				LOGGER.debug("Issuer in Response "+issuer);
				if (StringUtils.equals(issuer, issuerEntry.getValue())) {
					idpId = issuerEntry.getKey();
					++issuerCount;
				}
			}
		}
		
		if(issuerCount>1) {
			return null;
		}
		
		//Find IDPid from request parameter
		if(StringUtils.isNotBlank(request.getParameter("idp")) && StringUtils.isBlank(idpId)){
			
			LOGGER.debug("idpID found in the URL as a query parameter");
			idpId = request.getParameter("idp");
			
		}		
		
		// This fallback also applies when the value taken from the session or the cookie above is
		// blank. An empty Software SSO list makes get(0) throw.
		if(StringUtils.isBlank(idpId)) {
			LOGGER.debug("Id`pID not found. Returning first ID "+settings.getSsoEnabledForSoftwareIdPList().get(0));
			idpId = settings.getSsoEnabledForSoftwareIdPList().get(0);
		}
		
		return idpId;
		
	}

	public static String getContextPath() {
		String baseUrl = settings.getBaseUrl();
		String contextPath="";
		int startIndex = 3;
		List<String> baseURLComponents = Arrays.asList(baseUrl.split("/"));
		LOGGER.debug("BaseURL components : " + baseURLComponents.toString());
			for (int iterator = startIndex; iterator < baseURLComponents.size(); iterator++) {
				contextPath =contextPath+ "/" + baseURLComponents.get(iterator);
			}
	    LOGGER.debug("ContextPath : " + contextPath);
		return contextPath;
	}

	/**
	 * Saving audit trail log for ERROR.
	 * 
	 * @param request
	 * @param user
	 * @param action
	 * @param details
	 * @param resolution
	 * @param errorID
	 */
	public static void addErrorEvent(HttpServletRequest request,String user, String action, String details,String resolution, String errorID) {
		
		try {
			// An empty address is recorded as unknown. The message and type are always Error. Any
			// exception, including a missing publisher, is printed and swallowed, so audit
			// failures never reach the caller.
			String ipAddress = getCurrentIpAddress(request,settings);
			if(StringUtils.isEmpty(ipAddress)) {
				ipAddress = "unknown";
			}
			
			JSONObject errorEvent = new JSONObject();
			errorEvent.put("user", user);
			errorEvent.put("ipAddress", ipAddress);
			errorEvent.put("message", "Error");
			errorEvent.put("action", action);
			errorEvent.put("type", "Error");
			errorEvent.put("details", details);
			errorEvent.put("resolution", resolution);
			errorEvent.put("errorCode", errorID);
			
			MoAuditEvent moAuditEvent = new MoAuditEvent(errorEvent);
			publisher.publishEvent(moAuditEvent);
			
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Saving audit trail logs for Success.
	 * 
	 * @param request
	 * @param user
	 * @param action
	 * @param message
	 * @param type
	 */
	public static void addSuccessEvent(HttpServletRequest request,String user, String action,String message,String type) {
		try {
			// Events of type Login, in any case, are dropped unless success logs are enabled;
			// other types are always published.
			if (StringUtils.equalsIgnoreCase(type, "Login")) {
				if (!settings.getEnableSuccessLogs()) {
					return;
				}
			}
			
			String ipAddress = getCurrentIpAddress(request,settings);
			JiraAuthenticationContext jiraauthenticationContext = ComponentAccessor.getJiraAuthenticationContext();
			ApplicationUser loggedInUser = jiraauthenticationContext.getLoggedInUser();
			if(StringUtils.isEmpty(ipAddress)) {
				ipAddress = "unknown";
			}
			
			JSONObject event = new JSONObject();
			// With a blank user, the logged-in user's name is recorded. With no logged-in user,
			// that lookup fails inside the try, the error is logged, and no event is published.
			if (StringUtils.isNotBlank(user)) {
				event.put("user", user);
			} else {
				event.put("user", loggedInUser.getUsername());
			}
			event.put("ipAddress", ipAddress);
			event.put("message", message);
			event.put("action", action);
			event.put("type", type);
			MoAuditEvent moAuditEvent = new MoAuditEvent(event);
			publisher.publishEvent(moAuditEvent);
		}
		catch (Exception e) {
			LOGGER.error(e);
		}
	}
	
	/**
	 * Getting client IP address.
	 * 
	 * @param request
	 * @param settings
	 * @return
	 */
	
	public static String getCurrentIpAddress(HttpServletRequest request,MoSAMLSettings settings) {

		String remoteAddr = "";

		if (request != null) {

			// The header is named by settings. Without a usable header value, the servlet's remote
			// address is used.
			remoteAddr = request.getHeader(settings.getClientIpRequestHeader());
			if (StringUtils.isBlank(remoteAddr) || StringUtils.isEmpty(remoteAddr)) {

				remoteAddr = request.getRemoteAddr();

			} else {
				// Only the first comma-separated entry is kept, and anything from the first colon
				// on is cut off, so a value of A:port, B becomes A. Guava's isInetAddress checks
				// for an IP literal without any DNS lookup; a non-literal result falls back to the
				// remote address.
				if (remoteAddr.contains(",")) {
					remoteAddr = remoteAddr.split(",")[0];
				}
				if (remoteAddr.contains(":")) {
					remoteAddr = remoteAddr.split(":")[0];
				}
				if (!InetAddresses.isInetAddress(remoteAddr)) {
					remoteAddr = request.getRemoteAddr();
				}
			}
		}

		return remoteAddr;
	}
	
	@Override
	public void setApplicationEventPublisher(ApplicationEventPublisher applicationEventPublisher) {
		// The publisher is stored in a static field, so the static audit methods can use it
		// without an instance.
		publisher = applicationEventPublisher;
	}
	
	/**
	 * Saving Header Based Authentication Settings - username Attribute,Email Attribute, user creation,Enable/disable Separate First name Last name Attribute.
	 * 
	 * @param headerAuthentication
	 * @param headerAuthenticationAttribute
	 * @param headerUserCreation
	 * @param headerMailAttribute 
	 * @param headerFirstNameAttribute
	 * @param headerLastNameAttribute
	 * @param headerDefaultGroups
	 * @param useSeparateNameHeaderAttributes
	 * @param headerFullNameAttribute
	 * @param headerUserUpdating
	 */

	public void saveHeaderBasedAuthSettings(Boolean headerAuthentication, String headerAuthenticationAttribute,
			Boolean headerUserCreation, String headerMailAttribute, String headerFirstNameAttribute,
			String headerLastNameAttribute, String headerDefaultGroups,Boolean useSeparateNameHeaderAttributes, String headerFullNameAttribute,
			Boolean headerUserUpdating) {
		LOGGER.info("Saving Header Based Authentication");
		settings.setHeaderAuthenticationSettings(headerAuthentication);
		settings.setHeaderAuthenticationAttribute(headerAuthenticationAttribute);
		settings.setHeaderUserCreation(headerUserCreation);
		settings.setHeaderMailAttribute(headerMailAttribute);
		settings.setHeaderFirstNameAttribute(headerFirstNameAttribute);
		settings.setHeaderLastNameAttribute(headerLastNameAttribute);
		// The default groups arrive as one select2 string and are converted to a list by settings
		// before being stored.
		settings.setHeaderDefaultGroups(settings.convertSelect2StringToList(headerDefaultGroups));
		settings.setUseSeparateNameHeaderAttributes(useSeparateNameHeaderAttributes);
		settings.setHeaderFullNameAttribute(headerFullNameAttribute);
		settings.setHeaderUserUpdating(headerUserUpdating);
	
	}
	
	/**
	 * check User Name using regex
	 * 
	 * @param regexPattern
	 * @param regexGroups
	 * @param userName
	 * @return user name 
	 */
	public static String getUsernameFromRegexMethod(String regexPattern, String regexGroups, String userName) {
		LOGGER.debug("Under the groupRegexMethod " + regexGroups + "groupRegexPattern " + regexPattern);
		
		// A -L anywhere in the pattern selects lower case and a -U selects upper case; -L is
		// checked first. The marker is removed from the pattern before it is compiled.
		String toUpper = "noUpdate";
		
		if(regexPattern.contains("-L")) {
			toUpper = "lower";
			regexPattern = regexPattern.replaceAll("-L", "");
		}
		else if (regexPattern.contains("-U")) {
			toUpper = "upper";
			regexPattern = regexPattern.replaceAll("-U", "");
		}
		
		LOGGER.debug("TWO TWO " + regexGroups + "groupRegexPattern " + regexPattern);
		
		// The trimmed pattern is searched with find, not matched in full. With capturing groups,
		// the name is assembled from regexGroups; without them, the whole match is used. For
		// example, ^([^@]+)@.*-L with groups $1 on Alice@corp gives alice. No match leaves the
		// name as given, though case conversion still applies.
		try {
			Pattern pattern = Pattern.compile(StringUtils.trimToEmpty(regexPattern));
			Matcher matcher = pattern.matcher(userName);
			if (matcher.find()) {
				userName = "";
				// A pattern with groups but a blank regexGroups yields an empty name, because
				// splitting the empty string gives no positions.
				if (matcher.groupCount() > 0) {
					userName = formStringAccordingToUsername(matcher, StringUtils.trimToEmpty(regexGroups));
				} else {
					userName = matcher.group();
				}
				
			}
			
		} catch (PatternSyntaxException e) {
			// An invalid pattern returns null, so callers must handle a null name as distinct from
			// an unchanged one.
			LOGGER.error("Regex entered is invalid");
			return null;
		}
		
		if(toUpper.equals("upper")) {
			userName = userName.toUpperCase();
		}
		else if(toUpper.equals("lower")) {
			userName = userName.toLowerCase();
		}
		
		
		return userName;
	}
	
	/**
	 * get username according to regex onto replaceWith
	 * 
	 * @param matcher
	 * @param replaceWith
	 * @return user name
	 */
	public static String formStringAccordingToUsername(Matcher matcher, String replaceWith) {
		// Same assembly as formStringAccordingToGroupname: positions split on the dollar sign pick
		// the groups in order. On failure, the text appended so far is returned, and only the
		// exception's cause is logged.
		LOGGER.debug("formStringAccordingToUsername method called ");
		StringBuffer username = new StringBuffer("");
		try {
			String[] groupPositions = StringUtils.split(replaceWith, '$');
			for (String position : groupPositions) {
				username.append(matcher.group(Integer.parseInt(position.trim())));
			}
		} catch (Exception e) {
			LOGGER.error("An error occurred while applying regex on username. Kindly check Regex configuration."
					+ e.getCause());
		}
		return username.toString();
	}
	
	
}
