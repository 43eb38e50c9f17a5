/*
 * Runs the second registration step: checks a one-time token against the transaction id that
 * RegisterAction left in the session, then creates the remote customer from the session-held form
 * values. On success it stores the customer id, email and keys in SAMLSettings and removes all six
 * SAML_* session attributes, so a repeated request finds no SAML_TXID and returns error. A
 * backToRegister request instead clears the stored customer keys and returns error.
 */
package com.lanvirio.sso.saml.confluence;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.lanvirio.sso.saml.Customer;
import com.lanvirio.sso.saml.PluginHandler;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ValidateOTPAndRegisterAction extends ConfluenceActionSupport {

	private static Log LOGGER = LogFactory.getLog(ValidateOTPAndRegisterAction.class);

	private Boolean submitted;

	/**
	 * When true, execute abandons verification before any other check, even without a pending
	 * transaction.
	 */
	private Boolean backToRegister;

	private SAMLSettings settings;

	private String token;


	@Override
	public void validate() {
		if (!BooleanUtils.toBoolean(this.submitted)) {
			return;
		}

		if (StringUtils.isBlank(this.token)) {
			this.addActionError(this.getText("samlsso.error.validate.token.empty"));
		}
	}

	@Override
	public String execute() throws Exception {

		if (BooleanUtils.toBoolean(this.backToRegister)) {
			this.settings.removeCustomerAccount();
			return "error";
		}
		
		// No transaction id in the session means the first registration step did not send a token,
		// so the token page is not shown.
		if (getCurrentSession().getAttribute("SAML_TXID") == null) {
			return "error";
		}

		if (BooleanUtils.toBoolean(this.submitted)) {

			PluginHandler handler = new PluginHandler();
			String txId = (String) getCurrentSession().getAttribute("SAML_TXID");
			// On a false result the session values stay, so the user can retry with another token.
			Boolean valid = handler.validateOTPToken(txId, this.token);
			if (valid) {
				String email = (String) getCurrentSession().getAttribute("SAML_USERNAME");
				String password = (String) getCurrentSession().getAttribute("SAML_PASSWORD");
				String phone = (String) getCurrentSession().getAttribute("SAML_PHONE");
				String firstName = (String) getCurrentSession().getAttribute("SAML_FIRST_NAME");
					
				String lastName = (String) getCurrentSession().getAttribute("SAML_LAST_NAME");
				
				// The Confluence base URL is sent along with the details held in the session.
				Customer customer = handler.createCustomer(email, password, phone, firstName,lastName, this.settings.getBaseUrl());
				this.settings.setCustomerId(customer.getCustomerId().toString());
				// The saved email is the one from the session, whereas RegisterAction saves the
				// email returned by the fetched customer.
				this.settings.setCustomerEmail(email);
				this.settings.setCustomerAPIKey(customer.getApiKey());
				this.settings.setCustomerTokenKey(customer.getTokenKey());
				this.settings.setCustomerRegisteredBefore209();
				getCurrentSession().removeAttribute("SAML_USERNAME");
				getCurrentSession().removeAttribute("SAML_PASSWORD");
				getCurrentSession().removeAttribute("SAML_PHONE");
				getCurrentSession().removeAttribute("SAML_FIRST_NAME");
				getCurrentSession().removeAttribute("SAML_LAST_NAME");
				getCurrentSession().removeAttribute("SAML_TXID");
				return "redirect";
			} else {
				
				this.addActionError(this.getText("samlsso.error.validate.token.invalid"));
				return "input";
			}
		}

		// A plain request without submission shows the token form.
		return "success";

	}

	public Boolean getSubmitted() {
		return submitted;
	}

	public void setSubmitted(Boolean submitted) {
		this.submitted = submitted;
	}

	public void setSettings(SAMLSettings settings) {
		this.settings = settings;
	}

	 public String getToken() {
	 return token;
	 }

	 public void setToken(String token) {
	 this.token = token;
	 }

	public Boolean getBackToRegister() {
		return backToRegister;
	}

	public void setBackToRegister(Boolean backToRegister) {
		this.backToRegister = backToRegister;
	}
}
