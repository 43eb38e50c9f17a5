/*
 * Jira action that deletes one configured identity provider named by the idpid parameter, after
 * requiring websudo. Deletion removes the provider from settings, unschedules its metadata refresh
 * and drops its redirection rules. Any default Jira or service-desk provider that pointed to it is
 * reset to "loginPage". The outcome goes back as a redirect to the provider list with status
 * success, missing or empty.
 */
package com.lanvirio.sso.saml.jira.servlet;

import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.lanvirio.sso.saml.jira.MoPluginHandler;
import com.lanvirio.sso.saml.jira.MoSAMLSettings;
import com.lanvirio.sso.saml.jira.schedulers.MoMetadataRefreshService;

import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SupportedMethods({RequestMethod.GET, RequestMethod.POST})
public class MoDeleteIdpServlet extends JiraWebActionSupport {

	private static final Logger LOGGER = LoggerFactory.getLogger(MoDeleteIdpServlet.class);

	private MoSAMLSettings settings;
	private MoMetadataRefreshService moMetadataRefreshService;

	MoDeleteIdpServlet(MoSAMLSettings settings, MoMetadataRefreshService moMetadataRefreshService, MoPluginHandler moPluginHandler) {
		this.settings = settings;
		this.moMetadataRefreshService = moMetadataRefreshService;
	}

	@Override
	protected String doExecute() throws Exception {
		try {
			// Runs before any parameter is read, so nothing is deleted unless it returns normally.
			// An exception here is caught below and gives INPUT.
			MoPluginHandler.enforceWebsudoProtection(this.getHttpRequest(), this.getHttpResponse());
			String idpID = this.getHttpRequest().getParameter("idpid");
			String status = "";
			if (StringUtils.isNotBlank(idpID)) {
				HashMap<String, String> idpMap = this.settings.getIdpMap();
				// A null provider map and an unknown ID both report missing.
				if (idpMap!=null && idpMap.containsKey(idpID)) {
					this.settings.removeIdp(idpID);
					this.moMetadataRefreshService.unschedule(idpID);
					this.settings.removeRedirectionRulesForIdp(idpID);
					// Both defaults are checked so that neither Jira nor the service desk keeps
					// the deleted provider as its login target.
					if(StringUtils.equals(this.settings.getDefaultJiraIDP(), idpID))
						this.settings.setDefaultJiraIDP("loginPage");
					if(StringUtils.equals(this.settings.getDefaultJsdIDP(), idpID))
						this.settings.setDefaultJSDIDP("loginPage");
					status = "success";
				}
				else {
					status = "missing";
				}
			}
			else {
				status = "empty";
			}
			// The same redirect serves all three outcomes; only the status value differs.
			this.getHttpResponse().sendRedirect("samlsso.listidp.jspa?operation=delete&status="+status);
		}
		catch (Exception e) {
			LOGGER.error("An error occurred while deleting the IDP", e);
			return INPUT;
		}

		return  null;
	}

	public void setSettings(MoSAMLSettings settings) {
		this.settings = settings;
	}
	
	public void setMoMetadataRefreshService(MoMetadataRefreshService moMetadataRefreshService)
	{
		this.moMetadataRefreshService = moMetadataRefreshService;
	}
}
