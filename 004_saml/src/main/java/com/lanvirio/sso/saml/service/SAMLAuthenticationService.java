/*
 * Turns a validated SAML login into a Crowd single sign-on session. createUserSessionAndRedirect
 * makes the relay state an absolute URL, cuts it down to protocol and authority, and asks
 * getUserApplicationFromRelayState for the first application whose URL or remote addresses match
 * and that lets the user in without a password; if none does, it falls back to the application
 * named "crowd". getCrowdSessiontoken then authenticates the user against that application. For
 * the crowd fallback it hands the session to CrowdApplicationAuthenticationService and returns a
 * sentinel; otherwise the returned token hash becomes the SSO cookie plus an encrypted 2FA cookie.
 * If group enrollment is requested, a UserAuthenticatedEvent is published at the end.
 */
package com.lanvirio.sso.saml.service;

import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.event.user.UserAuthenticatedEvent;
import com.atlassian.crowd.exception.ApplicationNotFoundException;
import com.atlassian.crowd.manager.application.ApplicationManager;
import com.atlassian.crowd.manager.application.ApplicationService;
import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.crowd.manager.property.PropertyManager;
import com.atlassian.crowd.model.application.Application;
import com.atlassian.crowd.model.application.RemoteAddress;
import com.atlassian.crowd.model.authentication.CookieConfiguration;
import com.atlassian.crowd.model.authentication.ValidationFactor;
import com.atlassian.crowd.model.token.AuthenticationToken;
import com.atlassian.crowd.model.user.User;
import com.atlassian.crowd.service.authentication.ApplicationAuthenticationService;
import com.atlassian.crowd.service.authentication.CrowdApplicationAuthenticationService;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.sal.api.component.ComponentLocator;
import com.lanvirio.sso.saml.MoSAMLException;
import com.lanvirio.sso.saml.MoSAMLResponse;
import com.lanvirio.sso.saml.utils.EncryptionUtils;

import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

@Slf4j
@RequiredArgsConstructor
public class SAMLAuthenticationService {


    /**
     * Supplies the SP base URL for relative relay states, the secret key for the 2FA cookie and
     * the credentials used by buildAuthorizationHeader.
     */
    private final PluginSettingsService pluginSettingsService;
    
    private final ApplicationManager applicationManager;
    private final PropertyManager propertyManager;
    private final ApplicationService applicationService;
    private final DirectoryManager directoryManager;
    private final ApplicationAuthenticationService applicationAuthenticationService;
    private final CrowdApplicationAuthenticationService crowdApplicationAuthenticationService;
    /**
     * Throws MoSAMLException when no token can be obtained or when any step fails; a
     * MoSAMLException already raised keeps its own error code. When the crowd fallback is used, no
     * cookies are written here, because CrowdApplicationAuthenticationService handles the session
     * with the same request and response.
     */
    public void createUserSessionAndRedirect(String username, HttpServletRequest request,
                                             HttpServletResponse response, MoSAMLResponse samlResponse, Boolean applicationGroupEnrollment)
            throws IOException {
        log.debug("MoCrowdSessionManager: MoCrowdSessionManager called");
        try {
            CookieConfiguration cookieConfiguration = propertyManager.getCookieConfiguration();
            // An unset or blank cookie domain becomes the empty string, so the later isNotEmpty
            // checks skip setDomain and the cookies stay host-only.
            String ssoDomain = StringUtils.isNotBlank(cookieConfiguration.getDomain()) ? cookieConfiguration.getDomain() : "";
            String crowdSSOCookieName = getSSOCookieName(cookieConfiguration);
            String relayState = samlResponse.getRelayStateURL();
            // With base URL B, "dashboard" becomes "/dashboard" here and then B + "/dashboard"
            // below; "/dashboard" skips this step, and any value starting with "http" is kept as
            // is.
            if (!relayState.startsWith("http") && !relayState.startsWith("/")) {
                relayState = "/" + relayState;
            }

            if (!relayState.startsWith("http")) {
                relayState = pluginSettingsService.getSpBaseUrl().concat(relayState);
            }

            // new URL throws MalformedURLException for a bad relay state, and the Throwable
            // handler wraps it as UNKNOWN.
            URL url = new URL(relayState);
            String domain = url.getProtocol() + "://" + url.getAuthority();
            log.debug("Application Domain Name=" + domain);
            Application app = getUserApplicationFromRelayState(username, domain);
            	String crowdToken=getCrowdSessiontoken(username, request,response,app);
            Boolean setSecureCookie = cookieConfiguration.isSecure();
            log.debug("crowdToken present = " + (crowdToken != null));
            // The "crowd" sentinel means the Crowd application has already set up the session with
            // this response, so nothing more is written.
            if("crowd".equalsIgnoreCase(crowdToken)){
            	return;
            }
            // Null comes from getCrowdSessiontoken swallowing an authentication error; it is
            // turned into an UNKNOWN MoSAMLException.
            if (crowdToken == null) {
                MoSAMLException.SAMLErrorCode errorCode = MoSAMLException.SAMLErrorCode.UNKNOWN;
                MoSAMLException samlException =
                        new MoSAMLException(errorCode.getMessage(), null, errorCode);
                log.error("An exception occurs while creating the user session");
                throw samlException;
            }

            log.debug("setting crowd token in request and cookies");
            // The token is also set as a request attribute under the cookie name, so code later in
            // the same request can read it before the browser sends the cookie back.
            request.setAttribute(crowdSSOCookieName, crowdToken);
            Cookie ssoCookie = new Cookie(crowdSSOCookieName, crowdToken);
            // Path "/" makes the browser send the cookie for every path on the host, or on the SSO
            // domain when one is set.
            ssoCookie.setPath("/");
            if (setSecureCookie) {
                ssoCookie.setSecure(Boolean.TRUE);
            }

            if (StringUtils.isNotEmpty(ssoDomain)) {
                log.debug("Setting up crowd token in SSO Domain = " + ssoDomain);
                ssoCookie.setDomain(ssoDomain);
            } else {
                log.debug("SSO Domain is not configured");
            }
            response.addCookie(ssoCookie);
            String twoFAEncryptedKey =
                    EncryptionUtils.encryptString(username, crowdToken + ":" + pluginSettingsService.getSecretKey());

            // The 2FA cookie carries the username encrypted with the crowd token and the plugin secret key
            if (twoFAEncryptedKey != null) {
                Cookie twoFACookie = new Cookie("crowd.saml.2fa_token", twoFAEncryptedKey);
                twoFACookie.setPath("/");
                if (setSecureCookie) {
                    twoFACookie.setSecure(Boolean.TRUE);
                }
                if (StringUtils.isNotEmpty(ssoDomain)) {
                    log.debug("Setting 2FA token in SSO Domain = " + ssoDomain);
                    twoFACookie.setDomain(ssoDomain);
                }
                response.addCookie(twoFACookie);
            }

            // A Boolean parameter, so a null value would fail on unboxing here and be reported
            // through the Throwable handler.
            if (applicationGroupEnrollment) {
                fireApplicationBasedGroupEnrollment(username, app);
            }

        } catch (MoSAMLException e) {
            log.error(e.getMessage(), e);
            throw e;
        } catch (Throwable e) {
            log.error("An error occurred while creating the user session.", e);
            throw new MoSAMLException(e, MoSAMLException.SAMLErrorCode.UNKNOWN);
        }
    }



    public CookieConfiguration getCookieConfiguration() {
        return propertyManager.getCookieConfiguration();
    }

    /**
     * Returns the Application linked with the relayState.
     *
     * @param username  Username for which the session has to be created.
     * @param domain domain which is associated with the application.
     */
    public Application getUserApplicationFromRelayState(String username, String domain) throws ApplicationNotFoundException {
        try {
            List<Application> appList = applicationManager.findAll();
            for (Application application : appList) {
                String applicationUrl = application.getAttributes().get("applicationURL");
                log.debug("Application URL = {}", applicationUrl);
                log.debug("All remote app addresses = {}", application.getRemoteAddresses());
                if (isDomainMatching(applicationUrl, domain, application) && applicationService.isUserAuthorised(application, username)) {
                    if (application.isAuthenticationWithoutPasswordEnabled()) {
                        log.debug("User '{}' is allowed to authenticate for application '{}': {}", username, application.getName(), true);
                        return application;
                    } else {
                        log.debug("User '{}' is not allowed to create Session for application '{}' ", username, application.getName());
                    }
                }else{
                	log.info("User '{}' is not allowed to authenticate for application {}. Trying to authenticate from Crowd Application", username, application.getName());
                }
            }
        } catch (Exception e) {
            log.error("Error occurred while fetching the application for domain '{}", domain, e);
        }
        //Returning Crowd for authenticating against Crowd
        return applicationManager.findByName("crowd");
    }

    public void fireApplicationBasedGroupEnrollment(String username, Application app) {
        try {
            log.debug("Application Domain Name=" + app);
            EventPublisher eventPublisher = ComponentLocator.getComponent(EventPublisher.class);
            // The user and directory are resolved through the application for this user.
            User user = applicationService.findUserByName(app, username);
            Directory userDirectory = directoryManager.findDirectoryById(user.getDirectoryId());
            if(app != null) {
            	UserAuthenticatedEvent userAuthenticatedEvent = new UserAuthenticatedEvent(ApplicationService.class,
                        userDirectory, app, user);
            	eventPublisher.publish(userAuthenticatedEvent);
            }
        } catch (Exception e) {
            log.error("An error occurred while publishing user authenticated event:", e);
        }
    }

    private boolean isDomainMatching(String applicationUrl, String domain, Application app) {
        if (domain == null) {
            return false;
        }
        if (applicationUrl == null) {
            applicationUrl = "";
        }
        String host;
        try {
            host = new URL(domain).getHost();
        } catch (MalformedURLException e) {
            return false;
        }
        String applicationDomain;
        try {
            applicationDomain = getDomainFromRelayState(applicationUrl.trim());
        } catch (MalformedURLException e) {
            // An application URL that does not parse, such as a bare host name, is compared in its
            // trimmed raw form, so it only matches a domain string that is exactly equal.
            applicationDomain = applicationUrl.trim();
        }
        if (domain.equalsIgnoreCase(applicationDomain)) {
            return true;
        }
        if (app.getRemoteAddresses() != null) {
            for (RemoteAddress remoteAddress : app.getRemoteAddresses()) {
                String address = remoteAddress != null ? remoteAddress.getAddress() : null;
                if (address != null && (address.equalsIgnoreCase(host) || address.equalsIgnoreCase(domain))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Applies the same normalisation as the start of createUserSessionAndRedirect: relative paths
     * get a leading slash and the SP base URL, while values starting with "http" pass through.
     */
    private String prepareRelayState(String relayStateUrl) {
        if (!relayStateUrl.startsWith("http") && !relayStateUrl.startsWith("/")) {
            relayStateUrl = "/" + relayStateUrl;
        }
        return relayStateUrl.startsWith("http") ? relayStateUrl : pluginSettingsService.getSpBaseUrl().concat(relayStateUrl);
    }

    private String getDomainFromRelayState(String relayState) throws MalformedURLException {
        URL url = new URL(relayState);
        return url.getProtocol() + "://" + url.getAuthority();
    }

    /**
     * Builds five factors: the remote address, a fresh random number, the username, the remote
     * host and X-Forwarded-For. If the header is absent, the remote address is used in its place,
     * so every factor has a value except possibly the remote host.
     */
    private ValidationFactor[] createValidationFactors(String username, HttpServletRequest request) {
        long randomNumber = createSecretValidationNumber();
        String remoteAddress = request.getRemoteAddr();
        String remoteHost = request.getRemoteHost();
        String xForwardedFor = request.getHeader("X-Forwarded-For");
        return new ValidationFactor[] {
                new ValidationFactor("remote_address", remoteAddress),
                new ValidationFactor("Random-Number", String.valueOf(randomNumber)),
                new ValidationFactor("NAME", username),
                new ValidationFactor("remote_host", remoteHost),
                new ValidationFactor("X-Forwarded-For", xForwardedFor != null ? xForwardedFor : remoteAddress)
        };
    }
    /**
     * Produces {"username": u, "password": "", "validation-factors": {"validationFactors": [{name:
     * value}, ...]}}, with each factor as its own single-key object, in the order of the array.
     */
    private JSONObject createAuthRequestBody(String username, ValidationFactor[] validationFactors) {
        JSONObject authRequestBody = new JSONObject();
        authRequestBody.put("username", username);
        authRequestBody.put("password", "");
        JSONObject validationFactorsObject = new JSONObject();
        JSONArray validationFactorsArray = new JSONArray();
        for (ValidationFactor vf : validationFactors) {
            JSONObject validationFactor = new JSONObject();
            validationFactor.put(vf.getName(), vf.getValue());
            validationFactorsArray.put(validationFactor); }
        validationFactorsObject.put("validationFactors", validationFactorsArray);
        authRequestBody.put("validation-factors", validationFactorsObject);
        return authRequestBody;
    }
    /**
     * HTTP Basic credentials: the app name and the decrypted app password joined by ":" and then
     * Base64-encoded. getBytes uses the platform default charset, which matters for non-ASCII
     * names or passwords.
     */
    private HashMap<String, String> buildAuthorizationHeader() {
        String applicationName = pluginSettingsService.getCrowdAuthAppName();
        String applicationPassword = EncryptionUtils.decrypt(pluginSettingsService.getCustomerTokenKey(),pluginSettingsService.getCrowdAuthAppPassword());
        String auth = applicationName + ":" + applicationPassword;
        String encodedAuth = Base64.getEncoder().encodeToString(auth.getBytes());
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        headers.put("Authorization", "Basic " + encodedAuth);
        return headers;
    }

    protected long createSecretValidationNumber() {
        // A new SecureRandom is created on each call; non-positive values are negated, so -42
        // becomes 42 and zero stays zero.
        long randomLong = new SecureRandom().nextLong();
        return (randomLong <= 0L) ? -randomLong : randomLong;
    }

    public String getSSOCookieName(CookieConfiguration cookieConfiguration) {
        String ssoCookieName = "";
        ssoCookieName = cookieConfiguration.getName();
        // isEmpty covers both null and "", and in either case the default name "crowd.token_key"
        // is used. A name made only of spaces is kept.
        if (StringUtils.isEmpty(ssoCookieName)) {
            log.debug("Crowd cookies is not configured. using default one.");
            ssoCookieName = "crowd.token_key";
        }
        log.debug("Crowd SSO cookie name : " + ssoCookieName);
        return ssoCookieName;
    }

    public String getCrowdSessiontoken(String username, HttpServletRequest request,HttpServletResponse response,
    		Application application) throws URISyntaxException {

        log.debug("Getting Crowd SESSION Token");
        try {

            AuthenticationToken crowdToken = null;
            List<ValidationFactor> factors;
            // Only the remote address is sent as a factor unless X-Forwarded-For is present, in
            // which case it is added as a second factor. These factors feed the validation of the
            // issued token.
            if(request.getHeader("X-Forwarded-For")==null)
            {
                factors = Arrays.asList(new ValidationFactor("remote_address", request.getRemoteAddr()));
            }
            else
            {
                factors = Arrays.asList(new ValidationFactor("remote_address", request.getRemoteAddr()), new ValidationFactor("X-Forwarded-For",request.getHeader("X-Forwarded-For")));
            }
            // The name check ignores case, and this branch does not use the factors built above.
            // Its "crowd" return value is the sentinel the caller tests for.
            if(application.getName().equalsIgnoreCase("crowd")){
            	crowdApplicationAuthenticationService.authenticate(request,response,username);
            	return "crowd";
            }
			crowdToken = applicationAuthenticationService.authenticate(application, username, factors);

            log.debug("Crowd User Token created");

            return crowdToken.getRandomHash();
        } catch (Exception e) {
            log.debug("An exception occurs while getting session token for the user : " + username);
            log.error("An error occurs while getting session token", e);
            return null;
        }
    }

}
