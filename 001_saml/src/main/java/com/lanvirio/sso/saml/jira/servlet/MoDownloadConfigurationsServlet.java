/*
 * Jira action that exports the plugin's configuration as a JSON download. Only a user with the
 * ADMINISTER global permission gets the generated configuration, served as app_configurations.json
 * and recorded as a success event. Everyone else gets a 403 whose body is a small JSON object with
 * Status ERROR and a message. Both branches then share the same caching headers and JSON content
 * type, and the body is written as UTF-8.
 */
package com.lanvirio.sso.saml.jira.servlet;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.lanvirio.sso.saml.jira.MoPluginConfigurationsHandler;
import com.lanvirio.sso.saml.jira.MoPluginHandler;

import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SupportedMethods({RequestMethod.GET, RequestMethod.POST})
public class MoDownloadConfigurationsServlet extends JiraWebActionSupport {

    private static final Logger LOGGER = LoggerFactory.getLogger(MoDownloadConfigurationsServlet.class);

    private MoPluginConfigurationsHandler pluginConfigurationsHandler;

    private GlobalPermissionManager globalPermissionManager;

    public MoDownloadConfigurationsServlet(final MoPluginConfigurationsHandler pluginConfigurationsHandler,
                                            GlobalPermissionManager globalPermissionManager) {
        this.pluginConfigurationsHandler = pluginConfigurationsHandler;
        this.globalPermissionManager = globalPermissionManager;
    }

    @Override
    protected String doExecute() throws Exception {
        LOGGER.info("Downloading Plugin's Configuration.");
        try {
            // Assigned exactly once in each branch, so both paths reach the shared write below
            // with a value.
            final String jsonConfigurations;
            // Check if the logged in user is an admin
            if(globalPermissionManager.hasPermission(GlobalPermissionKey.ADMINISTER, ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser())) {
                // Generation runs before any header is set. If it throws a JSONException, the
                // response is untouched and the action returns inputOpt.
                jsonConfigurations = pluginConfigurationsHandler.generateConfigurationsJson();
                this.getHttpResponse().setHeader("Content-Disposition","attachment; filename=\"app_configurations.json\"");
                // The success event is recorded before the body is written, so it is logged even
                // if the write later fails.
                MoPluginHandler.addSuccessEvent(this.getHttpRequest(),"","Download","Plugin configurations downloaded successfully","General" );
            }
            else {
                JSONObject config = new JSONObject();
                config.putOpt("Status","ERROR");
                config.putOpt("Message","You are not autorized to access this content");
                // Only the status and body differ from the admin case; headers and the write path
                // below are shared.
                this.getHttpResponse().setStatus(HttpServletResponse.SC_FORBIDDEN);
                jsonConfigurations = config.toString();
            }

            this.getHttpResponse().setHeader("Cache-Control","max-age=0");
            this.getHttpResponse().setHeader("Pragma","");
            this.getHttpResponse().setContentType("application/json");
            this.getHttpResponse().getOutputStream().write(jsonConfigurations.getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            LOGGER.error("An error occurred while downloading the json.", e);
            return "inputOpt";
        }

        return null;

    }

    public void setPluginConfigurationsHandler(MoPluginConfigurationsHandler pluginConfigurationsHandler) {
        this.pluginConfigurationsHandler = pluginConfigurationsHandler;
    }
}
