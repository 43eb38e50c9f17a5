/*
 * Stores and reads the SAML single sign-on plugin's configuration in one instance-wide SAL
 * PluginSettings store, with a getter and setter per setting plus helpers that build URLs, report
 * license state and keep IdP bookkeeping consistent. Each getter reads a key and substitutes a
 * default when the value is absent or blank, so callers never have to seed the store first; the
 * group regex, default group and default directory getters also write that default back. Most
 * booleans are kept as the strings "true" and "false", lists and maps are stored as objects, and
 * per-IdP data sits under keys made by appending the IdP id to a constant prefix. A static
 * initializer loads the bundled SP certificate, key and UI templates once per class load, and
 * every URL builder starts from getSpBaseUrl, which falls back to Confluence's own base URL.
 * removeIdp and clearPluginSettings delete the suffixed keys and rewrite the shared IdP list, IdP
 * map, issuer map, domains and SSO-enabled list together.
 */
package com.lanvirio.sso.saml.confluence;

import static com.lanvirio.sso.saml.confluence.MoConstants.MoPluginConstants.*;

import com.atlassian.annotations.security.XsrfProtectionExcluded;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.OperationType;
import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.json.jsonorg.JSONArray;
import com.atlassian.json.jsonorg.JSONException;
import com.atlassian.json.jsonorg.JSONObject;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.plugin.spring.scanner.annotation.imports.ConfluenceImport;
import com.atlassian.sal.api.license.LicenseHandler;
import com.atlassian.sal.api.license.MultiProductLicenseDetails;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.spring.container.ContainerManager;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.Contact;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.user.Group;
import com.atlassian.xwork.HttpMethod;
import com.atlassian.xwork.PermittedMethods;
import com.lanvirio.sso.saml.MoSAMLManagerSupport;
import com.lanvirio.sso.saml.utils.MoJSONUtils;
import com.lanvirio.sso.saml.utils.MoSAMLUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Spring builds one instance through the constructor below and hands it to callers that expect
 * MoSAMLManagerSupport.SPSettings; apart from the injected services and the settings store it
 * keeps no instance state, so every value lives in the store and is re-read on each call.
 */
@Component
public class MoSAMLSettings implements MoSAMLManagerSupport.SPSettings {

	/**
	 * Global store taken from the factory passed to the constructor, or from
	 * setPluginSettingsFactory; every accessor below goes through it, so replacing it mid-run
	 * makes later reads see a different set of keys.
	 */
	private PluginSettings pluginSettings;

	/**
	 * Each imported host service is assigned again in the constructor; the license manager, user
	 * manager, user accessor and Crowd service can also be replaced later through their setters.
	 */
	@ConfluenceImport
	private PluginLicenseManager pluginLicenseManager;

	@ConfluenceImport
	private UserManager userManager;

	@ConfluenceImport
	private UserAccessor userAccessor;

	@ComponentImport
	private CrowdService crowdService;

	@ConfluenceImport
	private PluginAccessor pluginAccessor;

	@ComponentImport
	private DirectoryManager directoryManager;

	/**
	 * Package-private, and in this class read only by getIsDataCenter.
	 */
	@ConfluenceImport
	LicenseHandler licenseHandler;

	/**
	 * Sixteen letters and digits drawn once from a SecureRandom when the class is initialized, so
	 * every caller in this class loader sees the same value and a different one appears only after
	 * the class is loaded again.
	 */
	public static final String CUSTOMER_TOKEN_KEY = generateRandomAlphaNumericKey(16);

	private static Logger LOGGER = LoggerFactory.getLogger(MoSAMLSettings.class);

	/**
	 * Bundled classpath resources: the first pair is read and serialized once by the static block
	 * and becomes the old default SP certificate and key, while the NEW_ pair is read raw on every
	 * call to getNewPublicSPCertificate and getNewPrivateSPCertificate.
	 */
	private static final String PUBLIC_CERT_PATH = "/certificates/com/lanvirio/sso/saml/confluence/sp-certificate.crt";
	private static final String PRIVATE_CERT_PATH = "/certificates/com/lanvirio/sso/saml/confluence/sp-key.key";
	private static final String NEW_PUBLIC_CERT_PATH = "/certificates/com/lanvirio/sso/saml/confluence/new-sp-certificate.crt";
	private static final String NEW_PRIVATE_CERT_PATH = "/certificates/com/lanvirio/sso/saml/confluence/new-sp-key.key";
	/**
	 * Starts as the NEW_ path string and is overwritten by the static block with the serialized
	 * old certificate; if that read throws, the field is left holding the path string.
	 * PRIVATE_CERTIFICATE follows the same pattern.
	 */
	public static String PUBLIC_CERTIFICATE = NEW_PUBLIC_CERT_PATH;
	public static String PRIVATE_CERTIFICATE = NEW_PRIVATE_CERT_PATH;

	/**
	 * Template resources whose text fills the three public fields below during static
	 * initialization; those fields stay empty strings if loading fails, and they serve as the
	 * fallbacks in getLogoutTemplate, getLoginTemplate and getErrorMsgTemplate.
	 */
	private static final String LOGOUT_TEMPLATE_PATH = "/templates/ui_templates/logoutTemplate.vm";
	private static final String LOGIN_TEMPLATE_PATH = "/templates/ui_templates/loginTemplate.vm";
	private static final String ERRORMSG_TEMPLATE_PATH = "/templates/ui_templates/errorMessageTemplate.vm";
	public static String LOGOUT_TEMPLATE = "";
	public static String LOGIN_TEMPLATE = "";
	public static String ERRORMSG_TEMPLATE = "";

	/**
	 * Unlike the other templates, these two are not loaded at class initialization;
	 * getSAMLPostRequest and getSAMLPostResponse re-read them into the static fields on each call.
	 */
	private static final String POST_SAML_REQUEST_PATH = "/templates/saml/samlpostrequest.vm";
	private static final String POST_SAML_RESPONSE_PATH = "/templates/saml/samlpostresponse.vm";
	public static String POST_SAML_REQUEST = "";
	public static String POST_SAML_RESPONSE = "";

	static {
		// All five loads share one try, in this order: certificate, key, then the three UI
		// templates. An IOException stops every load after the failing one, so an unreadable key
		// file also leaves all three templates empty.
		try {
			PUBLIC_CERTIFICATE = IOUtils
					.toString(MoSAMLSettings.class.getResourceAsStream(PUBLIC_CERT_PATH), "UTF-8");
			// The text read above is replaced by whatever MoSAMLUtils.serializePublicCertificate
			// returns; the key below goes through serializePrivateCertificate the same way.
			PUBLIC_CERTIFICATE = MoSAMLUtils.serializePublicCertificate(PUBLIC_CERTIFICATE);
			PRIVATE_CERTIFICATE = IOUtils
					.toString(MoSAMLSettings.class.getResourceAsStream(PRIVATE_CERT_PATH), "UTF-8");
			PRIVATE_CERTIFICATE = MoSAMLUtils.serializePrivateCertificate(PRIVATE_CERTIFICATE);

			LOGOUT_TEMPLATE = IOUtils
					.toString(MoSAMLSettings.class.getResourceAsStream(LOGOUT_TEMPLATE_PATH), "UTF-8");
			LOGIN_TEMPLATE = IOUtils.toString(MoSAMLSettings.class
					.getResourceAsStream(LOGIN_TEMPLATE_PATH), "UTF-8");
			ERRORMSG_TEMPLATE = IOUtils.toString(MoSAMLSettings.class
					.getResourceAsStream(ERRORMSG_TEMPLATE_PATH), "UTF-8");
		} catch (IOException e) {
			// The error is only logged, so class initialization still completes and each field
			// keeps whatever value it had reached.
			LOGGER.error("An I/O error occurred while initializing the SAML Settings.", e);
		}
	}

	@Autowired
	public MoSAMLSettings(@ConfluenceImport PluginSettingsFactory pluginSettingsFactory,
			PluginLicenseManager pluginLicenseManager, UserManager userManager, UserAccessor userAccessor,
			CrowdService crowdService, PluginAccessor pluginAccessor,
			@Qualifier("directoryManager") DirectoryManager directoryManager, LicenseHandler licenseHandler) {
		this.pluginLicenseManager = pluginLicenseManager;
		this.userManager = userManager;
		this.userAccessor = userAccessor;
		this.crowdService = crowdService;
		// createGlobalSettings gives the instance-wide store, so every key written by this class
		// is shared across the whole Confluence instance rather than scoped to one space or
		// project key.
		this.pluginSettings = pluginSettingsFactory.createGlobalSettings();
		this.pluginAccessor = pluginAccessor;
		this.directoryManager = directoryManager;
		this.licenseHandler = licenseHandler;
	}

	/**
	 * Returns the saved SP base URL, or Confluence's own base URL when nothing non-blank is saved.
	 * The fallback is looked up on every call, so an unset value follows later changes to the
	 * instance base URL; every URL builder in this class starts from this result.
	 */
	@XsrfProtectionExcluded
	@PermittedMethods({HttpMethod.GET, HttpMethod.POST})
	public String getSpBaseUrl(){
		return StringUtils.defaultIfBlank((String) this.pluginSettings.get(SP_BASE_URL.getKey()), getBaseUrl());
	}

	/**
	 * With an SP base URL B the result is B/login.action?show_login_form=true.
	 */
	public String getCustomLoginPageUrl() {
		return getSpBaseUrl().concat("/login.action").concat("?show_login_form=true");
	}

	/**
	 * Returns "" rather than null when no proxy URL has been saved, so callers can test with
	 * isEmpty or isBlank alike.
	 */
	public String getProxyBaseUrl(){
		return StringUtils.defaultIfBlank((String) this.pluginSettings.get(PROXY_BASE_URL.getKey()), "");
	}

	public void setProxyBaseUrl(String proxyBaseUrl) {
		this.pluginSettings.put(PROXY_BASE_URL.getKey(), StringUtils.trimToEmpty(proxyBaseUrl));
	}

	/**
	 * A blank or missing value reads as TRUE; otherwise Commons Lang's toBoolean decides, which
	 * accepts "true", "yes" and "on" in any case and treats any other text as false.
	 */
	public Boolean getSignedRequest(){
		String signedRequestStr = (String) this.pluginSettings.get(SIGNED_REQUEST.getKey());
		if (StringUtils.isBlank(signedRequestStr)){
			return Boolean.TRUE;
		}
		else {
			return BooleanUtils.toBoolean(signedRequestStr);
		}
	}

	/**
	 * A null argument is stored as "false", so after an explicit null write the getter no longer
	 * falls back to its TRUE default.
	 */
	public void setSignedRequest(Boolean signedRequest) {
		this.pluginSettings.put(SIGNED_REQUEST.getKey(), BooleanUtils.toString(signedRequest, "true", "false", "false"));
	}

	public UserManager getUserManager() {
		return userManager;
	}

	public void setUserManager(UserManager userManager) {
		this.userManager = userManager;
	}

	public PluginLicenseManager getPluginLicenseManager() {
		return pluginLicenseManager;
	}

	public void setPluginLicenseManager(PluginLicenseManager pluginLicenseManager) {
		this.pluginLicenseManager = pluginLicenseManager;
	}

	/**
	 * Blank input stores Confluence's current base URL, which pins the value: later changes to the
	 * instance base URL no longer flow through getSpBaseUrl.
	 */
	public void setSpBaseUrl(String spBaseUrl) {
		this.pluginSettings.put(SP_BASE_URL.getKey(), StringUtils.trimToEmpty(StringUtils.defaultIfBlank(spBaseUrl, getBaseUrl())));
	}

	/**
	 * Same fallback as getSpBaseUrl: an unset entity ID equals Confluence's base URL at the moment
	 * of the call, and the setter below pins it the same way for blank input.
	 */
	@XsrfProtectionExcluded
	@PermittedMethods({HttpMethod.GET, HttpMethod.POST})
	public String getSpEntityId(){
		return StringUtils.defaultIfBlank((String) this.pluginSettings.get(SP_ENTITY_ID.getKey()), getBaseUrl());
	}

	public void setSpEntityId(String spEntityId) {
		this.pluginSettings.put(SP_ENTITY_ID.getKey(), StringUtils.trimToEmpty(StringUtils.defaultIfBlank(spEntityId, getBaseUrl())));
	}

	/**
	 * Missing or blank reads as TRUE, like getSignedRequest; a stored "false" turns signing off.
	 */
	public Boolean getSigning(){
		String signing = (String) this.pluginSettings.get(SIGNING.getKey());
		if (StringUtils.isBlank(signing)){
			return Boolean.TRUE;
		}
		else {
			return BooleanUtils.toBoolean(signing);
		}
	}

	public void setSigning(Boolean signing) {
		this.pluginSettings.put(SIGNING.getKey(), BooleanUtils.toString(signing, "true", "false", "false"));
	}

	/**
	 * Unlike signing, a missing or blank value reads as FALSE, so encryption stays off on a fresh
	 * store.
	 */
	public Boolean getEncryption(){
		String encryption = (String) this.pluginSettings.get(ENCRYPTION.getKey());
		if (StringUtils.isBlank(encryption)){
			return Boolean.FALSE;
		}
		else {
			return BooleanUtils.toBoolean(encryption);
		}
	}

	public void setEncryption(Boolean encryption) {
		this.pluginSettings.put(ENCRYPTION.getKey(), BooleanUtils.toString(encryption, "true", "false", "false"));
	}

	/**
	 * defaultString turns an absent key into "", so callers get an empty string rather than null;
	 * the SLO URL and IdP entity ID getters below behave the same way.
	 */
	public String getSsoServiceUrl(){
		return StringUtils.defaultString((String) this.pluginSettings.get(SSO_URL.getKey()));
	}

	/**
	 * trimToEmpty stores "" for null and strips surrounding whitespace, so a pasted URL with a
	 * trailing space is saved without it.
	 */
	public void setSsoServiceUrl(String ssoServiceUrl) {
		this.pluginSettings.put(SSO_URL.getKey(), StringUtils.trimToEmpty(ssoServiceUrl));
	}

	public String getSloServiceUrl(){
		return StringUtils.defaultString((String) this.pluginSettings.get(SLO_URL.getKey()));
	}

	public void setSloServiceUrl(String sloServiceUrl) {
		this.pluginSettings.put(SLO_URL.getKey(), StringUtils.trimToEmpty(sloServiceUrl));
	}

	public String getIdpEntityId(){
		return StringUtils.defaultString((String) this.pluginSettings.get(IDP_ENTITY_ID.getKey()));
	}

	public void setIdpEntityId(String idpEntityId) {
		this.pluginSettings.put(IDP_ENTITY_ID.getKey(), StringUtils.trimToEmpty(idpEntityId));
	}


	/**
	 * A name with surrounding spaces is kept as typed, while null or whitespace-only input is
	 * stored as "".
	 */
	public void setIdpName(String idpName) {
		this.pluginSettings.put(IDP_NAME.getKey(), StringUtils.defaultIfBlank(idpName, ""));
	}

	/**
	 * Unlike most getters there is no default here, so this returns null when no name was ever
	 * saved.
	 */
	public String getIdpName() {
		return (String) this.pluginSettings.get(IDP_NAME.getKey());
	}


	/**
	 * The array must not be null. Order is kept: removeIdp treats position i of this list as
	 * belonging to the IdP at position i of the IdP list.
	 */
	public void setDomains(String[] domains) {
		ArrayList<String> domainList = new ArrayList<String>(domains.length);
		for (int i = 0; i < domains.length; i++) {
			domainList.add(i, domains[i]);
		}
		this.pluginSettings.put(DOMAINS.getKey(), domainList);
	}

	/**
	 * Unchecked cast of whatever was stored; when the key is absent a new empty list is returned,
	 * and nothing is saved until it is passed back to setDomains.
	 */
	public List<String> getDomains() {
		List<String> domains = (List<String>) this.pluginSettings.get(DOMAINS.getKey());
		return domains != null ? domains : new ArrayList<String>();
	}
	
	/**
	 * Maps a domain to an IdP id: removeIdp drops every entry whose value equals the removed id
	 * and logs the entry's key as the domain.
	 */
	public void setDomainMapping(HashMap<String, String> domainMapping) {
		this.pluginSettings.put(DOMAIN_MAPPING.getKey(), domainMapping);
	}
	
	public HashMap<String, String> getDomainMapping() {
		HashMap<String, String> domainMapping = (HashMap<String, String>) this.pluginSettings.get(DOMAIN_MAPPING.getKey());
		return domainMapping != null ? domainMapping : new HashMap<String, String>();
	}
	
	public void setUseDomainMapping(Boolean useDomainMapping) {
		this.pluginSettings.put(USE_DOMAIN_MAPPING.getKey(), BooleanUtils.toString(useDomainMapping, "true", "false", "false"));
	}
	
	/**
	 * BooleanUtils.toBoolean(String) yields a primitive that is never null, so a missing or
	 * unrecognized value simply reads as false.
	 */
	public Boolean getUseDomainMapping() {
		return BooleanUtils
				.toBooleanDefaultIfNull(
						BooleanUtils.toBoolean((String) this.pluginSettings.get(USE_DOMAIN_MAPPING.getKey())),
						false);
	}

	/**
	 * Keyed by IdP id; removeIdp removes the deleted id from this map and writes it back.
	 */
	public void setIdpMap(HashMap<String, String> idpMap) {
		this.pluginSettings.put(IDP_MAP.getKey(), idpMap);
	}

	@XsrfProtectionExcluded
	@PermittedMethods({HttpMethod.GET, HttpMethod.POST})
	public HashMap<String, String> getIdpMap() {
		HashMap<String, String> idpMap = (HashMap<String, String>) this.pluginSettings.get(IDP_MAP.getKey());
		if (idpMap == null) {
			return new HashMap<String, String>();
		} else {
			return idpMap;
		}

	}

	public String getX509Certificate(){
		return StringUtils.defaultString((String) this.pluginSettings.get(X509_CERTIFICATE.getKey()));
	}

	/**
	 * The text passes through MoSAMLUtils.serializePublicCertificate before storage, so the getter
	 * returns that serialized form rather than the raw input.
	 */
	public void setX509Certificate(String x509Certificate) {
		this.pluginSettings.put(X509_CERTIFICATE.getKey(), MoSAMLUtils.serializePublicCertificate(x509Certificate));
	}

	/**
	 * Default is the SAML 1.1 unspecified NameID format URN; the setter stores the same URN for
	 * blank input, so an unset key and a blank write read back alike.
	 */
	public String getNameIdFormat(){
		return StringUtils.defaultIfBlank((String) this.pluginSettings.get(NAME_ID_FORMAT.getKey()), "urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified");
	}

	public void setNameIdFormat(String nameIdFormat) {
		this.pluginSettings.put(NAME_ID_FORMAT.getKey(), StringUtils.trimToEmpty(StringUtils.defaultIfBlank(nameIdFormat, "urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified")));
	}

	/**
	 * "None" is a literal marker string returned when nothing is saved, not a null; the setter
	 * stores the same marker for blank input.
	 */
	public String getAuthnContextClass() {
		return StringUtils.defaultIfBlank((String) this.pluginSettings
				.get(AUTHN_CONTEXT_CLASS.getKey()),
				"None");
	}

	public void setAuthnContextClass(String authnContextClass) {
		this.pluginSettings.put(AUTHN_CONTEXT_CLASS.getKey(), StringUtils.trimToEmpty(
				StringUtils.defaultIfBlank(authnContextClass, "None")));
	}
	
	public String getOtherAuthnContextClass() {
		return StringUtils.defaultIfBlank((String) this.pluginSettings
				.get(OTHER_AUTHN_CONTEXT_CLASS.getKey()),
				"");
	}

	public void setOtherAuthnContextClass(String otherAuthnContextClass) {
		this.pluginSettings.put(OTHER_AUTHN_CONTEXT_CLASS.getKey(), StringUtils.trimToEmpty(
				StringUtils.defaultIfBlank(otherAuthnContextClass, "")));
	}

	/**
	 * Unchecked cast; an absent key yields a fresh empty list that is not saved.
	 */
	public List<String> getAllX509Certificates(){
		List<String> certificates = (List<String>) this.pluginSettings.get(ALL_X509_CERTIFICATES.getKey());
		if (certificates == null) {
			certificates = new ArrayList<String>();
		}
		return certificates;
	}

	/**
	 * Each element of the caller's list is replaced in place with its serialized form and that
	 * same list object is stored, so the caller sees its list changed after the call. The list
	 * must not be null.
	 */
	public void setAllX509Certificates(List<String> x509certificates){
		for (String certificate : x509certificates) {
			x509certificates.set(x509certificates.indexOf(certificate),
					MoSAMLUtils.serializePublicCertificate(certificate));
		}
		this.pluginSettings.put(ALL_X509_CERTIFICATES.getKey(), x509certificates);
	}

	/**
	 * Both binding getters default to "HttpRedirect", and their setters store the same value for
	 * blank input.
	 */
	public String getSsoBindingType(){
		return StringUtils.defaultIfBlank((String) this.pluginSettings.get(SSO_BINDING_TYPE.getKey()), "HttpRedirect");
	}

	public void setSsoBindingType(String ssoBindingType) {
		this.pluginSettings.put(SSO_BINDING_TYPE.getKey(), StringUtils.trimToEmpty(StringUtils.defaultIfBlank(ssoBindingType, "HttpRedirect")));
	}

	public String getSloBindingType(){
		return StringUtils.defaultIfBlank((String) this.pluginSettings.get(SLO_BINDING_TYPE.getKey()), "HttpRedirect");
	}

	public void setSloBindingType(String sloBindingType) {
		this.pluginSettings.put(SLO_BINDING_TYPE.getKey(), StringUtils.trimToEmpty(StringUtils.defaultIfBlank(sloBindingType, "HttpRedirect")));
	}

	/**
	 * The getter returns "" when unset, while the setter stores "username" for blank input, so an
	 * unset key and a blank write read back differently.
	 */
	public String getLoginUserAttribute(){
		return StringUtils.defaultString((String) this.pluginSettings.get(LOGIN_USER_ATTRIBUTE.getKey()));
	}

	public void setLoginUserAttribute(String loginUserAttribute) {
		this.pluginSettings.put(LOGIN_USER_ATTRIBUTE.getKey(), StringUtils.defaultIfBlank(loginUserAttribute, "username"));
	}

	/**
	 * Missing or unrecognized text reads as false, since the inner toBoolean never yields null.
	 */
	public Boolean getFallbackOptionEnabled(){
		return BooleanUtils.toBooleanDefaultIfNull(
				BooleanUtils.toBoolean((String) this.pluginSettings.get(ENABLE_FALLBACK_OPTION.getKey())),
				false);
	}

	public void setFallbackOptionEnabled(Boolean fallbackOptionEnabled) {
		this.pluginSettings.put(ENABLE_FALLBACK_OPTION.getKey(), BooleanUtils.toString(fallbackOptionEnabled, "true", "false", "false"));
	}

	/**
	 * Stored as a map object rather than text; an absent key yields a fresh empty map that is not
	 * saved.
	 */
	public HashMap<String, String> getLoginUserCrowdAttributeMapping() {
		Object loginUserCrowdAttributeMapping = this.pluginSettings.get(CROWD_LOGIN_USER_ATTRIBUTE.getKey());
		if (loginUserCrowdAttributeMapping != null) {
			return (HashMap<String, String>) loginUserCrowdAttributeMapping;
		} else {
			return new HashMap<>();
		}
	}

	public void setLoginUserCrowdAttributeMapping(HashMap<String, String> loginUserCrowdAttributeMapping) {
		this.pluginSettings.put(CROWD_LOGIN_USER_ATTRIBUTE.getKey(), loginUserCrowdAttributeMapping);
	}

	/**
	 * "NameID" is the default for both the username and the email attribute, in getter and setter
	 * alike.
	 */
	public String getUsernameAttribute() {
		return StringUtils.defaultIfBlank((String) this.pluginSettings.get(USERNAME_ATTRIBUTE.getKey()), "NameID");
	}

	public void setUsernameAttribute(String usernameAttribute) {
		this.pluginSettings.put(USERNAME_ATTRIBUTE.getKey(), StringUtils.trimToEmpty(StringUtils.defaultIfBlank(usernameAttribute, "NameID")));
	}

	public String getEmailAttribute(){
		return StringUtils.defaultIfBlank((String) this.pluginSettings.get(EMAIL_ATTRIBUTE.getKey()), "NameID");
	}

	public void setEmailAttribute(String emailAttribute) {
		this.pluginSettings.put(EMAIL_ATTRIBUTE.getKey(), StringUtils.trimToEmpty(StringUtils.defaultIfBlank(emailAttribute, "NameID")));
	}

	public String getFullNameAttribute(){
		return StringUtils.defaultIfBlank((String) this.pluginSettings.get(FULL_NAME_ATTRIBUTE.getKey()), "");
	}

	public void setFullNameAttribute(String fullNameAttribute) {
		this.pluginSettings.put(FULL_NAME_ATTRIBUTE.getKey(), StringUtils.trimToEmpty(StringUtils.defaultIfBlank(fullNameAttribute, "")));
	}

	/**
	 * A missing key reads as false; the first, last and full name attribute getters around it
	 * return "" when unset.
	 */
	public Boolean getUseSeparateNameAttributes(){
		return BooleanUtils.toBooleanDefaultIfNull(
				BooleanUtils.toBoolean((String) this.pluginSettings.get(USE_SEPARATE_NAME_ATTRIBUTE.getKey())),
				false);
	}

	public void setUseSeparateNameAttributes(Boolean useSeparateNameAttributes) {
		this.pluginSettings.put(USE_SEPARATE_NAME_ATTRIBUTE.getKey(), BooleanUtils.toString(useSeparateNameAttributes, "true", "false", "false"));
	}

	public HashMap<String, String> getCustomAttributeMapping() {
		Object customAttributeMapping = this.pluginSettings.get(CUSTOM_ATTRIBUTE_MAPPING.getKey());
		if (customAttributeMapping != null) {
			return (HashMap<String, String>) customAttributeMapping;
		} else {
			return new HashMap<String, String>();
		}
	}

	public void setCustomAttributeMapping(HashMap<String, String> customAttributeMapping) {
		this.pluginSettings.put(CUSTOM_ATTRIBUTE_MAPPING.getKey(), customAttributeMapping);
	}

	public String getFirstNameAttribute(){
		return StringUtils.defaultIfBlank((String) this.pluginSettings.get(FIRST_NAME_ATTRIBUTE.getKey()), "");
	}

	public void setFirstNameAttribute(String firstNameAttribute) {
		this.pluginSettings.put(FIRST_NAME_ATTRIBUTE.getKey(), StringUtils.trimToEmpty(StringUtils.defaultIfBlank(firstNameAttribute, "")));
	}

	public String getLastNameAttribute(){
		return StringUtils.defaultIfBlank((String) this.pluginSettings.get(LAST_NAME_ATTRIBUTE.getKey()), "");
	}

	public void setLastNameAttribute(String lastNameAttribute) {
		this.pluginSettings.put(LAST_NAME_ATTRIBUTE.getKey(), StringUtils.trimToEmpty(StringUtils.defaultIfBlank(lastNameAttribute, "")));
	}

	public String getRoleAttribute(){
		return StringUtils.defaultIfBlank((String) this.pluginSettings.get(ROLE_ATTRIBUTE.getKey()), "");
	}

	public void setRoleAttribute(String roleAttribute) {
		this.pluginSettings.put(ROLE_ATTRIBUTE.getKey(), StringUtils.trimToEmpty(StringUtils.defaultIfBlank(roleAttribute, "")));
	}

	public Boolean getAllowUserCreation(){
		return BooleanUtils.toBooleanDefaultIfNull(
				BooleanUtils.toBoolean((String) this.pluginSettings.get(ALLOW_USER_CREATION.getKey())),
				true);
	}

	/**
	 * Unlike most boolean setters here, a null argument is stored as "true".
	 */
	public void setAllowUserCreation(Boolean allowUserCreation) {
		this.pluginSettings.put(ALLOW_USER_CREATION.getKey(), BooleanUtils.toString(allowUserCreation, "true", "false", "true"));
	}

	public Boolean getForceAuthentication(){
		return BooleanUtils.toBooleanDefaultIfNull(
				BooleanUtils.toBoolean((String) this.pluginSettings.get(FORCE_AUTHENTICATION.getKey())),
				true);
	}

	public void setForceAuthentication(Boolean forceAuthentication) {
		this.pluginSettings.put(FORCE_AUTHENTICATION.getKey(), BooleanUtils.toString(forceAuthentication, "true", "false", "false"));
	}

	/**
	 * Missing or unrecognized value reads as false.
	 */
	public Boolean getPassiveSSO(){
		return BooleanUtils.toBooleanDefaultIfNull(
				BooleanUtils.toBoolean((String) this.pluginSettings.get(PASSIVE_SSO.getKey())),
				false);
	}

	public void setPassiveSSO(Boolean passiveSSO) {
		this.pluginSettings.put(PASSIVE_SSO.getKey(), BooleanUtils.toString(passiveSSO, "true", "false", "false"));
	}

	/**
	 * Blank input stores the current SP entity ID, which may itself be Confluence's base URL; the
	 * value is fixed at write time.
	 */
	public void setCustomSPEntityID(String customSPEntityID) {
		this.pluginSettings.put(CUSTOM_SP_ENTITY_ID.getKey(), StringUtils.defaultIfBlank(customSPEntityID, getSpEntityId()));
	}

	/**
	 * Two-level fallback: the saved custom ID, else getSpEntityId, which in turn falls back to
	 * Confluence's base URL.
	 */
	public String getCustomSPEntityID() {
		return StringUtils.defaultIfBlank((String) this.pluginSettings.get(CUSTOM_SP_ENTITY_ID.getKey()), getSpEntityId());
	}

	public Boolean getRestrictUserCreation(){
		return BooleanUtils.toBooleanDefaultIfNull(
				BooleanUtils.toBoolean((String) this.pluginSettings.get(RESTRICT_USER_CREATION.getKey())),
				false);
	}

	public void setRestrictUserCreation(Boolean restrictUserCreation) {
		this.pluginSettings.put(RESTRICT_USER_CREATION.getKey(), BooleanUtils.toString(restrictUserCreation, "true", "false", "false"));
	}
	
	/**
	 * Counts every group through UserAccessor.getGroupsAsList, so each call loads the full group
	 * list. With 500 groups the filter is "*"; with 501 it becomes "confluence".
	 */
	public String getDefaultGroupSearchFilter() {

		String searchPattern = "confluence";
		
		List<Group> groupsList =  userAccessor.getGroupsAsList();
		
		if( groupsList.size() <= 500 ) {
			searchPattern = "*";
		}
		
		return searchPattern;
	}

	/**
	 * A blank stored pattern is replaced by the search filter and written back, so the first read
	 * after a reset saves either "*" or "confluence" depending on the group count at that moment.
	 */
	public String getGroupRegexPattern() {
		String groupRegexPattern = StringUtils.defaultIfBlank(
				(String) this.pluginSettings.get(GROUP_REGEX_PATTERN.getKey()), 
				"");
		if(StringUtils.isBlank(groupRegexPattern) || StringUtils.isEmpty(groupRegexPattern)) {
			groupRegexPattern = getDefaultGroupSearchFilter();
			setGroupRegexPattern(groupRegexPattern);
		}
		return groupRegexPattern;
	}

	/**
	 * Blank input takes the same group-count based default. Java evaluates
	 * getDefaultGroupSearchFilter before defaultIfBlank runs, so the group list is loaded even
	 * when a pattern is supplied.
	 */
	public void setGroupRegexPattern(String regexPattern) {
		this.pluginSettings.put(GROUP_REGEX_PATTERN.getKey(),
				StringUtils.trimToEmpty(StringUtils
						.defaultIfBlank(
								regexPattern, 
								getDefaultGroupSearchFilter())));
	}

	public Boolean getUpdateUserOnlyIfRoleMapped(){
		return BooleanUtils.toBooleanDefaultIfNull(
				BooleanUtils.toBoolean((String) this.pluginSettings.get(UPDATE_USER_ONLY_IF_ROLEMAPPED.getKey())),
				false);
	}

	public void setUpdateUserOnlyIfRoleMapped(Boolean updateUserOnlyIfRoleMapped) {
		this.pluginSettings.put(UPDATE_USER_ONLY_IF_ROLEMAPPED.getKey(), BooleanUtils.toString(updateUserOnlyIfRoleMapped, "true", "false", "false"));
	}

	/*
	 * To get default group set by Confluence admin
	 */

	public String getDefaultGroupForInitialConfiguration() {
		// Fetches the settings manager by bean name from the static container on each call and
		// returns Confluence's configured default users group.
		SettingsManager settingsManager = (SettingsManager) ContainerManager.getComponent("settingsManager");
		return settingsManager.getGlobalSettings().getDefaultUsersGroup();
	}

	// Get default group as set used by the plugin
	public String getDefaultGroup() {
		// When nothing is saved, Confluence's default users group is looked up, saved through
		// setDefaultGroup and returned; later reads return the saved copy even if Confluence's
		// default changes.
		String defaultGroup = StringUtils
				.defaultIfBlank((String) this.pluginSettings.get(DEFAULT_GROUP.getKey()), "");
		if(StringUtils.isBlank(defaultGroup) || StringUtils.isEmpty(defaultGroup)) {
			defaultGroup = getDefaultGroupForInitialConfiguration();
			setDefaultGroup(defaultGroup);
		} else {
			return defaultGroup;
		}
		return defaultGroup;
	}

	public void setDefaultGroup(String defaultGroup) {
		// Only null triggers the lookup; a blank string is trimmed and stored as "".
		if (defaultGroup == null) {
			defaultGroup = getDefaultGroupForInitialConfiguration();// default
		}
		this.pluginSettings.put(DEFAULT_GROUP.getKey(), StringUtils.trimToEmpty(defaultGroup));
	}

	// *******DEFAULT MULTIPLE GROUP CODE *******//
	public Object getDefaultGroups(){
		// Returns Object: the stored value as saved by setDefaultGroups, or, when nothing is
		// stored, a new single-element list holding Confluence's default users group, which is not
		// saved. The store is read twice on the stored path.
		LOGGER.debug("SAML Settings get DefaultGroups Called..");
		if(this.pluginSettings.get(DEFAULT_GROUPS.getKey()) != null) {
			return this.pluginSettings.get(DEFAULT_GROUPS.getKey());
		} else {
			List<String> defaultGroups = new ArrayList<String>();
			defaultGroups.add(getDefaultGroupForInitialConfiguration());
			return defaultGroups;
		}
	}

	public void setDefaultGroups(List<String> defaultGroups) {

		this.pluginSettings.put(DEFAULT_GROUPS.getKey(), defaultGroups);
	}

	/**
	 * An absent key yields a fresh empty list; the return type is Object, so callers cast.
	 */
	public Object getOnTheFlyDoNotRemoveGroups(){
		if(this.pluginSettings.get(ON_THE_FLY_DO_NOT_REMOVE_GROUPS.getKey()) != null) {
			return this.pluginSettings.get(ON_THE_FLY_DO_NOT_REMOVE_GROUPS.getKey());
		} else {
			return new ArrayList<String>();
		}

	}

	public void setOnTheFlyDoNotRemoveGroups(List<String> groups) {
		this.pluginSettings.put(ON_THE_FLY_DO_NOT_REMOVE_GROUPS.getKey(), groups);
	}

	public void setCreateNewGroups(Boolean createNewGroups) {
		this.pluginSettings.put(CREATE_NEW_GROUPS.getKey(), BooleanUtils.toString(createNewGroups, "true", "false", "false"));
	}

	/**
	 * Missing or blank reads as TRUE, so new groups are created on a fresh store.
	 */
	public Boolean getCreateNewGroups() {
		String createNewGroups = (String) this.pluginSettings.get(CREATE_NEW_GROUPS.getKey());
		if (StringUtils.isBlank(createNewGroups)) {
			return Boolean.TRUE;
		} else {
			return BooleanUtils.toBoolean(createNewGroups);
		}
	}

	// *** Role Mapping START ***//
	public HashMap<String, String> getRoleMapping(){
		// Stored as a map object; the fresh empty map returned when the key is absent is not
		// saved.
		Object roleMapping = this.pluginSettings.get(ROLE_MAPPING.getKey());
		if (roleMapping != null){
			return (HashMap<String, String>)roleMapping;
		}
		else {
			return new HashMap<String, String>();
		}
	}

	public void setRoleMapping(HashMap<String, String> roleMapping) {
		this.pluginSettings.put(ROLE_MAPPING.getKey(), roleMapping);
	}

	/**
	 * Missing or blank reads as FALSE; the attributes variant below follows the same rule.
	 */
	public Boolean getKeepExistingUserRoles() {
		String keepExistingUserRoles = (String) this.pluginSettings.get(KEEP_EXISTING_USER_ROLES.getKey());
		if (StringUtils.isBlank(keepExistingUserRoles)) {
			return Boolean.FALSE;
		} else {
			return BooleanUtils.toBoolean(keepExistingUserRoles);
		}

	}

	public void setKeepExistingUserRoles(Boolean keepExistingUserRoles) {
		this.pluginSettings.put(KEEP_EXISTING_USER_ROLES.getKey(),
				BooleanUtils.toString(keepExistingUserRoles, "true", "false", "false"));
	}

    public Boolean getKeepExistingUserAttributes() {
        String keepExistingUserAttributes = (String) this.pluginSettings.get(KEEP_EXISTING_USER_ATTRIBUTES.getKey());
        if (StringUtils.isBlank(keepExistingUserAttributes)) {
            return Boolean.FALSE;
        } else {
            return BooleanUtils.toBoolean(keepExistingUserAttributes);
        }
    }

    public void setKeepExistingUserAttributes(Boolean keepExistingUserAttributes) {
        this.pluginSettings.put(KEEP_EXISTING_USER_ATTRIBUTES.getKey(),
                BooleanUtils.toString(keepExistingUserAttributes, "true", "false", "false"));
    }
    
    /**
     * A missing key reads as false.
     */
    public Boolean getCreateUsersIfRoleMapped(){
		return BooleanUtils.toBooleanDefaultIfNull(
				BooleanUtils.toBoolean((String) this.pluginSettings.get(CREATE_USER_IF_ROLE_MAPPED.getKey())),
				false);
	}
    
    public void setOnTheFlyAssignNewGroupsOnly(Boolean onTheFlyAssignNewGroupsOnly) {
		this.pluginSettings.put(ON_THE_FLY_ASSIGN_NEW_GROUPS_ONLY.getKey(), BooleanUtils.toString(onTheFlyAssignNewGroupsOnly, "true", "false", "false"));
	}
	
	/**
	 * Missing or blank reads as TRUE, the opposite default of the other on-the-fly flags.
	 */
	public Boolean getOnTheFlyAssignNewGroupsOnly() {
		String onTheFlyAssignNewGroupsOnly = (String) this.pluginSettings.get(ON_THE_FLY_ASSIGN_NEW_GROUPS_ONLY.getKey());
		if (StringUtils.isBlank(onTheFlyAssignNewGroupsOnly)) {
			return Boolean.TRUE;
		} else {
			return BooleanUtils.toBoolean(onTheFlyAssignNewGroupsOnly);
		}
	}

	public void setCreateUsersIfRoleMapped(Boolean createUsersIfRoleMapped) {
		this.pluginSettings.put(CREATE_USER_IF_ROLE_MAPPED.getKey(), BooleanUtils.toString(createUsersIfRoleMapped, "true", "false", "false"));
	}

	// *** Role Mapping END ***//

	public Boolean getDefaultLoginDisabled() {
		// A missing key reads as false, so the default login stays enabled on a fresh store.
		return BooleanUtils.toBoolean((String) this.pluginSettings.get(DISABLE_DEFAULT_LOGIN.getKey()));
	}

	public void setDefaultLoginDisabled(Boolean defaultLoginDisabled) {
		this.pluginSettings.put(DISABLE_DEFAULT_LOGIN.getKey(), BooleanUtils.toString(defaultLoginDisabled, "true", "false", "false"));
	}

	public JSONObject getCustomAttributes() throws JSONException {
		// Kept as JSON text: blank yields an empty object, while malformed text raises
		// JSONException to the caller.
		String customAttributes = (String) this.pluginSettings.get(CUSTOM_ATTRIBUTES.getKey());
		if (StringUtils.isNotBlank(customAttributes)){
			return new JSONObject(customAttributes);
		}
		else {
			return new JSONObject();
		}
	}

	/**
	 * The argument must not be null; its toString form is what gets stored.
	 */
	public void setCustomAttributes(JSONObject customAttributes) {
		this.pluginSettings.put(CUSTOM_ATTRIBUTES.getKey(), customAttributes.toString());
	}

	/**
	 * defaultString replaces only null: a missing key reads as true, but a stored empty string
	 * reads as false. getAllowAnonymousAccess, getEnableAdminSSO, getShowLoginButtons,
	 * getShowIntroPage and the popup getters follow the same rule.
	 */
	public Boolean getBackdoorEnabled(){
		return BooleanUtils.toBoolean(StringUtils.defaultString((String) this.pluginSettings.get(ENABLE_BACKDOOR.getKey()), "true"));
	}

	public void setBackdoorEnabled(Boolean backdoorEnabled) {
		this.pluginSettings.put(ENABLE_BACKDOOR.getKey(), BooleanUtils.toString(backdoorEnabled, "true", "false", "false"));
	}

	/**
	 * Missing or blank reads as TRUE, so SSO counts as enabled on a fresh store.
	 */
	public Boolean getEnableSAMLSSO(){
		String enableSAMLSSO = (String) this.pluginSettings.get(ENABLE_SAML_SSO.getKey());
		if (StringUtils.isBlank(enableSAMLSSO)) {
			return Boolean.TRUE;
		} else {
			return BooleanUtils.toBoolean(enableSAMLSSO);
		}
	}

	public void setEnableSAMLSSO(Boolean enableSAMLSSO) {
		this.pluginSettings.put(ENABLE_SAML_SSO.getKey(), BooleanUtils.toString(enableSAMLSSO, "true", "false", "false"));
	}

	public void setEnableSsoForIdp(Boolean enableSsoForIdp) {
		this.pluginSettings.put(ENABLE_SSO_FOR_IDP.getKey(), BooleanUtils.toString(enableSsoForIdp, "true", "false", "false"));
	}

	/**
	 * Same rule as getEnableSAMLSSO: missing or blank reads as TRUE.
	 */
	public Boolean getEnableSsoForIdp() {
		String enableSsoForIdp = (String) this.pluginSettings.get(ENABLE_SSO_FOR_IDP.getKey());
		if (StringUtils.isBlank(enableSsoForIdp)) {
			return Boolean.TRUE;
		} else {
			return BooleanUtils.toBoolean(enableSsoForIdp);
		}
	}

	public void setSsoEnabledForIdPList(ArrayList<String> ssoEnabledForIdPList) {
		this.pluginSettings.put(SSO_ENABLED_FOR_IDP_LIST.getKey(), ssoEnabledForIdPList);
	}

	/**
	 * When the key is absent the whole IdP list is returned, so every configured IdP counts as
	 * SSO-enabled until an explicit list is saved; a saved empty list means none. removeIdp always
	 * saves this list, which ends the fallback.
	 */
	public ArrayList<String> getSsoEnabledForIdPList() {
		ArrayList<String> ssoEnabledForIdPList = (ArrayList<String>) this.pluginSettings.get(SSO_ENABLED_FOR_IDP_LIST.getKey());
		if (ssoEnabledForIdPList == null) {
			ArrayList<String> idpList = getIdPList();

			LOGGER.debug("Using idpList as ssoEnabledForIdPList: " + idpList);
			return idpList;
		} else {
			return ssoEnabledForIdPList;
		}
	}

	/**
	 * A missing key reads as false.
	 */
	public Boolean getHeaderAuthenticationSettings() {
		return BooleanUtils.toBoolean((String) this.pluginSettings.get(ENABLE_HEADER_AUTHENTICATION.getKey()));
	}

	public void setHeaderAuthenticationSettings(Boolean enableHeaderAuthentication) {
		this.pluginSettings.put(ENABLE_HEADER_AUTHENTICATION.getKey(), BooleanUtils.toString(enableHeaderAuthentication, "true", "false", "false"));
	}

	/**
	 * Default header name "confluence-user" applies both to reads of an unset key and to blank
	 * writes.
	 */
	public String getHeaderAuthenticationAttribute() {
		return StringUtils.defaultIfBlank(
				(String) this.pluginSettings.get(HEADER_AUTHENTICATION_ATTRIBUTE.getKey()),
				"confluence-user");
	}

	public void setHeaderAuthenticationAttribute(String headerAuthenticationAttribute) {
		this.pluginSettings.put(HEADER_AUTHENTICATION_ATTRIBUTE.getKey(), StringUtils.trimToEmpty(
				StringUtils.defaultIfBlank(headerAuthenticationAttribute, "confluence-user")));
	}
	
	public String getLoginButtonText() {
		return StringUtils.defaultIfBlank(
				(String) this.pluginSettings.get(LOGIN_BUTTON_TEXT.getKey()), 
				"Use Corporate Login");
	}

	public void setLoginButtonText(String loginButtonText) {
		this.pluginSettings.put(LOGIN_BUTTON_TEXT.getKey(), StringUtils.trimToEmpty(
				StringUtils.defaultIfBlank(loginButtonText, "Use Corporate Login")));
	}
	
	public Boolean getRememberMeCookieEnabled() {
		return BooleanUtils
				.toBooleanDefaultIfNull(
						BooleanUtils.toBoolean(
								(String) this.pluginSettings.get(REMEMBERME_COOKIE.getKey())),
						false);
	}

	/**
	 * A null argument is passed through to the store as null rather than mapped to "false".
	 */
	public void setRememberMeCookieEnabled(Boolean isRememberMeCookieEnabled) {
		LOGGER.debug("is cookie enabled?:" + isRememberMeCookieEnabled);
		this.pluginSettings.put(REMEMBERME_COOKIE.getKey(),
				BooleanUtils.toString(isRememberMeCookieEnabled, "true", "false", null));
	}
	
	
	/**
	 * Null is stored as "true", so a write without a value keeps the warning on.
	 */
	public void setEnableSessionTimeoutWarning(Boolean isSessionTimeoutWarningEnabled) {
		this.pluginSettings.put(SESSION_TIMEOUT_WARNING_ENABLED.getKey(),
				BooleanUtils.toString(isSessionTimeoutWarningEnabled, "true", "false", "true"));
	}
	
	public Boolean getEnableSessionTimeoutWarning() {
		return BooleanUtils
				.toBooleanDefaultIfNull(
						BooleanUtils.toBoolean(
								(String) this.pluginSettings.get(SESSION_TIMEOUT_WARNING_ENABLED.getKey())),
						true);
	}
	
	/**
	 * The default is kept as the two-character text "05", leading zero included; callers parse it
	 * themselves.
	 */
	public String getSessionTimeoutWarning() {
		return StringUtils.defaultIfBlank((String) this.pluginSettings.get(SESSION_TIMEOUT_WARNING.getKey()),
				"05");
	}

	public void setSessionTimeoutWarning(String sessionTimeoutWarning) {
		this.pluginSettings.put(SESSION_TIMEOUT_WARNING.getKey(),
				StringUtils.trimToEmpty(StringUtils.defaultIfBlank(sessionTimeoutWarning, "05")));
	}

	public Boolean getRememberMyIdpCookieEnabled() {
		return BooleanUtils
				.toBooleanDefaultIfNull(
						BooleanUtils.toBoolean(
								(String) this.pluginSettings.get(REMEMBERMYIDP_COOKIE.getKey())),
						false);
	}

	public void setRememberMyIdpCookieEnabled(Boolean isRememberMyIdpCookieEnabled) {
		this.pluginSettings.put(REMEMBERMYIDP_COOKIE.getKey(),
				BooleanUtils.toString(isRememberMyIdpCookieEnabled, "true", "false", "false"));
	}
	
	/**
	 * The default "14" is kept as text in both directions.
	 */
	public String getConfiguredLifeForIdpCookie() {
		return StringUtils.defaultIfBlank((String) this.pluginSettings.get(CONFIGURED_LIFE_FOR_IDPCOOKIE.getKey()),
				"14");
	}

	public void setConfiguredLifeForIdpCookie(String configuredLifeForIdpCookie) {
		this.pluginSettings.put(CONFIGURED_LIFE_FOR_IDPCOOKIE.getKey(),
				StringUtils.trimToEmpty(StringUtils.defaultIfBlank(configuredLifeForIdpCookie, "14")));
	}

	public void setRelayState(String relayState) {
		this.pluginSettings.put(RELAY_STATE.getKey(), StringUtils.trimToEmpty(StringUtils.defaultIfBlank(relayState, "")));
	}

	public String getRelayState() {
		return StringUtils.defaultIfBlank((String) this.pluginSettings.get(RELAY_STATE.getKey()),
				"");
	}

	public void setRelayStateRedirectionType(String relayStateRedirectionType) {
		this.pluginSettings.put(RELAY_STATE_REDIRECTION_TYPE.getKey(), StringUtils.trimToEmpty(StringUtils.defaultIfBlank(relayStateRedirectionType, "forceRedirect")));
	}

	public String getRelayStateRedirectionType() {
		return StringUtils.defaultIfBlank((String) this.pluginSettings.get(RELAY_STATE_REDIRECTION_TYPE.getKey()),
				"forceRedirect");
	}


	public void setAdminSessionOption(String adminSessionOption) {
		this.pluginSettings.put(ADMIN_SESSION_OPTION.getKey(), StringUtils.trimToEmpty(StringUtils.defaultIfBlank(adminSessionOption, "noAdminSessionOption")));
	}

	public String getAdminSessionOption() {
		return StringUtils.defaultIfBlank((String) this.pluginSettings.get(ADMIN_SESSION_OPTION.getKey()), "noAdminSessionOption");
	}

	/**
	 * No license at all counts as valid; a defined license is invalid when it reports isValid
	 * false or carries an error. Example: a defined license with an error present returns FALSE
	 * even if isValid is true. The license is fetched from the manager on each access.
	 */
	public Boolean isLicenseValid() {
		if(this.pluginLicenseManager.getLicense().isDefined()) {
			if (!((PluginLicense)this.pluginLicenseManager.getLicense().get()).isValid() || ((PluginLicense)this.pluginLicenseManager.getLicense().get()).getError().isDefined()) {
				LOGGER.debug("Invalid License");
				return Boolean.FALSE;
			}else {
				return Boolean.TRUE;
			}
		}else {
			return Boolean.TRUE;
		}
	}

	/**
	 * With no license this returns true; otherwise it reports the license's maintenance-expired
	 * flag.
	 */
	public Boolean isLicenseExpired() {
		if(this.pluginLicenseManager.getLicense().isDefined()) {
			return ((PluginLicense)this.pluginLicenseManager.getLicense().get()).isMaintenanceExpired();
		}else {
			return true;
		}
	}
	
	/**
	 * With no license this returns true; otherwise it reports the license's evaluation flag.
	 */
	public Boolean isEvaluationLicense() {
		if(this.pluginLicenseManager.getLicense().isDefined()) {
			return ((PluginLicense)this.pluginLicenseManager.getLicense().get()).isEvaluation();
		}else {
			return true;
		}
	}

	/**
	 * Unlike isLicenseValid, an undefined license returns false, and any exception while reading
	 * the license is logged and also returns false.
	 */
	public boolean isLicenseDefinedAndValid() {
		try {
			Boolean isValid = Boolean.FALSE;
		    Boolean isDefined = this.pluginLicenseManager.getLicense().isDefined();
		    if (isDefined) {
		      if (!(((PluginLicense)this.pluginLicenseManager.getLicense().get()).isValid()) ||
		        ((PluginLicense)this.pluginLicenseManager.getLicense().get()).getError().isDefined())
		      {
		        LOGGER.debug("Invalid License");
		        isValid = Boolean.valueOf(false);
		      } else {
		        isValid = Boolean.valueOf(true);
		      }
		      return (isDefined.booleanValue()) && (isValid.booleanValue());
		    }
		    return false;
		} catch (Exception e) {
			LOGGER.error("Error occurred while fetching license details "+e);
		}
		return false;
	}

	/**
	 * The fallback argument is evaluated before defaultIfBlank runs, so the bundled new
	 * certificate resource is read on every call even when a value is saved. If that read fails it
	 * yields null, and the method then returns null when nothing is saved.
	 */
	@XsrfProtectionExcluded
	@PermittedMethods({HttpMethod.GET, HttpMethod.POST})
	public String getPublicSPCertificate() {
		return (String) StringUtils
				.defaultIfBlank((String) this.pluginSettings.get(PUBLIC_SP_CERTIFICATE.getKey()),
						getNewPublicSPCertificate());
	}

	/**
	 * Blank input stores the raw bundled new certificate, trimmed; the private key setter below
	 * does the same with the new key.
	 */
	public void setPublicSPCertificate(String publicSPCertificate) {
		this.pluginSettings.put(PUBLIC_SP_CERTIFICATE.getKey(), StringUtils.trimToEmpty(
				(String) StringUtils.defaultIfBlank(publicSPCertificate, getNewPublicSPCertificate())));
	}

	public String getPrivateSPCertificate() {
		return (String) StringUtils
				.defaultIfBlank((String) this.pluginSettings.get(PRIVATE_SP_CERTIFICATE.getKey()),
						getNewPrivateSPCertificate());
	}

	public void setPrivateSPCertificate(String privateSPCertificate) {
		this.pluginSettings.put(PRIVATE_SP_CERTIFICATE.getKey(), StringUtils.trimToEmpty(
				(String) StringUtils.defaultIfBlank(privateSPCertificate, getNewPrivateSPCertificate())));
	}
	
	/**
	 * Falls back to the old bundled certificate as serialized by the static block, not to the new
	 * one.
	 */
	public String getOldConfiguredPublicSPCertificate() {
		return (String) StringUtils
				.defaultIfBlank((String) this.pluginSettings.get(OLD_CONFIGURED_PUBLIC_SP_CERTIFICATE.getKey()),
						PUBLIC_CERTIFICATE);
	}

	public void setOldConfiguredPublicSPCertificate(String publicSPCertificate) {
		this.pluginSettings.put(OLD_CONFIGURED_PUBLIC_SP_CERTIFICATE.getKey(), StringUtils
				.trimToEmpty((String) StringUtils.defaultIfBlank(publicSPCertificate, PUBLIC_CERTIFICATE)));
	}

	public String getOldConfiguredPrivateSPCertificate() {
		return (String) StringUtils.defaultIfBlank(
				(String) this.pluginSettings.get(OLD_CONFIGURED_PRIVATE_SP_CERTIFICATE.getKey()),
				PRIVATE_CERTIFICATE);
	}

	/**
	 * Stores the private key value; blank input falls back to the serialized old bundled private
	 * key.
	 */
	public void setOldConfiguredPrivateSPCertificate(String publicSPCertificate) {
		this.pluginSettings.put(OLD_CONFIGURED_PRIVATE_SP_CERTIFICATE.getKey(), StringUtils.trimToEmpty(
				(String) StringUtils.defaultIfBlank(publicSPCertificate, PRIVATE_CERTIFICATE)));
	}

	/**
	 * Reads the resource text as-is, without the serialization the static block applies to the old
	 * pair; on IOException it logs and returns null. The private key variant below works the same
	 * way.
	 */
	public String getNewPublicSPCertificate() {
        try (InputStream in = MoSAMLSettings.class.getResourceAsStream(NEW_PUBLIC_CERT_PATH)) {
            return IOUtils
                    .toString(in, "UTF-8");
        } catch (IOException e) {
            LOGGER.error("An I/O error occurred while initializing the New Certificate .",e);
            return null;
        }
    }

    public String getNewPrivateSPCertificate() {
        try (InputStream in = MoSAMLSettings.class.getResourceAsStream(NEW_PRIVATE_CERT_PATH)) {
            return IOUtils
                    .toString(in, "UTF-8");
        } catch (IOException e) {
            LOGGER.error("An I/O error occurred while initializing the New Certificate .",e);
            return null;
        }
    }

	/**
	 * Returns the static value loaded at class initialization; the private variant below does the
	 * same for the key.
	 */
	public String getOldDefaultPublicSPCertificate() {
		return PUBLIC_CERTIFICATE;
	}

	public String getOldDefaultPrivateSPCertificate() {
		return PRIVATE_CERTIFICATE;
	}


	/**
	 * validTo must be text in the English "E MMM dd HH:mm:ss Z yyyy" pattern. The current time is
	 * formatted with Date.toString and parsed back, which drops milliseconds; the gap is then
	 * divided by 86,400,000 ms per day, truncated and made positive. Example: an expiry ten days
	 * and six hours ahead stores "10", and one three days in the past stores "3". Any parse
	 * failure is logged and nothing is written.
	 */
	public void setSPCertExpireOn(String validTo) {
		try {
			Date from = new Date();
			SimpleDateFormat myformat = new SimpleDateFormat("E MMM dd HH:mm:ss Z yyyy", Locale.ENGLISH);
			from = myformat.parse(from.toString());
			Date to = myformat.parse(validTo);
			long difference = ((to.getTime() - from.getTime()) / 86400000);
			difference = Math.abs(difference);
			this.pluginSettings.put(SP_CERTIFICATE_EXPIRE_ON.getKey(), String.valueOf(difference));
		} catch (Exception e) {
			LOGGER.error("An error occurred while setting certificate expiry date");
		}

	}

	/**
	 * NumberUtils.createLong returns null for an unset key and throws NumberFormatException for
	 * non-numeric text.
	 */
	public Long getSPCertExpireOn() {
		String expireOn = (String) pluginSettings.get(SP_CERTIFICATE_EXPIRE_ON.getKey());
		return NumberUtils.createLong(expireOn);
	}

	/**
	 * True only with a defined license whose contact collection is non-null and has at least one
	 * entry.
	 */
	public boolean isContactAvailable() {
		if (this.pluginLicenseManager.getLicense().isDefined()
                && ((PluginLicense) this.pluginLicenseManager.getLicense().get()).getContacts() != null
                && ((PluginLicense) this.pluginLicenseManager.getLicense().get()).getContacts().iterator().hasNext()) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Only an invalid license is inspected; since isLicenseValid treats a missing license as
	 * valid, no license returns FALSE. An invalid evaluation or subscription license returns TRUE,
	 * and any exception is logged and gives FALSE.
	 */
	public Boolean isEvaluationOrSubscriptionLicense() {
	    try {
	        if((!isLicenseValid())) {
	            PluginLicense pluginLicense = (PluginLicense)this.pluginLicenseManager.getLicense().get();
	            if(pluginLicense.isEvaluation() || pluginLicense.isSubscription() ) {
	                return Boolean.TRUE;
	            }
	        }
	    }catch(Exception e) {
	        LOGGER.error("An error occurred while checking license"+e);
	    }
	    return Boolean.FALSE;
	}

	/**
	 * With a defined license returns the first contact's email, or null when there are no
	 * contacts; with no license returns "".
	 */
	public String getContactEmail() {
		if (this.pluginLicenseManager.getLicense().isDefined()) {
            Iterator itr = ((PluginLicense) this.pluginLicenseManager.getLicense().get()).getContacts().iterator();
            String email = null;
            if (itr.hasNext())
                email = ((Contact) itr.next()).getEmail();
            return email;
		}
		return "";
	}

	/**
	 * Fetches the settings manager by bean name from the static container on each call, so changes
	 * to the instance base URL show up immediately.
	 */
	@XsrfProtectionExcluded
	@PermittedMethods({HttpMethod.GET, HttpMethod.POST})
	public String getBaseUrl() {
		SettingsManager settingsManager = (SettingsManager) ContainerManager.getComponent("settingsManager");
		return settingsManager.getGlobalSettings().getBaseUrl();
	}

	public String getLoginPageUrl() {
		return getSpBaseUrl().concat("/login.action");
	}

	/**
	 * With SP base URL B the result is B/login.action?saml_sso=false&os_destination= followed by
	 * B/authenticate.action?saml_sso=false URL-encoded in UTF-8, so its slashes, colon, question
	 * mark and equals sign become percent escapes and stay inside the one parameter.
	 */
	public String getAdminSessionUrl() {
		try {
			return getLoginPageUrl().concat("?saml_sso=false&os_destination=")
			.concat(URLEncoder.encode(getSpBaseUrl().concat("/authenticate.action?saml_sso=false"), "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			LOGGER.error("An error occurred while getting admin session URL", e);
			return "";
		}
	}

	public String getLogoutPageUrl() {
		return getSpBaseUrl().concat("/login.action?logout=true");
	}

	public String getDashboardUrl() {
		return getSpBaseUrl().concat("/index.action#all-updates");
	}

	/**
	 * Both servlet URLs are fixed paths appended to getSpBaseUrl, so a saved SP base URL that
	 * differs from Confluence's own moves them too.
	 */
	@XsrfProtectionExcluded
	@PermittedMethods({HttpMethod.GET, HttpMethod.POST})
    public String getLoginServletUrl(){
        return getSpBaseUrl().concat("/plugins/servlet/saml/auth");
    }

	@XsrfProtectionExcluded
	@PermittedMethods({HttpMethod.GET, HttpMethod.POST})
	public String getLogoutServletUrl(){
        return getSpBaseUrl().concat("/plugins/servlet/saml/logout");
    }
    public String getConfigureActionUrl() {
        return getSpBaseUrl().concat("/admin/plugins/confluence-sso/listidp.action");
    }
	
	/**
	 * Returns the key string of the AUTH_BASE_URL constant itself; nothing is read from the store.
	 */
	public String getLanvirioUrl() {
		return AUTH_BASE_URL.getKey();
	}

	/**
	 * defaultString would only matter if the static field were null; it is set at class
	 * initialization.
	 */
	public String getCustomerTokenKey() {
		return StringUtils.defaultString(CUSTOMER_TOKEN_KEY);
	}

	/**
	 * Reads the license edition and casts it to Integer. With no license the result stays 0; any
	 * exception while reading it, including an edition that is not an Integer, is logged at info
	 * level and returns -1.
	 */
	@XsrfProtectionExcluded
	@PermittedMethods({HttpMethod.GET, HttpMethod.POST})
	public int getMaxUsers() {
		int t = 0;
		try {

			if(this.pluginLicenseManager.getLicense().isDefined()){
				t = (Integer) ((PluginLicense) this.pluginLicenseManager.getLicense().get()).getEdition().get();
			}
		} catch (Exception e) {
			LOGGER.info("Unlimited Number of Users");
			return -1;
		}
		return t;
	}

	/**
	 * Counts license-consuming users through the user accessor; a failure is logged and 0 is
	 * returned.
	 */
	public int getLicensedUsers() {

		int t = 0;
		try {
			t = this.userAccessor.countLicenseConsumingUsers();
		}catch (Exception e) {
			LOGGER.error("An error occurred while getting licensed user", e);
		}


		return t;
	}


	/**
	 * Resolves the user bound to the current request through the user manager and returns that
	 * profile's email.
	 */
	public String getAdminEmail() {

		String username = userManager.getRemoteUsername();
		UserProfile up = userManager.getUserProfile(username);
		String email = up.getEmail();

		return email;
	}

	public boolean isExisting(String username) {

		if ( this.userAccessor.exists(username) ) {
			return true;
		}
		else {
			return false;
		}

	}

	public UserAccessor getUserAccessor() {
		return userAccessor;
	}

	public void setUserAccessor(UserAccessor userAccessor) {
		this.userAccessor = userAccessor;
	}

	/**
	 * Replaces the store for all later reads and writes on this instance; values in the old store
	 * are not copied across.
	 */
	public void setPluginSettingsFactory(PluginSettingsFactory pluginSettingsFactory) {
		this.pluginSettings = pluginSettingsFactory.createGlobalSettings();
	}
	
    /**
     * The argument is a count of characters. With start and end both 0 the whole character range
     * is allowed, then narrowed to letters and digits by the two true flags, with a SecureRandom
     * as the source. Example: 16 gives a 16-character alphanumeric string.
     */
    public static String generateRandomAlphaNumericKey(int bytes) {
		String randomString = RandomStringUtils.random(bytes, 0, 0, true, true, null, new SecureRandom());
		return randomString;
	}

	public void setRefreshMetadata(Boolean refreshMetadata) {
		this.pluginSettings.put(MoConstants.MoPluginConstants.REFRESH_METADATA.getKey(), BooleanUtils.toString(refreshMetadata, "true", "false", "false"));
	}

	/**
	 * A missing key reads as false.
	 */
	public Boolean getRefreshMetadata() {
		return BooleanUtils.toBoolean((String) this.pluginSettings.get(MoConstants.MoPluginConstants.REFRESH_METADATA.getKey()));
	}

	/**
	 * Stored exactly as given, null included; getCustomRefreshInterval passes it to MoSAMLUtils
	 * when no custom number is saved.
	 */
	public void setRefreshInterval(String refreshInterval) {
		this.pluginSettings.put(MoConstants.MoPluginConstants.REFRESH_INTERVAL.getKey(), refreshInterval);
	}

	public String getRefreshInterval() {
		return (String) this.pluginSettings.get(MoConstants.MoPluginConstants.REFRESH_INTERVAL.getKey());
	}

	/**
	 * String.valueOf on a null Integer stores the text "null", which getCustomRefreshInterval then
	 * treats as non-numeric.
	 */
	public void setCustomRefreshInterval(Integer customRefreshInterval) {
		this.pluginSettings.put(MoConstants.MoPluginConstants.CUSTOM_REFRESH_INTERVAL.getKey(), String.valueOf(customRefreshInterval));
	}

	public void setCustomRefreshIntervalUnit(String customRefreshIntervalUnit) {
		this.pluginSettings.put(MoConstants.MoPluginConstants.CUSTOM_REFRESH_INTERVAL_UNIT.getKey(), customRefreshIntervalUnit);
	}
	
	public void setEnableAutoRedirectDelay(Boolean enableAutoRedirectDelay) {
		this.pluginSettings.put(MoConstants.MoPluginConstants.ENABLE_AUTO_REDIRECT_DELAY.getKey(), BooleanUtils.toString(enableAutoRedirectDelay, "true", "false", "false"));
	}

	/**
	 * Digit-only text is parsed into an Integer; anything else, including null, "null" and
	 * negative numbers, defers to MoSAMLUtils.getMetadataRefreshInterval with the saved refresh
	 * interval, 60 and "minutes".
	 */
	public Integer getCustomRefreshInterval() {
		String interval = (String) this.pluginSettings.get(MoConstants.MoPluginConstants.CUSTOM_REFRESH_INTERVAL.getKey());
		if (NumberUtils.isDigits(interval)) {
			return NumberUtils.createInteger(interval);
		} else {

			return MoSAMLUtils.getMetadataRefreshInterval(getRefreshInterval(), 60, "minutes");
		}
	}

	public String getInputMetadataUrl() {
		return StringUtils.defaultIfBlank((String) this.pluginSettings.get(MoConstants.MoPluginConstants.INPUT_METADATA_URL.getKey()), "");
	}

	/**
	 * Stored trimmed; null becomes "".
	 */
	public void setInputMetadataUrl(String url) {
		this.pluginSettings.put(MoConstants.MoPluginConstants.INPUT_METADATA_URL.getKey(), StringUtils.trimToEmpty(url));
	}

	public String getIdpMetadataURL() {
		return StringUtils.defaultIfBlank((String) this.pluginSettings.get(MoConstants.MoPluginConstants.IDP_METADATA_URL.getKey()), "");
	}

	public void setIdpMetadataURL(String url) {
		this.pluginSettings.put(MoConstants.MoPluginConstants.IDP_METADATA_URL.getKey(), StringUtils.trimToEmpty(url));
	}

	/**
	 * The full JSON text is written to the debug log, along with its key, before it is stored.
	 */
	public void setIdpConfig(JSONObject idpConfigObj, String idpID) {
		LOGGER.debug("setIdPConfig idpConfigString " + idpConfigObj.toString());
		LOGGER.debug("setIdPConfig key " + MoConstants.MoPluginConstants.IDP_CONFIG.getKey() + idpID);

		// The key is the IDP_CONFIG prefix with idpID appended directly. removeIdp deletes by
		// this same suffix.
		this.pluginSettings.put(MoConstants.MoPluginConstants.IDP_CONFIG.getKey() + idpID, idpConfigObj.toString());
	}
	
	/**
	 * Returns null, not an empty object, when nothing is saved for this id; in checkIfTestConfig
	 * and checkIfQuickSetupComplete that null leads to an exception which they catch and turn into
	 * false.
	 */
	public JSONObject getIdpConfig(String idpID) throws JSONException {
		
		LOGGER.debug("getIdPConfig key " + MoConstants.MoPluginConstants.IDP_CONFIG.getKey() + idpID);
		String idpConfigString = (String) this.pluginSettings
				.get(MoConstants.MoPluginConstants.IDP_CONFIG.getKey() + idpID);

		if (StringUtils.isNotBlank(idpConfigString)) {
			return new JSONObject(idpConfigString);
		}

		return null;
	}
	
	/**
	 * Stored under ATTRIBUTE_MAPPING_CONFIG plus the id; the group mapping, import metadata and
	 * advanced SSO configs follow the same prefix-plus-id scheme, and removeIdp deletes each of
	 * them.
	 */
	public void setAttributeMappingConfig(JSONObject attributeMappingConfig, String idpID) {
		this.pluginSettings.put(MoConstants.MoPluginConstants.ATTRIBUTE_MAPPING_CONFIG.getKey() + idpID,
				attributeMappingConfig.toString());
	}
	
	/**
	 * Like getIdpConfig, returns null when nothing is saved and throws JSONException on malformed
	 * text; the group mapping and import metadata getters below behave alike.
	 */
	public JSONObject getAttributeMappingConfig(String idpID) throws JSONException {
		String attributeMappingConfig = (String) this.pluginSettings
				.get(MoConstants.MoPluginConstants.ATTRIBUTE_MAPPING_CONFIG.getKey() + idpID);
		if (StringUtils.isNotBlank(attributeMappingConfig)) {
			return new JSONObject(attributeMappingConfig);
		}
		return null;
	}
	
	public void setGroupMappingConfig(JSONObject groupMappingConfig, String idpID) {
		this.pluginSettings.put(MoConstants.MoPluginConstants.GROUP_MAPPING_CONFIG.getKey() + idpID,
				groupMappingConfig.toString());
	}

	public JSONObject getGroupMappingConfig(String idpID) throws JSONException {
		String groupMappingConfig = (String) this.pluginSettings
				.get(MoConstants.MoPluginConstants.GROUP_MAPPING_CONFIG.getKey() + idpID);
		if (StringUtils.isNotBlank(groupMappingConfig)) {
			return new JSONObject(groupMappingConfig);
		}
		return null;
	}
	
	public JSONObject getImportMetadataConfig(String idpID) throws JSONException {
		String importMetadataConfig = (String) this.pluginSettings
				.get(MoConstants.MoPluginConstants.IMPORT_METADATA_CONFIG.getKey() + idpID);
		if (StringUtils.isNotBlank(importMetadataConfig)) {
			return new JSONObject(importMetadataConfig);
		}
		return null;
	}
	
	public void setImportMetadataConfig(JSONObject importMetadataConfig, String idpID) {
		this.pluginSettings.put(MoConstants.MoPluginConstants.IMPORT_METADATA_CONFIG.getKey() + idpID,
				importMetadataConfig.toString());
	}

	/**
	 * Blank or null input is stored as "" under the prefix-plus-id key that getMetadataOption
	 * reads.
	 */
	public void setMetadataOption(String idpID, String metadataOption) {
		this.pluginSettings.put(MoConstants.MoPluginConstants.METADATA_OPTION.getKey() + idpID,
				StringUtils.defaultIfBlank(metadataOption, ""));
	}

	public String getMetadataOption(String idpID) {
		// Every IdP reads the METADATA_OPTION key with its id appended; the default IdP falls back
		// to the plain key when the suffixed one is blank.
		if (StringUtils.equals(idpID, MoConstants.MoPluginConstants.DEFAULT_IDP_ID.getKey())) {
			return StringUtils.defaultIfBlank((String) this.pluginSettings
					.get(MoConstants.MoPluginConstants.METADATA_OPTION.getKey() + idpID),
					StringUtils.defaultIfBlank((String) this.pluginSettings
							.get(MoConstants.MoPluginConstants.METADATA_OPTION.getKey()), ""));
		}
		return StringUtils.defaultIfBlank((String) this.pluginSettings
				.get(MoConstants.MoPluginConstants.METADATA_OPTION.getKey() + idpID), "");
	}

	/**
	 * The setter replaces only null or "" with the new-users option; whitespace-only text is
	 * stored as is, though the getter then treats it as blank and returns the same default.
	 */
	public void setEnableDefaultGroupsFor(String enableDefaultGroupsFor) {
		this.pluginSettings.put(MoConstants.MoPluginConstants.ENABLE_DEFAULT_GROUPS_FOR.getKey(),
				StringUtils.defaultIfEmpty(enableDefaultGroupsFor, ENABLE_DEFAULT_GROUPS_FOR_NEW_USERS.getKey()));
	}

	public String getEnableDefaultGroupsFor() {
		return StringUtils.defaultIfBlank((String) this.pluginSettings
				.get(MoConstants.MoPluginConstants.ENABLE_DEFAULT_GROUPS_FOR.getKey()),
				ENABLE_DEFAULT_GROUPS_FOR_NEW_USERS.getKey());
	}

	public void setOnTheFlyGroupMapping(Boolean onTheFlyGroupMapping) {
		this.pluginSettings.put(MoConstants.MoPluginConstants.ON_THE_FLY_GROUP_MAPPING.getKey(),
				BooleanUtils.toString(onTheFlyGroupMapping, "true", "false", "false"));
	}

	public Boolean getOnTheFlyGroupMapping() {
		return BooleanUtils
				.toBooleanDefaultIfNull(
						BooleanUtils.toBoolean(
								(String) this.pluginSettings.get(MoConstants.MoPluginConstants.ON_THE_FLY_GROUP_MAPPING.getKey())),
						false);
	}

	/**
	 * Returns the raw stored unit, which is null when never set.
	 */
	public String getCustomRefreshIntervalUnit() {
		return (String) this.pluginSettings.get(MoConstants.MoPluginConstants.CUSTOM_REFRESH_INTERVAL_UNIT.getKey());
	}

	/**
	 * Writes the same key as setIdpMetadataURL but without trimming, so the two setters can store
	 * different text for the same input.
	 */
	public void setIdPMetadataUrl(String url) {
		this.pluginSettings.put(MoConstants.MoPluginConstants.IDP_METADATA_URL.getKey(), url);
	}

	/**
	 * Reads the same key as getIdpMetadataURL and returns the same result.
	 */
	public String getIdPMetadataUrl() {
		return StringUtils
				.defaultIfBlank((String) this.pluginSettings.get(MoConstants.MoPluginConstants.IDP_METADATA_URL.getKey()),
						"");
	}
	
	/**
	 * defaultString replaces only null: a missing key reads as true, a stored "" as false.
	 */
	public Boolean getEnableAutoRedirectDelay(){
		return BooleanUtils.toBoolean(StringUtils.defaultString((String) this.pluginSettings.get(MoConstants.MoPluginConstants.ENABLE_AUTO_REDIRECT_DELAY.getKey()), "true"));
	}
	
	public Boolean getRegexPatternEnabled(){
		return BooleanUtils.toBooleanDefaultIfNull(
				BooleanUtils.toBoolean((String) this.pluginSettings.get(MoConstants.MoPluginConstants.ENABLE_REGEX_PATTERN.getKey())),
				false);
	}

	public void setRegexPatternEnabled(Boolean regexPatternEnabled) {
		this.pluginSettings.put(MoConstants.MoPluginConstants.ENABLE_REGEX_PATTERN.getKey(), BooleanUtils.toString(regexPatternEnabled, "true", "false", "false"));
	}

	/**
	 * getRegexUserProfile and getTestUserRegex below read this same REGEX_PATTERN key and their
	 * setters write it, so all three pairs share one value.
	 */
	public String getRegexPattern() {
		return StringUtils.defaultIfBlank((String) this.pluginSettings.get(MoConstants.MoPluginConstants.REGEX_PATTERN.getKey()), "");
	}

	public void setRegexPattern(String regexPattern) {
		this.pluginSettings.put(MoConstants.MoPluginConstants.REGEX_PATTERN.getKey(), StringUtils.trimToEmpty(StringUtils.defaultIfBlank(regexPattern, "")));
	}

    public String getRegexUserProfile(){
        return StringUtils.defaultIfBlank((String) this.pluginSettings.get(MoConstants.MoPluginConstants.REGEX_PATTERN.getKey()), "");
    }

    public void setRegexUserProfile(String regexPattern) {
        this.pluginSettings.put(MoConstants.MoPluginConstants.REGEX_PATTERN.getKey(), StringUtils.trimToEmpty(StringUtils.defaultIfBlank(regexPattern, "")));
    }

    public String getTestUserRegex(){
        return StringUtils.defaultIfBlank((String) this.pluginSettings.get(MoConstants.MoPluginConstants.REGEX_PATTERN.getKey()), "");
    }

    public void setTestUserRegex(String regexPattern) {
        this.pluginSettings.put(MoConstants.MoPluginConstants.REGEX_PATTERN.getKey(), StringUtils.trimToEmpty(StringUtils.defaultIfBlank(regexPattern, "")));
    }

    /**
     * The default "01" is kept as text, leading zero included.
     */
    public String getTimeDelay() {
        return StringUtils.defaultIfBlank((String) this.pluginSettings.get(MoConstants.MoPluginConstants.TIME_DELAY.getKey()), "01");
    }

    public void setTimeDelay(String timeDelay) {
        this.pluginSettings.put(MoConstants.MoPluginConstants.TIME_DELAY.getKey(), StringUtils.trimToEmpty(StringUtils.defaultIfBlank(timeDelay, "01")));
    }
    
    public String getCustomLogoutURL() {
    	return StringUtils.defaultIfBlank((String) this.pluginSettings.get(MoConstants.MoPluginConstants.CUSTOM_LOGOUT_URL.getKey()), "");
    }
    
    public void setCustomLogoutURL(String customLogoutURL) {
		this.pluginSettings.put(CUSTOM_LOGOUT_URL.getKey(), StringUtils.trimToEmpty(StringUtils.defaultIfBlank(customLogoutURL, "")));
	}
    
    /**
     * Falls back to the template text loaded at class initialization, which is "" if that load
     * failed; the logout and login template getters behave the same way.
     */
    public String getErrorMsgTemplate() {
		return StringUtils.defaultIfBlank((String) this.pluginSettings.get(ERROR_MSG_TEMPLATE.getKey()), ERRORMSG_TEMPLATE);
	}

	public void setErrorMsgTemplate(String errorMsgTemplate) {
		this.pluginSettings.put(ERROR_MSG_TEMPLATE.getKey(), StringUtils.trimToEmpty(StringUtils.defaultIfBlank(errorMsgTemplate, ERRORMSG_TEMPLATE)));
	}

	public String getLogoutTemplate() {
		return StringUtils.defaultIfBlank((String) this.pluginSettings.get(MoConstants.MoPluginConstants.LOGOUT_TEMPLATE.getKey()), LOGOUT_TEMPLATE);
	}

	public void setLogoutTemplate(String logoutTemplate) {
		this.pluginSettings.put(MoConstants.MoPluginConstants.LOGOUT_TEMPLATE.getKey(), StringUtils.trimToEmpty(StringUtils.defaultIfBlank(logoutTemplate, LOGOUT_TEMPLATE)));
	}
	
	public Boolean getEnableErrorMsgTemplate(){
		return BooleanUtils.toBooleanDefaultIfNull(BooleanUtils.toBoolean((String) this.pluginSettings.get(ENABLE_ERRORMSG_TEMPLATE.getKey())),false);
	}

	public void setEnableErrorMsgTemplate(Boolean enableErrorMsgTemplate) {
		this.pluginSettings.put(ENABLE_ERRORMSG_TEMPLATE.getKey(), BooleanUtils.toString(enableErrorMsgTemplate, "true", "false", "false"));
	}

	public Boolean getEnablelogoutTemplate(){
		return BooleanUtils.toBooleanDefaultIfNull(BooleanUtils.toBoolean((String) this.pluginSettings.get(ENABLE_LOGOUT_TEMPLATE.getKey())),false);
	}

	public void setEnablelogoutTemplate(Boolean enablelogoutTemplate) {
		this.pluginSettings.put(ENABLE_LOGOUT_TEMPLATE.getKey(), BooleanUtils.toString(enablelogoutTemplate, "true", "false", "false"));
	}
	
	public Boolean getEnableLoginTemplate() {
		return BooleanUtils.toBooleanDefaultIfNull(BooleanUtils.toBoolean((String) this.pluginSettings.get(ENABLE_LOGIN_TEMPLATE.getKey())), false);
	}

	public void setEnableLoginTemplate(Boolean enableLoginTemplate) {
		this.pluginSettings.put(ENABLE_LOGIN_TEMPLATE.getKey(), BooleanUtils.toString(enableLoginTemplate, "true", "false", "false"));
	}
	
    /**
     * Always the bundled template text, ignoring any saved custom template.
     */
    public String getDefaultLoginTemplate() {
		return LOGIN_TEMPLATE.toString();
	}

	public String getLoginTemplate() {
		return StringUtils.defaultIfBlank((String) this.pluginSettings.get(MoConstants.MoPluginConstants.LOGIN_TEMPLATE.getKey()), LOGIN_TEMPLATE);
	}

	public void setLoginTemplate(String loginTemplate) {
		this.pluginSettings.put(MoConstants.MoPluginConstants.LOGIN_TEMPLATE.getKey(), StringUtils.trimToEmpty(StringUtils.defaultIfBlank(loginTemplate, LOGIN_TEMPLATE)));
	}
	
	public Boolean getEnableLogoutRedirect(){
		return BooleanUtils.toBooleanDefaultIfNull(BooleanUtils.toBoolean((String) this.pluginSettings.get(ENABLE_LOGOUT_REDIRECT.getKey())), false);
	}

	public void setEnableLogoutRedirect(Boolean enableLogoutRedirect) {
		this.pluginSettings.put(ENABLE_LOGOUT_REDIRECT.getKey(), BooleanUtils.toString(enableLogoutRedirect, "true", "false", "false"));
	}
	
	public Boolean getResetSettings(){
		return BooleanUtils.toBooleanDefaultIfNull(BooleanUtils.toBoolean((String) this.pluginSettings.get(RESET_SETTINGS.getKey())), false);
	}

	public void setResetSettings(Boolean resetSettings) {
		this.pluginSettings.put(RESET_SETTINGS.getKey(), BooleanUtils.toString(resetSettings, "true", "false", "false"));
	}

	/**
	 * Blank input stores "saml_sso" and the getter returns the same default, so reads and writes
	 * agree; the value setter below uses "false" the same way.
	 */
	public void setBackdoorKey(String backdoorKey) {
        this.pluginSettings.put(BACKDOOR_KEY.getKey(), StringUtils.defaultIfBlank(backdoorKey, "saml_sso"));
	}

	public String getBackdoorKey() {
		return StringUtils.defaultIfBlank((String) this.pluginSettings.get(BACKDOOR_KEY.getKey()), "saml_sso");
	}

	public void setBackdoorValue(String backdoorValue) {
		this.pluginSettings.put(BACKDOOR_VALUE.getKey(), StringUtils.defaultIfBlank(backdoorValue, "false"));
	}

	public String getBackdoorValue() {
		return StringUtils.defaultIfBlank((String) this.pluginSettings.get(BACKDOOR_VALUE.getKey()), "false");
	}

	/**
	 * A missing key reads as false.
	 */
	public Boolean getRestrictBackdoor(){
		return BooleanUtils.toBoolean((String) this.pluginSettings.get(RESTRICT_BACKDOOR.getKey()));
	}

	public void setRestrictBackdoor(Boolean restrictBackdoor) {
		this.pluginSettings.put(RESTRICT_BACKDOOR.getKey(), BooleanUtils.toString(restrictBackdoor, "true", "false", "false"));
	}

	/**
	 * The default is the key string of the DEFAULT_GROUPS_REGEX_PATTERN constant, used here as a
	 * pattern value.
	 */
	public String getBackdoorAccessGroupRegexPattern() {
		return StringUtils.defaultIfBlank((String) this.pluginSettings.get(BACKDOOR_ACCESS_GROUP_REGEX_PATTERN.getKey()), DEFAULT_GROUPS_REGEX_PATTERN.getKey());
	}

	public void setBackdoorAccessGroupRegexPattern(String regexPattern) {
		this.pluginSettings.put(BACKDOOR_ACCESS_GROUP_REGEX_PATTERN.getKey(), StringUtils.trimToEmpty(StringUtils.defaultIfBlank(regexPattern, DEFAULT_GROUPS_REGEX_PATTERN.getKey())));
	}

	/**
	 * Unchecked cast; the fresh list returned when the key is absent is not saved.
	 */
	public List<String> getBackdoorGroups() {
		List<String> backdoorGroups = (List<String>) this.pluginSettings.get(BACKDOOR_GROUPS.getKey());
		if (backdoorGroups == null) {
			return new ArrayList<>();
		} else {
			return backdoorGroups;
		}
	}

	public void setBackdoorGroups(List<String> backdoorGroups) {
		this.pluginSettings.put(BACKDOOR_GROUPS.getKey(), backdoorGroups);
	}

	public Boolean getAutoActivateUser(){
		return BooleanUtils.toBoolean((String) this.pluginSettings.get(AUTO_ACTIVATE_USER.getKey()));
	}

	public void setAutoActivateUser(Boolean autoActivateUser) {
		this.pluginSettings.put(AUTO_ACTIVATE_USER.getKey(), BooleanUtils.toString(autoActivateUser, "true", "false", "false"));
	}
	
	public Boolean getEnforceResponseUniqueness(){
		return BooleanUtils.toBooleanDefaultIfNull(BooleanUtils.toBoolean((String) this.pluginSettings.get(ENABLE_ENFORCE_RESPONSE_UNIQUENESS.getKey())), false);
	}

	public void setEnforceResponseUniqueness(Boolean enforceResponseUniqueness) {
		this.pluginSettings.put(ENABLE_ENFORCE_RESPONSE_UNIQUENESS.getKey(), BooleanUtils.toString(enforceResponseUniqueness, "true", "false", "false"));
	}

	public void setEnablePasswordChange(Boolean enablePasswordChange) {
		this.pluginSettings.put(ENABLE_PASSWORD_CHANGE.getKey(), BooleanUtils.toString(enablePasswordChange, "true", "false", "false"));
	}

	/**
	 * Uses defaultIfBlank, so both a missing key and a stored blank string read as true.
	 */
	public Boolean getEnablePasswordChange() {
		return BooleanUtils.toBoolean(StringUtils.defaultIfBlank((String) this.pluginSettings.get(ENABLE_PASSWORD_CHANGE.getKey()), "true"));
	}
	
	/**
	 * Missing or blank reads as false.
	 */
	public Boolean getPluginApiAccessRestriction() {
		return BooleanUtils
				.toBoolean(StringUtils.defaultIfBlank((String) this.pluginSettings.get(PLUGIN_API_ACCESS_RESTRICTION.getKey()), "false"));
	}

	/**
	 * Raw read of any key, with no default and no cast.
	 */
	public Object getMoConstantsKey(String key) {
		return this.pluginSettings.get(key);
	}

	public void setPluginApiAccessRestriction(Boolean pluginApiAccessRestriction) {
		this.pluginSettings.put(PLUGIN_API_ACCESS_RESTRICTION.getKey(),
				BooleanUtils.toString(pluginApiAccessRestriction, "true", "false", "false"));
	}

	/**
	 * Stored trimmed, with null becoming ""; the getter returns "daily" for a blank value.
	 */
	public void setResetAssertionIDListInterval(String resetAssertionIDListInterval) {
		this.pluginSettings.put(ASSERTIONID_RESET_INTERVAL.getKey(),
				StringUtils.trimToEmpty(resetAssertionIDListInterval));
	}

	public String getResetAssertionIDListInterval() {
		return StringUtils
				.defaultIfBlank((String) this.pluginSettings.get(ASSERTIONID_RESET_INTERVAL.getKey()),
						"daily");
	}

	public Boolean getRestrictDuplicateAssertion() {
		return BooleanUtils.toBoolean((String) this.pluginSettings.get(RESTRICT_DUPLICATE_ASSERTION.getKey()));
	}

	public void setRestrictDuplicateAssertion(Boolean restrictDuplicateAssertion) {
		this.pluginSettings.put(RESTRICT_DUPLICATE_ASSERTION.getKey(),
				BooleanUtils.toString(restrictDuplicateAssertion, "true", "false", "false"));
	}

	/**
	 * A null Integer is stored as the text "null", which getCustomResetInterval treats as
	 * non-numeric.
	 */
	public void setCustomResetInterval(Integer customResetInterval) {
		this.pluginSettings.put(CUSTOM_RESET_INTERVAL.getKey(), String.valueOf(customResetInterval));
	}


	/**
	 * Digit-only text is parsed; otherwise the interval comes from
	 * MoSAMLUtils.getAssertionIDResetInterval with the saved reset interval name and 24.
	 */
	public Integer getCustomResetInterval() {
		String interval = (String) this.pluginSettings.get(CUSTOM_RESET_INTERVAL.getKey());
		if (NumberUtils.isDigits(interval)) {
			return NumberUtils.createInteger(interval);
		} else {
			return MoSAMLUtils.getAssertionIDResetInterval(getResetAssertionIDListInterval(), 24);
		}
	}

	/**
	 * The whole list object is stored under one key, replacing any earlier list.
	 */
	public void setAssertionIDList(ArrayList<String> assertionIDList) {

		LOGGER.debug("setAssertionIDList is called");
		this.pluginSettings.put(ASSERTIONID_LIST.getKey(), assertionIDList);

	}

	/**
	 * An absent key yields a fresh empty list that is not saved until passed to
	 * setAssertionIDList.
	 */
	public ArrayList<String> getAssertionIDList() {
		ArrayList<String> assertionIDList = (ArrayList<String>) this.pluginSettings.get(ASSERTIONID_LIST.getKey());
		if (assertionIDList == null) {
			LOGGER.debug("Creating new AssertionID set");
			return new ArrayList<String>();
		} else {

			return assertionIDList;
		}
	}

	/**
	 * Splits on commas; StringUtils.split already drops empty tokens, and removeAll then strips
	 * any null or "" left. Tokens are not trimmed: "a,,b" gives [a, b] and "a, b" gives [a, " b"].
	 * Blank or null input returns an empty list.
	 */
	public List<String> convertSelect2StringToList(String groups) {

		List<String> groupsList = new ArrayList<>();

		if (StringUtils.isBlank(groups)) {
			return groupsList;
		}

		LOGGER.debug("multiple groups -" + groups.toString());

		Collections.addAll(groupsList, StringUtils.split(groups, ","));

		groupsList.removeAll(Arrays.asList(null, ""));

		return groupsList;
	}

	/**
	 * A null array gives an empty list; otherwise elements are read in index order with getString.
	 */
	public List<String> convertJasonArrayToList(JSONArray agentGroupsArray) throws JSONException {
		List<String> agentGroups = new ArrayList<>();

		if (agentGroupsArray != null) {
			for (int i = 0; i < agentGroupsArray.length(); i++) {
				agentGroups.add(agentGroupsArray.getString(i));
			}
		}
		return agentGroups;
	}

	public void setIdPList(ArrayList<String> idpList) {
		this.pluginSettings.put(IDP_LIST.getKey(), idpList);
	}

	/**
	 * Unchecked cast; when absent a fresh empty list is returned and not saved. Its order matters
	 * to removeIdp, which uses an id's position to pick the matching domain.
	 */
	@XsrfProtectionExcluded
	@PermittedMethods({HttpMethod.GET, HttpMethod.POST})
	public ArrayList<String> getIdPList() {

		ArrayList<String> idpList = (ArrayList<String>) this.pluginSettings.get(IDP_LIST.getKey());
		if (idpList == null) {
			return new ArrayList<String>();
		} else {

			return idpList;
		}
	}

	/**
	 * Accepts the relay state when its host equals the SP base URL's host, ignoring case, or
	 * failing that the host of the saved relay state. Scheme, port and path are not compared. A
	 * malformed base, relay or saved URL is logged and yields false.
	 */
	public Boolean isRelayStateDomainValid(String savedRelayState, String relayState) {
		try {
			URL baseURL = new URL(getSpBaseUrl());
			URL relayStateUrl = new URL(relayState);
			if (StringUtils.equalsIgnoreCase(relayStateUrl.getHost(), baseURL.getHost())) {
				return true;
			}
			if (StringUtils.isNotBlank(savedRelayState)) {
				URL savedRelayStateUrl = new URL(savedRelayState);
				if (StringUtils.equalsIgnoreCase(savedRelayStateUrl.getHost(), relayStateUrl.getHost())) {
					return true;
				}
			}
		} catch (MalformedURLException e) {
			LOGGER.debug("Error while validating relay state domain.", e);
		}
		LOGGER.debug("Relay state domain is not valid.");
		return false;
	}
	
	/**
	 * A new list of six fixed labels is built on each call.
	 */
	public ArrayList<String> getExtendedAttributes() {
		ArrayList<String> apps = new ArrayList<String>();
		apps.add("Phone");
		apps.add("IM");
		apps.add("Website");
		apps.add("Position");
		apps.add("Department");
		apps.add("Location");
		return apps;
	}

	/**
	 * Order matters: the per-IdP and per-rule keys carry a suffix that the constant-key loop
	 * cannot reach, and they are found through the IdP list and rules JSON that the loop itself
	 * deletes, so they are removed first. Only IS_MIGRATED survives the loop.
	 */
	public void clearPluginSettings() {
		for (String idp : this.getIdPList()) {
			removeIdp(idp);
		}
		// Each rule is stored under REDIRECTION_RULE plus its name, the same key
		// setRedirectionRule writes.
		for(String ruleName: this.getConfluenceRedirectionRulesMap().keySet()){
			this.pluginSettings.remove(REDIRECTION_RULE + ruleName);
		}

		for (MoConstants.MoPluginConstants keys : MoConstants.MoPluginConstants.values()) {
			if(!StringUtils.equals(IS_MIGRATED.getKey(), keys.getKey())) {
				this.pluginSettings.remove(keys.getKey());
			}
		}
	}
	
	/**
	 * Deletes this IdP's suffixed config, metadata option, attribute mapping, group mapping,
	 * advanced SSO and import metadata entries. It then removes the id from the domain mapping,
	 * domains, IdP list, IdP map, issuer
	 * map and SSO-enabled list, and writes each of these back.
	 */
	public void removeIdp(String idpID) {
		this.pluginSettings.remove(MoConstants.MoPluginConstants.IDP_CONFIG.getKey()+idpID);
		this.pluginSettings.remove(MoConstants.MoPluginConstants.METADATA_OPTION.getKey()+idpID);
		this.pluginSettings.remove(MoConstants.MoPluginConstants.ATTRIBUTE_MAPPING_CONFIG.getKey()+idpID);
		this.pluginSettings.remove(MoConstants.MoPluginConstants.GROUP_MAPPING_CONFIG.getKey()+idpID);
		this.pluginSettings.remove(MoConstants.MoPluginConstants.ADVANCED_SSO_CONFIG.getKey()+idpID);
		this.pluginSettings.remove(MoConstants.MoPluginConstants.IMPORT_METADATA_CONFIG.getKey()+idpID);
		
		// All collections are read before any is changed, so the id's position in the IdP list is
		// still known when the matching domain entry is dropped.
		HashMap<String, String> domainMapping = getDomainMapping();
		List<String> domains = getDomains();
		ArrayList<String> idpList = getIdPList();
		HashMap<String, String> idpMap = getIdpMap();
		HashMap<String, String> issuerMap=getIssuerMap();

		// The explicit iterator allows removal during traversal; removing through the map inside a
		// for-each would throw ConcurrentModificationException.
		for(Iterator<Map.Entry<String, String>> it = domainMapping.entrySet().iterator(); it.hasNext(); ) {
			Map.Entry<String, String> currentEntry = it.next();
			if(currentEntry.getValue().equals(idpID)) {
				LOGGER.debug("Deleting domain mapping for IDP : "+idpMap.get(idpID)+" and the domain is : "+currentEntry.getKey());
				it.remove();
			}
		}
		
		// domains is aligned by position with idpList. Example: IdPs [a, b, c] and domains [d1,
		// d2, d3]; removing b finds index 1 and leaves [d1, d3]. The size check skips the domain
		// step when fewer domains than IdPs were saved.
		if (idpList != null && idpList.contains(idpID)) {
			int index = idpList.indexOf(idpID);
			if (domains.size() > index) {
				domains.remove(index);
			}
			idpList.remove(idpID);
			idpMap.remove(idpID);
			issuerMap.remove(idpID);
		}
		
		// When no explicit list was saved this returns the IdP list, and the save below makes the
		// list explicit from then on.
		ArrayList<String> ssoEnabledForIdPList = getSsoEnabledForIdPList();
		if (ssoEnabledForIdPList != null && ssoEnabledForIdPList.contains(idpID)) {
			ssoEnabledForIdPList.remove(idpID);
		}
		setSsoEnabledForIdPList(ssoEnabledForIdPList);

		// Every changed collection is written back through its setter.
		setIdpMap(idpMap);
		setIssuerMap(issuerMap);
		setIdPList(idpList);
		setDomainMapping(domainMapping);
		setDomains(domains.toArray(new String[domains.size()]));
		// With exactly one IdP left the multiple-IdP popup flag is turned off; with none left the
		// single-IdP flag is turned off instead.
		if(getIdPList().size()==1 && getShowMultipleIDPRedirectionPopup()) {
			setShowMultipleIDPRedirectionPopup(false);
		} else if (getIdPList().size() == 0 && getShowSingleIDPRedirectionPopup()) {
			setShowSingleIDPRedirectionPopup(false);
		}
	}

	/**
	 * Removes the unsuffixed keys that hold one IdP's connection, attribute, group, metadata,
	 * template and backdoor settings; suffixed per-IdP entries and the IdP list are left alone.
	 */
	public void clearOldConfiguration() {
		this.pluginSettings.remove(MoConstants.MoPluginConstants.IDP_ENTITY_ID.getKey());
		this.pluginSettings.remove(MoConstants.MoPluginConstants.SSO_URL.getKey());
		this.pluginSettings.remove(MoConstants.MoPluginConstants.SSO_BINDING_TYPE.getKey());
		this.pluginSettings.remove(MoConstants.MoPluginConstants.SLO_URL.getKey());
		this.pluginSettings.remove(MoConstants.MoPluginConstants.SLO_BINDING_TYPE.getKey());
		this.pluginSettings.remove(MoConstants.MoPluginConstants.X509_CERTIFICATE.getKey());
		this.pluginSettings.remove(MoConstants.MoPluginConstants.ALL_X509_CERTIFICATES.getKey());
		this.pluginSettings.remove(MoConstants.MoPluginConstants.SIGNED_REQUEST.getKey());
		this.pluginSettings.remove(MoConstants.MoPluginConstants.EMAIL_ATTRIBUTE.getKey());
		this.pluginSettings.remove(MoConstants.MoPluginConstants.USERNAME_ATTRIBUTE.getKey());
		this.pluginSettings.remove(MoConstants.MoPluginConstants.FULL_NAME_ATTRIBUTE.getKey());
		this.pluginSettings.remove(MoConstants.MoPluginConstants.USE_SEPARATE_NAME_ATTRIBUTE.getKey());
		this.pluginSettings.remove(MoConstants.MoPluginConstants.FIRST_NAME_ATTRIBUTE.getKey());
		this.pluginSettings.remove(MoConstants.MoPluginConstants.LAST_NAME_ATTRIBUTE.getKey());
		this.pluginSettings.remove(MoConstants.MoPluginConstants.LOGIN_USER_ATTRIBUTE.getKey());
		this.pluginSettings.remove(MoConstants.MoPluginConstants.KEEP_EXISTING_USER_ATTRIBUTES.getKey());
		this.pluginSettings.remove(MoConstants.MoPluginConstants.ENABLE_REGEX_PATTERN.getKey());
        this.pluginSettings.remove(MoConstants.MoPluginConstants.REGEX_PATTERN.getKey());
		this.pluginSettings.remove(MoConstants.MoPluginConstants.ROLE_ATTRIBUTE.getKey());
		this.pluginSettings.remove(MoConstants.MoPluginConstants.ON_THE_FLY_FILTER_IDP_GROUPS_KEY.getKey());
		this.pluginSettings.remove(MoConstants.MoPluginConstants.DEFAULT_GROUP.getKey());
		this.pluginSettings.remove(MoConstants.MoPluginConstants.DEFAULT_GROUPS.getKey());
		this.pluginSettings.remove(MoConstants.MoPluginConstants.ROLE_MAPPING.getKey());
		this.pluginSettings.remove(MoConstants.MoPluginConstants.CREATE_USER_IF_ROLE_MAPPED.getKey());
		this.pluginSettings.remove(MoConstants.MoPluginConstants.ALLOW_USER_CREATION.getKey());
		this.pluginSettings.remove(MoConstants.MoPluginConstants.FORCE_AUTHENTICATION.getKey());
		this.pluginSettings.remove(MoConstants.MoPluginConstants.KEEP_EXISTING_USER_ROLES.getKey());
		this.pluginSettings.remove(MoConstants.MoPluginConstants.IDP_METADATA_URL.getKey());
		this.pluginSettings.remove(MoConstants.MoPluginConstants.METADATA_OPTION.getKey());
		this.pluginSettings.remove(MoConstants.MoPluginConstants.REFRESH_METADATA.getKey());
		this.pluginSettings.remove(MoConstants.MoPluginConstants.REFRESH_INTERVAL.getKey());
		this.pluginSettings.remove(MoConstants.MoPluginConstants.METADATA_REFRESH_INTERVAL.getKey());
		this.pluginSettings.remove(MoConstants.MoPluginConstants.CUSTOM_REFRESH_INTERVAL.getKey());
		this.pluginSettings.remove(MoConstants.MoPluginConstants.CUSTOM_REFRESH_INTERVAL_UNIT.getKey());
		this.pluginSettings.remove(MoConstants.MoPluginConstants.INPUT_METADATA_URL.getKey());
		this.pluginSettings.remove(MoConstants.MoPluginConstants.ON_THE_FLY_GROUP_MAPPING.getKey());
		this.pluginSettings.remove(MoConstants.MoPluginConstants.CREATE_NEW_GROUPS.getKey());
		this.pluginSettings.remove(MoConstants.MoPluginConstants.ON_THE_FLY_DO_NOT_REMOVE_GROUPS.getKey());
		this.pluginSettings.remove(MoConstants.MoPluginConstants.ENABLE_SAML_SSO.getKey());
		this.pluginSettings.remove(MoConstants.MoPluginConstants.TIME_DELAY.getKey());
		this.pluginSettings.remove(MoConstants.MoPluginConstants.ENABLE_LOGIN_TEMPLATE.getKey());
		this.pluginSettings.remove(MoConstants.MoPluginConstants.GROUP_REGEX_PATTERN.getKey());
		this.pluginSettings.remove(MoConstants.MoPluginConstants.NEW_USER_CREATION.getKey());
		this.pluginSettings.remove(MoConstants.MoPluginConstants.LOGIN_TEMPLATE.getKey());
		this.pluginSettings.remove(MoConstants.MoPluginConstants.LOGOUT_TEMPLATE.getKey());
		this.pluginSettings.remove(MoConstants.MoPluginConstants.BACKDOOR_KEY.getKey());
		this.pluginSettings.remove(MoConstants.MoPluginConstants.BACKDOOR_VALUE.getKey());
	}

	public CrowdService getCrowdService() {
		return crowdService;
	}

	public void setCrowdService(CrowdService crowdService) {
		this.crowdService = crowdService;
	}

	/**
	 * The organization and contact getters and setters below all use fixed default strings for
	 * unset keys and blank writes, without trimming.
	 */
	public String getOrganizationName() {
		return StringUtils.defaultIfBlank(
				(String) pluginSettings.get(MoConstants.MoPluginConstants.ORGANIZATION_NAME.getKey()), "ExampleOrg");
	}

	public void setOrganizationName(String organizationName) {
		this.pluginSettings.put(MoConstants.MoPluginConstants.ORGANIZATION_NAME.getKey(),
				StringUtils.defaultIfBlank(organizationName, "ExampleOrg"));
	}

	public String getOrganizationDisplayName() {
		return StringUtils.defaultIfBlank(
				(String) pluginSettings.get(MoConstants.MoPluginConstants.ORGANIZATION_DISPLAY_NAME.getKey()),
				"ExampleOrg");
	}

	public void setOrganizationDisplayName(String organizationDisplayName) {
		this.pluginSettings.put(MoConstants.MoPluginConstants.ORGANIZATION_DISPLAY_NAME.getKey(),
				StringUtils.defaultIfBlank(organizationDisplayName, "ExampleOrg"));
	}

	public String getOrganizationUrl() {
		return StringUtils.defaultIfBlank(
				(String) pluginSettings.get(MoConstants.MoPluginConstants.ORGANIZATION_URL.getKey()),
				"https://www.exampleorg.example/");
	}

	public void setOrganizationUrl(String organizationUrl) {
		this.pluginSettings.put(MoConstants.MoPluginConstants.ORGANIZATION_URL.getKey(),
				StringUtils.defaultIfBlank(organizationUrl, "https://www.exampleorg.example/"));
	}

	public String getTechnicalContactName() {
		return StringUtils.defaultIfBlank(
				(String) pluginSettings.get(MoConstants.MoPluginConstants.TECHNICAL_CONTACT_NAME.getKey()), "ExampleCo");
	}

	public void setTechnicalContactName(String technicalContactName) {
		this.pluginSettings.put(MoConstants.MoPluginConstants.TECHNICAL_CONTACT_NAME.getKey(),
				StringUtils.defaultIfBlank(technicalContactName, "ExampleCo"));
	}

	public String getTechnicalContactEmail() {
		return StringUtils.defaultIfBlank(
				(String) pluginSettings.get(MoConstants.MoPluginConstants.TECHNICAL_CONTACT_EMAIL.getKey()),
				"info@exampleco.example");
	}

	public void setTechnicalContactEmail(String technicalContactEmail) {
		this.pluginSettings.put(MoConstants.MoPluginConstants.TECHNICAL_CONTACT_EMAIL.getKey(),
				StringUtils.defaultIfBlank(technicalContactEmail, "info@exampleco.example"));
	}

	public String getSupportContactName() {
		return StringUtils.defaultIfBlank(
				(String) pluginSettings.get(MoConstants.MoPluginConstants.SUPPORT_CONTACT_NAME.getKey()), "ExampleCo");
	}

	public void setSupportContactName(String supportContactName) {
		this.pluginSettings.put(MoConstants.MoPluginConstants.SUPPORT_CONTACT_NAME.getKey(),
				StringUtils.defaultIfBlank(supportContactName, "ExampleCo"));
	}

	public String getSupportContactEmail() {
		return StringUtils.defaultIfBlank(
				(String) pluginSettings.get(MoConstants.MoPluginConstants.SUPPORT_CONTACT_EMAIL.getKey()),
				"info@exampleco.example");
	}

	public void setSupportContactEmail(String supportContactEmail) {
		this.pluginSettings.put(MoConstants.MoPluginConstants.SUPPORT_CONTACT_EMAIL.getKey(),
				StringUtils.defaultIfBlank(supportContactEmail, "info@exampleco.example"));
	}

	/**
	 * Looks up this plugin through the accessor using the key the license manager reports; the
	 * name getter below does the same.
	 */
	public String getPluginVersion() {
		String pluginKey = pluginLicenseManager.getPluginKey();
		Plugin plugin = pluginAccessor.getPlugin(pluginKey);
		return plugin.getPluginInformation().getVersion();
	}

	public String getPluginName() {
		String pluginKey = pluginLicenseManager.getPluginKey();
		Plugin plugin = pluginAccessor.getPlugin(pluginKey);
		return plugin.getName();
	}

	/**
	 * Takes a primitive boolean, so the stored text is always "true" or "false".
	 */
	public void setisMigrated(boolean isMigrated) {
		this.pluginSettings.put(IS_MIGRATED.getKey(), BooleanUtils.toString(isMigrated, "true", "false", "false"));
	}
	
	/**
	 * Re-reads the bundled template into the static field on each call; on IOException the
	 * previous text, initially "", is kept. A non-blank saved template takes precedence over it;
	 * getSAMLPostResponse works the same way.
	 */
	public String getSAMLPostRequest() {
		try (InputStream in = MoSAMLSettings.class.getResourceAsStream(POST_SAML_REQUEST_PATH)) {
			POST_SAML_REQUEST = IOUtils.toString(in, "UTF-8");
		} catch (IOException e) {
			LOGGER.error("An I/O error occurred while initializing the SAML Post Request.",e);
			
		}
		return StringUtils.defaultIfBlank(
				(String) this.pluginSettings.get(SAML_POST_REQUEST.getKey()),
				POST_SAML_REQUEST);
	}
	
	public String getSAMLPostResponse() {
		try (InputStream in = MoSAMLSettings.class.getResourceAsStream(POST_SAML_RESPONSE_PATH)) {
			POST_SAML_RESPONSE = IOUtils.toString(in, "UTF-8");
		} catch (IOException e) {
			LOGGER.error("An I/O error occurred while initializing the SAML Post Response.",e);
			
		}
		return StringUtils.defaultIfBlank(
				(String) this.pluginSettings.get(SAML_POST_RESPONSE.getKey()),
				POST_SAML_RESPONSE);
	}
	
	/**
	 * A missing key reads as false; clearPluginSettings keeps this key.
	 */
	public Boolean getisMigrated() {
		return BooleanUtils.toBooleanDefaultIfNull(
				BooleanUtils.toBoolean((String) this.pluginSettings.get(IS_MIGRATED.getKey())),
				false);
	}

	/**
	 * Only null or "" become "1"; the getter also maps whitespace-only text to "1".
	 */
	public void setPageNumber(String pageNumber) {
		this.pluginSettings.put(PAGE_NUMBER.getKey(), StringUtils.defaultIfEmpty(pageNumber, "1"));
	}

	public String getPageNumber() {
		return StringUtils.defaultIfBlank(
				(String) this.pluginSettings.get(PAGE_NUMBER.getKey()), 
				"1");
	}
	
	/**
	 * True when the IdP's config JSON has a testConfig member; any exception, including the one
	 * raised when no config is saved for the id, gives false.
	 */
	public boolean checkIfTestConfig(String idpId) {
		try {
			if (getIdpConfig(idpId).has("testConfig")) {
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			LOGGER.debug("Error while checking if test config has been performed");
			return false;
		}
	}

	/**
	 * True when there is no pageNumber, when pageNumber is the text "4" or "5", when
	 * finishQuickSetup is present, or when both attributeMappingSubmitted and roleMappingSubmitted
	 * are present. Example: pageNumber "3" with only attributeMappingSubmitted returns false.
	 */
	public boolean checkIfQuickSetupComplete(String idpId) {
		LOGGER.debug("checkIfQuickSetupComplete called for " + idpId);
		try {
			if (!getIdpConfig(idpId).has("pageNumber")) { //No quick setup page recorded
				return true;
			}
			// Each getIdpConfig call re-reads and re-parses the stored JSON. A pageNumber stored
			// as a JSON number fails the String cast, and the catch returns false.
			if (StringUtils.equalsIgnoreCase((String) getIdpConfig(idpId).get("pageNumber"), "4")
					|| StringUtils.equalsIgnoreCase((String) getIdpConfig(idpId).get("pageNumber"), "5")
					|| getIdpConfig(idpId).has("finishQuickSetup")) { //Quick setup finished
				LOGGER.debug("Quick setup complete for " + idpId);
				return true;
			}
			if (getIdpConfig(idpId).has("attributeMappingSubmitted") && getIdpConfig(idpId).has("roleMappingSubmitted")) {//Manual setup done
				LOGGER.debug("Quick setup not required, manual setup done for " + idpId);
				return true;
			}
			LOGGER.debug("Quick setup not complete for " + idpId + ". Page :"  + (String) getIdpConfig(idpId).get("pageNumber"));
			return false;
		} catch (Exception e) {
			LOGGER.debug("Error while checking if quick setup was completed");
			return false;
		}
	}
	
	/**
	 * True for an empty IdP list; stops at the first IdP whose setup is incomplete.
	 */
	public boolean checkIfAllQuickSetupsComplete() {
		boolean flag = true;
		for(String idp: getIdPList()) {
			if(!checkIfQuickSetupComplete(idp)) {
				flag = false;
				break;
			}
		}
		return flag;
	}
	
	/**
	 * The rule text is stored under REDIRECTION_RULE plus ruleName; getRedirectionRules finds it
	 * only if ruleName also appears as a key in the rules JSON.
	 */
	public void setRedirectionRule(String rule, String ruleName) {
		this.pluginSettings.put(REDIRECTION_RULE + ruleName, rule);
	}
	
	/**
	 * Malformed JSON is logged and yields null.
	 */
	public JSONObject getRedirectionRule(String ruleName) {
		String rule = (String) this.pluginSettings.get(REDIRECTION_RULE +ruleName);
		try {
			return new JSONObject(rule);
		} catch (JSONException e) {
			LOGGER.error("An error occurred while getting Redirection Rule", e);
			return null;
		}
		
	}
	
	public void setConfluenceRedirectionRulesMap(String confluenceRedirectionRules) {
		this.pluginSettings.put(CONFLUENCE_REDIRECTION_RULES.getKey(), confluenceRedirectionRules);
	}

	/**
	 * Starts from an empty LinkedHashMap and lets MoJSONUtils.convertJsonToMap fill it from the
	 * rules JSON; blank JSON returns the empty map.
	 */
	public Map<String, String> getConfluenceRedirectionRulesMap() {
		String confluenceRedirectionRules = getConfluenceRedirectionRuleJson();
		LOGGER.debug("DB rules in Json "+confluenceRedirectionRules);
		Map<String, String> confluenceRedirectionRulesMap = new LinkedHashMap<String, String>();
		if(StringUtils.isBlank(confluenceRedirectionRules))
			return confluenceRedirectionRulesMap;
		
		confluenceRedirectionRulesMap = MoJSONUtils.convertJsonToMap(confluenceRedirectionRules, confluenceRedirectionRulesMap);
		return confluenceRedirectionRulesMap;
	}
	
	/**
	 * The default is the text of an empty JSON object, "{}".
	 */
	public String getConfluenceRedirectionRuleJson() {
		return StringUtils.defaultIfBlank(
				(String) this.pluginSettings.get(CONFLUENCE_REDIRECTION_RULES.getKey()), 
				new JSONObject().toString());
	}

	public void setDefaultRedirectURL(String defaultRedirectURL) {
		this.pluginSettings.put(DEFAULT_REDIRECT_URL.getKey(), StringUtils.defaultIfBlank(defaultRedirectURL, ""));
	}

	public String getDefaultRedirectURL() {
		return StringUtils
				.defaultIfBlank((String) this.pluginSettings.get(DEFAULT_REDIRECT_URL.getKey()),
				"");
	}

	public void setDefaultConfluenceIDP(String defaultConfluenceIDP) {
		this.pluginSettings.put(DEFAULT_CONFLUENCE_IDP.getKey(), StringUtils.defaultIfBlank(defaultConfluenceIDP,
				"loginPage"));
	}

	/**
	 * A saved value wins; otherwise the first SSO-enabled IdP, and "loginPage" when that list is
	 * empty. The SSO-enabled list itself falls back to all IdPs when unset.
	 */
	public String getDefaultConfluenceIDP() {
		String defaultConfluenceIDP;
		if (getSsoEnabledForIdPList().isEmpty()) {
			defaultConfluenceIDP = "loginPage";
		} else {
			defaultConfluenceIDP = getSsoEnabledForIdPList().get(0);
		}
		return StringUtils
				.defaultIfBlank((String) this.pluginSettings.get(DEFAULT_CONFLUENCE_IDP.getKey()), defaultConfluenceIDP);
	}

	public void setAllowAnonymousAccess(Boolean allowAnonymousAccess) {
		this.pluginSettings.put(ALLOW_ANONYMOUS_ACCESS.getKey(),
				BooleanUtils.toString(allowAnonymousAccess, "true", "false", "false"));
	}

	/**
	 * A missing key reads as true through defaultString; a stored "" reads as false.
	 */
	public Boolean getAllowAnonymousAccess() {
		return BooleanUtils.toBoolean(
				StringUtils.defaultString((String) pluginSettings.get(ALLOW_ANONYMOUS_ACCESS.getKey()), "true"));
	}

	public void setEnableAdminSSO(Boolean enableAdminSSO) {
		this.pluginSettings.put(ENABLE_ADMIN_SSO.getKey(),
				BooleanUtils.toString(enableAdminSSO, "true", "false", "false"));
	}

	/**
	 * Admin SSO reads true when unset; the redirect flag below reads false when unset.
	 */
	public Boolean getEnableAdminSSO() {
		return BooleanUtils
				.toBoolean(StringUtils.defaultString((String) pluginSettings.get(ENABLE_ADMIN_SSO.getKey()), "true"));
	}

	public void setEnableAdminSSORedirect(Boolean enableAdminSSORedirect) {
		this.pluginSettings.put(ENABLE_ADMIN_SSO_REDIRECT.getKey(),
				BooleanUtils.toString(enableAdminSSORedirect, "true", "false", "false"));
	}

	public Boolean getEnableAdminSSORedirect() {
		return BooleanUtils
				.toBoolean(StringUtils.defaultString((String) pluginSettings.get(ENABLE_ADMIN_SSO_REDIRECT.getKey()), "false"));
	}

	public void setAllowGuestLogin(Boolean allowGuestLogin) {
		this.pluginSettings.put(ALLOW_GUEST_LOGIN.getKey(), BooleanUtils.toString(allowGuestLogin, "true", "false", "false"));
	}

	/**
	 * A missing key reads as false, as do the unlicensed and inactive guest flags below.
	 */
	public Boolean getAllowGuestLogin() {
		return BooleanUtils.toBoolean((String) this.pluginSettings.get(ALLOW_GUEST_LOGIN.getKey()));
	}

	public void setGuestLoginForUnlicensedUser(Boolean guestLoginForUnlicensedUser) {
		this.pluginSettings.put(GUEST_LOGIN_FOR_UNLICENSED_USER.getKey(), BooleanUtils.toString(guestLoginForUnlicensedUser, "true", "false", "false"));
	}

	public Boolean getGuestLoginForUnlicensedUser() {
		return BooleanUtils.toBoolean((String) this.pluginSettings.get(GUEST_LOGIN_FOR_UNLICENSED_USER.getKey()));
	}

	/**
	 * Null stores "300"; the getter also returns 300 for a blank value, and parseInt throws
	 * NumberFormatException on non-numeric text.
	 */
	public void setGuestSessionTimeout(Integer guestSessionTimeout) {
		String guestSessionTimeoutString = (guestSessionTimeout == null ? "300" : guestSessionTimeout.toString());
		this.pluginSettings.put(GUEST_SESSION_TIMEOUT.getKey(), guestSessionTimeoutString);
	}

	public Integer getGuestSessionTimeout() {
		String interval = (String) this.pluginSettings.get(GUEST_SESSION_TIMEOUT.getKey());
		if (StringUtils.isBlank(interval))
			return 300;
		else
			return Integer.parseInt(interval);
	}

	public void setAllowInactiveUserGuestLogin(Boolean allowInactiveUserGuestLogin) {
		this.pluginSettings.put(ALLOW_INACTIVE_USER_GUEST_LOGIN.getKey(), BooleanUtils.toString(allowInactiveUserGuestLogin, "true", "false", "false"));
	}

	public Boolean getAllowInactiveUserGuestLogin() {
		return BooleanUtils.toBoolean((String) this.pluginSettings.get(ALLOW_INACTIVE_USER_GUEST_LOGIN.getKey()));
	}

	public void setShowLoginButtons(Boolean showLoginButtons) {
		this.pluginSettings.put(SHOW_LOGIN_BUTTON.getKey(),
				BooleanUtils.toString(showLoginButtons, "true", "false", "false"));
	}

	/**
	 * Reads true when unset, false for a stored "".
	 */
	public Boolean getShowLoginButtons() {
		return BooleanUtils
				.toBoolean(StringUtils.defaultString((String) pluginSettings.get(SHOW_LOGIN_BUTTON.getKey()), "true"));
	}

	public void setShowIntroPage(Boolean showIntroPage) {
		this.pluginSettings.put(SHOW_INTRO_PAGE.getKey(), BooleanUtils.toString(showIntroPage, "true", "false", "false"));
	}

	public Boolean getShowIntroPage() {
		return BooleanUtils.toBoolean(StringUtils.defaultString((String) pluginSettings.get(SHOW_INTRO_PAGE.getKey()), "true"));
	}

	/**
	 * Removes the rule's own key, then drops its entry from the rules map and saves the map back
	 * as JSON, so both stores stay in step.
	 */
	public void deleteRedirectionRule(String ruleId) {
		this.pluginSettings.remove(REDIRECTION_RULE + ruleId);
		Map<String, String> rulesMap = getConfluenceRedirectionRulesMap();
		rulesMap.remove(ruleId);
		String redirectionRules = MoJSONUtils.convertMapToJSON(rulesMap);
		this.setConfluenceRedirectionRulesMap(redirectionRules);
	}
	
	/**
	 * One element per key of the rules map, in map order; each element is whatever
	 * getRedirectionRule returns for that key.
	 */
	public JSONArray getRedirectionRules() {
		JSONArray rules = new JSONArray();
		Map<String, String> rulesMap = new LinkedHashMap<String, String>();
		rulesMap = getConfluenceRedirectionRulesMap();
		for(String key: rulesMap.keySet()){
			JSONObject rule = getRedirectionRule(key);
			rules.put(rule);
		}
		return rules;
	}
	
	/**
	 * Same prefix-plus-id scheme as the other per-IdP configs; removeIdp deletes this key too.
	 */
	public void setAdvancedSSOConfig(JSONObject advancedSSOConfig, String idpID) {
		this.pluginSettings.put(MoConstants.MoPluginConstants.ADVANCED_SSO_CONFIG.getKey() + idpID,
				advancedSSOConfig.toString());
	}

	public JSONObject getAdvancedSSOConfig(String idpID) throws JSONException {
		String advancedSsoConfig = (String) this.pluginSettings
				.get(MoConstants.MoPluginConstants.ADVANCED_SSO_CONFIG.getKey() + idpID);
		if (StringUtils.isNotBlank(advancedSsoConfig)) {
			return new JSONObject(advancedSsoConfig);
		}
		return null;
	}
	
	/**
	 * A missing key reads as false.
	 */
	public Boolean getIsCertificateExpired() {
		return BooleanUtils.toBooleanDefaultIfNull(
				BooleanUtils.toBoolean((String) this.pluginSettings
						.get(MoConstants.MoPluginConstants.CERT_EXPIRED.getKey())),
				false);
	}

	public void setIsCertificateExpired(Boolean certificateExpired) {
		this.pluginSettings.put(MoConstants.MoPluginConstants.CERT_EXPIRED.getKey(),
				BooleanUtils.toString(certificateExpired, "true", "false", "false"));
	}
	
	/**
	 * Compares the current time with the expiry and stores the CERT_EXPIRED flag; an expiry
	 * exactly equal to now is not after it, so it counts as valid.
	 */
	public void scheduleCertificateExpiredMessage(Date certExpiryDate) {
		Date now = new DateTime().toDate();
		if (now.after(certExpiryDate)) {
			LOGGER.debug("Certificate has expired.");
			setIsCertificateExpired(Boolean.TRUE);
		} else {
			LOGGER.debug("Certificate is valid" + certExpiryDate);
			setIsCertificateExpired(Boolean.FALSE);
		}

	}

	/**
	 * The rules are collected into an array before any deletion, so deleting inside the loop does
	 * not shift the indices being walked. Rules match on their idp member and are deleted by their
	 * name member; optString returns "" when a member is missing.
	 */
	public void removeRedirectionRulesForIdp(String idpID) {
		JSONArray redirectionRules = this.getRedirectionRules();
		try {
			for (int i = 0; i < redirectionRules.length(); i++) {
				JSONObject redirectionRule = redirectionRules.getJSONObject(i);
				String idp = redirectionRule.optString("idp");
				if (StringUtils.equals(idp, idpID)) {
					String ruleKey = redirectionRule.optString("name");
					deleteRedirectionRule(ruleKey);
				}
			}
		} catch (JSONException e) {
			LOGGER.error("An Error Occurred while deleting redirection rule for IDP " + idpID, e);
		}
	}

	/**
	 * Keyed by IdP id; removeIdp removes the deleted id and writes the map back.
	 */
	public void setIssuerMap(HashMap<String, String> issuerMap) {
		this.pluginSettings.put(ISSUER_MAP.getKey(), issuerMap);

	}
	
	@SuppressWarnings("unchecked")
	public HashMap<String, String> getIssuerMap() {
		HashMap<String, String> issuerMap = (HashMap<String, String>) this.pluginSettings.get(ISSUER_MAP.getKey());
		if (issuerMap == null) {
			return new HashMap<String, String>();
		} else {
			return issuerMap;
		}
	}

	/**
	 * Stored under the DONT_SHOW_ key; both popup getters read true when unset and false for a
	 * stored "".
	 */
	public void setShowSingleIDPRedirectionPopup(Boolean singleIDPRedirectionPopup) {
		this.pluginSettings.put(DONT_SHOW_SINGLE_IDP_POPUP.getKey(),
				BooleanUtils.toString(singleIDPRedirectionPopup, "true", "false", "false"));
	}

	public Boolean getShowSingleIDPRedirectionPopup() {
		return BooleanUtils.toBoolean(
				StringUtils.defaultString((String) pluginSettings.get(DONT_SHOW_SINGLE_IDP_POPUP.getKey()), "true"));
	}

	public void setShowMultipleIDPRedirectionPopup(Boolean multipleIDPRedirectionPopup) {
		this.pluginSettings.put(DONT_SHOW_MULTIPLE_IDP_POPUP.getKey(),
				BooleanUtils.toString(multipleIDPRedirectionPopup, "true", "false", "false"));
	}

	public Boolean getShowMultipleIDPRedirectionPopup() {
		return BooleanUtils.toBoolean(
				StringUtils.defaultString((String) pluginSettings.get(DONT_SHOW_MULTIPLE_IDP_POPUP.getKey()), "true"));
	}

	/**
	 * Both first-time flags read false when unset.
	 */
	public void setFirstTimeFirstIDP(Boolean firstTimeFirstIDP) {
		this.pluginSettings.put(FIRST_TIME_CONFIG_1ST_IDP.getKey(),
				BooleanUtils.toString(firstTimeFirstIDP, "true", "false", "false"));
	}

	public Boolean getFirstTimeFirstIDP() {
		return BooleanUtils.toBoolean(
				StringUtils.defaultString((String) pluginSettings.get(FIRST_TIME_CONFIG_1ST_IDP.getKey()), "false"));
	}

	public void setFirstTimeSecondIDP(Boolean firstTimeSecondIDP) {
		this.pluginSettings.put(FIRST_TIME_CONFIG_2ND_IDP.getKey(),
				BooleanUtils.toString(firstTimeSecondIDP, "true", "false", "false"));
	}

	public Boolean getFirstTimeSecondIDP() {
		return BooleanUtils.toBoolean(
				StringUtils.defaultString((String) pluginSettings.get(FIRST_TIME_CONFIG_2ND_IDP.getKey()), "false"));
	}
	
	/**
	 * Missing or blank reads as false.
	 */
	public Boolean getGroupRegexPatternEnabled() {
		return BooleanUtils.toBoolean(StringUtils.defaultIfBlank(
				(String) pluginSettings.get(GROUP_REGEX_PATTERN_ENABLED.getKey()), "false"));
	}

	public void setGroupRegexPatternEnabled(Boolean groupRegexPatternEnabled) {
		this.pluginSettings.put(GROUP_REGEX_PATTERN_ENABLED.getKey(),
				BooleanUtils.toString(groupRegexPatternEnabled, "true", "false", "false"));
	}
	
	public String getRegexPatternForGroup() {
		return StringUtils
				.defaultIfBlank((String) this.pluginSettings.get(REGEX_PATTERN_FOR_GROUP.getKey()), "");
	}

	public void setRegexPatternForGroup(String regexPatternForGroup) {
		this.pluginSettings.put(REGEX_PATTERN_FOR_GROUP.getKey(),
				StringUtils.trimToEmpty(StringUtils.defaultIfBlank(regexPatternForGroup, "")));
	}

	public String getRegexGroups() {
		return StringUtils.defaultIfBlank((String) pluginSettings.get(REGEX_GROUPS.getKey()), "");
	}

	public void setRegexGroups(String regexGroups) {
		this.pluginSettings.put(REGEX_GROUPS.getKey(), StringUtils.trimToEmpty(
				StringUtils.defaultIfBlank(regexGroups, "")));
	}
	
	public String getTestRegex() {
		return StringUtils.defaultIfBlank((String) pluginSettings.get(TEST_REGEX.getKey()), "");
	}

	public void setTestRegex(String testRegex) {
		this.pluginSettings.put(TEST_REGEX.getKey(), StringUtils.trimToEmpty(
				StringUtils.defaultIfBlank(testRegex, "")));
	}
	
	public Boolean getExcludeGroupsRegexPattern() {
		return BooleanUtils.toBoolean(StringUtils.defaultIfBlank(
				(String) this.pluginSettings.get(EXCLUDE_GROUPS_REGEX_PATTERN.getKey()), "false"));
	}

	public void setExcludeGroupsRegexPattern(Boolean excludeGroupsRegexPattern) {
		this.pluginSettings.put(EXCLUDE_GROUPS_REGEX_PATTERN.getKey(),
				BooleanUtils.toString(excludeGroupsRegexPattern, "true", "false", "false"));
	}
	
	
	public String getRegexPatternForExcludeGroups() {
		return StringUtils
				.defaultIfBlank((String) this.pluginSettings.get(REGEX_PATTERN_FOR_EXCLUDE_GROUPS.getKey()), "");
	}

	public void setRegexPatternForExcludeGroups(String regexPatternForExcludeGroups) {
		this.pluginSettings.put(REGEX_PATTERN_FOR_EXCLUDE_GROUPS.getKey(),
				StringUtils.trimToEmpty(StringUtils.defaultIfBlank(regexPatternForExcludeGroups, "")));
	}
	
	/**
	 * The default is the key string of the ON_THE_FLY_NO_GROUP_FILTER constant, used as the option
	 * value.
	 */
	public String getOnTheFlyFilterIDPGroupsOption() {
		return StringUtils
				.defaultIfBlank((String) this.pluginSettings.get(ON_THE_FLY_FILTER_IDP_GROUPS_OPTION.getKey()), ON_THE_FLY_NO_GROUP_FILTER.getKey());
	}

	public void setOnTheFlyFilterIDPGroupsOption(String onTheFlyFilterIDPGroupsOption) {
		this.pluginSettings.put(ON_THE_FLY_FILTER_IDP_GROUPS_OPTION.getKey(),
				StringUtils.trimToEmpty(StringUtils.defaultIfBlank(onTheFlyFilterIDPGroupsOption, ON_THE_FLY_NO_GROUP_FILTER.getKey())));
	}
	
	public String getOnTheFlyFilterIDPGroupsKey() {
		return StringUtils.defaultIfBlank(
				(String) this.pluginSettings.get(ON_THE_FLY_FILTER_IDP_GROUPS_KEY.getKey()), "");
	}

	public void setOnTheFlyFilterIDPGroupsKey(String onTheFlyFilterIDPGroupsKey) {
		this.pluginSettings.put(ON_THE_FLY_FILTER_IDP_GROUPS_KEY.getKey(), StringUtils
				.trimToEmpty(StringUtils.defaultIfBlank(onTheFlyFilterIDPGroupsKey, "")));
	}

	/**
	 * Unchecked cast; the fresh list returned when absent is not saved. The user agent getter
	 * below behaves the same way.
	 */
	public List<String> getNoSSOUrls() {
		List<String> noSsoUrls = (List<String>) this.pluginSettings.get(NO_SSO_URLS.getKey());
		if (noSsoUrls == null) {
			return new ArrayList<>();
		} else {
			return noSsoUrls;
		}
	}

	public void setNoSSOUrls(List<String> noSsoUrls) {
		this.pluginSettings.put(NO_SSO_URLS.getKey(), noSsoUrls);
	}

	public List<String> getNoSSOUserAgents() {
		List<String> noSsoUserAgents = (List<String>) this.pluginSettings.get(NO_SSO_USERAGENTS.getKey());
		if (noSsoUserAgents == null) {
			return new ArrayList<>();
		} else {
			return noSsoUserAgents;
		}
	}

	public void setNoSSOUserAgents(List<String> noSsoUserAgents) {
		this.pluginSettings.put(NO_SSO_USERAGENTS.getKey(), noSsoUserAgents);
	}

	/**
	 * The default "10" is kept as text in both directions.
	 */
	public void setAutoRedirectDelay(String autoRedirectDelay) {
		this.pluginSettings.put(AUTO_REDIRECT_DELAY.getKey(),
				StringUtils.defaultIfBlank(autoRedirectDelay, "10"));
	}

	public String getAutoRedirectDelay() {
		return StringUtils
				.defaultIfBlank((String) this.pluginSettings.get(AUTO_REDIRECT_DELAY.getKey()), "10");
	}

	public void setEnableAutoRedirect(Boolean enableAutoRedirect) {
		this.pluginSettings.put(ENABLE_AUTO_REDIRECT.getKey(),
				BooleanUtils.toString(enableAutoRedirect, "true", "false", "false"));
	}

	/**
	 * Missing or blank reads as TRUE.
	 */
	public Boolean getEnableAutoRedirect() {
		String enableAutoRedirect = (String) this.pluginSettings.get(ENABLE_AUTO_REDIRECT.getKey());
		if (StringUtils.isBlank(enableAutoRedirect)) {
			return Boolean.TRUE;
		} else {
			return BooleanUtils.toBoolean(enableAutoRedirect);
		}
	}

	/**
	 * Reads false when unset.
	 */
	public void setHideDefaultLogin(Boolean hideDefaultLogin) {
		this.pluginSettings.put(HIDE_DEFAULT_LOGIN.getKey(), BooleanUtils.toString(hideDefaultLogin, "true", "false", "false"));
	}
	
	public Boolean getHideDefaultLogin() {
		return BooleanUtils.toBoolean(
				StringUtils.defaultString((String) pluginSettings.get(HIDE_DEFAULT_LOGIN.getKey()), "false"));
	}

	public void setDisablePasswordAutoComplete(Boolean disablePasswordAutoComplete) {
		this.pluginSettings.put(DISABLE_PASSWORD_AUTO_COMPLETE.getKey(), BooleanUtils.toString(disablePasswordAutoComplete, "true", "false", "false"));
	}
	
	public Boolean getDisablePasswordAutoComplete() {
		return BooleanUtils.toBoolean(
				StringUtils.defaultString((String) pluginSettings.get(DISABLE_PASSWORD_AUTO_COMPLETE.getKey()), "false"));
	}

	/**
	 * When nothing is saved, walks every directory in the order findAllDirectories returns and
	 * picks the first that is active and allows CREATE_USER, then saves its name. If none
	 * qualifies "" is saved, so the scan repeats on each call until one does.
	 */
	public String getDefaultDirectory() {
		String defaultDirectory = StringUtils
				.defaultString((String) this.pluginSettings.get(DEFAULT_DIRECTORY.getKey()), "");
		if (StringUtils.isBlank(defaultDirectory) || StringUtils.isEmpty(defaultDirectory)) {
			defaultDirectory = "";
			List<Directory> directoryObjects = directoryManager.findAllDirectories();
			Iterator itr = directoryObjects.iterator();

			while (itr.hasNext()) {
				Directory dir = (Directory) itr.next();
				if (dir.isActive()) {
					if (dir.getAllowedOperations().contains(OperationType.CREATE_USER)) {
						defaultDirectory = dir.getName();
						break;
					}

				}
			}
			setDefaultDirectory(defaultDirectory);
			return defaultDirectory;
		}
		return defaultDirectory;
	}

	public void setDefaultDirectory(String defaultDirectory) {
		this.pluginSettings.put(DEFAULT_DIRECTORY.getKey(), StringUtils.trimToEmpty(defaultDirectory));

	}

	public void setUserConsent(Boolean userConsent) {
		this.pluginSettings.put(USER_CONSENT.getKey(), BooleanUtils.toString(userConsent, "true", "false", "false"));
	}

	public Boolean getUserConsent() {
		return BooleanUtils
				.toBoolean(StringUtils.defaultString((String) pluginSettings.get(USER_CONSENT.getKey()), "false"));

	}

	/**
	 * Uses toBooleanObject, which gives null for a missing or unrecognized value, so the false
	 * default here does apply.
	 */
	public Boolean getEnableDebugLogs() {
		return BooleanUtils.toBooleanDefaultIfNull(
				BooleanUtils.toBooleanObject((String) pluginSettings.get(ENABLE_DEBUG_LOGS.getKey())),
				false);
	}

	public void setEnableDebugLogs(Boolean enableDebugLogs) {
		this.pluginSettings.put(ENABLE_DEBUG_LOGS.getKey(),
				BooleanUtils.toString(enableDebugLogs, "true", "false", "false"));
	}

	/**
	 * Digit-only text is parsed; anything else, an unset key included, gives 7.
	 */
	public Integer getAuditLogRefreshCycle() {
		String refreshCycle = (String) this.pluginSettings.get(AUDITLOG_REFRESH_CYCLE.getKey());
		LOGGER.debug("Get Refresh Cycle " + refreshCycle);
		if (NumberUtils.isDigits(refreshCycle)) {
			return NumberUtils.createInteger(refreshCycle);
		} else {

			return 7;
		}
	}

	/**
	 * Null is stored as the text "null", which the getter reads as 7.
	 */
	public void setAuditLogRefreshCycle(Integer auditLogRefreshCycle) {
		this.pluginSettings.put(AUDITLOG_REFRESH_CYCLE.getKey(), String.valueOf(auditLogRefreshCycle));
	}

	public void setEnableSuccessLogs(Boolean enableSuccessLogs) {
		this.pluginSettings.put(ENABLE_SUCCESS_LOGS.getKey(),
				BooleanUtils.toString(enableSuccessLogs, "true", "false", "false"));
	}

	public Boolean getEnableSuccessLogs() {
		return BooleanUtils
				.toBoolean(StringUtils.defaultString((String) pluginSettings.get(ENABLE_SUCCESS_LOGS.getKey()), "false"));

	}

	public String getSloResponseLocationUrl() {
		return StringUtils.defaultString((String) this.pluginSettings.get(SLO_RESPONSE_LOCATION_URL.getKey()));
	}

	public void setSloResponseLocationUrl(String sloResponseLocationUrl) {
		this.pluginSettings.put(SLO_RESPONSE_LOCATION_URL.getKey(), StringUtils.trimToEmpty(sloResponseLocationUrl));
	}

	/**
	 * An absent key returns FALSE early; a present value goes through toBoolean.
	 */
	public Boolean getRestrictLocalAuthentication() {
		if (this.pluginSettings.get(RESTRICT_LOCAL_AUTHENTICATION.getKey()) == null) {
			return Boolean.FALSE;
		}
		return BooleanUtils.toBooleanDefaultIfNull(
				BooleanUtils.toBoolean((String) this.pluginSettings.get(RESTRICT_LOCAL_AUTHENTICATION.getKey())),
				Boolean.FALSE);
	}

	public void setRestrictLocalAuthentication(Boolean restrictLocalAuthentication) {
		this.pluginSettings.put(RESTRICT_LOCAL_AUTHENTICATION.getKey(),
				BooleanUtils.toString(restrictLocalAuthentication, "true", "false", "false"));
	}

	/**
	 * Stored under a literal key string rather than a constant, so getter and setter must keep it
	 * identical; the default header name is "X-FORWARDED-FOR".
	 */
	public String getClientIpRequestHeader() {
		return StringUtils.defaultIfBlank(
				(String) this.pluginSettings. get("lanvirio.saml.MOSSO_CLIENT_IP_REQUEST_HEADER"), "X-FORWARDED-FOR");
	}

	public void setClientIpRequestHeader(String clientIpRequestHeader) {
		this.pluginSettings.put("lanvirio.saml.MOSSO_CLIENT_IP_REQUEST_HEADER",
				StringUtils.trimToEmpty(StringUtils.defaultIfBlank(clientIpRequestHeader, "X-FORWARDED-FOR")));
	}

	public void setHeaderUserCreation(Boolean headerUserCreation) {
		this.pluginSettings.put(HEADER_USER_CREATION.getKey(), BooleanUtils.toString(headerUserCreation, "true", "false", "false"));
	}

	public Boolean getHeaderUserCreation() {
		return BooleanUtils.toBoolean(StringUtils.defaultString((String) pluginSettings.get(HEADER_USER_CREATION.getKey()), "false"));
	}

	public void setHeaderUserUpdating(Boolean headerUserUpdating) {
		this.pluginSettings.put(HEADER_USER_UPDATING.getKey(), BooleanUtils.toString(headerUserUpdating, "true", "false", "false"));
	}
	
	public Boolean getHeaderUserUpdating() {
		return BooleanUtils.toBoolean(StringUtils.defaultString((String) pluginSettings.get(HEADER_USER_UPDATING.getKey()), "false"));
	}
	
	public void setHeaderMailAttribute(String headerMailAttribute) {
		this.pluginSettings.put(HEADER_MAIL_ATTRIBUTE.getKey(), StringUtils.trimToEmpty(
				StringUtils.defaultIfBlank(headerMailAttribute, "mail")));
	}
	
	public String getHeaderMailAttribute() {
		return StringUtils.defaultIfBlank(
				(String) this.pluginSettings.get(HEADER_MAIL_ATTRIBUTE.getKey()), "mail");
	}
	
	public void setHeaderFirstNameAttribute(String headerFirstNameAttribute) {
		this.pluginSettings.put(HEADER_FIRST_NAME_ATTRIBUTE.getKey(), StringUtils.trimToEmpty(
				StringUtils.defaultIfBlank(headerFirstNameAttribute, "fname")));
	}
	
	public String getHeaderFirstNameAttribute() {
		return StringUtils.defaultIfBlank(
				(String) this.pluginSettings.get(HEADER_FIRST_NAME_ATTRIBUTE.getKey()), "fname");
	}
	
	public void setHeaderLastNameAttribute(String headerLastNameAttribute) {
		this.pluginSettings.put(HEADER_LAST_NAME_ATTRIBUTE.getKey(), StringUtils.trimToEmpty(
				StringUtils.defaultIfBlank(headerLastNameAttribute, "lname")));
	}
	
	public String getHeaderLastNameAttribute() {
		return StringUtils.defaultIfBlank(
				(String) this.pluginSettings.get(HEADER_LAST_NAME_ATTRIBUTE.getKey()), "lname");
	}
	
	/**
	 * A null or empty saved list yields an immutable single-element list with Confluence's default
	 * users group; it is not saved, and callers cannot add to it.
	 */
	public List<String> getHeaderDefaultGroupsList(){ 
		LOGGER.debug("SAML Settings get DefaultGroups Called..");
		List<String> defaultGroups = (List<String>)this.pluginSettings.get(HEADER_DEFAULT_GROUPS_LIST.getKey());
		if(defaultGroups == null || defaultGroups.size() == 0) {
				defaultGroups =  Collections.singletonList(getDefaultGroupForInitialConfiguration());
		} 
		return defaultGroups;
	}

	public void setRemoteDirectorySync(Boolean remoteDirectorySync) {
		this.pluginSettings.put(REMOTE_DIRECTORY_SYNC.getKey(),
				BooleanUtils.toString(remoteDirectorySync, "true", "false", "false"));
	}

	public Boolean getRemoteDirectorySync() {
		return BooleanUtils.toBooleanDefaultIfNull(
				BooleanUtils.toBoolean((String) this.pluginSettings.get(REMOTE_DIRECTORY_SYNC.getKey())),
				false);
	}

	public void setHeaderDefaultGroups(List<String> headerDefaultGroups) {
		this.pluginSettings.put(HEADER_DEFAULT_GROUPS_LIST.getKey(), headerDefaultGroups);
	}
	
	public String getHeaderFullNameAttribute() {
		return StringUtils.defaultIfBlank((String) this.pluginSettings.get(HEADER_FULL_NAME_ATTRIBUTE.getKey()), "displayName");
	}
	
	public void setHeaderFullNameAttribute(String headerFullNameAttribute) {
		this.pluginSettings.put(HEADER_FULL_NAME_ATTRIBUTE.getKey(), StringUtils.trimToEmpty(StringUtils.defaultIfBlank(headerFullNameAttribute, "displayName")));
	}
	
	public Boolean getUseSeparateNameHeaderAttributes(){
		return BooleanUtils.toBooleanDefaultIfNull(
				BooleanUtils.toBoolean((String) this.pluginSettings.get(HEADER_USE_SEPARATE_NAME_ATTRIBUTE.getKey())),
				false);
	}

	public void setUseSeparateNameHeaderAttributes(Boolean useSeparateNameHeaderAttributes) {
		this.pluginSettings.put(HEADER_USE_SEPARATE_NAME_ATTRIBUTE.getKey(), BooleanUtils.toString(useSeparateNameHeaderAttributes, "true", "false", "false"));
	}

	/**
	 * A missing key reads as false, as with the other two license warning flags below.
	 */
	public Boolean getDisableLicenseExpiringWarning() {
		return BooleanUtils.toBooleanDefaultIfNull(
				BooleanUtils.toBoolean((String) this.pluginSettings.get(DISABLE_LICENSE_EXPIRING_WARNING.getKey())),
				false);
	}

	/**
	 * The three-argument toString takes a primitive boolean, so the Boolean argument is unboxed
	 * and a null throws NullPointerException; the two license warning setters below share this.
	 */
	public void setDisableLicenseExpiringWarning(Boolean disableLicenseExpiringWarning) {
		this.pluginSettings.put(DISABLE_LICENSE_EXPIRING_WARNING.getKey(), BooleanUtils.toString(disableLicenseExpiringWarning, "true", "false"));
	}

	public Boolean getDisableLicenseExpiredWarning() {
		return BooleanUtils.toBooleanDefaultIfNull(
				BooleanUtils.toBoolean((String) this.pluginSettings.get(DISABLE_LICENSE_EXPIRED_WARNING.getKey())),
				false);
	}

	public void setDisableLicenseExpiredWarning(Boolean disableLicenseExpiredWarning) {
		this.pluginSettings.put(DISABLE_LICENSE_EXPIRED_WARNING.getKey(), BooleanUtils.toString(disableLicenseExpiredWarning, "true", "false"));
	}

	public Boolean getDisableServerLicenseExpiryWarning() {
		return BooleanUtils.toBooleanDefaultIfNull(
				BooleanUtils.toBoolean((String) this.pluginSettings.get(DISABLE_SERVER_LICENSE_EXPIRED_WARNING.getKey())),
				false);
	}

	public void setDisableServerLicenseExpiryWarning(Boolean disableServerLicenseExpiryWarning) {
		this.pluginSettings.put(DISABLE_SERVER_LICENSE_EXPIRED_WARNING.getKey(), BooleanUtils.toString(disableServerLicenseExpiryWarning, "true", "false"));
	}

	public void setExtraAuditsDeleted(Boolean extraAuditsDeleted) {
		this.pluginSettings.put(EXTRA_AUDITS_DELETED.getKey(),
				BooleanUtils.toString(extraAuditsDeleted, "true", "false", "false"));
	}

	public Boolean getExtraAuditsDeleted() {
		return BooleanUtils
				.toBoolean(StringUtils.defaultString((String) pluginSettings.get(EXTRA_AUDITS_DELETED.getKey()), "false"));

	}

	/**
	 * Missing or blank reads as false.
	 */
	public Boolean getlowercaseGroupName(){
		String lowercaseGroupName = (String) this.pluginSettings.get(LOWER_CASE_GROUP_NAME.getKey());
		if (StringUtils.isBlank(lowercaseGroupName)){
			return Boolean.FALSE;
		}
		else {
			return BooleanUtils.toBoolean(lowercaseGroupName);
		}
	}

	public void setlowercaseGroupName(Boolean lowercaseGroupName) {
		this.pluginSettings.put(LOWER_CASE_GROUP_NAME.getKey(), BooleanUtils.toString(lowercaseGroupName, "true", "false", "false"));
	}

	/**
	 * Only the first license returned by the handler is checked, since the loop returns on its
	 * first pass; with no licenses at all the result is true.
	 */
	public Boolean getIsDataCenter() {
		Collection<MultiProductLicenseDetails> allProductLicenses = licenseHandler.getAllProductLicenses();
	    LOGGER.debug("\n\nis Datacenter :- ");
	    for (MultiProductLicenseDetails prod : allProductLicenses) {
	      LOGGER.debug("\nprod" + prod.toString() + "\n\n");
	      return Boolean.valueOf(prod.isDataCenter());
	    }
	    return Boolean.valueOf(true);
	}
}
