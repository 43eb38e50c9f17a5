// Host runner, git server: a plain stand-in for the identity providers that the git-server part checks git passwords
// against, served under /gitauth/<provider>. Each checks the user name and password against the runner's directory
// (HostState) and answers in the form the part reads: okta (/api/v1/authn), keycloak (password grant at
// /auth/realms/<realm>/protocol/openid-connect/token) and onelogin (/auth/oauth2/v2/token, for the client id and
// secret ONELOGIN_CLIENT_ID/ONELOGIN_CLIENT_SECRET, then /api/1/login/auth).
// Azure AD, whose client library only talks to https, at the root of an https connector (see azureAd()): user realm
// (GET /common/userrealm/<user>), then password grant at /common/oauth2/token.
package com.lanvirio.sso.saml.host;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jetty.ee8.servlet.ServletContextHandler;
import org.eclipse.jetty.ee8.servlet.ServletHolder;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.json.JSONObject;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.UUID;

class GitAuthStandIn extends HttpServlet {
    /** The OneLogin API credentials this stand-in was set up with, as an administrator makes them at the provider. */
    static final String ONELOGIN_CLIENT_ID = "bitbucket", ONELOGIN_CLIENT_SECRET = "secret";

    private final HostState state;

    private static KeyStore tls;

    GitAuthStandIn(HostState state) {
        this.state = state;
    }

    /**
     * Azure AD at the root of a second, https, connector (named azuread) with a certificate made at start that this JVM
     * trusts; the part takes the authority from the system property lanvirio.azuread.url, set here.
     */
    static Handler azureAd(HostState state) {
        ServletContextHandler azure = new ServletContextHandler();
        azure.setVirtualHosts(new String[]{"@azuread"});
        azure.addServlet(new ServletHolder(new GitAuthStandIn(state)), "/*");
        return new Handler.Wrapper(azure.get()) {
            @Override
            protected void doStart() throws Exception {
                SslContextFactory.Server ssl = new SslContextFactory.Server();
                ssl.setKeyStore(tls());
                ServerConnector https = new ServerConnector(getServer(), ssl);
                String url = System.getProperty("lanvirio.azuread.url");
                https.setName("azuread");
                https.setHost("localhost");
                https.setPort(url == null ? 0 : URI.create(url).getPort());
                getServer().addConnector(https);
                https.start();
                System.getProperties().putIfAbsent("lanvirio.azuread.url", "https://localhost:" + https.getLocalPort() + "/common/");
                super.doStart();
            }
        };
    }

    /** Once a JVM: a self-signed certificate for localhost, trusted from then on beside the JVM's own trust anchors. */
    private static synchronized KeyStore tls() throws Exception {
        if (tls == null) {
            KeyPair pair = KeyPairGenerator.getInstance("RSA").generateKeyPair();
            X509Certificate certificate = IdpStandIn.selfSigned(pair, "CN=localhost");
            TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trust.init((KeyStore) null);
            KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
            trusted.load(null);
            for (X509Certificate anchor : ((X509TrustManager) trust.getTrustManagers()[0]).getAcceptedIssuers()) {
                trusted.setCertificateEntry(anchor.getSubjectX500Principal() + " " + anchor.getSerialNumber(), anchor);
            }
            trusted.setCertificateEntry("gitauth-azuread", certificate);
            trust.init(trusted);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, trust.getTrustManagers(), null);
            SSLContext.setDefault(context);
            HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
            tls = KeyStore.getInstance(KeyStore.getDefaultType());
            tls.load(null);
            tls.setKeyEntry("localhost", pair.getPrivate(), new char[0], new Certificate[]{certificate});
        }
        return tls;
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        if (!StringUtils.defaultString(request.getPathInfo()).startsWith("/common/userrealm/")) {
            response.sendError(404);
            return;
        }
        response.setContentType("application/json");
        response.getWriter().write(new JSONObject().put("ver", "1.0").put("account_type", "Managed").toString());
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String path = StringUtils.defaultString(request.getPathInfo());
        JSONObject answer;
        if (path.equals("/okta/api/v1/authn")) {
            JSONObject body = body(request);
            answer = valid(body.optString("username"), body.optString("password")) ? new JSONObject().put("status", "SUCCESS")
                    : new JSONObject().put("errorCode", "E0000004").put("errorSummary", "Authentication failed");
        } else if (path.startsWith("/keycloak/auth/realms/") && path.endsWith("/protocol/openid-connect/token")) {
            answer = "password".equals(request.getParameter("grant_type"))
                    && valid(request.getParameter("username"), request.getParameter("password"))
                    ? new JSONObject().put("access_token", UUID.randomUUID().toString()).put("token_type", "Bearer")
                    : new JSONObject().put("error", "invalid_grant");
        } else if (path.equals("/onelogin/auth/oauth2/v2/token")) {
            answer = ("client_id:" + ONELOGIN_CLIENT_ID + ", client_secret:" + ONELOGIN_CLIENT_SECRET)
                    .equals(request.getHeader("Authorization")) ? new JSONObject().put("access_token", UUID.randomUUID().toString())
                    : new JSONObject().put("errorCode", 401).put("message", "Invalid client id or secret");
        } else if (path.equals("/onelogin/api/1/login/auth")) {
            JSONObject body = body(request);
            int code = valid(body.optString("username_or_email"), body.optString("password")) ? 200 : 401;
            answer = new JSONObject().put("status", new JSONObject().put("code", code).put("error", code != 200));
        } else if (path.equals("/common/oauth2/token")) {
            String username = request.getParameter("username");
            if ("password".equals(request.getParameter("grant_type")) && valid(username, request.getParameter("password"))) {
                // with an unsigned id token naming the user: the part reads the user's names from it
                Base64.Encoder base64 = Base64.getUrlEncoder().withoutPadding();
                String idToken = base64.encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8)) + "."
                        + base64.encodeToString(new JSONObject().put("upn", username).toString().getBytes(StandardCharsets.UTF_8)) + ".";
                answer = new JSONObject().put("token_type", "Bearer").put("access_token", UUID.randomUUID().toString())
                        .put("expires_in", 3600).put("id_token", idToken);
            } else {
                response.setStatus(400);
                answer = new JSONObject().put("error", "invalid_grant");
            }
        } else {
            response.sendError(404);
            return;
        }
        response.setContentType("application/json");
        response.getWriter().write(answer.toString());
    }

    private boolean valid(String username, String password) {
        return state.authenticate(username, password) != null;
    }

    private static JSONObject body(HttpServletRequest request) throws IOException {
        return new JSONObject(new String(request.getInputStream().readAllBytes(), java.nio.charset.StandardCharsets.UTF_8));
    }
}
