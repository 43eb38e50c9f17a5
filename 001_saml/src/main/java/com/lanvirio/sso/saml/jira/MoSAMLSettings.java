package com.lanvirio.sso.saml.jira;

import com.atlassian.jira.user.util.UserManager;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.lanvirio.sso.saml.utils.MoSAMLUtils;

import java.io.IOException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

// Stores and reads the SAML settings of the plugin in the global plugin settings.
public class MoSAMLSettings {

    /**
     * Generated once per class load from SecureRandom, so it changes whenever the class is loaded
     * again. It is never written to plugin settings.
     */
    public static final String CUSTOMER_TOKEN_KEY = generateRandomAlphaNumericKey(16);

    private static final String PUBLIC_CERT_PATH = "/certificates/com/lanvirio/sso/saml/jira/sp-certificate.crt";
    private static final String PRIVATE_CERT_PATH = "/certificates/com/lanvirio/sso/saml/jira/sp-key.key";
    private static final String NEW_PUBLIC_CERT_PATH = "/certificates/com/lanvirio/sso/saml/jira/new-sp-certificate.crt";
    private static final String NEW_PRIVATE_CERT_PATH = "/certificates/com/lanvirio/sso/saml/jira/new-sp-key.key";
    public static String PUBLIC_CERTIFICATE = NEW_PUBLIC_CERT_PATH;
    public static String PRIVATE_CERTIFICATE = NEW_PRIVATE_CERT_PATH;

    private static final String LOGIN_TEMPLATE_PATH = "/templates/ui_templates/login_template_software.vm";

    private static final String LOGIN_TEMPLATE_FOR_SERVICEDESK_PATH = "/templates/ui_templates/login_template_servicedesk.vm";


    private static final String LOGOUT_TEMPLATE_SERVICEDESK_PATH = "/templates/ui_templates/logout_template_servicedesk.vm";

    private static final String ERROR_TEMPLATE_PATH = "/templates/ui_templates/error_template.vm";

    private static final String LOGOUT_TEMPLATE_JIRA_SOFTWARE_PATH = "/templates/ui_templates/logout_template_software.vm";
    public static String LOGIN_TEMPLATE = "";

    public static String ERROR_MSG_TEMPLATE = "";
    public static String LOGIN_TEMPLATE_FOR_SERVICEDESK = "";

    public static String LOGOUT_TEMPLATE_JIRA_SOFTWARE = "";
    public static String LOGOUT_TEMPLATE_JSD = "";

    private static final String POST_SAML_REQUEST_PATH = "/templates/saml/samlpostrequest.vm";

    private static final String POST_SAML_RESPONSE_PATH = "/templates/saml/samlpostresponse.vm";

    public static String POST_SAML_REQUEST = "";
    public static String POST_SAML_RESPONSE = "";

    private static Log LOGGER = LogFactory.getLog(MoSAMLSettings.class);

    private PluginSettingsFactory pluginSettingsFactory;

    private PluginSettings pluginSettings;
    private PluginLicenseManager pluginLicenseManager;
    private UserManager userManager;
    private PluginAccessor pluginAccessor;
    private MoOfflineLicenseSettings offlineLicenseSettings;

    static {
        // All reads share one try block. An IOException stops the remaining reads, and those
        // fields keep their earlier values.
        try {

            // Replaces the initial path value with the serialized contents of the bundled
            // certificate. This value is what getOldDefaultPublicSPCertificate returns.
            PUBLIC_CERTIFICATE = IOUtils.toString(
                    MoSAMLSettings.class.getResourceAsStream(PUBLIC_CERT_PATH), "UTF-8");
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
            // Only logged, so the class still loads.
            LOGGER.error("An I/O error occurred while initializing the SAML Settings.", e);
        }
    }

    public MoSAMLSettings(PluginSettingsFactory pluginSettingsFactory, PluginLicenseManager pluginLicenseManager, UserManager userManager,
                          PluginAccessor pluginAccessor, MoOfflineLicenseSettings offlineLicenseSettings) {
        this.pluginSettingsFactory = pluginSettingsFactory;
        // Every getter and setter reads and writes this single global settings object.
        this.pluginSettings = pluginSettingsFactory.createGlobalSettings();
        this.pluginLicenseManager = pluginLicenseManager;
        this.userManager = userManager;
        this.pluginAccessor = pluginAccessor;
        this.offlineLicenseSettings = offlineLicenseSettings;
    }

    /**
     * The argument counts characters, not bytes. With start and end 0 and both flags set, the
     * result uses only ASCII letters and digits, so 16 gives a 16-character string.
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
     * A blank stored value falls back to getBaseUrl at read time.
     */
    public String getSpBaseUrl() {
        return StringUtils.defaultIfBlank((String) pluginSettings.get(MoPluginConstants.SP_BASE_URL.getKey()),
                getBaseUrl());
    }

    /**
     * A blank argument stores the base URL as it is at save time. That stored value does not
     * follow later base URL changes.
     */
    public void setSpBaseUrl(String spBaseUrl) {
        pluginSettings.put(MoPluginConstants.SP_BASE_URL.getKey(), StringUtils.trimToEmpty(
                StringUtils.defaultIfBlank(spBaseUrl, getBaseUrl())));
    }

    public String getSpEntityId() {
        return StringUtils.defaultIfBlank((String) pluginSettings.get(MoPluginConstants.SP_ENTITY_ID.getKey()),
                getBaseUrl());
    }

    public void setSpEntityId(String spEntityId) {
        pluginSettings.put(MoPluginConstants.SP_ENTITY_ID.getKey(), StringUtils.trimToEmpty(
                StringUtils.defaultIfBlank(spEntityId, getBaseUrl())));
    }

    /**
     * An unset value means signing is on. Values other than those BooleanUtils accepts as true,
     * such as "true", "yes" or "on", read as false.
     */
    public Boolean getSigning() {
        String signing = (String) pluginSettings.get(MoPluginConstants.SIGNING.getKey());
        if (StringUtils.isBlank(signing)) {
            return Boolean.TRUE;
        }
        return BooleanUtils.toBoolean(signing);
    }

    /**
     * A null argument is stored as "false", which reads differently from an unset key.
     */
    public void setSigning(Boolean signing) {
        pluginSettings.put(MoPluginConstants.SIGNING.getKey(), BooleanUtils.toString(signing
                , "true", "false", "false"));
    }

    /**
     * An unset value means encryption is off.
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
     * Stored in serialized form and trimmed.
     */
    public void setX509Certificate(String x509Certificate) {
        pluginSettings.put(MoPluginConstants.X509_CERTIFICATE.getKey(),
                StringUtils.trimToEmpty(MoSAMLUtils.serializePublicCertificate(x509Certificate)));
    }

    public List<String> getAllX509Certificates() {
        // An unchecked cast of whatever is stored under this key.
        final List<String> certificates = (List<String>) pluginSettings.get(MoPluginConstants.ALL_X509_CERTIFICATES.getKey());
        if (certificates == null) {
            // This empty list is not stored, so adding to it does not persist anything.
            return new ArrayList<String>();
        }

        return certificates;
    }

    /**
     * Rewrites the caller's list in place, so afterwards it holds the serialized, trimmed forms.
     * The list must be non-null and support set.
     */
    public void setAllX509Certificates(List<String> x509certificates) {
        for (String certificate : x509certificates) {
            // indexOf finds the first equal entry, so duplicate certificates are each replaced
            // through their first match.
            x509certificates.set(x509certificates.indexOf(certificate),
                    StringUtils.trimToEmpty(MoSAMLUtils.serializePublicCertificate(certificate)));
        }
        pluginSettings.put(MoPluginConstants.ALL_X509_CERTIFICATES.getKey(), x509certificates);
    }

    /**
     * Defaults to "HttpRedirect" when unset or blank. The setter stores the same default for a
     * blank argument.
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

    public String getUsernameAttribute() {
        return StringUtils.defaultIfBlank((String) pluginSettings.get(MoPluginConstants.USERNAME_ATTRIBUTE.getKey()),
                "NameID");
    }

    public void setUsernameAttribute(String usernameAttribute) {
        pluginSettings.put(MoPluginConstants.USERNAME_ATTRIBUTE.getKey(),
                StringUtils.trimToEmpty(StringUtils.defaultIfBlank(usernameAttribute, "NameID")));
    }

    /**
     * A blank stored value reads as the SAML 1.1 unspecified NameID format.
     */
    public String getNameIdFormat() {
        return StringUtils.defaultIfBlank((String) pluginSettings.get(MoPluginConstants.NAME_ID_FORMAT.getKey()),
                "urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified");
    }

    public void setNameIdFormat(String nameIdFormat) {
        pluginSettings.put(MoPluginConstants.NAME_ID_FORMAT.getKey(), StringUtils.trimToEmpty(
                StringUtils.defaultIfBlank(nameIdFormat, "urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified")));
    }

    public String getAuthnContextClass() {
        return StringUtils.defaultIfBlank((String) pluginSettings.get(MoPluginConstants.AUTHN_CONTEXT_CLASS.getKey()),
                "None");
    }

    public void setAuthnContextClass(String authnContextClass) {
        pluginSettings.put(MoPluginConstants.AUTHN_CONTEXT_CLASS.getKey(), StringUtils.trimToEmpty(
                StringUtils.defaultIfBlank(authnContextClass, "None")));
    }


    /**
     * Never returns null; a missing or blank value reads as "".
     */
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
     * toBoolean returns a primitive, so the fallback never applies. Unset or unrecognized values
     * read as false.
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

    /**
     * Writes under the first-name key despite the parameter name.
     */
    public void setFirstNameAttribute(String fullNameAttribute) {
        pluginSettings.put(MoPluginConstants.FIRST_NAME_ATTRIBUTE.getKey(),
                StringUtils.trimToEmpty(StringUtils.defaultIfBlank(fullNameAttribute, "")));
    }


    /**
     * An unset or blank value falls back to the new bundled certificate, re-read from the jar on
     * each call.
     */
    public String getPublicSPCertificate() {

        return StringUtils.defaultIfBlank((String) pluginSettings.get(MoPluginConstants.PUBLIC_SP_CERTIFICATE.getKey()),
                getNewPublicSPCertificate());

    }

    /**
     * A blank argument stores the new bundled certificate. If that read fails, trimToEmpty stores
     * "".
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
     * Reads the bundled resource on every call and returns it without serialization, unlike the
     * static certificate fields. Returns null if the read fails.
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
     * Falls back to the old default certificate loaded when the class was initialized.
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

    public void setOldConfiguredPrivateSPCertificate(String publicSPCertificate) {
        pluginSettings.put(MoPluginConstants.OLD_CONFIGURED_PRIVATE_SP_CERTIFICATE.getKey(),
                StringUtils.trimToEmpty(StringUtils.defaultIfBlank(publicSPCertificate, PRIVATE_CERTIFICATE)));
    }

    public String getOldDefaultPublicSPCertificate() {

        return PUBLIC_CERTIFICATE;
    }

    public String getOldDefaultPrivateSPCertificate() {

            return PRIVATE_CERTIFICATE;
    }

    /**
     * Stores a count of whole days between now and validTo, not a date. The sign is dropped, so 10
     * days ahead and 10 days ago both store "10". Division truncates before abs, so 10.9 days
     * stores "10".
     */
    public void setSPCertExpireOn(String validTo)
    {
        try {
            Date from = new Date();

            // validTo must match this pattern in the JVM default locale. Otherwise the parse
            // throws, the error is only logged, and the previously stored value stays.
            SimpleDateFormat myformat = new SimpleDateFormat("E MMM dd HH:mm:ss Z yyyy");

            // Round-trips the current time through Date.toString so that both dates are parsed the
            // same way. This drops the milliseconds.
            from = myformat.parse(from.toString());
            Date to = myformat.parse(validTo);

            // 1000*60*60*24 = 86,400,000 milliseconds per day, which still fits in an int.
            long difference = Math.abs((from.getTime()-to.getTime())/(1000*60*60*24));

            pluginSettings.put(MoPluginConstants.SP_CERTIFICATE_EXPIRE_ON.getKey(), String.valueOf(difference));

        }catch (Exception e){
            LOGGER.error("An error occurred while setting certificate expiry date");
        }

    }
    public Long getSPCertExpireOn() {
        String expireOn = (String) pluginSettings.get(MoPluginConstants.SP_CERTIFICATE_EXPIRE_ON.getKey());
        // An unset key gives null. A stored value that is not numeric throws
        // NumberFormatException.
        return NumberUtils.createLong(expireOn);
    }

    public void setNotifyMultipleAdmins(Boolean notifyMultipleAdmins)
    {
        pluginSettings.put(MoPluginConstants.NOTIFY_MULTIPLE_ADMINS.getKey(), BooleanUtils.toString(notifyMultipleAdmins
                , "true", "false", "false"));

    }
    /**
     * toBooleanObject gives null for unrecognized text, so anything other than a recognized
     * boolean word reads as false.
     */
    public Boolean getNotifyMultipleAdmins() {
        return BooleanUtils.toBooleanDefaultIfNull(BooleanUtils.toBooleanObject((String) pluginSettings.get
                (MoPluginConstants.NOTIFY_MULTIPLE_ADMINS.getKey())),false);
    }

    /**
     * Never returns null; a missing or blank value reads as "".
     */
    public String getRecipientsList() {
        return StringUtils.defaultIfBlank((String) pluginSettings.get(MoPluginConstants.RECIPIENT_LIST.getKey()),"");
    }

}
