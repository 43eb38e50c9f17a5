/*
 * Handles the form for the service provider's public and private certificates. execute first runs
 * doValidate, then checks the posted atl_token, issues a fresh token for the page, and returns
 * "invalid" when the settings report no valid license. Saving through
 * MoPluginHandler.saveSPCertificates happens only when certificateSubmitted is true, the token is
 * valid and doValidate found no error. Before returning SUCCESS, and whenever validation fails,
 * initializeSAMLConfig reloads the certificate fields from MoSAMLSettings, so the page shows the
 * stored certificates rather than the posted text. Messages reach the page HTML-encoded through
 * getSuccessMessages and getErrorMessages.
 */
package com.lanvirio.sso.saml.confluence.action;

import com.atlassian.annotations.security.XsrfProtectionExcluded;
import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.plugin.PluginException;
import com.atlassian.xwork.HttpMethod;
import com.atlassian.xwork.PermittedMethods;
import com.atlassian.xwork.SimpleXsrfTokenGenerator;
import com.atlassian.xwork.XsrfTokenGenerator;
import com.lanvirio.sso.saml.confluence.MoPluginHandler;
import com.lanvirio.sso.saml.confluence.MoSAMLSettings;
import com.lanvirio.sso.saml.confluence.MoSAMLUserManager;
import com.lanvirio.sso.saml.utils.MoSAMLUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.struts2.interceptor.parameter.StrutsParameter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class MoCustomCertificatesAction extends ConfluenceActionSupport {

    private static final long serialVersionUID = 1L;
    private static final Logger LOGGER = LoggerFactory.getLogger(MoCustomCertificatesAction.class);

    /**
     * Certificate text bound from the form; initializeSAMLConfig replaces it with the stored
     * value.
     */
    private String publicSPCertificate;
    private String privateSPCertificate;
    /**
     * Bound from the form; null and false both mean "not submitted", because
     * BooleanUtils.toBoolean maps null to false.
     */
    private Boolean certificateSubmitted;
    /**
     * These certificate-detail fields are only reset to empty strings by initializeSAMLConfig and
     * exposed through getters and setters.
     */
    private String companyName;
    private String locationName;
    private String countryCode;
    private String validityDays;
    private String orgUnit;
    private String emailAdsress;
    /**
     * Token issued for the next post of the form; execute replaces it on every call.
     */
    private String atl_token;

    private MoSAMLSettings settings;
    private MoSAMLUserManager moSAMLUserManager;
    private MoPluginHandler moPluginHandler;
    private Collection<String> successMessages;
    private Collection<String> errorMessages;

    @Autowired
    public MoCustomCertificatesAction(MoSAMLSettings settings,
                                      MoSAMLUserManager samlUserManager, MoPluginHandler moPluginHandler) {
        this.settings = settings;
        this.moSAMLUserManager = samlUserManager;
        this.moPluginHandler = moPluginHandler;
    }

    //Certificate validation methods
    public Boolean doValidate() {
        Boolean error = false;
        LOGGER.info("Custom Certificate Action doValidate called");

        // For example, a plain page load with certificateSubmitted null gives error = true without
        // adding any action error; here the flag only means "nothing to save".
        if (!BooleanUtils.toBoolean(this.certificateSubmitted)) {
            error = true;
        }

        if (BooleanUtils.toBoolean(this.certificateSubmitted)) {
            if (StringUtils.isNotBlank(this.publicSPCertificate) && !MoSAMLUtils.isValidPublicCertificate(this.publicSPCertificate)) {
                addActionError(getText("samlsso.error.config.sp.public.certificate.invalid"));
                error = true;
            }

            if (StringUtils.isNotBlank(this.privateSPCertificate) && !MoSAMLUtils.isValidPrivateCertificate(this.privateSPCertificate)) {
                addActionError(getText("samlsso.error.config.sp.private.certificate.invalid"));
                error = true;
            }
        }

        // On error the invalid posted text is replaced by the stored certificates, so it is not
        // echoed back into the form.
        if (error) {
            initializeSAMLConfig();
        }
        return error;
    }

    /**
     * The framework's XSRF check is turned off for this method, and the token is validated by hand
     * below. Only a submission needs a valid token, so a GET without one still renders the page.
     */
    @XsrfProtectionExcluded
    @PermittedMethods({HttpMethod.GET, HttpMethod.POST})
    public String execute() throws Exception {
        // This runs before the try block, so an exception thrown during validation is not caught
        // by the handlers below and leaves the method.
        Boolean error = doValidate();
        try {
            LOGGER.info("Custom Certificates Action doExecute called.");

            // The posted token is checked against the current request before a new one is
            // generated, so the check uses the token the form was rendered with. The new token is
            // set even when the method returns "invalid".
            XsrfTokenGenerator tokenGenerator = new SimpleXsrfTokenGenerator();
            boolean validToken = tokenGenerator.validateToken(getCurrentRequest(),
                    getCurrentRequest().getParameter("atl_token"));
            this.atl_token = tokenGenerator.generateToken(getCurrentRequest());

            if (!this.settings.isLicenseValid()) {
                LOGGER.error("No valid license found");
                return "invalid";
            }

            HttpServletRequest request = getCurrentRequest();
            String operation = request.getParameter("operation");

            // Any request with operation=updated, in any letter case, shows the
            // certificate-updated message, whether or not a form was submitted.
            if ("updated".equalsIgnoreCase(operation)) {
                addActionMessage(getText("samlsso.success.certificate.updated"), "success", true, null);
            }

            if (BooleanUtils.toBoolean(this.certificateSubmitted)) {
                LOGGER.info("Custom Certificate Configuration Submitted");

                // An invalid token adds an error but does not stop the method; it still reaches
                // SUCCESS with the stored values reloaded.
                if (!validToken) {
                    LOGGER.error("Custom Certificate Configuration submitted without a valid atl_token");
                    addActionError("Your session has expired or the request is invalid. Please reload the page and try again.");
                } else if (!error) {
                    MoPluginHandler.saveSPCertificates(this.publicSPCertificate, this.privateSPCertificate);
                    addActionMessage(getText("samlsso.success.config"), "success", true, null);
                }
            }

            // Reloading after the save makes the form show what the settings now return.
            initializeSAMLConfig();
            return SUCCESS;
        } catch (PluginException e) {
            LOGGER.error("An plugin exception occurred while initializing saml config", e);
            addActionError(e.getMessage());
            return INPUT;
        } catch (Exception e) {
            LOGGER.error("An error occurred while initializing settings ", e);
            addActionError("An error occured while saving your details. Please check logs for more info.");
            return INPUT;
        }
    }

    //Initialize the form details from the saved settings
    private void initializeSAMLConfig() {
        this.publicSPCertificate = this.settings.getPublicSPCertificate();
        this.privateSPCertificate = this.settings.getPrivateSPCertificate();
        this.companyName = "";
        this.locationName = "";
        this.countryCode = "";
        this.validityDays = "";
        this.orgUnit = "";
        this.emailAdsress = "";
    }

    @Override
    protected List getPermissionTypes() {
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
    public String getPublicSPCertificate() {
        return publicSPCertificate;
    }

    @StrutsParameter
    public void setPublicSPCertificate(String publicSPCertificate) {
        this.publicSPCertificate = publicSPCertificate;
    }

    @StrutsParameter
    public String getPrivateSPCertificate() {
        return privateSPCertificate;
    }

    @StrutsParameter
    public void setPrivateSPCertificate(String privateSPCertificate) {
        this.privateSPCertificate = privateSPCertificate;
    }

    @StrutsParameter
    public void setCertificateSubmitted(Boolean certificateSubmitted) {
        this.certificateSubmitted = certificateSubmitted;
    }

    @StrutsParameter
    public Boolean getCertificateSubmitted() {
        return certificateSubmitted;
    }

    @StrutsParameter
    public String getCompanyName() {
        return companyName;
    }

    @StrutsParameter
    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    @StrutsParameter
    public String getLocationName() {
        return locationName;
    }

    @StrutsParameter
    public void setLocationName(String locationName) {
        this.locationName = locationName;
    }

    @StrutsParameter
    public String getCountryCode() {
        return countryCode;
    }

    @StrutsParameter
    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    @StrutsParameter
    public String getValidityDays() {
        return validityDays;
    }

    @StrutsParameter
    public void setValidityDays(String validityDays) {
        this.validityDays = validityDays;
    }

    @StrutsParameter
    public String getOrgUnit() {
        return orgUnit;
    }

    @StrutsParameter
    public void setOrgUnit(String orgUnit) {
        this.orgUnit = orgUnit;
    }

    @StrutsParameter
    public String getEmailAdsress() {
        return emailAdsress;
    }

    @StrutsParameter
    public void setEmailAdsress(String emailAdsress) {
        this.emailAdsress = emailAdsress;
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
    public String getAtl_token() {
        return atl_token;
    }

    @StrutsParameter
    public void setAtl_token(String atl_token) {
        this.atl_token = atl_token;
    }

    @StrutsParameter
    public Collection<String> getSuccessMessages() {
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
