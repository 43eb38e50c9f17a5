/*
 * Builds outgoing SAML 2.0 messages (authentication requests, logout requests and logout
 * responses, SP metadata) and checks incoming Responses. It uses OpenSAML 2 objects made through
 * the global builder, marshaller and unmarshaller factories, which the static initializer
 * bootstraps once before any of them is used. Every outgoing message goes through encode. For
 * POST, encode Base64-encodes the XML, XML-signed if asked, into a self-submitting HTML form. For
 * Redirect, it raw-deflates and URL-encodes the XML and signs the query string instead. Incoming
 * parameters pass through decode and then unmarshall, and readResponse runs its checks in a fixed
 * order before it extracts NameID, session index and attributes. The servlet methods read request
 * parameters and IdP settings, call the String methods, and hand the result to send, which must
 * get the same binding that built the message.
 */
package com.lanvirio.sso.saml;

import com.lanvirio.sso.saml.MoSAMLException.SAMLErrorCode;
import com.lanvirio.sso.saml.dto.MoIDPConfig;
import com.lanvirio.sso.saml.utils.MoSAMLUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.namespace.QName;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.opensaml.DefaultBootstrap;
import org.opensaml.common.SAMLVersion;
import org.opensaml.common.SignableSAMLObject;
import org.opensaml.common.impl.SAMLObjectContentReference;
import org.opensaml.common.xml.SAMLConstants;
import org.opensaml.saml2.core.Assertion;
import org.opensaml.saml2.core.Attribute;
import org.opensaml.saml2.core.AttributeStatement;
import org.opensaml.saml2.core.Audience;
import org.opensaml.saml2.core.AudienceRestriction;
import org.opensaml.saml2.core.AuthnContextClassRef;
import org.opensaml.saml2.core.AuthnContextComparisonTypeEnumeration;
import org.opensaml.saml2.core.AuthnRequest;
import org.opensaml.saml2.core.AuthnStatement;
import org.opensaml.saml2.core.Conditions;
import org.opensaml.saml2.core.Issuer;
import org.opensaml.saml2.core.LogoutRequest;
import org.opensaml.saml2.core.LogoutResponse;
import org.opensaml.saml2.core.NameID;
import org.opensaml.saml2.core.NameIDPolicy;
import org.opensaml.saml2.core.RequestAbstractType;
import org.opensaml.saml2.core.RequestedAuthnContext;
import org.opensaml.saml2.core.Response;
import org.opensaml.saml2.core.SessionIndex;
import org.opensaml.saml2.core.Status;
import org.opensaml.saml2.core.StatusCode;
import org.opensaml.saml2.core.StatusResponseType;
import org.opensaml.saml2.core.Subject;
import org.opensaml.saml2.core.SubjectConfirmation;
import org.opensaml.saml2.core.SubjectConfirmationData;
import org.opensaml.saml2.encryption.Decrypter;
import org.opensaml.saml2.encryption.EncryptedElementTypeEncryptedKeyResolver;
import org.opensaml.saml2.metadata.AssertionConsumerService;
import org.opensaml.saml2.metadata.EntityDescriptor;
import org.opensaml.saml2.metadata.KeyDescriptor;
import org.opensaml.saml2.metadata.SPSSODescriptor;
import org.opensaml.saml2.metadata.SingleLogoutService;
import org.opensaml.security.SAMLSignatureProfileValidator;
import org.opensaml.xml.Configuration;
import org.opensaml.xml.ConfigurationException;
import org.opensaml.xml.XMLObject;
import org.opensaml.xml.encryption.ChainingEncryptedKeyResolver;
import org.opensaml.xml.encryption.InlineEncryptedKeyResolver;
import org.opensaml.xml.encryption.SimpleRetrievalMethodEncryptedKeyResolver;
import org.opensaml.xml.schema.XSString;
import org.opensaml.xml.security.credential.UsageType;
import org.opensaml.xml.security.keyinfo.StaticKeyInfoCredentialResolver;
import org.opensaml.xml.security.x509.BasicX509Credential;
import org.opensaml.xml.security.x509.X509KeyInfoGeneratorFactory;
import org.opensaml.xml.signature.Signature;
import org.opensaml.xml.signature.SignatureConstants;
import org.opensaml.xml.signature.SignatureValidator;
import org.opensaml.xml.signature.Signer;
import org.opensaml.xml.util.XMLHelper;
import org.w3c.dom.Element;

/**
 * The SAML 2.0 protocol work shared by the per-part MoSAMLManagers (OpenSAML 2): AuthnRequest, Response
 * validation, LogoutRequest/LogoutResponse, issuer peek and SP metadata. The core methods take and return
 * Strings; the javax-servlet methods at the end are thin conveniences over them.
 */
public final class MoSAMLProtocol {

    /** Session attribute holding the XML of the last AuthnRequest sent for a configuration test. */
    public static final String TEST_REQUEST_ATTRIBUTE = MoSAMLProtocol.class.getName() + ".testRequest";

    /** The SP side of one exchange. Certificate and key are PEM (or bare Base64); the key is PKCS#8 RSA. */
    public static final class SP {
        /**
         * entityId becomes the Issuer of every outgoing message and must appear in each incoming
         * AudienceRestriction. acsUrl is compared with sameUrl against Destination and Recipient.
         * privateKey is parsed again by MoSAMLUtils.parsePrivateKey each time it is used for
         * signing or decryption.
         */
        public final String entityId, acsUrl, sloUrl, publicCertificate, privateKey;
        /**
         * Converted to milliseconds in readResponse, and both ends of every time window are
         * widened by it: 2 minutes gives 120000 ms.
         */
        public final int clockSkewMinutes;

        /**
         * Stores the values as given, without any checks.
         */
        public SP(String entityId, String acsUrl, String sloUrl, String publicCertificate, String privateKey,
                int clockSkewMinutes) {
            this.entityId = entityId;
            this.acsUrl = acsUrl;
            this.sloUrl = sloUrl;
            this.publicCertificate = publicCertificate;
            this.privateKey = privateKey;
            this.clockSkewMinutes = clockSkewMinutes;
        }
    }

    static {
        try {
            // Registers the OpenSAML builders, marshallers, unmarshallers and parser pool that
            // build, marshall and unmarshall look up through Configuration, so it has to run
            // before any message is built.
            DefaultBootstrap.bootstrap();
        } catch (ConfigurationException e) {
            // A failure here makes class initialization fail, so this class cannot be used in the
            // running JVM.
            throw new IllegalStateException("OpenSAML could not be initialised", e);
        }
    }

    /**
     * Only static members, so no instances.
     */
    private MoSAMLProtocol() {
    }

    /** True for the POST binding ("HttpPost" or the HTTP-POST binding URI); anything else is Redirect. */
    public static boolean isPost(String binding) {
        // StringUtils is null-safe, so a null binding gives false and means Redirect. The standard
        // POST binding URI matches because it contains "HTTP-POST", in any case.
        return StringUtils.equalsIgnoreCase(binding, "HttpPost") || StringUtils.containsIgnoreCase(binding, "HTTP-POST");
    }

    // ---------------------------------------------------------------- outgoing messages

    /**
     * AuthnRequest to ssoUrl. Returns the redirect URL (Redirect binding) or an auto-submitting HTML page
     * (POST binding). authnContextClass null, blank or "None" sends no RequestedAuthnContext.
     */
    public static String authnRequest(SP sp, String ssoUrl, String binding, boolean signed, String nameIdFormat,
            Boolean forceAuthn, Boolean isPassive, String authnContextClass, String relayState) {
        // The generic build infers AuthnRequest from the assignment target.
        AuthnRequest request = build(AuthnRequest.DEFAULT_ELEMENT_NAME);
        request.setID(newId());
        request.setVersion(SAMLVersion.VERSION_20);
        request.setIssueInstant(new DateTime());
        request.setIssuer(issuer(sp.entityId));
        request.setDestination(ssoUrl);
        request.setAssertionConsumerServiceURL(sp.acsUrl);
        // Always asks the IdP to answer by POST to acsUrl, whatever binding carries the request.
        // spMetadata likewise advertises a POST ACS only.
        request.setProtocolBinding(SAMLConstants.SAML2_POST_BINDING_URI);
        if (StringUtils.isNotBlank(nameIdFormat)) {
            NameIDPolicy policy = build(NameIDPolicy.DEFAULT_ELEMENT_NAME);
            policy.setFormat(nameIdFormat);
            // Lets the IdP create a new identifier of the requested format for a user who has none
            // yet.
            policy.setAllowCreate(Boolean.TRUE);
            request.setNameIDPolicy(policy);
        }
        // Null or FALSE leaves the attribute out rather than writing false; the same holds for
        // IsPassive below.
        if (Boolean.TRUE.equals(forceAuthn)) {
            request.setForceAuthn(Boolean.TRUE);
        }
        if (Boolean.TRUE.equals(isPassive)) {
            request.setIsPassive(Boolean.TRUE);
        }
        // The check is case-insensitive, so "none" or "NONE" also send no RequestedAuthnContext.
        if (StringUtils.isNotBlank(authnContextClass) && !"None".equalsIgnoreCase(authnContextClass)) {
            RequestedAuthnContext context = build(RequestedAuthnContext.DEFAULT_ELEMENT_NAME);
            // EXACT asks the IdP to authenticate with exactly the given class.
            context.setComparison(AuthnContextComparisonTypeEnumeration.EXACT);
            AuthnContextClassRef ref = build(AuthnContextClassRef.DEFAULT_ELEMENT_NAME);
            ref.setAuthnContextClassRef(authnContextClass);
            context.getAuthnContextClassRefs().add(ref);
            request.setRequestedAuthnContext(context);
        }
        return encode(sp, request, "SAMLRequest", binding, signed, relayState);
    }

    /** SP-started LogoutRequest to sloUrl; returns the redirect URL or the POST page. */
    public static String logoutRequest(SP sp, String sloUrl, String binding, boolean signed, String nameId,
            String sessionIndex, String relayState) {
        // NameID is always added, with no Format set. A SessionIndex is added only for a non-blank
        // value.
        LogoutRequest request = build(LogoutRequest.DEFAULT_ELEMENT_NAME);
        request.setID(newId());
        request.setVersion(SAMLVersion.VERSION_20);
        request.setIssueInstant(new DateTime());
        request.setIssuer(issuer(sp.entityId));
        request.setDestination(sloUrl);
        NameID name = build(NameID.DEFAULT_ELEMENT_NAME);
        name.setValue(nameId);
        request.setNameID(name);
        if (StringUtils.isNotBlank(sessionIndex)) {
            SessionIndex index = build(SessionIndex.DEFAULT_ELEMENT_NAME);
            index.setSessionIndex(sessionIndex);
            request.getSessionIndexes().add(index);
        }
        return encode(sp, request, "SAMLRequest", binding, signed, relayState);
    }

    /**
     * LogoutResponse (status Success) to the IdP-started LogoutRequest in samlRequest (the request's
     * SAMLRequest parameter, deflated or not), sent to destination. Returns the redirect URL or the POST page.
     */
    public static String logoutResponse(SP sp, String destination, String binding, boolean signed, String samlRequest,
            String relayState) {
        // Only the incoming request's ID is read, for InResponseTo; nothing else in it is checked.
        String inResponseTo;
        try {
            // A null or unreadable parameter, or a message that is not a request type
            // (ClassCastException), all end in the catch below.
            inResponseTo = ((RequestAbstractType) unmarshall(decode(samlRequest))).getID();
        } catch (Exception e) {
            throw new MoSAMLException(e, SAMLErrorCode.INVALID_SAML_RESPONSE);
        }
        LogoutResponse response = build(LogoutResponse.DEFAULT_ELEMENT_NAME);
        response.setID(newId());
        response.setVersion(SAMLVersion.VERSION_20);
        response.setIssueInstant(new DateTime());
        response.setIssuer(issuer(sp.entityId));
        response.setDestination(destination);
        response.setInResponseTo(inResponseTo);
        // The status is always Success, whatever the request asked for.
        response.setStatus(status(StatusCode.SUCCESS_URI));
        return encode(sp, response, "SAMLResponse", binding, signed, relayState);
    }

    /** SP metadata: entity id, POST ACS, Redirect and POST SLO, and the SP certificate for signing and encryption. */
    public static String spMetadata(SP sp) {
        // The SPSSODescriptor built below is attached to this entity at the end. The result is
        // returned unsigned.
        EntityDescriptor entity = build(EntityDescriptor.DEFAULT_ELEMENT_NAME);
        entity.setEntityID(sp.entityId);
        SPSSODescriptor descriptor = build(SPSSODescriptor.DEFAULT_ELEMENT_NAME);
        descriptor.addSupportedProtocol(SAMLConstants.SAML20P_NS);
        // With no certificate, no KeyDescriptor is written. An unparsable certificate throws
        // INVALID_SIGNATURE from certificate().
        if (StringUtils.isNotBlank(sp.publicCertificate)) {
            X509KeyInfoGeneratorFactory factory = new X509KeyInfoGeneratorFactory();
            factory.setEmitEntityCertificate(true);
            BasicX509Credential credential = new BasicX509Credential();
            credential.setEntityCertificate(certificate(sp.publicCertificate));
            // The same certificate is published twice, once marked for signing and once for
            // encryption.
            for (UsageType use : new UsageType[] { UsageType.SIGNING, UsageType.ENCRYPTION }) {
                KeyDescriptor key = build(KeyDescriptor.DEFAULT_ELEMENT_NAME);
                key.setUse(use);
                try {
                    // Each KeyInfo is generated from a fresh generator from the factory, with the
                    // certificate embedded because of setEmitEntityCertificate(true).
                    key.setKeyInfo(factory.newInstance().generate(credential));
                } catch (Exception e) {
                    throw new MoSAMLException(e, SAMLErrorCode.UNKNOWN);
                }
                descriptor.getKeyDescriptors().add(key);
            }
        }
        // Both SLO entries share the same location and differ only in binding.
        if (StringUtils.isNotBlank(sp.sloUrl)) {
            for (String binding : new String[] { SAMLConstants.SAML2_REDIRECT_BINDING_URI, SAMLConstants.SAML2_POST_BINDING_URI }) {
                SingleLogoutService slo = build(SingleLogoutService.DEFAULT_ELEMENT_NAME);
                slo.setBinding(binding);
                slo.setLocation(sp.sloUrl);
                descriptor.getSingleLogoutServices().add(slo);
            }
        }
        AssertionConsumerService acs = build(AssertionConsumerService.DEFAULT_ELEMENT_NAME);
        acs.setBinding(SAMLConstants.SAML2_POST_BINDING_URI);
        acs.setLocation(sp.acsUrl);
        // Index 0 marked default makes this POST endpoint the one the IdP uses when a request
        // names no ACS.
        acs.setIndex(0);
        acs.setIsDefault(Boolean.TRUE);
        descriptor.getAssertionConsumerServices().add(acs);
        entity.getRoleDescriptors().add(descriptor);
        return XMLHelper.nodeToString(marshall(entity));
    }

    // ---------------------------------------------------------------- incoming messages

    /**
     * Validates the Base64 SAMLResponse: status Success, a valid signature on the Response and/or the
     * Assertion against one of idpCertificates (never KeyInfo), issuer, Destination/Recipient = ACS URL
     * (when present), time window with the clock skew, audience, and replay (replayed.test(assertionId) is
     * true when the id was seen before; the caller records it; null skips the check). An EncryptedAssertion
     * is decrypted with the SP key. Attributes include the NameID under "NameID". Throws MoSAMLException.
     */
    public static MoSAMLResponse readResponse(SP sp, String samlResponse, String relayState, String idpEntityId,
            Collection<String> idpCertificates, Predicate<String> replayed) {
        Response response;
        try {
            // decode accepts deflated or plain XML. Anything that is not a Response fails the cast
            // and becomes INVALID_SAML_RESPONSE.
            response = (Response) unmarshall(decode(samlResponse));
        } catch (Exception e) {
            throw new MoSAMLException(e, SAMLErrorCode.INVALID_SAML_RESPONSE);
        }
        // Status is checked before any signature, so an unsigned error Response is reported as
        // RESPONSE_NOT_SUCCESS.
        if (response.getStatus() == null || response.getStatus().getStatusCode() == null
                || !StatusCode.SUCCESS_URI.equals(response.getStatus().getStatusCode().getValue())) {
            throw new MoSAMLException(SAMLErrorCode.RESPONSE_NOT_SUCCESS);
        }
        // The Response-level Issuer is optional, but when present it must equal idpEntityId
        // exactly (case-sensitive).
        if (response.getIssuer() != null && !StringUtils.equals(response.getIssuer().getValue(), idpEntityId)) {
            throw new MoSAMLException(SAMLErrorCode.INVALID_ISSUER);
        }
        // Destination is optional. When present, it is compared with sameUrl, so the query and one
        // trailing slash are ignored.
        if (response.getDestination() != null && !sameUrl(response.getDestination(), sp.acsUrl)) {
            throw new MoSAMLException(SAMLErrorCode.INVALID_DESTINATION);
        }
        // Blank entries, including null, are skipped. An unparsable one throws INVALID_SIGNATURE.
        // An empty list makes every verify call fail.
        List<X509Certificate> certificates = new ArrayList<>();
        for (String certificate : idpCertificates) {
            if (StringUtils.isNotBlank(certificate)) {
                certificates.add(certificate(certificate));
            }
        }
        // Remembered so that an unsigned assertion is accepted only under a signed Response.
        boolean signed = response.getSignature() != null;
        if (signed) {
            verify(response.getSignature(), certificates);
        }
        Assertion assertion;
        // An encrypted assertion takes precedence over plain ones, and only the first one of the
        // chosen kind is used.
        if (!response.getEncryptedAssertions().isEmpty()) {
            try {
                BasicX509Credential credential = new BasicX509Credential();
                credential.setPrivateKey(MoSAMLUtils.parsePrivateKey(sp.privateKey));
                // The encrypted key is searched for inline in EncryptedData, then as a sibling in
                // the EncryptedAssertion, then through a RetrievalMethod reference.
                ChainingEncryptedKeyResolver keys = new ChainingEncryptedKeyResolver();
                keys.getResolverChain().add(new InlineEncryptedKeyResolver());
                keys.getResolverChain().add(new EncryptedElementTypeEncryptedKeyResolver());
                keys.getResolverChain().add(new SimpleRetrievalMethodEncryptedKeyResolver());
                // No data-key resolver is given, so the content key must come from an EncryptedKey
                // that the SP private key, in the static resolver, can decrypt.
                Decrypter decrypter = new Decrypter(null, new StaticKeyInfoCredentialResolver(credential), keys);
                // Makes the decrypted assertion the root of a new DOM document instead of leaving
                // it under the Response's document.
                decrypter.setRootInNewDocument(true);
                assertion = decrypter.decrypt(response.getEncryptedAssertions().get(0));
            } catch (Exception e) {
                throw new MoSAMLException(e, SAMLErrorCode.DECRYPTION_FAILED);
            }
        } else if (!response.getAssertions().isEmpty()) {
            assertion = response.getAssertions().get(0);
        } else {
            throw new MoSAMLException(SAMLErrorCode.INVALID_SAML_RESPONSE);
        }
        // An assertion signature is verified even when the Response was signed. A signed Response
        // with an unsigned assertion passes, and neither being signed fails.
        if (assertion.getSignature() != null) {
            verify(assertion.getSignature(), certificates);
        } else if (!signed) {
            throw new MoSAMLException(SAMLErrorCode.INVALID_SIGNATURE);
        }
        // Unlike the Response Issuer, the assertion Issuer is required.
        if (assertion.getIssuer() == null || !StringUtils.equals(assertion.getIssuer().getValue(), idpEntityId)) {
            throw new MoSAMLException(SAMLErrorCode.INVALID_ISSUER);
        }
        // The int is widened to long before multiplying, e.g. 5 minutes gives 300000 ms.
        long skew = sp.clockSkewMinutes * 60000L;
        Conditions conditions = assertion.getConditions();
        if (conditions != null) {
            // Example: NotOnOrAfter 10:05, skew 3 minutes, now 10:07; 10:07 is before 10:08, so
            // the assertion still passes.
            if (!inTime(conditions.getNotBefore(), conditions.getNotOnOrAfter(), skew)) {
                throw new MoSAMLException(SAMLErrorCode.INVALID_CONDITIONS);
            }
            // Restrictions are ANDed and the audiences within one are ORed: each restriction must
            // name sp.entityId. No restrictions at all passes.
            for (AudienceRestriction restriction : conditions.getAudienceRestrictions()) {
                boolean found = false;
                for (Audience audience : restriction.getAudiences()) {
                    found |= StringUtils.equals(audience.getAudienceURI(), sp.entityId);
                }
                if (!found) {
                    throw new MoSAMLException(SAMLErrorCode.INVALID_AUDIENCE);
                }
            }
        }
        Subject subject = assertion.getSubject();
        if (subject != null) {
            // Each confirmation that has data is checked, for Recipient and time window only; the
            // confirmation Method is not checked.
            for (SubjectConfirmation confirmation : subject.getSubjectConfirmations()) {
                SubjectConfirmationData data = confirmation.getSubjectConfirmationData();
                if (data == null) {
                    continue;
                }
                if (data.getRecipient() != null && !sameUrl(data.getRecipient(), sp.acsUrl)) {
                    throw new MoSAMLException(SAMLErrorCode.INVALID_DESTINATION);
                }
                if (!inTime(data.getNotBefore(), data.getNotOnOrAfter(), skew)) {
                    throw new MoSAMLException(SAMLErrorCode.INVALID_CONDITIONS);
                }
            }
        }
        // Runs only after every other check passed, so the predicate sees only assertions that
        // would otherwise be accepted.
        if (replayed != null && replayed.test(assertion.getID())) {
            throw new MoSAMLException(SAMLErrorCode.ASSERTION_REPLAYED);
        }

        // Null when there is no Subject or NameID, and then stored as a one-element array holding
        // null below.
        String nameId = subject != null && subject.getNameID() != null ? subject.getNameID().getValue() : null;
        String sessionIndex = null;
        // defaultIfBlank keeps the first non-blank value. Statements with "" and then "s1" give
        // "s1".
        for (AuthnStatement statement : assertion.getAuthnStatements()) {
            sessionIndex = StringUtils.defaultIfBlank(sessionIndex, statement.getSessionIndex());
        }
        Map<String, String[]> attributes = new LinkedHashMap<>();
        for (AttributeStatement statement : assertion.getAttributeStatements()) {
            for (Attribute attribute : statement.getAttributes()) {
                List<String> values = new ArrayList<>();
                for (XMLObject value : attribute.getAttributeValues()) {
                    // Typed string values give their text. Other value types fall back to the DOM
                    // text content, or null when there is no DOM.
                    values.add(value instanceof XSString ? ((XSString) value).getValue()
                            : value.getDOM() != null ? value.getDOM().getTextContent() : null);
                }
                // Attributes with the same name in several statements are merged, earlier values
                // first. "role" [a] then "role" [b] gives [a, b].
                String[] old = attributes.get(attribute.getName());
                if (old != null) {
                    values.addAll(0, Arrays.asList(old));
                }
                attributes.put(attribute.getName(), values.toArray(new String[0]));
            }
        }
        // Written last, so it replaces any attribute literally named "NameID".
        attributes.put("NameID", new String[] { nameId });
        return new MoSAMLResponse(nameId, sessionIndex, relayState, attributes);
    }

    /** Issuer of a SAML message parameter (Base64, deflated or not), without validation; null when absent or unreadable. */
    public static String getIssuer(String samlMessage) {
        // Null, empty or whitespace input returns null without parsing.
        if (StringUtils.isBlank(samlMessage)) {
            return null;
        }
        try {
            XMLObject message = unmarshall(decode(samlMessage));
            // Responses and logout responses carry the Issuer through StatusResponseType.
            // AuthnRequest and LogoutRequest carry it through RequestAbstractType.
            Issuer issuer = message instanceof StatusResponseType ? ((StatusResponseType) message).getIssuer()
                    : message instanceof RequestAbstractType ? ((RequestAbstractType) message).getIssuer() : null;
            // Falls back to the first plain assertion's Issuer. Encrypted assertions are not
            // opened.
            if (issuer == null && message instanceof Response && !((Response) message).getAssertions().isEmpty()) {
                issuer = ((Response) message).getAssertions().get(0).getIssuer();
            }
            return issuer != null ? issuer.getValue() : null;
        } catch (Exception e) {
            // Any failure, such as bad Base64, a bad deflate stream or bad XML, gives null instead
            // of an exception.
            return null;
        }
    }

    /** The XML of a SAML message parameter: Base64-decoded, then inflated if it is not plain XML (Redirect binding). */
    public static String decode(String samlMessage) throws IOException {
        // The MIME decoder ignores line breaks that some IdPs insert into the Base64. A null
        // argument throws NullPointerException here.
        byte[] bytes = Base64.getMimeDecoder().decode(samlMessage.trim());
        String xml = new String(bytes, StandardCharsets.UTF_8).trim();
        // Plain XML is recognised by its leading "<" after trimming. Anything else is treated as
        // deflated.
        if (xml.startsWith("<")) {
            return xml;
        }
        // nowrap=true reads raw DEFLATE with no zlib header or checksum, the same format encode
        // writes for the Redirect binding.
        try (InflaterInputStream in = new InflaterInputStream(new ByteArrayInputStream(bytes), new Inflater(true))) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    // ---------------------------------------------------------------- javax-servlet conveniences

    /** Sends the output of authnRequest/logoutRequest/logoutResponse: a redirect, or the POST page written as HTML. */
    public static void send(HttpServletResponse response, String binding, String message) throws IOException {
        // The binding must be the one the message was built with. Otherwise an HTML page would be
        // used as a redirect location, or a URL written as a page.
        if (isPost(binding)) {
            response.setContentType("text/html;charset=utf-8");
            response.getWriter().write(message);
        } else {
            // The message is already the full destination URL with its query string.
            response.sendRedirect(message);
        }
    }

    /**
     * AuthnRequest from the IdP config (SSO URL and binding, SignedRequest, NameID format, ForceAuthn, passive, context
     * class). With a request, the XML of a configuration test's request (relay state containing "testidpconfiguration")
     * is kept in its session under TEST_REQUEST_ATTRIBUTE for the test result page.
     */
    public static void sendAuthnRequest(HttpServletRequest request, HttpServletResponse response, SP sp, MoIDPConfig idp,
            String relayState) throws IOException {
        String binding = idp.getSsoBindingType();
        // "Others" switches to the free-text class from the config. Any other value, including
        // "None", is passed on as it is.
        String context = StringUtils.equals(idp.getAuthnContextClass(), "Others") ? idp.getOtherAuthnContextClass()
                : idp.getAuthnContextClass();
        // A null SignedRequest counts as unsigned. Null ForceAuthn and passive values leave those
        // attributes out.
        String message = authnRequest(sp, idp.getSsoUrl(), binding, Boolean.TRUE.equals(idp.getSignedRequest()),
                idp.getNameIdFormat(), idp.getForceAuthentication(), idp.getPassiveSSO(), context, relayState);
        // The servlet request is used only here, so callers may pass null to skip storing the test
        // request.
        if (request != null && StringUtils.contains(relayState, "testidpconfiguration")) {
            // POST reads the hidden input's raw Base64 value. Redirect appends "&" so the value is
            // found even as the last parameter, then URL-decodes it:
            // "...?SAMLRequest=ab%2B&RelayState=x" gives "ab+".
            String value = isPost(binding) ? StringUtils.substringBetween(message, "name=\"SAMLRequest\" value=\"", "\"")
                    : URLDecoder.decode(StringUtils.substringBetween(message + "&", "SAMLRequest=", "&"), StandardCharsets.UTF_8);
            // decode inflates the Redirect form and leaves the POST form as plain XML, so the
            // session always holds readable XML.
            request.getSession().setAttribute(TEST_REQUEST_ATTRIBUTE, decode(value));
        }
        send(response, binding, message);
    }

    /** readResponse on the request's SAMLResponse and RelayState, against the IdP's entity id and certificates. */
    public static MoSAMLResponse readResponse(HttpServletRequest request, SP sp, MoIDPConfig idp,
            Predicate<String> replayed) {
        // A LinkedHashSet drops duplicates and keeps the configured list ahead of the single
        // certificate. A null single certificate is later skipped as blank.
        Collection<String> certificates = new LinkedHashSet<>();
        if (idp.getCertificates() != null) {
            certificates.addAll(idp.getCertificates());
        }
        certificates.add(idp.getX509Certificate());
        return readResponse(sp, request.getParameter("SAMLResponse"), request.getParameter("RelayState"),
                idp.getIdpEntityId(), certificates, replayed);
    }

    /** LogoutRequest to the IdP's SLO URL with its SLO binding. */
    public static void sendLogoutRequest(HttpServletResponse response, SP sp, MoIDPConfig idp, boolean signed,
            String nameId, String sessionIndex, String relayState) throws IOException {
        // The same SLO binding is used to build and to send, as send requires.
        send(response, idp.getSloBindingType(),
                logoutRequest(sp, idp.getSloUrl(), idp.getSloBindingType(), signed, nameId, sessionIndex, relayState));
    }

    /**
     * LogoutResponse to the request's SAMLRequest, echoing its RelayState, sent to the IdP's SLO response URL
     * (or SLO URL) with the given binding (null: the IdP's SLO binding).
     */
    public static void sendLogoutResponse(HttpServletRequest request, HttpServletResponse response, SP sp,
            MoIDPConfig idp, String binding, boolean signed) throws IOException {
        // The chosen binding is used both to build and to send the response.
        binding = binding != null ? binding : idp.getSloBindingType();
        // A blank response location falls back to the SLO URL.
        String destination = StringUtils.defaultIfBlank(idp.getSloResponseLocationUrl(), idp.getSloUrl());
        send(response, binding, logoutResponse(sp, destination, binding, signed, request.getParameter("SAMLRequest"),
                request.getParameter("RelayState")));
    }

    // ---------------------------------------------------------------- internals

    private static String encode(SP sp, SignableSAMLObject message, String parameter, String binding, boolean signed,
            String relayState) {
        // Every message passed in is either a request or a status response, so one of the two
        // casts applies.
        String destination = message instanceof RequestAbstractType
                ? ((RequestAbstractType) message).getDestination() : ((StatusResponseType) message).getDestination();
        try {
            if (isPost(binding)) {
                // For POST, the signature is enveloped inside the XML. Unsigned messages are just
                // marshalled.
                Element element = signed ? sign(message, sp) : marshall(message);
                // The POST value is neither deflated nor URL-encoded. Its Base64 characters need
                // no HTML escaping, unlike the destination and relay state.
                String value = Base64.getEncoder().encodeToString(
                        XMLHelper.nodeToString(element).getBytes(StandardCharsets.UTF_8));
                // The form submits itself on load; the noscript button added at the end covers
                // browsers without scripting.
                String html = "<!DOCTYPE html><html><body onload=\"document.forms[0].submit()\"><form method=\"post\" action=\""
                        + escape(destination) + "\"><input type=\"hidden\" name=\"" + parameter
                        + "\" value=\"" + value + "\"/>";
                if (StringUtils.isNotEmpty(relayState)) {
                    html += "<input type=\"hidden\" name=\"RelayState\" value=\"" + escape(relayState) + "\"/>";
                }
                return html + "<noscript><input type=\"submit\" value=\"Continue\"/></noscript></form></body></html>";
            }
            // For Redirect, the XML itself is never signed. The signature, if any, covers the
            // query string below.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // Closing the stream finishes the deflate data before toByteArray reads it.
            // Deflater(..., true) writes raw DEFLATE, which decode reads back.
            try (DeflaterOutputStream out = new DeflaterOutputStream(bytes, new Deflater(Deflater.DEFLATED, true))) {
                out.write(XMLHelper.nodeToString(marshall(message)).getBytes(StandardCharsets.UTF_8));
            }
            String query = parameter + "=" + urlEncode(Base64.getEncoder().encodeToString(bytes.toByteArray()));
            if (StringUtils.isNotEmpty(relayState)) {
                query += "&RelayState=" + urlEncode(relayState);
            }
            // The signed text is exactly "SAMLRequest=...&RelayState=...&SigAlg=..." with
            // URL-encoded values and in this order. The receiver rebuilds the same string to
            // verify, so reordering the parameters or changing their encoding breaks the
            // signature.
            if (signed) {
                query += "&SigAlg=" + urlEncode(SignatureConstants.ALGO_ID_SIGNATURE_RSA_SHA256);
                java.security.Signature signature = java.security.Signature.getInstance("SHA256withRSA");
                signature.initSign(MoSAMLUtils.parsePrivateKey(sp.privateKey));
                signature.update(query.getBytes(StandardCharsets.UTF_8));
                query += "&Signature=" + urlEncode(Base64.getEncoder().encodeToString(signature.sign()));
            }
            // A destination that already has a query gets the parameters added with "&" instead of
            // a second "?".
            return destination + (StringUtils.contains(destination, "?") ? "&" : "?") + query;
        } catch (MoSAMLException e) {
            throw e;
        } catch (Exception e) {
            throw new MoSAMLException(e, SAMLErrorCode.UNKNOWN);
        }
    }

    /** Enveloped RSA-SHA256 signature (SHA-256 digest, exclusive c14n) with the SP key; returns the signed DOM. */
    private static Element sign(SignableSAMLObject message, SP sp) throws Exception {
        // Needs both the SP certificate, which goes into KeyInfo, and the private key. A blank or
        // unparsable certificate throws INVALID_SIGNATURE.
        BasicX509Credential credential = new BasicX509Credential();
        credential.setEntityCertificate(certificate(sp.publicCertificate));
        credential.setPrivateKey(MoSAMLUtils.parsePrivateKey(sp.privateKey));
        Signature signature = build(Signature.DEFAULT_ELEMENT_NAME);
        signature.setSigningCredential(credential);
        signature.setSignatureAlgorithm(SignatureConstants.ALGO_ID_SIGNATURE_RSA_SHA256);
        signature.setCanonicalizationAlgorithm(SignatureConstants.ALGO_ID_C14N_EXCL_OMIT_COMMENTS);
        X509KeyInfoGeneratorFactory factory = new X509KeyInfoGeneratorFactory();
        factory.setEmitEntityCertificate(true);
        signature.setKeyInfo(factory.newInstance().generate(credential));
        // Attaching the signature to the message creates its content reference to the message ID,
        // which the next statement reads, so this order is required.
        message.setSignature(signature);
        ((SAMLObjectContentReference) signature.getContentReferences().get(0))
                .setDigestAlgorithm(SignatureConstants.ALGO_ID_DIGEST_SHA256);
        // Signer works on the marshalled DOM, so marshalling must come before signObject. That
        // call then fills in the digest and signature value in place.
        Element element = marshall(message);
        Signer.signObject(signature);
        return element;
    }

    /** Profile check (reference to the signed element), then the signature against any of the certificates. */
    private static void verify(Signature signature, List<X509Certificate> certificates) {
        try {
            // Checks the SAML signature profile, such as a single reference pointing to the signed
            // element's ID with the expected transforms, before any cryptographic work.
            new SAMLSignatureProfileValidator().validate(signature);
        } catch (Exception e) {
            throw new MoSAMLException(e, SAMLErrorCode.INVALID_SIGNATURE);
        }
        // The first certificate that validates ends the method. Failures are ignored until all
        // certificates have been tried.
        for (X509Certificate certificate : certificates) {
            BasicX509Credential credential = new BasicX509Credential();
            credential.setEntityCertificate(certificate);
            try {
                new SignatureValidator(credential).validate(signature);
                return;
            } catch (Exception e) {
                // try the next configured certificate
            }
        }
        // Reached when no certificate validates the signature, including when the list is empty.
        throw new MoSAMLException(SAMLErrorCode.INVALID_SIGNATURE);
    }

    /**
     * A missing bound leaves that side open. Example: NotBefore 10:00 with a 2-minute skew already
     * accepts a current time of 9:59.
     */
    private static boolean inTime(DateTime notBefore, DateTime notOnOrAfter, long skew) {
        long now = System.currentTimeMillis();
        return (notBefore == null || notBefore.getMillis() - skew <= now)
                && (notOnOrAfter == null || now < notOnOrAfter.getMillis() + skew);
    }

    private static boolean sameUrl(String a, String b) {
        return StringUtils.equalsIgnoreCase(StringUtils.removeEnd(StringUtils.substringBefore(a, "?"), "/"),
                StringUtils.removeEnd(StringUtils.substringBefore(b, "?"), "/"));
    }

    /**
     * Used for SP and IdP certificates alike, so any unparsable certificate is reported as
     * INVALID_SIGNATURE.
     */
    private static X509Certificate certificate(String pem) {
        X509Certificate certificate = MoSAMLUtils.parseCertificate(pem);
        if (certificate == null) {
            throw new MoSAMLException(SAMLErrorCode.INVALID_SIGNATURE);
        }
        return certificate;
    }

    private static String escape(String value) {
        // "&" is replaced first, so the entities added by the later replacements are not escaped a
        // second time.
        return value.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String urlEncode(String value) {
        // Form encoding, so a space becomes "+".
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    private static String newId() {
        // 32 hex digits after "_". The prefix keeps the ID a valid XML NCName, which must not
        // begin with a digit.
        return "_" + UUID.randomUUID().toString().replace("-", "");
    }

    private static Issuer issuer(String entityId) {
        Issuer issuer = build(Issuer.DEFAULT_ELEMENT_NAME);
        issuer.setValue(entityId);
        return issuer;
    }

    private static Status status(String code) {
        Status status = build(Status.DEFAULT_ELEMENT_NAME);
        StatusCode statusCode = build(StatusCode.DEFAULT_ELEMENT_NAME);
        statusCode.setValue(code);
        status.setStatusCode(statusCode);
        return status;
    }

    /**
     * The cast is unchecked, so a mismatch between the QName and the assigned type fails only
     * where the result is assigned.
     */
    @SuppressWarnings("unchecked")
    private static <T> T build(QName name) {
        return (T) Configuration.getBuilderFactory().getBuilder(name).buildObject(name);
    }

    /**
     * Marshalling failures are reported as UNKNOWN.
     */
    private static Element marshall(XMLObject object) {
        try {
            return Configuration.getMarshallerFactory().getMarshaller(object).marshall(object);
        } catch (Exception e) {
            throw new MoSAMLException(e, SAMLErrorCode.UNKNOWN);
        }
    }

    /** The OpenSAML object of an XML document, read with the shared parser pool. */
    public static XMLObject unmarshall(String xml) throws Exception {
        Element element = Configuration.getParserPool().parse(new StringReader(xml)).getDocumentElement();
        // The unmarshaller is chosen by the root element's name, so the returned type depends on
        // the document.
        return Configuration.getUnmarshallerFactory().getUnmarshaller(element).unmarshall(element);
    }
}
