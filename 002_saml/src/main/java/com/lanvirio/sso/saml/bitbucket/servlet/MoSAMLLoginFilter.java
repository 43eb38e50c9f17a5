package com.lanvirio.sso.saml.bitbucket.servlet;

import com.atlassian.bitbucket.permission.Permission;
import com.atlassian.bitbucket.user.SecurityService;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.lanvirio.sso.saml.bitbucket.MoPluginHandler;
import com.lanvirio.sso.saml.bitbucket.MoSAMLSettings;
import com.lanvirio.sso.saml.utils.MoSAMLUtils;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The host's login page (GET /login). With SSO on and an IdP configured it leaves the password form to signed-in
 * users and to the backdoor URL; with default login disabled it sends the user to the login servlet, after the time
 * delay when that is on; with the login template on (or default login disabled) it shows the login template, a
 * button per IdP carrying the login button text, instead of the password form. With default login disabled and the
 * backdoor restricted to groups, the password form's post of a user outside those groups reaches the host without the
 * password, so the host signs nobody in and shows its form again with its message.
 */
public class MoSAMLLoginFilter implements Filter {

	private static Log LOGGER = LogFactory.getLog(MoSAMLLoginFilter.class);

	private final MoSAMLSettings settings;
	private final UserManager userManager;
	private final TemplateRenderer renderer;
	private final MoPluginHandler pluginHandler;
	private final SecurityService securityService;

	public MoSAMLLoginFilter(MoSAMLSettings settings, UserManager userManager, TemplateRenderer renderer,
			MoPluginHandler pluginHandler, SecurityService securityService) {
		this.settings = settings;
		this.userManager = userManager;
		this.renderer = renderer;
		this.pluginHandler = pluginHandler;
		this.securityService = securityService;
	}

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {

	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		HttpServletRequest req = (HttpServletRequest) request;
		HttpServletResponse resp = (HttpServletResponse) response;
		List<String> idpList = settings.getIdPList();
		boolean backdoor = settings.getBackdoorEnabled()
				&& StringUtils.equals(req.getParameter(settings.getBackdoorKey()), settings.getBackdoorValue());
		if ("POST".equals(req.getMethod()) && settings.getEnableSAMLSSO() && !idpList.isEmpty()
				&& settings.getDefaultLoginDisabled() && settings.getRestrictBackdoor()
				&& !securityService.withPermission(Permission.SYS_ADMIN, "Find User exit in group").call(() -> pluginHandler
						.isUserPresentInGroups(req.getParameter("j_username"), settings.getBackdoorGroups()))) {
			LOGGER.debug("User is not allowed to login via backdoor URL: " + req.getParameter("j_username"));
			request = new HttpServletRequestWrapper(req) {
				@Override
				public String getParameter(String name) {
					return "j_password".equals(name) ? null : super.getParameter(name);
				}
			};
		}
		// The password form's own post, a signed-in user, SSO off, no IdP and the backdoor URL keep the host's page.
		if (!"GET".equals(req.getMethod()) || userManager.getRemoteUser() != null || !settings.getEnableSAMLSSO()
				|| idpList.isEmpty() || backdoor) {
			chain.doFilter(request, response);
			return;
		}
		Boolean defaultLoginDisabled = settings.getDefaultLoginDisabled();
		if (defaultLoginDisabled) {
			String redirectTo = settings.getLoginServletUrl();
			if (StringUtils.isNotBlank(req.getParameter("next"))) {
				redirectTo += "?return_to=" + URLEncoder.encode(MoSAMLUtils.sanitizeText(req.getParameter("next")),
						StandardCharsets.UTF_8.toString());
			}
			if (!settings.getEnableAutoRedirectDelay()) {
				LOGGER.debug("Redirecting to the IdP: " + redirectTo);
				resp.sendRedirect(redirectTo);
				return;
			}
			resp.setHeader("Refresh", settings.getTimeDelay() + ";url=" + redirectTo);
		} else if (!settings.getEnableLoginTemplate()) {
			chain.doFilter(request, response);
			return;
		}
		HashMap<String, Object> context = new HashMap<>();
		context.put("idpList", idpList);
		context.put("idpMap", settings.getIdpMap());
		context.put("loginButtonText", settings.getLoginButtonText());
		context.put("loginServletUrl", settings.getLoginServletUrl());
		context.put("baseUrl", settings.getBaseUrl());
		resp.setContentType("text/html;charset=utf-8");
		resp.getWriter().write(renderer.renderFragment(settings.getLoginTemplate(), context));
	}

	@Override
	public void destroy() {

	}
}
