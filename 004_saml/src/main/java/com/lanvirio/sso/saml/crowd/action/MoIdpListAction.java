/*
 * Struts action behind the Crowd console page that lists the configured identity providers.
 * execute reads the IdP list and map from MoSAMLSettings and redirects to the add-IdP page when
 * there are zero or one providers. With two or more, it saves submitted domain mappings through
 * MoPluginHandler or picks a status message from the request parameters. initializeSAMLConfig then
 * reloads the view fields from settings on every path that renders a page, and exceptions turn
 * into INPUT with an action error.
 */
package com.lanvirio.sso.saml.crowd.action;

import com.atlassian.crowd.console.action.BaseAction;
import com.lanvirio.sso.saml.MoPluginException;
import com.lanvirio.sso.saml.crowd.MoPluginHandler;
import com.lanvirio.sso.saml.crowd.MoSAMLSettings;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.inject.Named;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.struts2.ServletActionContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * The Class MoIdpListAction is used to display the list of IDP added by user.
 */
@Named
public class MoIdpListAction extends BaseAction {
	private static final Logger LOGGER = LoggerFactory.getLogger(MoAddIDPConfigurationAction.class);
	private MoSAMLSettings settings;
	private MoPluginHandler moPluginHandler;
	/**
	 * Filled in execute from settings; with two or more entries the list page is rendered.
	 */
	private ArrayList<String> idpList;
	private HashMap<String, String> idpMap;
	/**
	 * Null counts as false when read through BooleanUtils, so a request without this flag never
	 * saves domains.
	 */
	private Boolean domainsSubmitted;
	private String[] domains;
	/**
	 * Reset to an empty list by initializeSAMLConfig on every rendered path.
	 */
	private List<String> domainsList;
	private Boolean useDomainMapping;
	private String crowdBaseUrl;
	private String licenseType;
	private String licenseExpireDate;
	private Boolean isNoOfUserExceed;

	/**
	 * Instantiates a new mo idp list action.
	 *
	 * @param settings the settings
	 * @param moPluginHandler the mo plugin handler
	 */
	@Autowired
	public MoIdpListAction(final MoSAMLSettings settings, final MoPluginHandler moPluginHandler) {
		this.settings = settings;
		this.moPluginHandler = moPluginHandler;
	}

	/**
	 * Do Validate
	 */
	private Boolean doValidate() {

		LOGGER.info(" MoIDPListAction#doValidate() method called ");
		// Starts false and is returned unchanged, so the domain save below depends only on
		// domainsSubmitted.
		Boolean error = false;

		return error;
	}

	/**
	 * Execute.
	 *
	 * @return the string
	 * @throws Exception the exception
	 */
	public String execute() throws Exception {
		LOGGER.info(" MoIDPListAction#execute() method called ");
		final HttpServletRequest request = ServletActionContext.getRequest();
		final HttpServletResponse response = ServletActionContext.getResponse();
		try {
			idpMap = settings.getIdpMap();
			idpList = settings.getIdPList();
			// Returning null after sendRedirect tells Struts to render no result, because the
			// redirect has already answered the request.
			if (idpList.isEmpty()) {
				response.sendRedirect(
						settings.getSpBaseUrl() + "/console/secure/plugins/crowd-sso-config/addidp.action");
				return null;
			} else if (idpList.size() == 1) {
				// A single provider opens its edit form directly, e.g. list ["abc"] redirects to
				// addidp.action?idpid=abc.
				final String id = idpList.get(0);
				response.sendRedirect(settings.getSpBaseUrl()
						+ "/console/secure/plugins/crowd-sso-config/addidp.action?idpid=" + id);
				return null;
			}

			final String status = request.getParameter("status");
			final String operation = request.getParameter("operation");
			final Boolean error = doValidate();
			if ((BooleanUtils.toBoolean(domainsSubmitted)) && !error) {
				try {
					// A MoPluginException from this call is caught here, not by the outer handler,
					// so the page still ends in SUCCESS with only the uniqueness error shown.
					moPluginHandler.saveListIDPConfigurations(domains, BooleanUtils.toBoolean(useDomainMapping));
					addActionMessage(getText("SAML settings updated."));
				} catch (final MoPluginException me) {
					addActionError("Domain names must be unique.");
				}
			} else if (StringUtils.isNotBlank(operation) && operation.equals("delete")) {
				addActionMessage(getText("IDP Deleted Successfully."));
			} else if (StringUtils.isNotBlank(operation) && "success".equals(status)) {
				addActionMessage(getText("SAML settings updated."));

			}

		} catch (final MoPluginException me) {
			LOGGER.error("moPluginexeption occurs...", me);
			addActionError(me);
			initializeSAMLConfig();
			return INPUT;
		} catch (final Exception e) {
			LOGGER.error("An exeption occurs while saving the configuration", e);
			initializeSAMLConfig();
			addActionError("An error occurred while saving your details. Please check logs for more info.");
			return INPUT;
		}
		// Runs after any save so the page shows the stored state, not the submitted one.
		initializeSAMLConfig();
		return SUCCESS;
	}

	/**
	 * Initialize SAML config, fetch the stored settings.
	 */
	private void initializeSAMLConfig() {
		// The console base URL shown on the page is the same value as the SP base URL.
		crowdBaseUrl = settings.getSpBaseUrl();
		this.licenseType = settings.getLicenseType();
		this.licenseExpireDate = settings.getLicenseExpireDate();
		this.isNoOfUserExceed = settings.isNoOfUserExceed();

		idpMap = settings.getIdpMap();

		// Replaces the submitted domain values with an empty list and false, so these fields never
		// carry request input into the view.
		this.domainsList = new ArrayList<>();
		this.useDomainMapping = false;
	}

	/**
	 * Gets the uri.
	 *
	 * @param request the request
	 * @return the uri
	 */
	private URI getUri(final HttpServletRequest request) {
		// getRequestURL gives the URL without its query, so the query is appended by hand, e.g.
		// .../list.action plus "a=1" gives .../list.action?a=1.
		final StringBuffer builder = request.getRequestURL();
		if (request.getQueryString() != null) {
			builder.append("?");
			builder.append(request.getQueryString());
		}
		return URI.create(builder.toString());
	}

	/**
	 * Gets the settings.
	 *
	 * @return the settings
	 */
	public MoSAMLSettings getSettings() {
		return settings;
	}

	/**
	 * Sets the settings.
	 *
	 * @param settings the new settings
	 */
	public void setSettings(final MoSAMLSettings settings) {
		this.settings = settings;
	}

	/**
	 * Gets the idp list.
	 *
	 * @return the idp list
	 */
	public ArrayList<String> getIdpList() {
		return idpList;
	}

	/**
	 * Sets the idp list.
	 *
	 * @param idpList the new idp list
	 */
	public void setIdpList(final ArrayList<String> idpList) {
		this.idpList = idpList;
	}

	/**
	 * Gets the idp map.
	 *
	 * @return the idp map
	 */
	public HashMap<String, String> getIdpMap() {
		return idpMap;
	}

	/**
	 * Sets the idp map.
	 *
	 * @param idpMap the idp map
	 */
	public void setIdpMap(final HashMap<String, String> idpMap) {
		this.idpMap = idpMap;
	}

	/**
	 * Public accessors let Struts bind request parameters into these fields before execute and let
	 * the page read them back.
	 */
	public Boolean getDomainsSubmitted() {
		return domainsSubmitted;
	}

	public void setDomainsSubmitted(final Boolean domainsSubmitted) {
		this.domainsSubmitted = domainsSubmitted;
	}

	public String[] getDomains() {
		return domains;
	}

	public void setDomains(final String[] domains) {
		this.domains = domains;
	}

	public List<String> getDomainsList() {
		return domainsList;
	}

	public void setDomainsList(final List<String> domainsList) {
		this.domainsList = domainsList;
	}

	public Boolean getUseDomainMapping() {
		return useDomainMapping;
	}

	public void setUseDomainMapping(final Boolean useDomainMapping) {
		this.useDomainMapping = useDomainMapping;
	}

	public String getCrowdBaseUrl() {
		return crowdBaseUrl;
	}

	public void setCrowdBaseUrl(final String crowdBaseUrl) {
		this.crowdBaseUrl = crowdBaseUrl;
	}

	public String getLicenseType() {
		return licenseType;
	}

	public void setLicenseType(final String licenseType) {
		this.licenseType = licenseType;
	}

	public String getLicenseExpireDate() {
		return licenseExpireDate;
	}

	public void setLicenseExpireDate(final String licenseExpireDate) {
		this.licenseExpireDate = licenseExpireDate;
	}

	public Boolean getIsNoOfUserExceed() {
		return isNoOfUserExceed;
	}

	public void setIsNoOfUserExceed(final Boolean isNoOfUserExceed) {
		this.isNoOfUserExceed = isNoOfUserExceed;
	}

}
