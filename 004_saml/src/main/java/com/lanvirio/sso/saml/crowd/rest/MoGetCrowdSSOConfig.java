/*
 * Serves an HTTP GET that returns the configured identity providers and domain mappings as one
 * JSON object. doGet reads both maps from the injected settings and puts them under fixed keys. It
 * then writes the UTF-8 bytes of the JSON text to the response.
 */
package com.lanvirio.sso.saml.crowd.rest;

import com.atlassian.json.jsonorg.JSONObject;
import com.lanvirio.sso.saml.crowd.MoSAMLSettings;

import java.util.HashMap;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MoGetCrowdSSOConfig extends HttpServlet {

	private static Log LOGGER = LogFactory.getLog(MoGetCrowdSSOConfig.class); 

	private MoSAMLSettings settings;

	public MoGetCrowdSSOConfig(MoSAMLSettings settings) {
		this.settings = settings;
	}

	@Override
	public void doGet(final HttpServletRequest request, final HttpServletResponse response) {
		// Exceptions from reading settings, building the JSON or writing the body are logged and
		// not rethrown, and no error body is written.
		try {
			HashMap<String, String> configuredIdps = settings.getIdpMap();
			HashMap<String, String> configuredDomains = settings.getDomainMapping();

			LOGGER.debug(" configuredIdps : "+configuredIdps. toString()+" configuredDomains : "+configuredDomains. toString());
			

			JSONObject json = new JSONObject();
			// Callers read the keys "configuredIdps" and "configuredDomains", so renaming them
			// changes the response format.
			json.put("configuredIdps", (Object) configuredIdps);
			json.put("configuredDomains", (Object) configuredDomains);

			LOGGER.debug("Response JSONObject :  "+json.toString());

			response.setContentType("application/json");
			response.getOutputStream().write(json.toString().getBytes("UTF-8"));
			response.getOutputStream().close();
		} catch (Exception e) {
			LOGGER.error("An error occured while sending the Crowd IDP Confiration", e);
		}
	}

	public MoSAMLSettings getSettings() {
		return settings;
	}

	public void setSettings(MoSAMLSettings settings) {
		this.settings = settings;
	}

}
