/*
 * Backs an admin screen whose execute gives the page a fresh XSRF token and picks the result from
 * the license state. It returns SUCCESS for a valid license and "invalid" otherwise, while
 * failures add an action error and return INPUT. submitSupportQuery only decides whether
 * validation runs, since execute does not read it. Messages reach the view HTML-encoded through
 * the two message getters.
 */
package com.lanvirio.sso.saml.confluence.action;

import com.atlassian.annotations.security.XsrfProtectionExcluded;
import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.plugin.PluginException;
import com.atlassian.xwork.HttpMethod;
import com.atlassian.xwork.PermittedMethods;
import com.atlassian.xwork.SimpleXsrfTokenGenerator;
import com.atlassian.xwork.XsrfTokenGenerator;
import com.lanvirio.sso.saml.confluence.MoPluginHandler;
import com.lanvirio.sso.saml.confluence.MoSAMLSettings;
import com.lanvirio.sso.saml.confluence.MoSAMLUserManager;
import com.lanvirio.sso.saml.utils.MoSAMLUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.struts2.interceptor.parameter.StrutsParameter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Action Class behind the contact us screen. 
 */
public class MoContactUsAction extends ConfluenceActionSupport
{ 
    private static final long serialVersionUID = 1L;
    private static final Logger LOGGER = LoggerFactory.getLogger(MoContactUsAction.class);

    /**
     * Set from the request; when null or false, validate skips the framework checks.
     */
    private Boolean submitSupportQuery;

    private String atl_token;

    private MoSAMLSettings settings;

    private MoSAMLUserManager moSAMLUserManager;
    private MoPluginHandler moPluginHandler;

    private Collection<String> successMessages;
    private Collection<String> errorMessages;

    @Autowired
    public MoContactUsAction(MoSAMLSettings settings, MoSAMLUserManager samlUserManager,MoPluginHandler moPluginHandler)
    {
        this.settings           = settings;
        this.moSAMLUserManager  = samlUserManager;
        this.moPluginHandler    = moPluginHandler;
    }

    @Override
    public void validate()
    {
        LOGGER.info("Configure Action doValidate callled.");

        if(!BooleanUtils.toBoolean(submitSupportQuery))
            return;

        super.validate();
    }

    @Override
    @XsrfProtectionExcluded
    @PermittedMethods({HttpMethod.GET, HttpMethod.POST})
    public String execute() throws Exception 
    {
        try
        {
            LOGGER.info("Configure Action doExecute called. ");

            // Create a token generator and generate a new token for the current request and session.
            final XsrfTokenGenerator tokenGenerator = new SimpleXsrfTokenGenerator();
            // No incoming token is checked here; the token generated now only lets the rendered
            // page's forms carry a current one.
            atl_token = tokenGenerator.generateToken(getCurrentRequest());

            // A valid license renders the normal screen; without one the custom "invalid" result
            // is returned, and the action's configured results decide what that shows.
            if (settings.isLicenseValid())
               return SUCCESS;

            LOGGER.error("No valid license found");
            return "invalid";
        }
        catch (PluginException e)
        {
            // Plugin exceptions surface their own message and other exceptions a fixed one; both
            // return INPUT so the screen is shown again with the error.
            LOGGER.error("An plugin error occurred", e);
            addActionError(e.getMessage());
            return INPUT;
        }
        catch (Exception e)
        {
            LOGGER.error("An error occurred while saving details.",e);
            addActionError("An error occured while saving your details. Please check logs for more info.");
            return INPUT;
        }
    }
    /**
     * Requires the Confluence administration permission in addition to whatever the parent
     * demands. The list from super.getPermissionTypes is changed in place, so it must be
     * modifiable.
     */
    @Override
    protected List getPermissionTypes()
    {
        List requiredPermissions = super.getPermissionTypes();
        requiredPermissions.add("ADMINISTRATECONFLUENCE");
        return requiredPermissions;
    }

    public MoSAMLSettings getSettings() {
        return settings;
    }

    public void setSettings(MoSAMLSettings settings) {
        this.settings = settings;
    }

    @StrutsParameter
    public Boolean getSubmitSupportQuery() {
        return submitSupportQuery;
    }

    @StrutsParameter
    public void setSubmitSupportQuery(Boolean submitSupportQuery) {
        this.submitSupportQuery = submitSupportQuery;
    }

    public MoSAMLUserManager getMoSAMLUserManager() {
        return moSAMLUserManager;
    }

    @StrutsParameter
    public void setMoSAMLUserManager(MoSAMLUserManager moSAMLUserManager) {
        this.moSAMLUserManager = moSAMLUserManager;
    }

    public MoPluginHandler getMoPluginHandler() {
        return moPluginHandler;
    }

    @StrutsParameter
    public void setMoPluginHandler(MoPluginHandler moPluginHandler) {
        this.moPluginHandler = moPluginHandler;
    }
    @StrutsParameter
    public String getAtl_token() {
        return atl_token;
    }

    @StrutsParameter
    public void setAtl_token(String atl_token) {
        this.atl_token = atl_token;
    }

    /**
     * Each call returns a new list of the action messages, HTML-encoded one by one before the view
     * prints them.
     */
    @StrutsParameter
    public Collection<String> getSuccessMessages() {

        Collection<String> successMessages = getActionMessages();
        Collection<String> encodedSuccessMessages = new ArrayList<>();

        for(String message : successMessages)
        {
            encodedSuccessMessages.add(MoSAMLUtils.htmlEncode(message));
        }
        return encodedSuccessMessages;
    }
    /**
     * Action errors, including those added in execute, are encoded the same way.
     */
    @StrutsParameter
    public Collection<String> getErrorMessages() {

        Collection<String> errorMessages = getActionErrors();
        Collection<String> encodedErrorMessages = new ArrayList<>();

        for(String message : errorMessages)
        {
            encodedErrorMessages.add(MoSAMLUtils.htmlEncode(message));
        }
        return encodedErrorMessages;
    }
}
