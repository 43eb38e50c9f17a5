/*
 * Signs an existing account into the plugin while no customer is registered on this install.
 * validate checks that email and password are filled in whenever the form was submitted. execute
 * then calls moPluginHandler.fetchCustomer and stores the returned id, email, API key and token
 * key in MoSAMLSettings, and sends the user on to license verification. An install that is already
 * registered is redirected before any lookup.
 */
package com.lanvirio.sso.saml.crowd.action;

import com.atlassian.crowd.console.action.BaseAction;
import com.atlassian.crowd.util.I18nHelper;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.lanvirio.sso.saml.Customer;
import com.lanvirio.sso.saml.MoPluginException;
import com.lanvirio.sso.saml.crowd.MoPluginHandler;
import com.lanvirio.sso.saml.crowd.MoSAMLSettings;
import com.opensymphony.xwork2.Validateable;

import java.net.URI;

import javax.inject.Named;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts2.ServletActionContext;
import org.springframework.beans.factory.annotation.Autowired;

@Named
public class MoCustomerLoginAction extends BaseAction implements Validateable
{
	private static Log LOGGER = LogFactory.getLog(MoCustomerLoginAction.class);

	/**
	 * Supplies the localized texts for the blank-field errors.
	 */
	@ComponentImport
	private I18nHelper i18nHelper;

	private MoSAMLSettings settings;
	private MoPluginHandler moPluginHandler;

	private String email;
	private String password;

	/**
	 * Separates a form post (true) from the first display of the page (null or false).
	 */
	private Boolean submitted;

	@Autowired
	public MoCustomerLoginAction(MoSAMLSettings settings, MoPluginHandler moPluginHandler, I18nHelper i18nHelper)
	{
		this.settings = settings;
		this.moPluginHandler = moPluginHandler;
		this.i18nHelper = i18nHelper;
	}

	@Override
	public void validate()
	{
		LOGGER.info("Register Action validate");
		// Nothing is checked on first display; once submitted, each blank field adds its own
		// error, so both errors can appear together.
		if (!BooleanUtils.toBoolean(submitted))
		{
			return;
		}
		if (StringUtils.isBlank(email))
		{
			addActionError(i18nHelper.getText("samlsso.error.register.email.empty"));
		}
		if (StringUtils.isBlank(password))
		{
			addActionError(i18nHelper.getText("samlsso.error.register.password.empty"));
		}
	}

	public String execute() throws Exception
	{
		LOGGER.info("Login action execute submitted");	
		ServletActionContext.getRequest();
		ServletActionContext.getResponse();

		// This comes before the submission handling, so a registered install never reaches
		// fetchCustomer, even on a post.
		if(settings.isCustomerRegistered())
		{
			LOGGER.debug("customer is registered, redirecting to the configure action");
			return "redirect";
		}

		if (BooleanUtils.toBoolean(submitted))
		{
			// The blank-field checks run again here; their errors do not decide whether the lookup
			// below runs.
			validate();
			try

			{
				try 
				{		
						// A MoPluginException from the lookup returns "input" with an
						// invalid-credentials message; any other exception reaches the outer catch
						// and returns "error".
						Customer customer = moPluginHandler.fetchCustomer(email, password);
						
						// These writes happen only after a successful lookup, and the id is stored
						// as text through toString.
						settings.setCustomerId(customer.getCustomerId().toString());
						settings.setCustomerEmail(customer.getEmail());
						settings.setCustomerAPIKey(customer.getApiKey());
						settings.setCustomerTokenKey(customer.getTokenKey());
						
						return "verifylicense";
					
				}
				catch (MoPluginException e)
				{
					addActionError("Invalid username and password.");
					return "input";
				}
			}
			catch (Exception e)
			{
				LOGGER.error("An error occurred while verifying account details", e);
				addActionError("An unknown error occured. Please check logs and contact us at support@plugin-vendor.example.");
				return "error";
			}
		}
		// Reached only when not submitted, so the login form is shown.
		return "input";
	}

	/**
	 * Appends "?" and the query string to the request URL only when a query exists.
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

	public Boolean getSubmitted()
	{
		return submitted;
	}

	public void setSubmitted(Boolean submitted)
	{
		this.submitted = submitted;
	}

	public String getEmail()
	{
		return email;
	}

	public void setEmail(String email)
	{
		this.email = email;
	}

	public String getPassword()
	{
		return password;
	}

	public void setPassword(String password)
	{
		this.password = password;
	}

	public MoSAMLSettings getSettings()
	{
		return settings;
	}

	public void setSettings(MoSAMLSettings settings)
	{
		this.settings = settings;
	}

	public MoPluginHandler getMoPluginHandler()
	{
		return moPluginHandler;
	}

	public void setMoPluginHandler(MoPluginHandler moPluginHandler)
	{
		this.moPluginHandler = moPluginHandler;
	}
}
