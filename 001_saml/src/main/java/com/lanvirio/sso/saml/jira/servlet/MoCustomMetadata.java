/*
 * Admin-only POST endpoint that collects custom service-provider metadata from a form:
 * organization details, technical and support contacts, signing and encryption flags, and a list
 * of extra attributes. The request is first parsed into instance fields. Only when parsing
 * finishes without an exception are the values handed to MoPluginHandler, which saves the signing
 * and encryption choice and then the trimmed text fields with the attributes. One servlet instance
 * serves all requests, so doPost is synchronized to keep one request's field writes from mixing
 * with another's.
 */
package com.lanvirio.sso.saml.jira.servlet;

import com.atlassian.jira.util.json.JSONArray;
import com.atlassian.jira.util.json.JSONObject;
import com.lanvirio.sso.saml.jira.MoPluginHandler;
import com.lanvirio.sso.saml.jira.MoSAMLManager;
import com.lanvirio.sso.saml.jira.MoSAMLSettings;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MoCustomMetadata extends HttpServlet {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(MoCustomMetadata.class);
	
	/**
	 * These fields hold the values of the latest post between parsing and saving.
	 */
	private String customOrganizationName;
	private String customOrganizationDisplayName;
	private String customOrganizationUrl;
	private String technicalContactName;
	private String technicalContactEmail;
	private String supportContactName;
	private String supportContactEmail;
	private Boolean signing;
	private Boolean encryption;
	/**
	 * Running index of accepted attributes. It is reset on each post and becomes the JSON key of
	 * each attribute.
	 */
	private int attributeCounter;
	private JSONObject customAttributes;
	private MoSAMLSettings settings;
	private MoPluginHandler moPluginHandler;
	private MoSAMLManager samlManager;
	
	public MoCustomMetadata(final MoSAMLSettings settings, MoPluginHandler moPluginHandler, MoSAMLManager samlManager) {
		super();
		this.settings = settings;
		this.moPluginHandler = moPluginHandler;
		this.samlManager = samlManager;
	}

	public synchronized void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException {
		try {
			// Without an active admin session the caller gets a 403, and nothing is parsed or
			// saved.
			if(!samlManager.checkIfAdminSessionActive()) {
				LOGGER.error("403"+"Admin session not active. This API cannot called without admin privileges.");
				response.sendError(HttpServletResponse.SC_FORBIDDEN, "Admin session not active. This API cannot called without admin privileges.");
				return;
			}
			LOGGER.debug("Inside MoCustomMetadata servlet");
			LOGGER.debug("Request : "+request.getParameterMap().toString());
			LOGGER.debug("Data from form : "+request.getParameter("customOrganizationName") + " "+ request.getParameter("customOrganizationDisplayName")+ " "+ request.getParameter("customOrganizationUrl")+ " "+ request.getParameter("technicalContactName") + " " + request.getParameter("technicalContactEmail") + " "+request.getParameter("supportContactName")+ " "+request.getParameter("supportContactEmail")+ " "+ BooleanUtils.toBooleanObject(request.getParameter("signing")) + " "+ BooleanUtils.toBooleanObject(request.getParameter("encryption")));

			// A missing or non-numeric count throws here and lands in the catch below, so nothing
			// is saved. A zero or negative count skips the loop and saves an empty attribute
			// object.
			int totalNumberOfAttributes = Integer.parseInt(request.getParameter("totalNumberOfAttributes"));
			attributeCounter = 0;
			JSONObject customAttributes = new JSONObject();
			// Rows arrive as the indexed parameters attrName[i], attrNameForm[i] and attrValue[i].
			// A row with any blank part is dropped and the rest are numbered without gaps: if rows
			// 0 and 2 are filled and row 1 is blank, the keys are "0" and "1", each mapped to the
			// array [name, nameForm, value].
			for (int i = 0; i < totalNumberOfAttributes; i++) {
				JSONArray attribute = new JSONArray();
				String name = request.getParameter("attrName[" + i + "]");
				String nameForm = request.getParameter("attrNameForm[" + i + "]");
				String value = request.getParameter("attrValue[" + i + "]");
				if (StringUtils.isNotBlank(name)
						&& StringUtils.isNotBlank(nameForm)
						&& StringUtils.isNotBlank(value)) {
					attribute.put(name);
					attribute.put(nameForm);
					attribute.put(value);
					customAttributes.put(Integer.toString(attributeCounter++), attribute);
				}
			}
			
			customOrganizationName = request.getParameter("customOrganizationName");
			customOrganizationDisplayName = request.getParameter("customOrganizationDisplayName");
			customOrganizationUrl = request.getParameter("customOrganizationUrl");
			technicalContactName = request.getParameter("technicalContactName");
			technicalContactEmail = request.getParameter("technicalContactEmail");
			supportContactName = request.getParameter("supportContactName");
			supportContactEmail = request.getParameter("supportContactEmail");
			// toBooleanObject maps words such as true, on or yes to TRUE and false, off or no to
			// FALSE. Anything else, including an absent parameter, becomes null, and that null is
			// what saveSPCertificates receives.
			signing = BooleanUtils.toBooleanObject(request.getParameter("signing"));
			encryption = BooleanUtils.toBooleanObject(request.getParameter("encryption"));
			this.customAttributes = customAttributes;

		} catch (Exception e) {
			// Any failure while reading the form ends the request here, before either save call,
			// so a half-read form never reaches the stored metadata.
			LOGGER.error("error occurred while saving custom metadata", e);
			LOGGER.debug("error occurred while saving custom metadata");
			return;
		}
		
		// Certificates are saved before the metadata text. The text fields are trimmed only at
		// save time, and trimming a null keeps it null.
		this.moPluginHandler.saveSPCertificates(signing, encryption);
		this.moPluginHandler.saveCustomMetadata(
				StringUtils.trim(this.customOrganizationName),
				StringUtils.trim(this.customOrganizationDisplayName),
				StringUtils.trim(this.customOrganizationUrl), 
				StringUtils.trim(this.technicalContactName), 
				StringUtils.trim(this.technicalContactEmail),
				StringUtils.trim(this.supportContactName), 
				StringUtils.trim(this.supportContactEmail), 
				this.customAttributes);
	}
}
