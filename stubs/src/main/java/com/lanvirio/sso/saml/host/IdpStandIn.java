// Identity-provider stand-in, served by the host runner under /idp: a plain SAML 2.0 IdP (OpenSAML 2) that signs
// users in by the name typed into its form, so that the plug-ins' single sign-on and logout can be tried here.
package com.lanvirio.sso.saml.host;

import org.apache.commons.lang3.StringUtils;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.joda.time.DateTime;
import org.opensaml.Configuration;
import org.opensaml.DefaultBootstrap;
import org.opensaml.common.SAMLObject;
import org.opensaml.common.SignableSAMLObject;
import org.opensaml.common.impl.SecureRandomIdentifierGenerator;
import org.opensaml.common.xml.SAMLConstants;
import org.opensaml.saml2.core.*;
import org.opensaml.saml2.metadata.*;
import org.opensaml.xml.XMLObject;
import org.opensaml.xml.parse.BasicParserPool;
import org.opensaml.xml.schema.XSString;
import org.opensaml.xml.schema.impl.XSStringBuilder;
import org.opensaml.xml.security.credential.UsageType;
import org.opensaml.xml.security.x509.BasicX509Credential;
import org.opensaml.xml.security.x509.X509KeyInfoGeneratorFactory;
import org.opensaml.xml.signature.*;
import org.opensaml.xml.util.Base64;
import org.opensaml.xml.util.XMLHelper;
import org.opensaml.common.impl.SAMLObjectContentReference;
import org.w3c.dom.Element;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.namespace.QName;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

/**
 * Serves /metadata, /sso and /slo from one servlet. A SAMLRequest to /sso gets a sign-in form
 * built from the SP's AuthnRequest. Posting that form records the SP's consumer URL and a new
 * session index under the typed name, then auto-posts a response whose assertion and envelope are
 * both signed with the key pair and self-signed certificate made in the constructor. /slo answers
 * an SP's LogoutRequest at a logout URL derived from the consumer URL, or, given a signed-in
 * username, sends that SP a LogoutRequest. Each name keeps one SP session, so a later sign-in
 * replaces it.
 */
public class IdpStandIn extends HttpServlet {
    private static final SecureRandomIdentifierGenerator IDS;
    private final BasicX509Credential credential = new BasicX509Credential();
    /** SP entity id -> its assertion consumer URL, recorded at sign-in; name id -> [SP entity id, session index]. */
    private final Map<String, String> consumers = new ConcurrentHashMap<>();
    private final Map<String, String[]> sessions = new ConcurrentHashMap<>();

    static {
        try {
            DefaultBootstrap.bootstrap();
            IDS = new SecureRandomIdentifierGenerator();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public IdpStandIn() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        credential.setEntityCertificate(selfSigned(pair, "CN=idp-stand-in"));
        credential.setPrivateKey(pair.getPrivate());
    }

    /** A self-signed certificate of the key pair for this name, valid from yesterday for ten years. */
    static X509Certificate selfSigned(KeyPair pair, String subject) throws Exception {
        X500Name name = new X500Name(subject);
        long now = System.currentTimeMillis();
        return new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name,
                BigInteger.valueOf(now), new Date(now - 86400000L), new Date(now + 3650L * 86400000L), name, pair.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())));
    }

    public X509Certificate getCertificate() {
        return credential.getEntityCertificate();
    }

    public static String entityId(HttpServletRequest request) {
        return request.getScheme() + "://" + request.getServerName() + ":" + request.getServerPort() + "/idp";
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // GET is handled exactly as POST, instead of HttpServlet's default error for a method with
        // no handler, so Redirect-binding messages arrive here too; the decoding step then tells
        // the two bindings apart by the request method.
        doPost(request, response);
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String path = StringUtils.defaultString(request.getPathInfo());
        try {
            if (path.startsWith("/metadata")) {
                response.setContentType("application/xml");
                response.getWriter().write(marshall(metadata(entityId(request))));
            } else if (path.startsWith("/sso")) {
                sso(request, response);
            } else if (path.startsWith("/slo")) {
                slo(request, response);
            } else {
                response.sendError(404);
            }
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    private void sso(HttpServletRequest request, HttpServletResponse response) throws Exception {
        String samlRequest = request.getParameter("SAMLRequest");
        String relayState = StringUtils.defaultString(request.getParameter("RelayState"));
        if (samlRequest != null) {
            AuthnRequest authnRequest = (AuthnRequest) unmarshall(decode(samlRequest, "GET".equals(request.getMethod())));
            Host.page(response, "Sign in at the identity provider", "<form method='post' action='" + request.getRequestURI() + "'>"
                    + hidden("acs", authnRequest.getAssertionConsumerServiceURL()) + hidden("sp", authnRequest.getIssuer().getValue())
                    + hidden("requestId", authnRequest.getID()) + hidden("RelayState", relayState)
                    + "<p>User name <input name='username'></p><p>E-mail <input name='email'></p>"
                    + "<p>First name <input name='firstName'></p><p>Last name <input name='lastName'></p>"
                    + "<p>Groups (comma separated) <input name='groups'></p><p><button type='submit'>Sign in</button></p></form>");
            return;
        }
        String username = request.getParameter("username");
        if (StringUtils.isBlank(username) || StringUtils.isBlank(request.getParameter("acs"))) {
            response.sendError(400, "SAMLRequest or username missing");
            return;
        }
        String acs = request.getParameter("acs"), sp = request.getParameter("sp");
        String sessionIndex = IDS.generateIdentifier();
        consumers.put(sp, acs);
        sessions.put(username, new String[]{sp, sessionIndex});
        Response samlResponse = response(entityId(request), acs, sp, request.getParameter("requestId"), username, sessionIndex,
                attributes(request));
        post(response, acs, "SAMLResponse", marshallSigned(samlResponse, samlResponse.getAssertions().get(0)), relayState);
    }

    private Map<String, String[]> attributes(HttpServletRequest request) {
        Map<String, String[]> attributes = new java.util.LinkedHashMap<>();
        for (String name : new String[]{"email", "firstName", "lastName"}) {
            if (StringUtils.isNotBlank(request.getParameter(name))) {
                attributes.put(name, new String[]{request.getParameter(name).trim()});
            }
        }
        if (StringUtils.isNotBlank(request.getParameter("groups"))) {
            attributes.put("groups", StringUtils.stripAll(StringUtils.split(request.getParameter("groups"), ",")));
        }
        return attributes;
    }

    /** SP-started logout: answers the SP's LogoutRequest; IdP-started logout: /idp/slo?username=... sends one to the SP. */
    private void slo(HttpServletRequest request, HttpServletResponse response) throws Exception {
        String relayState = StringUtils.defaultString(request.getParameter("RelayState"));
        if (request.getParameter("SAMLRequest") != null) {
            LogoutRequest logoutRequest = (LogoutRequest) unmarshall(decode(request.getParameter("SAMLRequest"),
                    "GET".equals(request.getMethod())));
            String sp = logoutRequest.getIssuer().getValue();
            sessions.remove(logoutRequest.getNameID() == null ? "" : logoutRequest.getNameID().getValue());
            LogoutResponse logoutResponse = build(LogoutResponse.DEFAULT_ELEMENT_NAME);
            String destination = logoutUrl(consumers.get(sp));
            header(logoutResponse, entityId(request), destination);
            logoutResponse.setInResponseTo(logoutRequest.getID());
            logoutResponse.setStatus(success());
            post(response, destination, "SAMLResponse", marshallSigned(logoutResponse, null), relayState);
        } else if (request.getParameter("SAMLResponse") != null) {
            Host.page(response, "Signed out", "<p>You are signed out of the identity provider.</p>");
        } else if (sessions.containsKey(StringUtils.defaultString(request.getParameter("username")))) {
            String username = request.getParameter("username");
            String[] session = sessions.remove(username);
            LogoutRequest logoutRequest = build(LogoutRequest.DEFAULT_ELEMENT_NAME);
            String destination = logoutUrl(consumers.get(session[0]));
            logoutRequest.setID(IDS.generateIdentifier());
            logoutRequest.setIssueInstant(new DateTime());
            logoutRequest.setDestination(destination);
            logoutRequest.setIssuer(issuer(entityId(request)));
            logoutRequest.setNameID(nameId(username));
            SessionIndex index = build(SessionIndex.DEFAULT_ELEMENT_NAME);
            index.setSessionIndex(session[1]);
            logoutRequest.getSessionIndexes().add(index);
            post(response, destination, "SAMLRequest", marshallSigned(logoutRequest, null), relayState);
        } else {
            response.sendError(400, "no SAML message and no signed-in user given");
        }
    }

    /** The plug-ins take logout messages at /plugins/servlet/saml/logout beside their consumer /plugins/servlet/saml/auth. */
    private static String logoutUrl(String acs) {
        return StringUtils.substringBefore(StringUtils.defaultString(acs), "/saml/auth") + "/saml/logout";
    }

    public Response response(String idp, String acs, String sp, String inResponseTo, String username, String sessionIndex,
                             Map<String, String[]> attributes) {
        DateTime now = new DateTime();
        Response samlResponse = build(Response.DEFAULT_ELEMENT_NAME);
        header(samlResponse, idp, acs);
        samlResponse.setInResponseTo(inResponseTo);
        samlResponse.setStatus(success());
        Assertion assertion = build(Assertion.DEFAULT_ELEMENT_NAME);
        assertion.setID(IDS.generateIdentifier());
        assertion.setIssueInstant(now);
        assertion.setIssuer(issuer(idp));
        Subject subject = build(Subject.DEFAULT_ELEMENT_NAME);
        subject.setNameID(nameId(username));
        SubjectConfirmation confirmation = build(SubjectConfirmation.DEFAULT_ELEMENT_NAME);
        confirmation.setMethod(SubjectConfirmation.METHOD_BEARER);
        SubjectConfirmationData data = build(SubjectConfirmationData.DEFAULT_ELEMENT_NAME);
        data.setRecipient(acs);
        data.setInResponseTo(inResponseTo);
        data.setNotOnOrAfter(now.plusMinutes(5));
        confirmation.setSubjectConfirmationData(data);
        subject.getSubjectConfirmations().add(confirmation);
        assertion.setSubject(subject);
        Conditions conditions = build(Conditions.DEFAULT_ELEMENT_NAME);
        conditions.setNotBefore(now.minusMinutes(1));
        conditions.setNotOnOrAfter(now.plusMinutes(5));
        AudienceRestriction restriction = build(AudienceRestriction.DEFAULT_ELEMENT_NAME);
        Audience audience = build(Audience.DEFAULT_ELEMENT_NAME);
        audience.setAudienceURI(sp);
        restriction.getAudiences().add(audience);
        conditions.getAudienceRestrictions().add(restriction);
        assertion.setConditions(conditions);
        AuthnStatement statement = build(AuthnStatement.DEFAULT_ELEMENT_NAME);
        statement.setAuthnInstant(now);
        statement.setSessionIndex(sessionIndex);
        AuthnContext context = build(AuthnContext.DEFAULT_ELEMENT_NAME);
        AuthnContextClassRef classRef = build(AuthnContextClassRef.DEFAULT_ELEMENT_NAME);
        classRef.setAuthnContextClassRef(AuthnContext.PPT_AUTHN_CTX);
        context.setAuthnContextClassRef(classRef);
        statement.setAuthnContext(context);
        assertion.getAuthnStatements().add(statement);
        AttributeStatement attributeStatement = build(AttributeStatement.DEFAULT_ELEMENT_NAME);
        XSStringBuilder strings = (XSStringBuilder) Configuration.getBuilderFactory().getBuilder(XSString.TYPE_NAME);
        attributes.forEach((name, values) -> {
            Attribute attribute = build(Attribute.DEFAULT_ELEMENT_NAME);
            attribute.setName(name);
            for (String value : values) {
                XSString string = strings.buildObject(AttributeValue.DEFAULT_ELEMENT_NAME, XSString.TYPE_NAME);
                string.setValue(value);
                attribute.getAttributeValues().add(string);
            }
            attributeStatement.getAttributes().add(attribute);
        });
        assertion.getAttributeStatements().add(attributeStatement);
        samlResponse.getAssertions().add(assertion);
        return samlResponse;
    }

    private EntityDescriptor metadata(String idp) throws Exception {
        EntityDescriptor entity = build(EntityDescriptor.DEFAULT_ELEMENT_NAME);
        entity.setEntityID(idp);
        IDPSSODescriptor descriptor = build(IDPSSODescriptor.DEFAULT_ELEMENT_NAME);
        descriptor.addSupportedProtocol(SAMLConstants.SAML20P_NS);
        KeyDescriptor key = build(KeyDescriptor.DEFAULT_ELEMENT_NAME);
        key.setUse(UsageType.SIGNING);
        key.setKeyInfo(keyInfos().newInstance().generate(credential));
        descriptor.getKeyDescriptors().add(key);
        for (String binding : new String[]{SAMLConstants.SAML2_REDIRECT_BINDING_URI, SAMLConstants.SAML2_POST_BINDING_URI}) {
            SingleLogoutService slo = build(SingleLogoutService.DEFAULT_ELEMENT_NAME);
            slo.setBinding(binding);
            slo.setLocation(idp + "/slo");
            descriptor.getSingleLogoutServices().add(slo);
        }
        NameIDFormat format = build(NameIDFormat.DEFAULT_ELEMENT_NAME);
        format.setFormat(NameIDType.UNSPECIFIED);
        descriptor.getNameIDFormats().add(format);
        for (String binding : new String[]{SAMLConstants.SAML2_REDIRECT_BINDING_URI, SAMLConstants.SAML2_POST_BINDING_URI}) {
            SingleSignOnService sso = build(SingleSignOnService.DEFAULT_ELEMENT_NAME);
            sso.setBinding(binding);
            sso.setLocation(idp + "/sso");
            descriptor.getSingleSignOnServices().add(sso);
        }
        entity.getRoleDescriptors().add(descriptor);
        return entity;
    }

    private static X509KeyInfoGeneratorFactory keyInfos() {
        X509KeyInfoGeneratorFactory factory = new X509KeyInfoGeneratorFactory();
        factory.setEmitEntityCertificate(true);
        return factory;
    }

    private static void header(StatusResponseType message, String idp, String destination) {
        message.setID(IDS.generateIdentifier());
        message.setIssueInstant(new DateTime());
        message.setDestination(destination);
        message.setIssuer(issuer(idp));
    }

    private static Issuer issuer(String value) {
        Issuer issuer = build(Issuer.DEFAULT_ELEMENT_NAME);
        issuer.setValue(value);
        return issuer;
    }

    private static NameID nameId(String value) {
        NameID nameId = build(NameID.DEFAULT_ELEMENT_NAME);
        nameId.setFormat(NameIDType.UNSPECIFIED);
        nameId.setValue(value);
        return nameId;
    }

    private static Status success() {
        Status status = build(Status.DEFAULT_ELEMENT_NAME);
        StatusCode code = build(StatusCode.DEFAULT_ELEMENT_NAME);
        code.setValue(StatusCode.SUCCESS_URI);
        status.setStatusCode(code);
        return status;
    }

    /** Signs the inner assertion (when given), then the message itself: RSA-SHA256, SHA-256 digest, exclusive c14n. */
    public String marshallSigned(SignableSAMLObject message, Assertion assertion) throws Exception {
        Signature inner = assertion == null ? null : signature(assertion);
        Signature outer = signature(message);
        Configuration.getMarshallerFactory().getMarshaller(message).marshall(message);
        if (inner != null) {
            Signer.signObject(inner);
        }
        Signer.signObject(outer);
        return XMLHelper.nodeToString(message.getDOM());
    }

    private Signature signature(SignableSAMLObject object) throws Exception {
        Signature signature = build(Signature.DEFAULT_ELEMENT_NAME);
        signature.setSigningCredential(credential);
        signature.setSignatureAlgorithm(SignatureConstants.ALGO_ID_SIGNATURE_RSA_SHA256);
        signature.setCanonicalizationAlgorithm(SignatureConstants.ALGO_ID_C14N_EXCL_OMIT_COMMENTS);
        signature.setKeyInfo(keyInfos().newInstance().generate(credential));
        object.setSignature(signature);
        ((SAMLObjectContentReference) signature.getContentReferences().get(0))
                .setDigestAlgorithm(SignatureConstants.ALGO_ID_DIGEST_SHA256);
        return signature;
    }

    private static String marshall(XMLObject object) throws Exception {
        return XMLHelper.nodeToString(Configuration.getMarshallerFactory().getMarshaller(object).marshall(object));
    }

    private static SAMLObject unmarshall(byte[] xml) throws Exception {
        BasicParserPool parser = new BasicParserPool();
        parser.setNamespaceAware(true);
        Element element = parser.parse(new ByteArrayInputStream(xml)).getDocumentElement();
        return (SAMLObject) Configuration.getUnmarshallerFactory().getUnmarshaller(element).unmarshall(element);
    }

    /** Redirect binding: Base64 of raw deflate; POST binding: Base64 alone. */
    private static byte[] decode(String message, boolean deflated) throws IOException {
        byte[] bytes = Base64.decode(message);
        if (!deflated) {
            return bytes;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new InflaterInputStream(new ByteArrayInputStream(bytes), new Inflater(true)).transferTo(out);
        return out.toByteArray();
    }

    @SuppressWarnings("unchecked")
    private static <T extends XMLObject> T build(QName name) {
        return (T) Configuration.getBuilderFactory().getBuilder(name).buildObject(name);
    }

    private static String hidden(String name, String value) {
        return "<input type='hidden' name='" + name + "' value='" + Host.escape(value) + "'>";
    }

    private static void post(HttpServletResponse response, String url, String name, String xml, String relayState) throws IOException {
        Host.page(response, "Sending you on", "<form method='post' action='" + Host.escape(url) + "'>"
                + hidden(name, Base64.encodeBytes(xml.getBytes(StandardCharsets.UTF_8), Base64.DONT_BREAK_LINES))
                + (relayState.isEmpty() ? "" : hidden("RelayState", relayState))
                + "<noscript><button type='submit'>Continue</button></noscript></form>"
                + "<script>document.forms[0].submit();</script>");
    }
}
