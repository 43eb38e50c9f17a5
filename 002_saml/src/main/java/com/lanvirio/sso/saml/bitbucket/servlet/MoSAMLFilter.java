/*
 * Servlet filter that lets requests through only while password change is enabled in
 * MoSAMLSettings. When the option is disabled, the request is redirected to the base URL and the
 * chain stops; otherwise it passes on unchanged.
 */
package com.lanvirio.sso.saml.bitbucket.servlet;

import com.lanvirio.sso.saml.bitbucket.MoSAMLSettings;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MoSAMLFilter implements Filter {

	private static Log LOGGER = LogFactory.getLog(MoSAMLFilter.class);

	private MoSAMLSettings settings;

	public MoSAMLFilter(MoSAMLSettings settings) {
		super();
		this.settings = settings;
	}

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {

	}

	@Override
	public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {
		LOGGER.debug("in Filter" +!settings.getEnablePasswordChange());
		// Settings are read on every request, so toggling the option takes effect without
		// recreating the filter.
		if (!settings.getEnablePasswordChange()) {
			((HttpServletResponse)servletResponse).sendRedirect(settings.getBaseUrl());
			return;
		}
		filterChain.doFilter(servletRequest, servletResponse);
	}

	@Override
	public void destroy() {

	}

	/**
	 * Replaces the settings that doFilter consults.
	 */
	public void setSettings(MoSAMLSettings settings) {
		this.settings = settings;
	}

	public MoSAMLSettings getSettings() {
		return settings;
	}

}
