package com.lanvirio.sso.saml.dto;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.opensaml.common.xml.SAMLConstants;
import org.opensaml.saml2.metadata.EntitiesDescriptor;
import org.opensaml.saml2.metadata.EntityDescriptor;
import org.opensaml.saml2.metadata.IDPSSODescriptor;
import org.opensaml.saml2.metadata.KeyDescriptor;
import org.opensaml.saml2.metadata.SingleLogoutService;
import org.opensaml.saml2.metadata.SingleSignOnService;
import org.opensaml.xml.XMLObject;
import org.opensaml.xml.security.credential.UsageType;
import org.opensaml.xml.signature.X509Data;

import com.lanvirio.sso.saml.MoPluginException;
import com.lanvirio.sso.saml.MoSAMLProtocol;
import com.lanvirio.sso.saml.utils.MoSAMLUtils;

/**
 * IdP metadata read with OpenSAML: entity ID, single sign-on and logout endpoints per binding and
 * the signing certificates (PEM). A document that is not usable is a MoPluginException with code
 * METADATA_PARSE. The static fields describe the last document read, including one that failed, so
 * that callers can tell the admin what was missing; they are filled as parsing goes on.
 */
public class MoIDPMetadata {

    public static String entityId;
    /** Valid signing certificates of the last document. */
    public static List<String> signingCertificates;
    /** Raw text of the first certificate found in the last document, valid or not. */
    public static String certificate;
    public static String nameIdFormat;
    // Standard IdP metadata does not state these two; they stay null.
    public static String authnContextClass;
    public static String otherAuthnContextClass;

    private final String idpEntityId;
    private final Map<String, String> singleSignOnServices = new LinkedHashMap<>();
    private final Map<String, Map<String, String>> singleLogoutServices = new LinkedHashMap<>();
    private final List<String> certificates = new ArrayList<>();

    public MoIDPMetadata(String metadata) {
        entityId = null;
        signingCertificates = certificates;
        certificate = null;
        nameIdFormat = null;
        authnContextClass = null;
        otherAuthnContextClass = null;

        EntityDescriptor entity = parse(metadata);
        idpEntityId = entity.getEntityID();
        entityId = idpEntityId;
        IDPSSODescriptor idp = entity.getIDPSSODescriptor(SAMLConstants.SAML20P_NS);
        if (idp == null) {
            throw error("The metadata has no SAML 2.0 IDPSSODescriptor");
        }
        for (KeyDescriptor key : idp.getKeyDescriptors()) {
            if (key.getUse() == UsageType.ENCRYPTION || key.getKeyInfo() == null) {
                continue;
            }
            for (X509Data data : key.getKeyInfo().getX509Datas()) {
                for (org.opensaml.xml.signature.X509Certificate cert : data.getX509Certificates()) {
                    String text = StringUtils.deleteWhitespace(cert.getValue());
                    certificate = certificate == null ? text : certificate;
                    if (MoSAMLUtils.isValidPublicCertificate(text)) {
                        certificates.add(MoSAMLUtils.serializePublicCertificate(text));
                    }
                }
            }
        }
        if (!idp.getNameIDFormats().isEmpty()) {
            nameIdFormat = StringUtils.trim(idp.getNameIDFormats().get(0).getFormat());
        }
        for (SingleSignOnService sso : idp.getSingleSignOnServices()) {
            singleSignOnServices.putIfAbsent(sso.getBinding(), StringUtils.trim(sso.getLocation()));
        }
        for (SingleLogoutService slo : idp.getSingleLogoutServices()) {
            Map<String, String> endpoint = new HashMap<>();
            endpoint.put("location", StringUtils.trim(slo.getLocation()));
            endpoint.put("responseLocation", StringUtils.trimToEmpty(slo.getResponseLocation()));
            singleLogoutServices.putIfAbsent(slo.getBinding(), endpoint);
        }
        if (StringUtils.isBlank(idpEntityId)) {
            throw error("The metadata has no entity ID");
        }
        if (certificates.isEmpty()) {
            throw error(certificate == null ? "The metadata has no signing certificate" : "The signing certificate is not valid");
        }
    }

    /** The EntityDescriptor of the document, or the first one with an IdP role inside an EntitiesDescriptor. */
    private static EntityDescriptor parse(String metadata) {
        XMLObject root;
        try {
            root = MoSAMLProtocol.unmarshall(metadata);
        } catch (Exception e) {
            throw new MoPluginException(MoPluginException.PluginErrorCode.METADATA_PARSE, "The metadata is not valid XML: " + e.getMessage(), e);
        }
        EntityDescriptor entity = root instanceof EntitiesDescriptor ? findIdp((EntitiesDescriptor) root) : null;
        if (root instanceof EntityDescriptor) {
            entity = (EntityDescriptor) root;
        }
        if (entity == null) {
            throw error("The metadata has no IdP EntityDescriptor");
        }
        return entity;
    }

    private static EntityDescriptor findIdp(EntitiesDescriptor entities) {
        for (EntityDescriptor entity : entities.getEntityDescriptors()) {
            if (entity.getIDPSSODescriptor(SAMLConstants.SAML20P_NS) != null) {
                return entity;
            }
        }
        for (EntitiesDescriptor nested : entities.getEntitiesDescriptors()) {
            EntityDescriptor entity = findIdp(nested);
            if (entity != null) {
                return entity;
            }
        }
        return null;
    }

    private static MoPluginException error(String message) {
        return new MoPluginException(MoPluginException.PluginErrorCode.METADATA_PARSE, message);
    }

    public String getEntityId() {
        return idpEntityId;
    }

    /** Binding URI to Location. */
    public Map<String, String> getSingleSignOnServices() {
        return singleSignOnServices;
    }

    /** Binding URI to {"location", "responseLocation"}. */
    public Map<String, Map<String, String>> getSingleLogoutServices() {
        return singleLogoutServices;
    }

    public List<String> getSigningCertificates() {
        return certificates;
    }
}
