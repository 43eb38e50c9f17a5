/*
 * Checks a username and password against one of four identity providers (Okta, Azure AD, Keycloak
 * or OneLogin), and each public method returns whether that provider accepted them. All provider
 * details are read from the shared MoSAMLSettings at call time: domain URLs, realm, region,
 * subdomain, client id and secret, and tenant. Okta and OneLogin get JSON bodies through
 * MoHttpUtils.sendAuthPostRequestToOkta, Keycloak gets form pairs through
 * sendAuthPostRequestToKeyCloak, and Azure AD goes through an adal4j AuthenticationContext running
 * on a one-thread executor. No token or session is kept; success is decided from the response body
 * alone.
 */
package com.lanvirio.sso.saml.bitbucket;

import com.atlassian.json.jsonorg.JSONException;
import com.atlassian.json.jsonorg.JSONObject;
import com.microsoft.aad.adal4j.AuthenticationContext;
import com.microsoft.aad.adal4j.AuthenticationResult;
import com.microsoft.aad.adal4j.UserInfo;
import com.lanvirio.sso.saml.utils.MoHttpUtils;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.naming.ServiceUnavailableException;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class MoGitAuthManager {

    /**
     * Static and shared by every instance; all debug lines go through it.
     */
    private static Log LOGGER = LogFactory.getLog(MoGitAuthManager.class);
    /**
     * Default Azure AD authority passed to AuthenticationContext, used unless the
     * lanvirio.azuread.url system property is set.
     */
    private static final String AUTHORITY = "https://login.microsoftonline.com/common/";
    /**
     * Read fresh by every authentication call, so a setSettings call changes the provider details
     * for the next call.
     */
    private MoSAMLSettings settings;


    public MoGitAuthManager(MoSAMLSettings settings) {
        this.settings = settings;
    }

    /**
     * Posts the credentials to Okta's /api/v1/authn endpoint. It returns true only when the body
     * has no errorCode and its status is exactly "SUCCESS"; any other status, such as one asking
     * for a further factor, gives false. A body that is not JSON is logged and also gives false.
     */
    public Boolean gitAuthenticationFromOkta(String username, String password) throws URISyntaxException{

        LOGGER.debug("In git Authentication from okta");

        Boolean isAuthenticated = Boolean.FALSE;

        JSONObject postParameters = new JSONObject();
        postParameters = postParameterForOkta(username,password);

        // The domain from settings is used as given, with the authn path appended after it.
        String url = settings.getOktaDomainUrl() + "/api/v1/authn";

        if (StringUtils.isNotBlank(url)) {
            // Removes surrounding whitespace copied in with the configured domain before the
            // request is sent.
            url = StringUtils.trimToEmpty(url);

            // Empty map, so no headers are added beyond the content type.
            HashMap<String, String> headerForm = new HashMap<>();

            String response = MoHttpUtils.sendAuthPostRequestToOkta(url, postParameters,"application/json",headerForm);

            try {
                JSONObject authResponse = new JSONObject(response);
                LOGGER.debug("Response:-- "+authResponse.toString());
                // errorCode is tested first, so an error body counts as failure whatever status it
                // carries.
                if(authResponse.has("errorCode")){
                    isAuthenticated = Boolean.FALSE;
                }else if(authResponse.has("status") && "SUCCESS".equals(authResponse.getString("status"))){
                    isAuthenticated = Boolean.TRUE;
                }else{
                    isAuthenticated = Boolean.FALSE;
                }
            } catch (JSONException e) {
                LOGGER.error("JSONException at gitAuthenticationFromOkta" + ExceptionUtils.getMessage(e) + ExceptionUtils.getStackTrace(e));
                return false;
            }
        }

        return isAuthenticated;
    }

    /**
     * A non-null result from the helper counts as authenticated. The helper throws
     * ServiceUnavailableException when no token comes back, so a rejected login reaches the caller
     * as an exception rather than as false.
     */
    public Boolean gitAuthenticationFromAzureAD(String username, String password) throws Exception {
        LOGGER.debug("gitAuthenticationFromAzureAD called");
        Boolean isAuthenticated = Boolean.FALSE;
        // The value from getAzureTenantId is passed as the helper's applicationID, which becomes
        // the client id argument of acquireToken.
        AuthenticationResult result = getAzureAdAccessTokenFromUserCredentials(username, password,settings.getAzureTenantId());
        LOGGER.debug("AuthenticationResult = "+result);
        if(result != null) {
            // Only names and whether an ID token arrived are logged, never the token itself.
            UserInfo userInfo = result.getUserInfo();
            LOGGER.debug("Family Name - " + userInfo.getFamilyName());
            LOGGER.debug("Given Name - " + userInfo.getGivenName());
            LOGGER.debug("ID Token received - " + (result.getIdToken() != null));
            isAuthenticated = Boolean.TRUE;
        }
        LOGGER.debug("isAuthenticated  = "+isAuthenticated);
        return isAuthenticated;
    }

    /**
     * Uses the OAuth2 password grant against the realm's token endpoint and sends the client id
     * and secret with the user's credentials. For domain D and realm R the endpoint is
     * D/auth/realms/R/protocol/openid-connect/token.
     */
    public Boolean gitAuthenticationFromKeycloak(String username, String password) throws Exception {
        LOGGER.debug("gitAuthenticationFromKeycloak called");
        Boolean isAuthenticated = Boolean.FALSE;
        StringBuilder KEYCLOAK_TOKEN_ENDPOINT = new StringBuilder(settings.getKeycloakDomainUrl());
        KEYCLOAK_TOKEN_ENDPOINT.append("/auth/realms/").append(settings.getKeycloakRealmsName()).append("/protocol/openid-connect/token");
        List<NameValuePair> postData = new ArrayList<>();
        postData.add(new BasicNameValuePair("grant_type", "password"));
        postData.add(new BasicNameValuePair("username", username));
        postData.add(new BasicNameValuePair("password", password));
        postData.add(new BasicNameValuePair("client_id", settings.getClientId()));
        postData.add(new BasicNameValuePair("client_secret", settings.getClientSecret()));

        if (StringUtils.isNotBlank(KEYCLOAK_TOKEN_ENDPOINT.toString())) {
            String keycloakTokenEndpoint = StringUtils.trimToEmpty(KEYCLOAK_TOKEN_ENDPOINT.toString());
            LOGGER.debug("Keycloak URL := "+keycloakTokenEndpoint);
            String response = MoHttpUtils.sendAuthPostRequestToKeyCloak(keycloakTokenEndpoint,postData);
            LOGGER.debug("response received from Keycloak token endpoint");
            try {
                JSONObject authResponse = new JSONObject(response);
                // Any JSON body without an "error" key counts as success; the access token itself
                // is not read.
                if(authResponse.has("error")){
                    LOGGER.debug("error occured while authenticating the user from Keycloak and authResponse = "+authResponse);
                    isAuthenticated = Boolean.FALSE;
                }else{
                    LOGGER.debug("Authentication from Keycloak successful");
                    isAuthenticated = Boolean.TRUE;
                }
            } catch (JSONException e) {
                // A body that is not JSON is treated as a failed login rather than thrown.
                LOGGER.error("JSONException at gitAuthenticationFromKeycloak"+ ExceptionUtils.getStackTrace(e)+ ExceptionUtils.getMessage(e));
                return false;
            }
        }
        return isAuthenticated;
    }

    /**
     * Runs in two steps. It first gets an app token with the client_credentials grant, then posts
     * the user's credentials and subdomain to the login endpoint with that token. It returns true
     * only when status.code in the second response is 200. JSON errors are not caught here and
     * propagate to the caller.
     */
    public Boolean gitAuthenticationFromOneLogin(String username, String password) throws Exception{

        LOGGER.debug("In git Authentication from ONE LOGIN");

        JSONObject postParameters = new JSONObject();
        postParameters.put("grant_type","client_credentials");

        // The region setting becomes the host label after "api.", which selects the regional API
        // host; the system property lanvirio.onelogin.url, when set, replaces that API address.
        String url = System.getProperty("lanvirio.onelogin.url", "https://api." + settings.getRegion()+".onelogin.com") + "/auth/oauth2/v2/token";

        LOGGER.debug("URL:-- "+url);

        HashMap<String, String> headerForm = new HashMap<>();
        // The client id and secret go in a single Authorization header, formatted as "client_id:X,
        // client_secret:Y".
        headerForm.put("Authorization","client_id:" + settings.getClientId() + ", client_secret:" + settings.getClientSecret());

        String response = MoHttpUtils.sendAuthPostRequestToOkta(url, postParameters,"application/json",headerForm);

        LOGGER.debug("response received from OneLogin token endpoint");

        final JSONObject tokenRes = new JSONObject(response);

        // A failed token request stops the flow before the user's credentials are sent anywhere.
        if(tokenRes.has("errorCode")){
            return false;
        }

        // The header value is the literal prefix "bearer: " followed by the token, and it
        // authorises the second call.
        final String accessToken = "bearer: " + tokenRes.getString("access_token");

        LOGGER.debug("OneLogin access token received");

        JSONObject loginParameters = new JSONObject();
        loginParameters.put("username_or_email",username);
        loginParameters.put("password",password);
        loginParameters.put("subdomain",settings.getSubDomain());

        // Uses the same base address as the token call, so the lanvirio.onelogin.url property
        // redirects both calls together.
        String loginUrl = System.getProperty("lanvirio.onelogin.url", "https://api." + settings.getRegion() + ".onelogin.com") + "/api/1/login/auth";

        LOGGER.debug("URL:-- "+loginUrl);

        HashMap<String, String> loginHeaders = new HashMap<>();
        loginHeaders.put("Authorization",accessToken);

        String loginRes = MoHttpUtils.sendAuthPostRequestToOkta(loginUrl, loginParameters,"application/json",loginHeaders);

        LOGGER.debug(loginRes);
        final JSONObject finalRes = new JSONObject(loginRes);

        // getJSONObject throws when "status" is missing, so such a response ends in an exception,
        // not false.
        final JSONObject status = finalRes.getJSONObject("status");

        if(status.getInt("code") != 200) {
            return false;
        }

        return true;

    }

    /**
     * Runs adal4j's asynchronous token request on a one-thread pool and blocks on the Future. Any
     * exception is logged and turned into a null result. The pool is shut down in finally so its
     * thread does not outlive the call. A null result is thrown as ServiceUnavailableException, so
     * callers never receive null.
     */
    private AuthenticationResult getAzureAdAccessTokenFromUserCredentials(
            String username, String password,String applicationID) throws Exception {
        LOGGER.debug("getAzureAdAccessTokenFromUserCredentials called.");
        AuthenticationContext context;
        AuthenticationResult result;
        ExecutorService service = null;
        try {
            LOGGER.debug("username = "+username);
            LOGGER.debug("applicationID = "+applicationID);
            service = Executors.newFixedThreadPool(1);
            LOGGER.debug("service = " + service);
            // the system property lanvirio.azuread.url, when set, replaces the authority
            context = new AuthenticationContext(System.getProperty("lanvirio.azuread.url", AUTHORITY), false, service);
            LOGGER.debug("context = " + context);
            // Requests a token for the Microsoft Graph resource with the user's password. The null
            // callback means the result is only available through the Future.
            Future<AuthenticationResult> future = context.acquireToken("https://graph.microsoft.com", applicationID, username, password, null);
            LOGGER.debug("Future = " + future);
            if(future!=null){
                LOGGER.debug("Future  = "+future.toString());
                // Blocks until Azure AD answers; a rejected login surfaces here as an
                // ExecutionException and is handled by the catch below.
                result = future.get();
            }else{
                result = null;
                LOGGER.debug("Future is null");
            }
        }catch (Exception e){
            LOGGER.error("Exception occurs while authenticating the user from Azure AD: "+ ExceptionUtils.getMessage(e)+ExceptionUtils.getStackTrace(e));
            result = null;
        }finally {
            service.shutdown();
        }
        if (result == null) {
            LOGGER.debug("Authentication result is null");
            throw new ServiceUnavailableException("authentication result is null");
        }
        return result;
    }


    /**
     * Builds the Okta authn request body: username, password, and an options object whose two
     * flags are the strings "false". Returns null if JSON building fails.
     */
    public static JSONObject postParameterForOkta(String username,String password) {

        JSONObject optionParameter = new JSONObject();
        optionParameter.put("multiOptionalFactorEnroll","false");
        optionParameter.put("warnBeforePasswordExpired","false");

        JSONObject postParameters = new JSONObject();
        try {
            postParameters.put("username", username);
            postParameters.put("password", password);
            postParameters.put("options",optionParameter);
            return postParameters;
        } catch (JSONException e) {
            LOGGER.error("JSONException at postParameterForOkta"+ExceptionUtils.getStackTrace(e)+ExceptionUtils.getMessage(e));
            return null;
        }

    }

    /**
     * Replaces the settings for every later authentication call on this instance.
     */
    public void setSettings(MoSAMLSettings settings) {
        this.settings = settings;
    }
}
