/*
 * Servlet that answers GET requests with the plugin's current SAML configuration as JSON. Most
 * values are read from MoSAMLSettings. The servlet adds facts taken from the request: whether the
 * logout cookie names an IdP with an SLO URL, whether the guest cookie is missing, the session's
 * inactive interval and a remember-me timeout. All of these go into a MoConfigAjaxAttributes
 * object, whose JSON is written to the response. When API access restriction is on, a request
 * whose Referer does not start with the SP base URL gets a 403 instead.
 */
package com.lanvirio.sso.saml.confluence.servlet;

import com.atlassian.annotations.security.UnrestrictedAccess;
import com.atlassian.seraph.service.rememberme.DefaultRememberMeConfiguration;
import com.lanvirio.sso.saml.MoConfigAjaxAttributes;
import com.lanvirio.sso.saml.confluence.MoConstants;
import com.lanvirio.sso.saml.confluence.MoPluginHandler;
import com.lanvirio.sso.saml.confluence.MoSAMLSettings;
import com.lanvirio.sso.saml.dto.MoIDPConfig;
import com.lanvirio.sso.saml.utils.MoHttpUtils;

import java.util.HashMap;
import java.util.List;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@UnrestrictedAccess
public class MoGetConfigurationServlet extends HttpServlet {


	private MoSAMLSettings settings;

	private static Logger LOGGER = LoggerFactory
			.getLogger(MoGetConfigurationServlet.class);
	@Autowired
	public MoGetConfigurationServlet(final MoSAMLSettings settings) {

		this.settings = settings;
	}

	@Override
	public void doGet(final HttpServletRequest request, final HttpServletResponse response) {


		LOGGER.debug("MoGetConfigurationServlet doGet called.");

        String referer = request.getHeader("referer");
		LOGGER.debug("Referer Header:" + referer);
		LOGGER.debug("sp base url: "+settings.getSpBaseUrl());
		try {

			// With a non-null base URL, StringUtils.startsWith returns false for a null referer,
			// so a request without a Referer header is refused while the restriction is on.
			if(settings.getPluginApiAccessRestriction() && !StringUtils.startsWith(referer,settings.getSpBaseUrl())) {

				LOGGER.error("Access Denied. API Restriction is enabled and request is not originated from the Confluence.");
				response.sendError(403, "Access Denied. You are not allowed to access this page.");
				return;
			}
            // For an evaluation or subscription license the method returns here and writes no
            // body.
            if(settings.isEvaluationOrSubscriptionLicense()){
                return;
            }
			// The plugin counts as configured once at least one IdP is in the map or a single SSO
			// service URL is set.
			Boolean isConfigured = false;
			if(settings.getIdpMap().size()>0 || StringUtils.isNotBlank(settings.getSsoServiceUrl()))
				isConfigured = true;

			// Uses the same test as isConfigured, so the two flags always carry the same value.
			Boolean canUserSaveDetails = false;
			if(settings.getIdpMap().size()>0 || StringUtils.isNotBlank(settings.getSsoServiceUrl()))
				canUserSaveDetails = true;
			Boolean sloConfigured = isSloConfigured(request);
			String loginButtonText = settings.getLoginButtonText();
			Boolean enableBackdoor = settings.getBackdoorEnabled();
			Boolean customLogoutUrlConfigured = StringUtils.isNotBlank(settings.getCustomLogoutURL());
			Boolean customLogoutTemplateEnabled = BooleanUtils.toBoolean(settings.getEnablelogoutTemplate());
			Boolean enableAutoRedirectDelay = settings.getEnableAutoRedirectDelay();
			String adminSessionOption = settings.getAdminSessionOption();
			HashMap<String, String> idpMap = settings.getIdpMap();
			List<String> idpList = settings.getIdPList();
			List<String> ssoEnabledForIdpList = settings.getSsoEnabledForIdPList();

			String username = request.getParameter("username");
			LOGGER.debug("Username: "+username);
			Boolean enableSAMLSSO= settings.getEnableSAMLSSO();

			Boolean allowAnonymousAccess = settings.getAllowAnonymousAccess();
			String backdoorKey = settings.getBackdoorKey();
			String backdoorValue = settings.getBackdoorValue();
			Boolean restrictBackdoor = settings.getRestrictBackdoor();
			Boolean enableLoginTemplate = settings.getEnableLoginTemplate();
			String loginTemplate = settings.getLoginTemplate();
			Boolean enablePasswordChange = settings.getEnablePasswordChange();
			Boolean autoActivateUser = settings.getAutoActivateUser();

			Boolean headerAuthentication = BooleanUtils.toBoolean(settings.getHeaderAuthenticationSettings());
			String defaultConfluenceIDP = settings.getDefaultConfluenceIDP();

			String defaultRedirectUrl = settings.getDefaultRedirectURL();
			Boolean showLoginButtons=settings.getShowLoginButtons();
			Boolean isAdminSSOEnabled = settings.getEnableAdminSSO();
			Boolean pluginApiAccessRestriction = settings.getPluginApiAccessRestriction();
			String resetAssertionIDListInterval=settings.getResetAssertionIDListInterval();
			int customResetInterval=settings.getCustomResetInterval();
			Boolean isAdminRedirectEnabled = settings.getEnableAdminSSORedirect();
			// True simply when no guest cookie was sent with this request.
			Boolean isGuestCookieExpired = isGuestCookieExpired(request);
			String autoRedirectDelay = settings.getAutoRedirectDelay();
			Boolean enableAutoRedirect = settings.getEnableAutoRedirect();
			Boolean hideDefaultLogin = settings.getHideDefaultLogin();
			Boolean disablePasswordAutoComplete = settings.getDisablePasswordAutoComplete();
			Boolean enableSessionTimeoutWarning = BooleanUtils.toBoolean(settings.getEnableSessionTimeoutWarning());
			Boolean licenseDefinedAndValid = settings.isLicenseDefinedAndValid();
			String sessionTimeoutWarning = settings.getSessionTimeoutWarning();
			// getSession() creates a session if none exists. The value is the container's maximum
			// inactive interval in seconds.
			long defaultSessionTimeoutWarning = request.getSession().getMaxInactiveInterval();
			// -1 means no remember-me cookie was present. Otherwise the Seraph cookie max age in
			// seconds is turned into whole minutes by integer division, so 1209600 seconds gives
			// 20160.
			long rememberMeTimeout = -1l;
			String rememberMeCookie = "seraph.confluence";

			if( MoHttpUtils.getCookie(request,rememberMeCookie) != null ){

				DefaultRememberMeConfiguration defaultRememberMeConfiguration = new DefaultRememberMeConfiguration();
				rememberMeTimeout = defaultRememberMeConfiguration.getCookieMaxAgeInSeconds()/60;
			}


			// The argument order must match the MoConfigAjaxAttributes constructor exactly. Many
			// neighbouring parameters are Boolean, so a swapped pair would still compile.
			MoConfigAjaxAttributes attrs = new MoConfigAjaxAttributes(isConfigured,
					settings.getDefaultLoginDisabled(), enableBackdoor, settings.getLoginButtonText(),
					sloConfigured, settings.getRememberMeCookieEnabled(),
					enableAutoRedirectDelay,customLogoutUrlConfigured, adminSessionOption, customLogoutTemplateEnabled,
					idpMap,idpList, enableSAMLSSO,
					allowAnonymousAccess,backdoorKey,backdoorValue, restrictBackdoor, enableLoginTemplate,loginTemplate,
					enablePasswordChange,autoActivateUser,headerAuthentication,defaultConfluenceIDP,showLoginButtons,
					isAdminSSOEnabled,isAdminRedirectEnabled,ssoEnabledForIdpList,canUserSaveDetails,pluginApiAccessRestriction,
					resetAssertionIDListInterval,customResetInterval,defaultRedirectUrl,isGuestCookieExpired,autoRedirectDelay, enableAutoRedirect,
					hideDefaultLogin, enableSessionTimeoutWarning,sessionTimeoutWarning,defaultSessionTimeoutWarning,rememberMeTimeout,
					licenseDefinedAndValid,disablePasswordAutoComplete);
			// The certificate-expired flag is not a constructor argument and must be set before
			// getJSON is called.
			attrs.setIsCertificateExpired(settings.getIsCertificateExpired());

			String attrsJSON = attrs.getJSON();
			response.setContentType("application/json");

			// The body is the JSON string encoded in the platform default charset, and the stream
			// is closed after this single write.
			response.getOutputStream().write(attrsJSON.getBytes());
			response.getOutputStream().close();

		} catch (Exception e) {
			// Any failure, including one from sendError, is only logged, leaving whatever was
			// already written to the response.
			LOGGER.error("An error occurred while getting the plugin's configuration.", e);

		}


	}

	/**
	 * True when the request carries no guest cookie; the cookie's value and age are not examined.
	 */
	private Boolean isGuestCookieExpired(HttpServletRequest request) {

		Cookie guestCookie = MoHttpUtils.getCookie(request, MoConstants.MoPluginConstants.GUEST_COOKIE.getKey());
		if (guestCookie == null)
			return true;
		return false;

	}



	/**
	 * Reads the IdP name from the logout cookie, builds that IdP's configuration through
	 * MoPluginHandler and reports whether its SLO URL is non-blank. A missing cookie, a null
	 * configuration or a NullPointerException along the way all give false.
	 */
	private Boolean isSloConfigured(final HttpServletRequest request) {

		LOGGER.debug("isSloConfigured Called");
		try{
			Cookie logoutCookie = getCookie(MoConstants.MoPluginConstants.LOGOUTCOOKIE.getKey(), request);

			if (logoutCookie != null) {
				String idpName = logoutCookie.getValue();
				LOGGER.debug("[isSloConfigured] idpName: " + idpName);

				MoIDPConfig idpConfig = MoPluginHandler.constructIdpConfigObject(idpName);
				LOGGER.debug("IDP Config "+ idpConfig);
				if(idpConfig==null)
					return false;

				return StringUtils.isNotBlank(idpConfig.getSloUrl());
			}

		}catch(NullPointerException e){
			LOGGER.error("Error Occurred while getting configurations", e);
		}
		return false;
	}


	/**
	 * Linear scan returning the first cookie whose name matches exactly, or null when the request
	 * has no cookies or none match.
	 */
	private Cookie getCookie(String cookieName, HttpServletRequest request) {
		Cookie[] cookies = request.getCookies();
		if (cookies != null) {
			for (Cookie cookie : cookies) {
				if (cookie.getName().equals(cookieName)) {
					return cookie;
				}
			}
		}
		return null;
	}

	/**
	 * Replaces the settings instance that was injected through the constructor.
	 */
	public void setSettings(MoSAMLSettings settings) {
		this.settings = settings;
	}

}
