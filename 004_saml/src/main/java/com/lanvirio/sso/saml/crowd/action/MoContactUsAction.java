/*
 * Decides which console page to show for the contact view from the stored registration and license
 * state, and fills the view's fields from MoSAMLSettings. An unregistered install is sent to
 * "register", and a license that is unverified or expired is sent to "verify". Only when every
 * check passes does initializeSAMLConfig copy the base URL and license details into the fields the
 * page reads through the getters. It then may raise the plugin's log level. Any exception during
 * this reloads the same fields, adds an action error and returns "input".
 */
package com.lanvirio.sso.saml.crowd.action;

import com.atlassian.crowd.console.action.BaseAction;
import com.atlassian.plugin.PluginException;
import com.lanvirio.sso.saml.crowd.MoPluginHandler;
import com.lanvirio.sso.saml.crowd.MoSAMLSettings;

import java.net.URI;

import javax.inject.Named;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.struts2.ServletActionContext;
import org.springframework.beans.factory.annotation.Autowired;

@Named
public class MoContactUsAction extends BaseAction
{
	/**
	 * Shared by all instances; it only writes debug and error messages about this action.
	 */
	private static Log		 LOGGER = LogFactory.getLog(MoContactUsAction.class);

	private MoSAMLSettings		settings;
	private MoPluginHandler		moPluginHandler;
	/**
	 * Bound from the request; it gates validate and appears in a debug message, but does not
	 * change what execute returns.
	 */
	private Boolean				submitSupportQuery;
	private Boolean reregister;
	private Boolean checklicense;
	
	private String crowdBaseUrl;
	private String licenseType;
	private String licenseExpireDate;
	private Boolean isNoOfUserExceed;
	private Boolean enableDebugLogs;
	
	@Autowired
	public MoContactUsAction(	MoSAMLSettings settings,
									MoPluginHandler moPluginHandler)
	{
		
		this.settings = settings;
		this.moPluginHandler = moPluginHandler;
		
	}

	/**
	 * BooleanUtils.toBoolean turns null into false, so a request without submitSupportQuery skips
	 * the base validation entirely.
	 */
	@Override
	public void validate()
	{
		LOGGER.debug("ContactUs Action validate called");
		if (!BooleanUtils.toBoolean(submitSupportQuery))
		{
			return;
		}
		super.validate();
	}
	
	public String execute() throws Exception
	{
		LOGGER.debug("ContactUs Action execute called");
		ServletActionContext.getRequest();
		ServletActionContext.getResponse();
	
		
		try
		{
			LOGGER.debug("ContactUs Action doExecute Submitted: " + submitSupportQuery);
			
			// The order matters: registration is checked before the license, so an unregistered
			// install gets "register" even if a verified flag is stored.
			if(!settings.isCustomerRegistered())
			{
				return "register";
			} 
			
			else if(!settings.getLicenseVerified())
			{
				return "verify";
			}
			else if (settings.getLicenseVerified() && settings.isLicenseExpired()) {
				
				return "verify";
			}			
			
			// The fields are filled only after all three checks pass, so the "register" and
			// "verify" outcomes leave them unset.
			initializeSAMLConfig();
			
			// The value here comes from the stored setting just loaded by initializeSAMLConfig.
			// Raising the "com.lanvirio.sso.saml" log4j logger to DEBUG affects every logger
			// beneath that name, and nothing here lowers it again.
			if(enableDebugLogs)
			{
				Logger logger = Logger.getLogger("com.lanvirio.sso.saml");
				logger.setLevel(Level.DEBUG);
			}
						
			return "success";
			
		}
		catch (PluginException e) 
		{
			LOGGER.error("An plugin exception occurred while verifying account details ", e);
			// The fields are reloaded so the "input" page can still show the stored values; the
			// plugin exception's own message is shown to the user.
			initializeSAMLConfig();
			addActionError(e.getMessage());		
			return "input";
		}
		catch (Exception e)
		{
			LOGGER.error("An error occurred while verifying account details ", e);
			initializeSAMLConfig();			
			
			// Any other exception gets this fixed text instead of its own message; the details go
			// only to the log.
			addActionError("An error occured while saving your details. Please check logs for more info.");
			return "input";
			
		}


	}
		
	/**
	 * Takes five values from settings; these are the values the getters below hand to the page.
	 */
	private void initializeSAMLConfig() 
	{
		crowdBaseUrl = settings.getSpBaseUrl();
		licenseType=settings.getLicenseType();
		licenseExpireDate = settings.getLicenseExpireDate();
		isNoOfUserExceed = settings.isNoOfUserExceed();
		
		enableDebugLogs = settings.getEnableDebugLogs();
		
	}
	
    /**
     * Rebuilds the full request address, adding "?" and the query only when one exists, e.g. URL
     * /contact with query a=1 gives /contact?a=1.
     */
    private URI getUri(HttpServletRequest request)
	{
	  StringBuffer builder = request.getRequestURL();
	  if (request.getQueryString() != null)
	  {
	    builder.append("?");
	    builder.append(request.getQueryString());
	  }
	  return URI.create(builder.toString());
	}
    
	public MoSAMLSettings getSettings()
	{
		return settings;
	}
	
	public void setSettings(MoSAMLSettings settings)
	{
		this.settings = settings;
	}

	/**
	 * This getter and setter pair and getMoPluginHandler/setMoPluginHandler both read and write
	 * the same moPluginHandler field.
	 */
	public MoPluginHandler getPluginHandler()
	{
		return moPluginHandler;
	}

	public void setPluginHandler(MoPluginHandler moPluginHandler)
	{
		this.moPluginHandler = moPluginHandler;
	}

	public Boolean getSubmitSupportQuery()
	{
		return submitSupportQuery;
	}

	public void setSubmitSupportQuery(Boolean submitSupportQuery)
	{
		this.submitSupportQuery = submitSupportQuery;
	}


	public MoPluginHandler getMoPluginHandler()
	{
		return moPluginHandler;
	}


	public void setMoPluginHandler(MoPluginHandler moPluginHandler)
	{
		this.moPluginHandler = moPluginHandler;
	}


	public Boolean getReregister()
	{
		return reregister;
	}


	public void setReregister(Boolean reregister)
	{
		this.reregister = reregister;
	}

	public Boolean getChecklicense()
	{
		return checklicense;
	}

	public void setChecklicense(Boolean checklicense)
	{
		this.checklicense = checklicense;
	}

	public String getCrowdBaseUrl()
	{
		return crowdBaseUrl;
	}

	public void setCrowdBaseUrl(String crowdBaseUrl)
	{
		this.crowdBaseUrl = crowdBaseUrl;
	}

	public String getLicenseType()
	{
		return licenseType;
	}

	public void setLicenseType(String licenseType)
	{
		this.licenseType = licenseType;
	}

	public String getLicenseExpireDate()
	{
		return licenseExpireDate;
	}

	public void setLicenseExpireDate(String licenseExpireDate)
	{
		this.licenseExpireDate = licenseExpireDate;
	}

	public Boolean getIsNoOfUserExceed()
	{
		return isNoOfUserExceed;
	}

	public void setIsNoOfUserExceed(Boolean isNoOfUserExceed)
	{
		this.isNoOfUserExceed = isNoOfUserExceed;
	}


	public Boolean getEnableDebugLogs()
	{
		return enableDebugLogs;
	}


	public void setEnableDebugLogs(Boolean enableDebugLogs)
	{
		this.enableDebugLogs = enableDebugLogs;
	}
	
	
}
