/*
 * Returns the configured IdP map and domain mapping as one JSON object under the keys
 * configuredIdps and configuredDomains, answering 500 on any failure.
 */
package com.lanvirio.sso.saml.rest;

import com.atlassian.annotations.security.UnrestrictedAccess;
import com.atlassian.json.jsonorg.JSONObject;
import com.lanvirio.sso.saml.service.PluginSettingsService;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.HashMap;

import lombok.NoArgsConstructor;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@NoArgsConstructor
@UnrestrictedAccess
public class GetCrowdSSOConfig extends HttpServlet {

	private static Log LOGGER = LogFactory.getLog(GetCrowdSSOConfig.class);

	private PluginSettingsService settings;

	/**
	 * The settings service must be given here; doGet reads both maps from it.
	 */
	public GetCrowdSSOConfig(PluginSettingsService settings) {
		this.settings = settings;
	}

	public void doGet(HttpServletRequest request, HttpServletResponse response) {

		try {
			HashMap<String, String> configuredIdps = this.settings.getIdpMap();
			HashMap<String, String> configuredDomains = this.settings.getDomainMapping();
			// Calling toString on each map means a null map throws here and ends in the 500 path.
			LOGGER.debug(" configuredIdps : "+configuredIdps.toString()+ " configuredDomains : "+configuredDomains.toString());
			JSONObject json = new JSONObject();

			// The Object cast selects the put(String, Object) overload so the map is stored as the
			// value.
			json.put("configuredIdps", (Object) configuredIdps);
			json.put("configuredDomains", (Object) configuredDomains);
			LOGGER.debug("Response JSONObject :  "+json.toString());

			response.setContentType("application/json");
			response.getOutputStream().write(json.toString().getBytes("UTF-8"));
			response.getOutputStream().close();
		}catch (Exception e){
			LOGGER.error("An error occured while sending the Crowd IDP Confiration", e);
			// Only the status is set; nothing is reset, and no body is written.
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
	}
}
