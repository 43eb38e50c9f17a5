/*
 * Runs the first-time setup page for a SAML identity provider in Confluence. Each form post
 * reaches this one action, which picks a path from the submitted flags and saves through static
 * MoPluginHandler calls. Metadata import either reads an uploaded file or fetches a URL. Manual
 * entry is checked by doValidate before it is saved, and attribute mapping stores the username and
 * email attributes. After most paths, initializeSAMLConfig reloads the stored config for idpID
 * into the form fields, so the page shows saved values rather than the posted ones. Messages
 * collect in the action's error and message collections and reach the page HTML-encoded.
 */
package com.lanvirio.sso.saml.confluence.action;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.core.filters.ServletContextThreadLocal;
import com.atlassian.crowd.util.I18nHelper;
import com.atlassian.plugin.PluginException;
import com.atlassian.xwork.FileUploadUtils;
import com.atlassian.xwork.SimpleXsrfTokenGenerator;
import com.atlassian.xwork.XsrfTokenGenerator;
import com.lanvirio.sso.saml.MoPluginException;
import com.lanvirio.sso.saml.confluence.MoPluginHandler;
import com.lanvirio.sso.saml.confluence.MoSAMLSettings;
import com.lanvirio.sso.saml.confluence.MoSAMLUserManager;
import com.lanvirio.sso.saml.confluence.servlet.DownloadIdpGuidesServlet;
import com.lanvirio.sso.saml.dto.MoIDPConfig;
import com.lanvirio.sso.saml.dto.MoIDPMetadata;
import com.lanvirio.sso.saml.utils.MoSAMLUtils;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.struts2.interceptor.parameter.StrutsParameter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class MoConfigureIdpFirstTime extends ConfluenceActionSupport {
  /**
   * Filled by getIdpGuides on each call; nothing else in this class reads it.
   */
  private ArrayList idpGuides;

  private static final Logger LOGGER = LoggerFactory.getLogger(MoConfigureIdpFirstTime.class);

  private String idpName;
  private String idpEntityId;
  private String ssoUrl;
  private String sloUrl;
  private String sloResponseLocationUrl;
  private String x509Certificate;
  /**
   * Multi-value certificate input. doValidate replaces it in place with a copy that lacks empty
   * strings, so after validation its length is the count of non-empty entries.
   */
  private String[] x509AllCertificates;
  private List<String> certificates;
  private String inputUrl;
  private String idpID;
  private String acsUrl;
  private String selectAction;
  private Boolean importFromMetadataDiv;
  private Boolean manualConfiguration;
  /**
   * doValidate and execute each declare a local variable named error, which shadows this field.
   */
  private Boolean error = Boolean.FALSE;
  private Boolean success = Boolean.FALSE;
  private Boolean attributeMapping = Boolean.FALSE;
  private Boolean isFileSelected = Boolean.FALSE;
  private String usernameAttribute;
  private String emailAttribute;
  private com.atlassian.crowd.util.I18nHelper i18nHelper;
  private Map<String, String> certificateInfo;
  private Boolean certificatesSubmitted;
  private Boolean submitted;
  private String spBaseUrl;
  private String spEntityId;
  private Boolean signing;
  private Boolean encryption;
  private MoIDPConfig idpConfig;
  private Boolean addIdpSubmitted;
  private Boolean metadataImported;
  private Boolean fileSubmitted;
  private Boolean urlSubmitted;
  private Boolean signedRequest;
  private String metadataOption;
  private List<String> idpList;
  /**
   * Filled by execute with a fresh token for the current request, then exposed to the page through
   * getAtl_token.
   */
  private String atl_token;
  private MoSAMLSettings settings;
  private MoSAMLUserManager moSAMLUserManager;
  private MoPluginHandler moPluginHandler;
  private Collection<String> successMessages;
  private Collection<String> errorMessages;

  /**
   * Spring supplies the three collaborators. settings serves the license check, the IdP list and
   * the default attributes. The saves and loads in this class call MoPluginHandler statically, so
   * the injected handler is only returned by getMoPluginHandler.
   */
  @Autowired
  public MoConfigureIdpFirstTime(MoSAMLSettings settings,
                                 MoSAMLUserManager samlUserManager,
                                 MoPluginHandler moPluginHandler) {
    this.settings = settings;
    this.moSAMLUserManager = samlUserManager;
    this.moPluginHandler = moPluginHandler;
  }

  /**
   * Checks only the parts of the form that the submitted flags name. It returns true when any
   * check failed and adds one action error per failure. URL checks are syntactic: new URL parses
   * the string without connecting, so a well-formed but unreachable address passes. When a check
   * fails, the form fields are reloaded from stored config before returning.
   */
  public Boolean doValidate() {
    Boolean error = false;
    LOGGER.info("MoAddIDPConfigurationAction : doValidate called");
    if (BooleanUtils.toBoolean(urlSubmitted)) {
      LOGGER.info("Validating Metadata URL");
      try {
        URL idpUrl = new URL(inputUrl);
      } catch (MalformedURLException e) {
        LOGGER.error(e.getMessage());
        addActionError(getText("samlsso.error.url.invalid"));
        error = true;
      }
    }
    // An uploaded file gets no check here; its problems surface in handleUploadMetadata.
    if (BooleanUtils.toBoolean(fileSubmitted)) {
      LOGGER.info("Validating uploaded Metadata File.");
    }
    if (BooleanUtils.toBoolean(addIdpSubmitted)) {
      LOGGER.info("Validating IdP Configuration");
      if (StringUtils.isBlank(idpID)) {
        addActionError(getText("samlsso.error.config.idpid.empty"));
        error = true;
      }
      if (StringUtils.isBlank(idpName)) {
        addActionError(getText("samlsso.error.config.idpname.empty"));
        error = true;
      }

      if (StringUtils.isBlank(ssoUrl)) {
        addActionError(getText("samlsso.error.config.ssourl.empty"));
        error = true;
      } else {
        try {
          URL idpUrl = new URL(ssoUrl);
        } catch (MalformedURLException e) {
          LOGGER.error(e.getMessage());
          addActionError(getText("samlsso.error.config.ssourl.malformed"));
          error = true;
        }
      }

      // Single logout is optional, so only a non-blank value is checked. Its message is fixed text
      // rather than a localised key.
      if (StringUtils.isNotBlank(sloUrl)) {
        try {
          URL idpUrl = new URL(sloUrl);
        } catch (MalformedURLException e) {
          LOGGER.error(e.getMessage());
          addActionError("Invalid Single Logout URL.");
          error = true;
        }
      }

      if (StringUtils.isBlank(idpEntityId)) {
        addActionError(getText("samlsso.error.config.idpentityid.empty"));
        error = true;
      }

      // Removes only exact empty strings, not blank or null entries. Example: ["", "A", " "]
      // becomes ["A", " "], length 2, so the loop below runs and skips " " because it is blank.
      if(x509AllCertificates != null) {
        certificates = new ArrayList<>(Arrays.asList(x509AllCertificates));
        certificates.removeAll(Arrays.asList(new String[]{""}));
        x509AllCertificates = certificates.toArray(new String[0]);
      }

      if (x509AllCertificates != null && x509AllCertificates.length > 0) {
        // A single remaining entry is held to the same rules as x509Certificate: blank means
        // missing, otherwise it must parse as a public certificate.
        if (x509AllCertificates.length == 1){
          if (StringUtils.isBlank(x509AllCertificates[0])) {
            addActionError(getText("samlsso.error.config.certificate.empty"));
            error = true;
          } else if (!MoSAMLUtils.isValidPublicCertificate(x509AllCertificates[0])) {
            addActionError(getText("samlsso.error.config.certificate.invalid"));
            error = true;
          }
        } else {
          for (String certificate : x509AllCertificates) {
            if (!MoSAMLUtils.isValidPublicCertificate(certificate) && !StringUtils.isBlank(certificate)) {
              // The reported number is the first position of an equal string plus one, so for
              // ["A", "bad", "bad"] both failures report 2.
              addActionError("Invalid Signing Certificate " + (Arrays.asList(x509AllCertificates).indexOf(certificate) + 1));
              error = true;
            }
          }
        }
      } else {
        // Reached when the array was absent or held only empty strings; the single certificate
        // field then decides.
        if (StringUtils.isBlank(x509Certificate)) {
          addActionError(getText("samlsso.error.config.certificate.empty"));
          error = true;
        } else if (!MoSAMLUtils.isValidPublicCertificate(x509Certificate)) {
          addActionError(getText("samlsso.error.config.certificate.invalid"));
          error = true;
        }
      }
    }
    if (BooleanUtils.toBoolean(error)) {
      // This replaces what the user typed with the stored values for idpID, or clears the form
      // when nothing is stored.
      initializeSAMLConfig();
    }
    return error;
  }

  /**
   * Handles every post and render of the page. At most one of addIdpSubmitted, metadataImported
   * and attributeMapping is acted on, checked in that order. A request with none of them just
   * loads the form. Plugin-layer failures become action errors with the "input" result; other
   * exceptions get a fixed message.
   */
  public String execute() throws Exception {
      try {
        LOGGER.info("Add IDP Configuration Action doExecute called ");
        XsrfTokenGenerator tokenGenerator = new SimpleXsrfTokenGenerator();
        // A new token is produced on every call, before the license check, so even the "invalid"
        // result has one.
        atl_token = tokenGenerator.generateToken(getCurrentRequest());

        if (!settings.isLicenseValid()) {
          LOGGER.error("No valid license found");
          return "invalid";
        }

        final HttpServletRequest request = getCurrentRequest();
        final HttpServletResponse response = ServletContextThreadLocal.getResponse();

        // idpID comes from the bound field, then the raw idpid parameter, then a new random UUID.
        // Only in that last case, and only when settings still hold an SSO service URL, are those
        // settings handed to replaceOldSettingsWithNew under the new id with the name "IDP".
        if (StringUtils.isBlank(idpID)) {
          if (StringUtils.isNotBlank(request.getParameter("idpid"))) {
            idpID = request.getParameter("idpid");
          } else {
            idpID = UUID.randomUUID().toString();
            // Case : When idpId not found and existing idp settings found
            if (StringUtils.isNotBlank(settings.getSsoServiceUrl())) { // Existing Idp Found
              LOGGER.debug("Storing old IDP config values and initializing idp: " + idpID);
              idpName = "IDP";
              MoPluginHandler.replaceOldSettingsWithNew(idpID, idpName);
            }
          }
        }
        if (BooleanUtils.toBoolean(addIdpSubmitted)) {
          LOGGER.info("IdP configuration submitted");
          // Collects the certificates to save. When the array is posted, it replaces the single
          // field's value in this list rather than adding to it. Example: x509Certificate "" and
          // array ["", "A", "B"] give the list [A, B], and x509Certificate becomes A.
          List<String> x509allcertificates = new ArrayList<>();
          if (x509Certificate != null) {
            x509allcertificates.add(x509Certificate);
          }
          if (x509AllCertificates != null) {
            x509allcertificates = new ArrayList<>(Arrays.asList(x509AllCertificates));
            x509allcertificates.removeAll(Arrays.asList(null, ""));
            if (StringUtils.isBlank(x509Certificate) && !x509allcertificates.isEmpty()) {
              x509Certificate = x509allcertificates.get(0);
            }
          }
          // On failure the block below is skipped and control reaches the end of the method, which
          // still returns "success". The page then shows again with the action errors.
          Boolean error = doValidate();
          if (!error) {
            MoPluginHandler.saveIdPConfiguration(idpID, idpName, idpEntityId, "", ssoUrl, "", sloUrl, sloResponseLocationUrl, x509allcertificates, x509Certificate, signedRequest, "", "", "", Boolean.TRUE);
            // With more than one IdP stored, the browser is redirected to the IdP list and no
            // message is added here. With one, the page is shown again with a success message and
            // the saved values.
            if(settings.getIdPList().size() > 1) {
              LOGGER.debug("IDP List size is greater than 1");
              response.sendRedirect("listidp.action?status=success");
              return "success";
            }
            LOGGER.debug("IDP List size is less than 1");
            addActionMessage(getText("samlsso.success.config"), "success",true,null);
            initializeSAMLConfig();
            return "success";
          }
        } else if (BooleanUtils.toBoolean(metadataImported)) {
          LOGGER.debug("Metadata Imported Submitted");
          // The metadata option is saved before either import is tried, so it stays stored even
          // when the import fails. If neither fileSubmitted nor urlSubmitted is set, only the
          // option is saved.
          MoPluginHandler.saveMetadataOption(idpID,metadataOption);
          if (BooleanUtils.toBoolean(fileSubmitted)) {
            LOGGER.info("Uploading Metadata File");
            handleUploadMetadata();
          } else if(BooleanUtils.toBoolean(urlSubmitted)) {
            LOGGER.info("Fetching Metadata from URL");
            handleFetchMetadata();
          }
          // Upload errors are recorded as action errors rather than thrown, hence the
          // hasActionErrors check. A fetch failure throws and never reaches this line.
          if(settings.getIdPList().size() > 1 && !hasActionErrors()) {
            response.sendRedirect("listidp.action?status=success");
            return "success";
          }
          initializeSAMLConfig();
          return "success";
        } else if (BooleanUtils.toBoolean(attributeMapping)) {
          // Only the username and email attributes come from the form; every other argument is a
          // fixed empty, false or empty-map value.
          MoPluginHandler.saveAttributeMapping(idpID,usernameAttribute, emailAttribute, "",
                  Boolean.FALSE, "", "", Boolean.FALSE, "", "", "",
                  Boolean.FALSE, "", new HashMap<>(), Boolean.TRUE, new HashMap<>());
          attributeMapping = Boolean.TRUE;
          initializeSAMLConfig();
          return "success";
        }
        initializeSAMLConfig();
        return "success";
      } catch (MoPluginException e) {
        LOGGER.error("An error occurred while adding idp configuration", e);
        addActionError(e.getMessage());
        return "input";
      } catch (PluginException e) {
        LOGGER.error("An plugin exception occurred while adding new IDP configuration", e);
        addActionError(e.getMessage());
        return "input";
      } catch (Exception e) {
        LOGGER.error("An error occurred while initializing  ", e);
        addActionError("An error occurred while saving your details. Please check logs for more info.");
        return "input";
      }
  }

  /**
   * Copies the stored config for idpID into the form fields. Text fields that are null or blank in
   * storage become "". certificates and the two attribute fields are copied as they are and can be
   * null.
   */
  private void initializeSAMLConfig() {
    MoIDPConfig idpConfig = MoPluginHandler.constructIdpConfigObject(idpID);
    if (idpConfig == null) {
      initializeNewForm();
      return;
    }
    idpName = StringUtils.defaultIfBlank(idpConfig.getIdpName(), "");
    idpEntityId = StringUtils.defaultIfBlank(idpConfig.getIdpEntityId(), "");
    ssoUrl = StringUtils.defaultIfBlank(idpConfig.getSsoUrl(), "");
    sloUrl = StringUtils.defaultIfBlank(idpConfig.getSloUrl(), "");
    certificates = idpConfig.getCertificates();
    x509Certificate = StringUtils.defaultIfBlank(idpConfig.getX509Certificate(), "");
    emailAttribute = idpConfig.getEmailAttr();
    usernameAttribute = idpConfig.getUsernameAttr();
  }

  /**
   * Used when nothing is stored for idpID. certificates is left as it was, and the attribute
   * fields take the global defaults from settings rather than blanks.
   */
  private void initializeNewForm() {
    LOGGER.debug("Initialize new form called");
    idpName = "";
    idpEntityId = "";
    ssoUrl = "";
    sloUrl = "";
    x509Certificate = "";
    usernameAttribute = settings.getUsernameAttribute();
    emailAttribute = settings.getEmailAttribute();
  }

  /**
   * Fetches metadata from inputUrl through MoPluginHandler and adds the success message only when
   * that call returns.
   */
  private void handleFetchMetadata() {
    LOGGER.debug("handleFetchMetadata called");
    try {
      if (StringUtils.isBlank(inputUrl)) {
        LOGGER.error("Input Metadata URL is empty");
        addActionError(getText("samlsso.error.url.invalid"));
      }

      MoPluginHandler.fetchMetadata(idpID, idpName, inputUrl, inputUrl, "");
      addActionMessage(getText("samlsso.success.config"), "success",true,null);
      return;
    } catch (MoPluginException e) {
      LOGGER.error(e.getMessage(),e);
      // Both branches rethrow with code METADATA_PARSE; only the message differs. A parse failure
      // reports invalid metadata, and any other code reports that the URL could not be reached.
      if (e.getErrorCode() == MoPluginException.PluginErrorCode.METADATA_PARSE) {
        throw new MoPluginException(MoPluginException.PluginErrorCode.METADATA_PARSE,
                getText("samlsso.error.invalid.metadata"),e);
      } else {
        throw new MoPluginException(MoPluginException.PluginErrorCode.METADATA_PARSE,
                getText("samlsso.error.url.connect"),e);
      }
    }
  }

  /**
   * Reads the single file from the multipart request and imports it. Every failure is turned into
   * an action error and not rethrown, so execute carries on after this call.
   */
  private void handleUploadMetadata() {
    LOGGER.debug("handleUploadMetadata called");
    try {
      FileUploadUtils.UploadedFile file = FileUploadUtils.getSingleUploadedFile();
      if (file == null) {
        LOGGER.error("Metadata file is empty");
        addActionError(getText("samlsso.error.file.empty"));
      } else {
        LOGGER.debug("File Name : " + file.getFileName());
        File metadataFile = file.getFile();
        MoPluginHandler.uploadMetadata(idpID, idpName, metadataFile, metadataOption);
        addActionMessage(getText("samlsso.success.config"), "success",true,null);
      }
    } catch(MoPluginException e) {
      LOGGER.error(e.getMessage(), e);
      // Reads the static fields of MoIDPMetadata, as the failed parse left them, to choose a
      // specific message. If an entity id or signing certificates were found, the first matching
      // case wins: certificate text without signing certificates means invalid, no certificate
      // text means absent, then a blank entity id. When none matches, only the log entry is
      // written. If neither was found, the whole file is reported invalid.
      if ((MoIDPMetadata.entityId != null && !StringUtils.isBlank(MoIDPMetadata.entityId)) || (MoIDPMetadata.signingCertificates != null && !MoIDPMetadata.signingCertificates.isEmpty())) {
        if (StringUtils.isNotEmpty(MoIDPMetadata.certificate) && MoIDPMetadata.signingCertificates.isEmpty()) {
          LOGGER.error("Invalid X.509 Certificate in Metadata File");
          addActionError(getText("samlsso.metadata.error.config.certificate.invalid"));
        } else if(StringUtils.isEmpty(MoIDPMetadata.certificate)) {
          LOGGER.error("Unable to find X.509Certificate in Metadata File");
          addActionError(getText("samlsso.metadata.error.config.certificate.absent"));
        } else if(StringUtils.isBlank(MoIDPMetadata.entityId)) {
          LOGGER.error("Unable to find EntityId in Metadata File");
          addActionError(getText("samlsso.metadata.error.config.idpentityid.absent"));
        }
      } else {
        LOGGER.error("Invalid Metadata File");
        addActionError(getText("samlsso.error.invalid.metadata"));
      }
    }catch (Exception e) {
      LOGGER.error("An error occurred while uploading metadata file", e);
      addActionError(getText("samlsso.error.invalid.metadata"));
    }
  }

  /**
   * Rebuilt and cached on every call. The sort uses natural String order, which is case-sensitive,
   * so "lanviRio" lands after every name that starts with a capital.
   */
  public ArrayList getIdpGuides() {
    ArrayList<String> idp = new ArrayList<>();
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
    return this.idpGuides = idp;
  }

  /** Whether the guide servlet has a guide for this name of the list, so the page links to it. */
  public boolean hasGuide(String idpGuide) {
    return !DownloadIdpGuidesServlet.guideFile(idpGuide).isEmpty();
  }

  @StrutsParameter
  public Boolean getImportFromMetadataDiv() {
    return importFromMetadataDiv;
  }

  @StrutsParameter
  public void setImportFromMetadataDiv(Boolean importFromMetadataDiv) {
    this.importFromMetadataDiv = importFromMetadataDiv;
  }

  @StrutsParameter
  public Boolean getManualConfiguration() {
    return manualConfiguration;
  }

  @StrutsParameter
  public void setManualConfiguration(Boolean manualConfiguration) {
    this.manualConfiguration = manualConfiguration;
  }

  @StrutsParameter
  public Map<String, String> getCertificateInfo() {
    return certificateInfo;
  }

  @StrutsParameter
  public void setCertificateInfo(Map<String, String> certificateInfo) {
    this.certificateInfo = certificateInfo;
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
  public Boolean getSubmitted() {
    return submitted;
  }

  @StrutsParameter
  public void setSubmitted(Boolean submitted) {
    this.submitted = submitted;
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

  public MoSAMLSettings getSettings() {
    return settings;
  }

  @StrutsParameter
  public void setSettings(MoSAMLSettings settings) {
    this.settings = settings;
  }

  @StrutsParameter
  public String getIdpEntityId() {
    return idpEntityId;
  }

  @StrutsParameter
  public void setIdpEntityId(String idpEntityId) {
    this.idpEntityId = idpEntityId;
  }

  @StrutsParameter
  public String getSsoUrl() {
    return ssoUrl;
  }

  @StrutsParameter
  public void setSsoUrl(String ssoUrl) {
    this.ssoUrl = ssoUrl;
  }

  @StrutsParameter
  public String getX509Certificate() {
    return x509Certificate;
  }

  @StrutsParameter
  public void setX509Certificate(String x509Certificate) {
    this.x509Certificate = x509Certificate;
  }

  @StrutsParameter
  public String getSloUrl() {
    return sloUrl;
  }

  @StrutsParameter
  public void setSloUrl(String sloUrl) {
    this.sloUrl = sloUrl;
  }

  @StrutsParameter
  public Boolean getSignedRequest() {
    return signedRequest;
  }

  @StrutsParameter
  public void setSignedRequest(Boolean signedRequest) {
    this.signedRequest = signedRequest;
  }

  /**
   * Written by doValidate from the posted array and by initializeSAMLConfig from storage, so after
   * a render it holds the stored list.
   */
  @StrutsParameter
  public List<String> getCertificates() {
    return certificates;
  }

  @StrutsParameter
  public void setCertificates(List<String> certificates) {
    this.certificates = certificates;
  }

  @StrutsParameter
  public Boolean getMetadataImported() {
    return metadataImported;
  }

  @StrutsParameter
  public void setMetadataImported(Boolean metadataImported) {
    this.metadataImported = metadataImported;
  }

  @StrutsParameter
  public Boolean getFileSubmitted() {
    return fileSubmitted;
  }

  @StrutsParameter
  public void setFileSubmitted(Boolean fileSubmitted) {
    this.fileSubmitted = fileSubmitted;
  }

  @StrutsParameter
  public Boolean getUrlSubmitted() {
    return urlSubmitted;
  }

  @StrutsParameter
  public void setUrlSubmitted(Boolean urlSubmitted) {
    this.urlSubmitted = urlSubmitted;
  }

  /**
   * The same value is saved by saveMetadataOption and passed to uploadMetadata for a file import.
   */
  @StrutsParameter
  public String getMetadataOption() {
    return metadataOption;
  }

  @StrutsParameter
  public void setMetadataOption(String metadataOption) {
    this.metadataOption = metadataOption;
  }

  @StrutsParameter
  public String getInputUrl() {
    return inputUrl;
  }

  @StrutsParameter
  public void setInputUrl(String inputUrl) {
    this.inputUrl = inputUrl;
  }

  /**
   * When the request leaves this blank, execute fills it from the idpid parameter or a new UUID.
   */
  @StrutsParameter
  public String getIdpID() {
    return idpID;
  }

  @StrutsParameter
  public void setIdpID(String idpID) {
    this.idpID = idpID;
  }

  @StrutsParameter
  public String getIdpName() {
    return idpName;
  }

  @StrutsParameter
  public void setIdpName(String idpName) {
    this.idpName = idpName;
  }

  @StrutsParameter
  public String getAcsUrl() {
    return acsUrl;
  }

  @StrutsParameter
  public void setAcsUrl(String acsUrl) {
    this.acsUrl = acsUrl;
  }

  @StrutsParameter
  public Boolean getAddIdpSubmitted() {
    return addIdpSubmitted;
  }

  @StrutsParameter
  public void setAddIdpSubmitted(Boolean addIdpSubmitted) {
    this.addIdpSubmitted = addIdpSubmitted;
  }

  @StrutsParameter
  public String[] getX509AllCertificates() {
    return x509AllCertificates;
  }

  @StrutsParameter
  public void setX509AllCertificates(String[] x509AllCertificates) {
    this.x509AllCertificates = x509AllCertificates;
  }

  @StrutsParameter
  public MoIDPConfig getIdpConfig() {
    return idpConfig;
  }

  @StrutsParameter
  public void setIdpConfig(MoIDPConfig idpConfig) {
    this.idpConfig = idpConfig;
  }

  @StrutsParameter
  public List<String> getIdpList() {
    return idpList;
  }

  @StrutsParameter
  public void setIdpList(List<String> idpList) {
    this.idpList = idpList;
  }

  @StrutsParameter
  public String getUsernameAttribute() {
    return usernameAttribute;
  }

  @StrutsParameter
  public void setUsernameAttribute(String usernameAttribute) {
    this.usernameAttribute = usernameAttribute;
  }

  @StrutsParameter
  public String getEmailAttribute() {
    return emailAttribute;
  }

  @StrutsParameter
  public void setEmailAttribute(String emailAttribute) {
    this.emailAttribute = emailAttribute;
  }

  /**
   * Defaults to false. A true value sends execute to the attribute mapping save, unless an earlier
   * flag is set.
   */
  @StrutsParameter
  public Boolean getAttributeMapping() {
    return attributeMapping;
  }

  @StrutsParameter
  public void setAttributeMapping(Boolean attributeMapping) {
    this.attributeMapping = attributeMapping;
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

  /**
   * Returns the token made in execute, not the posted one; a value bound through setAtl_token is
   * replaced when execute runs.
   */
  @StrutsParameter
  public String getAtl_token() {
    return atl_token;
  }

  @StrutsParameter
  public void setAtl_token(String atl_token) {
    this.atl_token = atl_token;
  }

  /**
   * Builds, on each call, a new list of HTML-encoded copies of the action messages. The stored
   * messages and the successMessages field are left untouched.
   */
  @StrutsParameter
  public Collection<String> getSuccessMessages() {
    Collection<String> successMessages = getActionMessages();
    Collection<String> encodedSuccessMessages = new ArrayList<>();
    for (String message : successMessages) {
      encodedSuccessMessages.add(MoSAMLUtils.htmlEncode(message));
    }
    return encodedSuccessMessages;
  }

  /**
   * Works like getSuccessMessages, but for action errors; with no errors it returns an empty list.
   */
  @StrutsParameter
  public Collection<String> getErrorMessages() {
    Collection<String> errorMessages = getActionErrors();
    Collection<String> encodedErrorMessages = new ArrayList<>();
    for (String message : errorMessages) {
      encodedErrorMessages.add(MoSAMLUtils.htmlEncode(message));
    }
    return encodedErrorMessages;
  }
}
