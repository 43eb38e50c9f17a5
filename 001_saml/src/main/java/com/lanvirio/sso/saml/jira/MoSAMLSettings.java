/*
 * Persists the plugin's SAML service provider, identity provider, login-page and license options
 * in the platform's global plugin settings store, as getter and setter pairs that substitute
 * defaults for absent or blank values. Flags are kept as "true"/"false" strings, lists and maps as
 * objects, and per-IdP JSON configs and redirection rules under a key prefix followed by an IdP id
 * or rule name. A static initializer loads bundled certificates and templates once, and the
 * constructor creates the one settings object that the stored-value accessors share. Other methods
 * build page URLs from the SP base URL, combine plugin and offline license state, and cascade
 * deletions of IdPs and rules.
 */
package com.lanvirio.sso.saml.jira;

import static com.lanvirio.sso.saml.jira.MoPluginConstants.*;

import com.atlassian.application.api.ApplicationKey;
import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.application.ApplicationAuthorizationService;
import com.atlassian.jira.application.ApplicationKeys;
import com.atlassian.jira.application.ApplicationRoleManager;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.license.LicenseCountService;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.user.util.UserUtil;
import com.atlassian.jira.util.BuildUtilsInfo;
import com.atlassian.jira.util.BuildUtilsInfoImpl;
import com.atlassian.jira.util.json.JSONArray;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.Contact;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.lanvirio.sso.saml.MoSAMLManagerSupport;
import com.lanvirio.sso.saml.utils.MoJSONUtils;
import com.lanvirio.sso.saml.utils.MoSAMLUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.joda.time.DateTime;

// Stores and reads the SAML settings of the plugin in the global plugin settings.
public class MoSAMLSettings implements MoSAMLManagerSupport.SPSettings {

    /**
     * Generated once per class load as 16 letters and digits drawn from SecureRandom and held only
     * in memory. Each load of this class therefore yields a different key, and nothing in this
     * class writes it to the store.
     */
    public static final String CUSTOMER_TOKEN_KEY = generateRandomAlphaNumericKey(16);

    /**
     * The first pair is read at class load into PUBLIC_CERTIFICATE and PRIVATE_CERTIFICATE. The
     * NEW_ pair is read from the classpath on every call to getNewPublicSPCertificate and
     * getNewPrivateSPCertificate, and serves as the fallback for the current SP key pair.
     */
    private static final String PUBLIC_CERT_PATH = "/certificates/com/lanvirio/sso/saml/jira/sp-certificate.crt";
    private static final String PRIVATE_CERT_PATH = "/certificates/com/lanvirio/sso/saml/jira/sp-key.key";
    private static final String NEW_PUBLIC_CERT_PATH = "/certificates/com/lanvirio/sso/saml/jira/new-sp-certificate.crt";
    private static final String NEW_PRIVATE_CERT_PATH = "/certificates/com/lanvirio/sso/saml/jira/new-sp-key.key";
    /**
     * These start out holding the NEW_ resource paths, and the static block overwrites them with
     * the serialized text of the first pair. If that block stops with an I/O error before reaching
     * an assignment, the field keeps the path string. They are the fallback for the old-configured
     * certificate accessors and are what the old-default accessors return.
     */
    public static String PUBLIC_CERTIFICATE = NEW_PUBLIC_CERT_PATH;
    public static String PRIVATE_CERTIFICATE = NEW_PRIVATE_CERT_PATH;

    /**
     * Classpath locations of the bundled .vm templates that the static block copies into the
     * LOGIN_, LOGOUT_ and ERROR_MSG_ text fields below.
     */
    private static final String LOGIN_TEMPLATE_PATH = "/templates/ui_templates/login_template_software.vm";

    private static final String LOGIN_TEMPLATE_FOR_SERVICEDESK_PATH = "/templates/ui_templates/login_template_servicedesk.vm";


    private static final String LOGOUT_TEMPLATE_SERVICEDESK_PATH = "/templates/ui_templates/logout_template_servicedesk.vm";

    private static final String ERROR_TEMPLATE_PATH = "/templates/ui_templates/error_template.vm";

    private static final String LOGOUT_TEMPLATE_JIRA_SOFTWARE_PATH = "/templates/ui_templates/logout_template_software.vm";
    /**
     * These statics are the fallback text for the template getters and setters when the stored or
     * given value is blank. They start as "" and the static block loads the bundled templates into
     * them; one that is not loaded stays "".
     */
    public static String LOGIN_TEMPLATE = "";

    public static String ERROR_MSG_TEMPLATE = "";
    public static String LOGIN_TEMPLATE_FOR_SERVICEDESK = "";

    public static String LOGOUT_TEMPLATE_JIRA_SOFTWARE = "";
    public static String LOGOUT_TEMPLATE_JSD = "";

    private static final String POST_SAML_REQUEST_PATH = "/templates/saml/samlpostrequest.vm";

    private static final String POST_SAML_RESPONSE_PATH = "/templates/saml/samlpostresponse.vm";

    /**
     * These hold the last text loaded by getSAMLPostRequest and getSAMLPostResponse. Unlike the
     * other templates they are not filled at class load, so they stay "" until one of those
     * getters runs.
     */
    public static String POST_SAML_REQUEST = "";
    public static String POST_SAML_RESPONSE = "";

    private static Log LOGGER = LogFactory.getLog(MoSAMLSettings.class);

    /**
     * Kept only from construction. setPluginSettingsFactory replaces pluginSettings but does not
     * update this field.
     */
    private PluginSettingsFactory pluginSettingsFactory;

    /**
     * The global settings store that the stored-value getters and setters read and write.
     * Depending on the key it holds a String, a List or a Map, and each getter casts to the type
     * its matching setter wrote.
     */
    private PluginSettings pluginSettings;
    private PluginLicenseManager pluginLicenseManager;
    private UserManager userManager;
    private PluginAccessor pluginAccessor;
    /**
     * Consulted by the license checks when no plugin license is defined, and to tell Data Center
     * installs apart, which changes how validity and user limits are judged.
     */
    private MoOfflineLicenseSettings offlineLicenseSettings;

    static {
        // A single try covers every load, so an IOException on one resource skips all later
        // assignments. Templates after the failing one stay "", and any certificate field not yet
        // reached keeps its path text. The error is only logged, so class loading still completes.
        try {

            PUBLIC_CERTIFICATE = IOUtils.toString(
                    MoSAMLSettings.class.getResourceAsStream(PUBLIC_CERT_PATH), "UTF-8");
            // The raw resource text is passed through MoSAMLUtils.serializePublicCertificate
            // before it is kept. The templates below are stored exactly as read, with no such
            // step.
            PUBLIC_CERTIFICATE = MoSAMLUtils.serializePublicCertificate(PUBLIC_CERTIFICATE);


            PRIVATE_CERTIFICATE = IOUtils.toString(
                    MoSAMLSettings.class.getResourceAsStream(PRIVATE_CERT_PATH), "UTF-8");
            PRIVATE_CERTIFICATE = MoSAMLUtils.serializePrivateCertificate(PRIVATE_CERTIFICATE);




            LOGIN_TEMPLATE = IOUtils.toString(
                    MoSAMLSettings.class.getResourceAsStream(LOGIN_TEMPLATE_PATH), "UTF-8");


            LOGIN_TEMPLATE_FOR_SERVICEDESK = IOUtils.toString(
                    MoSAMLSettings.class.getResourceAsStream(LOGIN_TEMPLATE_FOR_SERVICEDESK_PATH), "UTF-8");

            LOGOUT_TEMPLATE_JIRA_SOFTWARE = IOUtils.toString(
                    MoSAMLSettings.class.getResourceAsStream(LOGOUT_TEMPLATE_JIRA_SOFTWARE_PATH), "UTF-8");

            LOGOUT_TEMPLATE_JSD = IOUtils.toString(
                    MoSAMLSettings.class.getResourceAsStream(LOGOUT_TEMPLATE_SERVICEDESK_PATH), "UTF-8");

            ERROR_MSG_TEMPLATE = IOUtils.toString(
                    MoSAMLSettings.class.getResourceAsStream(ERROR_TEMPLATE_PATH), "UTF-8");

        } catch (IOException e) {
            LOGGER.error("An I/O error occurred while initializing the SAML Settings.", e);
        }
    }

    public MoSAMLSettings(PluginSettingsFactory pluginSettingsFactory, PluginLicenseManager pluginLicenseManager, UserManager userManager,
                          PluginAccessor pluginAccessor, MoOfflineLicenseSettings offlineLicenseSettings) {
        this.pluginSettingsFactory = pluginSettingsFactory;
        // Created once here. Every per-key accessor goes through this instance unless
        // setPluginSettingsFactory swaps it later.
        this.pluginSettings = pluginSettingsFactory.createGlobalSettings();
        this.pluginLicenseManager = pluginLicenseManager;
        this.userManager = userManager;
        this.pluginAccessor = pluginAccessor;
        this.offlineLicenseSettings = offlineLicenseSettings;
    }

    /**
     * With start and end both 0 and with letters and numbers enabled, RandomStringUtils draws from
     * printable ASCII and keeps only letters and digits. The result is therefore 'bytes'
     * characters, not bytes, taken from A-Z, a-z and 0-9; an argument of 16 gives a 16-character
     * key.
     */
    public static String generateRandomAlphaNumericKey(int bytes) {

        String randomString = RandomStringUtils.random(bytes, 0, 0, true, true, null, new SecureRandom());

        return randomString;
    }


    public PluginLicenseManager getPluginLicenseManager() {
        return pluginLicenseManager;
    }

    public void setPluginLicenseManager(PluginLicenseManager pluginLicenseManager) {
        this.pluginLicenseManager = pluginLicenseManager;
    }


    /**
     * The fallback to the platform base URL is evaluated on each call and is not stored. Until
     * something is saved, the SP base URL therefore follows changes to the platform setting. Every
     * page and servlet URL built further down starts from this value.
     */
    public String getSpBaseUrl() {
        return StringUtils.defaultIfBlank((String) pluginSettings.get(MoPluginConstants.SP_BASE_URL.getKey()),
                getBaseUrl());
    }

    /**
     * A blank argument stores the current platform base URL rather than clearing the key. After
     * that, the value no longer follows later base-URL changes the way an unset key does.
     */
    public void setSpBaseUrl(String spBaseUrl) {
        pluginSettings.put(MoPluginConstants.SP_BASE_URL.getKey(), StringUtils.trimToEmpty(
                StringUtils.defaultIfBlank(spBaseUrl, getBaseUrl())));
    }

    /**
     * Unset or blank reads the platform base URL, so by default the SP entity ID and the SP base
     * URL are the same string.
     */
    public String getSpEntityId() {
        return StringUtils.defaultIfBlank((String) pluginSettings.get(MoPluginConstants.SP_ENTITY_ID.getKey()),
                getBaseUrl());
    }

    public void setSpEntityId(String spEntityId) {
        pluginSettings.put(MoPluginConstants.SP_ENTITY_ID.getKey(), StringUtils.trimToEmpty(
                StringUtils.defaultIfBlank(spEntityId, getBaseUrl())));
    }

    /**
     * Absent or blank means signing is on. A stored value is parsed by BooleanUtils.toBoolean,
     * which also accepts "yes", "on", "y" and "t" in any case; any other text reads false.
     */
    public Boolean getSigning() {
        String signing = (String) pluginSettings.get(MoPluginConstants.SIGNING.getKey());
        if (StringUtils.isBlank(signing)) {
            return Boolean.TRUE;
        }
        return BooleanUtils.toBoolean(signing);
    }

    /**
     * A null argument is written as "false". Storing null therefore turns signing off, even though
     * an absent key reads as on.
     */
    public void setSigning(Boolean signing) {
        pluginSettings.put(MoPluginConstants.SIGNING.getKey(), BooleanUtils.toString(signing
                , "true", "false", "false"));
    }

    /**
     * The default is the opposite of getSigning: absent or blank means encryption is off.
     */
    public Boolean getEncryption() {
        String encryption = (String) pluginSettings.get(MoPluginConstants.ENCRYPTION.getKey());
        if (StringUtils.isBlank(encryption)) {
            return Boolean.FALSE;
        }
        return BooleanUtils.toBoolean(encryption);
    }

    public void setEncryption(Boolean encryption) {
        pluginSettings.put(MoPluginConstants.ENCRYPTION.getKey(), BooleanUtils.toString(encryption
                , "true", "false", "false"));
    }


    /**
     * The IdP endpoint and identity values below have no default. Null reads as "", and the
     * setters trim their input and store null as "".
     */
    public String getSsoServiceUrl() {
        return StringUtils.defaultString((String) pluginSettings.get(MoPluginConstants.SSO_URL.getKey()));
    }

    public void setSsoServiceUrl(String ssoServiceUrl) {
        pluginSettings.put(MoPluginConstants.SSO_URL.getKey(), StringUtils.trimToEmpty(ssoServiceUrl));
    }

    public String getSloServiceUrl() {
        return StringUtils.defaultString((String) pluginSettings.get(MoPluginConstants.SLO_URL.getKey()));
    }

    public void setSloServiceUrl(String sloServiceUrl) {
        pluginSettings.put(MoPluginConstants.SLO_URL.getKey(), StringUtils.trimToEmpty(sloServiceUrl));
    }

    public String getSloResponseLocationUrl() {
        return StringUtils.defaultString((String) pluginSettings.get
                (MoPluginConstants.SLO_RESPONSE_LOCATION_URL.getKey()));
    }

    public void setSloResponseLocationUrl(String sloResponseLocationUrl) {
        pluginSettings.put(MoPluginConstants.SLO_RESPONSE_LOCATION_URL.getKey(),
                StringUtils.trimToEmpty(sloResponseLocationUrl));
    }

    public String getIdpEntityId() {
        return StringUtils.defaultString((String) pluginSettings.get(MoPluginConstants.IDP_ENTITY_ID.getKey()));
    }

    public void setIdpEntityId(String idpEntityId) {
        pluginSettings.put(MoPluginConstants.IDP_ENTITY_ID.getKey(), StringUtils.trimToEmpty(idpEntityId));
    }

    public String getX509Certificate() {
        return StringUtils.defaultString((String) pluginSettings.get(MoPluginConstants.X509_CERTIFICATE.getKey()));
    }

    /**
     * The certificate passes through MoSAMLUtils.serializePublicCertificate before it is trimmed.
     * The stored text is therefore in the form that method produces, not exactly what was passed
     * in.
     */
    public void setX509Certificate(String x509Certificate) {
        pluginSettings.put(MoPluginConstants.X509_CERTIFICATE.getKey(),
                StringUtils.trimToEmpty(MoSAMLUtils.serializePublicCertificate(x509Certificate)));
    }

    /**
     * An absent key yields a fresh empty list that is not linked to the store. To keep changes,
     * add to the list and then call setAllX509Certificates.
     */
    public List<String> getAllX509Certificates() {
        final List<String> certificates = (List<String>) pluginSettings.get(MoPluginConstants.ALL_X509_CERTIFICATES.getKey());
        if (certificates == null) {
            return new ArrayList<String>();
        }

        return certificates;
    }

    /**
     * Rewrites the caller's list in place and then stores that same list, so the caller sees the
     * serialized values afterwards. List.set is not a structural change, so the for-each iterator
     * does not fail. The list must support set and must not be null.
     */
    public void setAllX509Certificates(List<String> x509certificates) {
        for (String certificate : x509certificates) {
            x509certificates.set(x509certificates.indexOf(certificate),
                    StringUtils.trimToEmpty(MoSAMLUtils.serializePublicCertificate(certificate)));
        }
        pluginSettings.put(MoPluginConstants.ALL_X509_CERTIFICATES.getKey(), x509certificates);
    }

    /**
     * Absent or blank means "HttpRedirect" for both reading and writing. A blank setter argument
     * therefore stores "HttpRedirect" rather than an empty value; the SLO binding pair below
     * follows the same rule.
     */
    public String getSsoBindingType() {
        return StringUtils.defaultIfBlank((String) pluginSettings.get(MoPluginConstants.SSO_BINDING_TYPE.getKey())
                , "HttpRedirect");
    }

    public void setSsoBindingType(String ssoBindingType) {
        pluginSettings.put(MoPluginConstants.SSO_BINDING_TYPE.getKey(),
                StringUtils.trimToEmpty(StringUtils.defaultIfBlank(ssoBindingType, "HttpRedirect")));
    }

    public String getSloBindingType() {
        return StringUtils.defaultIfBlank((String) pluginSettings.get(MoPluginConstants.SLO_BINDING_TYPE.getKey())
                , "HttpRedirect");
    }

    public void setSloBindingType(String sloBindingType) {
        pluginSettings.put(MoPluginConstants.SLO_BINDING_TYPE.getKey(),
                StringUtils.trimToEmpty(StringUtils.defaultIfBlank(sloBindingType, "HttpRedirect")));
    }

    /**
     * Defaults to "NameID". getEmailAttribute uses the same default, so without configuration the
     * username and the email come from the same source.
     */
    public String getUsernameAttribute() {
        return StringUtils.defaultIfBlank((String) pluginSettings.get(MoPluginConstants.USERNAME_ATTRIBUTE.getKey()),
                "NameID");
    }

    public void setUsernameAttribute(String usernameAttribute) {
        pluginSettings.put(MoPluginConstants.USERNAME_ATTRIBUTE.getKey(),
                StringUtils.trimToEmpty(StringUtils.defaultIfBlank(usernameAttribute, "NameID")));
    }

    /**
     * Absent or blank reads the SAML 1.1 unspecified NameID format. The setter applies the same
     * default before trimming.
     */
    public String getNameIdFormat() {
        return StringUtils.defaultIfBlank((String) pluginSettings.get(MoPluginConstants.NAME_ID_FORMAT.getKey()),
                "urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified");
    }

    public void setNameIdFormat(String nameIdFormat) {
        pluginSettings.put(MoPluginConstants.NAME_ID_FORMAT.getKey(), StringUtils.trimToEmpty(
                StringUtils.defaultIfBlank(nameIdFormat, "urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified")));
    }

    /**
     * Absent or blank reads "None". The setter stores the same text for a blank argument.
     */
    public String getAuthnContextClass() {
        return StringUtils.defaultIfBlank((String) pluginSettings.get(MoPluginConstants.AUTHN_CONTEXT_CLASS.getKey()),
                "None");
    }

    public void setAuthnContextClass(String authnContextClass) {
        pluginSettings.put(MoPluginConstants.AUTHN_CONTEXT_CLASS.getKey(), StringUtils.trimToEmpty(
                StringUtils.defaultIfBlank(authnContextClass, "None")));
    }


    public String getOtherAuthnContextClass() {
        return StringUtils.defaultIfBlank((String) pluginSettings.get(MoPluginConstants.OTHER_AUTHN_CONTEXT_CLASS.getKey()), "");
    }

    public void setOtherAuthnContextClass(String otherAuthnContextClass) {
        pluginSettings.put(MoPluginConstants.OTHER_AUTHN_CONTEXT_CLASS.getKey(), StringUtils.trimToEmpty(
                StringUtils.defaultIfBlank(otherAuthnContextClass, "")));
    }

    public String getEmailAttribute() {
        return StringUtils.defaultIfBlank((String) pluginSettings.get(MoPluginConstants.EMAIL_ATTRIBUTE.getKey()),
                "NameID");
    }

    public void setEmailAttribute(String emailAttribute) {
        pluginSettings.put(MoPluginConstants.EMAIL_ATTRIBUTE.getKey(),
                StringUtils.trimToEmpty(StringUtils.defaultIfBlank(emailAttribute, "NameID")));
    }
    public String getFullNameAttribute() {
        return StringUtils.defaultIfBlank((String) pluginSettings.get(MoPluginConstants.FULL_NAME_ATTRIBUTE.getKey()), "");
    }

    public void setFullNameAttribute(String fullNameAttribute) {
        pluginSettings.put(MoPluginConstants.FULL_NAME_ATTRIBUTE.getKey(),
                StringUtils.trimToEmpty(StringUtils.defaultIfBlank(fullNameAttribute, "")));
    }


    /**
     * BooleanUtils.toBoolean(String) returns a primitive and maps null to false, so the default
     * passed to toBooleanDefaultIfNull never takes effect. An absent key reads false.
     */
    public Boolean getUseSeparateNameAttributes() {
        return BooleanUtils.toBooleanDefaultIfNull(BooleanUtils.toBoolean((String) pluginSettings.get(MoPluginConstants.USE_SEPARATE_NAME_ATTRIBUTE.getKey())), false);
    }

    public void setUseSeparateNameAttributes(Boolean useSeparateNameAttributes) {
        pluginSettings.put(MoPluginConstants.USE_SEPARATE_NAME_ATTRIBUTE.getKey(),
                BooleanUtils.toString(useSeparateNameAttributes, "true", "false", "false"));
    }

    public String getFirstNameAttribute() {
        return StringUtils.defaultIfBlank((String) pluginSettings.get(MoPluginConstants.FIRST_NAME_ATTRIBUTE.getKey()), "");
    }

    public void setFirstNameAttribute(String firstNameAttribute) {
        pluginSettings.put(MoPluginConstants.FIRST_NAME_ATTRIBUTE.getKey(),
                StringUtils.trimToEmpty(StringUtils.defaultIfBlank(firstNameAttribute, "")));
    }


    /**
     * When nothing is stored, the bundled NEW_ public certificate is read from the classpath on
     * every call and returned unserialized. If that read fails, the result is null.
     */
    public String getPublicSPCertificate() {

        return StringUtils.defaultIfBlank((String) pluginSettings.get(MoPluginConstants.PUBLIC_SP_CERTIFICATE.getKey()),
                getNewPublicSPCertificate());

    }

    /**
     * A blank argument stores the bundled NEW_ certificate text. After that save, the stored value
     * no longer tracks the bundled file.
     */
    public void setPublicSPCertificate(String publicSPCertificate) {
        pluginSettings.put(MoPluginConstants.PUBLIC_SP_CERTIFICATE.getKey(), StringUtils.trimToEmpty(
                StringUtils.defaultIfBlank(publicSPCertificate, getNewPublicSPCertificate())));
    }

    public String getPrivateSPCertificate() {
        return StringUtils.defaultIfBlank((String) pluginSettings.get(MoPluginConstants.PRIVATE_SP_CERTIFICATE.getKey()),
                getNewPrivateSPCertificate());
    }

    public void setPrivateSPCertificate(String privateSPCertificate) {
        pluginSettings.put(MoPluginConstants.PRIVATE_SP_CERTIFICATE.getKey(),
                StringUtils.trimToEmpty(StringUtils.defaultIfBlank(privateSPCertificate,getNewPrivateSPCertificate())));
    }


    /**
     * Reads the resource fresh on each call, with no caching. An IOException is logged and gives
     * null, which getPublicSPCertificate and setPublicSPCertificate then pass straight through.
     */
    public String getNewPublicSPCertificate() {

        try {
            return IOUtils.toString(
                    MoSAMLSettings.class.getResourceAsStream(NEW_PUBLIC_CERT_PATH), "UTF-8");
        } catch (IOException e)
        {
            LOGGER.error("An I/O error occurred while initializing the New Certificate .", e);
            return null;
        }
    }

    public String getNewPrivateSPCertificate() {

        try {
            return IOUtils.toString(
                    MoSAMLSettings.class.getResourceAsStream(NEW_PRIVATE_CERT_PATH), "UTF-8");
        } catch (IOException e)
        {
            LOGGER.error("An I/O error occurred while initializing the New Certificate .", e);
            return null;
        }
    }




    /**
     * Falls back to PUBLIC_CERTIFICATE, the first bundled certificate in serialized form. It does
     * not use the NEW_ pair that getPublicSPCertificate falls back to.
     */
    public String getOldConfiguredPublicSPCertificate() {
        return StringUtils.defaultIfBlank((String) pluginSettings.get(MoPluginConstants.OLD_CONFIGURED_PUBLIC_SP_CERTIFICATE.getKey()),PUBLIC_CERTIFICATE);
    }

    public void setOldConfiguredPublicSPCertificate(String publicSPCertificate) {
        pluginSettings.put(MoPluginConstants.OLD_CONFIGURED_PUBLIC_SP_CERTIFICATE.getKey(),StringUtils.trimToEmpty(
                StringUtils.defaultIfBlank(publicSPCertificate, PUBLIC_CERTIFICATE)));
    }

    public String getOldConfiguredPrivateSPCertificate() {
        return StringUtils.defaultIfBlank((String) pluginSettings.get(MoPluginConstants.OLD_CONFIGURED_PRIVATE_SP_CERTIFICATE.getKey()),
                PRIVATE_CERTIFICATE);
    }

    public void setOldConfiguredPrivateSPCertificate(String privateSPCertificate) {
        pluginSettings.put(MoPluginConstants.OLD_CONFIGURED_PRIVATE_SP_CERTIFICATE.getKey(),
                StringUtils.trimToEmpty(StringUtils.defaultIfBlank(privateSPCertificate, PRIVATE_CERTIFICATE)));
    }

    /**
     * The old-default getters return the class-load copies directly and ignore anything stored.
     */
    public String getOldDefaultPublicSPCertificate() {

        return PUBLIC_CERTIFICATE;
    }

    public String getOldDefaultPrivateSPCertificate() {

            return PRIVATE_CERTIFICATE;
    }

    /**
     * Stores a day count, not a date: the whole days between now and validTo. The current time is
     * formatted and then re-parsed with the same pattern, so both sides carry second precision.
     * validTo must match "E MMM dd HH:mm:ss Z yyyy" in the default locale; otherwise the method
     * only logs the failure and leaves the old value in place.
     */
    public void setSPCertExpireOn(String validTo)
    {
        try {
            Date from = new Date();

            SimpleDateFormat myformat = new SimpleDateFormat("E MMM dd HH:mm:ss Z yyyy");

            from = myformat.parse(from.toString());
            Date to = myformat.parse(validTo);

            // Integer division truncates before Math.abs, so a past and a future validTo give the
            // same count. Two times 36 hours apart give 129,600,000 / 86,400,000 = 1, and two
            // times 23 hours apart give 0.
            long difference = Math.abs((from.getTime()-to.getTime())/(1000*60*60*24));

            pluginSettings.put(MoPluginConstants.SP_CERTIFICATE_EXPIRE_ON.getKey(), String.valueOf(difference));

        }catch (Exception e){
            LOGGER.error("An error occurred while setting certificate expiry date");
        }

    }
    /**
     * NumberUtils.createLong returns null for an absent key, so callers must handle null. A stored
     * non-numeric string throws NumberFormatException.
     */
    public Long getSPCertExpireOn() {
        String expireOn = (String) pluginSettings.get(MoPluginConstants.SP_CERTIFICATE_EXPIRE_ON.getKey());
        return NumberUtils.createLong(expireOn);
    }

    public void setNotifyMultipleAdmins(Boolean notifyMultipleAdmins)
    {
        pluginSettings.put(MoPluginConstants.NOTIFY_MULTIPLE_ADMINS.getKey(), BooleanUtils.toString(notifyMultipleAdmins
                , "true", "false", "false"));

    }
    /**
     * Unlike toBoolean, toBooleanObject yields null for absent or unrecognised text. Both of those
     * cases therefore fall to the false default here.
     */
    public Boolean getNotifyMultipleAdmins() {
        return BooleanUtils.toBooleanDefaultIfNull(BooleanUtils.toBooleanObject((String) pluginSettings.get
                (MoPluginConstants.NOTIFY_MULTIPLE_ADMINS.getKey())),false);
    }

    public String getRecipientsList() {
        return StringUtils.defaultIfBlank((String) pluginSettings.get(MoPluginConstants.RECIPIENT_LIST.getKey()),"");
    }


    public void setRecipientsList(String recipientlist) {
        pluginSettings.put(RECIPIENT_LIST.getKey(), StringUtils.trimToEmpty(StringUtils.defaultIfBlank(recipientlist, "")));
    }


    public String getLastNameAttribute() {
        return StringUtils.defaultIfBlank((String) pluginSettings.get(LAST_NAME_ATTRIBUTE.getKey()), "");
    }
    public void setLastNameAttribute(String lastNameAttribute) {
        pluginSettings.put(LAST_NAME_ATTRIBUTE.getKey(), StringUtils.trimToEmpty(StringUtils.defaultIfBlank(lastNameAttribute, "")));
    }

    public Boolean getEnableLoginTemplate() {
        return BooleanUtils.toBooleanDefaultIfNull(BooleanUtils.toBoolean((String) pluginSettings.get(ENABLE_LOGIN_TEMPLATE.getKey())), false);
    }
    public void setEnableLoginTemplate(Boolean enableLoginTemplate) {
        pluginSettings.put(ENABLE_LOGIN_TEMPLATE.getKey(), BooleanUtils.toString(enableLoginTemplate, "true", "false", "false"));
    }

    public Boolean getEnableLoginTemplateForServiceDesk() {
        return BooleanUtils.toBooleanDefaultIfNull(BooleanUtils.toBoolean((String) pluginSettings.get(ENABLE_LOGIN_TEMPLATE_FOR_SERVICEDESK.getKey())), false);
    }
    public void setEnableLoginTemplateForServiceDesk(Boolean enableLoginTemplateForServiceDesk) {
        pluginSettings.put(ENABLE_LOGIN_TEMPLATE_FOR_SERVICEDESK.getKey(), BooleanUtils.toString(enableLoginTemplateForServiceDesk, "true", "false", "false"));
    }

    /**
     * Falls back to the inline HTML from getDefaultJiraLogoutTemplate. It does not use the
     * classpath LOGOUT_TEMPLATE_JIRA_SOFTWARE text that getJiraLogoutTemplate falls back to.
     */
    public String getLogoutTemplate() {
        return StringUtils.defaultIfBlank((String) pluginSettings.get(LOGOUT_TEMPLATE.getKey()), getDefaultJiraLogoutTemplate());
    }

    public void setLogoutTemplate(String logoutTemplate) {
        pluginSettings.put(LOGOUT_TEMPLATE.getKey(), StringUtils.trimToEmpty(StringUtils.defaultIfBlank(logoutTemplate, getDefaultJiraLogoutTemplate())));
    }


    /**
     * The key is qualified with MoPluginConstants because this class's static String field
     * LOGIN_TEMPLATE shadows the statically imported constant of the same name. An unqualified
     * LOGIN_TEMPLATE here means the bundled template text.
     */
    public String getLoginTemplate() {
        return StringUtils.defaultIfBlank((String) pluginSettings.get(MoPluginConstants.LOGIN_TEMPLATE.getKey()), LOGIN_TEMPLATE);
    }
    public void setLoginTemplate(String loginTemplate) {
        pluginSettings.put(MoPluginConstants.LOGIN_TEMPLATE.getKey(), StringUtils.trimToEmpty(StringUtils.defaultIfBlank(loginTemplate, LOGIN_TEMPLATE)));
    }

    /**
     * Same shadowing as above: the qualified name is the settings key, and the bare name is the
     * bundled service desk template. getJsdLogoutTemplate follows the same pattern.
     */
    public String getLoginTemplateForServiceDesk() {
        return StringUtils.defaultIfBlank((String) pluginSettings.get(MoPluginConstants.LOGIN_TEMPLATE_FOR_SERVICEDESK.getKey()), LOGIN_TEMPLATE_FOR_SERVICEDESK);
    }
    public void setLoginTemplateForServiceDesk(String loginTemplate) {
        pluginSettings.put(MoPluginConstants.LOGIN_TEMPLATE_FOR_SERVICEDESK.getKey(), StringUtils.trimToEmpty(StringUtils.defaultIfBlank(loginTemplate, LOGIN_TEMPLATE_FOR_SERVICEDESK)));
    }

    public String getJsdLogoutTemplate() {
        return StringUtils.defaultIfBlank((String) pluginSettings.get(MoPluginConstants.LOGOUT_TEMPLATE_JSD.getKey()), LOGOUT_TEMPLATE_JSD);
    }
    public void setJsdLogoutTemplate(String jsdLogoutTemplate) {
        pluginSettings.put(MoPluginConstants.LOGOUT_TEMPLATE_JSD.getKey(), StringUtils.trimToEmpty(StringUtils.defaultIfBlank(jsdLogoutTemplate, LOGOUT_TEMPLATE_JSD)));
    }



    public String getJiraLogoutTemplate() {
        // Here the unqualified LOGOUT_TEMPLATE_JIRA resolves to the imported constant, because no
        // field in this class has that name. LOGOUT_TEMPLATE_JIRA_SOFTWARE, by contrast, is this
        // class's bundled template text.
        return StringUtils.defaultIfBlank((String) pluginSettings.get(LOGOUT_TEMPLATE_JIRA.getKey()), LOGOUT_TEMPLATE_JIRA_SOFTWARE);
    }

    public void setJiraLogoutTemplate(String jiraLogoutTemplate) {
        pluginSettings.put(LOGOUT_TEMPLATE_JIRA.getKey(), StringUtils.trimToEmpty(StringUtils.defaultIfBlank(jiraLogoutTemplate, LOGOUT_TEMPLATE_JIRA_SOFTWARE)));
    }

    /**
     * Same shadowing as in getLoginTemplate: MoPluginConstants.ERROR_MSG_TEMPLATE is the key, and
     * the bare ERROR_MSG_TEMPLATE is the bundled template. The bundled text is "" if the static
     * block failed before loading it.
     */
    public String getErrorMsgTemplate() {
        return StringUtils.defaultIfBlank((String) pluginSettings.get(MoPluginConstants.ERROR_MSG_TEMPLATE.getKey()), ERROR_MSG_TEMPLATE);
    }

    public void setErrorMsgTemplate(String errorMsgTemplate) {
        pluginSettings.put(MoPluginConstants.ERROR_MSG_TEMPLATE.getKey(), StringUtils.trimToEmpty(StringUtils.defaultIfBlank(errorMsgTemplate, ERROR_MSG_TEMPLATE)));
    }

    public Boolean getEnableErrorMsgTemplate() {
        return BooleanUtils.toBooleanDefaultIfNull(BooleanUtils.toBoolean((String) pluginSettings.get(ENABLE_ERRORMSG_TEMPLATE.getKey())), false);
    }

    public void setEnableErrorMsgTemplate(Boolean enableErrorMsgTemplate) {
        pluginSettings.put(ENABLE_ERRORMSG_TEMPLATE.getKey(), BooleanUtils.toString(enableErrorMsgTemplate, "true", "false", "false"));
    }


    public Boolean getEnablelogoutTemplate() {
        return BooleanUtils.toBooleanDefaultIfNull(BooleanUtils.toBoolean((String) pluginSettings.get(ENABLE_LOGOUT_TEMPLATE.getKey())), false);
    }

    public void setEnablelogoutTemplate(Boolean enablelogoutTemplate) {
        pluginSettings.put(ENABLE_LOGOUT_TEMPLATE.getKey(), BooleanUtils.toString(enablelogoutTemplate, "true", "false", "false"));
    }

    public String getRoleAttribute() {
        return StringUtils.defaultIfBlank((String) pluginSettings.get(ROLE_ATTRIBUTE.getKey()), "");
    }

    public void setRoleAttribute(String roleAttribute) {
        pluginSettings.put(ROLE_ATTRIBUTE.getKey(), StringUtils.trimToEmpty(StringUtils.defaultIfBlank(roleAttribute, "")));
    }


    /**
     * Reads "" when unset. The setter stores "username" for a blank argument and, unlike most
     * setters here, does not trim.
     */
    public String getLoginUserAttribute() {
        return StringUtils.defaultString((String) pluginSettings.get(LOGIN_USER_ATTRIBUTE.getKey()));
    }

    public void setLoginUserAttribute(String loginUserAttribute) {
        pluginSettings.put(LOGIN_USER_ATTRIBUTE.getKey(), StringUtils.defaultIfBlank(loginUserAttribute,"username"));
    }

    public String getIdpUserAttribute() {
        return StringUtils.defaultString((String) pluginSettings.get(IDP_USER_ATTRIBUTE_FOR_LOGIN.getKey()));
    }

    public void setIdpUserAttribute(String idpUserAttribute) {
        pluginSettings.put(IDP_USER_ATTRIBUTE_FOR_LOGIN.getKey(), StringUtils.defaultIfBlank(idpUserAttribute,""));
    }


    /**
     * The CROWD_LOGIN_USER_ATTRIBUTE key is written as a String here and as a HashMap by
     * setLoginUserCrowdAttributeMapping. Read it with the getter that matches the last setter
     * used; otherwise the cast throws ClassCastException.
     */
    public String getLoginUserCrowdAttribute() {
        return StringUtils.defaultString((String) pluginSettings.get(CROWD_LOGIN_USER_ATTRIBUTE.getKey()));
    }

    public void setLoginUserCrowdAttribute(String loginUserCrowdAttribute) {
        pluginSettings.put(CROWD_LOGIN_USER_ATTRIBUTE.getKey(), StringUtils.defaultIfBlank(loginUserCrowdAttribute,""));
    }

    /**
     * defaultIfEmpty replaces only null or "", so a whitespace-only argument is stored as is; the
     * getter's defaultIfBlank still reads it as the default. The default value is the key text of
     * ENABLE_DEFAULT_GROUPS_FOR_NEW_USERS, used here as an option value.
     */
    public void setEnableDefaultGroupsFor(String  enableDefaultGroupsFor) {
        pluginSettings.put(ENABLE_DEFAULT_GROUPS_FOR.getKey(), StringUtils.defaultIfEmpty(enableDefaultGroupsFor, ENABLE_DEFAULT_GROUPS_FOR_NEW_USERS.getKey()));
    }

    public String getEnableDefaultGroupsFor() {
        return StringUtils.defaultIfBlank((String) pluginSettings.get(ENABLE_DEFAULT_GROUPS_FOR.getKey()), ENABLE_DEFAULT_GROUPS_FOR_NEW_USERS.getKey());
    }

    /**
     * Computes the names of one application's default groups from the platform's application
     * roles, without saving them. The result depends on which application key the selection below
     * settles on.
     */
    public List<String> getDefaultGroupsForInitialConfiguration() {
        ApplicationRoleManager applicationRoleManager = ComponentAccessor.getComponent(ApplicationRoleManager.class);
        Set<ApplicationKey> defaultApplications = applicationRoleManager.getDefaultApplicationKeys();
        List<String> defaultGroupNames = new ArrayList<>();

        // Only the first default application is used
        ApplicationKey defaultApplicationKey;
        if (!defaultApplications.isEmpty()) {
            defaultApplicationKey = defaultApplications.iterator().next();
        } else {
            // If there is no default application, just default to first licensed application
            defaultApplicationKey = getFirstLicensedApplicationKey();
        }

        Set<Group> defaultGroups = applicationRoleManager.getDefaultGroups(defaultApplicationKey);

        for (Group defaultGroup : defaultGroups) {
            defaultGroupNames.add(defaultGroup.getName());
        }

        return defaultGroupNames;
    }

    /**
     * Checks CORE first, then SOFTWARE. It returns SERVICE_DESK without any check when neither of
     * those is installed and licensed, so a key is always returned.
     */
    private ApplicationKey getFirstLicensedApplicationKey() {
        ApplicationAuthorizationService applicationAuthorizationService = ComponentAccessor.getComponent(ApplicationAuthorizationService.class);

        if (applicationAuthorizationService.isApplicationInstalledAndLicensed(ApplicationKeys.CORE)) {
            return ApplicationKeys.CORE;
        } else if (applicationAuthorizationService.isApplicationInstalledAndLicensed(ApplicationKeys.SOFTWARE)) {
            return ApplicationKeys.SOFTWARE;
        } else {
            return ApplicationKeys.SERVICE_DESK;
        }
    }

    /**
     * A stored list is returned even when it is empty; only an absent key falls back to the
     * computed groups, and those are not written back. getHeaderDefaultGroupsList, by contrast,
     * also falls back when the stored list is empty.
     */
    public Object getDefaultGroups() {
        LOGGER.debug("SAML Settings get DefaultGroups Called..");
        if(this.pluginSettings.get(DEFAULT_GROUPS.getKey()) == null) {
            return getDefaultGroupsForInitialConfiguration();
        }
        return this.pluginSettings.get(DEFAULT_GROUPS.getKey());

    }

    public void setDefaultGroups(List<String> defaultGroups){
        this.pluginSettings.put(DEFAULT_GROUPS.getKey(), defaultGroups);
    }

    /**
     * An absent key yields a new empty map that is not stored. Save any changes with
     * setRoleMapping.
     */
    public HashMap<String,String> getRoleMapping() {
        Object roleMapping = this.pluginSettings.get(ROLE_MAPPING.getKey());
        if(roleMapping != null)
        {return (HashMap<String, String>) roleMapping;}
        else
        {return new HashMap<String, String>();}
    }
    public void setRoleMapping(HashMap<String,String> roleMapping){
        this.pluginSettings.put(ROLE_MAPPING.getKey(),roleMapping);
    }

    public Boolean getCreateUsersIfRoleMapped() {
        return BooleanUtils.toBooleanDefaultIfNull(BooleanUtils.toBoolean((String) pluginSettings.get(CREATE_USER_IF_ROLE_MAPPED.getKey())), false);
    }

    public void setOnTheFlyGroupMapping(Boolean onTheFlyGroupMapping) {
        pluginSettings.put(ON_THE_FLY_GROUP_MAPPING.getKey(), BooleanUtils.toString(onTheFlyGroupMapping, "true", "false", "false"));
    }
    public Boolean getOnTheFlyGroupMapping() {
        return BooleanUtils.toBooleanDefaultIfNull(BooleanUtils.toBoolean((String) pluginSettings.get(ON_THE_FLY_GROUP_MAPPING.getKey())), false);
    }

    public void setCreateNewGroups(Boolean createNewGroups) {
        pluginSettings.put(CREATE_NEW_GROUPS.getKey(), BooleanUtils.toString(createNewGroups, "true", "false", "false"));
    }

    /**
     * Absent or blank means true. setCreateNewGroups(null) stores "false".
     */
    public Boolean getCreateNewGroups(){
        String createNewGroups=(String)pluginSettings.get(CREATE_NEW_GROUPS.getKey());
        if (StringUtils.isBlank(createNewGroups)) {
            return true;
        }
        return BooleanUtils.toBoolean(createNewGroups);
    }

    public void setOnTheFlyAssignNewGroupsOnly(Boolean onTheFlyAssignNewGroupsOnly) {
        pluginSettings.put(ON_THE_FLY_ASSIGN_NEW_GROUPS_ONLY.getKey(), BooleanUtils.toString(onTheFlyAssignNewGroupsOnly, "true", "false", "false"));
    }

    /**
     * Same rule: a blank value reads true, and a null argument is saved as "false".
     */
    public Boolean getOnTheFlyAssignNewGroupsOnly(){
        String onTheFlyAssignNewGroupsOnly = (String) pluginSettings.get(ON_THE_FLY_ASSIGN_NEW_GROUPS_ONLY.getKey());
        if (StringUtils.isBlank(onTheFlyAssignNewGroupsOnly)) {
            return true;
        }
        return BooleanUtils.toBoolean(onTheFlyAssignNewGroupsOnly);
    }

    /**
     * Returned as Object, so callers cast it to the list type that setOnTheFlyDoNotRemoveGroups
     * stored. An absent key gives a new, unsaved empty list.
     */
    public Object getOnTheFlyDoNotRemoveGroups(){
        if(this.pluginSettings.get(ON_THE_FLY_DO_NOT_REMOVE_GROUPS.getKey()) != null)
        {return this.pluginSettings.get(ON_THE_FLY_DO_NOT_REMOVE_GROUPS.getKey());}
        else
        {return new ArrayList<String>();}
    }

    public void setOnTheFlyDoNotRemoveGroups(List<String> groups){this.pluginSettings.put(ON_THE_FLY_DO_NOT_REMOVE_GROUPS.getKey(),groups);}

    public void setCreateUsersIfRoleMapped(Boolean createUsersIfRoleMapped) {
        pluginSettings.put(CREATE_USER_IF_ROLE_MAPPED.getKey(), BooleanUtils.toString(createUsersIfRoleMapped, "true", "false", "false"));
    }

    public Boolean getAllowUserCreation(){
        return BooleanUtils.toBooleanDefaultIfNull(BooleanUtils.toBoolean((String) pluginSettings.get(ALLOW_USER_CREATION.getKey())), true);
    }

    public void setAllowUserCreation(Boolean allowUserCreation) {
        pluginSettings.put(ALLOW_USER_CREATION.getKey(), BooleanUtils.toString(allowUserCreation, "true", "false", "true"));
    }

    /**
     * Resolves in order: the stored directory name, then the name of the platform's default create
     * directory, then "".
     */
    public String getDefaultUserDirectory() {
        return StringUtils.defaultIfBlank((String) pluginSettings.get(DEFAULT_USER_DIRECTORY.getKey()),StringUtils.defaultIfBlank(getSystemDefaultDirectory(),""));
    }

    public void setDefaultUserDirectory(String defaultUserDirectory) {
        pluginSettings.put(DEFAULT_USER_DIRECTORY.getKey(), StringUtils.defaultIfBlank(defaultUserDirectory,""));
    }

    /**
     * Returns null when userManager has no default create directory; getDefaultUserDirectory turns
     * that null into "".
     */
    public String getSystemDefaultDirectory(){
        Optional<Directory> dir=userManager.getDefaultCreateDirectory();
        if (dir.isPresent()) {
            return dir.get().getName();
        }
        return null;
    }


    public Boolean getForceAuthentication() {
        return BooleanUtils.toBooleanDefaultIfNull(BooleanUtils.toBoolean((String) pluginSettings.get(FORCE_AUTHENTICATION.getKey())), true);
    }
    public void setForceAuthentication(Boolean forceAuthentication) {
        pluginSettings.put(FORCE_AUTHENTICATION.getKey(), BooleanUtils.toString(forceAuthentication, "true", "false", "false"));
    }

    public Boolean getKeepExistingUserRoles() {
        String keepExistingUserRoles=(String)pluginSettings.get(KEEP_EXISTING_USER_ROLES.getKey());
        if (StringUtils.isBlank(keepExistingUserRoles)) {
            return false;
        }
        return BooleanUtils.toBoolean(keepExistingUserRoles);
    }
    public void setKeepExistingUserRoles(Boolean keepExistingUserRoles) {
        pluginSettings.put(KEEP_EXISTING_USER_ROLES.getKey(), BooleanUtils.toString(keepExistingUserRoles, "true", "false", "false"));
    }

    public Boolean getSignedRequest() {
        String signedRequestStr = (String) pluginSettings.get(SIGNED_REQUEST.getKey());
        if (StringUtils.isBlank(signedRequestStr)) {
            return true;
        }
        return BooleanUtils.toBoolean(signedRequestStr);
    }

    public void setSignedRequest(Boolean signedRequest) {
        pluginSettings.put(SIGNED_REQUEST.getKey(), BooleanUtils.toString(signedRequest, "true", "false", "false"));
    }

    public Boolean getDefaultLoginDisabled() {
        return BooleanUtils.toBooleanDefaultIfNull(BooleanUtils.toBoolean((String) pluginSettings.get(DISABLE_DEFAULT_LOGIN.getKey())), false);
    }
    public void setDefaultLoginDisabled(Boolean defaultLoginDisabled) {
        pluginSettings.put(DISABLE_DEFAULT_LOGIN.getKey(), BooleanUtils.toString(defaultLoginDisabled, "true", "false", "false"));
    }

    public Boolean getDisableAnonymousAccess() {
        return BooleanUtils.toBooleanDefaultIfNull(BooleanUtils.toBoolean((String) pluginSettings.get(DISABLE_ANONYMOUS_ACCESS.getKey())), false);
    }
    public void setDisableAnonymousAccess(Boolean disableAnonymousAccess) {
        pluginSettings.put(DISABLE_ANONYMOUS_ACCESS.getKey(), BooleanUtils.toString(disableAnonymousAccess, "true", "false", "false"));
    }


    public Boolean getRegexPatternEnabled() {
        return BooleanUtils.toBooleanDefaultIfNull(BooleanUtils.toBoolean((String) pluginSettings.get(ENABLE_REGEX_PATTERN.getKey())), false);
    }

    public void setRegexPatternEnabled(Boolean regexPatternEnabled) {
        pluginSettings.put(ENABLE_REGEX_PATTERN.getKey(), BooleanUtils.toString(regexPatternEnabled, "true", "false", "false"));
    }

    public Boolean getFallbackOptionEnabled() {
        return BooleanUtils.toBooleanDefaultIfNull(BooleanUtils.toBoolean((String) pluginSettings.get(ENABLE_FALLBACK_OPTION.getKey())), false);
    }

    public void setFallbackOptionEnabled(Boolean fallbackOptionEnabled) {
        pluginSettings.put(ENABLE_FALLBACK_OPTION.getKey(), BooleanUtils.toString(fallbackOptionEnabled, "true", "false", "false"));
    }

    public String getRegexPattern() {
        return StringUtils.defaultIfBlank((String) pluginSettings.get(REGEX_PATTERN.getKey()), "");
    }


    public void setRegexPattern(String regexPattern) {
        this.pluginSettings.put(MoPluginConstants.REGEX_PATTERN.getKey(), StringUtils.trimToEmpty(StringUtils.defaultIfBlank(regexPattern, "")));
    }
    
    public String getRegexUserProfile() {
        return StringUtils.defaultIfBlank((String)this.pluginSettings.get(MoPluginConstants.REGEX_USER_PROFILE.getKey()), "");
    }

    public void setRegexUserProfile(String regexUserProfile) {
        this.pluginSettings.put(MoPluginConstants.REGEX_USER_PROFILE.getKey(), StringUtils.trimToEmpty(StringUtils.defaultIfBlank(regexUserProfile, "")));
    }
    
    public String getTestUserRegex() {
        return StringUtils.defaultIfBlank((String)this.pluginSettings.get(MoPluginConstants.TEST_USER_REGEX.getKey()), "");
    }

    public void setTestUserRegex(String testUserRegex) {
        this.pluginSettings.put(MoPluginConstants.TEST_USER_REGEX.getKey(), StringUtils.trimToEmpty(StringUtils.defaultIfBlank(testUserRegex, "")));
    }
    
    public HashMap<String, String> getCustomAttributeMapping() {
        Object object = this.pluginSettings.get(MoPluginConstants.CUSTOM_ATTRIBUTE_MAPPING.getKey());

        if (object != null) {
        	return (HashMap<String, String>)object;
        } else {
        	return new HashMap<String, String>();
        }
    }

    public void setCustomAttributeMapping(HashMap<String, String> value) {
        this.pluginSettings.put(MoPluginConstants.CUSTOM_ATTRIBUTE_MAPPING.getKey(), value);
    }
    
    public HashMap<String, String> getLoginUserCrowdAttributeMapping() {
        Object object = this.pluginSettings.get(MoPluginConstants.CROWD_LOGIN_USER_ATTRIBUTE.getKey());

        if (object != null) {
        	return (HashMap<String, String>) object;
        } else {
        	return new HashMap<String, String>();
        }
    }

    public void setLoginUserCrowdAttributeMapping(HashMap<String, String> value) {
        this.pluginSettings.put(MoPluginConstants.CROWD_LOGIN_USER_ATTRIBUTE.getKey(), value);
    }
    
    public JSONObject getCustomAttributes() throws JSONException {
        String customAttributes = (String)pluginSettings.get(MoPluginConstants.CUSTOM_ATTRIBUTES.getKey());

        if(StringUtils.isNotBlank(customAttributes))
            return new JSONObject(customAttributes);
        else
            return new JSONObject();

    }
    public void setCustomAttributes(JSONObject customAttributes) {
        this.pluginSettings.put(MoPluginConstants.CUSTOM_ATTRIBUTES.getKey(), customAttributes.toString());
    }

    public Boolean getBackdoorEnabled() {

        // defaultString replaces only null, so an absent key reads true while a stored "" reads
        // false through toBoolean. The setter writes "false" for a null argument.
        String backdoorEnabled = StringUtils.defaultString((String)this.pluginSettings.get(MoPluginConstants.ENABLE_BACKDOOR.getKey()),"true");

        return BooleanUtils.toBoolean(backdoorEnabled);
    }

    public void setBackdoorEnabled(Boolean backdoorEnabled) {
        this.pluginSettings.put(MoPluginConstants.ENABLE_BACKDOOR.getKey(), BooleanUtils.toString(backdoorEnabled,"true","false","false"));
    }

    public String getLoginButtonText() {
        return StringUtils.defaultIfBlank((String)this.pluginSettings.get(MoPluginConstants.LOGIN_BUTTON_TEXT.getKey()),"Use Corporate Login");
    }

    public void setLoginButtonText(String buttonText) {
        this.pluginSettings.put(MoPluginConstants.LOGIN_BUTTON_TEXT.getKey(), StringUtils.trimToEmpty(StringUtils.defaultIfBlank(buttonText, "Use Corporate Login")));
    }

    /**
     * Kept as text; absent or blank reads and writes "05:00". getTimeDelay and
     * getSessionTimeoutWarning follow the same text-with-default pattern, with "01" and "05".
     */
    public String getSessionTimeout() {
        return StringUtils.defaultIfBlank((String)this.pluginSettings.get(MoPluginConstants.SESSION_TIME.getKey()), "05:00");
    }
    
    public void setSessionTimeout(String time) {
        this.pluginSettings.put(MoPluginConstants.SESSION_TIME.getKey(), StringUtils.trimToEmpty(StringUtils.defaultIfBlank(time, "05:00")));
    }

    public String getTimeDelay() {
        return StringUtils.defaultIfBlank((String)this.pluginSettings.get(MoPluginConstants.TIME_DELAY.getKey()), "01");
    }
    
    public void setTimeDelay(String delay) {
        this.pluginSettings.put(MoPluginConstants.TIME_DELAY.getKey(), StringUtils.trimToEmpty(StringUtils.defaultIfBlank(delay, "01")));
    }

    public String getRelayState() {
        return StringUtils.defaultIfBlank((String)this.pluginSettings.get(MoPluginConstants.RELAY_STATE.getKey()), "");
    }

    public void setRelayState(String relayState) {
        this.pluginSettings.put(MoPluginConstants.RELAY_STATE.getKey(), StringUtils.trimToEmpty(StringUtils.defaultIfBlank(relayState, "")));
    }

    public String getRelayStateRedirectionType() {
        return StringUtils.defaultIfBlank((String)this.pluginSettings.get(MoPluginConstants.RELAY_STATE_REDIRECTION_TYPE.getKey()), "forceRedirect");
    }

    public void setRelayStateRedirectionType(String relayStateRedirectionType) {
        this.pluginSettings.put(MoPluginConstants.RELAY_STATE_REDIRECTION_TYPE.getKey(), StringUtils.trimToEmpty(StringUtils.defaultIfBlank(relayStateRedirectionType, "forceRedirect")));
    }

    public String getCustomLogoutURL() {
        return StringUtils.defaultIfBlank((String)this.pluginSettings.get(MoPluginConstants.CUSTOM_LOGOUT_URL.getKey()), "");
    }

    public void setCustomLogoutURL(String customLogoutURL) {
        this.pluginSettings.put(MoPluginConstants.CUSTOM_LOGOUT_URL.getKey(), StringUtils.trimToEmpty(StringUtils.defaultIfBlank(customLogoutURL, "")));
    }

    public Boolean getKeepExistingUserAttributes() {
        return BooleanUtils.toBooleanDefaultIfNull(BooleanUtils.toBoolean((String)this.pluginSettings.get(MoPluginConstants.KEEP_EXISTING_USER_ATTRIBUTES.getKey())), false);
    }

    public void setKeepExistingUserAttributes(Boolean keepExistingUserAttributes) {
        this.pluginSettings.put(MoPluginConstants.KEEP_EXISTING_USER_ATTRIBUTES.getKey(), BooleanUtils.toString(keepExistingUserAttributes,"true","false","false"));
    }

    public Boolean getRememberMeCookieEnabled() {
        return BooleanUtils.toBooleanDefaultIfNull(BooleanUtils.toBoolean((String)this.pluginSettings.get(MoPluginConstants.REMEMBERME_COOKIE.getKey())), false);
    }

    public Boolean getRememberMyIdpCookieEnabled() {
        return BooleanUtils.toBooleanDefaultIfNull(BooleanUtils.toBoolean((String)this.pluginSettings.get(MoPluginConstants.REMEMBERMYIDP_COOKIE.getKey())), false);
    }

    public void setRememberMeCookieEnabled(Boolean rememberMeCookieEnabled) {
        this.pluginSettings.put(MoPluginConstants.REMEMBERME_COOKIE.getKey(), BooleanUtils.toString(rememberMeCookieEnabled,"true","false","true"));
    }

    public void setEnableSessionTimeoutWarning(Boolean enableSessionTimeoutWarning){
    	this.pluginSettings.put(MoPluginConstants.SESSION_TIMEOUT_WARNING_ENABLED.getKey(), BooleanUtils.toString(enableSessionTimeoutWarning,"true","false","true"));
    }

    public Boolean getEnableSessionTimeoutWarning(){
        return BooleanUtils.toBooleanDefaultIfNull(BooleanUtils.toBooleanObject((String)this.pluginSettings.get(MoPluginConstants.SESSION_TIMEOUT_WARNING_ENABLED.getKey())), true);
    }

    public String getSessionTimeoutWarning() {
        return StringUtils.defaultIfBlank((String)this.pluginSettings.get(MoPluginConstants.SESSION_TIMEOUT_WARNING.getKey()), "05");
    }

    public void setSessionTimeoutWarning(String sessionTimeoutWarning) {
        this.pluginSettings.put(MoPluginConstants.SESSION_TIMEOUT_WARNING.getKey(), StringUtils.trimToEmpty(StringUtils.defaultIfBlank(sessionTimeoutWarning, "05")));
    }

    public void setRememberMyIdpCookieEnabled(Boolean rememberMyIdpCookieEnabled) {
        this.pluginSettings.put(MoPluginConstants.REMEMBERMYIDP_COOKIE.getKey(), BooleanUtils.toString(rememberMyIdpCookieEnabled,"true","false","false"));
    }

    public String getAdminSessionOption() {
        return StringUtils.defaultIfBlank((String)this.pluginSettings.get(MoPluginConstants.ADMIN_SESSION_OPTION.getKey()),"noAdminSessionOption");
    }

    public void setAdminSessionOption(String option) {
        this.pluginSettings.put(MoPluginConstants.ADMIN_SESSION_OPTION.getKey(), StringUtils.trimToEmpty(StringUtils.defaultIfBlank(option, "noAdminSessionOption")));
    }

    public String getInputMetadataUrl() {
        return StringUtils.defaultIfBlank((String)this.pluginSettings.get(MoPluginConstants.INPUT_METADATA_URL.getKey()), "");
    }

    public void setInputMetadataUrl(String url) {
        this.pluginSettings.put(MoPluginConstants.INPUT_METADATA_URL.getKey(), StringUtils.trimToEmpty(url));
    }

    public String getIdpMetadataURL() {
        return StringUtils.defaultIfBlank((String)this.pluginSettings.get(MoPluginConstants.IDP_METADATA_URL.getKey()), "");
    }

    public void setIdpMetadataURL(String url) {
        this.pluginSettings.put(MoPluginConstants.IDP_METADATA_URL.getKey(), StringUtils.trimToEmpty(url));
    }

    /**
     * Same as getBackdoorEnabled: an absent key reads true, while a stored "" or "false" reads
     * false.
     */
    public Boolean getEnableAutoRedirectDelay() {
        String enableAutoRedirectDelay = StringUtils.defaultString((String)this.pluginSettings.get(MoPluginConstants.ENABLE_AUTO_REDIRECT_DELAY.getKey()),"true");

        return BooleanUtils.toBoolean(enableAutoRedirectDelay);
    }

    public void setEnableAutoRedirectDelay(Boolean enableAutoRedirectDelay) {
        this.pluginSettings.put(MoPluginConstants.ENABLE_AUTO_REDIRECT_DELAY.getKey(), BooleanUtils.toString(enableAutoRedirectDelay,"true","false","false"));
    }

    /**
     * An absent key reads false. scheduleCertificateExpiredMessage is what writes this flag.
     */
    public Boolean getIsCertificateExpired(){
        return BooleanUtils.toBooleanDefaultIfNull(BooleanUtils.toBoolean((String)this.pluginSettings.get(MoPluginConstants.CERT_EXPIRED.getKey())), false);
    }

    public void setIsCertificateExpired(Boolean status){
        this.pluginSettings.put(MoPluginConstants.CERT_EXPIRED.getKey(), BooleanUtils.toString(status,"true","false","false"));
    }

    public Boolean getResetSettings() {
        return BooleanUtils.toBooleanDefaultIfNull(BooleanUtils.toBoolean((String)this.pluginSettings.get(MoPluginConstants.RESET_SETTINGS.getKey())), false);
    }

    /**
     * Sets the stored expiry flag by comparing now with expiredDate. A current time strictly after
     * the date gives true; the same instant or earlier gives false. A null date throws
     * NullPointerException from Date.after.
     */
    public void scheduleCertificateExpiredMessage(Date expiredDate){
        Date currentDate = new DateTime().toDate();
        if(currentDate.after(expiredDate)) {
            LOGGER.debug("Certificate has expired.");
            setIsCertificateExpired(true);
        }else {
            LOGGER.debug("Certificate is valid" + expiredDate);
            setIsCertificateExpired(false);
        }
    }

    public void setResetSettings(Boolean resetSettings) {
        this.pluginSettings.put(MoPluginConstants.RESET_SETTINGS.getKey(), BooleanUtils.toString(resetSettings,"true","false","false"));
    }

    public Boolean getRefreshMetadata() {
        return BooleanUtils.toBooleanDefaultIfNull(BooleanUtils.toBoolean((String)this.pluginSettings.get(MoPluginConstants.REFRESH_METADATA.getKey())), false);
    }

    public void setRefreshMetadata(Boolean refreshMetadata) {
        this.pluginSettings.put(MoPluginConstants.REFRESH_METADATA.getKey(), BooleanUtils.toString(refreshMetadata,"true","false","false"));
    }

    /**
     * A named interval that reads "hourly" when unset or blank. getCustomRefreshInterval falls
     * back to it when no numeric custom interval is stored.
     */
    public String getRefreshInterval() {
        return StringUtils.defaultIfBlank((String)this.pluginSettings.get(MoPluginConstants.METADATA_REFRESH_INTERVAL.getKey()), "hourly");
    }

    /**
     * Stores the trimmed text with no default. A blank argument therefore stores "", and the
     * getter then reads "daily".
     */
    public void setResetAssertionIDListInterval(String time) { this.pluginSettings.put(MoPluginConstants.ASSERTIONID_RESET_INTERVAL.getKey(), StringUtils.trimToEmpty(time)); }

    public String getResetAssertionIDListInterval() { return StringUtils.defaultIfBlank((String)this.pluginSettings.get(MoPluginConstants.ASSERTIONID_RESET_INTERVAL.getKey()), "daily"); }

    public void setRefreshInterval(String refreshInterval) {
        this.pluginSettings.put(MoPluginConstants.METADATA_REFRESH_INTERVAL.getKey(), StringUtils.trimToEmpty(refreshInterval));
    }

    /**
     * isDigits accepts only a non-empty run of 0-9, so null, "", "-5", or the "null" that
     * setCustomRefreshInterval writes for null all fall back to
     * MoSAMLUtils.getMetadataRefreshInterval on the named interval. createInteger goes through
     * Integer.decode, so "010" reads as octal 8, and a digit string beyond int range throws
     * NumberFormatException.
     */
    public Integer getCustomRefreshInterval() {
        String interval = (String)this.pluginSettings.get(MoPluginConstants.CUSTOM_REFRESH_INTERVAL.getKey());
        if(NumberUtils.isDigits(interval)) {
            return NumberUtils.createInteger(interval);
        }else {
            return MoSAMLUtils.getMetadataRefreshInterval(getRefreshInterval(), 60, "minutes");
        }
    }

    /**
     * String.valueOf writes "null" for a null argument, which the getter treats as non-numeric.
     */
    public void setCustomRefreshInterval(Integer customRefreshInterval) {
        this.pluginSettings.put(MoPluginConstants.CUSTOM_REFRESH_INTERVAL.getKey(), String.valueOf(customRefreshInterval));
    }

    /**
     * The unit reads "minutes" when unset or blank. The setter trims its input but applies no
     * default.
     */
    public String getCustomRefreshIntervalUnit() {
        return StringUtils.defaultIfBlank((String)this.pluginSettings.get(MoPluginConstants.CUSTOM_REFRESH_INTERVAL_UNIT.getKey()),"minutes");
    }

    public void setCustomResetInterval(Integer customResetIntervalInterval) { this.pluginSettings.put(MoPluginConstants.CUSTOM_RESET_INTERVAL.getKey(), String.valueOf(customResetIntervalInterval)); }

    /**
     * Uses the same digit rule and Integer.decode parsing as getCustomRefreshInterval. Otherwise
     * MoSAMLUtils.getAssertionIDResetInterval works from the named reset interval, which is
     * "daily" when unset.
     */
    public Integer getCustomResetInterval() {
        String interval = (String)this.pluginSettings.get(MoPluginConstants.CUSTOM_RESET_INTERVAL.getKey());
        if(NumberUtils.isDigits(interval)) {
            return NumberUtils.createInteger(interval);
        }else {
            return MoSAMLUtils.getAssertionIDResetInterval(getResetAssertionIDListInterval(), 24);
        }
    }

    public void setCustomRefreshIntervalUnit(String customRefreshIntervalUnit) {
        this.pluginSettings.put(MoPluginConstants.CUSTOM_REFRESH_INTERVAL_UNIT.getKey(), StringUtils.trimToEmpty(customRefreshIntervalUnit));
    }

    /**
     * Returns inline HTML that keeps $webResourceManager, $pluginproperties and $baseUrl as
     * unresolved placeholders for whatever renders the page. getLogoutTemplate and
     * setLogoutTemplate use it as their default.
     */
    public String getDefaultJiraLogoutTemplate(){
        String logoutTemplate = "<html><head><title>Logout</title>$webResourceManager.requireResource('$pluginproperties.pluginkey:resources')<meta name='decorator' content='atl.general'></head><body class='aui-layout aui-theme-default page-type-login' ><div class='aui-page-panel'><div class='aui-page-panel-inner'><section class='aui-page-panel-content'><header><h1>You have logged out successfully</h1></header><div class='aui-message info'><span class='aui-icon icon-info'></span><p class='title'>You are now logged out. Any automatic login has also been stopped.</p><p>Didn't mean to log out?<a href='$baseUrl'> Log in again.</a><p></div></section></div></div></body></html>";
        return logoutTemplate;
    }

    /**
     * Same markup as getDefaultJiraLogoutTemplate.
     */
    public String getDefaultJSDLogoutTemplate(){
        String logoutTemplate = "<html><head><title>Logout</title>$webResourceManager.requireResource('$pluginproperties.pluginkey:resources')<meta name='decorator' content='atl.general'></head><body class='aui-layout aui-theme-default page-type-login' ><div class='aui-page-panel'><div class='aui-page-panel-inner'><section class='aui-page-panel-content'><header><h1>You have logged out successfully</h1></header><div class='aui-message info'><span class='aui-icon icon-info'></span><p class='title'>You are now logged out. Any automatic login has also been stopped.</p><p>Didn't mean to log out?<a href='$baseUrl'> Log in again.</a><p></div></section></div></div></body></html>";
        return logoutTemplate;
    }

    /**
     * An inline error page in the same placeholder style. The error-template getter and setter
     * fall back to the bundled ERROR_MSG_TEMPLATE instead of this text.
     */
    public String getDefaultErrorMesageTemplate() {
        String errorMessageTemplate = "<html><head><title>SAML SSO Error</title>$webResourceManager.requireResource('$pluginproperties.pluginkey:resources')<meta name='decorator' content='atl.general'></head><body class='aui-layout aui-theme-default page-type-login' ><div class='aui-page-panel'><div class='aui-page-panel-inner'><section class='aui-page-panel-content'><header><h1>SAML Single Sign On Failed</h1></header><div class='aui-message aui-message-error'><span class='aui-icon icon-warning'></span><p>Please contact your administrator for more information</p></div><p>Click <a href='$baseUrl'>here</a> to go to the login page</p></section></div></div></body></html>";
        return errorMessageTemplate;
    }

    /**
     * The key is the METADATA_OPTION prefix followed by idpID, for any id. A blank option is
     * stored as "".
     */
    public void setMetadataOption(String idpID, String option) {
        this.pluginSettings.put(MoPluginConstants.METADATA_OPTION.getKey() + idpID, StringUtils.defaultIfBlank(option, ""));
    }

    public String getMetadataOption(String idpID) {
        // the default IdP reads the key without an IdP suffix
        if(StringUtils.equals(idpID, MoPluginConstants.DEFAULT_IDP_ID.getKey()))
            return StringUtils.defaultIfBlank((String)this.pluginSettings.get(MoPluginConstants.METADATA_OPTION.getKey()), "");
        else
            return StringUtils.defaultIfBlank((String)this.pluginSettings.get(MoPluginConstants.METADATA_OPTION.getKey() + idpID), "");
    }

    /**
     * Shares the IDP_METADATA_URL key with setIdpMetadataURL but does not trim. getIdpMetadataUrl
     * returns the raw value, which is null when unset, whereas getIdpMetadataURL returns "".
     */
    public void setIdpMetadataUrl(String idpMetadataUrl) {
        this.pluginSettings.put(MoPluginConstants.IDP_METADATA_URL.getKey(), StringUtils.defaultIfBlank(idpMetadataUrl, ""));
    }

    public String getIdpMetadataUrl() {
        return (String)this.pluginSettings.get(MoPluginConstants.IDP_METADATA_URL.getKey());
    }

    public void setIdpName(String idpName) {
        this.pluginSettings.put(MoPluginConstants.IDP_NAME.getKey(), StringUtils.defaultIfBlank(idpName, ""));
    }

    public String getIdpName() {
        return (String)this.pluginSettings.get(MoPluginConstants.IDP_NAME.getKey());
    }

    /**
     * Arrays.asList stores a fixed-size view of the array, and a null array throws
     * NullPointerException. removeIdp keeps this list aligned with the IdP list by index.
     */
    public void setDomains(String[] domains) {
        this.pluginSettings.put(MoPluginConstants.DOMAINS.getKey(), Arrays.asList(domains));
    }

    public List<String> getDomains() {
        List<String> domains = (List<String>)this.pluginSettings.get(MoPluginConstants.DOMAINS.getKey());
        return domains != null ? domains : new ArrayList<String>();
    }

    public void setDomainMapping(HashMap<String, String> domainMapping) {
        this.pluginSettings.put(MoPluginConstants.DOMAIN_MAPPING.getKey(), domainMapping);
    }

    /**
     * Maps a domain to an IdP id; removeIdp deletes the entries whose value is the removed id. An
     * absent key gives an unsaved empty map.
     */
    public HashMap<String, String> getDomainMapping() {
        HashMap<String, String> domainMapping = (HashMap<String, String>)this.pluginSettings.get(MoPluginConstants.DOMAIN_MAPPING.getKey());
        return domainMapping != null ? domainMapping : new HashMap<String, String>();
    }

    public void setUseDomainMapping(Boolean useDomainMapping) {
        this.pluginSettings.put(MoPluginConstants.USE_DOMAIN_MAPPING.getKey(), BooleanUtils.toString(useDomainMapping, "true", "false", "false"));
    }

    public Boolean getUseDomainMapping() {
        return BooleanUtils.toBooleanDefaultIfNull(BooleanUtils.toBoolean((String) this.pluginSettings.get(MoPluginConstants.USE_DOMAIN_MAPPING.getKey())), false);
    }

    public void setEnableForServiceDesk(Boolean enableForServiceDesk) {
        this.pluginSettings.put(MoPluginConstants.ENABLE_FOR_SERVICE_DESK.getKey(), BooleanUtils.toString(enableForServiceDesk, "true", "false", "false"));
    }

    /**
     * toBooleanObject leaves absent or unrecognised text as null, so the true default applies. The
     * three software and SSO getters below work the same way.
     */
    public Boolean getEnableForServiceDesk() {
        return BooleanUtils.toBooleanDefaultIfNull(BooleanUtils.toBooleanObject((String)this.pluginSettings.get(MoPluginConstants.ENABLE_FOR_SERVICE_DESK.getKey())), true);
    }


	public void setEnableForSoftware(Boolean enableForSoftware) {
		this.pluginSettings.put(MoPluginConstants.ENABLE_FOR_SOFTWARE.getKey(),
				BooleanUtils.toString(enableForSoftware, "true", "false", "false"));
	}

	public Boolean getEnableForSoftware() {
		return BooleanUtils.toBooleanDefaultIfNull(
				BooleanUtils.toBooleanObject(
						(String) this.pluginSettings.get(MoPluginConstants.ENABLE_FOR_SOFTWARE.getKey())),
				true);
	}

	public void setEnableSsoForServiceDesk(Boolean enableSsoForServiceDesk) {
		this.pluginSettings.put(MoPluginConstants.ENABLE_SSO_FOR_SERVICE_DESK.getKey(),
				BooleanUtils.toString(enableSsoForServiceDesk, "true", "false", "false"));
	}

	public Boolean getEnableSsoForServiceDesk() {
		return BooleanUtils.toBooleanDefaultIfNull(
				BooleanUtils.toBooleanObject(
						(String) this.pluginSettings.get(MoPluginConstants.ENABLE_SSO_FOR_SERVICE_DESK.getKey())),
				true);
	}

	public void setEnableSsoForSoftware(Boolean enableSsoForSoftware) {
		this.pluginSettings.put(MoPluginConstants.ENABLE_SSO_FOR_SOFTWARE.getKey(),
				BooleanUtils.toString(enableSsoForSoftware, "true", "false", "false"));
	}

	public Boolean getEnableSsoForSoftware() {
		return BooleanUtils.toBooleanDefaultIfNull(
				BooleanUtils.toBooleanObject(
						(String) this.pluginSettings.get(MoPluginConstants.ENABLE_SSO_FOR_SOFTWARE.getKey())),
				true);
	}

	public void setSsoEnabledForServiceDeskIdPList(ArrayList<String> ssoEnabledForServiceDeskIdpList) {
		this.pluginSettings.put(MoPluginConstants.SSO_ENABLED_FOR_SERVICE_DESK_IDP_LIST.getKey(),
				ssoEnabledForServiceDeskIdpList);
	}

	/**
	 * Until a list is saved, every configured IdP counts as SSO-enabled, because the whole IdP
	 * list is returned. A saved empty list stays empty and does not fall back.
	 */
	public ArrayList<String> getSsoEnabledForServiceDeskIdPList() {
		ArrayList<String> ssoEnabledForServiceDeskIdpList = (ArrayList<String>) this.pluginSettings
				.get(MoPluginConstants.SSO_ENABLED_FOR_SERVICE_DESK_IDP_LIST.getKey());
		if (ssoEnabledForServiceDeskIdpList == null) {
			ArrayList<String> idpList = getIdPList();
			LOGGER.debug("Using idpList as ssoEnabledForServiceDeskIdpList: " + idpList);
			return idpList;
		}
		return ssoEnabledForServiceDeskIdpList;
	}

	public void setSsoEnabledForSoftwareIdPList(ArrayList<String> ssoEnabledForSoftwareIdpList) {
		this.pluginSettings.put(MoPluginConstants.SSO_ENABLED_FOR_SOFTWARE_IDP_LIST.getKey(),
				ssoEnabledForSoftwareIdpList);
	}

	/**
	 * Same fallback to the full IdP list as the service desk variant.
	 */
	public ArrayList<String> getSsoEnabledForSoftwareIdPList() {
		ArrayList<String> ssoEnabledForSoftwareIdpList = (ArrayList<String>) this.pluginSettings
				.get(MoPluginConstants.SSO_ENABLED_FOR_SOFTWARE_IDP_LIST.getKey());
		if (ssoEnabledForSoftwareIdpList == null) {
			ArrayList<String> idpList = getIdPList();
			LOGGER.debug("Using idpList as ssoEnabledForSoftwareIdpList: " + idpList);
			return idpList;
		}
		return ssoEnabledForSoftwareIdpList;
	}

	/**
	 * Only "jira", in any case, selects the software list. Any other value, null included, selects
	 * the service desk list.
	 */
	public ArrayList<String> getSsoEnabledIdPList(String application) {
		return StringUtils.equalsIgnoreCase(application, "jira") ? getSsoEnabledForSoftwareIdPList()
				: getSsoEnabledForServiceDeskIdPList();
	}
	/**
	 * Plain toBoolean: absent or unrecognised text reads false. getRestrictDuplicateAssertion and
	 * getEnableForAgents work the same way.
	 */
	public Boolean getPluginApiAccessRestriction() {
		return BooleanUtils
				.toBoolean((String) this.pluginSettings.get(MoPluginConstants.PLUGIN_API_ACCESS_RESTRICTION.getKey()));
	}

	public void setPluginApiAccessRestriction(Boolean pluginApiAccessRestriction) {
		this.pluginSettings.put(MoPluginConstants.PLUGIN_API_ACCESS_RESTRICTION.getKey(),
				BooleanUtils.toString(pluginApiAccessRestriction, "true", "false", "false"));
	}

	public Boolean getRestrictDuplicateAssertion() {
		return BooleanUtils
				.toBoolean((String) this.pluginSettings.get(MoPluginConstants.RESTRICT_DUPLICATE_ASSERTION.getKey()));
	}

	public void setRestrictDuplicateAssertion(Boolean restrictDuplicateAssertion) {
		this.pluginSettings.put(MoPluginConstants.RESTRICT_DUPLICATE_ASSERTION.getKey(),
				BooleanUtils.toString(restrictDuplicateAssertion, "true", "false", "false"));
	}

	public Boolean getEnableForAgents() {
		return BooleanUtils.toBoolean((String) this.pluginSettings.get(MoPluginConstants.ENABLE_FOR_AGENTS.getKey()));
	}

	public void setEnableForAgents(Boolean enableForAgents) {
		this.pluginSettings.put(MoPluginConstants.ENABLE_FOR_AGENTS.getKey(),
				BooleanUtils.toString(enableForAgents, "true", "false", "false"));
	}

	/**
	 * An absent key falls back to getDefaultGroups, which may compute groups from the application
	 * roles; that result is not saved.
	 */
	public List<String> getAgentGroups() {
		List<String> agentGroups = (List<String>) this.pluginSettings.get(MoPluginConstants.AGENT_GROUPS.getKey());
		if (agentGroups == null) {
			agentGroups = (List<String>) getDefaultGroups();
			return agentGroups;
		}
		return agentGroups;
	}

	public void setAgentGroups(List<String> agentGroups) {
		this.pluginSettings.put(MoPluginConstants.AGENT_GROUPS.getKey(), agentGroups);
	}

	public void setIdpSettings(HashMap<String, Object> idpSettings) {
		this.pluginSettings.put(MoPluginConstants.IDP_SETTINGS.getKey(), idpSettings);
	}

	public Object getIdpSettings() {
		Object idpSettings = this.pluginSettings.get(MoPluginConstants.IDP_SETTINGS.getKey());
		if (idpSettings != null) {
			return idpSettings;
		}
		return null;
	}

	public void setIdpMap(HashMap<String, String> idpMap) {
		this.pluginSettings.put(MoPluginConstants.IDP_MAP.getKey(), idpMap);
	}

	/**
	 * Keyed by IdP id, since removeIdp removes the entry for the removed id. An absent key gives
	 * an unsaved empty map; getIssuerMap follows the same rule.
	 */
	public HashMap<String, String> getIdpMap() {
		HashMap<String, String> idpMap = (HashMap<String, String>) this.pluginSettings
				.get(MoPluginConstants.IDP_MAP.getKey());
		if (idpMap == null) {
			return new HashMap<String, String>();
		}
		return idpMap;
	}

	public void setIssuerMap(HashMap<String, String> issuerMap) {
		this.pluginSettings.put(MoPluginConstants.ISSUER_MAP.getKey(), issuerMap);
	}

	public HashMap<String, String> getIssuerMap() {
		HashMap<String, String> issuerMap = (HashMap<String, String>) this.pluginSettings
				.get(MoPluginConstants.ISSUER_MAP.getKey());
		if (issuerMap == null) {
			return new HashMap<String, String>();
		}
		return issuerMap;
	}

	public void setIdPList(ArrayList<String> idpList) {
		this.pluginSettings.put(MoPluginConstants.IDP_LIST.getKey(), idpList);
	}

	/**
	 * The ordered list of configured IdP ids. Several getters fall back to it, and removeIdp keeps
	 * the domains list aligned with it by index.
	 */
	public ArrayList<String> getIdPList() {
		ArrayList<String> idpList = (ArrayList<String>) this.pluginSettings
				.get(MoPluginConstants.IDP_LIST.getKey());
		if (idpList == null) {
			return new ArrayList<String>();
		}
		return idpList;
	}

	/**
	 * Saves the JSON as text under the IDP_CONFIG prefix followed by idpName. The debug strings
	 * are built before the put even when debug logging is off, so a null object fails there with
	 * NullPointerException.
	 */
	public void setIdpConfig(JSONObject idpConfigObj, String idpName) {
		LOGGER.debug("setIdPConfig idpConfigString " + idpConfigObj.toString());
		LOGGER.debug("setIdPConfig key " + MoPluginConstants.IDP_CONFIG.getKey() + idpName);
		this.pluginSettings.put(MoPluginConstants.IDP_CONFIG.getKey() + idpName, idpConfigObj.toString());
	}

	/**
	 * Re-parses the stored text on each call, so every caller gets a new JSONObject. An absent or
	 * blank value gives null, and malformed text throws JSONException.
	 */
	public JSONObject getIdpConfig(String idpName) throws JSONException {
		String idpConfigString = (String) this.pluginSettings.get(MoPluginConstants.IDP_CONFIG.getKey() + idpName);
		if (StringUtils.isNotBlank(idpConfigString)) {
			return new JSONObject(idpConfigString);
		}
		return null;
	}

	/**
	 * The advanced SSO, attribute mapping, group mapping, organization mapping and import metadata
	 * configs follow the setIdpConfig pattern. Each is stored as JSON text under a prefix plus
	 * idpID and read back as null when absent.
	 */
	public void setAdvancedSSOConfig(JSONObject advancedSSOConfig, String idpID) {
		this.pluginSettings.put(MoPluginConstants.ADVANCED_SSO_CONFIG.getKey() + idpID, advancedSSOConfig.toString());
	}

	public JSONObject getAdvancedSSOConfig(String idpID) throws JSONException {
		String advancedSsoConfig = (String) this.pluginSettings
				.get(MoPluginConstants.ADVANCED_SSO_CONFIG.getKey() + idpID);
		if (StringUtils.isNotBlank(advancedSsoConfig)) {
			return new JSONObject(advancedSsoConfig);
		}
		return null;
	}

	public void setAttributeMappingConfig(JSONObject attributeMappingConfig, String idpID) {
		this.pluginSettings.put(MoPluginConstants.ATTRIBUTE_MAPPING_CONFIG.getKey() + idpID,
				attributeMappingConfig.toString());
	}

	public JSONObject getAttributeMappingConfig(String idpID) throws JSONException {
		String attributeMappingConfig = (String) this.pluginSettings
				.get(MoPluginConstants.ATTRIBUTE_MAPPING_CONFIG.getKey() + idpID);
		if (StringUtils.isNotBlank(attributeMappingConfig)) {
			return new JSONObject(attributeMappingConfig);
		}
		return null;
	}

	public void setGroupMappingConfig(JSONObject groupMappingConfig, String idpID) {
		this.pluginSettings.put(MoPluginConstants.GROUP_MAPPING_CONFIG.getKey() + idpID, groupMappingConfig.toString());
	}

	public JSONObject getGroupMappingConfig(String idpID) throws JSONException {
		String groupMappingConfig = (String) this.pluginSettings
				.get(MoPluginConstants.GROUP_MAPPING_CONFIG.getKey() + idpID);
		if (StringUtils.isNotBlank(groupMappingConfig)) {
			return new JSONObject(groupMappingConfig);
		}
		return null;
	}

	/**
	 * defaultIfBlank turns an absent or blank value into "false" before parsing.
	 */
	public Boolean getExcludeGroupsRegexPattern() {
		return BooleanUtils.toBoolean(StringUtils.defaultIfBlank(
				(String) this.pluginSettings.get(MoPluginConstants.EXCLUDE_GROUPS_REGEX_PATTERN.getKey()), "false"));
	}

	public void setExcludeGroupsRegexPattern(Boolean excludeGroupsRegexPattern) {
		this.pluginSettings.put(MoPluginConstants.EXCLUDE_GROUPS_REGEX_PATTERN.getKey(),
				BooleanUtils.toString(excludeGroupsRegexPattern, "true", "false", "false"));
	}

	public String getRegexPatternForExcludeGroups() {
		return StringUtils.defaultIfBlank(
				(String) this.pluginSettings.get(MoPluginConstants.REGEX_PATTERN_FOR_EXCLUDE_GROUPS.getKey()), "");
	}

	public void setRegexPatternForExcludeGroups(String regexPatternForExcludeGroups) {
		this.pluginSettings.put(MoPluginConstants.REGEX_PATTERN_FOR_EXCLUDE_GROUPS.getKey(),
				StringUtils.trimToEmpty(StringUtils.defaultIfBlank(regexPatternForExcludeGroups, "")));
	}

	public void setOrgMappingConfig(JSONObject orgMappingConfig, String idpID) {
		this.pluginSettings.put(MoPluginConstants.ORG_MAPPING_CONFIG.getKey() + idpID, orgMappingConfig.toString());
	}

	public JSONObject getOrgMappingConfig(String idpID) throws JSONException {
		String orgMappingConfig = (String) this.pluginSettings
				.get(MoPluginConstants.ORG_MAPPING_CONFIG.getKey() + idpID);
		if (StringUtils.isNotBlank(orgMappingConfig)) {
			return new JSONObject(orgMappingConfig);
		}
		return null;
	}

	public JSONObject getImportMetadataConfig(String idpID) throws JSONException {
		String importMetadataConfig = (String) this.pluginSettings
				.get(MoPluginConstants.IMPORT_METADATA_CONFIG.getKey() + idpID);
		if (StringUtils.isNotBlank(importMetadataConfig)) {
			return new JSONObject(importMetadataConfig);
		}
		return null;
	}

	public void setImportMetadataConfig(JSONObject importMetadataConfig, String idpID) {
		this.pluginSettings.put(MoPluginConstants.IMPORT_METADATA_CONFIG.getKey() + idpID,
				importMetadataConfig.toString());
	}

	/**
	 * The backdoor key and value form the query pair that getJiraBackdoorUrl and getJSDBackdoorUrl
	 * append. Blank reads and writes fall back to "saml_sso" and "false"; the setters do not trim.
	 */
	public void setBackdoorKey(String backdoorKey) {
		this.pluginSettings.put(MoPluginConstants.BACKDOOR_KEY.getKey(),
				StringUtils.defaultIfBlank(backdoorKey, "saml_sso"));
	}

	public String getBackdoorKey() {
		return StringUtils
				.defaultIfBlank((String) this.pluginSettings.get(MoPluginConstants.BACKDOOR_KEY.getKey()), "saml_sso");
	}

	public void setBackdoorValue(String backdoorValue) {
		this.pluginSettings.put(MoPluginConstants.BACKDOOR_VALUE.getKey(),
				StringUtils.defaultIfBlank(backdoorValue, "false"));
	}

	/**
	 * Kept across clearPluginSettings, which skips this key.
	 */
	public String getOfflineLicenseKey() {
		return (String) StringUtils.defaultIfBlank(
				(String) this.pluginSettings.get(MoPluginConstants.OFFLINE_LICENSE_KEY.getKey()), "");
	}

	public void setOfflineLicenseKey(String licenseKey) {
		this.pluginSettings.put(MoPluginConstants.OFFLINE_LICENSE_KEY.getKey(),
				StringUtils.defaultIfBlank(licenseKey, ""));
	}

	// Returns the days left, -1 when no offline license is configured, -2 when it has expired
	public Integer getOfflineLicenseExpiryDaysLeft() {
		try {
			String licenseExpireDateString = getOfflineLicenseExpiryDate();
			Date licenseExpireDate = null;
			try {
				// The stored text must match "yyyy-MM-dd HH:mm:ss.SSS". The "" that
				// getOfflineLicenseExpiryDate returns when unset fails to parse and ends in the -1
				// branch.
				licenseExpireDate = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss.SSS").parse(licenseExpireDateString);
			} catch (Exception e) {
				LOGGER.debug("No Offline license configured " + e);
				return Integer.valueOf(-1);
			}
			Date currentDate = new Date();
			LOGGER.debug("currentDate = " + currentDate);
			// The millisecond difference is divided by 86,400,000 and truncated toward zero. With
			// 36 hours left the result is 1; at 12 hours past expiry it is -43,200,000 /
			// 86,400,000 = 0, which still counts as not expired. -2 appears only once a full day
			// has passed.
			Integer daysLeft = Integer.valueOf((int) ((licenseExpireDate.getTime() - currentDate.getTime()) / 86400000L));
			if (daysLeft.intValue() >= 0) {
				LOGGER.debug("Days Left to Expire : " + daysLeft);
				return daysLeft;
			}
			LOGGER.debug("License Expired.");
			return Integer.valueOf(-2);
		} catch (Exception e) {
			LOGGER.error("An exception occurs while calculating days left to expire", e);
		}
		return Integer.valueOf(-1);
	}

	public String getOfflineLicenseExpiryDate() {
		return (String) StringUtils.defaultIfBlank(
				(String) this.pluginSettings.get(MoPluginConstants.OFFLINE_LICENSE_EXPIRY_DATE.getKey()), "");
	}

	/**
	 * String.valueOf stores "null" for a null argument. The getter returns that text because it is
	 * not blank, and parsing it gives -1 days.
	 */
	public void setOfflineLicenseExpiryDate(String offlineLicenseExpiryDate) {
		this.pluginSettings.put(MoPluginConstants.OFFLINE_LICENSE_EXPIRY_DATE.getKey(),
				String.valueOf(offlineLicenseExpiryDate));
	}

	public String getBackdoorValue() {
		return StringUtils.defaultIfBlank(
				(String) this.pluginSettings.get(MoPluginConstants.BACKDOOR_VALUE.getKey()), "false");
	}

	/**
	 * Plain toBoolean, so an absent key reads false.
	 */
	public Boolean getRestrictBackdoor() {
		return BooleanUtils
				.toBoolean((String) this.pluginSettings.get(MoPluginConstants.RESTRICT_BACKDOOR.getKey()));
	}

	public void setRestrictBackdoor(Boolean restrictBackdoor) {
		this.pluginSettings.put(MoPluginConstants.RESTRICT_BACKDOOR.getKey(),
				BooleanUtils.toString(restrictBackdoor, "true", "false", "false"));
	}

	/**
	 * An absent key falls back to getDefaultGroups, the same as getAgentGroups; the fallback is
	 * not saved.
	 */
	public List<String> getBackdoorGroups() {
		List<String> backdoorGroups = (List<String>) this.pluginSettings
				.get(MoPluginConstants.BACKDOOR_GROUPS.getKey());
		if (backdoorGroups == null) {
			backdoorGroups = (List<String>) getDefaultGroups();
			return backdoorGroups;
		}
		return backdoorGroups;
	}

	public void setBackdoorGroups(List<String> backdoorGroups) {
		this.pluginSettings.put(MoPluginConstants.BACKDOOR_GROUPS.getKey(), backdoorGroups);
	}

	/**
	 * Read live from the application property on each call, with no caching.
	 */
	public String getBaseUrl() {
		return ComponentAccessor.getApplicationProperties().getString("jira.baseurl");
	}

	/**
	 * The page URLs from here on are the SP base URL followed by a fixed path.
	 */
	public String getJSDLoginPageUrl() {
		return getSpBaseUrl().concat("/servicedesk/customer/user/login?destination=portals");
	}

	/**
	 * The key and value are concatenated without URL encoding. With defaults, the result is the
	 * base URL plus /servicedesk/customer/user/login?saml_sso=false&destination=portals.
	 */
	public String getJSDBackdoorUrl() {
		return getSpBaseUrl()
				.concat("/servicedesk/customer/user/login?")
				.concat(getBackdoorKey() + "=" + getBackdoorValue())
				.concat("&destination=portals");
	}

	/**
	 * With defaults, the result is the base URL plus /login.jsp?saml_sso=false.
	 */
	public String getJiraBackdoorUrl() {
		return getLoginPageUrl().concat("?").concat(getBackdoorKey() + "=" + getBackdoorValue());
	}

	public String getLoginPageUrl() {
		return getSpBaseUrl().concat("/login.jsp");
	}

	/**
	 * Passes the login page an os_destination holding the URL-encoded WebSudo page. Encoding turns
	 * ':' into %3A, '/' into %2F, '?' into %3F, '=' into %3D and '!' into %21, so the inner query
	 * stays separate from the outer one. An UnsupportedEncodingException leaves the empty-string
	 * result.
	 */
	public String getAdminSessionUrl() {
		try {
			return getLoginPageUrl().concat("?saml_sso=false&os_destination=")
					.concat(java.net.URLEncoder.encode(
							getSpBaseUrl().concat(
									"/secure/admin/WebSudoAuthenticate!default.jspa?saml_sso=false"),
							"UTF-8"));
		} catch (UnsupportedEncodingException e) {
		}
		return "";
	}

	public String getLogoutPageUrl() {
		return getSpBaseUrl().concat("/secure/Logout!default.jspa");
	}

	public String getDashboardUrl() {
		return getSpBaseUrl().concat("/secure/Dashboard.jspa");
	}

	public String getLoginServletUrl() {
		return getSpBaseUrl().concat("/plugins/servlet/saml/auth");
	}

	public String getLogoutServletUrl() {
		return getSpBaseUrl().concat("/plugins/servlet/saml/logout");
	}

	public String getListIDPUrl() {
		return getSpBaseUrl().concat("/secure/admin/samlsso.listidp.jspa");
	}

	public String getTroubleshootUrl() {
		return getSpBaseUrl().concat("/secure/admin/samlsso.troubleshooting.jspa");
	}

	public String getValidateOTPActionUrl() {
		return getSpBaseUrl().concat("/secure/admin/samlsso.validateotp.jspa");
	}

	/**
	 * Returns the in-memory key generated at class load; it is not read from the store.
	 */
	public String getCustomerTokenKey() {
		return StringUtils.defaultString(CUSTOMER_TOKEN_KEY);
	}
	
	/**
	 * From major version 7 on, billable users are counted through LicenseCountService; earlier
	 * versions count active users through UserUtil. Both methods are looked up by name at run
	 * time, so a missing method or a null component raises an exception. That exception is logged
	 * at debug and leaves the result 0.
	 */
	public int getLicensedUsers() {
		int t = 0;
		try {
			if (getJiraVersionNumber()[0] >= 7) {
				LicenseCountService licenseCountService = (LicenseCountService) ComponentAccessor
						.getComponent(LicenseCountService.class);
				LOGGER.debug("licenseCountService " + licenseCountService);
				t = ((Integer) LicenseCountService.class
						.getMethod("totalBillableUsers", new Class[0])
						.invoke(licenseCountService, new Object[0])).intValue();
			} else {
				UserUtil userUtil = ComponentAccessor.getUserUtil();
				LOGGER.debug("UserUtil " + userUtil);
				t = ((Integer) UserUtil.class.getMethod("getActiveUserCount", new Class[0])
						.invoke(userUtil, new Object[0])).intValue();
			}
		} catch (Exception e) {
			LOGGER.debug(e.getMessage());
		}
		return t;
	}

	/**
	 * Returns 1 for a non-Data Center install with a valid offline license. Otherwise it returns
	 * the plugin license's edition as an int, 0 when no license is defined, and -1 if reading the
	 * edition throws.
	 */
	public int getMaxUsers() {
		if (!this.offlineLicenseSettings.isDatacenter() && this.offlineLicenseSettings.isOfflineLicenseValid()) {
			return 1;
		}
		int t = 0;
		try {
			if (this.pluginLicenseManager.getLicense().isDefined()) {
				t = ((Integer) ((PluginLicense) this.pluginLicenseManager.getLicense().get()).getEdition().get())
						.intValue();
			}
			return t;
		} catch (Exception e) {
			return -1;
		}
	}

	/**
	 * True only when a license is defined and its contact collection has at least one entry.
	 */
	public boolean isContactAvailable() {
		if (this.pluginLicenseManager.getLicense().isDefined()
				&& ((PluginLicense) this.pluginLicenseManager.getLicense().get()).getContacts() != null
				&& ((PluginLicense) this.pluginLicenseManager.getLicense().get()).getContacts().iterator().hasNext()) {
			return true;
		}
		return false;
	}

	/**
	 * Built from a new BuildUtilsInfoImpl on each call. getLicensedUsers uses element 0 of the
	 * result as the major version.
	 */
	public int[] getJiraVersionNumber() {
		BuildUtilsInfo buildUtilsInfo = new BuildUtilsInfoImpl();
		return buildUtilsInfo.getVersionNumbers();
	}

	public String getJiraVersion() {
		BuildUtilsInfo buildUtilsInfo = new BuildUtilsInfoImpl();
		return buildUtilsInfo.getVersion();
	}



    /**
     * Returns the first contact's email, or "" when there is no license or no contact.
     */
    public String getContactEmail() {
        Iterator<Contact> itr;
        String email = "";
            if (pluginLicenseManager.getLicense().isDefined())
            {
                itr = pluginLicenseManager.getLicense().get().getContacts().iterator();
                if(itr.hasNext()) {
                    email = itr.next().getEmail();
                }
                else
                {
                    email = "";
                }
                return email;
            }

            return "";
    }

    /**
     * A defined plugin license is valid only if isValid holds and it carries no error. Without
     * one, a non-Data Center install is valid if its offline license checks out or if its offline
     * key equals "". Data Center without a plugin license returns TRUE.
     */
    public Boolean isLicenseValid(){
        if(pluginLicenseManager.getLicense().isDefined())
        {
            if( pluginLicenseManager.getLicense().get().isValid() == false || pluginLicenseManager.getLicense().get().getError().isDefined() != false)
            {
                LOGGER.debug("Invalid License");
                return Boolean.FALSE;
            }
            return Boolean.TRUE;
        }

        if (!offlineLicenseSettings.isDatacenter()) {
            if (offlineLicenseSettings.isOfflineLicenseValid()) {
                return Boolean.TRUE;
            } else if (StringUtils.equals(offlineLicenseSettings.getOfflineLicenseKey(),"")) {
                return Boolean.TRUE;
            }
            return Boolean.FALSE;
        }


        return Boolean.TRUE;
    }

    public Boolean getIsDataCenter(){
        return offlineLicenseSettings.isDatacenter();
    }

    /**
     * Looks at the license type only when isLicenseValid is false. Any exception is logged and
     * gives FALSE.
     */
    public Boolean isEvaluationOrSubscriptionLicense()
    {
        try {
            if (!isLicenseValid()) {
                PluginLicense pluginLicense = pluginLicenseManager.getLicense().get();
                if (pluginLicense.isEvaluation() || pluginLicense.isSubscription()) {
                    return Boolean.TRUE;
                }
            }
        }
        catch(Exception e)
        {
            LOGGER.error(e);
        }
        return Boolean.FALSE;
    }

    /**
     * For a defined license this returns its maintenance-expired flag. Without one, a non-Data
     * Center install is expired unless its offline license is valid, and a Data Center install
     * always counts as expired.
     */
    public Boolean isLicenseExpired(){
        LOGGER.debug(" in is license expired ");
        if(pluginLicenseManager.getLicense().isDefined())
            return pluginLicenseManager.getLicense().get().isMaintenanceExpired();
        else {
            if (!offlineLicenseSettings.isDatacenter()) {
                return !offlineLicenseSettings.isOfflineLicenseValid();
            }
            return true;
        }
    }

    /**
     * With no plugin license defined, this reports an evaluation license.
     */
    public Boolean isEvaluationLicense(){
        LOGGER.debug(" in license evaluation  ");
        if(pluginLicenseManager.getLicense().isDefined())
            return pluginLicenseManager.getLicense().get().isEvaluation();
        else
            return true;
    }


    /**
     * With a defined license, a non-Data Center install gives TRUE without a validity check, while
     * Data Center requires isValid and no error. With no license, a non-Data Center install defers
     * to the offline license, and Data Center gives FALSE. Any exception also gives FALSE.
     */
    public boolean isLicenseDefinedAndValid() {
        try
        {
            Boolean isDefined;
            Boolean isValid = false;
            isDefined = pluginLicenseManager.getLicense().isDefined();
            if (isDefined) {
                if (!offlineLicenseSettings.isDatacenter()) {
                    return Boolean.TRUE;
                } else {
                    if (pluginLicenseManager.getLicense().get().isValid() && !pluginLicenseManager.getLicense().get().getError().isDefined()) {
                        isValid = true;
                    } else {
                        LOGGER.debug("Invalid License");
                        isValid = false;
                    }
                    return isDefined && isValid;
                }
            } else {
                if (!offlineLicenseSettings.isDatacenter()) {
                    isValid = offlineLicenseSettings.isOfflineLicenseValid();
                    return isValid;
                }
                return Boolean.FALSE;

            }
        }
        catch(Exception e)
        {
            LOGGER.error("Error occurred while fetching license details "+e);
            return Boolean.FALSE;
        }
    }

    /**
     * Replaces the store that every accessor uses from now on. Values already read are unaffected,
     * and the pluginSettingsFactory field keeps the original factory.
     */
    public void setPluginSettingsFactory(PluginSettingsFactory pluginSettingsFactory) {
        this.pluginSettings = pluginSettingsFactory.createGlobalSettings();
    }

    public String getManageAddOnURL(){
        return getSpBaseUrl().concat("/plugins/servlet/upm");
    }

    public String getOfflineLicensingPageUrl() {
        return getSpBaseUrl().concat("/secure/admin/samlsso.licensing.jspa");
    }

    public void setUserManager(com.atlassian.jira.user.util.UserManager userManager) {
        this.userManager = userManager;
    }

    /**
     * Removes the keys named by the enum constants, matching them exactly. Keys built as a prefix
     * plus an IdP id or rule name are not enum keys, so this first loop does not reach them.
     */
    public void clearPluginSettings() {
        // The migration flag and the offline license key survive a reset
        for (MoPluginConstants keys : MoPluginConstants.values()) {
            if (!StringUtils.equals(MoPluginConstants.IS_MIGRATED.getKey(), keys.getKey()) && !StringUtils.equals(MoPluginConstants.OFFLINE_LICENSE_KEY.getKey(),keys.getKey())) {
                pluginSettings.remove(keys.getKey());
            }
        }

        for (String idp: this.getIdPList()){
            this.removeIdp(idp);
        }

        for (String ruleName: this.getJiraRedirectionRulesMap().keySet()){
            pluginSettings.remove(MoPluginConstants.REDIRECTION_RULE.getKey() + ruleName);
        }

        for (String ruleName: this.getJSDRedirectionRulesMap().keySet()){
            pluginSettings.remove(MoPluginConstants.REDIRECTION_RULE.getKey() + ruleName);
        }
    }

    /**
     * Removes the unsuffixed IdP, attribute, group, metadata and template keys. SP settings,
     * license keys, the IdP list and all prefix-plus-id keys stay in place.
     */
    public void clearOldConfiguration(){
        pluginSettings.remove(MoPluginConstants.IDP_ENTITY_ID.getKey());
        pluginSettings.remove(MoPluginConstants.SSO_URL.getKey());
        pluginSettings.remove(MoPluginConstants.SSO_BINDING_TYPE.getKey());
        pluginSettings.remove(MoPluginConstants.SLO_URL.getKey());
        pluginSettings.remove(MoPluginConstants.SLO_BINDING_TYPE.getKey());
        pluginSettings.remove(MoPluginConstants.X509_CERTIFICATE.getKey());
        pluginSettings.remove(MoPluginConstants.ALL_X509_CERTIFICATES.getKey());
        pluginSettings.remove(MoPluginConstants.SIGNED_REQUEST.getKey());
        pluginSettings.remove(MoPluginConstants.EMAIL_ATTRIBUTE.getKey());
        pluginSettings.remove(MoPluginConstants.USERNAME_ATTRIBUTE.getKey());
        pluginSettings.remove(MoPluginConstants.FULL_NAME_ATTRIBUTE.getKey());
        pluginSettings.remove(MoPluginConstants.USE_SEPARATE_NAME_ATTRIBUTE.getKey());
        pluginSettings.remove(MoPluginConstants.FIRST_NAME_ATTRIBUTE.getKey());
        pluginSettings.remove(MoPluginConstants.LAST_NAME_ATTRIBUTE.getKey());
        pluginSettings.remove(MoPluginConstants.LOGIN_USER_ATTRIBUTE.getKey());
        pluginSettings.remove(MoPluginConstants.KEEP_EXISTING_USER_ATTRIBUTES.getKey());
        pluginSettings.remove(MoPluginConstants.ENABLE_REGEX_PATTERN.getKey());
        pluginSettings.remove(MoPluginConstants.REGEX_PATTERN.getKey());
        pluginSettings.remove(MoPluginConstants.ROLE_ATTRIBUTE.getKey());
        pluginSettings.remove(MoPluginConstants.DEFAULT_GROUP.getKey());
        pluginSettings.remove(MoPluginConstants.DEFAULT_GROUPS.getKey());
        pluginSettings.remove(MoPluginConstants.ROLE_MAPPING.getKey());
        pluginSettings.remove(MoPluginConstants.CREATE_USER_IF_ROLE_MAPPED.getKey());
        pluginSettings.remove(MoPluginConstants.ALLOW_USER_CREATION.getKey());
        pluginSettings.remove(MoPluginConstants.FORCE_AUTHENTICATION.getKey());
        pluginSettings.remove(MoPluginConstants.KEEP_EXISTING_USER_ROLES.getKey());
        pluginSettings.remove(MoPluginConstants.IDP_METADATA_URL.getKey());
        pluginSettings.remove(MoPluginConstants.METADATA_OPTION.getKey());
        pluginSettings.remove(MoPluginConstants.REFRESH_METADATA.getKey());
        pluginSettings.remove(MoPluginConstants.METADATA_REFRESH_INTERVAL.getKey());
        pluginSettings.remove(MoPluginConstants.CUSTOM_REFRESH_INTERVAL.getKey());
        pluginSettings.remove(MoPluginConstants.CUSTOM_REFRESH_INTERVAL_UNIT.getKey());
        pluginSettings.remove(MoPluginConstants.INPUT_METADATA_URL.getKey());
        pluginSettings.remove(MoPluginConstants.ON_THE_FLY_GROUP_MAPPING.getKey());
        pluginSettings.remove(MoPluginConstants.ON_THE_FLY_DO_NOT_REMOVE_GROUPS.getKey());
        pluginSettings.remove(MoPluginConstants.ENABLE_LOGIN_TEMPLATE.getKey());
        pluginSettings.remove(MoPluginConstants.ENABLE_LOGIN_TEMPLATE_FOR_SERVICEDESK.getKey());
        pluginSettings.remove(MoPluginConstants.LOGIN_TEMPLATE.getKey());
        pluginSettings.remove(MoPluginConstants.LOGIN_TEMPLATE_FOR_SERVICEDESK.getKey());
        pluginSettings.remove(MoPluginConstants.ERROR_MSG_TEMPLATE.getKey());
        pluginSettings.remove(MoPluginConstants.LOGOUT_TEMPLATE_JIRA.getKey());
        pluginSettings.remove(MoPluginConstants.LOGOUT_TEMPLATE_JSD.getKey());

    }

    /**
     * Cascades an IdP's removal through the domain mapping, the domains list, the IdP list, the
     * IdP and issuer maps, and both SSO-enabled lists. Each of these is then written back with its
     * setter, and finally the popup flags are adjusted to the number of IdPs left.
     */
    public void removeIdp(String idpID) {
        pluginSettings.remove(MoPluginConstants.IDP_CONFIG + idpID);
        pluginSettings.remove(MoPluginConstants.METADATA_OPTION + idpID);
        pluginSettings.remove(MoPluginConstants.ATTRIBUTE_MAPPING_CONFIG + idpID);
        pluginSettings.remove(MoPluginConstants.GROUP_MAPPING_CONFIG + idpID);
        HashMap<String, String> domainMapping = this.getDomainMapping();
        List<String> domains = this.getDomains();
        ArrayList<String> idpList = this.getIdPList();

        HashMap<String, String> idpMap = this.getIdpMap();

        HashMap<String, String> issuerMap = this.getIssuerMap();

        // Iterator.remove lets entries be dropped while the map is walked, without a
        // ConcurrentModificationException. Every domain that points at this IdP is removed.
        Iterator< Map.Entry<String,String> > domainMappingIterator = domainMapping.entrySet().iterator();
        while(domainMappingIterator.hasNext())
        {
            Map.Entry<String,String> currentEntry = domainMappingIterator.next();
            if(currentEntry.getValue().equals(idpID))
                domainMappingIterator.remove();
        }

        // Domains are stored parallel to the IdP list, so drop the entry at the same position
        if (idpList != null && idpList.contains(idpID)){
            // The index is taken before the id leaves idpList. For example, with IdPs [a, b, c]
            // and domains [d1, d2, d3], removing b gives index 1 and leaves domains [d1, d3] and
            // IdPs [a, c]. The size check skips the domain step when the domains list is shorter.
            int index = idpList.indexOf(idpID);
            if(domains.size() > index)
                domains.remove(index);
            idpList.remove(idpID);
            idpMap.remove(idpID);
            issuerMap.remove(idpID);
        }

        // Saving these lists back means both SSO-enabled lists are stored from now on. Their
        // fallback to the whole IdP list therefore no longer applies after a removal.
        ArrayList<String> ssoEnabledForSoftwareIdpList = this.getSsoEnabledForSoftwareIdPList();
        if (ssoEnabledForSoftwareIdpList != null && ssoEnabledForSoftwareIdpList.contains(idpID)){
            ssoEnabledForSoftwareIdpList.remove(idpID);
        }
        this.setSsoEnabledForSoftwareIdPList(ssoEnabledForSoftwareIdpList);
        ArrayList<String> ssoEnabledForServiceDeskIdpList = this.getSsoEnabledForServiceDeskIdPList();
        if (ssoEnabledForServiceDeskIdpList != null && ssoEnabledForServiceDeskIdpList.contains(idpID)){
            ssoEnabledForServiceDeskIdpList.remove(idpID);
        }
        this.setSsoEnabledForServiceDeskIdPList(ssoEnabledForServiceDeskIdpList);

        this.setIdpMap(idpMap);

        this.setIssuerMap(issuerMap);

        this.setIdPList(idpList);
        LOGGER.debug("[removeIdP] Domain Mapping: " + domainMapping.toString());
        LOGGER.debug("[removeIdP] Domains: " + domains.toString());
        this.setDomainMapping(domainMapping);
        this.setDomains(domains.toArray(new String[0]));

        // Clears a popup flag that no longer fits the remaining count. With one IdP left, the
        // multiple-IdP flag is turned off; with none left, the single-IdP flag is. Both getters
        // read true when the key is unset.
        if(this.getIdPList().size()==1 && this.getShowMultipleIDPRedirectionPopup()){
            this.setShowMultipleIDPRedirectionPopup(false);
        }else if(this.getIdPList().size()==0 && this.getShowSingleIDPRedirectionPopup()){
            this.setShowSingleIDPRedirectionPopup(false);
        }
    }

    /**
     * Splits on commas, and StringUtils.split already drops empty tokens, so "a,,b" gives [a, b].
     * Tokens are not trimmed, so "a, b" gives "a" and " b". Blank or null input gives an empty
     * list.
     */
    public List<String> convertSelect2StringToList(String groups){
        List<String> groupsList = new ArrayList<>();
        if (StringUtils.isBlank(groups)){
            return groupsList;
        }
        LOGGER.debug("multiple groups -" + groups.toString());
        Collections.addAll(groupsList, StringUtils.split(groups,","));
        groupsList.removeAll(Arrays.asList(null, ""));
        return groupsList;
    }
    /**
     * A null array yields an empty list. Otherwise each element is read with getString, in order.
     */
    public List<String> converJasonArrayToList(JSONArray agentGroupsArray) throws JSONException {
        List<String> agentGroups = new ArrayList<>();
            if (agentGroupsArray != null)
                for (int i = 0; i < agentGroupsArray.length(); i++) {
                    agentGroups.add(agentGroupsArray.getString(i));
                }
        return agentGroups;
    }

    /**
     * The organization and contact values below share one shape: blank reads and writes fall back
     * to fixed text, and the setters do not trim.
     */
    public String getOrganizationName() {
        return StringUtils.defaultIfBlank((String) pluginSettings.get(MoPluginConstants.ORGANIZATION_NAME.getKey()), "exampleorg");
    }

    public void setOrganizationName(String organizationName) {
        pluginSettings.put(MoPluginConstants.ORGANIZATION_NAME.getKey(),
                StringUtils.defaultIfBlank(organizationName, "exampleorg"));
    }

    public String getOrganizationDisplayName() {
        return StringUtils.defaultIfBlank((String) pluginSettings.get(MoPluginConstants.ORGANIZATION_DISPLAY_NAME.getKey()), "exampleorg");
    }

    public void setOrganizationDisplayName(String organizationDisplayName) {
        pluginSettings.put(MoPluginConstants.ORGANIZATION_DISPLAY_NAME.getKey(),
                StringUtils.defaultIfBlank(organizationDisplayName, "exampleorg"));
    }

    public String getOrganizationUrl() {
        return StringUtils.defaultIfBlank((String) pluginSettings.get(MoPluginConstants.ORGANIZATION_URL.getKey()), "http://exampleorg.example");
    }

    public void setOrganizationUrl(String organizationUrl) {
        pluginSettings.put(MoPluginConstants.ORGANIZATION_URL.getKey(),
                StringUtils.defaultIfBlank(organizationUrl, "http://exampleorg.example"));
    }

    public String getTechnicalContactName() {
        return StringUtils.defaultIfBlank((String) pluginSettings.get(MoPluginConstants.TECHNICAL_CONTACT_NAME.getKey()), "Example Vendor");
    }

    public void setTechnicalContactName(String technicalContactName) {
        pluginSettings.put(MoPluginConstants.TECHNICAL_CONTACT_NAME.getKey(),
                StringUtils.defaultIfBlank(technicalContactName, "Example Vendor"));
    }

    public String getTechnicalContactEmail() {
        return StringUtils.defaultIfBlank((String) pluginSettings.get(MoPluginConstants.TECHNICAL_CONTACT_EMAIL.getKey()), "support@vendor.example");
    }

    public void setTechnicalContactEmail(String technicalContactEmail) {
        pluginSettings.put(MoPluginConstants.TECHNICAL_CONTACT_EMAIL.getKey(),
                StringUtils.defaultIfBlank(technicalContactEmail, "support@vendor.example"));
    }

    public String getSupportContactName() {
        return StringUtils.defaultIfBlank((String) pluginSettings.get(MoPluginConstants.SUPPORT_CONTACT_NAME.getKey()), "Example Vendor");
    }

    public void setSupportContactName(String supportContactName) {
        pluginSettings.put(MoPluginConstants.SUPPORT_CONTACT_NAME.getKey(),
                StringUtils.defaultIfBlank(supportContactName, "Example Vendor"));
    }

    public String getSupportContactEmail() {
        return StringUtils.defaultIfBlank((String) pluginSettings.get(MoPluginConstants.SUPPORT_CONTACT_EMAIL.getKey()), "support@vendor.example");
    }

    public void setSupportContactEmail(String supportContactEmail) {
        pluginSettings.put(MoPluginConstants.SUPPORT_CONTACT_EMAIL.getKey(),
                StringUtils.defaultIfBlank(supportContactEmail, "support@vendor.example"));
    }

    public void setEnablePasswordChange(Boolean enablePasswordChange) {
        pluginSettings.put(MoPluginConstants.ENABLE_PASSWORD_CHANGE.getKey(), BooleanUtils.toString(enablePasswordChange, "true","false","false"));
    }

    public void setPassiveSSO(Boolean passiveSSO) {
        pluginSettings.put(MoPluginConstants.PASSIVE_SSO.getKey(), BooleanUtils.toString(passiveSSO, "true","false","false"));
    }

    public Boolean getPassiveSSO(){
        return BooleanUtils.toBooleanDefaultIfNull(BooleanUtils.toBoolean((String) pluginSettings.get(MoPluginConstants.PASSIVE_SSO.getKey())), false);
    }

    /**
     * A blank argument stores the current SP entity ID, which itself falls back to the platform
     * base URL. That value is then fixed as of the time of the save.
     */
    public void setCustomSPEntityID(String customSPEntityID) {
        pluginSettings.put(MoPluginConstants.CUSTOM_SP_ENTITY_ID.getKey(), StringUtils.defaultIfBlank(customSPEntityID,getSpEntityId()));
    }
    public String getCustomSPEntityID(){
        return StringUtils.defaultIfBlank((String) pluginSettings.get(MoPluginConstants.CUSTOM_SP_ENTITY_ID.getKey()), getSpEntityId());
    }

    /**
     * Absent or blank means password change is enabled. setEnablePasswordChange(null) stores
     * "false".
     */
    public Boolean getEnablePasswordChange() {
        String enablePasswordChange = (String) pluginSettings.get(MoPluginConstants.ENABLE_PASSWORD_CHANGE.getKey());
        if (StringUtils.isBlank(enablePasswordChange)){
            return Boolean.TRUE;
        }
        return BooleanUtils.toBoolean(enablePasswordChange);
    }

    public void setRestrictUserSignupJSD(Boolean restrictUserSignupJSD) {
        this.pluginSettings.put(MoPluginConstants.RESTRICT_USERSIGNUP_JSD.getKey(), BooleanUtils.toString(restrictUserSignupJSD,"true","false","false"));
    }

    public Boolean getRestrictUserSignupJSD(){
        String restrictUserSignupJSD = (String) this.pluginSettings.get(MoPluginConstants.RESTRICT_USERSIGNUP_JSD.getKey());
        if(StringUtils.isBlank(restrictUserSignupJSD))
            return Boolean.FALSE;
        return BooleanUtils.toBoolean(restrictUserSignupJSD);
    }
    public void setHeaderAuthenticationSettings(Boolean headerAuthentication) {
        pluginSettings.put(MoPluginConstants.ENABLE_HEADER_AUTHENTICATION.getKey(), BooleanUtils.toString(headerAuthentication,"true","false","false"));
    }
    /**
     * toBooleanObject leaves absent or unrecognised text as null, so header authentication
     * defaults to off.
     */
    public Boolean getHeaderAuthenticationSettings() {
        return BooleanUtils.toBooleanDefaultIfNull(BooleanUtils.toBooleanObject((String) pluginSettings.get(MoPluginConstants.ENABLE_HEADER_AUTHENTICATION.getKey())), false);
    }
    /**
     * The header attribute names fall back to "jira-user" and "relay-state-url" on blank reads and
     * writes.
     */
    public String getHeaderAuthenticationAttribute() {
        return StringUtils.defaultIfBlank((String) pluginSettings.get(MoPluginConstants.HEADER_AUTHENTICATION_ATTRIBUTE.getKey()),"jira-user");
    }
    public void setHeaderAuthenticationAttribute(String headerAuthenticationAttribute) {
        pluginSettings.put(MoPluginConstants.HEADER_AUTHENTICATION_ATTRIBUTE.getKey(), StringUtils.trimToEmpty(StringUtils.defaultIfBlank(headerAuthenticationAttribute,"jira-user")));
    }

    public String getHeaderAuthenticationRelayStateAttribute() {
        return StringUtils.defaultIfBlank((String) pluginSettings.get(MoPluginConstants.HEADER_AUTHENTICATION_RELAY_STATE_ATTRIBUTE.getKey()),"relay-state-url");
    }
    public void setHeaderAuthenticationRelayStateAttribute(String headerAuthenticationRelayStateAttribute) {
        pluginSettings.put(MoPluginConstants.HEADER_AUTHENTICATION_RELAY_STATE_ATTRIBUTE.getKey(), StringUtils.trimToEmpty(StringUtils.defaultIfBlank(headerAuthenticationRelayStateAttribute,"relay-state-url")));
    }

    /**
     * Looks up this plugin through the key the license manager reports; getPluginName does the
     * same lookup.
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
	 * Plain toBoolean, so an absent key reads false.
	 */
	public Boolean getAutoActivateUser() {
		return BooleanUtils.toBoolean((String) pluginSettings.get(MoPluginConstants.AUTO_ACTIVATE_USER.getKey()));
	}

	public void setAutoActivateUser(Boolean autoActivateUser) {
		pluginSettings.put(MoPluginConstants.AUTO_ACTIVATE_USER.getKey(),
				BooleanUtils.toString(autoActivateUser, "true", "false", "false"));
	}

	public Boolean getEnforceResponseUniqueness() {
		return BooleanUtils.toBooleanDefaultIfNull(
				BooleanUtils.toBoolean((String) pluginSettings.get(MoPluginConstants.ENABLE_ENFORCE_RESPONSE_UNIQUENESS.getKey())),
				false);
	}

	public void setEnforceResponseUniqueness(Boolean enforceResponseUniqueness) {
		pluginSettings.put(MoPluginConstants.ENABLE_ENFORCE_RESPONSE_UNIQUENESS.getKey(),
				BooleanUtils.toString(enforceResponseUniqueness, "true", "false", "false"));
	}

	/**
	 * This method is used to save the AssertionID list
	 * 
	 * @param assertionIDList
	 */
	public void setAssertionIDList(ArrayList<String> assertionIDList) {
		LOGGER.debug("setAssertionIDList is called");
		pluginSettings.put(MoPluginConstants.ASSERTIONID_LIST.getKey(), assertionIDList);
	}

	/**
	 * This method is used to retrieve the AssertionID list
	 */
	public ArrayList<String> getAssertionIDList() {
		// An absent key yields a new list that is not saved. Changes persist only through
		// setAssertionIDList.
		ArrayList<String> assertionIDList = (ArrayList<String>) pluginSettings
				.get(MoPluginConstants.ASSERTIONID_LIST.getKey());
		if (assertionIDList == null) {
			LOGGER.debug("Creating new AssertionID set");
			return new ArrayList<>();
		} else {
			return assertionIDList;
		}
	}

	public String getJiraCustomLogoutURL() {
		return StringUtils.defaultIfBlank((String) pluginSettings.get(MoPluginConstants.CUSTOM_LOGOUT_URL_JIRA.getKey()),
				"");
	}

	public void setJiraCustomLogoutURL(String jiraCustomLogoutURL) {
		pluginSettings.put(MoPluginConstants.CUSTOM_LOGOUT_URL_JIRA.getKey(),
				StringUtils.trimToEmpty(StringUtils.defaultIfBlank(jiraCustomLogoutURL, "")));
	}

	public Boolean getEnableJiraLogoutTemplate() {
		return BooleanUtils.toBooleanDefaultIfNull(
				BooleanUtils.toBoolean((String) pluginSettings.get(MoPluginConstants.ENABLE_LOGOUT_TEMPLATE_FOR_JIRA.getKey())),
				false);
	}

	public void setEnableJiraLogoutTemplate(Boolean enableJiraLogoutTemplate) {
		pluginSettings.put(MoPluginConstants.ENABLE_LOGOUT_TEMPLATE_FOR_JIRA.getKey(),
				BooleanUtils.toString(enableJiraLogoutTemplate, "true", "false", "false"));
	}

	public String getJsdCustomLogoutURL() {
		return StringUtils.defaultIfBlank((String) pluginSettings.get(MoPluginConstants.CUSTOM_LOGOUT_URL_JSD.getKey()),
				"");
	}

	public void setJsdCustomLogoutURL(String jsdCustomLogoutURL) {
		pluginSettings.put(MoPluginConstants.CUSTOM_LOGOUT_URL_JSD.getKey(),
				StringUtils.trimToEmpty(StringUtils.defaultIfBlank(jsdCustomLogoutURL, "")));
	}

	public Boolean getEnableJSDLogoutTemplate() {
		return BooleanUtils.toBooleanDefaultIfNull(
				BooleanUtils.toBoolean((String) pluginSettings.get(MoPluginConstants.ENABLE_LOGOUT_TEMPLATE_FOR_SERVICEDESK.getKey())),
				false);
	}

	public void setEnableJSDLogoutTemplate(Boolean enableJSDLogoutTemplate) {
		pluginSettings.put(MoPluginConstants.ENABLE_LOGOUT_TEMPLATE_FOR_SERVICEDESK.getKey(),
				BooleanUtils.toString(enableJSDLogoutTemplate, "true", "false", "false"));
	}

	public Boolean getEnableJiraJSDSameLogoutConfig() {
		return BooleanUtils.toBooleanDefaultIfNull(
				BooleanUtils.toBoolean((String) pluginSettings.get(MoPluginConstants.ENABLE_JIRA_JSD_SAME_LOGOUT_CONFIG.getKey())),
				false);
	}

	public void setEnableJiraJSDSameLogoutConfig(Boolean enableJiraJSDSameLogoutConfig) {
		pluginSettings.put(MoPluginConstants.ENABLE_JIRA_JSD_SAME_LOGOUT_CONFIG.getKey(),
				BooleanUtils.toString(enableJiraJSDSameLogoutConfig, "true", "false", "false"));
	}

	/**
	 * IS_MIGRATED is one of the two keys that clearPluginSettings keeps.
	 */
	public void setisMigrated(boolean isMigrated) {
		pluginSettings.put(MoPluginConstants.IS_MIGRATED.getKey(),
				BooleanUtils.toString(isMigrated, "true", "false", "false"));
	}

	public Boolean getisMigrated() {
		return BooleanUtils.toBooleanDefaultIfNull(BooleanUtils.toBoolean((String) pluginSettings.get(MoPluginConstants.IS_MIGRATED.getKey())),
				false);
	}

	/**
	 * The rule text lives under the REDIRECTION_RULE prefix plus the rule name. The list of rule
	 * names lives separately in the per-application rules map, and deleteRedirectionRule updates
	 * both.
	 */
	public void setRedirectionRule(String rule, String ruleName) {
		pluginSettings.put(MoPluginConstants.REDIRECTION_RULE.getKey() + ruleName, rule);
	}

	/**
	 * Malformed stored text is logged and gives null.
	 */
	public JSONObject getRedirectionRule(String ruleName) {
		String rule = ((String) pluginSettings.get(MoPluginConstants.REDIRECTION_RULE.getKey() + ruleName));
		try {
			return new JSONObject(rule);
		} catch (JSONException e) {
			LOGGER.error("An error occurred while getting Redirection Rule", e);
			return null;
		}
	}

	public void setJiraRedirectionRulesMap(String jiraRedirectionRules) {
		pluginSettings.put(MoPluginConstants.JIRA_REDIRECTION_RULES.getKey(), jiraRedirectionRules);
	}

	/**
	 * Builds an insertion-ordered map from the stored JSON. When nothing is stored,
	 * getJiraRedirectionRuleJson supplies the text of an empty JSONObject.
	 */
	public Map<String, String> getJiraRedirectionRulesMap() {
		String jiraRedirectionRules = getJiraRedirectionRuleJson();
		LOGGER.debug("DB rules in Json " + jiraRedirectionRules);
		Map<String,String> jiraRedirectionRulesMap = new LinkedHashMap<>();
		if (StringUtils.isBlank(jiraRedirectionRules)) {
			return jiraRedirectionRulesMap;
		}
		jiraRedirectionRulesMap = MoJSONUtils.convertJsonToMap(jiraRedirectionRules,jiraRedirectionRulesMap);
		return jiraRedirectionRulesMap;
	}

	public String getJiraRedirectionRuleJson() {
		return StringUtils.defaultIfBlank(
				(String) pluginSettings.get(MoPluginConstants.JIRA_REDIRECTION_RULES.getKey()), new JSONObject().toString());
	}
	
	public void setJSDRedirectionRulesMap(String jsdRedirectionRules) {
		pluginSettings.put(MoPluginConstants.JSD_REDIRECTION_RULES.getKey(), jsdRedirectionRules);
	}

	/**
	 * The JSD counterpart of getJiraRedirectionRulesMap, reading JSD_REDIRECTION_RULES.
	 */
	public Map<String, String> getJSDRedirectionRulesMap() {
		String jsdRedirectionRules = getJSDRedirectionRuleJson();
		Map<String,String> jsdRedirectionRulesMap = new LinkedHashMap<>();
		if (StringUtils.isBlank(jsdRedirectionRules)) {
				return jsdRedirectionRulesMap;
		}
		jsdRedirectionRulesMap = MoJSONUtils.convertJsonToMap(jsdRedirectionRules,jsdRedirectionRulesMap);
		return jsdRedirectionRulesMap;
	}

	public String getJSDRedirectionRuleJson() {
		return StringUtils.defaultIfBlank(
				(String) pluginSettings.get(MoPluginConstants.JSD_REDIRECTION_RULES.getKey()), new JSONObject().toString());
	}

	/**
	 * Matches "jira" case-sensitively, unlike getSsoEnabledIdPList and getRedirectionRules. "JIRA"
	 * therefore selects the JSD map here.
	 */
	public Map<String, String> getRedirectionRulesMap(String application) {
		return StringUtils.equals(application, "jira") ? getJiraRedirectionRulesMap() : getJSDRedirectionRulesMap();
	}

	/**
	 * The template is read from the classpath on every call and overwrites the shared static
	 * field. A non-blank stored setting always wins over the template. After an I/O error, the
	 * field keeps whatever an earlier call loaded, which is "" if no load ever succeeded.
	 */
	public String getSAMLPostRequest() {
		try {
			POST_SAML_REQUEST = IOUtils.toString(MoSAMLSettings.class.getResourceAsStream("/templates/saml/samlpostrequest.vm"), "UTF-8");
		} catch (IOException e) {
			LOGGER.error("An I/O error occurred while initializing the POST Request Settings.", e);
		}
		return StringUtils.defaultIfBlank((String) pluginSettings.get(MoPluginConstants.SAML_POST_REQUEST.getKey()),
				POST_SAML_REQUEST);
	}

	/**
	 * Same reload-and-fallback behaviour as getSAMLPostRequest, applied to the response template
	 * and the SAML_POST_RESPONSE setting.
	 */
	public String getSAMLPostResponse() {
		try {
			POST_SAML_RESPONSE = IOUtils.toString(MoSAMLSettings.class.getResourceAsStream("/templates/saml/samlpostresponse.vm"), "UTF-8");
		} catch (IOException e) {
			LOGGER.error("An I/O error occurred while initializing the POST Response Settings.", e);
		}
		return StringUtils.defaultIfBlank((String) pluginSettings.get(MoPluginConstants.SAML_POST_RESPONSE.getKey()),
				POST_SAML_RESPONSE);
	}

	public void setJiraDefaultRedirectURL(String jiraDefaultRedirectURL) {
		pluginSettings.put(MoPluginConstants.JIRA_DEFAULT_REDIRECT_URL.getKey(),
				StringUtils.defaultIfBlank(jiraDefaultRedirectURL, ""));
	}

	public String getJiraDefaultRedirectURL() {
		return StringUtils.defaultIfBlank(
				(String) pluginSettings.get(MoPluginConstants.JIRA_DEFAULT_REDIRECT_URL.getKey()), "");
	}

	public void setJsdDefaultRedirectURL(String jsdDefaultRedirectURL) {
		pluginSettings.put(MoPluginConstants.JSD_DEFAULT_REDIRECT_URL.getKey(),
				StringUtils.defaultIfBlank(jsdDefaultRedirectURL, ""));
	}

	public String getJsdDefaultRedirectURL() {
		return StringUtils.defaultIfBlank(
				(String) pluginSettings.get(MoPluginConstants.JSD_DEFAULT_REDIRECT_URL.getKey()), "");
	}

	public void setDefaultJiraIDP(String defaultJiraIDP) {
		pluginSettings.put(MoPluginConstants.DEFAULT_JIRA_IDP.getKey(),
				StringUtils.defaultIfBlank(defaultJiraIDP, "loginPage"));
	}

	/**
	 * Resolves to the stored IdP, else the first id in the SSO-enabled software list, else
	 * "loginPage". For example, with nothing stored and the list [idp2, idp5], the result is
	 * "idp2". Because that list falls back to the whole IdP list until it is saved, the first
	 * configured IdP is the usual default.
	 */
	public String getDefaultJiraIDP() {
		String defaultJiraIDP;
		if(getSsoEnabledForSoftwareIdPList().isEmpty()) {
			defaultJiraIDP = "loginPage";
		}
		else {
			defaultJiraIDP = getSsoEnabledForSoftwareIdPList().get(0);
		}
		return StringUtils.defaultIfBlank(
				(String) pluginSettings.get(MoPluginConstants.DEFAULT_JIRA_IDP.getKey()), defaultJiraIDP);
	}

	public void setDefaultJSDIDP(String defaultJSDIDP) {
		pluginSettings.put(MoPluginConstants.DEFAULT_JSD_IDP.getKey(),
				StringUtils.defaultIfBlank(defaultJSDIDP, "loginPage"));
	}

	/**
	 * Same resolution as getDefaultJiraIDP, using the service desk list.
	 */
	public String getDefaultJsdIDP() {
		String defaultJSDIDP;
		if(getSsoEnabledForServiceDeskIdPList().isEmpty()) {
			defaultJSDIDP = "loginPage";
		}
		else {
			defaultJSDIDP = getSsoEnabledForServiceDeskIdPList().get(0);
		}
		return StringUtils.defaultIfBlank(
				(String) pluginSettings.get(MoPluginConstants.DEFAULT_JSD_IDP.getKey()), defaultJSDIDP);
	}

	public void setAllowAnonymousAccess(Boolean allowAnonymousAccess) {
		pluginSettings.put(MoPluginConstants.ALLOW_ANONYMOUS_ACCESS.getKey(),
				BooleanUtils.toString(allowAnonymousAccess, "true", "false", "false"));
	}

	/**
	 * defaultString fills only null, so an absent key reads true while a stored "" reads false.
	 * The admin SSO, login button and intro page getters below use the same rule, except that
	 * getEnableAdminSSORedirect defaults to false.
	 */
	public Boolean getAllowAnonymousAccess() {
		return BooleanUtils.toBoolean(StringUtils.defaultString(
				(String) pluginSettings.get(MoPluginConstants.ALLOW_ANONYMOUS_ACCESS.getKey()), "true"));
	}

	public void setEnableAdminSSO(Boolean enableAdminSSO) {
		pluginSettings.put(MoPluginConstants.ENABLE_ADMIN_SSO.getKey(),
				BooleanUtils.toString(enableAdminSSO, "true", "false", "false"));
	}

	public Boolean getEnableAdminSSO() {
		return BooleanUtils.toBoolean(StringUtils.defaultString(
				(String) pluginSettings.get(MoPluginConstants.ENABLE_ADMIN_SSO.getKey()), "true"));
	}

	public void setEnableAdminSSORedirect(Boolean enableAdminSSORedirect) {
		pluginSettings.put(MoPluginConstants.ENABLE_ADMIN_SSO_REDIRECT.getKey(),
				BooleanUtils.toString(enableAdminSSORedirect, "true", "false", "false"));
	}

	public Boolean getEnableAdminSSORedirect() {
		return BooleanUtils.toBoolean(StringUtils.defaultString(
				(String) pluginSettings.get(MoPluginConstants.ENABLE_ADMIN_SSO_REDIRECT.getKey()), "false"));
	}

	public void setShowLoginButtons(Boolean showLoginButtons) {
		pluginSettings.put(MoPluginConstants.SHOW_LOGIN_BUTTON.getKey(),
				BooleanUtils.toString(showLoginButtons, "true", "false", "false"));
	}

	public Boolean getShowLoginButtons() {
		return BooleanUtils.toBoolean(StringUtils.defaultString(
				(String) pluginSettings.get(MoPluginConstants.SHOW_LOGIN_BUTTON.getKey()), "true"));
	}

	public void setShowIntroPage(Boolean showIntroPage) {
		pluginSettings.put(MoPluginConstants.SHOW_INTRO_PAGE.getKey(),
				BooleanUtils.toString(showIntroPage, "true", "false", "false"));
	}

	public Boolean getShowIntroPage() {
		return BooleanUtils.toBoolean(StringUtils.defaultString(
				(String) pluginSettings.get(MoPluginConstants.SHOW_INTRO_PAGE.getKey()), "true"));
	}

	/**
	 * Walks the rule names in the selected map, in the map's order, and fetches each rule's JSON.
	 * "jira" in any case selects the Jira rules.
	 */
	public JSONArray getRedirectionRules(String application) {
		JSONArray rules = new JSONArray();
		Map<String, String> rulesMap = StringUtils.equalsIgnoreCase(application, "jira") ? getJiraRedirectionRulesMap() : getJSDRedirectionRulesMap();
		for (String key : rulesMap.keySet()) {
			JSONObject rule = getRedirectionRule(key);		
			rules.put(rule);
		}
		return rules;
	}

	/**
	 * defaultIfEmpty keeps a whitespace-only argument, although the getter's defaultIfBlank reads
	 * it as "1". The test-config, request and response setters below use the same pair.
	 */
	public void setPageNumber(String pageNumber) {
		pluginSettings.put(MoPluginConstants.PAGE_NUMBER.getKey(),
				StringUtils.defaultIfEmpty(pageNumber, "1"));
	}

	public String getPageNumber() {
		return StringUtils.defaultIfBlank((String) pluginSettings.get(MoPluginConstants.PAGE_NUMBER.getKey()), "1");
	}

	public String getTestConfigDetails() {
		return StringUtils.defaultIfBlank((String) pluginSettings.get(MoPluginConstants.TEST_CONFIG.getKey()), "");
	}

	public void setTestConfigDetails(String testConfigDetails) {
		pluginSettings.put(MoPluginConstants.TEST_CONFIG.getKey(),
				StringUtils.defaultIfEmpty(testConfigDetails, ""));
	}

	public String getSamlRequest() {
		return StringUtils.defaultIfBlank((String) pluginSettings.get(MoPluginConstants.SAML_REQUEST.getKey()), "");
	}

	public void setSamlRequest(String samlRequest) {
		pluginSettings.put(MoPluginConstants.SAML_REQUEST.getKey(),
				StringUtils.defaultIfEmpty(samlRequest, ""));
	}

	public String getSamlResponse() {
		return StringUtils.defaultIfBlank((String) pluginSettings.get(MoPluginConstants.SAML_RESPONSE.getKey()), "");
	}

	public void setSamlResponse(String samlResponse) {
		pluginSettings.put(MoPluginConstants.SAML_RESPONSE.getKey(),
				StringUtils.defaultIfEmpty(samlResponse, ""));
	}
	
	/**
	 * Check if Test Config has been performed for the given IDP
	 * 
	 * @param idpId
	 */
	public boolean checkIfTestConfig(String idpId) {
		// A missing IdP config makes getIdpConfig return null, and the has call then throws
		// NullPointerException. The catch turns that into false, as it does for a malformed
		// config.
		try {
			if (!getIdpConfig(idpId).has("testConfig")) {
				return false;
			}
		} catch (Exception e) {
			LOGGER.debug("Error while checking if test config has been performed");
			return false;
		}
		return true;
	}

	/**
	 * Check if Quick Setup has been performed for the given IDP
	 * 
	 * @param idpId
	 */
	public boolean checkIfQuickSetupComplete(String idpId) {
		// Checks in order: no pageNumber means true; a pageNumber of "4" or "5", or a
		// finishQuickSetup entry, means true; both attributeMappingSubmitted and
		// roleMappingSubmitted present means true; otherwise false. A missing config or a
		// non-string pageNumber throws and is caught as false. For example, pageNumber "2" with
		// only attributeMappingSubmitted gives false.
		LOGGER.debug("checkIfQuickSetupComplete called for " + idpId);
		try {
			if (!getIdpConfig(idpId).has("pageNumber")) {
				return true;
			}
			if (StringUtils.equalsIgnoreCase((String) getIdpConfig(idpId).get("pageNumber"), "4")
					|| StringUtils.equalsIgnoreCase((String) getIdpConfig(idpId).get("pageNumber"), "5")
					|| getIdpConfig(idpId).has("finishQuickSetup")) {
				LOGGER.debug("Quick setup complete for " + idpId);
				return true;
			}
			if (getIdpConfig(idpId).has("attributeMappingSubmitted") && getIdpConfig(idpId).has("roleMappingSubmitted")) {
				LOGGER.debug("Quick setup not required, manual setup done for " + idpId);
				return true;
			}
			LOGGER.debug("Quick setup not complete for " + idpId + ". Page :"
					+ (String) getIdpConfig(idpId).get("pageNumber"));
			return false;
		} catch (Exception e) {
			LOGGER.debug("Error while checking if quick setup was completed");
			return false;
		}
	}

	/**
	 * Check if Quick Setup has completed for all the IDPs.
	 */
	public boolean checkIfAllQuickSetupsComplete() {
		// Stops at the first incomplete IdP. An empty IdP list returns true.
		boolean flag = true;
		for (String idp : getIdPList()) {
			if (!checkIfQuickSetupComplete(idp)) {
				flag = false;
				break;
			}
		}
		return flag;
	}

	/**
	 * Deletes the rule's JSON, then removes its name from the chosen application's map and
	 * rewrites that map, which keeps the two stores in step. "jira" in any case selects Jira;
	 * anything else selects JSD.
	 */
	public void deleteRedirectionRule(String ruleId, String application) {
		pluginSettings.remove(MoPluginConstants.REDIRECTION_RULE.getKey() + ruleId);
		Map<String, String> rulesMap = StringUtils.equalsIgnoreCase(application, "jira") ? getJiraRedirectionRulesMap() : getJSDRedirectionRulesMap();
		rulesMap.remove(ruleId);
		String redirectionRules = MoJSONUtils.convertMapToJSON(rulesMap);
		if (StringUtils.equalsIgnoreCase(application, "jira")) {
			setJiraRedirectionRulesMap(redirectionRules);
		} else {
			setJSDRedirectionRulesMap(redirectionRules);
		}
	}

	public void removeRedirectionRulesForIdp(String idpID) {
		// Both arrays are built before any deletion, so removals from the stored maps do not shift
		// the indices being walked.
		JSONArray jiraRedirectionRules = getRedirectionRules("jira");
		JSONArray jsdRedirectionRules = getRedirectionRules("jsd");
		deleteRulesForIdp(idpID, jiraRedirectionRules, "jira");
		deleteRulesForIdp(idpID, jsdRedirectionRules, "jsd");
	}

	/**
	 * Matches a rule by its "idp" field and deletes it by its "name" field. A JSONException is
	 * logged and stops processing of the remaining rules for that application.
	 */
	private void deleteRulesForIdp(String idpID, JSONArray redirectionRules, String application) {
		try {
			for (int i = 0; i < redirectionRules.length(); i++) {
				JSONObject redirectionRule = redirectionRules.getJSONObject(i);
				String idp = redirectionRule.optString("idp");
				if (StringUtils.equals(idp, idpID)) {
					String ruleKey = redirectionRule.optString("name");
					deleteRedirectionRule(ruleKey, application);
				}
			}
		} catch (JSONException e) {
			LOGGER.error("An Error Occurred while deleting redirection rule for IDP " + idpID, e);
		}

	}

	/**
	 * Compares hosts only, ignoring case, so scheme, port and path are not checked. The relay
	 * state passes if its host equals the platform base URL's host or, when savedRelayState is not
	 * blank, that URL's host. A null or malformed relay state, base URL or saved value throws
	 * MalformedURLException and gives false.
	 */
	public Boolean isRelayStateDomainValid(String savedRelayState, String relayState) {
		try {
			URL baseURL = new URL(getBaseUrl());
			URL relayStateUrl = new URL(relayState);
			if (StringUtils.equalsIgnoreCase(relayStateUrl.getHost(), baseURL.getHost())) {
				LOGGER.debug("Valid relay State found");
				return true;
			}
			if (StringUtils.isNotBlank(savedRelayState)) {
				URL savedRelayStateUrl = new URL(savedRelayState);
				if (StringUtils.equalsIgnoreCase(relayStateUrl.getHost(), savedRelayStateUrl.getHost())) {
					LOGGER.debug("Valid relay state found.");
					return true;
				}
			}
			LOGGER.debug("Invalid relay state found.");
		} catch (MalformedURLException e) {
			LOGGER.error("Error while validating relay state domain.", e);
		}
		return false;
	}
	
	/**
	 * Stores under the DONT_SHOW_SINGLE_IDP_POPUP key. The getter reads true when the key is
	 * absent but false for a stored "", because defaultString fills only null; the multiple-IdP
	 * pair works the same way.
	 */
	public void setShowSingleIDPRedirectionPopup(Boolean singleIDPRedirectionPopup) {
		pluginSettings.put(MoPluginConstants.DONT_SHOW_SINGLE_IDP_POPUP.getKey(),
				BooleanUtils.toString(singleIDPRedirectionPopup, "true", "false", "false"));
	}


    public Boolean getShowSingleIDPRedirectionPopup() {
        String s = StringUtils.defaultString((String) this.pluginSettings.get(MoPluginConstants.DONT_SHOW_SINGLE_IDP_POPUP.getKey()),
                "true");
        return BooleanUtils.toBoolean(s);
    }

    public void setShowMultipleIDPRedirectionPopup(Boolean value) {
        this.pluginSettings.put(MoPluginConstants.DONT_SHOW_MULTIPLE_IDP_POPUP.getKey(), BooleanUtils.toString(value, "true", "false", "false"));
    }

    public Boolean getShowMultipleIDPRedirectionPopup() {
        String s = StringUtils.defaultString((String) this.pluginSettings.get(MoPluginConstants.DONT_SHOW_MULTIPLE_IDP_POPUP.getKey()),
                "true");
        return BooleanUtils.toBoolean(s);
    }

    public void setFirstTimeFirstIDP(Boolean value) {
        this.pluginSettings.put(MoPluginConstants.FIRST_TIME_CONFIG_1ST_IDP.getKey(), BooleanUtils.toString(value, "true", "false", "false"));
    }

    /**
     * Both first-time flags read false when the key is absent.
     */
    public Boolean getFirstTimeFirstIDP() {
        String s = StringUtils.defaultString((String) this.pluginSettings.get(MoPluginConstants.FIRST_TIME_CONFIG_1ST_IDP.getKey()),
                "false");
        return BooleanUtils.toBoolean(s);
    }

    public void setFirstTimeSecondIDP(Boolean value) {
        this.pluginSettings.put(MoPluginConstants.FIRST_TIME_CONFIG_2ND_IDP.getKey(), BooleanUtils.toString(value, "true", "false", "false"));
    }

    public Boolean getFirstTimeSecondIDP() {
        String s = StringUtils.defaultString((String) this.pluginSettings.get(MoPluginConstants.FIRST_TIME_CONFIG_2ND_IDP.getKey()),
                "false");
        return BooleanUtils.toBoolean(s);
    }

    /**
     * defaultIfBlank turns an absent or blank value into "false" before parsing. The regex text
     * getters below read "" when unset.
     */
    public Boolean getGroupRegexPatternEnabled() {
        String s = (String) StringUtils.defaultIfBlank((CharSequence) this.pluginSettings.get(MoPluginConstants.GROUP_REGEX_PATTERN_ENABLED.getKey()), "false");
        return BooleanUtils.toBoolean(s);
    }

    public void setGroupRegexPatternEnabled(Boolean value) {
        this.pluginSettings.put(MoPluginConstants.GROUP_REGEX_PATTERN_ENABLED.getKey(), BooleanUtils.toString(value, "true", "false", "false"));
    }

    public String getRegexPatternForGroup() {
        return (String) StringUtils.defaultIfBlank((CharSequence) this.pluginSettings.get(MoPluginConstants.REGEX_PATTERN_FOR_GROUP.getKey()), "");
    }

    public void setRegexPatternForGroup(String regex) {
        this.pluginSettings.put(MoPluginConstants.REGEX_PATTERN_FOR_GROUP.getKey(), StringUtils.trimToEmpty(StringUtils.defaultIfBlank(regex, "")));
    }

    public String getRegexGroups() {
        return (String) StringUtils.defaultIfBlank((CharSequence) this.pluginSettings.get(MoPluginConstants.REGEX_GROUPS.getKey()), "");
    }

    public void setRegexGroups(String regexGroups) {
        this.pluginSettings.put(MoPluginConstants.REGEX_GROUPS.getKey(),
                StringUtils.trimToEmpty(StringUtils.defaultIfBlank(regexGroups, "")));
    }

    public String getTestRegex() {
        return (String) StringUtils.defaultIfBlank((CharSequence) this.pluginSettings.get(MoPluginConstants.TEST_REGEX.getKey()), "");
    }

    public void setTestRegex(String testRegex) {
        this.pluginSettings.put(MoPluginConstants.TEST_REGEX.getKey(), StringUtils.trimToEmpty(StringUtils.defaultIfBlank(testRegex, "")));
    }

    public String getOrganizationAttribute() {
        return (String) StringUtils.defaultIfBlank((CharSequence) this.pluginSettings.get(MoPluginConstants.ORGANIZATION_ATTRIBUTE.getKey()), "");
    }

    public void setOrganizationAttribute(String organizationAttribute) {
        this.pluginSettings.put(MoPluginConstants.ORGANIZATION_ATTRIBUTE.getKey(), StringUtils.trimToEmpty(StringUtils.defaultIfBlank(organizationAttribute, "")));
    }

    public void setKeepExistingOrganization(Boolean keepExistingOrganization) {
        this.pluginSettings.put(MoPluginConstants.KEEP_EXISTING_ORGANIZATION.getKey(), BooleanUtils.toString(keepExistingOrganization, "true", "false", "false"));
    }

    /**
     * Absent or blank means existing organizations are kept (true).
     */
    public Boolean getKeepExistingOrganization() {
        String s = (String) this.pluginSettings.get(MoPluginConstants.KEEP_EXISTING_ORGANIZATION.getKey());
        if (StringUtils.isBlank(s))
            return Boolean.valueOf(true);
        return BooleanUtils.toBoolean(s);
    }

    /**
     * Returned as Object. An absent key gives an unsaved empty list.
     */
    public Object getDefaultProjectsForOrganization() {
        if (this.pluginSettings.get(MoPluginConstants.DEFAULT_PROJECT_FOR_ORGANIZATION.getKey()) != null)
            return this.pluginSettings.get(MoPluginConstants.DEFAULT_PROJECT_FOR_ORGANIZATION.getKey());
        return new ArrayList<String>();
    }

    public void setDefaultProjectsForOrganization(List<String> defaultProjectsForOrganization) {
        this.pluginSettings.put(MoPluginConstants.DEFAULT_PROJECT_FOR_ORGANIZATION.getKey(), defaultProjectsForOrganization);
    }

    /**
     * An absent key gives a new empty list that is not tied to the store; save edits with
     * setNoSSOUrls. getNoSSOUserAgents behaves the same way.
     */
    public List<String> getNoSSOUrls() {
        List<String> noSSOUrls = (List<String>) this.pluginSettings.get(MoPluginConstants.NO_SSO_URLS.getKey());
        if (noSSOUrls == null)
            return new ArrayList<String>();
        return noSSOUrls;
    }

    public void setNoSSOUrls(List<String> noSSOUrls) {
        this.pluginSettings.put(MoPluginConstants.NO_SSO_URLS.getKey(), noSSOUrls);
    }

    public List<String> getNoSSOUserAgents() {
        List<String> noSSOUserAgents = (List<String>) this.pluginSettings.get(MoPluginConstants.NO_SSO_USERAGENTS.getKey());
        if (noSSOUserAgents == null)
            return new ArrayList<String>();
        return noSSOUserAgents;
    }

    public void setNoSSOUserAgents(List<String> noSSOUserAgents) {
        this.pluginSettings.put(MoPluginConstants.NO_SSO_USERAGENTS.getKey(), noSSOUserAgents);
    }

    public void setRemoteDirectorySync(Boolean remoteDirectorySync) {
        this.pluginSettings.put(MoPluginConstants.REMOTE_DIRECTORY_SYNC.getKey(), BooleanUtils.toString(remoteDirectorySync, "true", "false", "false"));
    }

    public Boolean getRemoteDirectorySync() {
        return Boolean.valueOf(BooleanUtils.toBooleanDefaultIfNull(
                BooleanUtils.toBoolean((String) this.pluginSettings.get(MoPluginConstants.REMOTE_DIRECTORY_SYNC.getKey())), false));
    }

    /**
     * A blank argument stores "10", without trimming, and the value stays text.
     */
    public void setAutoRedirectDelay(String value) {
        this.pluginSettings.put(MoPluginConstants.AUTO_REDIRECT_DELAY.getKey(),
                StringUtils.defaultIfBlank(value, "10"));
    }

    public String getAutoRedirectDelay() {
        return (String) StringUtils.defaultIfBlank(
                (CharSequence) this.pluginSettings.get(MoPluginConstants.AUTO_REDIRECT_DELAY.getKey()), "10");
    }

    public void setEnableAutoRedirect(Boolean enableAutoRedirect) {
        this.pluginSettings.put(MoPluginConstants.ENABLE_AUTO_REDIRECT.getKey(), BooleanUtils.toString(enableAutoRedirect, "true", "false", "false"));
    }

    /**
     * Absent or blank enables auto redirect.
     */
    public Boolean getEnableAutoRedirect() {
        String s = (String) this.pluginSettings.get(MoPluginConstants.ENABLE_AUTO_REDIRECT.getKey());
        if (StringUtils.isBlank(s))
            return Boolean.valueOf(true);
        return BooleanUtils.toBoolean(s);
    }

    public void setHideDefaultLogin(Boolean hideDefaultLogin) {
        this.pluginSettings.put(MoPluginConstants.HIDE_DEFAULT_LOGIN.getKey(), BooleanUtils.toString(hideDefaultLogin, "true", "false", "false"));
    }

    /**
     * defaultString fills only null, so an absent key and a stored "" both read false here, the
     * latter through toBoolean.
     */
    public Boolean getHideDefaultLogin() {
        String s = StringUtils.defaultString((String) this.pluginSettings.get(MoPluginConstants.HIDE_DEFAULT_LOGIN.getKey()),
                "false");
        return BooleanUtils.toBoolean(s);
    }

    public void setDisablePasswordAutoComplete(Boolean value) {
        this.pluginSettings.put(MoPluginConstants.DISABLE_PASSWORD_AUTO_COMPLETE.getKey(),
                BooleanUtils.toString(value, "true", "false", "false"));
    }

    public Boolean getDisablePasswordAutoComplete() {
        String value = StringUtils.defaultString(
                (String) this.pluginSettings.get(MoPluginConstants.DISABLE_PASSWORD_AUTO_COMPLETE.getKey()), "false");
        return BooleanUtils.toBoolean(value);
    }

    /**
     * toBooleanObject with a false default, so absent or unrecognised text leaves debug logs off.
     */
    public Boolean getEnableDebugLogs() {
        return Boolean.valueOf(BooleanUtils.toBooleanDefaultIfNull(
                BooleanUtils.toBooleanObject((String) this.pluginSettings.get(MoPluginConstants.ENABLE_DEBUG_LOGS.getKey())), false));
    }

    public void setEnableDebugLogs(Boolean enableLogs) {
        this.pluginSettings.put(MoPluginConstants.ENABLE_DEBUG_LOGS.getKey(), BooleanUtils.toString(enableLogs, "true", "false", "false"));
    }

    /**
     * A text default of "14", trimmed on save.
     */
    public String getConfiguredLifeForIdpCookie() {
        return (String) StringUtils.defaultIfBlank(
                (CharSequence) this.pluginSettings.get(MoPluginConstants.CONFIGURED_LIFE_FOR_IDPCOOKIE.getKey()), "14");
    }

    public void setConfiguredLifeForIdpCookie(String time) {
        this.pluginSettings.put(MoPluginConstants.CONFIGURED_LIFE_FOR_IDPCOOKIE.getKey(),
                StringUtils.trimToEmpty(StringUtils.defaultIfBlank(time, "14")));
    }

    public void setUserConsent(Boolean userConsent) {
        this.pluginSettings.put(MoPluginConstants.USER_CONSENT.getKey(), BooleanUtils.toString(userConsent, "true", "false", "false"));
    }

    public Boolean getUserConsent() {
        String s = StringUtils.defaultString((String) this.pluginSettings.get(MoPluginConstants.USER_CONSENT.getKey()),
                "false");
        return BooleanUtils.toBoolean(s);
    }

    /**
     * A missing key is checked first and gives FALSE; a stored value is parsed with toBoolean.
     */
    public Boolean getRestrictLocalAuthentication() {
        if (this.pluginSettings.get(MoPluginConstants.RESTRICT_LOCAL_AUTHENTICATION.getKey()) == null)
            return Boolean.FALSE;
        return Boolean.valueOf(
                BooleanUtils.toBooleanDefaultIfNull(BooleanUtils.toBoolean((String) this.pluginSettings.get(MoPluginConstants.RESTRICT_LOCAL_AUTHENTICATION.getKey())), Boolean.valueOf(true)));
    }

    public void setRestrictLocalAuthentication(Boolean restrictLocalAuthentication) {
        this.pluginSettings.put(MoPluginConstants.RESTRICT_LOCAL_AUTHENTICATION.getKey(),
                BooleanUtils.toString(restrictLocalAuthentication, "true", "false", "false"));
    }

    /**
     * Digits go through Integer.decode, so "010" reads as 8. Anything else, including the "null"
     * written for a null argument, gives 7.
     */
    public Integer getAuditLogRefreshCycle() {
        String refreshCycle = (String) this.pluginSettings.get(MoPluginConstants.AUDITLOG_REFRESH_CYCLE.getKey());
        if (NumberUtils.isDigits(refreshCycle)) {
            return Integer.valueOf(NumberUtils.createInteger(refreshCycle).intValue());
        }
        return Integer.valueOf(7);
    }

    public void setAuditLogRefreshCycle(Integer refreshCycle) {
        this.pluginSettings.put(MoPluginConstants.AUDITLOG_REFRESH_CYCLE.getKey(), String.valueOf(refreshCycle));
    }

    public void setEnableSuccessLogs(Boolean value) {
        this.pluginSettings.put(MoPluginConstants.ENABLE_SUCCESS_LOGS.getKey(), BooleanUtils.toString(value, "true", "false", "false"));
    }

    public Boolean getEnableSuccessLogs() {
        String value = StringUtils.defaultString((String) this.pluginSettings.get(MoPluginConstants.ENABLE_SUCCESS_LOGS.getKey()), "false");
        return Boolean.valueOf(BooleanUtils.toBoolean(value));
    }

    /**
     * Uses a literal key rather than a MoPluginConstants entry. The header name falls back to
     * "X-FORWARDED-FOR" on blank reads and writes.
     */
    public String getClientIpRequestHeader() {
        return (String) StringUtils.defaultIfBlank(
                (CharSequence) this.pluginSettings.get("lanvirio.saml.MOSSO_CLIENT_IP_REQUEST_HEADER"),
                "X-FORWARDED-FOR");
    }

    public void setClientIpRequestHeader(String clientIPRequestHeader) {
        this.pluginSettings.put("lanvirio.saml.MOSSO_CLIENT_IP_REQUEST_HEADER",
                StringUtils.trimToEmpty(StringUtils.defaultIfBlank(clientIPRequestHeader, "X-FORWARDED-FOR")));
    }

    /**
     * The same JSD login page as getJSDLoginPageUrl, without the destination parameter.
     */
    public String getJSDLoginPageUrlWithoutDestination() {
        return getSpBaseUrl().concat("/servicedesk/customer/user/login");
    }

    public void setHeaderUserCreation(Boolean headerUserCreation) {
        this.pluginSettings.put(MoPluginConstants.HEADER_USER_CREATION.getKey(), BooleanUtils.toString(headerUserCreation, "true", "false", "false"));
    }

    /**
     * Header-based user creation and updating default to off; defaultString fills only null.
     */
    public Boolean getHeaderUserCreation() {
        String s = StringUtils.defaultString((String) this.pluginSettings.get(MoPluginConstants.HEADER_USER_CREATION.getKey()),
                "false");
        return BooleanUtils.toBoolean(s);
    }

    public void setHeaderUserUpdating(Boolean headerUserUpdating) {
        this.pluginSettings.put(MoPluginConstants.HEADER_USER_UPDATING.getKey(), BooleanUtils.toString(headerUserUpdating, "true", "false", "false"));
    }

    public Boolean getHeaderUserUpdating() {
        String s = StringUtils.defaultString((String) this.pluginSettings.get(MoPluginConstants.HEADER_USER_UPDATING.getKey()),
                "false");
        return BooleanUtils.toBoolean(s);
    }

    /**
     * The header attribute names fall back to "mail", "fname", "lname" and "displayName" on blank
     * reads and writes.
     */
    public void setHeaderMailAttribute(String headerMailAttribute) {
        this.pluginSettings.put(MoPluginConstants.HEADER_MAIL_ATTRIBUTE.getKey(), StringUtils.trimToEmpty(StringUtils.defaultIfBlank(headerMailAttribute, "mail")));
    }

    public String getHeaderMailAttribute() {
        return (String) StringUtils.defaultIfBlank((CharSequence) this.pluginSettings.get(MoPluginConstants.HEADER_MAIL_ATTRIBUTE.getKey()), "mail");
    }

    public void setHeaderFirstNameAttribute(String headerFirstNameAttribute) {
        this.pluginSettings.put(MoPluginConstants.HEADER_FIRST_NAME_ATTRIBUTE.getKey(), StringUtils.trimToEmpty(StringUtils.defaultIfBlank(headerFirstNameAttribute, "fname")));
    }

    public String getHeaderFirstNameAttribute() {
        return (String) StringUtils.defaultIfBlank((CharSequence) this.pluginSettings.get(MoPluginConstants.HEADER_FIRST_NAME_ATTRIBUTE.getKey()), "fname");
    }

    public void setHeaderLastNameAttribute(String headerLastNameAttribute) {
        this.pluginSettings.put(MoPluginConstants.HEADER_LAST_NAME_ATTRIBUTE.getKey(), StringUtils.trimToEmpty(StringUtils.defaultIfBlank(headerLastNameAttribute, "lname")));
    }

    public String getHeaderLastNameAttribute() {
        return (String) StringUtils.defaultIfBlank((CharSequence) this.pluginSettings.get(MoPluginConstants.HEADER_LAST_NAME_ATTRIBUTE.getKey()), "lname");
    }

    @SuppressWarnings("unchecked")
    public List<String> getHeaderDefaultGroupsList() {
        // Unlike getDefaultGroups, an empty stored list also falls back to the computed
        // application-role groups, and those are not saved.
        LOGGER.debug("SAML Settings get DefaultGroups Called..");
        List<String> defaultGroups = (List<String>) this.pluginSettings.get(MoPluginConstants.HEADER_DEFAULT_GROUPS_LIST.getKey());
        if ((defaultGroups == null) || (defaultGroups.size() == 0)) {
            defaultGroups = getDefaultGroupsForInitialConfiguration();
        }
        return defaultGroups;
    }

    public void setHeaderDefaultGroups(List<String> headerDefaultGroupsList) {
        this.pluginSettings.put(MoPluginConstants.HEADER_DEFAULT_GROUPS_LIST.getKey(), headerDefaultGroupsList);
    }

    public String getHeaderFullNameAttribute() {
        return (String) StringUtils
                .defaultIfBlank((CharSequence) this.pluginSettings.get(MoPluginConstants.HEADER_FULL_NAME_ATTRIBUTE.getKey()), "displayName");
    }

    public void setHeaderFullNameAttribute(String headerFullNameAttribute) {
        this.pluginSettings.put(MoPluginConstants.HEADER_FULL_NAME_ATTRIBUTE.getKey(),
                StringUtils.trimToEmpty(StringUtils.defaultIfBlank(headerFullNameAttribute, "displayName")));
    }

    public Boolean getUseSeparateNameHeaderAttributes() {
        return Boolean.valueOf(BooleanUtils.toBooleanDefaultIfNull(BooleanUtils.toBoolean(
                (String) this.pluginSettings.get(MoPluginConstants.HEADER_USE_SEPARATE_NAME_ATTRIBUTE.getKey())), false));
    }

    public void setUseSeparateNameHeaderAttributes(Boolean useSeparateNameHeaderAttributes) {
        this.pluginSettings.put(MoPluginConstants.HEADER_USE_SEPARATE_NAME_ATTRIBUTE.getKey(),
                BooleanUtils.toString(useSeparateNameHeaderAttributes, "true", "false", "false"));
    }

    public Boolean getDisableLicenseExpiringWarning() {
        return Boolean.valueOf(BooleanUtils.toBooleanDefaultIfNull(BooleanUtils.toBoolean(
                (String) this.pluginSettings.get(MoPluginConstants.DISABLE_LICENSE_EXPIRING_WARNING.getKey())), false));
    }

    /**
     * booleanValue() unboxes the argument, so null throws NullPointerException instead of being
     * stored as "false" like most setters here. The two warning setters below share this
     * behaviour.
     */
    public void setDisableLicenseExpiringWarning(Boolean disableLicenseExpiringWarning) {
        this.pluginSettings.put(MoPluginConstants.DISABLE_LICENSE_EXPIRING_WARNING.getKey(), BooleanUtils.toString(disableLicenseExpiringWarning.booleanValue(), "true", "false"));
    }

    public Boolean getDisableLicenseExpiredWarning() {
        return Boolean.valueOf(BooleanUtils.toBooleanDefaultIfNull(BooleanUtils.toBoolean(
                (String) this.pluginSettings.get(MoPluginConstants.DISABLE_LICENSE_EXPIRED_WARNING.getKey())), false));
    }

    public void setDisableLicenseExpiredWarning(Boolean disableLicenseExpiredWarning) {
        this.pluginSettings.put(MoPluginConstants.DISABLE_LICENSE_EXPIRED_WARNING.getKey(), BooleanUtils.toString(disableLicenseExpiredWarning.booleanValue(), "true", "false"));
    }

    public Boolean getDisableServerLicenseExpiryWarning() {
        return Boolean.valueOf(BooleanUtils.toBooleanDefaultIfNull(BooleanUtils.toBoolean(
                (String) this.pluginSettings.get(MoPluginConstants.DISABLE_SERVER_LICENSE_EXPIRED_WARNING.getKey())), false));
    }

    public void setDisableServerLicenseExpiryWarning(Boolean disableServerLicenseExpiryWarning) {
        this.pluginSettings.put(MoPluginConstants.DISABLE_SERVER_LICENSE_EXPIRED_WARNING.getKey(), BooleanUtils.toString(disableServerLicenseExpiryWarning
                .booleanValue(), "true", "false"));
    }

    /**
     * Returns a primitive; an absent key reads false.
     */
    public boolean getHideRedirectionForm() {
        return BooleanUtils.toBooleanDefaultIfNull(
                BooleanUtils.toBoolean((String) this.pluginSettings.get(MoPluginConstants.HIDE_REDIRECTION_FORM.getKey())), false);
    }

    public void setHideRedirectionForm(boolean hide) {
        this.pluginSettings.put(MoPluginConstants.HIDE_REDIRECTION_FORM.getKey(), BooleanUtils.toString(hide, "true", "false"));
    }

    /**
     * Absent or blank means group names are not lowercased.
     */
    public Boolean getlowercaseGroupName() {
        String s = (String) this.pluginSettings.get(MoPluginConstants.LOWER_CASE_GROUP_NAME.getKey());
        if (StringUtils.isBlank(s))
            return Boolean.valueOf(false);
        return BooleanUtils.toBoolean(s);
    }

    public void setlowercaseGroupName(Boolean value) {
        this.pluginSettings.put(MoPluginConstants.LOWER_CASE_GROUP_NAME.getKey(), BooleanUtils.toString(value, "true", "false", "false"));
    }

}
