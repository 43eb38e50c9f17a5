/*
 * Answers a GET with JSON built from the SAMLSettings passed to setSettings: a configured flag
 * plus the default-login, backdoor and login-button settings. setSettings must run before any
 * request, or reading the settings throws and the error is only printed.
 */
package com.lanvirio.sso.saml.confluence.servlet;

import com.lanvirio.sso.saml.ConfigAjaxAttributes;
import com.lanvirio.sso.saml.confluence.SAMLSettings;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;

public class ConfigurationServlet extends HttpServlet {
	private SAMLSettings settings;

	public ConfigurationServlet() {
	}

	public void doGet(HttpServletRequest request, HttpServletResponse response) {
		try {
			// A null, empty or whitespace-only SSO service URL counts as not configured.
			Boolean isConfigured = StringUtils.isNotBlank(settings.getSsoServiceUrl());

			ConfigAjaxAttributes attrs = new ConfigAjaxAttributes(isConfigured, settings.getDefaultLoginDisabled(),
					settings.getBackdoorEnabled(), settings.getLoginButtonText());

			String attrsJSON = attrs.getJSON();
			response.setContentType("application/json");
			response.getOutputStream().write(attrsJSON.getBytes());
			response.getOutputStream().close();
		} catch (Exception e){
			e.printStackTrace();
		}
	}
	public void setSettings(SAMLSettings settings) {
		this.settings = settings;
	}
}
