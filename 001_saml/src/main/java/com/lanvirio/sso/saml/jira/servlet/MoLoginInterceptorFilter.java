/*
 * Decides, while local authentication is restricted, whether a login request may go on with a
 * local password. It reads the username and captcha id either from the os_username and os_captcha
 * form parameters or, when os_username is absent, from a JSON body. It chooses "jsd" or "jira" by
 * whether the request URI or the JSON targetUrl contains "servicedesk". A backdoor request is
 * checked only against the backdoor group rule, and any other request is checked against the
 * redirection rules. A refused form login is redirected to the login page marked BLOCKED, and a
 * refused JSON login gets a 401.
 */
package com.lanvirio.sso.saml.jira.servlet;

import com.atlassian.annotations.security.UnrestrictedAccess;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Strings;
import com.lanvirio.sso.saml.jira.MoSAMLManager;
import com.lanvirio.sso.saml.jira.MoSAMLSettings;
import com.lanvirio.sso.saml.utils.MoHttpRequestWrapper;
import com.lanvirio.sso.saml.utils.MoSAMLUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.web.util.UriComponentsBuilder;

@UnrestrictedAccess
public class MoLoginInterceptorFilter implements Filter {

	private static final Log LOGGER = LogFactory.getLog(MoLoginInterceptorFilter.class);
	private final MoSAMLSettings settings;
	private final MoSAMLManager samlManager;
	private final LoginUriProvider loginUriProvider;

	public MoLoginInterceptorFilter(MoSAMLSettings settings, MoSAMLManager samlManager,
			LoginUriProvider loginUriProvider) {
		this.settings = settings;
		this.samlManager = samlManager;
		this.loginUriProvider = loginUriProvider;
	}

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
			throws IOException, ServletException {
		LOGGER.debug("MoLoginInterceptorFilter Initiated");
		HttpServletRequest req = (HttpServletRequest) request;
		HttpServletResponse resp = (HttpServletResponse) response;
//		Checking if local authentication is allowed.
		if (!settings.getRestrictLocalAuthentication()) {
			// With the restriction off, the request passes through untouched and its body is never
			// read.
			chain.doFilter(req, resp);
			return;
		}
		try {

			// Empty defaults matter: with no os_username and an unparsable body, username stays ""
			// and both permission checks below are skipped, so the request continues.
			String username = "", requestUrl = req.getRequestURI(), jiraCaptcha = "", application = "",
					backdoorKey = settings.getBackdoorKey(), backdoorValue = settings.getBackdoorValue(),
					referer = req.getHeader("referer");
			MoHttpRequestWrapper wrappedRequest = new MoHttpRequestWrapper(req);

			String requestBody = readRequestBody(wrappedRequest);
			String os_username =  request.getParameter("os_username");
			// JSON path. For example,
			// {"username":"amy","targetUrl":"/servicedesk/customer/portal/1"} gives username "amy"
			// and application "jsd". A parse error is logged and swallowed.
			if (os_username == null) {
				ObjectMapper objectMapper = new ObjectMapper();
				String targetUrl = "";
				try {
					JsonNode jsonObject = objectMapper.readTree(requestBody);
					username = jsonObject.has("username") ? jsonObject.get("username").asText() : "";
					jiraCaptcha = jsonObject.has("captchaId") ? jsonObject.get("captchaId").asText() : "";
					targetUrl = jsonObject.has("targetUrl") ? jsonObject.get("targetUrl").asText() : "";
					if (StringUtils.contains(targetUrl, "servicedesk")) {
						application = "jsd";
					} else {
						application = "jira";
					}
				} catch (Exception e) {
					LOGGER.error("Failed to parse request body", e);
				}
			} else {
				username = MoSAMLUtils.sanitizeText(request.getParameter("os_username"));
				jiraCaptcha = MoSAMLUtils.sanitizeText(request.getParameter("os_captcha"));
				// The form path takes the application from the request URI rather than from a
				// targetUrl.
				if (StringUtils.contains(requestUrl, "servicedesk")) {
					application = "jsd";
				} else {
					application = "jira";
				}
			}

			// The && binds last: (referer contains key=value, or the captcha id is non-empty) and
			// the backdoor is enabled. With key "k" and value "v", a referer of
			// ".../login.jsp?k=v" matches.
			if (((referer != null && referer.contains(backdoorKey + "=" + backdoorValue))
					|| (jiraCaptcha != null && !jiraCaptcha.equals(""))) && settings.getBackdoorEnabled()) {
				LOGGER.debug("Backdoor is enabled.Allow user to login");
				// An empty username on the backdoor path skips the group check and passes on.
				if (StringUtils.isNotEmpty(username) && !canUseLocalCredentialsForBackdoorAccess(username)) {
					LOGGER.debug("user is not allowed to login via backdoor URL");
					resp.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Authentication Failed. You are not allowed to login via backdoor URL");
					return;
				}
			} else if (StringUtils.isNotEmpty(username) && !canUseLocalCredentials(username, application)) {
				// A non-null os_username marks a browser form post, which gets a redirect; a JSON
				// caller gets a plain 401 instead.
				if (os_username != null) {
					resp.sendRedirect(getUriForRestrictedCredentials(wrappedRequest));
				} else {
					resp.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Authentication Failed. You are not allowed to login using local credentials");
				}

				return;
			}
			// The wrapper is passed on, not the original request, because its body was consumed
			// above.
			chain.doFilter(wrappedRequest, response);
		} catch (Exception e) {
			LOGGER.error("Error occurred in MoLoginInterceptorFilter", e);
			throw e;
		}
	}

	/**
	 * True when the rule-derived IdP equals the application's default IdP or is "loginPage".
	 * Otherwise it is false only when restriction is on and the default is "loginPage", so default
	 * "loginPage" with rule IdP "idp1" gives false. Any exception also gives false.
	 */
	private Boolean canUseLocalCredentials(String username, String application) {
		try {
			LOGGER.debug("Check if user is authorized to login using local credentials");
			String idp = samlManager.processRedirectionRulesAndReturnIDP(username, application);
			String defaultRule = "";
			if (StringUtils.equalsIgnoreCase(application, "jira")) {
				defaultRule = settings.getDefaultJiraIDP();
			} else {
				defaultRule = settings.getDefaultJsdIDP();
			}
			LOGGER.debug("Found IDP " + idp);
			LOGGER.debug("defaultRule " + defaultRule);
			if (StringUtils.equals(defaultRule, idp) || StringUtils.equalsIgnoreCase(idp, "loginPage")) {
				return Boolean.TRUE;
			} else {
				Boolean restrictLocalAuthentication = settings.getRestrictLocalAuthentication();
//				If Restricted
				if (restrictLocalAuthentication && StringUtils.equals(defaultRule, "loginPage")) {
					return Boolean.FALSE;
				}
//				If not restricted
				return Boolean.TRUE;
			}

		} catch (Exception e) {
			LOGGER.error("An error occurred while getting the user's IDP");
			e.printStackTrace();
		}
		return Boolean.FALSE;
	}

	/**
	 * Denies only when restrict-backdoor is on and the user is outside the allowed groups. An
	 * exception from either lookup returns true.
	 */
	private Boolean canUseLocalCredentialsForBackdoorAccess(String userName) {
		try {
			Boolean isUserPresentInRestrictBackdoorGroups = samlManager
					.checkUserPresentInRestrictBackdoorGroups(userName);
			Boolean restrictBackDoor = settings.getRestrictBackdoor();
			if ((restrictBackDoor && !isUserPresentInRestrictBackdoorGroups)) {
				return Boolean.FALSE;
			}
			return Boolean.TRUE;
		} catch (Exception e) {
			LOGGER.error("Error occurred in canUseLocalCredentialsForBackdoorAccess " + e);
			return Boolean.TRUE;
		}
	}

	/**
	 * Strips the context path, so "/jira/login.jsp" under "/jira" becomes "/login.jsp", and asks
	 * LoginUriProvider for a login URI. It then sets os_destination to the encoded value, or ""
	 * when absent, and adds UserRestriction=BLOCKED.
	 */
	private String getUriForRestrictedCredentials(HttpServletRequest req) {

		String requestUri = req.getRequestURI();
		String contextPath = req.getContextPath();
		if (!Strings.isNullOrEmpty(contextPath)) {
			// remove the context path from the requestUri
			requestUri = requestUri.substring(contextPath.length());
		}

		String redirectURI = loginUriProvider.getLoginUri(URI.create(requestUri)).toString();
		UriComponentsBuilder urlBuilder = UriComponentsBuilder.fromUriString(redirectURI);
		urlBuilder.replaceQueryParam("os_destination",
				encodeValue(req.getParameter("os_destination")));
		urlBuilder.queryParam("UserRestriction", "BLOCKED");
		return urlBuilder.build().toUriString();

	}

	private String encodeValue(String value) {
		if (value == null) {
			return "";
		}
		try {
			return URLEncoder.encode(value, StandardCharsets.UTF_8.toString());
		} catch (UnsupportedEncodingException e) {
			LOGGER.error(e.getMessage(), e);
			return "";
		}
	}

	/**
	 * Lines are joined with no separator, so line breaks are dropped; JSON still parses because
	 * they count only as whitespace.
	 */
	private String readRequestBody(HttpServletRequest request) throws IOException {
		StringBuilder stringBuilder = new StringBuilder();
		String line;
		BufferedReader reader = request.getReader();
		while ((line = reader.readLine()) != null) {
			stringBuilder.append(line);
		}

		return stringBuilder.toString();
	}

	@Override
	public void destroy() {
	}
}
