/*
 * Turns a user already identified by a SAML response into a Crowd single-sign-on session.
 * createUserSession makes the relay state an absolute URL and picks the Crowd application whose
 * URL or remote addresses match its scheme and authority. It then gets a session token from the
 * token manager without a password check and writes that token to the request and to an SSO
 * cookie. A second cookie holds the username, encrypted with AES under a key hashed from the token
 * joined to the configured secret. When enrollment is requested, a user-authenticated event is
 * published using the directory id recorded while the token was issued, so the token step must run
 * first on the same thread.
 */
package com.lanvirio.sso.saml.crowd;

import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.PasswordCredential;
import com.atlassian.crowd.event.user.UserAuthenticatedEvent;
import com.atlassian.crowd.exception.ApplicationNotFoundException;
import com.atlassian.crowd.manager.application.ApplicationManager;
import com.atlassian.crowd.manager.application.ApplicationService;
import com.atlassian.crowd.manager.authentication.TokenAuthenticationManager;
import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.crowd.manager.property.PropertyManager;
import com.atlassian.crowd.model.application.Application;
import com.atlassian.crowd.model.authentication.CookieConfiguration;
import com.atlassian.crowd.model.authentication.UserAuthenticationContext;
import com.atlassian.crowd.model.authentication.ValidationFactor;
import com.atlassian.crowd.model.token.Token;
import com.atlassian.crowd.model.user.User;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.component.ComponentLocator;
import com.lanvirio.sso.saml.MoSAMLException;
import com.lanvirio.sso.saml.MoSAMLResponse;

import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.inject.Named;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;

@Scanned
@Named
public class MoCrowdSessionManager {

	private static Log LOGGER = LogFactory.getLog(MoCrowdSessionManager.class);
	/**
	 * Supplies the SP base URL used to complete relative relay states and the secret mixed into
	 * the 2FA cookie key.
	 */
	private MoSAMLSettings settings;
	@ComponentImport
	private ApplicationService applicationService;
	@ComponentImport
	private ApplicationManager applicationManager;
	@ComponentImport
	private PropertyManager propertyManager;
	@ComponentImport
	private TokenAuthenticationManager tokenAuthenticationManager;
	private DirectoryManager directoryManager;
	/**
	 * Directory of the last token issued on any thread; read only as a fallback when the current
	 * thread has no value.
	 */
	private long directoryId;
	/**
	 * Directory of the token issued on the current thread, set in getCrowdSessiontoken and read in
	 * fireApplicationBasedGroupEnrollment; nothing in this class removes it, so a reused thread
	 * keeps its last value.
	 */
	private final ThreadLocal<Long> requestDirectoryId = new ThreadLocal<>();

	@Autowired
	public MoCrowdSessionManager(MoSAMLSettings settings, ApplicationService applicationService,
			ApplicationManager applicationManager, PropertyManager propertyManager,
			TokenAuthenticationManager tokenAuthenticationManager, DirectoryManager directoryManager) {
		this.settings = settings;
		this.applicationService = applicationService;
		this.applicationManager = applicationManager;
		this.propertyManager = propertyManager;
		this.tokenAuthenticationManager = tokenAuthenticationManager;
		this.directoryManager = directoryManager;
	}

	/**
	 * Creates a Crowd session for the user and sets the SSO and 2FA cookies.
	 *
	 * @param response
	 */
	public void createUserSession(String username, HttpServletRequest request, HttpServletResponse response,
			MoSAMLResponse samlResponse, Boolean applicationGroupEnrollment) {

		LOGGER.debug("MoCrowdSessionManager: MoCrowdSessionManager called");
		try {

			String crowdSSOCookieName;
			CookieConfiguration cookieConfiguration = propertyManager.getCookieConfiguration();
			// A blank configured domain becomes the empty string, which later means both cookies
			// get no Domain attribute and stay bound to the responding host.
			String ssoDomain = StringUtils.isNotBlank(cookieConfiguration.getDomain()) ? cookieConfiguration.getDomain()
					: "";
			// If custom Cookie name is given from Crowd.cfg file
			crowdSSOCookieName = getSSOCookieName(cookieConfiguration);
			String crowdToken;
			Application app;
			String relayState = samlResponse.getRelayStateURL();
			// A relay state such as "dashboard" becomes "/dashboard" and then gets the SP base URL
			// prepended, giving base + "/dashboard". A value starting with "http" is used
			// unchanged. A null relay state throws here and ends in the generic catch.
			if (!relayState.startsWith("http") && !relayState.startsWith("/")) {
				relayState = "/" + relayState;
			}
			if (!relayState.startsWith("http")) {
				relayState = settings.getSpBaseUrl().concat(relayState);
			}

			URL url = new URL(relayState);
			String domain = url.getProtocol() + "://" + url.getAuthority();
			LOGGER.debug("Application Domain Name=" + domain);
			app = this.getUserApplicationFromRelayState(username, domain);
			// Also records the token's directory id for the enrollment step. It returns null on
			// any failure, which leads to the UNKNOWN error branch below.
			crowdToken = getCrowdSessiontoken(username, request, app);
			Boolean setSecureCookie = cookieConfiguration.isSecure();
			LOGGER.debug("crowdToken obtained = " + (crowdToken != null));
			if (crowdToken != null) {
				LOGGER.debug("setting crowd token in request and cookies");
				// Putting the token on the request under the cookie name makes it readable during
				// this same request, before the browser ever sends the cookie back.
				request.setAttribute(crowdSSOCookieName, crowdToken);
				Cookie ssoCookie = new Cookie(crowdSSOCookieName, crowdToken);
				ssoCookie.setPath("/");
				if (setSecureCookie) {
					ssoCookie.setSecure(Boolean.TRUE);
				}
				if (StringUtils.isNotEmpty(ssoDomain)) {
					LOGGER.debug("Setting up crowd token in SSO Domain = " + ssoDomain);
					ssoCookie.setDomain(ssoDomain);
				} else {
					LOGGER.debug("SSO Domain is not configured");
				}
				response.addCookie(ssoCookie);

				// The username is the plaintext and "token:secret" is the key material, so
				// decrypting the cookie needs both the same token and the configured secret.
				String twoFAEncryptedKey = encryptString(username, (crowdToken + ":" + settings.getSecretKey()));

				// encryptString returns null on any failure. The 2FA cookie is then left out,
				// while the SSO cookie has already been added.
				if (twoFAEncryptedKey != null) {
					Cookie twoFACookie = new Cookie("crowd.saml.2fa_token", twoFAEncryptedKey);
					twoFACookie.setPath("/");
					if (setSecureCookie) {
						twoFACookie.setSecure(Boolean.TRUE);
					}
					if (StringUtils.isNotEmpty(ssoDomain)) {
						LOGGER.debug("Setting 2FA token in SSO Domain = " + ssoDomain);
						twoFACookie.setDomain(ssoDomain);
					}
					response.addCookie(twoFACookie);
				}

				// Publish user authentication event for group enrollment
				if (applicationGroupEnrollment) {
					this.fireApplicationBasedGroupEnrollment(username, app);
				}
			} else {
				MoSAMLException.SAMLErrorCode errorCode = MoSAMLException.SAMLErrorCode.UNKNOWN;
				MoSAMLException samlException = new MoSAMLException(errorCode.getMessage(), null, errorCode);
				LOGGER.error("An exception occurs while creating the user session");
				throw samlException;
			}
		} catch (MoSAMLException e) {
			LOGGER.error(e.getMessage(), e);
			throw e;
		} catch (Throwable e) {
			LOGGER.error("An error occurred while creating the user session.", e);
			throw new MoSAMLException(e, MoSAMLException.SAMLErrorCode.UNKNOWN);
		}

	}

	/**
	 * This function returns generated random hash
	 *
	 * @param username
	 * @param request
	 * @param application
	 * @return crowd token
	 * @throws URISyntaxException
	 */
	public String getCrowdSessiontoken(String username, HttpServletRequest request, Application application)
			throws URISyntaxException {

		LOGGER.debug("Getting Crowd SESSION Token");
		try {
			Token crowdToken = null;
			/* Get User Authentication Context */
			UserAuthenticationContext userAuthContext = new UserAuthenticationContext();
			// A null application throws here; that is caught below and reported as a null token.
			userAuthContext.setApplication(application.getName());
			userAuthContext.setName(username);
			// An empty, unencrypted password credential only fills the context, since the call
			// below skips password validation.
			userAuthContext.setCredential(new PasswordCredential("", false));
			// The forwarded header is added as a second validation factor only when present, so
			// proxied requests pass two factors and direct ones pass one.
			if (request.getHeader("X-Forwarded-For") == null)

			{
				ValidationFactor[] factors = new ValidationFactor[] {
						new ValidationFactor("remote_address", request.getRemoteAddr()), };
				userAuthContext.setValidationFactors(factors);
			}

			else {
				ValidationFactor[] factors = new ValidationFactor[] {
						new ValidationFactor("remote_address", request.getRemoteAddr()),
						new ValidationFactor("X-Forwarded-For", request.getHeader("X-Forwarded-For")), };
				userAuthContext.setValidationFactors(factors);
			}

			LOGGER.debug("User Authentication context: " + userAuthContext.toString());
			// If authentication is successful, we will be provided with a token
			crowdToken = tokenAuthenticationManager.authenticateUserWithoutValidatingPassword(application,
					userAuthContext);
			// Written both to the shared field and to the thread-local;
			// fireApplicationBasedGroupEnrollment prefers the thread-local.
			directoryId = crowdToken.getDirectoryId();
			requestDirectoryId.set(crowdToken.getDirectoryId());
			LOGGER.debug("Crowd User Token : " + crowdToken.toString());
			return crowdToken.getRandomHash();
		} catch (Exception e) {
			LOGGER.debug("An exception occurs while getting session token for the user : " + username);
			LOGGER.error("An error occurs while getting session token", e);
			return null;
		}

	}

	/**
	 * This function returns custom sso cookie name if it is provided in Crowd.cfg
	 *
	 * @param cookieConfiguration
	 * @return crowd SSO cookie name
	 */
	public String getSSOCookieName(CookieConfiguration cookieConfiguration) {

		// A name missing or empty in the cookie configuration falls back to crowd.token_key.
		String ssoCookieName = "";
		ssoCookieName = cookieConfiguration.getName();
		if (StringUtils.isEmpty(ssoCookieName)) {
			LOGGER.debug("Crowd cookies is not configured. using default one.");
			ssoCookieName = "crowd.token_key";
		}
		LOGGER.debug("Crowd SSO cookie name : " + ssoCookieName);
		return ssoCookieName;

	}

	/**
	 *
	 * @param toEncrypt username
	 * @param twoFAKey crowd token(+) secret key
	 * @return encrypted string
	 */
	public static String encryptString(String toEncrypt, String twoFAKey) {
		try {
			// getSecretKey returns null on its own failures. A null key makes cipher.init fail,
			// which is caught below, so this method returns null too.
			SecretKeySpec secretKey = getSecretKey(twoFAKey);
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, secretKey);
			// Output is the Base64 of the ciphertext. With PKCS5 padding the UTF-8 length is
			// rounded up to the next multiple of 16, so a 5-byte username gives 16 bytes, which is
			// 24 Base64 characters.
			return Base64.getEncoder().encodeToString(cipher.doFinal(toEncrypt.getBytes("UTF-8")));
		} catch (Exception e) {
			LOGGER.debug("Error while encrypting: " + e.toString());
			return null;
		}

	}

	/**
	 * This function returns key for AES Encryption
	 *
	 * @param myKey
	 * @return SecretKeySpec
	 */
	public static SecretKeySpec getSecretKey(String myKey) {

		SecretKeySpec secretKey = null;

		MessageDigest sha = null;
		try {
			// The SHA-256 digest is 32 bytes, and keeping the first 16 gives an AES-128 key. Any
			// input string, however long, therefore maps to a valid key size.
			byte[] key = myKey.getBytes("UTF-8");
			sha = MessageDigest.getInstance("SHA-256");
			key = sha.digest(key);
			key = Arrays.copyOf(key, 16);
			secretKey = new SecretKeySpec(key, "AES");
			return secretKey;
		} catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Publishes a user authenticated event for the given application.
	 *
	 * @param username
	 * @param app
	 */
	public void fireApplicationBasedGroupEnrollment(String username, Application app) {
		try {
			LOGGER.debug("Application Domain Name=" + app);
			// The publisher is looked up at call time through ComponentLocator rather than passed
			// to the constructor.
			EventPublisher eventPublisher = ComponentLocator.getComponent(EventPublisher.class);
			Long currentDirectoryId = requestDirectoryId.get();
			// Falls back to the shared field when this thread never issued a token. The directory
			// of whichever token was issued last is then used, or 0 if no token was ever issued.
			long dirId = currentDirectoryId != null ? currentDirectoryId : directoryId;
			Directory userDirectory = directoryManager.findDirectoryById(dirId);
			User user = directoryManager.findUserByName(dirId, username);
			// Directory and user are looked up even when app is null, but nothing is published in
			// that case. Lookup and publish exceptions are only logged, so they do not reach
			// createUserSession.
			if (app != null) {
				eventPublisher.publish(
						new UserAuthenticatedEvent(ApplicationService.class, userDirectory, app, user));
			}
		} catch (Exception e) {
			LOGGER.error("An error occurred while publishing user authenticated event:", e);
		}

	}

	/**
	 * Fetches the application based on the user's domain name. If no application is found,
	 * returns the default "crowd" application.
	 *
	 * @param userName
	 * @param domain
	 * @return matching application
	 * @throws ApplicationNotFoundException
	 */
	public Application getUserApplicationFromRelayState(String userName, String domain)
			throws ApplicationNotFoundException {
		try {
			List<Application> appList = applicationManager.findAll();
			for (Application app : appList) {
				String applicationUrl = (String) app.getAttributes().get("applicationURL");
				LOGGER.debug("Application URL==" + applicationUrl);
				LOGGER.debug("All remote app addresses = " + app.getRemoteAddresses().toString());

				// Need to check if domain is matching and the given user is authorized for that
				// application
				if (applicationUrl != null && (domain.contains(applicationUrl) || applicationUrl.contains(domain)
						|| app.getRemoteAddresses().toString().contains(domain))
						&& applicationService.isUserAuthorised(app, userName)) {
					LOGGER.debug(
							"App=" + app + " is user allowed=" + applicationService.isUserAuthorised(app, userName));
					return app;
				}
			}
		} catch (Exception e) {
			LOGGER.debug("An error occurred while fetching application", e);
		}

		// Default crowd application will be returned
		return applicationManager.findByName("crowd");
	}

	public MoSAMLSettings getSettings() {
		return settings;
	}

	/**
	 * Replacing the settings changes the base URL and 2FA secret used by later sessions.
	 */
	public void setSettings(MoSAMLSettings settings) {
		this.settings = settings;
	}

	public ApplicationManager getApplicationManager() {
		return applicationManager;
	}

	public void setApplicationManager(ApplicationManager applicationManager) {
		this.applicationManager = applicationManager;
	}

}
