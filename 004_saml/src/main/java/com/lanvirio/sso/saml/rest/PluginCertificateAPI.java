/*
 * Serves admin GET requests that manage the service-provider signing certificate kept in plugin
 * settings, choosing one private handler from the action parameter. Generation builds a fresh
 * self-signed RSA certificate with Bouncy Castle and makes it current, after first copying the
 * current pair into the old-configured slots. The revert handlers move key/certificate pairs
 * between the current, old-configured and new slots in PluginSettingsService, then re-read the
 * stored public certificate to refresh the recorded expiry text and expiry message. Each handler
 * catches its own exceptions and answers success through sendResponse, which writes the message as
 * the raw body.
 */
package com.lanvirio.sso.saml.rest;

import com.atlassian.annotations.security.AdminOnly;
import com.lanvirio.sso.saml.model.PluginAPIResponse;
import com.lanvirio.sso.saml.service.PluginLicenseService;
import com.lanvirio.sso.saml.service.PluginSettingsService;
import com.lanvirio.sso.saml.service.PluginUserService;
import com.lanvirio.sso.saml.utils.SAMLUtils;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Security;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;

import lombok.AllArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lombok generates one constructor taking the three services in field declaration order, so the
 * wiring must supply them in that order.
 */
@AllArgsConstructor
public class PluginCertificateAPI extends HttpServlet {

    private static final Logger log = LoggerFactory.getLogger(PluginCertificateAPI.class);

    private final PluginUserService pluginUserService;
    /**
     * All certificate slots, the expiry text and the expiry message that this servlet reads or
     * writes go through this service.
     */
    private final PluginSettingsService pluginSettingsService;
    private final PluginLicenseService pluginLicenseService;

    /**
     * Only doGet is overridden, so every action, including the ones that replace certificates,
     * arrives as a GET and is limited to administrators by this annotation.
     */
    @AdminOnly
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        log.debug("Crowd SAML plugin's public certificate endpoint");
        try {
            String action = request.getParameter("action");
            // The null check must come before the switch, because switching on a null String
            // throws NullPointerException and would surface as a 500 instead of this 400.
            if (action == null) {
                response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Action parameter is required");
                return;
            }


            log.debug("Action requested: {}", action);

            switch (action) {
                case "generateNewCert":
                    handleGenerateNewCertificates(request, response);
                    break;
                case "revertToOldCert":
                    handleRevertOldCertificate(request, response);
                    break;
                case "revertToNewCert":
                    handleRevertNewCertificate(request, response);
                    break;
                case "revertToOldConfiguredCert":
                    handleRevertOldConfiguredCertificate(request, response);
                    break;
                case "getCertificateExpiry":
                    handleGetCertificateExpiry(request, response);
                    break;
                case "downloadCertificate":
                    downloadPluginCertificate(request, response);
                    break;
                // An unrecognised action is rejected with 400 and no settings are touched.
                default:
                    response.setContentType("application/json");
                    response.sendError(HttpServletResponse.SC_BAD_REQUEST,"Invalid Action. Please choose a valid action.");
                    break;
            }

        } catch (Exception e) {
            // Handlers catch their own exceptions, so this branch is reached only by failures in
            // dispatch or in a handler's own error path; it returns 500 with the exception
            // message.
            log.error("Plugin Certificate API Error : ", e);
            response.setContentType("application/json");
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,e.getMessage());
        }
    }


    /**
     * Reads five subject fields and validityDays from request parameters, builds a self-signed CA
     * certificate valid from now for that many days, and stores it as the current pair while the
     * previous current pair moves to the old-configured slots.
     */
    private void handleGenerateNewCertificates(HttpServletRequest request, HttpServletResponse response) throws IOException {
        log.debug("Generating new certificates");
        try {
            String companyName = request.getParameter("companyName");
            String locationName = request.getParameter("locationName");
            String countryCode = request.getParameter("countryCode");
            String orgUnit = request.getParameter("orgUnit");
            String emailAddress = request.getParameter("emailAddress");
            // A missing or non-numeric validityDays makes parseInt throw NumberFormatException,
            // which ends in this method's 500 branch rather than the 400 below.
            int validityDays = Integer.parseInt(request.getParameter("validityDays"));
            String distinguishedName = "";
            JSONObject jsonObject = new JSONObject();
            // All five text fields must be non-blank and validityDays must be at least 1; for
            // example validityDays=0 returns 400 before any key is generated or setting written.
            if (StringUtils.isNotBlank(emailAddress) &&
                    StringUtils.isNotBlank(companyName) &&
                    StringUtils.isNotBlank(locationName) &&
                    StringUtils.isNotBlank(countryCode) &&
                    StringUtils.isNotBlank(orgUnit) &&
                    validityDays > 0) {
                distinguishedName = "email=" + emailAddress + ", CN=" + companyName + ", OU=" +
                        orgUnit + ", L=" + locationName + " , C=" + countryCode;
            } else{
                log.error("Plugin Certificate Generation Failed.  In sufficient date: ");
                response.setContentType("application/json");
                response.sendError(HttpServletResponse.SC_BAD_REQUEST,"Insufficient date");
                return;
            }

            // Registers Bouncy Castle so the "BC" provider name used by the signer and converter
            // resolves; addProvider returns -1 and changes nothing when a provider of that name is
            // already installed, so repeated requests don't add duplicates.
            Security.addProvider(new BouncyCastleProvider());

            KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA");
            keyGen.initialize(2048);

            KeyPair keyPair = keyGen.generateKeyPair();
            long now = System.currentTimeMillis();
            Date notBefore = new Date(now);
            // The long literals force 64-bit arithmetic: 365 days is 365 × 86,400,000 =
            // 31,536,000,000 ms, which would overflow an int.
            Date notAfter = new Date(now + validityDays * 24L * 60L * 60L * 1000L);
            // The serial is the creation time in milliseconds, so each later generation gets a
            // larger serial.
            BigInteger serial = BigInteger.valueOf(now);

            // X500Name parses this text as comma-separated attribute=value pairs, so a field
            // containing a comma or equals sign changes the parsed name or makes the constructor
            // throw, which ends in the 500 branch.
            X500Name subject = new X500Name(String.format("C=%s, L=%s, OU=%s, CN=%s, EMAILADDRESS=%s",
                    countryCode, locationName, orgUnit, companyName, emailAddress));

            ContentSigner signer = new JcaContentSignerBuilder("SHA256WithRSAEncryption")
                    .setProvider("BC").build(keyPair.getPrivate());

            // The same name is passed as issuer and subject and the certificate is signed with the
            // new key pair's own private key, making it self-signed.
            X509v3CertificateBuilder certBuilder = new JcaX509v3CertificateBuilder(
                    subject,
                    serial,
                    notBefore,
                    notAfter,
                    subject,
                    keyPair.getPublic()
            );

            // Marks the basic-constraints extension critical with CA=true.
            certBuilder.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));

            X509Certificate certificate = new JcaX509CertificateConverter().setProvider("BC")
                    .getCertificate(certBuilder.build(signer));
            // Checks the signature against the new public key; a failure throws before any setting
            // is written, leaving the stored certificates unchanged.
            certificate.verify(keyPair.getPublic());

            Base64.Encoder encoder = Base64.getEncoder();

            // The current pair is copied into the old-configured slots before being overwritten,
            // which is what lets revertToOldConfiguredCert restore it; swapping these steps would
            // save the new pair as the old one.
            pluginSettingsService.setOldConfiguredPrivateSPCertificate(pluginSettingsService.getPrivateSPCertificate());
            pluginSettingsService.setOldConfiguredPublicSPCertificate(pluginSettingsService.getPublicSPCertificate());
            // The private key's encoded form (PKCS#8 for JCA RSA keys) and the certificate's DER
            // bytes are Base64-encoded, then wrapped by SAMLUtils before storage.
            pluginSettingsService.setPrivateSPCertificate(SAMLUtils.serializePrivateCertificate(encoder.encodeToString(keyPair.getPrivate().getEncoded())));
            pluginSettingsService.setPublicSPCertificate(SAMLUtils.serializePublicCertificate(encoder.encodeToString(certificate.getEncoded())));
            // Runs after the new public certificate is stored, so the expiry text is read back
            // from the stored value that later requests will see.
            setExpiryDate(pluginSettingsService.getPublicSPCertificate());
            pluginSettingsService.updateCertificateExpiredMessage(certificate.getNotAfter());
            PluginAPIResponse pluginAPIResponse = new PluginAPIResponse(HttpServletResponse.SC_OK, "Plugin certificate generated successfully");
            sendResponse(response, pluginAPIResponse);
        } catch (Exception e) {
            // Settings already written before a failure stay written; the caller receives a fixed
            // message without the exception text.
            log.error("Plugin Certificate Generation Failed : ", e);
            response.setContentType("application/json");
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,"Plugin Certificate Generation Failed ");
        }
    }


    /**
     * Moves the current pair into the old-configured slots, writes empty strings into the current
     * slots, then parses the now-current public certificate to refresh the expiry message.
     */
    private void handleRevertOldCertificate(HttpServletRequest request, HttpServletResponse response) throws IOException {
        log.debug("Reverting to previously configured certificate");
        try {
            pluginSettingsService.setOldConfiguredPrivateSPCertificate(pluginSettingsService.getPrivateSPCertificate());
            pluginSettingsService.setOldConfiguredPublicSPCertificate(pluginSettingsService.getPublicSPCertificate());
            pluginSettingsService.setPrivateSPCertificate("");
            pluginSettingsService.setPublicSPCertificate("");
            // setExpiryDate logs and swallows its own parse errors, so this step never stops the
            // handler; the parse just below throws instead and leads to the 500 branch.
            setExpiryDate(pluginSettingsService.getPublicSPCertificate());

            CertificateFactory cf = CertificateFactory.getInstance("x509");
            X509Certificate x509Certificate = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(pluginSettingsService.getPublicSPCertificate().getBytes(StandardCharsets.UTF_8)));
            Date expiryDate = x509Certificate.getNotAfter();
            pluginSettingsService.updateCertificateExpiredMessage(expiryDate);

            PluginAPIResponse pluginAPIResponse = new PluginAPIResponse();
            pluginAPIResponse.setStatusCode(HttpServletResponse.SC_OK);
            pluginAPIResponse.setMessage("Certificates are successfully reverted to previously configured certificate");
            sendResponse(response, pluginAPIResponse);
        } catch (Exception e) {
            log.error("An error occurred while reverting to previously configured certificate : ", e);
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "An error occurred while reverting to previously configured certificate");
        }
    }


    /**
     * Saves the current pair into the old-configured slots, then promotes the pair held in the new
     * slots to current and refreshes the expiry text and message.
     */
    private void handleRevertNewCertificate(HttpServletRequest request, HttpServletResponse response) throws IOException {
        log.debug("Restoring newly configured certificate");
        try {
            pluginSettingsService.setOldConfiguredPrivateSPCertificate(pluginSettingsService.getPrivateSPCertificate());
            pluginSettingsService.setOldConfiguredPublicSPCertificate(pluginSettingsService.getPublicSPCertificate());

            pluginSettingsService.setPrivateSPCertificate(pluginSettingsService.getNewPrivateSPCertificate());
            pluginSettingsService.setPublicSPCertificate(pluginSettingsService.getNewPublicSPCertificate());

            setExpiryDate(pluginSettingsService.getPublicSPCertificate());

            CertificateFactory cf = CertificateFactory.getInstance("x509");
            // A stored value CertificateFactory cannot parse throws here, after the slots have
            // already been swapped, so the caller gets 500 while the swap remains in place.
            X509Certificate x509Certificate = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(pluginSettingsService.getPublicSPCertificate().getBytes(StandardCharsets.UTF_8)));
            Date expiryDate = x509Certificate.getNotAfter();
            pluginSettingsService.updateCertificateExpiredMessage(expiryDate);

            PluginAPIResponse pluginAPIResponse = new PluginAPIResponse();
            pluginAPIResponse.setStatusCode(HttpServletResponse.SC_OK);
            pluginAPIResponse.setMessage("Newly configured certificates are restored successfully");
            sendResponse(response, pluginAPIResponse);
        } catch (Exception e) {
            log.error("An error occurred while restoring newly configured certificate: ", e);
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "An error occurred while restoring newly configured certificate");
        }
    }

    /**
     * Copies the old-configured pair back into the current slots; unlike the other revert handlers
     * it does not save the replaced current pair first, and the old-configured slots keep their
     * value.
     */
    private void handleRevertOldConfiguredCertificate(HttpServletRequest request, HttpServletResponse response) throws IOException {
        log.debug("Reverting to default old certificate");
        try {
            pluginSettingsService.setPrivateSPCertificate(pluginSettingsService.getOldConfiguredPrivateSPCertificate());
            pluginSettingsService.setPublicSPCertificate(pluginSettingsService.getOldConfiguredPublicSPCertificate());

            setExpiryDate(pluginSettingsService.getPublicSPCertificate());

            CertificateFactory cf = CertificateFactory.getInstance("x509");
            X509Certificate x509Certificate = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(pluginSettingsService.getPublicSPCertificate().getBytes(StandardCharsets.UTF_8)));
            Date expiryDate = x509Certificate.getNotAfter();
            pluginSettingsService.updateCertificateExpiredMessage(expiryDate);

            PluginAPIResponse pluginAPIResponse = new PluginAPIResponse();
            pluginAPIResponse.setStatusCode(HttpServletResponse.SC_OK);
            pluginAPIResponse.setMessage("Default old certificates are restored successfully");
            sendResponse(response, pluginAPIResponse);
        } catch (Exception e) {
            log.error("An error occurred while reverting to default old certificate: ", e);
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "An error occurred while reverting to default old certificate");
        }
    }

    /**
     * The value under "days" is whatever getSPCertExpireOn returns; setExpiryDate stores it as the
     * certificate's notAfter Date.toString text, not as a day count.
     */
    private void handleGetCertificateExpiry(HttpServletRequest request, HttpServletResponse response) throws IOException {
        log.debug("Fetching expiry date of  configured certificate");
        try {
            JSONObject jsonObject = new JSONObject();

            jsonObject.put("days", pluginSettingsService.getSPCertExpireOn());

            PluginAPIResponse pluginAPIResponse = new PluginAPIResponse();
            pluginAPIResponse.setStatusCode(HttpServletResponse.SC_OK);
            // The JSON text is passed as the message, and sendResponse writes the message
            // unwrapped, so the body is exactly this object.
            pluginAPIResponse.setMessage(jsonObject.toString());
            sendResponse(response, pluginAPIResponse);
        } catch (Exception e) {
            log.error("An error occurred while getting expiry date of certificate: ", e);
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "An error occurred while getting expiry date of certificate");
        }
    }

    /**
     * Returns the stored public certificate as a file download named sp-certificate.crt; the body
     * is the stored text, while sendResponse still labels it application/json.
     */
    private void downloadPluginCertificate(HttpServletRequest request, HttpServletResponse response) throws IOException {
        log.debug("Downloading Crowd SAML plugin's public certificate");
        try {
            // A null stored certificate makes sendResponse throw when encoding the message, which
            // lands in the 500 branch after these headers were set.
            String publicCertificate = pluginSettingsService.getPublicSPCertificate();
            response.setHeader("Content-Disposition", "attachment; filename=\"sp-certificate.crt\"");
            // max-age=0 marks the downloaded copy stale at once, so a later download fetches the
            // current certificate instead of a cached one.
            response.setHeader("Cache-Control", "max-age=0");
            response.setHeader("Pragma", "");

            PluginAPIResponse pluginAPIResponse = new PluginAPIResponse();
            pluginAPIResponse.setStatusCode(HttpServletResponse.SC_OK);
            pluginAPIResponse.setMessage(publicCertificate);
            sendResponse(response, pluginAPIResponse);
        } catch (Exception e) {
            log.error("An error occurred while downloading certificate ", e);
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "An error occurred while downloading certificate");
        }

    }

    /**
     * Sets the expiry date of the public certificate to plugin settings.
     *
     * @param publicCertificate The public certificate of service provider.
     */
    private void setExpiryDate(String publicCertificate) {
        // CertificateFactory accepts DER bytes or Base64 text between BEGIN/END CERTIFICATE
        // markers; any failure, including a null argument, is only logged, so the stored expiry
        // text keeps its previous value and the caller continues.
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");

            X509Certificate cert = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(publicCertificate.getBytes(StandardCharsets.UTF_8)));

            pluginSettingsService.setSPCertExpireOn(cert.getNotAfter().toString());
        } catch (Exception e) {
            log.error("An error occurred while setting cert last date", e);
        }
    }

   private void sendResponse(HttpServletResponse response, PluginAPIResponse pluginAPIResponse) throws IOException {
            // Writes the message as the raw UTF-8 body, not wrapped in JSON as
            // PublicPluginConfigAPI's sendResponse does; closing the stream commits the response,
            // so nothing can be written or sent as an error afterwards.
            response.setStatus(pluginAPIResponse.getStatusCode());
            response.setContentType("application/json");
            response.getOutputStream().write(pluginAPIResponse.getMessage().getBytes(StandardCharsets.UTF_8));
            response.getOutputStream().close();
    }
}
